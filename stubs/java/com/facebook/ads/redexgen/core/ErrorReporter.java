// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// Reports the SDK's own errors to the log.
package com.facebook.ads.redexgen.core;

import android.util.Log;

public class ErrorReporter {
    private static final String TAG = "AudienceNetwork";

    public void reportError(String code, AdErrorType type, AdErrorInfo info) {
        Log.w(TAG, code + " " + type + ": " + info);
    }

    public void report(AdErrorType type, String message) {
        Log.w(TAG, type + ": " + message);
    }
}
