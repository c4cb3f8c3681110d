// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// One configured set of ad types: load events, the interstitial and its state.
package com.cleversolutions.ads;

import android.app.Activity;

import java.util.List;

public interface MediationManager {
    List<AdLoadCallback> getOnAdLoadEvent();

    boolean isInterstitialReady();

    void showInterstitial(Activity activity, AdCallback callback);

    boolean isFullscreenAdVisible();
}
