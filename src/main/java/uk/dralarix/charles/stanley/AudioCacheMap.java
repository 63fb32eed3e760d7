/*
 * Keeps per-URL cache records in an access-ordered LinkedHashMap guarded by the map's own lock.
 * Setters go through obtain, which creates a missing record through put. Once the size passes
 * capacity, put evicts the least recently used record and deletes its file after leaving its own
 * locked section. read and write move the whole map to and from a JSON array in least-recent-first
 * order, so reading back restores the order. Status changes and file deletions are reported to
 * optional volatile listeners.
 */
package uk.dralarix.charles.stanley;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cached items by key (the audio URL), least recently used first. Past its capacity the least
 * recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String fileName, String path, boolean deleted);
    }

    /**
     * With capacity 0 every put evicts the entry it has just added, so EMPTY stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where downloads go; RadioApplication sets it to a directory of the app's own.
     */
    static String directory = "";

    volatile AudioCacheApi.StatusListener statusCallback;
    volatile DeleteListener deleteCallback;
    private final int capacity;
    /**
     * With accessOrder true, get and put move a key to the end, and the iterator starts at the
     * least recently used key. For example, with capacity 2: put a, put b, get a, then put c
     * evicts b.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh empty item rather than null, so getStatus returns null and
        // isCached false for it; a lookup counts as a use and moves the key to the most recent
        // end.
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        // obtain creates the item if it is missing, which may evict another key; the listener is
        // called only after this lock is released.
        synchronized (this) {
            obtain(key).status = status;
        }
        // Read once into a local so that a listener cleared by another thread between the check
        // and the call is not invoked as null.
        AudioCacheApi.StatusListener listener = statusCallback;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized boolean contains(String key) {
        // containsKey does not count as a use, so checking a key leaves the eviction order
        // unchanged.
        return items.containsKey(key);
    }

    boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    String getFilePath(String key) {
        return getItem(key).filePath;
    }

    synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    String getDirectory() {
        return directory;
    }

    String getTempFilePath(String key) {
        // The hex hash prefix keeps apart two URLs that guess the same file name, unless their
        // hashes collide.
        String name = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /**
     * Sets newStatus only when the item's file holds at least minimumValid bytes.
     */
    void updateStatus(String key, int minimumValid, CacheItem.Status newStatus) {
        // A missing file has length 0, so it passes only when minimumValid is 0 or less; for
        // example, minimumValid 1024 with a 500-byte file leaves the status as it is.
        if (contains(key) && new File(getFilePath(key)).length() >= minimumValid) {
            setStatus(key, newStatus);
        }
    }

    /**
     * Adds the other map's entries; they win for a key in both.
     */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // other's entries are copied under other's lock and then put under this map's lock, so
        // this method does not hold both locks together. They arrive least recent first and keep
        // their relative order here. The same CacheItem objects are shared, not copied.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Every caller already holds this map's lock and put takes it again, so an eviction caused
     * here deletes its file while that lock is still held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        // One removal per put is enough: a put adds at most one key, and replacing an existing key
        // does not grow the size.
        CacheItem evicted = null;
        String evictedKey = null;
        synchronized (this) {
            items.put(key, item);
            if (items.size() > capacity) {
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                evictedKey = entry.getKey();
                evicted = entry.getValue();
                eldest.remove();
            }
        }

        // The file is deleted and reported only when it exists as a regular file; otherwise the
        // record leaves the map without any callback.
        if (evicted != null) {
            File file = new File(evicted.filePath);
            DeleteListener listener = deleteCallback;
            if (file.isFile()) {
                boolean deleted = file.delete();
                if (listener != null) {
                    listener.onDelete(evictedKey, evicted.filePath, deleted);
                }
            }
        }
    }

    /**
     * Reads a map written by write.
     */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        // The whole file is read at once into one array sized by its length, cast to int.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        String text = new String(data, StandardCharsets.UTF_8);
        // The map has no delete listener, so if the file holds more entries than capacity, the
        // earlier entries are evicted and their files deleted without a report.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filePath = json.getString("path");
                item.size = json.getInt("size");
                item.downloaded = json.getBoolean("downloaded");
                // write omits a null status, because org.json's put with a null value removes the
                // key, so an absent key reads back as null; an unknown name makes valueOf throw,
                // which is reported as IOException.
                item.status = json.has("status") ? CacheItem.Status.valueOf(json.getString("status")) : null;
                // Entries are put in file order, least recent first, which rebuilds the access
                // order that write saw.
                map.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Synchronized for a consistent snapshot; iterating entrySet is not an access, so the order is
     * unchanged, and FileOutputStream replaces any earlier content.
     */
    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.filePath)
                        .put("size", item.size)
                        .put("downloaded", item.downloaded)
                        .put("status", (item.status != null) ? item.status.name() : null));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
