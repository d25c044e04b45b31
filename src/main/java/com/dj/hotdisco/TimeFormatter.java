/*
 * Stateless formatter in which minutes are never wrapped into hours.
 */
package com.dj.hotdisco;

/**
 * Formats a position or duration in milliseconds as "m:ss".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negatives clamp to 0:00 and fractions of a second are dropped: 125999 gives 2:05, and
        // 3725000 gives 62:05.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
