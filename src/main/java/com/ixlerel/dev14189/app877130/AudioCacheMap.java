package com.ixlerel.dev14189.app877130;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's map: one CacheItem per key (a track's url). It holds at most its capacity
 * of entries; past it, the least recently used entry that is neither pinned nor downloading is
 * dropped and its file deleted, which deleteListener reports. checkFile and saveFile read and write
 * the map as JSON in the app's files.
 */
public class AudioCacheMap {

    public interface CacheEntryDeleteListener {
        void onEntryDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    volatile AudioCacheApi.AudioCacheStatusListener statusListener;
    volatile CacheEntryDeleteListener deleteListener;
    private final int capacity;
    /** In access order, so the eldest entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, CacheEntryDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the key has an entry in a state other than NONE.
     */
    public synchronized boolean isReady(String key) {
        return getItem(key).state != CacheItem.CacheItemState.NONE;
    }

    /**
     * The entry itself, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public String getDirectory() {
        final File directory = CacheSettings.getDirectory();
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /**
     * Where the key's file is kept, or is being downloaded to; "" when unknown.
     */
    public synchronized String getLocalPath(String key) {
        final CacheItem item = getItem(key);
        return item.localPath.length() > 0 ? item.localPath : item.lockedPath;
    }

    /**
     * The path of the key's finished download, "" while it has none.
     */
    public synchronized String getFinalPath(String key) {
        final CacheItem item = getItem(key);
        return item.cached ? item.localPath : "";
    }

    /**
     * The file a download of the key writes to: its known path, else a file in the cache directory
     * named after the url's last segment that no other entry uses ("a.mp3", then "a-1.mp3", ...).
     */
    public synchronized String getLockedPath(String key) {
        final String known = getLocalPath(key);
        if (known.length() > 0) {
            return known;
        }
        final String name = URLUtil.guessFileName(key, null, null);
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getAbsolutePath();
        for (int n = 1; isPathTaken(path); n++) {
            path = new File(getDirectory(), base + "-" + n + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.localPath) || path.equals(item.lockedPath)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setLockedPath(String key, String path) {
        final CacheItem item = obtain(key);
        if (item != null) {
            item.lockedPath = path;
        }
    }

    public synchronized void setPath(String key, String path) {
        final CacheItem item = obtain(key);
        if (item != null) {
            item.localPath = path;
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        final CacheItem item = obtain(key);
        if (item != null) {
            item.cached = cached;
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        final CacheItem item = obtain(key);
        if (item != null) {
            item.pinned = pinned;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        final CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressState(String key, int progress, CacheItem.CacheItemState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * DOWNLOADED makes the locked path the entry's cached file; CANCELLED and ERROR release it.
     * A change of state is told to statusListener.
     */
    public void setState(String key, CacheItem.CacheItemState state) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            changed = item.state != state;
            item.state = state;
            if (state == CacheItem.CacheItemState.DOWNLOADED) {
                if (item.localPath.length() == 0) {
                    item.localPath = item.lockedPath;
                }
                item.lockedPath = "";
                item.cached = item.localPath.length() > 0;
            } else if (state == CacheItem.CacheItemState.CANCELLED || state == CacheItem.CacheItemState.ERROR) {
                item.lockedPath = "";
            }
        }
        final AudioCacheApi.AudioCacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in the other map's entries. Where both hold a key, the other's entry wins unless only
     * this one has a cached file.
     */
    public void merge(AudioCacheMap other) {
        final List<CacheItem> incoming;
        synchronized (other) {
            incoming = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : incoming) {
                final CacheItem own = items.get(item.path);
                if (own == null || item.cached || !own.cached) {
                    items.put(item.path, item);
                }
            }
            evict();
        }
    }

    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.path = key;
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void evict() {
        final Iterator<CacheItem> iterator = items.values().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            final CacheItem item = iterator.next();
            if (item.pinned || item.lockedPath.length() > 0) {
                continue;
            }
            iterator.remove();
            final File file = new File(item.localPath);
            if (item.localPath.length() > 0 && file.exists()) {
                final boolean success = file.delete();
                final CacheEntryDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onEntryDeleted(item.path, item.localPath, success);
                }
            }
        }
    }

    /**
     * Reads the map saved under fileName in the app's files into this one. A missing file throws
     * FileNotFoundException; a cancelled task leaves this map unchanged.
     */
    public void checkFile(Context context, String fileName, CancelSignal task) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final InputStream in = context.openFileInput(fileName);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1 && !task.isCancelled()) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        final Map<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
        try {
            final JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < entries.length() && !task.isCancelled(); i++) {
                final JSONObject entry = entries.getJSONObject(i);
                final CacheItem item = CacheItem.empty();
                item.path = entry.getString("key");
                item.localPath = entry.optString("path");
                item.lockedPath = entry.optString("locked");
                item.state = CacheItem.CacheItemState.valueOf(entry.optString("state", "NONE"));
                item.pinned = entry.optBoolean("pinned");
                item.progress = entry.optInt("progress");
                item.cached = entry.optBoolean("cached");
                loaded.put(item.path, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + fileName, e);
        }
        if (task.isCancelled()) {
            return;
        }
        synchronized (this) {
            items.putAll(loaded);
            evict();
        }
    }

    /**
     * Writes this map under fileName in the app's files, unless the task is cancelled first.
     */
    public void saveFile(Context context, String fileName, CancelSignal task) throws IOException {
        final JSONArray entries = new JSONArray();
        synchronized (this) {
            try {
                for (CacheItem item : items.values()) {
                    entries.put(new JSONObject().put("key", item.path).put("path", item.localPath)
                            .put("locked", item.lockedPath).put("state", item.state.name()).put("pinned", item.pinned)
                            .put("progress", item.progress).put("cached", item.cached));
                }
            } catch (JSONException e) {
                throw new IOException("Unable to write cache file " + fileName, e);
            }
        }
        if (task.isCancelled()) {
            return;
        }
        final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
