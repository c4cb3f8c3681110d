package com.zenrorio.lfm;

/**
 * Lyrics synchronization offset in milliseconds, clamped to ±600 seconds.
 */
final class LyricsOffset {

    /**
     * 600,000 ms is 10 minutes in either direction.
     */
    static final long MAX_OFFSET_MS = 600_000L;

    private long offsetMs;

    LyricsOffset(long offsetMs) {
        setOffsetMs(offsetMs);
    }

    static long clampOffset(long offsetMs) {
        return Math.max(-MAX_OFFSET_MS, Math.min(MAX_OFFSET_MS, offsetMs));
    }

    /**
     * Adds without overflowing: the result saturates at {@code Long.MIN_VALUE} or
     * {@code Long.MAX_VALUE}.
     */
    private static long saturatedAdd(long value, long delta) {
        // Comparing against MAX_VALUE - delta avoids computing a sum that would overflow. For
        // example, value = MAX_VALUE - 5 with delta = 10 returns MAX_VALUE.
        if (delta > 0 && value > Long.MAX_VALUE - delta) {
            return Long.MAX_VALUE;
        }
        if (delta < 0 && value < Long.MIN_VALUE - delta) {
            return Long.MIN_VALUE;
        }
        return value + delta;
    }

    long getOffsetMs() {
        return offsetMs;
    }

    /**
     * Turns the player's real position into the matching position in lyrics time.
     */
    long positionInLyrics(long actualPositionMs) {
        // Negating is safe because offsetMs is clamped to ±600,000. With an offset of 2,000,
        // player position 10,000 becomes lyrics time 8,000.
        return saturatedAdd(actualPositionMs, -offsetMs);
    }

    /**
     * Turns a position in lyrics time into a player position, never below zero and,
     * when the duration is known, never past it.
     */
    long seekPosition(long scrubPositionMs, long durationMs) {
        // This is the inverse of positionInLyrics: lyrics time 8,000 with an offset of 2,000 seeks
        // to 10,000.
        long position = Math.max(0, saturatedAdd(scrubPositionMs, offsetMs));
        // A negative duration is treated as unknown, so only the lower bound applies.
        return durationMs >= 0 ? Math.min(position, durationMs) : position;
    }

    void setOffsetMs(long offsetMs) {
        this.offsetMs = clampOffset(offsetMs);
    }
}
