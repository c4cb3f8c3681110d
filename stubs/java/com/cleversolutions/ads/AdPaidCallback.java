// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// An AdCallback that also hears the revenue of a shown ad.
package com.cleversolutions.ads;

public interface AdPaidCallback extends AdCallback {
    void onAdRevenuePaid(AdStatusHandler ad);
}
