/*
 * Keeps one shared Android Equalizer effect in step with a playback audio session, holding the
 * band gains, the selected preset and the enable flag so they survive reattaching and restarts.
 * loadSettings and saveSettings move this state to and from default SharedPreferences.
 * attachToSession binds it to a session and probes the device's band layout the first time, and
 * setEnabled or setEnabledAnimated create or drop the effect. Preset, custom-preset and per-band
 * calls update bandLevels and push them to the live effect only while enabled. Most methods are
 * synchronized on the single instance, and the fade animator's end callback re-enters that lock.
 */
package com.zenrorio.lfm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Singleton reached through getInstance. The band arrays, level range and frequencies start with a
 * five-band default layout that probeEqualizerCaps replaces with the device's own values.
 */
class EqualizerManager {
    private static final String PREF_EQ_ENABLED = "eq_enabled";
    private static final String PREF_EQ_PRESET = "eq_preset";
    /**
     * Per-band preference keys are this prefix plus the band index, e.g. "eq_band_0" through
     * "eq_band_4" for five bands; the custom prefix works the same way.
     */
    private static final String PREF_EQ_BAND_PREFIX = "eq_band_";
    private static final String PREF_EQ_CUSTOM_BAND_PREFIX = "eq_custom_band_";

    /**
     * Levels are in millibels as used by android.media.audiofx.Equalizer, so the usable window is
     * -10 dB to +10 dB. Probed hardware ranges are narrowed to it, never widened.
     */
    private static final short USABLE_MIN_LEVEL = -1000;
    private static final short USABLE_MAX_LEVEL = 1000;

    private static EqualizerManager instance;

    private Equalizer equalizer;
    /**
     * The one running fade, if any. Every direct level change cancels it first so its later frames
     * cannot overwrite the new values.
     */
    private ValueAnimator bandAnimator;
    private boolean enabled;
    /**
     * Cleared when creating the effect or probing fails. Nothing in this class sets it back to
     * true, so later enables stop trying to attach.
     */
    private boolean available = true;

    /**
     * Last valid session passed to attachToSession, or -1 before that and after release. Enable
     * calls only attach when it is positive.
     */
    private int currentSessionId = -1;
    private boolean capsProbed = false;

    private short numberOfBands = 5;
    private short minLevel = USABLE_MIN_LEVEL;
    private short maxLevel = USABLE_MAX_LEVEL;
    /**
     * bandLevels holds what the effect should play now. customBandLevels holds the user's own
     * curve separately, so choosing a built-in preset does not lose it.
     */
    private short[] bandLevels = new short[5];
    private short[] customBandLevels = new short[5];
    /**
     * Center frequencies in millihertz, matching Equalizer.getCenterFreq; 60000 is 60 Hz.
     */
    private int[] bandFrequencies = new int[]{60000, 230000, 910000, 3600000, 14000000};
    private String currentPreset = "Flat";

    // Application Context captured by loadSettings(Context); used by
    // probeEqualizerCaps to restore the saved band gains once the real
    // band count is known.
    private Context appContextForBandReload;

    static final String CUSTOM_PRESET_NAME = "Custom";

    /**
     * Each row is a name followed by one level per band in millibels, applied by position rather
     * than by frequency; "600" is +6 dB.
     */
    static final String[][] PRESETS = {
            {"Flat", "0", "0", "0", "0", "0"},
            {"Bass Boost", "600", "400", "100", "0", "0"},
            {"Rock", "500", "300", "-100", "300", "500"},
            {"Pop", "-100", "200", "500", "200", "-100"},
            {"Jazz", "400", "200", "-200", "200", "500"},
            {"Classical", "500", "300", "-200", "200", "400"},
            {"Hip Hop", "500", "300", "0", "100", "300"},
            {"R&B", "300", "500", "200", "-100", "200"}
    };

    private EqualizerManager() {
    }

    /**
     * Animates the band levels from {@code from} to {@code to} with an
     * optional end callback, e.g. to detach the effect only if the feature
     * is still disabled when the fade finishes.
     */
    private void animateBandLevels(short[] from, short[] to, long durationMs,
                                   Runnable onEnd) {
        // n guards against arrays of different length; each frame writes bands 0 to n-1 only.
        int n = Math.min(from.length, to.length);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            try {
                // The effect may have been released while the animation was still running, in
                // which case frames do nothing.
                if (equalizer == null) {
                    return;
                }
                for (int i = 0; i < n; i++) {
                    short startLevel = from[i];
                    short endLevel = to[i];
                    // Linear blend truncated to a short: from 0 to 600 at t = 0.5 gives 300, which
                    // is then clamped to the usable range.
                    short interp = (short) (startLevel + (endLevel - startLevel) * t);
                    interp = (short) Math.max(minLevel, Math.min(maxLevel, interp));
                    try {
                        equalizer.setBandLevel((short) i, interp);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        });
        if (onEnd != null) {
            // Android calls onAnimationEnd after cancel too, so the end callback also runs when a
            // newer change cancels this fade.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        onEnd.run();
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            });
        }
        // Stored so later calls can cancel it. Exceptions from onEnd are logged rather than thrown
        // into the animation loop.
        bandAnimator = animator;
        animator.start();
    }

    /**
     * Cancels any fade before releasing, so no frame touches a released effect; does nothing when
     * no effect is attached.
     */
    private void detachEqualizer() {
        if (equalizer != null) {
            if (bandAnimator != null) {
                try {
                    bandAnimator.cancel();
                } catch (Exception ignored) {
                }
                bandAnimator = null;
            }
            try {
                equalizer.release();
            } catch (Exception ignored) {
            }
            equalizer = null;
            try {
                Diagnostics.i("Equalizer: detached");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs at the end of a fade-out. Re-checking enabled under the lock keeps the effect when the
     * user turned it back on during the fade.
     */
    private synchronized void detachIfStillDisabled() {
        if (!enabled) {
            detachEqualizer();
        }
    }

    /**
     * Attach the Equalizer for {@code sessionId} if not already attached,
     * apply the stored band levels (or 0 when {@code loadStoredLevels} is
     * false) and enable it. On failure the equalizer is marked unavailable.
     */
    private void ensureEqualizerAttached(int sessionId, boolean loadStoredLevels) {
        // Returns early when an effect exists, so callers that need a fresh one call
        // detachEqualizer first, as attachToSession does.
        if (equalizer != null || sessionId <= 0) {
            return;
        }
        try {
            // Priority 0 on the given audio session. Levels are written before setEnabled(true) so
            // the effect does not first play with wrong gains.
            equalizer = new Equalizer(0, sessionId);
            for (short i = 0; i < numberOfBands; i++) {
                // A cold attach uses the stored curve. A toggle attach starts from 0 so the fade
                // in setEnabledAnimated rises from flat.
                short level = loadStoredLevels ? bandLevels[i] : 0;
                try {
                    equalizer.setBandLevel(i, level);
                } catch (Exception ignored) {
                }
            }
            equalizer.setEnabled(true);
            try {
                Diagnostics.i(
                        "Equalizer: attached session=" + sessionId
                                + (loadStoredLevels ? " (cold)" : " (toggle)"));
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            try {
                Diagnostics.e(
                        "Equalizer: attach failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.e("Equalizer: attach failed");
            }
            Logger.printStackTrace(e);
            // A failed constructor leaves equalizer null, so callers see no effect and later
            // enables skip attaching.
            available = false;
        }
    }

    static synchronized EqualizerManager getInstance() {
        if (instance == null) {
            instance = new EqualizerManager();
        }
        return instance;
    }

    // Reads band count, level range and center frequencies from a scratch
    // Equalizer, then releases it.
    private void probeEqualizerCaps(int sessionId) {
        long ctorMs = -1;
        long releaseMs = -1;
        Equalizer probe = null;
        try {
            // Constructor and release times are measured with elapsedRealtime and logged together
            // in the finally block.
            long t0 = SystemClock.elapsedRealtime();
            probe = new Equalizer(0, sessionId);
            ctorMs = SystemClock.elapsedRealtime() - t0;
            short bands = probe.getNumberOfBands();
            short[] range = probe.getBandLevelRange();
            int[] freqs = new int[bands];
            for (short i = 0; i < bands; i++) {
                freqs[i] = probe.getCenterFreq(i);
            }
            // Fields are assigned only after every query succeeded, so a failure midway leaves the
            // previous layout intact.
            numberOfBands = bands;
            // Example: a hardware range of [-1500, 1500] becomes [-1000, 1000], while [-800, 800]
            // stays as it is.
            minLevel = (short) Math.max(range[0], USABLE_MIN_LEVEL);
            maxLevel = (short) Math.min(range[1], USABLE_MAX_LEVEL);
            bandFrequencies = freqs;
            // A resize discards the old values. The reload below refills them from preferences
            // when loadSettings has already run; otherwise they stay 0 until it does.
            if (bandLevels == null || bandLevels.length != numberOfBands) {
                bandLevels = new short[numberOfBands];
            }
            if (customBandLevels == null || customBandLevels.length != numberOfBands) {
                customBandLevels = new short[numberOfBands];
            }
            // Restore the saved band gains now that the band count is known.
            if (appContextForBandReload != null) {
                try {
                    SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(
                                    appContextForBandReload);
                    // Same read and clamp as loadSettings, now over the probed band count and
                    // range.
                    for (short i = 0; i < numberOfBands; i++) {
                        short saved = (short) prefs.getInt(
                                PREF_EQ_BAND_PREFIX + i, 0);
                        bandLevels[i] = (short) Math.max(minLevel,
                                Math.min(maxLevel, saved));
                        short savedCustom = (short) prefs.getInt(
                                PREF_EQ_CUSTOM_BAND_PREFIX + i, 0);
                        customBandLevels[i] = (short) Math.max(minLevel,
                                Math.min(maxLevel, savedCustom));
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
            capsProbed = true;
            try {
                // Builds a comma-separated list of center frequencies for the log line.
                StringBuilder freqLabel = new StringBuilder();
                for (int i = 0; i < freqs.length; i++) {
                    if (i > 0) freqLabel.append(',');
                    freqLabel.append(freqs[i]);
                }
                Diagnostics.i(
                        "BaffinMorwoodBaweanIntContinuum: probed session=" + sessionId
                                + " bands=" + numberOfBands
                                + " hwRange=[" + range[0] + "," + range[1] + "]"
                                + " usableRange=[" + minLevel + "," + maxLevel + "]"
                                + " centerFreqHz=[" + freqLabel + "]");
            } catch (Exception ignored) {
                Diagnostics.i(
                        "BaffinMorwoodBaweanIntContinuum: probed session=" + sessionId);
            }
        } catch (Exception e) {
            try {
                Diagnostics.e(
                        "BaffinMorwoodBaweanIntContinuum: probe failed: "
                                + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.e(
                        "BaffinMorwoodBaweanIntContinuum: probe failed");
            }
            Logger.printStackTrace(e);
            available = false;
        } finally {
            // Marked as probed even on failure, so later attaches keep the
            // defaults instead of retrying a failing probe.
            capsProbed = true;
            // The scratch effect is released whether or not the queries succeeded.
            if (probe != null) {
                long releaseStart = SystemClock.elapsedRealtime();
                try { probe.release(); } catch (Exception ignored) {}
                releaseMs = SystemClock.elapsedRealtime() - releaseStart;
                try {
                    Diagnostics.d(
                            "BaffinMorwoodBaweanIntContinuum: probe ctorMs=" + ctorMs
                                    + " releaseMs=" + releaseMs);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Copies the custom curve into the active levels, pushing each to the live effect only while
     * enabled. When disabled, the values wait for the next attach.
     */
    synchronized void activateCustomPreset() {
        if (bandAnimator != null) {
            try {
                bandAnimator.cancel();
            } catch (Exception ignored) {
            }
            bandAnimator = null;
        }
        currentPreset = CUSTOM_PRESET_NAME;
        for (int i = 0; i < numberOfBands; i++) {
            bandLevels[i] = customBandLevels[i];
            try {
                if (equalizer != null && enabled) {
                    equalizer.setBandLevel((short) i, bandLevels[i]);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
    }

    synchronized void applyPreset(String presetName) {
        // An unknown name matches no row and leaves everything unchanged, including the running
        // fade and currentPreset.
        for (String[] preset : PRESETS) {
            if (preset[0].equals(presetName)) {
                if (bandAnimator != null) {
                    try {
                        bandAnimator.cancel();
                    } catch (Exception ignored) {
                    }
                    bandAnimator = null;
                }
                currentPreset = presetName;
                for (int i = 0; i < numberOfBands; i++) {
                    // Column 0 is the name, so band i reads column i+1. With more device bands
                    // than columns, the extra bands keep their levels; with fewer, the extra
                    // columns are ignored.
                    int valueIndex = i + 1;
                    if (valueIndex < preset.length) {
                        short raw = Short.parseShort(preset[valueIndex]);
                        // Preset values are clamped to the probed range, e.g. 600 becomes 500 on a
                        // device whose hardware range is [-500, 500].
                        short clamped = (short) Math.max(minLevel,
                                Math.min(maxLevel, raw));
                        bandLevels[i] = clamped;
                        try {
                            if (equalizer != null && enabled) {
                                equalizer.setBandLevel((short) i, bandLevels[i]);
                            }
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Attach the Equalizer effect to {@code sessionId}, dropping any existing
     * effect first. Probes the device capabilities on the first valid session.
     * An invalid session id is logged as a warning and otherwise ignored.
     */
    synchronized void attachToSession(int sessionId) {
        // Session ids must be positive; 0 and negatives are rejected before the current effect is
        // touched.
        if (sessionId <= 0) {
            try {
                Diagnostics.w(
                        "BaffinMorwoodBaweanIntContinuum: skip attach — invalid session id="
                                + sessionId);
            } catch (Exception ignored) {
                Diagnostics.w(
                        "BaffinMorwoodBaweanIntContinuum: skip attach");
            }
            return;
        }
        // The old effect belongs to the previous session, so it is dropped before the new id is
        // recorded.
        detachEqualizer();
        currentSessionId = sessionId;
        // Probing happens once per instance, on the first valid session; later sessions reuse the
        // same layout.
        if (!capsProbed) {
            probeEqualizerCaps(sessionId);
        }
        // When disabled only the id is stored, so a later enable attaches to this session.
        if (enabled && available) {
            ensureEqualizerAttached(sessionId, true);
        }
    }

    /**
     * Converts millihertz to a label: 60000 gives "60Hz", 3600000 gives 3600 Hz and then "3.6kHz",
     * and 14000000 gives "14kHz". Integer division drops sub-hertz parts.
     */
    String formatFrequency(int frequencyMilliHz) {
        int hz = frequencyMilliHz / 1000;
        if (hz >= 1000) {
            float khz = hz / 1000f;
            if (khz == (int) khz) {
                return ((int) khz) + "kHz";
            }
            return String.format(Locale.US, "%.1fkHz", khz);
        }
        return hz + "Hz";
    }

    /**
     * Returns the field array itself; after probing it is the array built there.
     */
    synchronized int[] getBandFrequencies() {
        return bandFrequencies;
    }

    synchronized short getBandLevel(int band) {
        // Out-of-range bands read as 0 rather than throwing.
        if (band < 0 || band >= numberOfBands) {
            return 0;
        }
        return bandLevels[band];
    }

    synchronized String getCurrentPreset() {
        return currentPreset;
    }

    int getCurrentSessionId() {
        return currentSessionId;
    }

    synchronized short[] getCustomBandLevels() {
        return customBandLevels;
    }

    synchronized short getMaxLevel() {
        return maxLevel;
    }

    synchronized short getMinLevel() {
        return minLevel;
    }

    synchronized short getNumberOfBands() {
        return numberOfBands;
    }

    synchronized boolean isAvailable() {
        return available;
    }

    synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Clamps stored values with whatever range and band count are known now. Before probing this
     * is the five-band default, and probeEqualizerCaps reloads the values later through the saved
     * application context.
     */
    synchronized void loadSettings(Context context) {
        try {
            appContextForBandReload = context.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Only sets the flag; no effect is attached here, which waits for attachToSession.
            enabled = prefs.getBoolean(PREF_EQ_ENABLED, false);
            for (int i = 0; i < numberOfBands; i++) {
                short saved = (short) prefs.getInt(PREF_EQ_BAND_PREFIX + i, 0);
                bandLevels[i] = (short) Math.max(minLevel,
                        Math.min(maxLevel, saved));
                short savedCustom = (short) prefs.getInt(PREF_EQ_CUSTOM_BAND_PREFIX + i, 0);
                customBandLevels[i] = (short) Math.max(
                        minLevel, Math.min(maxLevel, savedCustom));
            }
            currentPreset = prefs.getString(PREF_EQ_PRESET, "Flat");
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Forgets the session so enable calls no longer attach until attachToSession runs again.
     * Settings and the probed layout are kept.
     */
    synchronized void release() {
        detachEqualizer();
        currentSessionId = -1;
    }

    /**
     * applyPreset sets currentPreset to "Flat" and zeroes the active levels; the custom curve is
     * then cleared too.
     */
    synchronized void resetToFlat() {
        applyPreset("Flat");
        for (int i = 0; i < numberOfBands; i++) {
            customBandLevels[i] = 0;
        }
    }

    /**
     * Writes one pair of band keys per current band, and apply() commits asynchronously. Keys
     * beyond the band count from an earlier layout are left in place.
     */
    synchronized void saveSettings(Context context) {
        try {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            editor.putBoolean(PREF_EQ_ENABLED, enabled);
            for (int i = 0; i < numberOfBands; i++) {
                editor.putInt(PREF_EQ_BAND_PREFIX + i, bandLevels[i]);
                editor.putInt(PREF_EQ_CUSTOM_BAND_PREFIX + i, customBandLevels[i]);
            }
            editor.putString(PREF_EQ_PRESET, currentPreset);
            editor.apply();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * A manual change writes both arrays, so the edited curve becomes the custom preset, and marks
     * the preset as Custom. Invalid bands are ignored.
     */
    synchronized void setBandLevel(int band, short level) {
        try {
            if (band >= 0 && band < numberOfBands) {
                if (bandAnimator != null) {
                    try {
                        bandAnimator.cancel();
                    } catch (Exception ignored) {
                    }
                    bandAnimator = null;
                }
                // Example: with range [-1000, 1000] a request of 1500 stores 1000.
                short clamped = (short) Math.max(minLevel,
                        Math.min(maxLevel, level));
                bandLevels[band] = clamped;
                customBandLevels[band] = clamped;
                if (equalizer != null && enabled) {
                    equalizer.setBandLevel((short) band, clamped);
                }
                currentPreset = CUSTOM_PRESET_NAME;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * User-action entry point. Enabling attaches the Equalizer with the
     * stored band levels when a valid session is known; disabling detaches it.
     */
    synchronized void setEnabled(boolean e) {
        // A repeated value returns before anything changes.
        if (enabled == e) {
            return;
        }
        enabled = e;
        // Without a known session the flag is stored, and the attach happens later in
        // attachToSession.
        if (currentSessionId <= 0) {
            return;
        }
        if (e) {
            if (bandAnimator != null) {
                try {
                    bandAnimator.cancel();
                } catch (Exception ignored) {
                }
                bandAnimator = null;
            }
            // An effect can still exist here while a fade-out runs. The cancel above ends that
            // fade, and its end callback sees enabled already true and keeps the effect. The
            // stored levels are then written back at once, and ensureEqualizerAttached returns
            // early because an effect exists.
            if (equalizer != null) {
                for (short i = 0; i < numberOfBands; i++) {
                    try {
                        equalizer.setBandLevel(i, bandLevels[i]);
                    } catch (Exception ignored) {
                    }
                }
            }
            if (available) {
                ensureEqualizerAttached(currentSessionId, /*loadStoredLevels*/ true);
            }
        } else {
            // Disabling here detaches at once, without a fade.
            detachEqualizer();
        }
    }

    /**
     * User-action entry point for enable toggle with visual transition.
     *
     *  - ON:  band levels animate from their current values to the stored ones.
     *  - OFF: band levels animate to 0 dB; the Equalizer is detached at the
     *         end of the animation if the feature is still disabled.
     */
    synchronized void setEnabledAnimated(boolean e) {
        // Unlike setEnabled, there is no check for an unchanged value, so repeating a call
        // restarts the fade from the current levels.
        enabled = e;
        // When no effect can be created, the return just below leaves only the flag changed.
        if (e && equalizer == null && currentSessionId > 0 && available) {
            // Attach with flat levels so the animation starts from 0 dB.
            ensureEqualizerAttached(currentSessionId, /*loadStoredLevels*/ false);
        }
        if (equalizer == null) {
            return;
        }
        if (bandAnimator != null) {
            try {
                bandAnimator.cancel();
            } catch (Exception ignored) {
            }
            bandAnimator = null;
        }
        // from reads the effect's live levels, so a fade interrupted midway continues from where
        // it stopped; an unreadable band starts at 0.
        short[] from = new short[numberOfBands];
        short[] to = new short[numberOfBands];
        for (short i = 0; i < numberOfBands; i++) {
            try {
                from[i] = equalizer.getBandLevel(i);
            } catch (Exception ignored) {
                from[i] = 0;
            }
            to[i] = e ? bandLevels[i] : 0;
        }
        // A 240 ms fade. Only the fade-out gets an end callback, which detaches if the feature is
        // still disabled.
        animateBandLevels(from, to, 240, e ? null : this::detachIfStillDisabled);
        try {
            Diagnostics.i(
                    "EQ setEnabledAnimated: enabled=" + e + " bands=" + numberOfBands);
        } catch (Exception ignored) {
            Diagnostics.i("EQ setEnabledAnimated");
        }
    }
}
