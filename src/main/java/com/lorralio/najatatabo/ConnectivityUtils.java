/*
 * Reports whether the device currently has a connected active network, reading the connectivity
 * service through the application context that NajatataboApp keeps.
 */
package com.lorralio.najatatabo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    /**
     * @return true if the device has a connected network.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) NajatataboApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both end in false.
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
