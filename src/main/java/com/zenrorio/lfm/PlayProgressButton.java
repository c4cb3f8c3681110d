/*
 * Draws a round play/pause button built in three layers: an outline or filled circle, then a
 * determinate progress arc or a spinning "preparing" arc, then a PlayPauseDrawable centered on
 * top. Colors come from ThemeEngine at init and from setProgressColor later. setFilledStyle
 * decides whether that color goes to the ring or to the icon and arc. The attach, detach and
 * visibility callbacks keep the icon's visibility in step with whether the view can be seen. The
 * preparing animator is stopped on detach and restarted on reattach.
 */
package com.zenrorio.lfm;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public class PlayProgressButton extends View {

  private PlayPauseDrawable playPauseIcon;
  private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF arcRect = new RectF();
  private float progress = 0f;
  private float strokeWidth;

  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean filledStyle;


  private boolean preparing = false;
  private ValueAnimator preparingAnim;
  private static final float PREPARING_SWEEP_DEGREES = 100.8f;
  private static final long PREPARING_PERIOD_MS = 1350L;
  
  /**
   * Color last passed to setProgressColor; filled style reuses it for the icon and the arc.
   */
  private int lastAppliedColor = 0;

  public PlayProgressButton(Context context) {
    super(context);
    init();
  }

  public PlayProgressButton(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PlayProgressButton(Context context, @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // The stroke is 2.5 dp in pixels, for example 7.5 px at density 3.
    strokeWidth = getResources().getDisplayMetrics().density * 2.5f;

    trackPaint.setStyle(Paint.Style.STROKE);
    trackPaint.setStrokeWidth(strokeWidth);
    trackPaint.setColor(ContextCompat.getColor(getContext(), R.color.playerProgressTrack));

    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(strokeWidth);
    progressPaint.setStrokeCap(Paint.Cap.ROUND);
    progressPaint.setColor(0xFFFFFFFF);

    playPauseIcon = new PlayPauseDrawable(getContext());
    // The callback lets the drawable's own invalidations redraw this view; verifyDrawable must
    // accept the drawable for that to work.
    playPauseIcon.setCallback(this);
    playPauseIcon.setTint(ContextCompat.getColor(getContext(), R.color.playerTextPrimary));

    // Replaces the track color set above with the theme's primary color, falling back to
    // myAccentColor.
    applySeedToTrack();
  }

  private void applySeedToTrack() {
    setProgressColor(ThemeEngine.colorOrFallback(
      ColorSlot.PRIMARY,
      ContextCompat.getColor(getContext(), R.color.myAccentColor)
    ));
  }

  private void startPreparingAnim() {
    stopPreparingAnim();
    preparingAnim = ValueAnimator.ofFloat(0f, 1f);
    preparingAnim.setDuration(PREPARING_PERIOD_MS);
    preparingAnim.setRepeatCount(ValueAnimator.INFINITE);
    preparingAnim.setInterpolator(new LinearInterpolator());
    // The animated value itself is unused: the animator only forces redraws, and onDraw derives
    // the arc angle from the clock.
    preparingAnim.addUpdateListener(a -> invalidate());
    preparingAnim.start();
  }

  private void stopPreparingAnim() {
    if (preparingAnim != null) {
      preparingAnim.cancel();
      preparingAnim = null;
    }
  }

  private void syncPlayPauseVisibility() {
    if (playPauseIcon == null) return;
    // The icon counts as visible only while attached, shown and in a visible window.
    boolean renderVisible =
        isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
    playPauseIcon.setVisible(renderVisible, false);
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    // Forwards the jump so the icon snaps to its current play/pause state instead of animating.
    if (playPauseIcon != null) playPauseIcon.jumpToCurrentState();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Restarts the animator that detach cancelled if preparing is still on.
    if (preparing) startPreparingAnim();
    syncPlayPauseVisibility();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Hide the icon before the view is detached.
    playPauseIcon.setVisible(false, false);
    super.onDetachedFromWindow();
    stopPreparingAnim();
  }

  @Override
  protected void onVisibilityChanged(@NonNull View changed, int visibility) {
    super.onVisibilityChanged(changed, visibility);
    syncPlayPauseVisibility();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    syncPlayPauseVisibility();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float cx = getWidth() / 2f;
    float cy = getHeight() / 2f;
    // Insets by a full stroke width so the stroked ring stays inside the view: a 48 px square with
    // a 7.5 px stroke gives radius 24 − 7.5 = 16.5.
    float radius = Math.min(cx, cy) - strokeWidth;

    if (filledStyle) {
      canvas.drawCircle(cx, cy, radius, fillPaint);
    } else {
      canvas.drawCircle(cx, cy, radius, trackPaint);
    }
    arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

    if (preparing) {

      // The angle comes from uptime modulo the period, so the arc turns once every 1350 ms: uptime
      // 2025 gives phase 0.5 and a start angle of 90°, measured clockwise from three o'clock.
      float phase = (SystemClock.uptimeMillis() % PREPARING_PERIOD_MS) / (float) PREPARING_PERIOD_MS;
      float start = -90f + phase * 360f;
      canvas.drawArc(arcRect, start, PREPARING_SWEEP_DEGREES, false, progressPaint);
    } else if (!filledStyle) {
      float sweep = 360f * progress;
      // Starts at −90°, the top, and sweeps clockwise, so progress 0.25 draws a quarter ring
      // ending at three o'clock.
      canvas.drawArc(arcRect, -90f, sweep, false, progressPaint);
    }


    // The icon is a square 1.2 times the radius, centered: with radius 16.5 it is 20 px wide,
    // spanning 14 to 34 in a 48 px view.
    int drawSize = Math.round(radius * 1.2f);
    int left = Math.round(cx - drawSize / 2f);
    int top = Math.round(cy - drawSize / 2f);
    int right = Math.round(cx + drawSize / 2f);
    int bottom = Math.round(cy + drawSize / 2f);
    playPauseIcon.setBounds(left, top, right, bottom);
    playPauseIcon.draw(canvas);
  }

  public void setFilledStyle(boolean filled) {
    this.filledStyle = filled;
    // In filled style the disc is white and the icon and arc take the last applied color;
    // otherwise the icon and arc are white over a ring in that color.
    fillPaint.setColor(0xFFFFFFFF);
    playPauseIcon.setTint(filled ? lastAppliedColor : 0xFFFFFFFF);
    progressPaint.setColor(filled ? lastAppliedColor : 0xFFFFFFFF);
    invalidate();
  }

  public void setPlaying(boolean playing) {
    // Animates only when attached, shown and laid out.
    syncPlayPauseVisibility();
    playPauseIcon.setPause(playing, isAttachedToWindow() && isShown() && isLaidOut());
  }

  /**
   * When true, shows an indeterminate "preparing" indicator around the ring instead of the
   * determinate progress arc. Reverting to progress resumes showing {@link #setProgress}.
   */
  public void setPreparing(boolean preparing) {
    // A repeated call with the same value returns early, so a running animator is not restarted.
    if (this.preparing == preparing) return;
    this.preparing = preparing;
    if (preparing) {
      startPreparingAnim();
    } else {
      stopPreparingAnim();
    }
    invalidate();
  }

  public void setProgress(float fraction) {
    // Clamps to 0..1, so 1.5 draws a full ring and −0.2 draws none.
    progress = Math.max(0f, Math.min(1f, fraction));
    invalidate();
  }

  public void setProgressColor(int color) {
    // An unchanged color returns without touching the paints or redrawing.
    if (color == lastAppliedColor) return;
    lastAppliedColor = color;
    trackPaint.setColor(color);
    // The icon and arc take the color only in filled style; in outline style they stay white.
    if (filledStyle) {
      playPauseIcon.setTint(color);
      progressPaint.setColor(color);
    }
    invalidate();
  }

  @Override
  protected boolean verifyDrawable(@NonNull Drawable who) {
    return who == playPauseIcon || super.verifyDrawable(who);
  }
}
