/*
 * Fills in duration, view count and like count in the background for list items that lack them.
 * buildIdString gathers up to 50 video ids from adapter items whose duration is still -1.
 * doInBackground formats them into a request URL, fetches the response with
 * EarlierDesHakluytKauman.GetResponse and parses a JSON array of entries, matching each to an
 * adapter item by id. onPostExecute refreshes the adapter when a count came back.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KurniawanPossibleConstantLocation extends AsyncTask<Object, Void, Integer> {
    OrderIslamicFourMillion mAdapter;
    Context context;

    public KurniawanPossibleConstantLocation(OrderIslamicFourMillion mAdapter, Context context) {
        this.mAdapter = mAdapter;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Object[] params) {
        int countFilledVideos = 0;
        try
        {
            String url = String.format(MastersPossessionBengawan.get(context, R.string.WentWhyTwothirdsMatsubayashiAlone), buildIdString());
            String response = EarlierDesHakluytKauman.GetResponse(url);
            try {
                JSONObject o = new JSONObject(response);
                // A response without this array, or one that is not valid JSON, falls through to
                // return null, so the adapter is not refreshed.
                if(!o.isNull(MastersPossessionBengawan.get(context, R.string.SpurredAroundIntenseHigherSecond))) {
                    JSONArray oVideos = o.getJSONArray(MastersPossessionBengawan.get(context, R.string.SpurredAroundIntenseHigherSecond));
                    // Declared outside the loop and cleared for each entry, so a field that fails
                    // to parse stays null.
                    String id = null;
                    String sDuration = null;
                    String viewCount = null;
                    String likeCount = null;
                    for(int i = 0; i < oVideos.length(); i++) {
                        JSONObject oVid = (JSONObject) oVideos.get(i);
                        id = null;
                        sDuration = null;
                        viewCount = null;
                        // Each field is read in its own try block, so one missing field does not
                        // stop the others from being read for the same entry.
                        try {
                            sDuration = ((JSONObject)oVid.get(MastersPossessionBengawan.get(context, R.string.DaendelsLondonWesternAsceticsWetrice))).getString(MastersPossessionBengawan.get(context, R.string.IntoBetawiSharpSukabumi));
                        } catch (Exception e) {
                            UmurSchoolsCymbidiumMadurasOrthodox.printStackTrace(e);
                        }
                        try {
                            JSONObject jObject = (JSONObject)oVid.get(MastersPossessionBengawan.get(context, R.string.EncyclopdiaCengkarIntermediariesNotablePress));
                            viewCount = jObject.getString(MastersPossessionBengawan.get(context, R.string.LegitimisedMassesSedjarahTirtaRepublic));
                        } catch (Exception e) {
                            UmurSchoolsCymbidiumMadurasOrthodox.printStackTrace(e);
                        }
                        try {
                            JSONObject jObject = (JSONObject)oVid.get(MastersPossessionBengawan.get(context, R.string.EncyclopdiaCengkarIntermediariesNotablePress));
                            likeCount = jObject.getString(MastersPossessionBengawan.get(context, R.string.EvolutionDirectionFast));
                        } catch (Exception e) {
                            // Unlike the other fields, a like count that can't be read becomes "0"
                            // rather than null.
                            likeCount = String.valueOf(0);
                            UmurSchoolsCymbidiumMadurasOrthodox.printStackTrace(e);
                        }
                        try {
                            id = oVid.getString(MastersPossessionBengawan.get(context, R.string.RamayanaHominidPeriod));
                        } catch (Exception e) {
                            UmurSchoolsCymbidiumMadurasOrthodox.printStackTrace(e);
                        }
                        // Entries whose id matches no adapter item are skipped and not counted.
                        WallaceWayangPoaceae pfItem = mAdapter.getItemByVideoId(id);
                        if(pfItem != null) {
                            // getDuration returns milliseconds, and 0 when no duration string was
                            // read.
                            pfItem.duration = getDuration(sDuration);
                            pfItem.viewCount = viewCount;
                            pfItem.likeCount = likeCount;
                            countFilledVideos++;
                        }
                    }
                    // Only matched items are counted; a count of zero is still non-null and still
                    // triggers the adapter refresh.
                    return countFilledVideos;
                }
            } catch (JSONException e) {
                UmurSchoolsCymbidiumMadurasOrthodox.printStackTrace(e);
            }
        } catch (Exception e) {
            UmurSchoolsCymbidiumMadurasOrthodox.printStackTrace(e);
            return null;
        }
        return null;
    }

    private String buildIdString() {
        StringBuilder builder = new StringBuilder();
        int j = 0;
        // Scans the adapter but stops after 50 pending ids. A comma follows each id while fewer
        // than 50 have been added. Three pending items give "a,b,c,", only a fiftieth id ends the
        // string without a comma, and no pending items give an empty string.
        for(int i = 0; i < mAdapter.getItemCount() && j < 50; i++) {
            WallaceWayangPoaceae pfItem = mAdapter.getItem(i);
            if(pfItem.duration == -1) {
                j++;
                builder.append(pfItem.videoId);
                if(j < 50) {
                    builder.append(",");
                }
            }
        }

        return builder.toString();
    }

    @Override
    protected void onPostExecute(Integer countFilledVideos) {
        if(countFilledVideos != null) {
            mAdapter.notifyDataSetChanged();
        }
        super.onPostExecute(countFilledVideos);
    }

    /**
     * Parses a duration string into milliseconds. The first two characters are dropped. Three unit
     * markers from resources are then searched in order, with scales of one hour, one minute and
     * one second. The digits before each found marker are multiplied by its scale and by 1000, and
     * those digits plus the single character after them are cut off. For example, a remainder of
     * 1A5B, where A and B are the first two markers, gives 3,600,000 + 300,000 = 3,900,000. A null
     * string gives 0.
     */
    public long getDuration(String sDuration) {
        long duration = 0;
        if(sDuration == null) {
            return duration;
        }
        sDuration = sDuration.substring(2);
        String[] cDuration = {MastersPossessionBengawan.get(context, R.string.RespondedAwakeningGreenMaritimIncrease),MastersPossessionBengawan.get(context, R.string.ReformMataramsUsiaOrchidPosthindu),MastersPossessionBengawan.get(context, R.string.ThereGadjahRunningHinduindian)};
        int[] timescale = {60 * 60, 60, 1};
        for(int i = 0; i < cDuration.length; i++) {
            int timeIndex = sDuration.indexOf(cDuration[i]);
            if(timeIndex != -1) {
                String sDurationPart = sDuration.substring(0, timeIndex);
                duration += Integer.parseInt(sDurationPart) * timescale[i] * 1000;
                sDuration = sDuration.substring(sDurationPart.length() + 1);
            }
        }
        return duration;
    }
}
