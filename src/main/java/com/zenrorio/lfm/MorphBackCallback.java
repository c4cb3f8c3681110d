package com.zenrorio.lfm;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.Supplier;

/**
 * Shared predictive back for screens that can be dismissed by a drag: the back
 * gesture progress drives the screen's {@link MorphDragger}.
 *
 * <p>The screen supplies:
 * <ul>
 *   <li>a lazy {@link Supplier} of its {@link MorphDragger}, resolved fresh
 *       at every preview;</li>
 *   <li>the guarded close, run when back is released.</li>
 * </ul>
 *
 * <p>Arbitration lives in {@link #begin()}: a drag owned by another surface is
 * never taken over by this preview.
 */
final class MorphBackCallback extends OnBackPressedCallback implements PredictiveBackMotion.Target {

    private final String screen;
    private final boolean logPlainBack;
    private final Supplier<DialogMorphTransition> morph;
    private final Runnable guardedClose;
    private final PredictiveBackMotion.Session session;
    @Nullable private DialogMorphTransition active;

    /**
     * @param screen tag used for every telemetry line this preview emits
     * @param logPlainBack true = a back not adopted by the preview logs a
     *                     plain {@code back}; false = stay silent
     */
    MorphBackCallback(String screen,
                      boolean logPlainBack,
                      Supplier<DialogMorphTransition> morph,
                      Runnable guardedClose) {
        // Enabled from the start, so every back goes through this callback.
        super(true);
        this.screen = screen;
        this.logPlainBack = logPlainBack;
        this.morph = morph;
        this.guardedClose = guardedClose;
        this.session = new PredictiveBackMotion.Session(screen, "back preview cancel");
    }

    // PredictiveBack.Target --------------------------------------------

    @Override
    public int begin() {
        DialogMorphTransition dragger = morph.get();
        if (dragger == null) {
            // No dragger available
            return 2;
        }
        if (dragger.isDragging() && !dragger.ownsDrag(this)) {
            // Another surface owns this drag
            return 1;
        }
        if (!dragger.beginDrag(this)) {
            // The dragger refused the drag
            return 2;
        }
        active = dragger;
        return 0;
    }

    @Override
    public void progress(float progress) {
        // Progress is ignored unless begin adopted a dragger.
        if (active != null) {
            active.dragTo(this, progress);
        }
    }

    @Override
    public boolean cancel() {
        DialogMorphTransition dragger = active;
        // Cleared first so later calls cannot act on it. A drag another surface has taken over is
        // left alone and reports false.
        active = null;
        if (dragger == null || !dragger.ownsDrag(this)) {
            return false;
        }
        dragger.cancelDrag(this);
        return true;
    }

    @Override
    public boolean isAlive() {
        DialogMorphTransition dragger = active;
        // Becomes false once another surface takes over the drag, even if active is still set.
        return dragger != null && dragger.ownsDrag(this);
    }

    // Gesture plumbing ------------------------------------------------------

    @Override
    public void handleOnBackStarted(@NonNull BackEventCompat event) {
        session.onStarted(event, this);
    }

    @Override
    public void handleOnBackProgressed(@NonNull BackEventCompat event) {
        session.onProgressed(event);
    }

    @Override
    public void handleOnBackPressed() {
        boolean adopted = session.onPressed();
        // The close always runs, whether or not the preview was adopted.
        active = null;
        if (adopted) {
            // Back released after an adopted preview
            Diagnostics.tap(screen, "back", "preview");
        } else if (logPlainBack) {
            Diagnostics.tap(screen, "back");
        }
        guardedClose.run();
    }

    @Override
    public void handleOnBackCancelled() {
        session.onCancelled();
        active = null;
    }
}
