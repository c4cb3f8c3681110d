/*
 * Runs paged searches for one query at a time through a single shared instance and passes results
 * to a listener held by weak reference. search starts page 1 and bumps a generation counter, while
 * nextPage asks for the page after the last delivered one. Each request gets a callback wrapper
 * that drops answers from older generations, clears the in-flight flag and forwards to this
 * object's own listener methods. Those methods buffer the rows as a pending page, which
 * deliverPendingPage hands over only when the listener exists and accepts results.
 */
package com.zenrorio.lfm;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;

public class SearchPager implements SearchLookupTask.SearchListener {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static SearchPager mInstance;
    // So the fragment/activity we're giving the result to can be garbage collected.
    private WeakReference<NewPipeSearchService.NewpipeSearchResultsListener> fragmentListenerRef;
    private String query;
    private int page;
    /**
     * Page number of the request in progress or just answered; set back to page when a request
     * fails.
     */
    private int pendingPage;
    /**
     * At most one buffered page, kept until a listener able to take it is available.
     */
    private PendingPageResult pendingPageResult;
    /**
     * Incremented by each search so that callbacks and buffered pages from an earlier query can be
     * recognised and dropped.
     */
    private int requestGeneration;
    private boolean inFlight;
    private long inFlightStartedAt;
    /**
     * Set to this by init, so the wrapped request callbacks end up in this class's
     * onSearchCompleted and onSearchError.
     */
    private SearchLookupTask.SearchListener listener;

    /**
     * Rows tagged with their generation and page number, so staleness can still be checked when
     * delivery happens later.
     */
    private static final class PendingPageResult {
        final int generation;
        final int page;
        final ArrayList<VideoTrack> rows;
        final boolean hasNextPage;
        final boolean isYoutube;

        PendingPageResult(int generation, int page, ArrayList<VideoTrack> rows, boolean hasNextPage, boolean youtube) {
            this.generation = generation;
            this.page = page;
            this.rows = rows;
            this.hasNextPage = hasNextPage;
            this.isYoutube = youtube;
        }
    }

    private SearchPager() {
        // NO-OP
    }

    private NewPipeSearchService.NewpipeSearchResultsListener getFragmentListener() {
        return fragmentListenerRef != null ? fragmentListenerRef.get() : null;
    }

    public static synchronized SearchPager getInstance(NewPipeSearchService.NewpipeSearchResultsListener fragmentListener) {
        if (mInstance == null) {
            mInstance = new SearchPager();
            mInstance.init(fragmentListener);
        } else {
            var weakRef = mInstance.fragmentListenerRef;
            if (fragmentListener != (weakRef != null ? weakRef.get() : null)) {
                mInstance.fragmentListenerRef = new WeakReference<>(fragmentListener);
            }
        }
        return mInstance;
    }

    private void init(NewPipeSearchService.NewpipeSearchResultsListener fragmentListener) {
        mInstance.fragmentListenerRef = new WeakReference<>(fragmentListener);
        this.listener = this;
    }

    /**
     * A request counts as running only for 75 seconds after it starts. One started 80 seconds ago
     * with no callback reports false here, though inFlight stays true and still blocks nextPage.
     */
    static boolean isSearchInFlight() {
        var search = mInstance;
        return search != null
                && search.inFlight
                && SystemClock.elapsedRealtime() - search.inFlightStartedAt < 75_000L;
    }

    /**
     * The generation is captured when the request starts and compared at callback time. An answer
     * for generation 3 arriving after a search moved it to 4 is ignored without touching inFlight.
     */
    private SearchLookupTask.SearchListener requestListener(final int generation, final int requestedPage) {
        return new SearchLookupTask.SearchListener() {
            @Override
            public void onSearchCompleted(ArrayList<VideoTrack> data, ListExtractor.InfoItemsPage<InfoItem> page, boolean isYoutube, String errorMessage) {
                if (generation != requestGeneration) return;
                inFlight = false;
                // Records which page this answer belongs to before onSearchCompleted packs it into
                // the pending result.
                pendingPage = requestedPage;
                listener.onSearchCompleted(data, page, isYoutube, errorMessage);
            }

            @Override
            public void onSearchError(boolean isYoutube, String errorConstant, String errorMessage) {
                if (generation != requestGeneration) return;
                inFlight = false;
                listener.onSearchError(isYoutube, errorConstant, errorMessage);
            }
        };
    }

    /**
     * A stale buffered page is discarded, but one waiting for an absent or unready listener stays
     * buffered. page advances only here, on actual delivery, so nextPage's page + 1 counts
     * delivered pages.
     */
    void deliverPendingPage() {
        if (pendingPageResult == null) return;
        if (pendingPageResult.generation != requestGeneration) {
            pendingPageResult = null;
            return;
        }
        var fragmentListener = getFragmentListener();
        if (fragmentListener == null || !fragmentListener.canReceiveSearchResults()) return;

        var pending = pendingPageResult;
        pendingPageResult = null;
        page = pending.page;
        fragmentListener.onSearchCompleted(pending.rows, pending.hasNextPage, pending.isYoutube, null);
    }

    // To get the next paginated page
    void nextPage() {
        // Only one request at a time; a buffered page is delivered instead of fetching another, so
        // no page is skipped.
        if (inFlight) return;
        if (pendingPageResult != null) {
            deliverPendingPage();
            return;
        }
        try {
            // After page 2 has been delivered this requests page 3.
            pendingPage = page + 1;
            var generation = requestGeneration;
            inFlight = true;
            inFlightStartedAt = SystemClock.elapsedRealtime();
            new FakeSearchTask(query, false, MainApplication.getContext(), requestListener(generation, pendingPage), pendingPage)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            inFlight = false;
            Diagnostics.w("SearchFake: next page failed " + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            // Restores pendingPage so the same page is requested again on the next call.
            pendingPage = page;
            var fragmentListener = getFragmentListener();
            if (fragmentListener != null) {
                fragmentListener.onSearchError(-1, query, false, null, null);
            }
        }
    }

    // SearchListener implementation
    @Override
    public void onSearchCompleted(ArrayList<VideoTrack> data, ListExtractor.InfoItemsPage<InfoItem> page, boolean isYoutube, String errorMessage) {
        // A null page object is treated as having further pages.
        var nextPageResult = page == null || page.hasNextPage();
        pendingPageResult = new PendingPageResult(requestGeneration, pendingPage, data, nextPageResult, isYoutube);
        deliverPendingPage();
    }

    @Override
    public void onSearchError(boolean isYoutube, String errorConstant, String errorMessage) {
        // page stays unchanged, so the next nextPage retries the page that failed.
        pendingPage = page;
        var fragmentListener = getFragmentListener();
        if (fragmentListener != null) {
            fragmentListener.onSearchError(-1, query, isYoutube, errorConstant, errorMessage);
        }
    }

    /**
     * Resets to page 1 and drops any buffered page; the generation bump makes every older callback
     * and pending result obsolete.
     */
    void search(String setSearch) {
        try {
            query = setSearch;
            page = 1;
            pendingPage = page;
            pendingPageResult = null;
            requestGeneration++;
            inFlight = true;
            inFlightStartedAt = SystemClock.elapsedRealtime();
            new FakeSearchTask(setSearch, true, MainApplication.getContext(), requestListener(requestGeneration, page), page)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            var fragmentListener = getFragmentListener();
            // Called only after the task has been launched; a launch failure goes to the catch
            // block instead.
            if (fragmentListener != null) fragmentListener.onSearchStarted();
        } catch (Exception e) {
            // The listener gets an error with no error constant or message, since no request ran.
            inFlight = false;
            Diagnostics.w("SearchFake: start failed " + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            var fragmentListener = getFragmentListener();
            if (fragmentListener != null) {
                fragmentListener.onSearchError(-1, query, false, null, null);
            }
        }
    }
}
