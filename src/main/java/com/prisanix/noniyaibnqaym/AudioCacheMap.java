package com.prisanix.noniyaibnqaym;

import android.content.Context;
import android.os.Environment;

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
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's items keyed by URL. The map holds at most capacity items; past it the least
 * recently used item is dropped, its file deleted and removalListener told. Methods are
 * synchronized, as the saver, loader and updater use maps on their worker threads.
 */
public class AudioCacheMap {

    public interface ItemRemovalListener {
        /**
         * Called on the main thread after an item dropped for capacity had its file deleted.
         */
        void onItemRemoved(String tag, String filepath, boolean success);
    }

    /**
     * A placeholder map with capacity 0, which keeps no item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;

    public volatile StatusListener statusListener;
    public volatile ItemRemovalListener removalListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, ItemRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
        // Access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) return false;
                onEvicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void onEvicted(final String tag, CacheItem item) {
        final String path = filePath(item);
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    final ItemRemovalListener listener = removalListener;
                    if (listener != null) listener.onItemRemoved(tag, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * The item for key, added when missing; null for a null or empty key.
     */
    private CacheItem edit(String key) {
        if (key == null || key.length() == 0) return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.State state) {
        final StatusListener listener = statusListener;
        if (listener != null && key != null && key.length() > 0) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * The remembered play position in milliseconds, 0 for an unknown key.
     */
    public synchronized int getIndex(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.position : 0;
    }

    public synchronized void setPosition(String key, int position) {
        final CacheItem item = edit(key);
        if (item != null) item.position = position;
    }

    public synchronized CacheItem.State getState(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /**
     * Sets the state and tells statusListener, outside the lock.
     */
    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            final CacheItem item = edit(key);
            if (item == null) return;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    public void setPositionAndState(String key, int position, CacheItem.State state) {
        synchronized (this) {
            final CacheItem item = edit(key);
            if (item == null) return;
            item.position = position;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the item, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        final CacheItem item = edit(key);
        if (item != null) item.downloaded = downloaded;
    }

    /**
     * True when the item is recorded as downloaded. The file itself is not checked.
     */
    public synchronized boolean isAvailable(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The download folder: the app's Podcasts folder on external storage, or "" when there is
     * none (storage not mounted).
     */
    public String getDirectory() {
        final Context context = NetworkUtils.getApplication();
        final File dir = context != null ? context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) : null;
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * A file name for the URL: its last path segment with unsafe characters replaced, after the
     * URL's hash, e.g. "1a2b3c4d_episode1.mp3".
     */
    public String createFileName(String tag) {
        String name = tag;
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) name = name.substring(name.length() - 64);
        return String.format(Locale.US, "%08x_%s", tag.hashCode(), name);
    }

    public synchronized void setFileName(String tag, String fileName) {
        final CacheItem item = edit(tag);
        if (item != null) item.fileName = fileName != null ? fileName : "";
    }

    public synchronized String getFileName(String tag) {
        final CacheItem item = items.get(tag);
        return item != null ? item.fileName : "";
    }

    /**
     * The full path of the item's file in getDirectory(), or "" when it has no file name.
     */
    public synchronized String getFilePath(String tag) {
        return filePath(items.get(tag));
    }

    private String filePath(CacheItem item) {
        if (item == null || item.fileName.length() == 0) return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * Adds other's items to this map. For a key in both, other's state and non-zero position are
     * taken. The downloaded flag and file name are taken from other when other's item is
     * downloaded; otherwise this map's are kept only while its file still exists.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        final List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem theirs = entry.getValue();
                final CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    items.put(entry.getKey(), theirs);
                    continue;
                }
                final boolean keepMine = !theirs.downloaded && mine.downloaded
                        && new File(filePath(mine)).exists();
                if (!keepMine) {
                    mine.downloaded = theirs.downloaded;
                    if (theirs.downloaded || theirs.fileName.length() > 0) mine.fileName = theirs.fileName;
                }
                if (theirs.state != CacheItem.State.NONE) mine.state = theirs.state;
                if (theirs.position != 0) mine.position = theirs.position;
            }
        }
    }

    /**
     * Copies of the entries, eldest first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        final List<Map.Entry<String, CacheItem>> list = new ArrayList<>(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            list.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        return list;
    }

    // ================================================================
    // Persistence
    // ================================================================

    /**
     * Writes the items, eldest first, as UTF-8 JSON:
     * {"version":1,"items":[{"key":URL,"file":NAME,"downloaded":BOOL,"position":MS,"state":NAME},...]}
     */
    public void writeTo(OutputStream out) throws IOException {
        final JSONObject root = new JSONObject();
        final JSONArray array = new JSONArray();
        try {
            root.put("version", FORMAT_VERSION);
            for (final Map.Entry<String, CacheItem> entry : snapshot()) {
                final CacheItem item = entry.getValue();
                final JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("file", item.fileName);
                json.put("downloaded", item.downloaded);
                json.put("position", item.position);
                json.put("state", item.state.name());
                array.put(json);
            }
            root.put("items", array);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(root.toString().getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Reads items written by writeTo into this map. States that only last while a download or the
     * player runs (QUEUED, DOWNLOADING, PLAYING, STREAMING, PAUSED) come back as DOWNLOADED for a
     * downloaded item and NONE otherwise. An unknown state name reads as NONE.
     */
    public void readFrom(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            final JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject json = array.getJSONObject(i);
                    final CacheItem item = new CacheItem();
                    item.fileName = json.optString("file", "");
                    item.downloaded = json.optBoolean("downloaded", false);
                    item.position = json.optInt("position", 0);
                    item.state = readState(json.optString("state", ""), item.downloaded);
                    items.put(json.getString("key"), item);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static CacheItem.State readState(String name, boolean downloaded) {
        CacheItem.State state;
        try {
            state = CacheItem.State.valueOf(name);
        } catch (IllegalArgumentException e) {
            state = CacheItem.State.NONE;
        }
        switch (state) {
            case QUEUED:
            case DOWNLOADING:
            case PLAYING:
            case STREAMING:
            case PAUSED:
                return downloaded ? CacheItem.State.DOWNLOADED : CacheItem.State.NONE;
            default:
                return state;
        }
    }

    /**
     * Saves to file through file + ".tmp", renamed into place. Saves of all maps run one at a time.
     */
    void saveTo(File file) throws IOException {
        synchronized (AudioCacheMap.class) {
            final File tmp = new File(file.getPath() + ".tmp");
            final FileOutputStream out = new FileOutputStream(tmp);
            try {
                writeTo(out);
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Unable to rename " + tmp + " to " + file);
            }
        }
    }

    /**
     * Reads file into this map; FileNotFoundException when it does not exist.
     */
    void loadFrom(File file) throws IOException {
        final FileInputStream in = new FileInputStream(file);
        try {
            readFrom(in);
        } finally {
            in.close();
        }
    }
}
