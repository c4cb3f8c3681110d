package com.zenrorio.lfm;

/**
 * Pure time and entitlement decisions; each helper is a deterministic
 * function of its inputs.
 */
final class PremiumTimeRules {

    private PremiumTimeRules() {
    }

    /** The recorded start time when positive, otherwise {@code nowMs}. */
    static long purchaseStartedAt(long recordedStartedAt, long nowMs) {
        // Zero or a negative value counts as no recorded start.
        return recordedStartedAt > 0L ? recordedStartedAt : nowMs;
    }

    /**
     * The preferred time when positive, otherwise the fallback, but never
     * earlier than {@code floorTime}.
     */
    static long anchorTime(long fallbackTime, long preferredTime,
                           long floorTime) {
        // Example: anchorTime(100, 0, 150) gives 150, and anchorTime(100, 200, 150) gives 200.
        long deadline = preferredTime > 0L
                ? preferredTime : fallbackTime;
        return Math.max(deadline, floorTime);
    }

    /**
     * Advances {@code baseTime} by the elapsed-realtime time since
     * {@code elapsedStart} (none if the clock went backwards, saturating on
     * overflow), but never below the floor (or the fallback when the floor
     * is not positive).
     */
    static long effectiveNow(long fallbackTime, long floorTime,
                             long baseTime, long elapsedStart,
                             long elapsedNow) {
        // If elapsedNow is below elapsedStart the delta is 0, so time never runs backwards from
        // baseTime.
        long elapsedDelta = elapsedNow >= elapsedStart
                ? elapsedNow - elapsedStart : 0L;
        // The check runs before adding so the sum cannot wrap negative. Example: base 10, start 5,
        // now 8 gives 13; with floor 0 and fallback 20 the result is 20.
        long predicted = baseTime <= Long.MAX_VALUE - elapsedDelta
                ? baseTime + elapsedDelta : Long.MAX_VALUE;
        return Math.max(predicted, floorTime > 0L ? floorTime : fallbackTime);
    }

    /**
     * Lifetime premium excludes a timed entitlement; otherwise either a timed
     * premium or an active trial grants one.
     */
    static boolean grantsTimedPremium(boolean lifetimePremium,
                                      boolean timedPremiumElementConfirmed,
                                      boolean trialActiveElementConfirmed) {
        return !lifetimePremium && (timedPremiumElementConfirmed || trialActiveElementConfirmed);
    }

    /** True only for a positive [start, start + duration) window. */
    static boolean isWithin(long now, long start, long duration) {
        // Non-positive inputs count as unset. Both times are positive, so now - start cannot
        // overflow.
        if (now <= 0L || start <= 0L || duration <= 0L) {
            return false;
        }
        long elapsed = now - start;
        // Example: start 1000 and duration 500 include now 1499 but not 1500.
        return elapsed >= 0L && elapsed < duration;
    }

    static boolean needsEmptyConfirmation(long pendingTempCount,
                                          boolean rowElapsedSupported) {
        return pendingTempCount > 0L || rowElapsedSupported;
    }
}
