/*
 * Keeps its own copy of blocked-channel entries and renders each as a row with an uppercased
 * first-character avatar, a label and an unblock button. setData replaces the whole list, while
 * insertAt and removeAt change one row and send a matching item notification through the
 * SafeNotifyAdapter helpers. A click on the unblock button passes the row's current position and
 * its entry to the OnUnblock callback.
 */
package com.zenrorio.lfm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter for blocked channels. Each row shows a letter avatar,
 * the name, and an unblock button. Uses simple insert/remove helpers.
 */
class ChannelListAdapter extends SafeNotifyAdapter<ChannelListAdapter.VH> {
    /**
     * The position passed is the holder's binding position read at click time, which can differ
     * from the position the row was first bound at.
     */
    interface OnUnblock {
        void onUnblock(int position, Entry e);
    }
    static final class Entry {
        final String key;     // storage key, shown when display is empty
        final String display; // display string
        Entry(String key, String display) { this.key = key; this.display = display; }
    }

    private final List<Entry> items = new ArrayList<>();
    private final OnUnblock callback;

    ChannelListAdapter(OnUnblock cb) { this.callback = cb; }

    void setData(List<Entry> data) {
        items.clear();
        if (data != null) items.addAll(data);
        safeNotifyDataSetChanged();
    }

    void insertAt(int index, Entry e) {
        if (e == null) return;
        // Clamps into [0, size]: with 3 items, index 7 appends at 3 and index -2 inserts at 0.
        int safeIndex = Math.max(0, Math.min(index, items.size()));
        items.add(safeIndex, e);
        safeNotify(() -> notifyItemInserted(safeIndex));
    }

    void removeAt(int index) {
        // Out-of-range indices return early, so no removal notification is sent for a row that was
        // never removed.
        if (index < 0 || index >= items.size()) return;
        items.remove(index);
        safeNotify(() -> notifyItemRemoved(index));
    }

    int size() { return items.size(); }

    @Override public @NonNull VH onCreateViewHolder(@NonNull ViewGroup parent, int vType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_blocked_channel, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH holder, int position) {
        final Entry e = items.get(position);
        // A null or empty display falls back to the key.
        final String label = (e.display != null && !e.display.isEmpty()) ? e.display : e.key;
        holder.name.setText(label);
        final String letter;
        if (!label.isEmpty()) {
            // Reads a full code point, not charAt(0), so a first character made of a surrogate
            // pair stays whole in the avatar.
            int cp = label.codePointAt(0);
            letter = new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
        } else {
            letter = "?";
        }
        holder.letter.setText(letter);
        holder.unblock.setContentDescription(StringResolver.get(holder.itemView.getContext(), R.string.unblock_channel));
        holder.unblock.setOnClickListener(v -> {
            // Reads the position at click time because inserts and removals may have shifted the
            // row since it was bound.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            Diagnostics.tap("Blocked", "unblock-channel", "name=" + e.key);
            if (callback != null) callback.onUnblock(pos, e);
        });
    }

    @Override public int getItemCount() { return items.size(); }

    static final class VH extends RecyclerView.ViewHolder {
        final TextView letter; final TextView name; final ImageButton unblock;
        VH(@NonNull View v) {
            super(v);
            letter = v.findViewById(R.id.blocked_letter);
            name = v.findViewById(R.id.blocked_name);
            unblock = v.findViewById(R.id.blocked_unblock);
        }
    }
}
