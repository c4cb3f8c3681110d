// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// One ad being shown: passes its events on to the caller's AdCallback.
package com.cleversolutions.ads.mediation;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdStatusHandler;

public class MediationAgent {
    private final AdCallback callback;
    private final AdStatusHandler status;

    public MediationAgent(AdCallback callback, AdStatusHandler status) {
        this.callback = callback;
        this.status = status;
    }

    public void onAdShown() { if (callback != null) callback.onShown(status); }

    public void onAdFailedToShow(String message) { if (callback != null) callback.onShowFailed(message); }

    public void onAdClicked() { if (callback != null) callback.onClicked(); }

    public void onAdCompleted() { if (callback != null) callback.onComplete(); }

    public void onAdClosed() { if (callback != null) callback.onClosed(); }
}
