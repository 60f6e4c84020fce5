/*
 * Runs on the IntentService worker thread after the shared foreground start in onStartCommand.
 * When AudioCacheService holds a map for the file, that map is edited, so the live map and the
 * file agree. Otherwise a separate map is read from the file, or an empty map is used when the
 * file does not exist yet, and saveTo then creates the file. Intents without the SET_DOWNLOADED
 * action are dropped with no broadcast.
 */
package com.prisanix.noniyaibnqaym;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED marks
 * KEY as downloaded at PATH in the map registered for AUDIO_CACHE_FILENAME, or in that file's
 * content when no map is registered, saves the file and broadcasts SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) or ERROR (KEY). Started with startForegroundService, so each start goes to the
 * foreground first.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.prisanix.noniyaibnqaym.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.prisanix.noniyaibnqaym.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.prisanix.noniyaibnqaym.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_KEY = "com.prisanix.noniyaibnqaym.extra.KEY";
    static final String EXTRA_PATH = "com.prisanix.noniyaibnqaym.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        final String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        // An empty path is let through; only a missing path, or a missing filename or key, goes
        // straight to ERROR.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                final File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    if (file.exists()) map.loadFrom(file);
                }
                // Only this name is stored; getFilePath later rebuilds the full path by joining it
                // to getDirectory().
                map.setFileName(key, AudioCacheService.baseName(path));
                map.setDownloaded(key, true);
                // Set after the file name and the downloaded flag, because setState tells
                // statusListener once the lock is released, and a listener that reads the item
                // then already sees it downloaded.
                map.setState(key, CacheItem.State.DOWNLOADED);
                map.saveTo(file);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        // AUTOPLAY defaults to false when the request lacked it, and AUTOPLAY_INTENT is copied
        // only when the request carried one.
        if (saved) {
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(FileDownloader.EXTRA_AUTOPLAY, intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
            final Parcelable autoplayIntent = intent.getParcelableExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) broadcast.putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
