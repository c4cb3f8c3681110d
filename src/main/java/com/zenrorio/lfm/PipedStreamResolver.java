/*
 * Resolves a stream URL for a track's videoId as engine 7 of StreamLinkTask. It first queries a
 * configurable JSON API, then one backup, and picks the highest-bitrate M4A audio stream. If that
 * yields nothing, it queries a second service, polls its status until done and returns the link it
 * reports. Each stage can be switched off by a RestArchaeologyCornelis boolean, and any failure
 * falls through to the next stage, ending in null.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PipedStreamResolver extends StreamLinkTask {
    PipedStreamResolver(VideoTrack track, Context context, boolean isStreamRequest, DownloadResultListener listener){
        super(track, context, isStreamRequest, listener);
        // Set after the super call, so this value stands once construction ends.
        engineID = 7;
    }

    protected String getName() {
        // When c.get() returns null, the name falls back to StringResolver.getEmpty().
        Context context = c.get();
        if(context != null){
            return StringResolver.get(context, R.string.ExceptionsSheboMalay);
        }
        return StringResolver.getEmpty();
    }

    /**
     * Returns the url of the M4A entry with the highest bitrate. Because the comparison is strict,
     * the first entry wins a tie; for example, M4A rates 128000, 160000, 160000 pick the second
     * entry. Other formats are ignored, and a network error, bad JSON or missing key yields null.
     */
    private static String getPipedStream(String uri){
        try {
            String jsonStr = HttpHelper.GetResponse(uri, true);
            JSONObject object = new JSONObject(jsonStr);
            if(object.has("audioStreams")){
                JSONArray array = object.getJSONArray("audioStreams");
                int maxRate = -1;
                String url = null;
                for(int i=0;i<array.length();i++){
                    JSONObject stream = array.getJSONObject(i);
                    String format = stream.getString("format");
                    if(format.equalsIgnoreCase("M4A")){
                        int rate = stream.getInt("bitrate");
                        if(rate > maxRate){
                            maxRate = rate;
                            url = stream.getString("url");
                        }
                    }
                }
                if(url != null){
                    return url;
                }
            }
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    protected String backgroundProcess() {
        Context context = c.get();
        // Stage one runs unless the jpd setting is false; ppu overrides the default API base, and
        // the videoId is appended straight onto it.
        if(context != null && RestArchaeologyCornelis.getBoolean(context, "jpd", true)) {
            try {
                String apiUri = RestArchaeologyCornelis.getString(context, "ppu", StringResolver.get(context, R.string.AnnuallyTownsSubjugatedDiscoveryRenaud));
                String stream = getPipedStream(apiUri + t.videoId);
                if (stream != null) {
                    return stream;
                }
                //try backups
                if(RestArchaeologyCornelis.getBoolean(context, "ppbck", true)){
                    // The backup list holds a single base, tried only when the primary returned no
                    // stream and ppbck is not false.
                    List<String> backups = new ArrayList<>();
                    backups.add(StringResolver.get(context, R.string.TelegraphSekharipuramRainy));
                    for(String backApi: backups){
                        stream = getPipedStream(backApi + t.videoId);
                        if (stream != null) {
                            return stream;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(context != null && RestArchaeologyCornelis.getBoolean(context, "jlo", true)) {
            try {
                // Stage two needs a hash for the videoId; a null hash skips it, and the method
                // returns null.
                String hash = HashProvider.getHash(context, t.videoId);
                if(hash != null){
                    String uri = StringResolver.get(context, R.string.MenurutVictoriaAdministrativePrabuEra).concat(t.videoId).concat(StringResolver.get(context, R.string.UnderConstitutionBasukiTrinil)).concat(hash);
                    String json = HttpHelper.GetResponseFast(uri);
                    JSONObject object = new JSONObject(json);
                    int count = 4;
                    // poll until the status is done, at most four more times
                    while(count > 0 && object.has(StringResolver.get(context, R.string.LaporanOutskirtsMountainAmong)) && !object.getString(StringResolver.get(context, R.string.LaporanOutskirtsMountainAmong)).equals(StringResolver.get(context, R.string.GraduallyChineseResettling))){
                        // Waits for the number of seconds the response gives, or 6 when it gives
                        // none, before polling again.
                        int seconds = 6;
                        if(object.has(StringResolver.get(context, R.string.HybridGainedPasisir))){
                            seconds = object.getInt(StringResolver.get(context, R.string.HybridGainedPasisir));
                        }
                        Thread.sleep(seconds * 1000);
                        json = HttpHelper.GetResponseFast(uri);
                        object = new JSONObject(json);
                        count--;
                    }
                    // Only a finished status that also carries the link key counts; a link lacking
                    // the expected prefix has it prepended.
                    if(object.has(StringResolver.get(context, R.string.LaporanOutskirtsMountainAmong)) && object.getString(StringResolver.get(context, R.string.LaporanOutskirtsMountainAmong)).equals(StringResolver.get(context, R.string.GraduallyChineseResettling)) && object.has(StringResolver.get(context, R.string.VastArrivalStatistik))){
                        String realUri = object.getString(StringResolver.get(context, R.string.VastArrivalStatistik));
                        if(realUri.startsWith(StringResolver.get(context, R.string.StartingGlobaleArsa))){
                            return realUri;
                        }
                        return StringResolver.get(context, R.string.StartingGlobaleArsa) + object.getString(StringResolver.get(context, R.string.VastArrivalStatistik));
                    }
                    // On the other status value, if the message contains a given text, one key is
                    // removed from the default SharedPreferences.
                    if(object.has(StringResolver.get(context, R.string.LaporanOutskirtsMountainAmong)) && object.getString(StringResolver.get(context, R.string.LaporanOutskirtsMountainAmong)).equals(StringResolver.get(context, R.string.RomanRiverErosionMedangSensus))){
                        if(object.has(StringResolver.get(context, R.string.ShortlivedFrogsEssai)) && object.getString(StringResolver.get(context, R.string.ShortlivedFrogsEssai)).toLowerCase().contains(StringResolver.get(context, R.string.PlantationLargeFloresFourship))){
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.remove(StringResolver.get(context, R.string.RoofPolanskiSavannaBallet));
                            editor.apply();
                        }
                    }
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Type 0, the same value the local fragments use for audio lists.
     */
    protected int getType() {
        return 0;
    }
}
