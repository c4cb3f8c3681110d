package com.zenrorio.lfm;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.greenrobot.eventbus.EventBus;

/**
 * RemoteTracksFragment — Network song list fragment.
 */
public class RemoteTracksFragment extends BaseListFragment
        implements NewpipeSearchClient.NewpipeSearchResultsListener,
        RemoteTracksAdapter.AdapterListener {

    private RemoteTracksViewModel viewModel;
    private RemoteTracksAdapter mAdapter;
    private RecyclerView list;
    private View errorEmptyState;
    /**
     * drainPendingSearchIfAny does nothing until this is true.
     */
    private boolean searchViewReady;

    /**
     * Keyed "videoId:type", so audio and video taps on the same track are debounced separately.
     */
    private final HashMap<String, Long> lastDownloadTapMs = new HashMap<>();

    private static final int MAX_PENDING_PICKS = 64;

    // Access-ordered map that keeps at most MAX_PENDING_PICKS entries.
    private final LinkedHashMap<String, int[]> pendingQuality =
            new LinkedHashMap<String, int[]>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
                    // Runs after every put. Because the map is access-ordered, a get also counts
                    // as use, so the entry dropped when the 65th pick lands is the one least
                    // recently read or written, not the oldest inserted.
                    return size() > MAX_PENDING_PICKS;
                }
            };

    /**
     * Removals in this class clear a key from this map and pendingQuality together.
     */
    private final HashMap<String, Long> pendingQualityAt = new HashMap<>();

    /**
     * Runs a search queued on MainActivity once the view model, adapter and search view all exist.
     * Returns true only when search was called.
     */
    private boolean drainPendingSearchIfAny() {
        try {
            if (!searchViewReady || viewModel == null || mAdapter == null) return false;
            MainActivity main = getMainActivity();
            if (main == null) return false;
            String q = main.pendingSearch;
            if (q == null) return false;
            // Cleared before search runs, so the same query is not replayed even if search throws.
            main.pendingSearch = null;
            try {
                Diagnostics.d("RemoteTracks: drained pendingSearch q=" + q);
            } catch (Exception ignored) { Diagnostics.d("RemoteTracks: drained pendingSearch"); }
            search(q);
            return true;
        } catch (Exception e) {
            try { Diagnostics.w("drainPendingSearchIfAny: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("drainPendingSearchIfAny failed"); }
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Returns true when the tap should be ignored. A null id is never debounced and nothing is
     * recorded for it.
     */
    private boolean downloadTapDebounced(String videoId, int type) {
        if (videoId == null) return false;
        String key = videoId + ":" + type;
        long now = SystemClock.elapsedRealtime();
        Long last = lastDownloadTapMs.get(key);
        // Uses elapsedRealtime, so wall-clock changes cannot open or close the window. For
        // example, with the last accepted tap at 10000 ms, a tap at 10500 is swallowed (500 <
        // 700), and a tap at 10800 passes (800 ms).
        if (last != null && now - last < 700) {
            try { Diagnostics.d("RemoteList: download tap debounced id=" + videoId + " type=" + type); } catch (Exception ignored) {}
            return true;
        }
        // Only accepted taps refresh the timestamp. The 700 ms window counts from the last
        // accepted tap, not from the last swallowed one.
        lastDownloadTapMs.put(key, now);
        return false;
    }

    private void downloadAudioApply(TrackItem item, MediaStoreEntry msEntry,
                                    boolean listHit, boolean throughDialog,
                                    MediaStoreEntry msEntry3, boolean fileExists3) {
        try {
            // Already-downloaded branch. It is entered when the item is flagged as downloaded, or
            // when status 3 has a uri and the request came through the dialog. It always returns
            // here, and in limited mode it returns without showing anything.
            if (item.isAudioDownloadedBefore() || (item.audioDownloadStatus == 3 && item.getAudioUri() != null && throughDialog)) {
                if (!isLimited() && item.isAudioDownloadedBefore()) {
                    // Without a list hit or a dialog entry, the file is treated as missing. The
                    // row status and the flag are reset before the dialog is shown with a null
                    // entry.
                    boolean hasEntry = listHit || throughDialog;
                    if (!hasEntry) {
                        Diagnostics.d("File missing detected: id=" + item.videoId);
                        if (mAdapter != null) {
                            mAdapter.setDownloadStatus(item.id, 0, 0);
                        }
                        item.isAudioDownloadedBefore = false;
                    }
                    showAlreadyDownloadedDialog(item, hasEntry ? msEntry : null, !hasEntry, 0);
                } else if (!isLimited()) {
                    showAlreadyDownloadedDialog(item, null, false, 0);
                }
                return;
            }

            // Statuses 3 through 7 skip a fresh start and fall through to the DownloadService
            // intent below.
            if (!item.isAudioDownloadedBefore() &&
                    item.audioDownloadStatus != 3 &&
                    item.audioDownloadStatus != 4 &&
                    item.audioDownloadStatus != 5 &&
                    item.audioDownloadStatus != 6 &&
                    item.audioDownloadStatus != 7) {

                // A MediaStore entry already exists for this id. It is reused only if its file
                // exists, limited mode is off and the track is not marked hidden in
                // HiddenTracksStore. Otherwise the stale row is deleted before a new download
                // starts.
                if (msEntry3 != null) {
                    try {
                        Diagnostics.d("PreDownloadCheck: id=" + item.videoId + " msEntry=true fileExists=" + fileExists3);
                        boolean hidden = false;
                        // If the hidden lookup fails, hidden stays false and the existing file can
                        // still be reused.
                        try { hidden = HiddenTracksStore.getInstance(context()).isHidden(item.videoId, 0); } catch (Exception e) { Logger.printStackTrace(e); }
                        if (hidden) {
                            Diagnostics.i("PreDownloadCheck: hidden tombstone, re-downloading id=" + item.videoId);
                        }
                        if (fileExists3 && !isLimited() && !hidden) {
                            item.isAudioDownloadedBefore = true;
                            showAlreadyDownloadedDialog(item, msEntry3, false, 0);
                            return;
                        }
                        if (msEntry3.uri != null) {
                            try {
                                Context ctx = context();
                                if (ctx != null) {
                                    int del = ctx.getContentResolver().delete(msEntry3.uri, null, null);
                                    try { Diagnostics.i("PreDownloadCheck: orphan cleared id=" + item.videoId + " result=" + del); }
                                    catch (Exception e) { Diagnostics.i("PreDownloadCheck: orphan cleared"); }
                                }
                            } catch (SecurityException se) {
                                try { Diagnostics.w("PreDownloadCheck: orphan not owned id=" + item.videoId + " " + se.getMessage()); }
                                catch (Exception e) { Diagnostics.w("PreDownloadCheck: orphan not owned"); }
                            } catch (Exception de) {
                                try { Diagnostics.w("PreDownloadCheck: orphan delete failed id=" + item.videoId + " " + de.getMessage()); }
                                catch (Exception e) { Diagnostics.w("PreDownloadCheck: orphan delete failed"); }
                            }
                        }
                    } catch (Exception e) {
                        Diagnostics.w("PreDownloadCheck failed: " + e.getMessage());
                    }
                }

                startAudioDownload(item);
                return;
            }

            // Type 0 marks the request as audio for DownloadService.
            Intent intent = new Intent(context(), DownloadService.class);
            intent.putExtra(StringResolver.get(context(), R.string.NijhoffCourtCoastGenetic), item.videoId);
            intent.putExtra(StringResolver.get(context(), R.string.PdrbPrincipalCorresponding), item.id);
            intent.putExtra(StringResolver.get(context(), R.string.AcrossServedAmerican), 0);
            intent.putExtra(StringResolver.get(context(), R.string.IsraelSinghasariOsingNotesRizal), isLimited());
            startServiceF(intent);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            try { Diagnostics.e("RemoteList: downloadAudio exception id=" + item.videoId + " " + e.getMessage()); }
            catch (Exception e2) { Diagnostics.e("RemoteList: downloadAudio exception"); }
        }
    }

    private void downloadVideoApply(TrackItem item, MediaStoreEntry msEntry,
                                    boolean listHit, boolean throughDialog,
                                    MediaStoreEntry msEntry3, boolean fileExists3,
                                    boolean quality) {
        try {
            // Mirrors the audio path, but the already-downloaded handling comes after this block
            // instead of before it.
            if (!item.isVideoDownloadedBefore() && !(item.videoDownloadStatus == 3 && item.getVideoUri() != null && throughDialog)) {
                if (!item.isVideoDownloadedBefore() &&
                        item.videoDownloadStatus != 3 &&
                        item.videoDownloadStatus != 4 &&
                        item.videoDownloadStatus != 5 &&
                        item.videoDownloadStatus != 6 &&
                        item.videoDownloadStatus != 7) {

                    if (msEntry3 != null) {
                        try {
                            Diagnostics.d("PreDownloadCheck video: id=" + item.videoId + " msEntry=true fileExists=" + fileExists3);
                            boolean hidden = false;
                            // Type 1 checks the hidden mark for the video copy only.
                            try { hidden = HiddenTracksStore.getInstance(context()).isHidden(item.videoId, 1); } catch (Exception e) { Logger.printStackTrace(e); }
                            if (hidden) {
                                Diagnostics.i("PreDownloadCheck video: hidden tombstone, re-downloading id=" + item.videoId);
                            }
                            if (fileExists3 && !isLimited() && !hidden) {
                                item.isVideoDownloadedBefore = true;
                                try { showAlreadyDownloadedDialog(item, msEntry3, false, 1); } catch (Exception ignored) {}
                                return;
                            }
                            if (msEntry3.uri != null) {
                                try {
                                    Context ctx = context();
                                    if (ctx != null) {
                                        int del = ctx.getContentResolver().delete(msEntry3.uri, null, null);
                                        try { Diagnostics.i("PreDownloadCheck video: orphan cleared id=" + item.videoId + " result=" + del); }
                                        catch (Exception e) { Diagnostics.i("PreDownloadCheck video: orphan cleared"); }
                                    }
                                } catch (SecurityException se) {
                                    try { Diagnostics.w("PreDownloadCheck video: orphan not owned id=" + item.videoId + " " + se.getMessage()); }
                                    catch (Exception e) { Diagnostics.w("PreDownloadCheck video: orphan not owned"); }
                                } catch (Exception de) {
                                    try { Diagnostics.w("PreDownloadCheck video: orphan delete failed id=" + item.videoId + " " + de.getMessage()); }
                                    catch (Exception e) { Diagnostics.w("PreDownloadCheck video: orphan delete failed"); }
                                }
                            }
                        } catch (Exception e) {
                            Diagnostics.w("PreDownloadCheck video failed: " + e.getMessage());
                        }
                    }

                    startVideoDownload(item);
                    return;
                }

                // A quality pick that lands on a download in statuses 3 to 7 leaves that job alone
                // instead of re-sending it to the service.
                if (quality) {
                    Diagnostics.d("RemoteList: quality pick hit active download, leaving it running id=" + item.videoId);
                    return;
                }
                Intent intent = new Intent(context(), DownloadService.class);
                intent.putExtra(StringResolver.get(context(), R.string.NijhoffCourtCoastGenetic), item.videoId);
                intent.putExtra(StringResolver.get(context(), R.string.PdrbPrincipalCorresponding), item.id);
                intent.putExtra(StringResolver.get(context(), R.string.AcrossServedAmerican), 1);
                intent.putExtra(StringResolver.get(context(), R.string.IsraelSinghasariOsingNotesRizal), isLimited());
                startServiceF(intent);
                return;
            }
            // From here on the video counts as downloaded, so any pending quality pick for it is
            // dropped and persisted.
            if (pendingQuality.remove(item.videoId) != null) { pendingQualityAt.remove(item.videoId); savePendingQuality(); }
            if (item.isVideoDownloadedBefore()) {
                if (throughDialog) {
                    // The dialog path always gets an entry. One is built from the item when
                    // MediaStore returned none.
                    MediaStoreEntry jp = msEntry != null ? msEntry : new MediaStoreEntry(item.title, item.getVideoUri(), item.videoId, -1);
                    showAlreadyDownloadedDialog(item, jp, false, 1);
                } else if (msEntry != null && listHit) {
                    showAlreadyDownloadedDialog(item, msEntry, false, 1);
                } else {
                    if (mAdapter != null) {
                        mAdapter.setDownloadStatus(item.id, 0, 1);
                    }
                    item.isVideoDownloadedBefore = false;
                    EventBus.getDefault().post(new DownloadEvents.RemoveEvent(item.videoId, 1));

                    if (context() != null) {
                        View view = LayoutInflater.from(context()).inflate(R.layout.quininemastershainanprincetonnation, null);
                        ViewTinter.tintViewTree(view);
                        ((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants)).setText(
                                StringResolver.get(context(), R.string.HandbuchYuzhnyAroundWar)
                        );
                        ((TextView) view.findViewById(R.id.volhistoricalunderstandlargegenomic)).setText(
                                StringResolver.get(context(), R.string.EspeciallyDutchRecognisableTaxationSeveral)
                        );

                        // Not cancelable, so the dialog can only close through one of the two
                        // buttons.
                        AlertDialog dialog = new AlertDialog.Builder(context()).setView(view).setCancelable(false).create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
                        }
                        Button cancel = view.findViewById(R.id.kudusjapanjawemountainousgerontology);
                        cancel.setText(StringResolver.get(context(), R.string.StockdaleCasparisJoeSqmi));
                        cancel.setOnClickListener(x -> {
                            Diagnostics.tap("RemoteTracks", "video-redl-cancel");
                            dialog.dismiss();
                        });
                        Button confirm = view.findViewById(R.id.afterdespitecan);
                        confirm.setText(StringResolver.get(context(), R.string.HominidaeWorkingWritersClosely));
                        confirm.setOnClickListener(x -> {
                            Diagnostics.tap("RemoteTracks", "video-redl-confirm");
                            // The flag is cleared again before starting, because the dialog can
                            // outlive other state changes on the item.
                            item.isVideoDownloadedBefore = false;
                            startVideoDownload(item);
                            dialog.dismiss();
                        });

                        WindowGuard.safeShow(dialog);
                    }
                }
            } else {
                // Reached only for status 3 with a uri through the dialog while the item is not
                // yet flagged as downloaded.
                MediaStoreEntry vp = msEntry != null ? msEntry : new MediaStoreEntry(item.title, item.getVideoUri(), item.videoId, -1);
                showAlreadyDownloadedDialog(item, vp, false, 1);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            try { Diagnostics.e("RemoteList: downloadVideo exception id=" + item.videoId + " " + e.getMessage()); }
            catch (Exception e2) { Diagnostics.e("RemoteList: downloadVideo exception"); }
        }
    }

    /**
     * Removes pending quality picks whose video is already downloaded. The registry lookup runs on
     * refreshExecutor, and the map changes happen on the UI thread.
     */
    private void dropCompletedPendingQuality() {
        try {
            Context ctx = context();
            // Checked first because execute on a shut-down executor throws.
            if (ctx == null || refreshExecutor.isShutdown()) return;
            // Copied so the worker reads a fixed list while the live map keeps changing; even a
            // get reorders it.
            final List<String> ids = new ArrayList<>(pendingQuality.keySet());
            refreshExecutor.execute(() -> {
                try {
                    Set<String> done = DownloadRegistry.getInstance().filterDownloaded(ctx, ids, 1);
                    if (done == null || done.isEmpty()) return;
                    Activity act = getActivity();
                    // If the fragment is detached, the result is discarded and nothing is saved.
                    if (act == null) return;
                    act.runOnUiThread(() -> {
                        try {
                            boolean changed = false;
                            for (String id : done) {
                                if (pendingQuality.remove(id) != null) { pendingQualityAt.remove(id); changed = true; }
                            }
                            // Saves only when at least one pick was actually removed.
                            if (changed) {
                                try { Diagnostics.d("RemoteList: dropped " + done.size() + " pending quality picks already downloaded"); }
                                catch (Exception ignored) {}
                                savePendingQuality();
                            }
                        } catch (Exception e) { Logger.printStackTrace(e); }
                    });
                } catch (Exception e) {
                    try { Diagnostics.w("RemoteList: pending-pick sweep failed: " + e.getClass().getSimpleName() + " " + e.getMessage()); }
                    catch (Exception ignored) {}
                    Logger.printStackTrace(e);
                }
            });
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * The item may be null. It is then looked up by id in the adapter. Type 1 means video, and any
     * other value means audio.
     */
    private void finishRemoteDelete(TrackItem item, String id, int type, AlertDialog progress) {
        try {
            if (item == null && mAdapter != null && id != null) {
                item = mAdapter.getItemByVideoId(id);
            }
            if (item != null) {
                if (type == 1) item.isVideoDownloadedBefore = false;
                else item.isAudioDownloadedBefore = false;
            }
            if (mAdapter != null && id != null) {
                mAdapter.setDownloadStatus(id, 0, type);
            }
            try {
                // Kept in its own try, so a failed dismiss still lets the toast and the log run.
                if (progress != null && progress.isShowing()) progress.dismiss();
            } catch (Exception ignored) {}
            Context ctx = context();
            if (ctx != null) {
                Toast.makeText(ctx, StringResolver.get(ctx, R.string.MojokertoCharterCymbidiumKotelnyImmanuel), Toast.LENGTH_SHORT).show();
            }
            Diagnostics.i("RemoteList: deleted id=" + id + " type=" + type);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    private void hideErrorEmptyState() {
        if (errorEmptyState != null) errorEmptyState.setVisibility(View.GONE);
    }

    /**
     * Pulses the row of the current media id, falling back to the adapter's playing position. Does
     * nothing when neither is found.
     */
    private void flashPlayingRow() {
        try {
            if (list == null || mAdapter == null) return;
            String currentId = null;
            if (getMainActivity() != null) currentId = getMainActivity().getCurrentMediaId();
            int idx = mAdapter.findPositionByMediaId(currentId);
            if (idx < 0) idx = mAdapter.findPlayingAdapterPosition();
            if (idx < 0) return;
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(idx + bannerOffset());
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, so an
            // off-screen row is not pulsed.
            if (h != null) RowAnimator.pulse(h.itemView, 700);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }
}
