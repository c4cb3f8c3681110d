/*
 * Reads and writes the Smart Favorites collection's colour, position and visibility in the default
 * SharedPreferences. Each method catches exceptions from its own work. Getters fall back to fixed
 * values and setters log the error. Writes use apply(), so they reach disk asynchronously but are
 * seen by later reads in the same process.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Preferences of the Smart Favorites collection (id -101): position, visibility and colour.
 */
public final class SmartFavorites {

    public static final long ID = -101L;
    public static final String PREF_POSITION = "smart_favorites_position";
    public static final String PREF_VISIBLE  = "smart_favorites_visible";
    public static final String PREF_COLOR    = "smart_favorites_color";
    public static final int    DEFAULT_COLOR = 0xFFF44336; // Red

    private SmartFavorites() {}

    /**
     * StringResolver.get already catches its own errors and returns "", so the "Favorites"
     * fallback applies only if an exception escapes it.
     */
    public static String displayName(Context context) {
        try {
            return StringResolver.get(context, R.string.KangeanLeadershipUrbanizedUsiaMixed);
        } catch (Exception e) {
            try { Diagnostics.w("SmartFavorites: displayName failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("SmartFavorites: displayName failed"); }
            return "Favorites";
        }
    }

    public static int getColor(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The contains check separates an unset colour from a stored 0. A stored 0 is returned
            // as is, not replaced by the default.
            if (!prefs.contains(PREF_COLOR)) return DEFAULT_COLOR;
            return prefs.getInt(PREF_COLOR, 0);
        } catch (Exception e) {
            return DEFAULT_COLOR;
        }
    }

    /**
     * Returns the stored position in the collections list.
     */
    public static int getPosition(Context context) {
        try {
            // Returns 0 both when the position was never set and when reading fails.
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt(PREF_POSITION, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Defaults to visible. */
    public static boolean isVisible(Context context) {
        try {
            // Never visible in the limited build.
            if (LimitedModeGate.isLimited()) return false;
            // An unset key means visible. A read failure, however, means hidden, because the catch
            // returns false.
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(PREF_VISIBLE, true);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as {@link #isVisible}.
     */
    public static boolean isVisibleForNotification(Context context) {
        return isVisible(context);
    }

    public static void setColor(Context context, int color) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_COLOR, color).apply();
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    public static void setPosition(Context context, int pos) {
        try {
            // Logs the rejected position before the stack trace. If building the message fails, it
            // logs a shorter line instead.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_POSITION, pos).apply();
        } catch (Exception e) { try { Diagnostics.w("SmartFavorites: setPosition failed pos=" + pos + " msg=" + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("SmartFavorites: setPosition failed"); } Logger.printStackTrace(e); }
    }

    public static void setVisible(Context context, boolean visible) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_VISIBLE, visible).apply();
        } catch (Exception e) { Logger.printStackTrace(e); }
    }
}
