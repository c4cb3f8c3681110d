// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// What is known of an ad that was shown.
package com.cleversolutions.ads;

public interface AdStatusHandler {
    AdType getAdType();

    String getNetwork();

    String getIdentifier();

    String getCreativeIdentifier();

    int getPriceAccuracy();

    double getCpm();
}
