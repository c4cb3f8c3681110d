/*
 * Lays out its visible children in several rows when any of them cannot get its natural,
 * unconstrained width within the width it was measured at. Otherwise it behaves as a plain
 * LinearLayout. onMeasure first lets LinearLayout measure as usual, then remeasures each visible
 * child unconstrained to collect natural widths. If any child is cut short, it searches upward for
 * the smallest row count planRows can fill, measures every child at an exact width, and records
 * each row's height. onLayout then places children row by row using rowEnds and rowHeights,
 * mirroring positions for right-to-left layouts. onViewAdded keeps the shared arrays at least as
 * long as the child count.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ActionRowLayout extends LinearLayout {
    private int actionCount;
    private View[] actions = new View[0];
    private boolean adaptive;
    private int rowCount;
    private int[] naturalWidths = new int[0];
    private int[] rowEnds = new int[0];
    private int[] rowHeights = new int[0];

    public ActionRowLayout(Context context) {
        super(context);
    }

    public ActionRowLayout(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public ActionRowLayout(Context context, AttributeSet attributes, int style) {
        super(context, attributes, style);
    }

    // Splits the remaining actions into the remaining rows, trying row sizes around an even share first.
    private boolean planRows(int start, int row, int width) {
        // With every row filled, the plan succeeds only if all actions have been used.
        if (row == this.rowCount) {
            return start == this.actionCount;
        }
        int rowsLeft = this.rowCount - row;
        int remainingActions = this.actionCount - start;
        // Ceiling of the even share, e.g. 5 actions over 2 rows gives (5 + 2 - 1) / 2 = 3.
        int target = ((remainingActions + rowsLeft) - 1) / rowsLeft;
        int deviation = 0;
        while (deviation < this.actionCount * 2) {
            // Deviation 0, 1, 2, 3, 4 gives offsets 0, -1, +1, -2, +2, so sizes are tried outward
            // from the target, smaller before larger.
            int size = target + (deviation % 2 == 0 ? deviation / 2 : (-(deviation + 1)) / 2);
            // The upper bound leaves at least one action for each later row.
            if (size >= 1 && size <= (this.actionCount - start) - rowsLeft + 1) {
                int end = start + size;
                // Summed as long so large widths cannot overflow the comparison.
                long rowWidth = 0;
                for (int i = start; i < end; i++) {
                    rowWidth += (long) this.naturalWidths[i];
                }
                // A single action is accepted even when it is wider than the row, so an oversized
                // action still gets a row of its own.
                if (rowWidth <= ((long) width) || size <= 1) {
                    // Written before recursing; a failed branch is overwritten by the next
                    // candidate size.
                    this.rowEnds[row] = end;
                    if (planRows(end, row + 1, width)) {
                        return true;
                    }
                }
            }
            deviation++;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!this.adaptive) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int start = 0;
        int y = getPaddingTop();
        for (int row = 0; row < this.rowCount; row++) {
            // In right-to-left mode x starts at the inner right edge and moves leftward.
            int x = rtl ? (right - left) - getPaddingRight() : getPaddingLeft();
            int end = this.rowEnds[row];
            while (start < end) {
                View child = this.actions[start];
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int childTop = y + params.topMargin;
                int childLeft = rtl ? (x - params.rightMargin) - width : x + params.leftMargin;
                child.layout(childLeft, childTop, childLeft + width, childTop + height);
                x += (rtl ? -1 : 1) * (width + params.leftMargin + params.rightMargin);
                start++;
            }
            // Row heights already include vertical margins, so rows stack without overlap.
            y += this.rowHeights[row];
            start = end;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Reset on every pass so a previous multi-row result cannot leak into onLayout.
        this.adaptive = false;
        int availableWidth = (MeasureSpec.getSize(widthSpec) - getPaddingLeft()) - getPaddingRight();
        // Mode 0 is UNSPECIFIED; with no width bound, or no room inside the padding, there is
        // nothing to wrap.
        if (MeasureSpec.getMode(widthSpec) == 0 || availableWidth <= 0) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        // This pass gives the widths LinearLayout would assign, read below as each child's
        // minimumWidth.
        super.onMeasure(widthSpec, heightSpec);
        int childCount = getChildCount();
        this.actionCount = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, 0);
        boolean fits = true;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // 8 is GONE; gone children take no slot.
            if (child.getVisibility() != 8) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                int minimumWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                // Remeasuring overwrites the width LinearLayout assigned, which is why
                // minimumWidth is read first.
                child.measure(unspecified, unspecified);
                int naturalWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                View[] actionViews = this.actions;
                int index = this.actionCount;
                actionViews[index] = child;
                int[] widths = this.naturalWidths;
                this.actionCount = index + 1;
                widths[index] = naturalWidth;
                if (naturalWidth > minimumWidth) {
                    fits = false;
                }
            }
        }
        if (fits) {
            // Measured again because the unspecified pass replaced the children's sizes.
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        this.adaptive = true;
        this.rowCount = 1;
        // Tries 1, 2, … rows. At rowCount == actionCount each row holds one action, which planRows
        // always accepts, so the loop ends with a plan.
        while (this.rowCount <= this.actionCount && !planRows(0, 0, availableWidth)) {
            this.rowCount++;
        }
        int measuredHeight = getPaddingTop() + getPaddingBottom();
        int start = 0;
        int state = 0;
        for (int row = 0; row < this.rowCount; row++) {
            int end = this.rowEnds[row];
            int rowSize = end - start;
            int rowWidth = 0;
            int longest = 0;
            for (int i = start; i < end; i++) {
                int naturalWidth = this.naturalWidths[i];
                rowWidth += naturalWidth;
                longest = Math.max(longest, naturalWidth);
            }
            // If the widest action fits an equal share, the row is split evenly; otherwise each
            // action gets its natural width plus a share of any leftover space.
            boolean balance = longest <= availableWidth / rowSize;
            int remaining = balance ? availableWidth : Math.max(0, availableWidth - rowWidth);
            int height = 0;
            for (int index = start; index < end; index++) {
                View child = this.actions[index];
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                // Divides what is left by the actions still to size, e.g. 100 over 3 gives 33, 33,
                // 34.
                int balanced = remaining / (end - index);
                remaining -= balanced;
                if (!balance) {
                    balanced = Math.min(availableWidth, this.naturalWidths[index] + balanced);
                }
                int childWidth = Math.max(0, (balanced - params.leftMargin) - params.rightMargin);
                // 1073741824 is MeasureSpec.EXACTLY.
                int outerWidth = View.MeasureSpec.makeMeasureSpec(childWidth, 1073741824);
                int verticalSpec = ViewGroup.getChildMeasureSpec(unspecified, params.topMargin + params.bottomMargin, params.height);
                child.measure(outerWidth, verticalSpec);
                height = Math.max(height, (child.getMeasuredHeight() + params.topMargin) + params.bottomMargin);
                state = View.combineMeasuredStates(state, child.getMeasuredState());
            }
            this.rowHeights[row] = height;
            measuredHeight += height;
            start = end;
        }
        // Shifting by 16 moves the child state into the height-state bits that resolveSizeAndState
        // expects.
        setMeasuredDimension(resolveSizeAndState(MeasureSpec.getSize(widthSpec), widthSpec, state), resolveSizeAndState(Math.max(measuredHeight, getSuggestedMinimumHeight()), heightSpec, state << 16));
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        int childCount = getChildCount();
        // The arrays only grow, so they hold at least one slot per child.
        if (this.actions.length < childCount) {
            this.actions = new View[childCount];
            this.naturalWidths = new int[childCount];
            this.rowEnds = new int[childCount];
            this.rowHeights = new int[childCount];
        }
    }
}
