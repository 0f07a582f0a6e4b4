/*
 * Holds a playlist's head fields and its tracks, with two helpers that produce one. PlaylistFile
 * writes a playlist with DataOutputStream into a private app file and reads it back in the same
 * field order; another thread can set its volatile state to CANCELLED to stop a load between
 * tracks. PlaylistBuilder makes a playlist from parallel arrays of track data, and its state moves
 * through QUEUED, EXPANDING, EXPANDED or ERROR but stays CANCELLED once cancel is called. The
 * public constructor copies a loaded PlaylistFile's playlist into a new instance.
 */
package com.lorralio.najatatabo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its head (id, title, author, description, image and category) and its tracks.
 */
public class Playlist {
    String id;
    String title;
    String author;
    String description;
    String imageUrl;
    String category;
    /**
     * Copies made by the PlaylistFile constructor share these AudioItem objects, because addAll
     * copies references.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * file.playlist must be set, by a finished load or by PlaylistFile(Playlist); the head fields
     * and the track references are copied from it.
     */
    Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        id = loaded.id;
        title = loaded.title;
        author = loaded.author;
        description = loaded.description;
        imageUrl = loaded.imageUrl;
        category = loaded.category;
        tracks.addAll(loaded.tracks);
    }

    /**
     * writeUTF rejects null, so null fields are written as "" and load reads them back as empty
     * strings, not null.
     */
    private static String text(String s) {
        return (s != null) ? s : "";
    }

    /**
     * A playlist in an app file: the time it was saved, then the playlist, if it has one.
     */
    static class PlaylistFile {
        enum State {
            LOADING, SAVING, DONE, ERROR, CANCELLED
        }

        /**
         * volatile so that a cancel set on another thread is seen by the loop in load.
         */
        volatile State state = State.DONE;
        long savedTimeMillis;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The layout is the save time as a long, a presence boolean, six UTF head strings, an int
         * track count, then four UTF strings per track; load reads in the same order, and
         * savedTimeMillis is updated even when there is no playlist.
         */
        void write(DataOutputStream out) throws IOException {
            savedTimeMillis = System.currentTimeMillis();
            out.writeLong(savedTimeMillis);
            out.writeBoolean(playlist != null);
            if (playlist == null)
                return;
            for (String s : new String[] {playlist.id, playlist.title, playlist.author,
                    playlist.description, playlist.imageUrl, playlist.category})
                out.writeUTF(text(s));
            out.writeInt(playlist.tracks.size());
            for (AudioItem track : playlist.tracks) {
                out.writeUTF(text(track.file));
                out.writeUTF(text(track.title));
                out.writeUTF(text(track.description));
                out.writeUTF(text(track.trackType));
            }
        }

        /**
         * Reads the app file written by write. A load whose state is set to CANCELLED stops.
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        void load(Context context, String filename) throws IOException {
            // A cancel made before the load began is kept; the file is still opened.
            if (!isCancelled())
                state = State.LOADING;
            // When openFileInput throws, as for a missing file, state is left as LOADING.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                savedTimeMillis = in.readLong();
                // A file without a playlist still sets savedTimeMillis before the state becomes
                // ERROR.
                if (!in.readBoolean()) {
                    state = State.ERROR;
                    return;
                }
                Playlist loaded = new Playlist();
                loaded.id = in.readUTF();
                loaded.title = in.readUTF();
                loaded.author = in.readUTF();
                loaded.description = in.readUTF();
                loaded.imageUrl = in.readUTF();
                loaded.category = in.readUTF();
                // A count of zero or less adds no tracks; each track checks for a cancel first,
                // leaving playlist as it was.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled())
                        return;
                    // Java evaluates arguments left to right, so the four reads fill file, title,
                    // description and trackType in their written order.
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // The loaded playlist replaces the field only once all tracks are read, so a
                // cancelled or failed load keeps the previous one.
                playlist = loaded;
                if (!isCancelled())
                    state = State.DONE;
            }
        }
    }

    /**
     * Makes a playlist from its head and arrays of track data.
     */
    static class PlaylistBuilder {
        enum PlaylistSource {
            QUEUED, EXPANDING, EXPANDED, ERROR, CANCELLED
        }

        /**
         * All writes pass through the synchronized setState and cancel, so a cancel cannot land
         * between setState's check and its assignment.
         */
        volatile PlaylistSource state = PlaylistSource.QUEUED;
        String author;
        String description;
        String imageUrl;
        String category;
        private final Playlist playlist = new Playlist();

        PlaylistBuilder(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        private synchronized void setState(PlaylistSource newState) {
            if (!isCancelled())
                state = newState;
        }

        synchronized void cancel() {
            state = PlaylistSource.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistSource.CANCELLED;
        }

        /**
         * Adds a track for each entry of the arrays, which must be of the same length.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // For example, three files with two titles gives ERROR and no tracks, and build then
            // returns null.
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                setState(PlaylistSource.ERROR);
                return this;
            }
            setState(PlaylistSource.EXPANDING);
            // A cancel stops the loop part way and keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * @return The playlist, or null when the arrays given to addTracks differ in length.
         */
        Playlist build() {
            // A cancelled builder still returns its playlist, which may be partial, and its state
            // stays CANCELLED.
            if (state == PlaylistSource.ERROR)
                return null;
            setState(PlaylistSource.EXPANDED);
            // The head fields are copied only here, so they must be set before build is called.
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            return playlist;
        }
    }
}
