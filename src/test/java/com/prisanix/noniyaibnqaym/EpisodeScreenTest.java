/*
 * Runs the podcast list and episode screen activities with the real audio and cache services bound
 * through an AppHost that serves three 102400-byte episodes. A test opens an episode by clicking
 * its list item and building the episode activity from the intent that the click started. Helpers
 * then tap views, select menu items, move the seek bar and advance time with host.pump or
 * host.play. Assertions read the status line, which of play and pause is visible, the toolbar menu
 * and the services' states. controller and screen always hold the most recently opened episode
 * screen, and open pauses and stops the previous one before opening the next.
 */
package com.prisanix.noniyaibnqaym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The episode screen as a user runs it: opened from the podcast's list, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    private AppHost host;
    private String baseUrl;
    /**
     * null until startApp runs; open starts the app only on its first call.
     */
    private Podcast23784 podcast;
    private ActivityController<Podcast23784_Episode> controller;
    private Podcast23784_Episode screen;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // Files must be added before serve is called, so setUp registers all three zero-filled
        // episodes first.
        for (int i = 1; i <= 3; i++) host.files.put("episode" + i + ".mp3", new byte[102400]);
        baseUrl = host.serve();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ListView startApp() {
        podcast = Robolectric.buildActivity(Podcast23784.class).setup().get();
        final ListView list = (ListView) podcast.findViewById(android.R.id.list);
        // Waits until the list shows all three episodes before any tap is made.
        host.await(() -> list.getCount() == 3);
        return list;
    }

    /** Taps episode n in the list (starting the app first) and opens the screen that the tap starts. */
    private Podcast23784_Episode open(int n) {
        final ListView list = podcast == null ? startApp() : (ListView) podcast.findViewById(android.R.id.list);
        // Pauses and stops the previous screen, as the list's new screen would do when it covers
        // it.
        if (controller != null) controller.pause().stop();
        // The item view comes from the adapter at position n, and the id passed equals n.
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        // Builds the episode activity from the intent that the click started, taking that intent
        // off the started queue.
        controller = Robolectric.buildActivity(Podcast23784_Episode.class, shadowOf(podcast).getNextStartedActivity()).setup();
        screen = controller.get();
        host.pump();
        return screen;
    }

    /**
     * n is zero-based, so url(0) ends in episode1.mp3 and url(2) in episode3.mp3.
     */
    private String url(int n) {
        return baseUrl + "episode" + (n + 1) + ".mp3";
    }

    private TextView text(int id) {
        return (TextView) screen.findViewById(id);
    }

    private String status() {
        return text(R.id.status_text).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        // Fetched again on every call, so it tracks the service bound to the current host.
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void menu(int id) {
        // The screen must report that it handled the item.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(id)));
        host.pump();
    }

    /** The options menu as the toolbar shows it now. */
    private Menu optionsMenu() {
        // Invalidating makes the screen recompute which items are visible before the menu is read.
        screen.supportInvalidateOptionsMenu();
        host.pump();
        return screen.toolbar.getMenu();
    }

    private boolean visible(int id) {
        return optionsMenu().findItem(id).isVisible();
    }

    /** Taps play and lets the player prepare the track. */
    private void tapPlay() {
        screen.findViewById(R.id.play).performClick();
        // 200 ms of simulated time lets the media player finish preparing.
        host.play(Duration.ofMillis(200));
    }

    private void drag(int position) {
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a finger drag would, because setting progress
        // directly would not reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        host.pump();
    }

    /** Waits for the player to take track n up, lets it prepare and checks it plays the cached file. */
    private void startsPlayingFromTheCache(int n) {
        // The player must first reach track n in the Preparing state before time is advanced.
        host.await(() -> player().trackIndex == n && player().getState() == AudioService.PlaybackState.Preparing);
        host.play(Duration.ofMillis(200));
        assertTrue(player().isPlaying() && player().isLocal());
        assertTrue(shown(R.id.pause));
    }

    private void download(int n) {
        menu(R.id.download);
        // The status text and the cache's availability are updated separately, so both are
        // awaited.
        host.await(() -> "Downloaded".equals(status()) && cache().isAvailable(url(n)));
    }

    @Test
    public void theListIsExpandedAndSavedThenLoadedFromTheSavedFile() throws IOException {
        final ListView list = startApp();
        assertEquals("Episode 1: Welcome", list.getItemAtPosition(0));
        assertEquals("Episode 3: Listener questions", list.getItemAtPosition(2));
        // Starting the app writes the expanded playlist to this file.
        final File saved = host.app.getFileStreamPath("Podcast23784_playlist.dat");
        assertTrue(saved.exists());
        // a second start shows what the saved file holds
        final String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The saved JSON is edited so a title that only the file holds can be recognised.
        Files.write(saved.toPath(), json.replace("Episode 2: Interviews", "Saved title").getBytes(StandardCharsets.UTF_8));
        // Clearing the in-memory playlist forces the next start to read the saved file.
        Podcast23784_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("Saved title", startApp().getItemAtPosition(1));
    }

    @Test
    public void openingAnEpisodeShowsItsDetails() {
        open(0);
        assertEquals("Episode 1: Welcome", text(R.id.title_text).getText().toString());
        assertEquals("1 of 3", text(R.id.track_text).getText().toString());
        assertEquals("An introduction to the show.", text(R.id.description_text).getText().toString());
        // Episode 1 has no artist, so its heading, line and text are all hidden.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.artist_text}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        open(2);
        assertEquals("3 of 3", text(R.id.track_text).getText().toString());
        // Episode 3 shows the placeholder text for its missing description.
        assertEquals("No description", text(R.id.description_text).getText().toString());
    }

    @Test
    public void playPauseResumeSeekRewindAndStop() {
        open(0);
        screen.findViewById(R.id.play).performClick();
        host.pump();
        // Before the player has prepared, the status shows "Buffering…".
        assertEquals("Buffering…", status());
        host.play(Duration.ofMillis(200));
        // Nothing is cached, so the player streams from the URL.
        assertTrue(player().isPlaying() && player().isStreaming());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Streaming", status());

        screen.findViewById(R.id.pause).performClick();
        host.pump();
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("Paused", status());
        // the time blinks while paused
        host.play(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        tapPlay();
        assertTrue(player().isPlaying());
        assertEquals("Streaming", status());
        assertTrue(shown(R.id.time_current) && shown(R.id.pause));

        // Positions are in milliseconds: 30000 shows as "0:30".
        drag(30000);
        assertEquals(30000, player().getPosition());
        assertEquals("0:30", text(R.id.time_current).getText().toString());
        // Rewind moves both the player and the seek bar back to 0.
        menu(R.id.rewind);
        assertEquals(0, player().getPosition());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stopping clears the status line.
        assertEquals("", status());
    }

    @Test
    public void theScreenFollowsThePlayerToTheNextTrack() {
        open(0);
        tapPlay();
        // One episode length plus 500 ms takes playback past the end of track 0.
        host.play(Duration.ofMillis(AppHost.EPISODE_MS + 500));
        assertEquals(1, player().trackIndex);
        assertTrue(player().isPlaying());
        assertEquals("Episode 2: Interviews", text(R.id.title_text).getText().toString());
        assertEquals("2 of 3", text(R.id.track_text).getText().toString());
        assertTrue(shown(R.id.pause));
        // recreated (e.g. rotated), the screen keeps the track it shows rather than its intent's
        screen = controller.recreate().get();
        host.pump();
        assertEquals("2 of 3", text(R.id.track_text).getText().toString());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void aPlayerErrorReachesTheStatusLine() {
        open(0);
        tapPlay();
        // Fires an error on the first media player the host created, which is the one playing
        // episode 1.
        shadowOf(host.players.get(0)).invokeErrorListener(1, 0);
        host.pump();
        assertEquals("Error", status());
        assertFalse(player().isPlaying());

        // Preparing episode 2's URL will now throw, so the tap ends with the Error status and a
        // stopped player rather than playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException("unreadable"));
        open(1);
        tapPlay();
        assertEquals("Error", status());
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void aSeekIsRememberedWhenTheUserComesBack() {
        open(1);
        tapPlay();
        drag(20000);
        menu(R.id.stop);
        // Stop resets the seek bar on screen, but the dragged position is kept elsewhere.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        // the same screen shown again, then a new one opened from the list
        controller.pause().stop();
        controller.restart().resume();
        host.pump();
        // Restarting the same screen restores the remembered 20000 ms.
        assertEquals(20000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        open(1);
        // A screen newly opened from the list shows the same remembered position.
        assertEquals(20000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:20", text(R.id.time_current).getText().toString());
    }

    @Test
    public void downloadShowsProgressThenDownloadedAndDelete() {
        final CountDownLatch gate = new CountDownLatch(1);
        // episode1's download is held open, so the progress bar can be observed before it
        // completes.
        host.gates.put("episode1.mp3", gate);
        open(0);
        final List<String> texts = new ArrayList<>();
        // Records every status text, so the short-lived "Downloading … of …" message is caught
        // even after it is replaced.
        text(R.id.status_text).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        assertTrue(visible(R.id.download) && !visible(R.id.delete));
        menu(R.id.download);
        final ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
        host.await(() -> bar.getVisibility() == View.VISIBLE);
        // The bar shows percent, with a maximum of 100.
        assertEquals(100, bar.getMax());
        // The list of texts is the failure message, so a failing run shows what was displayed.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("Downloading .+ of .+")));
        gate.countDown();
        host.await(() -> "Downloaded".equals(status()));
        // The progress bar is hidden again once the download ends.
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(new File(cache().getFilePath(url(0))).exists());
        // After the download, Delete replaces Download in the menu.
        assertTrue(visible(R.id.delete) && !visible(R.id.download));
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndOffersTheDownloadAgain() {
        // With the file removed, the server fails the download and the screen must show an error.
        host.files.remove("episode3.mp3");
        open(2);
        menu(R.id.download);
        // The status only starts with "Error"; the rest of the message is not checked.
        host.await(() -> status().startsWith("Error"));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
        assertTrue(visible(R.id.download) && !visible(R.id.delete));
    }

    @Test
    public void downloadAndPlayStartsPlaybackWhenTheDownloadEnds() {
        // Committed before the screen opens, so the play button follows download mode from the
        // start.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(0);
        // The context item must report that it was handled; the cached track then starts on its
        // own.
        assertTrue(screen.onContextItemSelected(new RoboMenuItem(11)));
        startsPlayingFromTheCache(0);

        open(1);
        screen.findViewById(R.id.play).performClick();
        // With download mode on, the play tap queues a download at once instead of streaming.
        assertEquals(CacheItem.State.QUEUED, cache().getState(url(1)));
        startsPlayingFromTheCache(1);
    }

    @Test
    public void downloadAndPlayStartsPlaybackAfterTheScreenIsLeft() {
        final CountDownLatch gate = new CountDownLatch(1);
        host.gates.put("episode2.mp3", gate);
        open(1);
        // The screen is destroyed while the download runs, so the playback that follows cannot
        // depend on the screen.
        screen.onContextItemSelected(new RoboMenuItem(11));
        host.await(() -> cache().getState(url(1)) == CacheItem.State.DOWNLOADING);
        controller.pause().stop().destroy();
        gate.countDown();
        // The player still takes track 1 up once the gate opens and the download completes.
        host.await(() -> player().trackIndex == 1);
        host.play(Duration.ofMillis(200));
        assertTrue(player().isPlaying() && player().isLocal());
    }

    @Test
    public void aDownloadedEpisodePlaysFromTheCache() {
        // another episode plays while this one downloads: its position is not this one's
        open(0);
        tapPlay();
        // The 30000 ms seek belongs to episode 1, which keeps playing while episode 3 downloads.
        drag(30000);
        open(2);
        download(2);
        // The cache keeps episode 3 at position 0, unaffected by the other track's seek.
        assertEquals(0, cache().getIndex(url(2)));
        tapPlay();
        assertTrue(player().isPlaying() && player().isLocal());
        // Playing from the cache shows "Playing" rather than "Streaming".
        assertEquals("Playing", status());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void cancellingARunningDownload() {
        final CountDownLatch gate = new CountDownLatch(1);
        host.gates.put("episode2.mp3", gate);
        open(1);
        menu(R.id.download);
        host.await(() -> cache().getState(url(1)) == CacheItem.State.DOWNLOADING);
        // While the download runs, Cancel replaces Download in the menu.
        assertTrue(visible(R.id.cancel_download) && !visible(R.id.download));
        menu(R.id.cancel_download);
        // The gate is released only after the cancel, so the download stops with part of its body
        // unread.
        gate.countDown();
        host.await(() -> "Cancelled".equals(status()));
        assertFalse(cache().isAvailable(url(1)));
        assertFalse(new File(cache().getFilePath(url(1))).exists());
        // After the cancel, Download is offered again and Cancel is hidden.
        assertTrue(visible(R.id.download) && !visible(R.id.cancel_download));
    }

    @Test
    public void deletingADownloadedFile() {
        open(0);
        download(0);
        final File file = new File(cache().getFilePath(url(0)));
        assertTrue(file.exists());
        menu(R.id.delete);
        // The status line briefly shows "Deleted" once the delete completes.
        host.await(() -> "Deleted".equals(status()));
        assertFalse(file.exists());
        assertTrue(visible(R.id.download) && !visible(R.id.delete));
        // the actual status comes back after a while
        host.play(Duration.ofSeconds(5));
        assertEquals("", status());
    }

    @Test
    public void goToTheTrackThatPlays() {
        open(0);
        tapPlay();
        open(2);
        // Shown because episode 1 is playing while episode 3 is displayed.
        assertTrue(visible(R.id.goto_current_track));
        menu(R.id.goto_current_track);
        assertEquals("Episode 1: Welcome", text(R.id.title_text).getText().toString());
        assertEquals("1 of 3", text(R.id.track_text).getText().toString());
        // Once the screen shows the playing track, the item is hidden again.
        assertFalse(visible(R.id.goto_current_track));
    }

    @Test
    public void shareSendsTheListeningToText() {
        open(1);
        assertTrue(visible(R.id.share));
        menu(R.id.share);
        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to", then the title, then the episode's URL.
        assertEquals("Listening to Episode 2: Interviews " + url(1), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theChosenPlayModeIsShownAndUsedOnTheNextStart() {
        open(0);
        menu(R.id.preferences);
        final PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        final ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With no value chosen yet, the summary shows the Stream mode.
        assertEquals("Stream", mode.getSummary().toString());
        // Asks the change listener first and stores the value only if it agrees, as a user's
        // choice would.
        if (mode.callChangeListener("DOWNLOAD")) mode.setValue("DOWNLOAD");
        assertEquals("Download, then play", mode.getSummary().toString());

        // A fresh episode screen reads the new mode.
        open(0);
        screen.findViewById(R.id.play).performClick();
        // download mode: the play button queues a download instead of streaming
        assertEquals(CacheItem.State.QUEUED, cache().getState(url(0)));
        host.await(() -> cache().isAvailable(url(0)));
        // The player never streams, because the play tap started a download instead.
        assertFalse(player().isStreaming());
    }
}
