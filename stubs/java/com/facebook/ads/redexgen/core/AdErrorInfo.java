// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// The detail of an error: a message or the exception.
package com.facebook.ads.redexgen.core;

public class AdErrorInfo {
    private final String message;
    private final Throwable cause;

    public AdErrorInfo(String message) {
        this.message = message;
        this.cause = null;
    }

    public AdErrorInfo(Throwable cause) {
        this.message = String.valueOf(cause);
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return message;
    }
}
