// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
package com.velvovik.internal.bidding;

import android.util.Log;

public final class BiddingLog {
    private BiddingLog() {}

    public static void log(String subject, String message, int priority, String tag) {
        Log.println(priority, tag, subject + message);
    }
}
