/*
 * Draws one bar per amplitude across the view's width, dimming bars whose centre lies outside the
 * kept range, then draws the start and end lines and, when set, the playhead. Drawing and touch
 * handling share startFrac, endFrac and activeHandle. Each gesture is classified once at
 * ACTION_DOWN as a handle drag or a tap. Moves go through moveHandle, which keeps both fractions
 * inside 0..1 and at least MIN_GAP apart. ACTION_UP then either reports the final range or turns
 * the tap into a seek, and setWaveform resets the range to the whole track.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Waveform of the trim dialog (TrimDialog): one bar per amplitude (0..1), a start and an end
 * handle that select the range to keep, and a playhead. Dragging a handle reports the range as
 * fractions of the track; a tap away from the handles asks for a seek.
 */
public class WaveformView extends View {

    /** Range callbacks; activeHandle is 1 for the start handle and 2 for the end handle. */
    public interface OnRangeChangedListener {
        /**
         * Called on every move of a dragged handle, with values already clamped by moveHandle.
         */
        void onRangeChanged(float startFrac, float endFrac);

        /**
         * Called once when the finger lifts from a dragged handle; a cancelled gesture never
         * reaches it.
         */
        void onRangeChangeFinished(float startFrac, float endFrac, int activeHandle);
    }

    public interface OnSeekListener {
        /**
         * Receives the lift position as a fraction in 0..1, only for gestures that did not start
         * on a handle.
         */
        void onSeek(float fraction);
    }

    /**
     * Smallest allowed distance between start and end, as a fraction of the width: one percent.
     */
    private static final float MIN_GAP = 0.01f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bars outside the kept range; setSeedColor gives it the seed's RGB with a low alpha.
     */
    private final Paint outPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, used for the stroke widths and for the grab distance in onTouchEvent.
     */
    private final float density;

    private float[] waveform;
    private float startFrac = 0f;
    private float endFrac = 1f;
    /**
     * Starts negative so no playhead is drawn until a position is set.
     */
    private float playheadFrac = -1f;
    /**
     * 0 while no handle is grabbed; set at ACTION_DOWN and cleared at ACTION_UP and ACTION_CANCEL.
     */
    private int activeHandle;
    private OnRangeChangedListener rangeListener;
    private OnSeekListener seekListener;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        handlePaint.setStrokeWidth(3f * density);
        playheadPaint.setStrokeWidth(2f * density);
        playheadPaint.setColor(0xFFFFFFFF);
        setSeedColor(0xFF2196F3);
    }

    public void setSeedColor(int color) {
        // OR-ing with 0xFF000000 forces full opacity, so 0x002196F3 still draws as 0xFF2196F3.
        barPaint.setColor(0xFF000000 | color);
        // Masking keeps only the RGB, then alpha 0x55 (85 of 255) makes the out-of-range bars
        // faint.
        outPaint.setColor(0x55000000 | (color & 0xFFFFFF));
        handlePaint.setColor(0xFF000000 | color);
        invalidate();
    }

    /** Sets the bars and selects the whole track again. */
    public void setWaveform(float[] amplitudes) {
        // The caller's array is held, not copied, so later edits to it appear on the next draw.
        waveform = amplitudes;
        startFrac = 0f;
        endFrac = 1f;
        invalidate();
    }

    /** A negative fraction hides the playhead. */
    public void setPlayheadFraction(float fraction) {
        playheadFrac = fraction;
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        rangeListener = listener;
    }

    public void setOnSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is zero, and nothing is drawn.
        if (w == 0 || h == 0) return;
        float mid = h / 2f;
        if (waveform != null && waveform.length > 0) {
            // For 300 px and 100 amplitudes, step is 3 px, barW is 1.8 px, and each bar is centred
            // with 0.6 px on each side.
            float step = (float) w / waveform.length;
            float barW = Math.max(1f, step * 0.6f);
            for (int i = 0; i < waveform.length; i++) {
                float x = i * step + (step - barW) / 2f;
                // The bar's centre decides its paint: bar 0 of 100 sits at 0.005, so it is dimmed
                // once startFrac passes that.
                float frac = (i + 0.5f) / waveform.length;
                // Clamping to 0..1 keeps negative or oversized amplitudes inside the view; the bar
                // is mirrored around mid.
                float half = Math.max(0f, Math.min(1f, waveform[i])) * mid;
                Paint p = (frac >= startFrac && frac <= endFrac) ? barPaint : outPaint;
                canvas.drawRect(x, mid - half, x + barW, mid + half, p);
            }
        }
        // The handles are drawn even when no waveform is set.
        float sx = startFrac * w;
        float ex = endFrac * w;
        canvas.drawLine(sx, 0, sx, h, handlePaint);
        canvas.drawLine(ex, 0, ex, h, handlePaint);
        if (playheadFrac >= 0f) {
            float px = playheadFrac * w;
            canvas.drawLine(px, 0, px, h, playheadPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth();
        // Returning false lets the events pass on while the view is disabled or not yet measured.
        if (w == 0 || !isEnabled()) return false;
        // The fraction is clamped because a drag can leave the view's bounds.
        float frac = Math.max(0f, Math.min(1f, event.getX() / w));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A touch within 24 dp of a handle grabs the nearer one.
                float slop = 24f * density / w;
                float ds = Math.abs(frac - startFrac);
                float de = Math.abs(frac - endFrac);
                if (Math.min(ds, de) <= slop) {
                    // A tie goes to the start handle, so handles lying on top of each other are
                    // grabbed as start.
                    activeHandle = ds <= de ? 1 : 2;
                    // This keeps a scrolling parent from taking over the drag.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    activeHandle = 0;
                }
                // Even a tap is consumed, because the seek is only sent on ACTION_UP.
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // During a tap, moves change nothing and send no callback.
                if (activeHandle == 0) return true;
                moveHandle(frac);
                if (rangeListener != null) rangeListener.onRangeChanged(startFrac, endFrac);
                return true;
            case MotionEvent.ACTION_UP:
                if (activeHandle != 0) {
                    // The lift position is applied first, so the finished range matches where the
                    // finger left.
                    moveHandle(frac);
                    if (rangeListener != null) {
                        rangeListener.onRangeChangeFinished(startFrac, endFrac, activeHandle);
                    }
                } else if (seekListener != null) {
                    seekListener.onSeek(frac);
                }
                activeHandle = 0;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel drops the drag without a finished callback; the range keeps its last
                // moved values.
                activeHandle = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveHandle(float frac) {
        if (activeHandle == 1) {
            // With endFrac 0.3, a drag to 0.5 leaves startFrac at 0.29; the later max stops it
            // going below 0.
            startFrac = Math.min(frac, endFrac - MIN_GAP);
            startFrac = Math.max(0f, startFrac);
        } else if (activeHandle == 2) {
            // With startFrac 0.7, a drag to 0.2 leaves endFrac at 0.71; the later min caps it at
            // 1.
            endFrac = Math.max(frac, startFrac + MIN_GAP);
            endFrac = Math.min(1f, endFrac);
        }
        invalidate();
    }
}
