/*
 * Exercises the playlist manager service through its intents and the broadcasts it answers with.
 * The tests cover loading a saved file; the statuses for a missing, stale or unnamed file;
 * expanding the bundled resource arrays, then saving; saving with and without a current playlist;
 * cancelling mid-load; and the builder's checks. setUp subscribes to the five answer actions
 * before each test. send clears the captured broadcasts, starts the service and returns the first
 * broadcast that arrives. The manager's current playlist is static and is set or cleared between
 * steps to force each path. AudioService is checked to hold the same playlist object.
 */
package com.lorralio.najatatabo;

import static com.lorralio.najatatabo.Audio573051_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    final Host host = new Host();

    @Before
    public void setUp() {
        // send waits for host.broadcasts to gain an entry, so every action the manager may answer
        // with is registered here first.
        host.listen(BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED, BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED,
                BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED, BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED,
                BROADCAST_ACTION_PLAYLIST_MANAGER_ERROR);
    }

    Intent intent(String action, String filename) {
        // Actions are built as the manager's prefix + "action." + a name such as "SAVE" or "LOAD";
        // the filename extra may be null, as for CANCEL.
        return new Intent(getActionPrefix() + "action." + action, null, host.app, Audio573051_PlaylistManager.class)
                .putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
    }

    /** Sends the intent and returns the manager's answer, the first broadcast after it. */
    Intent send(Intent intent) {
        // Cleared first so that get(0) is the answer to this intent and not one left over from an
        // earlier step.
        host.broadcasts.clear();
        host.app.startService(intent);
        host.runUntil(() -> !host.broadcasts.isEmpty());
        return host.broadcasts.get(0);
    }

    static void assertStatus(PlaylistStatus status, Intent broadcast) {
        // The status travels as the enum constant's name in a string extra.
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA_PLAYLIST_MANAGER_STATUS));
    }

    /**
     * Saves a two-track playlist with an author, one track of type "file" and one of type
     * "stream", so a load can check fields beyond the titles.
     */
    void savePlaylist(String filename) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("jazz", "Jazz");
        builder.author = "Ann";
        setCurrentPlaylist(builder.addTracks(new String[] {"http://a/1.mp3", "http://a/2.pls"},
                new String[] {"One", "Two"}, new String[] {"first", "second"}, new String[] {"file", "stream"}).build());
        assertEquals(BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED, send(intent("SAVE", filename)).getAction());
    }

    @Test
    public void loadOfASavedPlaylist() {
        savePlaylist("saved");
        setCurrentPlaylist(null);
        Intent loaded = send(createLoadIntent(host.app, "saved"));
        assertEquals(BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("jazz", loaded.getStringExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID));
        // readStatus gives the manager's last stored status, which a successful load leaves as
        // FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        Playlist playlist = getCurrentPlaylist();
        assertEquals("Ann", playlist.author);
        assertEquals("Two", playlist.tracks.get(1).title);
        assertEquals("stream", playlist.tracks.get(1).trackType);
        // assertSame shows that the manager passes AudioService the very object it holds, not a
        // copy.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadOfAMissingStaleOrUnnamedFile() throws Exception {
        Intent missing = send(createLoadIntent(host.app, "missing"));
        assertEquals(BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED, missing.getAction());
        assertStatus(PlaylistStatus.NOT_FOUND, missing);

        savePlaylist("old");
        // After sleeping 20 ms, the file is older than the 10 ms maximum age sent with the load,
        // so the answer is STALE and not a load.
        Thread.sleep(20);
        assertStatus(PlaylistStatus.STALE, send(intent("LOAD", "old").putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 10L)));

        // An empty filename is answered with an ERROR broadcast and ERROR_LOADING, unlike a
        // missing name, which gives NOT_LOADED with NOT_FOUND.
        Intent unnamed = send(createLoadIntent(host.app, ""));
        assertEquals(BROADCAST_ACTION_PLAYLIST_MANAGER_ERROR, unnamed.getAction());
        assertStatus(PlaylistStatus.ERROR_LOADING, unnamed);
    }

    @Test
    public void expandWithTheBundledArraysAndSave() {
        setCurrentPlaylist(new Playlist.PlaylistBuilder("bundled", "Bundled").build());
        Intent expand = intent("EXPAND", "bundled")
                .putExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
        // send returns only the first answer, EXPANDED; because SAVE_AFTER_EXPANDING is set, the
        // later SAVED broadcast is awaited separately.
        Intent expanded = send(expand);
        assertEquals(BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals("bundled", expanded.getStringExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID));
        host.runUntil(() -> host.heard(BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED) != null);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(titles, getCurrentPlaylist().tracks.stream().map(track -> track.title).toArray());
        assertSame(getCurrentPlaylist(), AudioService.playlist);

        // Reloading the saved file brings back the builder's title "Bundled" and the same track
        // titles, so the save wrote the expanded tracks.
        setCurrentPlaylist(null);
        send(createLoadIntent(host.app, "bundled"));
        assertEquals("Bundled", getCurrentPlaylist().title);
        assertArrayEquals(titles, getCurrentPlaylist().tracks.stream().map(track -> track.title).toArray());

        setCurrentPlaylist(null);
        // The same expand intent with no current playlist is answered with ERROR_EXPANDING.
        Intent error = send(expand);
        assertEquals(BROADCAST_ACTION_PLAYLIST_MANAGER_ERROR, error.getAction());
        assertStatus(PlaylistStatus.ERROR_EXPANDING, error);
    }

    @Test
    public void saveOfTheCurrentPlaylist() {
        savePlaylist("mine");
        assertTrue(host.app.getFileStreamPath("mine").exists());
        setCurrentPlaylist(null);
        // With no current playlist the save fails with ERROR_SAVING and no file named "none" is
        // written.
        assertStatus(PlaylistStatus.ERROR_SAVING, send(intent("SAVE", "none")));
        assertFalse(host.app.getFileStreamPath("none").exists());
    }

    @Test
    public void cancelDuringALoadAndTheStatusOfEachStep() throws Exception {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("empty", 0))) {
            // An empty PlaylistFile written as "empty" makes the load fail with ERROR_LOADING and
            // leaves isLoadingOrExpanding false.
            new Playlist.PlaylistFile().write(out);
        }
        assertStatus(PlaylistStatus.ERROR_LOADING, send(createLoadIntent(host.app, "empty")));
        assertFalse(isLoadingOrExpanding(host.app));

        savePlaylist("saved");
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertFalse(isLoadingOrExpanding(host.app));
        Audio573051_PlaylistManager manager = (Audio573051_PlaylistManager) host.service(Audio573051_PlaylistManager.class).get();
        host.broadcasts.clear();
        // Holding AudioService's class lock blocks the load thread at AudioService's synchronized
        // handoff, so CANCEL (start ids 100 and 101, called directly on the manager) arrives while
        // the load is still running; status is polled every 5 ms until FRESH.
        synchronized (AudioService.class) {
            // The load stops where it tells AudioService, after its status is FRESH.
            manager.onStartCommand(createLoadIntent(host.app, "saved"), 0, 100);
            while (readStatus(host.app) != PlaylistStatus.FRESH)
                Thread.sleep(5);
            manager.onStartCommand(intent("CANCEL", null), 0, 101);
        }
        host.runUntil(() -> !host.broadcasts.isEmpty());
        // Once the lock is released, the answer is ERROR with CANCELLED_LOADING, and no LOADED
        // broadcast is ever sent.
        assertStatus(PlaylistStatus.CANCELLED_LOADING, host.heard(BROADCAST_ACTION_PLAYLIST_MANAGER_ERROR));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(host.app));
        assertNull(host.heard(BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED));
    }

    @Test
    public void builderRefusesArraysOfDifferentLengthsAndStopsWhenCancelled() {
        String[] two = {"a", "b"};
        // A titles array of length 1 against others of length 2 makes build() return null.
        assertNull(new Playlist.PlaylistBuilder("x", "X").addTracks(two, new String[] {"a"}, two, two).build());
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("x", "X");
        // After cancel(), addTracks adds nothing, yet build() still returns a playlist, with an
        // empty track list.
        cancelled.cancel();
        assertTrue(cancelled.addTracks(two, two, two, two).build().tracks.isEmpty());
        assertTrue(cancelled.isCancelled());
    }
}
