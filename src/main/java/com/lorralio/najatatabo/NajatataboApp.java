package com.lorralio.najatatabo;

import android.app.Application;
import android.content.Context;

/**
 * The application: it keeps its context for code that has none of its own, such as
 * ConnectivityUtils and AudioCacheMap, so they work in any component, whichever runs first.
 */
public class NajatataboApp extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
