package com.lorralio.najatatabo;

/**
 * Receives the tags of a file track, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
