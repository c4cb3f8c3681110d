/*
 * Shows the tracks of one stored playlist in a drag-reorderable RecyclerView. It keeps that list
 * and its playing-track marker in step with the playback service and with events delivered through
 * EventBus on the main thread. The playlist id comes from the fragment arguments in onCreate, or
 * later from refresh(long), and the playlist queries, writes and several event filters below all
 * read it. onViewCreated builds the adapter and does the first load. After that, refresh and the
 * event handlers update the adapter in place, edits are written through GoodsCoastsFurther, and
 * reload rebuilds the whole view.
 */
package com.zenrorio.lfm;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.thesurix.gesturerecycler.GestureAdapter;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeakRatarataAttractsData extends CambodiaBekasiPerpetuatedComprisesJuta {
    /**
     * Set from the "id" argument in onCreate or replaced by refresh(long). It stays 0 when the
     * arguments carry no "id" key.
     */
    private long playlistID;

    /**
     * Puts the id in the arguments bundle rather than in a field, because the framework restores
     * arguments when it recreates the fragment and onCreate reads them back.
     */
    static SpeakRatarataAttractsData newInstance(long playlistID) {
        SpeakRatarataAttractsData fragment = new SpeakRatarataAttractsData();
        Bundle args = new Bundle();
        args.putLong("id", playlistID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reloads only when the id actually changes. Passing the id already shown does nothing.
     */
    void refresh(long playlistID) {
        if (playlistID != this.playlistID) {
            this.playlistID = playlistID;
            refresh();
        }
    }

    @Override
    void refresh() {
        // Does nothing until onViewCreated has set an adapter. The playing marker is applied
        // before the single notifyDataSetChanged, so one redraw shows both the new rows and the
        // highlight. Any exception is logged and the current list stays on screen.
        try {
            if (getAdapter() != null) {
                ArrayList<WasMadeThoughOpened> l = GoodsCoastsFurther.getInstance().getPlaylistTracks(context(), playlistID);
                getAdapter().setData(l);
                updateLocalPlaylistsFromService();
                getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            JavanesecitationEthnicityTirtaExpanded.printStackTrace(e);
        }
    }

    /**
     * Touches the adapter only when the playlist being played is this one; otherwise it returns
     * early and leaves the marker as it was. When the player is ready and set to play, the
     * service's current track id is highlighted; in every other state the adapter is marked
     * stopped.
     */
    void updateLocalPlaylistsFromService() {
        try {
            if (PaleoanthropologyMentionedExemplary.getInstance().getPlaylistId() != getPlaylistId())
                return;
            MainActivity mainActivity = getMainActivity();
            if (getMainActivity() != null) {
                WaterJurnalistikTamilEntry mService = mainActivity.mService;
                if (getAdapter() != null && mService!=null&&mService.getTrack()!=null&&
                        mService.getPlayer() != null) {
                    // playback state 3: player is ready
                    if (mService.getTrack()!=null&&mService.getPlayer().getPlaybackState() == 3
                            && mService.getPlayer().getPlayWhenReady())
                        getAdapter().setPlaying(mService.getTrack().id);
                    else
                        getAdapter().setStopped();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("id")) {
                // The -1 default is never reached, because the key was just checked, so an
                // argument bundle without "id" leaves the field at 0.
                playlistID = getArguments().getLong("id", -1);
            }
        }
    }

    @Override
    long getPlaylistId() {
        return playlistID;
    }

    @Override
    int getType() {
        // The same value 0 is also passed as the second argument of the adapter constructor in
        // onViewCreated.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.significantamounttradeimmigrantsrichest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.conflictstatisticalcontains);
        recyclerView.setLayoutManager(new LinearLayoutManager(context()));
        recyclerView.setHasFixedSize(true);
        setAdapter(new PageDiverseCitationsCore(this, 0, getPlaylistId()));
        // Starts from an empty list so that the adapter always gets non-null data, even when
        // permissions are missing and no query is made.
        ArrayList<WasMadeThoughOpened> l = new ArrayList<>();
        if (MainActivity.isPermissionsGranted(context())) {
            l = GoodsCoastsFurther.getInstance().getPlaylistTracks(context(), playlistID);
        }
        getAdapter().setData(l);
        recyclerView.setAdapter(getAdapter());
        // Ignores drops onto the same position. A ReorderEvent is posted first, then the move is
        // stored. Below API R the whole order is rewritten from the adapter's list, which already
        // reflects the drag. On R and later only the single entry is moved, from fromPosition to
        // toPosition.
        getAdapter().setDataChangeListener(new GestureAdapter.OnDataChangeListener<WasMadeThoughOpened>() {
            @Override
            public void onItemReorder(WasMadeThoughOpened wasMadeThoughOpened, int fromPosition, int toPosition) {
                if (fromPosition != toPosition) {
                    EventBus.getDefault().post(new BekasiTverSharp.ReorderEvent(fromPosition, toPosition, playlistID));
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                        GoodsCoastsFurther.getInstance().updatePlaylistOrders(context(), getPlaylistId(), getAdapter().getData());
                    } else {
                        GoodsCoastsFurther.getInstance().movePlaylistSong(context(), getPlaylistId(), fromPosition, toPosition);
                    }
                }
            }

            @Override
            public void onItemRemoved(WasMadeThoughOpened wasMadeThoughOpened, int i, int i1) {

            }
        });
        TextView tvHeader = view.findViewById(R.id.programsshaivismbarley);
        Typeface typeface = WhiteValleysDoijournalponeMedieval.get(context(), OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.SubductionMembersMountReligious));
        tvHeader.setTypeface(typeface);
        // Without audio permission, the header shows a prompt and a tap asks for permission. The
        // permission is checked again on the tap, since it may have been granted in the meantime.
        // With permission, refresh reloads the list and applies the playing state.
        if (!MainActivity.isAudioPermissionGranted(getContext())) {
            tvHeader.setText(OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.DifferentDenseDoiscienceChroniclerPendalungan));
            tvHeader.setOnClickListener(v -> {
                if (!MainActivity.isAudioPermissionGranted(getContext()))
                    getMainActivity().requestAudioPermissions();
            });
        } else {
            tvHeader.setText(OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.PillaiInsteadSent));
            refresh();
        }
        // Runs after recyclerView and the adapter are both assigned, and drag-and-drop is switched
        // on only after that.
        super.onViewCreated(view, savedInstanceState);
        enableDragDrop();
    }

    /**
     * Highlights a track only when this is the playing playlist, the status is PLAYING or
     * BUFFERING, and the event carries a track. Every other case marks the adapter stopped. For
     * example, a PLAYING event from another playlist clears the highlight here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(BekasiTverSharp.PlayEvent event) {
        if (getAdapter() != null && PaleoanthropologyMentionedExemplary.getInstance().getPlaylistId() == getPlaylistId()) {
            if (event.status == BekasiTverSharp.PlayEvent.PlayStatus.PLAYING
                    || event.status == BekasiTverSharp.PlayEvent.PlayStatus.BUFFERING) {
                if (event.track != null)
                    getAdapter().setPlaying(event.track.id);
                else {
                    getAdapter().setStopped();
                }
            } else {
                getAdapter().setStopped();
            }
        } else if (getAdapter() != null)
            getAdapter().setStopped();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(BekasiTverSharp.DownloadedEvent event) {
        // Handles only events with type 0. The matching track's uri is updated in place in the
        // adapter's list, and ids that are not in the list are ignored.
        if (event.type == 0) {
            if (getAdapter() != null) {
                WasMadeThoughOpened track = getAdapter().getTrack(event.id);
                if (track != null) {
                    track.uri = event.uri;
                    getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelete(WasMadeThoughOpened track, int context) {
        GoodsCoastsFurther.getInstance().deletePlaylistTracks(context(), getPlaylistId(), track);
    }

    @Override
    public void onPlay(List<WasMadeThoughOpened> t, String action) {
        KelaminConfinedGeographerNumbers.add("Fragment Playlist Detail", "Clicked play.");
        try {
            // A failure to start playback is logged and its message shown in a long toast, instead
            // of propagating.
            sendPlayCommand(action, t);
        } catch (Exception e) {
            JavanesecitationEthnicityTirtaExpanded.printStackTrace(e);
            ToastCompat.makeText(context(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop(WasMadeThoughOpened track) {
        KelaminConfinedGeographerNumbers.add("Fragment Playlist Detail", "onStop.");
        sendStopCommand();
    }

    @Override
    public void onPlayVideo(WasMadeThoughOpened video) { }

    /**
     * Queries the stored playlist again on every call and matches by getId. addMass calls it once
     * per local track, so 50 local tracks mean 50 playlist queries.
     */
    boolean isTrackInPlaylist(WasMadeThoughOpened track) {
        List<WasMadeThoughOpened> tracksInPlaylist = GoodsCoastsFurther.getInstance().getPlaylistTracks(context(), getPlaylistId());
        for (WasMadeThoughOpened localTrack : tracksInPlaylist) {
            if (localTrack.getId() == track.getId())
                return true;
        }
        return false;
    }

    /**
     * Opens a multi-choice dialog listing every local track, each pre-checked if it is already in
     * this playlist. The dialog writes each toggle back into flags, which is why the choice
     * listener can stay empty and OK can compare flags with initialFlags.
     */
    void addMass() {
        ArrayList<WasMadeThoughOpened> localTracks = GoodsCoastsFurther.getInstance().getTracks(context());
        int size = localTracks.size();
        // With no local tracks, a toast is shown and no dialog opens.
        if (size == 0) {
            ToastCompat.makeText(context(), OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.FactbookEconomyeditPerReligious), Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context());
        builder.setTitle(OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.ShaivismElephantsViafFlowsSailendra));
        final CharSequence[] items = new CharSequence[size];
        final WasMadeThoughOpened[] items2 = new WasMadeThoughOpened[size];
        boolean[] flags = new boolean[size];
        boolean[] initialFlags = new boolean[size];
        int index = 0;
        for (WasMadeThoughOpened localTrack : localTracks) {
            items[index] = localTrack.title;
            items2[index] = localTrack;
            flags[index] = isTrackInPlaylist(localTrack);
            initialFlags[index] = flags[index];
            index++;
        }
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            boolean isError = false;
            int countAdded = 0, countDeleted = 0;
            // Walks the tracks from last to first and applies only the ones whose check state
            // changed: newly checked tracks are added and unchecked ones deleted. The first
            // failure stops the loop, so tracks with lower indexes are left untouched, and the
            // counts cover only the changes that succeeded.
            for (int n = items.length - 1; n >= 0; n--) {
                if (flags[n] != initialFlags[n]) {
                    if (flags[n]) { //add
                        synchronized (this) {
                            try {
                                GoodsCoastsFurther.getInstance().addTrackToPlaylist(context(), items2[n], getPlaylistId(), 0);
                                countAdded++;
                            } catch (Exception e) {
                                e.printStackTrace();
                                isError = true;
                                break;
                            }
                        }
                    } else { // delete
                        try {
                            GoodsCoastsFurther.getInstance().deletePlaylistTracks(context(), getPlaylistId(), items2[n]);
                            countDeleted++;
                        } catch (Exception e) {
                            isError = true;
                            break;
                        }
                    }
                }
            }
            // Picks the message. An error shows both counts; otherwise there is a combined
            // message, a deletions-only message or an additions-only message. For example, 2 added
            // and 1 removed gives the combined message with 2 and 1. No changes means no snackbar.
            if (isError) {
                showSnackbar(String.format(OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.AugustReignGates), countAdded, countDeleted));
            } else if (countAdded > 0 && countDeleted > 0)
                showSnackbar(String.format(OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.VancouverMountainsAlreadyJavaaLiangshu), countAdded, countDeleted));
            else if (countDeleted > 0)
                showSnackbar(String.format(OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.HakluytFallsBearer), countDeleted));
            else if (countAdded > 0)
                showSnackbar(String.format(OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.AlongStebbingVladimirCould), countAdded));

            // Below API R, and only when something changed, the order is rewritten from the
            // adapter's current list, as in the reorder path. reload then rebuilds the view.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R && (countAdded > 0 || countDeleted > 0)) {
                GoodsCoastsFurther.getInstance().updatePlaylistOrders(context(), getPlaylistId(), getAdapter().getData());
            }
            reload();
        });
        builder.setMultiChoiceItems(items, flags, (dialog, which, isChecked) -> {
        });
        builder.show();
    }

    /**
     * Detaching and attaching the fragment tagged "detail" in the parent manager recreates its
     * view, so onViewCreated queries the playlist again. Nothing happens when no fragment has that
     * tag, and commit applies the change asynchronously.
     */
    private void reload() {
        androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
        androidx.fragment.app.Fragment f = fm.findFragmentByTag("detail");
        if (f != null) {
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            ft.detach(f);
            ft.attach(f);
            ft.commit();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(BekasiTverSharp.AddToPlaylistEvent event) {
        // Only events for this playlist count. The track is inserted at the top with an item-level
        // notify. When it is the first track in an empty list, the whole view is also rebuilt.
        if (getAdapter() != null&&(event.playlistId==getPlaylistId())) {
            boolean empty = getAdapter().getData().size() == 0;
            getAdapter().getData().add(0, event.trackLocal);
            getAdapter().notifyInserted(0);
            if(empty)
                reload();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(BekasiTverSharp.RemoveFromPlaylistEvent event) {
        if (getAdapter() != null&&(event.playlistId==getPlaylistId())) {
            // Removes only the first item whose videoId matches. The break right after remove
            // stops the for-each before it touches the modified list, which would otherwise throw
            // ConcurrentModificationException. Each item's videoId must be non-null, since equals
            // is called on it.
            for(WasMadeThoughOpened b:getAdapter().getData()) {
                if(b.videoId.equals(event.videoId)) {
                    getAdapter().getData().remove(b);
                    getAdapter().notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackDeletedEvent(BekasiTverSharp.TrackDeletedEvent event) {
        // Refreshes on any track deletion, without checking which playlist the track belonged to.
        refresh();
    }

    @Override
    public void onPlayFileNotFoundError(WasMadeThoughOpened localMedia, int context) {
        KelaminConfinedGeographerNumbers.add("Fragment Playlist Detail", "File not found.");
        // Both arguments are ignored; the action is logged and a fixed message is shown.
        ToastCompat.makeText(context(), OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.OfficialsBritishQueen), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAddToPlaylistFromLocalTracks(WasMadeThoughOpened track) {
        // Hands the track to the base class's addToPlaylist.
        addToPlaylist(track);
    }

}
