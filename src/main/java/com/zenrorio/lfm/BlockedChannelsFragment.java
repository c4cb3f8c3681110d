/*
 * Shows the user's blocked channels as a list and lets each one be unblocked, with an Undo that
 * blocks it again. loadData reads the blocked keys and their display names from
 * ContentFilterStore, sorts them and hands them to the adapter. It runs when the view is created
 * and again on every resume, so the list reflects store changes made elsewhere. toggleEmpty
 * switches between the list and an empty-state view that is inflated from a ViewStub the first
 * time it is needed. The view fields are cleared in onDestroyView, so later callbacks find them
 * null.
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

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Blocked Channels tab. Lists entries sorted by {@link Collator} using the
 * display name. Tapping an entry's Unblock button removes it immediately
 * and shows a snackbar with Undo.
 */
public class BlockedChannelsFragment extends Fragment {

    private RecyclerView list;
    /**
     * Stays null until the stub is first inflated; after that it is reused, because a ViewStub can
     * be inflated only once.
     */
    private View emptyView;
    private ViewStub emptyStub;
    private ChannelListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kudusrenderedwritersjalanagricultural, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.reformnetworkprincipalitiesfrogs);
        emptyStub = view.findViewById(R.id.banksgedelinkalleviate);

        // The adapter reports the tapped row's position and entry to onUnblockTapped.
        adapter = new ChannelListAdapter(this::onUnblockTapped);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter(adapter);
        list.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));

        // onResume follows right after and loads the same data again.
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
        // Clearing these lets the Undo lambda and toggleEmpty see null instead of views from a
        // destroyed layout; a new view inflates its own stub.
        list = null;
        adapter = null;
        emptyView = null;
        emptyStub = null;
    }

    /**
     * Any failure is logged and swallowed, and the adapter keeps whatever it showed before.
     */
    private void loadData() {
        try {
        Context ctx = getContext();
        if (ctx == null) return;
        Set<String> names = ContentFilterStore.getAllBlockedChannelNames(ctx);
        Map<String, String> displayByKey =
                ContentFilterStore.getBlockedChannelDisplayNames(ctx);
        List<ChannelListAdapter.Entry> entries = new ArrayList<>(names.size());
        for (String key : names) {
            String display = displayByKey.get(key);
            // A key with no display name, or an empty one, is shown as the key itself.
            if (display == null || display.isEmpty()) display = key;
            entries.add(new ChannelListAdapter.Entry(key, display));
        }
        // Sorting follows the default locale's collation rules rather than raw character codes,
        // and a null display sorts as an empty string.
        Collator collator = Collator.getInstance(Locale.getDefault());
        entries.sort((a, b) -> collator.compare(
                a.display == null ? "" : a.display,
                b.display == null ? "" : b.display));
        adapter.setData(entries);
        toggleEmpty(entries.isEmpty());
        } catch (Exception e) {
            Diagnostics.e(e);
            com.zenrorio.lfm.Logger.printStackTrace(e);
        }
    }

    private void onUnblockTapped(int position, ChannelListAdapter.Entry entry) {
        Context ctx = getContext();
        if (ctx == null) return;
        // Keep the display name before removing — we need it for the Undo path.
        String display = entry.display;
        // The row is removed from the adapter before the store is updated, so the list changes at
        // once.
        adapter.removeAt(position);
        ContentFilterStore.unblockChannelName(ctx, entry.key);
        // The empty state appears only when this removal takes out the last row.
        if (adapter.size() == 0) toggleEmpty(true);

        View root = getView();
        // With no view there is no snackbar, so the unblock can't be undone, though it is already
        // saved.
        if (root == null) return;
        Snackbar.make(root,
                StringResolver.get(ctx, R.string.NaturalisEstablishedCombinedAmongStatistical),
                Snackbar.LENGTH_LONG)
                .setAction(StringResolver.get(ctx, R.string.GeorgeRoadsLutungLanka), v -> {
                    // The action runs later, possibly after the view is destroyed, so it takes a
                    // fresh context and checks the adapter.
                    Context c2 = getContext();
                    if (c2 == null || adapter == null) return;
                    Diagnostics.tap("Blocked", "undo-channel",
                            "name=" + entry.key);
                    ContentFilterStore.blockChannelName(c2, entry.key, display);
                    // The restored entry goes at the end rather than back to its sorted place, and
                    // it stays there until the next loadData.
                    adapter.insertAt(adapter.size(),
                            new ChannelListAdapter.Entry(entry.key, display));
                    toggleEmpty(false);
                })
                .show();
    }

    private void toggleEmpty(boolean empty) {
        if (empty) {
            // Inflating the stub removes it from its parent, so it is inflated only when no empty
            // view exists yet.
            if (emptyView == null && emptyStub != null) {
                emptyView = emptyStub.inflate();
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                TextView t = emptyView.findViewById(R.id.valleeeuropeantraditionscoedestakafumi);
                if (t != null) t.setText(StringResolver.get(getContext(), R.string.CriticallyGraduallyEconomy));
            }
            if (list != null) list.setVisibility(View.GONE);
        } else {
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            if (list != null) list.setVisibility(View.VISIBLE);
        }
    }
}
