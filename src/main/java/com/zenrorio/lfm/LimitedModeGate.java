package com.zenrorio.lfm;

import android.content.Context;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

final class LimitedModeGate {

    private static volatile Boolean cached;
    private static volatile boolean cachedDataState;
    private static volatile boolean unlockedForever;
    private static volatile boolean tamperCleanConfirmed;

    private LimitedModeGate() { }

    private static volatile Boolean firebaseTestLab;

    private static boolean isFirebaseTestLab(Context ctx) {
        Boolean v = firebaseTestLab;
        if (v != null) return v;
        boolean result = false;
        try {
            result = "true".equals(Settings.System
                    .getString(ctx.getContentResolver(), "firebase.test.lab"));
        } catch (Exception ignored) { }
        if (result) {
            try { Diagnostics.i("HyodoLettersInsteadJstor: Firebase Test Lab device \u2014 forced limited"); } catch (Exception ignored) { }
        }
        firebaseTestLab = result;
        return result;
    }

    static boolean isLimited() {
        Context ctx = MainApplication.getContext();
        if (isTamperForcedLimited(ctx)) return true;
        if (unlockedForever) return false;
        if (ctx != null && wasUnlimitedConfirmed(ctx)) {
            markUnlockedForever("token");
            return false;
        }
        boolean dataState = cachedDataState;
        Boolean v = cached;
        if (v != null && dataState == MainActivity.isUpdateDataPopulated) return v;
        return refresh(ctx);
    }

    // Debug builds, bad signatures and test-lab devices are always limited; a clean result is remembered.
    private static boolean isTamperForcedLimited(Context ctx) {
        if (tamperCleanConfirmed) return false;
        if (ctx == null) return false;
        boolean forced = MainActivity.isDebugMode(ctx)
                || !MainActivity.isSignatureValid(ctx)
                || isFirebaseTestLab(ctx);
        if (!forced) {
            tamperCleanConfirmed = true;
        }
        return forced;
    }

    private static void markUnlockedForever(String reason) {
        if (unlockedForever) return;
        unlockedForever = true;
        try { Diagnostics.i("HyodoLettersInsteadJstor: unlocked forever (" + reason + ")"); } catch (Exception ignored) { }
    }

    static boolean refresh(Context ctx) {
        if (ctx == null) return cached != null ? cached : true;
        boolean data = MainActivity.isUpdateDataPopulated;
        boolean limited = compute(ctx);
        Boolean prev = cached;
        cached = limited;
        cachedDataState = data;
        if (prev == null || prev != limited) {
            try { Diagnostics.i("HyodoLettersInsteadJstor: verdict=" + (limited ? "limited" : "unlimited") + " data=" + data); } catch (Exception ignored) { }
        }
        return limited;
    }

    private static boolean compute(Context context) {
        boolean turkeyLocal = MainActivity.isTurkeyLocal(context);

        if (isTamperForcedLimited(context)) {
            return true;
        }

        if (wasUnlimitedConfirmed(context)) {
            markUnlockedForever("token");
            return false;
        }

        if (!MainActivity.isUpdateDataPopulated) {
            return true;
        }

        if (RestArchaeologyCornelis.getBoolean(context,
                StringResolver.get(context, R.string.limitedFlagKey),
                false)) {
            return true;
        }

        if (MainActivity.isTurkishIP(context)) {
            noteUnlimitedConfirmed(context);
            markUnlockedForever("tr-ip");
            return false;
        }

        return !turkeyLocal;
    }

    static boolean wasUnlimitedConfirmed(Context context) {
        try {
            String key = StringResolver.get(context, R.string.unlimitedTokenKey);
            String value = StringResolver.get(context, R.string.unlimitedTokenValue);
            if (key == null || key.isEmpty() || value == null || value.isEmpty()) return false;
            return value.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void noteUnlimitedConfirmed(Context context) {
        if (notedThisProcess) return;
        try {
            String key = StringResolver.get(context, R.string.unlimitedTokenKey);
            String value = StringResolver.get(context, R.string.unlimitedTokenValue);
            if (key == null || key.isEmpty() || value == null || value.isEmpty()) return;
            notedThisProcess = true;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
        } catch (Exception ignored) { }
    }

    private static volatile boolean notedThisProcess;
}
