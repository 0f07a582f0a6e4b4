/*
 * Robolectric tests of AudioCacheService, its AudioCacheMap and FileDownloader, run against a
 * local HttpServer. Host plays the system's part, delivering started intents to services and
 * recording the app's local broadcasts, and runUntil pumps pending service starts and the main
 * looper until a broadcast or a state appears. setUp serves a normal song, an HTML page and a slow
 * body held open by the release latch, then binds the cache service and makes FILE the current
 * map. Each test sends commands as intents or calls the service directly, then checks broadcasts,
 * cache items, files on disk and the saved map.
 */
package com.lorralio.najatatabo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra's key, the same one FileDownloader uses.
     */
    static final String X = "com.example.najatatabo.extra.";
    /**
     * Prefix of the cache service's actions and broadcasts.
     */
    static final String CACHE = "com.example.najatatabo.AudioCache.";
    static final String FILE = Audio573051.AUDIO_CACHE_FILENAME;
    /**
     * The body of /song.mp3, against which the cached file is compared.
     */
    static final byte[] SONG = "ID3 a song's bytes".getBytes();

    final Host host = new Host();
    AudioCacheService service;
    HttpServer server;
    /**
     * Holds /slow.mp3 after its first chunk until it is counted down.
     */
    final CountDownLatch release = new CountDownLatch(1);
    String song;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; song is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> Host.reply(exchange, "audio/mpeg", SONG));
        server.createContext("/page.mp3", exchange -> Host.reply(exchange, "text/html", "<html/>".getBytes()));
        // A length of 0 in sendResponseHeaders means a chunked body of unknown length, so the
        // client can read the first chunk while the rest waits on release.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
                out.flush();
                release.await();
                out.write(SONG);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // The receiver is registered before the service exists, so its first broadcasts are
        // recorded too.
        host.listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING");
        service = host.cache();
        service.setCurrentFile(FILE, false);
        host.runUntil(() -> host.heard(CACHE + "broadcast.ERROR") != null);  // no cache file yet
        // Clearing here means each test sees only the broadcasts it caused.
        host.broadcasts.clear();
    }

    @After
    public void tearDown() {
        // Counting down before stop frees a /slow.mp3 handler that is still blocked in await.
        release.countDown();
        server.stop(0);
    }

    /**
     * The intent names AudioCacheService explicitly and carries the URI as FROM_URI.
     */
    Intent command(String action, String uri) {
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    /**
     * A null playIntent sends AUTOPLAY false; the wait ends at SAVED, which these tests expect
     * after the download.
     */
    void downloadSong(PendingIntent playIntent) {
        host.app.startService(command("DOWNLOAD", song).putExtra(X + "AUTOPLAY", playIntent != null)
                .putExtra(X + "AUTOPLAY_INTENT", playIntent));
        host.runUntil(() -> host.heard(CACHE + "broadcast.SAVED") != null);
    }

    @Test
    public void downloadCachesTheFileAndSavesTheMap() throws Exception {
        downloadSong(PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        String path = service.getItemPath(song);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(song));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(song).status);
        assertEquals(path, host.heard(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // The first broadcast sent through the context itself, not the local manager, is the
        // autoplay PendingIntent firing after the download.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Loading the map anew from FILE shows it was written to disk, not only kept in memory.
        assertTrue(AudioCacheMap.load(host.app, FILE).isCached(song));
        // Once the download ends, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedFileLeavesTheForeground() {
        downloadSong(null);
        host.app.startService(command("DOWNLOAD", song));
        host.runUntil(() -> host.heard(CACHE + "broadcast.ALREADY_IN_CACHE") != null);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void htmlAnswerIsAnErrorAndOfflineQueuesNothing() {
        // The HTML answer must leave an ERROR status and no file at the item's path.
        String page = song.replace("song", "page");
        host.app.startService(command("DOWNLOAD", page));
        host.runUntil(() -> host.heard(CACHE + "broadcast.SAVED") != null);
        assertNotNull(host.heard(CACHE + "broadcast.ERROR"));
        assertEquals(CacheItem.DownloadState.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());

        // With no active network ConnectivityUtils.isConnected is false, so download returns false
        // and starts nothing.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(song, false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        downloadSong(null);
        File file = new File(service.getItemPath(song));
        host.app.startService(command("DELETE", song));
        host.runUntil(() -> host.heard(CACHE + "broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isItemCached(song));
        // After a delete the item stays in the map with status READY.
        assertEquals(CacheItem.DownloadState.READY, service.getItem(song).status);
    }

    @Test
    public void savedMapComesBackInANewProcessMergedWithNewEntries() {
        service.setItemFlag(song, true);
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.runUntil(() -> host.heard(CACHE + "broadcast.SAVED") != null);

        // Destroying the service and clearing the static map stand for a new process, as the Host
        // constructor does.
        host.services.remove(AudioCacheService.class).destroy();
        AudioCacheService.putMap(FILE, null);
        service = host.cache();
        service.setCurrentFile(FILE, true);
        // An entry added while the saved map loads must survive the merge, as containsItem checks
        // below.
        service.setItemStatus("http://localhost/other.mp3", CacheItem.DownloadState.QUEUED);
        host.runUntil(() -> host.heard(CACHE + "broadcast.LOADED") != null);
        assertTrue(service.isItemCached(song));
        assertTrue(service.containsItem("http://localhost/other.mp3"));

        host.broadcasts.clear();
        // LOAD_CACHE of a file that does not exist must end in ERROR.
        host.app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "FILENAME", "missing"));
        host.runUntil(() -> host.heard(CACHE + "broadcast.ERROR") != null);
    }

    @Test
    public void downloadEndingAfterItsFileStoppedBeingCurrentIsRecordedInThatFile() throws Exception {
        // The current map changes while the download runs; its result must land in FILE, where it
        // started, not in other_cache.
        assertTrue(service.download(song, false, false, null));
        service.setCurrentFile("other_cache", false);
        host.runUntil(() -> host.heard(CACHE + "broadcast.DOWNLOADED") != null);
        assertTrue(AudioCacheMap.load(host.app, FILE).isCached(song));
        assertFalse(service.isItemCached(song));
        // Clears other_cache's static map so that later tests do not start with it.
        AudioCacheService.putMap("other_cache", null);
    }

    @Test
    public void statusChangeIsBroadcastOnlyWhenTheStatusChanges() {
        service.setItemStatus(song, CacheItem.DownloadState.QUEUED);
        // Setting the same status again broadcasts nothing, so exactly one STATUS_CHANGE is
        // recorded.
        service.setItemStatus(song, CacheItem.DownloadState.QUEUED);
        host.idle();
        assertEquals(1, host.broadcasts.size());
        assertEquals("QUEUED", host.heard(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(X + "STATUS"));
    }

    @Test
    public void mergeKeepsThisMapsFileAndDeletesTheOther() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records the key, filename and success of each file deletion as one string.
        AudioCacheMap mine = new AudioCacheMap((key, filename, success) -> deleted.add(key + " " + filename + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        File kept = File.createTempFile("kept", ".mp3");
        File other = File.createTempFile("other", ".mp3");
        // Both maps cache "both" but under different files, so the merge must keep mine's file and
        // delete theirs.
        for (AudioCacheMap map : new AudioCacheMap[] {mine, theirs}) {
            map.setFlag("both", true);
            map.setPath("both", (map == mine ? kept : other).getPath());
        }
        // mine has "uncached" as ERROR and theirs has it flagged, so after the merge mine reports
        // it cached; "new" exists only in theirs.
        mine.setStatus("uncached", CacheItem.DownloadState.ERROR);
        theirs.setFlag("uncached", true);
        theirs.setStatus("new", CacheItem.DownloadState.QUEUED);

        mine.mergeFrom(theirs);
        // The deletion is reported asynchronously, so the looper is pumped until the listener has
        // run.
        host.runUntil(() -> !deleted.isEmpty());
        assertEquals("both " + other.getPath() + " true", deleted.get(0));
        assertTrue(kept.exists());
        assertFalse(other.exists());
        assertEquals(kept.getPath(), mine.getPath("both"));
        assertTrue(mine.isCached("uncached"));
        assertEquals(CacheItem.DownloadState.QUEUED, mine.getItem("new").status);
    }

    @Test
    public void downloaderReportsAFailedStatusAndAStopDuringTheDownload() {
        // The server has no context for /missing.mp3 and answers 404, which the ERROR broadcast's
        // FILE extra starts with.
        host.app.startService(command("DOWNLOAD", song.replace("song", "missing")));
        host.runUntil(() -> host.heard(CACHE + "broadcast.ERROR") != null);
        assertTrue(host.heard(CACHE + "broadcast.ERROR").getStringExtra(X + "FILE").startsWith("404"));

        String slow = song.replace("song", "slow");
        host.app.startService(command("DOWNLOAD", slow));
        host.runUntil(() -> host.heard(CACHE + "broadcast.DOWNLOADING") != null);
        // Destroying FileDownloader sets stopped once the download has begun; release then lets
        // the read return so the loop sees the stop.
        host.services.get(FileDownloader.class).destroy();
        release.countDown();
        host.runUntil(() -> service.getItem(slow).status == CacheItem.DownloadState.CANCELLED);
        assertFalse(new File(service.getItemPath(slow)).exists());
    }

    @Test
    public void filePathsAreDistinctPerKeyAndKeepTheExtension() {
        AudioCacheMap map = new AudioCacheMap(null);
        // The query is not part of the extension: the path still ends in ".ogg", and the same file
        // name in another directory gets another path.
        String path = map.makeFilePath("http://a/b/song.ogg?x=1");
        assertTrue(path.startsWith(map.getDirectory() + "/") && path.endsWith(".ogg"));
        assertFalse(path.equals(map.makeFilePath("http://a/c/song.ogg")));
    }
}
