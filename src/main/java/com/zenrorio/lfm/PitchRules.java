/*
 * Stateless helpers for pitch. They convert between a semitone offset and a pitch multiplier, both
 * clamped to one octave either way. They also decide when playback needs a pitch rebuild, when a
 * pitch recovery may start, and when a source change should restore pitch.
 */
package com.zenrorio.lfm;

/**
 * Pure rules for pitch conversion and pitch recovery scheduling.
 */
final class PitchRules {
    static final int MIN_SEMITONES = -12;
    static final int MAX_SEMITONES = 12;
    static final long PITCH_RECOVERY_COOLDOWN_MS = 10_000L;

    private PitchRules() {
    }

    static float pitchForSemitones(int semitones) {
        int clamped = Math.max(MIN_SEMITONES, Math.min(MAX_SEMITONES, semitones));
        // Each semitone multiplies by the twelfth root of two: 12 gives 2.0, -12 gives 0.5, 7
        // gives about 1.498. An input of 20 is clamped to 12 first.
        return (float) Math.pow(2.0d, clamped / 12.0d);
    }

    static int semitonesForPitch(float pitch) {
        // The negated comparison also catches NaN, along with zero and negative values, and maps
        // them all to 0.
        if (!(pitch > 0f)) return 0;
        // Twelve times the base-2 log, rounded: 1.5 gives about 7.02, so 7. This inverts
        // pitchForSemitones for whole semitones.
        int semitones = (int) Math.round(Math.log(pitch) * 12.0d / Math.log(2.0d));
        return Math.max(MIN_SEMITONES, Math.min(MAX_SEMITONES, semitones));
    }

    static boolean requiresPitchRebuild(float pitch, float rate) {
        // A tolerance of 0.01 on each value: pitch 1.005 at rate 1.0 needs no rebuild, pitch 1.02
        // does.
        return Math.abs(pitch - 1.0f) > 0.01f || Math.abs(rate - 1.0f) > 0.01f;
    }

    /**
     * Never while a recovery is in flight or without a positive target. A forced
     * recovery starts at once; otherwise all conditions must hold and the
     * cooldown must have passed.
     */
    static boolean canStartPitchRecovery(boolean force,
                                         boolean persistedPreserve,
                                         boolean moduleSessionActive,
                                         boolean sourceReturned,
                                         int targetSemitones,
                                         boolean recoveryInFlight,
                                         long elapsedSinceLastAttempt) {
        // Any target of zero or below is rejected, so only upward shifts are ever recovered.
        if (recoveryInFlight || targetSemitones <= 0) return false;
        if (force) return true;
        // The cooldown boundary is inclusive: 9999 ms elapsed is refused, 10000 ms is allowed.
        return persistedPreserve
                && moduleSessionActive
                && sourceReturned
                && elapsedSinceLastAttempt >= PITCH_RECOVERY_COOLDOWN_MS;
    }

    static boolean shouldRestoreForTransition(String previousSourceId,
                                              String currentSourceId,
                                              boolean queueContinues) {
        // When the queue ends, pitch is always restored. Otherwise it is restored only when a
        // non-empty new id differs from the previous one: a null previous id with "abc" restores,
        // the same id twice does not, and a null or empty current id never does.
        if (!queueContinues) return true;
        return currentSourceId != null && !currentSourceId.isEmpty()
                && !currentSourceId.equals(previousSourceId);
    }
}
