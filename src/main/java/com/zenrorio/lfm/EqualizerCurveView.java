/*
 * Draws an interactive equalizer graph on a canvas and turns vertical drags on its handles into
 * band levels in millibels. Each band's state is a 0..1 fraction of the minLevel..maxLevel range
 * held in bandNormalized. onSizeChanged fixes the graph rectangle and builds the shaders; onDraw
 * derives handle positions from the fractions and paints background, grid, bars, curve, handles,
 * tooltip and labels in that order. Touch input picks the nearest handle, writes its new fraction
 * and reports the level through OnBandChangeListener. setBandLevel and setAllBandLevels push
 * levels in from outside, and configure changes band count and range.
 */
package com.zenrorio.lfm;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import java.util.Locale;

/**
 * Custom canvas-drawn equalizer curve view.
 * Smooth bezier curve through N band handles with rounded-rect handles,
 * glowing curve line, gradient fill, dB tooltip and haptic tick on center snap.
 */
public class EqualizerCurveView extends View {

    /**
     * Default palette used until setSeedColor supplies an accent; onSizeChanged builds the default
     * curve and fill gradients from these when no seed color is set.
     */
    private static final int BAR_COLOR = 0x1542A5F5;
    private static final int BG_COLOR = 0xFF0F1923;
    private static final int BORDER_COLOR = 0x15FFFFFF;
    private static final int CURVE_COLOR = 0xFF42A5F5;
    private static final int CURVE_GLOW_COLOR = 0x4042A5F5;
    private static final int CURVE_GRAD_END = 0xFF7C4DFF;
    private static final int CURVE_GRAD_MID = 0xFF42A5F5;
    private static final int CURVE_GRAD_START = 0xFF1565C0;
    private static final int DB_LABEL_COLOR = 0xFF90A4AE;
    private static final int DISABLED_OVERLAY = 0xAA0F1923;
    private static final int FILL_BOTTOM_COLOR = 0x0042A5F5;
    private static final int FILL_TOP_COLOR = 0x3042A5F5;
    private static final int GRID_COLOR = 0x0AFFFFFF;
    private static final int HANDLE_ACTIVE_FILL = 0xFF42A5F5;
    private static final int HANDLE_ACTIVE_GLOW = 0x8042A5F5;
    private static final int HANDLE_BORDER_COLOR = 0xFF1976D2;
    private static final int HANDLE_FILL_COLOR = 0xFFFFFFFF;
    private static final int HANDLE_GLOW_COLOR = 0x4042A5F5;
    private static final int HANDLE_SHADOW_COLOR = 0x40000000;
    private static final int LABEL_COLOR = 0xFFB0BEC5;
    private static final int ZERO_LINE_COLOR = 0x20FFFFFF;

    private Paint activeHandleGlowPaint;
    private Paint activeHandlePaint;
    private Paint barPaint;
    private Paint bgPaint;
    private Paint borderPaint;

    private String[] bandLabels;
    private ValueAnimator handleScaleAnimator;
    /**
     * Index i is band i; the fraction maps linearly to millibels as minLevel + n * (maxLevel -
     * minLevel), so with -1000..1000 a value of 0.75 is 500.
     */
    private float[] bandNormalized;   // 0.0 (bottom/min) to 1.0 (top/max)
    /**
     * Start and end fractions of the running preset morph, read by the morph animator's update
     * listener on every frame.
     */
    private float[] bandNormalizedOld;
    private float[] bandNormalizedTarget;
    private RectF bgRect;
    private Paint curveGlowPaint;
    private float curveGlowWidth;
    private LinearGradient curveGradient;
    private Paint curvePaint;
    private Path curvePath;
    private float curveWidth;
    private Paint dbLabelPaint;
    private String[] dbScaleLabels;
    private Paint disabledPaint;
    private OnEnableRequestListener enableRequestListener;
    private LinearGradient fillGradient;
    private Paint fillPaint;
    private Path fillPath;
    /**
     * Graph rectangle in pixels, set in onSizeChanged; every handle, grid line, bar and gradient
     * is placed relative to these four edges.
     */
    private float graphBottom;
    private float graphLeft;
    private float graphRight;
    private float graphTop;
    private Paint gridPaint;
    private Paint handleBorderPaint;
    private float handleBorderWidth;
    private float handleCorner;
    private Paint handleGlowPaint;
    private float handleGlowRadius;
    private float handleHeight;
    private Paint handlePaint;
    private float handleRadius;
    private Paint handleShadowPaint;
    private float handleWidth;
    /**
     * Pixel centers of the handles, recomputed from bandNormalized at the start of each onDraw and
     * reallocated by configure to match the band count.
     */
    private float[] handleX;
    private float[] handleY;
    private Paint labelPaint;
    private OnBandChangeListener listener;
    private ValueAnimator morphAnimator;
    private Paint tooltipBgPaint;
    private RectF tooltipRect;
    private String tooltipText;
    private Paint tooltipTextPaint;
    private RadialGradient vignetteGradient;
    private Paint vignettePaint;
    /**
     * True while the last touch update was inside the center snap zone, so the haptic tick fires
     * once on entering the zone rather than on every move inside it.
     */
    private boolean wasSnapped;
    private Paint zeroLinePaint;
    private int numberOfBands = 5;
    /**
     * Gain range in millibels; dividing by 100 gives dB, so the defaults span -10 to +10 dB.
     */
    private short minLevel = -1000;
    private short maxLevel = 1000;
    private boolean enabled = true;
    /**
     * NaN never equals any float, so the first tooltip draw always formats fresh text.
     */
    private float tooltipCachedNorm = Float.NaN;
    private float tooltipCachedMaxDb = Float.NaN;
    /**
     * Reused for every rounded rectangle drawn by drawHandles, so drawing a frame allocates no new
     * RectF.
     */
    private final RectF handleRect = new RectF();

    /**
     * -1 means no seed color is set and the default gradients are used; any other value is the
     * seed whose low 24 bits color the curve, fill and glow.
     */
    private int seedColorOverride = -1;


    public EqualizerCurveView(Context context) {
        super(context);
        init();
    }

    public EqualizerCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EqualizerCurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Restarts the active-handle pulse: a running scale animation is cancelled first so two
     * animators never write activeHandleScale at once, then each frame stores the new scale and
     * redraws.
     */
    private void animateHandleScale(float fromScale, float toScale, int durationMs) {
        if (handleScaleAnimator != null && handleScaleAnimator.isRunning()) {
            handleScaleAnimator.cancel();
        }
        handleScaleAnimator = ValueAnimator.ofFloat(fromScale, toScale);
        handleScaleAnimator.setDuration(durationMs);
        handleScaleAnimator.setInterpolator(new DecelerateInterpolator());
        handleScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                activeHandleScale = (float) a.getAnimatedValue();
                invalidate();
            }
        });
        handleScaleAnimator.start();
    }

    /**
     * Converts density-independent pixels to pixels using the current display metrics.
     */
    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Draws one translucent column per band, 28dp wide, spanning from the handle to the vertical
     * middle of the graph, so boosts extend upward and cuts downward from the zero level.
     */
    private void drawBars(Canvas canvas) {
        if (numberOfBands == 0) {
            return;
        }
        float barHalfWidth = dp(14);
        float zeroY = graphTop + (graphBottom - graphTop) * 0.5f;

        for (int i = 0; i < numberOfBands; i++) {
            // min/max orders the edges so drawRect gets top above bottom whether the handle is
            // above or below the zero line.
            float top = Math.min(handleY[i], zeroY);
            float bottom = Math.max(handleY[i], zeroY);
            canvas.drawRect(handleX[i] - barHalfWidth, top, handleX[i] + barHalfWidth, bottom, barPaint);
        }
    }

    /** Draws the interpolated curve line + gradient fill under it. */
    private void drawCurveAndFill(Canvas canvas) {
        // A curve needs at least two points; with one band only the handle is drawn.
        if (numberOfBands < 2) {
            return;
        }

        // Single smooth bezier curve through all band handle centers
        curvePath.reset();
        fillPath.reset();

        // The fill path starts on the graph floor under the first handle, rises to it, follows the
        // same segments as the curve, then drops back to the floor and closes.
        curvePath.moveTo(handleX[0], handleY[0]);
        fillPath.moveTo(handleX[0], graphBottom);
        fillPath.lineTo(handleX[0], handleY[0]);

        for (int i = 0; i < numberOfBands - 1; i++) {
            float x0 = handleX[i];
            float y0 = handleY[i];
            float x1 = handleX[i + 1];
            float y1 = handleY[i + 1];

            // Both control points sit at the height of their own endpoint, 40% of the gap inward,
            // giving a flat tangent at each handle and keeping the curve between the two handle
            // heights. For handles at x=100 and x=200, dx is 40, so the controls are at x=140 and
            // x=160.
            float dx = (x1 - x0) * 0.4f;
            curvePath.cubicTo(x0 + dx, y0, x1 - dx, y1, x1, y1);
            fillPath.cubicTo(x0 + dx, y0, x1 - dx, y1, x1, y1);
        }

        fillPath.lineTo(handleX[numberOfBands - 1], graphBottom);
        fillPath.close();

        // Draw gradient fill
        if (fillGradient != null) {
            // The gradients are null until onSizeChanged has run, in which case the paint's plain
            // color is used.
            fillPaint.setShader(fillGradient);
        }
        canvas.drawPath(fillPath, fillPaint);

        // Draw glow line + sharp line for the interpolated curve only
        canvas.drawPath(curvePath, curveGlowPaint);
        if (curveGradient != null) {
            curvePaint.setShader(curveGradient);
        }
        canvas.drawPath(curvePath, curvePaint);
    }

    /**
     * Draws five horizontal lines at quarter steps of the graph height; index 2 is the middle,
     * where 0 dB sits, and is drawn as a row of dots every 8dp instead of a solid line.
     */
    private void drawGrid(Canvas canvas) {
        float usableHeight = graphBottom - graphTop;
        float dotRadius = dp(1.5f);
        float dotSpacing = dp(8);
        for (int i = 0; i < 5; i++) {
            float y = graphTop + usableHeight * i / 4f;
            if (i == 2) {
                // Zero line — dotted
                for (float x = graphLeft; x <= graphRight; x += dotSpacing) {
                    canvas.drawCircle(x, y, dotRadius, zeroLinePaint);
                }
            } else {
                canvas.drawLine(graphLeft, y, graphRight, y, gridPaint);
            }
        }
    }

    /** Draws rounded-rect handles with glow, shadow, fill and border. */
    private void drawHandles(Canvas canvas) {
        // Each handle is layered glow, then a shadow shifted 2dp down, then fill, then border; the
        // active handle has its size, corner and glow padding multiplied by activeHandleScale and
        // uses the accent fill and stronger glow.
        float shadowOffset = dp(2);

        for (int i = 0; i < numberOfBands; i++) {
            boolean isActive = (i == activeBand);
            float cx = handleX[i];
            float cy = handleY[i];

            // Scale pill dimensions when active
            float sw = handleWidth * (isActive ? activeHandleScale : 1f);
            float sh = handleHeight * (isActive ? activeHandleScale : 1f);
            float sc = handleCorner * (isActive ? activeHandleScale : 1f);
            float glowPad = dp(8) * (isActive ? activeHandleScale : 1f);

            // Glow
            if (isActive) {
                handleRect.set(cx - sw / 2f - glowPad, cy - sh / 2f - glowPad,
                        cx + sw / 2f + glowPad, cy + sh / 2f + glowPad);
                // Corner radius grows by the same padding as the rectangle so the glow keeps the
                // pill's rounded outline.
                canvas.drawRoundRect(handleRect, sc + glowPad, sc + glowPad, activeHandleGlowPaint);
            } else {
                float expand = dp(5);
                handleRect.set(cx - sw / 2f - expand, cy - sh / 2f - expand,
                        cx + sw / 2f + expand, cy + sh / 2f + expand);
                canvas.drawRoundRect(handleRect, sc + expand, sc + expand, handleGlowPaint);
            }

            float left = cx - sw / 2f;
            float top = cy - sh / 2f;
            float right = cx + sw / 2f;
            float bottom = cy + sh / 2f;

            // Shadow
            handleRect.set(left, top + shadowOffset, right, bottom + shadowOffset);
            canvas.drawRoundRect(handleRect, sc, sc, handleShadowPaint);

            // Filled pill
            handleRect.set(left, top, right, bottom);
            canvas.drawRoundRect(handleRect, sc, sc, isActive ? activeHandlePaint : handlePaint);
            // Border
            canvas.drawRoundRect(handleRect, sc, sc, handleBorderPaint);
        }

        // Draw tooltip above active handle
        if (activeBand >= 0 && activeBand < numberOfBands) {
            drawTooltip(canvas, activeBand);
        }
    }

    /**
     * Band labels are centered under each handle near the bottom edge; the dB labels are
     * right-aligned just left of the graph at evenly spaced heights. With five labels the spacing
     * is a quarter of the height, matching the grid lines, and the sp(3) shift roughly centers the
     * text on its line.
     */
    private void drawLabels(Canvas canvas) {
        float labelY = getHeight() - dp(4);

        // Band labels below curve
        for (int i = 0; i < numberOfBands; i++) {
            // Bands beyond the label array are drawn without a label.
            if (bandLabels != null && i < bandLabels.length) {
                canvas.drawText(bandLabels[i], handleX[i], labelY, labelPaint);
            }
        }

        // dB scale on left
        if (dbScaleLabels != null) {
            float usableHeight = graphBottom - graphTop;
            for (int i = 0; i < dbScaleLabels.length; i++) {
                float y = graphTop + usableHeight * i / (dbScaleLabels.length - 1);
                canvas.drawText(dbScaleLabels[i], graphLeft - dp(4), y + sp(3), dbLabelPaint);
            }
        }
    }

    /** Draws a floating tooltip showing the dB value above the given band's handle. */
    private void drawTooltip(Canvas canvas, int bandIndex) {
        float cx = handleX[bandIndex];
        float cy = handleY[bandIndex];

        // The dB value is derived from maxLevel alone, taking 0.5 as 0 dB: with maxLevel 1000 the
        // peak is 10, so a fraction of 0.75 reads +5.0 dB and 0.25 reads -5.0 dB.
        float enginePeakDb = maxLevel / 100f;
        float normalized = bandNormalized[bandIndex];
        // Formatting is redone only when the band's fraction or the range changes, so steady
        // frames reuse the cached string.
        if (tooltipText == null || normalized != tooltipCachedNorm || enginePeakDb != tooltipCachedMaxDb) {
            tooltipCachedNorm = normalized;
            tooltipCachedMaxDb = enginePeakDb;
            float centeredDb = (normalized - 0.5f) * 2f * enginePeakDb;
            // Values rounding to zero at one decimal print as 0.0 dB, avoiding a signed zero such
            // as -0.0.
            if (Math.abs(centeredDb) < 0.05f) {
                tooltipText = "0.0 dB";
            } else if (centeredDb > 0) {
                tooltipText = String.format(Locale.US, "+%.1f dB", centeredDb);
            } else {
                tooltipText = String.format(Locale.US, "%.1f dB", centeredDb);
            }
        }
        String text = tooltipText;

        float textWidth = tooltipTextPaint.measureText(text);
        float padX = dp(8);
        float padY = dp(4);
        float tipWidth = textWidth + padX * 2;
        float tipHeight = tooltipTextPaint.getTextSize() + padY * 2;
        float gap = dp(16);

        // The tooltip's bottom sits 16dp above the top of the handle at its current scale, so it
        // rises with the handle as it grows.
        float activeHH = (handleHeight / 2f) * activeHandleScale;
        float tipBottom = cy - activeHH - gap;
        float tipTop = tipBottom - tipHeight;
        tooltipRect.set(cx - tipWidth / 2f, tipTop, cx + tipWidth / 2f, tipBottom);

        float r = dp(6);
        canvas.drawRoundRect(tooltipRect, r, r, tooltipBgPaint);
        // Center text vertically within the tooltip
        float textY = tooltipRect.centerY() + (tooltipTextPaint.getTextSize() / 2f) - dp(2);
        canvas.drawText(text, tooltipRect.centerX(), textY, tooltipTextPaint);
    }

    /**
     * Returns the band whose handle center is closest to the touch within 40dp, or -1 if none. If
     * no handle is that close, it falls back to the band whose x is nearest within 30dp
     * horizontally, so a touch anywhere in a band's column grabs it. In the fallback minDist is
     * still Float.MAX_VALUE, so it starts fresh as a horizontal distance.
     */
    private int findNearestBand(float x, float y) {
        float hitDp = dp(40);
        int nearest = -1;
        float minDist = Float.MAX_VALUE;
        for (int i = 0; i < numberOfBands; i++) {
            float dx = x - handleX[i];
            float dy = y - handleY[i];
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            if (dist < minDist && dist < hitDp) {
                minDist = dist;
                nearest = i;
            }
        }
        // If no handle within radius, check if touch is within X range of any band
        if (nearest < 0) {
            for (int i = 0; i < numberOfBands; i++) {
                float dx = Math.abs(x - handleX[i]);
                if (dx < dp(30) && dx < minDist) {
                    minDist = dx;
                    nearest = i;
                }
            }
        }
        return nearest;
    }

    /**
     * Sets the default five-band layout so the view can draw before configure, converts sizes to
     * pixels, and creates all paints and reusable paths and rectangles once.
     */
    private void init() {
        // Default 5-band config (overridden by configure())
        bandNormalized = new float[]{0.5f, 0.5f, 0.5f, 0.5f, 0.5f};
        // Label count matches the five default bands and the initial numberOfBands of 5, which
        // also sizes the handle arrays.
        bandLabels = new String[]{"60Hz", "230Hz", "910Hz", "3.6kHz", "14kHz"};
        rebuildDbScaleLabels();
        handleX = new float[numberOfBands];
        handleY = new float[numberOfBands];

        float density = getResources().getDisplayMetrics().density;
        handleRadius = 11 * density;
        handleGlowRadius = 24 * density;
        handleBorderWidth = 2 * density;
        curveWidth = 2.5f * density;
        curveGlowWidth = 12 * density;
        handleWidth = dp(10);
        handleHeight = dp(28);
        handleCorner = dp(5);

        // Background
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(BG_COLOR);
        bgPaint.setStyle(Paint.Style.FILL);

        // Border
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStrokeWidth(1 * density);
        borderPaint.setStyle(Paint.Style.STROKE);

        // Grid lines
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(GRID_COLOR);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setStyle(Paint.Style.STROKE);

        // Zero line (ghosted)
        zeroLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        zeroLinePaint.setColor(ZERO_LINE_COLOR);
        zeroLinePaint.setStrokeWidth(1 * density);
        zeroLinePaint.setStyle(Paint.Style.FILL);

        // Curve line (thin — just the outline path)
        curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        curvePaint.setColor(CURVE_COLOR);
        curvePaint.setStrokeWidth(curveWidth);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeCap(Paint.Cap.ROUND);

        // Glow line
        curveGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        curveGlowPaint.setColor(CURVE_GLOW_COLOR);
        curveGlowPaint.setStrokeWidth(curveGlowWidth);
        curveGlowPaint.setStyle(Paint.Style.STROKE);
        curveGlowPaint.setStrokeCap(Paint.Cap.ROUND);

        // Fill
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        // Rounded-rect handle (flat white)
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(HANDLE_FILL_COLOR);
        handlePaint.setStyle(Paint.Style.FILL);

        // Handle border
        handleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleBorderPaint.setColor(HANDLE_BORDER_COLOR);
        handleBorderPaint.setStrokeWidth(handleBorderWidth);
        handleBorderPaint.setStyle(Paint.Style.STROKE);

        // Handle glow
        handleGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleGlowPaint.setColor(HANDLE_GLOW_COLOR);
        handleGlowPaint.setStyle(Paint.Style.FILL);

        // Active handle fill (while dragging)
        activeHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activeHandlePaint.setColor(HANDLE_ACTIVE_FILL);
        activeHandlePaint.setStyle(Paint.Style.FILL);

        // Active handle glow (50% alpha)
        activeHandleGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activeHandleGlowPaint.setColor(HANDLE_ACTIVE_GLOW);
        activeHandleGlowPaint.setStyle(Paint.Style.FILL);

        // Handle shadow
        handleShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleShadowPaint.setColor(HANDLE_SHADOW_COLOR);
        handleShadowPaint.setStyle(Paint.Style.FILL);

        // Band label text
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(LABEL_COLOR);
        labelPaint.setTextSize(sp(11));
        labelPaint.setTextAlign(Paint.Align.CENTER);

        // dB scale label text
        dbLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dbLabelPaint.setColor(DB_LABEL_COLOR);
        dbLabelPaint.setTextSize(sp(9));
        dbLabelPaint.setTextAlign(Paint.Align.RIGHT);

        // Vertical bar
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(BAR_COLOR);
        barPaint.setStyle(Paint.Style.FILL);

        // Disabled overlay
        disabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        disabledPaint.setColor(DISABLED_OVERLAY);
        disabledPaint.setStyle(Paint.Style.FILL);

        bgRect = new RectF();
        curvePath = new Path();
        fillPath = new Path();

        // Tooltip
        tooltipBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tooltipBgPaint.setColor(0xCC0D0F14);
        tooltipBgPaint.setStyle(Paint.Style.FILL);

        tooltipTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tooltipTextPaint.setColor(0xE6FFFFFF);
        tooltipTextPaint.setTextSize(sp(10));
        tooltipTextPaint.setTextAlign(Paint.Align.CENTER);
        tooltipTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        tooltipRect = new RectF();

        vignettePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        vignettePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds five labels from the top down, using integer division of millibels: maxLevel 1000
     * gives +10, +5, 0, -5, -10, and 1500 gives +15, +7, 0, -7, -15.
     */
    private void rebuildDbScaleLabels() {
        int maxDb = maxLevel / 100;
        int halfDb = maxDb / 2;
        dbScaleLabels = new String[]{
            "+" + maxDb, "+" + halfDb, "0",
            "-" + halfDb, "-" + maxDb
        };
    }

    /**
     * Replaces the default gradients with flat seed-colored ones across the graph width: an opaque
     * curve, a translucent glow applied straight to the glow paint, and a fill fading from
     * translucent at graphTop to fully transparent at graphBottom, since rgb here carries no
     * alpha.
     */
    private void rebuildSeedGradients(int rgb) {
        // Full alpha for all stops
        int opaque = 0xFF000000 | rgb;
        curveGradient = new LinearGradient(
                graphLeft, 0, graphRight, 0,
                new int[]{opaque, opaque, opaque},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
        // Glow: 25% alpha (0x40000000)
        int glowOpaque = 0x40000000 | rgb;
        LinearGradient glowGradient = new LinearGradient(
                graphLeft, 0, graphRight, 0,
                new int[]{glowOpaque, glowOpaque, glowOpaque},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
        if (curveGlowPaint != null) curveGlowPaint.setShader(glowGradient);
        // Fill: 19% top (0x30000000), 0% bottom
        int fillTop = 0x30000000 | rgb;
        fillGradient = new LinearGradient(
                0, graphTop, 0, graphBottom,
                fillTop, rgb,
                Shader.TileMode.CLAMP);
    }

    /**
     * Converts scaled pixels, which follow the user's font size setting, to pixels.
     */
    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /**
     * Maps a touch y to a band fraction: graphTop gives 1, graphBottom gives 0, and points outside
     * the graph are clamped. It snaps to 0.5 within 6dp of the middle, converts to millibels and
     * notifies the listener. Returns early on a zero or negative graph height, which would divide
     * by zero.
     */
    private void updateBandFromTouch(int band, float y) {
        float usableHeight = graphBottom - graphTop;
        if (usableHeight <= 0) {
            return;
        }
        float normalized = 1f - (y - graphTop) / usableHeight;
        normalized = Math.max(0f, Math.min(1f, normalized));

        // Snap to center (0 dB) when the touch is close to the zero line
        float centerY = graphTop + (graphBottom - graphTop) * 0.5f;
        boolean snappingToCenter = Math.abs(y - centerY) < dp(6);
        if (snappingToCenter) {
            normalized = 0.5f;
        }
        if (snappingToCenter && !wasSnapped) {
            // Fires only on the move that enters the snap zone; wasSnapped is reset on release so
            // the next drag can tick again.
            Haptics.tick(getContext());
        }
        wasSnapped = snappingToCenter;

        bandNormalized[band] = normalized;
        // With -1000..1000, a fraction of 0.75 gives -1000 + 0.75 * 2000 = 500 millibels.
        short level = (short) (minLevel + normalized * (maxLevel - minLevel));

        if (listener != null) {
            listener.onBandChanged(band, level);
        }
        invalidate();
    }

    /**
     * Recompute handle pixel positions using equal-spaced X coordinates.
     */
    private void updateHandlePositions() {
        if (numberOfBands <= 0) return;
        if (numberOfBands == 1) {
            handleX[0] = (graphLeft + graphRight) / 2f;
            handleY[0] = graphBottom - bandNormalized[0] * (graphBottom - graphTop);
            return;
        }
        float usableWidth = graphRight - graphLeft;
        float xSpacing = usableWidth / (numberOfBands - 1);
        for (int i = 0; i < numberOfBands; i++) {
            handleX[i] = graphLeft + i * xSpacing;
            handleY[i] = graphBottom - bandNormalized[i] * (graphBottom - graphTop);
        }
    }

    /**
     * Dynamically reconfigure the view for the given number of bands.
     * If the band count changes, all normalized values start at center (50%).
     *
     * @param numberOfBands Number of EQ bands to display
     * @param minLevelMb    Minimum gain in millibels (e.g. -1000 for -10dB)
     * @param maxLevelMb    Maximum gain in millibels (e.g. 1000 for +10dB)
     * @param labels        Band labels for the X-axis
     */
    void configure(int numberOfBands, short minLevelMb, short maxLevelMb, String[] labels) {
        // Stores the new range and labels; the dB scale is rebuilt from maxLevel and existing
        // fractions are kept if the band count is unchanged.
        this.numberOfBands = numberOfBands;
        this.minLevel      = minLevelMb;
        this.maxLevel      = maxLevelMb;
        this.bandLabels    = labels;

        // Rebuild dB scale labels from engine range
        rebuildDbScaleLabels();

        // New band count: start all bands at center
        if (bandNormalized == null || bandNormalized.length != numberOfBands) {
            bandNormalized = new float[numberOfBands];
            for (int i = 0; i < numberOfBands; i++) {
                bandNormalized[i] = 0.5f;
            }
        }

        // Rebuild arrays
        handleX = new float[numberOfBands];
        handleY = new float[numberOfBands];

        requestLayout();
        invalidate();
    }

    /**
     * Cancels both animators so their update listeners stop writing state and invalidating a view
     * no longer on screen.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try { if (morphAnimator != null) morphAnimator.cancel(); } catch (Exception ignored) {}
        try { if (handleScaleAnimator != null) handleScaleAnimator.cancel(); } catch (Exception ignored) {}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Positions are recomputed every frame because fractions change from touches, setBandLevel
        // and morph frames without a size change.
        updateHandlePositions();

        // Background with rounded corners
        bgRect.set(0, 0, getWidth(), getHeight());
        float bgRadius = dp(12);
        canvas.drawRoundRect(bgRect, bgRadius, bgRadius, bgPaint);
        canvas.drawRoundRect(bgRect, bgRadius, bgRadius, borderPaint);

        // Vignette (darkens corners, subtle)
        if (vignetteGradient != null) {
            // The vignette paint carries the radial shader, so this rect darkens only toward the
            // corners.
            canvas.drawRect(bgRect, vignettePaint);
        }

        drawGrid(canvas);
        drawBars(canvas);
        drawCurveAndFill(canvas);
        drawHandles(canvas);
        drawLabels(canvas);

        // Draw darker overlay when EQ is disabled
        if (!enabled) {
            canvas.drawRoundRect(bgRect, bgRadius, bgRadius, disabledPaint);
        }
    }

    /**
     * Sets the graph rectangle inside margins: 48dp on the left for the handle pad plus the dB
     * labels, 20dp on the right, 16dp on top and 22dp at the bottom for band labels. It then
     * rebuilds size-dependent gradients, either from the seed color or the default palette.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Horizontal padding for handles, vertical offset for labels
        float handlePad = dp(20);
        float labelTopPad = dp(16);    // Room for top handles + tooltip
        float labelBottomPad = dp(22); // Room for band labels below
        float dbLabelLeft = dp(28);    // Room for dB text

        graphLeft = handlePad + dbLabelLeft;
        graphRight = w - handlePad;
        graphTop = labelTopPad;
        graphBottom = h - labelBottomPad;

        if (seedColorOverride != -1) {
            rebuildSeedGradients(seedColorOverride & 0xFFFFFF);
        } else {
            fillGradient = new LinearGradient(0, graphTop, 0, graphBottom,
                    FILL_TOP_COLOR, FILL_BOTTOM_COLOR, Shader.TileMode.CLAMP);
            curveGradient = new LinearGradient(
                    graphLeft, 0, graphRight, 0,
                    new int[]{CURVE_GRAD_START, CURVE_GRAD_MID, CURVE_GRAD_END},
                    new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP);
            LinearGradient glowGrad = new LinearGradient(
                    graphLeft, 0, graphRight, 0,
                    new int[]{0x401565C0, 0x4042A5F5, 0x407C4DFF},
                    new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP);
            curveGlowPaint.setShader(glowGrad);
        }

        // Vignette: soft radial darkening from center to corners
        float cx = w / 2f, cy = h / 2f;
        float maxDist = (float) Math.sqrt(cx * cx + cy * cy);
        vignetteGradient = new RadialGradient(cx, cy, maxDist,
                new int[]{0x00000000, 0x00000000, 0x40000000},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
        vignettePaint.setShader(vignetteGradient);

        updateHandlePositions();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, a down press asks the listener to enable the view; the listener may call
        // setEnabled(true), so the field is checked again before rejecting the gesture.
        if (!enabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && enableRequestListener != null) {
                enableRequestListener.onEnableRequested();
            }
            // After listener gets a chance (may re-enable), recheck
            if (!enabled) return false;
        }

        float x = event.getX();
        float y = event.getY();
        ViewParent parent = getParent();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activeBand = findNearestBand(x, y);
                if (activeBand >= 0) {
                    // Stops a scrolling parent from taking over the gesture while a handle is
                    // dragged.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    // Scale up
                    animateHandleScale(1f, 1.15f, 120);
                    updateBandFromTouch(activeBand, y);
                    return true;
                }
                // Returning false for a down that hits no band means this view receives no further
                // events for that gesture.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (activeBand >= 0) {
                    updateBandFromTouch(activeBand, y);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeBand >= 0) {
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
                    // Scale back
                    animateHandleScale(activeHandleScale, 1f, 100);
                    wasSnapped = false;
                    activeBand = -1;
                    invalidate();
                    return true;
                }
                return false;
        }
        return super.onTouchEvent(event);
    }

    // ── Active handle scale animation ────────────────────────────────────
    private float activeHandleScale = 1f;
    /**
     * Set on a successful down and reset to -1 on up or cancel; drawHandles and drawTooltip use it
     * to pick the handle to enlarge and label.
     */
    private int activeBand = -1; // which band the user is currently dragging (-1 = none)

    /**
     * Animated preset transition — morph from current values to target.
     * Duration: 300ms, interpolator: FastOutSlowIn.
     * Pass the target levels in millibels (same format as setBandLevel).
     */
    void setAllBandLevels(short[] targetsMb) {
        // Cancel any running morph
        if (morphAnimator != null && morphAnimator.isRunning()) {
            morphAnimator.cancel();
        }

        // Snapshot current normalized states
        float[] oldNorm = new float[numberOfBands];
        float[] newNorm = new float[numberOfBands];
        this.bandNormalizedOld = oldNorm;
        this.bandNormalizedTarget = newNorm;

        for (int i = 0; i < numberOfBands; i++) {
            oldNorm[i] = bandNormalized[i];
            // Same linear mapping as setBandLevel. With -1000..1000, a target of 500 gives 0.75.
            // Bands without a target keep their current value.
            newNorm[i] = i < targetsMb.length
                    ? (float) (targetsMb[i] - minLevel) / (maxLevel - minLevel)
                    : bandNormalized[i];
        }

        morphAnimator = ValueAnimator.ofFloat(0f, 1f);
        morphAnimator.setDuration(300);
        morphAnimator.setInterpolator(new FastOutSlowInInterpolator());
        morphAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each band moves linearly from its start to its target fraction by t, which the
                // interpolator eases over 300ms.
                float t = (float) animation.getAnimatedValue();
                for (int i = 0; i < numberOfBands; i++) {
                    bandNormalized[i] = bandNormalizedOld[i]
                            + (bandNormalizedTarget[i] - bandNormalizedOld[i]) * t;
                }
                invalidate();
            }
        });
        morphAnimator.start();
    }

    /** Update a single band's display level (millibels). */
    void setBandLevel(int band, short levelMb) {
        if (band < 0 || band >= numberOfBands) return;
        bandNormalized[band] = (float) (levelMb - minLevel) / (maxLevel - minLevel);
        invalidate();
    }

    /**
     * Mirrors the enabled state into a field read by onDraw and onTouchEvent and redraws to show
     * or remove the disabled overlay.
     */
    @Override public void setEnabled(boolean e) { super.setEnabled(e); enabled = e; invalidate(); }

    void setOnBandChangeListener(OnBandChangeListener l) { this.listener = l; }

    void setOnEnableRequestListener(OnEnableRequestListener l) { this.enableRequestListener = l; }

    /** Recolor the EQ view with a seed color. */
    public void setSeedColor(int rgb) {
        seedColorOverride = rgb;
        // Drop any alpha; each paint sets its own
        rgb &= 0xFFFFFF;
        // Curve line — accent color
        if (curvePaint != null) curvePaint.setColor(0xFF000000 | rgb);
        // Handle border — accent tint for default state
        if (handleBorderPaint != null) handleBorderPaint.setColor(0xFF000000 | rgb);
        // Active handle fill — accent
        if (activeHandlePaint != null) activeHandlePaint.setColor(0xFF000000 | rgb);
        // Glow paints
        if (curveGlowPaint != null) curveGlowPaint.setColor(0x40000000 | rgb);
        if (handleGlowPaint != null) handleGlowPaint.setColor(0x40000000 | rgb);
        if (activeHandleGlowPaint != null) activeHandleGlowPaint.setColor(0x80000000 | rgb);
        // Bar paint (very faint seed tint)
        if (barPaint != null) barPaint.setColor(0x15000000 | rgb);

        // Rebuild gradients if already sized
        if (graphRight > graphLeft) {
            rebuildSeedGradients(rgb);
        }
        invalidate();
    }

    /**
     * Receives the level in millibels each time a touch moves a band, including moves that leave
     * the value unchanged.
     */
    interface OnBandChangeListener {
        void onBandChanged(int band, short level);
    }

    /** Callback when a user tries to interact with a disabled EQ. */
    interface OnEnableRequestListener {
        /**
         * Called on a down press while the view is disabled, before the view decides whether to
         * handle the touch.
         */
        void onEnableRequested();
    }

}
