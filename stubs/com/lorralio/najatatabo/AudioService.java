package com.lorralio.najatatabo;

/**
 * Stand-in for the player's service, which is not part of this code: it only keeps the playlist
 * that the playlist manager last told it of.
 */
public class AudioService {
    static Playlist playlist;

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
