package com.lorralio.najatatabo;

import android.app.IntentService;

/**
 * A worker service of the audio cache, whose work can tell that the service was stopped.
 */
abstract class CacheWorkerService extends IntentService {
    volatile boolean stopped;

    CacheWorkerService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
