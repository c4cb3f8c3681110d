/*
 * Runs searches through the NewPipe extractor as a shared singleton and forwards their results to
 * whichever NewpipeSearchResultsListener registered last. The first getInstance call sets up the
 * HTTP client and NewPipe with the device locale. After that, search starts a SearchTask on a
 * service chosen from a preference. Each completed result stores the returned page so nextPage can
 * continue from it with the same query. Errors from either path reach the fragment with code 0 and
 * the current query.
 */
package com.zenrorio.lfm;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.Localization;

public class NewpipeSearchManager implements SearchTask.SearchListener {
    private static NewpipeSearchManager mInstance;
    private static final int SERVICE_YT = 0;
    private static final int SERVICE_SC = 1;
    private final Localization localization = Localization.fromLocale(Locale.getDefault());
    private StreamingService youtube;
    private StreamingService soundcloud;
    private NewpipeSearchResultsListener fragmentListener;
    private SearchTask.SearchListener listener;
    private ListExtractor.InfoItemsPage<InfoItem> page;
    private String query;

    /**
     * Setup runs only on the first call; later calls just replace the listener, so results go to
     * the most recent caller.
     */
    public static NewpipeSearchManager getInstance(NewpipeSearchResultsListener fragmentListener) {
        if (mInstance == null) {
            mInstance = new NewpipeSearchManager();
            mInstance.init(fragmentListener);
        }else if (fragmentListener != mInstance.fragmentListener)
            mInstance.fragmentListener = fragmentListener;
        return mInstance;
    }

    private NewpipeSearchManager(){

    }

    private void init(NewpipeSearchResultsListener fragmentListener){
        mInstance.fragmentListener = fragmentListener;
        // SearchTask callbacks come back to this object, which stores the page before forwarding
        // to the fragment.
        listener = this;
        DataClient.init(new OkHttpClient.Builder());
        NewPipe.init(DataClient.getInstance(), mInstance.localization);
    }

    /**
     * Each service object is fetched once and cached; the ids come from the constants above.
     */
    private StreamingService getYoutubeService() throws ExtractionException {
        if (youtube == null)
            youtube = NewPipe.getService(SERVICE_YT);
        return youtube;
    }

    private StreamingService getSoundcloudService() throws ExtractionException {
        if (soundcloud == null)
            soundcloud = NewPipe.getService(SERVICE_SC);
        return soundcloud;
    }

    /**
     * The preference is read on every call, with false as the default, choosing the SERVICE_YT
     * service and true choosing SERVICE_SC. A change takes effect on the next search or page.
     */
    private StreamingService getStreamingService() throws ExtractionException {
        return !RestArchaeologyCornelis.getBoolean(MainApplication.getContext(), ResourceStrings.getString(R.string.HomeSyntypeImposedFebruaryTranslation), false) ?
                getYoutubeService() : getSoundcloudService();
    }

    /**
     * Stores the query for nextPage and error reports, and starts a new search with no page.
     * onSearchStarted fires only after the task was queued; any exception is reported as code 0.
     */
    void search(String query){
        try {
            this.query = query;
            new SearchTask(query, null, true, listener, getStreamingService())
                    .execute(MainApplication.getContext());
            fragmentListener.onSearchStarted();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            fragmentListener.onSearchError(0, query);
        }
    }

    /**
     * Continues from the page stored by the last completed search, so it needs a prior search.
     * Unlike search, it does not call onSearchStarted and handles only ExtractionException.
     */
    void nextPage(){
        try {
            new SearchTask(query, page, false, listener, getStreamingService())
                    .execute(MainApplication.getContext());
        } catch (ExtractionException e) {
            Logger.printStackTrace(e);
            fragmentListener.onSearchError(0, query);
        }
    }

    @Override
    public void onSearchCompleted(ArrayList<VideoTrack> result, ListExtractor.InfoItemsPage<InfoItem> page, boolean newSearch) {
        this.page = page;
        // More pages are reported only when a next page exists.
        fragmentListener.onSearchCompleted(result, page != null && page.hasNextPage(), newSearch);
    }

    @Override
    public void onSearchError(boolean empty) {
        fragmentListener.onSearchError(0, query);
    }

    public interface NewpipeSearchResultsListener {
        void onSearchStarted();
        void onSearchError(int code, String query);
        void onSearchCompleted(ArrayList<VideoTrack> result, boolean hasNextPage, boolean newSearch);
    }
}
