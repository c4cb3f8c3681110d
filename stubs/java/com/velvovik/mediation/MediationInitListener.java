// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
package com.velvovik.mediation;

public interface MediationInitListener {
    void onMediationInitialized(MediationAdapter adapter);
}
