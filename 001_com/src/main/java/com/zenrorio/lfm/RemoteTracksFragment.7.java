package com.zenrorio.lfm;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shows remote search results with paging, error and empty states, silent retries, and restores
 * its list from an activity-scoped view model when the view is recreated.
 */
public class RemoteTracksFragment extends BaseFragment implements NewpipeSearchManager.NewpipeSearchResultsListener, RemoteTracksAdapter.AdapterListener {
    /**
     * Process-wide counter for "r:" session tokens, starting at 1, so each restored-queue list
     * gets a distinct token even across fragment instances.
     */
    private static final AtomicLong NEXT_FREE_SESSION = new AtomicLong(1);
    boolean classicMode;
    private boolean currentRequestIsSimilar;
    private boolean endOfPages;
    private TextView errorDetailText;
    private TextView errorDetailToggle;
    private View errorEmptyState;
    private ImageView errorIcon;
    private TextView errorMessage;
    private Button errorRetryBtn;
    private TextView errorTitle;
    private RecyclerView list;
    private boolean loadingMore;
    private ProgressBar loadingMoreProgress;
    private RemoteTracksAdapter mAdapter;
    private String mSearchSessionToken;
    private String reconnectRetryPendingQuery;
    private boolean searchViewReady;
    private LinearLayout shimmerContainer;
    private LinearLayout shimmerContainerClassic;
    private Handler silentRetryHandler;
    private RemoteTrack similarRequestTrack;
    private boolean terminalSearchError;
    private RemoteSearchViewModel viewModel;
    private boolean youtubeErrorShown = false;
    private String query = "";
    private int silentRetryCount = 0;
    private String pendingRemoteDeleteVid = null;
    private int pendingRemoteDeleteType = 0;
    private boolean pendingRemoteDeleteRetry = false;

    @Override
    public void onSearchCompleted(ArrayList<RemoteTrack> results, boolean hasNextPage, boolean youtubeOk, String title) {
        // Callbacks can arrive after the fragment is detached, so the whole result is ignored
        // then.
        if (isAdded()) {
            Diagnostics.d("RemoteList: queryCompleted results=" + (results == null ? 0 : results.size()) + " hasNextPage=" + hasNextPage);
            this.silentRetryCount = 0;
            RemoteTrack clearedTrack = null;
            this.reconnectRetryPendingQuery = null;
            boolean reachedEnd = false;
            this.terminalSearchError = false;
            // A result arrived, so any silent retry still queued is cancelled; otherwise it would
            // rerun a query that already succeeded.
            Handler handler = this.silentRetryHandler;
            if (handler != null) {
                handler.removeCallbacksAndMessages((Object) null);
            }
            if (title != null && !title.isEmpty() && getMainActivity() != null) {
                String latestQuery = MainActivity.latestQuery;
                // Queries starting with "MYT:" never replace the activity title.
                if (latestQuery == null || !latestQuery.startsWith("MYT:")) {
                    getMainActivity().setTitle(title);
                }
                // For URL queries the returned title is also stored as a playlist label for that
                // URL.
                if (latestQuery != null && (latestQuery.startsWith("http://") || latestQuery.startsWith("https://"))) {
                    PlaylistLabels.putPlaylistLabel(context(), latestQuery, "Playlist: " + title);
                }
            }
            // Results arrived without the primary source: tell the user once
            if (!youtubeOk && results != null && !results.isEmpty() && isAdded() && !this.youtubeErrorShown) {
                AlertDialog dialog = new AlertDialog.Builder(context()).create();
                dialog.setTitle(StringResolver.get(context(), R.string.ImmigratingAsideHeibergWarsBibcodeplosoi));
                dialog.setCancelable(true);
                dialog.setMessage(StringResolver.get(context(), R.string.ReleasedHallMarajoWisseman));
                dialog.setButton(-3, getString(android.R.string.ok), (di, which) -> di.dismiss());
                DialogHelper.safeShow(dialog);
                // Set after showing so the dialog appears at most once per fragment instance.
                this.youtubeErrorShown = true;
            }
            if (this.mAdapter != null) {
                // The adapter only ever receives tracks that pass TrackVisibility, so its count
                // can be lower than the number received.
                ArrayList visible = new ArrayList();
                if (results != null) {
                    Iterator<RemoteTrack> it = results.iterator();
                    while (it.hasNext()) {
                        RemoteTrack track = it.next();
                        if (TrackVisibility.shouldShow(context(), track)) {
                            visible.add(track);
                        }
                    }
                }
                // Captured before addItems, so the first page is never appended to the queue; only
                // later pages extend it, and only while the queue mirrors this list and is a
                // prefix of it.
                boolean hadItems = this.mAdapter.getItemCount() > 0;
                this.mAdapter.addItems(visible);
                if (results != null && visible.size() != results.size()) {
                    Diagnostics.d("RemoteList: display filter received=" + results.size() + " kept=" + visible.size() + " hidden=" + (results.size() - visible.size()) + " displayed=" + this.mAdapter.getItemCount() + " hasNext=" + hasNextPage);
                }
                if (results != null && !results.isEmpty()) {
                    updateLocalPlaylistsFromService();
                }
                if (hadItems && !visible.isEmpty() && isQueueOurDisplayedList() && queueIsPrefixOfAdapter()) {
                    appendToQueueAsync(visible);
                }
            }
            if (isAdded()) {
                if (!MainActivity.isOnline(context())) {
                    showNoNetworkText(true);
                } else {
                    hideErrorEmptyState();
                }
                // The no-results state appears only when the page is empty and nothing is
                // displayed; an empty later page leaves the earlier results on screen.
                if (results != null && results.isEmpty()) {
                    RemoteTracksAdapter adapter = this.mAdapter;
                    if (adapter != null && adapter.getItemCount() == 0) {
                        showNoResultsEmptyState();
                    }
                }
            }
            // The ad check runs for first pages only, not for paging loads.
            if (!this.loadingMore) {
                try {
                    getMainActivity().checkItemCountADS();
                } catch (Exception e) {
                    CrashReporter.printStackTrace(e);
                }
            }
            hideShimmer();
            this.loadingMore = false;
            ProgressBar progressBar = this.loadingMoreProgress;
            if (progressBar != null) {
                progressBar.setVisibility(8);
            }
            if (!hasNextPage) {
                reachedEnd = true;
            }
            // endOfPages is simply !hasNextPage; once true, the scroll listener stops requesting
            // pages.
            this.endOfPages = reachedEnd;
            RemoteSearchViewModel model = this.viewModel;
            if (model != null && this.mAdapter != null) {
                // Copies the displayed list into the view model so a recreated view can restore it
                // without a new request. For similar-track requests query is saved as null and the
                // track is kept, so the restore takes the similar branch; otherwise similarTrack
                // is cleared.
                model.tracks = new ArrayList<>(this.mAdapter.getData());
                RemoteSearchViewModel state = this.viewModel;
                boolean similar = this.currentRequestIsSimilar;
                state.query = similar ? null : this.query;
                state.similarTrack = similar ? this.similarRequestTrack : clearedTrack;
                state.endOfPages = this.endOfPages;
                state.sessionToken = this.mSearchSessionToken;
            }
        }
    }

    @Override
    public void onSearchError(int provider, String query, boolean networkError, String errorDetails, String errorMessage) {
        // Diagnostics are isolated in try/catch so a failure while building the log line cannot
        // stop the error handling below.
        try {
            Diagnostics.w("RemoteList: queryError provider=" + provider + " networkError=" + networkError + " detail=" + errorDetails + " displayed=" + (this.mAdapter != null ? this.mAdapter.getItemCount() : -1) + " attached=" + isAdded() + " resumed=" + isResumed() + " sameQuery=" + (query != null && query.equals(this.query)) + " retry=" + this.silentRetryCount + " paging=" + this.loadingMore + " vpn=" + MainActivity.isVpnActive(context()) + Diagnostics.netInfo());
        } catch (Exception e) {
            Diagnostics.w("RemoteList: queryError diagnostic failed " + e.getClass().getSimpleName() + ": " + e.getMessage());
            CrashReporter.printStackTrace(e);
        }
        // One deferred reconnect retry: only for a network error on the pending query, with an
        // empty list and the device online again. The pending query is cleared before retrying, so
        // it runs at most once; if the retry throws, normal error handling continues below.
        if (networkError && this.reconnectRetryPendingQuery != null && this.reconnectRetryPendingQuery.equals(query) && isAdded() && this.mAdapter != null && this.mAdapter.getItemCount() == 0 && MainActivity.isOnline(context())) {
            String pendingQuery = this.reconnectRetryPendingQuery;
            this.reconnectRetryPendingQuery = null;
            try {
                Diagnostics.i("RemoteList: deferred reconnect retry q=" + pendingQuery);
            } catch (Exception e2) {
            }
            try {
                retryCurrentRequest(pendingQuery);
                return;
            } catch (Exception e3) {
                Diagnostics.w("RemoteList: reconnect retry failed " + e3.getClass().getSimpleName() + ": " + e3.getMessage());
                CrashReporter.printStackTrace(e3);
            }
        }
        // Every other error path drops the pending reconnect retry.
        this.reconnectRetryPendingQuery = null;
        // Empty list after a non-network failure: retry quietly up to twice before showing an error
        if (!networkError && !this.currentRequestIsSimilar && isAdded() && query != null && query.equals(this.query) && this.mAdapter != null && this.mAdapter.getItemCount() == 0) {
            int retries = this.silentRetryCount;
            // At most two silent retries per query: the first immediately (0 ms), the second after
            // 2000 ms; a third error falls through to the visible error. The counter is reset to 0
            // by onSearchCompleted.
            if (retries < 2) {
                this.silentRetryCount = retries + 1;
                long delayMs = this.silentRetryCount == 1 ? 0 : 2000;
                try {
                    Diagnostics.i("RemoteList: silent retry " + this.silentRetryCount + "/2 delayMs=" + delayMs + " q=" + query);
                } catch (Exception e4) {
                }
                if (this.silentRetryHandler == null) {
                    // The handler is created lazily on the main looper so retries run on the UI
                    // thread; onSearchCompleted clears its callbacks.
                    this.silentRetryHandler = new Handler(Looper.getMainLooper());
                }
                this.silentRetryHandler.postDelayed(() -> {
                    // Rechecked when the retry runs, because the user may have left, switched to a
                    // similar request or typed a new query meanwhile.
                    if (isAdded() && !this.currentRequestIsSimilar && query.equals(this.query)) {
                        try {
                            retryCurrentRequest(query);
                        } catch (Exception e5) {
                            Diagnostics.w("RemoteList: silent retry failed " + e5.getClass().getSimpleName() + ": " + e5.getMessage());
                            CrashReporter.printStackTrace(e5);
                        }
                    }
                }, delayMs);
                return;
            }
        }
        // Reached only when no retry was scheduled.
        hideShimmer();
        if (isAdded() && getView() != null) {
            // An empty list gets the full error or no-results state. A failure while results are
            // shown, such as a failed next page, keeps them and only shows a snackbar, and only
            // when resumed with a VPN active.
            if (this.mAdapter != null && this.mAdapter.getItemCount() == 0) {
                if (networkError) {
                    showNetworkError(errorDetails, errorMessage);
                } else {
                    showNoResultsEmptyState();
                }
            } else if (isResumed() && MainActivity.isVpnActive(context())) {
                showSnackbar(StringResolver.get(context(), R.string.AsideWestawayYanFigureOctober));
            }
        }
        // Resetting loadingMore lets the scroll listener request the page again.
        this.loadingMore = false;
        ProgressBar progressBar = this.loadingMoreProgress;
        if (progressBar != null) {
            progressBar.setVisibility(8);
        }
    }

    @Override
    public void onSearchStarted() {
        this.terminalSearchError = false;
        hideErrorEmptyState();
        RemoteTracksAdapter adapter = this.mAdapter;
        // Shimmer only for an empty list; while paging, the bottom progress bar is used instead.
        if (adapter != null && adapter.getItemCount() == 0) {
            showShimmer();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        loadPendingQuality();
        this.list = (RecyclerView) view.findViewById(R.id.pustakaagamahomogeneouslate);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context());
        this.list.setLayoutManager(linearLayoutManager);
        this.list.setHasFixedSize(true);
        this.list.setItemAnimator((RecyclerView.ItemAnimator) null);
        this.errorEmptyState = view.findViewById(R.id.afterdownmappingfamiliesindonesia);
        this.errorIcon = (ImageView) view.findViewById(R.id.httpsenwikipediaorgwindexphptitlejavaoldidpoussinshownmorwood);
        this.errorTitle = (TextView) view.findViewById(R.id.agamakenmanimekhalai);
        this.errorMessage = (TextView) view.findViewById(R.id.forcesempiretowns);
        this.errorDetailToggle = (TextView) view.findViewById(R.id.treatycrucialbettisprovinsi);
        this.errorDetailText = (TextView) view.findViewById(R.id.padmotamilsauthoreastjoe);
        this.errorRetryBtn = (Button) view.findViewById(R.id.wurukregardedreleased);
        this.shimmerContainer = (LinearLayout) view.findViewById(R.id.severaleconomyatlassapudiurban);
        this.shimmerContainerClassic = (LinearLayout) view.findViewById(R.id.griffithspopulationzabagreligioneditrama);
        this.loadingMoreProgress = (ProgressBar) view.findViewById(R.id.sailendratiesrelativelymigrantscourt);
        try {
            // The tint is wrapped in try/catch so a theme failure cannot abort view setup.
            this.loadingMoreProgress.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.isReady() ? ThemeManager.get().getPalette().getColor(PaletteRole.PRIMARY) : ContextCompat.getColor(context(), R.color.blue_500)));
        } catch (Exception e) {
            CrashReporter.printStackTrace(e);
        }
        updateLocalPlaylistsFromService();
        this.list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                try {
                    int childCount = linearLayoutManager.getChildCount();
                    int itemCount = linearLayoutManager.getItemCount();
                    int findFirstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    // Load the next page once the user is within 5 items of the end
                    if (!RemoteTracksFragment.this.loadingMore && !RemoteTracksFragment.this.endOfPages && itemCount > 0 && findFirstVisibleItemPosition >= 0 && childCount + findFirstVisibleItemPosition >= itemCount - 5) {
                        RemoteTracksFragment.this.loadingMore = true;
                        if (RemoteTracksFragment.this.loadingMoreProgress != null) {
                            RemoteTracksFragment.this.loadingMoreProgress.setVisibility(0);
                        }
                        RemoteTracksFragment.this.loadNextPage();
                    }
                    try {
                        // Images load while idle (0) or dragging (1) and are paused while settling
                        // after a fling.
                        if (newState == 0 || newState == 1) {
                            Picasso.get().resumeTag(StringResolver.get(RemoteTracksFragment.this.context(), R.string.IndianizedMajorWritingAnthropologicalGrowthedit));
                        } else {
                            Picasso.get().pauseTag(StringResolver.get(RemoteTracksFragment.this.context(), R.string.IndianizedMajorWritingAnthropologicalGrowthedit));
                        }
                    } catch (Exception e) {
                    }
                    // Starting a drag collapses an expanded search view and hides the keyboard.
                    if (newState == 1) {
                        SearchView searchView = RemoteTracksFragment.this.getMainActivity().mSearchView;
                        if (searchView != null && !searchView.isIconified()) {
                            RemoteTracksFragment.this.closeKeyboard();
                            searchView.onActionViewCollapsed();
                        }
                    }
                } catch (Exception e2) {
                    CrashReporter.printStackTrace(e2);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // Keyed by isLimited so the limited and full lists keep separate state; activity scope
        // lets the state outlive this view.
        this.viewModel = (RemoteSearchViewModel) new ViewModelProvider(requireActivity()).get("remote-search:" + isLimited(), RemoteSearchViewModel.class);
        // mAdapter is kept across view recreation of the same fragment instance; only a new
        // adapter is repopulated from saved state.
        boolean freshAdapter = this.mAdapter == null;
        if (freshAdapter) {
            Context context = context();
            // classicMode is the inverse of the preference, so it is on when the preference is
            // unset.
            this.classicMode = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(StringResolver.get(context, R.string.LandDistantThemselvesJarrah), false);
            Diagnostics.d("RemoteTracks: classicMode=" + this.classicMode);
            this.mAdapter = new RemoteTracksAdapter(new ArrayList(), context(), this, isLimited(), this.classicMode);
        }
        applyAdapterToList();
        this.searchViewReady = true;
        // A pending search takes precedence; saved state is restored only when none was drained
        // and the adapter is new.
        if (!drainPendingSearchIfAny() && freshAdapter) {
            RemoteSearchViewModel model = this.viewModel;
            // Saved tracks are filtered again because visibility rules may have changed since they
            // were stored.
            if (model.tracks != null) {
                ArrayList visible = new ArrayList();
                Iterator<RemoteTrack> it = this.viewModel.tracks.iterator();
                while (it.hasNext()) {
                    RemoteTrack track = it.next();
                    if (TrackVisibility.shouldShow(context(), track)) {
                        visible.add(track);
                    }
                }
                this.mAdapter.addItems(visible);
                RemoteSearchViewModel restored = this.viewModel;
                this.endOfPages = restored.endOfPages;
                this.query = restored.query;
                this.similarRequestTrack = restored.similarTrack;
                // Similar mode is derived from whether a similar track was saved.
                this.currentRequestIsSimilar = this.similarRequestTrack != null;
                if (this.query != null && getMainActivity() != null) {
                    getMainActivity().setTitle(this.viewModel.query);
                }
                RemoteSearchViewModel state = this.viewModel;
                // Falls back to a token derived from the saved query when no token was saved.
                this.mSearchSessionToken = state.sessionToken != null ? state.sessionToken : tokenFor(state.query);
                if (visible.isEmpty()) {
                    showNoResultsEmptyState();
                }
                // Uses the same isLimited split as the view model key to pick the manager.
                if (isLimited()) {
                    LimitedSearchManager.getInstance(this).deliverPendingPage();
                } else {
                    NewpipeSearchManager.getInstance(this).deliverPendingPage();
                }
            } else {
                // No saved tracks: rerun the saved similar request first, then the saved query.
                RemoteTrack similarTrack = model.similarTrack;
                if (similarTrack != null) {
                    similarTracks(similarTrack);
                } else {
                    String savedQuery = model.query;
                    if (savedQuery != null) {
                        search(savedQuery);
                        if (getMainActivity() != null) {
                            getMainActivity().setTitle(savedQuery);
                        }
                    } else {
                        // A list built from the queue is complete, so paging is disabled.
                        boolean reachedEnd = true;
                        // Nothing saved: show the restored playback queue if it belongs to this list
                        if (PlaybackQueue.getInstance().getPlaylistId() == -2 && !PlaybackQueue.getInstance().getTracks().isEmpty()) {
                            try {
                                ArrayList<RemoteTrack> queued = new ArrayList<>();
                                Iterator<QueueTrack> queueIterator = PlaybackQueue.getInstance().getTracks().iterator();
                                while (queueIterator.hasNext()) {
                                    QueueTrack item = queueIterator.next();
                                    // Null entries, entries without a remote track and hidden
                                    // tracks are skipped.
                                    if (!(item == null || item.trackRemote == null || !TrackVisibility.shouldShow(context(), item.trackRemote))) {
                                        queued.add(item.trackRemote);
                                    }
                                }
                                if (!queued.isEmpty()) {
                                    this.mAdapter.addItems(queued);
                                    this.endOfPages = reachedEnd;
                                    // The same new token is set on both the list and the queue,
                                    // and saved in the view model for later restores.
                                    String token = "r:" + NEXT_FREE_SESSION.getAndIncrement();
                                    this.mSearchSessionToken = token;
                                    PlaybackQueue.getInstance().setSessionToken(token);
                                    this.viewModel.tracks = new ArrayList<>(queued);
                                    this.viewModel.query = null;
                                    this.viewModel.similarTrack = null;
                                    this.viewModel.endOfPages = reachedEnd;
                                    this.viewModel.sessionToken = this.mSearchSessionToken;
                                    updateLocalPlaylistsFromService();
                                    try {
                                        Diagnostics.i("RemoteTracks: populated from restored queue size=" + queued.size());
                                    } catch (Exception e2) {
                                    }
                                } else {
                                    // No usable queue entries: fall back to the latest query, as
                                    // when nothing was saved.
                                    if (!MainActivity.isOnline(context())) {
                                        showNoNetworkText(true);
                                    }
                                    postSearchLatestQuery(view);
                                }
                            } catch (Exception e3) {
                                try {
                                    Diagnostics.w("RemoteTracks: restored-queue populate failed: " + e3.getMessage());
                                } catch (Exception e4) {
                                    Diagnostics.w("RemoteTracks: restored-queue populate failed");
                                }
                                CrashReporter.printStackTrace(e3);
                                // Any failure while reading the queue falls back to the same path
                                // as an empty queue.
                                if (!MainActivity.isOnline(context())) {
                                    showNoNetworkText(true);
                                }
                                postSearchLatestQuery(view);
                            }
                        } else if (!MainActivity.isOnline(context())) {
                            showNoNetworkText(true);
                            postSearchLatestQuery(view);
                        } else {
                            postSearchLatestQuery(view);
                        }
                    }
                }
            }
        }
        try {
            // Re-applies in-progress downloads so rows show their progress after the view is
            // recreated.
            Map<?, DownloadTracker.DownloadProgressSnapshot> activeDownloads = DownloadTracker.getActiveDownloads();
            if (!(this.mAdapter == null || activeDownloads.isEmpty())) {
                for (DownloadTracker.DownloadProgressSnapshot snapshot : activeDownloads.values()) {
                    this.mAdapter.setDownloadStatus(snapshot.id, 4, snapshot.type);
                    this.mAdapter.setDownloadProgress(snapshot.id, snapshot.progress, snapshot.type);
                }
                try {
                    Diagnostics.d("RemoteList: restored " + activeDownloads.size() + " active download(s) on resume");
                } catch (Exception e5) {
                    Diagnostics.d("RemoteList: restored active downloads on resume");
                }
            }
        } catch (Exception e6) {
            CrashReporter.printStackTrace(e6);
        }
        // Called only after the list, adapter and saved state are set up.
        super.onViewCreated(view, bundle);
        if (bundle != null) {
            try {
                // Restores a pending remote delete from saved state; a missing type or retry flag
                // defaults to 0 or false.
                if (bundle.containsKey("remote_delete_vid")) {
                    this.pendingRemoteDeleteVid = bundle.getString("remote_delete_vid");
                    this.pendingRemoteDeleteType = bundle.getInt("remote_delete_type", 0);
                    this.pendingRemoteDeleteRetry = bundle.getBoolean("remote_delete_retry", false);
                    Diagnostics.d("RemoteList: restored pending delete id=" + this.pendingRemoteDeleteVid);
                }
            } catch (Exception e7) {
                CrashReporter.printStackTrace(e7);
            }
        }
    }
}
