/*
 * Lets a downward drag that starts on the bound header view dismiss the content. A
 * DialogMorphTransition drives the visuals when it accepts the drag; otherwise the first child is
 * translated directly and animated to rest. onInterceptTouchEvent decides on the down whether the
 * gesture is eligible and starts the drag once shouldStartDrag passes, then onTouchEvent feeds
 * updateDrag and, on release, endDrag, which applies shouldCloseDrag to the tracked velocity. bind
 * must run before any gesture can be eligible, and the close action runs at most once through
 * deliverClose; release or detaching ends any gesture and drops the bound references.
 */
package com.zenrorio.lfm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class DragDismissLayout extends FrameLayout {
    private final int touchSlop;
    private final float density;
    private final Rect hit = new Rect();
    private final int[] windowLocation = new int[2];
    private VelocityTracker velocity;
    private View header;
    private DialogMorphTransition morph;
    private Runnable closeAction;
    private ValueAnimator fallbackAnimator;
    private float downX;
    private float downY;
    private float distance;
    /**
     * Pixel distance that maps to full morph progress, set when a drag starts.
     */
    private float range;
    private int pointerId;
    private boolean eligible;
    private boolean dragging;
    /**
     * True when the morph accepted the drag, so progress goes to it instead of to the child's
     * translation.
     */
    private boolean usingMorph;
    private boolean closing;
    private boolean closeDelivered;
    /**
     * Set after a drag is aborted by a second pointer, so the remaining events of that gesture are
     * swallowed until up or cancel.
     */
    private boolean consumeRemainder;
    private boolean released;
    private String diagnosticScreen = "Lyrics";
    private long lastEventTime = -1L;
    private int lastAction = -1;
    /**
     * Offset the fallback drag adds distance to, so a drag started during a settle animation
     * continues from where the content already sits.
     */
    private float fallbackStartTranslation;

    DragDismissLayout(@NonNull Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * The finger must move down past the slop and its vertical travel must exceed 1.2 times the
     * horizontal; with slop 8 and dx 15, dy 20 passes (above 18), while dx 17 needs dy above 20.4.
     */
    static boolean shouldStartDrag(float dx, float dy, float touchSlop) {
        return dy > touchSlop && dy > Math.abs(dx) * 1.2f;
    }

    /**
     * Velocity is in pixels per second and the limits scale to 1000 dp/s; an upward fling faster
     * than that always keeps the content, otherwise 28 percent of range closes (224 px for range
     * 800) or a fast downward fling after more than twice the slop does.
     */
    static boolean shouldCloseDrag(float distance, float velocityY, float range, float touchSlop, float density) {
        if (velocityY < -1000f * density) return false;
        return distance >= range * 0.28f
                || (distance > touchSlop * 2f && velocityY > 1000f * density);
    }

    void bind(@NonNull View header, @Nullable DialogMorphTransition morph, @NonNull Runnable closeAction) {
        this.header = header;
        this.morph = morph;
        this.closeAction = closeAction;
    }

    void setDiagnosticScreen(@NonNull String diagnosticScreen) { this.diagnosticScreen = diagnosticScreen; }

    /**
     * Idempotent; finish runs while the morph and close action are still held, so the morph can be
     * finished and a pending close delivered before the references are cleared.
     */
    void release() {
        if (released) return;
        released = true;
        finish();
        header = null;
        morph = null;
        closeAction = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout reports an old size of zero and is skipped; any later resize ends the
        // gesture because a translation tied to the old height would be wrong.
        if (oldw != 0 && oldh != 0 && (w != oldw || h != oldh)) finish();
    }

    @Override protected void onDetachedFromWindow() { release(); super.onDetachedFromWindow(); }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once a close is under way every event is intercepted so children get nothing more; after
        // release nothing is intercepted.
        if (released || closing) return closing;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            resetGesture();
            downX = event.getX();
            downY = event.getY();
            pointerId = event.getPointerId(0);
            // The header's visible rectangle is in window space, so the touch point is shifted by
            // this view's window offset before the hit test.
            getLocationInWindow(windowLocation);
            eligible = header != null && header.isShown()
                    && header.getGlobalVisibleRect(hit)
                    && hit.contains(Math.round(windowLocation[0] + event.getX()),
                    Math.round(windowLocation[1] + event.getY()));
            if (eligible) {
                // Velocity is tracked only for eligible gestures and is recycled whenever
                // eligibility is lost.
                velocity = VelocityTracker.obtain();
                record(event);
            }
            return false;
        }
        if (consumeRemainder) return true;
        // A second finger makes the rest of the gesture ineligible.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            eligible = false;
            recycleVelocity();
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE && eligible) {
            record(event);
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            if (shouldStartDrag(dx, dy, touchSlop)) {
                // If the morph is already being dragged from elsewhere, this gesture gives up.
                if (morph != null && morph.isDragging()) { eligible = false; recycleVelocity(); return false; }
                // The child's offset is read before stopFallback clears the settle animation, so
                // an interrupted settle is continued rather than snapped back to zero.
                float start = getChildCount() > 0 ? getChildAt(0).getTranslationY() : 0f; stopFallback(); if (morph != null) resetSurface();
                usingMorph = morph != null && morph.beginDrag(this);
                fallbackStartTranslation = usingMorph ? 0f : Math.max(0f, start);
                // With motion disabled the fallback leaves the content in place and only the
                // release decides whether to close.
                if (!usingMorph) {
                    if (DialogMorphTransition.motionEnabled()) {
                        setSurfaceTranslation(fallbackStartTranslation);
                    } else resetSurface();
                }
                dragging = true;
                // At least 120 dp or 80 percent of the height; height 1000 px at density 2.75
                // gives max(330, 800) = 800.
                range = Math.max(120f * density, getHeight() * 0.80f);
                requestDisallowInterceptTouchEvent(true);
                Diagnostics.tap(diagnosticScreen, "header drag");
                // Applies the current finger position at once, so the surface moves on the same
                // event that started the drag.
                updateDrag(event.getY());
                return true;
            }
            // Sideways movement or an upward pull past the slop rules this gesture out.
            if (Math.abs(dx) > touchSlop || dy < -touchSlop) { eligible = false; recycleVelocity(); }
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) resetGesture();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During a close all events are swallowed.
        if (closing) return true;
        int action = event.getActionMasked();
        if (consumeRemainder) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) resetGesture();
            return true;
        }
        if (!dragging) {
            // When no child took the down, later events come straight here, so the drag start
            // check runs from here as well.
            if (eligible && action != MotionEvent.ACTION_DOWN) onInterceptTouchEvent(event);
            // Claiming an eligible down when no child took it is what brings the following moves
            // here.
            if (!dragging) return super.onTouchEvent(event) || (eligible && action == MotionEvent.ACTION_DOWN);
            return true;
        }
        record(event);
        if (action == MotionEvent.ACTION_MOVE) {
            updateDrag(event.getY());
        } else if (action == MotionEvent.ACTION_UP) {
            updateDrag(event.getY());
            float velocityY = 0f;
            if (velocity != null) {
                velocity.computeCurrentVelocity(1000);
                // Uses the pointer recorded on the down, at the per-second rate set just above.
                velocityY = velocity.getYVelocity(pointerId);
            }
            endDrag(shouldCloseDrag(distance, velocityY, range, touchSlop, density));
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            endDrag(false);
            // After a pointer change the rest of the gesture is swallowed; a cancel already ends
            // the stream, so nothing remains to consume.
            consumeRemainder = action != MotionEvent.ACTION_CANCEL;
        }
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    void finish() {
        // An active drag or an already-swallowing gesture keeps consumeRemainder set after the
        // reset, so the leftover events of that gesture stay consumed.
        boolean closeRequested = dragging || consumeRemainder;
        resetGesture();
        consumeRemainder = closeRequested;
        stopFallback();
        resetSurface();
        if (morph != null && (usingMorph || morph.isDragging())) morph.finish();
        // If a close was requested but its settle animation was stopped here, the close is
        // delivered now instead of being lost.
        if (closing) deliverClose();
    }

    private void endDrag(boolean close) {
        dragging = false; eligible = false; fallbackStartTranslation = 0f; recycleVelocity();
        requestDisallowInterceptTouchEvent(false);
        Diagnostics.tap(diagnosticScreen, close ? "header drag close" : "header drag cancel");
        if (close) {
            closing = true;
            // The morph path closes at once; the fallback first slides the content to the full
            // height and closes when that ends, and a cancel slides back to zero or hands back to
            // the morph.
            if (usingMorph) deliverClose();
            else settleFallback(getHeight(), this::deliverClose);
        } else if (usingMorph) morph.cancelDrag(this);
        else settleFallback(0f, null);
    }

    private void updateDrag(float currentY) {
        // The slop is subtracted so movement starts from zero: down at 100, slop 24 and finger at
        // 300 give 176, which is 0.22 progress with range 800.
        distance = Math.max(0f, currentY - downY - touchSlop);
        if (usingMorph) morph.dragTo(this, Math.min(1f, distance / range));
        else if (DialogMorphTransition.motionEnabled()) {
            setSurfaceTranslation(fallbackStartTranslation + distance);
        } else resetSurface();
    }

    private void resetGesture() {
        eligible = false; dragging = false; consumeRemainder = false; distance = 0f; fallbackStartTranslation = 0f; recycleVelocity();
        requestDisallowInterceptTouchEvent(false);
    }

    private void resetSurface() { setSurfaceTranslation(0f); }

    private void setSurfaceTranslation(float y) { if (getChildCount() > 0) getChildAt(0).setTranslationY(y); }

    private void settleFallback(float target, @Nullable Runnable finish) {
        stopFallback();
        // With no child, after release, or with motion off, the surface jumps to zero and the
        // finish step runs synchronously.
        if (getChildCount() == 0 || released || !DialogMorphTransition.motionEnabled()) {
            resetSurface(); if (finish != null) finish.run(); return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(getChildAt(0).getTranslationY(), target);
        fallbackAnimator = animator;
        animator.setDuration(220L);
        animator.setInterpolator(new PathInterpolator(0.20f, 0f, 0f, 1f));
        animator.addUpdateListener(value -> setSurfaceTranslation((Float) value.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // The identity check keeps an animator that has since been replaced from running
                // its finish step.
                if (fallbackAnimator != animator) return;
                fallbackAnimator = null;
                if (finish != null) finish.run();
            }
        });
        animator.start();
    }

    private void stopFallback() {
        ValueAnimator animator = fallbackAnimator;
        fallbackAnimator = null;
        if (animator == null) return;
        // Listeners are removed before cancel, so the end callback cannot run a pending close.
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.cancel();
    }

    private void deliverClose() {
        // closeDelivered is never cleared, so the close action runs at most once per instance.
        if (closeDelivered || closeAction == null) return;
        closeDelivered = true;
        closeAction.run();
    }

    private void record(MotionEvent event) {
        // onTouchEvent can pass the same event through onInterceptTouchEvent, which also records
        // it; matching time and action keep the tracker from receiving it twice.
        if (velocity == null || (lastEventTime == event.getEventTime() && lastAction == event.getAction())) return;
        velocity.addMovement(event);
        lastEventTime = event.getEventTime();
        lastAction = event.getAction();
    }

    private void recycleVelocity() {
        if (velocity != null) { velocity.recycle(); velocity = null; }
        // Clears the duplicate check so the first event of the next gesture is recorded.
        lastEventTime = -1L;
        lastAction = -1;
    }
}
