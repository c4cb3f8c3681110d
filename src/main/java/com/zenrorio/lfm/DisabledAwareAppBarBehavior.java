/*
 * Keeps the app bar from responding to touch gestures while the AppBarLayout is disabled. Both
 * overrides share one check, and its two flags carry state across a gesture. A gesture that is
 * blocked stays blocked until the next ACTION_DOWN. The base behavior then gets one synthetic
 * ACTION_CANCEL, so it drops any tracking it had started.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/** AppBarLayout behavior that ignores gestures whilst the app bar is disabled */
public final class DisabledAwareAppBarBehavior extends AppBarLayout.Behavior {
    private boolean blockedGesture;
    private boolean canceledTracking;

    public DisabledAwareAppBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true when the event must be swallowed. A bar disabled partway through a gesture
     * blocks the rest of that gesture, even if it is enabled again before the gesture ends.
     */
    private boolean rejectDisabledGesture(CoordinatorLayout parent, AppBarLayout child, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            blockedGesture = !child.isEnabled();
            canceledTracking = false;
        }

        if (!child.isEnabled()) {
            blockedGesture = true;
        }
        if (!blockedGesture) {
            return false;
        }

        // The cancel is sent once per blocked gesture. It is a copy of the current event with its
        // action changed. The recycle in finally returns the copy even if the base call throws.
        if (!canceledTracking) {
            canceledTracking = true;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            try {
                super.onTouchEvent(parent, child, cancel);
            } finally {
                cancel.recycle();
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull MotionEvent ev) {
        // Returning false means the parent neither intercepts nor consumes a blocked event.
        if (rejectDisabledGesture(parent, child, ev)) {
            return false;
        }
        return super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull MotionEvent ev) {
        if (rejectDisabledGesture(parent, child, ev)) {
            return false;
        }
        return super.onTouchEvent(parent, child, ev);
    }
}
