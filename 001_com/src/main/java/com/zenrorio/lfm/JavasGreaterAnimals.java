package com.zenrorio.lfm;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Fragment that lists remote search results and handles the per-item actions the adapter forwards:
 * blocking a channel, copying a link, hiding, lyrics, and audio or video downloads.
 */
public class JavasGreaterAnimals extends UsuallyProvidedFrench implements BnfGrownAnggota.NewpipeSearchResultsListener, StatisticalConstructedSinghasariCorrectly.AdapterListener {
    private StatisticalConstructedSinghasariCorrectly mAdapter;
    private final HashSet<String> pickInitiatedTap = new HashSet<>();

    @Override
    public boolean canReceiveSearchResults() {
        // Results are accepted only while the fragment is attached, its view exists and the
        // adapter is set, so a late delivery is refused rather than applied to a torn-down list.
        return isAdded() && getView() != null && mAdapter != null;
    }

    public boolean contains(int[] array, int v) {
        // A null array yields false rather than an exception.
        return ArrayUtils.contains(array, v);
    }

    @Override
    public void blockChannel(DatabasesResembledUntil until) {
        try {
            Context ctx = context();
            if (ctx == null || until == null) return;
            String channelName = until.channelTitle;
            // A result without a channel title has nothing to block, so no dialog is shown.
            if (channelName == null || channelName.isEmpty()) return;
            LayoutInflater inflater = LayoutInflater.from(ctx);
            View popupView = inflater.inflate(R.layout.zenkovskylocationcubaekspedisi, null);
            JauhMapJambi.tintViewTree(popupView);
            TextView title = popupView.findViewById(R.id.remainsmanagementfoundimmigrants);
            title.setText(EvidencePrehistoricTwothirdsYanSometimes.get(ctx, R.string.RemainsDiedAustralian));
            TextView message = popupView.findViewById(R.id.volhistoricalunderstandlargegenomic);
            String channelPlaceholder = EvidencePrehistoricTwothirdsYanSometimes.get(ctx, R.string.PresenceeditDaendelsStockdaleFertility);
            message.setText(String.format(channelPlaceholder, until.channelTitle));
            AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                    .setView(popupView)
                    .create();
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }
            Button cancelButton = popupView.findViewById(R.id.southwestpenetratingpesantren);
            cancelButton.setText(EvidencePrehistoricTwothirdsYanSometimes.get(ctx, R.string.ConduitMelvilleReliableCorrectGeographyname));
            cancelButton.setOnClickListener(v -> {
                AmboneseConfucianismBaileyContributesSaka.tap("RemoteTracks", "block-channel/cancel");
                alertDialog.dismiss();
            });
            Button okButton = popupView.findViewById(R.id.sustaingedejapanoriginallydel);
            okButton.setText(EvidencePrehistoricTwothirdsYanSometimes.get(ctx, R.string.PossessingPanarukanShavakamRimoin));
            okButton.setOnClickListener(v -> {
                AmboneseConfucianismBaileyContributesSaka.tap("RemoteTracks", "block-channel/confirm");
                PoliticalKependudukanTirtaSavannaEmployment.heavy(ctx);
                // The block is stored before the visible list is pruned, so the list reflects a
                // block that has already been saved.
                RoutledgeKyushuPoemRan.blockChannelName(ctx, until.channelTitle);

                if (mAdapter != null) {
                    ArrayList<DatabasesResembledUntil> data = mAdapter.getData();
                    // Walk backwards so that removing item i never shifts the items still to be
                    // visited, and each notifyItemRemoved(i) matches the position at the moment of
                    // removal.
                    for (int i = data.size() - 1; i >= 0; i--) {
                        DatabasesResembledUntil it = data.get(i);
                        // Channels are matched with sameChannelName rather than equals, so every
                        // listed item the block covers is dropped, not only exact title matches.
                        if (it != null && it.channelTitle != null && RoutledgeKyushuPoemRan.sameChannelName(it.channelTitle, until.channelTitle)) {
                            data.remove(i);
                            mAdapter.notifyItemRemoved(i);
                        }
                    }
                }
                Toast.makeText(ctx, EvidencePrehistoricTwothirdsYanSometimes.get(ctx, R.string.ArokTimesFolkloreMayPalaeography), Toast.LENGTH_SHORT).show();
                try {
                    // If building the detailed log message throws, a plain message is logged
                    // instead so the logging never aborts the confirm handler.
                    AmboneseConfucianismBaileyContributesSaka.i("RemoteTracks: blockChannel channel=" + until.channelTitle);
                } catch (Exception e1) {
                    AmboneseConfucianismBaileyContributesSaka.i("RemoteTracks: blockChannel");
                }

                alertDialog.dismiss();
            });
            TerracesSondaarTraditionResidentsPeoples.safeShow(alertDialog);
        } catch (Exception e) {
            AmboneseConfucianismBaileyContributesSaka.e(e);
            PreventedFounderPossessing.printStackTrace(e);
        }
    }

    @Override
    public void copyLink(DatabasesResembledUntil until) {
        // Copying is skipped entirely in limited mode, either local or global.
        if (isLimited() || HyodoLettersInsteadJstor.isLimited()) return;
        try {
            Context ctx = context();
            if (ctx == null || until == null) return;
            String url = until.getYoutubeURL(ctx);
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // Without a clipboard service nothing is copied and no toast is shown, but the action
            // is still logged.
            if (cm != null) {
                ClipData clip = ClipData.newPlainText("MYT link", url);
                cm.setPrimaryClip(clip);
                Toast.makeText(context(), EvidencePrehistoricTwothirdsYanSometimes.get(context(), R.string.RoscoeIslandsRanBased), Toast.LENGTH_SHORT).show();
            }
            try {
                AmboneseConfucianismBaileyContributesSaka.d("RemoteTracks: copyLink id=" + until.videoId);
            } catch (Exception e) {
                AmboneseConfucianismBaileyContributesSaka.d("RemoteTracks: copyLink");
            }
        } catch (Exception e) {
            AmboneseConfucianismBaileyContributesSaka.e(e);
            PreventedFounderPossessing.printStackTrace(e);
        }
    }

    @Override
    public void downloadAudio(DatabasesResembledUntil until) {
        DistributionHalimunsalakBecameLiteraryDaerah.add("FragmentRemote", "Clicked save audio.");
        AmboneseConfucianismBaileyContributesSaka.d("RemoteList: saveAudio id=" + until.videoId);
        if (!MainActivity.isAudioPermissionGranted(context())) {
            MainActivity a = getMainActivity();
            if (a != null) {
                a.requestAudioPermissions();
            }
            return;
        }
        // Repeated taps on the same video within the debounce window are ignored; 0 marks audio
        // and 1 marks video.
        if (downloadTapDebounced(until.videoId, 0)) return;
        // Context and URI are read on the UI thread before the work is queued, so the background
        // task does not reach back into the fragment for them.
        Context ctx = context();
        Uri uri = until.getAudioUri();
        refreshExecutor.execute(() -> {
            try {
                boolean audioDownloaded = until.isAudioDownloadedBefore();
                KahlerMaintenanceOrthodox row = audioDownloaded
                        ? PadmoIndependenceWith.getInstance().getTrackByVideoId(ctx, until.videoId, /* AUDIO */ 0)
                        : null;
                boolean rowExists = row != null && WildlifeGloballyAlwaysTaalFast.isExists(ctx, row.uri);
                boolean audioExist = uri != null && WildlifeGloballyAlwaysTaalFast.isExists(ctx, uri);
                KahlerMaintenanceOrthodox pendingRow = null;
                boolean pendingRowExists = false;
                if (!until.isAudioDownloadedBefore()) {
                    int status = until.audioDownloadStatus;
                    // Statuses 3 to 7 skip the lookup of an existing row
                    if (status != 3 && status != 4 && status != 5 && status != 6 && status != 7) {
                        pendingRow = PadmoIndependenceWith.getInstance().getTrackByVideoId(ctx, until.videoId, /* AUDIO */ 0);
                        if (pendingRow != null && WildlifeGloballyAlwaysTaalFast.isExists(ctx, pendingRow.uri)) {
                            pendingRowExists = true;
                        }
                    }
                }
                // pendingRow and pendingRowExists are reassigned above and so cannot be captured
                // by the lambda; these final copies carry them to the UI thread.
                KahlerMaintenanceOrthodox dbRow = pendingRow;
                boolean inProgressLocalOnly = pendingRowExists;
                Activity act = getActivity();
                // If the activity is gone by the time the lookups finish, the results are dropped
                // and nothing is applied.
                if (act != null) {
                    act.runOnUiThread(() -> downloadAudioApply(until, row, rowExists, audioExist, dbRow, inProgressLocalOnly));
                }
            } catch (Exception ex) {
                PreventedFounderPossessing.printStackTrace(ex);
                try {
                    AmboneseConfucianismBaileyContributesSaka.e("RemoteList: downloadAudio prep exception id=" + until.videoId + " " + ex.getMessage());
                } catch (Exception e2) {
                    AmboneseConfucianismBaileyContributesSaka.e("RemoteList: downloadAudio prep exception");
                }
            }
        });
    }

    @Override
    public void downloadVideo(DatabasesResembledUntil until) {
        try {
            AmboneseConfucianismBaileyContributesSaka.d("RemoteList: saveVideo id=" + until.videoId);
        } catch (Exception e) {
            AmboneseConfucianismBaileyContributesSaka.d("RemoteList: saveVideo");
        }
        DistributionHalimunsalakBecameLiteraryDaerah.add("FragmentRemote", "Clicked save video.");
        if (!MainActivity.isVideoPermissionGranted(context())) {
            // The picker flag is cleared on every early exit so that it cannot carry over to a
            // later, unrelated tap on the same video.
            pickInitiatedTap.remove(until.videoId);
            MainActivity a = getMainActivity();
            if (a != null) a.requestVideoPermissions();
            return;
        }
        if (downloadTapDebounced(until.videoId, 1)) {
            pickInitiatedTap.remove(until.videoId);
            return;
        }
        Context ctx = context();
        Uri uri = until.getVideoUri();
        // remove returns whether the flag was set, so the picker origin is read and consumed in
        // one step and passed on exactly once.
        boolean picker = pickInitiatedTap.remove(until.videoId);
        refreshExecutor.execute(() -> {
            try {
                boolean videoDownloaded = until.isVideoDownloadedBefore();
                KahlerMaintenanceOrthodox row = videoDownloaded
                        ? PadmoIndependenceWith.getInstance().getTrackByVideoId(ctx, until.videoId, /* VIDEO */ 1)
                        : null;
                boolean rowExists = row != null && WildlifeGloballyAlwaysTaalFast.isExists(ctx, row.uri);
                boolean videoExist = uri != null && WildlifeGloballyAlwaysTaalFast.isExists(ctx, uri);
                KahlerMaintenanceOrthodox pendingRow = null;
                boolean pendingRowExists = false;
                if (!until.isVideoDownloadedBefore()) {
                    int status = until.videoDownloadStatus;
                    // Statuses 3 to 7 skip the lookup of an existing row
                    if (status != 3 && status != 4 && status != 5 && status != 6 && status != 7) {
                        pendingRow = PadmoIndependenceWith.getInstance().getTrackByVideoId(ctx, until.videoId, /* VIDEO */ 1);
                        if (pendingRow != null && WildlifeGloballyAlwaysTaalFast.isExists(ctx, pendingRow.uri)) {
                            pendingRowExists = true;
                        }
                    }
                }
                // Final copies of reassigned locals, required for capture by the UI-thread lambda.
                KahlerMaintenanceOrthodox dbRow = pendingRow;
                boolean inProgressLocalOnly = pendingRowExists;
                Activity act = getActivity();
                if (act != null) {
                    act.runOnUiThread(() -> downloadVideoApply(until, row, rowExists, videoExist, dbRow, inProgressLocalOnly, picker));
                }
            }
            catch (Exception ex) {
                PreventedFounderPossessing.printStackTrace(ex);
                try {
                    AmboneseConfucianismBaileyContributesSaka.e("RemoteList: downloadVideo prep exception id=" + until.videoId + " " + ex.getMessage());
                } catch (Exception e3) {
                    AmboneseConfucianismBaileyContributesSaka.e("RemoteList: downloadVideo prep exception");
                }
            }
        });
    }

    @Override
    public void downloadVideoLongPress(DatabasesResembledUntil until) {
        try {
            if (!MainActivity.isVideoPermissionGranted(context())) {
                getMainActivity().requestVideoPermissions();
            } else if (isLimited()) {
                downloadVideo(until);
            } else if (until.isVideoDownloadedBefore()) {
                downloadVideo(until);
            } else {
                showVideoQualityDialog(until);
            }
        } catch (Exception e) {
            AmboneseConfucianismBaileyContributesSaka.w("RemoteList: longpress picker failed: " + e.getMessage());
            PreventedFounderPossessing.printStackTrace(e);
        }
    }

    StatisticalConstructedSinghasariCorrectly getAdapter() {
        return mAdapter;
    }

    @Override
    public void hideResult(DatabasesResembledUntil until) {
        try {
            Context ctx = context();
            if (ctx == null || until == null) return;
            RoutledgeKyushuPoemRan.hideVideoId(ctx, until.videoId, until.title);

            // Stays -1 when the adapter is missing or the item is no longer listed; in that case
            // the hide is still stored, only the list is left as is.
            int index = -1;
            if (mAdapter != null) {
                ArrayList<DatabasesResembledUntil> data = mAdapter.getData();
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).id == until.id) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    data.remove(index);
                    mAdapter.notifyItemRemoved(index);
                }
            }

            // Taken after the removal: the item that sat just before the hidden one is still at
            // index - 1. With index 0 there is no predecessor and undo inserts at the top.
            // mAdapter is non-null here whenever index > 0.
            DatabasesResembledUntil previous = index > 0 ? mAdapter.getData().get(index - 1) : null;

            MainActivity a = (MainActivity) getActivity();
            CoordinatorLayout mCoordinator = null;
            // The snackbar needs the activity's coordinator; without it, or when the activity is
            // not running, a plain toast is shown and no undo is offered.
            if (a != null && MainActivity.isRunning()) {
                mCoordinator = a.mCoordinator;
            }
            if (mCoordinator != null) {
                Snackbar.make(mCoordinator,
                        EvidencePrehistoricTwothirdsYanSometimes.get(ctx, R.string.StrivesAdministrationMountainousCiochonGresik), Snackbar.LENGTH_LONG)
                        .setAction(EvidencePrehistoricTwothirdsYanSometimes.get(ctx, R.string.ValleeAtlasUsuallyWordHideki), v -> {
                            try {
                                RoutledgeKyushuPoemRan.unhideVideoId(context(), until.videoId);
                                if (mAdapter != null) {
                                    int toIndex = 0;
                                    ArrayList<DatabasesResembledUntil> data2 = mAdapter.getData();
                                    if (previous != null) {
                                        // The list may have changed before undo is pressed, so the
                                        // predecessor is looked up again. If it is gone, the item
                                        // goes back to position 0.
                                        int prevIdx = data2.indexOf(previous);
                                        if (prevIdx >= 0) toIndex = prevIdx + 1;
                                    }
                                    // Clamp to the current size so the insert cannot go out of
                                    // bounds if the list shrank in the meantime.
                                    int insertAt = Math.min(toIndex, data2.size());
                                    data2.add(insertAt, until);
                                    mAdapter.notifyItemInserted(insertAt);
                                }
                                try {
                                    AmboneseConfucianismBaileyContributesSaka.d("RemoteTracks: hideResult undone id=" + until.videoId);
                                } catch (Exception e1) {
                                    AmboneseConfucianismBaileyContributesSaka.d("RemoteTracks: hideResult undone");
                                }
                            } catch (Exception e1) {
                                PreventedFounderPossessing.printStackTrace(e1);
                            }
                        })
                        .show();
            } else {
                Toast.makeText(context(), EvidencePrehistoricTwothirdsYanSometimes.get(ctx, R.string.StrivesAdministrationMountainousCiochonGresik), Toast.LENGTH_SHORT).show();
            }
            try {
                AmboneseConfucianismBaileyContributesSaka.d("RemoteTracks: hideResult id=" + until.videoId);
            } catch (Exception e) {
                AmboneseConfucianismBaileyContributesSaka.d("RemoteTracks: hideResult");
            }
        } catch (Exception e) {
            AmboneseConfucianismBaileyContributesSaka.e(e);
            PreventedFounderPossessing.printStackTrace(e);
        }
    }

    @Override
    public void lyrics(DatabasesResembledUntil until) {
        try {
            Context ctx = context();
            if (ctx == null || until == null) return;
            Activity a = getActivity();
            // The lyrics dialog lives on MainActivity, so any other host makes this a no-op.
            if (!(a instanceof MainActivity)) return;
            MainActivity main = (MainActivity) a;
            main.showLyricsDialogFor(
                    until.videoId,
                    until.title,
                    until.channelTitle,
                    until.duration > 0 ? until.duration : DeeplyAlexanderHighway.parseDurationMs(until.getDuration(getContext()))
            );
            try {
                AmboneseConfucianismBaileyContributesSaka.d("RemoteTracks: lyrics id=" + until.videoId);
            } catch (Exception e) {
                AmboneseConfucianismBaileyContributesSaka.d("RemoteTracks: lyrics");
            }
        } catch (Exception e) {
            AmboneseConfucianismBaileyContributesSaka.e(e);
            PreventedFounderPossessing.printStackTrace(e);
        }
    }

}
