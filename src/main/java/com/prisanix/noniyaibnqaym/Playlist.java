package com.prisanix.noniyaibnqaym;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An ordered list of audio items with the podcast's settings. The track list is fixed once the
 * playlist is built; only the current index and the playback state change, on the main thread.
 */
public class Playlist {

    /** Follows the player while AudioService holds this playlist. */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String activityName = "";
    public String activitySuffix = "";
    public String playlistId = "";
    public String folder = "";
    public String baseUrl = "";
    public String format = "";
    public String path = "";
    public String mode = "";

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes the playlist that the loader read or was given; a loader that holds none gives an
     * empty playlist. The context is not needed for that.
     */
    public Playlist(final PlaylistLoader loader, final Context context) {
        final Playlist source = loader != null ? loader.playlist : null;

        if (source != null) {
            activityName = source.activityName;
            activitySuffix = source.activitySuffix;
            playlistId = source.playlistId;
            folder = source.folder;
            baseUrl = source.baseUrl;
            format = source.format;
            path = source.path;
            mode = source.mode;
            items.addAll(source.items);
        }
    }

    public boolean hasItem(final int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns null outside the list. */
    public AudioItem getItem(final int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    public int getSize() {
        return items.size();
    }

    /** Returns -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track. */
    public void setCurrentIndex(final int index) {
        currentIndex = hasItem(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same id and the same file URLs in the same order, so track indexes mean the same. */
    public boolean isSamePlaylist(final Playlist other) {
        if (other == null) return false;
        if (other == this) return true;
        if (!text(playlistId).equals(text(other.playlistId)) || items.size() != other.items.size()) return false;

        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }

        return true;
    }

    private static String text(final String s) {
        return s != null ? s : "";
    }

    private static String itemAt(final String[] values, final int index) {
        return values != null && index < values.length && values[index] != null ? values[index] : "";
    }

    // The playlist file is a JSON object: the settings, "timestamp" (ms when saved) and "items",
    // an array of objects with the AudioItem field names.

    private static JSONObject toJson(final Playlist playlist, final long timestamp) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("playlistId", text(playlist.playlistId));
        json.put("activityName", text(playlist.activityName));
        json.put("activitySuffix", text(playlist.activitySuffix));
        json.put("folder", text(playlist.folder));
        json.put("baseUrl", text(playlist.baseUrl));
        json.put("format", text(playlist.format));
        json.put("path", text(playlist.path));
        json.put("mode", text(playlist.mode));

        final JSONArray array = new JSONArray();

        for (AudioItem item : playlist.items) {
            final JSONObject o = new JSONObject();
            o.put("fileUrl", text(item.fileUrl));
            o.put("title", text(item.title));
            o.put("description", item.description);
            o.put("date", text(item.date));
            o.put("author", text(item.author));
            o.put("subtitle", text(item.subtitle));
            o.put("trackType", text(item.trackType));
            o.put("duration", item.duration);
            array.put(o);
        }

        json.put("items", array);

        return json;
    }

    private static Playlist fromJson(final JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        playlist.playlistId = json.optString("playlistId");
        playlist.activityName = json.optString("activityName");
        playlist.activitySuffix = json.optString("activitySuffix");
        playlist.folder = json.optString("folder");
        playlist.baseUrl = json.optString("baseUrl");
        playlist.format = json.optString("format");
        playlist.path = json.optString("path");
        playlist.mode = json.optString("mode");

        final JSONArray array = json.getJSONArray("items");

        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final AudioItem item = new AudioItem();
            item.fileUrl = o.getString("fileUrl");
            item.title = o.optString("title");
            item.description = o.optString("description", null);
            item.date = o.optString("date");
            item.author = o.optString("author");
            item.subtitle = o.optString("subtitle");
            item.trackType = o.optString("trackType", AudioItem.TYPE_AUDIO);
            item.duration = o.optInt("duration");
            playlist.items.add(item);
        }

        return playlist;
    }

    /**
     * Reads and writes a playlist file in the app's files folder. The state field may be set to
     * CANCELLED from another thread while a load runs.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the playlist was saved (ms since the epoch); 0 before a load or save. */
        public volatile long timestamp;

        private volatile Playlist playlist;

        /** A loader for load. */
        public PlaylistLoader() {
        }

        /** A loader for save, holding the playlist to write. */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that cannot be
         * read or parsed; both leave the state FAILED. A cancelled load returns without a playlist.
         */
        public void load(final Context context, final String filename) throws IOException {
            if (state == State.PENDING) state = State.RUNNING;
            if (isCancelled()) return;

            final String text;

            try {
                final InputStream in = context.openFileInput(filename);

                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int count;

                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled()) return;
                        bytes.write(buffer, 0, count);
                    }

                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                finally {
                    in.close();
                }
            }
            catch (IOException exception) {
                state = State.FAILED;
                throw exception;
            }

            try {
                final JSONObject json = new JSONObject(text);
                final long savedAt = json.getLong("timestamp");
                final Playlist loaded = fromJson(json);

                if (isCancelled()) return;

                playlist = loaded;
                timestamp = savedAt;
                state = State.COMPLETED;
            }
            catch (JSONException exception) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, exception);
            }
        }

        /** Writes the held playlist with the current time as its timestamp. */
        public void save(final Context context, final String filename) throws IOException {
            if (playlist == null) {
                state = State.FAILED;
                throw new IOException("No playlist to save");
            }

            state = State.RUNNING;
            final long now = System.currentTimeMillis();

            try {
                final byte[] data;

                try {
                    data = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
                }
                catch (JSONException exception) {
                    throw new IOException("Cannot write playlist " + filename, exception);
                }

                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

                try {
                    out.write(data);
                }
                finally {
                    out.close();
                }
            }
            catch (IOException exception) {
                state = State.FAILED;
                throw exception;
            }

            timestamp = now;
            state = State.COMPLETED;
        }
    }

    /**
     * Builds a playlist from parallel arrays of file names, titles, descriptions and track types.
     * cancel may be called from another thread while create runs.
     */
    public static class PlaylistExpander {

        public enum State { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        // A scheme such as "https:" or "file:" marks a full URL.
        private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

        public volatile State state = State.PENDING;
        public String baseUrl = "";
        public String folder;
        public String format = "";
        public String path = "";
        public String mode = "";

        private final String playlistId;
        private volatile boolean cancelled;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(final String playlistId, final String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public PlaylistExpander withTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;

            return this;
        }

        /**
         * Returns null when cancelled or when no file names were given. Missing titles and track
         * types are empty, a missing description null; an empty track type is "audio".
         */
        public Playlist create() {
            if (cancelled) return null;

            if (files == null) {
                state = State.FAILED;
                return null;
            }

            state = State.RUNNING;

            final Playlist playlist = new Playlist();
            playlist.playlistId = text(playlistId);
            playlist.folder = text(folder);
            playlist.baseUrl = text(baseUrl);
            playlist.format = text(format);
            playlist.path = text(path);
            playlist.mode = text(mode);

            for (int i = 0; i < files.length; i++) {
                if (cancelled) return null;

                final AudioItem item = new AudioItem();
                item.fileUrl = makeUrl(itemAt(files, i));
                item.title = itemAt(titles, i);
                item.description = itemAt(descriptions, i).length() > 0 ? itemAt(descriptions, i) : null;

                final String trackType = itemAt(trackTypes, i);
                item.trackType = trackType.length() > 0 ? trackType : AudioItem.TYPE_AUDIO;
                playlist.items.add(item);
            }

            if (cancelled) return null;

            state = State.COMPLETED;

            return playlist;
        }

        /** "a.mp3" with base "http://h/p" and path "s" gives "http://h/p/s/a.mp3". */
        private String makeUrl(final String name) {
            if (SCHEME.matcher(name).find()) return name;

            return join(join(text(baseUrl), text(path)), name);
        }

        private static String join(final String a, final String b) {
            if (a.length() == 0) return b;
            if (b.length() == 0) return a;

            final boolean slashA = a.endsWith("/");
            final boolean slashB = b.startsWith("/");

            if (slashA && slashB) return a + b.substring(1);
            if (slashA || slashB) return a + b;

            return a + "/" + b;
        }
    }
}
