package com.zenrorio.lfm;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.utilities.Hct;
import com.google.android.material.color.utilities.QuantizerCelebi;
import com.google.android.material.color.utilities.Score;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds the "Cover backdrop": a small, heavily blurred copy of the current cover plus a scrim color and an
 * ink color chosen so that text drawn over the scrimmed backdrop stays readable.
 * <p>
 * All pixel work happens on a fixed {@value #SIZE} x {@value #SIZE} working bitmap. A cover that fails at any
 * step produces {@code null}.
 */
@SuppressLint("RestrictedApi") // Hct, QuantizerCelebi and Score are restricted Material APIs
final class CoverBackdrop {

    /** Internal working resolution. */
    private static final int SIZE = 48;
    /**
     * Window is 2 * 3 + 1 = 7 pixels per axis; the edge pixel is repeated to fill the window at
     * the borders.
     */
    private static final int BLUR_RADIUS = 3;
    private static final int BLUR_PASSES = 3; // three box blurs approximate a gaussian

    /** WCAG AA body contrast. */
    private static final double MIN_CONTRAST = 4.5;
    /** Range the scrim alpha is searched in. */
    private static final float MIN_SCRIM = 0.38f;
    /**
     * Upper bound of the scrim alpha. The search stops here even if neither contrast test has
     * passed.
     */
    private static final float MAX_SCRIM = 0.82f;

    /**
     * Blurred SIZE x SIZE opaque bitmap, not the original cover.
     */
    final Bitmap bitmap;

    /** Scrim over {@link #bitmap}; its alpha is raised until {@link #ink} reaches {@link #MIN_CONTRAST}. */
    final int scrim;
    /** Dark, seed-tinted ink on light backdrops, white otherwise. */
    final int ink;

    private CoverBackdrop(Bitmap bitmap, int scrim, int ink) {
        this.bitmap = bitmap;
        this.scrim = scrim;
        this.ink = ink;
    }

    /** Single daemon worker thread for building backdrops. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        // One thread, so builds run one at a time in submission order. Daemon, so a queued build
        // does not keep the process alive.
        Thread thread = new Thread(runnable, "cover-backdrop");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Callback {
        /** Called on the main thread. {@code backdrop} is null when the cover could not be dressed. */
        void onReady(Bitmap source, @Nullable CoverBackdrop backdrop);
    }

    /**
     * Builds the backdrop for {@code source} on the worker thread and delivers it on the main thread.
     * <p>
     * When building or queueing fails, the callback is still posted, with a null backdrop.
     */
    static void buildAsync(Bitmap source, Callback callback) {
        // execute can throw, for example when the executor rejects the task, so queueing is
        // guarded as well as building.
        try {
            WORKER.execute(() -> {
                CoverBackdrop backdrop = build(source);
                // The callback gets back the source it was called with, so the caller can match a
                // late result to the cover it asked about.
                MAIN.post(() -> callback.onReady(source, backdrop));
            });
        } catch (Exception | OutOfMemoryError e) {
            // Queueing failed: still report a missing backdrop so the caller is not left waiting.
            Diagnostics.w("Cover backdrop queue failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            try {
                MAIN.post(() -> callback.onReady(source, null));
            } catch (Exception ignored) {
                // Nothing more can be done.
            }
        }
    }

    /** Null on any failure. */
    @Nullable
    static CoverBackdrop build(Bitmap source) {
        // OutOfMemoryError is caught too, so a huge cover yields null instead of ending the worker
        // thread.
        try {
            if (source == null || source.isRecycled() || source.getWidth() <= 0 || source.getHeight() <= 0) {
                return null; // missing, recycled or empty source
            }

            if (source.getConfig() == Bitmap.Config.HARDWARE) {
                // Hardware bitmaps cannot be drawn on a software canvas.
                source = source.copy(Bitmap.Config.ARGB_8888, false);
                if (source == null) {
                    return null;
                }
            }

            // Order matters: sample, then blur in place, then wrap the blurred pixels. scheme
            // reads the blurred pixels, not the raw sample.
            int[] pixels = sample(source);
            blur(pixels);
            Bitmap backdrop = Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
            return scheme(backdrop, pixels);
        } catch (Exception | OutOfMemoryError e) {
            Diagnostics.w("Cover backdrop failed: "
                + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Center-crops to a square, boosts saturation slightly, scales down to SIZE x SIZE and returns the
     * ARGB_8888 working pixels. The intermediate bitmap is at most 192 px square.
     */
    private static int[] sample(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();

        // Center-cropped square.
        int crop = Math.min(w, h);
        // Odd margins round down. For example, 300x200 gives crop 200, left 50, top 0.
        int left = (w - crop) / 2;
        int top = (h - crop) / 2;

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(1.2f);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        // Draw the crop at an intermediate resolution first, then scale down to the working size.
        int zoomed = Math.max(SIZE, Math.min(crop, SIZE * 4));
        Bitmap zoom = Bitmap.createBitmap(zoomed, zoomed, Bitmap.Config.ARGB_8888);
        new Canvas(zoom).drawBitmap(source, new Rect(left, top, left + crop, top + crop),
            new Rect(0, 0, zoomed, zoomed), paint);

        Bitmap small = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        new Canvas(small).drawBitmap(zoom, new Rect(0, 0, zoomed, zoomed),
            new Rect(0, 0, SIZE, SIZE), new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] pixels = new int[SIZE * SIZE];
        small.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        return pixels;
    }

    /** Three separable box-blur passes over the SIZE x SIZE working pixels. Integer-only. */
    private static void blur(int[] pixels) {
        int[] scratch = new int[pixels.length];
        // Each pass blurs horizontally into scratch, then vertically back into pixels, so the
        // result always ends in pixels.
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            boxBlur(pixels, scratch, true);
            boxBlur(scratch, pixels, false);
        }
    }

    private static void boxBlur(int[] source, int[] dest, boolean horizontal) {
        // Integer division truncates, so each channel average stays within 0..255. Alpha is forced
        // opaque.
        int window = 2 * BLUR_RADIUS + 1;
        for (int row = 0; row < SIZE; row++) {
            int r = 0, g = 0, b = 0;
            // Prime the window, then slide it one step at a time with clamped edges.
            for (int offset = -BLUR_RADIUS; offset <= BLUR_RADIUS; offset++) {
                // Offsets -3..-1 clamp to 0, so the first edge pixel counts four times in the
                // primed window.
                int pixel = source[index(row, clamp(offset), horizontal)];
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }
            for (int column = 0; column < SIZE; column++) {
                // The sum written for column c covers c-3..c+3.
                dest[index(row, column, horizontal)] = 0xFF000000
                    | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Drop c-3 and add c+4, so the sum then covers c+1-3..c+1+3.
                int drop = source[index(row, clamp(column - BLUR_RADIUS), horizontal)];
                int add = source[index(row, clamp(column + BLUR_RADIUS + 1), horizontal)];
                r += ((add >> 16) & 0xFF) - ((drop >> 16) & 0xFF);
                g += ((add >> 8) & 0xFF) - ((drop >> 8) & 0xFF);
                b += (add & 0xFF) - (drop & 0xFF);
            }
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(SIZE - 1, value));
    }

    private static int index(int row, int column, boolean horizontal) {
        // Vertical passes reuse the same loops with the roles swapped: "row" is then a column.
        return horizontal ? row * SIZE + column : column * SIZE + row;
    }

    /**
     * Derives the surface, ink and scrim colors. {@code backdrop} is the blurred working image and
     * {@code pixels} are its pixels.
     */
    private static CoverBackdrop scheme(Bitmap backdrop, int[] pixels) {
        // 1. Seed: the top-scored color of the quantized palette, gray when there is none.
        Map<Integer, Integer> counts = QuantizerCelebi.quantize(pixels, 16);
        // Asks for one ranked color with gray as the fallback. The empty check below still guards
        // the seed.
        List<Integer> ranked = Score.score(counts, 1, 0xFF808080, false);
        int seed = ranked.isEmpty() ? 0xFF808080 : ranked.get(0);
        Hct seedHct = Hct.fromInt(seed);

        // Pixel indices sorted by luminance, and the mean luminance of the backdrop.
        Integer[] byLuminance = new Integer[pixels.length];
        double[] luminance = new double[pixels.length];
        double meanLuminance = 0;
        for (int i = 0; i < pixels.length; i++) {
            byLuminance[i] = i;
            luminance[i] = ColorUtils.calculateLuminance(pixels[i]);
            meanLuminance += luminance[i];
        }
        meanLuminance /= pixels.length;
        // Indices are boxed so they can be sorted by a comparator over the luminance array.
        Arrays.sort(byLuminance, (a, b) -> Double.compare(luminance[a], luminance[b]));

        // 2. Surface: the seed's hue with capped chroma, light for light backdrops and dark otherwise.
        boolean lightSurface = meanLuminance > 0.5;
        double chroma = Math.min(seedHct.getChroma(), lightSurface ? 20.0 : 34.0);
        int surface = Hct.from(seedHct.getHue(), chroma, lightSurface ? 94.0 : 16.0).toInt();

        // 3. Ink: dark on light surfaces, otherwise pure white.
        int ink = lightSurface
            ? Hct.from(seedHct.getHue(), Math.min(seedHct.getChroma(), 14.0), 12.0).toInt()
            : 0xFFFFFFFF;

        // 4. Scrim alpha: climb from MIN_SCRIM to MAX_SCRIM until the ink clears MIN_CONTRAST against the
        //    reference pixel blended with the surface, and ink at 62% alpha still stands out by 3:1.
        //    The reference pixel is the 10th luminance percentile on light surfaces, the 90th on dark ones.
        int core = pixels[byLuminance[lightSurface ? pixels.length / 10 : (pixels.length * 9) / 10]];
        // 0.62 * 255 = 158.1, so the alpha is 158.
        int translucentInk = ColorUtils.setAlphaComponent(ink, Math.round(0.62f * 255));
        float alpha = MIN_SCRIM;
        while (alpha < MAX_SCRIM) {
            // Approximates the scrim drawn over the reference pixel: alpha 0 gives the pixel, 1
            // gives the surface.
            int blended = ColorUtils.blendARGB(core, surface, alpha);
            if (ColorUtils.calculateContrast(ink, blended) >= MIN_CONTRAST
                && ColorUtils.calculateContrast(
                ColorUtils.compositeColors(translucentInk, blended), blended) >= 3.0) {
                break;
            }
            // The steps are 0.38, 0.42, ... and stay below 0.82, about a dozen tries at most.
            alpha += 0.04f;
        }
        // Float accumulation can step past MAX_SCRIM; this clamp keeps the scrim at or below it.
        alpha = Math.min(MAX_SCRIM, alpha);

        // For example, alpha 0.5 gives 127.5, which rounds to 128.
        int scrim = ColorUtils.setAlphaComponent(surface, Math.round(alpha * 255));
        return new CoverBackdrop(backdrop, scrim, ink);
    }
}
