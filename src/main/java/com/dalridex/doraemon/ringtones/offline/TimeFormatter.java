package com.dalridex.doraemon.ringtones.offline;

import java.util.Locale;

/**
 * Formats a playback position for the player's time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", such as "0:00" or "12:05". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
