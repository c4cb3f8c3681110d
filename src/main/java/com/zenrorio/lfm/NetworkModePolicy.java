/*
 * Turns a stored network-mode string ("wifi", "always" or "never") into streaming decisions, and
 * walks a timeline for the next item that is not yet downloaded. queueDecision and remoteDecision
 * return one of the int codes SKIP, STREAM_ANY_NETWORK or STREAM_WIFI_ONLY, which
 * keepQueuedMissing and markQueuedMissingWifiOnly then read. migratedMode maps an old or absent
 * setting onto one of the three mode strings. Every method is static and stateless.
 */
package com.zenrorio.lfm;

import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/** Network-use decisions derived from the stored mode. */
final class NetworkModePolicy {

    static final String MODE_WIFI = "wifi";
    static final String MODE_ALWAYS = "always";
    static final String MODE_NEVER = "never";

    static boolean blockedAtPlayback(boolean savesData, boolean wifiVerified, boolean hasNetwork) {
        // Blocked only when all three hold: data saving is on, Wi-Fi is not verified and there is
        // no network.
        return savesData && !wifiVerified && !hasNetwork;
    }

    static boolean keepQueuedMissing(int decision) {
        return decision != SKIP;
    }

    static boolean markQueuedMissingWifiOnly(int decision) {
        return decision == STREAM_WIFI_ONLY;
    }

    /**
     * Applies `step` up to `count` times from `current` and returns the first index whose
     * `downloaded` test is false, or -1. For example, with count 3, current 0 and a step of +1 mod
     * 3, where 1 is downloaded and 2 is not, the result is 2.
     */
    static int findPlayable(int current, int count, IntUnaryOperator step, IntPredicate downloaded) {
        if (count <= 1 || current < 0 || current >= count) {
            return -1;
        }
        int next = current;
        for (int i = 0; i < count; i++) {
            next = step.applyAsInt(next);
            // Landing back on `current` also returns -1, so a full wrap where every item is
            // downloaded ends here.
            if (next < 0 || next >= count || next == current) {
                return -1; // a malformed step must never trap the timeline in a loop or index
            }
            if (!downloaded.test(next)) {
                return next;
            }
        }
        return -1;
    }

    /**
     * Unlike remoteDecision, "wifi" gives STREAM_WIFI_ONLY here whether or not the network is
     * allowed.
     */
    static int queueDecision(String stored, boolean validated) {
        if (validated || MODE_NEVER.equals(stored)) {
            return SKIP;
        }
        if (MODE_WIFI.equals(stored)) {
            return STREAM_WIFI_ONLY;
        }
        if (MODE_ALWAYS.equals(stored)) {
            return STREAM_ANY_NETWORK;
        }
        return SKIP; // any future or corrupt value must choose the data-safe branch
    }

    /**
     * Known mode strings pass through unchanged. A null stored value fails all three equals checks
     * and falls through to the flag-based choice.
     */
    static String migratedMode(String stored, boolean present, boolean known, boolean wifi) {
        if (MODE_NEVER.equals(stored) || MODE_WIFI.equals(stored) || MODE_ALWAYS.equals(stored)) {
            return stored;
        }
        if (!present) {
            return MODE_WIFI;
        }
        if (!known) {
            return MODE_NEVER;
        }
        return wifi ? MODE_WIFI : MODE_ALWAYS;
    }

    static final int SKIP = 0;
    static final int STREAM_ANY_NETWORK = 1;
    static final int STREAM_WIFI_ONLY = 2;

    static int remoteDecision(String stored, boolean validated, boolean networkAllowed) {
        if (validated || MODE_NEVER.equals(stored)) {
            return SKIP;
        }
        if (MODE_ALWAYS.equals(stored)) {
            return STREAM_ANY_NETWORK;
        }
        // A "wifi" mode without allowed network, a null value or an unknown value all end in SKIP.
        return MODE_WIFI.equals(stored) && networkAllowed ? STREAM_WIFI_ONLY : SKIP;
    }

    private NetworkModePolicy() {
    }
}
