/*
 * A chart view driven by shared arrays: shown holds the bar heights actually drawn, as fractions
 * of the usable height, while from and to are the endpoints of the growth animation. It is created
 * in the loading state with the LOADING heights, and a repeating pulse runs only while it is
 * attached, shown and animations are enabled. setColors sets the palette. setData ends loading,
 * stops the pulse, and either jumps straight to the new heights or animates from whatever is on
 * screen. onDraw derives bar geometry from the view size and font metrics on each frame.
 */
package com.zenrorio.lfm;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

import androidx.core.graphics.ColorUtils;

// Seven-bar chart of daily counts: a pulsing skeleton while loading, then bars that grow
// to the new values with their count and day labels fading in.
final class WeekBarChartView extends View {

    private int accent, skeleton, labelColor, strongLabel, accentText, soft;
    /**
     * Placeholder heights for the skeleton bars, as fractions of the usable height.
     */
    private static final float[] LOADING = {0.45f, 0.7f, 0.3f, 0.85f, 0.55f, 1f, 0.65f};
    private static final PathInterpolator EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint value = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint day = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Paint.FontMetrics valueMetrics = new Paint.FontMetrics(), dayMetrics = new Paint.FontMetrics();
    private final float[] from = new float[7], to = new float[7], shown = new float[7];
    private final String[] valueTexts = new String[7];
    private String[] labels = new String[7];
    private int highlight = -1;
    private float labelAlpha, pulsePhase;
    private boolean loading = true;
    private ValueAnimator growth, pulse;
    private final float density = getResources().getDisplayMetrics().density;

    WeekBarChartView(Context context) {
        super(context);
        float scale = getResources().getDisplayMetrics().scaledDensity;
        value.setTextAlign(Paint.Align.CENTER); value.setTextSize(10.5f * scale); value.setTypeface(Typeface.DEFAULT_BOLD);
        day.setTextAlign(Paint.Align.CENTER); day.setTextSize(11f * scale);
        // Starting from the placeholder heights gives the skeleton varied bars and makes them the
        // first frame a growth animation rises from.
        System.arraycopy(LOADING, 0, shown, 0, LOADING.length);
        for (int i = 0; i < labels.length; i++) labels[i] = "";
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void setColors(int accent, int accentText, int skeleton, int labelColor, int strongLabel) {
        // soft is the accent at alpha 85 of 255, used for bars other than the highlighted one.
        this.accent = accent; this.accentText = accentText; soft = ColorUtils.setAlphaComponent(accent, 85);
        this.skeleton = skeleton; this.labelColor = labelColor; this.strongLabel = strongLabel; invalidate();
    }

    void setData(int[] plays, String[] tickLabels, int todayIndex, boolean animate) {
        int max = 0;
        // If every count is 0, or plays is empty, max stays 0 and all targets become 0.
        for (int count : plays) max = Math.max(max, count);
        // Each label shows the day's count above a bar scaled to the largest count.
        for (int i = 0; i < valueTexts.length; i++) valueTexts[i] = i < plays.length ? StatsRenderer.number(plays[i]) : "";
        // Cloned so later changes to the caller's array do not alter the drawn labels.
        labels = tickLabels.clone(); highlight = todayIndex; boolean wasLoading = loading; loading = false;
        // from captures the heights currently on screen, including mid-animation ones, before the
        // running growth is ended.
        stopPulse(); System.arraycopy(shown, 0, from, 0, from.length);
        // Reads plays[0..6], so plays needs seven entries here. Each bar is its count over the
        // maximum, e.g. 4 of 8 gives 0.5.
        for (int i = 0; i < to.length; i++) to[i] = max > 0 ? (float) plays[i] / max : 0f;
        // Listeners are removed before end(), so the old animator's final update cannot overwrite
        // shown.
        stopGrowth();
        if (!animate || !isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) {
            System.arraycopy(to, 0, shown, 0, shown.length); labelAlpha = 1f; invalidate(); return;
        }
        // Labels fade in from zero only on the first data after loading; later updates continue
        // from the current alpha.
        float startAlpha = wasLoading ? 0f : labelAlpha;
        growth = ValueAnimator.ofFloat(0f, 1f);
        growth.setDuration(620); growth.setInterpolator(new LinearInterpolator());
        growth.addUpdateListener(anim -> {
            float p = (float) anim.getAnimatedValue();
            // Bar i starts at p = i × 0.045 and takes 0.73 of the run, so the last bar starts at
            // 0.27 and finishes exactly at 1.0.
            for (int i = 0; i < shown.length; i++) shown[i] = from[i] + (to[i] - from[i]) * EASE.getInterpolation(clamp((p - i * 0.045f) / 0.73f));
            // Labels stay hidden until p = 0.35, then fade in over the rest of the run.
            labelAlpha = startAlpha + (1f - startAlpha) * clamp((p - 0.35f) / 0.65f);
            invalidate();
        });
        growth.start();
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
    private float dpToPx(float value) { return value * density; }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); updatePulse(); }
    @Override protected void onVisibilityChanged(android.view.View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); updatePulse(); }
    @Override protected void onDetachedFromWindow() {
        // A growth cut short by detaching snaps to its final heights and full label opacity.
        if (growth != null) { System.arraycopy(to, 0, shown, 0, shown.length); labelAlpha = 1f; }
        stopPulse(); stopGrowth(); super.onDetachedFromWindow();
    }

    private void updatePulse() {
        if (loading && isAttachedToWindow() && isShown() && ValueAnimator.areAnimatorsEnabled()) {
            // Only one pulse runs at a time.
            if (pulse != null) return;
            pulse = ValueAnimator.ofFloat(0f, 1f);
            pulse.setDuration(1600); pulse.setRepeatCount(ValueAnimator.INFINITE); pulse.setInterpolator(new LinearInterpolator());
            pulse.addUpdateListener(animation -> { pulsePhase = (float) animation.getAnimatedValue(); invalidate(); });
            pulse.start();
        } else stopPulse();
    }
    /**
     * The field is cleared before cancelling, so updatePulse can start a fresh animator
     * afterwards.
     */
    private void stopPulse() { ValueAnimator old = pulse; pulse = null; if (old != null) { old.removeAllUpdateListeners(); old.cancel(); } }
    private void stopGrowth() { ValueAnimator old = growth; growth = null; if (old != null) { old.removeAllUpdateListeners(); old.end(); } }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        value.getFontMetrics(valueMetrics); day.getFontMetrics(dayMetrics);
        // topBand keeps room above the tallest bar for its count; bottom is the bar baseline,
        // leaving a strip for the day labels.
        float topBand = valueMetrics.descent - valueMetrics.ascent + dpToPx(4f), bottom = height - (dayMetrics.descent - dayMetrics.ascent + dpToPx(6f));
        // Seven bars share six gaps, e.g. 350 px wide at density 1 gives (350 − 54) / 7 ≈ 42.3 px
        // per bar; usable never drops below 8 dp.
        float gap = dpToPx(9f), barWidth = (width - gap * 6f) / 7f, usable = Math.max(dpToPx(8f), bottom - topBand);
        float radius = Math.min(dpToPx(7f), barWidth / 2f);
        for (int i = 0; i < shown.length; i++) {
            // A 4 dp minimum keeps zero-count bars visible.
            float left = i * (barWidth + gap), barHeight = Math.max(dpToPx(4f), shown[i] * usable);
            rect.set(left, bottom - barHeight, left + barWidth, bottom);
            if (loading) {
                // Bar i peaks when pulsePhase equals 0.1 × i, so the brightness wave moves left to
                // right; alpha ranges from 55% to 100%.
                float wave = (float) (0.5 + 0.5 * Math.cos((pulsePhase - 0.1f * i) * Math.PI * 2));
                bar.setColor(ColorUtils.setAlphaComponent(skeleton, Math.round(255f * (0.55f + 0.45f * wave))));
            } else bar.setColor(i == highlight ? accent : soft);
            canvas.drawRoundRect(rect, radius, radius, bar);
            if (loading || labelAlpha <= 0f) continue;
            boolean today = i == highlight;
            int alpha = Math.round(255f * labelAlpha);
            value.setColor(ColorUtils.setAlphaComponent(today ? accentText : labelColor, alpha));
            String text = valueTexts[i] != null ? valueTexts[i] : "";
            // Baseline is chosen so the text's descent ends 4 dp above the bar's top.
            canvas.drawText(text, left + barWidth / 2f, rect.top - dpToPx(4f) - valueMetrics.descent, value);

            day.setColor(ColorUtils.setAlphaComponent(today ? strongLabel : labelColor, alpha));
            day.setTypeface(today ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            String currentLabel = labels[i] != null ? labels[i] : "";
            // Day labels sit on the bottom edge, lifted by the descent so letters are not clipped.
            canvas.drawText(currentLabel, left + barWidth / 2f, height - dayMetrics.descent, day);
        }
    }
}
