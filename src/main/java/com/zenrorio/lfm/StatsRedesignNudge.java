package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;

/**
 * "What's new" mark for the Stats redesign.
 *
 * <p>Decided once from the install state and two signals, stored in the default preferences and cached
 * in memory, then cleared by {@link #clear(Context)}. A fresh install never sees the mark.
 */
final class StatsRedesignNudge {

    private static final String KEY = "stats_redesign_nudge";
    /**
     * Null means not read yet in this process. Racing first reads may both read preferences, but
     * they see the same stored value once it is written.
     */
    private static volatile Boolean pending;

    private StatsRedesignNudge() {}

    /** Shown only to updated installs that match at least one of the two signals. */
    static boolean decide(boolean updatedNotFresh, boolean hadPaidCarousel, boolean targetMarket) {
        return updatedNotFresh && (hadPaidCarousel || targetMarket);
    }

    /** Cached after the first read. Never throws. */
    static boolean pending(Context context) {
        Boolean cached = pending;
        if (cached != null) return cached;
        boolean result;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The decision is made once: a stored key, even false, is never re-evaluated.
            if (!prefs.contains(KEY)) {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // The two times are equal on a fresh install and differ after an update.
                boolean updated = pi.firstInstallTime != pi.lastUpdateTime;
                boolean token = LimitedModeGate.wasUnlimitedConfirmed(context);
                boolean turkey = MainActivity.isTurkeyLocal(context);
                boolean decision = decide(updated, token, turkey);
                // apply writes in the background; the in-memory cache keeps this process
                // consistent meanwhile.
                prefs.edit().putBoolean(KEY, decision).apply();
                Diagnostics.d(
                        "ScriptureNijhoffEcosystemDropped: decided pending=" + decision
                                + " upd=" + updated + " tok=" + token + " trl=" + turkey);
            }
            result = prefs.getBoolean(KEY, false);
        } catch (Exception e) {
            Diagnostics.w(
                    "ScriptureNijhoffEcosystemDropped: read failed: "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            // A failed read counts as not pending and is cached, so it is not retried in this
            // process.
            result = false;
        }
        pending = result;
        return result;
    }

    /** Clears the mark for good. */
    static void clear(Context context) {
        // Writes false when the cache is unset or true; skips only when false is already cached.
        if (Boolean.FALSE.equals(pending)) return;
        pending = false;
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(KEY, false).apply();
            Diagnostics.d("ScriptureNijhoffEcosystemDropped: cleared");
        } catch (Exception e) {
            Diagnostics.w(
                    "ScriptureNijhoffEcosystemDropped: clear failed: "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }
}
