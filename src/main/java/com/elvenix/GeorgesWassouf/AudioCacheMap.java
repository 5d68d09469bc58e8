/*
 * Keeps, per URL, a CacheItem with state, cached flag, progress and file name, guarded by this
 * map's own lock. It writes or reads the whole table as a binary file in app-private storage. init
 * sets the directory that every path is resolved against, so it has to run before paths are
 * generated or looked up. Status changes notify statusListener outside the lock, and merge folds
 * another map in and may delete a file it replaces.
 */
package com.elvenix.GeorgesWassouf;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The URL to CacheItem table of one cache file. Cached files lie in one cache directory and the
 * items keep only their names in it. Status changes go to statusListener; a file the map deletes
 * itself (the duplicate a merge drops) goes to deleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * One shared instance with no delete listener; anything written to it is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static String directory = "";

    public DeleteListener deleteListener;
    public CacheBinding.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The cache directory is "audio" in the app's cache folder. */
    public static void init(Context context) {
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Creates and stores a blank entry on first use, so the setters never fail on an unknown URL.
     * Every caller here holds the lock or owns a fresh map.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * True for any entry, even one not cached; contains additionally needs the cached flag.
     */
    public synchronized boolean isAvailable(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean contains(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    /**
     * Unknown URLs get CacheItem.empty() instead of null, and no entry is added, unlike the
     * setters.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            item(url).state = status;
        }
        // The listener is read once into a local and called after the lock is released, so it runs
        // without the map locked.
        CacheBinding.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    public synchronized void setProgress(String url, int pct) {
        item(url).progress = pct;
    }

    /** Only the file's name is kept: cached files are in the cache directory. */
    public synchronized void setPath(String url, String path) {
        // For example, "a/b/x.mp3" is stored as "x.mp3", and getLocalPath joins it to the
        // directory again.
        item(url).path = new File(path).getName();
    }

    public String getDirectory() {
        return directory;
    }

    /** The same path each time for a URL: its hash and the file name the URL suggests. */
    public String generatePath(String url) {
        // For a URL ending in "/song.mp3", the name is the hex of the URL's hashCode, then "_",
        // then "song.mp3", placed in the cache directory.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(directory, name).getPath();
    }

    /** The full path of a URL's file, or of a name that an item holds; "" for anything else. */
    public synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.path : key;
        // A URL key with no entry contains '/' and gives "". A bare name with no entry, say
        // "x.mp3", resolves to directory/x.mp3. An entry whose name is null or empty gives "".
        if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(directory, name).getPath();
    }

    /**
     * Adds the other map's entries. Its entry replaces this one's unless only this one is cached;
     * when both are cached under different names, this one's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // The other map is copied under its own lock and this map is locked per entry, so the
            // two locks are never held together.
            others = new HashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine;
            synchronized (this) {
                mine = items.get(key);
                // Our cached entry is kept only when theirs is not cached; in every other case
                // theirs wins, even over a cached one.
                if (mine != null && mine.cached && !theirs.cached) {
                    continue;
                }
                items.put(key, theirs);
            }
            // This runs outside the lock. The file removed is the one our replaced entry named,
            // and deleteListener learns the key, the full path and whether delete succeeded.
            if (mine != null && mine.cached && !mine.path.equals(theirs.path)) {
                File file = new File(directory, mine.path);
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(key, file.getPath(), deleted);
                }
            }
        }
    }

    /** Writes the table to the app's private file filename. */
    public synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Format: an entry count, then for each entry its key, file name, cached flag and
            // state name. Progress is not written, so load does not restore it.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
            }
        } finally {
            out.close();
        }
    }

    /** Reads the app's private file filename; FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            // Reads exactly count entries in save's order, and a count of zero or less gives an
            // empty map. A state name missing from CacheState makes valueOf throw
            // IllegalArgumentException, which is not an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            }
            return map;
        } finally {
            in.close();
        }
    }
}
