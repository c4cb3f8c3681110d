// Stand-in for the gesture-recycler library (com.thesurix.gesturerecycler, not served to this build):
// joins a RecyclerView whose adapter is a GestureAdapter to an ItemTouchHelper, so rows can be
// dragged (by long press, or by their handle in manual mode) and swiped away where the row allows.
package com.thesurix.gesturerecycler;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GestureManager {

    private final RecyclerView recyclerView;
    private final ItemTouchHelper touchHelper;
    private boolean longPressDragEnabled;
    private boolean manualDragEnabled;

    private GestureManager(Builder builder) {
        recyclerView = builder.recyclerView;
        longPressDragEnabled = builder.longPressDragEnabled;
        manualDragEnabled = builder.manualDragEnabled;
        touchHelper = new ItemTouchHelper(new Callback());
        touchHelper.attachToRecyclerView(recyclerView);
        if (adapter() != null) adapter().setManager(this);
    }

    public boolean isManualDragEnabled() {
        return manualDragEnabled;
    }

    public void setManualDragEnabled(boolean enabled) {
        manualDragEnabled = enabled;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        longPressDragEnabled = enabled;
    }

    void startDrag(RecyclerView.ViewHolder holder) {
        touchHelper.startDrag(holder);
    }

    private GestureAdapter<?, ?> adapter() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        return adapter instanceof GestureAdapter ? (GestureAdapter<?, ?>) adapter : null;
    }

    private class Callback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
            if (adapter() != null) adapter().setManager(GestureManager.this);
            if (!(holder instanceof GestureViewHolder)) return 0;
            GestureViewHolder<?> gestureHolder = (GestureViewHolder<?>) holder;
            boolean vertical = !(rv.getLayoutManager() instanceof LinearLayoutManager)
                    || ((LinearLayoutManager) rv.getLayoutManager()).getOrientation() == RecyclerView.VERTICAL;
            int dragFlags = gestureHolder.canDrag()
                    ? (vertical ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) : 0;
            int swipeFlags = gestureHolder.canSwipe()
                    ? (vertical ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : ItemTouchHelper.UP | ItemTouchHelper.DOWN) : 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return longPressDragEnabled;
        }

        /** A row that can't be dragged keeps its place: no other row is dropped over it. */
        @Override
        public boolean canDropOver(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder current,
                                   @NonNull RecyclerView.ViewHolder target) {
            return !(target instanceof GestureViewHolder) || ((GestureViewHolder<?>) target).canDrag();
        }

        @Override
        public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from,
                              @NonNull RecyclerView.ViewHolder to) {
            GestureAdapter<?, ?> adapter = adapter();
            if (adapter == null) return false;
            adapter.onItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
            GestureAdapter<?, ?> adapter = adapter();
            if (adapter != null) adapter.onItemSwiped(holder.getAdapterPosition());
        }

        @Override
        public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            GestureAdapter<?, ?> adapter = adapter();
            if (adapter != null) adapter.onDragEnded();
        }
    }

    /**
     * Unlike the library's builder, which has a swipe switch (setSwipeEnabled), this one has none:
     * a row can be swiped whenever its canSwipe() returns true.
     */
    public static class Builder {
        private final RecyclerView recyclerView;
        private boolean longPressDragEnabled = true;
        private boolean manualDragEnabled;

        public Builder(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public Builder setLongPressDragEnabled(boolean enabled) {
            longPressDragEnabled = enabled;
            return this;
        }

        public Builder setManualDragEnabled(boolean enabled) {
            manualDragEnabled = enabled;
            return this;
        }

        public GestureManager build() {
            return new GestureManager(this);
        }
    }
}
