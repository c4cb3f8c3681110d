/*
 * Resolves string resources by passing their text through StringCipher.decrypt, then unescaping
 * HTML and then Java escapes, and caches the result by resource id. The cipher is created once by
 * the synchronized init. The cache is flushed when the primary locale tag changes, so texts are
 * resolved again in the new language. On failure it returns a cached value, then the raw resource
 * text, then "".
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class StringResolver {

    /**
     * Holds resolved strings by resource id. It is cleared only when the locale changes.
     */
    private static ConcurrentHashMap<Integer, String> map = new ConcurrentHashMap<>();
    private static volatile StringCipher cryptInstance;
    private static volatile String cachedLocaleTag = null;
    private static boolean isAm = false;

    public static String get(Context context, int resId) {
        try {
            // Falls back to the application context. If that is also null, "" is returned.
            if (context == null) context = MainApplication.getContext();

            if (context == null) {
                try { Diagnostics.w("getString: null res=" + resId + " ctx=false err=NullPointerException"); } catch (Exception ex) { Diagnostics.w("getString: null"); }
                return getEmpty();
            }
            if (cryptInstance == null) init();
            // When isAm is set, the raw resource text is returned without decryption or caching.
            if (isAm) return context.getString(resId);
            try {
                // Flush the cache when the primary locale changes.
                String tag = context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
                // On the first call prev is null, so the tag is recorded without flushing
                // anything.
                if (!tag.equals(cachedLocaleTag)) {
                    String prev = cachedLocaleTag;
                    cachedLocaleTag = tag;
                    if (prev != null) {
                        map.clear();
                        Diagnostics.i("getString: locale change " + prev + "->" + tag + ", cache flushed");
                    }
                }
            } catch (Exception ignored) {}
            try {
                String cached = map.get(resId);
                if (cached != null) return cached;
                String resolved = StringEscapeUtils.unescapeJava(StringEscapeUtils.unescapeHtml4(new String(cryptInstance.decrypt(context.getString(resId)))));
                // Two threads may resolve the same id at once. Only the first value is stored, and
                // each thread returns its own result.
                map.putIfAbsent(resId, resolved);
                return resolved;
            } catch (Exception err) {
                String cached = map.get(resId);
                // This catches failures of decrypt or unescaping. Any value another thread cached
                // is preferred, otherwise the raw resource text is used.
                return cached != null ? cached : context.getString(resId);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            try { Diagnostics.w("getString: null res=" + resId + " ctx=" + (context != null) + " err=" + e.getClass().getSimpleName()); } catch (Exception ex) { Diagnostics.w("getString: null"); }
        }
        return getEmpty();
    }

    public static String getEmpty() { return ""; }

    public static String getString(int resId) {
        Context context = MainApplication.getContext();
        return get(context, resId);
    }

    public static String getString(int resId, Object... args) {
        try {
            Context context = MainApplication.getContext();
            String resolved = get(context, resId);
            // If resolution produced "", formatting also gives "". A format error falls back to
            // the unformatted string.
            return String.format(resolved, args);
        } catch (Exception e) {
            return get(MainApplication.getContext(), resId);
        }
    }

    private static synchronized void init() {
        // Second check under the lock, so racing callers create only one cipher. It pairs with the
        // volatile read in get.
        if (cryptInstance != null) return;
        isAm = false;
        cryptInstance = new StringCipher();
    }

}
