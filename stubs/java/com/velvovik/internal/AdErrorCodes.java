// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
package com.velvovik.internal;

import com.velvovik.internal.impl.AdManagerRequest;

public final class AdErrorCodes {
    private AdErrorCodes() {}

    /** The name the settings of the request's manager are stored under. */
    public static String settingsKey(AdManagerRequest request) {
        return "cas_settings_" + request.managerId;
    }

    public static String errorMessage(int code) {
        switch (code) {
            case 0: return "Internal error";
            case 1001: return "Ad not ready";
            case 2002: return "Another fullscreen ad is already shown";
            default: return "Error " + code;
        }
    }
}
