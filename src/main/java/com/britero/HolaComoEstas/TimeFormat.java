/*
 * Formats a millisecond duration as a clock-style string; Locale.US keeps the digits ASCII
 * whatever the device locale.
 */
package com.britero.HolaComoEstas;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on: 61000 gives "1:01", 3661000 gives "1:01:01".
     */
    static String format(int ms) {
        // Drops part seconds: 1999 gives 0:01.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
