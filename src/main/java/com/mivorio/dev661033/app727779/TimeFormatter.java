/*
 * Turns milliseconds into the player's clock text.
 */
package com.mivorio.dev661033.app727779;

import java.util.Locale;

/**
 * Player times: milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        // Negative positions show as 0:00, and the integer division drops any part second, so 4999
        // ms reads 0:04.
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // For example, 3,725,000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "1:02:05".
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
