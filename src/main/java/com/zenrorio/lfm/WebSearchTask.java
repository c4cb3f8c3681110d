/*
 * Runs a web search off the main thread and turns a JSON array of results into VideoTrack objects.
 * doInBackground calls search, which builds a request from the encoded query, the page number and
 * the lowercased locale. It then reads link, artist and track from each entry. onPostExecute
 * passes the list to the listener, or reports an error when search returned null.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSearchTask extends AsyncTask<Object, Void, ArrayList<VideoTrack>> {

	String query;
    Context context;
	SearchTask.SearchListener listener;
	private int code = 1;
	private boolean newSearch;
	private int page;
	
	WebSearchTask(String query, boolean newSearch, Context context, SearchTask.SearchListener listener, int page){
		this.query = query;
		this.context = context;
		this.listener = listener;
		this.newSearch = newSearch;
		this.page = page;
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<VideoTrack> doInBackground(Object... objects) {
		return search();
    }

	@Override
    protected void onPostExecute(ArrayList<VideoTrack> result) {
		// search returns null when it fails, so a failed request is reported through
		// onSearchError.
		if( result != null ){
    			// The listener gets null page info and true no matter what newSearch holds.
    			listener.onSearchCompleted(result, null, true);
    	} else{
			listener.onSearchError(false);
		}
    }
	
	private ArrayList<VideoTrack> search(){
		String response, uri, artist, track;
		boolean isOffline;
		ArrayList<VideoTrack> results = new ArrayList<>();
		
		try
		{
			Locale current = context.getResources().getConfiguration().locale;
			// The locale string is lowercased with English rules, so en_US becomes en_us whatever
			// the device language.
			String enquiry = String.format(StringResolver.get(context,R.string.FarsakhVariousBukuEntirely), Uri.encode(query), String.valueOf(page), current.toString().toLowerCase(Locale.ENGLISH));
			response = HttpHelper.GetResponse(enquiry);
			
			JSONArray jsonResults = new JSONArray(response);
			VideoTrack aSong;
			
			// A missing field or non-object entry aborts the loop and fails the whole
			// search.
			for(int i=0; i<jsonResults.length(); i++)
			{
				JSONObject jsonResult = (JSONObject) jsonResults.get(i);
				
				uri = jsonResult.getString("link");
				artist = jsonResult.getString("artist");
				track = jsonResult.getString("track");
				isOffline = MediaFileUtils.isDownloaded(context, artist, 0);
				// The link is formatted into a resource string for the URL field. Its hashCode is
				// the id, so equal links get equal ids.
				aSong = new VideoTrack(context,artist,track,StringResolver.getEmpty(), String.format(StringResolver.get(context, R.string.ManagementMatsubayashiSiliwangiOrphan),uri)
						, String.valueOf(uri.hashCode()), isOffline,false);

				// The link from the response is kept unchanged as resolvedDownloadLink.
				aSong.resolvedDownloadLink = uri;
				results.add(aSong);
			}
		}
		
		catch (Exception e)
		{
			Logger.printStackTrace(e);
			// Returning null, rather than a partial list, makes onPostExecute report an error.
			return null;
		}		
		// An empty JSON array gives an empty list, which counts as a completed search, not an
		// error.
		return results;
	}
	
}
