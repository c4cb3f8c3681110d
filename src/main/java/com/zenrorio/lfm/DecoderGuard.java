/*
 * Marks the software AAC decoder named by SW_AAC_DECODER as blacklisted and reports that state.
 * The flag is stored in default shared preferences and cached in a static field. Nothing here ever
 * clears it.
 */
package com.zenrorio.lfm;

import android.content.Context;

import androidx.preference.PreferenceManager;

final class DecoderGuard {

    static final String SW_AAC_DECODER = "c2.android.aac.decoder";
    private static final String PREF_KEY = "pref_decoder_guard_sw_aac_blacklisted";

    /**
     * Null until the first read or activation; after that it answers without reading preferences.
     */
    private static volatile Boolean cached;

    private DecoderGuard() {}

    static void activate(Context context) {
        try {
            // Set before persisting, so this process treats the decoder as blacklisted even if the
            // write fails. commit writes synchronously and returns whether it succeeded.
            cached = true;
            boolean saved =
                    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                            .edit()
                            .putBoolean(PREF_KEY, true)
                            .commit();
            Diagnostics.w(
                    "RegimeBudayaPossessingSchwabe: " + SW_AAC_DECODER + " blacklisted (persisted="
                            + saved + ")");
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    static boolean isBlacklisted(Context context) {
        Boolean value = cached;
        if (value != null) {
            return value;
        }
        try {
            boolean resolved =
                    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                            .getBoolean(PREF_KEY, false);
            cached = resolved;
            return resolved;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }
}
