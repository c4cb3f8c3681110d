/*
 * Shows the hidden videos from ContentFilterStore as a list sorted by title. The list is rebuilt
 * from the store when the view is created and again on every resume. Tapping a row removes it from
 * the adapter and unhides its id. The Snackbar's undo hides the id again with the same title and
 * appends the row. toggleEmpty swaps the list for a lazily inflated empty view when no rows
 * remain. View references are dropped in onDestroyView, so callbacks that arrive later check for a
 * null context or adapter first.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * List of hidden videos. Unblocking one clears it and shows a Snackbar with
 * an undo action.
 */
public class BlockedVideosFragment extends Fragment {

    private RecyclerView list;
    private BlockedVideosAdapter adapter;
    private View emptyView;
    private ViewStub emptyStub;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blocked_videos, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.blocked_videos_list);
        emptyStub = view.findViewById(R.id.blocked_videos_empty_stub);
        // Row taps come back with the adapter position and the entry, so the fragment can remove
        // exactly that row.
        adapter = new BlockedVideosAdapter(this::onUnblockTapped);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter(adapter);
        list.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));

        // On first display this call and the one in onResume both run, so the list is built twice;
        // each call replaces the adapter data completely.
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing emptyView matters as well as the others, because toggleEmpty inflates only
        // while emptyView is null; a stale view from the old hierarchy would block inflating the
        // new stub.
        list = null;
        adapter = null;
        emptyView = null;
        emptyStub = null;
    }

    private void loadData() {
        try {
            Context ctx = getContext();
            if (ctx == null) return;
            // The map is read with its keys as video ids and its string values as titles.
            JSONObject map = ContentFilterStore.getAllHiddenVideoTitles(ctx);
            List<BlockedVideosAdapter.Entry> rows = new ArrayList<>();
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                // Null or empty keys cannot be unhidden by id, so they are not listed.
                if (id == null || id.isEmpty()) continue;
                String title = map.optString(id, "");
                // Skip entries without a title.
                if (title.isEmpty()) continue;
                rows.add(new BlockedVideosAdapter.Entry(id, title));
            }
            // Locale-aware ordering by title.
            final java.text.Collator collator = java.text.Collator.getInstance(Locale.getDefault());
            // The collator orders by locale rules, not by code point; in English "apple" sorts
            // before "Banana", whereas String.compareTo puts "Banana" first. Null titles are
            // treated as empty strings.
            rows.sort((a, b) -> {
                String at = a.title == null ? "" : a.title;
                String bt = b.title == null ? "" : b.title;
                return collator.compare(at, bt);
            });
            // Any exception here is logged and swallowed, so a failed load leaves the previous
            // rows on screen.
            adapter.setData(rows);
            toggleEmpty(rows.isEmpty());
        } catch (Exception e) {
            Diagnostics.e(e);
            Logger.printStackTrace(e);
        }
    }

    private void onUnblockTapped(int position, BlockedVideosAdapter.Entry entry) {
        Context ctx = getContext();
        if (ctx == null) return;
        // Keep the title for the undo action.
        final String title = entry.title;
        // The row is removed before the store is updated, so the list reacts immediately; the
        // position must still match the adapter's current contents.
        adapter.removeAt(position);
        ContentFilterStore.unhideVideoId(ctx, entry.videoId);
        // When the last row goes, the empty view replaces the list.
        if (adapter.size() == 0) toggleEmpty(true);

        View root = getView();
        if (root != null) {
            // The undo lambda reads the fragment's fields through self when it is tapped, so it
            // sees them already nulled if the view was destroyed in the meantime.
            final BlockedVideosFragment self = this;
            final Snackbar bar = Snackbar
                    .make(root, StringResolver.get(ctx, R.string.video_unblocked),
                            Snackbar.LENGTH_LONG)
                    .setAction(StringResolver.get(ctx, R.string.undo), v -> {
                        Context context = self.getContext();
                        // The view may have been destroyed before undo was tapped.
                        if (context == null || self.adapter == null) return;
                        Diagnostics.tap("Blocked", "undo-video", "id=" + entry.videoId);
                        // Re-recording the id with its kept title means the next loadData lists it
                        // again, in sorted position.
                        ContentFilterStore.hideVideoId(context, entry.videoId, title);
                        // Restored rows go to the end of the list.
                        self.adapter.insertAt(self.adapter.size(),
                                new BlockedVideosAdapter.Entry(entry.videoId, title));
                        // The list is shown again even if the empty view had replaced it.
                        self.toggleEmpty(false);
                    });
            bar.show();
        }
    }

    /**
     * A ViewStub can be inflated only once, so the inflated view is cached in emptyView and only
     * its visibility is toggled after that.
     */
    private void toggleEmpty(boolean empty) {
        if (empty) {
            if (emptyView == null && emptyStub != null) {
                emptyView = emptyStub.inflate();
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                TextView t = emptyView.findViewById(R.id.empty_text);
                // The text is set every time the empty view is shown, not just when it is
                // inflated.
                if (t != null) t.setText(StringResolver.get(getContext(), R.string.blocked_videos_empty));
            }
            if (list != null) list.setVisibility(View.GONE);
        } else {
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            if (list != null) list.setVisibility(View.VISIBLE);
        }
    }
}
