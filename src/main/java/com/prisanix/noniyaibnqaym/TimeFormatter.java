package com.prisanix.noniyaibnqaym;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download progress for the player screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; negative values count as 0. */
    public static String formatDuration(int seconds) {
        if (seconds < 0) seconds = 0;
        final int hours = seconds / 3600;
        final int minutes = (seconds / 60) % 60;
        final int secs = seconds % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** formatDuration of a time in milliseconds. */
    public static String formatTime(int milliseconds) {
        return formatDuration(milliseconds / 1000);
    }

    /** Fills a format such as "Downloading %1$s of %2$s" with the two sizes. */
    public static String formatProgressOfTotal(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills a format such as "Downloading %1$s" with the size. */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in kilobytes (1024 bytes), capped to fit an int, for progress bar ranges. */
    public static int formatSize(long bytes) {
        if (bytes <= 0) return 0;
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }
}
