/*
 * Plays a one-shot lift on a view: it rises, gains elevation and grows slightly, then settles back
 * to its starting values. A static weak map keyed by view holds the running animator and the
 * values to restore, so a second call on the same view cancels the first and reuses its saved
 * starting values. finish, run from the end and cancel callbacks, restores them and clears the
 * transient-state mark only if this class set it.
 */
package com.zenrorio.lfm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.PathInterpolator;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Playing-row attention animation. One inverted-U pulse.
 */
final class PlayingRowPulse {
    private static final int PASS_COUNT = 1;

    /**
     * Weak keys let an unreferenced view drop out; map access is synchronized, the animation work
     * itself is not.
     */
    private static final Map<View, Running> RUNNING = new WeakHashMap<>();

    private PlayingRowPulse() {}

    static void pulse(View row, long walkMillis) {
        if (row == null || !ValueAnimator.areAnimatorsEnabled()) return;

        boolean addedTransient = false;
        Running old;
        synchronized (RUNNING) {
            old = RUNNING.remove(row);
        }
        // Ownership of the transient-state flag passes from the cancelled pulse to the new one, so
        // it is cleared once, by whichever pulse finishes last.
        if (old != null) addedTransient = old.transientStateAdded;
        try {
            // Listeners are detached before cancel so the old animator's callbacks do not fire
            // during it; restore then resets the view to the saved bases.
            if (old != null) {
                old.animator.removeAllUpdateListeners();
                old.animator.removeAllListeners();
                old.animator.cancel();
                old.restore();
            } else if (!row.hasTransientState()) {
                row.setHasTransientState(true);
                addedTransient = true;
            }
            // On restart the bases come from the old entry; reading the view would capture
            // half-lifted values and each restart would drift further.
            final float baseY = old != null ? old.baseTranslationY : row.getTranslationY();
            final float baseZ = old != null ? old.baseTranslationZ : row.getTranslationZ();
            final float baseX = old != null ? old.baseScaleX : row.getScaleX();
            final float baseScaleY = old != null ? old.baseScaleY : row.getScaleY();
            final float density = row.getResources().getDisplayMetrics().density;

            final Running[] runningHolder = new Running[1];
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            runningHolder[0] = new Running(row, animator, baseY, baseZ, baseX, baseScaleY, addedTransient);
            synchronized (RUNNING) {
                RUNNING.put(row, runningHolder[0]);
            }

            // Clamped to at least 1 ms, so a walkMillis of 0 or less still runs and ends through
            // the end callback.
            animator.setDuration(Math.max(1L, walkMillis));
            animator.setRepeatCount(PASS_COUNT - 1);
            animator.setInterpolator(new PathInterpolator(0.2f, 0.8f, 0.2f, 1f));
            animator.addUpdateListener(anim -> {
                float progress = (float) anim.getAnimatedValue();
                // Tent shape peaking at progress 0.3: 0.15 gives mu 0.5, 0.3 gives 1, 0.65 gives
                // 0.5 and 1 gives 0, so the row ends at its bases.
                float mu = progress < 0.3f
                        ? progress / 0.3f
                        : 1f - ((progress - 0.3f) / 0.7f);
                // Offsets are in dp times density; at density 2 and mu 1 the row moves up 10 px,
                // gains 24 px of translationZ and scales to 1.018.
                row.setTranslationY(baseY - 5f * density * mu);
                row.setTranslationZ(baseZ + 12f * density * mu);
                float scale = 1f + 0.018f * mu;
                row.setScaleX(baseX * scale);
                row.setScaleY(baseScaleY * scale);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator end) {
                    finish(row, runningHolder[0]);
                }

                @Override
                public void onAnimationCancel(Animator cancel) {
                    finish(row, runningHolder[0]);
                }
            });
            animator.start();
        } catch (Exception e) {
            synchronized (RUNNING) {
                RUNNING.remove(row);
            }
            if (old != null) old.restore();
            if (addedTransient && row.hasTransientState()) row.setHasTransientState(false);
            Diagnostics.w("Playing-row attention failed "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * Identity check: an end or cancel for an entry already replaced by a newer pulse does
     * nothing, leaving the newer pulse alone.
     */
    private static void finish(View row, Running owner) {
        synchronized (RUNNING) {
            if (RUNNING.get(row) != owner) return;
            RUNNING.remove(row);
        }
        owner.restore();
        if (owner.transientStateAdded && row.hasTransientState()) {
            row.setHasTransientState(false);
        }
    }

    private static final class Running {
        final View row;
        final ValueAnimator animator;
        final float baseTranslationY;
        final float baseTranslationZ;
        final float baseScaleX;
        final float baseScaleY;
        final boolean transientStateAdded;

        Running(View row, ValueAnimator animator, float baseTranslationY, float baseTranslationZ,
                float baseScaleX, float baseScaleY, boolean transientStateAdded) {
            this.row = row;
            this.animator = animator;
            this.baseTranslationY = baseTranslationY;
            this.baseTranslationZ = baseTranslationZ;
            this.baseScaleX = baseScaleX;
            this.baseScaleY = baseScaleY;
            this.transientStateAdded = transientStateAdded;
        }

        void restore() {
            row.setTranslationY(baseTranslationY);
            row.setTranslationZ(baseTranslationZ);
            row.setScaleX(baseScaleX);
            row.setScaleY(baseScaleY);
        }
    }
}
