/*
 * Checks the main screen under Robolectric. Starting the app fills the track list with the bundled
 * playlist's titles, both when it expands and saves them and when it loads the saved copy. Tapping
 * a track ends in a download service started with that track's file. The art view keeps its ratio
 * within width and height limits. startWithPlaylist waits for the list to get rows, titles copies
 * those rows out, and tearDown finishes the shared Host after every test.
 */
package com.lorralio.najatatabo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One Host per test instance; JUnit 4 builds a new instance for each test method, so no test
     * sees another's host.
     */
    final Host host = new Host();

    @After
    public void tearDown() {
        host.finish();
    }

    /**
     * The rows arrive after startApp returns, so this polls until the list holds at least one row
     * before handing it back.
     */
    ListView startWithPlaylist() {
        ListView tracks = host.startApp().findViewById(R.id.tracks);
        host.runUntil(() -> tracks.getCount() > 0);
        return tracks;
    }

    /**
     * Each item is cast to String because the list's items are the track titles.
     */
    static String[] titles(ListView tracks) {
        String[] titles = new String[tracks.getCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = (String) tracks.getItemAtPosition(i);
        return titles;
    }

    @Test
    public void startsShowTheBundledPlaylistExpandedThenLoaded() {
        // Registered before the app starts so that the saved and loaded broadcasts of both starts
        // are captured.
        host.listen(Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED,
                Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED);
        String[] bundled = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(Arrays.asList(bundled), Arrays.asList(titles(startWithPlaylist())));
        // The first start expands the bundled arrays and saves them; waiting for SAVED makes sure
        // the file exists before the second start.
        host.runUntil(() -> host.heard(Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED) != null);

        // With no current playlist in memory, the second start has to read the saved file, and the
        // LOADED broadcast confirms that path was taken.
        Audio573051_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList(bundled), Arrays.asList(titles(startWithPlaylist())));
        assertNotNull(host.heard(Audio573051_PlaylistManager.BROADCAST_ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED));
    }

    @Test
    public void tapDownloadsTheTrackThroughTheCache() {
        ListView tracks = startWithPlaylist();
        // Taps position 1, the second track, so the URI checked below is index 1 of
        // playlist_files.
        tracks.performItemClick(null, 1, 1);
        Intent next;
        // Started services are taken in order, and each one that is not FileDownloader is
        // delivered so it can start the next, until the downloader's intent appears.
        while (!(next = shadowOf(host.app).getNextStartedService()).getComponent().getClassName()
                .equals(FileDownloader.class.getName()))
            host.deliver(next);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_files)[1],
                next.getStringExtra("com.example.najatatabo.extra.FROM_URI"));
    }

    static String measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void artKeepsItsRatioWithinItsLimits() {
        // The layout's art (64x32) adjusts both ways, limited to 0.4 of the main view's height.
        ViewGroup main = (ViewGroup) View.inflate(host.app, R.layout.main, null);
        View art = main.findViewById(R.id.playlist_art);
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        // The 64x32 art is 2:1, so a width of at most 300 gives 300x150.
        assertEquals("300x150", measure(art, atMost300, atMost300));
        // A scrolling container leaves the height unspecified: only the width limits it.
        assertEquals("300x150", measure(art, atMost300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
        // With main at 400x300, the height limit is 0.4 × 300 = 120 and the width follows at 240,
        // even though the specs allow 1000.
        main.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        int exactly1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        assertEquals("240x120", measure(art, exactly1000, exactly1000));

        AspectRatioImageView widthOnly = new AspectRatioImageView(host.app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "1").build());
        widthOnly.setImageResource(R.drawable.playlist_art);
        assertEquals("300x150", measure(widthOnly, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)));

        // On the screen, a ratio view that is no ancestor ends the walk at the window's root.
        AspectRatioImageView unmatched = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3").addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.ratioView, "@id/tracks").build());
        unmatched.setImageResource(R.drawable.playlist_art);
        ((ViewGroup) host.startApp().findViewById(R.id.main)).addView(unmatched);
        // The walk reaches the root without finding tracks, so the 300 width still binds and gives
        // 150.
        assertEquals("300x150", measure(unmatched, atMost300, atMost300));
    }
}
