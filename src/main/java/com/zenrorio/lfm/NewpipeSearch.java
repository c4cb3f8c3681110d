/*
 * Single shared entry point for NewPipe searches. getInstance creates one object on the first call
 * and keeps its context only through a weak reference. Later calls may swap in a different
 * fragment listener, but the first context stays. search starts a NewpipeSearchTask with this
 * object as its listener, and the task's callbacks are relayed to the current fragment listener.
 * Errors are reported with code 1 and the last query.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;

public class NewpipeSearch implements NewpipeSearchTask.SearchListener {

	private NewpipeSearchTask.SearchListener listener;
	private SearchResults.NewpipeSearchResultsListener fragmentListener;
	private static NewpipeSearch mInstance = null;
	private String query;
	private WeakReference<Context> contextRef;

	private NewpipeSearch() {

	}

	public static NewpipeSearch getInstance(SearchResults.NewpipeSearchResultsListener fragmentListener,
																  Context context) {
		if (mInstance == null) {
			mInstance = new NewpipeSearch();
			mInstance.init(fragmentListener, context);
		} else if (fragmentListener != mInstance.fragmentListener ) {
			mInstance.fragmentListener = fragmentListener;
		}
		return mInstance;
	}

	private void init(SearchResults.NewpipeSearchResultsListener fragmentListener, Context context) {
		mInstance.fragmentListener = fragmentListener;
		mInstance.contextRef = new WeakReference<>(context);
		// The instance listens to its own tasks so it can relay their callbacks.
		this.listener = this;
	}

	void search(String query) {
		try {
			this.query = query;
			// If the context has been collected, get() returns null, and null is passed to the
			// task as is.
			NewpipeSearchTask tSearch = new NewpipeSearchTask(query, listener, contextRef.get());
			tSearch.execute(contextRef.get());
			// onSearchStarted is called only after execute returns; if creating or starting the
			// task throws, the error callback runs instead.
			fragmentListener.onSearchStarted();
		} catch (Exception e) {
			Logger.printStackTrace(e);
			fragmentListener.onSearchError(1, query);
		}
	}

	@Override
	public void onSearchCompleted(ArrayList<VideoTrack> mResults, ListExtractor.InfoItemsPage<InfoItem> infoItemsPage, boolean isNewSearch) {
		// Results go out with false and true whatever isNewSearch was, and the page info is
		// dropped.
		fragmentListener.onSearchCompleted(mResults, false, true);
	}

	@Override
	public void onSearchError(boolean isNewSearch) {
		// query holds the latest search, so when searches overlap an error carries the newest
		// query.
		fragmentListener.onSearchError(1, query);
	}
}
