package com.mivorio.dev629509.app623843;

import java.util.Locale;

/**
 * Formats a playback time for the control bar.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** ms as "m:ss", minutes not wrapped into hours: 61000 is "1:01", 3600000 is "60:00". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
