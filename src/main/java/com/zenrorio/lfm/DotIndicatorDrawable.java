package com.zenrorio.lfm;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Small filled dot drawn centred near the bottom edge of a view, installed
 * as the view's foreground. When {@link #active} is {@code false} the
 * {@link #draw} call no-ops, so toggling keeps the same foreground instance.
 */
final class DotIndicatorDrawable extends Drawable {

    /**
     * At density 3 the dot has a 6 px radius, and its centre sits 18 px above the bottom edge.
     */
    private static final float RADIUS_DP        = 2f;
    private static final float BOTTOM_OFFSET_DP = 6f;

    private final Paint paint;
    private final float density;
    /**
     * This starts false, so a newly attached indicator draws nothing until it is activated.
     */
    private boolean     active;

    private DotIndicatorDrawable(float density) {
        this.paint   = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.density = density;
    }

    /**
     * Returns the view's already-installed indicator if present, otherwise
     * creates a new one and sets it as the view's foreground; pushes the
     * supplied color onto the indicator. Returns {@code null} when
     * {@code view} is null.
     */
    @Nullable
    static DotIndicatorDrawable attach(@Nullable View view,
                                       int color) {
        if (view == null) return null;
        DotIndicatorDrawable indicator;
        // Reusing an installed indicator keeps repeated calls from stacking new drawables. Any
        // other foreground is replaced.
        if (view.getForeground() instanceof DotIndicatorDrawable) {
            indicator = (DotIndicatorDrawable) view.getForeground();
        } else {
            indicator = new DotIndicatorDrawable(
                    view.getResources().getDisplayMetrics().density);
        }
        indicator.setColor(color);
        if (view.getForeground() != indicator) {
            view.setForeground(indicator);
        }
        return indicator;
    }

    /**
     * Convenience setter — works whether or not the view's foreground is
     * currently the indicator (no-op otherwise).
     */
    static void setActive(@Nullable View view, boolean active) {
        // This does nothing unless attach has already installed the indicator on this view.
        if (view == null) return;
        if (view.getForeground() instanceof DotIndicatorDrawable) {
            ((DotIndicatorDrawable) view.getForeground()).setActive(active);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (!active) return;
        Rect bounds = getBounds();
        float radiusPx       = RADIUS_DP * density;
        float bottomOffsetPx = BOTTOM_OFFSET_DP * density;
        float cx = bounds.exactCenterX();
        float cy = (float) bounds.bottom - bottomOffsetPx;
        canvas.drawCircle(cx, cy, radiusPx, paint);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        // TRANSLUCENT because the dot covers only a small part of its bounds.
        return PixelFormat.TRANSLUCENT;
    }

    void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        invalidateSelf();
    }

    /**
     * Paint.setColor includes alpha, so a new color overrides any earlier setAlpha. An unchanged
     * color skips the invalidate.
     */
    void setColor(int color) {
        if (paint.getColor() == color) return;
        paint.setColor(color);
        invalidateSelf();
    }
}
