/*
 * Decides how tracks with no local copy are queued and streamed, reading the mode from shared
 * preferences on every call. buildQueueTrack marks remote-only tracks when it wraps them for the
 * queue. mode combines the stored mode with two older boolean settings through
 * NetworkModePolicy.migratedMode and writes the result back when it changes. queueDecision and
 * remoteDecision pass that mode and the limited-mode flag to NetworkModePolicy, and remoteDecision
 * also passes whether Wi-Fi is connected.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/** Re-reads persistent mode/Wi-Fi policy at each decision point. */
final class MissingQueuePolicy {

    private MissingQueuePolicy() { }

    static QueueTrack buildQueueTrack(LocalTrack localTrack,
                                      Context ctx,
                                      int itemPosition) {
        QueueTrack track = new QueueTrack(localTrack, ctx);
        // Only remote-only tracks get these flags; all other tracks keep the values QueueTrack
        // sets.
        if (isRemoteOnly(localTrack)) {
            track.fromMissingLocal = true;
            track.missingStreamWifiOnly =
                    NetworkModePolicy.markQueuedMissingWifiOnly(itemPosition);
        }
        return track;
    }

    /**
     * A track is remote-only when it is not on the device, not fully cached and has no video file
     * URI; a null track is never remote-only.
     */
    static boolean isRemoteOnly(LocalTrack localTrack) {
        return localTrack != null
                && !localTrack.existsOnDevice
                && !localTrack.cachedFully
                && localTrack.videoFileUri == null;
    }

    static String mode(Context ctx) {
        // A null context or limited mode returns "never" before any preference is read.
        if (ctx == null || LimitedModeGate.isLimited()) {
            return "never";
        }
        // Corrupt prefs must not make the whole call throw.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String key = StringResolver.get(
                    ctx, R.string.pref_missing_queue_mode);
            String stored = null;
            // stored stays null when the key is absent or holds a non-string value.
            if (prefs.contains(key)) {
                try {
                    stored = prefs.getString(key, null);
                } catch (ClassCastException e) {
                    Diagnostics.w("MissingQueue: invalid stored mode type");
                }
            }
            String legacyA = StringResolver.get(
                    ctx, R.string.pref_missing_legacy_play);
            String legacyB = StringResolver.get(
                    ctx, R.string.pref_missing_legacy_wifi);
            // hasLegacy reflects whether either key exists, even when reading its value below
            // fails; a and b then stay false.
            boolean hasLegacy = prefs.contains(legacyA) || prefs.contains(legacyB);
            boolean a = false;
            boolean b = false;
            try {
                a = prefs.getBoolean(legacyA, false);
            } catch (ClassCastException e) {
                Diagnostics.w("MissingQueue: invalid legacy play type");
            }
            try {
                b = prefs.getBoolean(legacyB, false);
            } catch (ClassCastException e) {
                Diagnostics.w("MissingQueue: invalid legacy wifi type");
            }
            String migrated = NetworkModePolicy.migratedMode(stored, hasLegacy, a, b);
            // Writes only when there is no stored mode but a legacy key exists, or when migration
            // changed the stored value; with no keys at all nothing is written.
            if ((stored == null && hasLegacy)
                    || (stored != null && !stored.equals(migrated))) {
                prefs.edit().putString(key, migrated).apply();
            }
            return migrated;
        } catch (Exception e) {
            try {
                Diagnostics.w("MissingQueue: mode read failed: " + e.getMessage());
            } catch (Exception e1) {
                Diagnostics.w("MissingQueue: mode read failed");
            }
            Logger.printStackTrace(e);
            return "never";
        }
    }

    static int queueDecision(Context ctx) {
        return NetworkModePolicy.queueDecision(mode(ctx), LimitedModeGate.isLimited());
    }

    /**
     * Unlike queueDecision, this result also depends on the current Wi-Fi state, so it can differ
     * between calls with the same stored mode.
     */
    static int remoteDecision(Context ctx) {
        return NetworkModePolicy.remoteDecision(
                mode(ctx), LimitedModeGate.isLimited(), NetworkStatus.isWifi(ctx));
    }
}
