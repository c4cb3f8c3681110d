package com.zenrorio.lfm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Runs a one-shot property-animation crossfade between two views (outgoing fades and shrinks
 * slightly, incoming fades in and rises to full scale).
 *
 * <p>{@link #transition} snaps any in-flight swap to its final state before starting a new one, so
 * rapid navigation converges instead of leaving views stuck mid-fade; {@link #release} stops the
 * engine for good.
 */
final class ContentCrossfader {

    /**
     * outgoing and incoming are non-null only while a swap is in flight; finish() clears them.
     */
    private View outgoing;
    private View incoming;
    private ValueAnimator animator;
    /**
     * Holds the outgoing view's own accessibility mode, which transition() overrides and finish()
     * puts back.
     */
    private int outgoingAccessibility;
    private boolean released;

    private void apply(float smooth) {
        if (outgoing != null) {
            outgoing.setAlpha(1f - smooth);
            // Outgoing shrinks to 98.5% at smooth=1; incoming rises from 98.5% to 100%.
            float pushScale = 1f - (0.015f * smooth);
            outgoing.setScaleX(pushScale);
            outgoing.setScaleY(pushScale);
        }
        if (incoming != null) {
            incoming.setAlpha(smooth);
            // Morphing incoming views keep their resting scale so their in-place morph reads
            // without a simultaneous zoom; every other content swap arrives with a small rise.
            float riseScaleX = (incoming instanceof LoadingPlaceholderView)
                    ? 1f : (0.985f + (0.015f * smooth));
            incoming.setScaleX(riseScaleX);
            incoming.setScaleY(riseScaleX);
            if (incoming instanceof LoadingPlaceholderView) {
                ((LoadingPlaceholderView) incoming).setMorphProgress(smooth);
            }
        }
    }

    private static void restore(View view) {
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    /** Snap the in-flight swap (if any) to its final visual state — safe to call repeatedly. */
    void finish() {
        ValueAnimator active = animator;
        animator = null;
        if (active != null) {
            active.removeAllUpdateListeners();
            // Listeners go before cancel(), because cancel() fires onAnimationEnd, which would
            // re-enter finish().
            active.removeAllListeners();
            active.cancel();
        }
        if (outgoing != null) {
            outgoing.setVisibility(View.GONE);
            restore(outgoing);
            outgoing.setImportantForAccessibility(outgoingAccessibility);
        }
        if (incoming != null) {
            incoming.setVisibility(View.VISIBLE);
            restore(incoming);
            if (incoming instanceof LoadingPlaceholderView) {
                ((LoadingPlaceholderView) incoming).setMorphProgress(1f);
            }
        }
        outgoing = null;
        incoming = null;
    }

    /** Permanently stop this engine; later transitions are ignored. */
    void release() {
        finish();
        released = true;
    }

    void transition(View out, View in, boolean animated) {
        finish();
        // Checked after finish() so a rejected call still settles the previous swap.
        if (released || in == null) {
            return;
        }
        if (out == in) {
            in.setVisibility(View.VISIBLE);
            return;
        }
        outgoing = out;
        incoming = in;
        if (out != null) {
            outgoingAccessibility = out.getImportantForAccessibility();
            // Hides the fading view from accessibility services until finish() restores its mode.
            out.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        in.setVisibility(View.VISIBLE);
        if (in instanceof LoadingPlaceholderView) {
            ((LoadingPlaceholderView) in).captureFrom(out);
        }

        // areAnimatorsEnabled() is false when the animator duration scale is 0; in that case, or
        // when detached, snap straight to the end state.
        if (!animated || !in.isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) {
            finish();
            return;
        }

        // Sets the start state before the first frame, so incoming never flashes at full opacity.
        apply(0f);
        ValueAnimator transitionAnimator = ValueAnimator.ofFloat(0f, 1f);
        animator = transitionAnimator;
        transitionAnimator.setDuration(280);
        transitionAnimator.setInterpolator(new LinearInterpolator());
        transitionAnimator.addUpdateListener(valueAnimator -> {
            float progress = (Float) valueAnimator.getAnimatedValue();
            // Smoothstep 3p²−2p³: p=0.25 gives 0.156, p=0.5 gives 0.5.
            float eased = progress * progress * (3f - (2f * progress));
            apply(eased);
        });
        transitionAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A stale animator's end must not finish a newer swap.
                if (animator == transitionAnimator) {
                    finish();
                }
            }
        });
        transitionAnimator.start();
    }
}
