/*
 * A RecyclerView adapter that lists blocked videos, each row showing a title, the video ID, a
 * thumbnail loaded through Picasso and an unblock button. setData replaces the whole list, and
 * insertAt and removeAt change one row each, sending a matching item notification through
 * safeNotify. Tapping unblock does not change the list; it hands the row's current position and
 * its entry to the OnUnblock callback.
 */
package com.zenrorio.lfm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

class BlockedVideosAdapter extends SafeNotifyAdapter<BlockedVideosAdapter.VH> {

    private final List<Entry> items = new ArrayList<>();
    private final OnUnblock callback;

    static final class Entry {
        final String videoId;
        final String title;

        Entry(String videoId, String title) {
            this.videoId = videoId;
            this.title = title;
        }
    }

    interface OnUnblock {
        void onUnblock(int position, Entry entry);
    }

    BlockedVideosAdapter(OnUnblock callback) {
        this.callback = callback;
    }

    void setData(List<Entry> entries) {
        items.clear();
        // A null list leaves the adapter empty rather than failing.
        if (entries != null) items.addAll(entries);
        safeNotifyDataSetChanged();
    }

    int size() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void insertAt(int index, Entry entry) {
        if (entry == null) return;
        // Out-of-range indexes are clamped, not rejected: with 3 items, index 7 becomes 3 (an
        // append) and -2 becomes 0.
        final int clamped = Math.max(0, Math.min(index, items.size()));
        items.add(clamped, entry);
        // The notification uses the clamped index, so it matches the slot the entry actually went
        // into.
        safeNotify(() -> notifyItemInserted(clamped));
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blocked_video, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final Entry entry = items.get(position);
        holder.title.setText(entry.title);
        holder.videoId.setText(entry.videoId);

        // Medium-quality YouTube thumbnail for the video ID.
        final String thumbUrl = "https://i.ytimg.com/vi/" + entry.videoId + "/mqdefault.jpg";
        try {
            // The same drawable serves as placeholder and error image, so a row never shows a
            // blank thumbnail.
            Picasso.get().load(thumbUrl).placeholder(R.drawable.thumbnail_placeholder).error(R.drawable.thumbnail_placeholder).fit().centerCrop().tag(StringResolver.get(holder.itemView.getContext(), R.string.thumbnail_tag)).into(holder.thumbnail);
        } catch (Exception t) {
            // If the load cannot even be started, the thumbnail falls back to the placeholder.
            Logger.printStackTrace(t);
            holder.thumbnail.setImageResource(R.drawable.thumbnail_placeholder);
        }

        holder.unblock.setContentDescription(StringResolver.get(holder.itemView.getContext(), R.string.unblock_video));
        holder.unblock.setOnClickListener(v -> {
            // The position is read at click time, not captured at bind time, because earlier
            // inserts or removals shift rows; NO_POSITION means the row is no longer bound to
            // data.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                Diagnostics.tap("Blocked", "unblock-video", "id=" + entry.videoId);
                if (callback != null) callback.onUnblock(pos, entry);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        try {
            // Cancelling stops an earlier row's load from landing in this reused view.
            Picasso.get().cancelRequest(holder.thumbnail);
        } catch (Exception ignored) {
        }
    }

    void removeAt(int position) {
        // Invalid positions are ignored, so a stale index cannot throw.
        if (position < 0 || position >= items.size()) return;
        items.remove(position);
        safeNotify(() -> notifyItemRemoved(position));
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView videoId;
        final ImageButton unblock;

        VH(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            videoId = itemView.findViewById(R.id.video_id);
            unblock = itemView.findViewById(R.id.unblock);
        }
    }
}
