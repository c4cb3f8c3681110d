package com.zenrorio.lfm;

/**
 * Decision and bookkeeping logic for service starts, kept free of Android types:
 * whether a start arms the foreground notification, and the pending-hold state
 * together with the latest start id.
 */
final class ServiceStartGate {

    private int latestStartId;
    private boolean holdPending;

    /**
     * Whether the foreground notification should be armed for a start; always true
     * below level 31.
     */
    static boolean shouldArm(boolean requested, int sdkInt) {
        // Level 31 is Android 12.
        return requested || sdkInt < 31;
    }

    /**
     * Skips only when both flags are set.
     */
    static boolean shouldSkipForVideoSession(boolean videoSession, boolean sessionActive) {
        return videoSession && sessionActive;
    }

    /**
     * Records the start id and reports whether a new hold began. Returns false (and
     * leaves the already-pending hold untouched) when {@link #holdPending} is already true.
     */
    boolean beginHold(int startId) {
        // The id is recorded even when a hold is already pending.
        noteStart(startId);
        if (holdPending) return false;
        holdPending = true;
        return true;
    }

    /** Disarms the hold. Idempotent. */
    void cancel() { holdPending = false; }

    /**
     * Same effect as cancel(): both only clear the flag.
     */
    void holdFinished() { holdPending = false; }

    int latestStartId() { return latestStartId; }

    /** Records the latest {@code startId}, unconditionally. */
    void noteStart(int startId) { latestStartId = startId; }
}
