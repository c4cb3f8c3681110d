/*
 * Binds LocalTrack rows to a reorderable list and turns taps on a row into LocalTracksListener
 * calls. onCreateViewHolder attaches one shared click listener each to the row, the delete icon,
 * the add button and the download button. onBindViewHolder stores the row's track as the view tag,
 * so a listener knows which track was hit. The fields type, playlistId and isEditModeEnabled
 * decide which labels, colours and buttons each row shows. Playback marks live on the tracks
 * themselves (isPlaying, isNew), and setPlaying and setStopped change them and then redraw the
 * list.
 */
package com.zenrorio.lfm;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.thesurix.gesturerecycler.GestureAdapter;
import com.thesurix.gesturerecycler.GestureViewHolder;

import java.util.List;

public class LocalTracksAdapter extends GestureAdapter<LocalTrack, GestureViewHolder<LocalTrack>> {
    public static final int MENU_ID_SORT = 1;
    public static final int MENU_ID_DELETE_TRACK = 2;
    public static final int MENU_ID_ADD_TO_PLAYLIST = 3;
    public static final int MENU_ID_DELETE_VIDEO = 4;

    private LocalTracksListener listener;
    /**
     * Changed only through setEditModeEnabled, which also rebinds every row so buttons and icons
     * follow the new mode.
     */
    private boolean isEditModeEnabled;
    /**
     * Compared with 1 to choose the video path in taps and icon labels, and passed back unchanged
     * in onDelete and onPlayFileNotFoundError.
     */
    private int type;
    private long playlistId;

    private View.OnClickListener myPlayClickListener = v -> {
        LocalTrack trackLocal = (LocalTrack) v.getTag();
        // For type 1 a tap plays a video only if the track's exists check passes; otherwise the
        // listener gets a not-found error. Other types toggle audio: a playing track is stopped,
        // and any other track loses its new mark and is played from the whole current list,
        // starting at its videoId.
        if (type == 1) {
            if (!trackLocal.exists(v.getContext()))
                listener.onPlayFileNotFoundError(trackLocal, type);
            else
                listener.onPlayVideo(trackLocal);
        } else {
            if (trackLocal.isPlaying)
                listener.onStop(trackLocal);
            else {
                trackLocal.isNew = false;
                listener.onPlay(getData(), trackLocal.videoId);
            }
        }
    };

    private View.OnClickListener myDeleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The listener stays attached outside edit mode, so this check is what makes those
            // taps do nothing.
            if (!isEditModeEnabled)
                return;

            final TextView icon = (TextView) v;
            // Deletion takes two taps. While the icon still shows the label set by
            // onBindViewHolder, the first tap only swaps it for a confirmation label, which
            // differs by whether playlistId is positive. A tap on any other label deletes. A
            // rebind resets the label and so cancels a pending confirmation.
            if (icon.getText().equals(StringResolver.get(v.getContext(), R.string.HarbourSmallholdersKelamin))) {
                icon.setText(StringResolver.get(v.getContext(), playlistId > 0 ? R.string.UsurpedOffPurwo : R.string.PnerbitEditionsFossilsTakeshitaRichard));
            } else { // Delete/Remove pressed. Perform action.
                LocalTrack trackLocal = (LocalTrack) v.getTag();
                // A view that was never bound has no tag, and the tap is then ignored.
                if (trackLocal == null)
                    return;
                listener.onDelete(trackLocal, type);
            }
        }
    };

    private View.OnClickListener myAddClickListener = v -> {
        LocalTrack trackLocal = (LocalTrack) v.getTag();
        if (trackLocal == null)
            return;
        listener.onAddToPlaylistFromLocalTracks(trackLocal);
    };

    private View.OnClickListener myDownloadListener = v -> {
        LocalTrack trackLocal = (LocalTrack) v.getTag();
        if (trackLocal == null)
            return;
        listener.onDownloadFromMissingLocal(trackLocal);
    };

    LocalTracksAdapter(LocalTracksListener l, int type, long playlistId) {
        listener = l;
        this.type = type;
        this.playlistId = playlistId;
    }

    public void setEditModeEnabled(boolean enabled) {
        isEditModeEnabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public GestureViewHolder<LocalTrack> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on each bind; they read the current track
        // from the view tag, so recycled holders act on the right track.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paleoanthropologylivesbalibernardscientific, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(myPlayClickListener);
        holder.itemView.setBackgroundResource(R.drawable.attractedtodayplantationsterraces);
        holder.addToPlaylist.setClickable(true);
        holder.addToPlaylist.setOnClickListener(myAddClickListener);
        holder.icon.setOnClickListener(myDeleteClickListener);
        holder.download.setOnClickListener(myDownloadListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(GestureViewHolder holder, int position) {
        // The base class bind runs first; everything after it reads the track at this position
        // from getData().
        super.onBindViewHolder(holder, position);
        LocalTrack trackLocal = getData().get(position);
        ViewHolder myHolder = (ViewHolder) holder;
        myHolder.textView.setText(trackLocal.title);

        // The play listener reads this tag, and the selected state highlights the row that is
        // playing.
        myHolder.itemView.setTag(trackLocal);
        myHolder.itemView.setSelected(trackLocal.isPlaying);

        myHolder.handle.setText(StringResolver.get(myHolder.handle.getContext(), R.string.SupportedBarongSpine));
        myHolder.textView.setTypeface(null, trackLocal.isNew ? Typeface.BOLD : Typeface.NORMAL);
        myHolder.download.setTag(trackLocal);
        myHolder.download.setVisibility(View.GONE);
        myHolder.download.setText(StringResolver.get(myHolder.download.getContext(), R.string.ConservationSpeciesSaka));
        myHolder.addToPlaylist.setTag(trackLocal);
        myHolder.addToPlaylist.setText(StringResolver.get(myHolder.addToPlaylist.getContext(), R.string.MeansSourceSoegijantoIncreasing));
        // The add button appears only in edit mode and only when playlistId is not -5; for
        // example, an adapter built with -5 never shows it.
        myHolder.addToPlaylist.setVisibility(isEditModeEnabled && (playlistId != -5L) ? View.VISIBLE : View.GONE);

        // In edit mode the icon becomes the red delete control and carries its track. Otherwise it
        // is a non-clickable status icon whose label depends on type 1 or on the playing state,
        // coloured blue while playing and grey otherwise.
        if (isEditModeEnabled) {
            myHolder.icon.setClickable(true);
            myHolder.icon.setTag(trackLocal);
            myHolder.icon.setText(StringResolver.get(myHolder.icon.getContext(), R.string.HarbourSmallholdersKelamin));
            myHolder.icon.setTextColor(myHolder.icon.getContext().getResources().getColor(R.color.red_400));
        } else {
            myHolder.icon.setClickable(false);
            if (type == 1) {
                myHolder.icon.setText(StringResolver.get(myHolder.icon.getContext(), R.string.EavesBackDhistoire));
            } else {
                myHolder.icon.setText(StringResolver.get(myHolder.icon.getContext(), (trackLocal.isPlaying) ? R.string.UseBurdensMataramsSurroundingEmbassies : R.string.FinallyEvolutionarilyCambridgeBallet));
            }
            myHolder.icon.setTextColor(myHolder.icon.getContext().getResources().getColor(trackLocal.isPlaying ? R.color.blue_400 : R.color.grey_400));
        }
    }

    void addTrack(LocalTrack trackLocal) {

        // If already exists in list, do a notifyDataSetChanged instead and update UI
        if (getTrack(trackLocal.id) == null) {
            getData().add(0, trackLocal);
            notifyInserted(0);
        } else
            notifyDataSetChanged();
    }

    LocalTrack getTrack(int id) {
        // Linear scan that returns the first track with this id, or null when none matches,
        // including on an empty list.
        for (LocalTrack trackLocal : getData()) {
            if (id == trackLocal.id)
                return trackLocal;
        }
        return null;
    }

    void setPlaying(int id) { // Flags the playing track as isPlaying
        // Every track is visited. Those with the given id become playing and lose their new mark,
        // and all others are cleared. A redraw is requested after each track, so an empty list
        // gets none.
        for (LocalTrack trackLocal : getData()) {
            if (trackLocal.id == id) {
                trackLocal.isPlaying = true;
                trackLocal.isNew = false;
            } else
                trackLocal.isPlaying = false;

            notifyDataSetChanged();
        }
    }

    void setStopped() { // Clear all isPlaying flags
        // Clears the flag on each track and, like setPlaying, requests a redraw inside the loop.
        for (LocalTrack trackLocal : getData()) {
            trackLocal.isPlaying = false;

            notifyDataSetChanged();
        }
    }

    void removeItemByVideoId(String videoId) { // Remove item from list when deleting
        // i follows the for-each position so that the matching index can be removed and announced.
        int i = 0;
        for (LocalTrack trackLocal : getData()) {
            // Only the first track with this videoId is removed, and the method returns at once
            // instead of iterating further over the changed list; with no match the list stays as
            // it is.
            if (trackLocal.videoId.equals(videoId)) {
                getData().remove(i);
                notifyItemRemoved(i);
                return;
            }
            ++i;
        }
    }

    /**
     * Callbacks that the click listeners forward to; the type they receive is always the adapter's
     * own type field.
     */
    interface LocalTracksListener {
        void onPlay(List<LocalTrack> tracks, String videoId);

        void onPlayVideo(LocalTrack trackLocal);

        void onStop(LocalTrack trackLocal);

        void onDelete(LocalTrack trackLocal, int type);

        void onPlayFileNotFoundError(LocalTrack trackLocal, int type);

        void onDownloadFromMissingLocal(LocalTrack trackLocal);

        void onAddToPlaylistFromLocalTracks(LocalTrack trackLocal);
    }

    /**
     * Rows can be dragged but not swiped, and a drag starts only from the handle view.
     */
    static class ViewHolder extends GestureViewHolder {
        private static final long SELECT_DURATION_IN_MS = 100;
        TextView textView;
        TextView handle;
        TextView icon;
        TextView addToPlaylist;
        TextView download;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.farsakheruptionssabakshenlan);
            icon = itemView.findViewById(R.id.aguscoordinatedtouchesnationindependenceedit);
            handle = itemView.findViewById(R.id.fivesquarebridgestowards);
            addToPlaylist = itemView.findViewById(R.id.rootparadisepoint);
            download = itemView.findViewById(R.id.denseaveragingfirstferns);
            // The four label views other than textView share one typeface, fetched from
            // TypefaceCache under a name taken from a string resource.
            icon.setTypeface(TypefaceCache.get(icon.getContext(), StringResolver.get(icon.getContext(), R.string.KalinggaSomeMakesRegularly)));
            handle.setTypeface(TypefaceCache.get(handle.getContext(), StringResolver.get(handle.getContext(), R.string.KalinggaSomeMakesRegularly)));
            addToPlaylist.setTypeface(TypefaceCache.get(addToPlaylist.getContext(), StringResolver.get(addToPlaylist.getContext(), R.string.KalinggaSomeMakesRegularly)));
            download.setTypeface(TypefaceCache.get(download.getContext(), StringResolver.get(download.getContext(), R.string.KalinggaSomeMakesRegularly)));
        }

        @Override
        public boolean canDrag() {
            return true;
        }

        @Override
        public boolean canSwipe() {
            return false;
        }

        @Override
        public View getDraggableView() {
            return handle;
        }
    }
}
