/*
 * Lists the bundled playlist's tracks, and for each track either starts a download into the audio
 * cache or looks up its info. At creation it starts and binds the cache service, registers for the
 * playlist manager's broadcasts and asks the manager to load the playlist file. If the playlist is
 * not loaded, the manager is asked to expand and save the bundled one, and each loaded or expanded
 * answer refills the list. A track-info request shows dialog 3 and starts one lookup together with
 * a time-out; whichever of the lookup answer, the time-out or the failure path runs first clears
 * the others through cancelTrackInfoLookup. The shown info is saved to the preferences so that
 * dialog 2 comes back when the activity is created anew.
 */
package com.lorralio.najatatabo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: the bundled playlist's art and tracks. A tap on a track downloads it into the
 * audio cache, a long press shows its track info (dialog 3 while it is looked up, then dialog 2).
 */
public class Audio573051 extends Activity {
    static final String PLAYLIST_FILENAME = "playlist";
    static final String PLAYLIST_ID = "bundled";
    static final String AUDIO_CACHE_FILENAME = "audio_cache";
    /**
     * 15000 ms is 15 seconds; after that, TrackInfoTimeout shows dialog 2 with only the item's own
     * title and description.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    /**
     * StreamTrackInfoListener sets this to the URL of an HTML page met while resolving a stream.
     */
    String lastBadHtml;
    /**
     * The six trackInfo fields are the content of dialog 2; they are restored from and saved to
     * the preferences under keys equal to their names.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * buildTrackInfoText builds this from the six fields; it is not saved, so onCreate rebuilds it
     * before dialog 2 can be created.
     */
    String trackInfoText = "";
    /**
     * True while dialog 2 should be on screen; TrackInfoCloser clears it and saves the cleared
     * value.
     */
    boolean showingTrackInfo;

    /**
     * Null until the binding connects and again after it is lost; requestTrackInfo checks for null
     * before asking the cache.
     */
    AudioCacheService audioCacheService;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one time-out, one lookup and one resolver are pending, because requestTrackInfo
     * cancels the old ones before it sets new ones.
     */
    private Runnable trackInfoTimeout;
    /**
     * This also tells a finished lookup whether it is still wanted: cancelTrackInfoLookup nulls
     * it, and a thread that no longer matches it drops its answer.
     */
    private TrackInfoLookup trackInfoLookup;
    private StreamResolver streamResolver;
    /**
     * showTracks fills tracks and trackTitles together and in the same order, so a list position
     * indexes both of them.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> trackTitles;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            @SuppressWarnings("unchecked")
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
            // Until this runs, requestTrackInfo reads a file track from its URL rather than from a
            // cached copy.
            audioCacheService = binder.getService();
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both show the current playlist; NOT_LOADED starts the bundled
            // playlist, and the EXPANDED broadcast that follows fills the list.
            if (Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                showTracks(Audio573051_PlaylistManager.getCurrentPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(trackTitles);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent download = new Intent("com.example.najatatabo.AudioCache.action.DOWNLOAD", null,
                        Audio573051.this, AudioCacheService.class);
                // The track's file URI is the download source, the same URI that requestTrackInfo
                // passes to isItemCached.
                download.putExtra("com.example.najatatabo.extra.FROM_URI", tracks.get(position).file);
                startService(download);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                requestTrackInfo(tracks.get(position));
                // Returning true consumes the long press, so no click download follows it.
                return true;
            }
        });

        // getPreferences is private to this activity; on a first start the defaults leave every
        // field empty and dialog 2 hidden.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        trackInfoTitle = prefs.getString("trackInfoTitle", "");
        trackInfoArtist = prefs.getString("trackInfoArtist", "");
        trackInfoAlbum = prefs.getString("trackInfoAlbum", "");
        trackInfoYear = prefs.getString("trackInfoYear", "");
        trackInfoShoutcast = prefs.getString("trackInfoShoutcast", "");
        trackInfoDescription = prefs.getString("trackInfoDescription", "");
        showingTrackInfo = prefs.getBoolean("showingTrackInfo", false);

        // The service is both started and bound, so it keeps running after onDestroy unbinds it.
        startService(new Intent("com.example.najatatabo.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED);
        filter.addAction(Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so that a receiver is in place when
        // the manager answers.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio573051_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // A recreated activity gets its dialogs back from its saved state; a new one shows dialog
        // 2 again from the preferences.
        buildTrackInfoText();
        if (showingTrackInfo && savedInstanceState == null)
            showDialog(2);
    }

    @Override
    protected void onDestroy() {
        // This runs first, so that the pending time-out is removed and a running lookup's answer
        // is dropped before the activity goes away.
        cancelTrackInfoLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * The bundled playlist was not loaded: its head becomes the current playlist, and the manager
     * expands it with the bundled tracks and saves it.
     */
    private void expandPlaylist() {
        Audio573051_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
        Intent expand = new Intent(Audio573051_PlaylistManager.ACTION_PLAYLIST_MANAGER_EXPAND, null,
                this, Audio573051_PlaylistManager.class);
        expand.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        expand.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
        expand.putExtra(Audio573051_PlaylistManager.EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showTracks(Playlist playlist) {
        // Both are cleared even for a null playlist, which leaves the list empty;
        // ArrayAdapter.clear and add refresh the ListView.
        tracks.clear();
        trackTitles.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem track : tracks)
                trackTitles.add(track.title);
        }
    }

    /**
     * Shows dialog 3 and looks up the track's info: a stream through a StreamResolver, a file's
     * tags through a TrackInfoLookup. TrackInfoTimeout shows what is known if no answer comes in
     * time.
     */
    private void requestTrackInfo(AudioItem item) {
        // Cancelling first stops the previous request's time-out and drops its lookup answer, so
        // only the newest request can fill dialog 2.
        cancelTrackInfoLookup();
        // Dialog 3 can be cancelled, and its cancel listener then calls cancelTrackInfoLookup, so
        // the time-out never fires.
        showDialog(3);
        trackInfoTimeout = new TrackInfoTimeout(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        if (AudioItem.TRACK_TYPE_STREAM.equals(item.trackType)) {
            streamResolver = new StreamResolver(item.file, new StreamTrackInfoListener(this, item));
            streamResolver.start();
        } else {
            // A file is read locally only when it is cached; with no bound service or no cached
            // copy, path is null and the lookup reads the URL.
            String path = (audioCacheService != null && audioCacheService.isItemCached(item.file))
                    ? audioCacheService.getItemPath(item.file) : null;
            trackInfoLookup = new TrackInfoLookup(item, path);
            trackInfoLookup.start();
        }
    }

    /**
     * Stops the pending time-out and any lookup or resolver still running.
     */
    void cancelTrackInfoLookup() {
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
            trackInfoTimeout = null;
        }
        // The thread is not stopped; nulling the field is what makes its posted answer do nothing.
        trackInfoLookup = null;
        if (streamResolver != null) {
            streamResolver.cancel();
            streamResolver = null;
        }
    }

    /**
     * Shows the info of a resolved stream, with its metadata in trackInfoShoutcast.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        removeDialog(3);
        cancelTrackInfoLookup();
        trackInfoTitle = item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // For example, name "Radio" with genre "Jazz" gives "Radio (Jazz)", and with an empty
        // genre it gives just "Radio".
        trackInfoShoutcast = metadata.genre.isEmpty() ? metadata.name : metadata.name + " (" + metadata.genre + ")";
        trackInfoDescription = item.description;
        buildTrackInfoText();
        showingTrackInfo = true;
        saveTrackInfoState();
        showDialog(2);
    }

    /**
     * Makes the text of dialog 2, a line for each track info field that is not empty.
     */
    void buildTrackInfoText() {
        StringBuilder text = new StringBuilder();
        // The fields are joined in this order; for example, title "A", empty artist and album "B"
        // give "A\nB".
        for (String field : new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                trackInfoShoutcast, trackInfoDescription}) {
            // extractMetadata returns null for a missing tag, so a field may be null as well as
            // empty.
            if (field != null && !field.isEmpty())
                text.append((text.length() > 0) ? "\n" : "").append(field);
        }
        trackInfoText = text.toString();
    }

    /**
     * This is called after each change to the fields or to showingTrackInfo; apply writes the
     * preferences in the background.
     */
    void saveTrackInfoState() {
        getPreferences(MODE_PRIVATE).edit()
                .putString("trackInfoTitle", trackInfoTitle)
                .putString("trackInfoArtist", trackInfoArtist)
                .putString("trackInfoAlbum", trackInfoAlbum)
                .putString("trackInfoYear", trackInfoYear)
                .putString("trackInfoShoutcast", trackInfoShoutcast)
                .putString("trackInfoDescription", trackInfoDescription)
                .putBoolean("showingTrackInfo", showingTrackInfo)
                .apply();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up_track_info));
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelTrackInfoLookup();
                }
            });
            return progress;
        }
        if (id == 2) {
            TrackInfoCloser closer = new TrackInfoCloser();
            // The message is fixed when the dialog is created, which is why every close removes
            // dialog 2.
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, closer)
                    .setOnCancelListener(closer)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Closing dialog 2 clears showingTrackInfo and removes the dialog, so that its next showing
     * is made from the current trackInfoText.
     */
    private final class TrackInfoCloser implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The OK button and a cancel (such as the back key) both lead to the same reset.
            onCancel(dialog);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
            saveTrackInfoState();
            removeDialog(2);
        }
    }

    /**
     * Reads a file track's tags off the main thread, from its cached file when there is one, else
     * from its URL. FileTrackInfoCallback gets them on the main thread, or TrackInfoFailure runs
     * when they can't be read; nothing runs once the lookup was cancelled.
     */
    private final class TrackInfoLookup extends Thread {
        private final AudioItem item;
        private final String path;

        TrackInfoLookup(AudioItem item, String path) {
            this.item = item;
            this.path = path;
        }

        @Override
        public void run() {
            Runnable answer;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (path != null)
                    retriever.setDataSource(path);
                else
                    retriever.setDataSource(item.file, new HashMap<String, String>());
                final TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                // The callback object is built on the main thread only when the answer runs;
                // TrackInfo fields are null for tags the file lacks.
                answer = () -> new FileTrackInfoCallback(Audio573051.this, item).onTrackInfo(info);
            } catch (RuntimeException e) {
                answer = () -> {
                    // Cancelling first removes the pending time-out, so it can't show dialog 2
                    // after the failure toast.
                    cancelTrackInfoLookup();
                    new TrackInfoFailure(Audio573051.this).run();
                };
            } finally {
                try {
                    // Release runs on both paths, so the retriever is freed whether or not reading
                    // succeeded.
                    retriever.release();
                } catch (IOException ignored) {
                    // nothing more to free
                }
            }
            // The value is copied into a final local so that the lambda can capture it.
            final Runnable result = answer;
            handler.post(() -> {
                // The check runs on the main thread, where trackInfoLookup is written; a cancelled
                // request or a newer one fails it.
                if (trackInfoLookup == this)
                    result.run();
            });
        }
    }

    static final class StreamTrackInfoListener implements StreamResolver.Listener {

        final Audio573051 activity;

        final AudioItem item;

        StreamTrackInfoListener(Audio573051 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onItemResolved(TrackMetadata metadata) {
            // showTrackInfo dismisses dialog 3 and cancels the time-out and the resolver before it
            // fills the fields.
            this.activity.showTrackInfo(this.item, metadata);
        }

        @Override
        public final void onPathChanged(String resolvedUrl, int reason) {
            // Only an HTML page records its URL in lastBadHtml; a followed playlist entry is
            // ignored.
            if (reason == StreamResolver.REASON_HTML_ENTRY || reason == StreamResolver.REASON_HTML) {
                this.activity.lastBadHtml = resolvedUrl;
            }
        }
    }

    static final class FileTrackInfoCallback implements TrackInfoCallback {

        final Audio573051 activity;

        final AudioItem item;

        FileTrackInfoCallback(Audio573051 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is dismissed and the lookup stopped before the result dialog 2 is shown.
            this.activity.removeDialog(3);
            this.activity.cancelTrackInfoLookup();
            this.activity.trackInfoTitle = this.item.title;
            // With no info the fields are cleared to empty strings rather than keeping an earlier
            // track's values.
            if (info != null) {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoYear = info.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.buildTrackInfoText();
            this.activity.showingTrackInfo = true;
            this.activity.saveTrackInfoState();
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable {

        final Audio573051 activity;

        final AudioItem item;

        TrackInfoTimeout(Audio573051 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This fires after TRACK_INFO_TIMEOUT_MILLIS unless it was removed; a file lookup
            // still running is abandoned, and its later answer fails the trackInfoLookup check.
            this.activity.removeDialog(3);
            this.activity.cancelTrackInfoLookup();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.buildTrackInfoText();
            this.activity.showingTrackInfo = true;
            // State is saved once the fields and showingTrackInfo are set, as the info callback
            // does.
            this.activity.saveTrackInfoState();
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {

        final Audio573051 activity;

        TrackInfoFailure(Audio573051 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed; showingTrackInfo and the saved fields keep their earlier
            // values, so no dialog 2 appears.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
