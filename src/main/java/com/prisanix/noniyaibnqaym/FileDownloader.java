/*
 * Downloads each request in turn on the IntentService worker thread and reports every step through
 * local broadcasts built by createBroadcast. onStartCommand runs on the main thread and records a
 * CANCEL in cancelledUris at once. The worker checks that set before it connects, after each chunk
 * it reads and after the transfer ends, so the set is the only state the two threads share.
 * onHandleIntent rejects requests with no URL or path, skips ones that are cancelled or already on
 * disk, and hands the rest to download. onCreate has to set broadcastManager before any of this
 * can report.
 */
package com.prisanix.noniyaibnqaym;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time on the worker
 * thread. The data goes to TO_PATH + ".part", which is renamed to TO_PATH when complete. Outcomes
 * are local broadcasts carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    /**
     * A request with this action and EXTRA_FROM_URI cancels the running download of that URI and
     * any queued before the CANCEL itself.
     */
    static final String ACTION_CANCEL = "com.prisanix.noniyaibnqaym.FileDownloader.action.CANCEL";

    /**
     * A handled request ends with DOWNLOADED, CANCELLED or ERROR. DOWNLOADING comes first only
     * when a download is attempted, and PROGRESS only after a 2xx response.
     */
    static final String BROADCAST_DOWNLOADING = "com.prisanix.noniyaibnqaym.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.prisanix.noniyaibnqaym.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.prisanix.noniyaibnqaym.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.prisanix.noniyaibnqaym.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.prisanix.noniyaibnqaym.FileDownloader.broadcast.ERROR";

    /**
     * UNACCEPTABLE_MIME_TYPES is compared by base type. TOTAL_BYTES is 0 when the length is
     * unknown.
     */
    static final String EXTRA_ACCEPT_HEADER = "com.prisanix.noniyaibnqaym.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.prisanix.noniyaibnqaym.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.prisanix.noniyaibnqaym.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.prisanix.noniyaibnqaym.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_AUTOPLAY = "com.prisanix.noniyaibnqaym.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.prisanix.noniyaibnqaym.extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES = "com.prisanix.noniyaibnqaym.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.prisanix.noniyaibnqaym.extra.TOTAL_BYTES";

    /** At most one PROGRESS broadcast per this many milliseconds, besides the first and last. */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * A connect or read that passes these limits throws an IOException, which ends the download as
     * ERROR and deletes the partial file.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * URIs whose downloads are cancelled. Added on the main thread by onStartCommand; the queued
     * CANCEL removes its URI once every download queued before it has seen the mark.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the download that
     * is running instead of waiting behind it. The CANCEL is still queued; other queued downloads
     * go on, so the service is not stopped here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Example: with two requests for URL A queued and then CANCEL A, both requests end as
            // CANCELLED. The handled CANCEL then clears the mark, so a later request for A
            // downloads again.
            if (from != null) cancelledUris.add(from);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Clearing the mark here, in queue order, means it only affects downloads that were queued
        // before this CANCEL.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            final String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (from != null) cancelledUris.remove(from);
            return;
        }
        final String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A null or empty URL or path is reported as ERROR before any file or network access.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcast(BROADCAST_ERROR, intent, getString(R.string.error_download_failed, "no URL or path"));
            return;
        }
        // A download cancelled while still queued ends without opening a connection.
        if (cancelledUris.contains(from)) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        final File target = new File(to);
        // When OVERWRITE is unset, an existing target counts as done. No network access happens,
        // and the autoplay extras are still passed on.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent, null);
        download(intent, from, target);
    }

    private void download(Intent intent, String from, File target) {
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status outside 200–299 ends as ERROR carrying the code and the server's message,
            // for example 404 with "Not Found".
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                final String message = connection.getResponseMessage();
                broadcast(BROADCAST_ERROR, intent,
                        getString(R.string.error_http_status, code, message != null ? message : ""));
                return;
            }
            // Example: a server type "text/html; charset=UTF-8" becomes "text/html" and matches a
            // refused entry "TEXT/HTML". When the server sends no type, the check is skipped.
            final String type = baseType(connection.getContentType());
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && type.length() > 0) {
                for (final String r : refused) {
                    if (type.equals(baseType(r))) {
                        broadcast(BROADCAST_ERROR, intent, getString(R.string.error_unacceptable_type, type));
                        return;
                    }
                }
            }
            // -1 when the server sends no length; broadcasts then carry 0.
            final long total = connection.getContentLength();
            final File dir = target.getParentFile();
            // If the directory can't be created, the FileOutputStream below fails and the download
            // ends as ERROR.
            if (dir != null) dir.mkdirs();

            long written = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                // A first PROGRESS of 0 bytes is sent before any data arrives.
                broadcastProgress(intent, 0, total);
                long lastProgress = SystemClock.elapsedRealtime();
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so the chunk just read is
                    // dropped once the URI is marked.
                    if (cancelledUris.contains(from)) break;
                    out.write(buffer, 0, count);
                    written += count;
                    final long now = SystemClock.elapsedRealtime();
                    // Example: with chunks arriving every 100 ms, about every fifth chunk sends a
                    // PROGRESS.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(intent, written, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after the loop, which also catches a mark set after the last chunk.
            // The partial file is removed so no stale .part remains.
            if (cancelledUris.contains(from)) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent, null);
                return;
            }
            // Example: total 1000 and written 600 throws "ended after 600 of 1000 bytes", which
            // goes to the catch below. When the length is unknown (-1), no check is possible.
            if (total >= 0 && written < total) {
                throw new IOException(String.format(Locale.US, "ended after %d of %d bytes", written, total));
            }
            // A final PROGRESS carries the full count, however recent the last one was.
            broadcastProgress(intent, written, total);
            // The old target is removed first so that an overwrite replaces it. If the rename
            // still fails, the catch deletes the partial file.
            if (target.exists()) target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("unable to rename " + part + " to " + target);
            }
            broadcastDownloaded(intent);
        } catch (IOException | RuntimeException e) {
            // The message comes from the exception's text, or its class name when there is none,
            // such as SocketTimeoutException.
            part.delete();
            final String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            broadcast(BROADCAST_ERROR, intent, getString(R.string.error_download_failed, reason));
        } finally {
            // Runs on every path, including the early ERROR returns.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The MIME type without parameters, in lower case; "" for null.
     */
    private static String baseType(String contentType) {
        // Example: " Audio/MPEG ; q=1" gives "audio/mpeg".
        if (contentType == null) return "";
        final int semicolon = contentType.indexOf(';');
        final String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    /**
     * Each broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the request, so
     * receivers can tell which download it belongs to. Because of the added category, a receiver's
     * filter must list CATEGORY_DEFAULT to match.
     */
    private Intent createBroadcast(String action, Intent request) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        final Intent intent = createBroadcast(action, request);
        // A null message leaves the ERROR_MESSAGE extra out.
        if (errorMessage != null) intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long written, long total) {
        final Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, written);
        // Both -1 (no length sent) and 0 go out as 0, so receivers can't tell an empty body from
        // an unknown size.
        intent.putExtra(EXTRA_TOTAL_BYTES, total > 0 ? total : 0L);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED passes AUTOPLAY and AUTOPLAY_INTENT on from the request.
     */
    private void broadcastDownloaded(Intent request) {
        final Intent intent = createBroadcast(BROADCAST_DOWNLOADED, request);
        // AUTOPLAY defaults to false when the request lacks it. AUTOPLAY_INTENT is only added when
        // present.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        final Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        broadcastManager.sendBroadcast(intent);
    }
}
