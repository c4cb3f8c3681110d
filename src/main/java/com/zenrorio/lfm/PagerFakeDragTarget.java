package com.zenrorio.lfm;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * {@link PredictiveBackMotion.Target} that leans a {@link ViewPager2} toward a target page
 * through the pager's fake-drag API ({@code beginFakeDrag}/{@code fakeDragBy}/{@code endFakeDrag}).
 *
 * <ul>
 *   <li>{@code begin()} starts a fake drag when the pager is idle and the target differs from the
 *       current page; returns 0 on success and 2 otherwise.</li>
 *   <li>{@code progress(f)} drags the content by {@code f · direction · leanScale · pageWidth},
 *       spending only the difference from what was already applied.</li>
 *   <li>{@code cancel()} / {@link #abort()} rewinds to the start page and ends the drag.</li>
 *   <li>{@link #commit(int, boolean)} ends the drag and moves the pager to the chosen page.</li>
 * </ul>
 */
final class PagerFakeDragTarget implements PredictiveBackMotion.Target {

    /** Cap on the lean toward a non-adjacent target, as a fraction of the page width. */
    static final float FAR_TARGET_LEAN = 0.45f;

    private final ViewPager2 pager;

    /** Target position the drag leans toward. */
    private int target = -1;
    /** Pager position that must stay current for the drag to be alive (captured at begin). */
    private int startItem = -1;
    /** Drag offset in px applied so far. */
    private int applied;
    /** Pager content width in px (width minus horizontal padding). */
    private int pageWidth;
    /** Sign of the fake-drag offset, corrected for layout direction. */
    private int direction;
    /** Fraction of the page width the full lean covers. */
    private float leanScale;

    PagerFakeDragTarget(@NonNull ViewPager2 pager) {
        this.pager = pager;
    }

    /** Sets the page the drag leans toward; call before {@link #begin()}. */
    void setTarget(int target) {
        this.target = target;
    }

    // ---------- PredictiveBackMotion.Target ----------

    @Override
    public int begin() {
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        // A return of 2 means nothing was started; 0 means a fake drag is live.
        if (pager.isFakeDragging() || adapter == null) return 2;

        int count = adapter.getItemCount();
        int current = pager.getCurrentItem();
        int widthPx = pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        // The target must be a valid page other than the current one. A zero width would leave
        // nothing to drag.
        if (count <= 0 || target < 0 || target >= count || target == current || widthPx <= 0) return 2;
        if (pager.getVisibility() != View.VISIBLE || !pager.isAttachedToWindow()) return 2;
        // Don't steer a scroll that is already in flight.
        if (pager.getScrollState() != ViewPager2.SCROLL_STATE_IDLE) return 2;

        // beginFakeDrag can refuse and return false; the drag state is then left untouched.
        if (!pager.beginFakeDrag()) return 2;

        startItem = current;
        applied = 0;
        pageWidth = widthPx;
        boolean rtl = pager.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // A positive fakeDragBy offset moves the content toward the previous page in LTR.
        int movement = target < current ? 1 : -1;
        // For example, current 5 and target 2 in LTR gives +1, which moves toward earlier pages.
        // In RTL the sign flips to -1.
        direction = movement * (rtl ? -1 : 1);
        float maxLean = Math.abs(target - current) > 1 ? Math.min(1.0f / 3.0f, FAR_TARGET_LEAN) : 1.0f / 3.0f;
        leanScale = maxLean / 1.0f;
        return 0;
    }

    @Override
    public boolean cancel() {
        boolean wasDragging = pager.isFakeDragging();
        abort();
        // Reports whether a drag was live before abort(), not whether the rewind succeeded.
        return wasDragging;
    }

    @Override
    public boolean isAlive() {
        // Alive while dragging and the current page is still the captured start page.
        return pager.isFakeDragging() && pager.getCurrentItem() == startItem;
    }

    @Override
    public void progress(float factor) {
        // Ticks after the drag ended, or after the pager left startItem, are ignored.
        if (!isAlive()) return;
        // Spend only the delta from the already applied offset; a rejected fakeDragBy leaves
        // `applied` unchanged so the next tick retries.
        int wanted = Math.round(direction * factor * leanScale * pageWidth);
        int delta = wanted - applied;
        if (delta == 0) return;
        if (pager.fakeDragBy(delta)) applied = wanted;
    }

    /** Rewinds the fake drag back to the start page and ends it. */
    void abort() {
        try {
            if (pager.isFakeDragging()) {
                int rewind = rewindToStartPage();
                // The rewind comes from the laid-out start page, so it also undoes offsets not
                // tracked in `applied`.
                if (rewind != 0) pager.fakeDragBy(rewind);
                pager.endFakeDrag();
            }
        } catch (Exception e) {
            Diagnostics.w(
                    "PagerFakeDragTarget: abort failed: "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
        // Reset even when the rewind or endFakeDrag threw, so the next begin() starts from zero.
        applied = 0;
    }

    /**
     * Offset in px that brings the start page back to its resting position, measured from the
     * start page's child; falls back to {@code -applied} when the layout is unavailable.
     */
    private int rewindToStartPage() {
        // ViewPager2 holds its pages in a RecyclerView as its first child.
        View startChild = pager.getChildAt(0);
        if (startChild instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) startChild;
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            View holder = lm != null ? lm.findViewByPosition(startItem) : null;
            if (holder != null) {
                // For example, padding 0 and a start page at left -180 give a rewind of +180.
                return rv.getPaddingLeft() - lm.getDecoratedLeft(holder);
            }
        }
        return -applied;
    }

    /**
     * Ends a live drag and moves the pager to {@code target}, smooth or instant.
     * Returns {@code false} when no drag is live.
     */
    boolean commit(int target, boolean smooth) {
        if (!pager.isFakeDragging()) return false;
        // Measured before endFakeDrag, while the start page is still offset.
        int rewind = rewindToStartPage();
        // Only the sign survives. The one-pixel nudge below uses it after the drag has ended.
        int sign = Integer.signum(rewind);
        applied = 0;
        pager.endFakeDrag();

        // Nudge the content by one pixel against the remaining offset before changing pages.
        if (rewind != 0 && target != pager.getCurrentItem()) {
            try {
                View child = pager.getChildAt(0);
                if (child instanceof RecyclerView) ((RecyclerView) child).scrollBy(-sign, 0);
            } catch (Exception e) {
                Diagnostics.w(
                        "PagerFakeDragTarget: settle pick spend failed: "
                                + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
            }
        }

        // Called even when no nudge was needed or the target equals the current page.
        pager.setCurrentItem(target, smooth);
        return true;
    }
}
