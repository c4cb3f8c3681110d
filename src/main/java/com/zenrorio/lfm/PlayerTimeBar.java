package com.zenrorio.lfm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.media3.common.C;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.TimeBar;

public final class PlayerTimeBar extends DefaultTimeBar {

    private final Paint gripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF gripBounds = new RectF();
    private final RectF paintBounds = new RectF();
    private final float density;
    private final int barHeight;

    private boolean playedGradient;
    private int playedGradientStart;
    private final Paint playedGradientPaint = new Paint();
    private int seedColor;
    private boolean scrubbing;
    private long position;
    private long scrubPosition;
    private long duration = C.TIME_UNSET;
    private boolean seekEnabled = true;

    public PlayerTimeBar(Context context) {
        this(context, null);
    }

    public PlayerTimeBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        int defaultBarHeight = Math.round(4f * density);
        int attrBarHeight = defaultBarHeight;
        if (attrs != null) {
            TypedArray a = context
                    .getTheme()
                    .obtainStyledAttributes(
                            attrs, androidx.media3.ui.R.styleable.DefaultTimeBar, 0, 0);
            try {
                attrBarHeight =
                        a.getDimensionPixelSize(androidx.media3.ui.R.styleable.DefaultTimeBar_bar_height,
                                defaultBarHeight);
            } finally {
                a.recycle();
            }
        }
        barHeight = attrBarHeight;
        playedGradientPaint.setDither(true);
        setSeedColor(
                ContextCompat.getColor(context, R.color.playerMiniBackground));
        addListener(
                new OnScrubListener() {
                    @Override
                    public void onScrubStart(TimeBar timeBar, long p) {
                        scrubbing = true;
                        scrubPosition = p;
                        invalidate();
                    }

                    @Override
                    public void onScrubMove(TimeBar timeBar, long p) {
                        scrubPosition = p;
                        invalidate();
                    }

                    @Override
                    public void onScrubStop(TimeBar timeBar, long p, boolean canceled) {
                        scrubbing = false;
                        invalidate();
                    }
                });
    }

    private void updatePlayedGradient() {
        if (!playedGradient) {
            return;
        }
        playedGradientPaint.setShader(
                new LinearGradient(
                        0f, 0f, 1f, 0f, playedGradientStart, seedColor, Shader.TileMode.CLAMP));
    }

    void setPlayedGradientStart(int color) {
        playedGradient = true;
        playedGradientStart = color;
        updatePlayedGradient();
        invalidate();
    }

    public void setSeedColor(int color) {
        seedColor = color;
        updatePlayedGradient();
        invalidate();
    }

    void setSeekEnabled(boolean enabled) {
        if (seekEnabled == enabled) {
            return;
        }
        seekEnabled = enabled;
        if (!enabled) {
            cancelSeekGesture();
        }
        invalidate();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    boolean isSeekEnabled() {
        return seekEnabled && isEnabled() && duration > 0L;
    }

    void cancelSeekGesture() {
        if (!scrubbing) {
            return;
        }
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    void drawForMorph(Canvas canvas, float width, float height) {
        if (width <= 0f || height <= 0f || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float sx = width / getWidth();
        int saveCount = canvas.save();
        try {
            canvas.scale(sx, height / getHeight());
            super.onDraw(canvas);
            drawPlayedGradient(canvas);
        } finally {
            canvas.restoreToCount(saveCount);
        }
        drawGrip(canvas, width, height, getPaddingLeft() * sx, getPaddingRight() * sx);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSeekEnabled() && super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return isSeekEnabled() && super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean performAccessibilityAction(int action, @Nullable Bundle args) {
        if (!isSeekEnabled() && (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
            return false;
        }
        return super.performAccessibilityAction(action, args);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setEnabled(isSeekEnabled());
    }

    @Override
    public void setPosition(long p) {
        position = p;
        super.setPosition(p);
    }

    @Override
    public void setDuration(long d) {
        if (d <= 0L) {
            cancelSeekGesture();
        }
        duration = d;
        super.setDuration(d);
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelSeekGesture();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPlayedGradient(canvas);
        drawGrip(canvas, getWidth(), getHeight(), getPaddingLeft(), getPaddingRight());
    }

    private void drawPlayedGradient(Canvas canvas) {
        if (!playedGradient || duration <= 0L) {
            return;
        }
        float trackLeft = getPaddingLeft();
        float trackRight = getWidth() - getPaddingRight();
        long shownPosition = scrubbing ? scrubPosition : position;
        double progress = Math.max(0.0, Math.min(1.0, shownPosition / (double) duration));
        int right = (int) ((trackRight - trackLeft) * progress);
        if (right <= 0) {
            return;
        }
        int top = (getHeight() - barHeight) / 2;
        int saveCount = canvas.save();
        try {
            // The gradient shader spans 0..1, so the unit rect is scaled to the played part of the bar.
            canvas.translate(trackLeft, top);
            canvas.scale(right, barHeight);
            canvas.drawRect(0f, 0f, 1f, 1f, playedGradientPaint);
        } finally {
            canvas.restoreToCount(saveCount);
        }
    }

    private void drawGrip(
            Canvas canvas, float width, float height, float horizontalPadding, float seekBarPadding) {
        updateGripBounds(width, height, horizontalPadding, seekBarPadding);
        if (gripBounds.isEmpty()) {
            return;
        }
        float radius = 4f * density;
        gripPaint.setStyle(Paint.Style.FILL);
        gripPaint.setColor(ColorUtils.setAlphaComponent(
                ColorUtils.blendARGB(seedColor, Color.BLACK, 0.5f), 0x45));
        paintBounds.set(gripBounds);
        paintBounds.offset(0f, 3f * density);
        canvas.drawRoundRect(paintBounds, radius, radius, gripPaint);
        gripPaint.setColor(
                ColorUtils.blendARGB(Color.WHITE, seedColor, 0.13f));
        canvas.drawRoundRect(gripBounds, radius, radius, gripPaint);
        paintBounds.set(gripBounds);
        paintBounds.bottom -= 2f * density;
        gripPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(paintBounds, radius, radius, gripPaint);
        gripPaint.setStyle(Paint.Style.STROKE);
        gripPaint.setStrokeWidth(density);
        gripPaint.setColor(seedColor);
        paintBounds.set(gripBounds);
        paintBounds.inset(density / 2f, density / 2f);
        canvas.drawRoundRect(paintBounds, radius - density / 2f, radius - density / 2f, gripPaint);
        gripPaint.setColor(
                ColorUtils.setAlphaComponent(seedColor, 0x88));
        float centerX = gripBounds.centerX();
        float centerY = gripBounds.centerY();
        canvas.drawLine(
                centerX - 2.5f * density,
                centerY - 3f * density,
                centerX - 2.5f * density,
                centerY + 3f * density,
                gripPaint);
        canvas.drawLine(
                centerX + 2.5f * density,
                centerY - 3f * density,
                centerX + 2.5f * density,
                centerY + 3f * density,
                gripPaint);
    }

    private void updateGripBounds(
            float width, float height, float horizontalPadding, float seekBarPadding) {
        float availableTrackWidth = width - seekBarPadding;
        float handleWidth = 20f * density;
        float handleHeight = 14f * density;
        float usableWidth = Math.min(handleWidth, Math.max(0f, availableTrackWidth - horizontalPadding)) / 2f;
        handleHeight = Math.min(handleHeight, height) / 2f;
        float progressOffset = (float) (int) ((availableTrackWidth - horizontalPadding)
                * (duration > 0L ? Math.max(0.0, Math.min(1.0, (double) (
                        scrubbing ? scrubPosition : position) / duration)) : 0.0));
        float progressEnd =
                Math.max(horizontalPadding + usableWidth,
                        Math.min(availableTrackWidth - usableWidth,
                                horizontalPadding + progressOffset));
        float centerY = height / 2f;
        gripBounds.set(progressEnd - usableWidth, centerY - handleHeight, progressEnd + usableWidth, centerY + handleHeight);
    }
}
