// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
// The SDK's persisted flags.
package com.velvovik.internal.services;

import android.content.Context;
import android.content.SharedPreferences;

public final class ServiceUtils {
    private ServiceUtils() {}

    public static SharedPreferences open(Context context) {
        return context.getSharedPreferences("cas_service", Context.MODE_PRIVATE);
    }

    public static void setFlag(SharedPreferences prefs, int flag) {
        prefs.edit().putInt("flags", prefs.getInt("flags", 0) | flag).apply();
    }
}
