// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
package com.cleversolutions.ads;

public class AdError {
    public static final int NO_FILL = 3;
    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        switch (code) {
            case 0: return "Internal error";
            case NO_FILL: return "No Fill";
            case 6: return "Invalid configuration";
            default: return "Error " + code;
        }
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
