package com.zenrorio.lfm;

import android.content.Context;
import android.os.Build;

import java.util.Map;

/**
 * Device fields ("chips") sent with a crash report: the Android version and the device model, the
 * same two that Diagnostics keeps in a pending report.
 */
class ChipParams {

    static void putChipParams(Map<String, String> params, Context context) {
        params.put("chip_android", String.valueOf(Build.VERSION.SDK_INT));
        params.put("chip_device", Build.MODEL);
    }
}
