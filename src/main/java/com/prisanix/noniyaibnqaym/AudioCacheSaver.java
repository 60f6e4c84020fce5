/*
 * Saving is split in two steps: onStartCommand puts the service in the foreground on the main
 * thread before the intent joins the IntentService queue, and onHandleIntent then writes on the
 * worker thread. AudioCacheUpdater uses the same static startForeground, so both show the same
 * kind of notification in one channel. When the queue empties, IntentService stops the service,
 * and the foreground notification goes with it.
 */
package com.prisanix.noniyaibnqaym;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.findMap(EXTRA_FILENAME) returns to that file in the app's
 * files folder, then broadcasts SAVED or ERROR with EXTRA_FILENAME. Started with
 * startForegroundService, so each start goes to the foreground first.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.prisanix.noniyaibnqaym.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.prisanix.noniyaibnqaym.AudioCacheSaver.broadcast.ERROR";

    /** The channel AudioCacheService also uses, with the same name and importance. */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Creates the notification channel and calls startForeground with a low-importance
     * notification, as type dataSync on API 29 and later.
     */
    static void startForeground(Service service, int notificationId) {
        // Channels exist only from API 26; creating a channel that already exists does not reset
        // the importance the user gave it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        final Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // From API 29 the foreground type is passed, and it has to be one the manifest declares
        // for the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            service.startForeground(notificationId, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so every startForegroundService start reaches
        // startForeground promptly, even while an earlier save is still running; repeated calls
        // reuse the same notification id.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only a map that AudioCacheService currently holds can be saved; with none, nothing is
        // written and ERROR is sent.
        final AudioCacheMap map = AudioCacheService.findMap(filename);
        boolean saved = false;
        if (map != null) {
            try {
                // saveTo writes a .tmp file and renames it into place, so an existing cache file
                // is either replaced whole or left untouched.
                map.saveTo(getFileStreamPath(filename));
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
