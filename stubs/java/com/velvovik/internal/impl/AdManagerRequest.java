// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
package com.velvovik.internal.impl;

public class AdManagerRequest {
    public final String managerId;

    public AdManagerRequest(String managerId) {
        this.managerId = managerId;
    }
}
