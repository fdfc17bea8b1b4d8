/*
 * Splits a millisecond count into whole hours, minutes and seconds and builds the text in one
 * StringBuilder. Seconds are always padded to two digits, and minutes only when an hour part leads
 * them.
 */
package com.mivorio.dev628627.app651385;

/**
 * Formats an elapsed time for display: "m:ss", or "h:mm:ss" from one hour up.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input clamps to zero, giving "0:00", and any remainder under a second is
        // dropped; e.g. 3725000 ms is 3725 s, or 1 h 2 min 5 s, which gives "1:02:05".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        StringBuilder text = new StringBuilder();

        if (hours > 0) {
            text.append(hours).append(':');

            if (minutes < 10) {
                text.append('0');
            }
        }

        text.append(minutes).append(':');

        if (seconds < 10) {
            text.append('0');
        }

        return text.append(seconds).toString();
    }
}
