package com.lorralio.najatatabo;

/**
 * What a stream tells of itself in its ICY headers: its name and genre.
 */
final class TrackMetadata {
    final String name;
    final String genre;

    TrackMetadata(String name, String genre) {
        this.name = (name != null) ? name : "";
        this.genre = (genre != null) ? genre : "";
    }
}
