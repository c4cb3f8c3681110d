/*
 * Runs one shared search session. search starts page 1 of a query on a NewpipeSearchTask, and
 * nextPage increments the page and fetches the same query. The tasks report back through this
 * object's SearchListener methods, which forward to the fragment listener. getInstance creates the
 * singleton on its first call and afterwards only swaps in the given fragment listener, so results
 * reach whichever fragment asked last.
 */
package com.zenrorio.lfm;

import java.util.ArrayList;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;

public class NewpipeSearchManager implements SearchProvider.SearchListener {
    private SearchProvider.SearchListener listener;
    private SearchFragment.NewpipeSearchResultsListener fragmentListener;

    private static NewpipeSearchManager mInstance;

    private String query;
    private int page;

    private NewpipeSearchManager() {}

    public static NewpipeSearchManager getInstance(SearchFragment.NewpipeSearchResultsListener fragmentListener){
        if (mInstance == null){
            mInstance = new NewpipeSearchManager();
            mInstance.init(fragmentListener);
        } else if (fragmentListener != mInstance.fragmentListener) {
            mInstance.fragmentListener = fragmentListener;
        }
        return mInstance;
    }

    private void init (SearchFragment.NewpipeSearchResultsListener fragmentListener){
        mInstance.fragmentListener = fragmentListener;
        listener = this;
    }

    void search (String query){
        try {
            this.query = query;
            this.page = 1;
            new NewpipeSearchTask(query, true, MainApplication.getContext(), listener, page).execute();
            // onSearchStarted is called only after the task has been started; if starting throws,
            // an error with code -1 is reported instead.
            this.fragmentListener.onSearchStarted();
        } catch (Exception ex){
            Logger.printStackTrace(ex);
            this.fragmentListener.onSearchError(-1, query);
        }
    }

    void nextPage(){
        try {
            // The page is incremented before the task starts and stays incremented if starting
            // fails.
            page++;
            new NewpipeSearchTask(query, false, MainApplication.getContext(), listener, page).execute();
        } catch (Exception ex){
            Logger.printStackTrace(ex);
            this.fragmentListener.onSearchError(-1, query);
        }
    }

    @Override
    public void onSearchCompleted(ArrayList<VideoTrack> result, ListExtractor.InfoItemsPage<InfoItem> nextPageUrl, boolean isFirstPage) {
        // A null next-page value is reported as more pages being available.
        this.fragmentListener.onSearchCompleted(result, nextPageUrl == null || nextPageUrl.hasNextPage(), isFirstPage);
    }

    @Override
    public void onSearchError(boolean isFirstPage) {
        this.fragmentListener.onSearchError(-1, this.query);
    }
}
