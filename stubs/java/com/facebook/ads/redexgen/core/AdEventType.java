// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
package com.facebook.ads.redexgen.core;

public enum AdEventType {
    IMAGE_URL_REWRITE
}
