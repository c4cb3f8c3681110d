/*
 * Watches the search field's text. Each change toggles the clear button and restarts a 250 ms
 * debounce, so the adapter's search listener only hears the text once typing pauses. The pending
 * runnable and its handler live on the adapter and are shared across changes.
 */
package com.zenrorio.lfm;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/** TextWatcher for the search field: toggles the clear button and debounces search updates by 250 ms. */
class TrackListSearchWatcher implements TextWatcher {
        final TrackListAdapter adapter;
        final TrackListAdapter.SearchViewHolder holder;

    TrackListSearchWatcher(TrackListAdapter adapter, TrackListAdapter.SearchViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void afterTextChanged(Editable s) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            holder.clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            // Cancelling the previous runnable means only the last change within 250 ms reaches
            // the listener; typing "a" then "b" quickly fires once with "ab".
            if (adapter.filterRunnable != null) adapter.filterHandler.removeCallbacks(adapter.filterRunnable);
            adapter.filterRunnable = () -> {
                try {
                    // Listener exceptions are logged and swallowed inside the posted runnable.
                    if (adapter.searchListener != null) adapter.searchListener.onSearchChanged(s.toString());
                } catch (Exception e) { Logger.printStackTrace(e);
                }
            };
            adapter.filterHandler.postDelayed(adapter.filterRunnable, 250);
        }
    }
