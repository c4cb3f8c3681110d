package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A {@link RecyclerView.ItemDecoration} that draws a thin horizontal
 * line below the last smart-playlist row, separating the smart section
 * from the user-playlist section below it.
 *
 * <p>The boundary row is detected via {@link SmartPlaylists#isSmart}
 * crossing — when row N is smart and row N+1 is not, a gap of
 * {@link #gapPx} is added below row N in {@link #getItemOffsets} and the
 * line is drawn in the middle of that gap in {@link #onDraw}.
 *
 * <p>The line is inset 16dp on each side, uses the grey_300 color and is
 * 1dp high. It only activates when the adapter is a
 * {@link PlaylistAdapter}.
 */
public class SmartRowDividerDecoration extends RecyclerView.ItemDecoration {

    private final int gapPx;
    private final int dividerHeightPx;
    private final int sideInsetPx;
    private final Paint paint;

    public SmartRowDividerDecoration(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // 8dp gap around a 1dp line.
        this.gapPx = (int) (8 * density);
        // Truncating can give 0 on low-density screens (0.75 gives 0), so the line is kept at
        // least 1px high.
        this.dividerHeightPx = Math.max(1, (int) density);
        this.sideInsetPx = (int) (16 * density);

        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(ContextCompat.getColor(context, R.color.grey_300));
        this.paint.setAntiAlias(true);
    }

    /** Returns true if {@code child} is the last smart row AND the next
     *  adapter position is a user playlist. */
    private boolean isLastSmartRowFollowedByUser(RecyclerView parent, View child) {
        RecyclerView.Adapter<?> rawAdapter = parent.getAdapter();
        // Other adapters never get a divider.
        if (!(rawAdapter instanceof PlaylistAdapter)) return false;
        PlaylistAdapter adapter = (PlaylistAdapter) rawAdapter;

        int pos = parent.getChildAdapterPosition(child);
        // Views that are being removed or animated have no adapter position.
        if (pos == RecyclerView.NO_POSITION) return false;

        List<Playlist> items = adapter.getData();
        // The last item has no next row, so it never qualifies.
        if (pos < 0 || pos >= items.size() - 1) return false;

        Playlist cur = items.get(pos);
        Playlist next = items.get(pos + 1);
        if (cur == null || next == null) return false;

        // Only a smart-to-user crossing counts, so a list with no user rows or no smart rows gets
        // no divider.
        return SmartPlaylists.isSmart(cur.getId())
                && !SmartPlaylists.isSmart(next.getId());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect,
                               @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // getItemOffsets and onDraw use the same check, so the space and the line always line up.
        if (isLastSmartRowFollowedByUser(parent, view)) {
            // Add blank space below the last smart row for the divider.
            outRect.bottom = gapPx;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c,
                       @NonNull RecyclerView parent,
                       @NonNull RecyclerView.State state) {
        // Only attached children are checked, so the line is drawn only while the boundary row is
        // on screen.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isLastSmartRowFollowedByUser(parent, child)) continue;

            int left  = parent.getPaddingLeft()  + sideInsetPx;
            int right = parent.getWidth() - parent.getPaddingRight() - sideInsetPx;
            // Centre the line vertically in the gap below the row.
            float dividerY = child.getBottom() + gapPx / 2f;
            float halfH = dividerHeightPx / 2f;
            c.drawRect(left, dividerY - halfH, right, dividerY + halfH, paint);
        }
    }
}
