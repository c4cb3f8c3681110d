/*
 * Turns string resource ids into text by decrypting the stored value with StringCipher, undoing
 * HTML and then Java escapes, and caching the result per id. If decryption fails, the raw resource
 * text is returned instead and is cached only while no decryption has yet succeeded.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class ResourceStrings {
    private static StringCipher cryptInstance;
    private static ConcurrentHashMap<Integer, String> map = new ConcurrentHashMap<>();
    /**
     * Becomes true after the first successful decryption; from then on, raw fallback strings are
     * no longer cached.
     */
    private static boolean isEnc = false;
    /**
     * When true, raw resource text is returned with no decryption or caching; init sets it to
     * false.
     */
    private static boolean isAm = false;

    private static void init(){
        if (cryptInstance == null) {
            cryptInstance = new StringCipher();
            isAm = false;
        }
    }

    public static synchronized String getString(int id) {
        return get(MainApplication.getContext(), id);
    }

    public static synchronized String get(Context context, int id) {
        try {
            if (context == null)
                context = MainApplication.getContext();
            init();
            if (isAm)
                return context.getString(id);
            try {
                if (map.containsKey(id))
                    return map.get(id);
                String result = new String(cryptInstance.decrypt(context.getString(id)));
                // HTML entities are undone first, then Java escapes, so an escape written as an
                // entity is resolved in the second step.
                String rt = StringEscapeUtils.unescapeJava(StringEscapeUtils.unescapeHtml4(result));
                map.putIfAbsent(id, rt);
                isEnc = true;
                return rt;
            } catch (Exception e) {
                if (map.containsKey(id))
                    return map.get(id);
                String result = context.getString(id);
                if (!isEnc)
                    map.putIfAbsent(id, result);
                return result;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            CrashReporter.add("getString", "null");
            return getEmpty();
        }
    }

    public static String getEmpty() {
        return "";
    }
}
