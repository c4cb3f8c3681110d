// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
package com.cleversolutions.ads;

public interface AdLoadCallback {
    void onAdLoaded(AdType type);

    void onAdFailedToLoad(AdType type, String error);
}
