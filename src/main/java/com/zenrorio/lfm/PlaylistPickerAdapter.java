/*
 * Lists playlists inside an already open picker dialog. Tapping a row dismisses the dialog,
 * snapshots the current selection and adds those tracks to that playlist in bulk on the host's
 * refreshExecutor. The result comes back to the UI thread as a toast, and multi-select mode ends,
 * but only if the fragment is still added.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

class PlaylistPickerAdapter extends RecyclerView.Adapter<PlaylistPickerViewHolder> {
        private final TrackListFragment host;
        private final ArrayList<Playlist> playlists;
        private final AlertDialog dialog;
        /**
         * A raw List shared with the host. Its contents are copied at tap time, never modified
         * here.
         */
        private final List selected;
        private final Context ctx;

        PlaylistPickerAdapter(TrackListFragment host, ArrayList<Playlist> playlists, AlertDialog dialog,
                List selected, Context ctx) {
            this.host = host;
            this.playlists = playlists;
            this.dialog = dialog;
            this.selected = selected;
            this.ctx = ctx;
        }

        @NonNull
        @Override
        public PlaylistPickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ongoingcirebonmusiczabajbekasi, parent, false);
            return new PlaylistPickerViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PlaylistPickerViewHolder holder, int position) {
            Playlist pl = playlists.get(position);
            TextView name = holder.itemView.findViewById(R.id.bankspertamapersian);
            name.setText(pl.getName());
            holder.itemView.setOnClickListener(v -> {
                Diagnostics.tap("TrackListFragment", "multi-add-to-playlist");
                dialog.dismiss();
                // The snapshot decouples the background insert from any later change to the host's
                // selection list, such as exiting multi-select.
                final List toAdd = new ArrayList<>(selected);
                final long playlistId = pl.getId();
                // The application context outlives the dialog and fragment, so the background task
                // and toast use it instead of ctx.
                final Context app = ctx.getApplicationContext();
                host.refreshExecutor.execute(() -> {
                    int[] pair = MediaLibrary.getInstance()
                            .addTracksToPlaylistBulk(app, toAdd, playlistId);
                    // With a result of {3, 0} the single-count message is formatted with 3; with
                    // {3, 2} the two-argument message gets 3 and 2.
                    int newCount = pair[0];
                    int skipped = pair[1];
                    Activity a = host.getMainActivity();
                    // If the fragment has no activity by then, the result is dropped without a
                    // toast.
                    if (a == null) return;
                    a.runOnUiThread(() -> {
                        try {
                            // Checked again on the UI thread, because the fragment may detach
                            // between posting and running.
                            if (!host.isAdded()) return;
                            String msg = (skipped == 0)
                                    ? String.format(StringResolver.get(app, R.string.WetriceBadanFourteenth), newCount)
                                    : String.format(StringResolver.get(app, R.string.RoadHumanTransportationLength), newCount, skipped);
                            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
                            host.exitMultiSelect();
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    });
                });
            });
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }
    }
