/*
 * Tests the audio cache service end to end, driving it either through its public methods or
 * through startService intents and then waiting on the local broadcasts it sends and the states it
 * reports. setUp binds the service through an AppHost, registers a receiver that records every
 * cache, downloader, saver and loader broadcast into got, and clears that record after the
 * first-run load so each test sees only its own broadcasts. The find, last and statuses helpers
 * pick broadcasts out of that record by action and by the file name or URI they carry. newProcess
 * replaces the whole host, so tests can check what the cache writes to disk and reads back once
 * the service's in-memory state is gone.
 */
package com.prisanix.noniyaibnqaym;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The audio cache's jobs, started through AudioCacheService as the episode screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The shared cache file that setUp loads and that later tests expect the service to save and
     * read back.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String PODCAST_CACHE = "Podcast23784_cache.dat";
    /**
     * Action prefixes: a full action is a prefix plus a suffix such as "SAVED", so AC + "SAVED"
     * and SAVER + "SAVED" are different broadcasts.
     */
    private static final String AC = "com.prisanix.noniyaibnqaym.AudioCache.broadcast.";
    private static final String FD = "com.prisanix.noniyaibnqaym.FileDownloader.broadcast.";
    private static final String SAVER = "com.prisanix.noniyaibnqaym.AudioCacheSaver.broadcast.";
    private static final String LOADER = "com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.";
    /**
     * Prefix of the extra names that carry the downloader's byte counts.
     */
    private static final String EXTRA = "com.prisanix.noniyaibnqaym.extra.";

    /**
     * Every broadcast received since the last clear, in arrival order; listen clears it, so after
     * newProcess only the new process's broadcasts are searched.
     */
    private final List<Intent> got = new ArrayList<>();
    private AppHost host;
    /**
     * Root URL that host.serve() returns; a served file's URL is base plus its name.
     */
    private String base;
    private AudioCacheService svc;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        base = host.serve();
        listen();
        svc = host.service(AudioCacheService.class);
        // the episode screen loads the shared cache file once bound; on a first run it is missing
        svc.load(CACHE);
        // A missing file is reported as FILE_NOT_FOUND, and the broadcast carries CACHE as its
        // file name.
        host.await(() -> find(LOADER + "FILE_NOT_FOUND", CACHE) != null);
        // Drops the load broadcast so that no test matches it by accident.
        got.clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void downloadReportsProgressAndKeepsTheFileInTheCacheFolder() {
        final String url = download("episode1.mp3");

        // The status broadcasts for this URL must arrive in exactly this order, with no repeats.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        final Intent progress = last(FD + "PROGRESS");
        // 100000 is the body size that put serves, so the last progress report covers the whole
        // file.
        assertEquals(100000, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(100000, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        final File file = new File(svc.getFilePath(url));
        assertEquals(host.app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), file.getParentFile());
        assertArrayEquals(host.files.get("episode1.mp3"), read(file));
        assertTrue(svc.isAvailable(url));
        // Once the last download ends, the service must leave the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());

        // asked again, the cached file is used (a new download would be QUEUED)
        assertTrue(svc.download(url, false));
        assertEquals(CacheItem.State.READY, svc.getState(url));
        // Pumping delivers the ALREADY_IN_CACHE broadcast into got before it is searched.
        host.pump();
        assertTrue(find(AC + "ALREADY_IN_CACHE", url) != null);
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() {
        host.files.put("page.html", "<html></html>".getBytes());
        // Each pair is a URL and a text that the error message must contain: an HTML page refused
        // for its content type, and an unserved name that the server answers with 404.
        final String[][] cases = {{base + "page.html", "text/html"}, {base + "missing.mp3", "404"}};
        for (final String[] c : cases) {
            start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, c[0]);
            host.await(() -> svc.getState(c[0]) == CacheItem.State.ERROR);

            assertTrue(find(FD + "ERROR", c[0]).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(c[1]));
            assertFalse(svc.isAvailable(c[0]));
            // Neither the final file nor its ".part" temporary may remain after a failed download.
            assertFalse(new File(svc.getFilePath(c[0])).exists());
            assertFalse(new File(svc.getFilePath(c[0]) + ".part").exists());
            assertTrue(shadowOf(svc).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        // The latch is registered as episode2's gate and held until countDown, so the download is
        // still running when it is cancelled.
        final CountDownLatch gate = new CountDownLatch(1);
        final String url = put("episode2.mp3");
        host.gates.put("episode2.mp3", gate);
        assertTrue(svc.download(url, false));
        // the first PROGRESS comes once the body is being read; the server holds its second half
        host.await(() -> find(FD + "PROGRESS", url) != null);
        assertEquals(CacheItem.State.DOWNLOADING, svc.getState(url));

        // The cancel is issued and pumped before the gate opens, so the service sees it in the
        // middle of reading the body.
        svc.cancelDownload(url);
        host.pump();
        gate.countDown();
        host.await(() -> svc.getState(url) == CacheItem.State.CANCELLED);

        // The CANCELLED broadcast names the target path, which lets the test check for leftovers
        // without asking the service.
        final String path = find(FD + "CANCELLED", url).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(svc.isAvailable(url));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndAMissingFileIsMarkedReady() {
        final String url = download("episode1.mp3");
        final File file = new File(svc.getFilePath(url));
        start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
        // A delete sends the entry back to READY rather than removing it.
        host.await(() -> svc.getState(url) == CacheItem.State.READY);
        assertFalse(file.exists());
        assertFalse(svc.isAvailable(url));

        final String gone = download("episode2.mp3");
        // The file is removed behind the service's back; delete must still succeed and reset the
        // state without the file being there.
        assertTrue(new File(svc.getFilePath(gone)).delete());
        assertTrue(svc.delete(gone));
        assertEquals(CacheItem.State.READY, svc.getState(gone));
        assertFalse(svc.isAvailable(gone));
    }

    @Test
    public void preloadMergesThePodcastCacheIntoTheCurrentOneAndDeletesItsFile() {
        final String url = base + "episode1.mp3";
        // Position 1234 and STOPPED are stored in memory only; the SAVE_CACHE intent below writes
        // them under the podcast's file name.
        svc.setPositionAndState(url, 1234, CacheItem.State.STOPPED);
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, PODCAST_CACHE);
        host.await(() -> find(AC + "SAVED", PODCAST_CACHE) != null);
        newProcess();

        // The shared cache is selected first, so preload merges the podcast entries into it.
        svc.load(CACHE);
        svc.preload(PODCAST_CACHE);
        host.await(() -> find(AC + "LOADED", PODCAST_CACHE) != null);

        assertEquals(1234, svc.getIndex(url));
        assertEquals(CacheItem.State.STOPPED, svc.getState(url));
        // The merged file is deleted after LOADED, so this waits instead of checking once.
        host.await(() -> !host.app.getFileStreamPath(PODCAST_CACHE).exists());
        // marked not found, it is not loaded again
        svc.preload(PODCAST_CACHE);
        // No service start is queued, because the file is remembered as not found.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterAnotherCacheFileWasSelectedIsRecordedInTheOldFile() {
        final CountDownLatch gate = new CountDownLatch(1);
        final String url = put("episode2.mp3");
        host.gates.put("episode2.mp3", gate);
        assertTrue(svc.download(url, false));
        host.await(() -> find(FD + "PROGRESS", url) != null);

        // selecting another file saves the old one, which the updater then writes as well
        svc.load("Podcast2_cache.dat");
        gate.countDown();
        // Both the DOWNLOADED broadcast and the saver's write of the old file must arrive before
        // the process ends.
        host.await(() -> find(AC + "DOWNLOADED", url) != null && find(SAVER + "SAVED", CACHE) != null);
        // The finished download is not an entry of the newly selected cache.
        assertFalse(svc.isInCache(url));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // The expected bytes are kept before newProcess replaces the host that served them.
        final byte[] body = host.files.get("episode2.mp3");
        newProcess();

        // Reloading the old file shows that the late download was recorded there, with its file on
        // disk.
        svc.load(CACHE);
        host.await(() -> svc.isAvailable(url));
        assertEquals(CacheItem.State.DOWNLOADED, svc.getState(url));
        assertArrayEquals(body, read(new File(svc.getFilePath(url))));
    }

    @Test
    public void savedCacheIsReadBackAfterTheServiceIsDestroyedAndCreatedAgain() {
        final String url = base + "episode1.mp3";
        // the episode screen remembers the position, then downloads; the cache is saved once no
        // download is left
        svc.setPosition(url, 4321);
        download("episode1.mp3");
        // The shared cache is saved once the download finishes, because no download is left
        // running.
        host.await(() -> find(AC + "SAVED", CACHE) != null);
        newProcess();

        svc.load(CACHE);
        host.await(() -> svc.isAvailable(url));
        assertEquals(4321, svc.getIndex(url));
        assertEquals(CacheItem.State.DOWNLOADED, svc.getState(url));
        assertTrue(new File(svc.getFilePath(url)).exists());

        // a change not yet saved is saved when the service is destroyed
        svc.setPositionAndState(url, 9000, CacheItem.State.PAUSED);
        // The host is stopped only after the saver reports that it wrote CACHE, so the save that
        // destruction triggers can complete.
        newProcess(() -> find(SAVER + "SAVED", CACHE) != null);

        // LOAD_CACHE selects the file that it reads
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, CACHE);
        host.await(() -> find(AC + "LOADED", CACHE) != null);
        assertEquals(9000, svc.getIndex(url));
        assertEquals(CacheItem.State.DOWNLOADED, svc.getState(url));
    }

    // ---------------------------------------------------------------- helpers

    /** Serves 100000 bytes under name and gives its URL. */
    private String put(String name) {
        // 100000 random bytes seeded from name.hashCode(), so the same name always yields the same
        // body.
        final byte[] body = new byte[100000];
        new Random(name.hashCode()).nextBytes(body);
        host.files.put(name, body);
        return base + name;
    }

    /** Downloads name as the episode screen's menu does and waits until it is DOWNLOADED. */
    private String download(String name) {
        final String url = put(name);
        // download returns true when the service accepts the request.
        assertTrue(svc.download(url, false));
        host.await(() -> svc.getState(url) == CacheItem.State.DOWNLOADED);
        return url;
    }

    private void start(String action, String extra, String value) {
        // An explicit intent with the action, no data URI and a single string extra; pumping lets
        // the service handle it before start returns.
        host.app.startService(new Intent(action, null, host.app, AudioCacheService.class).putExtra(extra, value));
        host.pump();
    }

    private void newProcess() {
        newProcess(() -> true);
    }

    /**
     * Destroys the service, waits for what that leaves running, then ends the app's process and
     * binds the service again in a new one.
     */
    private void newProcess(BooleanSupplier afterDestroy) {
        host.destroy(AudioCacheService.class);
        // Waits on what destruction leaves running before the host stops; the no-argument form
        // does not wait.
        host.await(afterDestroy);
        host.stop();
        host = new AppHost();
        // The receiver must be registered again because the new host has a new application
        // context.
        listen();
        svc = host.service(AudioCacheService.class);
    }

    private void listen() {
        got.clear();
        final IntentFilter filter = new IntentFilter();
        // Only these actions are recorded; anything else the service sends never reaches got.
        for (String action : new String[] {AC + "STATUS_CHANGE", AC + "SAVED", AC + "LOADED", AC + "DOWNLOADED",
                AC + "ALREADY_IN_CACHE", FD + "PROGRESS", FD + "CANCELLED", FD + "ERROR", SAVER + "SAVED",
                LOADER + "LOADED", LOADER + "FILE_NOT_FOUND"}) {
            filter.addAction(action);
        }
        // Adds CATEGORY_DEFAULT to the filter alongside the actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /** The first broadcast of action that names value as its file name or URI. */
    private Intent find(String action, String value) {
        for (Intent i : got) {
            // A broadcast matches on EXTRA_FILENAME or on EXTRA_FROM_URI, so one helper serves
            // both file events and URL events; for example, find(LOADER + "FILE_NOT_FOUND", CACHE)
            // matches on the file name extra.
            if (i.getAction().equals(action) && (value.equals(i.getStringExtra(AudioCacheService.EXTRA_FILENAME))
                    || value.equals(i.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))) {
                return i;
            }
        }
        // null means no such broadcast yet, which await conditions test for.
        return null;
    }

    private Intent last(String action) {
        Intent last = null;
        // Keeps overwriting, so the latest broadcast of the action wins regardless of its file.
        for (Intent i : got) if (i.getAction().equals(action)) last = i;
        return last;
    }

    private List<String> statuses(String url) {
        final List<String> list = new ArrayList<>();
        for (Intent i : got) {
            // Status broadcasts name their URL in EXTRA_FILE, not in the extras that find checks.
            if (i.getAction().equals(AC + "STATUS_CHANGE") && url.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                list.add(i.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return list;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // An unreadable file fails the test as an assertion, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
