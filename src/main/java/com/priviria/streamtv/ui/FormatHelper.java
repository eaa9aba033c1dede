/*
 * Turns millisecond values into clock strings and into labels for the minutes left.
 */
package com.priviria.streamtv.ui;

import java.util.Locale;

public final class FormatHelper {

    private FormatHelper() {}

    public static String formatDuration(long millis) {
        if (millis <= 0) {
            return "00:00";
        }
        // For example, 3,725,000 ms gives 1:02:05, while 65,000 ms gives 01:05 with no hour field.
        long totalSeconds = millis / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    public static String formatProgress(long positionMs, long durationMs) {
        String pos = formatDuration(positionMs);
        if (durationMs > 0) {
            return pos + " / " + formatDuration(durationMs);
        }
        return pos;
    }

    public static String formatRemaining(long positionMs, long durationMs) {
        // Empty when the duration is unknown or the position has reached the end.
        if (durationMs <= 0 || positionMs >= durationMs) {
            return "";
        }
        long remainingMs = durationMs - positionMs;
        // Minutes are rounded: 90 minutes left gives "Restam 1h 30m", while 29 s rounds to 0,
        // which still reads as one minute.
        long minutes = Math.round(remainingMs / 60000.0);
        if (minutes <= 1) return "Resta 1 min";
        if (minutes < 60) return "Restam " + minutes + " min";

        long hours = minutes / 60;
        long rem = minutes % 60;
        if (rem == 0) {
            return hours > 1 ? "Restam " + hours + " horas" : "Resta 1 hora";
        }
        return "Restam " + hours + "h " + rem + "m";
    }

    public static String formatRemainingShort(long positionMs, long durationMs) {
        if (durationMs <= 0 || positionMs >= durationMs) {
            return "";
        }
        // The floor of 1 keeps short remainders visible, so 20 s gives "1 min", and 120 minutes
        // gives "2h".
        long minutes = Math.max(1, Math.round((durationMs - positionMs) / 60000.0));
        if (minutes < 60) {
            return minutes + " min";
        }
        long hours = minutes / 60;
        long rem = minutes % 60;
        return rem == 0 ? hours + "h" : hours + "h " + rem + "m";
    }
}
