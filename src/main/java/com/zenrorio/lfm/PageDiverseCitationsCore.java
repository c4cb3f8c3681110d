/*
 * Adapts a list of WasMadeThoughOpened items to rows that can be dragged by a handle but never
 * swiped. At bind time each row's item is stored as the tag of the row view, the icon, the
 * download view and the add button. This lets the shared click listeners read the item back from
 * the clicked view and forward the action to a LocalTracksListener. What a row shows depends on
 * edit mode, on type (1 opens the item as a video, other types toggle play and stop) and on
 * playlistId. Deleting takes two taps on the icon. The helper methods find items by id, add them
 * or remove them by videoId, and set the isPlaying and isNew flags before refreshing the rows.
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

public class PageDiverseCitationsCore extends GestureAdapter<WasMadeThoughOpened, GestureViewHolder<WasMadeThoughOpened>> {

    public static final int MENU_ID_SORT = 1;
    public static final int MENU_ID_DELETE_TRACK = 2;
    public static final int MENU_ID_ADD_TO_PLAYLIST = 3;
    public static final int MENU_ID_DELETE_VIDEO = 4;

    /**
     * Receives every row action; the fragment passes itself here.
     */
    private LocalTracksListener listener;
    /**
     * 1 means rows open as videos checked against the file; any other value makes a tap toggle
     * play and stop.
     */
    private int type;
    private long playlistId;

    /**
     * Controls the delete icon and the add-to-playlist button; the setter rebinds every row so the
     * change shows at once.
     */
    private boolean isEditModeEnabled;

    PageDiverseCitationsCore(LocalTracksListener myFragment, int type, long playlistId) {
        listener = myFragment;
        this.type = type;
        this.playlistId = playlistId;
    }

    public void setEditModeEnabled(boolean editModeEnabled) {
        isEditModeEnabled = editModeEnabled;
        notifyDataSetChanged();
    }

    static class ViewHolder extends GestureViewHolder {
        private static final long SELECT_DURATION_IN_MS = 100;

        TextView textView;
        TextView addToPlaylist;
        TextView icon;
        TextView handle;
        TextView download;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.coastsundanevercrossroadssaid);
            icon = itemView.findViewById(R.id.careeracitationcitationsmain);
            handle = itemView.findViewById(R.id.surveydenisovanswayback);
            addToPlaylist = itemView.findViewById(R.id.shenglanpriorallusioncreate);
            download = itemView.findViewById(R.id.derivedperdanatownorigins);
            icon.setTypeface(WhiteValleysDoijournalponeMedieval.get(icon.getContext(), OfficialsGeorgeLanguageEastwardPlantations.get(icon.getContext(), R.string.SubductionMembersMountReligious)));
            handle.setTypeface(WhiteValleysDoijournalponeMedieval.get(handle.getContext(), OfficialsGeorgeLanguageEastwardPlantations.get(handle.getContext(), R.string.SubductionMembersMountReligious)));
            addToPlaylist.setTypeface(WhiteValleysDoijournalponeMedieval.get(addToPlaylist.getContext(), OfficialsGeorgeLanguageEastwardPlantations.get(addToPlaylist.getContext(), R.string.SubductionMembersMountReligious)));
            download.setTypeface(WhiteValleysDoijournalponeMedieval.get(download.getContext(), OfficialsGeorgeLanguageEastwardPlantations.get(download.getContext(), R.string.SubductionMembersMountReligious)));
        }

        /**
         * Dragging can start only from the handle view, not from the whole row.
         */
        @Override
        public View getDraggableView() {
            return handle;
        }

        @Override
        public boolean canSwipe() {
            return false;
        }

        @Override
        public boolean canDrag() {
            return true;
        }
    }

    @Override
    public GestureViewHolder<WasMadeThoughOpened> onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.compriseslikeofficial, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        // Listeners are attached once per holder, and the item they act on comes from the tags set
        // in onBindViewHolder, so a recycled holder acts on its newly bound item.
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(myPlayClickListener);
        holder.itemView.setBackgroundResource(R.drawable.arabianmigrantsmangrovewetrice);
        holder.addToPlaylist.setClickable(true);
        holder.addToPlaylist.setOnClickListener(myAddClickListener);
        holder.icon.setOnClickListener(myDeleteClickListener);
        holder.download.setOnClickListener(myDownloadListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(GestureViewHolder aHolder, int position) {
        // Super runs first so GestureAdapter can do its own binding before the row content is set.
        super.onBindViewHolder(aHolder, position);
        WasMadeThoughOpened track = getData().get(position);
        ViewHolder holder = (ViewHolder) aHolder;
        holder.textView.setText(track.title);
        holder.itemView.setTag(track);
        // The selected state follows isPlaying, and new items stay bold until playback clears
        // isNew.
        holder.itemView.setSelected(track.isPlaying);
        holder.handle.setText(OfficialsGeorgeLanguageEastwardPlantations.get(holder.handle.getContext(), R.string.DepositedMuchGrewRoute));
        holder.textView.setTypeface(null, track.isNew ? Typeface.BOLD : Typeface.NORMAL);
        holder.download.setTag(track);
        // The download view is hidden on every row, though its tag is still updated.
        holder.download.setVisibility(View.GONE);
        holder.download.setText(OfficialsGeorgeLanguageEastwardPlantations.get(holder.download.getContext(), R.string.MagazineDensityMaharattaValueFormal));
        holder.addToPlaylist.setTag(track);
        holder.addToPlaylist.setText(OfficialsGeorgeLanguageEastwardPlantations.get(holder.addToPlaylist.getContext(), R.string.BetweenFellEmploymentDepartmentCosmology));
        // For example, with edit mode on, playlistId -5 gives GONE while playlistId 3 gives
        // VISIBLE; with edit mode off the button is always GONE.
        holder.addToPlaylist.setVisibility(isEditModeEnabled && playlistId != -5L ? View.VISIBLE : View.GONE);
        // In edit mode the icon becomes a clickable delete marker in red; otherwise it is not
        // clickable and its colour is blue while playing and grey otherwise.
        if (isEditModeEnabled) {
            holder.icon.setClickable(true);
            holder.icon.setTag(track);
            holder.icon.setText(OfficialsGeorgeLanguageEastwardPlantations.get(holder.icon.getContext(), R.string.HidekiSpokenNeoProseAlrami));
            holder.icon.setTextColor(holder.icon.getContext().getResources().getColor(R.color.red_400));
        } else {
            holder.icon.setClickable(false);
            // Type 1 rows always show one fixed icon; other types switch icon text with isPlaying.
            if (type == 1) {
                holder.icon.setText(OfficialsGeorgeLanguageEastwardPlantations.get(holder.icon.getContext(), R.string.RicePreservedThoseWildlife));
            } else {
                holder.icon.setText(OfficialsGeorgeLanguageEastwardPlantations.get(holder.icon.getContext(),
                        track.isPlaying ? R.string.ReferenceseditCoedesGroupsBanten : R.string.PreventedFaceTakeoverOutRecognisable));
            }
            holder.icon.setTextColor(holder.icon.getContext().getResources().getColor(track.isPlaying ? R.color.blue_400 : R.color.grey_400));
        }
    }

    private View.OnClickListener myPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WasMadeThoughOpened track = (WasMadeThoughOpened) view.getTag();
            // Type 1 rows never toggle playback: each tap checks that the file exists, then goes
            // to onPlayVideo or to the error callback, and the return skips the play and stop
            // branch below.
            if (type == 1) {
                if (!track.exists(view.getContext())) {
                    listener.onPlayFileNotFoundError(track, type);
                    return;
                } else {
                    listener.onPlayVideo(track);
                    return;
                }
            }
            if (track.isPlaying) {
                listener.onStop(track);
            } else {
                // Starting playback clears the bold new marker and passes the whole current list
                // together with the tapped item's videoId.
                track.isNew = false;
                listener.onPlay(getData(), ((WasMadeThoughOpened) view.getTag()).videoId);
            }
        }
    };

    private View.OnClickListener myDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Outside edit mode a tap on the icon does nothing.
            if (!isEditModeEnabled) return;
            TextView icon = (TextView) view;
            // Two-step confirmation: the first tap replaces the delete marker text with a
            // confirmation string picked by playlistId (for example 7 gives the first string, -5
            // the second), and any tap on other text calls onDelete. Rebinding the row restores
            // the marker text, which cancels a confirmation still pending.
            if (icon.getText().equals(OfficialsGeorgeLanguageEastwardPlantations.get(view.getContext(), R.string.HidekiSpokenNeoProseAlrami))) {
                icon.setText(OfficialsGeorgeLanguageEastwardPlantations.get(view.getContext(),
                        playlistId > 0 ? R.string.MillsParadiseAbcclioWales : R.string.HumanioraLiteratureAltajirMadurasOnly));
            } else {
                WasMadeThoughOpened track = (WasMadeThoughOpened) icon.getTag();
                if (track != null) {
                    listener.onDelete(track, type);
                }
            }
        }
    };

    private View.OnClickListener myAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WasMadeThoughOpened track = (WasMadeThoughOpened) view.getTag();
            if (track != null) {
                listener.onAddToPlaylistFromLocalTracks(track);
            }
        }
    };

    private View.OnClickListener myDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WasMadeThoughOpened track = (WasMadeThoughOpened) view.getTag();
            if (track != null) {
                listener.onDownloadFromMissingLocal(track);
            }
        }
    };

    void addTrack(WasMadeThoughOpened trackLocal) {
        // Items are matched by id: if one with the same id exists, nothing is added and all rows
        // are only refreshed; otherwise the new item goes in at index 0.
        WasMadeThoughOpened existingTrack = getTrack(trackLocal.id);
        if (existingTrack == null) {
            getData().add(0, trackLocal);
            notifyInserted(0);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search that returns the first item with a matching id, or null if none matches.
     */
    WasMadeThoughOpened getTrack(int trackId) {
        for (WasMadeThoughOpened trackLocal : getData()) {
            if (trackId == trackLocal.id) {
                return trackLocal;
            }
        }
        return null;
    }

    /**
     * Marks only the items whose id matches as playing and clears their new flag; every other item
     * stops, so an id that is not in the list stops them all.
     */
    void setPlaying(int trackId) {
        for (WasMadeThoughOpened trackLocal : getData()) {
            if (trackLocal.id == trackId) {
                trackLocal.isPlaying = true;
                trackLocal.isNew = false;
            } else {
                trackLocal.isPlaying = false;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the playing flag on every item.
     */
    void setStopped() {
        for (WasMadeThoughOpened trackLocal : getData()) {
            trackLocal.isPlaying = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first item with a matching videoId; the index is counted beside the
     * for-each loop, and returning right after the removal keeps the loop from going on over the
     * changed list.
     */
    void removeItemByVideoId(String videoId) {
        int i = 0;
        for (WasMadeThoughOpened trackLocal : getData()) {
            if (trackLocal.videoId.equals(videoId)) {
                getData().remove(i);
                notifyItemRemoved(i);
                return;
            }
            i++;
        }
    }

    /**
     * Callbacks the host screen implements for row actions; type is passed back so a single
     * handler can tell the lists apart.
     */
    interface LocalTracksListener {
        void onPlay(List<WasMadeThoughOpened> tracks, String videoId);

        void onPlayVideo(WasMadeThoughOpened track);

        void onPlayFileNotFoundError(WasMadeThoughOpened track, int type);

        void onStop(WasMadeThoughOpened track);

        void onDownloadFromMissingLocal(WasMadeThoughOpened track);

        void onAddToPlaylistFromLocalTracks(WasMadeThoughOpened track);

        void onDelete(WasMadeThoughOpened trackLocal, int type);
    }

}
