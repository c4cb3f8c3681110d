/*
 * Shows an image view's artwork full screen in a transparent dialog, morphing between the source's
 * on-screen spot and a centered fit over a black scrim. One fraction drives every draw: 0 places
 * the image exactly over the source, and 1 is fully open. That fraction is set by a ValueAnimator,
 * or by predictive back gesture progress through backTarget. The first pre-draw after onStart
 * captures the source geometry and hides the source view. dismiss plays the morph back to 0 when
 * the source still matches, then dismissImmediately shows the source again and closes the dialog.
 */
package com.zenrorio.lfm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.function.BooleanSupplier;

final class ArtworkDialog extends AppCompatDialog {
    private final Activity activity;
    private final RectF fromClip = new RectF();
    private final RectF fromImage = new RectF();
    private final RectF toImage = new RectF();
    private final Drawable artwork;
    private final Drawable sourceBackground;
    private final Drawable original;
    private final ArtView scene;
    private final ImageView source;
    private final BooleanSupplier sourceStillCurrent;
    private final PredictiveBackMotion.Session backSession = new PredictiveBackMotion.Session(
            "Player",
            "artwork back preview cancel");
    /**
     * begin returns 0 after freezing the current fraction as previewFrom. It returns 2 when the
     * dialog is not open and settled, when the activity is ending, or when the source no longer
     * shows the same drawable.
     */
    private final PredictiveBackMotion.Target backTarget = new PredictiveBackMotion.Target() {
            @Override public int begin() {
                if (previewing || !started || closing || closed
                        || activity.isFinishing() || activity.isDestroyed())
                    return 2;
                // While an animator runs, the geometry is already captured, so only the source
                // identity is rechecked. Once the dialog has settled open, the source may have
                // moved, so captureSource measures it again.
                if (animator != null
                        ? !sourceStillCurrent.getAsBoolean()
                                || source.getDrawable() != original
                        : !captureSource())
                    return 2;
                stopAnimator();
                previewFrom = fraction;
                previewing = true;
                return 0;
            }
            @Override public void progress(float gestureProgress) {
                if (!previewing || closing || closed) return;
                // The gesture scales the frozen fraction linearly toward 0. For example,
                // previewFrom 1 at gesture progress 0.3 gives fraction 0.7.
                setFraction(previewFrom * (1f - gestureProgress));
            }
            @Override public boolean isAlive() {
                return previewing && !closing && !closed;
            }
            // Returns true only when the preview was live and the dialog is still open. In that
            // case it heads back to fully open.
            @Override public boolean cancel() {
                if (!previewing) return false;
                previewing = false;
                if (closing || closed) return false;
                if (DialogMorphTransition.motionEnabled())
                    animateTo(1f);
                else
                    setFraction(1f);
                return true;
            }
        };
    /**
     * Scratch buffer for getLocationOnScreen. captureSource reuses it for both the scene and the
     * source.
     */
    private final int[] location = new int[2];
    /**
     * Drawable bounds taken at construction. They act as the artwork's intrinsic size for fitting
     * and drawing, even if the source's drawable bounds change later.
     */
    private final Rect originalBounds = new Rect();
    private ValueAnimator animator;
    private ViewTreeObserver.OnPreDrawListener pending;
    private ScrimListener scrimListener;
    private Runnable sourceVisibilityListener;
    private boolean closing;
    private boolean closed;
    private boolean started;
    private boolean previewing;
    /**
     * Morph position in [0, 1]. 0 means at the source and 1 means fully open.
     */
    private float fraction;
    private float previewFrom;
    private float sourceRadius;
    /**
     * True only while this dialog is the one that made the source INVISIBLE. restoreSource uses it
     * to hand visibility back.
     */
    private boolean sourceHidden;

    /** Receives the scrim fraction as the artwork opens and closes. */
    interface ScrimListener {
        void onScrimChanged(float fraction);
    }

    ArtworkDialog(
            Activity activity,
            ImageView source,
            BooleanSupplier sourceStillCurrent) {
        super(activity);
        this.activity = activity;
        this.source = source;
        this.sourceStillCurrent = sourceStillCurrent;
        // The source must already hold a drawable, since its bounds are read right away.
        original = source.getDrawable();
        originalBounds.set(original.getBounds());
        // Draw a copy where possible so tint, alpha and state changes stay off the
        // source view's drawable.
        artwork = copyDrawable(original);
        if (artwork != original && source.getImageTintList() != null) {
            artwork.setTintList(source.getImageTintList());
            if (source.getImageTintMode() != null)
                artwork.setTintMode(source.getImageTintMode());
        }
        sourceBackground = copyDrawable(source.getBackground());
        scene = new ArtView();
        scene.setContentDescription(StringResolver.get(activity,
                R.string.TekDoijournalponeNationalism));
        scene.setOnClickListener(view -> {
            Diagnostics.tap("Player", "artwork dismiss");
            dismiss();
        });
        setOwnerActivity(activity);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(scene);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);
            WindowCompat.setDecorFitsSystemWindows(window, true);
            // Mirror the host window's system bar colors and appearance.
            Window owner = activity.getWindow();
            window.setStatusBarColor(owner.getStatusBarColor());
            window.setNavigationBarColor(owner.getNavigationBarColor());
            WindowInsetsControllerCompat ownerInsets =
                    WindowCompat.getInsetsController(owner, owner.getDecorView());
            WindowInsetsControllerCompat dialogInsets =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            dialogInsets.setAppearanceLightStatusBars(
                    ownerInsets.isAppearanceLightStatusBars());
            dialogInsets.setAppearanceLightNavigationBars(
                    ownerInsets.isAppearanceLightNavigationBars());
        }
        // Predictive back previews the closing morph through the back session.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
            @Override public void handleOnBackStarted(
                    @NonNull BackEventCompat backEvent) {
                backSession.onStarted(backEvent, backTarget);
            }

            @Override public void handleOnBackProgressed(
                    @NonNull BackEventCompat backEvent) {
                backSession.onProgressed(backEvent);
            }

            @Override public void handleOnBackPressed() {
                closeFromBack(backSession.onPressed());
            }

            @Override public void handleOnBackCancelled() {
                backSession.onCancelled();
            }
        });
    }

    private void animateTo(float targetFraction) {
        stopAnimator();
        ValueAnimator running = ValueAnimator.ofFloat(fraction, targetFraction);
        animator = running;
        // Duration scales with the distance left: 320 ms for a full open and 250 ms for a full
        // close. For example, closing from 0.6 takes round(250 × 0.6) = 150 ms, with a 1 ms floor
        // so a zero distance still ends.
        running.setDuration(Math.max(1L, Math.round(
                (targetFraction > fraction ? 320 : 250)
                        * Math.abs(targetFraction - fraction))));
        running.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        running.addUpdateListener(value -> setFraction(
                (Float) value.getAnimatedValue()));
        running.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator ended) {
                // A replaced animator's late end must not clear the current one or finish a
                // dismissal.
                if (animator != running) return;
                animator = null;
                // When a close morph reaches 0, this completes the dismissal.
                if (closing) dismissImmediately();
            }
        });
        running.start();
    }

    private void closeFromBack(boolean preview) {
        if (preview)
            Diagnostics.tap(
                    "Player", "artwork back", "preview");
        else
            Diagnostics.tap(
                    "Player", "artwork back");
        dismiss();
    }

    /**
     * Fills fromClip, fromImage and sourceRadius in scene coordinates. It returns false when the
     * source no longer matches, is not laid out, is hidden, lies off the scene, or maps the image
     * to an empty rect.
     */
    private boolean captureSource() {
        if (!sourceStillCurrent.getAsBoolean()
                || source.getDrawable() != original
                || !source.isAttachedToWindow()
                || source.getWidth() <= 0 || source.getHeight() <= 0
                || scene.getWidth() <= 0 || scene.getHeight() <= 0)
            return false;
        if (!(source.getParent() instanceof View)
                || !((View) source.getParent()).isShown())
            return false;
        if (!sourceHidden) {
            // Once this dialog has hidden the source, its own visibility no longer counts.
            if (!source.isShown() || source.getAlpha() <= 0f) return false;
        }
        scene.getLocationOnScreen(location);
        float originX = location[0];
        float originY = location[1];
        source.getLocationOnScreen(location);
        // The difference of the two screen positions puts the source into the scene's coordinate
        // space. For example, a source at (40, 300) and a scene at (0, 24) give left 40 and top
        // 276.
        float left = location[0] - originX;
        float top = location[1] - originY;
        fromClip.set(left, top, left + source.getWidth(), top + source.getHeight());
        if (!RectF.intersects(fromClip,
                new RectF(0f, 0f, scene.getWidth(), scene.getHeight())))
            return false;
        fromImage.set(originalBounds);
        // The image matrix maps the drawable bounds into the content area, and the padding offset
        // then places that area inside the view. This matches where the source actually draws a
        // scaled or cropped image.
        source.getImageMatrix().mapRect(fromImage);
        fromImage.offset(left + source.getPaddingLeft(),
                top + source.getPaddingTop());
        sourceRadius = 0f;
        // A rect-shaped outline, which may have rounded corners, replaces the view bounds as the
        // starting clip. Its radius is then straightened out as the morph opens.
        if (source.getClipToOutline() && source.getOutlineProvider() != null) {
            Outline outline = new Outline();
            Rect clip = new Rect();
            source.getOutlineProvider().getOutline(source, outline);
            if (outline.getRect(clip)) {
                fromClip.set(clip);
                fromClip.offset(left, top);
                sourceRadius = Math.max(0f, outline.getRadius());
            }
        }
        return !fromImage.isEmpty();
    }

    private Drawable copyDrawable(Drawable input) {
        if (input == null) return null;
        Drawable.ConstantState state = input.getConstantState();
        // A drawable without constant state is shared rather than copied. drawDrawable therefore
        // puts its bounds back after each draw.
        Drawable copy = state == null ? input
                : state.newDrawable(source.getResources()).mutate();
        if (copy != input) {
            // A fresh drawable starts from defaults; carry the source's visible state over.
            copy.setState(input.getState());
            copy.setLevel(input.getLevel());
            copy.setAlpha(input.getAlpha());
        }
        return copy;
    }

    /**
     * Scales a width × height box uniformly to fit within the bounds and centers it. For example,
     * 100×50 in 400×800 gives scale min(4, 16) = 4, so the result is 400×200 at (0, 300, 400,
     * 500).
     */
    static void fitImage(
            RectF output,
            float width,
            float height,
            float boundsWidth,
            float boundsHeight) {
        float scale = Math.min(boundsWidth / width, boundsHeight / height);
        float fittedWidth = width * scale;
        float fittedHeight = height * scale;
        output.set(
                (boundsWidth - fittedWidth) / 2f,
                (boundsHeight - fittedHeight) / 2f,
                (boundsWidth + fittedWidth) / 2f,
                (boundsHeight + fittedHeight) / 2f);
    }

    /**
     * Linear blend of each edge: value 0 yields from and 1 yields to.
     */
    static void interpolate(RectF from, RectF to, float value, RectF output) {
        output.set(
                from.left + (to.left - from.left) * value,
                from.top + (to.top - from.top) * value,
                from.right + (to.right - from.right) * value,
                from.bottom + (to.bottom - from.bottom) * value);
    }

    private void notifyScrim(float value) {
        ScrimListener listener = scrimListener;
        if (listener == null) return;
        // Listener failures are logged and swallowed, so a faulty listener cannot stop the morph
        // or the dismissal.
        try {
            listener.onScrimChanged(value);
        } catch (Exception failure) {
            Diagnostics.w(
                    "Album artwork scrim listener: "
                            + failure.getClass().getSimpleName() + ": "
                            + failure.getMessage());
            Logger.printStackTrace(failure);
        }
    }

    private void notifySourceVisibility() {
        Runnable listener = sourceVisibilityListener;
        if (listener == null) return;
        try {
            listener.run();
        } catch (Exception failure) {
            Diagnostics.w(
                    "Album artwork source listener: "
                    + failure.getClass().getSimpleName() + ": "
                    + failure.getMessage());
            Logger.printStackTrace(failure);
        }
    }

    private void removePending() {
        if (pending == null) return;
        // A view tree observer can die when the view detaches, and removing a listener from a dead
        // one throws.
        if (scene.getViewTreeObserver().isAlive())
            scene.getViewTreeObserver().removeOnPreDrawListener(pending);
        pending = null;
    }

    private void restoreSource() {
        // Visibility is undone only when the source is still in the INVISIBLE state this dialog
        // set. A visibility changed by other code is left alone.
        boolean changed = sourceHidden && source.getVisibility() == View.INVISIBLE;
        if (changed)
            source.setVisibility(View.VISIBLE);
        sourceHidden = false;
        // Restore the source first, then report it.
        if (changed)
            notifySourceVisibility();
    }

    private void setFraction(float value) {
        fraction = value;
        scene.invalidate();
        notifyScrim(value);
    }

    private void stopAnimator() {
        ValueAnimator running = animator;
        animator = null;
        if (running == null) return;
        // Listeners are detached before cancel, so the cancel cannot fire onAnimationEnd and
        // finish a dismissal or move the fraction.
        running.removeAllUpdateListeners();
        running.removeAllListeners();
        running.cancel();
    }

    @Override
    public void dismiss() {
        if (closing || closed) return;
        closing = true;
        removePending();
        // A close can only be animated after the start pre-draw ran. Mid-animation or mid-preview
        // the captured geometry still holds, so only source identity is checked. Otherwise the
        // geometry is re-measured.
        boolean reversible = started && (animator != null || previewing
                ? sourceStillCurrent.getAsBoolean() && source.getDrawable() == original
                : captureSource());
        previewing = false;
        if (reversible && DialogMorphTransition.motionEnabled()
                && !activity.isFinishing() && !activity.isDestroyed()) {
            animateTo(0f);
            return;
        }
        dismissImmediately();
    }

    void dismissImmediately() {
        // The closed flag makes repeat calls no-ops. The source is restored before the window goes
        // away, and the scrim is reported as 0 last.
        if (closed) return;
        closed = true;
        previewing = false;
        removePending();
        stopAnimator();
        restoreSource();
        super.dismiss();
        notifyScrim(0f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        // Runs once, on the first pre-draw after layout. At that point the scene has a size that
        // captureSource can measure against.
        pending = () -> {
            removePending();
            // The dialog may have been dismissed while this pre-draw was queued.
            if (closed) return true;
            started = true;
            boolean animated = captureSource();
            if (animated) {
                sourceHidden = true;
                source.setVisibility(View.INVISIBLE);
                notifySourceVisibility();
            }
            // When the source cannot be captured, or motion is off, the dialog jumps straight to
            // the open state without a morph.
            if (animated && DialogMorphTransition.motionEnabled())
                animateTo(1f);
            else
                setFraction(1f);
            // Returning true lets this frame draw.
            return true;
        };
        scene.getViewTreeObserver().addOnPreDrawListener(pending);
    }

    @Override protected void onStop() {
        // Any live preview or pending animation is dropped so the dialog does not keep driving the
        // fraction while stopped.
        previewing = false;
        removePending();
        stopAnimator();
        // Always hand visibility back to the source when stopped.
        restoreSource();
        super.onStop();
    }

    void setScrimListener(ScrimListener listener) {
        scrimListener = listener;
    }

    void setSourceVisibilityListener(Runnable listener) {
        sourceVisibilityListener = listener;
    }

    /**
     * Draws the scrim, then the clipped source background and artwork, at the current fraction.
     */
    private final class ArtView extends View {
        private final Path path = new Path();
        private final Paint scrim = new Paint();
        private final RectF clip = new RectF();
        private final RectF image = new RectF();
        private final Rect savedBounds = new Rect();

        ArtView() {
            super(ArtworkDialog.this.activity);
            setFocusable(true);
        }

        @Override protected void onSizeChanged(
                int width,
                int height,
                int previousWidth,
                int previousHeight) {
            super.onSizeChanged(width, height, previousWidth, previousHeight);
            // The open target is refit on every size change. The 1-pixel floor avoids dividing by
            // zero for empty drawable bounds.
            fitImage(toImage,
                    Math.max(1, originalBounds.width()),
                    Math.max(1, originalBounds.height()),
                    width,
                    height);
            // The first layout, and size changes that leave width and height unchanged, need
            // nothing beyond the refit.
            if (!started || (width == previousWidth && height == previousHeight)) {
                return;
            }
            // A resize invalidates the captured source geometry: close at once, or
            // jump to the fully open state.
            if (closing) {
                dismissImmediately();
                return;
            }
            previewing = false;
            stopAnimator();
            setFraction(1f);
        }

        @Override protected void onDraw(Canvas canvas) {
            if (!started || closed) return;
            float value = fraction;
            scrim.setColor(Color.BLACK);
            // Scrim alpha follows the fraction. For example, 0.5 gives round(127.5) = 128.
            scrim.setAlpha(Math.round(255 * value));
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), scrim);
            // The clip travels from the source's outline to the fitted rect, and the image from
            // its place in the source. At 1 both equal toImage, so nothing is clipped away.
            interpolate(fromClip, toImage, value, clip);
            interpolate(fromImage, toImage, value, image);
            path.rewind();
            // Corners straighten as the morph opens. For example, a 24 px source radius becomes 12
            // px at fraction 0.5.
            float radius = sourceRadius * (1f - value);
            path.addRoundRect(clip, radius, radius, Path.Direction.CW);
            int restore = canvas.save();
            try {
                canvas.clipPath(path);
                if (sourceBackground != null && value < 1f) {
                    // Fade the source's background out under the same clip.
                    int layer = canvas.saveLayerAlpha(clip,
                            Math.round(255 * (1f - value)));
                    drawDrawable(canvas,
                            sourceBackground,
                            clip,
                            source.getWidth(),
                            source.getHeight());
                    canvas.restoreToCount(layer);
                }
                drawDrawable(canvas,
                        artwork,
                        image,
                        originalBounds.width(),
                        originalBounds.height());
            } catch (Exception failure) {
                Diagnostics.w(
                        "Album artwork morph draw: "
                                + failure.getClass().getSimpleName() + ": "
                                + failure.getMessage());
                Logger.printStackTrace(failure);
                // Dismiss after this draw pass has restored the canvas.
                post(ArtworkDialog.this::dismissImmediately);
                return;
            } finally {
                canvas.restoreToCount(restore);
            }
        }

        /**
         * Draws the drawable at its intrinsic size and scales the canvas to fill the target. This
         * keeps the drawable's own layout while stretching it to any rect. For example, a 200×100
         * drawable into a 400×200 target is scaled by 2 on each axis.
         */
        private void drawDrawable(
                Canvas canvas,
                Drawable drawable,
                RectF target,
                int intrinsicWidth,
                int intrinsicHeight) {
            savedBounds.set(drawable.getBounds());
            int restore = canvas.save();
            try {
                canvas.translate(target.left, target.top);
                canvas.scale(
                        target.width() / Math.max(1, intrinsicWidth),
                        target.height() / Math.max(1, intrinsicHeight));
                drawable.setBounds(0,
                        0,
                        Math.max(1, intrinsicWidth),
                        Math.max(1, intrinsicHeight));
                drawable.draw(canvas);
            } finally {
                // The drawable may be shared with the source view; put its bounds back.
                drawable.setBounds(savedBounds);
                canvas.restoreToCount(restore);
            }
        }
    }
}
