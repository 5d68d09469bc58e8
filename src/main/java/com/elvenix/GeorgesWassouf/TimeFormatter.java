/*
 * Turns milliseconds into minutes and seconds text, without an hours field.
 */
package com.elvenix.GeorgesWassouf;

import java.util.Locale;

/**
 * Formats a playback time for the player bar.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 75000 gives "1:15". */
    public static String format(int millis) {
        // Division truncates, so 75999 gives 1:15, and minutes never roll into hours: 3725000
        // gives 62:05.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
