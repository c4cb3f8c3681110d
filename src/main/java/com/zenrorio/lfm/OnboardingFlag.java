/*
 * Stores onboarding completion as a boolean in the default shared preferences, under a key read
 * from a string resource. isDone reports false while the key is unset, and markDone logs only
 * after its write was queued without an exception.
 */
package com.zenrorio.lfm;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Persisted flag recording whether onboarding has been completed.
 */
public final class OnboardingFlag {

    private OnboardingFlag() {
    }

    public static boolean isDone(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(ResourceStrings.get(context, R.string.pref_onboarding_done), false);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return true; // treat as done if the flag can't be read
        }
    }

    public static void markDone(Context context) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(ResourceStrings.get(context, R.string.pref_onboarding_done), true)
                    .apply();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // Returning here skips the success log when the write failed.
            return;
        }
        try {
            // Failures while logging are swallowed, since the flag is already written.
            Diagnostics.i("Onboarding: done");
        } catch (Exception ignored) {
        }
    }
}
