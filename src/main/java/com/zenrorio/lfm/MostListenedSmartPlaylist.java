/*
 * Stores the settings of the "most listened" smart playlist in the default SharedPreferences:
 * visibility, position, color and listening window. It also turns a window into a start timestamp
 * and a display label. Each accessor catches exceptions. Reads fall back to their defaults, and
 * writes only log, so callers never see a failure. Visibility is also forced off while
 * LimitedModeGate reports limited mode, whatever is stored.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public final class MostListenedSmartPlaylist {
    public static final long ID = -100L;
    public static final String PREF_VISIBLE = "smart_most_listened_visible";
    public static final String PREF_POSITION = "smart_most_listened_position";
    public static final String PREF_COLOR = "smart_most_listened_color";
    public static final String PREF_WINDOW = "smart_most_listened_window";

    /**
     * Window codes shared by sinceMsForWindow and labelForWindow; any other value is treated like
     * WINDOW_ALL by both.
     */
    public static final int WINDOW_DAY = 0;
    public static final int WINDOW_WEEK = 1;
    public static final int WINDOW_MONTH = 2;
    public static final int WINDOW_YEAR = 3;
    public static final int WINDOW_ALL = 4;
    public static final int DEFAULT_WINDOW = WINDOW_ALL;

    public static final int DEFAULT_COLOR = 0xFFFF9800;
    public static final int LIMIT = 100;

    private MostListenedSmartPlaylist() {}

    public static boolean isVisible(Context context) {
        try {
            // Limited mode hides the playlist regardless of the stored flag; without a stored flag
            // it is shown.
            if (LimitedModeGate.isLimited()) return false;
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(PREF_VISIBLE, true);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setVisible(Context context, boolean visible) {
        try {
            // apply() commits in the background, so a write error here surfaces only as a logged
            // exception.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putBoolean(PREF_VISIBLE, visible).apply();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    public static int getPosition(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt(PREF_POSITION, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setPosition(Context context, int position) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putInt(PREF_POSITION, position).apply();
        } catch (Exception e) {
            // If building the detailed message throws, a plain message is written instead before
            // the stack trace is logged.
            try {
                Diagnostics.w("SmartPlaylist: setPosition failed pos=" + position + " msg=" + e.getMessage());
            } catch (Exception ignore) {
                Diagnostics.w("SmartPlaylist: setPosition failed");
            }
            Logger.printStackTrace(e);
        }
    }

    public static int getColor(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Checked with contains so that a stored 0 still counts as a chosen color; the getInt
            // default is never returned.
            if (!prefs.contains(PREF_COLOR)) return DEFAULT_COLOR;
            return prefs.getInt(PREF_COLOR, 0);
        } catch (Exception e) {
            return DEFAULT_COLOR;
        }
    }

    public static void setColor(Context context, int color) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putInt(PREF_COLOR, color).apply();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    public static int getWindow(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt(PREF_WINDOW, DEFAULT_WINDOW);
        } catch (Exception e) {
            return DEFAULT_WINDOW;
        }
    }

    public static void setWindow(Context context, int window) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putInt(PREF_WINDOW, window).apply();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Returns the epoch-millisecond lower bound for counting plays. Day is 86,400,000 ms (24 × 60
     * × 60 × 1000), a month is taken as 30 days and a year as 365 days. 0 means no lower bound.
     */
    public static long sinceMsForWindow(int window) {
        long now = System.currentTimeMillis();
        switch (window) {
            case WINDOW_DAY:   return now - 86_400_000L;
            case WINDOW_WEEK:  return now - 604_800_000L;
            case WINDOW_MONTH: return now - 2_592_000_000L;
            case WINDOW_YEAR:  return now - 31_536_000_000L;
            case WINDOW_ALL:   return 0L;
            default:           return 0L;
        }
    }

    public static String labelForWindow(Context context, int window) {
        try {
            switch (window) {
                case WINDOW_DAY:
                    return ResourceStrings.get(context, R.string.window_day);
                case WINDOW_WEEK:
                    return ResourceStrings.get(context, R.string.window_week);
                case WINDOW_MONTH:
                    return ResourceStrings.get(context, R.string.window_month);
                case WINDOW_YEAR:
                    return ResourceStrings.get(context, R.string.window_year);
                case WINDOW_ALL:
                    return ResourceStrings.get(context, R.string.window_all);
                default:
                    return ResourceStrings.get(context, R.string.window_all);
            }
        } catch (Exception e) {
            // When resource lookup fails, fixed English labels stand in so a label is always
            // returned.
            try {
                Diagnostics.w("SmartPlaylist: labelForWindow window=" + window + " failed: " + e.getMessage());
            } catch (Exception ignore) { Diagnostics.w("SmartPlaylist: labelForWindow failed"); }
            switch (window) {
                case WINDOW_DAY: return "24h";
                case WINDOW_WEEK: return "Week";
                case WINDOW_MONTH: return "Month";
                case WINDOW_YEAR: return "Year";
                case WINDOW_ALL: return "All";
                default: return "All";
            }
        }
    }

    /**
     * Joins the base name and the current window label, e.g. "Most Listened · All" when no window
     * is stored and resources cannot be read.
     */
    public static String displayName(Context context) {
        String base;
        try {
            base = ResourceStrings.get(context, R.string.most_listened);
        } catch (Exception e) {
            try {
                Diagnostics.w("SmartPlaylist: displayName head failed: " + e.getMessage());
            } catch (Exception ignore) { Diagnostics.w("SmartPlaylist: displayName head failed"); }
            base = "Most Listened";
        }
        return base + " · " + labelForWindow(context, getWindow(context));
    }
}
