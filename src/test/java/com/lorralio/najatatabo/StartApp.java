package com.lorralio.najatatabo;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the host, and prints what the main screen shows: the tracks'
 * titles. Run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Host host = new Host();
        ListView tracks = host.startApp().findViewById(R.id.tracks);
        host.runUntil(() -> tracks.getCount() > 0);
        System.out.println("Najatatabo shows the playlist:");
        for (int i = 0; i < tracks.getCount(); i++)
            System.out.println("  " + tracks.getItemAtPosition(i));
    }
}
