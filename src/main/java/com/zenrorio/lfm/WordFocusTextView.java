/*
 * A TextView that animates overall emphasis (text color, view alpha and a stroke that thickens the
 * glyphs) and can spotlight one word of a WordTimeline. While a word is focused, onDraw paints all
 * text dimmed to focusRestAlpha in a layer. It then redraws the text clipped to that word's
 * selection path, fading the new word in while the previous one fades out. setEmphasis either
 * applies values directly or drives apply through a ValueAnimator, and finishEmphasis snaps to the
 * stored targets. Detaching, or hiding the window, ends a running animation so the last target
 * sticks.
 */
package com.zenrorio.lfm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;

public final class WordFocusTextView extends AppCompatTextView {

    static final long EMPHASIS_MS = 200;
    static final long SEEK_EMPHASIS_MS = 50;
    static final float FOCUS_REST_ALPHA = 0.55f;
    /**
     * Stroke width in dp per unit of weight; weight 1 at density 2 gives a 0.9 px stroke.
     */
    private static final float EMPHASIS_STROKE_DP = 0.45f;

    /**
     * Target values that finishEmphasis and the animation end listener apply.
     */
    private int targetColor;
    private float targetAlpha = 1f;
    private float targetWeight;
    /**
     * Weight last passed to apply, used as the animation start because the paint stores only the
     * pixel width.
     */
    private float weight;
    private ValueAnimator emphasis;

    @Nullable
    private WordTimeline focusWords;
    /**
     * Uptime of the last focus frame; 0 means none, so the next step assumes 16 ms.
     */
    private long focusFrame;
    private int focusWord = -1;
    private int fadingWord = -1;
    /**
     * Fade-in progress of focusWord from 0 to 1; the fading word is drawn at fadingFrom * (1 -
     * focusBlend).
     */
    private float focusBlend = 1f;
    /**
     * Strength the previous word had when it lost focus, so an interrupted fade continues without
     * a jump.
     */
    private float fadingFrom = 1f;
    private float focusRestAlpha = FOCUS_REST_ALPHA;

    /**
     * Reused each frame so drawing does not allocate.
     */
    private final Path wordPath = new Path();
    private final RectF wordBounds = new RectF();
    private final Matrix wordMatrix = new Matrix();
    private final Paint.FontMetrics metrics = new Paint.FontMetrics();

    public WordFocusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void apply(int color, float alpha, float strokeWeight) {
        weight = strokeWeight;
        setTextColor(color);
        setAlpha(alpha);
        // A positive weight switches to FILL_AND_STROKE so the stroke thickens glyphs; zero gives
        // a plain fill.
        getPaint().setStyle(strokeWeight > 0f ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
        getPaint().setStrokeWidth(strokeWeight * EMPHASIS_STROKE_DP * getResources().getDisplayMetrics().density);
        invalidate();
    }

    private void drawFocusWord(Canvas canvas, android.text.Layout layout,
                               int word, float strength) {
        WordTimeline focus = focusWords;
        // Strengths at or below 0.01 are skipped as invisible.
        if(focus == null || word < 0 || word >= focus.wordCount() || strength <= 0.01f) return;

        int start = focus.wordStart(word);
        int end = focus.wordEnd(word);
        Paint paint = getPaint();
        float strokeWidth = paint.getStrokeWidth();
        // The word is redrawn with a stroke of at least 0.9 dp, and the clip is grown by the same
        // amount so the heavier glyphs fit.
        float widenExtra = Math.max(strokeWidth, 0.9f
                * getResources().getDisplayMetrics().density);

        layout.getSelectionPath(start, end, wordPath);
        widenToMarks(layout, start, end, widenExtra);
        // The selection path is in layout coordinates, while super.onDraw draws text shifted by
        // the padding.
        wordPath.offset(getTotalPaddingLeft(), getTotalPaddingTop());

        int save = canvas.save();
        // Redrawing the whole text through this clip shows only the focused word; a partial
        // strength goes through an alpha layer.
        canvas.clipPath(wordPath);
        if(strength < 1f) {
            int left = getScrollX();
            int top = getScrollY();
            canvas.saveLayerAlpha(left, top, left + getWidth(), top + getHeight(), Math.round(strength * 255));
        }

        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(widenExtra);
        super.onDraw(canvas);
        // The paint is shared with normal drawing, so style and stroke are restored.
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
        canvas.restoreToCount(save);
    }

    private void stopAnimation() {
        if(emphasis == null) return;
        // cancel() fires onAnimationEnd, which would otherwise reapply the target.
        emphasis.removeAllUpdateListeners();
        emphasis.removeAllListeners();
        emphasis.cancel();
        emphasis = null;
    }

    // Stretches a single-line word path vertically so glyph parts outside the line box stay inside the clip.
    private void widenToMarks(android.text.Layout layout, int start, int end, float extra) {
        if(end <= start) return;
        int firstLine = layout.getLineForOffset(start);
        if(firstLine != layout.getLineForOffset(end - 1)) return;

        getPaint().getFontMetrics(metrics);
        // Space the font reaches beyond ascent and descent; ascent -20 and top -24 give 4.
        float above = Math.max(0f, metrics.ascent - metrics.top);
        float below = Math.max(0f, metrics.bottom - metrics.descent);
        float spacing = Math.max(0f, getLineSpacingExtra());
        float neededAbove = above + extra;
        float neededBelow = below + extra;
        // Growth toward a neighbouring line is limited to line spacing minus that line's overhang,
        // so the clip stays out of its glyphs.
        if(firstLine > 0) neededAbove = Math.min(neededAbove, Math.max(0f, spacing - below));
        if(firstLine < layout.getLineCount() - 1 && Build.VERSION.SDK_INT >= 28) {
            neededBelow = Math.min(neededBelow, Math.max(0f, spacing - above));
        } else if(firstLine < layout.getLineCount() - 1) {
            neededBelow = 0f;
        }
        if(neededAbove + neededBelow <= 0f) return;

        if(Build.VERSION.SDK_INT >= 36) {
            wordPath.computeBounds(wordBounds);
        } else {
            wordPath.computeBounds(wordBounds, true);
        }
        float wordHeight = wordBounds.height();
        if(wordHeight <= 0f) return;

        // The path is scaled from its top, then shifted up; height 30 with 4 above and 2 below
        // gives scale 36/30, ending 4 px higher and 2 px lower.
        wordMatrix.setScale(1f, (wordHeight + neededAbove + neededBelow) / wordHeight, 0f, wordBounds.top);
        wordMatrix.postTranslate(0f, -neededAbove);
        wordPath.transform(wordMatrix);
    }

    void finishEmphasis() {
        stopAnimation();
        apply(targetColor, targetAlpha, targetWeight);
    }

    @Override
    protected void onDetachedFromWindow() {
        finishEmphasis();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        android.text.Layout layout = getLayout();
        if(focusWords == null || focusWord < 0 || layout == null) {
            super.onDraw(canvas);
            return;
        }

        long now = SystemClock.uptimeMillis();
        // Blend grows by elapsed ms / 50, capped at 64 ms per frame; 16 ms frames take four frames
        // to reach 1.
        if(focusBlend < 1f) {
            float frame = focusFrame == 0L ? 16f : Math.min(64f, now - focusFrame);
            focusBlend = Math.min(1f, focusBlend + frame / 50f);
        }
        focusFrame = now;

        int left = getScrollX();
        int top = getScrollY();
        // The dim layer covers the visible area at the current scroll offset.
        int layer = canvas.saveLayerAlpha(left, top, left + getWidth(), top + getHeight(),
                Math.round(focusRestAlpha * 255));
        super.onDraw(canvas);
        canvas.restoreToCount(layer);

        drawFocusWord(canvas, layout, focusWord, focusBlend);
        // When both indices match, the word is drawn only once.
        if(fadingWord != focusWord) {
            drawFocusWord(canvas, layout, fadingWord, fadingFrom * (1f - focusBlend));
        }
        // Frames are requested until the fade completes; resetting focusFrame makes the next fade
        // start with an assumed 16 ms.
        if(focusBlend < 1f) postInvalidateOnAnimation();
        else focusFrame = 0L;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(visibility != VISIBLE && emphasis != null) finishEmphasis();
    }

    void setEmphasis(int color, float alpha, float strokeWeight, boolean animate, long duration) {
        stopAnimation();
        targetColor = color;
        targetAlpha = alpha;
        // Targets are stored first so finishEmphasis and the end listener land on them even when
        // interrupted.
        targetWeight = strokeWeight;

        // Animates only when the view is shown and animators are enabled; otherwise the values
        // apply at once.
        if(animate && isShown() && ValueAnimator.areAnimatorsEnabled()) {
            // Starting from the current state lets a new call continue from wherever an
            // interrupted animation stopped.
            int startColor = getCurrentTextColor();
            float startAlpha = getAlpha();
            float startWeight = weight;
            ValueAnimator running = ValueAnimator.ofFloat(0f, 1f);
            emphasis = running;
            running.setDuration(duration);
            running.setInterpolator(new LinearInterpolator());
            running.addUpdateListener(animation -> {
                float f = (Float) animation.getAnimatedValue();
                // smoothstep easing
                float eased = f * f * (3f - 2f * f);
                apply(ColorUtils.blendARGB(startColor, color, eased),
                        startAlpha + (alpha - startAlpha) * eased,
                        startWeight + (strokeWeight - startWeight) * eased);
            });
            running.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A stale end from a replaced animator is ignored.
                    if(emphasis != running) return;
                    emphasis = null;
                    apply(targetColor, targetAlpha, targetWeight);
                }
            });
            running.start();
        } else {
            apply(color, alpha, strokeWeight);
        }
    }

    void setFocusRestAlpha(float alpha) {
        if(focusRestAlpha == alpha) return;
        focusRestAlpha = alpha;
        // Redraws only when a focus is active, since only then is the rest alpha used.
        if(focusWords != null) invalidate();
    }

    void setWordFocus(@Nullable WordTimeline words, int word) {
        // An invalid timeline or index clears any focus.
        if(words == null || word < 0 || word >= words.wordCount()) {
            if(focusWords != null) {
                focusWords = null;
                focusWord = fadingWord = -1;
                focusBlend = 1f;
                fadingFrom = 1f;
                invalidate();
            }
            return;
        }
        // A new timeline shows its word at full strength with no fade.
        if(words != focusWords) {
            focusWords = words;
            focusWord = word;
            fadingWord = -1;
            fadingFrom = focusBlend = 1f;
            invalidate();
            return;
        }
        if(word == focusWord) return;

        // The old word fades out from its current strength while the new one fades in from 0, or
        // jumps to 1 when hidden or animators are disabled.
        fadingWord = focusWord;
        fadingFrom = focusBlend;
        focusWord = word;
        focusBlend = isShown() && ValueAnimator.areAnimatorsEnabled() ? 0f : 1f;
        focusFrame = 0L;
        invalidate();
    }
}
