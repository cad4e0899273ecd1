/*
 * Splits milliseconds into hours, minutes and seconds with whole-number division, dropping any
 * fraction of a second.
 */
package com.valleno.ftr;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. Western digits in every
 * locale, so the text matches the screen's own "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        // Example: 3725000 ms is 3725 s, giving 1:02:05; 65000 ms gives 1:05.
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
