/*
 * Handles SET_DOWNLOADED by taking the map the cache service holds for the file, else reading it
 * from the file, else starting an empty map when there is no file. It marks the key as cached at
 * the path and DOWNLOADED, writes the whole map back, and broadcasts the result with the key. The
 * path and autoplay extras are added only on SAVED.
 */
package com.lorralio.najatatabo;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records in the cache file AUDIO_CACHE_FILENAME that KEY is cached at PATH, for
 * a download that ended after that file stopped being the current one. It broadcasts SAVED, ERROR,
 * or CANCELLED when the service is stopped first.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service runs in the foreground with the saver's notification and notification id
        // while it writes.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.example.najatatabo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.example.najatatabo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.najatatabo.extra.KEY");
        String path = intent.getStringExtra("com.example.najatatabo.extra.PATH");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.najatatabo.extra.KEY", key);
        // CANCELLED stays when stopped is already set before the map is changed; an IOException
        // from load or save turns it into ERROR.
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the item goes into a new map, and save then
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            if (!stopped) {
                // Path and flag are set before setStatus, so a statusListener that hears
                // DOWNLOADED finds them already in place.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
                broadcast.putExtra("com.example.najatatabo.extra.PATH", path);
                broadcast.putExtra("com.example.najatatabo.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.example.najatatabo.extra.AUTOPLAY", false));
                broadcast.putExtra("com.example.najatatabo.extra.AUTOPLAY_INTENT",
                        intent.<PendingIntent>getParcelableExtra("com.example.najatatabo.extra.AUTOPLAY_INTENT"));
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action is set last because only now is the result known.
        broadcast.setAction("com.example.najatatabo.AudioCacheUpdater.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
