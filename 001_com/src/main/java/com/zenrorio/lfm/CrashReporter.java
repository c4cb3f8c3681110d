package com.zenrorio.lfm;

import android.content.Context;

import androidx.annotation.Nullable;

class CrashReporter {

    static void add(String message) {
        try {
            Diagnostics.d(message);
        } catch (Exception e) {
            ErrorPrinter.printStackTrace(e);
        }
    }

    static void add(String tag, String message) {
        try {
            Diagnostics.d(tag + ": " + message);
        } catch (Exception e) {
            ErrorPrinter.printStackTrace(e);
        }
    }

    /**
     * Does nothing for a null error or context, or in limited mode. Logging failures are printed,
     * never rethrown.
     */
    static void send(Context context, @Nullable Throwable error) {
        try {
            if(error == null || context == null) return;
            if(LimitedModeGate.isLimited())return;


            Diagnostics.e(error);
        } catch (Exception e) {
            ErrorPrinter.printStackTrace(e);
        }
    }
}
