package cloud.torviria.younessouilas;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times ("m:ss" or "h:mm:ss") and download sizes for the player screens.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * 0 gives "0:00", 75 gives "1:15", 3725 gives "1:02:05". Negative values count as 0.
     */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Like formatSeconds, for a time in milliseconds; the part below a second is dropped.
     */
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /**
     * Same as formatMillis.
     */
    public static String format(int millis) {
        return formatMillis(millis);
    }

    /**
     * Fills a two-argument format such as "Downloading %1$s of %2$s" with the short file sizes of
     * current and total.
     */
    public static String formatByteProgress(Context context, long current, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, current),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills a one-argument format such as "Downloading %1$s" with the short file size of current.
     */
    public static String formatByteSize(Context context, long current, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, current));
    }

    /**
     * Byte counts in KiB, so a long size fits the int range of a ProgressBar. Use the same
     * conversion for max and progress. Negative counts give 0.
     */
    public static int toProgressUnits(long bytes) {
        if (bytes <= 0) {
            return 0;
        }
        return (int) Math.min(bytes / 1024L, Integer.MAX_VALUE);
    }
}
