/*
 * Shows the playlists tab: a reorderable list that starts with the visible smart playlists and
 * continues with the stored ones, above a message view that asks for audio permission or shows a
 * hint. The list is filled in onViewCreated and read again by refresh whenever an EventBus event
 * reports deleted tracks, changed play counts, favourites or playlist content. Add and remove
 * events adjust counts in place, and a delete event drops the row. Reordering writes the new order
 * to the database, creating a playlist goes through a name dialog, and a click stores the playlist
 * in TabsConfig and opens a new tab.
 */
package com.zenrorio.lfm;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.thesurix.gesturerecycler.GestureAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlaylistsFragment extends BaseEditableListFragment implements PlaylistAdapter.PlaylistLocalListener {

    /**
     * Kept so that onDestroyView can unregister the same lambda instance; a newly created lambda
     * would not match the registered one.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) v.findViewById(R.id.playlists_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SmartRowDividerDecoration(context()));

        PlaylistAdapter mRvAdapter = new PlaylistAdapter(this);
        setAdapter(mRvAdapter);

        // Without permissions the list starts empty, so playlists() and its database reads are
        // skipped.
        List<Playlist> items = new ArrayList<>();
        if (MainActivity.isPermissionsGranted(context())) {
            items = playlists();
        }
        getAdapter().setData(items);
        recyclerView.setAdapter(getAdapter());
        // Only a move that changes position saves the order, so dropping a row where it started
        // writes nothing, and removals write nothing here.
        getAdapter().setDataChangeListener(new GestureAdapter.OnDataChangeListener<Playlist>() {
            @Override
            public void onItemRemoved(Playlist playlist, int i, int i1) { }

            @Override
            public void onItemReorder(Playlist playlist, int start, int end) {
                if (start != end) {
                    saveSort();
                }
            }
        });

        TextView welcome = (TextView) v.findViewById(R.id.playlists_message);
        welcome.setTypeface(TypefaceCache.get(context(), StringResolver.get(context(), R.string.font_asset_path)));

        // The click listener checks the permission again when tapped, so a tap after the
        // permission was granted elsewhere does not ask again.
        if (!MainActivity.isAudioPermissionGranted(getContext())) {
            welcome.setText(StringResolver.get(context(), R.string.audio_permission_required));
            welcome.setOnClickListener(view -> {
                if (!MainActivity.isAudioPermissionGranted(getContext())) {
                    getMainActivity().requestAudioPermissions();
                }
            });
        } else {
            // refresh() reads the list again, even if the broader permission check above left it
            // empty.
            welcome.setText(StringResolver.get(context(), R.string.playlists_hint));
            refresh();
        }

        // Each back-stack change rebuilds the options menu; the null check skips this when
        // getMainActivity() returns none.
        backStackListener = () -> {
            if (getMainActivity() != null) {
                getMainActivity().invalidateOptionsMenu();
            }
        };
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);

        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes, so the parent manager keeps no listener tied to a
        // destroyed view; clearing the field makes a second call do nothing.
        if (backStackListener != null) {
            getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroyView();
    }

    // The visible smart playlists come first, then the stored ones in their stored order
    private List<Playlist> playlists() {
        List<Playlist> items = new ArrayList<>();
        DatabaseHelper db = DatabaseHelper.getInstance(context());
        if (MostListenedSmartPlaylist.isVisible(context()))
            items.add(new Playlist(MostListenedSmartPlaylist.ID, MostListenedSmartPlaylist.displayName(context()), -1L, db.getTopPlayedSince(
                    MostListenedSmartPlaylist.sinceMsForWindow(MostListenedSmartPlaylist.getWindow(context())), MostListenedSmartPlaylist.LIMIT).size()));
        if (SmartFavorites.isVisible(context()))
            items.add(new Playlist(SmartFavorites.ID, SmartFavorites.displayName(context()), -1L, db.getFavoriteVideoIds().size()));
        items.addAll(MediaLibrary.getInstance().getPlaylists(context()));
        return items;
    }

    private void saveSort() {
        DatabaseHelper db = DatabaseHelper.getInstance(context());
        // Stores the order exactly as the adapter shows it, smart playlists included, then calls
        // saveSettingsOnExit.
        db.sortPlaylists(getAdapter().getData());
        saveSettingsOnExit();
    }

    void refresh() {
        // Does nothing before an adapter is set; any failure while reading is logged and the old
        // rows stay shown.
        try {
            if (getAdapter() != null) {
                List<Playlist> items = playlists();
                getAdapter().setData(items);
                getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(Events.AddToPlaylistEvent addToPlaylistEvent) {
        // Counts change in place without a database read; every row whose id matches is increased,
        // and each match triggers a full redraw.
        if (getAdapter() != null) {
            for (Playlist playlist : getAdapter().getData()) {
                if (playlist.getId() == addToPlaylistEvent.playlistId) {
                    playlist.setCount(playlist.getCount() + 1);
                    getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(Events.RemoveFromPlaylistEvent removeFromPlaylistEvent) {
        if (getAdapter() != null) {
            for (Playlist playlist : getAdapter().getData()) {
                if (playlist.getId() == removeFromPlaylistEvent.playlistId) {
                    // Mirrors the add handler, and no lower limit is applied to the count.
                    playlist.setCount(playlist.getCount() - 1);
                    getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletePlaylistEvent(Events.DeletePlaylistEvent deletePlaylistEvent) {
        if (getAdapter() != null) {
            // The index is taken before removal so the exact row can be animated out; if the
            // playlist is not in the list, remove changes nothing and a full data change is
            // signalled instead.
            int pos = getAdapter().getData().indexOf(deletePlaylistEvent.playlistLocal);
            getAdapter().getData().remove(deletePlaylistEvent.playlistLocal);
            if (pos > -1) {
                getAdapter().notifyItemRemoved(pos);
            } else {
                getAdapter().notifyDataSetChanged();
            }
            // Deleting the playlist that PlaylistManager is currently playing also sends a stop
            // command.
            if (PlaylistManager.getInstance().getPlaylistId() == deletePlaylistEvent.playlistLocal.getId()) {
                sendStopCommand();
            }
        }
    }

    void addNewPlaylist(final Handler.Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context());
        builder.setTitle(StringResolver.get(context(), R.string.new_playlist_title));
        // Set up the input
        final EditText input = new EditText(context());
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC);
        input.setMaxLines(1);
        builder.setView(input);
        builder.setCancelable(true);
        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String playlistName = input.getText().toString();
            // The duplicate check trims and ignores case, so " Rock" matches "rock"; the name
            // passed to addPlaylist is the untrimmed input.
            if (playlistName.trim().length() > 0) {
                for (Playlist playlist : getAdapter().getData()) {
                    if (playlist.getName().equalsIgnoreCase(playlistName.trim())) {
                        showSnackbar(R.string.playlist_already_exists);
                        return;
                    }
                }
                MediaLibrary db = MediaLibrary.getInstance();
                Uri playlist = db.addPlaylist(context(), playlistName);
                if (playlist != null) {
                    // The new row's id is the last path segment of the returned Uri parsed as an
                    // int; a null Uri leaves the list unchanged and skips the callback.
                    getAdapter().addPlaylist(new Playlist(Integer.parseInt(playlist.getLastPathSegment()), playlistName, -1L, 0));
                    saveSort();
                    if (callback != null) {
                        // The callback receives a null Message, so it must not read one.
                        callback.handleMessage(null);
                    }
                }
            } else {
                showSnackbar(R.string.playlist_name_empty);
            }
        });
        builder.show();
    }

    @Override
    public void onDelete(Playlist playlist) {
        MediaLibrary db = MediaLibrary.getInstance();
        // If the library delete reports failure, the id is recorded as hidden instead; either way
        // the delete event is posted, and onDeletePlaylistEvent then removes the row.
        if (!db.deletePlaylist(context(), playlist.getId())) {
            // Something went wrong, just hide this playlist
            DatabaseHelper.getInstance(context()).addHiddenPlaylist(playlist.getId());
        }
        EventBus.getDefault().post(new Events.DeletePlaylistEvent(playlist));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackDeletedEvent(Events.TrackDeletedEvent trackDeletedEvent) {
        refresh();
    }

    // The list is read again when a playlist is filled (an imported one shows at once), when play
    // counts or favourites change, and after a backup import replaced the playlists.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistContentChangedEvent(Events.PlaylistContentChangedEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayCountChangedEvent(Events.PlayCountChangedEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistsMigratedEvent(Events.PlaylistsMigratedEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteToggled(Events.FavoriteToggled event) {
        refresh();
    }

    @Override
    public void onClick(Playlist playlist) {
        // Stored in static TabsConfig fields before any tab or adapter change below, so anything
        // that reads TabsConfig during those changes sees this playlist.
        TabsConfig.playlistId = playlist.getId();
        TabsConfig.playlistName = playlist.getName();
        MainActivity main = getMainActivity();
        if (main != null) {
            try {
                TabLayout.Tab tab = getMainActivity().mTabLayout.newTab();
                main.mTabLayout.addTab(tab);
                tab.select();
                if (main.mViewPagerAdapter != null) {
                    main.mViewPagerAdapter.notifyDataSetChanged();
                }
                if (main.getPlaylistDetailsFragment() != null) {
                    main.getPlaylistDetailsFragment().refresh(playlist.getId());
                }
            } catch (Exception e) {
                // A failure in the tab steps is only logged; TabsConfig keeps the new values.
                Logger.printStackTrace(e);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(Events.PlayEvent event) {
        // isAdded guards against events that arrive after the fragment was detached.
        if (isAdded() && (getAdapter() != null)) {
            getAdapter().notifyDataSetChanged();
        }
    }

}
