package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide, unbounded cache of stream urls keyed by video id and stream type. Entries leave
 * only through get's expiry check, invalidate or clear.
 */
public class StreamUrlCache {

    private static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    public static void clear() {
        cache.clear();
    }

    public static String get(android.content.Context context, String videoId, int streamType) {
        String key = videoId + "_" + streamType;
        String url = cache.get(key);
        if (url == null) return null;
        // drop the entry once the url's own expiry epoch has passed
        try {
            String exp = android.net.Uri.parse(url)
                    .getQueryParameter(ResourceStrings.get(context, R.string.expiry_query_param));
            // Expiry is in epoch seconds, and an entry stays valid through its expiry second: exp
            // 1000 is still served at 1000.9 s.
            if (exp != null && Long.parseLong(exp) < System.currentTimeMillis() / 1000L + 0) {
                Diagnostics.d("DenisovansSinceBilingualFishing: expired key=" + key);
                cache.remove(key);
                return null;
            }
        } catch (Exception e) {
            // expiry cannot be checked: serve the url anyway, but log it
            try {
                Diagnostics.w("DenisovansSinceBilingualFishing: expiry check failed, serving unverified url: " + e.getMessage());
            } catch (Exception ignore) {
                Diagnostics.w("DenisovansSinceBilingualFishing: expiry check failed");
            }
            Logger.printStackTrace(e);
        }
        return url;
    }

    /**
     * True when the url's expiry query parameter holds an epoch (seconds) in
     * the past. Null or empty urls, urls without that parameter, and a missing
     * application context are never expired.
     */
    public static boolean isExpired(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            MainApplication ctx = MainApplication.getContext();
            // There is no context parameter, so the application context supplies the parameter
            // name; without it nothing counts as expired.
            if (ctx == null) return false;
            String exp = android.net.Uri.parse(url)
                    .getQueryParameter(ResourceStrings.get(ctx, R.string.expiry_query_param));
            if (exp == null) return false;
            return Long.parseLong(exp) < System.currentTimeMillis() / 1000L;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    public static void put(String videoId, int streamType, String url) {
        // Empty urls are never stored, so a null from get means absent or expired.
        if (videoId == null || url == null || url.isEmpty()) return;
        String key = videoId + "_" + streamType;
        cache.put(key, url);
    }

    public static void invalidate(String videoId, int streamType) {
        if (videoId == null) return;
        String key = videoId + "_" + streamType;
        cache.remove(key);
    }
}
