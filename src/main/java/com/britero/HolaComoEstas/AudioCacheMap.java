package com.britero.HolaComoEstas;

import com.britero.HolaComoEstas.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by source URI, kept in the order they were added. The methods are
 * synchronized because the saver, loader and updater use the map from their worker threads.
 */
public class AudioCacheMap {
    /**
     * Placeholder for "no map"; nothing is ever added to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every change to an entry, with the entry's state after the change.
     */
    public CacheLoadTask.StatusListener statusListener;
    /**
     * Told when an entry dropped to make room has had its file deleted.
     */
    public DeleteListener deleteListener;

    /**
     * With EMPTY's 0, trim still never drops the entry it was asked to keep.
     */
    private final int maxEntries;
    /**
     * Insertion order. Putting an existing key again keeps its place, so trim's "oldest" means
     * first added, not last changed.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    public interface DeleteListener {
        void onDelete(String key, String filePath, boolean success);
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns a copy of the entry, or CacheItem.empty() when there is none; never null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers cannot change an entry without going through the setters that stamp
        // timestamps and tell listeners.
        if (item != null) return copyOf(item);
        else return CacheItem.empty();
    }

    /**
     * True when the entry is flagged as having its file.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    /**
     * NONE when there is no entry.
     */
    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        if (item != null) return item.state;
        else return CacheState.NONE;
    }

    /**
     * Like the other setters, adds the entry if it is missing and reports only a real change.
     */
    public synchronized void setState(String key, CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = obtain(key);
        if (item.flagged != flag) {
            item.flagged = flag;
            changed(key, item);
        }
    }

    public synchronized void setLevel(String key, int level) {
        CacheItem item = obtain(key);
        if (item.level != level) {
            item.level = level;
            changed(key, item);
        }
    }

    public synchronized void setLevelWithState(String key, int level, CacheState state) {
        CacheItem item = obtain(key);
        // Both fields are set together with a single change report.
        if (item.level != level || item.state != state) {
            item.level = level;
            item.state = state;
            changed(key, item);
        }
    }

    /**
     * "" when there is no entry or no path yet.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) return item.localPath;
        else return "";
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        // path must be non-null.
        if (!path.equals(item.localPath)) {
            item.localPath = path;
            changed(key, item);
        }
    }

    /**
     * The file name part of the entry's path; "" without one.
     */
    public synchronized String getItemName(String key) {
        return AudioCacheService.getFileName(getItemPath(key));
    }

    /**
     * A path in getDirectory() named after the key's file name that no file and no other entry
     * uses yet; "1_", "2_", ... is put in front of the name until it is unique.
     */
    public synchronized String getNewPath(String key) {
        String name = AudioCacheService.getFileName(key);
        File file = new File(getDirectory(), name);
        // Each try puts the counter in front of the original name: "a.mp3", then "1_a.mp3", then
        // "2_a.mp3". The key's own entry is ignored, so its current path can come back when no
        // file uses it.
        for (int i = 1; file.exists() || isPathUsed(key, file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * The "audio_cache" folder in the app's files folder; "" before NetworkUtils.init has run.
     */
    public String getDirectory() {
        if (NetworkUtils.appContext == null) return "";
        return new File(NetworkUtils.appContext.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Adds the other map's entries that this map lacks or holds in an older version. Listeners are
     * not told; the map is trimmed to its size afterwards.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken. The two locks are never held at once, so merges in both directions cannot
        // deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // On equal timestamps this map's entry is kept.
                if (item == null || entry.getValue().timestamp > item.timestamp) items.put(entry.getKey(), entry.getValue());
            }
            // No entry is protected here, unlike the trim in obtain.
            trim(null);
        }
    }

    /**
     * Writes every entry, in order, as one JSON array of objects with key, flagged, state, path,
     * level and timestamp.
     */
    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("flagged", item.flagged);
                object.put("state", item.state.name());
                object.put("path", item.localPath);
                object.put("level", item.level);
                object.put("timestamp", item.timestamp);
                array.put(object);
            }
        } catch (JSONException e) {
            // Turned into IOException so callers handle a single failure type.
            throw new IOException(e);
        }
        // Overwrites in place. A write that fails midway leaves a truncated array, which read
        // rejects with IOException.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by write into a new map without listeners. A missing file throws
     * FileNotFoundException; an unreadable one throws IOException.
     */
    static AudioCacheMap read(File file, int maxEntries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        try {
            // A missing field throws JSONException and an unknown state name throws
            // IllegalArgumentException; both come out as IOException. Entries past maxEntries are
            // kept.
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.flagged = object.getBoolean("flagged");
                item.state = CacheState.valueOf(object.getString("state"));
                item.localPath = object.getString("path");
                item.level = object.getInt("level");
                item.timestamp = object.getLong("timestamp");
                // For a duplicate key the later object wins and keeps the first one's position.
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Returns the entry, adding an empty one first when it is missing; adding may drop an older
     * entry to make room.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            // Passing the new key means the entry just added is never the one dropped. When every
            // other entry has a nonzero level, nothing is dropped and the map grows past
            // maxEntries.
            trim(key);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // merge compares these timestamps. The listener is called while this map's lock is held.
        item.timestamp = System.currentTimeMillis();
        if (statusListener != null) statusListener.onStatusChanged(key, item.state);
    }

    /**
     * While past maxEntries, drops the oldest entry at level 0 other than keep, deletes its file and
     * tells deleteListener. Stops when no entry can be dropped.
     */
    private void trim(String keep) {
        while (items.size() > maxEntries) {
            String oldest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // Entries with a nonzero level are never dropped.
                if (entry.getValue().level == 0 && !entry.getKey().equals(keep)) {
                    oldest = entry.getKey();
                    break;
                }
            }
            if (oldest == null) return;
            CacheItem item = items.remove(oldest);
            if (item.localPath != null && item.localPath.length() > 0) {
                File file = new File(item.localPath);
                // A file that is already gone counts as deleted. Entries without a path are
                // dropped silently.
                boolean success = !file.exists() || file.delete();
                if (deleteListener != null) deleteListener.onDelete(oldest, item.localPath, success);
            }
        }
    }

    /**
     * True when an entry other than key's already uses path.
     */
    private boolean isPathUsed(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().localPath)) return true;
        }
        return false;
    }

    /**
     * A new CacheItem field must be added here, in write and in read.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.flagged = item.flagged;
        copy.state = item.state;
        copy.localPath = item.localPath;
        copy.level = item.level;
        copy.timestamp = item.timestamp;
        return copy;
    }
}
