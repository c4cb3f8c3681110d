/*
 * Rewrites image URLs inside an ad's JSON object in place through a UrlProcessor and returns that
 * same object. rewriteImageUrls first asks the processor whether rewriting is enabled for a value
 * read from the object, then dispatches IMAGE_URL_REWRITE. It then rewrites one nested object,
 * each element of one string array, and either every entry of an image list or, through
 * rewriteImage, the object itself. Key names come from decodeString, which needs the static
 * initializer to have run first.
 */
package com.facebook.ads.redexgen.core;

import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImageJsonProcessor {
    /**
     * Filled by the static initializer. Each key name used in this class is a slice of it chosen
     * by offset, length and key.
     */
    public static byte[] encodedStrings;

    static {
        initEncodedStrings();
    }

    // Decodes a slice of the encoded string table with the given key.
    public static String decodeString(int i, int i2, int i3) {
        byte[] bArr = Arrays.copyOfRange(encodedStrings, i, i + i2);
        for (int i4 = 0; i4 < bArr.length; i4++) {
            // Each byte is XORed with the key and then with 11, so the same operation both encodes
            // and decodes.
            bArr[i4] = (byte) (((byte) (bArr[i4] ^ i3)) ^ 11);
        }
        return new String(bArr);
    }

    public static JSONObject rewriteImageUrls(AdsContext adsContext, JSONObject jSONObject, UrlProcessor urlProcessor, AdEventDispatcher adEventDispatcher, ErrorReporter errorReporter) {
        // Same slice and key as the one in rewriteImage, so both calls name the same field.
        String urlKey = decodeString(5, 3, 71);
        if (!urlProcessor.isEnabledFor(jSONObject.optString(decodeString(75, 26, 82)))) {
            // When rewriting is disabled, the input comes back untouched and no event is
            // dispatched.
            return jSONObject;
        }
        // Dispatched before any rewrite, so it fires even if a later step throws.
        adEventDispatcher.dispatch(AdEventType.IMAGE_URL_REWRITE, null);
        try {
            JSONObject optJSONObject = jSONObject.optJSONObject(decodeString(109, 4, 54));
            if (optJSONObject != null && optJSONObject.optString(urlKey) != null) {
                optJSONObject.put(urlKey, urlProcessor.rewriteUrl(optJSONObject.optString(urlKey)));
            }
            JSONArray optJSONArray = jSONObject.optJSONArray(decodeString(60, 15, 123));
            if (optJSONArray != null) {
                for (int i = 0; i < optJSONArray.length(); i++) {
                    // Each element is read as a string and overwritten at the same index, so the
                    // array keeps its length.
                    optJSONArray.put(i, urlProcessor.rewriteUrl(optJSONArray.optString(i)));
                }
            }
            JSONArray jSONArray = jSONObject.optJSONArray(decodeString(101, 8, 82));
            if (jSONArray != null) {
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject entry = jSONArray.optJSONObject(i);
                    if (entry != null) {
                        rewriteImage(entry, urlProcessor);
                    }
                }
            } else {
                // Without an image list the object itself is treated as the image.
                rewriteImage(jSONObject, urlProcessor);
            }
        } catch (JSONException unused) {
            // A JSONException stops the remaining rewrites. Changes already made stay in the
            // object, which is still returned below.
            errorReporter.report(AdErrorType.IMAGE_URL_REWRITE_ERROR, decodeString(17, 43, 20));
        }
        return jSONObject;
    }

    public static void initEncodedStrings() {
        encodedStrings = new byte[]{87, 83, 95, 89, 91, 57, 62, 32, 116, 107, 102, 103, 109, 93, 119, 112, 110, 90, 109, 109, 112, 109, 63, 107, 109, 126, 113, 108, 121, 112, 109, 114, 118, 113, 120, 63, 85, 76, 80, 81, 63, 118, 113, 63, 106, 111, 123, 126, 107, 122, 92, 126, 124, 119, 122, 123, 74, 109, 115, 108, 21, 30, 20, 47, 19, 17, 2, 20, 47, 25, 29, 17, 23, 21, 3, 61, 32, 55, 56, 52, 48, 58, 6, 42, 61, 50, 6, 53, 56, 32, 60, 43, 6, 49, 45, 52, 53, 6, 44, 43, 53, 58, 56, 43, 54, 44, 42, 60, 53, 84, 94, 82, 83};
    }

    /**
     * Rewrites the URL field of one nested object with rewriteUrl, then one top-level string field
     * with rewriteValue. Each step is skipped when its object is absent. A JSONException is passed
     * up to rewriteImageUrls, which reports it.
     */
    public static void rewriteImage(JSONObject jSONObject, UrlProcessor urlProcessor) throws JSONException {
        JSONObject optJSONObject = jSONObject.optJSONObject(decodeString(0, 5, 53));
        if (optJSONObject != null) {
            String urlKey = decodeString(5, 3, 71);
            if (optJSONObject.optString(urlKey) != null) {
                optJSONObject.put(urlKey, urlProcessor.rewriteUrl(optJSONObject.optString(urlKey)));
            }
        }
        String str = decodeString(8, 9, 9);
        // optString gives "" for a missing key, so both missing and empty values are skipped and
        // rewriteValue never receives "".
        if (!TextUtils.isEmpty(jSONObject.optString(str))) {
            jSONObject.put(str, urlProcessor.rewriteValue(jSONObject.optString(str)));
        }
    }
}
