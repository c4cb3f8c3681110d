// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
// The ad unit ids configured for one manager.
package com.velvovik.internal;

public class AdUnitSettings {
    private final String appOpenUnitId;

    public AdUnitSettings(String appOpenUnitId) {
        this.appOpenUnitId = appOpenUnitId;
    }

    public String getAppOpenUnitId() {
        return appOpenUnitId;
    }
}
