/*
 * Hides a DragDismissLayout at zero alpha from construction until a requested start finds it
 * non-empty, fully laid out and at stable bounds. It then restores the alpha and runs a one-shot
 * callback. Layout and attach events schedule a pre-draw check that cancels frames while the
 * bounds change. Each check clips the scene and sets the surface's bottom margin, so nothing is
 * drawn below the optional viewport's bottom.
 */
package com.zenrorio.lfm;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps transient entrance UI hidden until a newly attached view has been measured,
 * laid out, and can be drawn at its final viewport position.
 */
final class ViewReadyWaiter {

    private final DragDismissLayout scene;
    private final View surface;
    private final View viewport;

    private final int[] sceneLocation = new int[2];
    private final int[] viewportLocation = new int[2];
    /**
     * Kept as a single instance so release can remove the exact posted Runnable with
     * removeCallbacks.
     */
    private final Runnable deliverReady = this::deliverReady;
    private final View.OnLayoutChangeListener layout = (_scene, _left, _top, _right, _bottom,
                                                       _oldLeft, _oldTop, _oldRight, _oldBottom) ->
            scheduleCheck();

    private final View.OnAttachStateChangeListener attachment =
            new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {
                    scheduleCheck();
                }

                @Override public void onViewDetachedFromWindow(View view) {
                    release();
                }
            };

    /**
     * Non-null while a pre-draw listener is registered; scheduleCheck returns early while it is
     * set, so at most one listener is active.
     */
    private ViewTreeObserver.OnPreDrawListener pending;
    private Runnable onReady;
    private final float originalAlpha;
    private final Rect originalClip;
    private boolean startRequested;
    private boolean ready;
    private boolean posted;
    private boolean released;

    ViewReadyWaiter(DragDismissLayout scene, View surface, View viewport) {
        this.scene = scene;
        this.surface = surface;
        this.viewport = viewport;

        originalAlpha = scene.getAlpha();
        originalClip = scene.getClipBounds();
        scene.setAlpha(0f);
        scene.addOnLayoutChangeListener(layout);
        scene.addOnAttachStateChangeListener(attachment);
        if (viewport != null) viewport.addOnLayoutChangeListener(layout);
    }

    static int bottomMargin(int sceneHeight, int sceneTop, int viewportTop, int viewportHeight) {
        // Without a usable viewport, no margin is applied.
        if (viewportHeight <= 0) return 0;
        long viewportBottom = (long) viewportTop + viewportHeight;
        // The sum is done in long so large coordinates cannot overflow. Example: a scene of height
        // 1000 at top 100 with a viewport spanning 0..800 gives visibleBottom 700 and a margin of
        // 300.
        long visibleBottom = Math.max(0L, Math.min((long) sceneHeight, viewportBottom - sceneTop));
        return sceneHeight - (int) visibleBottom;
    }

    private void deliverReady() {
        posted = false;
        if (released) return;

        // If the bounds changed or a layout is pending, the check starts over; scheduleCheck
        // returns early while the pre-draw listener is still registered, leaving that listener to
        // do the next check.
        if (updateBounds() || scene.isLayoutRequested() || surface.isLayoutRequested()) {
            scheduleCheck();
            return;
        }

        removePending();
        ready = true;
        scene.setAlpha(originalAlpha);
        Runnable callback = onReady;
        onReady = null;
        if (callback != null) callback.run();
    }

    private void removePending() {
        if (pending == null) return;
        if (scene.getViewTreeObserver().isAlive()) {
            scene.getViewTreeObserver().removeOnPreDrawListener(pending);
        }
        pending = null;
    }

    private void scheduleCheck() {
        if (released || pending != null || !scene.isAttachedToWindow()) return;

        pending = () -> {
            // Zero-size or released scenes let the frame proceed without acting.
            if (released || scene.getWidth() == 0 || scene.getHeight() == 0) {
                return true;
            }

            if (updateBounds() || scene.isLayoutRequested() || surface.isLayoutRequested()) {
                scene.invalidate();
                // Cancels this frame and forces another pass so the new clip and margin settle
                // first.
                return false;
            }

            if (!ready && startRequested) {
                if (!posted) {
                    posted = true;
                    // Posts only once; frames stay cancelled until deliverReady confirms on a
                    // later loop turn.
                    scene.post(deliverReady);
                }
                return false;
            }

            removePending();
            return true;
        };
        scene.getViewTreeObserver().addOnPreDrawListener(pending);
        scene.invalidate();
    }

    private boolean updateBounds() {
        scene.getLocationOnScreen(sceneLocation);

        boolean hasViewport = viewport != null && viewport.isAttachedToWindow()
                && viewport.getHeight() > 0;
        if (hasViewport) viewport.getLocationOnScreen(viewportLocation);

        int bottomMargin = bottomMargin(scene.getHeight(), sceneLocation[1],
                hasViewport ? viewportLocation[1] : 0,
                hasViewport ? viewport.getHeight() : 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        Rect clip = new Rect(0, 0, scene.getWidth(),
                Math.max(0, scene.getHeight() - bottomMargin));
        // Reports no change when the margin and clip already match, which is what ends the retry
        // loop.
        if (params.bottomMargin == bottomMargin && clip.equals(scene.getClipBounds())) {
            return false;
        }

        // Calls scene.finish() when the bounds change after the scene was shown, then re-checks
        // released before touching the scene.
        if (ready) scene.finish();
        if (released) return false;
        scene.setClipBounds(clip);
        if (params.bottomMargin != bottomMargin) {
            params.bottomMargin = bottomMargin;
            surface.setLayoutParams(params);
        }
        return true;
    }

    void release() {
        // Safe to call repeatedly; it also runs when the scene detaches from its window.
        if (released) return;
        released = true;
        onReady = null;

        scene.removeCallbacks(deliverReady);
        removePending();
        scene.removeOnLayoutChangeListener(layout);
        scene.removeOnAttachStateChangeListener(attachment);
        if (viewport != null) viewport.removeOnLayoutChangeListener(layout);
        scene.setAlpha(originalAlpha);
        scene.setClipBounds(originalClip);
    }

    /** Runs {@code readyCallback} once the scene is laid out at its final position, then shows it. */
    void startAfterLayout(Runnable readyCallback) {
        if (released) return;
        // Replaces any earlier callback not yet run; deliverReady clears the field before running
        // it, so it runs at most once.
        onReady = readyCallback;
        startRequested = true;
        scheduleCheck();
    }
}
