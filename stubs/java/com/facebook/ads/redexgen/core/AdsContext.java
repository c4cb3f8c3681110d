// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// The SDK's context: the app context with the SDK's error reporter.
package com.facebook.ads.redexgen.core;

import android.content.Context;
import android.content.ContextWrapper;

public class AdsContext extends ContextWrapper {
    private final ErrorReporter errorLogger = new ErrorReporter();

    public AdsContext(Context base) {
        super(base);
    }

    public ErrorReporter getErrorLogger() {
        return errorLogger;
    }
}
