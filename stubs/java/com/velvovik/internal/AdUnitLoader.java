// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
// Reads a manager's ad unit settings: saved ones from the SDK's preferences, else the ones bundled as an asset
// (<key>.json, {"appOpen": "..."}). Null when there are none.
package com.velvovik.internal;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AdUnitLoader {
    private AdUnitLoader() {}

    public static AdUnitSettings load(Context context, String key) {
        String json = context.getSharedPreferences("cas_settings", Context.MODE_PRIVATE).getString(key, null);
        return json == null ? null : parse(json);
    }

    public static AdUnitSettings loadFallback(Context context, String key) {
        try (InputStream in = context.getAssets().open(key + ".json")) {
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception missing) {
            return null;
        }
    }

    private static AdUnitSettings parse(String json) {
        try {
            return new AdUnitSettings(new JSONObject(json).optString("appOpen", null));
        } catch (Exception broken) {
            return null;
        }
    }
}
