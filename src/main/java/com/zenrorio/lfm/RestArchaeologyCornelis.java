package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote key/value settings held as strings in memory. Each getter looks in the map first, then in
 * the response JSON stored in the default preferences, then in a plain preference with the same
 * key, and finally falls back to the caller's default.
 */
public class RestArchaeologyCornelis {
    /**
     * Null until setInfos or the first hydration runs. Keys are added or overwritten but never
     * removed.
     */
    private static ConcurrentHashMap<String, String> gotInfos;
    private static volatile boolean cachedResponseHydrated;

    static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        try {
            hydrateFromCacheIfNeeded(context);
            if (gotInfos != null && gotInfos.containsKey(key)) {
                // Values are stored as strings. A flag counts as true if it reads "true" in any
                // case, or if after lowercasing and trimming it matches either resource string
                // exactly.
                String value = gotInfos.get(key).toLowerCase(Locale.ENGLISH).trim();
                return Boolean.parseBoolean(value) ||
                        value.equals(StringResolver.get(context, R.string.JavaMountainousMartinschillerSynonymLegge)) ||
                        value.equals(StringResolver.get(context,R.string.ForcesKarelPudjangga));
            } else {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    if (pref.contains(StringResolver.get(context,R.string.SheerInscriptionScientificAppearsMaintenance))) {
                        // Parsed again on each call, so keys stored after hydration are found here
                        // even when the map lacks them.
                        JSONObject jsonObject = new JSONObject(pref.getString(StringResolver.get(context,R.string.SheerInscriptionScientificAppearsMaintenance), null));
                        if (jsonObject.has(key)){
                            // A value that is neither a boolean nor "true"/"false" throws
                            // JSONException and falls through to the plain preference below.
                            return jsonObject.getBoolean(key);
                        }
                    }
                } catch (JSONException e) {
                    Logger.printStackTrace(e);
                }
                if (pref.contains(key)) {
                    // A preference stored with another type throws ClassCastException. The outer
                    // catch handles it, so the default is returned.
                    return pref.getBoolean(key, defaultValue);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return defaultValue;
    }

    static int getInt(Context context, String key, int defaultValue)
    {
        try {
            hydrateFromCacheIfNeeded(context);
            if (gotInfos != null && gotInfos.containsKey(key)) {
                // A non-numeric value throws NumberFormatException. The outer catch returns the
                // default without trying the preferences.
                return Integer.parseInt(gotInfos.get(key).toLowerCase(Locale.ENGLISH).trim());
            } else {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    if (pref.contains(StringResolver.get(context,R.string.SheerInscriptionScientificAppearsMaintenance))) {
                        JSONObject jsonObject = new JSONObject(pref.getString(StringResolver.get(context,R.string.SheerInscriptionScientificAppearsMaintenance), null));
                        if (jsonObject.has(key)){
                            return jsonObject.getInt(key);
                        }
                    }
                } catch (JSONException e) {
                    Logger.printStackTrace(e);
                }
                if (pref.contains(key)) {
                    return pref.getInt(key, defaultValue);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return defaultValue;
    }

    static JSONArray getJSONArray(Context context, String key, JSONArray defaultValue) {
        try {
            hydrateFromCacheIfNeeded(context);
            if (gotInfos != null && gotInfos.containsKey(key)) {
                try {
                    // setInfos stores every value with getString, so a nested array arrives as its
                    // JSON text and is parsed again here. Text that is not an array yields the
                    // default.
                    return new JSONArray(gotInfos.get(key));
                } catch (Exception e) {
                    return defaultValue;
                }
            } else {
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    if (pref.contains(StringResolver.get(context,R.string.SheerInscriptionScientificAppearsMaintenance))) {
                        JSONObject jsonObject = new JSONObject(pref.getString(StringResolver.get(context,R.string.SheerInscriptionScientificAppearsMaintenance), null));
                        if (jsonObject.has(key)){
                            return jsonObject.getJSONArray(key);
                        }
                    }
                } catch (JSONException e) {
                    Logger.printStackTrace(e);
                }
                return defaultValue;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return defaultValue;
    }

    /**
     * Unlike the other getters, this one never hydrates from the cache and never reads
     * preferences. It returns the default until the map has been filled.
     */
    static JSONObject getJSONObject(String key, JSONObject defaultValue)
    {
        try {
            if (gotInfos != null && gotInfos.containsKey(key)) {
                try {
                    return new JSONObject(gotInfos.get(key));
                } catch (Exception e) {
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return defaultValue;
    }

    static String getString(Context context,String key, String defaultValue)
    {
        try {
            hydrateFromCacheIfNeeded(context);
            if (gotInfos != null && gotInfos.containsKey(key)) {
                // Only values from the map are trimmed. The preference fallbacks are returned as
                // stored.
                return gotInfos.get(key).trim();
            } else {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    if (pref.contains(StringResolver.get(context, R.string.SheerInscriptionScientificAppearsMaintenance))) {
                        JSONObject jsonObject = new JSONObject(pref.getString(StringResolver.get(context, R.string.SheerInscriptionScientificAppearsMaintenance), null));
                        if (jsonObject.has(key)) {
                            return jsonObject.getString(key);
                        }
                    }
                } catch (JSONException e) {
                    Logger.printStackTrace(e);
                }
                if (pref.contains(key)) {
                    return pref.getString(key, defaultValue);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return defaultValue;
    }

    /**
     * Lazily populates {@link #gotInfos} from the response cached in the default preferences.
     * Runs at most once per process, and not at all once the map exists.
     */
    private static void hydrateFromCacheIfNeeded(Context context) {
        if (cachedResponseHydrated || gotInfos != null) {
            return;
        }
        synchronized (RestArchaeologyCornelis.class) {
            if (cachedResponseHydrated || gotInfos != null) return;
            // Set before the attempt, so a missing or unreadable cache is not retried later in the
            // process.
            cachedResponseHydrated = true;
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String key = StringResolver.get(context, R.string.SheerInscriptionScientificAppearsMaintenance);
                String cached = pref.contains(key) ? pref.getString(key, null) : null;
                // An empty string is skipped here because it would only fail to parse.
                if (cached != null && !cached.isEmpty()) {
                    // setInfos takes the same class lock. Java monitors are reentrant, so this
                    // nested call does not block.
                    setInfos(cached);
                    Diagnostics.v("RestArchaeologyCornelis: hydrated from cached response");
                }
            } catch (Exception e) {
                try {
                    Diagnostics.w("RestArchaeologyCornelis: cache hydrate failed: " + e.getMessage());
                } catch (Exception ignore) {
                    Diagnostics.w("RestArchaeologyCornelis: cache hydrate failed");
                }
                Logger.printStackTrace(e);
            }
        }
    }

    private static void init()
    {
        if (gotInfos == null) {
            // Called only from the synchronized setInfos, so two callers cannot create separate
            // maps.
            gotInfos = new ConcurrentHashMap<>();
        }
    }

    /** Remote flag {@code mf}: "1" or "true" turns the video fallback on. Defaults to off. */
    public static boolean isVideoFallbackActive(Context context) {
        try {
            String value = getString(context, "mf", "0");
            // Any other value, such as "yes" or "on", counts as off.
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Merges the keys of one JSON object into the map, storing each value in its string form.
     * Invalid JSON is logged and leaves the existing entries untouched.
     */
    public synchronized static void setInfos(String strJSON)
    {
        init();
        try {
            JSONObject jsonObject = new JSONObject(strJSON);
            JSONArray jsonNames = jsonObject.names();
            if (jsonNames != null) {
                for (int i = 0; i < jsonNames.length(); i++) {
                    String name = jsonNames.getString(i);
                    String valueStr = jsonObject.getString(name);
                    gotInfos.put(name, valueStr);
                }
            }
        } catch (JSONException e) {
            Diagnostics.w("RestArchaeologyCornelis: parse failed");
            Logger.printStackTrace(e);
        }
    }

}
