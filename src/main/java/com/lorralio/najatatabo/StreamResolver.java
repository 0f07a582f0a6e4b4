package com.lorralio.najatatabo;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Resolves a stream's URL off the main thread: a playlist (.pls or .m3u) is followed to its first
 * entry, an HTML page ends the search, and the audio's ICY headers give its TrackMetadata. The
 * listener is called on the main thread, unless the resolver was cancelled.
 */
final class StreamResolver {
    interface Listener {
        void onItemResolved(TrackMetadata metadata);

        /**
         * @param reason REASON_PLS or REASON_M3U for a followed playlist entry; REASON_HTML for
         *               an HTML page at the URL itself, REASON_HTML_ENTRY at a followed entry.
         */
        void onPathChanged(String resolvedUrl, int reason);
    }

    static final int REASON_PLS = 1;
    static final int REASON_M3U = 2;
    static final int REASON_HTML = -1;
    static final int REASON_HTML_ENTRY = -3;
    private static final int MAX_PLAYLISTS = 5;

    private final String url;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    StreamResolver(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                resolve();
            }
        }, "StreamResolver").start();
    }

    void cancel() {
        cancelled = true;
    }

    private void post(final TrackMetadata metadata, final String path, final int reason) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                if (metadata != null)
                    listener.onItemResolved(metadata);
                else
                    listener.onPathChanged(path, reason);
            }
        });
    }

    private void resolve() {
        String path = url;
        for (int playlists = 0; playlists <= MAX_PLAYLISTS && !cancelled; playlists++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(path).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
                String file = String.valueOf(Uri.parse(path).getPath()).toLowerCase(Locale.ROOT);
                if (type.startsWith("text/html")) {
                    post(null, path, (playlists == 0) ? REASON_HTML : REASON_HTML_ENTRY);
                    return;
                }
                int reason = (file.endsWith(".pls") || type.contains("scpls")) ? REASON_PLS
                        : (file.endsWith(".m3u") || type.contains("mpegurl")) ? REASON_M3U : 0;
                if (reason == 0) {
                    post(new TrackMetadata(connection.getHeaderField("icy-name"),
                            connection.getHeaderField("icy-genre")), path, 0);
                    return;
                }
                path = firstEntry(connection, reason);
                if (path == null)
                    return;
                post(null, path, reason);
            } catch (IOException e) {
                return;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * @return The first entry of a .pls (a FileN= line) or .m3u playlist (a line that is not a
     * comment), or null if it has none.
     */
    private static String firstEntry(HttpURLConnection connection, int reason) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (reason == REASON_PLS && line.toLowerCase(Locale.ROOT).startsWith("file") && line.contains("="))
                    return line.substring(line.indexOf('=') + 1).trim();
                if (reason == REASON_M3U && !line.isEmpty() && !line.startsWith("#"))
                    return line;
            }
        }
        return null;
    }
}
