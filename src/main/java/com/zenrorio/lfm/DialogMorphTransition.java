/*
 * Animates a Dialog opening out of an on-screen origin View and closing back into it. It hides the
 * real views and paints interpolated copies of them into a MorphView added to the Dialog decor's
 * overlay. Callers register view pairs with the add methods and then call start(), which waits for
 * the next pre-draw to run prepare() and an open animation. beginDrag, dragTo and cancelDrag let a
 * gesture drive the shared fraction, and dismiss() animates it down to zero. The animator, the
 * overlay's onDraw and restore() share that fraction, the measured bounds, colors and radii, and
 * the map of hidden views. A close may end through handOffClose, which keeps the overlay until the
 * origin's window commits a frame, and release() tears everything down and runs any pending
 * dismiss callback.
 */
package com.zenrorio.lfm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.media3.ui.TimeBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Morphs a Dialog's content out of an origin View and back again, drawing the
 * transition into the decor overlay of the existing Dialog Window.
 *
 * Targets may remain unresolved until prepare() so conditional or scrolling
 * destinations can be looked up at that point.
 */
final class DialogMorphTransition {
    /**
     * Full-range durations in milliseconds. animate() scales them by the distance travelled, so
     * closing from fraction .5 lasts round(250 * .5) = 125 ms.
     */
    private static final long OPEN_DURATION = 320L;
    private static final long CLOSE_DURATION = 250L;
    /**
     * Fraction thresholds used by the overlay: source-only pairs reach zero alpha at .8,
     * crossfading sources vanish by .16, the backdrop's second alpha reaches zero at .25, and
     * moving pairs cross over during the .6 of the range that follows a .2 delay.
     */
    private static final float DISMISS_SOURCE_FADE_FRACTION = .8f;
    private static final float SOURCE_FADE_FRACTION = .16f;
    private static final float FRAME_FADE_IN_FRACTION = .25f;
    private static final float CONTENT_REVEAL_FRACTION = .6f;
    /**
     * Clearance in dp kept between staggered paths in horizontalSeparation; it is multiplied by
     * the display density where it is used.
     */
    private static final float OVERLAP_GAP_DP = 4f;

    private final Dialog dialog;
    private final View content;
    /**
     * Held weakly. Once it is cleared or collected, canAnimate(), prepare() and handOffClose() all
     * report that no morph is possible.
     */
    private final WeakReference<View> origin;
    private final ArrayList<Pair> pairs = new ArrayList<>();
    /**
     * Maps each view made invisible by hide() to its earlier visibility, with keys compared by
     * identity. restore() puts back only the views that are still INVISIBLE, so a visibility
     * another caller set in the meantime is kept.
     */
    private final IdentityHashMap<View, Integer> hidden = new IdentityHashMap<>();
    /**
     * Frame rectangles of the origin and the dialog content, relative to the decor. prepare() sets
     * them and the overlay interpolates between them on every frame.
     */
    private final RectF startBounds = new RectF();
    private final RectF endBounds = new RectF();
    /**
     * Reusable buffers. location is also overwritten by bounds(), so its values must be copied out
     * before the next call.
     */
    private final Rect scratch = new Rect();
    private final int[] location = new int[2];
    /**
     * Main-looper handler behind the close handoff's delayed posts; the scheduler's cancel()
     * removes its callbacks.
     */
    private final Handler closeHandler = new Handler(Looper.getMainLooper());
    /**
     * Eight values each, two per corner, in the layout Path.addRoundRect expects for the start and
     * end frame corners.
     */
    private final float[] startRadii = new float[8];
    private final float[] endRadii = new float[8];

    private MorphView overlay;
    private ViewGroup decor;
    private ValueAnimator animator;
    /**
     * Pre-draw listener that start() installs and removePending() clears; while it is non-null,
     * start() refuses to run again.
     */
    private ViewTreeObserver.OnPreDrawListener pending;
    private Runnable pendingDismiss;
    /**
     * Non-null while a finished close waits for the origin's window to draw its restored views.
     */
    private PostCommitRunner closeHandoff;
    private boolean prepared;
    private boolean released;
    private boolean closing;
    private boolean dragging;
    /**
     * Set on the first exception in onDraw; from then on canAnimate() and handOffClose() refuse.
     */
    private boolean drawFailed;
    /**
     * Morph progress: 0 puts the frame on the origin and 1 on the full dialog content.
     */
    private float fraction;
    private float dragStartFraction;
    /**
     * Identity of the gesture that owns the current drag; other owners are refused until it is
     * cancelled or finished.
     */
    @Nullable
    private Object dragOwner;
    private int startColor;
    private int endColor;
    private boolean roundedOrigin;
    @Nullable
    private PlayerAmbientDrawable originBackdrop;
    /**
     * -1 means the window's dim has not been captured yet, and 0 means the window has no dim, so
     * applyDim does nothing. appliedDim skips repeated setDimAmount calls with the same value.
     */
    private float dimTarget = -1f;
    private float appliedDim = -1f;
    private boolean dimFailureLogged;

    /**
     * Ignored while nothing is running. While an animation, drag or handoff is active, any change
     * of width or height in the content or decor leaves the captured bounds stale, so finish()
     * ends the transition; a move that keeps the size does not.
     */
    private final View.OnLayoutChangeListener layoutChange =
            (v, l, t, r, b, ol, ot, or, ob) -> {
                if (animator == null && !dragging && closeHandoff == null)
                    return;
                if (r - l != or - ol || b - t != ob - ot)
                    finish();
            };
    /**
     * Detaching the content ends everything through release(), which also removes this listener.
     */
    private final View.OnAttachStateChangeListener attachment =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    release();
                }
            };

    DialogMorphTransition(Dialog dialog, View content, @Nullable View origin) {
        this.dialog = dialog;
        this.content = content;
        this.origin = new WeakReference<>(origin);

        // Registered once here and removed only by release().
        content.addOnAttachStateChangeListener(attachment);
        // With an origin the overlay animates the window, so the system window animation is disabled.
        Window window = dialog.getWindow();
        if (origin != null && window != null)
            window.setWindowAnimations(0);
    }

    /**
     * Null sources or targets, a view paired with itself, and calls after release() are skipped
     * silently; the same pair added twice is stored twice. Every add method returns this for
     * chaining.
     */
    DialogMorphTransition addPair(@Nullable View from, @Nullable View to) {
        if (!released && from != null && to != null && from != to)
            pairs.add(new Pair(from, to, false));
        return this;
    }

    /**
     * Background pairs draw only each view's background drawable, stretched to the moving
     * rectangle, and keep their full bounds without text padding trimmed.
     */
    DialogMorphTransition addBackgroundPair(@Nullable View from, @Nullable View to) {
        if (!released && from != null && to != null && from != to)
            pairs.add(new Pair(from, to, true));
        return this;
    }

    DialogMorphTransition addDeferredPair(@Nullable View from, Supplier<View> to) {
        // The destination is supplied when prepare() runs.
        if (!released && from != null && to != null)
            pairs.add(new Pair(from, to));
        return this;
    }

    DialogMorphTransition addEarlyPair(@Nullable View from, @Nullable View to,
            float motionEnd) {
        if (!released && from != null && to != null && from != to) {
            Pair pair = new Pair(from, to, false);
            // motionEnd is clamped to [.1, 1] and a non-finite value becomes 1. For example, .5
            // makes the pair arrive halfway through the morph, and any value below 1 makes the
            // pair a candidate in configureArtworkClearance.
            pair.motionEnd = Float.isFinite(motionEnd) ? Math.max(.1f, Math.min(1f, motionEnd)) : 1f;
            pairs.add(pair);
        }
        return this;
    }

    DialogMorphTransition addSourceFade(@Nullable View from) {
        // A source-only pair has no target. The overlay keeps the source in place and fades it
        // out: at fraction .4 its alpha factor is 1 - .4 / .8 = .5.
        if (!released && from != null)
            pairs.add(new Pair(from));
        return this;
    }

    /**
     * Makes prepare() give the start frame fully rounded corners, half the shorter side, and take
     * the start color from the enclosing parents rather than the theme surface.
     */
    DialogMorphTransition roundOrigin() {
        roundedOrigin = true;
        return this;
    }

    /**
     * Ignored after release(). The overlay draws the backdrop over the origin bounds, weakening it
     * as the frame grows.
     */
    DialogMorphTransition setOriginBackdrop(@Nullable PlayerAmbientDrawable backdrop) {
        if (!released)
            originBackdrop = backdrop;
        return this;
    }

    void start() {
        // Does nothing while a start is pending, an animation is running, a drag is active, or
        // after a close or release.
        if (released || closing || pending != null || animator != null || dragging)
            return;

        // The window's dim is captured and set to zero first, so that it can grow with the morph.
        // If no morph is possible, it is set back to full at once.
        holdDim();

        if (!canAnimate()) {
            applyDim(1f);
            return;
        }

        // Preparation waits for the next pre-draw so that the content has a laid-out size. The
        // listener removes itself first, so it runs once, and it returns true to let that frame
        // draw.
        pending = () -> {
            removePending();
            if (released || !dialog.isShowing() || !tryPrepare()) {
                applyDim(1f);
                return true;
            }

            animate(0f, 1f, null);
            return true;
        };
        content.getViewTreeObserver().addOnPreDrawListener(pending);
        // Forces a traversal so the pre-draw listener fires even when nothing else changes.
        content.invalidate();
    }

    /**
     * Begins an interactive close. Unlike dismiss(), this does not start an
     * animation; a gesture supplies the progress.
     */
    boolean beginDrag(Object owner) {
        // The owner of an active drag may begin again, but another owner cannot take over. The
        // start is read before stopAnimator() clears the animator, so interrupting an open at .7
        // starts the drag from .7; if nothing is prepared yet it starts from 1.
        if (owner == null || (dragging && owner != dragOwner) || released || closing
                || !dialog.isShowing() || !canAnimate() || ownerIsClosing())
            return false;

        removePending();

        final float start = prepared ? fraction : 1f;
        stopAnimator();

        if (!prepared && !tryPrepare())
            return false;

        dragging = true;
        dragOwner = owner;
        dragStartFraction = start;
        fraction = start;
        if (overlay != null)
            overlay.invalidate();
        return true;
    }

    void dragTo(Object owner, float progress) {
        if (!dragging || owner != dragOwner || released || closing)
            return;

        // Losing the ability to animate in the middle of a gesture ends the transition through
        // finish().
        if (!canAnimate() || ownerIsClosing()) {
            finish();
            return;
        }

        // Maps progress linearly from the drag's start fraction down to 0. Starting at .8, a
        // progress of .25 gives .8 * .75 = .6; progress outside [0, 1] is clamped.
        fraction = dragStartFraction * (1f - clamp(progress));
        applyDim(fraction);
        if (overlay != null)
            overlay.invalidate();
    }

    void cancelDrag(Object owner) {
        if (!dragging || owner != dragOwner)
            return;

        dragging = false;
        dragOwner = null;

        // If the morph can no longer run, restore() shows the real views at once; otherwise the
        // morph animates back to fully open from where the drag left it.
        if (released || !dialog.isShowing() || !canAnimate() || ownerIsClosing()) {
            restore();
            return;
        }

        animate(fraction, 1f, null);
    }

    boolean isDragging() {
        return dragging;
    }

    boolean ownsDrag(Object owner) {
        // True only for the non-null owner of a live drag on a transition that is neither closing
        // nor released.
        return dragging && owner != null && owner == dragOwner
                && !released && !closing;
    }

    void dismiss(Runnable afterRestored) {
        // closing is never reset, so later dismiss, start and beginDrag calls are refused.
        if (closing)
            return;

        closing = true;
        pendingDismiss = afterRestored;
        removePending();

        // Without an animation, release() runs the callback through completeDismiss. If release()
        // had already run, the second completeDismiss() runs it instead; otherwise it finds
        // nothing left to run.
        if (released || !dialog.isShowing() || !canAnimate() || ownerIsClosing()) {
            release();
            completeDismiss();
            return;
        }

        // Closes from the current fraction, or from 1 if nothing was prepared, down to 0 and runs
        // the callback when the animation ends.
        final float start = prepared ? fraction : 1f;
        dragging = false;
        dragOwner = null;
        stopAnimator();

        if (!prepared && !tryPrepare()) {
            release();
            completeDismiss();
            return;
        }

        animate(start, 0f, this::completeDismiss);
    }

    void finish() {
        // Jumps to the end. Ending the animator runs its end listener, so restore() and any done
        // callback run there; without an animator they run here. If that end listener just began a
        // close handoff, the handoff is finished at once as well.
        removePending();
        dragging = false;
        dragOwner = null;

        if (animator != null) {
            animator.end();
        } else {
            restore();
            completeDismiss();
        }
        if (closeHandoff != null)
            closeHandoff.finish();
    }

    void release() {
        // Runs at most once. It clears the pairs, the origin reference and the backdrop, so later
        // calls cannot morph, and it still runs any pending dismiss callback.
        if (released)
            return;
        released = true;
        removePending();
        stopAnimator();
        restore();
        content.removeOnAttachStateChangeListener(attachment);
        pairs.clear();
        origin.clear();
        originBackdrop = null;
        completeDismiss();
    }

    private void completeDismiss() {
        // The field is cleared before the callback runs, so a re-entrant call cannot run it twice.
        Runnable runnable = pendingDismiss;
        pendingDismiss = null;
        if (runnable != null)
            runnable.run();
    }

    // When an early-moving pair's path crosses nearby text pairs, first align
    // their horizontal motion, then stagger their vertical slide. If the paths
    // still overlap, the early pair crossfades instead of moving.
    private void configureArtworkClearance() {
        // Reset first, because prepare() can run again on the same pairs after a restore.
        for (Pair pair : pairs) {
            pair.horizontalMotionEnd = pair.motionEnd;
            pair.verticalHoldUntil = 0f;
            pair.fadeInstead = false;
        }

        for (Pair current : pairs) {
            // Only active early pairs that are not backgrounds and whose target is not a TextView
            // are checked against the text pairs.
            if (!current.active || current.motionEnd >= 1f || current.backgroundOnly
                    || current.target instanceof TextView)
                continue;

            ArrayList<Pair> collisions = new ArrayList<>();
            float overlapGap = 16f * content.getResources().getDisplayMetrics().density;
            for (Pair other : pairs) {
                View source = other.source.get();
                // Collects text pairs whose source starts at or below the early pair's source
                // bottom, within half a pixel, and whose destination lies within a 16 dp band of
                // the early pair's destination vertically.
                if (!other.active || !(source instanceof TextView)
                        || !(other.target instanceof TextView)
                        || other.from.top < current.from.bottom - .5f
                        || other.to.top > current.to.bottom + overlapGap
                        || other.to.bottom < current.to.top - overlapGap)
                    continue;
                collisions.add(other);
            }

            if (!anyOverlap(current, collisions))
                continue;

            // First step: the colliding text pairs finish their horizontal motion together with
            // the early pair.
            for (Pair other : collisions)
                other.horizontalMotionEnd = current.motionEnd;

            if (!anyOverlap(current, collisions))
                continue;

            // Second step: take the latest start each collision needs for its vertical slide. Any
            // -1 cancels the stagger, and a hold of .9 or more is not applied.
            float clearVertical = 0f;
            for (Pair other : collisions) {
                float vertical = horizontalSeparation(current, other);
                if (vertical < 0f) {
                    clearVertical = -1f;
                    break;
                }
                clearVertical = Math.max(clearVertical, vertical);
            }

            if (clearVertical >= 0f && clearVertical < .9f) {
                for (Pair other : collisions)
                    other.verticalHoldUntil = clearVertical;
            }
            if (anyOverlap(current, collisions)) {
                // Staggering did not separate the paths: crossfade this pair instead.
                current.fadeInstead = true;
                // The colliding text pairs then hold their vertical slide until .18 of the morph.
                for (Pair other : collisions)
                    other.verticalHoldUntil = .18f;
            }
        }
    }

    /**
     * True when the pair's path meets the path of any collected pair.
     */
    private static boolean anyOverlap(Pair pair, ArrayList<Pair> collisions) {
        for (Pair other : collisions)
            if (pathsOverlap(pair, other))
                return true;
        return false;
    }

    /**
     * Returns the fraction at which the second pair may begin its vertical slide while both pairs
     * move apart horizontally, or -1 when their destinations do not end up side by side. Example:
     * start overlap 20, arrival gap 40, clearance 4 dp at density 2 = 8; (min(20, 8) + 20) / 60 ≈
     * .47, times a motionEnd of .5 ≈ .23.
     */
    private float horizontalSeparation(Pair first, Pair second) {
        final float clearance = OVERLAP_GAP_DP
                * content.getResources().getDisplayMetrics().density;
        if (second.to.left >= first.to.right) {
            float starting = first.from.right - second.from.left;
            // The horizontal gap grows linearly from -starting to arrival; the result is the point
            // where it reaches half the arrival gap or the clearance, whichever is smaller.
            float arrival = second.to.left - first.to.right;
            if (arrival <= 0f)
                return -1f;
            return first.motionEnd * clamp((Math.min(arrival / 2f, clearance) + starting)
                    / (starting + arrival));
        }
        // Mirror case, with the second destination to the left of the first.
        if (second.to.right <= first.to.left) {
            float starting = second.from.right - first.from.left;
            float arrival = first.to.left - second.to.right;
            if (arrival <= 0f)
                return -1f;
            return first.motionEnd * clamp((Math.min(arrival / 2f, clearance) + starting)
                    / (starting + arrival));
        }
        return -1f;
    }

    private static boolean pathsOverlap(Pair first, Pair second) {
        // The rectangle edges are piecewise linear between these checkpoints,
        // so each interval is checked from its endpoints.
        float[] checkpoints = {0f, 1f, first.motionEnd, second.motionEnd,
                first.horizontalMotionEnd, second.horizontalMotionEnd,
                first.verticalHoldUntil, second.verticalHoldUntil};
        // Adjacent sorted checkpoints form the intervals; repeated values give empty intervals,
        // which are skipped.
        Arrays.sort(checkpoints);
        RectF firstStart = new RectF(), firstEnd = new RectF();
        RectF secondStart = new RectF(), secondEnd = new RectF();
        for (int i = 1; i < checkpoints.length; i++) {
            if (checkpoints[i] <= checkpoints[i - 1])
                continue;
            pairBounds(first, checkpoints[i - 1], firstStart);
            pairBounds(first, checkpoints[i], firstEnd);
            pairBounds(second, checkpoints[i - 1], secondStart);
            pairBounds(second, checkpoints[i], secondEnd);

            // Each difference is positive when that pair of opposite edges overlaps; the
            // rectangles intersect only while all four are positive.
            float[] startDiff = {
                    firstStart.right - secondStart.left,
                    secondStart.right - firstStart.left,
                    firstStart.bottom - secondStart.top,
                    secondStart.bottom - firstStart.top
            };
            float[] endDiff = {
                    firstEnd.right - secondEnd.left,
                    secondEnd.right - firstEnd.left,
                    firstEnd.bottom - secondEnd.top,
                    secondEnd.bottom - firstEnd.top
            };
            float earliest = 0f;
            float latest = 1f;
            for (int edge = 0; edge < startDiff.length; edge++) {
                // Narrow the interval in which this edge pair overlaps by more than half a pixel.
                float start = startDiff[edge] - .5f;
                float end = endDiff[edge] - .5f;
                if (start <= 0f && end <= 0f) {
                    latest = -1f;
                    break;
                }
                if (start > 0f && end > 0f)
                    continue;

                // Where the difference crosses the half-pixel threshold, as a fraction of this
                // interval: from -1.5 to 2.5 it crosses at 1.5 / 4 = .375. A rising difference
                // bounds the start of the overlap and a falling one its end.
                float intersection = -start / (end - start);
                if (end > start)
                    earliest = Math.max(earliest, intersection);
                else
                    latest = Math.min(latest, intersection);
            }
            // A non-empty window in which all four differences stay positive means the paths
            // collide.
            if (latest > earliest)
                return true;
        }
        return false;
    }

    private boolean canAnimate() {
        View origin = this.origin.get();
        // Once the transition is prepared, the origin is hidden and so not shown, so only its
        // attachment is checked. Before that, it must be shown, not fully transparent and at least
        // partly visible on screen.
        return !drawFailed && motionEnabled() && origin != null
                && origin.isAttachedToWindow()
                && (prepared || (origin.isShown() && origin.getAlpha() > 0f
                && origin.getGlobalVisibleRect(scratch)));
    }

    private boolean tryPrepare() {
        // An exception while measuring or hiding views is logged, and restore() puts back anything
        // already hidden.
        try {
            return prepare();
        } catch (Exception e) {
            Diagnostics.w("Dialog morph prepare: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            restore();
            return false;
        }
    }

    private boolean prepare() {
        Window window = dialog.getWindow();
        View origin = this.origin.get();
        // Needs attached content with a laid-out, non-zero size and a ViewGroup decor.
        if (window == null
                || origin == null
                || !(window.getDecorView() instanceof ViewGroup)
                || !content.isAttachedToWindow()
                || content.getWidth() == 0
                || content.getHeight() == 0)
            return false;

        decor = (ViewGroup) window.getDecorView();
        window.setWindowAnimations(0);

        // All rectangles are stored relative to the decor's screen position, matching the overlay
        // that is laid out at the decor's origin.
        decor.getLocationOnScreen(location);
        int offsetX = location[0];
        int offsetY = location[1];
        bounds(origin, startBounds, offsetX, offsetY);
        bounds(content, endBounds, offsetX, offsetY);
        // An origin that lies entirely outside the decor's area leaves nothing to morph from.
        if (!RectF.intersects(startBounds, new RectF(0, 0, decor.getWidth(), decor.getHeight())))
            return false;

        // Each color is the view's background tint or its plain or gradient fill, composited over
        // the theme surface. A rounded origin uses its parents' composite as the base instead, and
        // both colors are made opaque below.
        int fallback = ThemeEngine.colorOrFallback(ColorSlot.SURFACE,
                ContextCompat.getColor(content.getContext(), R.color.mySurfaceColor));
        endColor = surfaceColor(content, fallback);
        startColor = surfaceColor(origin, roundedOrigin
                ? enclosingSurfaceColor(origin, fallback)
                : fallback);
        surfaceRadii(origin, startRadii);
        if (roundedOrigin)
            Arrays.fill(startRadii, Math.min(startBounds.width(), startBounds.height()) / 2f);
        surfaceRadii(content, endRadii);
        startColor = ColorUtils.setAlphaComponent(startColor, 255);
        endColor = ColorUtils.setAlphaComponent(endColor, 255);

        // Resolve every deferred destination before any target is hidden or
        // any source-to-target path is chosen.
        for (Pair pair : pairs) {
            View from = pair.source.get();
            if (pair.lookup != null)
                pair.target = pair.lookup.get();
            // This check must run before hide() below, because isShown() turns false for hidden
            // views. Inactive pairs are neither hidden nor drawn.
            pair.active = from != null && from.isShown()
                    && from.isAttachedToWindow() && from.getAlpha() > 0f
                    && (pair.sourceOnly || (pair.target != null && pair.target.isShown()
                    && pair.target.getWidth() > 0 && pair.target.getHeight() > 0));
            if (!pair.active)
                continue;
            bounds(from, pair.from, offsetX, offsetY);
            pair.sourceAlpha = from.getAlpha();
            if (pair.sourceOnly)
                continue;
            bounds(pair.target, pair.to, offsetX, offsetY);
            if (!pair.backgroundOnly) {
                // Text pairs are measured by their text area alone; draw() removes the same
                // padding when painting, so the glyphs line up.
                trimTextPadding(from, pair.from);
                trimTextPadding(pair.target, pair.to);
            }
            // Alphas are captured before hiding, and the overlay scales its fades by them.
            pair.targetAlpha = pair.target.getAlpha();
        }
        configureArtworkClearance();

        overlay = new MorphView();
        // Views in a ViewOverlay are not laid out by their host, so the overlay's size is set
        // directly to the decor's.
        overlay.layout(0, 0, decor.getWidth(), decor.getHeight());
        decor.getOverlay().add(overlay);

        // The real views become invisible and only the overlay's painted copies remain; hide()
        // ignores nulls and views hidden already.
        hide(content);
        hide(origin);
        for (Pair pair : pairs) {
            if (pair.active) {
                hide(pair.source.get());
                hide(pair.target);
            }
        }

        // From here on, a size change of the content or decor ends the transition through
        // layoutChange.
        content.addOnLayoutChangeListener(layoutChange);
        decor.addOnLayoutChangeListener(layoutChange);
        prepared = true;
        return true;
    }

    private void animate(float start, float end, @Nullable Runnable done) {
        fraction = start;
        animator = ValueAnimator.ofFloat(start, end);
        // Duration scales with distance: opening from .25 to 1 takes round(320 * .75) = 240 ms,
        // and never less than 1 ms.
        animator.setDuration(Math.max(1,
                Math.round((end > start ? OPEN_DURATION : CLOSE_DURATION)
                        * Math.abs(end - start))));
        animator.setInterpolator(new PathInterpolator(.2f, 0f, 0f, 1f));
        animator.addUpdateListener(value -> {
            fraction = ((Number) value.getAnimatedValue()).floatValue();
            applyDim(fraction);
            if (overlay != null)
                overlay.invalidate();
        });

        // Captures this animator, so an end callback from an animator that was replaced is
        // ignored.
        ValueAnimator running = animator;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (DialogMorphTransition.this.animator != running)
                    return;
                DialogMorphTransition.this.animator = null;
                // A finished close first tries to hand off; if that succeeds, the handoff's
                // completion runs restore() and done later.
                if (end == 0f && closing && done != null && handOffClose(done))
                    return;
                restore();
                if (done != null)
                    done.run();
            }
        });
        animator.start();
    }

    // Hands the end of a close over to the source window, keeping the overlay
    // until that window has drawn its restored views.
    private boolean handOffClose(Runnable done) {
        // A handoff is refused when the origin shares the dialog's window (its root is the decor)
        // or when that root is detached; restore() then ends everything at once.
        if (released || drawFailed || !prepared || overlay == null || decor == null
                || !motionEnabled() || ownerIsClosing())
            return false;

        View origin = this.origin.get();
        if (origin == null || !origin.isAttachedToWindow())
            return false;

        View root = origin.getRootView();
        if (root == decor || !root.isAttachedToWindow())
            return false;

        try {
            // Reveal only the hidden views that live in the source window.
            Iterator<Map.Entry<View, Integer>> states = hidden.entrySet().iterator();
            while (states.hasNext()) {
                Map.Entry<View, Integer> entry = states.next();
                View view = entry.getKey();
                // The content stays hidden, and entries from other roots stay in the map for
                // restore().
                if (view == content || view.getRootView() != root)
                    continue;
                if (view.getVisibility() == View.INVISIBLE)
                    view.setVisibility(entry.getValue());
                states.remove();
            }

            ViewTreeObserver observer = root.getViewTreeObserver();
            // The scheduler gives PostCommitRunner frame posts on the origin's root, a
            // frame-commit callback on API 29 and later with hardware acceleration, and delayed
            // posts on the main handler. Its completion clears the handoff, restores the views and
            // runs done.
            closeHandoff = new PostCommitRunner(new PostCommitRunner.Scheduler() {
                @Override
                public void nextFrame(Runnable frame) {
                    root.postOnAnimation(frame);
                }

                @Override
                public boolean awaitCommit(Runnable committed) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && root.isHardwareAccelerated() && observer.isAlive()) {
                        try {
                            observer.registerFrameCommitCallback(committed);
                            return true;
                        } catch (Exception e) {
                            Diagnostics.w("Dialog morph frame commit: "
                                    + e.getClass().getSimpleName() + ": "
                                    + e.getMessage());
                            Logger.printStackTrace(e);
                            return false;
                        }
                    }
                    return false;
                }

                @Override
                public void afterDelay(Runnable delayed, long milliseconds) {
                    closeHandler.postDelayed(delayed, milliseconds);
                }

                @Override
                public void cancel(Runnable committed) {
                    closeHandler.removeCallbacks(committed);
                    root.removeCallbacks(committed);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            // The observer captured earlier may no longer be alive, so the root's
                            // current observer is tried instead.
                            ViewTreeObserver target = observer.isAlive()
                                    ? observer : root.getViewTreeObserver();
                            if (target.isAlive())
                                target.unregisterFrameCommitCallback(committed);
                        } catch (Exception e) {
                            Diagnostics.w("Dialog morph frame cleanup: "
                                    + e.getClass().getSimpleName() + ": "
                                    + e.getMessage());
                            Logger.printStackTrace(e);
                        }
                    }
                }
            }, () -> {
                closeHandoff = null;
                restore();
                done.run();
            });
            closeHandoff.start();
            // Redraws the origin's window so the views just revealed appear.
            root.invalidate();
            overlay.invalidate();
            return true;
        } catch (Exception e) {
            Diagnostics.w("Dialog morph close handoff: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return false;
        }
    }

    private void restore() {
        // The field is cleared before cancel(), so that nothing reached from cancel() sees a
        // handoff still in place.
        PostCommitRunner handoff = closeHandoff;
        closeHandoff = null;
        if (handoff != null)
            handoff.cancel();
        // A close keeps the dim at its current fraction, which is zero after a full close; every
        // other case goes back to full dim.
        applyDim(closing ? fraction : 1f);
        dragging = false;
        dragOwner = null;
        content.removeOnLayoutChangeListener(layoutChange);
        if (decor != null) {
            decor.removeOnLayoutChangeListener(layoutChange);
            if (overlay != null)
                decor.getOverlay().remove(overlay);
        }
        overlay = null;
        for (Map.Entry<View, Integer> entry : hidden.entrySet())
            if (entry.getKey().getVisibility() == View.INVISIBLE)
                entry.getKey().setVisibility(entry.getValue());
        hidden.clear();
        // Allows a later prepare() to measure and hide everything again.
        prepared = false;
    }

    private void stopAnimator() {
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            // Listeners are removed before cancel(), so cancelling does not trigger
            // onAnimationEnd, restore() or a done callback.
            running.removeAllUpdateListeners();
            running.removeAllListeners();
            running.cancel();
        }
    }

    private void removePending() {
        if (pending == null)
            return;
        // A dead observer is skipped; the listener reference is dropped either way.
        if (content.getViewTreeObserver().isAlive())
            content.getViewTreeObserver().removeOnPreDrawListener(pending);
        pending = null;
    }

    private boolean ownerIsClosing() {
        // Falls back to the content's context when the dialog has no owner activity.
        Activity activity = dialog.getOwnerActivity();
        if (activity == null && content.getContext() instanceof Activity)
            activity = (Activity) content.getContext();
        return activity != null && (activity.isFinishing() || activity.isDestroyed());
    }

    static boolean motionEnabled() {
        // False when the system's animator duration scale is zero.
        return ValueAnimator.areAnimatorsEnabled();
    }

    private void holdDim() {
        Window window = dialog.getWindow();
        // The dim is captured once: dimAmount if FLAG_DIM_BEHIND is set, otherwise 0, which turns
        // applyDim off.
        if (window == null || dimTarget >= 0f)
            return;

        WindowManager.LayoutParams attributes = window.getAttributes();
        dimTarget = (attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0
                ? attributes.dimAmount : 0f;
        applyDim(0f);
    }

    private void applyDim(float progress) {
        Window window = dialog.getWindow();
        if (dimTarget <= 0f || window == null || !dialog.isShowing())
            return;

        // Scales the captured dim by progress: with a dimAmount of .6, fraction .5 gives .3.
        float dim = dimTarget * clamp(progress);
        if (dim == appliedDim)
            return;
        appliedDim = dim;

        // A failed dim change is logged once and does not abort the animation.
        try {
            window.setDimAmount(dim);
        } catch (Exception e) {
            if (dimFailureLogged)
                return;
            dimFailureLogged = true;
            Diagnostics.w("Dialog morph dim: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    private void bounds(View view, RectF output, int offsetX, int offsetY) {
        // Overwrites the shared location array, so callers must copy their offsets out first, as
        // prepare() does.
        view.getLocationOnScreen(location);
        output.set(location[0] - offsetX, location[1] - offsetY,
                location[0] - offsetX + view.getWidth(),
                location[1] - offsetY + view.getHeight());
    }

    private void hide(View view) {
        // Records only the first visibility seen, so hiding a view twice still restores its value
        // from before the morph.
        if (view == null || hidden.containsKey(view))
            return;
        hidden.put(view, view.getVisibility());
        view.setVisibility(View.INVISIBLE);
    }

    private static void pairBounds(Pair pair, float value, RectF output) {
        // Horizontal edges finish at horizontalMotionEnd.
        float horizontal = clamp(value / pair.horizontalMotionEnd);
        // Vertical edges either wait until verticalHoldUntil or finish at motionEnd.
        float vertical = pair.verticalHoldUntil > 0f
                ? clamp((value - pair.verticalHoldUntil) / (1f - pair.verticalHoldUntil))
                : clamp(value / pair.motionEnd);
        // With motionEnd .5 and value .25, both factors are .5 and the edges sit halfway; with
        // verticalHoldUntil .4, value .7 gives a vertical factor of .3 / .6 = .5.
        output.set(
                pair.from.left + (pair.to.left - pair.from.left) * horizontal,
                pair.from.top + (pair.to.top - pair.from.top) * vertical,
                pair.from.right + (pair.to.right - pair.from.right) * horizontal,
                pair.from.bottom + (pair.to.bottom - pair.from.bottom) * vertical);
    }

    /**
     * Linear interpolation of all four edges by the same factor.
     */
    private static void interpolate(RectF from, RectF to, float value, RectF output) {
        output.set(
                from.left + (to.left - from.left) * value,
                from.top + (to.top - from.top) * value,
                from.right + (to.right - from.right) * value,
                from.bottom + (to.bottom - from.bottom) * value);
    }

    private static int surfaceColor(View view, int fallback) {
        // Checks the background tint list for the current drawable state, then a plain color
        // background, then a gradient fill; translucent colors are composited over the fallback.
        ColorStateList tint = view.getBackgroundTintList();
        if (tint != null)
            return ColorUtils.compositeColors(tint.getColorForState(
                    view.getDrawableState(), tint.getDefaultColor()), fallback);

        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable)
            return ColorUtils.compositeColors(((ColorDrawable) background).getColor(), fallback);
        if (background instanceof GradientDrawable) {
            tint = ((GradientDrawable) background).getColor();
            if (tint != null)
                return ColorUtils.compositeColors(tint.getColorForState(
                        view.getDrawableState(), tint.getDefaultColor()), fallback);
        }
        return fallback;
    }

    // Composites the surface colors of the enclosing parents, nearest first,
    // until an opaque one is found.
    private static int enclosingSurfaceColor(View view, int fallback) {
        // Transparent parents are skipped, a translucent one is composited over the colors of the
        // parents beyond it, and the fallback applies when no parent has a color.
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View container = (View) parent;
            int color = surfaceColor(container, Color.TRANSPARENT);
            if (Color.alpha(color) == 255)
                return color;
            if (Color.alpha(color) != Color.TRANSPARENT)
                return ColorUtils.compositeColors(color, enclosingSurfaceColor(container, fallback));
            parent = container.getParent();
        }
        return fallback;
    }

    private static void surfaceRadii(View view, float[] output) {
        Arrays.fill(output, 0f);
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) background;
            float[] radii = null;
            try {
                radii = drawable.getCornerRadii();
            } catch (NullPointerException ignored) {
                // Fall back to the uniform corner radius below.
            }
            // A null or short radii array falls back to the uniform corner radius.
            if (radii != null && radii.length >= output.length) {
                System.arraycopy(radii, 0, output, 0, output.length);
            } else {
                Arrays.fill(output, drawable.getCornerRadius());
            }
        } else if (view.getOutlineProvider() != null) {
            Outline outline = new Outline();
            view.getOutlineProvider().getOutline(view, outline);
            Rect rectangle = new Rect();
            if (outline.getRect(rectangle))
                Arrays.fill(output, Math.max(0f, outline.getRadius()));
        }
        for (int i = 0; i < output.length; i++)
            if (!Float.isFinite(output[i]) || output[i] < 0f)
                output[i] = 0f;
    }

    private static void trimTextPadding(View view, RectF output) {
        // Views with no text, or empty text, keep their full bounds.
        if (!hasText(view))
            return;
        TextView text = (TextView) view;
        output.left += text.getTotalPaddingLeft();
        output.right -= text.getTotalPaddingRight();
        output.top += text.getTotalPaddingTop();
        output.bottom -= text.getTotalPaddingBottom();
    }

    private static boolean hasText(View view) {
        return view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText());
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float sourceFadeAlpha(float progress) {
        // Full at 0, .5 at fraction .4, and 0 from .8 on.
        return 1f - clamp(progress / DISMISS_SOURCE_FADE_FRACTION);
    }

    /**
     * One element of the morph, built with a fixed target, a supplied target resolved in
     * prepare(), or a source alone. from and to are relative to the decor; active and the alphas
     * are set by prepare(), and the timing fields shape the path in pairBounds.
     */
    private static final class Pair {
        final WeakReference<View> source;
        final Supplier<View> lookup;
        final RectF from = new RectF();
        final RectF to = new RectF();
        final boolean backgroundOnly;
        final boolean sourceOnly;
        /**
         * Not final, because deferred pairs set it from lookup in prepare().
         */
        View target;
        boolean active;
        float sourceAlpha;
        float targetAlpha;
        float motionEnd = 1f;
        float horizontalMotionEnd = 1f;
        float verticalHoldUntil;
        boolean fadeInstead;

        Pair(View source, View target, boolean backgroundOnly) {
            this.source = new WeakReference<>(source);
            this.target = target;
            this.lookup = null;
            this.backgroundOnly = backgroundOnly;
            this.sourceOnly = false;
        }

        Pair(View source, Supplier<View> target) {
            this.source = new WeakReference<>(source);
            this.lookup = target;
            this.backgroundOnly = false;
            this.sourceOnly = false;
        }

        Pair(View source) {
            this.source = new WeakReference<>(source);
            this.lookup = null;
            this.backgroundOnly = false;
            this.sourceOnly = true;
        }
    }

    /**
     * Overlay view that repaints the whole morph on each frame from the outer class's fraction,
     * bounds and pairs.
     */
    private final class MorphView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final float[] frameRadii = new float[8];
        private final RectF frame = new RectF();
        private final RectF part = new RectF();
        private final Outline outline = new Outline();
        private final Rect outlineRect = new Rect();
        private final RectF outlineBounds = new RectF();
        private final Path outlinePath = new Path();

        MorphView() {
            super(content.getContext());
            // It only paints copies, so accessibility services skip it.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Order: clip to the rounded interpolated frame, fill the blended color, draw the
            // optional backdrop, fade in the content after .2, then draw the pairs on top.
            int count = canvas.save();
            try {
                float value = clamp(fraction);
                interpolate(startBounds, endBounds, value, frame);
                for (int i = 0; i < frameRadii.length; i++)
                    frameRadii[i] = startRadii[i] + (endRadii[i] - startRadii[i]) * value;
                clip.rewind();
                clip.addRoundRect(frame, frameRadii, Path.Direction.CW);
                canvas.clipPath(clip);
                paint.setColor(ColorUtils.blendARGB(startColor, endColor, value));
                canvas.drawRect(frame, paint);
                if (originBackdrop != null)
                    originBackdrop.drawLayer(canvas, startBounds, 1f - value,
                            1f - clamp(value / FRAME_FADE_IN_FRACTION));
                // The content's alpha rises from 0 at .2 to full at 1; at .6 it is .5 times the
                // content's own alpha.
                draw(canvas, content, endBounds, clamp((value - .2f) / .8f)
                        * content.getAlpha(), false, true);
                for (Pair pair : pairs) {
                    View source = pair.source.get();
                    if (!pair.active || source == null || !source.isAttachedToWindow())
                        continue;
                    if (pair.sourceOnly) {
                        draw(canvas, source, pair.from, pair.sourceAlpha * sourceFadeAlpha(value), false, true);
                    } else if (pair.fadeInstead) {
                        draw(canvas, source, pair.from, pair.sourceAlpha
                                * (1f - clamp(value / SOURCE_FADE_FRACTION)), false, false);
                        draw(canvas, pair.target, pair.to, pair.targetAlpha
                                * clamp((value - .82f) / .18f), false, false);
                    } else {
                        pairBounds(pair, value, part);
                        // Both copies share the moving rectangle; at .5, reveal is .3 / .6 = .5,
                        // so each is drawn at half its alpha.
                        float reveal = clamp((value - .2f) / CONTENT_REVEAL_FRACTION);
                        draw(canvas, source, part, pair.sourceAlpha * (1f - reveal),
                                pair.backgroundOnly, false);
                        draw(canvas, pair.target, part, pair.targetAlpha * reveal,
                                pair.backgroundOnly, false);
                    }
                }
            } catch (Exception e) {
                // Only the first failure is logged; drawFailed then blocks canAnimate(), and
                // finish() is posted instead of being run inside drawing.
                if (!drawFailed) {
                    drawFailed = true;
                    Diagnostics.w("Dialog morph draw: "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
                    Logger.printStackTrace(e);
                    post(DialogMorphTransition.this::finish);
                }
            } finally {
                canvas.restoreToCount(count);
            }
        }

        private void draw(Canvas canvas, View view, RectF bounds, float alpha, boolean layered,
                          boolean wholeView) {
            // Scales a view's own drawing into bounds. A whole view or background is stretched;
            // text keeps the scale of its height and follows horizontal gravity; other views,
            // except a TimeBar, are scaled uniformly and centered.
            if (alpha <= 0f || view.getWidth() == 0 || view.getHeight() == 0 || bounds.isEmpty())
                return;

            int count = canvas.save();
            try {
                canvas.clipRect(bounds);
                int left = 0;
                int right = 0;
                int top = 0;
                int bottom = 0;
                if (!wholeView && !layered && hasText(view)) {
                    TextView text = (TextView) view;
                    left = text.getTotalPaddingLeft();
                    right = text.getTotalPaddingRight();
                    top = text.getTotalPaddingTop();
                    bottom = text.getTotalPaddingBottom();
                }

                // Drawing is skipped when padding leaves no content area.
                int contentWidth = view.getWidth() - left - right;
                int contentHeight = view.getHeight() - top - bottom;
                if (contentWidth <= 0 || contentHeight <= 0)
                    return;

                float scaleX = bounds.width() / contentWidth;
                float scaleY = bounds.height() / contentHeight;
                float x = bounds.left;
                float y = bounds.top;
                if (!wholeView && !layered && !(view instanceof TimeBar)) {
                    if (hasText(view)) {
                        int align = Gravity.getAbsoluteGravity(((TextView) view).getGravity(),
                                view.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
                        // For example, with a bounds width of 200, a content width of 100 and
                        // scaleY 1.5, the text is 150 wide, so centering adds 25.
                        if (align == Gravity.CENTER_HORIZONTAL)
                            x += (bounds.width() - contentWidth * scaleY) / 2f;
                        else if (align == Gravity.RIGHT)
                            x += bounds.width() - contentWidth * scaleY;
                        scaleX = scaleY;
                    } else {
                        scaleX = Math.min(scaleX, scaleY);
                        x += (bounds.width() - contentWidth * scaleX) / 2f;
                        y += (bounds.height() - contentHeight * scaleX) / 2f;
                        scaleY = scaleX;
                    }
                }

                canvas.translate(x, y);
                canvas.scale(scaleX, scaleY);
                canvas.translate(-left, -top);
                canvas.clipRect(left, top, view.getWidth() - right, view.getHeight() - bottom);

                Drawable background = view.getBackground();
                // The background is sized to the whole view before it is drawn directly or through
                // view.draw().
                if (background != null)
                    background.setBounds(0, 0, view.getWidth(), view.getHeight());
                // The view's clip-to-outline is reproduced by hand with a rounded rectangle when
                // the outline is rectangular.
                if (view.getClipToOutline() && view.getOutlineProvider() != null) {
                    outline.setEmpty();
                    view.getOutlineProvider().getOutline(view, outline);
                    if (outline.getRect(outlineRect)) {
                        outlineBounds.set(outlineRect);
                        outlinePath.rewind();
                        outlinePath.addRoundRect(outlineBounds, Math.max(0f, outline.getRadius()),
                                Math.max(0f, outline.getRadius()), Path.Direction.CW);
                        canvas.clipPath(outlinePath);
                    }
                }
                // The layer applies the alpha to the whole view at once, so overlapping parts fade
                // together.
                canvas.saveLayerAlpha(0, 0, view.getWidth(), view.getHeight(),
                        Math.round(clamp(alpha) * 255f));

                if (layered) {
                    if (background != null)
                        background.draw(canvas);
                } else if (wholeView && view == content) {
                    drawContent(canvas, view);
                } else {
                    view.draw(canvas);
                }
            } finally {
                canvas.restoreToCount(count);
            }
        }
    }

    private static void drawContent(Canvas canvas, View view) {
        Drawable background = view.getBackground();
        if (!(background instanceof GradientDrawable)) {
            view.draw(canvas);
            return;
        }
        // The overlay already paints the frame, so the content's own
        // GradientDrawable background is suppressed while drawing it.
        int alpha = background.getAlpha();
        try {
            background.setAlpha(0);
            view.draw(canvas);
        } finally {
            // Restored in finally, so the background keeps its alpha even if drawing throws.
            background.setAlpha(alpha);
        }
    }
}
