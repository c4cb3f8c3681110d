/*
 * Base fragment for a list of playlists that the user can reorder by dragging, using an
 * ItemTouchHelper attached in onViewCreated. While a drag runs, onMove only rearranges the
 * adapter's list on screen and records the first source and last target positions. clearView then
 * either reports one reorder to the subclass through onItemReorder or, when the item ended where
 * it started, treats the gesture as a tap and opens the adapter's popup menu. Refreshes requested
 * during a drag are held back and run once at its end through onDragDeferredRefresh. The adapter
 * and recyclerView must be set before onViewCreated runs, since it uses both without a null check.
 */
package com.zenrorio.lfm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

abstract class ReorderableListFragment extends BaseFragment {
    RecyclerView            recyclerView;
    private ItemTouchHelper itemTouchHelper;
    private ReorderableAdapter mAdapter;

    /**
     * longPressDragEnabled is read only by the callback's isLongPressDragEnabled and is only ever
     * set to true, by enableDragDrop; manualDragEnabled mirrors the edit mode pushed to the
     * adapter.
     */
    private boolean longPressDragEnabled;
    private boolean manualDragEnabled;
    
    // Variabili per tracciare il drag inline
    private int dragFrom = -1;
    /**
     * A value of -1 in dragFrom or dragTo means no move has been recorded; for a drag from 2
     * through 3 and 4 to 5, onMove sees (2,3), (3,4), (4,5), so dragFrom stays 2 and dragTo ends
     * at 5.
     */
    private int dragTo = -1;
    
    // True mentre un item viene trascinato
    protected boolean isDragReordering = false;
    
    // Refresh richiesto durante il drag, eseguito al termine del drag
    private boolean pendingRefreshAfterDrag = false;

    void disableEdit() {
        // The flag is updated before the adapter check, so isEdit stays correct even when no
        // adapter is set yet.
        manualDragEnabled = false;
        if (getAdapter() == null) return;
        getAdapter().setManualDragEnabled(false);
        getAdapter().setEditModeEnabled(false);
    }

    void enableDragDrop() {
        longPressDragEnabled = true;
    }

    void enableEdit() {
        manualDragEnabled = true;
        if (getAdapter() == null) return;
        getAdapter().setManualDragEnabled(true);
        getAdapter().setEditModeEnabled(true);
    }

    ReorderableAdapter getAdapter() {
        return mAdapter;
    }

    boolean isEdit() {
        return manualDragEnabled;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doibjapaleoanthropologyyepotiaswan, container, false);
    }

    /**
     * Runs from clearView only if requestRefreshAfterDrag was called during the drag; any
     * exception it throws is logged.
     */
    protected void onDragDeferredRefresh() {}


    /**
     * Called once at the end of a drag with its overall start and end positions; by then the
     * adapter list already holds the playlist at index to.
     */
    protected void onItemReorder(Playlist moved, int from, int to) {}

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops the half-finished drag state, so a later clearView cannot
        // report a stale reorder or run a refresh queued before the pause.
        disableEdit();
        
        // Reset modalità drag quando si esce dalla schermata
        if (dragFrom != -1 || dragTo != -1) {
            try {
                Diagnostics.d("Playlist drag: cancel on pause from=" + dragFrom + " to=" + dragTo);
            } catch (Exception ignore) {
                Diagnostics.d("Playlist drag: cancel on pause");
            }
            dragFrom = -1;
            dragTo = -1;
        }
        isDragReordering = false;
        pendingRefreshAfterDrag = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Rebind a ogni rientro nella schermata
        if (mAdapter != null) {
            // Every return to the screen rebinds all rows.
            mAdapter.safeNotifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The empty view is wired only when the inflated layout contains it.
        if (view.findViewById(R.id.awakeningyetcoupleslorecurrent) != null) {
            getAdapter().setEmptyView(view.findViewById(R.id.awakeningyetcoupleslorecurrent));
        }

        // Only vertical drag directions are allowed and no swipe directions.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            // True se la posizione è valida e contiene una playlist Smart
            private boolean isSmartAt(List<Playlist> list, int pos) {
                if (pos >= 0 && pos < list.size()) {
                    Playlist item = list.get(pos);
                    if (item != null && SmartPlaylists.isSmart(item.getId())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder target) {
                try {
                    int fromPos = vh.getAdapterPosition();
                    int toPos = target.getAdapterPosition();
                    if (fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) return false;

                    java.util.List<Playlist> data = getAdapter().getData();
                    // A smart playlist can be neither dragged nor displaced, so smart entries keep
                    // their places.
                    if (isSmartAt(data, fromPos) || isSmartAt(data, toPos)) return false;

                    // Traccia posizioni originali e finali durante il drag
                    if (dragFrom == -1) {
                        dragFrom = fromPos;
                    }
                    // dragFrom keeps the gesture's first source, while dragTo follows the latest
                    // target.
                    dragTo = toPos;

                    // Aggiorna soltanto l'UI durante il drag.
                    Playlist moved = getAdapter().getData().remove(fromPos);
                    getAdapter().getData().add(toPos, moved);
                    // Removing and reinserting at toPos moves the item; returning true tells
                    // ItemTouchHelper the move was applied.
                    getAdapter().notifyItemMoved(fromPos, toPos);

                    return true;
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                    return false;
                }
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int direction) {
                // Non supportiamo swipe
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return longPressDragEnabled;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Returning 0 flags makes smart playlists undraggable; an invalid position or a
                // missing adapter falls back to the default up and down flags.
                int pos = viewHolder.getAdapterPosition();
                if (getAdapter() != null && pos >= 0 && pos < getAdapter().getData().size()) {
                    Playlist item = getAdapter().getData().get(pos);
                    if (item != null && SmartPlaylists.isSmart(item.getId())) {
                        return 0; // Blocca il drag degli item Smart
                    }
                }
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    // isDragReordering is raised only when a drag actually starts, not for idle or
                    // swipe states.
                    isDragReordering = true;
                    // Micro elevazione e piccolo scale-up per feedback visivo
                    viewHolder.itemView.animate()
                        .translationZ(12f)
                        .scaleX(1.03f)
                        .scaleY(1.03f)
                        .setDuration(200)
                        .start();
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                try {
                    // Ripristina eventuale elevazione/scala con animazione
                    viewHolder.itemView.animate()
                        .translationZ(0f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(150)
                        .start();

                    // Spostato in una nuova posizione: riordino, altrimenti click
                    if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                        Haptics.medium(recyclerView.getContext());
                        // After the moves, index dragTo holds the dragged playlist, so this
                        // fetches the moved item.
                        Playlist item = getAdapter().getData().get(dragTo);
                        // Notifica il riordino alla sottoclasse
                        onItemReorder(item, dragFrom, dragTo);
                    } else {
                        // Interruzione: interpreta come click per aprire popup menu
                        try {
                            // This expects the adapter to tag each row view with its Playlist; a
                            // failed cast or a missing tag is logged or skipped without opening a
                            // menu.
                            Playlist item = (Playlist) viewHolder.itemView.getTag();
                            if (item != null && getAdapter() != null) {
                                Haptics.light(recyclerView.getContext());
                                getAdapter().showPopupMenu(viewHolder.itemView, item);
                            }
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }

                // Reset modalità drag e flag
                dragFrom = -1;
                // The reset sits outside the try blocks, so it happens even if reordering or the
                // popup throws.
                dragTo = -1;
                isDragReordering = false;
                // Esegue il refresh rimandato durante il drag
                if (pendingRefreshAfterDrag) {
                    // The flag is cleared before the hook runs, so an exception in the hook does
                    // not make it run again at the next drag.
                    pendingRefreshAfterDrag = false;
                    try {
                        onDragDeferredRefresh();
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            }
        };
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The adapter receives the helper after it is attached to the RecyclerView.
        getAdapter().setItemTouchHelper(itemTouchHelper);

        // The parent setup runs only after the touch helper is in place.
        super.onViewCreated(view, savedInstanceState);
    }

    // Rimanda il refresh: viene eseguito al termine del prossimo drag (clearView).
    protected void requestRefreshAfterDrag() {
        // The refresh is not run here; it waits for the next clearView.
        pendingRefreshAfterDrag = true;
    }

    void setAdapter(ReorderableAdapter adapter) {
        this.mAdapter = adapter;
    }

    void toggleEdit() {
        if (getAdapter() == null) return;
        // Unlike enableEdit and disableEdit, toggling does nothing at all when there is no
        // adapter, so the flag never changes on its own.
        manualDragEnabled = !manualDragEnabled;
        getAdapter().setManualDragEnabled(manualDragEnabled);
        getAdapter().setEditModeEnabled(manualDragEnabled);
        Haptics.medium(context());
    }
}
