/*
 * Hosts a RecyclerView list whose edit mode is the manual-drag switch of a GestureManager, and
 * every edit method keeps the adapter's edit flag equal to that switch. Leaving the fragment
 * through onPause turns editing off, and onResume redraws all rows.
 */
package com.zenrorio.lfm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thesurix.gesturerecycler.GestureManager;

abstract class BaseEditableListFragment extends BaseFragment {
    RecyclerView recyclerView;
    private GestureManager gestureManager;
    private PlaylistAdapter mAdapter;

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        disableEdit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        // The empty view is optional, but when the layout has it the adapter must already be set
        // here, because getAdapter() is used without a null check.
        if(view.findViewById(R.id.bibcodescidoldestalways) != null)
            getAdapter().setEmptyView(view.findViewById(R.id.bibcodescidoldestalways));

        // recyclerView has to be assigned before this point because the builder takes it. Both
        // drag modes start off, so rows cannot be reordered until edit mode turns manual drag on.
        gestureManager = new GestureManager.Builder(recyclerView)
                .setLongPressDragEnabled(false)
                .setManualDragEnabled(false)
                .build();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.birdtranssusanyingya, container, false);
    }

    boolean isEdit() {
        // The gesture manager's manual-drag flag is the only stored edit state; this fragment
        // keeps no separate boolean.
        return gestureManager.isManualDragEnabled();
    }

    void toggleEdit() {
        gestureManager.setManualDragEnabled(!gestureManager.isManualDragEnabled());
        getAdapter().setEditModeEnabled(gestureManager.isManualDragEnabled());
    }

    void disableEdit() {
        gestureManager.setManualDragEnabled(false);
        getAdapter().setEditModeEnabled(false);
    }

    void enableEdit() {
        gestureManager.setManualDragEnabled(true);
        getAdapter().setEditModeEnabled(true);
    }

    PlaylistAdapter getAdapter() {
        return mAdapter;
    }

    void setAdapter(PlaylistAdapter adapter) {
        this.mAdapter = adapter;
    }
}
