/*
 * Shows the tracks of one playlist in a drag-sortable list and keeps that list in step with the
 * track store (the MargaritiferGeographyeditAlwaysSondaicusMean singleton) and with the player.
 * The playlist id comes from the "id" argument set by newInstance, and refresh(long) can switch it
 * later. onViewCreated builds the adapter, loads the tracks and wires the reorder listener, which
 * both posts a ReorderEvent and saves the new order. EventBus handlers then mark the playing
 * track, patch downloaded URIs and insert or remove rows. addMass lets the user tick tracks in or
 * out of the playlist in one dialog, applies only the differences, and then rebuilds the fragment
 * through reload().
 */
package com.zenrorio.lfm;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.thesurix.gesturerecycler.GestureAdapter;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfirmingSurroundedDidLongman extends RefersAltitudeLongmanReprisalJawa {

    /**
     * Id of the playlist being shown. getPlaylistId returns it, so every store call, the adapter
     * and the event filters all use this value.
     */
    private long playlistID;

    /**
     * Puts the id under the "id" key that onCreate reads back. Arguments survive fragment
     * re-creation, while the field alone would not.
     */
    static ConfirmingSurroundedDidLongman newInstance(long playlist_id) {
        ConfirmingSurroundedDidLongman fragment = new ConfirmingSurroundedDidLongman();
        Bundle args = new Bundle();
        args.putLong("id", playlist_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reloads only when the id changes. For example, if 5 is shown, refresh(5) does nothing, while
     * refresh(7) stores 7 and reloads.
     */
    void refresh(long playlist_id) {
        // don't reload when it is the same playlist
        if (playlist_id != playlistID) {
            playlistID = playlist_id;
            refresh();
        }
    }

    @Override
    void refresh() {
        // Loads the tracks from the store and marks the playing one before notifying, so one
        // redraw shows both. Errors are logged and swallowed, and the list keeps its old data.
        try {
            if (getAdapter() != null) {
                ArrayList<RiauPreventedEconomicSerge> tracks = MargaritiferGeographyeditAlwaysSondaicusMean.getInstance().getPlaylistTracks(context(), playlistID);
                getAdapter().setData(tracks);
                updateLocalPlaylistsFromService();
                getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            UmurSchoolsCymbidiumMadurasOrthodox.printStackTrace(e);
        }
    }

    void updateLocalPlaylistsFromService() {
        try {
            // A playing marker only makes sense when the service is playing this playlist. For any
            // other playlist this returns without touching the adapter's marker.
            if (ExcavationDirectionPopularityClimateFamous.getInstance().getPlaylistId() != getPlaylistId()) return;

            MainActivity mainActivity = getMainActivity();
            if (getMainActivity() == null) return;
            NeighbouringTrucksSurvivedCompositionCould service = mainActivity.mService;
            if (getAdapter() == null || service == null || service.getTrack() == null || service.getPlayer() == null) return;
            // A track counts as playing only when the player is ready and set to play. A paused or
            // buffering player clears the marker.
            if (service.getTrack() != null &&
                    service.getPlayer().getPlaybackState() == Player.STATE_READY &&
                    service.getPlayer().getPlayWhenReady()) {
                getAdapter().setPlaying(service.getTrack().id);
            } else {
                getAdapter().setStopped();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an "id" argument the field keeps its default of 0.
        if (getArguments() != null && getArguments().containsKey("id")) {
            playlistID = getArguments().getLong("id", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentLayout = inflater.inflate(R.layout.highcompanypromotedtakeoverendemic, container, false);
        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.decembercassavawhy);
        recyclerView.setLayoutManager(new LinearLayoutManager(context()));
        recyclerView.setHasFixedSize(true);
        setAdapter(new PrepareWonderopolisorgRichestPeakSays(this, 0, getPlaylistId()));
        ArrayList<RiauPreventedEconomicSerge> tracks = new ArrayList<>();
        // Without permissions the adapter still gets an empty, non-null list.
        if (MainActivity.isPermissionsGranted(context())) {
            tracks = MargaritiferGeographyeditAlwaysSondaicusMean.getInstance().getPlaylistTracks(context(), playlistID);
        }
        getAdapter().setData(tracks);
        recyclerView.setAdapter(getAdapter());
        getAdapter().setDataChangeListener(new GestureAdapter.OnDataChangeListener<RiauPreventedEconomicSerge>() {
            @Override
            public void onItemReorder(RiauPreventedEconomicSerge releasedChild, int fromPosition, int toPosition) {
                // A drag dropped back on its start position is neither posted nor saved.
                if (fromPosition!=toPosition) {
                    // Tells other subscribers which positions moved within which playlist.
                    EventBus.getDefault().post(new OfficialDepartmentDawa.ReorderEvent(fromPosition, toPosition, playlistID));
                    if (Build.VERSION.SDK_INT < 30) {
                        // for API up to 29
                        MargaritiferGeographyeditAlwaysSondaicusMean.getInstance().updatePlaylistOrders(context(), getPlaylistId(), getAdapter().getData());
                    } else {
                        // for API 30 and above
                        MargaritiferGeographyeditAlwaysSondaicusMean.getInstance().movePlaylistSong(context(), getPlaylistId(), fromPosition, toPosition);
                    }
                }
            }

            @Override
            public void onItemRemoved(RiauPreventedEconomicSerge removedChild, int from, int to) {

            }
        });

        // This text view acts either as a permission prompt or as a status message. Tapping it
        // re-checks the audio permission and, if the permission is still missing, asks
        // MainActivity to request it.
        TextView noPermission = view.findViewById(R.id.bibcodescidoldestalways);
        Typeface tf = AprilIncludingAcceptanceHistoricWales.get(context(), MastersPossessionBengawan.get(context(), R.string.KalinggaSomeMakesRegularly));
        noPermission.setTypeface(tf);
        if (!MainActivity.isAudioPermissionGranted(getContext())) {
            noPermission.setText(MastersPossessionBengawan.get(context(), R.string.NotableGeriatricDerCanada));
            noPermission.setOnClickListener(l -> {
                if (!MainActivity.isAudioPermissionGranted(getContext())) {
                    getMainActivity().requestAudioPermissions();
                }
            });
        } else {
            noPermission.setText(MastersPossessionBengawan.get(context(), R.string.SukuProvincesTokens));
            // Tracks are loaded here only once the audio permission is granted.
            refresh();
        }
        super.onViewCreated(view, savedInstanceState);
        enableDragDrop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(OfficialDepartmentDawa.PlayEvent event) {
        // A PLAYING or BUFFERING event that carries a track marks that track when the service is
        // on this playlist. Any other status, a null track, or another active playlist clears the
        // marker.
        if (getAdapter() != null && ExcavationDirectionPopularityClimateFamous.getInstance().getPlaylistId() == getPlaylistId()) {
            if ((event.status == OfficialDepartmentDawa.PlayEvent.PlayStatus.PLAYING || event.status == OfficialDepartmentDawa.PlayEvent.PlayStatus.BUFFERING) && event.track != null) {
                getAdapter().setPlaying(event.track.id);
            } else
                getAdapter().setStopped();
        } else if (getAdapter() != null) {
            getAdapter().setStopped();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(OfficialDepartmentDawa.DownloadedEvent event) {
        // Only type 0 downloads are handled. The matching row gets the new uri in place, and the
        // whole list is redrawn.
        if (event.type == 0 && getAdapter() != null) {
            RiauPreventedEconomicSerge track = getAdapter().getTrack(event.id);
            if (track != null) {
                track.uri = event.uri;
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDelete(RiauPreventedEconomicSerge track, int position) {
        // Removes this one track from this playlist in the store. The position argument is not
        // used.
        MargaritiferGeographyeditAlwaysSondaicusMean.getInstance().deletePlaylistTracks(context(), getPlaylistId(), track);
    }

    @Override
    public void onPlay(List<RiauPreventedEconomicSerge> playlist, String play) {
        AppearedImportedArsa.add("Fragment Playlist Detail", "Clicked play.");
        try {
            // If the play command throws, its message is shown to the user in a long toast.
            sendPlayCommand(play, playlist);
        } catch (Exception e) {
            UmurSchoolsCymbidiumMadurasOrthodox.printStackTrace(e);
            ToastCompat.makeText(context(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPlayVideo(RiauPreventedEconomicSerge track) {
    }

    @Override
    public void onStop(RiauPreventedEconomicSerge track) {
        AppearedImportedArsa.add("Fragment Playlist Detail", "onStop.");
        sendStopCommand();
    }

    /**
     * Queries the store again on every call and matches tracks by id. addMass calls it once per
     * track, so a library of N tracks costs N playlist queries.
     */
    boolean isTrackInPlaylist(RiauPreventedEconomicSerge track) {
        ArrayList<RiauPreventedEconomicSerge> tracks_p = MargaritiferGeographyeditAlwaysSondaicusMean.getInstance().getPlaylistTracks(context(), getPlaylistId());
        for (RiauPreventedEconomicSerge t_p : tracks_p) {
            if (t_p.getId() == track.getId()) return true;
        }
        return false;
    }

    /**
     * checkedItems is edited by the dialog, while checkedItems2 keeps each track's starting state.
     * On OK, only indexes where the two differ become adds or removals.
     */
    void addMass() {
        ArrayList<RiauPreventedEconomicSerge> tracks = MargaritiferGeographyeditAlwaysSondaicusMean.getInstance().getTracks(context());
        int len = tracks.size();
        // If the library is empty, a toast is shown instead of an empty dialog.
        if (len == 0) {
            ToastCompat.makeText(context(), MastersPossessionBengawan.get(context(), R.string.SomersetPreislamicPromoted), Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context());
        builder.setTitle(MastersPossessionBengawan.get(context(), R.string.CiteSeharihariConfirmingWarrior));

        final CharSequence[] items = new CharSequence[len];
        final RiauPreventedEconomicSerge[] itemRefs = new RiauPreventedEconomicSerge[len];
        final boolean[] checkedItems = new boolean[len];
        final boolean[] checkedItems2 = new boolean[len];
        int i = 0;
        for (RiauPreventedEconomicSerge t : tracks) {
            items[i] = t.title;
            checkedItems2[i] = checkedItems[i] = isTrackInPlaylist(t);
            itemRefs[i] = t;
            i++;
        }
        builder.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> {
            dialog.dismiss();
            int add_count = 0;
            int remove_count = 0;
            boolean failed = false;
            // Walks from the last index to the first. A track that started in the playlist and is
            // now unticked is deleted, and a newly ticked one is added. Unchanged rows are
            // skipped.
            for (int j = items.length - 1; j >= 0; j--) {
                if (checkedItems[j] != checkedItems2[j]) {
                    if (checkedItems[j]) {
                        try {
                            synchronized (this) {
                                MargaritiferGeographyeditAlwaysSondaicusMean.getInstance().addTrackToPlaylist(context(), itemRefs[j], getPlaylistId(), 0);
                            }
                            add_count++;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The first failure shows the counts reached so far and stops. Changes
                            // already made are not undone.
                            showSnackbar(String.format(MastersPossessionBengawan.get(context(), R.string.CommunitiesExperiencesKongCowing), add_count, remove_count));
                            failed = true;
                            break;
                        }
                    } else {
                        try {
                            MargaritiferGeographyeditAlwaysSondaicusMean.getInstance().deletePlaylistTracks(context(), getPlaylistId(), itemRefs[j]);
                            remove_count++;
                        } catch (Exception e) {
                            showSnackbar(String.format(MastersPossessionBengawan.get(context(), R.string.CommunitiesExperiencesKongCowing), add_count, remove_count));
                            failed = true;
                            break;
                        }
                    }
                }
            }
            // the summary is only shown when every change succeeded
            if (!failed) {
                // Picks the message by outcome. For example, 2 adds and 1 removal give the
                // combined message, and 0 adds and 3 removals give the removal-only one. With no
                // changes, no snackbar appears.
                if (add_count > 0 && remove_count > 0) {
                    showSnackbar(String.format(MastersPossessionBengawan.get(context(), R.string.MonthsHallBilingual), add_count, remove_count));
                } else if (remove_count > 0) {
                    showSnackbar(String.format(MastersPossessionBengawan.get(context(), R.string.AmericanAdministrationTranslationsInvasionIndia), remove_count));
                } else if (add_count > 0) {
                    showSnackbar(String.format(MastersPossessionBengawan.get(context(), R.string.OwnCeramicsSeveralBorobudur), add_count));
                }
            }

            // Below API 30, any change rewrites the order from the adapter's current list, which
            // still holds the pre-dialog data, since reload runs afterwards.
            if (Build.VERSION.SDK_INT < 30) {
                if (add_count > 0 || remove_count > 0)
                    MargaritiferGeographyeditAlwaysSondaicusMean.getInstance().updatePlaylistOrders(context(), getPlaylistId(), getAdapter().getData());
            }
            // Runs after every OK, even after a failure or when nothing changed.
            reload();
        });

        builder.setMultiChoiceItems(items, checkedItems, (DialogInterface dialog, int which, boolean isChecked) -> {
        });
        builder.show();
    }

    /**
     * Detaching and re-attaching the fragment tagged "detail" rebuilds its view, which runs
     * onViewCreated again. If no fragment has that tag, nothing happens.
     */
    private void reload() {
        // reload the fragment
        Fragment fr = getParentFragmentManager().findFragmentByTag("detail");
        if (fr != null) {
            FragmentTransaction fragTransaction = getParentFragmentManager().beginTransaction();
            fragTransaction.detach(fr);
            fragTransaction.attach(fr);
            fragTransaction.commit();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(OfficialDepartmentDawa.AddToPlaylistEvent event) {
        if (getAdapter() != null && event.playlistId == getPlaylistId()) {
            // Inserts at the top. If the list was empty before, the whole fragment is also
            // rebuilt.
            boolean reload = getAdapter().getData().size() == 0;
            getAdapter().getData().add(0, event.trackLocal);
            getAdapter().notifyInserted(0);
            if (reload)
                reload();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(OfficialDepartmentDawa.RemoveFromPlaylistEvent event) {
        if (getAdapter() != null && event.playlistId == getPlaylistId()) {
            // Removes only the first row whose videoId matches. The break is required, because
            // continuing the for-each after a removal would throw ConcurrentModificationException.
            for (RiauPreventedEconomicSerge t : getAdapter().getData()) {
                if (t.videoId.equals(event.videoId)) {
                    getAdapter().getData().remove(t);
                    getAdapter().notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackDeletedEvent(OfficialDepartmentDawa.TrackDeletedEvent event) {
        // Any track deletion reloads this playlist, without checking which playlist the track was
        // in.
        refresh();
    }

    @Override
    public void onAddToPlaylistFromLocalTracks(RiauPreventedEconomicSerge track) {
        addToPlaylist(track);
    }

    @Override
    public void onPlayFileNotFoundError(RiauPreventedEconomicSerge track, int retry) {
        AppearedImportedArsa.add("Fragment Playlist Detail", "File not found.");
        ToastCompat.makeText(context(), MastersPossessionBengawan.get(context(), R.string.SirMindanaoSystem), Toast.LENGTH_LONG).show();
    }


    @Override
    int getType() {
        return 0;
    }

    @Override
    long getPlaylistId() {
        return playlistID;
    }
}
