/*
 * Tests the track info shown on a long press. A local HttpServer serves a .pls pointing at a
 * stream that sends icy headers, an .m3u whose only entry is an HTML page, and that page.
 * Robolectric's metadata retriever shadow supplies tags for file tracks. setUp starts the server
 * on a free port, then the app, and waits for the bundled playlist; longPress swaps in a one-track
 * playlist and fires the list's long-click listener. trackInfo reads the message of the latest
 * showing dialog that is not a progress dialog. The tests cover file tags, stream names, a failed
 * lookup, the timeout fallback, HTML answers and state restored in a new activity.
 */
package com.lorralio.najatatabo;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    final Host host = new Host();
    HttpServer server;
    String url;
    Audio573051 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url is built from the actual port so the .pls
        // and .m3u bodies can point back at this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/radio.pls", exchange -> Host.reply(exchange, "audio/x-scpls",
                ("[playlist]\nNumberOfEntries=1\nFile1=" + url + "/live\n").getBytes()));
        server.createContext("/live", exchange -> {
            // The icy-name and icy-genre headers are what the info shows as "Test FM (Jazz)".
            exchange.getResponseHeaders().add("icy-name", "Test FM");
            exchange.getResponseHeaders().add("icy-genre", "Jazz");
            Host.reply(exchange, "audio/mpeg", new byte[4096]);
        });
        server.createContext("/list.m3u", exchange -> Host.reply(exchange, "audio/x-mpegurl",
                ("#EXTM3U\n" + url + "/page?entry\n").getBytes()));
        server.createContext("/page", exchange -> Host.reply(exchange, "text/html", "<html/>".getBytes()));
        server.start();
        activity = host.startApp();
        ListView tracks = activity.findViewById(R.id.tracks);
        host.runUntil(() -> tracks.getCount() > 0);  // the bundled playlist
    }

    @After
    public void tearDown() {
        host.finish();
        server.stop(0);
    }

    /** Shows a playlist of one track, as a loaded playlist is shown, and long-presses it. */
    void longPress(String file, String trackType) {
        // The single track has title "Title" and description "About it", which begin and end every
        // expected info text.
        Audio573051_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("t", "T").addTracks(new String[] {file},
                new String[] {"Title"}, new String[] {"About it"}, new String[] {trackType}).build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED));
        // Idling lets the activity handle the broadcast and refill the list before position 0 is
        // long-pressed.
        host.idle();
        ListView tracks = activity.findViewById(R.id.tracks);
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, 0);
    }

    /** The text that dialog 2 shows if it is showing, else null. */
    static String trackInfo() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded here; otherwise the lookup's
        // progress dialog would be read as the answer.
        if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing())
            return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void fileTagsAreShownAndASecondLookupShowsItsOwnText() {
        // Tags are registered for this URL with empty headers; the long press below uses the same
        // URL.
        DataSource source = DataSource.toDataSource(url + "/song.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        longPress(url + "/song.mp3", "file");
        host.runUntil(() -> trackInfo() != null);
        // Lines run title, artist, album, year and description, joined by newlines.
        assertEquals("Title\nAnn\nBlue\n1999\nAbout it", trackInfo());
        // Dismissing the first dialog makes trackInfo() return null again, so the next wait ends
        // only when the stream's dialog shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();

        longPress(url + "/radio.pls", "stream");
        host.runUntil(() -> trackInfo() != null);
        assertEquals("Title\nTest FM (Jazz)\nAbout it", trackInfo());
    }

    @Test
    public void failedLookupIsToldInAToast() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url + "/bad.mp3", new HashMap<String, String>()),
                new IllegalArgumentException());
        longPress(url + "/bad.mp3", "file");
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        // Advancing past the timeout checks that a failed lookup does not later show the
        // title-and-description fallback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio573051.TRACK_INFO_TIMEOUT_MILLIS));
        assertNull(trackInfo());
    }

    @Test
    public void noAnswerInTimeShowsTitleAndDescription() throws Exception {
        // With a backlog of 1 and no accept() call, the socket takes the connection but never
        // answers, so the lookup hangs until the timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            longPress("http://127.0.0.1:" + silent.getLocalPort() + "/radio.pls", "stream");
            host.idle();
            assertNull(trackInfo());
            // Advancing the main looper by TRACK_INFO_TIMEOUT_MILLIS shows the fallback with only
            // the title and the description.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio573051.TRACK_INFO_TIMEOUT_MILLIS));
            assertEquals("Title\nAbout it", trackInfo());
        }
    }

    @Test
    public void streamNameComesFromItsPlaylistEntryAndHtmlIsKept() {
        longPress(url + "/radio.pls", "stream");
        host.runUntil(() -> trackInfo() != null);
        assertEquals("Title\nTest FM (Jazz)\nAbout it", trackInfo());

        longPress(url + "/list.m3u", "stream");
        // No dialog shows for HTML, so the test waits on lastBadHtml, which holds the .m3u entry's
        // URL.
        host.runUntil(() -> activity.lastBadHtml != null);
        assertEquals(url + "/page?entry", activity.lastBadHtml);
        longPress(url + "/page", "stream");
        // The wait ends once lastBadHtml has moved from the "?entry" URL to the page pressed
        // directly.
        host.runUntil(() -> !activity.lastBadHtml.endsWith("entry"));
        assertEquals(url + "/page", activity.lastBadHtml);
    }

    @Test
    public void savedStateComesBackInANewActivity() {
        // Only title and year are set, and the restored dialog shows just those two lines.
        activity.trackInfoTitle = "Title";
        activity.trackInfoYear = "2001";
        activity.showingTrackInfo = true;
        activity.saveTrackInfoState();
        Audio573051 next = host.startApp();
        assertEquals("2001", next.trackInfoYear);
        assertEquals("Title\n2001", trackInfo());
        // Pressing the positive button clears showingTrackInfo in the new activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(next.showingTrackInfo);
    }
}
