// Stand-in for the gesture-recycler library (com.thesurix.gesturerecycler, not served to this build):
// a row that says whether it may be dragged or swiped and which view is its drag handle.
package com.thesurix.gesturerecycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class GestureViewHolder<T> extends RecyclerView.ViewHolder {

    public GestureViewHolder(View itemView) {
        super(itemView);
    }

    public abstract boolean canDrag();

    public abstract boolean canSwipe();

    /** The handle that starts a drag when manual drag is on; null when the row has none. */
    public View getDraggableView() {
        return null;
    }
}
