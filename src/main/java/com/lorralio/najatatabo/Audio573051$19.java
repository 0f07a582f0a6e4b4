package com.lorralio.najatatabo;

import android.widget.Toast;

final class Audio573051$19 implements Runnable {

    final Audio573051 activity;

    Audio573051$19(Audio573051 audio573051) {
        this.activity = audio573051;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
