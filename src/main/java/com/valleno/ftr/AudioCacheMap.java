/*
 * Holds the per-URI CacheItem records of one cache file and stores them with Java serialization.
 * Getters never return null: an unknown key gives CacheItem.empty(), while setters create the
 * entry on first use. setPath deletes a replaced file and reports through the DeleteListener, and
 * setStatus tells the StatusObserver. merge combines maps, and AudioCacheService registers maps
 * under their file names.
 */
package com.valleno.ftr;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by URI. The screen's sync task reads and writes it off the
 * main thread, hence the concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** Shared stand-in for "no map"; AudioCacheService replaces it before use. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Package-private so the owner can set them after construction; maps made by read() start with
     * no delete listener.
     */
    DeleteListener deleteListener;
    CacheMonitor.StatusObserver statusObserver;
    /**
     * ConcurrentHashMap rejects null keys, which is why every accessor checks the key first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A null or unknown key returns CacheItem.empty() instead of null, so callers can read its
     * fields directly.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    // Every setter creates the entry, so a URI is known from its first status on. A null key
    // changes nothing.
    private CacheItem itemFor(String key) {
        if (key == null) return new CacheItem();
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * A file left at the path this one replaces belongs to no entry any more, so it is deleted and
     * the delete listener told.
     */
    public void setPath(final String key, String path) {
        CacheItem item = itemFor(key);
        final String oldPath = item.path;
        item.path = path;
        // fileName is the last part of the path, so "/x/audio_cache/3f2a_song.mp3" gives
        // "3f2a_song.mp3".
        item.fileName = new File(path).getName();
        // Only an existing file at a different, non-empty old path is deleted; setting the same
        // path again deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            // The callback reports the key, the old path and whether the delete worked.
            new FileDeleter(success -> {
                if (deleteListener != null) deleteListener.onDeleted(key, oldPath, success);
            }).execute(oldPath);
        }
    }

    /**
     * A path in the cache folder that no file has yet, named after the URI's last segment. The
     * hash of the URI keeps files of the same name from different places apart.
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // the segment can be used as a file name.
        name = Integer.toHexString(key.hashCode()) + "_" + (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio");
        File file = new File(getDirectory(), name);
        // If the name is taken, the prefixes "1_", "2_" and so on are tried in turn until a name
        // with no file is found.
        for (int i = 1; file.exists(); i++) file = new File(getDirectory(), i + "_" + name);
        return file.getPath();
    }

    /** The app's folder on external storage, built by hand as the map has no Context. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.valleno.ftr/files/audio_cache").getPath();
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public void setPinned(String key, boolean pinned) {
        itemFor(key).pinned = pinned;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** The observer hears only of real changes. */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        if (item.status == status) return;
        item.status = status;
        if (statusObserver != null) statusObserver.onStatusChanged(key, status);
    }

    /**
     * Takes the other map's entries, which are the newer ones, except where this map has a
     * downloaded file and the other has none.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // When this map has no entry, or its entry is not downloaded, the other map's entry
            // wins; when both are downloaded the other still wins; only a downloaded entry here
            // against an undownloaded one there stays. The winning CacheItem objects are put in as
            // they are, not copied.
            if (mine == null || !mine.downloaded || entry.getValue().downloaded) items.put(entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            AudioCacheMap map = new AudioCacheMap(null);
            // The file holds the HashMap written by write(); putAll copies its entries into this
            // map's concurrent map.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        }
    }

    void write(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // A plain HashMap copy is serialized, and read() casts it back to a Map.
            out.writeObject(new HashMap<>(items));
        }
    }
}
