/*
 * Tracks, for each track uri, the download state of its audio file and where that file is stored
 * in the cache folder. Each setter changes one field under the map's lock and then tells
 * statusListener the item's status; setPath also deletes a replaced file through DeleteFileTask.
 * The map is written and read as JSON through AtomicFile under a class-wide lock, so save and load
 * calls from different threads never interleave on a file. mergeFrom folds a loaded map into a
 * live one. init must run before any path is built, since directory is static.
 */
package com.dj.hotdisco;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track uri. Safe to use from several threads.
 * Every change to an item is reported to statusListener (outside the lock); a cached file the map
 * drops itself is deleted in the background and reported to deleteListener.
 * Stored as a JSON object: { uri: { "status", "cached", "file", "progress" }, ... }.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Stand-in for "no map"; nobody sets listeners on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String KEY_STATUS = "status";
    private static final String KEY_CACHED = "cached";
    private static final String KEY_FILE = "file";
    private static final String KEY_PROGRESS = "progress";

    /**
     * Cache files are written by the saver and the updater on their own threads.
     */
    private static final Object FILE_LOCK = new Object();
    /**
     * Shared by all maps and null until init runs; before that, getPath and createPath return bare
     * file names.
     */
    private static String directory;

    /**
     * volatile so a listener set on one thread is seen by notifyChanged on another without taking
     * the map's lock.
     */
    public volatile CacheRefreshTask.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    /**
     * Guarded by this; obtain and isTaken are only called while that lock is held.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(final FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the folder downloads go to (the app's cache folder, subfolder "audio").
     */
    static void init(final Context context) {
        directory = new File(context.getCacheDir(), "audio").getPath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean isLoaded(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.Status getStatus(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * A copy of the item, or an empty item when the key is not loaded.
     */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A copy is returned so callers cannot change a stored item outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public synchronized String getPath(final String key) {
        final CacheItem item = items.get(key);
        if (item == null || item.filePath.length() == 0) {
            return "";
        }
        // filePath holds only a file name, so the full path is rebuilt on the current directory.
        return new File(directory, item.filePath).getPath();
    }

    public void setStatus(final String key, final CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = items.get(key);
            // An unchanged value returns early, so listeners hear only real changes.
            if (item != null && item.status == status) {
                return;
            }
            // obtain adds a default item for an unknown key, so setting a status also makes
            // isLoaded true for that key.
            obtain(key, item).status = status;
        }
        // Listeners run after the lock is released, so a listener that calls back into this map or
        // blocks does not hold up other threads.
        notifyChanged(key, status);
    }

    public void setFlag(final String key, final boolean cached) {
        final CacheItem.Status status;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.cached == cached) {
                return;
            }
            item = obtain(key, item);
            item.cached = cached;
            // The status is captured under the lock, so the listener gets the value that belonged
            // to this change.
            status = item.status;
        }
        notifyChanged(key, status);
    }

    public void setProgress(final String key, final int progress) {
        final CacheItem.Status status;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.progress == progress) {
                return;
            }
            item = obtain(key, item);
            item.progress = progress;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    /**
     * Only the file name of path is kept; the file lives in getDirectory(). A new name means the
     * item is not cached until setFlag(key, true), and the item's previous file is deleted.
     */
    public void setPath(final String key, final String path) {
        // The path is reduced to its name before comparing, so the same file name in another
        // folder counts as unchanged.
        final String name = AudioCacheService.fileNameFromPath(path);
        final String oldName;
        final CacheItem.Status status;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.filePath.equals(name)) {
                return;
            }
            item = obtain(key, item);
            oldName = item.filePath;
            item.filePath = name;
            // A new file has not been downloaded yet, so the flag is cleared even if the old file
            // was cached.
            item.cached = false;
            status = item.status;
        }
        notifyChanged(key, status);
        // An item that had no file has nothing to delete, and discardFile also skips a name whose
        // file is already gone.
        if (oldName.length() > 0) {
            discardFile(key, new File(directory, oldName).getPath());
        }
    }

    /**
     * A free path in getDirectory() named after the uri's last segment, e.g.
     * "http://host/files/track.mp3" gives ".../track.mp3", or ".../track-1.mp3" when that file
     * exists or another item uses the name.
     */
    public synchronized String createPath(final String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become "_", so "my
        // song.mp3" gives "my_song.mp3". A uri with no path segment gives "audio".
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() == 0) {
            name = "audio";
        }
        final int dot = name.lastIndexOf('.');
        // A dot at index 0 is not taken as an extension, so a taken ".mp3" becomes ".mp3-1".
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Counts up until a name is free. This uri's own item is not counted as another user of
        // the name, but an existing file with that name still is.
        for (int n = 1; isTaken(uri, candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        // Nothing is created or recorded here; the name counts as taken only once setPath stores
        // it or the file exists.
        return new File(directory, candidate).getPath();
    }

    /**
     * Folds other's items into this map; other's item wins, but when it has no file it keeps the
     * file (and cached flag) this map had for the key. Listeners are not told.
     */
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> theirs;
        // other's items are copied under other's lock, and that lock is released before this one
        // is taken, so two maps merging into each other never hold both locks.
        synchronized (other) {
            theirs = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                final CacheItem merged = new CacheItem(entry.getValue());
                final CacheItem mine = items.get(entry.getKey());
                // For example, if this map has "a" cached at a.mp3 and other has "a" downloading
                // with no file, the result is downloading with a.mp3 still cached. Items only in
                // this map stay unchanged.
                if (mine != null && merged.filePath.length() == 0) {
                    merged.filePath = mine.filePath;
                    merged.cached = mine.cached;
                }
                items.put(entry.getKey(), merged);
            }
        }
    }

    public void save(final File file) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        // The JSON is built under the map's lock but written outside it, so the map stays usable
        // during disk I/O.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                final JSONObject jsonItem = new JSONObject();
                jsonItem.put(KEY_STATUS, item.status.name());
                jsonItem.put(KEY_CACHED, item.cached);
                jsonItem.put(KEY_FILE, item.filePath);
                jsonItem.put(KEY_PROGRESS, item.progress);
                json.put(entry.getKey(), jsonItem);
            }
        }
        // An unsupported encoding would surface as an IOException, which the signature already
        // declares.
        final byte[] data = json.toString().getBytes("UTF-8");
        synchronized (FILE_LOCK) {
            // AtomicFile keeps the previous contents as a backup until finishWrite, so an
            // interrupted write leaves the old data to read.
            final AtomicFile atomicFile = new AtomicFile(file);
            final FileOutputStream out = atomicFile.startWrite();
            try {
                out.write(data);
                atomicFile.finishWrite(out);
            } catch (IOException e) {
                // failWrite discards the partial output and restores the previous file before the
                // error is passed on.
                atomicFile.failWrite(out);
                throw e;
            }
        }
    }

    /**
     * A new map without listeners holding the items stored in file.
     */
    public static AudioCacheMap load(final File file) throws IOException, JSONException {
        final byte[] data;
        synchronized (FILE_LOCK) {
            // readFully falls back to the backup when an earlier write did not finish.
            data = new AtomicFile(file).readFully();
        }
        final JSONObject json = new JSONObject(new String(data, "UTF-8"));
        final AudioCacheMap map = new AudioCacheMap(null);
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final JSONObject jsonItem = json.getJSONObject(key);
            final CacheItem item = new CacheItem();
            // An unknown status name throws IllegalArgumentException and a missing key throws
            // JSONException; either one fails the whole load rather than skipping the item.
            item.status = CacheItem.Status.valueOf(jsonItem.getString(KEY_STATUS));
            item.cached = jsonItem.getBoolean(KEY_CACHED);
            item.filePath = jsonItem.getString(KEY_FILE);
            item.progress = jsonItem.getInt(KEY_PROGRESS);
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * The caller must hold the lock. A missing item is created with CacheItem's defaults and
     * stored under key.
     */
    private CacheItem obtain(final String key, final CacheItem item) {
        if (item != null) {
            return item;
        }
        final CacheItem created = new CacheItem();
        items.put(key, created);
        return created;
    }

    private boolean isTaken(final String key, final String name) {
        // A file already on disk counts as taken even when no item names it.
        if (new File(directory, name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    private void notifyChanged(final String key, final CacheItem.Status status) {
        // The listener is read once into a local, so one cleared by another thread between the
        // check and the call is never called as null.
        final CacheRefreshTask.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private void discardFile(final String key, final String path) {
        // No delete task starts for a missing file, so deleteListener hears only about files that
        // existed.
        if (!new File(path).exists()) {
            return;
        }
        // The listener is read when the delete result arrives, so a listener set or cleared in the
        // meantime is the one that is told.
        new DeleteFileTask(new DeleteFileTask.Callback() {
            @Override
            public void onResult(final boolean deleted) {
                final FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, deleted);
                }
            }
        }).execute(path);
    }
}
