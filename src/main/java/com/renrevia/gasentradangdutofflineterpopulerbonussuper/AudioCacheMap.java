/*
 * Cache entries live in an access-ordered LinkedHashMap capped at capacity. Any insert through
 * itemFor can evict the least recently used entry, and eviction deletes that entry's file when it
 * is marked cached and has a path. Setters create the entry on first use, while getters return a
 * new empty item for unknown URIs without inserting it. setStatus notifies statusListener only on
 * a real change, outside the lock. write and read turn the whole map into, and back from, a JSON
 * array of objects with uri, path, status, progress and cached.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.net.Uri;
import android.os.Environment;

import com.renrevia.gasentradangdutofflineterpopulerbonussuper.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URI, at most {@code capacity} of them: adding one more drops the least
 * recently used entry and deletes its file. The map is read and written as a JSON array.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * With capacity 0, every insert makes the size 1, which is greater than 0, so the new entry is
     * evicted at once. This map therefore stays empty and its getters return empty items.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Volatile, and each user copies it to a local before the null check, so the check and the
     * call always see the same listener.
     */
    public volatile StatusListener statusListener;
    public volatile FileDeleteListener fileDeleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
        // access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 2, inserting a third distinct URI makes the size 3, so
                // the least recently accessed entry is removed. getItem counts as an access and
                // refreshes recency; contains does not.
                if (size() <= capacity) {
                    return false;
                }
                // This runs inside put, so during setters and mergeFrom the file deletion and the
                // listener call happen while this map's lock is held.
                dropFile(eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(CacheItem item) {
        // An entry never marked cached, or one still holding the default empty path, has no file
        // to delete and fires no listener.
        if (!item.cached || item.path.length() == 0) {
            return;
        }
        boolean success = new File(item.path).delete();
        FileDeleteListener listener = fileDeleteListener;
        if (listener != null) {
            listener.onFileDeleted(item.uri, item.path, success);
        }
    }

    /**
     * Inserts a default entry for an unknown URI. Every caller except read holds the lock, and
     * read uses a map no other thread has yet. The insert can evict another entry, or this one at
     * capacity 0.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public final void setStatus(String uri, CacheStatus status) {
        CacheStatus old;
        // Only the read-modify-write is locked; the listener is called after the lock is released.
        synchronized (this) {
            CacheItem item = itemFor(uri);
            old = item.status;
            item.status = status;
        }
        // Setting the same status twice, such as DOWNLOADING, sends no notification. A new entry
        // starts at READY, so setting READY on it is silent too.
        if (old != status) {
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    public final synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    /**
     * Progress is stored before status, so a listener reacting to the status change already sees
     * the new progress. The two steps take the lock separately and are not one atomic update.
     */
    public final void updateItem(String uri, int progress, CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public final synchronized void setCached(String uri, boolean cached) {
        itemFor(uri).cached = cached;
    }

    public final synchronized void setPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    public final synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a fresh CacheItem.empty() that is not inserted, so changing it does
        // not affect the map.
        return item != null ? item : CacheItem.empty();
    }

    public final boolean hasFile(String uri) {
        return getItem(uri).cached;
    }

    public final String getPath(String uri) {
        return getItem(uri).path;
    }

    public final CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public final String getFileName(String uri) {
        // Takes the last name element of the stored path, so an unknown URI with its empty path
        // gives an empty name.
        return new File(getPath(uri)).getName();
    }

    /**
     * The folder downloads go to, under the shared music folder.
     */
    public final String getDirectory() {
        // Recomputed on every call from the public music folder; nothing here creates the folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache")
                .getAbsolutePath();
    }

    /**
     * A path in {@link #getDirectory()} that neither an existing file nor another URI's entry
     * holds, keeping the URI's file name where it is free and else putting a number before its
     * extension. The file is not created.
     */
    public final synchronized String createTempPath(String uri) {
        // Example: for a URI ending in song.mp3, this tries song.mp3, then song-1.mp3, song-2.mp3
        // and so on until a name is free.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            // Without a usable last segment, the hex hash of the whole URI string becomes the
            // name, with no extension.
            name = Integer.toHexString(uri.hashCode());
        }
        int dot = name.lastIndexOf('.');
        // Using dot > 0 rather than >= 0 means a name such as .hidden is all base with no
        // extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // A path held by this URI's own entry does not count as taken, but any file already on
        // disk does, whoever owns it.
        for (int i = 1; file.exists() || isHeldByOther(uri, file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isHeldByOther(String uri, String path) {
        for (CacheItem item : items.values()) {
            // A linear scan over all entries, run while createTempPath holds the lock.
            if (item.path.equals(path) && !item.uri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the other map's entries into this one, replacing entries of the same URI.
     */
    public final void mergeFrom(AudioCacheMap other) {
        // Locks other and then this, so other's entries cannot change during putAll. Entries are
        // inserted in other's iteration order, so they share the same CacheItem objects and can
        // evict this map's least recently used entries past capacity.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    /**
     * Entries are written in current access order, eldest first, and read inserts them in that
     * order, so recency survives a round trip.
     */
    public final synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("cached", item.cached));
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle one exception type.
            throw new IOException(e);
        }
        // The whole array is built in memory as one string. The stream is flushed but not closed,
        // because the caller owns it.
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        // Reads to the end of the stream first, since the JSONArray constructor needs the full
        // text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        // With no delete listener, files of entries evicted while reading, when the file holds
        // more entries than capacity, are still deleted but reported to no one.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.itemFor(o.getString("uri"));
                item.path = o.getString("path");
                // valueOf throws IllegalArgumentException for an unknown status name, and that is
                // caught below along with JSON errors.
                item.status = CacheStatus.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.cached = o.getBoolean("cached");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
