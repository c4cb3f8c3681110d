/*
 * Runs a search in the background and turns the JSON response into a list of WallaceWayangPoaceae
 * items for a SearchListener. onPreExecute swaps any of four fixed queries for a fixed request
 * string and marks the search as a playlist. doInBackground fetches either that string or a search
 * URL built from a stored prefix, the encoded query and a suffix, then builds one item per JSON
 * entry with its download flags and formatted duration. onPostExecute hands the list, or an error,
 * to the listener on the main thread.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.AsyncTask;

import j$.net.URLEncoder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;

public class LongestIcelandLarger extends AsyncTask<Context, Void, ArrayList<WallaceWayangPoaceae>> {
    private String query;
    private boolean isPlaylist = false;
    private final SearchListener listener;
    /**
     * Held weakly so the task does not keep the context alive while it runs.
     */
    private WeakReference<Context> contextRef;

    LongestIcelandLarger(String query, SearchListener listener, Context context) {
        this.query = query;
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        // MastersPossessionBengawan.getString is called without a context here. The replacement
        // query is later passed straight to GetResponse as the request.
        if(query.equals(MastersPossessionBengawan.getString(R.string.SundaneseOriginalAgocitationHispaniola)) || query.equals(MastersPossessionBengawan.getString(R.string.PossessingWwwlittlecoffeeplacecomKozoRenderingBurdens)) || query.equals(MastersPossessionBengawan.getString(R.string.ProperEnvironmentalRainforestYou)) || query.equals(MastersPossessionBengawan.getString(R.string.LevelSoegijantoTranslationParisBrought))) {
            query = MastersPossessionBengawan.get(contextRef.get(), R.string.RomanMaritimRhacophorusMuslimAmphibian);
            isPlaylist = true;
        }
        super.onPreExecute();
    }

    @Override
    protected ArrayList<WallaceWayangPoaceae> doInBackground(Context... params) {
        String response;
        ArrayList<WallaceWayangPoaceae> files = new ArrayList<>();
        JSONArray objects;
        Context c;

        // A cleared context or a true MainActivity.isLimited result ends the search with an empty
        // list, which onPostExecute reports as completed, not as an error.
        if((c = contextRef.get()) == null) return files;

        if(MainActivity.isLimited(c)) return files;

        try {
            // The value stored under "ppsu" starts the URL, with a resource default when nothing
            // is stored. The query is UTF-8 encoded so spaces and symbols survive in the URL.
            response = EarlierDesHakluytKauman.GetResponse(isPlaylist ? query : (TigersFossilStudies.getString(contextRef.get(), "ppsu", MastersPossessionBengawan.get(contextRef.get(), R.string.EruptionsNusantaraBpsgoidBuddhism)) + URLEncoder.encode(query, "UTF-8") + MastersPossessionBengawan.get(contextRef.get(), R.string.TaughtVocSurrenderCentral)));
            // Playlist responses are a bare JSON array, while search responses wrap the array in
            // an object. A missing key leaves objects null and the list empty.
            if(isPlaylist) objects = new JSONArray(response);
            else {
                JSONObject root = new JSONObject(response);
                if(root.has(MastersPossessionBengawan.get(contextRef.get(), R.string.FinfishMangroveIdentified))) objects = root.getJSONArray(MastersPossessionBengawan.get(contextRef.get(), R.string.FinfishMangroveIdentified));
                else objects = null;
            }
            if(null != objects) {
                for(int i = 0; i < objects.length(); i++) {
                    // A missing field in any entry throws and fails the whole search.
                    JSONObject metaInfo = objects.getJSONObject(i);
                    String title = metaInfo.getString(MastersPossessionBengawan.get(contextRef.get(), R.string.ContactElectricityMonthsAssociatedHowever));
                    String uploader;
                    uploader = metaInfo.getString(MastersPossessionBengawan.get(contextRef.get(), R.string.AqilPeakscitationLanguageseditJutaHad));
                    int duration = metaInfo.getInt(MastersPossessionBengawan.get(contextRef.get(), R.string.ColonialismAdministrativeFaceHotter));
                    String thumbnailURL = metaInfo.getString(MastersPossessionBengawan.get(contextRef.get(), R.string.BangladeshEdgeRailwayNaim));
                    // The id is the field value with one fixed substring removed, and the item's
                    // link is a fixed prefix plus that id.
                    String videoId = metaInfo.getString(MastersPossessionBengawan.get(contextRef.get(), R.string.ProperParkRussiasMilitary)).replace(MastersPossessionBengawan.get(contextRef.get(), R.string.EndemicCubaTheirData), "");
                    // Download state is checked per id for type 0 and type 1 and passed as the
                    // audio and video flags.
                    boolean isAudioDownloaded = IsbnCountrysTakesLaw.isDownloaded(c, videoId, 0);
                    boolean isVideoDownloaded = IsbnCountrysTakesLaw.isDownloaded(c, videoId, 1);

                    WallaceWayangPoaceae item =
                                    new WallaceWayangPoaceae(c,
                                                    title,
                                                    uploader,
                                                    thumbnailURL,
                                                    MastersPossessionBengawan.get(contextRef.get(), R.string.JagatkartaNullPoemMidInitially) + videoId,
                                                    videoId,
                                                    isAudioDownloaded, isVideoDownloaded);

                    item.setDurationText(getDurationString(duration));
                    files.add(item);
                }
            }
        }
        catch(Exception e) {
            UmurSchoolsCymbidiumMadurasOrthodox.printStackTrace(e);
            // Returning null rather than the partial list makes onPostExecute report an error.
            return null;
        }
        return files;
    }

    /**
     * Formats seconds as m:ss, h:mm:ss or d:hh:mm:ss depending on the largest nonzero unit, with
     * negatives clamped to 0. For example, 59 gives 0:59, 3725 gives 1:02:05 and 90061 gives
     * 1:01:01:01.
     */
    private static String getDurationString(long duration) {
        if(duration < 0) duration = 0;
        long days = duration / 86400;
        long hours = (duration % 86400) / 3600;
        long minutes = ((duration % 86400) % 3600) / 60;
        long seconds = ((duration % 86400) % 3600) % 60;

        if (days > 0) {
            return String.format(Locale.US, "%d:%02d:%02d:%02d", days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<WallaceWayangPoaceae> files) {
        // A failed request gives null and is reported through onSearchError; completion always
        // comes with isPlaylist set to true.
        if(files != null) listener.onSearchCompleted(files, null, true);
        else listener.onSearchError(false);
    }

    /**
     * Called on the main thread from onPostExecute; this class always passes null as the page
     * argument.
     */
    public interface SearchListener {
        void onSearchCompleted(ArrayList<WallaceWayangPoaceae> files, ListExtractor.InfoItemsPage<InfoItem> hasNextImmoblaPageVersions, boolean isPlaylist);
        void onSearchError(boolean isPlaylist);
    }
}
