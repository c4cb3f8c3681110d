/*
 * Loads each asset typeface once and returns the cached instance afterwards; the check, load and
 * insert run under one lock, so concurrent callers never load a path twice.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {    // Caches typefaces loaded from assets, keyed by asset path

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();


    public static Typeface get(Context c, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    // A failed load returns null and caches nothing, so the next call tries again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
