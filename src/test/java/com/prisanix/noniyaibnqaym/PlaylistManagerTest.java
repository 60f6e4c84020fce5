/*
 * Drives the playlist manager's LOAD, EXPAND, SAVE and CANCEL actions under Robolectric and checks
 * each job's broadcasts, the status kept in shared preferences and the current playlist. Each test
 * starts a job intent with startService, and the receiver registered in setUp collects the
 * manager's broadcasts. The run and next helpers take those broadcasts in arrival order from one
 * shared list, so a test must consume every broadcast a job sends before it checks the next job.
 * Playlist files are written and read back through Playlist.PlaylistLoader and compared with
 * isSamePlaylist.
 */
package com.prisanix.noniyaibnqaym;

import static com.prisanix.noniyaibnqaym.PlaylistStatus.*;
import static com.prisanix.noniyaibnqaym.Podcast23784_PlaylistManager.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's start actions, started and answered as the app's start screen does. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Job actions are built as A + "action." + name and broadcasts as A + "broadcast." + name.
     */
    private static final String A = getActionPrefix();
    /**
     * Prefix of every extra key, which must match the keys the manager reads and writes.
     */
    private static final String X = "com.prisanix.noniyaibnqaym.PlaylistManager.extra.";
    /**
     * Name of the file in the app's private file storage, the one getFileStreamPath resolves.
     */
    private static final String FILE = "Podcast23784_playlist.dat";
    /**
     * Preferences file where the manager keeps its status under the key "STATUS"; the cancel test
     * locks it and the status test writes into it.
     */
    private static final String PREFS = "com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private AppHost host;
    private Application app;
    /**
     * Broadcasts in arrival order; next removes them from the head.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        app = host.app;
        // The filter names the five broadcasts the tests expect.
        final IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(A + "broadcast." + b);
        }
        // Added so that broadcasts carrying the default category still match, since every category
        // on an intent must also be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so only broadcasts sent inside the process
        // arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the host after each test so no work carries over into the next one.
        host.stop();
    }

    @Test
    public void loadOfSavedFileIsFreshAndBecomesCurrent() throws Exception {
        final Playlist saved = playlist();
        new Playlist.PlaylistLoader(saved).save(app, FILE);

        final Intent loaded = run(createLoadIntent(app, FILE), "PLAYLIST_LOADED");
        assertEquals(FILE, loaded.getStringExtra(X + "FILENAME"));
        assertEquals("P1", loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(FRESH, readStatus(app));
        assertTrue(getCurrentPlaylist().isSamePlaylist(saved));
        // The load also hands the same playlist object to AudioService's static newestPlaylist.
        assertSame(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "newestPlaylist"));
    }

    @Test
    public void loadWithoutUsableFileIsNotLoaded() throws Exception {
        // No file has been written yet, so the load reports NOT_FOUND.
        assertEquals("NOT_FOUND", run(createLoadIntent(app, FILE), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(NOT_FOUND, readStatus(app));
        // A LOAD job without a filename fails with an ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", run(job("LOAD"), "ERROR").getStringExtra(X + "STATUS"));

        final Path file = app.getFileStreamPath(FILE).toPath();
        // A lone "{" is not valid JSON, so parsing fails and the status is ERROR_LOADING.
        Files.write(file, "{".getBytes(UTF_8));
        assertEquals("ERROR_LOADING", run(createLoadIntent(app, FILE), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // within a max age of one day when just saved; saved two days ago, stale for it but fresh
        // when createLoadIntent turns the check off
        new Playlist.PlaylistLoader(playlist()).save(app, FILE);
        final Intent maxAgeDay = createLoadIntent(app, FILE).putExtra(X + "MAX_AGE_MILLISECS", DAY);
        run(maxAgeDay, "PLAYLIST_LOADED");
        // Cleared so that the null check below shows the stale load did not set a playlist.
        setCurrentPlaylist(null);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file), UTF_8));
        // Moves the stored timestamp back by 2 * DAY = 172800000 ms, which is older than the
        // 86400000 ms maximum age.
        Files.write(file, json.put("timestamp", System.currentTimeMillis() - 2 * DAY).toString().getBytes(UTF_8));
        assertEquals("STALE", run(maxAgeDay, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(STALE, readStatus(app));
        assertNull(getCurrentPlaylist());
        run(createLoadIntent(app, FILE), "PLAYLIST_LOADED");
        assertEquals(FRESH, readStatus(app));
    }

    @Test
    public void expandFromResourcesSavesPlaylistThatLoads() {
        final String baseUrl = seed();
        // Folder and format are set on the seed so that the checks below show expanding keeps
        // them.
        getCurrentPlaylist().folder = "podcasts";
        getCurrentPlaylist().format = "mp3";
        // With a filename and the save flag, one job sends two broadcasts in order:
        // PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
        final Intent expand = expand().putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        assertEquals("Podcast23784", run(expand, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(FILE, next("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(SAVED, readStatus(app));

        final Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "newestPlaylist"));
        final String[] titles = app.getResources().getStringArray(R.array.Podcast23784_titles);
        assertEquals(titles.length, expanded.getSize());
        // Index 2 is the third track, whose URL is the seed's base URL followed by the file name
        // from the files array.
        assertEquals(baseUrl + "episode3.mp3", expanded.getItem(2).fileUrl);
        assertEquals(titles[2], expanded.getItem(2).title);
        assertEquals("podcasts", expanded.folder);
        assertEquals("mp3", expanded.format);

        // Clearing the current playlist and loading the file shows that what was saved matches the
        // expanded playlist.
        setCurrentPlaylist(null);
        run(createLoadIntent(app, FILE), "PLAYLIST_LOADED");
        assertTrue(getCurrentPlaylist().isSamePlaylist(expanded));
    }

    @Test
    public void expandNeedsCurrentPlaylistAndSavesOnlyToFile() {
        seed();
        // an empty filename turns SAVE_AFTER_EXPANDING off
        run(expand().putExtra(X + "FILENAME", "").putExtra(X + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_EXPANDED");
        // The status stays EXPANDED rather than SAVED because no save took place.
        assertEquals(EXPANDED, readStatus(app));

        setCurrentPlaylist(null);
        // next() also fails on a save broadcast left over from the first expand
        assertEquals("ERROR_EXPANDING", run(expand(), "ERROR").getStringExtra(X + "STATUS"));
        assertEquals(ERROR_EXPANDING, readStatus(app));
    }

    @Test
    public void saveWritesCurrentPlaylistOrReportsError() throws Exception {
        // With no current playlist, saving fails and creates no file.
        assertEquals("ERROR_SAVING", run(job("SAVE").putExtra(X + "FILENAME", FILE), "ERROR").getStringExtra(X + "STATUS"));
        assertEquals(ERROR_SAVING, readStatus(app));
        assertFalse(app.getFileStreamPath(FILE).exists());

        final Playlist current = playlist();
        setCurrentPlaylist(current);
        assertEquals(FILE, run(job("SAVE").putExtra(X + "FILENAME", FILE), "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(SAVED, readStatus(app));
        // A fresh loader reads the file back, and the Playlist built from it is compared with the
        // one saved.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertTrue(new Playlist(loader, app).isSamePlaylist(current));
    }

    /**
     * The worker is held at its first status write (the preferences' lock) while the LOAD and then
     * the CANCEL are delivered, so the CANCEL always lands after the LOAD was queued and before it
     * finishes; the load itself would succeed.
     */
    @Test
    public void cancelDuringLoadDropsTheResult() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, FILE);
        final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        assertEquals(UNKNOWN, readStatus(app));
        synchronized (ReflectionHelpers.getField(prefs, "mLock")) {
            app.startService(createLoadIntent(app, FILE));
            app.startService(job("CANCEL"));
            // The worker stays blocked on the held lock, so no status write can complete and the
            // status is still UNKNOWN.
            host.pump();
            assertEquals(UNKNOWN, readStatus(app));
        }
        // Once the lock is released, the first broadcast is the cancellation, with no
        // PLAYLIST_LOADED before it.
        final Intent error = next("ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(X + "STATUS"));
        assertEquals(FILE, error.getStringExtra(X + "FILENAME"));
        assertEquals(CANCELLED_LOADING, readStatus(app));
        // The cancelled load's playlist never becomes current.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void readStatusAndHelpersReadStoredStatus() {
        assertEquals(UNKNOWN, readStatus(app));
        final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // status, isLoading, isSaving, isExpanding
        final Object[][] cases = {
                {LOADING, true, false, false}, {SAVING, false, true, false},
                {EXPANDING, true, true, true}, {FRESH, false, false, false}};
        for (Object[] c : cases) {
            // The status is stored as the enum's name, and commit writes it at once so readStatus
            // sees it straight away.
            prefs.edit().putString("STATUS", ((PlaylistStatus) c[0]).name()).commit();
            assertEquals(c[0], readStatus(app));
            assertEquals(c[0] + " loading", c[1], isLoading(app));
            assertEquals(c[0] + " saving", c[2], isSaving(app));
            assertEquals(c[0] + " expanding", c[3], isExpanding(app));
        }
    }

    /** A playlist built by the app's expander, its URLs from the base URL. */
    private static Playlist playlist() {
        // Builds a two-track playlist with ID "P1"; the null arguments leave out descriptions and
        // track types.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("P1", "");
        expander.baseUrl = "http://localhost/podcast/";
        return expander.withTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, null, null).create();
    }

    /** Seeds the current playlist as the start screen does before it expands; returns the base URL. */
    private String seed() {
        // Built from an empty loader and then filled in by hand before it is made current.
        final Playlist seed = new Playlist(new Playlist.PlaylistLoader(), app);
        seed.playlistId = "Podcast23784";
        seed.activityName = Podcast23784_Episode.class.getName();
        seed.activitySuffix = "Podcast23784_Episode";
        seed.baseUrl = app.getString(R.string.Podcast23784_base_url);
        setCurrentPlaylist(seed);
        return seed.baseUrl;
    }

    /**
     * The expand job takes the four resource array IDs that the start screen passes.
     */
    private Intent expand() {
        return job("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Podcast23784_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Podcast23784_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast23784_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast23784_track_types);
    }

    private Intent job(String action) {
        // An explicit intent aimed at the manager class, with no data URI.
        return new Intent(A + "action." + action, null, app, Podcast23784_PlaylistManager.class);
    }

    /** Starts the job as the app does and returns its first broadcast, which must be the one named. */
    private Intent run(Intent job, String broadcast) {
        app.startService(job);
        return next(broadcast);
    }

    private Intent next(String broadcast) {
        // Waits until the receiver has caught at least one broadcast.
        host.await(() -> !received.isEmpty());
        final Intent intent = received.remove(0);
        // An unexpected broadcast, including one left over from an earlier job, fails here.
        assertEquals(A + "broadcast." + broadcast, intent.getAction());
        return intent;
    }
}
