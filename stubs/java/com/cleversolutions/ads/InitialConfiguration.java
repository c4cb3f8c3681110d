// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
package com.cleversolutions.ads;

public class InitialConfiguration {
    private final String error;
    private final MediationManager manager;

    public InitialConfiguration(String error, MediationManager manager) {
        this.error = error;
        this.manager = manager;
    }

    /** Null when the manager is ready. */
    public String getError() {
        return error;
    }

    public MediationManager getManager() {
        return manager;
    }
}
