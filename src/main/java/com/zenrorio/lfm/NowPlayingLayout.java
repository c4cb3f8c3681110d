/*
 * Lays out a fixed set of now-playing children found by id, choosing on each measure pass between
 * two columns and a vertical stack. onMeasure picks the mode, resets spacing, measures the
 * children at their natural heights and gives the height left over to a square artwork. In the
 * stack it first recovers space by trimming bottom margins, then by hiding the queue, then by
 * shrinking inner spacing. It stores the mode, column widths and queue placement in fields that
 * onLayout reads, so each layout depends on the measure pass before it.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Now-playing layout. Uses two columns when the content area is wider than
 * 1.3 times its height, otherwise a vertical stack in child order.
 */
public final class NowPlayingLayout extends ViewGroup {

    /**
     * Resolved once in onFinishInflate. Every measure and layout pass dereferences these without
     * null checks, so the inflated content must supply each one.
     */
    private View header, artFrame, art, metadata, artist, controls, queue, actions;
    private View timeBar, timeLabels, transport;
    /**
     * Set by the latest onMeasure and read by onLayout, as are the fields below, so layout must
     * follow a measure pass that set them.
     */
    private boolean columns;
    private boolean queueInLeftColumn;
    /**
     * The visibility last applied to queue. onMeasure compares against it so that setVisibility
     * runs only when the omission decision flips.
     */
    private boolean queuePreviewOmitted;
    private int leftColumnWidth;
    private int columnGap;

    public NowPlayingLayout(Context context) {
        this(context, null);
    }

    public NowPlayingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NowPlayingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Every helper casts child params to MarginLayoutParams, so any other type is rejected
        // here and rebuilt by the generateLayoutParams overloads.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params span the full width and size their own height.
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        header = findViewById(R.id.famousalternativetimor);
        artFrame = findViewById(R.id.groupkeyvolkenkunde);
        art = findViewById(R.id.agamastoreykozoplantation);
        metadata = findViewById(R.id.theoryurbankarimunjawa);
        artist = findViewById(R.id.estimateentirelyprimarilymadagascar);
        controls = findViewById(R.id.signedlaidsuku);
        queue = findViewById(R.id.parisanthropologicalnetworks);
        actions = findViewById(R.id.buddhisticwaycivil);
        // These three are looked up inside controls, so they must be its descendants;
        // applyInnerSpacing resizes them.
        timeBar = controls.findViewById(androidx.media3.ui.R.id.exo_progress);
        timeLabels = controls.findViewById(R.id.yuleoldestjanuariusother);
        transport = controls.findViewById(R.id.kewarganegaraantoursoutheuropeansxii);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come from the specs whatever their mode. Example: a usable area of 1000 by 700 px
        // gives 1000 > 910, so two columns.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int usableWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        final int usableHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        final float density = getResources().getDisplayMetrics().density;

        // Two columns only when the content area is clearly wider than tall.
        columns = usableWidth > usableHeight * 1.30f;
        // Reset on each pass; only the column branch can set it again.
        queueInLeftColumn = false;
        // Runs before any measuring, so margins trimmed by an earlier overflowing pass are
        // restored to their full values.
        applySpacing(columns, density);

        boolean queueOmitted = false;
        if (columns) {
            // The column height extends into the bottom padding, less 4 dp.
            final int columnHeight = usableHeight + (getPaddingBottom() - Math.round(4f * density));
            columnGap = Math.round(24f * density);
            // The left column is a third of the width after the gap, capped at 200 dp. Example at
            // density 2: usable 1000 px and gap 48 give a third of 952, which is 317. That is
            // below the 400 cap, so the left column is 317 and the right is 1000 - 48 - 317 = 635.
            leftColumnWidth = Math.max(0, Math.min(Math.round(200f * density),
                    (usableWidth - columnGap) / 3));
            final int rightWidth = Math.max(0, usableWidth - columnGap - leftColumnWidth);

            // Natural heights are needed first so that the rest of the height can go to the
            // artwork.
            measureNatural(header, leftColumnWidth);
            measureNatural(metadata, leftColumnWidth);
            measureNatural(controls, rightWidth);
            measureNatural(queue, rightWidth);
            measureNatural(actions, rightWidth);

            // Move the queue to the left column when the right column overflows.
            queueInLeftColumn = outerHeight(controls) + outerHeight(queue)
                    + outerHeight(actions) > columnHeight;
            // Re-measured at the narrower width, since the overflow test used its right-column
            // height.
            if (queueInLeftColumn) measureNatural(queue, leftColumnWidth);

            // Whatever the rest of the left column leaves becomes the artwork height, floored at
            // zero.
            final int preferred = outerHeight(header) + outerHeight(metadata)
                    + verticalMargins(artFrame) + (queueInLeftColumn ? outerHeight(queue) : 0);
            measureArtwork(leftColumnWidth, Math.max(0, columnHeight - preferred), density);
        } else {
            // The header and the artFrame margins are counted up front, and the loop skips both so
            // neither is added twice. artFrame's own height comes only from measureArtwork.
            measureNatural(header, usableWidth);
            int required = outerHeight(header) + verticalMargins(artFrame);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child == header || child == artFrame || child.getVisibility() == GONE) continue;
                measureNatural(child, usableWidth);
                required += outerHeight(child);
            }

            // On overflow, first trim bottom margins, then drop the queue
            // preview, then tighten the inner spacing.
            if (required > usableHeight) {
                // Example: a 30 px deficit with an artFrame bottom margin of 24 trims 24, then
                // takes the last 6 from controls. remaining ends at 0, so required drops by 30.
                int deficit = required - usableHeight;
                int remaining = deficit;
                remaining = trimBottomGap(artFrame, remaining);
                remaining = trimBottomGap(controls, remaining);
                remaining = trimBottomGap(queue, remaining);
                remaining = trimBottomGap(metadata, remaining);
                remaining = trimBottomGap(header, remaining);
                required -= deficit - remaining;
            }
            if (required > usableHeight) {
                // The queue is still measured and counted because it is hidden with INVISIBLE, not
                // GONE, so this decision is made afresh on every pass.
                required -= outerHeight(queue);
                queueOmitted = true;
            }
            if (required > usableHeight) {
                // Only the change in these two outer heights is added back, since tightening the
                // inner spacing alters just their measurements.
                final int before = outerHeight(controls) + outerHeight(metadata);
                // Smaller bar and transport heights and zero indicator and title gaps replace the
                // values applySpacing set for this pass.
                applyInnerSpacing(24, 56, 0, 0, density);
                measureNatural(controls, usableWidth);
                measureNatural(metadata, usableWidth);
                required += outerHeight(controls) + outerHeight(metadata) - before;
            }
            // The artwork gets whatever height is left, which can be zero.
            measureArtwork(usableWidth, Math.max(0, usableHeight - required), density);
        }

        // setVisibility is called only when the decision changes, so repeated passes with the same
        // outcome leave the queue alone.
        if (queuePreviewOmitted != queueOmitted) {
            queuePreviewOmitted = queueOmitted;
            queue.setVisibility(queueOmitted ? INVISIBLE : VISIBLE);
        }
        // resolveSize gets the spec's own size, so the view takes the full size it is offered.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int contentTop = getPaddingTop();
        final int contentLeft = getPaddingLeft();

        if (columns) {
            int leftX = contentLeft;
            // The right column starts after the left column and the gap. In RTL the left column
            // moves flush to the right padding edge and the right column starts at the left
            // padding.
            int rightX = leftX + leftColumnWidth + columnGap;
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                int mirroredLeft = getWidth() - getPaddingRight() - leftColumnWidth;
                rightX = leftX;
                leftX = mirroredLeft;
            }

            int y = contentTop;
            y = place(header, leftX, y);
            y = place(artFrame, leftX, y);
            // The left column's bottom is kept so that a moved queue sits below metadata.
            int leftBottom = place(metadata, leftX, y);

            y = contentTop;
            y = place(controls, rightX, y);
            if (queueInLeftColumn) {
                place(queue, leftX, leftBottom);
                // actions follows controls directly once the queue has left the right column.
                place(actions, rightX, y);
            } else {
                y = place(queue, rightX, y);
                place(actions, rightX, y);
            }
        } else {
            // The header goes first whatever its child index. The other children follow in child
            // order, each below the previous one's bottom margin.
            int y = place(header, contentLeft, contentTop);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child == header) continue;
                // In preview-omitted mode the queue must reserve no layout
                // space: otherwise it would occupy the height even though it
                // is invisible and leave a blank band.
                if (child == queue && queuePreviewOmitted) continue;
                y = place(child, contentLeft, y);
            }
        }
    }

    private void measureArtwork(int availableWidth, int availableHeight, float density) {
        // artFrame fills the given width less its margins and exactly the given height, and the
        // art inside is a square centered in it.
        MarginLayoutParams margins = (MarginLayoutParams) artFrame.getLayoutParams();
        int width = Math.max(0, availableWidth - margins.leftMargin - margins.rightMargin);
        // The square's side is the smallest of the width, the height and 300 dp. Example at
        // density 2: width 317, height 400 and a cap of 600 give 317.
        int artworkSize = Math.max(0, Math.min(Math.min(width, availableHeight),
                Math.round(300f * density)));
        // The art's params are cast to FrameLayout.LayoutParams, so art must be a direct child of
        // a FrameLayout.
        LayoutParams artworkParams = (FrameLayout.LayoutParams) art.getLayoutParams();
        artworkParams.width = artworkSize;
        artworkParams.height = artworkSize;
        ((FrameLayout.LayoutParams) artworkParams).gravity = Gravity.CENTER;
        artFrame.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
    }

    private void measureNatural(View child, int width) {
        if (child.getVisibility() == GONE) return;
        MarginLayoutParams margins = (MarginLayoutParams) child.getLayoutParams();
        int childWidth = Math.max(0, width - margins.leftMargin - margins.rightMargin);
        // A fixed height is enforced exactly. MATCH_PARENT and WRAP_CONTENT are both negative, so
        // they are measured unbounded and the child reports its own height.
        int heightSpec = margins.height >= 0
                ? MeasureSpec.makeMeasureSpec(margins.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), heightSpec);
    }

    private static int verticalMargins(View child) {
        if (child.getVisibility() == GONE) return 0;
        MarginLayoutParams margins = (MarginLayoutParams) child.getLayoutParams();
        return margins.topMargin + margins.bottomMargin;
    }

    /**
     * GONE children add nothing; others add their measured height plus top and bottom margins.
     */
    private static int outerHeight(View child) {
        return child.getVisibility() == GONE
                ? 0
                : child.getMeasuredHeight() + verticalMargins(child);
    }

    /**
     * Positions the child at its measured size, offset by its left and top margins. Returns the y
     * just below its bottom margin, or the unchanged top for a GONE child.
     */
    private static int place(View child, int left, int top) {
        if (child.getVisibility() == GONE) return top;
        MarginLayoutParams margins = (MarginLayoutParams) child.getLayoutParams();
        int childLeft = left + margins.leftMargin;
        int childTop = top + margins.topMargin;
        child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                childTop + child.getMeasuredHeight());
        return childTop + child.getMeasuredHeight() + margins.bottomMargin;
    }

    /**
     * Takes up to deficit pixels out of the child's bottom margin, never going below zero, and
     * returns what is still missing. The margin is changed in place and stays reduced until
     * applySpacing runs again.
     */
    private static int trimBottomGap(View child, int deficit) {
        if (deficit <= 0 || child.getVisibility() == GONE) return deficit;
        MarginLayoutParams margins = (MarginLayoutParams) child.getLayoutParams();
        int reduction = Math.min(deficit, Math.max(0, margins.bottomMargin));
        margins.bottomMargin -= reduction;
        return deficit - reduction;
    }

    /**
     * Values are in dp, and column mode uses the tighter set.
     */
    private void applySpacing(boolean columns, float density) {
        int volumeHeight = columns ? 24 : 28;
        int transportHeight = columns ? 56 : 62;
        int indicatorBelow = columns ? 4 : 10;
        int titleAbove = 4;
        applyInnerSpacing(volumeHeight, transportHeight, indicatorBelow, titleAbove, density);
        ((MarginLayoutParams) controls.getLayoutParams()).bottomMargin =
                Math.round((columns ? 4 : 10) * density);
        ((MarginLayoutParams) queue.getLayoutParams()).bottomMargin =
                Math.round((columns ? 4 : 8) * density);
        ((MarginLayoutParams) artFrame.getLayoutParams()).bottomMargin =
                Math.round((columns ? 8 : 12) * density);
        ((MarginLayoutParams) metadata.getLayoutParams()).bottomMargin =
                Math.round(8 * density);
        ((MarginLayoutParams) header.getLayoutParams()).bottomMargin =
                Math.round(6 * density);
    }

    private void applyInnerSpacing(int volumeHeight, int transportHeight,
            int indicatorBelow, int titleAbove, float density) {
        int volume = Math.round(volumeHeight * density);
        int transport = Math.round(transportHeight * density);
        int indicator = Math.round(indicatorBelow * density);
        int title = Math.round(titleAbove * density);
        MarginLayoutParams timeMargins =
                (MarginLayoutParams) timeLabels.getLayoutParams();
        // Params are edited in place without setLayoutParams, which requests no layout, so the
        // changed views are flagged by hand. The check skips that work when nothing differs.
        if (timeBar.getLayoutParams().height != volume
                || this.transport.getLayoutParams().height != transport
                || timeMargins.bottomMargin != indicator) {
            timeBar.getLayoutParams().height = volume;
            this.transport.getLayoutParams().height = transport;
            timeMargins.bottomMargin = indicator;
            // Mark the changed views and their ancestors up to controls for re-layout.
            forceMeasurePath(timeBar, controls);
            forceMeasurePath(this.transport, controls);
            forceMeasurePath(timeLabels, controls);
        }

        MarginLayoutParams artistMargins =
                (MarginLayoutParams) artist.getLayoutParams();
        if (artistMargins.topMargin != title) {
            artistMargins.topMargin = title;
            forceMeasurePath(artist, metadata);
        }
    }

    /**
     * Calls forceLayout on view and on each ancestor up to and including stopAtAncestor, so the
     * next measure of that ancestor reaches the changed child instead of reusing cached sizes.
     * Stops early if the chain leaves the view tree.
     */
    private static void forceMeasurePath(View view, View stopAtAncestor) {
        View current = view;
        while (true) {
            current.forceLayout();
            if (current == stopAtAncestor) return;
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) return;
            current = (View) parent;
        }
    }
}
