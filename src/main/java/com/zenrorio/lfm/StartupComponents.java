package com.zenrorio.lfm;

import android.content.Context;

/**
 * The components MainApplication starts at cold start: the build-integrity signals are computed in
 * the background, so UpdateCheckTask finds the chip ready. Failures are noted by key.
 */
final class StartupComponents {

    private StartupComponents() { }

    static void init(Context context) {
        TamperDetector.computeAsync(context);
    }

    /** Notes the memory state when the application is asked to trim. */
    static void onTrimMemory(int level) {
        Diagnostics.requestMemory("trim-" + level);
    }

    static void failure(String key, Throwable t) {
        Diagnostics.failure(key, t);
    }
}
