/*
 * Keeps a process-wide map of string settings filled from a JSON object by setInfos, and typed
 * getters read a key from it. Each getter looks in the map first. If the key is absent, the
 * boolean, int and String getters then try a JSON object stored as a string under one
 * resource-named key of the default SharedPreferences, then a plain preference with the same key,
 * and finally return the caller's default. getJSONArray skips the plain preference step, and
 * getJSONObject reads only the map. Every getter catches exceptions and returns the default
 * instead of throwing.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    /**
     * Null until the first setInfos call, which is why every getter checks for null before reading
     * it.
     */
    private static HashMap<String, String> infos;

    public static void setInfos(String str) {
        // Runs before parsing, so the map exists even when the JSON is invalid.
        init();
        try {
            JSONObject infoJsonObj = new JSONObject(str);
            // names() yields null for an empty object such as "{}", hence the null check.
            JSONArray idJsonArr = infoJsonObj.names();
            if (idJsonArr != null) {
                for (int i = 0; i < idJsonArr.length(); i++) {
                    String name = idJsonArr.getString(i);
                    // Non-string values are coerced to text (true becomes "true", 5 becomes "5",
                    // nested arrays or objects become JSON text), so the typed getters have to
                    // parse them back.
                    String value = infoJsonObj.getString(name);
                    // Repeated calls merge into the same map, and a later value for an existing
                    // key replaces the earlier one.
                    infos.put(name, value);
                }
            }
        }  catch (JSONException e) {
            // If getString fails partway through, entries already put stay in the map.
            Logger.printStackTrace(e);
        }
    }

    static boolean getBoolean(Context context, String key, boolean defaultValue) {
        try {
            if (infos != null && infos.containsKey(key)) {
                // Lowercasing and trimming lets " TRUE " match; two resource strings are also
                // accepted as true, and any other text gives false rather than the default.
                String value = infos.get(key).toLowerCase(Locale.ENGLISH).trim();
                return Boolean.valueOf(value) || value.equals(ResourceStrings.get(context, R.string.TodayErikIsland)) || value.equals(ResourceStrings.get(context, R.string.TranslationsConflictComposedSpineHabitat));
            } else {
                SharedPreferences configPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    // The JSON blob under this key takes priority over a plain preference of the
                    // same name.
                    if (configPrefs.contains(ResourceStrings.get(context, R.string.CompiledSourceResettling))) {
                        JSONObject extra = new JSONObject(configPrefs.getString(ResourceStrings.get(context, R.string.CompiledSourceResettling), null));
                        if (extra.has(key)) {
                            // getBoolean also accepts the strings "true" and "false"; any other
                            // type throws JSONException, and the catch below then falls through to
                            // the plain preference.
                            return extra.getBoolean(key);
                        }
                    }
                }  catch (JSONException e) {
                    e.printStackTrace();
                }

                if (configPrefs.contains(key)) {
                    // If the stored preference has another type, the cast exception is caught by
                    // the outer handler and the default is returned.
                    return configPrefs.getBoolean(key, defaultValue);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return defaultValue;
    }

    static int getInt(Context context, String key, int defaultValue) {
        try {
            if (infos != null && infos.containsKey(key)) {
                // Text like "12a" throws NumberFormatException, which the outer catch turns into
                // the default without trying the preferences.
                return Integer.parseInt(infos.get(key).toLowerCase(Locale.ENGLISH).trim());
            } else {
                SharedPreferences configPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    if (configPrefs.contains(ResourceStrings.get(context, R.string.CompiledSourceResettling))) {
                        JSONObject extra = new JSONObject(configPrefs.getString(ResourceStrings.get(context, R.string.CompiledSourceResettling), null));
                        if (extra.has(key)) {
                            return extra.getInt(key);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (configPrefs.contains(key)) {
                    return configPrefs.getInt(key, defaultValue);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return defaultValue;
    }

    static String getString(Context context, String key, String defaultValue) {
        try {
            if (infos != null && infos.containsKey(key)) {
                // Map values come back lowercased and trimmed, while preference values are
                // returned exactly as stored.
                return infos.get(key).toLowerCase(Locale.ENGLISH).trim();
            } else {
                SharedPreferences configPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                try {
                    if (configPrefs.contains(ResourceStrings.get(context, R.string.CompiledSourceResettling))) {
                        JSONObject extra = new JSONObject(configPrefs.getString(ResourceStrings.get(context, R.string.CompiledSourceResettling), null));
                        if (extra.has(key)) {
                            return extra.getString(key);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (configPrefs.contains(key)) {
                    return configPrefs.getString(key, defaultValue);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return defaultValue;
    }

    static JSONArray getJSONArray(Context context, String key, JSONArray defaultValue) {
        try {
            if (infos != null && infos.containsKey(key)) {
                try {
                    // The raw value is parsed without lowercasing; invalid JSON returns the
                    // default without consulting the preferences.
                    return new JSONArray(infos.get(key));
                } catch (Exception e) {
                    return defaultValue;
                }
            } else {
                try {
                    SharedPreferences configPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    if (configPrefs.contains(ResourceStrings.get(context, R.string.CompiledSourceResettling))) {
                        JSONObject extra = new JSONObject(configPrefs.getString(ResourceStrings.get(context, R.string.CompiledSourceResettling), null));
                        if (extra.has(key)) {
                            return extra.getJSONArray(key);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return defaultValue;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return defaultValue;
        }
    }

    /**
     * Takes no Context because it reads only the in-memory map.
     */
    static JSONObject getJSONObject(String key, JSONObject defaultValue) {
        try {
            if (infos != null && infos.containsKey(key)) {
                try {
                    return new JSONObject(infos.get(key));
                } catch (Exception e) {
                    return defaultValue;
                }
            }
            return defaultValue;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return defaultValue;
        }
    }

    private static void init() {
        if (infos == null) {
            infos = new HashMap<>();
        }
    }
}
