/*
 * Draws a horizontally scrollable grid of daily play counts, one column per week and one row per
 * weekday, and shades each cell by its count relative to the busiest day. Touch, keyboard and
 * accessibility services can pick a day, whose description then appears in a floating bubble.
 * setData turns day start times into row and column arrays; drawing, hit testing, measuring and
 * the nested DayAccess helper all index these by day position. Cell size follows the width a
 * scrolling parent reports through setViewportWidth, with a fixed 12dp pitch until then. Taps,
 * accessibility clicks and keyboard focus all go through select, which redraws the view and
 * refreshes the helper's nodes.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class PlayCalendarView extends View {
    /**
     * Smallest pitch in dp at which visibleWeeks adds columns beyond the 26-week minimum; a wider
     * viewport shows more weeks instead of larger cells.
     */
    private static final float MAX_PITCH_DP = 18f;
    static final int VISIBLE_WEEKS = 26;
    /**
     * Blend fractions from the base empty color toward the text color; colorFor only reads entries
     * 1 to 4, so entry 0 is never drawn.
     */
    private static final float[] LEVEL_MIX = {0f, .30f, .52f, .76f, 1f};
    private final Paint cell = new Paint(Paint.ANTI_ALIAS_FLAG), bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint label = new TextPaint(Paint.ANTI_ALIAS_FLAG), bubbleText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final DayAccess access;
    private final int[] levelColors = new int[LEVEL_MIX.length];
    private final Paint.FontMetrics bubbleMetrics = new Paint.FontMetrics();
    /**
     * Parallel per-day arrays: rows holds the weekday row 0 to 6 and columns holds the week
     * column, both indexed like counts and starts.
     */
    private int[] counts = new int[0], rows = new int[0], columns = new int[0];
    private long[] starts = new long[0];
    private String[] monthLabels = new String[0], dayLabels = new String[0];
    @Nullable private SimpleDateFormat bubbleDate;
    /**
     * selected and lastKeyboardDay are day indices, or -1 for none; bubbleLabelIndex records which
     * day bubbleLabelWidth was measured for, so the width is re-measured only when the selection
     * changes.
     */
    private int max, emptyColor, bubbleColor, bubbleInk, selected = -1, lastKeyboardDay = -1, columnCount, bubbleLabelIndex = -1, viewportWidth;
    private float bubbleLabelWidth;
    private final float density = getResources().getDisplayMetrics().density;
    private final int touchSlop;
    /**
     * Touch-down position, compared on release against the touch slop to tell a tap from a scroll.
     */
    private float downX, downY;
    PlayCalendarView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float sp = getResources().getDisplayMetrics().scaledDensity;
        label.setTextSize(10.5f * sp);
        bubbleText.setTextSize(12f * sp);
        bubbleText.setTypeface(Typeface.DEFAULT_BOLD);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        access = new DayAccess(this);
        ViewCompat.setAccessibilityDelegate(this, access);
        setFocusable(true);
        setDefaultFocusHighlightEnabled(false);
    }

    /**
     * Result is never below 26 and never above max(26, weeks). Example: width 1080 px at density 3
     * gives ceil(1080 / 54) = 20, which is raised to 26, so each pitch is about 41.5 px. Width
     * 2400 px at density 2 with 53 weeks gives ceil(66.7) = 67, capped to 53.
     */
    static int visibleWeeks(int width, int weeks, float density) {
        return Math.max(VISIBLE_WEEKS, Math.min((int) Math.ceil(width / (density * MAX_PITCH_DP)), Math.max(VISIBLE_WEEKS, weeks)));
    }
    /**
     * Returns a fraction of the total column count. The value 1 means the view is pinned to the
     * end; for example, first 10, visible 26, total 53 and density 3 gives oldMaxFirst 27, and
     * since 10 < 24 the result is (10 + 13) / 53 ≈ 0.434.
     */
    static float resizeAnchor(int first, int visible, int total, float density, boolean preserveEnd, float oldMax) {
        if (visible <= 0 || total <= 0) return 1f;
        if (preserveEnd) return oldMax / total;
        int oldMaxFirst = Math.max(0, total - visible);
        if (first >= oldMaxFirst - density) return 1f;
        return (first + visible / 2f) / total;
    }
    /**
     * Places the bubble one pitch plus offset below the cell top, or its height plus offset above
     * it, then clamps it into 0 to viewport − height. If the bubble is taller than the viewport,
     * the clamp yields 0.
     */
    static float bubbleTop(boolean below, float cell, float pitch, float height, float offset, int viewport) {
        float value = below ? cell + pitch + offset : cell - height - offset;
        return Math.max(0f, Math.min(viewport - height, value));
    }
    float columnPitch() {
        return pitch();
    }
    /**
     * Index is a day position, not a column; it returns the horizontal center of that day's cell,
     * or 0 when the index is out of range.
     */
    float columnCenter(int index) {
        float pitch = pitch();
        return index >= 0 && index < columns.length ? columns[index] * pitch + (pitch - gap()) / 2f : 0f;
    }
    void onScrolled() { if (selected >= 0) invalidate(); }
    /**
     * Zero, negative or unchanged widths are ignored; any other width changes the pitch and
     * therefore the measured size, so layout is requested.
     */
    void setViewportWidth(int width) {
        if (width == viewportWidth || width <= 0) return;
        viewportWidth = width;
        requestLayout();
    }
    void setColors(int baseEmpty, int empty, int text, int labels, int bubbleBack, int bubbleForeground) {
        emptyColor = empty; bubbleColor = bubbleBack; bubbleInk = bubbleForeground; label.setColor(labels);
        // Level colors run from baseEmpty toward text; days with no plays use the separate empty
        // color instead.
        for (int i = 0; i < LEVEL_MIX.length; i++) levelColors[i] = ColorUtils.blendARGB(baseEmpty, text, LEVEL_MIX[i]);
        invalidate();
    }

    void setData(int[] playCounts, long[] dayStarts) {
        // Inputs are cloned, so later changes by the caller do not affect the drawn grid; starts
        // must have at least as many entries as playCounts.
        counts = playCounts.clone(); starts = dayStarts.clone(); max = 0;
        for (int value : counts) max = Math.max(max, value);
        // Every selection, label cache and bubble width cache is reset, because old day indices
        // may not refer to the same days after new data.
        rows = new int[counts.length]; columns = new int[counts.length]; monthLabels = new String[0]; selected = -1; lastKeyboardDay = -1; dayLabels = new String[counts.length]; bubbleLabelIndex = -1;
        int columns_ = 0;
        if (counts.length > 0) {
            Calendar calendar = Calendar.getInstance();
            int first = calendar.getFirstDayOfWeek();
            // Row is the weekday relative to the locale's first day; a new column starts when the row wraps.
            for (int i = 0; i < counts.length; i++) {
                calendar.setTimeInMillis(starts[i]);
                // Example: with a Sunday first day (1), a Monday (2) lands in row 1; with a Monday
                // first day (2), a Sunday (1) lands in row (1 − 2 + 7) % 7 = 6.
                int row = (calendar.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
                // The column advances whenever a day's row is not after the previous day's row,
                // which is how a week wraps.
                if (i > 0 && row <= rows[i - 1]) columns_++;
                rows[i] = row;
                columns[i] = columns_;
            }
            columnCount = columns_ + 1;
            monthLabels = new String[columnCount];
            SimpleDateFormat month = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM"), Locale.getDefault());
            for (int i = 0; i < counts.length; i++) {
                calendar.setTimeInMillis(starts[i]);
                // A month name is placed only on the column holding the 1st of that month, so a
                // month whose 1st is absent from the data gets no label.
                if (calendar.get(Calendar.DAY_OF_MONTH) == 1) monthLabels[columns[i]] = month.format(new Date(starts[i]));
            }
        } else {
            columnCount = 0;
        }
        // The helper's virtual views are rebuilt first, and layout is requested because
        // columnCount changes the measured width.
        access.invalidateRoot(); requestLayout(); invalidate();
    }
    int selectedIndex() { return selected; }
    void select(int index) {
        int old = selected;
        // Out-of-range indices, including -1, clear the selection; both the old and the new day's
        // nodes are refreshed so their selected state is reported correctly.
        selected = index < 0 || index >= counts.length ? -1 : index;
        if (old >= 0) access.invalidateVirtualView(old);
        if (selected >= 0) access.invalidateVirtualView(selected);
        invalidate();
    }
    @Override protected void onFocusChanged(boolean gained, int direction, @Nullable Rect previous) {
        super.onFocusChanged(gained, direction, previous);
        if (gained && counts.length > 0) Diagnostics.tap("Stats", "calendar day", "keyboard");
        // Tab traversal, or gaining focus with no previous rectangle, puts keyboard focus on the
        // selected or most recent day instead of letting the helper choose. Clearing the helper
        // first makes the request start from no focused day.
        if (gained && counts.length > 0 && (direction == View.FOCUS_FORWARD || direction == View.FOCUS_BACKWARD || previous == null)) {
            access.onFocusChanged(false, direction, previous);
            access.requestKeyboardFocusForVirtualView(entryDay());
        } else {
            // Other focus changes, such as arrow moves into the view from a neighbour, let the
            // helper pick a day from the direction and previous rectangle.
            access.onFocusChanged(gained, direction, previous);
        }
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Tab bypasses the helper so that it moves focus to the next real view instead of stepping
        // between days.
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB) return super.dispatchKeyEvent(event);
        if (isArrowPress(event) && isFocused() && counts.length != 0) {
            // The first arrow press with no day focused only restores the remembered day and is
            // consumed, rather than moving.
            if (access.getKeyboardFocusedVirtualViewId() == ExploreByTouchHelper.INVALID_ID) {
                access.requestKeyboardFocusForVirtualView(restoreDay());
                return true;
            }
            boolean handled = access.dispatchKeyEvent(event);
            // If the helper left no day focused while the view still holds focus, focus returns to
            // the remembered day so arrows keep working.
            if (isFocused() && access.getKeyboardFocusedVirtualViewId() == ExploreByTouchHelper.INVALID_ID) access.requestKeyboardFocusForVirtualView(restoreDay());
            return handled || super.dispatchKeyEvent(event);
        }
        return access.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }
    @Override protected boolean dispatchHoverEvent(MotionEvent event) {
        return access.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        float pitch = pitch();
        // Measure specs are ignored; one trailing gap is removed from each size. Example: 53
        // columns at pitch 40 and gap 8 give a width of 2112.
        setMeasuredDimension(Math.round(Math.max(columnCount, VISIBLE_WEEKS) * pitch - gap()), Math.round(labelBand() + 7f * pitch - gap()));
    }
    @Override protected void onDraw(Canvas canvas) {
        if (counts.length == 0) return;
        float pitch = pitch(), d = pitch - gap(), band = labelBand(), radius = d * 0.26f, lastLabel = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < monthLabels.length; i++) {
            String text = monthLabels[i];
            if (text == null) continue;
            // Labels are clamped inside the view width and skipped when they would start within
            // 4dp of the previous label's end.
            float width = label.measureText(text), x = Math.max(0f, Math.min(i * pitch, getWidth() - width));
            if (x < lastLabel + 4f * density) continue;
            canvas.drawText(text, x, label.getTextSize(), label);
            lastLabel = x + width;
        }
        for (int i = 0; i < counts.length; i++) {
            float x = columns[i] * pitch, y = band + rows[i] * pitch;
            rect.set(x, y, x + d, y + d);
            cell.setColor(colorFor(counts[i])); canvas.drawRoundRect(rect, radius, radius, cell);
        }
        int keyboard = isFocused() ? access.getKeyboardFocusedVirtualViewId() : ExploreByTouchHelper.INVALID_ID;
        // A selected day gets its ring from drawBubble, so the keyboard ring is drawn here only
        // for a focused day that is not also selected.
        if (keyboard >= 0 && keyboard < counts.length && keyboard != selected) drawRing(canvas, keyboard, pitch, d, band);
        // The bubble is drawn last so it sits above the cells.
        if (selected >= 0) drawBubble(canvas, pitch, d, band);
    }
    private void drawBubble(Canvas canvas, float pitch, float d, float band) {
        float x = columns[selected] * pitch, y = band + rows[selected] * pitch;
        drawRing(canvas, selected, pitch, d, band);
        String text = describeDay(selected);
        // Measuring the text is cached per selected day, since onScrolled redraws on every scroll
        // while a day is selected.
        if (bubbleLabelIndex != selected) { bubbleLabelWidth = bubbleText.measureText(text); bubbleLabelIndex = selected; }
        float pad = 9f * density, h = bubbleText.getTextSize() * 1.25f + 10f * density, w = bubbleLabelWidth + pad * 2f;
        float cell_center = x + d / 2f, offset = scrollOffset();
        int viewport = viewportWidth > 0 ? viewportWidth : getWidth();
        float max = Math.min(offset + viewport, getWidth());
        // Keep the bubble inside the visible part of the scrolled parent.
        float left = Math.max(offset + 2f * density, Math.min(max - w - 2f * density, cell_center - w / 2f));
        // Rows 0 to 2 put the bubble below the cell and later rows put it above, keeping it inside
        // the view's height.
        float top = bubbleTop(rows[selected] < 3, y, d, h, 5f * density, getHeight());
        rect.set(left, top, left + w, top + h);
        bubble.setColor(bubbleColor); canvas.drawRoundRect(rect, h / 2f, h / 2f, bubble);
        bubbleText.setColor(bubbleInk); bubbleText.getFontMetrics(bubbleMetrics);
        // ascent is negative, so subtracting the midpoint of ascent and descent centers the glyphs
        // vertically in the pill.
        float baseline = top + h / 2f - (bubbleMetrics.ascent + bubbleMetrics.descent) / 2f;
        canvas.drawText(text, left + pad, baseline, bubbleText);
    }
    private void drawRing(Canvas canvas, int index, float pitch, float d, float band) {
        float x = columns[index] * pitch, y = band + rows[index] * pitch, stroke = 1.5f * density;
        cell.setColor(bubbleColor); cell.setStyle(Paint.Style.STROKE); cell.setStrokeWidth(stroke);
        // The rectangle is inset by half the stroke so the outline stays inside the cell; the
        // shared paint is set back to FILL afterwards because cell fills reuse it.
        rect.set(x + stroke / 2f, y + stroke / 2f, x + d - stroke / 2f, y + d - stroke / 2f);
        canvas.drawRoundRect(rect, d * 0.3f, d * 0.3f, cell); cell.setStyle(Paint.Style.FILL);
    }
    // Maps a count to one of four intensity levels relative to the maximum.
    private int colorFor(int value) {
        if (value <= 0 || max <= 0) return emptyColor;
        // Example with max 20: a count of 1 gives ceil(0.2) = 1, a count of 6 gives ceil(1.2) = 2,
        // and a count of 20 gives level 4.
        return levelColors[Math.min(4, Math.max(1, (int) Math.ceil(value * 4f / max)))];
    }
    private float labelBand() { return 6f * density + label.getTextSize() * 1.2f; }
    private float pitch() { return viewportWidth > 0 ? viewportWidth / (float) visibleWeeks(viewportWidth, columnCount, density) : 12f * density; }
    /**
     * The gap is 20% of the pitch but never less than 1 px, so cells stay separated at tiny
     * pitches.
     */
    private float gap() { return Math.max(1f, pitch() * 0.20f); }
    /**
     * The parent's horizontal scroll is the left edge of the visible strip in this view's
     * coordinates.
     */
    private float scrollOffset() { ViewParent parent = getParent(); return parent instanceof View ? ((View) parent).getScrollX() : 0f; }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (counts.length == 0) return false;
        switch (event.getActionMasked()) {
            // Claiming the down event is needed to receive the later up event.
            case MotionEvent.ACTION_DOWN: downX = event.getX(); downY = event.getY(); return true;
            case MotionEvent.ACTION_MOVE: return true;
            case MotionEvent.ACTION_UP:
                // Movement beyond the slop in either axis is treated as a scroll, and the tap is
                // ignored.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) return true;
                int index = hitDay(event.getX(), event.getY());
                Diagnostics.tap("Stats", "calendar day", index >= 0 && index != selected ? "select" : "clear");
                // Tapping the selected day, or empty space while nothing is selected, clears the
                // selection; tapping outside any day also clears it.
                select(index == selected ? -1 : index);
                performClick();
                return true;
            default: return true;
        }
    }
    @Override public boolean performClick() { return super.performClick(); }
    private int hitDay(float x, float y) {
        float pitch = pitch(), band = labelBand();
        // Flooring by the full pitch counts the gap to a cell's right or bottom as part of that
        // cell.
        int column = (int) Math.floor(x / pitch), row = (int) Math.floor((y - band) / pitch);
        if (y < band || row < 0 || row > 6) return -1;
        // Linear search is used because a column and row pair may have no day, as in a partial
        // first or last week.
        for (int i = 0; i < counts.length; i++) if (columns[i] == column && rows[i] == row) return i;
        return -1;
    }
    /**
     * With nothing selected, keyboard entry starts at the last, most recent day.
     */
    private int entryDay() { return selected >= 0 ? selected : counts.length - 1; }
    private static boolean isArrowPress(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || !event.hasNoModifiers()) return false;
        int key = event.getKeyCode();
        return key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
            || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
    }
    private int restoreDay() {
        // lastKeyboardDay is range-checked because it may outlive a data change; it falls back to
        // the entry day.
        return lastKeyboardDay >= 0 && lastKeyboardDay < counts.length ? lastKeyboardDay : entryDay();
    }
    private void dayBounds(int index, Rect out) {
        float pitch = pitch(), d = pitch - gap(), band = labelBand();
        float x = columns[index] * pitch, y = band + rows[index] * pitch;
        out.set(Math.round(x), Math.round(y), Math.round(x + d), Math.round(y + d));
    }
    String describeDay(int index) {
        if (index < 0 || index >= counts.length) return "";
        // Labels are cached per day until setData replaces the data; the date formatter is created
        // once, on first use.
        if (dayLabels[index] != null) return dayLabels[index];
        if (bubbleDate == null) {
            bubbleDate = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd"), Locale.getDefault());
        }
        String date = bubbleDate.format(new Date(starts[index]));
        dayLabels[index] = String.format(StringResolver.get(getContext(), R.string.calendar_day_label), date, StatsRenderer.plays(getContext(), counts[index]));
        return dayLabels[index];
    }

    private static final class DayAccess extends ExploreByTouchHelper {
        private final PlayCalendarView view;
        private final Rect nodeBounds = new Rect();
        DayAccess(PlayCalendarView view) { super(view); this.view = view; }
        @Override protected int getVirtualViewAt(float x, float y) {
            // A miss returns -1, the helper's host id, so hovering empty space reports the view
            // itself.
            int day = view.counts.length == 0 ? -1 : view.hitDay(x, y);
            return day >= 0 ? day : -1;
        }
        @Override protected void getVisibleVirtualViews(List<Integer> ids) {
            // Every day is listed, including ones scrolled out of sight; ids are simply day
            // indices.
            for (int i = 0; i < view.counts.length; i++) ids.add(i);
        }
        @Override protected void onVirtualViewKeyboardFocusChanged(int id, boolean focused) {
            view.invalidate();
            // Focusing a day also selects it, which opens its bubble, remembers it for restoreDay,
            // and asks ancestors to scroll its cell into view.
            if (focused && id >= 0 && id < view.counts.length) {
                view.lastKeyboardDay = id;
                view.select(id);
                Rect bounds = new Rect();
                view.dayBounds(id, bounds);
                view.requestRectangleOnScreen(bounds, false);
            }
        }
        @Override protected void onPopulateNodeForVirtualView(int id, @NonNull AccessibilityNodeInfoCompat info) {
            if (id < 0 || id >= view.counts.length) {
                // The helper expects every node to have non-empty bounds, so ids outside the data
                // get a 1-pixel placeholder.
                info.setContentDescription(""); info.setBoundsInParent(new Rect(0, 0, 1, 1)); return;
            }
            info.setContentDescription(view.describeDay(id)); view.dayBounds(id, nodeBounds);
            info.setBoundsInParent(nodeBounds); info.setSelected(id == view.selected); info.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        }
        @Override protected boolean onPerformActionForVirtualView(int id, int action, @Nullable Bundle args) {
            if (action != AccessibilityNodeInfoCompat.ACTION_CLICK) return false;
            Diagnostics.tap("Stats", "calendar day", id != view.selected ? "select" : "clear");
            // Like a tap, an accessibility click toggles the day; select treats an out-of-range id
            // as clearing the selection.
            view.select(id == view.selected ? -1 : id);
            sendEventForVirtualView(id, AccessibilityEvent.TYPE_VIEW_CLICKED); return true;
        }
    }
}
