// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// Takes the SDK's internal events.
package com.facebook.ads.redexgen.core;

import java.util.Map;

public interface AdEventDispatcher {
    void dispatch(AdEventType type, Map<String, String> extras);
}
