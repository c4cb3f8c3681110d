/*
 * Draws a play/pause glyph as one path in a 24x24 unit space, scaled to the largest centered
 * square that fits the bounds. A single progress value from 0 (play) to 1 (pause) moves every
 * vertex through mix. setPause records the target state and then either snaps progress to it
 * through jumpToCurrentState or animates progress from its current value. A ColorStateList tint is
 * resolved for the current drawable state, but an explicit color filter overrides it. Hiding the
 * drawable always snaps to the final state.
 */
package com.zenrorio.lfm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.PathInterpolator;

/**
 * A play/pause glyph drawn in code so the change between the two is a continuous morph instead of a
 * crossfade between two rasters.
 * <p>
 * The play triangle is drawn as two halves; as progress rises, each half morphs into one of the two pause
 * bars. A single progress value drives every vertex.
 */
public final class PlayPauseDrawable extends Drawable {

    /** Duration of a full play/pause morph. */
    private static final long DURATION_MS = 220L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * 32 dp converted to pixels; at density 2.0 this is 64 px for both width and height.
     */
    private final int intrinsicSize;

    private int alpha = 255;
    private ColorFilter colorFilter;
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private PorterDuffColorFilter tintFilter;

    private float progress; // 0 = play, 1 = pause
    /**
     * Target state, which progress settles on once any animation ends.
     */
    private boolean pause;
    /**
     * False until the first setPause, so the first state is always applied without animation.
     */
    private boolean initialized;
    /**
     * Non-null only while a morph is running; it is cleared by cancelAnimation or by its own end
     * listener.
     */
    private ValueAnimator animator;

    public PlayPauseDrawable(Context context) {
        intrinsicSize = Math.round(32f * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Cancels the running animation. The field is nulled first so its end listener cannot clear a
     * replacement animation.
     */
    private void cancelAnimation() {
        ValueAnimator doomed = animator;
        animator = null;
        if (doomed != null) doomed.cancel();
    }

    private float mix(float play, float pauseValue) {
        // Linear blend by progress; for example, at progress 0.5, mix(8, 6) gives 7.
        return play + (pauseValue - play) * progress;
    }

    private void updateTint() {
        // A missing tint or tint mode turns tinting off instead of leaving an old filter in place.
        tintFilter = tint == null || tintMode == null ? null
            : new PorterDuffColorFilter(tint.getColorForState(getState(), tint.getDefaultColor()), tintMode);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        if (bounds.isEmpty()) return;

        final int save = canvas.save();
        try {
            // For 100x60 bounds, size is 60; the origin moves 20 px right and each unit is scaled
            // by 2.5.
            final float size = Math.min(bounds.width(), bounds.height());
            canvas.translate(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f);
            canvas.scale(size / 24f, size / 24f);

            paint.setAlpha(alpha);
            // An explicit color filter takes priority over the tint.
            paint.setColorFilter(colorFilter != null ? colorFilter : tintFilter);
            // rewind clears the path but keeps its storage, so it is rebuilt each frame without
            // reallocating.
            path.rewind();

            // Left half of the play triangle; becomes the left pause bar as progress rises.
            path.moveTo(mix(8f, 6f), 5f);
            // 7.55 and 16.45 are where x = 12 meets the triangle's top and bottom edges, from (8,
            // 5) and (8, 19) to the tip at (19, 12); both halves therefore join into one triangle
            // at progress 0.
            path.lineTo(mix(12f, 10f), mix(7.55f, 5f));
            path.lineTo(mix(12f, 10f), mix(16.45f, 19f));
            path.lineTo(mix(8f, 6f), 19f);
            path.close();

            // Right half of the play triangle; becomes the right pause bar.
            path.moveTo(mix(12f, 14f), mix(7.55f, 5f));
            // At progress 0 these two points meet at the tip (19, 12), so this half draws as a
            // triangle; at progress 1 they spread into the bar's corners.
            path.lineTo(mix(19f, 18f), mix(12f, 5f));
            path.lineTo(mix(19f, 18f), mix(12f, 19f));
            path.lineTo(mix(12f, 14f), mix(16.45f, 19f));
            path.close();

            canvas.drawPath(path, paint);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicSize;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicSize;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return tint != null && tint.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        final float target = pause ? 1f : 0f;
        // A redraw is needed if a morph was running or progress is not already at the target.
        final boolean changed = animator != null || progress != target;
        cancelAnimation();
        progress = target;
        if (changed) invalidateSelf();
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        updateTint();
        // The result tells the framework whether the drawable should redraw.
        return isStateful();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        colorFilter = filter;
        invalidateSelf();
    }

    public void setPause(boolean paused, boolean animate) {
        final boolean hadState = initialized;
        final boolean changed = pause != paused;
        initialized = true;
        pause = paused;
        final float target = paused ? 1f : 0f;

        // Snap instead of animating on the first call, when animation is not requested, while
        // hidden, or when system animators are disabled.
        if (!hadState || !animate || !isVisible() || !ValueAnimator.areAnimatorsEnabled()) {
            jumpToCurrentState();
            return;
        }
        // A morph toward the same target is already running, so it is left alone instead of being
        // restarted.
        if (animator != null && !changed) return;
        // For example, a reversal that happens before the morph has moved: the drawable is already
        // at the target, so only the stale animation is dropped.
        if (progress == target) {
            cancelAnimation();
            return;
        }

        cancelAnimation();
        // Starting from the current progress lets a reversal mid-morph continue smoothly.
        animator = ValueAnimator.ofFloat(progress, target);
        // Duration scales with the remaining distance: going from 0.5 to 0 takes 110 ms; a
        // duration of at least 1 ms is kept.
        animator.setDuration(Math.max(1L, Math.round(Math.abs(target - progress) * DURATION_MS)));
        animator.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        animator.addUpdateListener(a -> {
            progress = (Float) a.getAnimatedValue();
            invalidateSelf();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Clears the field only if it still refers to this animator, so a replacement
                // animation is not lost.
                if (animator == a) animator = null;
            }
        });
        animator.start();
    }

    @Override
    public void setTintList(ColorStateList tintList) {
        tint = tintList;
        updateTint();
    }

    @Override
    public void setTintMode(PorterDuff.Mode mode) {
        tintMode = mode;
        updateTint();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        final boolean changed = super.setVisible(visible, restart);
        // A hidden drawable cannot show a morph, so it jumps straight to the final state.
        if (!visible) jumpToCurrentState();
        return changed;
    }
}
