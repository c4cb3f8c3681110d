/*
 * Paints a player's ambient background in two parts: a vertical gradient in the ambient colour
 * over the lower part of its frame, and a blurred shadow behind an artwork rectangle. The shadow
 * comes from a downscaled ALPHA_8 mask tinted with the shadow colour. Callers set the geometry
 * with setArtwork and setPlayButton and the colours with setColors; no rise is drawn until
 * setColors has built the gradient shader. The mask is cached and rebuilt only when the artwork
 * size or corner radius changes. Both draw paths scale their alpha through scaledAlpha by the
 * drawable's alpha, and colorAt reproduces the gradient colour at a given height.
 */
package com.zenrorio.lfm;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

/**
 * Ambient player glow layer.
 */
final class PlayerAmbientDrawable extends Drawable {
    static final boolean GLOWS_ENABLED = false;

    /** Fraction of the layer height where the rise gradient starts. */
    private static final float RISE_START = 0.38F;

    private static final float ART_OFFSET_DP = 24F;
    private static final float ART_SIGMA_DP = 23F;
    private static final float ART_SHADOW_OFFSET_DP = 8F;

    /**
     * Masks are rendered at a quarter of their size and stretched when drawn, which uses about a
     * sixteenth of the bitmap memory; the blur hides the lost detail.
     */
    private static final float MASK_SCALE = 0.25F;

    private static final float PLAY_INSET_DP = 4F;

    private static final float PLAY_RADIUS_DP = 27F;
    private static final float PLAY_SIGMA_DP = 8F;
    private static final float PLAY_OFFSET_DP = 6F;

    private static final float PLAY_OUTER_RATIO = 1.5925926F;
    private static final float PLAY_OFFSET_RATIO = 0.22222222F;

    private static final float ART_INSET_DP = 14F;

    /** Alpha of each play glow gradient stop. */
    private static final float[] PLAY_ALPHA = {1F, 0.98F, 0.84F, 0.5F, 0.16F, 0.02F, 0F};
    /**
     * Index 0 keeps Java's default of 0, so the radial gradient starts at its centre; the static
     * block fills the remaining stops.
     */
    private static final float[] PLAY_STOPS = new float[PLAY_ALPHA.length];

    static {
        float[] offsets = {-2F, -1F, 0F, 1F, 2F, 2.5F};
        for (int index = 0; index < offsets.length; index++) {
            // Stops sit at sigma steps around 23 on a scale of 43: offset -2 gives (23 - 16) / 43
            // ≈ 0.163, and offset 2.5 gives 43 / 43 = 1.
            PLAY_STOPS[index + 1] = (23F + offsets[index] * PLAY_SIGMA_DP) / 43F;
        }
    }

    private final float density;
    private final Paint risePaint = new Paint();
    private final Paint playPaint = new Paint();
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final RectF artwork = new RectF();
    private final RectF playButton = new RectF();
    private final RectF layerFrame = new RectF();
    private final RectF shifted = new RectF();
    private final RectF glowFrame = new RectF();

    private int ambientColor = 0;
    private int glowColor = 0;
    private int artShadowColor = 0;
    private int alpha = 255;

    private float artworkRadius;
    @Nullable
    private Bitmap artworkMask;
    /**
     * Starts at -1 so the first mask request never matches the cache.
     */
    private float maskWidth = -1F;
    private float maskHeight = -1F;
    private float maskRadius = -1F;
    /**
     * A failed size is cached as null and not retried until the size or radius changes, and this
     * flag limits logging to a single report.
     */
    private boolean maskFailureLogged;

    PlayerAmbientDrawable(float density) {
        this.density = density;
        risePaint.setDither(true);
        playPaint.setDither(true);
    }

    /**
     * 生成缩小的圆角矩形蒙版（ALPHA_8 位图）并对其做模糊；尺寸未变时复用已生成的蒙版。
     */
    @Nullable
    private Bitmap artworkMask() {
        float inset = ART_INSET_DP * density;
        float sigma = ART_SIGMA_DP * density;
        // The mask is inset from the artwork on every side but never smaller than 1 px, so a tiny
        // artwork still gives a valid bitmap.
        float width = Math.max(1F, artwork.width() - 2F * inset);
        float height = Math.max(1F, artwork.height() - 2F * inset);
        float radius = Math.max(0F, artworkRadius - inset);
        if (maskWidth == width && maskHeight == height && maskRadius == radius) {
            return artworkMask;
        }
        maskWidth = width;
        maskHeight = height;
        maskRadius = radius;
        artworkMask = null;

        // Three sigmas of padding give the blur room to fade out before the bitmap edge.
        float pad = 3F * sigma * MASK_SCALE;
        try {
            // Example with density 2 and 200 px artwork: width is 144 and pad is 3 × 46 × 0.25 =
            // 34.5, so the bitmap is 36 + 69 = 105 px wide.
            int bitmapWidth = Math.max(1, Math.round(width * MASK_SCALE + 2F * pad));
            int bitmapHeight = Math.max(1, Math.round(height * MASK_SCALE + 2F * pad));
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ALPHA_8);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // With the same numbers, the scaled sigma is 11.5 and the blur radius is 11 / 0.57735
            // ≈ 19.05; the 0.1 floor keeps the radius positive for tiny sigmas.
            float scaledSigma = sigma * MASK_SCALE;
            // 由 sigma 反推 BlurMaskFilter 的半径（sigma = 0.57735 * radius + 0.5）
            paint.setMaskFilter(new BlurMaskFilter(
                    Math.max(0.1F, (scaledSigma - 0.5F) / 0.57735F),
                    BlurMaskFilter.Blur.NORMAL));
            Canvas canvas = new Canvas(bitmap);
            canvas.drawRoundRect(pad, pad, bitmapWidth - pad, bitmapHeight - pad,
                    radius * MASK_SCALE, radius * MASK_SCALE, paint);
            artworkMask = bitmap;
        } catch (Exception error) {
            logMaskFailure(error.getClass().getSimpleName() + ": " + error.getMessage(), error);
        } catch (OutOfMemoryError error) {
            logMaskFailure("OutOfMemoryError", error);
        }
        return artworkMask;
    }

    /** Draws the blurred artwork mask around {@code frame}, shifted down by {@code offset} dp. */
    private void drawArtworkMask(@NonNull Canvas canvas, @NonNull RectF frame, int color, float offset, float factor) {
        int maskAlpha = scaledAlpha(Color.alpha(color), factor);
        if (maskAlpha == 0 || artwork.isEmpty() || frame.isEmpty()) {
            return;
        }
        Bitmap mask = artworkMask();
        if (mask == null) {
            return;
        }
        // frame may be a scaled copy of the artwork, and scale maps artwork-space sizes onto it.
        float scale = frame.width() / artwork.width();
        // 69 dp is three times ART_SIGMA_DP. Once the bitmap is scaled back up, its extent is the
        // artwork size plus 2 × (69 dp − 14 dp), so this pad places the mask at its true
        // proportions.
        float pad = 69F * density - density * ART_INSET_DP;
        float halfWidth = (artwork.width() / 2F + pad) * scale;
        float halfHeight = (artwork.height() / 2F + pad) * scale;
        // The shadow centre moves down by offset dp, scaled together with the frame.
        float centre = frame.centerY() + offset * density * scale;
        glowFrame.set(
                frame.centerX() - halfWidth,
                centre - halfHeight,
                frame.centerX() + halfWidth,
                centre + halfHeight);
        maskPaint.setColor(color);
        maskPaint.setAlpha(maskAlpha);
        canvas.drawBitmap(mask, null, glowFrame, maskPaint);
    }

    /** Logs only the first mask failure. */
    private void logMaskFailure(String message, Throwable error) {
        if (maskFailureLogged) {
            return;
        }
        maskFailureLogged = true;
        Diagnostics.w("Player ambient: artwork glow skipped: " + message);
        Logger.printStackTrace(error);
    }

    private int scaledAlpha(int base, float factor) {
        // Example: base 200, factor 0.5 and drawable alpha 255 give 100. NaN counts as 0, and
        // factors outside 0..1 are clamped.
        float value = Float.isNaN(factor) ? 0F : Math.max(0F, Math.min(1F, factor));
        return Math.round(base * value * alpha / 255F);
    }

    /** Colour of the rise layer blended over {@code background} at {@code y}. */
    int colorAt(float y, float height, int background) {
        if (height <= 0F || risePaint.getShader() == null) {
            return background;
        }
        float start = RISE_START * height;
        // Linear like the gradient: with height 100 the start is 38, so y = 69 gives 31 / 62 =
        // 0.5. Points above the start return the background unchanged.
        float fraction = Math.max(0F, Math.min(1F, (y - start) / (height - start)));
        return ColorUtils.blendARGB(background, ambientColor, fraction * alpha / 255F);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        layerFrame.set(getBounds());
        drawLayer(canvas, layerFrame, 1F, 1F);
    }

    void drawArtworkGlow(@NonNull Canvas canvas, @NonNull RectF frame, float factor) {
        drawArtworkMask(canvas, frame, artShadowColor, ART_SHADOW_OFFSET_DP, factor);
    }

    void drawLayer(@NonNull Canvas canvas, @NonNull RectF frame, float riseFactor, float shadowFactor) {
        drawRise(canvas, frame, riseFactor);
        if (!artwork.isEmpty()) {
            shifted.set(artwork);
            // The artwork and play button rects are relative to the layer, so each is shifted into
            // frame's coordinates in the reused shifted rect before drawing.
            shifted.offset(frame.left, frame.top);
            drawArtworkGlow(canvas, shifted, shadowFactor);
        }
        if (!playButton.isEmpty()) {
            shifted.set(playButton);
            shifted.offset(frame.left, frame.top);
            drawPlayGlow(canvas, shifted, shadowFactor);
        }
    }

    /** This layer draws no play glow. */
    void drawPlayGlow(@NonNull Canvas canvas, @NonNull RectF frame, float factor) {
    }

    void drawRise(@NonNull Canvas canvas, @NonNull RectF frame, float factor) {
        int riseAlpha = scaledAlpha(255, factor);
        if (riseAlpha == 0 || frame.isEmpty() || risePaint.getShader() == null) {
            return;
        }
        float start = frame.top + RISE_START * frame.height();
        int save = canvas.save();
        try {
            canvas.translate(frame.left, start);
            // The shader runs from 0 to 1 in y, so mapping the unit square onto the area from
            // start to bottom stretches the gradient to fill it at any size.
            canvas.scale(frame.width(), frame.bottom - start);
            risePaint.setAlpha(riseAlpha);
            canvas.drawRect(0F, 0F, 1F, 1F, risePaint);
        } finally {
            // Restores the matrix even if drawing throws, so later drawing is not left translated
            // and scaled.
            canvas.restoreToCount(save);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int value) {
        alpha = value;
        invalidateSelf();
    }

    void setArtwork(@Nullable Rect frame, float radius) {
        if (frame == null || frame.isEmpty()) {
            // Clearing an artwork that is already empty changes nothing and skips invalidation.
            if (artwork.isEmpty()) {
                return;
            }
            artwork.setEmpty();
        } else if (artwork.left != frame.left || artwork.top != frame.top
                || artwork.right != frame.right || artwork.bottom != frame.bottom
                || artworkRadius != radius) {
            artwork.set(frame);
            artworkRadius = radius;
            // Pre-build the mask while the artwork shadow is visible.
            if (Color.alpha(artShadowColor) > 0) {
                artworkMask();
            }
        } else {
            return;
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        risePaint.setColorFilter(colorFilter);
        playPaint.setColorFilter(colorFilter);
        maskPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    void setColors(int ambient, int play, int shadow) {
        // The shader check makes the first call always build the gradients, even when the colours
        // equal the initial zeros.
        if (ambient == ambientColor && play == glowColor && shadow == artShadowColor && risePaint.getShader() != null) {
            return;
        }
        ambientColor = ambient;
        glowColor = play;
        artShadowColor = shadow;
        risePaint.setShader(new LinearGradient(
                0F, 0F, 0F, 1F,
                ColorUtils.setAlphaComponent(ambient, 0),
                ambient,
                Shader.TileMode.CLAMP));

        int[] colors = new int[PLAY_ALPHA.length];
        for (int index = 0; index < colors.length; index++) {
            // Each stop keeps the play colour's own alpha scaled by PLAY_ALPHA; for example, alpha
            // 200 at the 0.84 stop becomes 168.
            colors[index] = ColorUtils.setAlphaComponent(play, Math.round(Color.alpha(play) * PLAY_ALPHA[index]));
        }
        playPaint.setShader(new RadialGradient(0F, 0F, 1F, colors, PLAY_STOPS, Shader.TileMode.CLAMP));
        invalidateSelf();
    }

    void setPlayButton(@Nullable Rect frame) {
        if (frame == null || frame.isEmpty()) {
            if (playButton.isEmpty()) {
                return;
            }
            playButton.setEmpty();
        } else if (playButton.left != frame.left || playButton.top != frame.top
                || playButton.right != frame.right || playButton.bottom != frame.bottom) {
            // Any differing edge counts as a change and triggers a redraw, while an identical
            // frame returns without invalidating.
            playButton.set(frame);
        } else {
            return;
        }
        invalidateSelf();
    }
}
