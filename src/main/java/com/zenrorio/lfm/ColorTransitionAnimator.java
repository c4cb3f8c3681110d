package com.zenrorio.lfm;

import android.animation.ValueAnimator;

import androidx.annotation.NonNull;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Animator warna: setiap animation tick menjalankan
 * ColorInterpolator.lerp → ColorRegistry.applyAll.
 *
 * {@link #animateTo} melakukan interrupt: kalau ada running animation,
 * ambil current interpolated palette sebagai start baru, dengan durasi
 * 200ms instead 350ms.
 */
public final class ColorTransitionAnimator {

    private static final long DURATION_NORMAL = 350L;
    private static final long DURATION_INTERRUPT = 200L;

    private final StateBindings registry;

    private ValueAnimator running;
    private ColorPalette currentInterpolated;

    public ColorTransitionAnimator(@NonNull StateBindings registry) {
        this.registry = registry;
    }

    /**
     * Start animation dari {@code from} ke {@code to} dengan FastOutSlowIn.
     *
     * Kalau ada running animation, INTERRUPT: start ulang dari current
     * interpolated state ke new target, durasi 200ms.
     */
    public void animateTo(@NonNull ColorPalette from,
                          @NonNull ColorPalette to) {
        // This must be read before cancelRunning(), which clears running.
        boolean interrupting = running != null && running.isRunning();
        // If the earlier animation has not ticked yet, there is no interpolated state, and it
        // starts from the from argument.
        ColorPalette start = interrupting && currentInterpolated != null
                ? currentInterpolated
                : from;

        cancelRunning();

        // A retarget mid-animation takes 200 ms, starting from the colours currently on screen.
        long duration = interrupting ? DURATION_INTERRUPT : DURATION_NORMAL;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        // Capture final local ref for lambda.
        final ColorPalette base = start;
        animator.addUpdateListener(a -> {
            try {
                float t = (float) a.getAnimatedValue();
                ColorPalette interpolated = PaletteBlend.lerp(base, to, t);
                // Stored before applyAll, so a later interrupt still starts from this tick even if
                // applying it throws.
                currentInterpolated = interpolated;
                registry.applyAll(interpolated);
            } catch (Exception e) {
                // Log warning kalau tick gagal.
                try { Diagnostics.w("YearInterbredPrincePravitasariImprove tick failed: " + e.getMessage()); }
                catch (Exception ignored) { Diagnostics.w("YearInterbredPrincePravitasariImprove tick failed"); }
                Logger.printStackTrace(e);
            }
        });
        running = animator;
        animator.start();
    }

    /**
     * Apply a single snapshot without animation.
     */
    public void snap(@NonNull ColorPalette scheme) {
        cancelRunning();
        // After a snap nothing is running, so the next animateTo starts from its from argument,
        // not from this snapshot.
        currentInterpolated = scheme;
        registry.applyAll(scheme);
    }

    private void cancelRunning() {
        try {
            if (running != null && running.isRunning()) {
                // Cancelling leaves the last applied tick in place, so the colours stop wherever
                // the animation was.
                running.cancel();
            }
        } catch (Exception ignored) {}
        running = null;
    }
}
