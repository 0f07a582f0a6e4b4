package com.lorralio.najatatabo;

/**
 * Hears of a change of a cache item's download state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadState status);
}
