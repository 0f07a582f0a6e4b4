/*
 * Declares the download cache's operations: setting an item's progress or status by key, queueing
 * a download, and starting one with play options.
 */
package com.lorralio.najatatabo;

import android.app.PendingIntent;

/**
 * The operations of the audio download cache.
 */
public interface AudioCache {
    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.DownloadState status);

    boolean queueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent);
}
