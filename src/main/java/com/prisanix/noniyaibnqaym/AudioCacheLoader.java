/*
 * Loads run one at a time on the IntentService worker thread, so loads queued for several cache
 * files never overlap. The map is registered only after the whole read succeeds; a read that fails
 * midway leaves its partly filled map unreferenced, and callers learn the outcome only from the
 * local broadcast.
 */
package com.prisanix.noniyaibnqaym;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files folder into a new AudioCacheMap,
 * registers it with AudioCacheService.registerMap and broadcasts LOADED; FILE_NOT_FOUND when the
 * file does not exist, ERROR when it cannot be read. Each broadcast carries EXTRA_FILENAME and
 * passes MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_MERGE_AND_DELETE = "com.prisanix.noniyaibnqaym.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR so that a missing or empty filename, and any caught read failure, all
        // end in the ERROR broadcast.
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            final File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                // Built with no removal listener, so nothing is told when items are dropped for
                // capacity while the file is read.
                final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    map.loadFrom(file);
                    AudioCacheService.registerMap(filename, map);
                    action = BROADCAST_LOADED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        final Intent broadcast = new Intent(action);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, because every category of an intent
        // has to be in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
