/*
 * Holds per-track cache entries (cached flag, file name, status, progress) keyed by track URL, and
 * stores them in a small binary file. Lookups return a shared empty item for unknown keys, while
 * setters create entries on demand, so readers never get null. Status changes go to
 * statusListener, and files dropped by merge are deleted through FileDeleteTask and reported to
 * deleteListener. Every stored name is a bare file name, resolved against the single static cache
 * folder.
 */
package com.evdenix.mamamooallsong;

import com.evdenix.mamamooallsong.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URL. Files live in one cache folder, set
 * by the Application class at start. The map is read by the loader and written by the saver on
 * their worker threads while the main thread changes it, so it is a concurrent map.
 */
public class AudioCacheMap {
    /** Told when the map deletes a file it no longer refers to. */
    public interface DeleteListener {
        void onDeleteResult(String fileName, String path, boolean success);
    }

    /** Stands for "no map"; compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Written first in every file; readFile rejects any other value.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * Static so that every map, EMPTY included, resolves names against the same folder.
     */
    private static File cacheFolder;

    /**
     * May be null; merge then still deletes the files but reports nothing.
     */
    DeleteListener deleteListener;
    /**
     * Not set by the constructor; while it is null, status changes are not reported.
     */
    AudioCacheApi.CacheStatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static void setCacheFolder(File folder) {
        cacheFolder = folder;
    }

    /** Full path of the cache folder. */
    public String getSubfolder() {
        return cacheFolder.getAbsolutePath();
    }

    /**
     * Unlike get, this stores a new default CacheItem for an unknown key, so callers can write its
     * fields.
     */
    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The entry for key, or the shared empty item when there is none. */
    public CacheItem get(String key) {
        CacheItem item = items.get(key);
        // The same empty item is returned for every miss, so writing to it would change what every
        // unknown key reads; the setters go through getOrCreate instead.
        return item != null ? item : CacheItem.getEmptyItem();
    }

    public CacheStatus getStatus(String key) {
        return get(key).status;
    }

    /** Sets the status, creating the entry if needed; a change is told to statusListener. */
    public void putStatus(String key, CacheStatus status) {
        CacheItem item = getOrCreate(key);
        // Only a real change is stored and reported, so setting the same status twice sends
        // nothing to the listener.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.updateStatus(key, status);
            }
        }
    }

    public void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    public boolean isCached(String key) {
        return get(key).cached;
    }

    public void setCached(String key, boolean cached) {
        getOrCreate(key).cached = cached;
    }

    /** Full path of the entry's file, "" when it has none. */
    public String getPath(String key) {
        String filename = get(key).filename;
        // Only the name is stored, so the path is rebuilt against the current folder; a stored
        // a.mp3 with folder /cache gives /cache/a.mp3.
        return filename.length() > 0 ? new File(cacheFolder, filename).getAbsolutePath() : "";
    }

    /** Records the file of a path in the cache folder (only its name is kept). */
    public void setPath(String key, String path) {
        // Any directory part of path is dropped; getPath later joins the name back onto the cache
        // folder.
        getOrCreate(key).filename = new File(path).getName();
    }

    /**
     * The path a download of key is saved to: the URL's last segment, made safe, behind the
     * key's hash so that two URLs ending alike get different files.
     */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hashCode gives eight hex digits from toHexString, so the prefix is between
        // one and eight characters long.
        return new File(cacheFolder, Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Copies the entries of other into this map; other's entries win. A file of this map that
     * the winning entry no longer names is deleted and reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem winner = entry.getValue();
            // put returns the replaced entry, so the old entry is examined after the winner is
            // already in place.
            CacheItem loser = items.put(key, winner);
            // A file is deleted only when the old entry was cached, the new entry names a file,
            // and the two names differ; if the winner names no file, the old file stays on disk.
            if (loser != null && loser.cached && winner.filename.length() > 0
                    && !loser.filename.equals(winner.filename)) {
                final String path = new File(cacheFolder, loser.filename).getAbsolutePath();
                // Deletion runs as an async task, and the listener later learns the result
                // together with the key and the full old path.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /** Writes the map to file in the cache file format: version, count, then each entry. */
    void writeFile(File file) throws IOException {
        // Copied first, so the count written matches the entries written even if another thread
        // changes the map during the write.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(FORMAT_VERSION);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.filename);
                // Status is stored by enum name, so renaming a CacheStatus constant makes older
                // files fail in readFile.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /** Adds the entries of a file written by writeFile; a missing file throws FileNotFoundException. */
    void readFile(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Not a cache file: " + file);
            }
            // A zero or negative count reads no entries.
            for (int i = in.readInt(); i > 0; i--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                item.filename = in.readUTF();
                try {
                    item.status = CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown status name is turned into an IOException, which the loader
                    // reports as ERROR.
                    throw new IOException("Not a cache file: " + file, e);
                }
                item.progress = in.readInt();
                // Entries are added to whatever the map already holds, and a key that is already
                // present is replaced by the file's entry.
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }
}
