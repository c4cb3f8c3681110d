/*
 * Draws a centered column of rounded bars with a status line beneath them, pulsing the bar tint
 * while loading. captureFrom records up to six on-screen text-line boxes from another view tree,
 * in coordinates relative to this view's parent. setMorphProgress then blends the first bars from
 * those boxes toward their own slots and fades the label in. setLoading, visibility changes and
 * attach or detach all pass through updatePulse, which keeps at most one repeating animator
 * advancing phase. After release it never starts one again.
 */
package com.zenrorio.lfm;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/**
 * Loading placeholder that draws pulsing bars, optionally morphing them from the visible text
 * lines of another view, with a status message below.
 */
public final class LoadingPlaceholderView extends View {

    /**
     * Each entry is a bar's fraction of the content width; the array length of six caps both the
     * bars drawn and the line boxes captured.
     */
    private static final float[] WIDTHS = {0.68f, 0.9f, 0.57f, 0.8f, 0.48f, 0.7f};
    private final Paint bars = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint label = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetrics metrics = new Paint.FontMetrics();
    private final RectF frame = new RectF();
    /**
     * Only entries 0 to originCount - 1 are meaningful; older entries beyond that are ignored, not
     * cleared.
     */
    private final RectF[] origins = new RectF[WIDTHS.length];
    private int originCount;
    private ValueAnimator pulse;
    private float phase;
    /**
     * At 1 the bars sit in their own slots and the label is opaque; at 0 the captured bars cover
     * their source lines and the label is invisible.
     */
    private float morph = 1f;
    private int surfaceColor;
    private int accentColor;
    private int inkColor;
    private String message = "";
    /**
     * Ellipsized copy of message that fits the current width; it is recomputed whenever the
     * message or the size changes.
     */
    private String fittedMessage = "";
    private boolean loading = true;
    /**
     * Set only by release and never cleared, so it permanently keeps updatePulse from animating.
     */
    private boolean released;

    public LoadingPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label.setTextAlign(Paint.Align.CENTER);
        // Uses scaledDensity, so the label follows the user's font scale (14sp), unlike bar sizes,
        // which use density.
        label.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // With the content description set to the message, each message change is announced
        // politely.
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        setSeedColor(ThemeEngine.colorOrFallback(
                ColorSlot.PRIMARY_ON_SURFACE,
                ContextCompat.getColor(context, R.color.myPrimaryColor)));
    }

    /**
     * Resetting originCount first means an early return leaves no stale boxes from an earlier
     * capture. Nothing is captured unless the parent is a View that is at least partly visible on
     * screen.
     */
    void captureFrom(View source) {
        originCount = 0;
        if (source == null || !(getParent() instanceof View)) return;
        View parent = (View) getParent();
        int[] parentOrigin = new int[2];
        parent.getLocationOnScreen(parentOrigin);
        Rect parentBounds = new Rect();
        if (!parent.getGlobalVisibleRect(parentBounds)) return;
        collectLines(source, parentOrigin, parentBounds);
    }

    /**
     * Depth-first walk that stops as soon as six boxes are stored; a view that is not VISIBLE is
     * skipped together with its whole subtree.
     */
    private void collectLines(View view, int[] parentOrigin, Rect parentBounds) {
        if (originCount >= origins.length || view.getVisibility() != VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Layout layout = text.getLayout();
            Rect textBounds = new Rect();
            // Skips text that has no layout yet, is empty, is off screen or does not overlap the
            // parent; intersect also clips textBounds to the parent's visible area.
            if (layout == null
                    || text.getText().length() == 0
                    || !text.getGlobalVisibleRect(textBounds)
                    || !textBounds.intersect(parentBounds)) {
                return;
            }
            int[] textOrigin = new int[2];
            text.getLocationOnScreen(textOrigin);
            int firstTextY = textOrigin[1] + text.getTotalPaddingTop() - text.getScrollY();
            // Starts at the first line inside the visible area, e.g. textBounds.top 300 and
            // firstTextY 250 query the line at layout y 50.
            int first = layout.getLineForVertical(Math.max(0, textBounds.top - firstTextY));
            for (int line = first; line < layout.getLineCount() && originCount < origins.length; line++) {
                float top = firstTextY + layout.getLineTop(line);
                float bottom = firstTextY + layout.getLineBottom(line);
                // Later lines lie lower still, so the first line starting below the visible bottom
                // ends this text view.
                if (top >= textBounds.bottom) return;
                float left = textOrigin[0] + text.getTotalPaddingLeft() - text.getScrollX()
                        + layout.getLineLeft(line);
                float right = textOrigin[0] + text.getTotalPaddingLeft() - text.getScrollX()
                        + layout.getLineRight(line);
                // Lines narrower than 4dp, such as blank lines, and lines ending above the visible
                // top are skipped.
                if (right - left < dp(4f) || bottom <= textBounds.top) continue;
                left = Math.max(left, textBounds.left);
                right = Math.min(right, textBounds.right);
                top = Math.max(top, textBounds.top);
                bottom = Math.min(bottom, textBounds.bottom);
                if (left >= right || top >= bottom) continue;
                // Stored relative to the parent's screen origin rather than to the screen.
                origins[originCount++] = new RectF(
                        left - parentOrigin[0],
                        top - parentOrigin[1],
                        right - parentOrigin[0],
                        bottom - parentOrigin[1]);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int child = 0; child < group.getChildCount() && originCount < origins.length; child++) {
                collectLines(group.getChildAt(child), parentOrigin, parentBounds);
            }
        }
    }

    /**
     * Clamped to 0..1, so lerp never overshoots and the label alpha stays within 0..255.
     */
    void setMorphProgress(float value) {
        morph = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    void setLoading(boolean value) {
        loading = value;
        updatePulse();
        invalidate();
    }

    void setMessage(String value) {
        message = value == null ? "" : value;
        fitMessage();
        setContentDescription(message);
        invalidate();
    }

    /**
     * Only the accent comes from the argument; surface and ink colors are re-read on every call,
     * and the label is 65% of the way from surface to ink.
     */
    public void setSeedColor(int value) {
        accentColor = value;
        surfaceColor = ThemeEngine.colorOrFallback(ColorSlot.SURFACE,
                ContextCompat.getColor(getContext(), R.color.mySurfaceColor));
        inkColor = ThemeEngine.colorOrFallback(ColorSlot.ON_SURFACE,
                ContextCompat.getColor(getContext(), R.color.myTextPrimaryColor));
        label.setColor(ColorUtils.blendARGB(surfaceColor, inkColor, 0.65f));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        fitMessage();
    }

    private void fitMessage() {
        // Leaves 16dp on each side; on a narrow or unmeasured view the budget clamps to 0.
        float budget = Math.max(0f, getWidth() - dp(32f));
        fittedMessage = TextUtils.ellipsize(
                message, label, budget, TextUtils.TruncateAt.END).toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Nothing is drawn before the view has a size.
        if (width <= 0f || height <= 0f) return;
        label.getFontMetrics(metrics);
        float labelHeight = metrics.descent - metrics.ascent;
        // Bar thickness is the smaller of 9dp and 6% of the height.
        float rowHeight = Math.min(dp(9f), height * 0.06f);
        float labelGap = Math.min(dp(32f), height * 0.13f);
        // Under 100dp one row; otherwise three when not loading or under 180dp; else all six, e.g.
        // 150dp loading gives 3.
        int rows = height < dp(100f) ? 1 : (!loading || height < dp(180f) ? 3 : WIDTHS.length);
        float maximumPitch = dp(34f);
        float usedHeight = dp(16f) + labelHeight + rowHeight + labelGap;
        // Spreads the leftover height over the gaps, capped at 34dp; Math.max(1, …) avoids
        // dividing by zero for one row. At density 1, height 400 and labelHeight 19: usedHeight
        // 16+19+9+32=76, and (400-76)/5=64.8 caps to 34.
        float pitch = Math.min(maximumPitch, Math.max(0f,
                (height - usedHeight) / Math.max(1, rows - 1)));
        float groupHeight = pitch * (rows - 1) + rowHeight + labelGap + labelHeight;
        // Places the group 46% down the free space, slightly above center; continuing the example,
        // groupHeight 34*5+9+32+19=230 gives firstTop (400-230)*0.46=78.2.
        float firstTop = Math.max(0f, (height - groupHeight) * 0.46f);
        // At most 350dp wide, with 32dp kept clear on each side.
        float contentWidth = Math.max(0f, Math.min(dp(350f), width - dp(64f)));

        for (int index = 0; index < rows; index++) {
            // When not loading the bars are short fixed stubs, 28dp with the middle one 40dp.
            float rowWidth = loading
                    ? contentWidth * WIDTHS[index]
                    : dp(28f + (index == 1 ? 12f : 0f));
            float left = (width - rowWidth) / 2f;
            float top = firstTop + pitch * index;
            frame.set(left, top, left + rowWidth, top + rowHeight);
            // Only captured bars morph; bars without a source box appear directly in their slots.
            if (loading && index < originCount) {
                RectF source = origins[index];
                frame.set(
                        lerp(source.left, frame.left, morph),
                        lerp(source.top, frame.top, morph),
                        lerp(source.right, frame.right, morph),
                        lerp(source.bottom, frame.bottom, morph));
            }
            // Cosine mapped to 0..1, with each row lagging 0.13 of a cycle so the brightness
            // travels down the column; row 0 at phase 0 gives 1.
            float wave = loading
                    ? 0.5f + 0.5f * (float) Math.cos(
                    2.0 * Math.PI * (phase - 0.13f * index))
                    : 0f;
            // Loading tint moves between 9% and 19% accent over surface; idle bars use a fixed
            // 18%.
            bars.setColor(ColorUtils.blendARGB(
                    surfaceColor,
                    accentColor,
                    loading ? 0.09f + 0.1f * wave : 0.18f));
            canvas.drawRoundRect(frame, rowHeight / 2f, rowHeight / 2f, bars);
        }

        float labelTop = firstTop + pitch * (rows - 1) + rowHeight + labelGap;
        // The baseline sits below the last row unless that would leave less than 8dp under the
        // descent.
        float labelY = Math.min(height - dp(8f) - metrics.descent,
                labelTop - metrics.ascent);
        label.setAlpha(Math.round(255f * morph));
        canvas.drawText(fittedMessage, width / 2f, labelY, label);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reported as not clickable, so accessibility services offer no click action.
        info.setClickable(false);
        info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        updatePulse();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updatePulse();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePulse();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopped before super so no update listener invalidates a detached view.
        stopPulse();
        super.onDetachedFromWindow();
    }

    /**
     * Unlike release, a later setLoading or lifecycle callback can start the pulse again.
     */
    void pauseAnimation() {
        stopPulse();
    }

    void release() {
        released = true;
        stopPulse();
    }

    private void updatePulse() {
        // Animates only when every condition holds; with system animations disabled the bars stay
        // static at the last phase.
        boolean animate = !released && loading && isAttachedToWindow() && isShown()
                && getWindowVisibility() == VISIBLE && ValueAnimator.areAnimatorsEnabled();
        if (!animate) {
            stopPulse();
            return;
        }
        // An animator that is already running is kept, so phase continues without a jump.
        if (pulse != null) return;
        pulse = ValueAnimator.ofFloat(0f, 1f);
        // One linear cycle per 1700 ms, repeated forever, so phase sweeps 0..1 evenly.
        pulse.setDuration(1700L);
        pulse.setInterpolator(new LinearInterpolator());
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        pulse.start();
    }

    private void stopPulse() {
        if (pulse == null) return;
        // Listeners are removed before cancel so no final update reaches invalidate.
        pulse.removeAllUpdateListeners();
        pulse.cancel();
        pulse = null;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private static float lerp(float start, float end, float progress) {
        // progress 0 returns start and 1 returns end, e.g. lerp(10, 30, 0.25) is 15.
        return start + (end - start) * progress;
    }
}
