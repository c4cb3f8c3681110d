// Stand-in for the error-log helper of the Vungle ads SDK (not served) that the CAS files call.
package com.vungle.warren.utility;

import android.util.Log;

public final class d_2 {
    private d_2() {}

    /** Logs the error with its message under the prefix. */
    public static void o0(Throwable error, String prefix, String tag, Throwable cause) {
        Log.e(tag, prefix + error, cause);
    }
}
