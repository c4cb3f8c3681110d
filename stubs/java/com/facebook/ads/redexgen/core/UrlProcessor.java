// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// Rewrites the image URLs of an ad (for example through a cache).
package com.facebook.ads.redexgen.core;

public interface UrlProcessor {
    /** Whether ads of this kind get their URLs rewritten. */
    boolean isEnabledFor(String adKind);

    String rewriteUrl(String url);

    String rewriteValue(String value);
}
