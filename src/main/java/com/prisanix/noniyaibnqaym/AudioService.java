package com.prisanix.noniyaibnqaym;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: the downloaded file when the audio cache holds
 * it, else the URL. Started with the actions below and bound by the episode screen. While a track
 * is preparing or playing it runs in the foreground with a plain notification.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.prisanix.noniyaibnqaym.audio.action.START";
    public static final String ACTION_PLAY = "com.prisanix.noniyaibnqaym.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.prisanix.noniyaibnqaym.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.prisanix.noniyaibnqaym.audio.action.STOP";

    public static final String EXTRA_TRACK_INDEX = "com.prisanix.noniyaibnqaym.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.prisanix.noniyaibnqaym.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = "com.prisanix.noniyaibnqaym.extra.SEEK_TO";
    public static final String EXTRA_STATE = "com.prisanix.noniyaibnqaym.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.prisanix.noniyaibnqaym.extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = "com.prisanix.noniyaibnqaym.extra.FILE";
    public static final String EXTRA_SEEK_POSITION = "com.prisanix.noniyaibnqaym.extra.SEEK_POSITION";

    public static final String BROADCAST_STATE_CHANGED = "com.prisanix.noniyaibnqaym.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.prisanix.noniyaibnqaym.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.prisanix.noniyaibnqaym.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.prisanix.noniyaibnqaym.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The newest playlist that the playlist manager loaded or expanded. Written on the manager's
     * worker thread; a PLAY takes it when this service has no playlist holding the track.
     */
    private static volatile Playlist newestPlaylist;

    public PlaybackState state = PlaybackState.Stopped;
    /** Index of the current track in the playlist, -1 when none. */
    public int trackIndex = -1;
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    // true between onPrepared and the next reset
    private boolean prepared;
    // true when the current track plays from the audio cache
    private boolean fromCache;
    private boolean autoStart = true;
    private boolean startWhenPrepared;
    private int seekWhenPrepared;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // A PLAY that arrives before the cache connection waits for it, so a cached file is found.
    private boolean cacheConnectionPending;
    private Intent waitingPlay;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                final Object service = ((ServiceBinder<?>) binder).serviceReference.get();
                if (service instanceof AudioCacheService) audioCacheService = (AudioCacheService) service;
            }
            playWaiting();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (seekWhenPrepared > 0) mp.seekTo(seekWhenPrepared);
            seekWhenPrepared = 0;
            if (startWhenPrepared) {
                mp.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Paused);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            prepared = false;
            // the finished file starts from the beginning next time
            broadcastPosition(getCurrentItem().fileUrl, 0);
            markCache(getCurrentItem().fileUrl, PlaybackState.Stopped);
            final int next = trackIndex + 1;
            if (playlist != null && playlist.hasItem(next)) {
                trackIndex = next;
                playlist.setCurrentIndex(next);
                broadcastTrackChanged(next);
                startTrack(next, 0);
            } else {
                player.reset();
                setState(PlaybackState.Stopped);
                stopSelf();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onPlayerError();
            // handled: no completion callback follows
            return true;
        }
    };

    /** Called by the playlist manager after a load, on its worker thread. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist != null) newestPlaylist = playlist;
    }

    /** Called by the playlist manager with the expanded playlist, on its worker thread. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) newestPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // bound with the same START intent as the episode screen uses
        final Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
        cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        cacheConnectionPending = cacheBound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                if (cacheConnectionPending) waitingPlay = intent;
                else play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                waitingPlay = null;
                stopPlayback();
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        waitingPlay = null;
        stopPlayback();
        if (player != null) {
            player.release();
            player = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        audioCacheService = null;
        super.onDestroy();
    }

    /**
     * The same playlist (see Playlist.isSamePlaylist) replaces the held one and keeps the current
     * track and state. Another playlist stops the player first and has no current track.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        if (newPlaylist == playlist) return;
        if (newPlaylist != null && newPlaylist.isSamePlaylist(playlist)) {
            newPlaylist.setCurrentIndex(playlist.getCurrentIndex());
            newPlaylist.state = playlist.state;
            playlist = newPlaylist;
            return;
        }
        stopPlayback();
        playlist = newPlaylist;
        trackIndex = -1;
        if (playlist != null) {
            playlist.setCurrentIndex(-1);
            playlist.state = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Never null: an empty item when there is no current track. */
    public AudioItem getCurrentItem() {
        final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item : new AudioItem();
    }

    /** Whether a prepared track starts playing at once (else it waits paused). */
    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a track is prepared, so position and duration are known. */
    public boolean isReady() {
        return prepared;
    }

    /** True while the current track plays a file on the device (cached or local). */
    public boolean isLocal() {
        return state != PlaybackState.Stopped && (fromCache || getCurrentItem().isLocalFile());
    }

    /** True while the current track plays from its URL. */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && !isLocal();
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Length of the current track in ms, -1 when none is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Position in the current track in ms, -1 when none is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Seeks the current track (or the one being prepared) and reports the new position. */
    public void seekTo(final int position) {
        if (prepared) player.seekTo(position);
        else if (state == PlaybackState.Preparing) seekWhenPrepared = position;
        final AudioItem item = getCurrentItem();
        if (item.fileUrl != null && item.fileUrl.length() > 0) broadcastPosition(item.fileUrl, position);
    }

    private void playWaiting() {
        cacheConnectionPending = false;
        if (waitingPlay != null) {
            final Intent intent = waitingPlay;
            waitingPlay = null;
            play(intent);
        }
    }

    /**
     * Plays TRACK_INDEX from SEEK_TO. A PLAY of the paused current track resumes it; one of the
     * track already playing or preparing only makes sure it starts.
     */
    private void play(final Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist == null || !playlist.hasItem(index)) {
            final Playlist newest = newestPlaylist;
            if (newest == null || !newest.hasItem(index)) return;
            setPlaylist(newest);
        }
        if (index == trackIndex && prepared) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                broadcastState();
            }
        } else if (index == trackIndex && state == PlaybackState.Preparing) {
            startWhenPrepared = true;
        } else {
            startTrack(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
        }
    }

    private void pause() {
        waitingPlay = null;
        if (state == PlaybackState.Playing && prepared) {
            player.pause();
            broadcastPosition(getCurrentItem().fileUrl, player.getCurrentPosition());
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            startWhenPrepared = false;
        }
    }

    /** Resets the player; reports the position it stopped at. */
    private void stopPlayback() {
        if (state == PlaybackState.Stopped) return;
        if (prepared) broadcastPosition(getCurrentItem().fileUrl, player.getCurrentPosition());
        if (player != null) player.reset();
        prepared = false;
        setState(PlaybackState.Stopped);
    }

    private void startTrack(final int index, final int seekTo) {
        final AudioItem item = playlist.getItem(index);
        if (index != trackIndex) markCache(getCurrentItem().fileUrl, PlaybackState.Stopped);
        trackIndex = index;
        playlist.setCurrentIndex(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        } else {
            player.reset();
        }
        prepared = false;
        final String cachedPath = getCachedPath(item.fileUrl);
        fromCache = cachedPath != null;
        startWhenPrepared = autoStart;
        seekWhenPrepared = seekTo > 0 ? seekTo : 0;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(fromCache ? cachedPath : item.fileUrl);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            onPlayerError();
        }
    }

    /** The cached file's path when the cache holds the URL and the file exists, else null. */
    private String getCachedPath(final String url) {
        if (audioCacheService == null || url == null || url.length() == 0 || !audioCacheService.isAvailable(url)) return null;
        final String path = audioCacheService.getFilePath(url);
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void onPlayerError() {
        prepared = false;
        if (player != null) player.reset();
        setState(PlaybackState.Stopped);
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
        stopSelf();
    }

    /** Sets the player's and the playlist's state, broadcasts it and keeps the foreground in step. */
    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.state = newState;
        markCache(getCurrentItem().fileUrl, newState);
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) startForegroundNotification();
        else stopForeground(true);
        broadcastState();
        // a stopped player has no current track
        if (newState == PlaybackState.Stopped) {
            trackIndex = -1;
            if (playlist != null) playlist.setCurrentIndex(-1);
        }
    }

    /**
     * Keeps the cache's state of a file in step with the player, as the screens read it there; a
     * queued or running download keeps its state.
     */
    private void markCache(final String url, final PlaybackState playerState) {
        if (audioCacheService == null || url == null || url.length() == 0 || playerState == PlaybackState.Preparing) return;
        final CacheItem.State now = audioCacheService.getState(url);
        if (now == CacheItem.State.QUEUED || now == CacheItem.State.DOWNLOADING) return;
        audioCacheService.setState(url, playerState == PlaybackState.Playing
                ? (fromCache ? CacheItem.State.PLAYING : CacheItem.State.STREAMING)
                : playerState == PlaybackState.Paused ? CacheItem.State.PAUSED
                : audioCacheService.isAvailable(url) ? CacheItem.State.DOWNLOADED : CacheItem.State.STOPPED);
    }

    private void broadcastState() {
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(final String fileUrl, final int position) {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, fileUrl);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged(final int index) {
        final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        final Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getCurrentItem().title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        try {
            startForeground(NOTIFICATION_ID, notification);
        } catch (IllegalStateException e) {
            // Android 12+ refuses a foreground start from the background; the track still plays.
        }
    }
}
