/*
 * Draws a row of five stars whose fill stops at the current rating, rounded up to the nearest half
 * star. setRating, setColor and onSizeChanged all call rebuildPath. It builds one Path of five
 * star outlines from the view's current width and height, and it sets the right edge of filledRect
 * at the rating. onDraw strokes that path, clips to it and then fills filledRect. onMeasure asks
 * for just enough room for five equal square stars with space pixels between them, and when there
 * is no rating or too little room, path stays null and nothing is drawn.
 */
package com.cleversolutions.ads.nativead;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class CASStarRatingView extends View {
    public int color;
    /**
     * Null means no rating: onMeasure then requests zero size and rebuildPath leaves path null.
     */
    public Double rating;
    /**
     * Gap in pixels between adjacent stars, 2dp by default; setSpace does not rebuild the path, so
     * a new gap appears only after the next rebuildPath call.
     */
    public int space;
    public Path path;
    public final Paint strokePaint;
    public final Paint fillPaint;
    /**
     * Only right and bottom are assigned, in rebuildPath; left and top keep the RectF default of
     * 0, so the fill starts at the view's left edge and the star clip keeps it inside the stars.
     */
    public RectF filledRect;

    public CASStarRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.strokePaint = new Paint(1);
        this.fillPaint = new Paint(1);
        this.filledRect = new RectF();
        DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
        // Converts 2dp to whole pixels with rounding: at density 2.75, 2*2.75+0.5 = 6.0, so 6 px.
        this.space = (int) ((float) 2 * metrics.density + 0.5F);
        this.initPaints();
    }

    public CASStarRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.strokePaint = new Paint(1);
        this.fillPaint = new Paint(1);
        this.filledRect = new RectF();
        DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
        this.space = (int) ((float) 2 * metrics.density + 0.5F);
        this.initPaints();
    }

    public final Double getRating() {
        return this.rating;
    }

    public final void setRating(Double value) {
        if (value != null) {
            // Rounds up to the next half star: 3.3 gives ceil(6.6)/2 = 3.5, while 3.0 and 3.5 are
            // kept as they are.
            value = Math.ceil((double) 2 * value) / (double) 2;
        }
        this.rating = value;
        // The path and fill are rebuilt here for the current size; a layout whose size changes
        // rebuilds them again from onSizeChanged.
        this.rebuildPath();
        this.requestLayout();
        this.invalidate();
    }

    public final int getSpace() {
        return this.space;
    }

    public final void setSpace(int value) {
        this.space = value;
    }

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int value) {
        this.color = value;
        this.strokePaint.setColor(value);
        this.fillPaint.setColor(value);
        // Can run from initPaints before the view has a size; with width 0 computeStarSize returns
        // 0, so path stays null.
        this.rebuildPath();
    }

    public final float distance(PointF p1, PointF p2) {
        return (float) Math.sqrt(Math.pow((double) (p1.x - p2.x), (double) 2.0F) + Math.pow((double) (p1.y - p2.y), (double) 2.0F));
    }

    public final int computeStarSize(int width, int height) {
        // Each star is square: the width left after padding and four gaps is split five ways, then
        // capped by the inner height. Example: width 200, no padding, space 6 and height 30 give
        // min((200-24)/5, 30) = min(35, 30) = 30.
        int value = Math.min((width - this.getPaddingLeft() - this.getPaddingRight() - 4 * this.space) / 5, height - this.getPaddingTop() - this.getPaddingBottom());
        Context context = this.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Sizes under 5dp count as no room and return 0, which makes rebuildPath skip drawing and
        // onMeasure request zero size.
        return value < (int) (5.0F * metrics.density + 0.5F) ? 0 : value;
    }

    /**
     * Returns five points on a circle of the given radius, starting at angle inc and stepping by
     * 0.4π (72°); canvas y grows downward, so an angle of 3π/2 points straight up.
     */
    public final List<PointF> starPoints(PointF center, float radius, float inc) {
        List<PointF> points = new ArrayList<>(5);
        float angle = inc;

        for (int i = 0; i < 5; ++i) {
            float x = center.x + radius * (float) Math.cos((double) angle);
            float y = center.y + radius * (float) Math.sin((double) angle);
            points.add(new PointF(x, y));
            angle += (float) Math.PI * 0.4F;
        }

        return points;
    }

    public final void initPaints() {
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(1.0F);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.setColor(Color.parseColor("#4285F4"));
        // In the layout editor a sample rating of 3.3 is set, which setRating shows as 3.5, so the
        // preview has stars.
        if (this.isInEditMode()) {
            this.setRating(3.3);
        }

    }

    public final void rebuildPath() {
        // Cleared first so that any early exit, with no rating or no room, leaves nothing to draw.
        this.path = null;
        Double value = this.rating;
        if (value != null) {
            float rating = (float) value.doubleValue();
            int size = this.computeStarSize(this.getWidth(), this.getHeight());
            if (size > 0) {
                Path path = new Path();
                // Offset that centres the row of stars vertically within the padded area.
                float top = (float) (this.getHeight() - this.getPaddingTop() - this.getPaddingBottom() - size) * 0.5F;
                int left = this.getPaddingLeft();

                for (int i = 0; i < 5; ++i) {
                    RectF bounds = new RectF((float) left, (float) this.getPaddingTop() + top, (float) (left + size), (float) (this.getPaddingTop() + size) + top);
                    PointF center = new PointF(bounds.centerX(), bounds.centerY());
                    // Outer vertices start at the top; inner vertices lie halfway between them.
                    List<PointF> outer = this.starPoints(center, bounds.width() * (float) 0.5, 4.712389F);
                    PointF first = (PointF) outer.get(0);
                    PointF next = (PointF) outer.get(1);
                    // Midpoint of the first outer edge, which lies in the same direction from the
                    // center as the first inner vertex.
                    PointF median = new PointF(first.x + (next.x - first.x) * (float) 0.5, first.y + (next.y - first.y) * (float) 0.5);
                    float halfEdge = this.distance(first, median);
                    float tangent = (float) Math.tan((double) 0.9424778F);
                    // The inner radius is the midpoint's distance from the center minus halfEdge /
                    // tan(0.3π, i.e. 54°), which moves each inner vertex inward from the outer
                    // edge.
                    List<PointF> inner = this.starPoints(center, this.distance(center, median) - halfEdge / tangent, 5.340708F);
                    Path tmp = new Path();
                    tmp.moveTo(first.x, first.y);

                    // Alternates outer and inner vertices to trace the ten-corner outline of one
                    // star.
                    for (int j = 0; j < 5; ++j) {
                        PointF outerPoint = outer.get(j);
                        PointF innerPoint = inner.get(j);
                        tmp.lineTo(outerPoint.x, outerPoint.y);
                        tmp.lineTo(innerPoint.x, innerPoint.y);
                    }

                    tmp.close();
                    path.addPath(tmp);
                    left += size + this.space;
                }

                this.path = path;
                RectF rect = this.filledRect;
                // Puts the fill edge after rating stars plus the gaps up to the last, partly
                // filled star. Example: size 30, space 6 and no padding give 105 + ceil(2.5)*6 =
                // 123 for rating 3.5, the middle of the fourth star (108 to 138). Rating 3.0 gives
                // 90 + 12 = 102, the end of the third star.
                rect.right = rating * (float) size + ((float) Math.ceil(rating - 1.0F) * (float) this.space + (float) this.getPaddingLeft());
                this.filledRect.bottom = (float) this.getHeight();
            }
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        Path tmp = this.path;
        if (tmp != null) {
            // The outline is stroked before clipping so every star keeps its border; the clip then
            // limits the fill rectangle to the star shapes.
            canvas.drawPath(tmp, this.strokePaint);
            canvas.clipPath(tmp);
            canvas.drawRect(this.filledRect, this.fillPaint);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size = this.computeStarSize(width, height);
        int measuredWidth;
        int measuredHeight;
        // Requests the padded row of five stars and four gaps; resolveSizeAndState still lets an
        // exact or at-most spec limit it.
        if (size != 0 && this.rating != null) {
            measuredWidth = this.getPaddingLeft() + 5 * size + this.getPaddingRight() + 4 * this.space;
            measuredHeight = this.getPaddingTop() + size + this.getPaddingBottom();
            this.setMeasuredDimension(View.resolveSizeAndState(measuredWidth, widthMeasureSpec, 0), View.resolveSizeAndState(measuredHeight, heightMeasureSpec, 0));
        } else {
            // Without a rating or room for stars the desired size is 0, which resolves to 0 unless
            // the parent fixes the size.
            measuredWidth = View.resolveSizeAndState(0, widthMeasureSpec, 0);
            measuredHeight = View.resolveSizeAndState(0, heightMeasureSpec, 0);
            this.setMeasuredDimension(measuredWidth, measuredHeight);
        }

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is built from getWidth and getHeight, so it must be rebuilt whenever the size
        // changes.
        this.rebuildPath();
    }
}
