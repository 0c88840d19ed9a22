/*
 * Holds the entries of one audio cache in insertion order, keyed by uri, and converts them to and
 * from a JSON array file. setPath, setProgress, setStatus and setDownloaded create an entry on
 * first use. Status and cached-flag changes call statusListener, always outside the map's lock.
 * The cache directory is one static value shared by all maps. Paths are rebuilt from it and each
 * entry's bare file name, so entries keep working if the directory changes.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries (CacheItem) keyed by audio uri, as one cache map file holds them.
 * The files themselves lie in one cache directory (setDirectory); an entry keeps only its file's
 * name. Every method is synchronized: AudioCacheSaver and AudioCacheUpdater read and write a map
 * on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Told when an entry's file has been deleted, or could not be.
     */
    public interface RemovalListener {
        void onRemoved(String uri, String path, boolean success);
    }

    /**
     * A map that stands for none.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, so all maps resolve names against the same directory; null until setDirectory is
     * called.
     */
    private static String directory;

    RemovalListener removalListener;
    /**
     * Told of every change of an entry's state or cached flag.
     */
    CacheSession.StatusListener statusListener;

    /**
     * LinkedHashMap keeps first-insertion order, so save writes entries in the order they were
     * first touched; replacing an entry keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * The directory that holds the cached audio files; AudioCacheService sets it when created.
     */
    public static void setDirectory(String path) {
        directory = path;
    }

    public static String getDirectory() {
        return directory;
    }

    /**
     * A new path in the cache directory for the file of uri: the name guessed from the uri, after
     * a hash of the whole uri so files of the same name from different places do not meet.
     */
    public static String createPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        // The uri's hashCode in hex goes before the guessed name. For example, a uri ending in
        // song.mp3 whose hashCode is 255 gives the name "ff_song.mp3". Two different uris with
        // equal hashes and names would still share a path.
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Not synchronized itself; every caller holds the map's lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * The entry of uri, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Never returns null, so callers can read fields without a null check; a returned empty
        // item is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when uri has an entry whose file is kept in the cache.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.cached;
    }

    /**
     * The state of uri's entry; NONE when there is none.
     */
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The full path of a cached file. key is an entry's uri, or else the name of a file in the
     * cache directory (a CacheItem's fileName). "" for an empty key or an entry without a file.
     */
    public synchronized String getPath(String key) {
        if (key == null || key.length() == 0) return "";
        CacheItem item = items.get(key);
        // The uri lookup comes first. A key that matches no entry is taken as a file name, so
        // getPath("ff_song.mp3") and getPath of that file's uri give the same path.
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) return "";
        return new File(directory, name).getAbsolutePath();
    }

    /**
     * Keeps the name of the file at path as the file of uri's entry.
     */
    public synchronized void setPath(String uri, String path) {
        if (uri == null) return;
        // Only the last path segment is stored, so the entry follows whatever directory
        // setDirectory later names; a null path clears the file name.
        obtain(uri).fileName = path != null ? new File(path).getName() : null;
    }

    public synchronized void setProgress(String uri, int progress) {
        if (uri == null) return;
        obtain(uri).progress = progress;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        if (uri == null || status == null) return;
        CacheSession.StatusListener listener;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // Setting the state it already has does nothing and notifies no one, so listeners see
            // only real changes.
            if (item.state == status) return;
            item.state = status;
            listener = statusListener;
        }
        // The listener is read under the lock but called after it is released, so a listener that
        // calls back into this map doesn't run while holding the lock.
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    /**
     * Sets whether uri's file is kept in the cache (CacheItem.cached).
     */
    public void setDownloaded(String uri, boolean downloaded) {
        if (uri == null) return;
        CacheSession.StatusListener listener;
        CacheItem.CacheState status;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.cached == downloaded) return;
            item.cached = downloaded;
            status = item.state;
            listener = statusListener;
        }
        // The listener gets the entry's current state, not the flag, and must read isCached to see
        // what changed.
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    /**
     * Takes every entry of other into this map; other's entry wins where both have one.
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself is skipped.
        if (other == null || other == this) return;
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The two locks are taken one after the other, never nested. Two maps merging into
            // each other can't wait on each other. The copy shares CacheItem objects with other,
            // so later field changes show in both maps.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Reads a map written by save.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.optString("fileName", null);
                item.cached = object.optBoolean("cached", false);
                item.progress = object.optInt("progress", 0);
                try {
                    // A missing or unknown state name becomes NONE instead of failing the whole
                    // read.
                    item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                // An object without "uri" makes getString throw, and the whole read fails. A uri
                // listed twice keeps its last entry.
                map.items.put(object.getString("uri"), item);
            }
        } catch (JSONException e) {
            // JSON errors come out as IOException, the only checked exception callers handle.
            throw new IOException(e.getMessage());
        }
        return map;
    }

    /**
     * Writes the map to the file fileName in the app's files dir, through a temporary file that
     * then takes its place.
     */
    public void save(Context context, String fileName) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            // The lock is held only while the entries are turned into JSON, not while the file is
            // written.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("uri", entry.getKey());
                    if (item.fileName != null) object.put("fileName", item.fileName);
                    object.put("cached", item.cached);
                    object.put("progress", item.progress);
                    object.put("state", item.state != null ? item.state.name() : "NONE");
                    array.put(object);
                }
            }
            text = array.toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        // Writing to a temporary file first means a failed write leaves the previous file
        // untouched.
        String tempName = fileName + ".tmp";
        FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // renameTo replaces the old file. If it fails, the .tmp file stays behind and an
        // IOException is thrown.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
    }
}
