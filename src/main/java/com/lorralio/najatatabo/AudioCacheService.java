/*
 * Keeps the table of audio items for one cache file and downloads missing items through
 * FileDownloader, with outcomes reported back as local broadcasts. FileDownloaderReceiver turns
 * those broadcasts into status updates on the current map. Each outcome also decrements a running
 * download counter, and the foreground notification holds only while that counter is above zero.
 * The map is written to disk through AudioCacheSaver and read back through AudioCacheLoader, and
 * their result broadcasts are matched by filename against savingFilename and loadingFilename. Maps
 * are shared through the static cacheMaps table, keyed by cache filename. Every state change is
 * re-broadcast under the AudioCache actions for listeners in the app.
 */
package com.lorralio.najatatabo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Service to manage the download and caching of audio files.
 * It uses the FileDownloader service to handle the downloading. When the FileDownloader
 * issues a DOWNLOADED broadcast it is handled here by setting the item's download
 * state to DOWNLOADED. <p/>
 * This service also calls the AudioCacheSaver and AudioCacheLoader to save and restore
 * the audio cache data map.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Name of the cache file whose map is current; set by setCurrentFile. Downloader broadcasts
     * whose AUDIO_CACHE_FILENAME extra equals it count as this service's own downloads.
     */
    String currentFilename = "";

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of a load deferred behind a running save. Each saver result receiver starts it and
     * clears it, and loadCache clears it when it starts that same file.
     */
    private String pendingLoadFilename = "";
    /**
     * Keys this service is tracking as in flight. Every removal sets the field back to null once
     * the set is empty, so readers such as isPendingDownload test for null before use.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads this service has counted as running. download increments it, and each
     * terminal broadcast for a tracked key decrements it. Counts below zero are clamped to zero,
     * and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Forwards each map deletion result as a DELETED or ERROR broadcast. Field initializers run in
     * textual order, so this must stay above currentMap, whose initializer passes it to the map
     * constructor.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String filename, boolean success) {
            if (success)
                broadcastDeleted(key, filename);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };
    /**
     * Map of the current cache file. onCreate replaces it when it is AudioCacheMap.EMPTY, and
     * setCurrentFile and the loader receiver swap in other maps. onDestroy sets it to null, so the
     * accessor methods fall back to default results after that.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);
    /**
     * Static so that findMap can find a map by filename from any code in the process. It is
     * created lazily by putMap as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the save in progress, or empty when idle. startSave skips a second request for
     * the same name, and only saver broadcasts naming this file are acted on.
     */
    private String savingFilename;
    /**
     * Filename of the load in progress, or empty when idle. loadCache skips a repeat request for
     * the same name, and the CANCELLED, FILE_NOT_FOUND and ERROR branches only act when the
     * broadcast names this file.
     */
    private String loadingFilename;
    /**
     * Time of the last confirmed save, stamped when the saver reports SAVED. isChangedSinceSave
     * compares it with lastActivityTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and on each accepted load. For example, activity at 5000
     * and save at 4000 means a save is due; after a SAVED broadcast at 6000 it is not.
     */
    private long lastActivityTime;
    private StatusListener statusListener;
    /**
     * Installed as the statusListener of every map that becomes current. For each status change it
     * stamps the activity time, broadcasts STATUS_CHANGE with the enum name and the key, and then
     * calls the external statusListener if one is set.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadState status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.najatatabo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.najatatabo.extra.STATUS", status.name());
            intent.putExtra("com.example.najatatabo.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Receives FileDownloader broadcasts. A broadcast is acted on when it is this service's own
     * download or when its key is in the current map. A DOWNLOADED broadcast that belongs to
     * another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.example.najatatabo.extra.AUDIO_CACHE_FILENAME");
            // Example: currentFilename "a" and extra "a" give true; a null extra gives false. A
            // false result still allows handling when the key happens to be in the current map.
            boolean isOwnDownload = (intentFilename != null && intentFilename.equals(currentFilename));
            if ("com.example.najatatabo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.najatatabo.extra.FROM_URI");
                // DOWNLOADING marks the key as pending but does not touch activeDownloads; only
                // download() increments the counter. Adding a key that is already pending is
                // harmless because pendingDownloads is a set.
                if (key != null && key.length() > 0 && (isOwnDownload || currentMap.contains(key))) {
                    String filename = intent.getStringExtra("com.example.najatatabo.extra.TO_PATH");
                    currentMap.setStatus(key, CacheItem.DownloadState.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.najatatabo.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.najatatabo.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.najatatabo.extra.TO_PATH", filename);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // The flag and the DOWNLOADED status are written to the map before the optional
            // autoplay and before the DOWNLOADED re-broadcast.
            if ("com.example.najatatabo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.najatatabo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isOwnDownload || currentMap.contains(key)) {
                        String filename = intent.getStringExtra("com.example.najatatabo.extra.TO_PATH");
                        currentMap.setFlag(key, true);
                        currentMap.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
                        // A cancelled PendingIntent is swallowed, so a failed autoplay still lets
                        // the counter and save bookkeeping below run.
                        if (intent.getBooleanExtra("com.example.najatatabo.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.example.najatatabo.extra.AUTOPLAY_INTENT");
                            try {
                                if (playIntent != null)
                                    playIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Sending the playIntent failed
                            }
                        }
                        // Whether this download was counted as active by this service.
                        boolean pendingDownload = (isOwnDownload || isPendingDownload(key));
                        // pendingDownload was read above this removal because isPendingDownload
                        // returns false once the key is gone, and the counter would then never be
                        // decremented.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filename);
                        // Only downloads this service counted are subtracted. Example: two
                        // running, this one finishes, the count drops to 1 and nothing else
                        // happens; when the last one finishes the count reaches 0, the map is
                        // saved if changed and the notification is removed.
                        if (pendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download started for a different cache file is handed to
                    // AudioCacheUpdater. This happens even when the key is also in the current
                    // map. All original extras are copied, plus the filename, key and path under
                    // the updater's extra names, and the updater is started as a foreground
                    // service.
                    if (!isOwnDownload) {
                        // notify AudioCacheUpdater
                        String path = intent.getStringExtra("com.example.najatatabo.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent i = new Intent("com.example.najatatabo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.example.najatatabo.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            i.putExtra("com.example.najatatabo.extra.KEY", key);
                            i.putExtra("com.example.najatatabo.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }

            // PROGRESS only updates the notification and changes no map or counter state.
            if ("com.example.najatatabo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.najatatabo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isOwnDownload || currentMap.contains(key))) {
                    long downloadedBytes = intent.getLongExtra("com.example.najatatabo.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.najatatabo.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.example.najatatabo.extra.TO_PATH");
                    if (null == filename)
                        filename = "";
                    else {
                        // Only the last path segment is shown. Example: "/data/cache/x.mp3"
                        // becomes "x.mp3". A backslash is searched for only when no forward slash
                        // is present, and a name with neither separator is shown whole.
                        int slashIndex = filename.lastIndexOf('/');
                        if (slashIndex < 0)
                            slashIndex = filename.lastIndexOf('\\');
                        if (slashIndex >= 0)
                            filename = filename.substring(slashIndex + 1);
                    }

                    // The shared builder is reused, so the text and progress set here stay on it
                    // for later builds.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) downloadedBytes, false)
                            .build();
                    // Uses the same id as startForeground in download, so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // CANCELLED follows the same counter bookkeeping as DOWNLOADED but sends no AudioCache
            // broadcast beyond the STATUS_CHANGE from the map listener.
            if ("com.example.najatatabo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.najatatabo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isOwnDownload || currentMap.contains(key))) {
                    currentMap.setStatus(key, CacheItem.DownloadState.CANCELLED);
                    // Only downloads this service counted are removed and decremented; keys that
                    // are merely in the map leave the counter alone.
                    if (isOwnDownload || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // ERROR sets the item status and reports the failure before the counter bookkeeping
            // runs.
            if ("com.example.najatatabo.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.najatatabo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isOwnDownload || currentMap.contains(key))) {
                    currentMap.setStatus(key, CacheItem.DownloadState.ERROR);
                    String error = intent.getStringExtra("com.example.najatatabo.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is re-sent in the FILE extra of the
                    // AudioCache ERROR broadcast. An absent or empty message becomes
                    // broadcastError, whose FILE extra is "".
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.najatatabo.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.najatatabo.extra.FILE", error);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    // The same pending removal and decrement as the CANCELLED branch, so a failed
                    // download also releases the foreground notification once no counted downloads
                    // remain.
                    if (isOwnDownload || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map if it changed since the last save.
     * Called when the last active download finishes and from onDestroy.
     */
    private void saveIfChanged() {
        // Saves only when an item changed after the last confirmed save. Passing currentFilename
        // means nothing happens while no cache file has been made current.
        if (isChangedSinceSave()) {
            startSave(currentFilename, currentMap);
        }
    }

    private void startSave(String filename, AudioCacheMap aMap) {
        // Skips an empty or null filename, a null map, and a second request for the file already
        // being saved. A request for a different file replaces savingFilename, so saver results
        // for the earlier file are then ignored.
        if (filename != null && filename.length() > 0 && aMap != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Registers the map under the filename before the saver starts, so that findMap can
            // return it while the save runs.
            putMap(filename, aMap);
            saveIntent.putExtra("com.example.najatatabo.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    public static void putMap(String filename, AudioCacheMap aMap) {
        // Empty or null filenames are ignored. A null map removes the entry instead of storing
        // null, which ConcurrentHashMap would reject.
        if (filename == null || filename.length() <= 0)
            return;
        if (null == cacheMaps)
            cacheMaps = new ConcurrentHashMap<>();
        if (null != aMap)
            cacheMaps.put(filename, aMap);
        else
            cacheMaps.remove(filename);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 (Android O). The id "audio_cache" must match the one
        // given to the builder in getNotificationBuilder, or the download notification has no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            // Configure the notification channel.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY map so that updates never go into it, and attaches
        // itemListener so every status change is broadcast.
        if (null == currentMap || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(mapListener);
        currentMap.statusListener = itemListener;

        // Each receiver is created and registered once per instance; onDestroy unregisters it and
        // sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.najatatabo.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.najatatabo.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.najatatabo.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.najatatabo.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.najatatabo.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.najatatabo.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.najatatabo.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.najatatabo.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFilename starts empty, so the first save of any file is allowed.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.najatatabo.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.najatatabo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.najatatabo.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.najatatabo.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // loadingFilename starts empty, so the first load of any file is allowed.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.najatatabo.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.najatatabo.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.najatatabo.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save. Results of that save are therefore no
            // longer received, and savingFilename has already been reset so startSave does not
            // skip the file.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs while currentMap is still set. Afterwards both listeners are
        // detached, so later changes to that map no longer reach this service.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles the START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Every branch returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it. START and SET_ITEM only make sure the service is running.
        if (action.equals("com.example.najatatabo.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.najatatabo.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing filename falls back to currentFilename. If both are empty,
            // startSave ignores the request.
            String filename = intent.getStringExtra("com.example.najatatabo.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED the save is skipped unless an item changed after the last
            // confirmed save.
            if (intent.getBooleanExtra("com.example.najatatabo.extra.ONLY_IF_CHANGED", false)) {
                if (isChangedSinceSave())
                    saveCache(filename);
            } else
                saveCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.najatatabo.AudioCache.action.LOAD_CACHE")) {
            // Same filename fallback as SAVE_CACHE. loadCache ignores an empty name and a name
            // that is already loading.
            String filename = intent.getStringExtra("com.example.najatatabo.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.najatatabo.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.najatatabo.AudioCache.action.DOWNLOAD")) {
            // Extras are passed straight to download; a missing key makes download return false
            // without side effects.
            String key = intent.getStringExtra("com.example.najatatabo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.najatatabo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.najatatabo.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.example.najatatabo.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, playIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.najatatabo.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.najatatabo.extra.FROM_URI");
            deleteItem(key);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Check for a map in the currently executing cacheMaps.
     * @param filename The key of the map to find.
     * @return The map associated with the given filename or null if not found.
     */
    public static AudioCacheMap findMap(String filename) {
        // Returns null for an empty name or before any map has been stored, since cacheMaps is
        // created lazily by putMap.
        if (filename == null || filename.length() <= 0 || null == cacheMaps)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * getNotificationBuilder -- provide a method to return the notificationBuilder.
     * If it is null, create it and return it.
     * @return The created or previously-created notificationBuilder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and shared by the PROGRESS branch and download. Callers set the content text
        // and progress on each build, and values from earlier builds stay on the builder.
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Add the given key to the set of pendingDownloads.
     * @param key The key of a download item.
     */
    private void addPendingDownload(String key) {
        // Created on first use and set back to null by the removals once empty.
        if (null == pendingDownloads)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Broadcast that the download was successful for the given key.
     * @param fromUri The URI used as the key.
     * @param toPath The path of the downloaded file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Receivers read the key from FROM_URI and the local file path from TO_PATH.
        Intent intent = new Intent();
        intent.setAction("com.example.najatatabo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.najatatabo.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.najatatabo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastDeleted -- broadcast that a cached audio file was deleted.
     * @param fromUri The URI used as the key of the file.
     * @param path The path of the file that was deleted.
     */
    final void broadcastDeleted(String fromUri, String path) {
        // Same extras as broadcastDownloaded. It is sent both from mapListener and after a
        // FileDeleteTask in deleteItem succeeds.
        Intent intent = new Intent();
        intent.setAction("com.example.najatatabo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.najatatabo.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.najatatabo.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error for the given key.
     * @param fromUri The URI used as the key.
     * @param error the error to send.
     */
    final void broadcastErrorMessage(String fromUri, String error) {
        // Here FILE carries the key and ERROR_MESSAGE the text. The downloader ERROR branch
        // instead puts the message itself in FILE.
        Intent intent = new Intent();
        intent.setAction("com.example.najatatabo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.najatatabo.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.najatatabo.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error that isn't related to a file.
     */
    final void broadcastError() {
        // FILE is set to an empty string, so receivers can tell it apart from a per-key error.
        Intent intent = new Intent();
        intent.setAction("com.example.najatatabo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.najatatabo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the load was successful for the given filename.
     * @param filename The filename of the loaded cache map.
     */
    final void broadcastLoaded(String filename) {
        // Sent only when the loader receiver accepts a load, after the current map has been
        // updated.
        Intent intent = new Intent();
        intent.setAction("com.example.najatatabo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.najatatabo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a save or load was cancelled for the given filename.
     * @param filename The filename of the cache map.
     */
    final void broadcastCancelled(String filename) {
        // Used for both saver and loader cancellations; receivers cannot tell which kind it was
        // from this broadcast alone.
        Intent intent = new Intent();
        intent.setAction("com.example.najatatabo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.najatatabo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the current map under the given filename.
     * @param filename The filename to save the current map to.
     */
    final void saveCache(String filename) {
        // Saves under the given filename, whatever file is current; startSave enforces the
        // empty-name and same-file guards.
        startSave(filename, currentMap);
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        // The setters below do nothing once currentMap is null, which is the case after onDestroy.
        if (currentMap != null)
            currentMap.setProgress(key, progress);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.DownloadState status) {
        if (currentMap != null)
            currentMap.setStatus(key, status);
    }

    /**
     * The cached flag is what isItemCached and download's cache check read through the map.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (currentMap != null)
            currentMap.setFlag(key, flag);
    }

    /**
     * Make the map for the given filename the current one. If no map is known for it,
     * a new map is created and the cache file is loaded.
     * @param filename The filename of the audio cache map.
     * @param merge If true, merge the previous current map into the found one.
     */
    final void setCurrentFile(String filename, boolean merge) {
        // With no stored map, an empty one is created, stored and made current at once, and a load
        // is started. When that load reports LOADED for the same filename, the receiver calls this
        // method again, which finds the stored map and merges the previous current map into it.
        AudioCacheMap aMap = findMap(filename);

        // The new map is registered before loadCache runs, so findMap already returns it for this
        // filename while the load is in progress.
        if (aMap == null) {
            // Make a new map and put it.
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            putMap(filename, currentMap);
            // Start loading this one over top of the new one.
            loadCache(filename);
        } else {
            // Set this one as the current map.
            aMap.deleteCallback = mapListener;
            // Listeners are moved onto the found map so its deletions and status changes are
            // broadcast by this service.
            aMap.statusListener = itemListener;
            // The self-check prevents merging a map into itself when the found map is already
            // current.
            if (merge && currentMap != null && aMap != currentMap)
                aMap.mergeFrom(currentMap);
            currentMap = aMap;
        }
        // Set last in both branches. Downloads started after this call tag their intents with the
        // new name, which decides isOwnDownload for their broadcasts.
        currentFilename = filename;
    }

    /**
     * Queue a download for the given key.
     * @param key The URI that indexes into the map.
     */
    @Override
    public final boolean queueDownload(String key) {
        // Plain request: no overwrite, no autoplay and no play intent.
        return download(key, false, false, null);
    }

    /**
     * download -- start downloading the given audio file if not already queued/cached,
     *             unless overwrite is true.
     * @param key The URI that indexes into the map.
     * @param overwrite If true download the file even if it is already cached.
     * @param autoplay If true the file is played after the download.
     * @param playIntent If autoplay is true, the intent to tell the player to start playing.
     * @return true if the file is already pending or cached, or was queued for download.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                            PendingIntent playIntent) {
        // A key already in flight returns true without starting a second download or counting it
        // again.
        if (isPendingDownload(key))
            return true;

        // Fails on a null or empty key, or after onDestroy has cleared currentMap.
        if (currentMap == null || key == null || key.length() <= 0) {
            return false;
        }

        // An item marked cached is reused only if its file still exists. A cached item whose file
        // is gone falls through and is downloaded again, as is any item when overwrite is true.
        if (!overwrite && currentMap.isCached(key)) {
            String filename = currentMap.getPath(key);
            File file = new File(filename);
            if (file.exists()) {
                currentMap.setStatus(key, CacheItem.DownloadState.READY);
                Intent intent = new Intent();
                intent.setAction("com.example.najatatabo.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.najatatabo.extra.FROM_URI", key);
                intent.putExtra("com.example.najatatabo.extra.TO_PATH", filename);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // With no connection it returns false before any status change, so the item keeps its
        // previous status.
        if (!ConnectivityUtils.isConnected())
            return false;

        // QUEUED is set before the FileDownloader starts; its DOWNLOADING broadcast later moves
        // the item on.
        currentMap.setStatus(key, CacheItem.DownloadState.QUEUED);

        // Create the cache directory if it's not been created.
        File dir = new File(currentMap.getDirectory());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The path is stored in the map before the intent is built, so TO_PATH below reads the
        // value just stored.
        String filename = currentMap.makeFilePath(key);
        currentMap.setPath(key, filename);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.example.najatatabo.extra.FROM_URI", key);
        downloadIntent.putExtra("com.example.najatatabo.extra.TO_PATH", currentMap.getPath(key));
        downloadIntent.putExtra("com.example.najatatabo.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.najatatabo.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.example.najatatabo.extra.AUDIO_CACHE_FILENAME",
                currentFilename);
        downloadIntent.putExtra("com.example.najatatabo.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null)
            downloadIntent.putExtra("com.example.najatatabo.extra.AUTOPLAY_INTENT", playIntent);
        downloadIntent.putExtra("com.example.najatatabo.extra.OVERWRITE", false);
        // Downloads whose response type is text/html are rejected by the downloader, for example
        // an HTML error page returned in place of audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.najatatabo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Incremented before startForeground; every terminal broadcast for this key decrements it
        // once. Example: two DOWNLOAD requests give 2, and the notification is removed only after
        // the second completes, fails or is cancelled.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        // The service enters the foreground before FileDownloader starts.
        startService(downloadIntent);
        // Marks the key as in flight for isPendingDownload; the later DOWNLOADING broadcast adds
        // it again, which has no effect.
        addPendingDownload(key);
        return true;
    }

    /**
     * Delete the cached file of the given key and set the item back to READY.
     * @param key The URI that indexes into the map.
     * @return true if the key was cached and its deletion was handled.
     */
    public final boolean deleteItem(final String key) {
        // Requires a connection as well as a cached item. Returns false, and changes nothing, when
        // any condition fails.
        if (currentMap != null && key != null && key.length() > 0 && ConnectivityUtils.isConnected()
                && currentMap.isCached(key)) {
            final String path = currentMap.getPath(key);
            if (path != null && path.length() > 0) {
                // An existing file is deleted by a FileDeleteTask, and true is returned at once.
                // The flag and status are reset in the callback, and only when deletion succeeded.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentMap.setFlag(key, false);
                                currentMap.setStatus(key, CacheItem.DownloadState.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                // With the file already gone, the item is reset synchronously and no DELETED
                // broadcast is sent.
                currentMap.setFlag(key, false);
                currentMap.setStatus(key, CacheItem.DownloadState.READY);
            }
            // Also returns true for a cached item with an empty path, which leaves the item
            // unchanged.
            return true;
        }
        return false;
    }

    /**
     * After onDestroy, item lookups return CacheItem.empty(), false or "" instead of touching a
     * null map.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null)
            return currentMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (currentMap != null)
            return currentMap.contains(key);
        return false;
    }

    public final boolean isItemCached(String key) {
        if (currentMap != null)
            return currentMap.isCached(key);
        return false;
    }

    public final String getItemPath(String key) {
        if (currentMap != null)
            return currentMap.getPath(key);
        return "";
    }

    /**
     * Start the AudioCacheLoader for the given filename unless it is already loading.
     * @param filename The filename to use as a key into the cache maps to find and load a file.
     */
    final void loadCache(String filename) {
        // An empty or null name is ignored. The name is not checked against the current map, so
        // any stored cache file can be loaded.
        if (filename == null || filename.length() <= 0)
            return;
        // A second request for the file already loading is dropped; loadingFilename is cleared by
        // the loader receiver's outcomes.
        if (!filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.example.najatatabo.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            // A deferred load of this same file is satisfied by this start, so the saver receivers
            // will not start it again.
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    /**
     * Reads the notfound_ flag written by markNotFound from the private "AudioCacheService"
     * preferences. Returns false for an empty name or a name that was never marked.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() <= 0)
            return false;
        // The preference key is "notfound_" plus the filename. Example: "notfound_a.map" for the
        // file "a.map".
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref == null)
            return false;
        return pref.getBoolean("notfound_" + filename, false);
    }

    /**
     * Sets the notfound_ flag for the file, and does nothing for an empty name.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref == null)
            return;
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        // apply writes in the background, so the flag may not yet be on disk when this method
        // returns.
        editor.apply();
    }

    private boolean isChangedSinceSave() {
        // Strictly greater: with both times still 0, for example at start, no save is made.
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * A null key or no pending set yields false.
     */
    final boolean isPendingDownload(String key) {
        if (pendingDownloads == null || key == null)
            return false;
        return pendingDownloads.contains(key);
    }

    /**
     * Receives AudioCacheUpdater results for downloads that belonged to another cache file. A key
     * is acted on only when this service also counted it as pending, except SAVED, which always
     * re-broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Autoplay runs here because the FileDownloaderReceiver skipped it for downloads of
            // other cache files.
            if ("com.example.najatatabo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {  // updaterReceiver
                String key = intent.getStringExtra("com.example.najatatabo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filename = intent.getStringExtra("com.example.najatatabo.extra.PATH");
                    if (intent.getBooleanExtra("com.example.najatatabo.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.example.najatatabo.extra.AUTOPLAY_INTENT");
                        try {
                            if (playIntent != null)
                                playIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // Sending the playIntent failed
                        }
                    }

                    // An untracked key still produces DOWNLOADED but leaves the counter and the
                    // foreground state unchanged.
                    if (!isPendingDownload(key)) {
                        broadcastDownloaded(key, filename);
                        return;
                    }
                    // Removal and decrement follow the same pattern as the FileDownloaderReceiver,
                    // so a tracked key finishing here can end the foreground state.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, filename);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // CANCELLED and ERROR from the updater only release the counter and send no AudioCache
            // broadcast.
            if ("com.example.najatatabo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {  // updaterReceiver
                String key = intent.getStringExtra("com.example.najatatabo.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.example.najatatabo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {  // updaterReceiver
                String key = intent.getStringExtra("com.example.najatatabo.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFilename, and ignores any other
     * name. Each outcome clears savingFilename and then starts any load that was deferred behind
     * the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only SAVED stamps lastSaveTime, so after a cancelled or failed save
            // isChangedSinceSave stays true and a later call to saveIfChanged tries again.
            if ("com.example.najatatabo.AudioCacheSaver.broadcast.SAVED".equals(action)) {  // AudioCacheSaverReceiver
                String filename = intent.getStringExtra("com.example.najatatabo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.najatatabo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.najatatabo.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The deferred load is started after savingFilename is cleared, so that a load
                    // never overlaps a save.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }

            // A cancelled save clears the saving state and re-broadcasts CANCELLED with the
            // filename.
            if ("com.example.najatatabo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {  // Saver Receiver
                String filename = intent.getStringExtra("com.example.najatatabo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }

            // Save errors are reported through broadcastError, with an empty FILE extra.
            if ("com.example.najatatabo.AudioCacheSaver.broadcast.ERROR".equals(action)) {  // Saver Receiver
                String filename = intent.getStringExtra("com.example.najatatabo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load result is applied only to the current file. A
     * load sent with MERGE_AND_DELETE folds another cache file into the current one and then
     * discards that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED ignores an empty or null filename before either path runs.
            if ("com.example.najatatabo.AudioCacheLoader.broadcast.LOADED".equals(action)) {  // AudioCacheLoaderReceiver
                String filename = intent.getStringExtra("com.example.najatatabo.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                // Becomes true only when a stored map for the other file was found and merged;
                // otherwise no LOADED broadcast is sent.
                boolean changedMaps = false;
                if (intent.getBooleanExtra("com.example.najatatabo.extra.MERGE_AND_DELETE", false)) {
                    // A merge from the current file itself is skipped.
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap aMap = findMap(filename);
                        if (aMap != null) {
                            aMap.deleteCallback = mapListener;
                            aMap.statusListener = itemListener;
                            if (aMap != currentMap && currentMap != null) {
                                aMap.mergeFrom(currentMap);
                            }
                            // The merged map becomes current under currentFilename. Example:
                            // current "b" and loaded "a": the map stored for "a" absorbs b's items
                            // and is then stored under "b".
                            currentMap = aMap;
                            putMap(currentFilename, currentMap);
                            // Delete the referenced file
                            File f = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the deletion runs asynchronously and its result is
                            // ignored.
                            String fullPath = f.getAbsolutePath();
                            if (f.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                });
                                deleteTask.execute(fullPath);
                            }
                            // The source file is marked not found, and its map entry is dropped,
                            // so the file is no longer tracked after the merge.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            changedMaps = true;
                        }
                    }
                    // The activity stamp makes isChangedSinceSave true, so the merged map is
                    // written at the next saveIfChanged.
                    if (changedMaps) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // A result for a file that is no longer current is ignored and leaves
                // loadingFilename unchanged. A later loadCache for that same file is then still
                // treated as already loading.
                if (filename.equals(currentFilename)) {
                    // Merging keeps items changed while the load was running, because they are
                    // copied from the previous map into the loaded one.
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingLoadFilename))
                        pendingLoadFilename = "";
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // loadingFilename is cleared only after the new map is in place, so a second
                    // request for this file during the load is dropped.
                    loadingFilename = "";
                }
                return;
            }

            // A cancelled load is reported only when it names the file currently loading.
            if ("com.example.najatatabo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {  // AudioCacheLoaderReceiver
                String filename = intent.getStringExtra("com.example.najatatabo.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            // FILE_NOT_FOUND for a merge-and-delete load records the flag and sends nothing. For a
            // normal load it becomes a generic error, and only when it names the file currently
            // loading.
            if ("com.example.najatatabo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {  // AudioCacheLoaderReceiver
                final String filename = intent.getStringExtra("com.example.najatatabo.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.najatatabo.extra.MERGE_AND_DELETE",
                                                             false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }

            // Errors from merge-and-delete loads are ignored. Normal load errors are reported only
            // for the file currently loading, which then ends the loading state.
            if ("com.example.najatatabo.AudioCacheLoader.broadcast.ERROR".equals(action)) {  // AudioCacheLoaderReceiver
                String filename = intent.getStringExtra("com.example.najatatabo.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.najatatabo.extra.MERGE_AND_DELETE",
                                                                      false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
}
