/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, and keeps the
 * active playlist in a static field that the whole process shares. Each step records a
 * PlaylistStatus in the volatile status field and also in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding helpers can report progress from any ContextWrapper. Results
 * reach listeners as local broadcasts, and successful loads and expands also reach AudioService
 * callbacks. EXPAND and SAVE act on whatever playlist an earlier LOAD, EXPAND or
 * setCurrentPlaylist left in currentPlaylist. A CANCEL intent is caught in onStartCommand on the
 * main thread, which flips flags that the running handler checks afterwards.
 */
package com.prisanix.noniyaibnqaym;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast23784_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced after a successful LOAD or
     * EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; error
     * and not-loaded broadcasts send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields, not locals, so onStartCommand and onDestroy on the main thread can cancel
     * the operation that is running on the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, in onStartCommand, so once a CANCEL arrives every later request
     * handled by this instance takes its cancelled path.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast23784_PlaylistManager() {
        super("Podcast23784_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check, so any readable file is accepted; an
     * intent without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.action.LOAD", null,
                context, Podcast23784_PlaylistManager.class);
        intent.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor FAILED and the file's
     * timestamp is within maxAgeMilliseconds; otherwise it returns null and leaves STALE,
     * NOT_FOUND or ERROR_LOADING as the status. A cancelled or failed loader leaves the caller's
     * LOADING status unchanged. Example: now 10,000, timestamp 4,000, maxAge 5,000 gives age
     * 6,000, which means STALE and a null result.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            // Taken before loading, so the time spent reading the file does not add to the age.
            long now = System.currentTimeMillis();

            try {
                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.State.FAILED) {
                    // A timestamp later than now gives a negative age, which counts as stale
                    // whenever a positive maximum age applies.
                    final long age = now - this.loader.timestamp;

                    // A non-positive maximum age disables the staleness check
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = new Playlist(this.loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException exception) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass; in the other order the compiler rejects it as unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that writeStatus persisted, so any component can poll it without binding to
     * the service; a missing key gives UNKNOWN. The stored string must be the name of a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(sStatus);
            }
        }

        return status;
    }

    /**
     * Every action and broadcast string in this class starts with this value.
     */
    public static String getActionPrefix() {
        return "com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast23784_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a loader and written out, and success ends in SAVED plus a
     * PLAYLIST_SAVED broadcast. Storing the loader in the field lets onDestroy see it, and
     * onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each change is persisted straight away, so the static status readers see the same value as
     * this instance.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                "com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Call setStatus first, because the broadcast reports the current status as the failure
     * reason; the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving here, so during an expand isLoading, isSaving and
     * isExpanding all return true.
     */
    static boolean isSaving(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is cancelled unless a save is under way, so a save is never cut
     * short this way; a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.state == Playlist.PlaylistLoader.State.PENDING
                        || this.loader.state == Playlist.PlaylistLoader.State.RUNNING) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            if (this.expander.state == Playlist.PlaylistExpander.State.PENDING
                    || this.expander.state == Playlist.PlaylistExpander.State.RUNNING) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        "com.prisanix.noniyaibnqaym.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Any of the three cancellation signals turns the outcome into
                    // CANCELLED_LOADING, whether or not a playlist was built.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            Podcast23784_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Reports STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
                            // LOADING if the loader stopped without throwing.
                            broadcast.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expand starts from the current playlist; with none set, it ends in
                // ERROR_EXPANDING with no playlist id.
                final Playlist playlist = Podcast23784_PlaylistManager.currentPlaylist;
                String errPlaylistId = null;

                if (playlist != null) {
                    errPlaylistId = playlist.playlistId;
                    final int filesResId = intent.getIntExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty filename and the flag; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
                            "com.prisanix.noniyaibnqaym.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errPlaylistId);
                    } else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so a CANCEL or onDestroy can reach it while
                            // create() runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);

                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source playlist's settings, so the expanded playlist
                                // keeps its base URL, format, path and mode.
                                this.expander.baseUrl = playlist.baseUrl;
                                this.expander.format = playlist.format;
                                this.expander.path = playlist.path;
                                this.expander.mode = playlist.mode;
                                expandedPlaylist = this.expander.withTracks(filenames, titles, descriptions, trackTypes).create();
                            }
                        }
                    }

                    // Checked after create(), so a cancel that lands mid-build discards the
                    // result; the early return skips the EXPANDED broadcast and any save.
                    if (this.expander != null) {
                        if (this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, errPlaylistId);

                            return;
                        }
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast23784_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.playlistId);
                        this.broadcastManager.sendBroadcast(broadcast);

                        // Runs after the EXPANDED broadcast, so listeners hear EXPANDED before
                        // SAVING and SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, errPlaylistId);
                }
            }
            else if ("com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Podcast23784_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.prisanix.noniyaibnqaym.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ("com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent joins the worker's queue, so a CANCEL can
     * stop work that is already running instead of waiting its turn. The intent still goes to
     * super, so it is also queued, but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null
                && "com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
