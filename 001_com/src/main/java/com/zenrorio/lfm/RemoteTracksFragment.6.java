package com.zenrorio.lfm;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.session.MediaController;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("FieldCanBeLocal")
public class RemoteTracksFragment extends BaseFragment implements SearchClient.NewpipeSearchResultsListener, TracksAdapter.AdapterListener {
    /**
     * Access-ordered map capped at 64: each get or put moves a video id to the end, and adding a
     * 65th id evicts the one touched least recently.
     */
    private final LinkedHashMap<String, int[]> pendingQuality = new LinkedHashMap<String, int[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
            return size() > 64;
        }
    };
    private final HashMap<String, Long> pendingQualityAt = new HashMap<>();
    boolean classicMode;
    private RecyclerView list;
    private TracksAdapter mAdapter;
    private boolean searchViewReady;
    private boolean currentRequestIsSimilar;
    private RemoteTrack similarRequestTrack;
    private boolean loadingMore;
    private String reconnectRetryPendingQuery;
    private String query = "";
    private String pendingRemoteDeleteVid = null;
    private int pendingRemoteDeleteType = 0;
    private boolean pendingRemoteDeleteRetry = false;
    private RemoteTrack pendingRemoteDeleteTrack = null;
    private LocalTrack pendingRemoteDeleteLocal = null;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadStarted(Events.DownloadStartedEvent event) {
        // Status 4 marks a started download.
        if (mAdapter != null) mAdapter.setDownloadStatus(event.id, 4, event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadFailed(Events.DownloadFailedEvent event) {
        // Status -1 marks failure, and progress is reset so no stale bar remains.
        if (mAdapter != null) { mAdapter.setDownloadStatus(event.id, -1, event.type); mAdapter.setDownloadProgress(event.id, 0, event.type); }
        // The space snackbar is shown only while the fragment is attached, resumed and has a view.
        if (event.noSpace && isAdded() && isResumed() && getView() != null) {
            try {
                MainActivity activity = getMainActivity();
                if (activity != null && MainActivity.isRunning() && activity.mCoordinator != null) {

                    // Duration 0 is Snackbar.LENGTH_LONG.
                    Snackbar.make(activity.mCoordinator, StringResolver.get(context(), R.string.download_no_space), 0).setAction(StringResolver.get(context(), R.string.free_up_space), onClick -> {
                        Intent intent = new Intent();
                        intent.setAction(StringResolver.get(context(), R.string.storage_settings_action));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }).show();
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        RemoteTrack failedTrack = event.track;
        String failReason = event.failureReason;
        if (failedTrack != null && failReason != null) {
            try {
                showDownloadFailedDialog(failedTrack, failReason);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        // The VPN hint is shown only for failures with no space problem and no specific reason, so
        // it never doubles the dialog or the space snackbar.
        if (!event.noSpace && isAdded() && isResumed() && event.failureReason == null && MainActivity.isVpnActive(context())) {
            showSnackbar(StringResolver.get(context(), R.string.download_failed_vpn));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadProgress(Events.DownloadProgressEvent event) {
        if (mAdapter != null) mAdapter.setDownloadProgress(event.id, event.progress, event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadCompleted(Events.DownloadCompletedEvent event) {
        if (mAdapter != null) mAdapter.setDownloadProgress(event.id, 100, event.type);
        try {
            // Only type 1 completions with a video id consult the pending quality picks.
            if (event.type != 1 || event.track == null || event.track.videoId == null) return;
            int[] wanted = peekPendingQuality(event.track.videoId);
            // A pending pick survives a completion whose quality or merge flag differs. For
            // example, wanted {720, 1} and completed at 1080 with merge on keeps the pick and
            // returns here. A completion with no quality (max 0 or less) falls through and clears
            // it.
            if (wanted != null && event.track.videoQualityMax > 0
                    && (event.track.videoQualityMax != wanted[0]
                    || event.track.videoQualityMerge != (wanted[1] == 1))) {
                try {
                    Diagnostics.d("RemoteList: pick kept, completion ignored it want=" + wanted[0]
                            + "p merge=" + (wanted[1] == 1) + " got=" + event.track.videoQualityMax
                            + "p merge=" + event.track.videoQualityMerge + " id=" + event.track.videoId);
                } catch (Exception ignore) {}
                return;
            }
            // Both maps are cleared together for the same id, and the store is saved only when a
            // pick was actually removed.
            if (pendingQuality.remove(event.track.videoId) != null) {
                pendingQualityAt.remove(event.track.videoId);
                savePendingQuality();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadCancelled(Events.DownloadCancelledEvent event) {
        try { Diagnostics.d("RemoteList: downloadCancelled id=" + event.id + " type=" + event.type); } catch (Exception ignore) { Diagnostics.d("RemoteList: downloadCancelled"); }
        if (mAdapter != null) {
            mAdapter.setDownloadStatus(event.id, 0, event.type);
            mAdapter.setDownloadProgress(event.id, 0, event.type);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadWillRetry(Events.DownloadWillRetryEvent event) {
        try { Diagnostics.d("RemoteList: downloadWillRetry id=" + event.id + " type=" + event.type); } catch (Exception ignore) { Diagnostics.d("RemoteList: downloadWillRetry"); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(Events.DownloadedEvent event) {
        addDownloadedTrack(event.id, event.uri, event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteEvent(Events.TrackDeletedEvent event) {
        if (getAdapter() != null) getAdapter().setDownloadStatus(event.trackLocal.videoId, 0, event.type);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The poller is stopped while paused and restarted from onResume or when the controller
        // connects.
        stopPlayProgressPoller();
    }

    @Override
    public void onResume() {
        super.onResume();
        showNoNetworkText(!MainActivity.isOnline(context()));
        maybeRestartPlayProgressPoller();
        drainPendingSearchIfAny();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerConnected(Events.ControllerConnected event) {
        maybeRestartPlayProgressPoller();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(Events.PlayEvent event) {
        // Playback state is reflected only when the player queue is this list. Otherwise every row
        // is shown as stopped.
        if (mAdapter != null && isQueueOurDisplayedList()) {
            if (event.status == Events.PlayEvent.PlayStatus.PLAYING && event.track != null) {
                mAdapter.setPlaying(event.track.id);
                startPlayProgressPoller();
            } else if (event.status == Events.PlayEvent.PlayStatus.BUFFERING && event.track != null) {
                mAdapter.setStreamStatus(event.track.id, 1);
                stopPlayProgressPoller();
            } else if (event.status == Events.PlayEvent.PlayStatus.PAUSED && event.track != null) {
                mAdapter.setPaused(event.track.id);
                stopPlayProgressPoller();
            } else {
                mAdapter.setStopped();
                stopPlayProgressPoller();
            }

        } else if (getAdapter() != null) {
            getAdapter().setStopped();
            stopPlayProgressPoller();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewLookChanged(Events.NewLookChangedEvent event) {
        try {
            stopPlayProgressPoller();
            classicMode = !event.newLookEnabled;
            Diagnostics.d("RemoteTracks: newLook changed, classicMode=" + classicMode);
            // Rows are carried over so that switching the look does not drop results.
            ArrayList<RemoteTrack> data = mAdapter != null ? mAdapter.getData() : new ArrayList<>();
            mAdapter = new TracksAdapter(data, context(), this, isLimited(), classicMode);
            if (list != null) {
                // Fade the list out, swap in the rebuilt adapter, then fade it back in.
                list.animate().alpha(0.0f).setDuration(150L).withEndAction(() -> {
                    applyAdapterToList();
                    updateLocalPlaylistsFromService();
                    list.animate().alpha(1.0f).setDuration(200L).start();
                    try {
                        // The progress poller runs only in the new look and only while the
                        // controller is set to play.
                        if (!classicMode && isQueueOurDisplayedList()) {
                            MainActivity mainActivity = getMainActivity();
                            if (mainActivity != null) {
                                MediaController controller = mainActivity.mController;
                                if (controller != null && controller.getPlayWhenReady()) startPlayProgressPoller();
                            }
                        }
                    } catch (Exception e) { Logger.printStackTrace(e); }
                }).start();
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOnlineEvent(Events.OnlineEvent event) {
        showNoNetworkText(!event.isOnline);
        // Network changes before the search view is ready only update the offline text.
        if (!searchViewReady) return;
        // A queued search that was drained takes priority over the retry below.
        if (event.isOnline && drainPendingSearchIfAny()) return;
        // No results yet and back online: re-issue the last query, but never
        // restart a search already in flight.
        if (event.isOnline && mAdapter != null && mAdapter.getItemCount() == 0 && !loadingMore) {
            try {
                // An empty local query falls back to the app-wide latest query.
                String retryQ = (query == null || query.isEmpty()) ? MainActivity.latestQuery : query;
                // In similar mode the retry key is the seed track's URL and the similar request is
                // repeated, not a text search.
                if (currentRequestIsSimilar && similarRequestTrack != null)
                    retryQ = similarRequestTrack.youtubeURL;
                // A search is already running, so the query is remembered instead of starting a
                // second one.
                if (retryQ != null && isCurrentSearchInFlight()) {
                    reconnectRetryPendingQuery = retryQ;
                    Diagnostics.d("RemoteTracks: online retry deferred — search in flight q=" + retryQ);
                    return;
                }
                if (retryQ != null && !retryQ.isEmpty()) {
                    try { Diagnostics.d("RemoteTracks: online retry q=" + retryQ); } catch (Exception ignore) { Diagnostics.d("RemoteTracks: online retry"); }
                    if (currentRequestIsSimilar && similarRequestTrack != null) similarTracks(similarRequestTrack);
                    else search(retryQ);
                }
            } catch (Exception e) { Diagnostics.w("RemoteList: online retry failed " + e.getClass().getSimpleName() + ": " + e.getMessage()); Logger.printStackTrace(e); }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Only the id, type and retry flag go into the bundle. The RemoteTrack and LocalTrack
            // targets are not saved.
            if (pendingRemoteDeleteVid != null) {
                outState.putString("remote_delete_vid", pendingRemoteDeleteVid);
                outState.putInt("remote_delete_type", pendingRemoteDeleteType);
                outState.putBoolean("remote_delete_retry", pendingRemoteDeleteRetry);
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getMainActivity() != null)
            showNoNetworkText(!MainActivity.isOnline(context()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.remote_tracks_fragment, container, false);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the system delete-consent request.
        if (requestCode == 787) {
            try {
                final String id = pendingRemoteDeleteVid;
                final RemoteTrack trackUiTarget = pendingRemoteDeleteTrack;
                final LocalTrack trackLocal = pendingRemoteDeleteLocal;
                final int holderRetried = pendingRemoteDeleteType;
                final boolean remoteDeleteRetried = pendingRemoteDeleteRetry;
                // Pending state is read into locals and cleared before any early return, so a
                // denied or stale result can never be applied twice.
                clearPendingDelete();
                // A null id means no delete was waiting on this result.
                if (id == null) return;
                if (resultCode != Activity.RESULT_OK) {
                    Diagnostics.d("RemoteList: delete consent denied id=" + id);
                    return;
                }
                if (remoteDeleteRetried) {
                    final Context ctx = context();
                    // Skip the retry if detached or if the executor is shut down, because execute
                    // would reject the task.
                    if (ctx == null || refreshExecutor.isShutdown()) return;
                    final RemoteTracksFragment self = this;
                    final LocalTrack resolved = trackLocal;
                    refreshExecutor.execute(() -> {
                        try {
                            LocalTrack tl = resolved;
                            // Without a held LocalTrack, look it up again by video id and type off
                            // the main thread.
                            if (tl == null) tl = LibraryRepository.getInstance().getTrackByVideoId(ctx, id, holderRetried);
                            if (tl == null) { Diagnostics.w("RemoteList: Q delete retry, track gone id=" + id); return; }
                            boolean ok = tl.delete(ctx, holderRetried, true);
                            // Playlists are purged and the UI is updated only after the delete
                            // reports success.
                            if (!ok) { Diagnostics.w("RemoteList: Q delete retry verified failure id=" + id); return; }
                            self.purgeFromAllPlaylists(id, holderRetried);
                            Activity a = self.getActivity();
                            // finishRemoteDelete touches views, so it is posted to the UI thread.
                            // It is dropped if the activity is gone.
                            if (a != null) a.runOnUiThread(() -> {
                                try { self.finishRemoteDelete(trackUiTarget, id, holderRetried, null); }
                                catch (Exception e) { Logger.printStackTrace(e); }
                            });
                        } catch (SecurityException se) { Diagnostics.w("RemoteList: Q delete retry still denied id=" + id); Logger.printStackTrace(se); }
                        catch (Exception e) { Logger.printStackTrace(e); }
                    });
                } else {
                    // Each cleanup step logs its own failure and lets the rest run, so one failing
                    // step never leaves playlists or the UI stale.
                    try {
                        DownloadStore.getInstance(context()).delete(id, holderRetried);
                    } catch (Exception e) { Logger.printStackTrace(e); }
                    try {
                        LibraryRepository.getInstance().invalidateLibraryIndex();
                    } catch (Exception ignored) {}
                    purgeFromAllPlaylists(id, holderRetried);
                    try {
                        // Subscribers read videoId from the event, so a minimal LocalTrack is
                        // built from the id when none was held.
                        LocalTrack del = trackLocal != null ? trackLocal
                                : new LocalTrack(id, null, id, -1);
                        EventBus.getDefault().post(new Events.TrackDeletedEvent(del, holderRetried, true));
                    } catch (Exception e) { Logger.printStackTrace(e); }
                    finishRemoteDelete(trackUiTarget, id, holderRetried, null);
                }
            } catch (Exception e) { Logger.printStackTrace(e); }
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared first so online events arriving during teardown no longer trigger retries.
        searchViewReady = false;
        try {
            // Detach the adapter from the list before the view goes away.
            if (list != null) list.setAdapter(null);
        } catch (Exception e) { try { Diagnostics.w("RemoteTracks: adapter detach failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("RemoteTracks: adapter detach failed"); } Logger.printStackTrace(e); }
        super.onDestroyView();
    }

}
