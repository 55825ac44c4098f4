/*
 * Rate-limits automatic recoveries to at most two per fixed two-minute window, which only restarts
 * on the first request made after the previous window expired.
 */
package com.drasaren.portuguesecoach;

final class WebViewRecoveryPolicy {

    static final long WINDOW_MS = 2 * 60_000L;
    static final int MAX_AUTOMATIC_RECOVERIES = 2;

    private long windowStartedAt = -1L;
    private int automaticRecoveries = 0;

    synchronized boolean requestAutomaticRecovery(long nowMs) {
        // Negative times clamp to zero, so a window opened at 0 resets at 120000.
        long now = Math.max(0L, nowMs);
        if (windowStartedAt < 0L || now - windowStartedAt >= WINDOW_MS) {
            windowStartedAt = now;
            automaticRecoveries = 0;
        }

        if (automaticRecoveries >= MAX_AUTOMATIC_RECOVERIES) {
            return false;
        }
        automaticRecoveries++;
        return true;
    }
}
