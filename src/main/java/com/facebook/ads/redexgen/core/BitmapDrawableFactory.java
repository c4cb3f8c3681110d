/*
 * Turns a Base64 string into a repeating-tile bitmap drawable and can wrap it in a background view
 * that takes no input. createBackgroundView hands the work to createDrawable. createDrawable
 * decodes the image and, while requireTransparentBitmap is set, checks it against isTransparent,
 * then scales it to the screen density. A failure ends in null plus a report under
 * BACKGROUND_IMAGE_ERROR to the context's error logger. The report messages are slices of a byte
 * table read by decodeString, so the static initializer must fill that table first.
 */
package com.facebook.ads.redexgen.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.util.Arrays;

public final class BitmapDrawableFactory {
    /**
     * Filled once by the static initializer. decodeString reads slices of it by offset and length,
     * so every offset used in this class depends on this exact layout.
     */
    public static byte[] encodedStrings;
    /**
     * Set to true at class load, and while it is true createDrawable refuses any bitmap that fails
     * isTransparent. The field is public and mutable, so changing it affects every later call.
     */
    public static boolean requireTransparentBitmap;

    // Decodes a slice of the encoded string table with the given key.
    public static String decodeString(int i, int i2, int i3) {
        byte[] bArr = Arrays.copyOfRange(encodedStrings, i, i + i2);
        for (int i4 = 0; i4 < bArr.length; i4++) {
            // Each byte has the key and then 31 subtracted from it, and the byte casts make the
            // result wrap around modulo 256.
            bArr[i4] = (byte) (((byte) (bArr[i4] - i3)) - 31);
        }
        return new String(bArr);
    }

    public static void initEncodedStrings() {
        encodedStrings = new byte[]{123, -96, -86, -89, -93, -104, -80, -124, -100, -85, -87, -96, -102, -86, 87, -96, -86, 87, -91, -84, -93, -93, 101, 121, -116, -102, -106, -100, -103, -118, -116, -102, 71, -112, -102, 71, -107, -100, -109, -109, 85, -92, -90, -93, -124, -113, -102, -105, -110, -113, -94, -105, -99, -100, 78, -108, -113, -105, -102, -109, -110, 92};
    }

    static {
        // Must run before any call to decodeString, which would otherwise read a null table.
        initEncodedStrings();
        requireTransparentBitmap = true;
    }

    @Nullable
    public static BitmapDrawable createDrawable(AdsContext adsContext, @Nullable String str) {
        try {
            // Null and "" both return here without any error report.
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, and the
            // catch below turns it into a report and a null result.
            byte[] decode = Base64.decode(str, 0);
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            if (decodeByteArray == null || (requireTransparentBitmap && !isTransparent(adsContext, decodeByteArray))) {
                return null;
            }
            BitmapDrawable bitmapDrawable = new BitmapDrawable(decodeByteArray);
            // The image repeats on both axes, so a small image tiles across a larger view instead
            // of being stretched.
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Resources resources2 = adsContext.getResources();
            // A missing Resources or DisplayMetrics is reported, but the drawable is still
            // returned, just without a target density.
            if (resources2 == null) {
                logError(adsContext, decodeString(23, 18, 8));
            } else {
                DisplayMetrics displayMetrics2 = resources2.getDisplayMetrics();
                if (displayMetrics2 == null) {
                    logError(adsContext, decodeString(0, 23, 24));
                } else {
                    bitmapDrawable.setTargetDensity(displayMetrics2.densityDpi);
                }
            }
            return bitmapDrawable;
        } catch (Throwable th) {
            adsContext.getErrorLogger().reportError(decodeString(41, 3, 24), AdErrorType.BACKGROUND_IMAGE_ERROR, new AdErrorInfo(th));
            return null;
        }
    }

    @Nullable
    public static AdBackgroundView createBackgroundView(AdsContext adsContext, @Nullable String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            BitmapDrawable bitmapDrawable = createDrawable(adsContext, str);
            // createDrawable has already reported the reason, so nothing more is reported here.
            if (bitmapDrawable == null) {
                return null;
            }
            AdBackgroundView adBackgroundView = new AdBackgroundView(adsContext);
            // setBackground exists only from API 16, so older versions fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                adBackgroundView.setBackground(bitmapDrawable);
            } else {
                adBackgroundView.setBackgroundDrawable(bitmapDrawable);
            }
            adBackgroundView.setClickable(false);
            adBackgroundView.setFocusable(false);
            return adBackgroundView;
        } catch (Throwable th) {
            adsContext.getErrorLogger().reportError(decodeString(41, 3, 24), AdErrorType.BACKGROUND_IMAGE_ERROR, new AdErrorInfo(th));
            return null;
        }
    }

    /**
     * Every report from this class uses the same message slice and BACKGROUND_IMAGE_ERROR, and
     * only the AdErrorInfo detail text differs.
     */
    public static void logError(AdsContext adsContext, String str) {
        adsContext.getErrorLogger().reportError(decodeString(41, 3, 24), AdErrorType.BACKGROUND_IMAGE_ERROR, new AdErrorInfo(str));
    }

    // Rejects the bitmap if any pixel is more than 3% opaque.
    @VisibleForTesting
    public static boolean isTransparent(AdsContext adsContext, Bitmap bitmap) {
        // Scans column by column and stops at the first pixel that fails, so it logs at most once.
        // An alpha of 8 gives 8/255 ≈ 0.031 and fails, while 7 gives about 0.027 and passes. A
        // bitmap with zero width or height has no pixels to check and returns true.
        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int i2 = 0; i2 < bitmap.getHeight(); i2++) {
                if (((float) Color.alpha(bitmap.getPixel(i, i2))) / 255.0f > 0.03f) {
                    logError(adsContext, decodeString(44, 18, 15));
                    return false;
                }
            }
        }
        return true;
    }
}
