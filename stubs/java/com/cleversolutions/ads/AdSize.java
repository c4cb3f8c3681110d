// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// A banner size in dp.
package com.cleversolutions.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The full screen width, with the height of a standard banner. */
    public static AdSize getAdaptiveBannerInScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new AdSize((int) (metrics.widthPixels / metrics.density), 50);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
