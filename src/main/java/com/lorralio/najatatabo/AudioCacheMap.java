package com.lorralio.najatatabo;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items, keyed by the URI of their file. The saver, loader and updater
 * services write and read a map with save and load. The methods are synchronized because those
 * services work on their own threads.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String key, String filename, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Sets the status of the key's item, adding the item if it is missing. The statusListener
     * hears of it only when the status changes.
     */
    void setStatus(String key, CacheItem.DownloadState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = (item.status != status);
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    /**
     * @return The folder of the cached audio files, in the app's own storage.
     */
    String getDirectory() {
        return new File(NajatataboApp.context.getFilesDir(), "audio").getPath();
    }

    /**
     * @return A path in getDirectory() named after the key, with the extension of the key's file.
     */
    String makeFilePath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? segment.substring(dot) : "";
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Adds the other map's items that this map lacks or holds uncached. Where both hold a key
     * cached in different files, this map's file is kept and the other one is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            final String unused;
            synchronized (this) {
                CacheItem mine = items.get(key);
                if (mine == null || (!mine.flag && theirs.flag)) {
                    items.put(key, theirs);
                    continue;
                }
                if (!mine.flag || !theirs.flag || mine.path.equals(theirs.path))
                    continue;
                unused = theirs.path;
            }
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null)
                        callback.onDelete(key, unused, success);
                }
            }).execute(unused);
        }
    }

    /**
     * Writes the map to the app file of the given name.
     */
    void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.flag);
                    out.writeUTF(item.path);
                    out.writeInt(item.progress);
                }
            }
        }
    }

    /**
     * Reads a map written by save.
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.DownloadState.valueOf(in.readUTF());
                item.flag = in.readBoolean();
                item.path = in.readUTF();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
