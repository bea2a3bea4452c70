/*
 * Entries are made lazily: every setter and merge go through item(), which adds a missing key and
 * may evict the least recently used entry. The getters never add an entry and answer defaults for
 * an unknown key. The two callbacks are transient, so a map saved by AudioCacheSaver and read back
 * by AudioCacheLoader has neither until one is assigned again; only maxItems and the entries, in
 * access order, are stored.
 */
package com.music.ManinderButtarSongs;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: from a song's URI (the key) to its CacheItem, at most maxItems entries, the
 * least recently used dropped first. The service changes it on the main thread while the saver,
 * loader and updater read or change it on theirs, so every access holds its lock.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface CacheDeleteCallback {
        void onDeleteResult(String key, String fileName, boolean success);
    }

    /**
     * With maxItems 0, item() puts a new entry in and at once removes it as the eldest, since it
     * is the only one. Setters on EMPTY therefore change a detached item, and the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    transient CacheDeleteCallback deleteCallback;
    transient AudioCacheListener statusListener;
    private final int maxItems;
    // In access order, so the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, CacheDeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    /**
     * containsKey does not count as an access in an access-ordered LinkedHashMap. The get calls
     * below do count, and move the key to the most recently used end.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The fresh item is not stored, so changing it leaves the map as it was.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized String getPath(String key) {
        return path(getFileName(key));
    }

    private String path(String fileName) {
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * The folder for this cache's downloads; Android points java.io.tmpdir at the app's cache
     * folder.
     */
    public String getDirectory() {
        // The property is read on each call, so changing java.io.tmpdir moves where later paths
        // point. The method is not synchronized because it touches no map state.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A new file name for the key, from the last segment of its URI, that no other entry uses and
     * no file in getDirectory() has.
     */
    public synchronized String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        String base = name == null ? "" : name;
        String extension = "";
        int dot = base.lastIndexOf('.');
        // For a last segment "one.mp3" the dot is at 3, giving base "one" and extension ".mp3".
        // The dot > 0 test keeps a name such as ".ogg" whole as the base.
        if (dot > 0) {
            extension = base.substring(dot);
            base = base.substring(0, dot);
        }
        name = base + extension;
        // If "one.mp3" is taken, the loop tries "one-1.mp3", then "one-2.mp3", and so on. A URI
        // with no last segment starts from "", which is always taken, so it gets "-1".
        for (int i = 1; isFileNameTaken(key, name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isFileNameTaken(String key, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own entry is skipped, but a file already on disk under its name still
            // counts as taken. Asking again for a downloaded key therefore gives a suffixed name.
            if (!key.equals(entry.getKey()) && entry.getValue().fileName.equals(name)) {
                return true;
            }
        }
        return name.isEmpty() || new File(getDirectory(), name).exists();
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The listener runs with this map's lock held.
        statusChanged(key, status);
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        CacheItem item = item(key);
        item.size = size;
        item.status = status;
        statusChanged(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        // Unlike the two status setters, this setter and the two below tell no listener.
        item(key).cached = cached;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * Copies the other map's entries in, replacing this map's entry for the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is snapshotted under its own lock and written into this one
            // afterwards, so both locks are never held at once.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem from = entry.getValue();
                // Each value is copied field by field, so the maps never share a CacheItem. item()
                // can add and evict here, and the merged keys end up most recently used, in the
                // other map's order.
                CacheItem item = item(entry.getKey());
                item.fileName = from.fileName;
                item.size = from.size;
                item.cached = from.cached;
                item.status = from.status;
            }
        }
    }

    /**
     * The key's entry, added when it has none; an entry added past maxItems drops the least
     * recently used one, and deletes its file when it was downloaded.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // With maxItems 3, adding a fourth key puts it last; the iterator's first entry, the
            // least recently used, is then removed.
            if (items.size() > maxItems) {
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                final String eldestKey = entry.getKey();
                final CacheItem eldestItem = entry.getValue();
                // The entry leaves the map before its file is deleted. FileDeleteTask deletes in
                // the background and calls back on the main thread, passing the full path as the
                // fileName argument.
                eldest.remove();
                if (eldestItem.cached) {
                    final String path = path(eldestItem.fileName);
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            CacheDeleteCallback callback = deleteCallback;
                            if (callback != null) {
                                callback.onDeleteResult(eldestKey, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.Status status) {
        // The listener is read into a local once, so the null check and the call see the same
        // value even if another thread changes the field.
        AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Serializes under the lock, so the entries are written whole even while other threads could
     * change them.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
