/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling queued intents
 * one at a time and reporting outcomes as local broadcasts. onHandleIntent dispatches on the
 * intent action to loadPlaylist, savePlaylist or the inline expand step. Status changes go through
 * setStatus, which keeps them in a volatile field and in private shared preferences, so the static
 * readStatus helpers can see them from other components. The static currentPlaylist is the shared
 * hand-off: a successful load or expand replaces it, and expand and save read it. Cancel is
 * handled in onStartCommand on the main thread, which flags the field, the loading file and the
 * builder that the worker checks.
 */
package com.lorralio.najatatabo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager performs the following actions:
 * <ul>
 * <li>Loading and saving playlists in the background.</li>
 * <li>Expanding playlists in the background.</li>
 * <li>Broadcasting status of playlist loading, expanding and saving to the player.</li>
 * <li>Retaining reference to current playlist. </li>
 * </ul>
 * 
 * <p>Status of the last operation can also be obtained from the static readStatus() method.</p>
 * <p>The cancel action stops the PlaylistManager and any loading or expanding in progress.</p>
 * <p>Obtain a reference to the current playlist by calling the static <code>getCurrentPlaylist()</code> method.</p>
 */
public class Audio573051_PlaylistManager extends IntentService {
    
    /**
     * onHandleIntent dispatches on these actions; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.sampledev.najatatabo.Audio573051.PlaylistManager.action.LOAD";
    static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.sampledev.najatatabo.Audio573051.PlaylistManager.action.EXPAND";
    static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.sampledev.najatatabo.Audio573051.PlaylistManager.action.CANCEL";
    static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.sampledev.najatatabo.Audio573051.PlaylistManager.action.SAVE";
    
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this process get them.
     */
    static final String BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.sampledev.najatatabo.Audio573051.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.sampledev.najatatabo.Audio573051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.sampledev.najatatabo.Audio573051.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.sampledev.najatatabo.Audio573051.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_MANAGER_ERROR = "com.sampledev.najatatabo.Audio573051.PlaylistManager.broadcast.ERROR";
    /**
     * Used as keys both in request intents and in the outgoing broadcasts.
     */
    static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.sampledev.najatatabo.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.sampledev.najatatabo.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.sampledev.najatatabo.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.sampledev.najatatabo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.sampledev.najatatabo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.sampledev.najatatabo.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.sampledev.najatatabo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.sampledev.najatatabo.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.sampledev.najatatabo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * The status is stored as the enum constant's name under this key in the private preferences
     * file named below.
     */
    static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
    static final String PLAYLIST_MANAGER_PREFS_NAME = "com.sampledev.najatatabo.Audio573051.PlaylistManager";
    
    /**
     * 86,400,000 ms, which fits in an int. It is the max age used when a load intent carries no
     * max-age extra.
     */
    static final int MAX_FRESH_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    
    /**
     * Static so it outlives each service instance; callers reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loadedPlaylist;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Never cleared, so every load or expand this instance handles after a cancel reports
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    
    /**
     * Matches the start of each ACTION_ and BROADCAST_ string, but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.sampledev.najatatabo.Audio573051.PlaylistManager.";
    }
    
    /**
     * These static checks read the persisted status, so they work without a running service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Get the status of the last operation to the playlist manager. Will return PlaylistStatus.UNKNOWN if unknown.
     * @param context The context to the application package from which to retrieve saved values.
     * @return The status of the last operation send to the Playlist Manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences hold no status key yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences setting = context.getSharedPreferences(Audio573051_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (setting != null) {
            if (setting.contains(Audio573051_PlaylistManager.PLAYLIST_MANAGER_STATUS_KEY)) {
                String s = setting.getString(Audio573051_PlaylistManager.PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no constant.
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    public Audio573051_PlaylistManager() {
        super("Audio573051_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. The 24-hour default applies only
     * to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio573051_PlaylistManager.ACTION_PLAYLIST_MANAGER_LOAD, null, context, Audio573051_PlaylistManager.class);
        i.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        i.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or in ERROR state; a
     * cancelled load sets no status here, and onHandleIntent reports it as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loadedPlaylist = new Playlist.PlaylistFile();
        if (loadedPlaylist != null) {
            try {
                // The time is taken before loading, so the age is measured against the start of
                // the load.
                long now = System.currentTimeMillis();
                loadedPlaylist.load(this, filename);
                if (!loadedPlaylist.isCancelled() && (loadedPlaylist.state != Playlist.PlaylistFile.State.ERROR)) {
                    // A file saved 30 hours ago gives age 108,000,000 ms. With the 86,400,000 ms
                    // default that exceeds the limit, so the status is STALE.
                    long age = now - loadedPlaylist.savedTimeMillis;
                    // A max age of zero or less disables the check; a negative age (saved in the
                    // future) counts as stale when a limit is set.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = new Playlist(loadedPlaylist, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist
                        // statically and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null; // be explicit
                    }
                } else if (loadedPlaylist.state == Playlist.PlaylistFile.State.ERROR) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty name, goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loadedPlaylist = new Playlist.PlaylistFile(playlist);
            if (loadedPlaylist == null) {
                return;
            }
            try {
                Playlist.PlaylistFile playlistFile = loadedPlaylist;
                // The file's own state moves SAVING to DONE or ERROR. onDestroy leaves it
                // untouched while the service status is SAVING.
                playlistFile.state = Playlist.PlaylistFile.State.SAVING;
                DataOutputStream ds = null;
                try {
                    ds = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.write(ds);
                    playlistFile.state = Playlist.PlaylistFile.State.DONE;
                } catch (IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.State.ERROR;
                    // The exception is rethrown after marking the file, so the outer catch ends in
                    // ERROR_SAVING.
                    throw e;
                } finally {
                    // Nesting flush in try/finally makes close run even when flush throws.
                    if (ds != null) {
                        try {
                            ds.flush();
                        } finally {
                            ds.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // The early return skips the error tail below, which only failures reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        SharedPreferences setting = getSharedPreferences(Audio573051_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (setting != null) {
            SharedPreferences.Editor editor = setting.edit();
            if (editor != null) {
                editor.putString(Audio573051_PlaylistManager.PLAYLIST_MANAGER_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whichever status the caller set just before, telling receivers which failure
        // occurred.
        broadcastIntent.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so the
        // broadcaster is ready for all handlers.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (loadedPlaylist != null) {
                if (loadedPlaylist.state == Playlist.PlaylistFile.State.LOADING ||
                        loadedPlaylist.state == Playlist.PlaylistFile.State.SAVING) {
                    loadedPlaylist.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        // The builder is cancelled only while QUEUED or EXPANDING, so a finished build is left as
        // is.
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistBuilder.PlaylistSource.QUEUED ||
                    playlistExpander.state == Playlist.PlaylistBuilder.PlaylistSource.EXPANDING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            String action = i.getAction();
            if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = i.getStringExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME);
                long maxAgeMillisecs = i.getLongExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, Audio573051_PlaylistManager.MAX_FRESH_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can come from the service flag, the file's state or the
                    // builder; any one of them turns the result into CANCELLED_LOADING.
                    if (!cancelled && !(this.loadedPlaylist != null && this.loadedPlaylist.isCancelled()) && !(playlistExpander != null ? playlistExpander.isCancelled() : false)) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static reference is replaced before broadcasting, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                            broadcastIntent.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                            broadcastIntent.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This overwrites any status loadPlaylist set, such as FRESH.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot is used, since the static may be swapped by setCurrentPlaylist
                // while this runs.
                Playlist currentPlaylist = Audio573051_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String id = currentPlaylist.id;
                    // Each resource id defaults to 0, which names no resource, so callers must
                    // supply all four arrays.
                    int filesResId = i.getIntExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
                    int titlesResId = i.getIntExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                    int descriptionsResId = i.getIntExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = i.getIntExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
                    String filename = i.getStringExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this check; savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = i.getBooleanExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    // A cancel received before this intent ran skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.category = currentPlaylist.category;
                                // Metadata is copied from the current playlist before the tracks
                                // from the four parallel arrays are added.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled mid-build makes the outcome CANCELLED_EXPANDING even if
                    // a playlist was returned.
                    if (playlistExpander != null ? playlistExpander.isCancelled() : false) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist; the static reference
                            // is swapped to it just after.
                            AudioService.onPlaylistExpanded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is set before sending, for the same reason as on load.
                            Audio573051_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            // Saving replaces the EXPANDED status with SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // Expanding needs a loaded current playlist; without one no id can be
                    // reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and writes the static currentPlaylist, not a
                // playlist from the intent.
                setStatus(PlaylistStatus.SAVING);
                String filename = i.getStringExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getAction();
            // onStartCommand runs on the main thread while the worker may be busy, so a cancel
            // takes effect at once instead of waiting in the queue.
            if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                cancelled = true;
                if (loadedPlaylist != null) {
                    loadedPlaylist.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any load, save or expand still in
                // progress.
                stopSelf();
            }
        }
        // super still queues the intent; onHandleIntent does nothing for the cancel action.
        return super.onStartCommand(i, flags, startId);
    }
}
