// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
// What a network adapter tells the ad it loads for a manager: that the ad ran to its end.
package com.velvovik.internal;

public interface AdManagerListener {
    default void onComplete() {}
}
