/*
 * Runs one HTTP download per intent on the IntentService worker thread and reports its course as
 * local broadcasts. A request names the source URI, the target path, an optional Accept header and
 * MIME types to refuse. A non-2xx status or a refused type ends in ERROR before the target file is
 * opened. Otherwise DOWNLOADING comes first, then a PROGRESS per chunk, then DOWNLOADED with the
 * request's autoplay extras copied back. The stopped flag that CacheWorkerService sets in
 * onDestroy ends the copy loop, removes the partial file and sends CANCELLED, and each broadcast
 * repeats the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
package com.lorralio.najatatabo;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH and broadcasts DOWNLOADING, PROGRESS and DOWNLOADED, or ERROR,
 * or CANCELLED when the service is stopped during the download.
 */
public class FileDownloader extends CacheWorkerService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.example.najatatabo.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect; the request goes out at getResponseCode, so the
            // Accept header must be set before that call.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.najatatabo.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.example.najatatabo.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.example.najatatabo.extra.UNACCEPTABLE_MIME_TYPES");
            // Integer division keeps 200 to 299; for example 404 / 100 = 4, so a 404 ends in ERROR
            // with a message such as "404 Not Found".
            if (code / 100 != 2) {
                broadcastError(intent, code + " " + connection.getResponseMessage());
                return;
            }
            // Only the media type before any parameters is compared, trimmed and lower-cased, so
            // "Text/HTML; charset=utf-8" is matched as "text/html"; with no Content-Type or no
            // list, nothing is refused.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, type);
                return;
            }
            broadcast(broadcastIntent(intent, "DOWNLOADING"));
            // This is -1 when the server sends no length, and PROGRESS passes it on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[32768];
                int count;
                // stopped is checked before each read, so a stop takes effect after the current
                // chunk is written; read gives -1 at end of stream.
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra("com.example.najatatabo.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.example.najatatabo.extra.TOTAL_BYTES", total);
                    broadcast(progress);
                }
            }
            // The partial file is deleted so that a cancelled download leaves nothing at TO_PATH.
            if (stopped) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                broadcast(broadcastIntent(intent, "CANCELLED"));
                return;
            }
            Intent downloaded = broadcastIntent(intent, "DOWNLOADED");
            downloaded.putExtra("com.example.najatatabo.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.najatatabo.extra.AUTOPLAY", false));
            downloaded.putExtra("com.example.najatatabo.extra.AUTOPLAY_INTENT",
                    intent.<PendingIntent>getParcelableExtra("com.example.najatatabo.extra.AUTOPLAY_INTENT"));
            broadcast(downloaded);
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // Any IOException, including a malformed URI, takes this path: whatever was written is
            // removed and the exception text becomes the error message.
            broadcastError(intent, e.toString());
        } finally {
            // The finally block disconnects on every exit, including the early returns after an
            // ERROR broadcast.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * @return A broadcast of the given FileDownloader action about the requested download.
     */
    private static Intent broadcastIntent(Intent request, String action) {
        Intent intent = new Intent("com.example.najatatabo.FileDownloader.broadcast." + action);
        // A receiver's filter must list CATEGORY_DEFAULT as well, because each category of an
        // intent has to appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A copied extra is null when the request lacks it.
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
            intent.putExtra("com.example.najatatabo.extra." + extra, request.getStringExtra("com.example.najatatabo.extra." + extra));
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        Intent error = broadcastIntent(request, "ERROR");
        error.putExtra("com.example.najatatabo.extra.ERROR_MESSAGE", message);
        broadcast(error);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
