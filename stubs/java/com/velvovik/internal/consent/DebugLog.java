// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
package com.velvovik.internal.consent;

import android.util.Log;

public final class DebugLog {
    private DebugLog() {}

    public static void log(String subject, String separator, String message, int priority, String tag) {
        Log.println(priority, tag, subject + separator + message);
    }
}
