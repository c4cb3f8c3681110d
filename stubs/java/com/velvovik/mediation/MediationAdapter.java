// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
// The adapter of one ad network.
package com.velvovik.mediation;

import com.velvovik.internal.AdManagerListener;

public interface MediationAdapter {
    boolean isInitialized();

    void initialize(MediationInitListener listener);

    /** Null when the network has no app-open ads. */
    AppOpenAdAdapter initAppOpenAd(String unitId, AdManagerListener listener);
}
