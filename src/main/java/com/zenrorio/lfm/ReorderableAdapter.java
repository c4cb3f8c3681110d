package com.zenrorio.lfm;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the playlist adapters that ReorderableListFragment drives: it holds the rows, which the
 * fragment reorders in place while dragging, the drag and edit switches, the helper rows start a
 * handle drag with, and the empty view. Subclasses bind the rows and show a row's popup menu.
 */
abstract class ReorderableAdapter extends SafeNotifyAdapter<RecyclerView.ViewHolder> {

    private final List<Playlist> data = new ArrayList<>();
    private View emptyView;
    ItemTouchHelper itemTouchHelper;
    boolean manualDragEnabled;
    boolean isEditModeEnabled;

    abstract void showPopupMenu(View itemView, Playlist playlist);

    List<Playlist> getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    void setManualDragEnabled(boolean enabled) {
        manualDragEnabled = enabled;
    }

    /** Rebinds every row, so the drag handles show or hide. */
    void setEditModeEnabled(boolean enabled) {
        isEditModeEnabled = enabled;
        safeNotifyDataSetChanged();
    }

    /** The view shows exactly while there are no rows. */
    void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { updateEmptyView(); }
            @Override public void onItemRangeInserted(int start, int count) { updateEmptyView(); }
            @Override public void onItemRangeRemoved(int start, int count) { updateEmptyView(); }
        });
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) emptyView.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
