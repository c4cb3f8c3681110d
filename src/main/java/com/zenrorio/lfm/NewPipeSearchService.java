/*
 * Runs online searches and similar-track lookups as background tasks and hands each result page to
 * the current results screen through a weakly held listener. search and similarTracks start fresh
 * requests and raise a generation counter, while nextPage continues the last search from the saved
 * page. Each task callback compares the generation it started with, so results of a superseded
 * request are dropped. A finished page is buffered in the pending fields and handed over only when
 * the listener exists and reports it can receive results; otherwise deliverPendingPage or nextPage
 * delivers it later. The inFlight flag stops duplicate page requests while a task runs.
 */
package com.zenrorio.lfm;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * The online search of the results screen: runs SearchLookupTask for a query and its following
 * pages, and SimilarItemsTask for the tracks related to one video. Like SearchPager (its limited
 * counterpart), one shared instance serves the most recent screen, and a page that arrives while
 * the screen cannot take it is kept until deliverPendingPage().
 */
public class NewPipeSearchService implements SearchLookupTask.SearchListener, SimilarItemsTask.SimilarListener {

    /**
     * Callbacks to the results screen; canReceiveSearchResults decides whether a finished page is
     * handed over now or kept pending.
     */
    public interface NewpipeSearchResultsListener {
        void onSearchStarted();
        void onSearchError(int provider, String query, boolean networkError, String errorDetails, String errorMessage);
        void onSearchCompleted(ArrayList<VideoTrack> results, boolean hasNextPage, boolean youtubeOk, String title);
        boolean canReceiveSearchResults();
    }

    private static final int SERVICE_YT = 0;
    private static final int SERVICE_SC = 1;
    private static NewPipeSearchService mInstance;
    /**
     * Static, so it keeps counting across searches; each SearchLookupTask gets the next value,
     * starting from 1.
     */
    private static int nextRequestId = 1;

    /**
     * Held weakly, so with no live screen every callback is skipped and a ready page stays
     * pending.
     */
    private WeakReference<NewpipeSearchResultsListener> fragmentListenerRef;
    private String query;
    private boolean similar;
    private ListExtractor.InfoItemsPage<InfoItem> page;
    /**
     * Raised by each fresh search or similar lookup; a task's results count only while its
     * captured value still matches.
     */
    private int requestGeneration;
    private boolean inFlight;
    private long inFlightStartedAt;
    private ArrayList<VideoTrack> pendingRows;
    private boolean pendingHasNext;
    private boolean pendingYoutube;
    private String pendingTitle;

    private NewPipeSearchService() {
        DataClient.ensureReady();
    }

    /**
     * A different listener replaces the old one, so only the latest screen receives results.
     */
    public static synchronized NewPipeSearchService getInstance(NewpipeSearchResultsListener fragmentListener) {
        if (mInstance == null) mInstance = new NewPipeSearchService();
        NewpipeSearchResultsListener current = mInstance.getFragmentListener();
        if (mInstance.fragmentListenerRef == null || fragmentListener != current) {
            mInstance.fragmentListenerRef = new WeakReference<>(fragmentListener);
        }
        return mInstance;
    }

    private NewpipeSearchResultsListener getFragmentListener() {
        return fragmentListenerRef != null ? fragmentListenerRef.get() : null;
    }

    /**
     * A flag older than 75 seconds counts as stale: a search started at 10,000 ms elapsed and
     * checked at 90,000 ms gives 80,000, so this returns false.
     */
    static boolean isSearchInFlight() {
        NewPipeSearchService search = mInstance;
        return search != null
                && search.inFlight
                && SystemClock.elapsedRealtime() - search.inFlightStartedAt < 75_000L;
    }

    /**
     * The soundcloud flag selects service id 1, otherwise id 0.
     */
    private StreamingService getStreamingService(boolean soundcloud) throws ExtractionException {
        return NewPipe.getService(soundcloud ? SERVICE_SC : SERVICE_YT);
    }

    private StreamingService getStreamingService() throws ExtractionException {
        // The same setting as NewpipeSearchManager picks the site for a typed query.
        return getStreamingService(RestArchaeologyCornelis.getBoolean(MainApplication.getContext(),
                ResourceStrings.getString(R.string.HomeSyntypeImposedFebruaryTranslation), false));
    }

    void search(String setSearch) {
        query = setSearch;
        similar = false;
        page = null;
        // A null page marks a fresh search in start().
        start(null);
    }

    void nextPage() {
        // A similar-tracks list has one page only; a running or buffered page is not asked twice.
        if (similar || inFlight) return;
        // A page already fetched but held back is delivered instead of fetching another.
        if (pendingRows != null) {
            deliverPendingPage();
            return;
        }
        if (page == null || !page.hasNextPage()) return;
        start(page);
    }

    void similarTracks(String videoUrl, boolean isSoundcloud) {
        query = videoUrl;
        similar = true;
        page = null;
        pendingRows = null;
        // Raising the generation before the task starts makes callbacks of any older search or
        // lookup be ignored.
        final int generation = ++requestGeneration;
        inFlight = true;
        inFlightStartedAt = SystemClock.elapsedRealtime();
        try {
            new SimilarItemsTask(videoUrl, new SimilarItemsTask.SimilarListener() {
                @Override
                public void onSimilarCompleted(ArrayList<VideoTrack> items) {
                    if (generation == requestGeneration) NewPipeSearchService.this.onSimilarCompleted(items);
                }

                @Override
                public void onSimilarError(boolean isNetworkError, String detail, String message) {
                    if (generation == requestGeneration) NewPipeSearchService.this.onSimilarError(isNetworkError, detail, message);
                }
            }, getStreamingService(isSoundcloud)).execute(MainApplication.getContext());
            NewpipeSearchResultsListener fragmentListener = getFragmentListener();
            if (fragmentListener != null) fragmentListener.onSearchStarted();
        } catch (Exception e) {
            inFlight = false;
            Logger.printStackTrace(e);
            NewpipeSearchResultsListener fragmentListener = getFragmentListener();
            if (fragmentListener != null) fragmentListener.onSearchError(-1, query, false, null, null);
        }
    }

    private void start(ListExtractor.InfoItemsPage<InfoItem> from) {
        // Following pages reuse the current generation, so they are discarded if a new search
        // starts before they return.
        final int generation = from == null ? ++requestGeneration : requestGeneration;
        // Only a fresh search drops a buffered page left from the previous query.
        if (from == null) pendingRows = null;
        inFlight = true;
        inFlightStartedAt = SystemClock.elapsedRealtime();
        try {
            // The third argument tells the task whether this is the first page.
            new SearchLookupTask(query, from, from == null, new SearchLookupTask.SearchListener() {
                @Override
                public void onSearchCompleted(ArrayList<VideoTrack> list, ListExtractor.InfoItemsPage<InfoItem> page, boolean isYoutube, String playlistName) {
                    if (generation == requestGeneration) NewPipeSearchService.this.onSearchCompleted(list, page, isYoutube, playlistName);
                }

                @Override
                public void onSearchError(boolean isNetworkError, String probeResult, String networkErrorMessage) {
                    if (generation == requestGeneration) NewPipeSearchService.this.onSearchError(isNetworkError, probeResult, networkErrorMessage);
                }
            }, getStreamingService(), nextRequestId++).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainApplication.getContext());
            NewpipeSearchResultsListener fragmentListener = getFragmentListener();
            // onSearchStarted is sent only for fresh searches, not for following pages.
            if (from == null && fragmentListener != null) fragmentListener.onSearchStarted();
        } catch (Exception e) {
            // Clearing the flag keeps nextPage from being blocked after a failed start; failures
            // to start report provider -1.
            inFlight = false;
            Logger.printStackTrace(e);
            NewpipeSearchResultsListener fragmentListener = getFragmentListener();
            if (fragmentListener != null) fragmentListener.onSearchError(-1, query, false, null, null);
        }
    }

    void deliverPendingPage() {
        if (pendingRows == null) return;
        NewpipeSearchResultsListener fragmentListener = getFragmentListener();
        // Without a ready listener the rows stay buffered for a later call.
        if (fragmentListener == null || !fragmentListener.canReceiveSearchResults()) return;
        ArrayList<VideoTrack> rows = pendingRows;
        // Cleared before the callback, so a call back into this method from the listener cannot
        // deliver the same rows twice.
        pendingRows = null;
        fragmentListener.onSearchCompleted(rows, pendingHasNext, pendingYoutube, pendingTitle);
    }

    @Override
    public void onSearchCompleted(ArrayList<VideoTrack> list, ListExtractor.InfoItemsPage<InfoItem> page, boolean isYoutube, String playlistName) {
        inFlight = false;
        // Saved for nextPage; a null page, as from a similar lookup, ends paging and makes hasNext
        // false.
        this.page = page;
        pendingRows = list;
        pendingHasNext = page != null && page.hasNextPage();
        pendingYoutube = isYoutube;
        pendingTitle = playlistName;
        deliverPendingPage();
    }

    @Override
    public void onSearchError(boolean isNetworkError, String probeResult, String networkErrorMessage) {
        inFlight = false;
        NewpipeSearchResultsListener fragmentListener = getFragmentListener();
        if (fragmentListener != null) {
            // Errors from a running task are reported with provider 0 and the stored query,
            // whichever service was used.
            fragmentListener.onSearchError(SERVICE_YT, query, isNetworkError, probeResult, networkErrorMessage);
        }
    }

    @Override
    public void onSimilarCompleted(ArrayList<VideoTrack> items) {
        // Similar results carry no page, so hasNext is false, the youtube flag true and the title
        // null.
        onSearchCompleted(items, null, true, null);
    }

    @Override
    public void onSimilarError(boolean isNetworkError, String detail, String message) {
        onSearchError(isNetworkError, detail, message);
    }
}
