// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// Back on API 33 and later: closes the ad once the countdown allows it.
package com.cleversolutions.internal.lastpagead;

import android.window.OnBackInvokedCallback;

final class BackCallback implements OnBackInvokedCallback {
    private final LastPageActivity activity;

    BackCallback(LastPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.closeIfCountdownDone();
    }
}
