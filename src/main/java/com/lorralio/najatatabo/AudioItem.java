package com.lorralio.najatatabo;

/**
 * One track of a playlist: its file (a URL), its title and description, and its track type.
 */
public class AudioItem {
    /**
     * The track type of a stream, whose file is a stream or a playlist of streams.
     */
    static final String TRACK_TYPE_STREAM = "stream";

    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
