/*
 * Wraps diagnostic logging so its failures never reach callers: add records breadcrumb messages,
 * send reports a throwable unless an argument is null or limited mode is on, and capture records a
 * tag and location before sending. Each diagnostics call's exceptions are caught and printed
 * instead.
 */
package com.zenrorio.lfm;

import android.content.Context;

import androidx.annotation.Nullable;

class CrashReporter {

    static void printStackTrace(Throwable t) {
        Logger.printStackTrace(t);
    }

    static void add(String message) {
        try {
            Diagnostics.d(message);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    static void add(String tag, String message) {
        try {
            Diagnostics.d(tag + ": " + message);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    static void send(Context context, @Nullable Throwable error) {
        try {
            if(error == null || context == null) return;
            // Limited mode suppresses error reports entirely.
            if(LimitedModeGate.isLimited())return;


            Diagnostics.e(error);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /** Notes where the error happened, then sends it like send(). */
    static void capture(Context context, String tag, Object where, @Nullable Throwable error) {
        add(tag, String.valueOf(where));
        send(context, error);
    }
}
