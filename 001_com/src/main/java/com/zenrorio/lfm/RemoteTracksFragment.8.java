package com.zenrorio.lfm;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import java.util.concurrent.atomic.AtomicLong;

public class RemoteTracksFragment extends BaseFragment implements NewPipeSearchService.NewpipeSearchResultsListener,
        TracksAdapter.AdapterListener {

    // Shared counter for the session tokens of "similar tracks" requests.
    private static final AtomicLong NEXT_FREE_SESSION = new AtomicLong(1L);

    private TracksAdapter mAdapter;
    private RemoteTracksViewModel viewModel;
    // Tags search results so that a stale response from a previous request is not merged
    // into the current results. Changes on every new search or similar-tracks request.
    private String mSearchSessionToken;
    private boolean searchStartedByThisInstance = false;
    private String query = "";

    private Video similarRequestTrack; // remember original selected item for background playing

    // True when the current request is a "similar tracks" request rather than a keyword query,
    // so a refresh replays the same request instead of re-running the keyword query.
    private boolean currentRequestIsSimilar;

    private int silentRetryCount = 0;
    private Handler silentRetryHandler;

    // Query held for a deferred re-search after a failed search.
    private String reconnectRetryPendingQuery;

    // Set once the current request has reached an error shown to the user;
    // cleared by a fresh search or similar-tracks request.
    private boolean terminalSearchError = false;

    private RecyclerView list;
    private boolean searchViewReady;

    private boolean loadingMore, endOfPages;

    private ProgressBar loadingMoreProgress;

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void openInYouTube(Video video) {
        try {
            // Nothing is opened when there is no context or no video.
            if (context() != null && video != null) {
                YouTubeOpener.open(context(), video.videoId, video.getYoutubeURL(context()));
                try {
                    Diagnostics.d("RemoteTracks: openInYouTube id=" + video.videoId);
                } catch (Exception e) {
                    Diagnostics.d("RemoteTracks: openInYouTube");
                }

            }
        } catch (Exception e) {
            Diagnostics.e(e);
            CrashReporter.printStackTrace(
                    e);
        }
    }

    @Override
    public void play(Video video) {
        Breadcrumbs.add("Fragment Remote Tracks", "Clicked play.");
        Diagnostics.d("RemoteList: play id=" + video.videoId + " state=" + video.streamStatus);
        try {
            // Status 2 is handled as playing and 4 as paused. Any other status, including the
            // waiting state 1 set below, is ignored, so repeated taps while waiting send no second
            // command.
            switch (video.streamStatus) {
                case 0:
                    // Optimistically show the waiting state immediately, then command the service.
                    if (mAdapter != null) {
                        mAdapter.setStreamStatus(video.id, 1);
                    }
                    // The service is addressed by videoId, while adapter rows are addressed by id.
                    sendPlayCommand(video.videoId);
                    break;
                case 2:
                    if (mAdapter != null) {
                        mAdapter.setPaused(video.id);
                    }
                    sendPauseCommand();
                    break;
                case 4:
                    if (mAdapter != null) {
                        mAdapter.setPlaying(video.id);
                    }
                    sendResumeCommand();
                    break;
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            CrashReporter.printStackTrace(e);
        }
    }

    @Override
    public void playNext(Video video) {

        buildTrackThenPost(video, true);
    }

    void refresh() {
        // Repeat exactly what was last requested in this fragment.
        if (currentRequestIsSimilar && similarRequestTrack != null) {
            similarTracks(similarRequestTrack);
            return;
        }

        if (query != null && !query.isEmpty()) {
            search(query);
            return;
        }

        if (isLimited())
            search(StringResolver.get(context(), R.string.default_query_limited));
        else

            // if we haven't searched for anything yet then search for this by default
            search(StringResolver.get(context(), R.string.default_query));
    }


    void scrollToPlaying() {
        try {
            if (mAdapter == null || list == null || getContext() == null) {
                return;
            }

            int targetPosition = -1;

            MainActivity mainActivity = getMainActivity();
            String currentMediaId = mainActivity != null ? mainActivity.getCurrentMediaId() : null;
            targetPosition = mAdapter.findPositionByMediaId(currentMediaId);

            if (targetPosition < 0) {
                // Fallback to find whatever is flagged as playing in the adapter list
                targetPosition = mAdapter.findPlayingAdapterPosition();
            }

            if (targetPosition < 0) {
                return; // Nothing is playing, nothing to scroll to
            }


            // Account for any banner rows placed ahead of the tracks.
            int bannerOffset = bannerOffset();
            int adapterPosition = targetPosition + bannerOffset;
            if (list.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
                int firstVisibleItem = lm.findFirstVisibleItemPosition();
                int lastVisibleItem = lm.findLastVisibleItemPosition();

                // If the row is already on screen, it is only flashed and the list does not move.
                if (firstVisibleItem != RecyclerView.NO_POSITION && adapterPosition >= firstVisibleItem && adapterPosition <= lastVisibleItem) {
                    flashPlayingRow();
                    return;
                }
            }

            int count = mAdapter.getItemCount() + bannerOffset;
            // Rows this close to the end can't be centred, so the list scrolls to its last row
            // instead. For example, with 20 rows and the target at 17, 20 − 17 = 3, so it scrolls
            // to position 19.
            if (count - adapterPosition <= 3) {
                list.smoothScrollToPosition(count - 1);
                // The flash is delayed 350 ms so it starts after the smooth scroll has begun
                // moving the row into view.
                list.postDelayed(this::flashPlayingRow, 350);
                return;
            }

            RecyclerView.LayoutManager lm = (LinearLayoutManager) list.getLayoutManager();

            if (lm != null) {
                // Scrolls so that the target row ends up centred in the list.
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        // Returns the distance that puts the row's centre on the list's centre,
                        // whatever snapPreference is. For example, a list spanning 0–1000 and a
                        // row at 1200–1400 give 500 − 1300 = −800, moving the row up 800 px.
                        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
                    }
                };
                smoothScroller.setTargetPosition(adapterPosition);
                lm.startSmoothScroll(smoothScroller);
                list.postDelayed(this::flashPlayingRow, 350);
            }
        } catch (Exception e) {
            CrashReporter.printStackTrace(e);
        }
    }


    void search(String query) {
        // This is set even when the search is only deferred below.
        searchStartedByThisInstance = true;
        try {
            MainActivity a = getMainActivity();

            // Until the view is ready, the query is handed to MainActivity.pendingSearch. The
            // session token, retry state and results are left untouched.
            if (!searchViewReady || viewModel == null || mAdapter == null) {
                if (a != null)
                    a.pendingSearch = query;
                return;
            }

            // The search runs now, so any deferred query is dropped so it will not run a second
            // time.
            if (a != null)
                a.pendingSearch = null;

            this.query = query;
            // Invalidate any response to a previous query.
            mSearchSessionToken = tokenFor(query);
            // A new search resets the retry and terminal-error state.
            silentRetryCount = 0;
            reconnectRetryPendingQuery = null;
            terminalSearchError = false;
            // Dropping every queued callback stops a retry for the previous request from firing
            // against this one.
            if (silentRetryHandler != null) silentRetryHandler.removeCallbacksAndMessages(null);

            // A keyword search ends any similar-tracks mode, so refresh() re-runs this query.
            currentRequestIsSimilar = false;
            similarRequestTrack = null;
            Diagnostics.d("RemoteList: query performed q=" + query);
            try {
                Breadcrumbs.add("FragmentRemote", "Query performed");
            } catch (Exception e) {
                CrashReporter.printStackTrace(e);
            }
            if (context() != null) {
                MainActivity.latestQuery = query;

                if (viewModel != null) {
                    viewModel.tracks = null; // to prevent restoring past tracks
                    viewModel.query = query;
                    viewModel.similarTrack = null;
                    viewModel.endOfPages = false;
                    viewModel.sessionToken = mSearchSessionToken;
                }

                // Paging restarts from the first page of the new results.
                loadingMore = false;
                endOfPages = false;
                if (loadingMoreProgress != null)
                    loadingMoreProgress.setVisibility(View.GONE);

                if (mAdapter != null) mAdapter.clear();

                // Clear old rows and any prior error state, then show the loading skeleton.
                hideErrorEmptyState();
                showShimmer();

                // Limited mode routes the query through LimitedSearchService instead of
                // NewPipeSearchService.
                if (isLimited()) {
                    LimitedSearchService.getInstance(this).search(query);
                } else {
                    try {
                        NewPipeSearchService.getInstance(this).search(query);
                    } catch (Exception e) {
                        Diagnostics.w(e);
                        CrashReporter.printStackTrace(e);
                    }
                }
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            CrashReporter.printStackTrace(e);
        }
    }

    void searchLatestQuery() {
        // The setting defaults to true when it has never been stored.
        if (prefs.getBoolean(StringResolver.get(context(), R.string.pref_key_search_latest), true)) {
            String latest = prefs.getString(StringResolver.get(context(), R.string.pref_key_latest_query), null);

            // With no stored query, the default is searched and the title is left as it is.
            if (latest == null) {
                if (isLimited())
                    search(StringResolver.get(context(), R.string.default_query_limited));
                else
                    search(StringResolver.get(context(), R.string.default_query));
            } else {
                search(latest);
                if (getMainActivity() != null) getMainActivity().setTitle(latest);
            }
        } else {
            // In limited mode the title is not changed.
            if (isLimited()) {
                search(StringResolver.get(context(), R.string.default_query_limited));
                return;
            }
            search(StringResolver.get(context(), R.string.default_query));
            if (getMainActivity() != null)
                getMainActivity().setTitle(StringResolver.get(context(), R.string.default_query));
        }
    }


    @Override
    public void share(Video video) {
        // Sharing is unavailable in limited mode
        if (isLimited() || LimitedModeGate.isLimited()) return;
        try {
            if (context() != null && video != null) {
                String url = video.getYoutubeURL(context());

                // Fire intent for sharing
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                // The track title is placed into the localized subject format.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(StringResolver.get(context(), R.string.share_subject_format), video.title));
                context().startActivity(Intent.createChooser(sendIntent, null));

                try {
                    Diagnostics.d("RemoteTracks: share id=" + video.videoId);
                } catch (Exception e) {
                    Diagnostics.d("RemoteTracks: share");
                }
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            CrashReporter.printStackTrace(e);
        }
    }

    @Override
    public void similarTracks(Video video) {

        // Similar tracks are unavailable in limited mode
        if (isLimited() || LimitedModeGate.isLimited()) return;
        try {
            // Without a non-empty youtubeURL the request is ignored and the current results and
            // state stay as they are.
            if (context() != null && video != null && video.youtubeURL != null && !video.youtubeURL.isEmpty()) {
                // This is kept so refresh() can replay the same similar-tracks request.
                similarRequestTrack = video;

                // A "similar" request is a non-keyword search; give it its own session token.
                mSearchSessionToken = "s:" + NEXT_FREE_SESSION.getAndIncrement();

                if (viewModel != null) {
                    viewModel.tracks = null; // to prevent restoring past tracks
                    viewModel.query = null;
                    viewModel.similarTrack = video;
                    viewModel.endOfPages = false;
                    viewModel.sessionToken = mSearchSessionToken;
                }

                // As with a new search, pending retries and any terminal error from the previous
                // request are cleared.
                silentRetryCount = 0;
                reconnectRetryPendingQuery = null;
                terminalSearchError = false;
                if (silentRetryHandler != null) silentRetryHandler.removeCallbacksAndMessages(null);

                if (mAdapter != null) mAdapter.clear();

                // Clear prior rows and error state, then show the loading skeleton.
                hideErrorEmptyState();
                showShimmer();

                if (isLimited()) {
                    search(video.channelTitle != null && !video.channelTitle.isEmpty() ?
                            video.channelTitle : "music");

                    try {
                        Diagnostics.d("RemoteTracks: similarTracks limited channel=" + video.channelTitle);
                    } catch (Exception e) {
                        Diagnostics.d("RemoteTracks: similarTracks limited");
                    }
                } else {
                    // Only this path marks the request as similar, so refresh() calls
                    // similarTracks() again with the same track.
                    currentRequestIsSimilar = true;
                    try {
                        NewPipeSearchService.getInstance(this).similarTracks(video.youtubeURL, video.isSoundcloud);
                    } catch (Exception e) {
                        Diagnostics.w(e);
                        CrashReporter.printStackTrace(e);
                    }

                    try {
                        Diagnostics.d("RemoteTracks: similarTracks url=" + video.youtubeURL);
                    } catch (Exception e) {
                        Diagnostics.d("RemoteTracks: similarTracks");
                    }
                }
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            CrashReporter.printStackTrace(e);
        }
    }
}
