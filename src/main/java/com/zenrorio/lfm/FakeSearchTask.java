/*
 * Runs a track search off the UI thread: builds a request URL from the query, page and device
 * locale, fetches a JSON array over HTTP and turns each entry into a VideoTrack. AsyncTask calls
 * doInBackground, which runs search, and then onPostExecute on the UI thread. A null return marks
 * failure, and the networkError flag set in the catch tells onPostExecute which error to report to
 * the listener.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FakeSearchTask extends AsyncTask<Object, Void, ArrayList<VideoTrack>> {

    Context context;
    SearchLookupTask.SearchListener listener;
    String query;
    private final boolean newSearch;
    private final int page;
    private final int code = 1;
    // Set in the background search, read in onPostExecute.
    private boolean networkError;

    FakeSearchTask(String q, boolean fresh, Context context, SearchLookupTask.SearchListener listener, int page) {
        this.query = q;
        this.context = context;
        this.listener = listener;
        this.newSearch = fresh;
        this.page = page;
    }

    private ArrayList<VideoTrack> search() {
        final ArrayList<VideoTrack> results = new ArrayList<>();
        try {
            // The locale is lowercased with Locale.ENGLISH so the result does not depend on the
            // device's own case rules; an en_US locale becomes "en_us".
            final Locale currentLocale = this.context.getResources().getConfiguration().locale;
            final String query = this.query;
            String url = String.format(
                    StringResolver.get(this.context, R.string.search_url_format),
                    Uri.encode(query), page,
                    currentLocale.toString().toLowerCase(Locale.ENGLISH));

            String json = HttpHelper.GetResponse(url);

            // The response must be a top-level JSON array; anything else throws and ends in the
            // catch below.
            final JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // getString throws on a missing key, so one bad entry fails the whole search
                // rather than being skipped.
                String link = obj.getString("link");
                String artist = obj.getString("artist");
                String name = obj.getString("track");
                boolean downloaded = MediaFileUtils.isDownloaded(this.context, artist, 0);

                VideoTrack track = new VideoTrack(
                        this.context, name, artist,
                        StringResolver.getEmpty(),
                        String.format(StringResolver.get(this.context,
                                R.string.link_url_format), link),
                        String.valueOf(link.hashCode()),
                        downloaded, false);
                track.resolvedDownloadLink = link;
                results.add(track);
            }
            return results;
        } catch (Exception e) {
            // Only exhausted HTTP retries count as a network error; parse failures leave the flag
            // false.
            networkError = e instanceof HttpHelper.MaxRetriesException;
            // A failure while building the log message is caught so it cannot escape the
            // background thread.
            try {
                Diagnostics.w("FakeSearch: failed " +
                        "q=" + this.query + " " +
                        "err=" + e.getClass().getSimpleName() + " " +
                        "msg=" + e.getMessage());
            } catch (Exception loggingException) {
                Diagnostics.w("FakeSearch: failed");
            }
            Logger.printStackTrace(e);
            return null;
        }
    }

    @Override
    protected ArrayList<VideoTrack> doInBackground(final Object... params) {
        return search();
    }

    @Override
    protected void onPostExecute(final ArrayList<VideoTrack> result) {
        if (result != null) {
            // An empty array still arrives here as a successful, empty result.
            listener.onSearchCompleted(result, null, true, null);
        } else {
            listener.onSearchError(
                    networkError,
                    networkError ? "connect" : null,
                    null);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
