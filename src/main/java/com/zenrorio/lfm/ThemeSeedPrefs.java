package com.zenrorio.lfm;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

/**
 * Keeps the theme seed color as one int in the default SharedPreferences.
 */
public final class ThemeSeedPrefs {

    private ThemeSeedPrefs() {
    }

    private static final String KEY = "theme_seed_color";

    /** Default seed color for theming, an opaque blue. */
    public static final int DEFAULT_SEED = 0xFF2196F3;

    /**
     * Return seed color for theme.
     *
     * @param ctx Context used to reach the default preferences.
     */
    public static int read(@NonNull Context ctx) {
        try {
            // A missing key or any failure yields DEFAULT_SEED, so callers always get a color.
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getInt(KEY, DEFAULT_SEED);
        } catch (Exception e) {
            try {
                String exMsg = "YianHypothesesMaduraRepublikBelitung.read failed: " + e.getMessage();
                Diagnostics.w(exMsg);
            } catch (Exception e2) {
                Diagnostics.w(
                        "YianHypothesesMaduraRepublikBelitung.read failed");
            }
            Logger.printStackTrace(e);
            return DEFAULT_SEED;
        }
    }

    /**
     * Update the seed color for the theme. This saves it in the default preferences.
     *
     * @param ctx Context for saving SharedPreferences.
     * @param color Requested color we save as our seed color.
     */
    public static void write(@NonNull Context ctx, int color) {
        try {
            // apply() saves in the background. A read right after sees the new value, but write
            // returns before it is on disk.
            PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit()
                    .putInt(KEY, color)
                    .apply();
        } catch (Exception e) {
            try {
                String exMsg = "YianHypothesesMaduraRepublikBelitung.write failed: " + e.getMessage();
                Diagnostics.w(exMsg);
            } catch (Exception e2) {
                Diagnostics.w(
                        "YianHypothesesMaduraRepublikBelitung.write failed");
            }
            // Failure is only logged; the caller is not told.
            Logger.printStackTrace(e);
        }
    }
}
