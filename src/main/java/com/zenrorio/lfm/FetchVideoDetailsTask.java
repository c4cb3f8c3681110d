/*
 * Fills in duration, view count and like count for adapter items whose duration is still -1. On a
 * background thread it builds an id list from the adapter, formats it into a request URL from a
 * string resource, fetches the response and parses its JSON array, writing each entry's values
 * onto the track found by its id. It returns the number of tracks updated, or null on any fetch or
 * parse failure, and on the main thread refreshes the adapter only when that result is non-null.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchVideoDetailsTask extends AsyncTask<Object, Void, Integer> {

    RemoteAdapter mAdapter;
    Context context;

    public FetchVideoDetailsTask(RemoteAdapter adapter, Context context) {
        this.mAdapter = adapter;
        this.context = context;
    }

    /** Comma-separated ids (at most 50) of items whose duration is still unknown. */
    private String buildIdString() {
        // idx walks every adapter position, while counter counts the ids appended and caps the
        // list at 50. A comma follows each id before the 50th, so a list that stops short of 50
        // ends with a comma.
        StringBuilder sb = new StringBuilder();
        int idx = 0, counter = 0;
        while (idx < mAdapter.getItemCount()) {
            if (counter >= 50) break;

            VideoTrack i = mAdapter.getItem(idx);
            idx += 1;
            if (i == null) {
                continue;
            }
            // -1 marks a track whose details have not been fetched; any other value is skipped.
            if (i.duration == -1) {
                counter++;
                sb.append(i.videoId);
                if (counter < 50) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    @Override
    protected Integer doInBackground(Object... objects) {
        int done = 0;
        try {
            String url = String.format(StringResolver.get(context, R.string.CourtBackLedRomanNorth), buildIdString());
            String htmlResp = HttpHelper.GetResponse(url);

            try {
                JSONObject reader = new JSONObject(htmlResp);
                String _videoId = null, _duration = null, _viewCount = null, _likeCount = null;
                // A null or absent array returns null, so onPostExecute does not refresh the
                // adapter.
                if (reader.isNull(StringResolver.get(context, R.string.FormFishDemographicseditBantenGlobale))) {
                    return null;
                }
                JSONArray jArray = reader.getJSONArray(StringResolver.get(context, R.string.FormFishDemographicseditBantenGlobale));
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject item = jArray.getJSONObject(i);
                    // Reset for each item so that a field missing here does not carry over the
                    // previous item's value.
                    _videoId = null; _duration = null; _viewCount = null; _likeCount = null;
                    try {
                        _duration = ((JSONObject) item.get(StringResolver.get(context, R.string.OxfordLandmassMillion))).getString(StringResolver.get(context, R.string.RecognizedYavadvipaUsia));
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    try {
                        _viewCount = ((JSONObject) item.get(StringResolver.get(context, R.string.JavasDatingBirdMorwood))).getString(StringResolver.get(context, R.string.IkukoFlowThoseContemporary));
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    try {
                        _likeCount = ((JSONObject) item.get(StringResolver.get(context, R.string.JavasDatingBirdMorwood))).getString(StringResolver.get(context, R.string.PerpetuatedSuggestedDel));
                    } catch (Exception e) {
                        // A missing like count falls back to "0", whereas a missing duration or
                        // view count stays null.
                        _likeCount = String.valueOf(0);
                        Logger.printStackTrace(e);
                    }
                    try {
                        _videoId = item.getString(StringResolver.get(context, R.string.SabadibaiSpurredTheseFormalIncrease));
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    // Entries whose id is not in the adapter are skipped and not counted.
                    VideoTrack track = mAdapter.getItemByVideoId(_videoId);
                    if (track != null) {
                        track.duration = getDuration(_duration);
                        track.viewCount = _viewCount;
                        track.likeCount = _likeCount;
                        done += 1;
                    }
                }
            } catch (JSONException e) {
                Logger.printStackTrace(e);
                try { Diagnostics.w("GetDetails: JSON parse failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("GetDetails: JSON parse failed"); }
                return null;
            }
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
            try { Diagnostics.w("GetDetails: fetch failed: " + ex.getMessage()); } catch (Exception ignored) { Diagnostics.w("GetDetails: fetch failed"); }
            return null;
        }
        return done;
    }

    /**
     * Converts a duration string to milliseconds. It drops the first two characters, then for each
     * of three resource markers in order, weighted 3600, 60 and 1 seconds, takes the number before
     * that marker and cuts it plus one marker character off. For example, 3 before the minute
     * marker and 20 before the second marker give 3*60*1000 + 20*1000 = 200000 ms. Null or strings
     * under three characters return 0, and a non-numeric part throws NumberFormatException.
     */
    public long getDuration(String s) {
        if ((s == null) || (s.length() < 3)) return 0;
        s = s.substring(2);
        long duration = 0;
        Object[][] indexs = {
                {StringResolver.get(context, R.string.PressureSyncreticEstablishingEstimate), 60 * 60},
                {StringResolver.get(context, R.string.BahasaConstantAway), 60},
                {StringResolver.get(context, R.string.SecureYoshihiroShortlived), 1},
        };

        for (int i = 0; i < indexs.length; i++) {
            Object[] ii = indexs[i];
            int index = s.indexOf((String) ii[0]);
            if (index != -1) {
                String value = s.substring(0, index);
                // Casting to long first keeps large hour values from overflowing int.
                duration += (long) Integer.parseInt(value) * (int) ii[1] * 1000L; // value in millis
                s = s.substring(value.length() + 1);
            }
        }
        return duration;
    }

    @Override()
    protected void onPostExecute(Integer done) {
        // A result of 0 still refreshes; only the null from a failure skips it.
        if (done != null) {
            this.mAdapter.safeNotifyDataSetChanged();
        }
        super.onPostExecute(done);
    }
}
