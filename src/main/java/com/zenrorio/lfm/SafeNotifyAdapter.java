/*
 * Adapter base that remembers the RecyclerView it is attached to, so that safeNotify can decide
 * when an update may run.
 */
package com.zenrorio.lfm;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Guards against "Cannot call notifyDataSetChanged() while RecyclerView is computing a layout"
 * by posting the update when it arrives during a layout pass.
 */
abstract class SafeNotifyAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private RecyclerView attachedRecyclerView;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attachedRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attachedRecyclerView = null;
    }

    protected void safeNotify(Runnable update) {
        RecyclerView rv = attachedRecyclerView;
        if (rv == null) {
            update.run();
            return;
        }
        // With no RecyclerView, or outside a layout pass, the update runs at once. During a pass
        // it is posted to the view's queue instead of running inside the pass. The exception is a
        // view that is not attached to a window, where the update still runs at once.
        if (rv.isComputingLayout()) {
            if (rv.isAttachedToWindow()) {
                rv.post(update);
            } else {
                update.run();
            }
            return;
        }
        update.run();
    }

    public void safeNotifyDataSetChanged() {
        safeNotify(this::notifyDataSetChanged);
    }
}
