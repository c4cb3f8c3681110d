// Stand-in for the gesture-recycler library (com.thesurix.gesturerecycler, not served to this build):
// an adapter over a list that moves and removes its items as GestureManager's ItemTouchHelper drags
// and swipes rows, tells a listener about it, and shows an empty view while the list is empty.
package com.thesurix.gesturerecycler;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class GestureAdapter<T, K extends GestureViewHolder<T>> extends RecyclerView.Adapter<K> {

    public interface OnDataChangeListener<T> {
        void onItemRemoved(T item, int fromPosition, int toPosition);

        void onItemReorder(T item, int fromPosition, int toPosition);
    }

    private List<T> data = new ArrayList<>();
    private OnDataChangeListener<T> dataChangeListener;
    private View emptyView;
    private GestureManager manager;
    private int dragFrom = -1;
    private int dragTo = -1;

    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public GestureAdapter() {
        registerAdapterDataObserver(emptyObserver);
    }

    public List<T> getData() {
        return data;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<T> data) {
        this.data = data != null ? data : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setDataChangeListener(OnDataChangeListener<T> listener) {
        this.dataChangeListener = listener;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void notifyInserted(int position) {
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Makes the row's drag handle start a drag on touch while manual drag is on. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(K holder, int position) {
        View handle = holder.getDraggableView();
        if (handle == null) return;
        handle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && manager != null
                    && manager.isManualDragEnabled() && holder.canDrag()) {
                manager.startDrag(holder);
                return true;
            }
            return false;
        });
    }

    void setManager(GestureManager manager) {
        this.manager = manager;
    }

    void onItemMoved(int from, int to) {
        if (dragFrom < 0) dragFrom = from;
        dragTo = to;
        Collections.swap(data, from, to);
        notifyItemMoved(from, to);
    }

    /** The drag ended: reports the whole move once, from where it started to where it was dropped. */
    void onDragEnded() {
        if (dragFrom >= 0 && dataChangeListener != null) {
            dataChangeListener.onItemReorder(data.get(dragTo), dragFrom, dragTo);
        }
        dragFrom = -1;
        dragTo = -1;
    }

    void onItemSwiped(int position) {
        T item = data.remove(position);
        notifyItemRemoved(position);
        if (dataChangeListener != null) dataChangeListener.onItemRemoved(item, position, position);
    }

    private void updateEmptyView() {
        if (emptyView != null) emptyView.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
