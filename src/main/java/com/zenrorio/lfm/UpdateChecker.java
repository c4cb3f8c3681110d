/*
 * Runs a throttled check against a server and applies its JSON reply to shared preferences,
 * DownloadTask.ENGINES, KeyPool and the CheckListener. onPreExecute uses the stored time of the
 * last check to decide whether to reuse the cached reply (skip), and sets the daily and first
 * flags sent with the request. doInBackground returns the cached reply when skipping; otherwise it
 * posts a form and falls back to the cached reply on failure. onPostExecute stores a fresh reply.
 * It then reads each optional field in its own try block, so one bad field does not stop the rest.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker extends AsyncTask<Object,Void,String>
{
    public interface CheckListener
    {
        void onUpdateCheckStarted();
        void onUpdateCheckCompleted();
        /**
         * msg is the offered version string; mandatory and enginesUpdated come from boolean fields
         * of the reply and are false when absent; url is the validated link, or StringResolver's
         * empty value.
         */
        void OnUpdated(String msg,boolean mandatory, boolean enginesUpdated,String url);
        void OnAnnouncement(String msg);
        void OnAdvertise(int id,String link,String title,String mesg);
    }
    private SharedPreferences prefs;
    private CheckListener listener;
    /**
     * Set in onPreExecute and read in the later phases; AsyncTask makes values written before
     * doInBackground visible to it and to onPostExecute.
     */
    private boolean daily,first,skip;

    /**
     * Held directly rather than weakly; every phase uses it for resource strings and preferences.
     */
    private Context context;
    UpdateChecker(Context context,CheckListener listener)
    {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.listener=listener;
    }

    @Override
    protected void onPreExecute()
    {
        try
        {
        listener.onUpdateCheckStarted();
        long lastCheck = prefs.getLong(StringResolver.get(context, R.string.PlantationsGoldBukuCollectionThird),0);
            // No stored timestamp means no reply was ever stored, so the request is flagged both
            // daily and first, and skip stays false.
            if(lastCheck==0)
            {
                daily = true;
                first = true;
            }
            else
            {
                // The interval in minutes is clamped to 60..1440 when read, because the reply may
                // store smaller values; a stored 10 acts as 60, i.e. 3,600,000 ms. The clamp also
                // keeps mins*60*1000 at most 86,400,000, within int range.
                int mins = prefs.getInt(StringResolver.get(context, R.string.GroupsHierarchyTangerangPudjanggaKira), 60);
                if(mins>24*60) mins=24*60;
                if(mins<60) mins=60;
                boolean isUpd = MainActivity.isUpdated(context);
                // After an app update the cached reply is dropped and skip is forced false, so
                // doInBackground posts a new request.
                if(isUpd)
                    prefs.edit().remove(StringResolver.get(context, R.string.CompiledSourceResettling)).apply();
                // Example with mins=60: a check 30 minutes ago gives skip=true, and one 90 minutes
                // ago gives skip=false.
                skip = lastCheck>System.currentTimeMillis()-(mins*60*1000) && !isUpd;
                // daily is true when the last check is more than 24 hours old, regardless of the
                // throttle interval.
                daily = lastCheck >= System.currentTimeMillis() - 24 * 60 * 60 * 1000 ? false : true;
            }
        }
        catch (Exception e)
        {
            Logger.printStackTrace(e);
            // skip keeps its default false, so a failure here leads to a fresh request.
            daily = false;
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... params)
    {
        // When the cache is empty the request is still sent, but skip stays true, so onPostExecute
        // will not store that reply or a new timestamp.
        if(skip)
        {
            String val = prefs.getString(StringResolver.get(context, R.string.CompiledSourceResettling), null);
            if (val != null && !val.isEmpty())
                return val;
        }

        try
        {
            // Each optional field sits in its own try, so a failure drops just that field; a
            // failure in the outer block, such as the version code lookup, drops the fields after
            // it, but the post still goes out with what was collected.
            Map<String, String> data = new HashMap<>();
            try
            {
                data.put(StringResolver.get(context, R.string.EavesDistrictFarsakh), context.getPackageName());
                data.put(StringResolver.get(context,R.string.PlateTigersBeatty), String.valueOf(0));
                data.put(StringResolver.get(context,R.string.PopularlyBackGirlIndiansRemove), String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
                try
                {
                    data.put(StringResolver.get(context,R.string.PrinceColonyWalesWettest),String.valueOf((prefs.getBoolean(StringResolver.get(context,R.string.CompanyAnantaEditionsSubudRespectively),false)?1:0)));
                }
                catch (Exception e)
                {
                    Logger.printStackTrace(e);
                }

                try
                {
                    data.put(StringResolver.get(context,R.string.ObjectionsPerformanceTown),String.valueOf(Build.VERSION.SDK_INT));
                }
                catch (Exception e)
                {
                    Logger.printStackTrace(e);
                }

                try
                {
                    // These counters, and the one added below, are reset to 0 in onPostExecute
                    // once a reply is stored.
                    data.put(StringResolver.get(context,R.string.TemplesPagelaranEarlierShenglan), String.valueOf(prefs.getInt(StringResolver.get(context,R.string.TemplesPagelaranEarlierShenglan), 0)));
                    data.put(StringResolver.get(context,R.string.BanyumasComingSupernaturalFor), String.valueOf(prefs.getInt(StringResolver.get(context,R.string.BanyumasComingSupernaturalFor), 0)));
                }
                catch (Exception e)
                {
                    Logger.printStackTrace(e);
                }
                // The daily and first fields both carry the same resource value; they are omitted
                // when their flag is false.
                if (daily)
                    data.put(StringResolver.get(context, R.string.NeededMacmillanSomerset), StringResolver.get(context, R.string.TimBarleyMedangLawOnly));
                if (first)
                    data.put(StringResolver.get(context, R.string.RamaDivisionsOldestSugarHorace), StringResolver.get(context, R.string.TimBarleyMedangLawOnly));
                try
                {
                    data.put(StringResolver.get(context,R.string.ScriptStructuredAlasReceiveWide),String.valueOf(prefs.getInt(StringResolver.get(context,R.string.ScriptStructuredAlasReceiveWide),0)));
                }
                catch (Exception e)
                {
                    Logger.printStackTrace(e);
                }
            }
            catch (Exception e)
            {
                Logger.printStackTrace(e);
            }

            // The raw reply string becomes the task result; it is not parsed until onPostExecute.
            return HttpHelper.Post(StringResolver.get(context, R.string.SettlementBritishalliedEliteStudentsShrine), data);
        }
        catch (Exception e)
        {
            Logger.printStackTrace(e);
            // When skip is false, onPostExecute stores this cached reply again with a new
            // timestamp and zeroed counters, so the failed post counts as a completed check.
            try
            {
                return prefs.getString(StringResolver.get(context, R.string.CompiledSourceResettling), null);
            }
            catch (Exception ex)
            {
                Logger.printStackTrace(ex);
            }
            return null;
        }
    }


    @Override
    protected void onPostExecute(String result)
    {
        // A null result skips all processing, but onUpdateCheckCompleted is still called below.
        if (result != null)
        {
            try
            {
                if (!skip)
                {
                    try
                    {
                        // Storing the reply, its timestamp and the zeroed counters together lets
                        // the next onPreExecute throttle against this check.
                        prefs.edit()
                                .putString(StringResolver.get(context, R.string.CompiledSourceResettling), result)
                                .putLong(StringResolver.get(context, R.string.PlantationsGoldBukuCollectionThird), System.currentTimeMillis())
                                .putInt(StringResolver.get(context, R.string.TemplesPagelaranEarlierShenglan),0)
                                .putInt(StringResolver.get(context, R.string.BanyumasComingSupernaturalFor),0)
                                .putInt(StringResolver.get(context, R.string.ScriptStructuredAlasReceiveWide),0)
                                .apply();
                    }
                    catch (Exception e1)
                    {
                        Logger.printStackTrace(e1);
                    }
                }
                // The raw string goes to RestArchaeologyCornelis.setInfos before parsing; a
                // failure there is logged and parsing continues.
                try { RestArchaeologyCornelis.setInfos(result); } catch (Exception e) { Logger.printStackTrace(e); }

                // A reply that is not a JSON object throws here and jumps to the outer catch,
                // which skips every field below.
                JSONObject obj = new JSONObject(result);

                try
                {
                    if(obj.has(StringResolver.get(context,R.string.BengkuluLiteratureDegrees)))
                    {
                        JSONArray arr = obj.getJSONArray(StringResolver.get(context,R.string.BengkuluLiteratureDegrees));
                        // ENGINES is replaced only if every element parses as an int and the array
                        // is non-empty; [2,5] becomes {2,5}, while [] or [2,"x"] leaves it
                        // unchanged.
                        int[] ints = new int[arr.length()];
                        for(int i=0;i<arr.length();i++)
                            ints[i]=arr.getInt(i);

                        if(ints.length>0)
                        {
                            DownloadTask.ENGINES=ints;
                        }
                    }

                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                try
                {
                if(obj.has(StringResolver.get(context,R.string.GroupsHierarchyTangerangPudjanggaKira)))
                {
                    int mins =obj.getInt(StringResolver.get(context, R.string.GroupsHierarchyTangerangPudjanggaKira));
                    // Only the upper cap is applied when storing; the lower bound of 60 is applied
                    // when onPreExecute reads the value.
                    if(mins>24*60)
                        mins=24*60;
                    prefs.edit().putInt(StringResolver.get(context, R.string.GroupsHierarchyTangerangPudjanggaKira), mins).apply();
                }
                }
                catch (Exception e)
                {
                    Logger.printStackTrace(e);
                }

                try
                {
                    if(obj.has(StringResolver.get(context,R.string.MarignolliLowlyingSettlersWater)))
                    {
                        JSONArray array = obj.getJSONArray(StringResolver.get(context,R.string.MarignolliLowlyingSettlersWater));
                        // Stored as the array's JSON text.
                        prefs.edit().putString(StringResolver.get(context,R.string.MarignolliLowlyingSettlersWater),array.toString()).apply();
                    }
                }
                catch (Exception e)
                {
                    Logger.printStackTrace(e);
                }

                try
                {
                    if(obj.has(StringResolver.get(context,R.string.EstatesAtkinsDiminished)))
                    {
                        JSONArray keys = obj.getJSONArray(StringResolver.get(context, R.string.EstatesAtkinsDiminished));
                        for (int i = 0; i < keys.length(); i++)
                        {
                            // Keys are added one by one and deduplicated by KeyPool.addKey; a
                            // non-string element throws ClassCastException, which ends the loop,
                            // but keys added before it remain.
                            KeyPool.addKey(context,(String) keys.get(i));
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.printStackTrace(e);
                }

                try
                    {
                    if(obj.has(StringResolver.get(context,R.string.RoyalStruggleThenSurabaya)))
                        prefs.edit().putString(StringResolver.get(context,R.string.RoyalStruggleThenSurabaya),obj.getString(StringResolver.get(context,R.string.RoyalStruggleThenSurabaya))).apply();
                }
                catch (Exception e)
                {
                    Logger.printStackTrace(e);
                }
                try
                {
                    if(obj.has(StringResolver.get(context,R.string.RamayanaHominidPeriod)))
                    {
                        prefs.edit().putString(StringResolver.get(context, R.string.RamayanaHominidPeriod), obj.getString(StringResolver.get(context, R.string.RamayanaHominidPeriod))).apply();
                    }
                }
                catch (JSONException e)
                {
                    Logger.printStackTrace(e);
                }
                try
                {
                    if(obj.has(StringResolver.get(context, R.string.SoloDisruptFallsStatistikPronounced)))
                    {
                        prefs.edit().putString(StringResolver.get(context, R.string.SoloDisruptFallsStatistikPronounced), obj.getString(StringResolver.get(context, R.string.SoloDisruptFallsStatistikPronounced))).apply();
                    }
                }
                catch (JSONException e)
                {
                    Logger.printStackTrace(e);
                }
                // s is false when the field is absent or not a boolean. When s is true, an offered
                // version is stored but not reported, and processing goes on to the advert and the
                // announcement.
                boolean s;
                try
                {
                    if(obj.has(StringResolver.get(context,R.string.SeparateMaleAnalysis)))
                    {
                        s = obj.getBoolean(StringResolver.get(context,R.string.SeparateMaleAnalysis));
                        prefs.edit().putBoolean(StringResolver.get(context,R.string.SeparateMaleAnalysis),s).apply();
                    }
                    else
                        s=false;
                }
                catch (JSONException e)
                {
                    s=false;
                    Logger.printStackTrace(e);
                }

                try
                {
                    if(obj.has(StringResolver.get(context,R.string.AustronesianMajorMingling)))
                    {
                        boolean b = obj.getBoolean(StringResolver.get(context,R.string.AustronesianMajorMingling));
                        prefs.edit().putBoolean(StringResolver.get(context,R.string.AustronesianMajorMingling),b).apply();
                    }
                }
                catch (JSONException e)
                {
                    Logger.printStackTrace(e);
                }

                try
                {
                    if(obj.has(StringResolver.get(context, R.string.EavesDistrictFarsakh)))
                    {
                        String version = obj.getString(StringResolver.get(context, R.string.EavesDistrictFarsakh));
                        // The URL is read from the same key stored above. If it is missing or
                        // invalid, it becomes StringResolver.getEmpty().
                        String url = validateURL(obj.optString(StringResolver.get(context, R.string.SoloDisruptFallsStatistikPronounced)).trim());
                        try
                        {
                            // The offered version is stored whether or not it is reported.
                            prefs.edit().putString(StringResolver.get(context, R.string.SubjugatedBorneoPte), version).apply();
                        } catch (Exception e1) {
                            Logger.printStackTrace(e1);
                        }
                        if (!s)
                        {
                            // mandatory and enginesUpdated read the same resource keys used in the
                            // request for the first flag and the field sent as 0; a non-boolean
                            // value throws JSONException, so OnUpdated is not called and
                            // processing continues.
                            listener.OnUpdated(version,(obj.has(StringResolver.get(context, R.string.RamaDivisionsOldestSugarHorace)) && obj.getBoolean(StringResolver.get(context, R.string.RamaDivisionsOldestSugarHorace))), obj.has(StringResolver.get(context, R.string.PlateTigersBeatty)) && obj.getBoolean(StringResolver.get(context, R.string.PlateTigersBeatty)), url);
                            // an offered version ends the check without reporting completion
                            return;
                        }
                    }
                    else
                        prefs.edit().remove(StringResolver.get(context, R.string.SubjugatedBorneoPte)).apply();
                }
                catch (JSONException e)
                {
                    Logger.printStackTrace(e);
                }
                try
                {
                    if (obj.has(StringResolver.get(context, R.string.AustralianSocietyGroupFloraVolcano)))
                    {
                        JSONObject obj1 = obj.getJSONObject(StringResolver.get(context, R.string.AustralianSocietyGroupFloraVolcano));
                        // OnAdvertise fires only when all four fields are present; a non-integer
                        // id throws, and the advert is dropped.
                        if (obj1.has(StringResolver.get(context, R.string.RamayanaHominidPeriod)) && obj1.has(StringResolver.get(context, R.string.ErikCholeraContactMakeKarawang)) && obj1.has(StringResolver.get(context, R.string.DistrictMonthsMarignolli)) && obj1.has(StringResolver.get(context, R.string.PlaceLeastListIndonesiaMaintenance)))
                            listener.OnAdvertise(obj1.getInt(StringResolver.get(context, R.string.RamayanaHominidPeriod)),
                                    obj1.getString(StringResolver.get(context, R.string.ErikCholeraContactMakeKarawang)),
                                    obj1.getString(StringResolver.get(context, R.string.DistrictMonthsMarignolli)),
                                    obj1.getString(StringResolver.get(context, R.string.PlaceLeastListIndonesiaMaintenance)));
                    }
                }
                catch (JSONException e)
                {
                    Logger.printStackTrace(e);
                }
                try
                {
                    if (obj.has(StringResolver.get(context, R.string.FormingFoodShippingPopularly)))
                    {
                        listener.OnAnnouncement(obj.getString(StringResolver.get(context,R.string.FormingFoodShippingPopularly)));
                    }
                }
                catch (JSONException e)
                {
                    Logger.printStackTrace(e);
                }
            }
            catch (Exception e)
            {
                Logger.printStackTrace(e);
            }
        }
        // Reached for a null result, an unparsable reply or a reply whose version is not reported;
        // the early return after OnUpdated is the only path that skips it.
        listener.onUpdateCheckCompleted();

        super.onPostExecute(result);
    }

    /**
     * Returns url only when it parses both as a URL and as a URI. Otherwise it returns
     * StringResolver.getEmpty(), and also does so for null or empty input.
     */
    private String validateURL(String url)
    {
        try
        {
            if (url != null && !url.isEmpty())
                new URL(url).toURI();
            else
                return StringResolver.getEmpty();
            return url;
        }
        catch (URISyntaxException | MalformedURLException e)
        {
            return StringResolver.getEmpty();
        }
    }
}
