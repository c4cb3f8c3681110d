/*
 * Draws a tappable chip, either a rounded capsule or a circle, that shows a label or a play/pause
 * icon and traces a progress ring around its edge. setState picks colors, background and glow for
 * the new state, then starts or stops a looping animator that only triggers redraws. onSizeChanged
 * builds the outline path and its length, and onDraw strokes that path: fully in DONE and ERROR,
 * as a growing dash in DOWNLOADING and PLAYING, and as a moving arc with three dots in PREPARING.
 * The DONE ring is drawn once into a bitmap, which size or color changes throw away. Theme colors
 * come from ThemeEngine's palette when it is ready, else from color resources.
 */
package com.zenrorio.lfm;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * Custom View that renders:
 *  - A capsule (rectangle with fully round corners) OR a perfect circle (square view)
 *  - For DOWNLOADING / PLAYING state: progress ring drawn around the edge
 *  - For loaded state: optional play/pause icon in the center
 */
public class ProgressRingChip extends FrameLayout {

    /**
     * Picks which color set applyColors resolves; MENU gets a transparent background and the
     * secondary text color for both foreground and glow.
     */
    public enum Tint { AUDIO, VIDEO, PLAY, MENU }
    /**
     * Every state except IDLE draws the outline ring and turns the glow on.
     */
    public enum State { IDLE, PREPARING, DOWNLOADING, DONE, PLAYING, ERROR }
    public enum Shape { CAPSULE, CIRCLE }

    // ---- Shape/Tint ----
    private Shape shape = Shape.CAPSULE;
    /**
     * Read from the chipTint attribute in the constructor; no setter is shown, so it stays fixed
     * after construction.
     */
    private Tint  tint  = Tint.AUDIO;

    // ---- Theme bindings (resolved by tint) ----
    private int bgColor;
    /**
     * Used for label text, play/pause tint and the PREPARING dots; the ring itself uses glowColor.
     */
    private int fgColor;
    private int glowColor;
    private int trackColor;

    // ---- State / progress ----
    private State state = State.IDLE;

    /* Dash effect cache: only rebuilt when the drawn length changes by at least half a pixel. */
    private final float[]     dashIntervals           = new float[2]; // reused, never reallocated
    /**
     * Rebuilt in onDraw only when the drawn length moves by at least 0.5 px; onSizeChanged clears
     * it because the perimeter changes.
     */
    private          DashPathEffect cachedDeterminateEffect = null;
    /**
     * -1 means nothing cached yet, since a real drawn length is never negative.
     */
    private          float          cachedDeterminateDrawn  = -1f;
    /**
     * Kept clamped to 0..1 by setProgress and clamped again when drawn.
     */
    private float progress; // 0..1, used for DOWNLOADING and PLAYING

    // ---- Colors for non-ring drawing ----
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built once in the constructor with an OUTER blur of GLOW_BLUR_RADIUS_DP, so only the halo
     * outside the outline is painted.
     */
    private  BlurMaskFilter glowBgFilter;
    /**
     * Set by applyGlowForState and cleared on detach; onDraw paints the blurred outline only while
     * it is true.
     */
    private boolean glowActive = false;
    /**
     * Keeps onAttachedToWindow from binding to ThemeEngine more than once across repeated attach
     * cycles.
     */
    private boolean themeBindingRegistered = false;
    // ---- Outline ring ----
    /* The fill is a single `drawPath` with a DashPathEffect.
       For PREPARING (indeterminate ring), a single Path is reused and mutated. */
    private final Path outlinePath = new Path();
   /**
    * Length of outlinePath in px, set in rebuildOutlinePath; stays 0 until the first size change,
    * and onDraw draws nothing while it is 0.
    */
   private float pathPerimeter = 0f;

    // looping preparing ring
    private ValueAnimator indeterminateAnim;
    /* Single PathMeasure + Path reused every indeterminate frame. */
    private final PathMeasure preparingPm     = new PathMeasure();
    /**
     * Target for the PREPARING arc; rewound and refilled each frame, so no Path is allocated while
     * drawing.
     */
    private final android.graphics.Path preparingSegment = new android.graphics.Path();

    // ==== Shape drawable (circle) for proper corners/contour ====
    private GradientDrawable bgDrawable;
    /**
     * Starts at 0, but the first applyBackgroundForState call always takes the create branch, so 0
     * never hides a real color.
     */
    private int appliedBgColor = 0; // track last bg color

    // ==== Inline content: square view (circle mode) ====
    private TextView labelView; // публічні хелпери текст/колір/іконки
    /**
     * Chooses the pause or play text in updateContentDescription.
     */
    private boolean pauseIcon; // true -> показуємо паузу
    private PlayPauseDrawable playPauseIcon; // відмальовується у центрі

    // ==== Done-state content: cached composite (glow + progress track + fill) ====
    private Bitmap doneCacheBitmap;
    /**
     * Colors in effect when doneCacheBitmap was drawn; applyColors compares against them to decide
     * whether the bitmap is stale.
     */
    private int cachedDoneBgColor, cachedDoneFgColor, cachedDoneGlowColor, cachedDoneTrackColor;

    // ==== Sizes (dp) ====
    private static final float GLOW_BLUR_RADIUS_DP = 8f;
    /**
     * Capsule end radius, capped at half the inset height in rebuildOutlinePath.
     */
    private static final float CAPSULE_CORNER_RADIUS_DP = 11f;
    /**
     * With DOT_GAP_DP and DOT_COUNT, sets the width of the dot row that replaces the capsule label
     * while PREPARING.
     */
    private static final float DOT_RADIUS_DP = 2.2f;
    private static final float DOT_GAP_DP = 5f;
    private static final int DOT_COUNT = 3;

    /**
     * Code-only constructor: no attributes, so shape stays CAPSULE and tint stays AUDIO.
     */
    public ProgressRingChip(@NonNull Context c) {
        this(c, null);
    }

    public ProgressRingChip(@NonNull Context c, @Nullable AttributeSet at) {
        this(c, at, 0);
    }

    /**
     * Reads shape and tint, wires press feedback, sets up paints, padding and the centered label,
     * then resolves colors and background.
     */
    public ProgressRingChip(@NonNull Context c, @Nullable AttributeSet at, int defStyle) {
        super(c, at, defStyle);

        // Without attributes the field defaults CAPSULE and AUDIO are kept.
        if(at!=null){
            TypedArray ta = c.obtainStyledAttributes(at, R.styleable.PRBChipAttrs, defStyle, 0);
            try {

                int sVal = ta.getInt(R.styleable.PRBChipAttrs_chipShape, 0);
                int tVal = ta.getInt(R.styleable.PRBChipAttrs_chipTint,  0);

                // Only the value 1 selects CIRCLE; any other value gives CAPSULE.
                this.shape = (sVal == 1) ? Shape.CIRCLE : Shape.CAPSULE;
                // Clamps the index so out-of-range values cannot throw: 7 becomes 3 (MENU) and -2
                // becomes 0 (AUDIO).
                int tIndex = Math.max(0, Math.min(tVal, Tint.values().length - 1));
                this.tint = Tint.values()[tIndex];
            } finally {
                ta.recycle();
            }
        }

        // FrameLayout skips onDraw by default; the ring is drawn there, so drawing must be turned
        // on.
        setWillNotDraw(false);
        setClickable(true);
        // Shrinks the view to 93% on press and restores it on release or cancel as press feedback.
        setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.93f).scaleY(0.93f).setDuration(80).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    break;
            }
            // Returning false leaves the event unconsumed, so the normal click handling still
            // runs.
            return false;
        });
        // Paints
        trackPaint.setStyle(Paint.Style.STROKE);
        // Track and fill both use 2dp strokes with round caps, so the end of a partial fill is
        // rounded.
        trackPaint.setStrokeWidth(dpToPx(2f));
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(dpToPx(2f));
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        glowBgPaint.setStyle(Paint.Style.FILL);
        // dotsPaint is declared further down, but field initializers run before this body, so it
        // is already set.
        dotsPaint.setStyle(Paint.Style.FILL);

        // Outer glow: blur radius in pixels.

        glowBgFilter = new BlurMaskFilter(dpToPx(GLOW_BLUR_RADIUS_DP), BlurMaskFilter.Blur.OUTER);


        // Padding = glow blur radius so the outer glow never gets clipped.
        int pad = (int) dpToPx(GLOW_BLUR_RADIUS_DP);
        // At density 2 this is 16 px on each side; rebuildOutlinePath insets the ring by the same
        // amount, leaving room for the halo.
        setPadding(pad, pad, pad, pad);

        // Centered single-line label at 12sp; setPause hides it once the play/pause icon exists.
        labelView = new TextView(c);
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.CENTER;
        addView(labelView, lp);
        labelView.setTextSize(12f);

        labelView.setSingleLine(true);
        labelView.setGravity(Gravity.CENTER);

        // Colors must be resolved first because applyBackgroundForState reads bgColor.
        applyColors();
        applyBackgroundForState();

    }
    /**
     * Creates the background once with a shape matching the chip, then only recolors it when
     * bgColor differs from the last applied value.
     */
    private void applyBackgroundForState() {
        // Створюємо один раз; далі оновлюємо лише колір, коли він змінився
        if (bgDrawable == null) {
            bgDrawable = new GradientDrawable();

            // The shape is read only on first creation; later calls keep whatever shape was chosen
            // then.
            if (shape == Shape.CIRCLE) {
                bgDrawable.setShape(GradientDrawable.OVAL);
            } else {
                bgDrawable.setShape(GradientDrawable.RECTANGLE);
                bgDrawable.setCornerRadius(dpToPx(12));
            }
            bgDrawable.setColor(bgColor);
            appliedBgColor = bgColor;
            // 8dp matches GLOW_BLUR_RADIUS_DP, so the fill lines up with the ring, which is inset
            // the same distance.
            int inset = (int) dpToPx(8);
            InsetDrawable inSet = new InsetDrawable(bgDrawable,inset);
            setBackground(inSet);
            return;
        }

        if (bgColor == appliedBgColor) return; // нічого не робимо — кадри не збиваємо
        appliedBgColor = bgColor;
        bgDrawable.setColor(bgColor);
    }
    // ==== Lifecycle ====
    @Override protected void onAttachedToWindow() {
        // Re-resolves theming because the palette may have changed while detached, and restarts
        // the animator that onDetachedFromWindow cancelled.
        super.onAttachedToWindow();
        if (playPauseIcon != null) {
            playPauseIcon.setVisible(isShown() && getWindowVisibility() == VISIBLE, false);
        }
        refreshAllTheming(null);
        if (state == State.PREPARING) startIndeterminate();
        // ThemeEngine may not be ready yet; a later attach retries because the flag stays false
        // until bindChip succeeds.
        if (!themeBindingRegistered && ThemeEngine.isReady()) {
            try {
                ThemeEngine.get().bindChip(this);
                themeBindingRegistered = true;
            } catch (Exception ex) {
                Logger.printStackTrace(ex);
            }
        }
    }

    /**
     * The icon is visible only while attached, shown and in a visible window, so it does not
     * animate when it cannot be seen.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (playPauseIcon != null) {
            playPauseIcon.setVisible(isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE, false);
        }
    }

    /**
     * Uses the new window visibility passed in, since getWindowVisibility may not reflect it yet.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (playPauseIcon != null) {
            playPauseIcon.setVisible(visibility == VISIBLE && isShown(), false);
        }
    }

    /**
     * Lets the icon skip any running transition when the view jumps drawables to their current
     * state.
     */
    @Override public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (playPauseIcon != null) playPauseIcon.jumpToCurrentState();
    }
    /**
     * Without this, invalidations from the icon through its callback would not redraw this view.
     */
    @Override protected boolean verifyDrawable(@NonNull Drawable who) {
        return who == playPauseIcon || super.verifyDrawable(who);
    }

    /**
     * Draws the icon after the children, so it sits above the hidden label.
     */
    @Override protected void dispatchDraw(@NonNull Canvas canvas) {
        super.dispatchDraw(canvas);
        if (playPauseIcon != null) {
            // At density 2 the icon is 48 px; in a 100 px wide view its left edge is (100 - 48) /
            // 2 = 26.
            int s = java.lang.Math.round(dpToPx(24));
            int l = (getWidth()  - s) / 2;
            int t = (getHeight() - s) / 2;
            playPauseIcon.setBounds(l, t, l + s, t + s);
            playPauseIcon.draw(canvas);
        }
    }

    /**
     * Reports the chip to accessibility services as a button.
     */
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Button.class.getName());
    }

    /**
     * Releases per-attachment work: the icon, the animator, the blur filter, the software layer
     * and the cached bitmap.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (playPauseIcon != null) {
            playPauseIcon.setVisible(false, false);
        }
        stopIndeterminate();
        glowBgPaint.setMaskFilter(null);
        glowActive = false;
        // Layer types are only switched below Android S, matching applyGlowForState.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            setLayerType(LAYER_TYPE_NONE, null);
        }

        // Recycling frees the pixels now; the next DONE draw rebuilds the bitmap.
        if (doneCacheBitmap != null) { doneCacheBitmap.recycle(); doneCacheBitmap = null; }
    }

    /**
     * Draws halo, track and fill in that order, so the fill always sits on top of the track.
     */
    @Override protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // ==== Core draw ====
        if (state == State.DOWNLOADING || state == State.PREPARING
                || state == State.DONE || state == State.PLAYING || state == State.ERROR) {
            // Before the first size change there is no outline, so nothing is drawn.
            if(pathPerimeter<=0) return;
            DashPathEffect determinatePE = null;
            // ── DONE: cache full composite (glow + track + full fill) into one bitmap
            if (state == State.DONE) {
                final int w = getWidth(), h = getHeight();
                if (w > 0 && h > 0) {
                    // The composite is drawn once and reused; size changes, color changes and
                    // detach clear it so it is rebuilt here.
                    if (doneCacheBitmap == null) {
                        doneCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas cacheCanvas = new Canvas(doneCacheBitmap);

                        if (glowActive) {
                            cacheCanvas.drawPath(outlinePath, glowBgPaint);
                        }
                        cacheCanvas.drawPath(outlinePath, trackPaint);
                        fillPaint.setPathEffect(null);
                        cacheCanvas.drawPath(outlinePath, fillPaint);
                    }
                    // Returning skips the live path; if width or height is 0, control falls
                    // through to live drawing.
                    canvas.drawBitmap(doneCacheBitmap, 0f, 0f, null);
                    return;
                }
            }

            // ── Live states: draw fresh (glow + track + animated fill ring)
            if (glowActive) {
                canvas.drawPath(outlinePath,glowBgPaint);
            }
            canvas.drawPath(outlinePath,trackPaint);

            // DOWNLOADING, PLAYING and ERROR stroke the outline itself; PREPARING swaps in an arc
            // segment.
            android.graphics.Path drawPath = outlinePath;

            if (state == State.DOWNLOADING || state == State.PLAYING) {
                // The outline starts at the top center and runs clockwise: with a 368 px perimeter
                // and progress 0.25, 92 px are drawn.
                final float drawn = Math.max(0f, Math.min(1f, progress)) * pathPerimeter;
                // The intervals then become [92, 276], one visible dash from the start point; a
                // new effect is built only when the length moves by 0.5 px or more.
                if (cachedDeterminateEffect == null
                            || Math.abs(drawn - cachedDeterminateDrawn) >= 0.5f) {
                    dashIntervals[0] = drawn;
                    dashIntervals[1] = pathPerimeter - drawn;
                    cachedDeterminateEffect = new DashPathEffect(dashIntervals, 0f);
                    cachedDeterminateDrawn  = drawn;
                }
                fillPaint.setPathEffect(cachedDeterminateEffect);
            } else if (state == State.PREPARING) {
                // The arc spans 28% of the outline, for example 103.04 px of a 368 px perimeter.
                final float arc   = pathPerimeter * .28f;
                // The start point loops once per 1350 ms; the modulo and the negative check keep
                // it inside 0..perimeter.
                float startDist = (indeterminateFraction() * pathPerimeter) % pathPerimeter;
                if (startDist < 0) startDist += pathPerimeter;
                preparingSegment.rewind();
                preparingPm.setPath(outlinePath, false);
                final float endDist = startDist + arc;
                // When the arc passes the path's end it is split: start 300 on a 368 px path gives
                // 300..368 plus 0..35.04, joined without a moveTo because the outline closes where
                // it began.
                if (endDist <= pathPerimeter) {
                    preparingPm.getSegment(startDist, endDist, preparingSegment, true);
                } else {
                    preparingPm.getSegment(startDist,      pathPerimeter, preparingSegment, true);
                    preparingPm.getSegment(0f, endDist - pathPerimeter, preparingSegment, false);
                }
                drawPath = preparingSegment;
                fillPaint.setPathEffect(null);
            }else{
                // In ERROR this effect is null, so the whole outline is stroked in the error glow
                // color.
                fillPaint.setPathEffect(determinatePE);
            }
            canvas.drawPath(drawPath,fillPaint);

            // Dots are drawn last so they sit above the ring; drawPreparingDots skips circle
            // chips.
            if (state == State.PREPARING) drawPreparingDots(canvas);
        }
    }

    // ---- Indeterminate (preparing / spinner ring) ----
    private void startIndeterminate() {
        // Stopping first means repeated starts never leave two looping animators running.
        stopIndeterminate();
        indeterminateAnim = ValueAnimator.ofFloat(0f, 1f);
        indeterminateAnim.setDuration(1350);
        indeterminateAnim.setRepeatCount(ValueAnimator.INFINITE);
        indeterminateAnim.setInterpolator(new LinearInterpolator());
        indeterminateAnim.addUpdateListener(animation -> invalidate());
        indeterminateAnim.start();
    }
    private void stopIndeterminate() {
        if (indeterminateAnim != null) { indeterminateAnim.cancel(); indeterminateAnim = null; }
    }
    /**
     * Returns 0 without an animator; otherwise the phase comes from the uptime clock, so an uptime
     * of 3375 ms gives 675 / 1350 = 0.5, and the animator only triggers redraws.
     */
    private float indeterminateFraction() {
        if (indeterminateAnim == null) return 0f;
        // Phase derived from uptime rather than the animator's own fraction.
        return (SystemClock.uptimeMillis() % 1350L) / 1350f;
    }

    // ── PREPARING text replacement: hide label, draw three dots instead ───────────
    private void hideLabelForPreparing() {
        // Circle chips keep their text; capsule chips clear it, and setLabel refuses new text
        // while PREPARING.
        if (labelView == null || shape == ProgressRingChip.Shape.CIRCLE) return;
        labelView.setText("");
    }

    private void restoreLabelAfterPreparing() {
        // Intentionally empty.
    }

    /**
     * Draws DOT_COUNT filled dots, centered on the view, in the foreground color at alpha 230.
     */
    private void drawPreparingDots(@NonNull Canvas canvas) {
        if (shape == ProgressRingChip.Shape.CIRCLE) return;
        final int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        final float r   = dpToPx(DOT_RADIUS_DP);
        final float gap = dpToPx(DOT_GAP_DP);
        // At density 2, r is 4.4 and the gap 10, so the span is 3 × 8.8 + 2 × 10 = 46.4 px.
        final float totalSpan = DOT_COUNT * r * 2f + (DOT_COUNT - 1) * gap;
        // For a 200 px wide view the first center is (200 - 46.4) / 2 + 4.4 = 81.2, and the step
        // of 18.8 puts the others at 100 and 118.8.
        final float startX    = (w - totalSpan) / 2f + r;
        final float cy        = h / 2f;

        dotsPaint.setColor(fgColor);
        dotsPaint.setAlpha(230);
        for (int i = 0; i < DOT_COUNT; i++) {
            canvas.drawCircle(startX + i * (r * 2f + gap), cy, r, dotsPaint);
        }
    }

    private final Paint dotsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ==== Colors & theming ====
    void applyColors() {
        // Uses the theme palette when ThemeEngine is ready, else falls back to color resources.
        ColorPalette p = ThemeEngine.isReady() ? ThemeEngine.get().getPalette() : null;
        applyColors(p);
    }

    /**
     * Resolves bg, fg and glow colors from the tint and state, pushes them into the paints and
     * child views, and discards the DONE bitmap if any color changed.
     */
    void applyColors(@Nullable ColorPalette pre) {
        Context c = getContext();
        // The track color always comes from resources, even when a palette is given.
        trackColor = ContextCompat.getColor(c, R.color.chip_track);

        switch (tint) {
            case AUDIO:
                if (pre != null) {
                    bgColor = pre.getColor(state == State.DONE ? ColorSlot.CHIP_AUDIO_DONE_BG : ColorSlot.CHIP_AUDIO_BG);
                    fgColor = pre.getColor(ColorSlot.CHIP_AUDIO_FG);
                    glowColor = pre.getColor(ColorSlot.CHIP_AUDIO_GLOW);
                } else {
                    bgColor = ContextCompat.getColor(c, state == State.DONE ? R.color.chip_audio_done_bg : R.color.chip_audio_bg);
                    fgColor = ContextCompat.getColor(c, R.color.chip_audio_fg);
                    glowColor = ContextCompat.getColor(c, R.color.chip_audio_glow);
                }
                break;
            case VIDEO:
                if (pre != null) {
                    bgColor = pre.getColor(state == State.DONE ? ColorSlot.CHIP_VIDEO_DONE_BG : ColorSlot.CHIP_VIDEO_BG);
                    fgColor = pre.getColor(ColorSlot.CHIP_VIDEO_FG);
                    glowColor = pre.getColor(ColorSlot.CHIP_VIDEO_GLOW);
                } else {
                    bgColor = ContextCompat.getColor(c, state == State.DONE ? R.color.chip_video_done_bg : R.color.chip_video_bg);
                    fgColor = ContextCompat.getColor(c, R.color.chip_video_fg);
                    glowColor = ContextCompat.getColor(c, R.color.chip_video_glow);
                }
                break;
            case PLAY:
                if (pre != null) {
                    bgColor = pre.getColor(ColorSlot.CHIP_PLAY_BG);
                    fgColor = pre.getColor(ColorSlot.CHIP_PLAY_FG);
                    glowColor = pre.getColor(ColorSlot.CHIP_PLAY_GLOW);
                } else {
                    bgColor = ContextCompat.getColor(c, R.color.chip_play_bg);
                    fgColor = ContextCompat.getColor(c, R.color.chip_play_fg);
                    glowColor = ContextCompat.getColor(c, R.color.chip_play_glow);
                }
                break;
            case MENU:
            default:
                // 0 is a fully transparent background for MENU chips.
                bgColor  = 0;
                fgColor  = ContextCompat.getColor(c, R.color.myTextSecondaryColor);
                glowColor = fgColor;
                break;
        }

        // ERROR overrides whatever the tint chose, with or without a palette.
        if (state == State.ERROR) {
            bgColor = ContextCompat.getColor(c, R.color.chip_error_bg);
            fgColor = ContextCompat.getColor(c, R.color.chip_error_fg);
            glowColor = ContextCompat.getColor(c, R.color.chip_error_glow);
        }

        trackPaint.setColor(trackColor);
        // The fill ring and the halo share glowColor, so both carry the accent color.
        fillPaint.setColor(glowColor);
        fillPaint.setAlpha(255);
        // Tinted glow: same accent color as the ring.
        glowBgPaint.setColor(glowColor);
        glowBgPaint.setAlpha(170);

        if (labelView != null) {
            labelView.setTextColor(fgColor);
        }
        if (playPauseIcon != null) {
            playPauseIcon.setTint(fgColor);
        }

        // The bitmap holds baked colors, so any difference from the snapshot makes it stale.
        if (doneCacheBitmap != null &&
                (bgColor != cachedDoneBgColor || fgColor != cachedDoneFgColor
                        || glowColor != cachedDoneGlowColor || trackColor != cachedDoneTrackColor)) {
            doneCacheBitmap.recycle();
            doneCacheBitmap = null;
        }
        // The snapshot is taken on every call, so the next comparison is against the colors just
        // applied.
        cachedDoneBgColor    = bgColor;
        cachedDoneFgColor    = fgColor;
        cachedDoneGlowColor  = glowColor;
        cachedDoneTrackColor = trackColor;
    }

    /**
     * A given palette takes priority; otherwise the theme engine's palette is used, and color
     * resources are the last resort.
     */
    void refreshAllTheming(@Nullable ColorPalette pre) {
        ColorPalette resolved = (pre != null) ? pre : (ThemeEngine.isReady() ? ThemeEngine.get().getPalette() : null);
        applyColors(resolved);
        applyBackgroundForState();
        applyGlowForState();
        invalidate();
    }

    /**
     * Turns the blurred halo on for every state but IDLE.
     */
    private void applyGlowForState() {
        glowActive = (state == State.PREPARING || state == State.DOWNLOADING
                || state == State.DONE || state == State.PLAYING || state == State.ERROR);
        if (glowActive) {
            glowBgPaint.setMaskFilter(glowBgFilter);
        } else {
            glowBgPaint.setMaskFilter(null);
        }
        // Below Android S, live glowing states get a software layer for the blur; DONE draws from
        // a bitmap made on a software Canvas, so it needs no layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            setLayerType((!glowActive || state == State.DONE) ? LAYER_TYPE_NONE : LAYER_TYPE_SOFTWARE, null);
        }
    }

    // ==== State & sizing API ====
    public void setState(@NonNull State s) {
        // Calls from other threads are posted to the UI thread, and the call repeats there.
        if (Looper.myLooper() != Looper.getMainLooper()) { post(() -> setState(s)); return; }
        // Setting the same state again does nothing, so the animator is not restarted and the
        // label is not cleared.
        if (s == state) return;
        state = s;
        // Colors come first, since AUDIO and VIDEO backgrounds depend on whether the state is
        // DONE.
        applyColors();
        applyBackgroundForState();
        applyGlowForState();
        if (s == State.PREPARING) {
            startIndeterminate();
            hideLabelForPreparing();
        } else {
            stopIndeterminate();
            restoreLabelAfterPreparing();
        }

        updateContentDescription();
        invalidate();
    }

    /**
     * Rebuilds the outline for the new size; the old perimeter and the DONE bitmap no longer match
     * it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildOutlinePath(w, h);
        if (doneCacheBitmap != null) { doneCacheBitmap.recycle(); doneCacheBitmap = null; }
        // Invalidate the dash-effect cache: path length has changed with the new shape.
        cachedDeterminateEffect = null;
        cachedDeterminateDrawn  = -1f;
    }

    /**
     * Builds the ring path inside an inset equal to the glow blur radius and stores its length in
     * pathPerimeter.
     */
    private void rebuildOutlinePath(int w, int h) {
        outlinePath.reset();

        final float inset = dpToPx(GLOW_BLUR_RADIUS_DP);
        final float l = inset, t = inset, r = (w - inset), b = (h - inset);

        if (shape == ProgressRingChip.Shape.CIRCLE) {
            float cx = (l + r) / 2f, cy = (t + b) / 2f;
            // The circle fits the shorter side, and addArc from 270° starts it at the top.
            float radius = Math.min(r - l, b - t) / 2f;
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            outlinePath.addArc(oval, 270f, 360f);
        } else {
            // At density 2, a 200×60 view has a 168×28 px inner rect, so rad = min(22, 14) = 14.
            float rad = Math.min(dpToPx(CAPSULE_CORNER_RADIUS_DP), (b - t) / 2f);
            float cx  = (l + r) / 2f;
            // Starting at the top center makes progress grow clockwise from the middle; the 200×60
            // example gives 70 + 43.98 + 140 + 43.98 + 70 ≈ 367.96 px.
            outlinePath.moveTo(cx, t);
            outlinePath.lineTo(r - rad, t);
            outlinePath.arcTo(new RectF(r - 2f * rad, t, r, b), 270f, 180f, false);
            outlinePath.lineTo(l + rad, b);
            outlinePath.arcTo(new RectF(l, t, l + 2f * rad, b), 90f, 180f, false);
            outlinePath.close();
        }

        // onDraw scales progress and arc sizes by this length.
        pathPerimeter = new PathMeasure(outlinePath, false).getLength();
    }
    /**
     * Creates the icon on first use, hides the label for good, then switches the icon, animating
     * only while attached and shown.
     */
    public void setPause(boolean pause, boolean anim) {
        if (playPauseIcon == null) {
            playPauseIcon = new PlayPauseDrawable(getContext());
            playPauseIcon.setCallback(this);
            playPauseIcon.setTint(fgColor);
            // The label stays invisible from here on; no shown code makes it visible again.
            labelView.setVisibility(INVISIBLE);
        }
        pauseIcon = pause;
        playPauseIcon.setVisible(isShown() && getWindowVisibility() == VISIBLE, false);
        playPauseIcon.setPause(pause, anim && isAttachedToWindow() && isShown());
        updateContentDescription();
        invalidate();
    }

    /**
     * Ignored during PREPARING on a capsule, where the dots replace the text.
     */
    public void setLabel(CharSequence s) {
        if(state == State.PREPARING && shape != ProgressRingChip.Shape.CIRCLE) return;

        // Inline label for square shape
        if (labelView != null) labelView.setText(s);
        updateContentDescription();
    }

    /** Застосовує іконковий Typeface до натива (для кнопок/текстів). */
    public void applyIconTypeface() {
        // Sets the icon font family on the label, so icon glyphs set as its text are drawn with
        // it.
        if (labelView != null) {
            labelView.setTypeface(TypefaceCache.get(getContext(), StringResolver.get(getContext(), R.string.icon_font_family)));
        }
    }

    /**
     * The play/pause description wins when the icon exists; otherwise the tint's description is
     * used with the label appended, such as "base, label".
     */
    private void updateContentDescription() {
        try {
            Context c = getContext();
            if (c == null) return;
            if (playPauseIcon != null) {
                String cd = pauseIcon ? c.getString(androidx.media3.ui.R.string.exo_controls_pause_description)
                        : c.getString(androidx.media3.ui.R.string.exo_controls_play_description);
                setContentDescription(cd);
                return;
            }
            final int resId;
            switch (tint) {
                case AUDIO: resId = R.string.chip_audio_description; break;
                case VIDEO: resId = R.string.chip_video_description; break;
                case PLAY: resId = R.string.chip_play_description; break;
                // MENU chips return here and keep whatever description they already had.
                default: return;
            }
            String base = StringResolver.get(c, resId);
            CharSequence lbl = null;

            if (labelView != null) lbl = labelView.getText();
            if (lbl != null && lbl.length() > 0) {
                base = base + ", " + lbl;
            }
            setContentDescription(base);
        }catch (Exception ex){
            Logger.printStackTrace(ex);
        }

    }

    /** Оновити прогрес (для DOWNLOADING). */
    public void setProgress(float f) {
        // Like setState, hops to the UI thread before touching state; values are clamped, so 1.4
        // becomes 1 and -0.2 becomes 0.
        if (Looper.myLooper() != Looper.getMainLooper()) { post(() -> setProgress(f)); return; }
        progress = Math.max(0f, Math.min(1f, f));
        invalidate();
    }

    /** Отримати поточний state. */
    @NonNull public State getChipState() { return state; }
    /** Отримати поточний tint. */
    @NonNull public Tint  getChipTint()  { return tint; }
    /** Отримати поточний shape. */
    @NonNull public Shape getChipShape() { return shape; }

    // ---- helpers ----
    private float dpToPx(float dp) {
        // Multiplies by screen density; 8dp is 16 px at density 2.
        return dp * getResources().getDisplayMetrics().density;
    }
}
