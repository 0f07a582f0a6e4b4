package com.lorralio.najatatabo;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED; FILE_NOT_FOUND, ERROR, or CANCELLED when the service is stopped first.
 */
public class AudioCacheLoader extends CacheWorkerService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.najatatabo.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // The flag is read once, so a stop between reads can't report LOADED for a map that
            // was not registered.
            boolean cancelled = stopped;
            result = cancelled ? "CANCELLED" : "LOADED";
            if (!cancelled)
                AudioCacheService.putMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.najatatabo.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.najatatabo.extra.FILENAME", filename);
        broadcast.putExtra("com.example.najatatabo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.najatatabo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
