/*
 * Keeps one audio cache map in memory as the current one and carries every download, save and load
 * out through separate services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater), which it starts with intents. Their local broadcasts come back to four inner
 * receivers, which update item states, the pending-download set and the foreground counter, then
 * re-announce the result with this service's own broadcasts. Maps reach the saver and loader
 * through the static filename registry, so a map must be registered before a saver is started for
 * it. Two timestamps decide whether a save is needed. Switching files saves the current map and
 * then selects the new one, and a preload merges another file's map into the current one and
 * deletes that file.
 */
package com.prisanix.noniyaibnqaym;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing an AudioCacheMap.
 */
public class AudioCacheService extends Service implements CacheManager {

	// Note that SAVE and LOAD actions refer to the cache map storing file paths of downloaded files.
	// They do not refer to storing the actual files.  The downloaded files are already stored.
	/**
	 * Action that causes the audio cache metadata to be saved to a file. Additional extras can be {@link #EXTRA_FILENAME} or {@link #EXTRA_ONLY_IF_CHANGED}.
	 */
	public static final String ACTION_SAVE_CACHE = "com.prisanix.noniyaibnqaym.AudioCache.action.SAVE_CACHE";
	/**
	 * Action that loads an audio cache metadata map from a file.  An additional extra can be {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_LOAD_CACHE = "com.prisanix.noniyaibnqaym.AudioCache.action.LOAD_CACHE";
	/**
	 * Action for setting a cache item. It is accepted but currently ignored.
	 */
	public static final String ACTION_SET_ITEM = "com.prisanix.noniyaibnqaym.AudioCache.action.SET_ITEM";
	/**
	 * Action that downloads a file and updates the cache. Requires {@link #EXTRA_FROM_URI}. If the file is already in the cache, will just update the cache.
	 */
	public static final String ACTION_DOWNLOAD = "com.prisanix.noniyaibnqaym.AudioCache.action.DOWNLOAD";
	/**
	 * Action that deletes a previously downloaded file. Requires {@link #EXTRA_FROM_URI}.
	 */
	public static final String ACTION_DELETE = "com.prisanix.noniyaibnqaym.AudioCache.action.DELETE";
	/**
	 * Boolean Intent Extra indicating that an operation should only work if cache has changes (not otherwise saved). 
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = "com.prisanix.noniyaibnqaym.extra.ONLY_IF_CHANGED";
	/**
	 * String Intent Extra specifying the name of a file for save or load. Can be used with {@link #ACTION_LOAD_CACHE} or {@link #ACTION_SAVE_CACHE}.
	 */
	public static final String EXTRA_FILENAME = "com.prisanix.noniyaibnqaym.extra.FILENAME";
	/**
	 * String Intent Extra containing the URI of a cache item being downloaded or modified.
	 */
	public static final String EXTRA_FROM_URI = "com.prisanix.noniyaibnqaym.extra.FROM_URI";

	/**
	 * String Intent Extra containing the path to which a file was saved.
	 */
	public static final String EXTRA_TO_PATH = "com.prisanix.noniyaibnqaym.extra.TO_PATH";
	/**
	 * String Intent Extra containing the name of the new state of a cache item.
	 */
	public static final String EXTRA_STATUS = "com.prisanix.noniyaibnqaym.extra.STATUS";

	/**
	 * String Intent Extra defining an error message.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.prisanix.noniyaibnqaym.extra.ERROR_MESSAGE";
	/**
	 * String Intent Extra indicating a filename associated with an item in the cache.
	 */
	public static final String EXTRA_FILE = "com.prisanix.noniyaibnqaym.extra.FILE";
	/**
	 * Broadcast Intent Action indicating that an item in the audio cache has changed.  This could be a change in status, such as DOWNLOADING.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.prisanix.noniyaibnqaym.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Broadcast Intent Action indicating that the audio cache has finished loading.
	 */
	public static final String BROADCAST_LOADED = "com.prisanix.noniyaibnqaym.AudioCache.broadcast.LOADED";
	/**
	 * Broadcast Intent Action indicating that the audio cache has finished saving without an error.  Includes an {@link #EXTRA_FILENAME} indicating which file was saved.
	 */
	public static final String BROADCAST_SAVED = "com.prisanix.noniyaibnqaym.AudioCache.broadcast.SAVED";
	/**
	 * Broadcast Intent Action indicating that saving or loading the audio cache was cancelled.  Includes an {@link #EXTRA_FILENAME}.
	 */
	public static final String BROADCAST_CANCELLED = "com.prisanix.noniyaibnqaym.AudioCache.broadcast.CANCELLED";
	/**
	 * Broadcast Intent Action indicating that the audio cache has an error.
	 */
	public static final String BROADCAST_ERROR = "com.prisanix.noniyaibnqaym.AudioCache.broadcast.ERROR";
	/**
	 * Broadcast Intent Action indicating that a requested file is already cached.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.prisanix.noniyaibnqaym.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * Broadcast Intent Action indicating that an audio cache item has begun downloading.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.prisanix.noniyaibnqaym.AudioCache.broadcast.DOWNLOADING";
	/**
	 * Broadcast Intent Action indicating that an audio cache item has finished downloading.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.prisanix.noniyaibnqaym.AudioCache.broadcast.DOWNLOADED";
	/**
	 * Broadcast Intent Action indicating that a downloaded file has been deleted.
	 */
	private static final String BROADCAST_DELETED = "com.prisanix.noniyaibnqaym.AudioCache.broadcast.DELETED";

	/**
	 * Channel id shared by the channel created in onCreate and the notification builder; both must
	 * use the same value or, on O and later, the notification has no valid channel.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	/**
	 * Name of the private SharedPreferences file that holds the not-found flags written by
	 * markNotFound and read by preload.
	 */
	private static final String SERVICE_KEY = "AudioCacheService";
	/**
	 * Joined with a cache filename to form a preference key, e.g. "notfound_" + "b" gives
	 * "notfound_b"; a true value makes preload skip that file.
	 */
	private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

	// Mapping from audio cache filenames to AudioCacheMap instances,
	// shared with the components that save and load them.
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Default capacity of a new AudioCacheMap.
	 */
	static int getDefaultCapacity() { return 1024; }

	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Count of operations holding the foreground notification: raised in
	 * startForegroundNotification, lowered in decrementActive and clamped at 0, where the service
	 * saves and leaves the foreground.
	 */
	private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Keys whose download completion should lower activeDownloads. Created lazily, and reset to
     * null when emptied, so isPending treats null as an empty set.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file whose map is in cacheMap. It stays empty until selectMap runs, serves as the
     * default name for save and load actions, and tags each download so the receivers can tell
     * current work from work for other files.
     */
    private String currentFilename = "";
    /**
     * File the saver is working on, or empty. It stops a second saver for the same file and
     * filters saver broadcasts for other files.
     */
    private String savingFilename;
    /**
     * File the loader is reading for a switch, or empty; loader results for other names are
     * ignored unless they come from a preload.
     */
    private String loadingFilename;
    // To prevent calling save twice, if cache did not change, we keep track of
    // the latest time a change was made to the cache.
    private long lastChangeTime;
    /**
     * Set to saveStartTime only when a save succeeds, so a failed or cancelled save leaves the
     * changes counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Taken when the saver starts, so changes made while it runs stay newer than lastSaveTime.
     */
    private long saveStartTime;

	/**
	 * A load held back until the save in progress ends. The saver receiver starts it after
	 * success, cancel or error alike, and startLoader clears it once that file is being loaded.
	 */
	private String pendingFilename = "";
    /**
     * Built once and reused, so progress updates change the same foreground notification rather
     * than creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Registered in onCreate and unregistered in onDestroy; a null value means not registered,
     * which keeps onCreate from registering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	// Listen for deleted files, and broadcast something in case anyone cares.
	private AudioCacheMap.ItemRemovalListener mapListener = new AudioCacheMap.ItemRemovalListener() {
		@Override
		public final void onItemRemoved(String tag, String filepath, boolean success) {
			if (success) {
				broadcastDeleted(tag, filepath);
			} else {
				broadcastErrorMessage(tag, getString(R.string.unable_to_delete_file, filepath));
			}
		}
	};
	/**
	 * Field initializers run before onCreate; onCreate replaces this map if it is null or the
	 * EMPTY sentinel and attaches itemListener to it.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
    
    /**
     * Each item state change the map reports stamps lastChangeTime, which makes
     * hasChangesSinceSave true until a save that started later succeeds, then broadcasts the
     * change and passes it to statusListener if one is set.
     */
    private StatusListener itemListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.State newState) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, newState);
			if (statusListener != null) statusListener.onStatusChanged(key, newState);
		}
	};

	/**
	 * Optional extra listener; it receives each change after the broadcast and may be null.
	 */
	private StatusListener statusListener;

	/**
	 * The state is sent as its enum name string. Every broadcast here adds CATEGORY_DEFAULT, so a
	 * receiving IntentFilter must list that category or it will not match.
	 */
	private void broadcastStatusChange(String key, CacheItem.State state) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, state.name());
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public final int getIndex(String key) {
		return cacheMap != null ? cacheMap.getIndex(key) : -1;
	}

	public final void setPosition(String key, int position) {
		if (cacheMap != null) cacheMap.setPosition(key, position);
	}

	public final void setPositionAndState(String key, int position, CacheItem.State state) {
		if (cacheMap != null) cacheMap.setPositionAndState(key, position, state);
	}

	public final void setState(String key, CacheItem.State state) {
		if (cacheMap != null) cacheMap.setState(key, state);
	}

    @Override
	public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

	@Override
    public void onCreate() {
        super.onCreate();
		// Order matters: the broadcast manager and notification manager come first because the
		// receivers and notifications set up later depend on them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        final int importance = NotificationManager.IMPORTANCE_LOW;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from O onward; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifChannel = new NotificationChannel(
            		NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
            notifChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notifChannel.setShowBadge(false);
            notifChannel.enableLights(false);
            notifChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notifChannel);
        }
        
		// A map detached by an earlier onDestroy is not reused; the new or kept map gets
		// itemListener so its changes count toward saving.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
		}
		cacheMap.statusListener = itemListener;


        // Each filter lists exactly the actions its receiver tests, plus CATEGORY_DEFAULT, because
        // the senders add that category.
        if (downloaderReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.DOWNLOADED");
			localFilter.addAction("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.DOWNLOADING");
        	localFilter.addAction("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.PROGRESS");	
        	localFilter.addAction("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.CANCELLED");
        	localFilter.addAction("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.ERROR");		
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, localFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.prisanix.noniyaibnqaym.AudioCacheSaver.broadcast.SAVED");
			localFilter.addAction("com.prisanix.noniyaibnqaym.AudioCacheSaver.broadcast.CANCELLED");
			localFilter.addAction("com.prisanix.noniyaibnqaym.AudioCacheSaver.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, localFilter);
				// Starting with no save or load marked in progress means no stale name can block
				// the first startSaver or startLoader.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.LOADED");
			localFilter.addAction("com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			localFilter.addAction("com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.CANCELLED");
			localFilter.addAction("com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, localFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.prisanix.noniyaibnqaym.AudioCacheUpdater.broadcast.SAVED");
			localFilter.addAction("com.prisanix.noniyaibnqaym.AudioCacheUpdater.broadcast.CANCELLED");
			localFilter.addAction("com.prisanix.noniyaibnqaym.AudioCacheUpdater.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, localFilter);
			}
		}
    }

	@Override
    public void onDestroy() {

        // Receivers go first so no late broadcast reaches a half torn-down service.
        if (downloaderReceiver != null) {
        	localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is cleared, because startSaver returns at once for a null map.
		// The listeners are then detached, since the map can outlive this service in the static
		// registry.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}
		cacheMap = null;
        super.onDestroy();
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader events only for downloads tagged with the current cache file or whose
         * key is already in cacheMap. DOWNLOADED is the exception: for other files it also hands
         * off to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

        	final String action = intent.getAction();
        	String tag = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.AUDIO_CACHE_FILENAME");
        	// A null or foreign tag gives false, e.g. tag "b" while currentFilename is "a".
        	boolean isCurrent = tag != null && tag.equals(currentFilename);
        	if ("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        		String from = intent.getStringExtra(EXTRA_FROM_URI);
        		if (from != null && from.length() > 0) {
        			// Downloads for other cache files whose key is not in this map are ignored at
        			// this stage.
        			if (!isCurrent && !cacheMap.contains(from)) {
        				return;
        			}
        			String to = intent.getStringExtra(EXTRA_TO_PATH);
        			cacheMap.setState(from, CacheItem.State.DOWNLOADING);
        			// Marked pending so the matching DOWNLOADED, CANCELLED or ERROR event lowers
        			// activeDownloads; startDownload has already raised it.
        			addPending(from);
					broadcastDownloading(from, to);
        		}
        	}
            // A plain if rather than else-if; the action strings differ, so only one branch runs.
            if ("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                	if (isCurrent || cacheMap.contains(from)) {
						final String to = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setDownloaded(from, true);
						cacheMap.setState(from, CacheItem.State.DOWNLOADED);
						// The autoplay PendingIntent travels in the downloader's broadcast; a
						// cancelled one is ignored so the bookkeeping below still runs.
						if (intent.getBooleanExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ex) {}
							}
						}
						// Read before removeActive, because removeActive deletes the entry
						// isPending looks up and would make a pending download look inactive.
						boolean wasActive = isCurrent || isPending(from);
						removeActive(from);
						broadcastDownloaded(from, to);
						// Lowered after the broadcast; if the count reaches zero, decrementActive
						// saves the changed map and removes the notification.
						if (wasActive) decrementActive();
					}
					// For a download tagged with another cache file, the updater records the
					// result in that file; its SAVED, CANCELLED or ERROR broadcast settles the
					// pending entry. A null tag is ignored by startUpdater.
					if (!isCurrent) {
						final String to = intent.getStringExtra(EXTRA_TO_PATH);
						startUpdater(tag, from, to, intent);
					}
				}
			}
			else if ("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String from = intent.getStringExtra(EXTRA_FROM_URI);
        		if (from != null && from.length() > 0) {
        			if (isCurrent || cacheMap.contains(from)) {
        				// Missing extras default to 0. The values are cast to int for setProgress;
        				// e.g. total 5000000 and progress 1250000 show a bar one quarter full.
        				long progressBytes = intent.getLongExtra("com.prisanix.noniyaibnqaym.extra.PROGRESS_BYTES", 0);
        				long totalBytes = intent.getLongExtra("com.prisanix.noniyaibnqaym.extra.TOTAL_BYTES", 0);
						String to = intent.getStringExtra(EXTRA_TO_PATH);
						// Shows only the file name, e.g. "/data/files/audio/track.mp3" gives
						// "track.mp3".
						String title = to != null ? baseName(to) : "";
						Notification n = getNotificationBuilder()
								.setContentText(title)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
        				// Same id as startForeground, so this replaces the foreground notification
        				// rather than adding a second one.
        				notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			}
           	else if ("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (isCurrent || cacheMap.contains(from)) {
						// The state is always recorded, but the count is lowered only for
						// downloads that were counted (current-file ones or pending ones).
						cacheMap.setState(from, CacheItem.State.CANCELLED);
						if (isCurrent || isPending(from)) {
							removeActive(from);
							decrementActive();
						}
					}
				}
			}
            else if ("com.prisanix.noniyaibnqaym.FileDownloader.broadcast.ERROR".equals(action)) {
        		String from = intent.getStringExtra(EXTRA_FROM_URI);
        		if (from != null && from.length() > 0) {
        			if (isCurrent || cacheMap.contains(from)) {
        				cacheMap.setState(from, CacheItem.State.ERROR);
						String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// With a message, the error is tied to this item through EXTRA_FILE;
						// without one, the generic error carries an empty file name.
						if (errorMsg != null && errorMsg.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_FILE, from);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else {
							broadcastError();
						}
						if (isCurrent || isPending(from)) {
							removeActive(from);
							decrementActive();
						}
			        }
        		}
        	}
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.prisanix.noniyaibnqaym.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String tag = intent.getStringExtra(EXTRA_FILENAME);
				if (tag != null && tag.equals(savingFilename)) {
					// The save holds what had changed when it started; later changes stay unsaved.
					lastSaveTime = saveStartTime;
					// Sent after lastSaveTime is updated, so a listener that checks for changes
					// sees the saved state.
					broadcastSaved(tag);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			else if ("com.prisanix.noniyaibnqaym.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String tag = intent.getStringExtra(EXTRA_FILENAME);
				if (tag != null && tag.equals(savingFilename)) {
					// Cancel and error leave lastSaveTime unchanged, so the next saveIfChanged
					// tries again.
					broadcastCancelled(tag);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			else if ("com.prisanix.noniyaibnqaym.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String tag = intent.getStringExtra(EXTRA_FILENAME);
				if (tag != null && tag.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String tag = intent.getStringExtra(EXTRA_FILENAME);
				if (tag != null && tag.length() > 0) {
					// MERGE_AND_DELETE marks loads started by preload. They merge into the current
					// map instead of switching files, and they leave loadingFilename untouched.
					// Any other load selects the file it read.
					if (intent.getBooleanExtra("com.prisanix.noniyaibnqaym.extra.MERGE_AND_DELETE", false)) {
						// False when the tag is the current file or no map is registered under it;
						// then nothing is announced.
						if (unloadAndMerge(tag)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(tag);
						}
					}
					else if (tag.equals(currentFilename) || tag.equals(loadingFilename)) {
						selectMap(tag, true);
						if (tag.equals(pendingFilename)) {
							pendingFilename = "";
						}
						// Stamped so the newly selected map counts as unsaved and the next
						// saveIfChanged writes it under its file name.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(tag);
						loadingFilename = "";
					}
				}
			}

			else if ("com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String tag = intent.getStringExtra(EXTRA_FILENAME);
				// Only the tracked load is reported; a cancelled preload is silent.
				if (tag != null && tag.equals(loadingFilename)) {
					broadcastCancelled(tag);
					loadingFilename = "";
				}
			}

			else if ("com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String tag = intent.getStringExtra(EXTRA_FILENAME);
				// A preload that finds no file flags it, so later preloads of that name skip the
				// loader; a missing file during a real switch is reported as an error.
				if (intent.getBooleanExtra("com.prisanix.noniyaibnqaym.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, tag);
				}
				else if (tag != null && tag.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.prisanix.noniyaibnqaym.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String tag = intent.getStringExtra(EXTRA_FILENAME);
				// Preload failures are silent; only the tracked load reports an error.
				if (!intent.getBooleanExtra("com.prisanix.noniyaibnqaym.extra.MERGE_AND_DELETE", false)
						&& tag != null && tag.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.prisanix.noniyaibnqaym.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.KEY");
				if (key != null && key.length() > 0) {
					final String to = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.PATH");
					if (intent.getBooleanExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ex) {}
						}
					}
					// If the DOWNLOADED handler already removed the key (it was also in cacheMap),
					// only the broadcast is repeated, so the count is not lowered twice for one
					// download.
					if (isPending(key)) {
						removeActive(key);
						broadcastDownloaded(key, to);
						decrementActive();
					} else {
						broadcastDownloaded(key, to);
					}
				}
			}

			else if ("com.prisanix.noniyaibnqaym.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancel and error only settle the count; nothing is broadcast for them here.
					if (isPending(key)) {
						removeActive(key);
						decrementActive();
					}
				}
			}
			else if ("com.prisanix.noniyaibnqaym.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.prisanix.noniyaibnqaym.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removeActive(key);
						decrementActive();
					}
				}
			}
		}
	}

	static void requestSave(final Context context, final AudioCacheService service) {
		// A live instance saves directly. Otherwise the save goes through startService with
		// EXTRA_ONLY_IF_CHANGED, so the receiving instance writes only if its own timestamps show
		// unsaved changes.
		if (service != null) {
			service.saveIfChanged();
		}
		else {
			Intent serviceIntent = new Intent(ACTION_SAVE_CACHE, null,
					context.getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
			context.startService(serviceIntent);
		}
	}

	/**
	 * Action that starts the service without doing any further work.
	 */
	public static final String ACTION_START = "com.prisanix.noniyaibnqaym.AudioCache.action.START";

	@Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // Dispatches on the action; START_NOT_STICKY means the system does not recreate the
        // service after it is killed unless intents are still pending.
        final String action = intent.getAction();
	    if (action.equals(ACTION_START)) {
			// Nothing to do besides keeping the service started.
		}
	    else if (action.equals(ACTION_SAVE_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFilename; if both are empty, startSaver
            // returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
            	filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
    		// Without EXTRA_ONLY_IF_CHANGED the save always starts, e.g. an explicit save to a new
    		// file name.
    		if (!onlyIfChanged || hasChangesSinceSave()) {
				saveCache(filename);
			}
        }
    	else if (action.equals(ACTION_LOAD_CACHE)) {
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for save; startLoader ignores an empty name, and also ignores a
            // name that is already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
            	filename = currentFilename;
            }
			startLoader(filename);
        }
        else if (!action.equals(ACTION_SET_ITEM)) {
        	if (action.equals(ACTION_DOWNLOAD)) {
		        startDownload(
		        		intent.getStringExtra(EXTRA_FROM_URI),
		        		intent.getBooleanExtra("com.prisanix.noniyaibnqaym.extra.OVERWRITE", false),
		        		intent.getBooleanExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY", false),
		        		intent.getParcelableExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY_INTENT")
				);
        	}
        	else if (action.equals(ACTION_DELETE)) {
		        delete(intent.getStringExtra(EXTRA_FROM_URI));		        
        	}
        }
        return Service.START_NOT_STICKY;
    }

    private void startForegroundNotification(Notification n) {
		// Each call must be matched by exactly one decrementActive, either at once in
		// startDownload or when the download's completion event arrives.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, n);
   }

	private NotificationCompat.Builder getNotificationBuilder() {
		// Created on first use with the application context; ongoing and alerting only once, so
		// progress updates make no sound.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
        	.setContentTitle(getString(R.string.status_downloading))
        	.setCategory(NotificationCompat.CATEGORY_SERVICE)
        	.setSmallIcon(android.R.drawable.stat_sys_download)
        	.setTicker("")
        	.setOnlyAlertOnce(true)
        	.setOngoing(true)
			.setShowWhen(false);
        }
        return notificationBuilder;
	}

    private void startUpdater(String tag, String key, String path, Intent intent) {

			// All three values must be non-empty. The copied downloader extras come first, so the
			// explicit filename, key and path put after them win over any copied values with the
			// same keys.
			if (tag != null && !tag.isEmpty() && key != null && !key.isEmpty()
					&& path != null && !path.isEmpty()) {
				Intent serviceIntent = new Intent("com.prisanix.noniyaibnqaym.AudioCacheUpdater.action.SET_DOWNLOADED", null,
						getApplicationContext(), AudioCacheUpdater.class);
				if (intent != null) {
					serviceIntent.putExtras(intent.getExtras());
				}
				serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.AUDIO_CACHE_FILENAME", tag);
				serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.KEY", key);
				serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.PATH", path);
				// Started as a foreground service, so on O and later the updater has to call
				// startForeground soon after it starts.
				ContextCompat.startForegroundService(this, serviceIntent);
			}
    }

	// ================================================================
	// Maps
	// ================================================================

    public static void registerMap(String filename, AudioCacheMap map) {
    	// An empty name is ignored and a null map removes the entry; ConcurrentHashMap rejects
    	// null keys and values, so both guards are needed before put.
    	if (filename != null && filename.length() > 0) {
    		if (cacheMaps == null) {
    			cacheMaps = new ConcurrentHashMap<>();
    		}
    		if (cacheMaps != null) {
    			if (map != null) {
					cacheMaps.put(filename, map);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
    	}
    }

    public static AudioCacheMap findMap(String filename) {
    	// Returns null for an empty name, an unregistered name, or before any map has been
    	// registered.
    	AudioCacheMap map = null;
    	if (filename != null && filename.length() > 0) {
    		if (cacheMaps != null) {
    			map = cacheMaps.get(filename);
    		}
    	}
    	return map;
    }

	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			// The flag is written with apply, which stores it without waiting for the disk write.
			SharedPreferences prefs = context.getSharedPreferences(SERVICE_KEY, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					String key = NOT_FOUND_KEY_PREFIX + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

    private void startSaver(String filename, AudioCacheMap map) {
    	// A save already running for the same file makes this a no-op; a different file replaces
    	// savingFilename, so results for the earlier file are then ignored.
    	if (filename == null || filename.length() <= 0 || map == null) {
			return;
		}
		if (!filename.equals(savingFilename)) {
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			// Registered before the saver starts, because the saver finds the map by filename in
			// the static registry.
			registerMap(filename, map);
			serviceIntent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, serviceIntent);
		}
    }

    void startLoader(String filename) {
    	if (filename == null || filename.length() <= 0) {
			return;
		}
		// A second request for the name already loading is dropped; starting it also clears a
		// matching deferred load so it cannot run twice.
		if (!filename.equals(loadingFilename)) {
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(serviceIntent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
    }

    private void selectMap(String filename, boolean deleteOldFiles) {
		// Selects the map for filename as current and always updates currentFilename.
		AudioCacheMap map = findMap(filename);
		// With no registered map, an empty placeholder is registered and becomes current at once,
		// and the loader is started to fill it; its LOADED event calls selectMap again.
		if (map == null) {
			cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
			cacheMap.statusListener = itemListener;
			registerMap(filename, cacheMap);
			startLoader(filename);
		}
		else {
			map.removalListener = mapListener;
			map.statusListener = itemListener;
			// The flag only controls merging: the previous map is merged into the selected one,
			// and only when they are different objects.
			if (deleteOldFiles && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		currentFilename = filename;
    }

	private boolean unloadAndMerge(String filename) {
		// Used only for preloads; merging a file into itself is refused by the currentFilename
		// check.
		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			AudioCacheMap map = findMap(filename);
			if (map != null) {
				map.removalListener = mapListener;
				map.statusListener = itemListener;
				// The preloaded map absorbs the current map and takes its place under
				// currentFilename. Example: on "a", preload "b" leaves cacheMap as b's map merged
				// with a's, registered as "a".
				if (map != cacheMap && cacheMap != null) {
					map.merge(cacheMap);
				}
				cacheMap = map;
				registerMap(currentFilename, cacheMap);
				// getFileStreamPath resolves the name inside the app's private files directory,
				// where the saver and loader keep cache files.
				File cacheFile = getFileStreamPath(filename);
				String filePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleted(boolean success) {
							// The result of deleting the merged cache file is ignored.
						}
					}).execute(filePath);
				}
				// The merged file is flagged and dropped from the registry, so a later
				// preload("b") does not load it again.
				markNotFound(this, filename);
				if (cacheMaps != null) {
					cacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	// ================================================================
	// Saving and loading
	// ================================================================

	private void saveIfChanged() {
		// Writes the current file only when there are unsaved changes; called from onDestroy and
		// when the last active download ends.
		if (hasChangesSinceSave()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	private void saveCache(String filename) {
		// No change check; writes the current map under the given name.
		startSaver(filename, cacheMap);
	}

	/**
	 * Example: change at 1000, save starts at 1500, another change at 1700, success arrives;
	 * lastSaveTime becomes 1500, which is below 1700, so one more save is still due.
	 */
	private boolean hasChangesSinceSave() {
		// Both stamps start at 0, so nothing counts as changed until a status change arrives. The
		// comparison is strictly greater, so a change in the same millisecond as the save's start
		// counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	// ================================================================
	// Broadcasts
	// ================================================================

    final void broadcastLoaded(String filename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The empty EXTRA_FILE means receivers cannot tie this error to an item.
     */
    final void broadcastError() {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String fromFile, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fromFile);
		localBroadcastManager.sendBroadcast(intent);
    }

	void broadcastSaved(String filename) {		
		// The file name lets listeners match the SAVED event to their own save request.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

    final void broadcastCancelled(String filename) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * The key goes in EXTRA_FROM_URI and the destination path in EXTRA_TO_PATH, the same layout
	 * the downloaded, already-in-cache and deleted broadcasts use.
	 */
	private void broadcastDownloading(String tag, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, tag);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String tag, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, tag);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String tag, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, tag);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String tag, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, tag);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	// ================================================================
	// Download
	// ================================================================


	private void removeActive(String tag) {
		// Resetting an emptied set to null keeps isPending and addPending consistent, since both
		// treat null as empty.
		if (pendingDownloads != null) {
			pendingDownloads.remove(tag);
			if (pendingDownloads.isEmpty()) pendingDownloads = null;
		}}
	private void decrementActive() {
		// Clamped so extra decrements cannot push the count below zero; at zero,
		// stopForeground(true) also removes the notification.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	static String baseName(String filepath) {
		// Handles both forward slashes and backslashes.
		if (filepath == null) return "";
		int pos = filepath.lastIndexOf('/');
		if (pos < 0) {
			pos = filepath.lastIndexOf('\\');
		}
		return pos >= 0 ? filepath.substring(pos + 1) : filepath;
	}

	public final boolean delete(String tag) {
		// Works only while NetworkUtils.isConnected() reports true and the item is available. It
		// then returns true even when the path is empty and nothing changes.
		if (cacheMap == null || tag == null || tag.length() <= 0) return false;
		if (NetworkUtils.isConnected()) {
			if (cacheMap.isAvailable(tag)) {
				final String path = cacheMap.getFilePath(tag);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						// Deletion runs in the background; the callback marks the item not
						// downloaded and READY on success, or broadcasts an error naming the path.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onDeleted(boolean success) {
								if (success) {
									cacheMap.setDownloaded(tag, false);
									cacheMap.setState(tag, CacheItem.State.READY);
									broadcastDeleted(tag, path);
								}
								else {
									broadcastErrorMessage(tag, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					}
					else {
						// A file already gone only needs its flags reset, which happens right away
						// with no broadcast.
						cacheMap.setDownloaded(tag, false);
						cacheMap.setState(tag, CacheItem.State.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final boolean isAvailable(String key) {
		// These accessors return neutral values (false, NONE, an empty item, "") when no map is
		// present.
		return cacheMap != null ? cacheMap.isAvailable(key) : false;
	}

	public final boolean isInCache(String key) {
		return cacheMap != null ? cacheMap.contains(key) : false;
	}
	

	@Override
	public final CacheItem.State getState(String key) {
		return cacheMap != null ? cacheMap.getState(key) : CacheItem.State.NONE;
	}

	public final void setPinned(String key, boolean isPinned) {
		if (cacheMap != null) cacheMap.setDownloaded(key, isPinned);
	}

	public final CacheItem getItem(String key) {
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	public final String getFilePath(String tag) {
		return cacheMap != null ? cacheMap.getFilePath(tag) : "";
	}

	public final String getFileName(String tag) {
		return cacheMap != null ? cacheMap.getFileName(tag) : "";
	}

	/**
	 * Returns the cache directory.
	 * @return The full path of the cache directory.
	 */
	public final String getDirectory() { return cacheMap != null ? cacheMap.getDirectory() : ""; }

	public final void preload(final String filename) {

    	if (filename.length() > 0) {
			boolean notFound;
			if (filename.length() <= 0) {
				notFound = false;
			} else {
				SharedPreferences prefs = getSharedPreferences(SERVICE_KEY, Context.MODE_PRIVATE);
				notFound = prefs != null ? prefs.getBoolean(NOT_FOUND_KEY_PREFIX + filename, false) : false;
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
				serviceIntent.putExtra(EXTRA_FILENAME, filename);
				serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.MERGE_AND_DELETE", true);
				startService(serviceIntent);
			}
		}
	}

	public final void load(final String filename) {

		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					selectMap(filename, true);
					return;
				}
				registerMap(currentFilename, cacheMap);
				saveCache(currentFilename);
			}
			selectMap(filename, false);
		}
	}

    final boolean isPending(String tag) {
        // A null tag or a missing set means not pending.
        return pendingDownloads != null && tag != null && pendingDownloads.contains(tag);
    }

	private void addPending( String tag) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(tag);
	}

	/**
	 * Download a file without overwriting an existing one.
	 * @param tag The URL of the file.
	 * @param autoplay Passed to the downloader as the autoplay flag.
	 */
	public final boolean download(String tag, boolean autoplay) {
		return startDownload(tag, false, autoplay, null);
	}

	/**
	 * Downloads a file and autoplays it if specified. If the file is already in
	 * cache, will only set the cache metadata and won't actually download it.
	 *
	 * @param tag The URL of the file to download
	 * @param overwrite If true, will redownload even if the file is already cached.
	 * @param autoplay If true, the autoplay intent is sent when the download completes.
	 * @param autoplayIntent A PendingIntent containing an Intent for ACTION_PLAY or whatever
	 * you want to do when the download completes.
	 * @return true if the file is already pending or cached, or the download was started.
	 */
	public final boolean startDownload(String tag, boolean overwrite, boolean autoplay,
						  PendingIntent autoplayIntent) {

		// A repeat request for a download already in flight returns without raising the count
		// again.
		if (isPending(tag)) {
			return true;
		}

		// The foreground notification comes first, before any validation, so every return below
		// that does not leave the tag pending has to call decrementActive.
		Notification n = getNotificationBuilder()
				.setContentText("")
				.build();
		startForegroundNotification(n);
		if (cacheMap == null || tag == null || tag.length() == 0) {
			decrementActive();
			return false;
		}
		// With overwrite off, an available item whose file still exists is only set to READY and
		// announced; if the file is gone, it falls through to a new download.
		if (!overwrite && cacheMap.isAvailable(tag)) {
			// Already downloaded; just mark the item as ready.
			String outFilepath = cacheMap.getFilePath(tag);
			File f = new File(outFilepath);
			boolean fileExists = f != null && f.exists();
			if (fileExists) {
				cacheMap.setState(tag, CacheItem.State.READY);
				broadcastAlreadyInCache(tag, outFilepath);
				decrementActive();
				return true;
			}
		}

		boolean result = false;
		if (NetworkUtils.isConnected()) { 
			// Marked QUEUED before the downloader starts; a file name is created and stored so
			// EXTRA_TO_PATH reflects it.
			cacheMap.setState(tag, CacheItem.State.QUEUED);
			File dir = new File(cacheMap.getDirectory());
			dir.mkdirs();
			String fileName = cacheMap.createFileName(tag);
			cacheMap.setFileName(tag, fileName);
			Intent serviceIntent = new Intent(this, FileDownloader.class);
			serviceIntent.putExtra(EXTRA_FROM_URI, tag);
			serviceIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(tag));
			serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.ACCEPT_HEADER", "audio/*");
			serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY", autoplay);
			// Tagged with the current file so that, if the cache file changes before completion,
			// the receivers send the result to the updater for that file.
			serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.AUDIO_CACHE_FILENAME", currentFilename);
			serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.OVERWRITE", false);
			// text/html is listed as a MIME type the downloader should not accept.
			ArrayList<String> unacceptableTypes = new ArrayList<String>();
			unacceptableTypes.add("text/html");
			serviceIntent.putStringArrayListExtra(
					"com.prisanix.noniyaibnqaym.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
			startService(serviceIntent);
			// Marked pending only after the downloader is started; its DOWNLOADING broadcast adds
			// the same key again, which a set ignores.
			addPending(tag);

			result = true;
		}
		// Without a connection nothing was started, so the count raised above is undone.
		if (!result) {
			decrementActive();
		}
		return result;
	}

	/**
	 * Cancels an ongoing download.
	 *
	 * @param tag The URL of the file to cancel.
	 */
	public final void cancelDownload(String tag) {
		if (cacheMap == null || tag == null || tag.length() <= 0) {
			return;
		}
		CacheItem.State state = cacheMap.getState(tag);
		// Only queued or downloading items are cancelled; the downloader's CANCELLED broadcast
		// then updates the state and the count.
		if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
			Intent serviceIntent = new Intent("com.prisanix.noniyaibnqaym.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			serviceIntent.putExtra(EXTRA_FROM_URI, tag);
			serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.TIMESTAMP", System.currentTimeMillis());
			serviceIntent.putExtra("com.prisanix.noniyaibnqaym.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(serviceIntent);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

}
