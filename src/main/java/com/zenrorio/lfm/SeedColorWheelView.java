/*
 * Draws a circular hue and saturation picker and turns touches into a seed color. onSizeChanged
 * builds a hue sweep and a white-to-clear radial overlay for the current size and re-places the
 * marker. Touches map angle to hue and distance to saturation at brightness 0.9, are kept outside
 * a gray inner disc, move the marker, tick haptically every 12 degrees of hue while dragging, and
 * are reported to the listener. setColor places the marker from a given color without calling the
 * listener.
 */
package com.zenrorio.lfm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressLint("RestrictedApi")
public final class SeedColorWheelView extends View {
	/**
	 * Saturation floor as a percent of the radius: touches inside the inner 36% are pushed out to
	 * that ring, and onDraw covers the same area with a gray disc.
	 */
	private static final double FLOOR_CHROMA = 36.0;
	private static final double HUE_TICK_DEGREES = 12.0;
	private static final double MAX_CHROMA = 100.0;

	public interface OnSeedChangedListener {
		void onSeedChanged(int color, boolean fromUser);
	}

	private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint floorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float markerX = -1f;
	private float markerY = -1f;
	private int currentColor = 0xFF2196F3;
	@Nullable
	private OnSeedChangedListener listener;
	/**
	 * Hue at the last haptic tick; -1 means the current gesture has no baseline yet.
	 */
	private double lastVibratedHue = -1.0;

	public SeedColorWheelView(@NonNull Context context) {
		this(context, null);
	}

	public SeedColorWheelView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		wheelPaint.setStyle(Paint.Style.FILL);
		saturationPaint.setStyle(Paint.Style.FILL);
		floorPaint.setStyle(Paint.Style.FILL);
		floorPaint.setColor(0xFFB0B0B0);
		markerFill.setStyle(Paint.Style.FILL);
		markerStroke.setStyle(Paint.Style.STROKE);
		markerStroke.setColor(0xFFFFFFFF);
		markerStroke.setStrokeWidth(dpToPixels(3f));
	}

	private float dpToPixels(float dp) {
		return dp * getResources().getDisplayMetrics().density;
	}

	private void handleTouch(float touchX, float touchY, boolean notify) {
		double maxRadius = Math.min(getWidth(), getHeight()) / 2.0;
		if (maxRadius <= 0) {
			return;
		}

		// Touch positions are measured from the centre of the view, where the wheel is drawn.
		double dx = touchX - getWidth() / 2.0;
		double dy = touchY - getHeight() / 2.0;
		double distance = Math.sqrt(dx * dx + dy * dy);
		// Points beyond the rim are pulled back onto it along the same direction, so dragging
		// outside still changes the hue.
		if (distance > maxRadius && distance > 0) {
			dx = dx / distance * maxRadius;
			dy = dy / distance * maxRadius;
			distance = maxRadius;
		}

		double chroma = (distance / maxRadius) * MAX_CHROMA;
		if (chroma < FLOOR_CHROMA) {
			// At the exact centre there is no direction, so angle 0 (to the right) is used. A
			// touch at 0.2 of the radius to the right becomes a point at 0.36 radius: hue 0,
			// saturation 0.36.
			double angle = distance > 0 ? Math.atan2(dy, dx) : 0.0;
			distance = (FLOOR_CHROMA / MAX_CHROMA) * maxRadius;
			dx = Math.cos(angle) * distance;
			dy = Math.sin(angle) * distance;
			chroma = FLOOR_CHROMA;
		}

		// Screen y grows downward, so hue increases clockwise from the right, the same direction
		// the SweepGradient runs.
		double h = Math.toDegrees(Math.atan2(dy, dx));
		if (h < 0) {
			h += 360;
		}

		try {
			currentColor = Color.HSVToColor(new float[] {(float) h, (float) Math.min(chroma / MAX_CHROMA, 1.0), 0.9f});
			markerX = (float) (getWidth() / 2.0 + dx);
			markerY = (float) (getHeight() / 2.0 + dy);
			invalidate();

			if (notify) {
				if (lastVibratedHue < 0) {
					lastVibratedHue = h;
				} else {
					double diff = h - lastVibratedHue;
					// Wrapping into -180..180 makes crossing 0° a small step: from 355° to 5° the
					// raw -350 becomes 10, below the 12° tick.
					if (diff > 180.0) diff -= 360.0; else if (diff < -180.0) diff += 360.0;
					if (Math.abs(diff) >= HUE_TICK_DEGREES) {
						Haptics.tick(getContext());
						lastVibratedHue = h;
					}
				}
			}

			if (listener != null) {
				// The notify flag is passed as fromUser, so the final UP or CANCEL position is
				// reported with false.
				listener.onSeedChanged(currentColor, notify);
			}
		} catch (Exception e) {
			try {
				Diagnostics.w("RepublikMandarinSurakartaNiddesaTigers touch failed: " + e.getMessage());
			} catch (Exception ignored) {
				Diagnostics.w("RepublikMandarinSurakartaNiddesaTigers touch failed");
			}
			Logger.printStackTrace(e);
		}
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		float cx = width / 2f;
		float cy = height / 2f;
		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(cx, cy, radius, wheelPaint);
		// The overlay fades from white at the centre to transparent at the rim, so hues wash
		// toward white inward; the gray disc then hides the range below the floor.
		canvas.drawCircle(cx, cy, radius, saturationPaint);
		canvas.drawCircle(cx, cy, (float) (radius * (FLOOR_CHROMA / MAX_CHROMA)), floorPaint);

		// The marker stays hidden while its coordinates still hold the initial -1.
		if (markerX >= 0 && markerY >= 0) {
			markerFill.setColor(currentColor);
			float markerRadius = dpToPixels(10f);
			canvas.drawCircle(markerX, markerY, markerRadius, markerFill);
			canvas.drawCircle(markerX, markerY, markerRadius, markerStroke);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		float cx = w / 2f;
		float cy = h / 2f;

		// Thirteen stops at 30° steps; the last is 360 % 360 = 0, red again, so the sweep closes
		// without a seam.
		int[] hues = new int[13];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] {i * 30f % 360, 1f, 1f});
		}
		wheelPaint.setShader(new SweepGradient(cx, cy, hues, null));

		float radius = Math.min(w, h) / 2f;
		saturationPaint.setShader(new RadialGradient(
			cx,
			cy,
			radius,
			0xFFFFFFFF,
			0x00FFFFFF,
			Shader.TileMode.CLAMP
		));

		// Re-places the marker for the new size, because its position depends on the view's
		// dimensions.
		setColor(currentColor);
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Clearing the baseline lets the first point of each gesture set it without
				// ticking.
				lastVibratedHue = -1.0;
				Haptics.light(getContext());
				handleTouch(event.getX(), event.getY(), true);
				return true;
			case MotionEvent.ACTION_MOVE:
				handleTouch(event.getX(), event.getY(), true);
				return true;
			case MotionEvent.ACTION_UP:
				handleTouch(event.getX(), event.getY(), false);
				return true;
			case MotionEvent.ACTION_CANCEL:
				handleTouch(event.getX(), event.getY(), false);
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	public void setColor(int color) {
		this.currentColor = color;
		try {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			double radius = Math.min(getWidth(), getHeight()) / 2.0;
			// No saturation floor is applied here, so a low-saturation color places the marker
			// inside the gray disc.
			double markerRadius = Math.min(hsv[1], 1f) * radius;
			double angle = Math.toRadians(hsv[0]);
			markerX = (float) (getWidth() / 2.0 + Math.cos(angle) * markerRadius);
			markerY = (float) (getHeight() / 2.0 + Math.sin(angle) * markerRadius);
			invalidate();
		} catch (Exception e) {
			try {
				Diagnostics.w("RepublikMandarinSurakartaNiddesaTigers.setColor failed: " + e.getMessage());
			} catch (Exception ignored) {
				Diagnostics.w("RepublikMandarinSurakartaNiddesaTigers.setColor failed");
			}
			Logger.printStackTrace(e);
		}
	}

	public void setOnSeedChangedListener(@Nullable OnSeedChangedListener listener) {
		this.listener = listener;
	}
}
