/*
 * Pure arithmetic for a scrub track: bubble placement from a clamped fraction, and a drag slop
 * test in pixels.
 */
package com.zenrorio.lfm;

/**
 * Pure arithmetic helpers for drag handling.
 */
final class ScrubMath {
    private ScrubMath() {
    }

    static int bubbleLeft(int trackWidth, int bubbleWidth, float fraction) {
        float clamped = Math.max(0f, Math.min(1f, fraction));
        return Math.round(Math.max(0, trackWidth - bubbleWidth) * clamped);
    }

    static boolean movedPastSlop(long from, long to,
                                 long duration, int trackWidth, int slop) {
        if (duration <= 0 || trackWidth <= 0) return true;
        // Time distance becomes pixels. For example, 1000 of 10000 on 500 px gives 50.
        return Math.abs((double) to - from) * trackWidth / duration >= slop;
    }
}
