/*
 * Turns a millisecond count into a clock string and leaves out the hour field below one hour; the
 * class only holds this static method and cannot be instantiated.
 */
package com.dorvavia.Disco.Radio;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * millis as "m:ss", for example 65000 gives "1:05", and from one hour on as "h:mm:ss", for
     * example 3725000 gives "1:02:05". A negative value counts as 0.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours take the rest: 3725000 gives 3725 seconds, 1 hour, 62 %
        // 60 = 2 minutes and 5 seconds.
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
