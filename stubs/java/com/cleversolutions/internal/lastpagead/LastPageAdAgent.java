// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// A "last page" house ad: its content, and the caller told of its events.
package com.cleversolutions.internal.lastpagead;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.LastPageAdContent;
import com.cleversolutions.ads.mediation.MediationAgent;

public class LastPageAdAgent extends MediationAgent {
    public final LastPageAdContent content;

    public LastPageAdAgent(LastPageAdContent content, AdCallback callback, AdStatusHandler status) {
        super(callback, status);
        this.content = content;
    }
}
