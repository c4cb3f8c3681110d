// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// What a full-screen ad tells its caller; every answer may be left out.
package com.cleversolutions.ads;

public interface AdCallback {
    default void onShown(AdStatusHandler ad) {}

    default void onShowFailed(String message) {}

    default void onClicked() {}

    default void onComplete() {}

    default void onClosed() {}
}
