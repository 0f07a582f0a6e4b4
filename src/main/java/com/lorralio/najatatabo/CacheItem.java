package com.lorralio.najatatabo;

/**
 * One entry of an AudioCacheMap: the download state of an audio file, whether it is cached
 * (its flag), the path of its cached file and the progress of its download.
 */
public class CacheItem {
    public enum DownloadState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    DownloadState status = DownloadState.READY;
    boolean flag;
    String path = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
