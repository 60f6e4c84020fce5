/*
 * Displays one episode from the podcast playlist and lets the user stream it, play it from the
 * audio cache or download it first. In onStart the activity binds to the audio player service and
 * the audio cache service, and it registers three local broadcast receivers; onStop undoes all of
 * it. The playlist, trackIndex and the two service references are shared state, and each service
 * reference is null while unbound, so every helper checks it before use. showTrack fills the
 * episode views from playlist.getItem(trackIndex). The receivers, the service connections and the
 * menu callbacks then keep the play and pause buttons, seek bar, status text, download progress
 * and menu entries in step with what the services report.
 */
package com.prisanix.noniyaibnqaym;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Shows the details of one podcast episode, with controls to play it in the built-in audio player
 * and to download it into the audio cache.
 */
public class Podcast23784_Episode extends AndromoActivity {
    // enables the download entries of the options and context menus
    private static boolean downloadsEnabled = true;
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast23784_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Uses the same activity_000_classes array that onCreate searches to find parentIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Static, so every instance of this activity shares one navigation helper; isParentReachable
     * asks it about the "material" style.
     */
    private static AndromoActivity.ParentNavigation navigationHelper = new AndromoActivity.ParentNavigation();
    // position of the podcast activity in the activity class list
    int parentIndex = -1;
    // track index currently being viewed, but not necessarily playing
    private int trackIndex = -1;
    // background color of the toolbar swatch
    private int toolbarColor;
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return true; }
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this,"material");
    }
    /**
     * When true, onCreateOptionsMenu keeps the share item and shows it as an action icon; when
     * false the item is removed from the menu.
     */
    private boolean shareEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * STREAM is only the value before the first onStart, which replaces it with the preference
     * from PodcastPreferences; the play button and the context-menu play entry pass the current
     * value to startPlayback.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    // audio service, player receivers...
    private boolean audioBindRequested;
    /**
     * The requested flags are set as soon as bindService is called, so a second onStart does not
     * bind again while the connection is pending; the bound flags are set only in the connection
     * callbacks. onStop clears both flags of a pair, but only when that pair's service is bound.
     */
    private boolean audioServiceBound;
    private boolean audioCacheBindRequested;
    private boolean audioCacheBound;
    /**
     * Stays null until onServiceConnected delivers a live reference, and is set back to null on
     * disconnect and in onStop.
     */
    private AudioService audioService; // main audio player
    /**
     * Comes from Podcast23784_PlaylistManager, or from the audio service when the service already
     * plays this activity's list; trackIndex is always read as an index into this object.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * A Handler created with no arguments uses the looper of the thread that constructs the
     * activity, so runnables posted here, such as the delayed status restore after a deletion, run
     * on that thread.
     */
    private final Handler handler = new Handler();
    // color of the player icons and texts
    private int iconColor = 0xDFFFFFFF;
    /**
     * The view fields are looked up lazily by whichever method first needs them; onStop clears
     * statusText and seekBar so they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * updatePlayPauseButtons gives this container the pause listener while playing and the play
     * listener otherwise, so tapping anywhere on it does what the visible button would do.
     */
    private View buttonsView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    // blinking of the current time while paused
    private boolean blinkVisible;
    /**
     * Each run flips blinkVisible, so successive runs alternately show and hide the current time.
     * While currentTimeText has not been looked up yet, a run does nothing and the flag is not
     * flipped.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The listeners are kept as fields so updatePlayPauseButtons can hand these same instances to
     * the buttons container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    // cached track item menu items
    private MenuItem gotoTrackItem;
    /**
     * These stay null until onCreateOptionsMenu runs; updateMenuItems and updateGotoItem skip any
     * item that is still null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // At this point playlist is still null, so the restore and intent branches below do
        // nothing on a fresh instance; onStart loads the playlist and shows the track.
        super.onCreate(savedInstanceState);
        // save reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast23784_activity_title);
        // initialize and inflate the viewstub containing the playback controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps its own id instead of taking the stub's id. If
            // inflation yields null, the stub is hidden so no empty space is left.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // These lookups must follow the stub inflation; before it, any view that comes from the
        // controls layout is not yet in the hierarchy and findViewById returns null.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);
        // determine the podcast activity's position in the activity class list
        if (parentIndex == -1) {
            String packageName = getPackageName() + ".";
            int[] arrayIds = { R.array.activity_000_classes
            };
            int i = 0, lastArray = 0;
            String name = "com.prisanix.noniyaibnqaym.Podcast23784";
            // search through each ids from array, lookup position
            for(i = 0; i <= lastArray; i++) {
                int arrayId = arrayIds[i];
                String[] levelClasses = getResources().getStringArray(arrayId);
                for(int n = 0, count = levelClasses.length; n < count; n++) {
                    if(name.equals(packageName + levelClasses[n])) {
                        parentIndex = n;
                        break;
                    }
                }
            }
        }
        // The "Track" key is the one written by onSaveInstanceState; the track is shown here only
        // if a playlist already exists.
        if (savedInstanceState != null) {
            // restore the viewed track
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // check intent for the track index to view
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23784_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        // load ad into the contentAdLayout layout
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, contentAdLayout);
        // While this activity is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 takes the icon color from the toolbar theme; onToolbarSwatchReady calls this
        // again later with the swatch's text color.
        applyColorTheme(-1);
    }
    /**
     * Returns null when the layout has no seekbar; callers check the result and then use the field
     * directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar); return seekBar;
    }
    /**
     * Prefers the cache's own state over the caller's default. For example, with default PLAYING
     * and a cache state of DOWNLOADED, the result is DOWNLOADED. With the cache unbound, or the
     * file unknown to it (NONE), the result stays PLAYING.
     */
    private CacheItem.State resolveCacheState(String fileUrl, CacheItem.State defaultState) {
        // check the audio cache for item's actual state
        CacheItem.State itemState = this.audioCacheService != null ? this.audioCacheService.getState(fileUrl) : CacheItem.State.NONE;
        if (itemState != CacheItem.State.NONE) defaultState = itemState;
        return defaultState;
    }
    // applies the given color to the player icons and texts; -1 takes it from the toolbar theme
    private void applyColorTheme(int swatchText) {

        // If the toolbar_theme attribute resolves to 0, iconColor keeps its previous value, which
        // at first is the field's initial value. Any other argument becomes the new iconColor
        // directly.
        if(swatchText == -1) {
            int toolbarTheme = ThemeResolver.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                swatchText = ThemeResolver.getTextColor(ThemeResolver.resolveStyle(this, toolbarTheme));
                iconColor = swatchText;
            }
        } else iconColor = swatchText;

        // The views are looked up afresh rather than read from the lazy fields, so the colors
        // apply even before those fields are filled.
        ImageView play = findViewById(R.id.play);
        if (play != null) play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(iconColor);
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(iconColor);
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(iconColor);
        TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) trackTextView.setTextColor(iconColor);
        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) dateTextView.setTextColor(iconColor);
    }
    /**
     * The service is started as well as bound, so it can keep running after this activity unbinds
     * in onStop. If it is already bound, onServiceConnected will not fire again, so the seek bar
     * is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        // start main audio player, bind if not already bound...
        startService(intent);
        if(!this.audioServiceBound) {
            this.audioBindRequested = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else updateSeekBar();
    }
    /**
     * Guards against duplicate ids when the same id has already been added to the menu; titleId is
     * a string resource.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, titleId);
    }

    /**
     * STOPPED and READY clear the status text, and every other state shows its own label. For
     * example, DOWNLOADED shows that state's label, while STOPPED leaves the line blank.
     */
    private void showCacheStatus(CacheItem.State itemState) {
        if (statusText == null) statusText = findViewById(R.id.status_text);
        if (statusText != null) statusText.setText((itemState == CacheItem.State.STOPPED || itemState == CacheItem.State.READY) ? "" : itemState.getLabel(this));
    }
    /**
     * Does nothing unless trackIndex points at an existing item. Live or special items play at
     * once. Remote downloadable items play from the cache if the file is there, stream when
     * playMode is STREAM, and are otherwise downloaded with a pending intent that starts playback
     * afterwards. Other items start nothing from here.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist != null && playlist.hasItem(trackIndex)) {
            // The playlist and player type 2 are handed to the bound service before the PLAY
            // intent is sent; AudioServiceReceiver only reacts to state changes carrying player
            // type 2.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Each PLAY intent carries the track index, player type 2 and the seek bar's
                // position, so playback resumes where the seek bar stands.
                if (audioItem.isLive() || audioItem.isSpecial()) {
                    Intent i = new Intent("com.prisanix.noniyaibnqaym.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.prisanix.noniyaibnqaym.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.prisanix.noniyaibnqaym.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    i.putExtra("com.prisanix.noniyaibnqaym.extra.SEEK_TO", seekPosition);
                    // store seekbar position before playing, allowing resumption
                    if (this.audioCacheService != null) this.audioCacheService.setPosition(audioItem.fileUrl, seekPosition);
                    showCacheStatus(CacheItem.State.PLAYING);
                    startAudioService(i);
                } else if (!audioItem.isLocalFile() && audioItem.isDownloadable()) {
                    if (this.audioCacheService != null) {
                        // check if file is in the cache already
                        if (this.audioCacheService.isAvailable(audioItem.fileUrl)) {
                            Intent i = new Intent("com.prisanix.noniyaibnqaym.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            i.putExtra("com.prisanix.noniyaibnqaym.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.prisanix.noniyaibnqaym.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            i.putExtra("com.prisanix.noniyaibnqaym.extra.SEEK_TO", seekPosition);
                            // store seekbar position before playing, allowing resumption
                            this.audioCacheService.setPosition(audioItem.fileUrl, seekPosition);
                            CacheItem.State itemState;
                            // If the service is already streaming this very file, the status stays
                            // STREAMING even though the file is now cached; otherwise it shows
                            // PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUrl) && audioService.isStreaming()) {
                                itemState = CacheItem.State.STREAMING;
                            } else itemState = CacheItem.State.PLAYING;
                            showCacheStatus(itemState);
                            startAudioService(i);
                        } else if (playMode == PlayMode.STREAM) {
                            Intent i = new Intent("com.prisanix.noniyaibnqaym.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            i.putExtra("com.prisanix.noniyaibnqaym.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.prisanix.noniyaibnqaym.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            i.putExtra("com.prisanix.noniyaibnqaym.extra.SEEK_TO", seekPosition);
                            // store seekbar position before playing, allowing resumption
                            this.audioCacheService.setPosition(audioItem.fileUrl, seekPosition);
                            CacheItem.State itemState;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUrl) && audioService.isLocal()) {
                                itemState = CacheItem.State.PLAYING;
                            } else itemState = CacheItem.State.STREAMING;
                            showCacheStatus(itemState);
                            startAudioService(i);
                        } else {
                            // download the file, playback starts from the cache
                            if (canDownload(audioItem.fileUrl)) {
                                String fileUrl = audioItem.fileUrl;
                                if (fileUrl != null && fileUrl.length() > 0) {
                                    if (NetworkUtils.isStorageAvailable()) {
                                        // store seekbar position before playing, allowing resumption
                                        this.audioCacheService.setPosition(audioItem.fileUrl, getSeekPosition());
                                        // The pending intent, built for this playlist, track and
                                        // title with a fresh request code, is what starts playback
                                        // once the file is cached; a false result from
                                        // startDownload is reported with a toast.
                                        if (!this.audioCacheService.startDownload(fileUrl, false, true, Podcast23784.createDownloadPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.nextCode()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Reached when a remote downloadable item is played before the cache
                        // service has connected.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    /**
     * Exactly one of the play and pause buttons is visible at a time: pause while playing, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) playButton = findViewById(R.id.play);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        // switch to corresponding action (pause/play), set visibility based on playing or paused
        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
    /**
     * Returns false while the cache service is unbound. Any state other than QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING allows a download; for example, NONE, CANCELLED and ERROR do.
     */
    private boolean canDownload(String fileUrl) {
        if (this.audioCacheService == null) return false;
        CacheItem.State itemState = this.audioCacheService.getState(fileUrl);
        return itemState != CacheItem.State.QUEUED && itemState != CacheItem.State.DOWNLOADING && itemState != CacheItem.State.DOWNLOADED && itemState != CacheItem.State.PLAYING;
    }
    /**
     * Pauses only when the player is on this activity's track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
    /**
     * Reads playbackMode at click time, so a preference change takes effect after the next
     * onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playbackMode);
            Podcast23784_Episode.this.getActivityTitleForAnalytics();
        }
    }
    /**
     * Playlist ownership is settled here, because only now can the activity see what the service
     * is already playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; if its reference yields null, the connection is
            // not marked bound and nothing else happens.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            if (audioService == null) return;
            audioServiceBound = true;
            // update UI based on playing state, currently playing track
            updateSeekBar();
            // Hands over this playlist when the service has none or an empty one. If the service
            // holds the same list, its instance is taken over so both share one state. A different
            // list is replaced only when it is not preparing, playing or paused, so opening an
            // episode does not cut into other audio.
            if (playlist != null) {
                // hand this playlist to the service unless it is already playing another one
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.getSize() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    } else if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing
                            && audioServicePlaylist.state != AudioService.PlaybackState.Playing
                            && audioServicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Invalidates the menu so onPrepareOptionsMenu can decide on the
                // go-to-current-track item now that the service is known.
                supportInvalidateOptionsMenu();
                // Blinks only if the playlist's current index is the viewed track, the service is
                // paused, and the service's current item is the same item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    // if paused on this track, blink the current time
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // no playlist yet: take the service's playlist if it belongs to this activity
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.getSize() > 0 && audioService.getPlayerType() == 2) {
                    String activityName = Podcast23784_Episode.this.getClass().getName();
                    if (activityName.equals(audioServicePlaylist.activityName) || (activityName.contains(audioServicePlaylist.activitySuffix))) {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        // The framework calls this when the service's process is lost, not on unbindService, so
        // onStop clears the same fields itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            // Marked bound even when the reference yields null, so onStop still unbinds; all other
            // work is skipped in that case.
            audioCacheBound = true;
            if (audioCacheService != null) {
                // The order is load, then preload. A LOADED broadcast for either of these two file
                // names makes AudioCacheServiceReceiver refresh the menu items.
                audioCacheService.load("audio_cache.dat");
                audioCacheService.preload("Podcast23784_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // show current audio item file's cache status and file position (if file is in the cache)
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.fileUrl);
                        // if current track isn't playing, restore stored file position for current track.
                        boolean currentTrackPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!currentTrackPlaying) restoreSeekProgress(audioItem.fileUrl);
                    }
                    updateMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Does nothing if there is no playlist or no item at index, so an out-of-range index,
     * including -1, leaves trackIndex and every view as they were.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String dateText = "";
                // A parseable date becomes a relative span measured against now, at minute
                // resolution and with abbreviations; an unparseable date is shown as the raw
                // string.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = audioItem.date;
                    }
                }
                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) titleTextView.setText(title);
                TextView trackTextView = findViewById(R.id.track_text);
                // The track line is one-based. For example, trackIndex 2 in a 10-item playlist
                // passes 3 and 10 to the x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    String trackLine = getString(R.string.x_of_y, trackIndex + 1, playlist.getSize());
                    if (trackTextView != null) {
                        trackTextView.setText(trackLine);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = findViewById(R.id.date_text);
                // The date view is hidden when the date is absent or empty, so no blank line is
                // left.
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // Only a null description falls back to the no_description string; an empty
                    // description is set as it is.
                    descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }
                // The download progress bar stays visible only while the cache reports
                // DOWNLOADING; the seek bar then gets the stored resume position for this file.
                updateCacheStatus(audioItem.fileUrl);
                if (getCacheState(audioItem.fileUrl) != CacheItem.State.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSeekProgress(audioItem.fileUrl);
                // The item's duration is multiplied by 1000 for the seek bar. For example, 125
                // gives a maximum of 125000. With a duration of 0 or less, the previous maximum
                // and total time text remain.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
                }
                // These run last, after trackIndex has changed, because each of them reads the new
                // index.
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                // builds the analytics screen label; the result is unused
                new StringBuilder("Podcast (").append(ActivityNames.get(this, parentIndex)).append(")");
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; callers compare broadcast
     * URLs against this value.
     */
    private String getCurrentFileUrl() {
        if (this.playlist != null ) { AudioItem audioItem = this.playlist.getItem(this.trackIndex); if (audioItem != null ) return audioItem.fileUrl;  } return ""; }
    private CacheItem.State getCacheState(String fileUrl) {
        if (this.audioCacheService != null) return this.audioCacheService.getState(fileUrl);
        return CacheItem.State.NONE;
    }
    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) return seekBar.getProgress();
        return 0;
    }
    private void updateCacheStatus(String fileUrl) {
        // Does nothing while the cache service is unbound, so the status line keeps its last text.
        if (this.audioCacheService != null) showCacheStatus(this.audioCacheService.getState(fileUrl));
    }
    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }
    /**
     * The cache's getIndex supplies the stored position. Only values above 0 are applied, so for a
     * file with no stored position the seek bar is left where it is.
     */
    private void restoreSeekProgress(String fileUrl) {
        if (this.audioCacheService != null) {
            int lastPosition = this.audioCacheService.getIndex(fileUrl);
            if (lastPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(lastPosition);
                setCurrentTimeText(TimeFormatter.formatTime(lastPosition));
            }
        }
    }
    /**
     * The menu is invalidated only when visibility actually changes, which avoids rebuilding the
     * options menu on every track refresh.
     */
    private void updateGotoItem() {
        // the go to menu item is only visible while another track of this playlist is playing
        if (this.gotoTrackItem != null) {
            boolean itemVisible = this.gotoTrackItem.isVisible();
            boolean newItemVisible = this.audioService != null && this.trackIndex != -1 && isPlayingPlaylist() && !isOnCurrentTrack();
            if (itemVisible != newItemVisible) {
                this.gotoTrackItem.setVisible(newItemVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    private void setTotalTimeText(String totalTime) {
        if (totalTimeText == null) totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)  totalTimeText.setText(totalTime);
    }
    /**
     * Recomputes the three download-related items and invalidates the options menu only if at
     * least one changed visibility.
     */
    private void updateMenuItems() {
        String fileUrl;
        boolean invalidateOptionsNeeded = false;
        AudioItem audioItem;
        if (this.audioCacheService != null && this.playlist != null) {
            fileUrl = getCurrentFileUrl();
            audioItem = this.playlist.getItem(this.trackIndex);
            // update download menu item, based on item state and whether it's downloadable
            boolean itemVisible;
            boolean newItemVisible;
            // A file counts as downloadable only if the item allows it and the cache does not
            // already have the file.
            boolean fileDownloadable = audioItem != null && audioItem.isDownloadable() && !this.audioCacheService.isAvailable(fileUrl);
            if (this.downloadItem != null) {
                itemVisible = this.downloadItem.isVisible();
                newItemVisible = fileDownloadable && canDownload(fileUrl);
                if (itemVisible != newItemVisible) {
                    downloadItem.setVisible(newItemVisible);
                    invalidateOptionsNeeded = true;
                }
            }
            // update download cancel menu item, visible while the file is downloading
            if (this.cancelDownloadItem != null) {
                itemVisible = this.cancelDownloadItem.isVisible();
                // Here only the DOWNLOADING state shows the cancel entry; onPrepareOptionsMenu
                // also counts QUEUED when the menu is prepared.
                newItemVisible = fileDownloadable && isDownloading(fileUrl);
                if (itemVisible != newItemVisible) {
                    cancelDownloadItem.setVisible(newItemVisible);
                    invalidateOptionsNeeded = true;
                }
            }
            // update delete menu item, item is only deletable if it's actually downloaded
            if (this.deleteItem != null) {
                itemVisible = this.deleteItem.isVisible();
                newItemVisible = audioItem != null && audioItem.isDownloadable() && this.audioCacheService.isAvailable(getCurrentFileUrl());
                if (itemVisible != newItemVisible) {
                    this.deleteItem.setVisible(newItemVisible);
                    invalidateOptionsNeeded = true;
                }
            }
        } else {
            // update download menu items, hiding only if they're visible
            if (this.downloadItem != null && downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidateOptionsNeeded = true;
            }

            if (this.cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidateOptionsNeeded = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsNeeded = true;
            }
        }
        // A single invalidation covers all three items, however many of them changed.
        if (invalidateOptionsNeeded) supportInvalidateOptionsMenu();
    }
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeText == null) currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)  currentTimeText.setText(currentTime);
    }
    // update player UI from the audio service's state
    private void syncPlaybackState() {
        if (this.audioService != null) {
            updatePlayPauseButtons(this.audioService.isPlaying());
            AudioService.PlaybackState playbackState = this.audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                showCacheStatus(resolveCacheState(getCurrentFileUrl(),CacheItem.State.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheStatus(CacheItem.State.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                showCacheStatus(resolveCacheState(getCurrentFileUrl(),CacheItem.State.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // The buffering message appears only for downloadable items that are not yet
                    // cached, because only those are fetched over the network.
                    if (audioItem != null && audioItem.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.isAvailable(audioItem.fileUrl)))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }
     /**
      * Looks the seek bar up directly, since this can run from a receiver before anything else has
      * found it.
      */
     private void resetSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    /**
     * When the player is ready and on this track, shows the live position and duration; otherwise
     * shows the position stored in the cache for the viewed item, or 0.
     */
    private void updateSeekBar() {
        // update UI based on currently playing playlist/track...
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null && this.audioService != null) {
            boolean currentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            // Both checks must pass. For example, if the service is ready but on track 5 of the
            // same list while track 3 is viewed, the else branch shows track 3's stored position
            // instead.
            if (audioService.isReady() && currentTrackPlaying) {
                seekBar.setMax(this.audioService.getDuration());
                int currentPosition = this.audioService.getPosition();
                if (currentPosition > 0) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                // keep tracking the player progress while it plays
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                // Without the cache service, or without an item, the progress goes to 0 but the
                // time text is left as it was.
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (this.audioCacheService != null && audioItem != null) {
                    int currentPosition = this.audioCacheService.getIndex(audioItem.fileUrl);
                    if (currentPosition > 0) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else this.seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call, so only one listener is ever
            // attached.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged (SeekBar seekBar,int progress,boolean fromUser){
                    // The fromUser check keeps the programmatic setProgress calls in this class
                    // from sending seeks back to the player. The position is stored in the cache
                    // even when the player is on another track.
                    if (fromUser && audioService != null) {
                        // if user changed progress and player is running, change the playback position
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) audioCacheService.setPosition(getCurrentFileUrl(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch (SeekBar seekBar){
                }

                @Override
                public void onStopTrackingTouch (SeekBar seekBar){
                }
            });
            // Shows the pause button only if the service is playing this very track; playing
            // another track leaves the play button shown here.
            updatePlayPauseButtons(audioService.isPlaying() && currentTrackPlaying);
        }
    }
    // updates the seekbar every second while the player is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs only while the service is playing or paused, and schedules itself again one
            // second later only while playing. A paused player therefore gets one update and the
            // chain ends. It also ends once onStop clears seekBar.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // only update the seekbar if the player plays this activity's track
                boolean isSameAsActivityPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrackPlaying = isSameAsActivityPlaylist && audioService.trackIndex == trackIndex;
                if (currentTrackPlaying) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * See the blinker field for what each run does.
     */
    private void startBlink() {
        if (blinker != null) blinker.start();
    }
    /**
     * Only stops the blinker once currentTimeText has been looked up; stopping also leaves the
     * time visible, even if the last blink had hidden it.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * finish is called before the base handling of the back press.
     */
    @Override
    public void onBackPressed() {
        // finish current activity
        finish();
        super.onBackPressed();
    }
    /**
     * A swatch color of -1 leaves the backgrounds alone; swatchText is passed on, where -1 again
     * means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchText) {
        // if a swatch color is set, use it as background of the controls and the episode header
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsWrapper = findViewById(R.id.music_controls);
            if (controlsWrapper != null) controlsWrapper.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) episodeHeader.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(swatchText);
    }
    /** Handles activity-level resume. */
    @Override
    public void onResume() {
        super.onResume();
    }
    /** Handles activity-level pause. */
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "Track" key that onCreate reads back.
        outState.putInt("Track", trackIndex);
    }
    /**
     * The intent is stored with setIntent so later getIntent calls in onStart see it. An index of
     * -1 keeps the current track, while the playlist is still swapped for the manager's current
     * one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast23784_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) playlist = currentPlaylist;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) showTrack(index);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // A playlist restored from the service or an earlier start is kept; only a missing one is
        // fetched from the manager.
        if (playlist == null) playlist = Podcast23784_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // A known trackIndex, for example after a restart, takes priority over the intent's
            // TRACK_INDEX extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) showTrack(index);
                }
            }
        }
        // Read on every start, so a change made in the preferences screen applies when the user
        // returns here.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // bind the audio player
        if (!audioServiceBound && !audioBindRequested) {
            // The player is only bound here, not started; it is started later by startAudioService
            // when playback begins.
            audioBindRequested = true;
            Intent intent = new Intent("com.prisanix.noniyaibnqaym.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.prisanix.noniyaibnqaym.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // start and bind the audio cache, or reload its files if already bound
        if (!audioCacheBound && !audioCacheBindRequested) {
            // The cache service is both started and bound, with BIND_IMPORTANT, so it can keep a
            // download going after onStop unbinds.
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.prisanix.noniyaibnqaym.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // If the cache is already bound, only its files are reloaded; their LOADED broadcasts
            // refresh the menu.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.preload("Podcast23784_cache.dat");
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisanix.noniyaibnqaym.broadcast.STATE_CHANGED");
            filter.addAction("com.prisanix.noniyaibnqaym.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prisanix.noniyaibnqaym.broadcast.POSITION_CHANGED");
            filter.addAction("com.prisanix.noniyaibnqaym.broadcast.TRACK_CHANGED");
            filter.addAction("com.prisanix.noniyaibnqaym.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisanix.noniyaibnqaym.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.prisanix.noniyaibnqaym.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.prisanix.noniyaibnqaym.AudioCache.broadcast.LOADED");
            filter.addAction("com.prisanix.noniyaibnqaym.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.prisanix.noniyaibnqaym.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.prisanix.noniyaibnqaym.AudioCache.broadcast.DELETED");
            filter.addAction("com.prisanix.noniyaibnqaym.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.prisanix.noniyaibnqaym.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        // At this point the services are usually not yet connected, so this mostly shows the
        // stored state; onServiceConnected refreshes it again.
        updateSeekBar();
    }
    @Override
    public void onStop() {
        super.onStop();
        // The save request must come before the unbinding below, which sets audioCacheService to
        // null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }
    /** Loads the options menu from the menu definition XML file. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the option items so updateMenuItems and updateGotoItem can change their
        // visibility later; until this runs, those fields are null.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else menu.removeItem(R.id.share); return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * Recomputes all item visibility each time the menu is prepared, including after every
     * supportInvalidateOptionsMenu call.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                // only show "show current track" item if the corresponding playlist is playing and if the displayed track isn't the current track.
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // For example, with trackIndex 3 and playlist index 5 on the same list, the item
                // shows; with index 3 or -1 it hides.
                this.gotoTrackItem.setVisible(playingCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else this.gotoTrackItem.setVisible(false);
        }
        // With downloads disabled, the cache unbound or no playlist, all three download items are
        // hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            // update download menu item, based on item state and whether it's downloadable
            boolean fileDownloadable = audioItem != null && audioItem.isDownloadable() && !this.audioCacheService.isAvailable(fileUrl);
            if (downloadItem != null) this.downloadItem.setVisible(fileDownloadable && canDownload(fileUrl));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(fileDownloadable && isQueuedOrDownloading(fileUrl));
            if (deleteItem != null) this.deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && this.audioCacheService.isAvailable(getCurrentFileUrl()));
        } else {
            if (downloadItem != null) this.downloadItem.setVisible(false);
            if (cancelDownloadItem != null) this.cancelDownloadItem.setVisible(false);
            if (deleteItem != null) this.deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /** Handles clicks on menu items. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // The rewind item acts only while the player holds this playlist. The stored cache
            // position goes to 0 for the playlist's current item, but the seek bar resets only if
            // the player is on the viewed track.
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    // seek to the beginning of the current item.
                    this.audioService.seekTo(0);
                    // update stored position in audio cache service
                    if (this.audioCacheService != null && playlist != null ) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) this.audioCacheService.setPosition(audioItem.fileUrl, 0);
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // With the cache bound, the download is requested directly; otherwise the service is
            // started with a DOWNLOAD intent carrying the URL and autoplay false.
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFileUrl(),false);
                } else {
                    intent = new Intent("com.prisanix.noniyaibnqaym.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Does nothing while the cache service is unbound.
            case R.id.cancel_download:
                // cancel the download (if it's queued or downloading)
                if (this.audioCacheService != null)
                    this.audioCacheService.cancelDownload(getCurrentFileUrl());
                return true;
            // With the cache bound, the file is deleted directly; otherwise a DELETE intent
            // carrying the URL is sent to the service.
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.delete(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.prisanix.noniyaibnqaym.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index; -1 means there is no current track and gives
            // a toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int playingTrack = playlist.getCurrentIndex();
                    if (playingTrack != -1) {
                        showTrack(playingTrack);
                        return true;
                    }
                    // if no current track found in playlist showing toast saying so
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            // Stop goes through a STOP intent rather than the binding, so it reaches the service
            // whether or not it is bound.
            case R.id.stop:
                // only stop the player if it plays this playlist
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.prisanix.noniyaibnqaym.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Builds the title, the extras in parentheses, a space, then the file URL. For
            // example, title "Ep", author "A", no subtitle and a parseable date give "Ep (A,
            // <formatted date>) <url>". The subtitle alone gives "Ep (S) <url>".
            case R.id.share: {
                // share the current episode, let user choose application to carry out the action.
                String shareText = "";
                String shareTitle = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String author = audioItem.author;
                        String subtitle = audioItem.subtitle;
                        String date = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasSubtitle || hasDate) {
                            itemTitle += " (";
                            Date d;
                            if (hasAuthor) {
                                itemTitle += author;
                                if (hasSubtitle) itemTitle += ", " + subtitle;
                                if (hasDate) {
                                    d = DateParser.parse(date);
                                    if (d != null) itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else {
                                if (hasSubtitle) {
                                    itemTitle += subtitle;
                                    if (hasDate) {
                                        d = DateParser.parse(date);
                                        if (d != null) itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                                | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            // With only a date present, it follows the opening parenthesis
                            // directly with no comma. For example, "Ep (<formatted date>) <url>".
                            if (hasDate && !hasAuthor && !hasSubtitle) {
                                d = DateParser.parse(date);
                                if (d != null)
                                    itemTitle += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        shareText = itemTitle + audioItem.fileUrl;
                    }
                    // Whenever a playlist exists, the share text replaces the window title, even
                    // when it is empty because there is no item at trackIndex.
                    shareTitle = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text fills the listening_to format string, and the intent goes out as
                // plain text for any app that handles ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(intent); return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ids used here must match those handled in onContextItemSelected: 11 download and play,
     * 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // build context menu for the buttons container, depending on item properties and playback, cache states
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean fileDownloadable = false;
            if (audioItem != null) {
                fileDownloadable = audioItem.isDownloadable() && !this.audioCacheService.isAvailable(getCurrentFileUrl());
            }
            // For a file not yet cached, the entries offered are download, cancel, stream, pause
            // and stop; play only appears in the other branch.
            if (fileDownloadable) {
                if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                // add download cancel menu item while the file is queued or downloading
                if (isQueuedOrDownloading(getCurrentFileUrl()))
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                String fileUrl = getCurrentFileUrl();
                if (this.audioCacheService != null) {
                    CacheItem.State itemState = this.audioCacheService.getState(fileUrl);
                    // Stream is offered only when the cache state is none of streaming,
                    // downloading, downloaded, playing or paused.
                    if (itemState == CacheItem.State.STREAMING || itemState == CacheItem.State.DOWNLOADING || itemState == CacheItem.State.DOWNLOADED || itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.PAUSED) {
                        // currently streaming, downloading or already locally cached, don't show stream option, stream option shows otherwise.
                    } else
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                // check if the current track is playing
                if (isTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // When the service is unbound, isTrackPlaying is false, so the condition
                // short-circuits before audioService is read and play is always added.
                if (audioService == null) {
                    if (!(isTrackPlaying() && audioService.isPlaying())) addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!(isTrackPlaying() && audioService.isPlaying())) addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    if (isTrackPlaying() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // rewind is offered once the seekbar has moved
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            // Delete is offered whenever the cache holds the file.
            if (this.audioCacheService.isAvailable(getCurrentFileUrl())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handle context-menu (long-press) from play/pause/buttons layout
        Intent intent;
        // Each case returns true to consume the item; unknown ids go to the base class.
        switch (item.getItemId()) {
            case 15:
                // play
                startPlayback(this.playbackMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // pause
                if (isTrackPlaying()) pausePlayback();
                return true;
            // This case uses the same rules as the rewind options item.
            case 18:
                // rewind
                if (isPlayingPlaylist()) {
                    // seek to the beginning of the current item.
                    this.audioService.seekTo(0);
                    // update stored position in audio cache service
                    if (this.audioCacheService != null && playlist != null ) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) this.audioCacheService.setPosition(audioItem.fileUrl, 0);
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Forces STREAM whatever the preference holds; startPlayback still plays from the
            // cache if the file is there.
            case 14:
                // stream
                this.startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // Creates the autoplay pending intent for this track either way. Without the cache
            // bound, it travels in a DOWNLOAD intent with autoplay true.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.nextCode();
                        PendingIntent autoPlayIntent = Podcast23784.createDownloadPendingIntent(this, playlist, this.trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false,true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.prisanix.noniyaibnqaym.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY", true);
                            intent.putExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same behaviour as the download options item: a direct call when bound, otherwise a
            // DOWNLOAD intent with autoplay false.
            case 12:
                // download
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFileUrl(),false);
                } else {
                    intent = new Intent("com.prisanix.noniyaibnqaym.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // cancel the download (if it's queued or downloading)
                if (this.audioCacheService != null)
                    this.audioCacheService.cancelDownload(getCurrentFileUrl());
                return true;
            case 19:
                // delete
                if (this.audioCacheService != null) {
                    this.audioCacheService.delete(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.prisanix.noniyaibnqaym.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            // Only stops the player when it holds this playlist, so audio from another list is
            // left alone.
            case 17:
                // stop, only if the player plays this playlist
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.prisanix.noniyaibnqaym.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

/**
 * True when the player holds this playlist, whatever track it is on; compare isTrackPlaying, which
 * also needs the viewed track.
 */
private boolean isPlayingPlaylist() {
    return this.audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist());
}
/**
 * Null or empty URLs never match, so broadcasts without a file are ignored.
 */
private boolean isCurrentFile(String fileUrl) {
    return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
}
private boolean isDownloading(String fileUrl) { return this.audioCacheService != null && this.audioCacheService.getState(fileUrl) == CacheItem.State.DOWNLOADING; }
/**
 * Compares the playlist's current index with the viewed track; it does not check the service.
 */
private boolean isOnCurrentTrack() { return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex; }
private boolean isQueuedOrDownloading(String fileUrl) { if (this.audioCacheService == null) return false;
    CacheItem.State itemState = this.audioCacheService.getState(fileUrl);
    return itemState == CacheItem.State.QUEUED || itemState == CacheItem.State.DOWNLOADING;
}
/**
 * True only when the service holds this playlist and its track index equals the viewed track;
 * playback state is not checked, so a paused track also counts.
 */
private boolean isTrackPlaying() {
    return this.audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
}
private void pausePlayback() {
    // pause the player if it plays this activity's track
    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
        // The cache is marked PAUSED before the PAUSE intent is sent, so its state is already set
        // when the service reacts.
        if (this.audioCacheService != null) this.audioCacheService.setState(getCurrentFileUrl(), CacheItem.State.PAUSED);
        startService(new Intent("com.prisanix.noniyaibnqaym.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }
}
@Override
protected void setContentView() {
    // Supplies the episode layout, which contains the ViewStub that onCreate inflates into the
    // playback controls.
    setContentView(R.layout.audio_episode_main);
}
private void setStatusMessage(String message) {
    if (statusText == null) statusText = findViewById(R.id.status_text);
    // Shows free text, such as buffering or download progress, in place of a cache-state label
    // until the next showCacheStatus call.
    if (statusText != null) statusText.setText(message);
}
@Override
public void onDelayedAdLoad() {
    // Loads the ad into the same contentAdLayout container that onCreate uses.
    super.onDelayedAdLoad();
    // reload ad
    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadInto(this, contentAdLayout);

}
/**
 * Registered in onStart for the player's state, position, track, now-playing and error broadcasts,
 * and unregistered in onStop.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.prisanix.noniyaibnqaym.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.STATE");
            int playerType = intent.getIntExtra("com.prisanix.noniyaibnqaym.extra.PLAYER_TYPE", 0);
            AudioItem audioItem = intent.getParcelableExtra("com.prisanix.noniyaibnqaym.extra.CURRENT_ITEM");
            // update the player only if the state change belongs to this activity's current track
            if (playerType == 2
                    && playlist != null
                    && audioItem != null
                    && playlist.getCurrentIndex() == trackIndex
                    && audioItem.isSameAs(playlist.getCurrentItem()))
            {
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string, and for null.
                updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();
                    showCacheStatus(resolveCacheState(getCurrentFileUrl(),CacheItem.State.PLAYING));
                } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                    startBlink();
                    showCacheStatus(CacheItem.State.PAUSED);
                } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();
                    showCacheStatus(resolveCacheState(getCurrentFileUrl(),CacheItem.State.STOPPED));
                } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isAvailable(audioItem.fileUrl)))
                            // not in the cache, so the file is being buffered
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
                // The go-to item is refreshed only on Playing, since that is when the player's
                // current track can differ from the viewed one.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) { updateGotoItem(); }
            } else {
                // Any state change from another player type, another playlist or another track
                // puts the controls into the idle, non-playing look.
                resetSeekBar();
                updatePlayPauseButtons(false);
                stopBlink();
            }
        } else if("com.prisanix.noniyaibnqaym.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates apply only to the viewed file. The new position is also stored in
            // the cache as the resume point.
            String fileUrl = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FILE");
            if (isCurrentFile(fileUrl)) {
                int seekPosition = intent.getIntExtra("com.prisanix.noniyaibnqaym.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
                if (audioCacheService != null) audioCacheService.setPosition(fileUrl, seekPosition);
            }
        }
        else if("com.prisanix.noniyaibnqaym.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // now-playing text isn't shown on this screen
        } else if("com.prisanix.noniyaibnqaym.broadcast.TRACK_CHANGED".equals(action)) {
            // Follows the player to its new track; the same index is ignored, and -1 leaves the
            // view unchanged because showTrack finds no item.
            int newTrackIndex = intent.getIntExtra("com.prisanix.noniyaibnqaym.extra.TRACK_INDEX", -1);
            if (newTrackIndex != trackIndex) showTrack(newTrackIndex);
        }
        else if("com.prisanix.noniyaibnqaym.broadcast.ERROR".equals(action)) {
            // The error status is shown only while the service is bound.
            if(audioService != null) {
                showCacheStatus(CacheItem.State.ERROR);
            }
        }
    }
}

/**
 * The ERROR and STATUS_CHANGE broadcasts carry the URL under the FILE extra, while the other cache
 * broadcasts use FROM_URI. Each branch acts only when the URL equals the viewed file.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.prisanix.noniyaibnqaym.AudioCache.broadcast.LOADED".equals(action)) {
            // a cache file has been loaded, refresh the menu
            String filename = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FILENAME");
            // Only the two cache files loaded by this activity trigger a menu refresh.
            if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast23784_cache.dat"))) {
                updateMenuItems();
            }
        } else if ("com.prisanix.noniyaibnqaym.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fileUrl = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI");
            if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                updateMenuItems();
            }
        } else if ("com.prisanix.noniyaibnqaym.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.prisanix.noniyaibnqaym.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fileUrl = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI");
            if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                // update status when downloaded item matches current item
                hideDownloadProgress();
                updateMenuItems();
                showCacheStatus(CacheItem.State.DOWNLOADED);
                // The position is stored only when the player is on the viewed track. Otherwise -1
                // results, and only the DOWNLOADED state is written, so the existing resume
                // position is kept.
                if (fileUrl != null && audioCacheService != null && playlist != null) {
                    // store the player position along with the state, if there is one
                    int currentPosition = isTrackPlaying() ? audioService.getPosition() : -1;
                    // -1 means no player is bound or it holds another track. Only the state is
                    // stored then, and the saved resume position is left as it was.
                    if (currentPosition != -1)
                        audioCacheService.setPositionAndState(fileUrl, currentPosition, CacheItem.State.DOWNLOADED);
                    else
                        audioCacheService.setState(fileUrl, CacheItem.State.DOWNLOADED);
                }
            }
        } else if ("com.prisanix.noniyaibnqaym.AudioCache.broadcast.DELETED".equals(action)) {
            String fileUrl = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI");
            if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                setStatusMessage(context.getString(R.string.status_deleted));
                // After 4500 ms the real status replaces the deleted message: playing or paused
                // when the player says so, otherwise the cache's state for whichever file is
                // viewed by then.
                if (handler != null) {
                    // show the actual status again after a few seconds
                    handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (audioService != null)
                            {
                                if (audioService.isPlaying())
                                    showCacheStatus(CacheItem.State.PLAYING);
                                else if (audioService.isPaused())
                                    showCacheStatus(CacheItem.State.PAUSED);
                                else if (audioCacheService != null)
                                    showCacheStatus(audioCacheService.getState(getCurrentFileUrl()));
                            }
                            else if (audioCacheService != null)
                            {
                                showCacheStatus(audioCacheService.getState(getCurrentFileUrl()));
                            }
                            updateMenuItems();
                        }
                    }, 4500L);
                }
                // The toast appears even if the delayed status restore never runs.
                Toast.makeText(Podcast23784_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if ("com.prisanix.noniyaibnqaym.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fileUrl = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI");
            if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                showCacheStatus(CacheItem.State.CANCELLED);
                updateMenuItems();
            }
        } else if ("com.prisanix.noniyaibnqaym.AudioCache.broadcast.ERROR".equals(action)) {
            // A non-empty error message is shown in full; otherwise the ERROR state's label is
            // used.
            String fileUrl = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FILE");
            if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                String errorMessage = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    showCacheStatus(CacheItem.State.ERROR);
                }
                updateMenuItems();
            }
        } else if ("com.prisanix.noniyaibnqaym.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String fileUrl = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FILE");
            if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                String cacheState = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.STATUS");
                if (cacheState != null) {
                    // convert string status to enum, update state
                    CacheItem.State itemState = CacheItem.State.valueOf(cacheState);
                    showCacheStatus(itemState);
                    updateMenuItems();
                }
            }
        }
    }
}
/**
 * Handles progress, cancellation and error broadcasts from the file downloader for the viewed
 * file; a DOWNLOADED broadcast also matches the filter but no branch handles it.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fileUrl = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI");
            if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                long bytesWritten = intent.getLongExtra("com.prisanix.noniyaibnqaym.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.prisanix.noniyaibnqaym.extra.TOTAL_BYTES", 0L);
                // show the download progress of the current item
                if (totalBytes > 0L) {
                    // With a known total, the message shows written bytes of total; a total of 0
                    // or less means the size is unknown, and only the written amount is shown.
                    String statusMessage = TimeFormatter.formatProgressOfTotal(context, bytesWritten, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                    setStatusMessage(statusMessage);
                    // The bar's maximum and progress come from the two converted values. For
                    // example, if they come out as 40 and 100 the bar shows; once progress reaches
                    // 100 of 100 it is hidden.
                    int progressBytes = TimeFormatter.formatSize(bytesWritten);
                    int totalBytesFormatted = TimeFormatter.formatSize(totalBytes);
                    if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalBytesFormatted);
                        downloadProgress.setProgress(progressBytes);
                        downloadProgress.setVisibility(progressBytes < totalBytesFormatted ? View.VISIBLE : View.GONE);
                    }
                } else {
                    setStatusMessage(TimeFormatter.formatProgress(context, bytesWritten, context.getString(R.string.downloading_x_bytesize)));
                }
                updateMenuItems();
            }
        } else if ("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // A cancelled download clears the progress bar and brings back the download item
            // through updateMenuItems.
            String fileUrl = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI");
            if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                showCacheStatus(CacheItem.State.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
            }
        } else if ("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.ERROR".equals(action)) {
            String fileUrl = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.FROM_URI");
            if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                // Same rule as the cache error: a non-empty message is shown in full, otherwise
                // the ERROR label is used; the progress bar is hidden in both cases.
                String errorMessage = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    showCacheStatus(CacheItem.State.ERROR);
                }
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }
}
}
