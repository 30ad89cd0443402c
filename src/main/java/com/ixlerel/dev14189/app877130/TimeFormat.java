package com.ixlerel.dev14189.app877130;

import java.util.Locale;

/**
 * Formats a track time for the player screens.
 */
public class TimeFormat {

    /**
     * Milliseconds as "m:ss", e.g. 0 gives "0:00" and 754000 gives "12:34". Minutes keep growing
     * past an hour; a negative time counts as 0.
     */
    public static String format(int ms) {
        final int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
