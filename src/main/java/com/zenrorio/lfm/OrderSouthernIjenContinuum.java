/*
 * Shows a screen listing local video items in a drag-reorderable list, backed by a
 * PageDiverseCitationsCore adapter built with type 1 and playlist id -5. When the view is created,
 * it scans for videos through GoodsCoastsFurther if permission is granted and hands them to the
 * adapter. The current order is saved through saveSort after a real reorder, and also after a
 * DownloadedEvent of this type adds a new item at the top. Tapping a row asks an external app to
 * show the video through ACTION_VIEW. A delete waiting on the DELETE_REQUEST activity result is
 * kept in two fields and replayed through onDelete when the result is OK.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.thesurix.gesturerecycler.GestureAdapter;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderSouthernIjenContinuum extends CambodiaBekasiPerpetuatedComprisesJuta {

    /**
     * Pending delete kept across the DELETE_REQUEST round trip; null together with -1 means
     * nothing is pending.
     */
    private WasMadeThoughOpened trackToDelete = null;
    private int typeToDelete = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.significantamounttradeimmigrantsrichest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.conflictstatisticalcontains);
        recyclerView.setLayoutManager(new LinearLayoutManager(context()));
        recyclerView.setHasFixedSize(true);

        // Type 1 makes a row tap open the video instead of toggling playback, and id -5 keeps the
        // add-to-playlist button hidden even in edit mode.
        setAdapter(new PageDiverseCitationsCore(this, 1, getPlaylistId()));

        ArrayList<WasMadeThoughOpened> localVideos = new ArrayList<>();
        // scan local videos
        if (MainActivity.isPermissionsGranted(context())) {
            // Without permission the adapter still gets a list, just an empty one, never null.
            localVideos = GoodsCoastsFurther.getInstance().getVideos(context());
        }

        getAdapter().setData(localVideos);
        recyclerView.setAdapter(getAdapter());

        getAdapter().setDataChangeListener(new GestureAdapter.OnDataChangeListener<WasMadeThoughOpened>() {
            @Override
            public void onItemRemoved(WasMadeThoughOpened data, int from, int to) {

            }

            @Override
            public void onItemReorder(WasMadeThoughOpened data, int from, int to) {
                // A drag dropped back on its own slot gives from == to, and nothing is written in
                // that case.
                if (from != to) saveSort();
            }
        });

        TextView mEmptyLabel = view.findViewById(R.id.programsshaivismbarley);
        mEmptyLabel.setTypeface(WhiteValleysDoijournalponeMedieval.get(context(), OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.SubductionMembersMountReligious)));

        // When permission is missing the label becomes the way to ask for it, and the click
        // re-checks because permission may have been granted since the view was built.
        if (MainActivity.isVideoPermissionGranted(getContext())) {
            mEmptyLabel.setText(OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.RootIcelandWarsitoRefersWent));
            refresh();
        } else {
            mEmptyLabel.setText(OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.EtudesIsoImmigratedArtGroup));
            mEmptyLabel.setOnClickListener(v -> {
                if (!MainActivity.isVideoPermissionGranted(getContext())) {
                    getMainActivity().requestVideoPermissions();
                }
            });
        }

        // The base class's onViewCreated runs only after recyclerView and the adapter are set, and
        // drag and drop is enabled last.
        super.onViewCreated(view, savedInstanceState);

        enableDragDrop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(BekasiTverSharp.DownloadedEvent downloadedEvent) {
        // Only events whose type matches this screen (1) are taken, and the null check drops
        // events that arrive before the adapter exists.
        if (downloadedEvent.type == getType() && getAdapter() != null) {
            WasMadeThoughOpened trackLocal = new WasMadeThoughOpened(downloadedEvent.trackRemote.title, downloadedEvent.uri, downloadedEvent.trackRemote.videoId, -1);
            // isNew makes the adapter draw the title in bold; addTrack puts the item at the top
            // unless one with the same id is already listed.
            trackLocal.isNew = true;
            getAdapter().addTrack(trackLocal);
            saveSort();
        }
    }

    @Override
    long getPlaylistId() {
        // The adapter compares playlistId with -5 to hide the add-to-playlist button.
        return -5;
    }

    @Override
    int getType() {
        return 1;
    }

    private void saveSort() {
        try {
            // Saves the adapter's current order, passing -2, then the settings; any exception is
            // only logged, so the on-screen order stays as it is even if saving fails.
            PeninsulasSurveyLeaveTown.getInstance(context()).sort(getAdapter().getData(), -2, context());
            saveSettingsOnExit();
        } catch (Exception e) {
            JavanesecitationEthnicityTirtaExpanded.printStackTrace(e);
        }
    }

    @Override
    public void onAddToPlaylistFromLocalTracks(WasMadeThoughOpened track) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on RESULT_OK with a pending delete, and clears it afterwards so a repeated
        // result cannot delete the same item twice.
        if (requestCode == CambodiaBekasiPerpetuatedComprisesJuta.DELETE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (trackToDelete != null && typeToDelete > -1) {
                    onDelete(trackToDelete, typeToDelete);
                    trackToDelete = null;
                    typeToDelete = -1;
                }
            }
        }
    }

    @Override
    public void onPlay(List<WasMadeThoughOpened> tracks, String trackVideoId) {

    }

    @Override
    public void onStop(WasMadeThoughOpened track) {
        sendStopCommand();
    }

    @Override
    public void onPlayVideo(WasMadeThoughOpened track) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null or missing uri is skipped silently; if no app can handle the intent, the
        // exception's message is shown as a toast.
        if (track.uri != null && MaintenanceIndigoRingNapoleonicKyushu.isExists(context(), track.uri)) {
            try {
                intent.setDataAndType(track.uri, OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.BanyumasMalukuCollection));
                startActivity(intent);
            } catch (Exception e) {
                ToastCompat.makeText(context(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPlayFileNotFoundError(WasMadeThoughOpened track, int type) {
        // Called by the adapter when the tapped row's file no longer exists.
        ToastCompat.makeText(context(), OfficialsGeorgeLanguageEastwardPlantations.get(context(), R.string.OfficialsBritishQueen), Toast.LENGTH_LONG).show();
    }
}
