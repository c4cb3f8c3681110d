// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
package com.cleversolutions.ads;

public enum AdType {
    Banner,
    Interstitial,
    AppOpen
}
