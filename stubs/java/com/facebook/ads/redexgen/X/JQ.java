// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// The SDK's settings for this app, from its preferences: how stack traces are cut (-1: not cut).
package com.facebook.ads.redexgen.X;

import android.content.Context;
import android.content.SharedPreferences;

public final class JQ {
    private JQ() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.facebook.ads.settings", Context.MODE_PRIVATE);
    }

    /** Lines kept at each end of a stack trace. */
    public static int A0E(Context context) {
        return prefs(context).getInt("stack_trace_lines", -1);
    }

    /** Most characters of a stack trace line. */
    public static int A01(Context context) {
        return prefs(context).getInt("stack_trace_line_length", -1);
    }

    /** Whether long lines are wrapped. */
    public static boolean A0t(Context context) {
        return prefs(context).getBoolean("stack_trace_wrap", false);
    }
}
