/*
 * Stores video quality settings in default shared preferences: a mode of low, high or custom, a
 * custom resolution and a merge flag. Also stores a list of pending per-video picks serialized
 * into one string. getMode falls back to low when custom is stored without a positive resolution,
 * and resolveCap and resolveMerge derive playback limits from that effective mode. Errors are
 * logged and the low-mode defaults are returned.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class VideoQualityPrefs {
    static final String MODE_LOW = "low";
    static final String MODE_HIGH = "high";
    static final String MODE_CUSTOM = "custom";

    /**
     * 24 hours in milliseconds, 86,400,000; older picks are dropped on load.
     */
    static final long PENDING_PICK_TTL_MS = 24L * 60L * 60L * 1000L;
    /**
     * Stored as entries of videoId:res:videoOnly:madeAtMs joined by semicolons, with videoOnly
     * written as 1 or 0.
     */
    private static final String KEY_PENDING_PICKS = "pending_video_quality_picks";

    private VideoQualityPrefs() {}

    /**
     * Returns 0 when the value is unset or reading fails, and getMode treats any value up to 0 as
     * having no custom resolution.
     */
    static int getCustomRes(Context context) {
        try {
            return prefs(context).getInt(StringResolver.get(context, R.string.pref_video_custom_res), 0);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return 0;
        }
    }

    static String getMode(Context context) {
        try {
            String mode = prefs(context).getString(StringResolver.get(context, R.string.pref_video_quality_mode), MODE_LOW);
            if (MODE_CUSTOM.equals(mode) && getCustomRes(context) <= 0) {
                return MODE_LOW;
            }
            return mode != null ? mode : MODE_LOW;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return MODE_LOW;
        }
    }

    /**
     * Returns the non-expired picks. When droppedExpired is non-empty, its first element receives
     * the count of expired entries.
     */
    static List<PendingPick> loadPendingPicks(Context context, int[] droppedExpired) {
        List<PendingPick> picks = new ArrayList<>();
        if (context == null) {
            return picks;
        }
        try {
            String raw = prefs(context).getString(KEY_PENDING_PICKS, "");
            if (raw == null || raw.isEmpty()) {
                return picks;
            }
            long now = System.currentTimeMillis();
            int dropped = 0;
            for (String entry : raw.split(";")) {
                String[] parts = entry.split(":");
                // Entries with fewer than three fields or an empty id are skipped silently and are
                // not counted as dropped.
                if (parts.length < 3 || parts[0].isEmpty()) {
                    continue;
                }
                try {
                    // An entry without a timestamp counts as made now, so it is always kept. For
                    // example, with TTL 86,400,000, an entry stamped 90,000,000 ms before now is
                    // dropped.
                    long madeAtMs = parts.length >= 4 ? Long.parseLong(parts[3]) : now;
                    if (now - madeAtMs > PENDING_PICK_TTL_MS) {
                        dropped++;
                        continue;
                    }
                    picks.add(
                            new PendingPick(
                                    parts[0],
                                    Integer.parseInt(parts[1]),
                                    Integer.parseInt(parts[2]) == 1,
                                    madeAtMs));
                } catch (NumberFormatException ignored) {
                }
            }
            if (droppedExpired != null && droppedExpired.length > 0) {
                droppedExpired[0] = dropped;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return picks;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * high returns 100000, custom returns the stored resolution, and any other stored string
     * returns 360.
     */
    static int resolveCap(Context context) {
        String mode = getMode(context);
        if (MODE_HIGH.equals(mode)) {
            return 100000;
        }
        if (MODE_CUSTOM.equals(mode)) {
            return getCustomRes(context);
        }
        return 360;
    }

    /**
     * Merge is on for high mode, off for low or unknown modes, and read from its own preference
     * only in custom mode.
     */
    static boolean resolveMerge(Context context) {
        try {
            String mode = getMode(context);
            if (MODE_HIGH.equals(mode)) {
                return true;
            }
            if (!MODE_CUSTOM.equals(mode)) {
                return false;
            }
            return prefs(context)
                    .getBoolean(StringResolver.get(context, R.string.pref_video_merge), false);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Rewrites the whole list. Picks with a null or empty id are left out, and an empty collection
     * stores an empty string, which loads back as no picks. apply writes asynchronously.
     */
    static void savePendingPicks(Context context, Collection<PendingPick> picks) {
        if (context == null) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (PendingPick pick : picks) {
                if (pick == null || pick.videoId == null || pick.videoId.isEmpty()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(pick.videoId).append(':').append(pick.res).append(':').append(pick.videoOnly ? 1 : 0)
                        .append(':').append(pick.madeAtMs);
            }
            prefs(context).edit().putString(KEY_PENDING_PICKS, sb.toString()).apply();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Writes the resolution, merge flag and mode in one edit, so the custom mode is stored
     * together with its resolution.
     */
    static void setCustom(Context context, int customRes, boolean merge) {
        try {
            prefs(context).edit()
                    .putInt(StringResolver.get(context, R.string.pref_video_custom_res), customRes)
                    .putBoolean(StringResolver.get(context, R.string.pref_video_merge), merge)
                    .putString(StringResolver.get(context, R.string.pref_video_quality_mode), MODE_CUSTOM)
                    .apply();
            Diagnostics.i("VideoQuality: custom=" + customRes + " merge=" + merge);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Stores any string. getMode returns it unchanged unless it is custom without a positive
     * resolution.
     */
    static void setMode(Context context, String mode) {
        try {
            prefs(context).edit().putString(StringResolver.get(context, R.string.pref_video_quality_mode), mode).apply();
            Diagnostics.i("VideoQuality: mode=" + mode);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * One remembered quality choice for a video, with the time it was made in epoch milliseconds,
     * which is used for TTL expiry.
     */
    static final class PendingPick {
        final String videoId;
        final int res;
        final boolean videoOnly;
        final long madeAtMs;

        PendingPick(String videoId, int res, boolean videoOnly, long madeAtMs) {
            this.videoId = videoId;
            this.res = res;
            this.videoOnly = videoOnly;
            this.madeAtMs = madeAtMs;
        }
    }
}
