/*
 * Shows a list of Playlist objects as drag-enabled rows, each in either a normal look or an edit
 * look. Binding stores the Playlist as the tag of both the row and its icon. The two shared click
 * listeners read the playlist back from these tags, so a click acts on the playlist the recycled
 * row currently shows. A row click reports the playlist, and in edit mode the icon becomes a
 * two-tap delete button. Smart playlists cannot be dragged or deleted, and new playlists are
 * inserted after the leading run of them.
 */
package com.zenrorio.lfm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.thesurix.gesturerecycler.GestureAdapter;
import com.thesurix.gesturerecycler.GestureViewHolder;

public class PlaylistAdapter extends GestureAdapter<Playlist, GestureViewHolder<Playlist>> {

    /**
     * onDelete is reached only on the second tap of an edit-mode icon.
     */
    interface PlaylistLocalListener {
        void onClick(Playlist playlist);
        void onDelete(Playlist playlist);
    }

    private PlaylistLocalListener listener;
    /**
     * False by default, so rows start in normal mode until setEditModeEnabled(true) is called.
     */
    private boolean isEditModeEnabled;

    PlaylistAdapter(PlaylistLocalListener listener) {
        this.listener = listener;
    }


    public void setEditModeEnabled(boolean isEditModeEnabled) {
        this.isEditModeEnabled = isEditModeEnabled;
        // Every visible row must rebind to switch its icon between modes, so the whole data set is
        // reported as changed.
        notifyDataSetChanged();
    }

    private View.OnClickListener myPlayClickListener = view -> {
            listener.onClick((Playlist) view.getTag());
    };

    // First click in edit mode asks for confirmation, the second one deletes
    private View.OnClickListener myDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Icons are also made non-clickable outside edit mode; this check ignores taps that
            // arrive after edit mode is turned off but before the rows rebind.
            if (!isEditModeEnabled)
                return;

            final TextView textView = (TextView) view;
            // The confirmation state lives only in the icon text. The first tap swaps the
            // bind-time text for a second string, and a tap while that second text shows deletes.
            // A rebind in edit mode restores the first text, so it also cancels a pending
            // confirmation.
            if (textView.getText().equals(StringResolver.get(view.getContext(), R.string.HarbourSmallholdersKelamin))) {
                textView.setText(StringResolver.get(view.getContext(), R.string.UsurpedOffPurwo));
            } else {
                final Playlist playlist = (Playlist) view.getTag();
                if (playlist != null) {
                    listener.onDelete(playlist);
                }
            }
        }
    };

    @Override
    public GestureViewHolder<Playlist> onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        //create view holder to hold view
        final ViewHolder viewHolder = new ViewHolder(inflater.inflate(R.layout.approximatecirebonsurayaperspectivetour, parent, false));
        // The listeners are attached once per holder and are shared by all holders; they find
        // their playlist through tags, so onBindViewHolder must keep those tags current.
        viewHolder.itemView.setClickable(true);
        viewHolder.itemView.setOnClickListener(myPlayClickListener);

        viewHolder.itemView.setBackgroundResource(R.drawable.attractedtodayplantationsterraces);

        viewHolder.icon.setOnClickListener(myDeleteClickListener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(GestureViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        //get playlist information
        final Playlist playlist = this.getData().get(position);

        //update view holder
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.textView.setText(playlist.getName());
        viewHolder.itemView.setTag(playlist);

        // A row counts as selected when its id equals the playlist id currently held by
        // PlaylistManager.
        final boolean isSelected = PlaylistManager.getInstance().getPlaylistId() == playlist.getId();

        viewHolder.count.setText(String.valueOf(playlist.getCount()));
        viewHolder.handle.setText(StringResolver.get(viewHolder.handle.getContext(), R.string.SupportedBarongSpine));
        viewHolder.arrow.setText(StringResolver.get(viewHolder.arrow.getContext(), R.string.IssuesDueTollBecame));

        // Must be set on every bind because the delete listener reads the playlist from the icon,
        // not from the row.
        viewHolder.icon.setTag(playlist);

        // Every bind sets clickable, text and color in both branches, so a recycled holder never
        // keeps the other mode's look.
        // A smart playlist is never deleted
        if (isEditModeEnabled && !SmartPlaylists.isSmart(playlist.getId())) {
            viewHolder.icon.setClickable(true);
            viewHolder.icon.setText(StringResolver.get(viewHolder.icon.getContext(), R.string.HarbourSmallholdersKelamin));
            viewHolder.icon.setTextColor(viewHolder.icon.getContext().getResources().getColor(R.color.red_400));
        } else {
                viewHolder.icon.setClickable(false);
                viewHolder.icon.setText(StringResolver.get(viewHolder.icon.getContext(), isSelected ? R.string.UseBurdensMataramsSurroundingEmbassies : R.string.MeansSourceSoegijantoIncreasing));
                viewHolder.icon.setTextColor(viewHolder.icon.getContext().getResources().getColor(isSelected ? R.color.blue_400 : R.color.grey_400));
        }
    }

    @Override
    public long getItemId(int position) {
        // Each item's id is its playlist id, so the id follows the playlist when rows move, not
        // the position.
        return this.getData().get(position).getId();
    }

    /**
     * New playlists always go to the top, under the smart playlists.
     */
    void addPlaylist(final Playlist playlist) {
        // Example: for [smart, smart, A] the loop stops at index 2, so the new playlist lands
        // between the last smart playlist and A. For an empty list top stays 0. Only the leading
        // run counts, because the loop stops at the first playlist that is not smart.
        int top = 0;
        while (top < getData().size() && SmartPlaylists.isSmart(getData().get(top).getId())) top++;
        this.getData().add(top, playlist);
        // Reports a single insert at index top instead of refreshing the whole list.
        notifyInserted(top);
    }

    Playlist getPlaylist(long id) {
        // Linear scan that returns the first playlist with a matching id, or null when none
        // matches, so callers must handle null.
        for (Playlist playlist : this.getData()) {
            if (id == playlist.getId()) {
                return playlist;
            }
        }
        return null;
    }

    static class ViewHolder extends GestureViewHolder {

        private static final long SELECT_DURATION_IN_MS = 250L;
        TextView textView;
        TextView arrow;
        TextView count;
        TextView handle;
        TextView icon;

        ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.farsakheruptionssabakshenlan);
            icon = view.findViewById(R.id.aguscoordinatedtouchesnationindependenceedit);
            handle = view.findViewById(R.id.fivesquarebridgestowards);
            arrow = view.findViewById(R.id.countrysreignbronze);
            count = view.findViewById(R.id.themselvesoxfordrank);

            // The icon, handle and arrow share one typeface fetched through TypefaceCache; the
            // name and count keep the layout's typeface.
            icon.setTypeface(TypefaceCache.get(icon.getContext(), StringResolver.get(icon.getContext(), R.string.KalinggaSomeMakesRegularly)));
            handle.setTypeface(TypefaceCache.get(handle.getContext(), StringResolver.get(handle.getContext(), R.string.KalinggaSomeMakesRegularly)));
            arrow.setTypeface(TypefaceCache.get(arrow.getContext(), StringResolver.get(arrow.getContext(), R.string.KalinggaSomeMakesRegularly)));
        }

        // Smart playlists never move
        @Override
        public boolean canDrag() {
            // A holder whose tag is not a Playlist, such as one not yet bound, is treated as
            // draggable.
            return !(itemView.getTag() instanceof Playlist && SmartPlaylists.isSmart(((Playlist) itemView.getTag()).getId()));
        }

        @Override
        public boolean canSwipe() {
            // Swipe is off for every row, so within this adapter the icon is the only way to
            // delete.
            return false;
        }

        @Override
        public View getDraggableView() {
            // The handle text view is the one the gesture adapter treats as the drag handle for
            // this row.
            return handle;
        }
    }
}
