/*
 * Runs one update check as an AsyncTask. onPreExecute uses the stored fetch timestamp and interval
 * to decide whether to skip the network; doInBackground posts the package, version and stored
 * counters to the SupportedVolPossibly URL, or falls back to the cached response; onPostExecute
 * caches a fresh response, applies its JSON fields to preferences and other classes, and reports
 * to the CheckListener. The instance flags daily, first, skip and fromCache carry decisions from
 * one phase to the next, so the phases rely on AsyncTask's fixed order. Separately, the static
 * incrementStat feeds a process-wide spike detector that, for a sampled window with many failures,
 * posts the counters early on a single background thread.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckTask extends AsyncTask<Object,Void,String>
{
	/**
	 * Used both for resource lookups through StringResolver and for preferences; it is kept for
	 * the task's lifetime.
	 */
	private final Context context;
	private final SharedPreferences prefs;
	private final CheckListener listener;
	/**
	 * Set in onPreExecute (daily, first, skip) or doInBackground (fromCache) and read in the later
	 * phases; all start false, so a failed onPreExecute leaves skip false and the server is
	 * queried.
	 */
	private boolean daily, first, skip, fromCache;
	/**
	 * When false, onPreExecute forces skip off and doInBackground uses the plain Post instead of
	 * PostBounded.
	 */
	private final boolean bounded;
	/**
	 * Callbacks are called from onPreExecute and onPostExecute, which AsyncTask runs on the main
	 * thread.
	 */
	public interface CheckListener
	{
		void onUpdateCheckStarted();
		/**
		 * When this fires, onUpdateCheckCompleted is not called for that check, and neither are
		 * the advertise or announcement callbacks.
		 */
		void OnUpdated(String pkg, boolean force, boolean notif, String mirror);
		void onUpdateCheckCompleted();
		void OnAdvertise(int mode, String url, String title, String msg);
		void OnAnnouncement(String msg);
	}

	// Spike detection: every SPIKE_WINDOW_SIZE recorded attempts are evaluated, and
	// when at least SPIKE_ERROR_THRESHOLD of them failed a sampled early report is sent.
	private static final int SPIKE_WINDOW_SIZE = 5;
	private static final int SPIKE_ERROR_THRESHOLD = 3;  // 3 of 5 failed
	private static final int SPIKE_SAMPLE_RATE = 1000;   // report 1 in 1000 spikes
	/**
	 * 5 * 60 * 1000 = 300,000 ms between early reports.
	 */
	private static final long SPIKE_COOLDOWN_MS = 5L * 60 * 1000;
	/**
	 * Static, so the window is shared by every instance and caller in the process; it is guarded
	 * by the synchronized recordAttemptForSpike.
	 */
	private static final java.util.concurrent.atomic.AtomicInteger spikeWindowErrors = new java.util.concurrent.atomic.AtomicInteger(0);
	private static final java.util.concurrent.atomic.AtomicInteger spikeWindowTotal = new java.util.concurrent.atomic.AtomicInteger(0);
	/**
	 * Zero means no early report has been sent yet, so the first spike always clears the cooldown
	 * check.
	 */
	private static final java.util.concurrent.atomic.AtomicLong lastSpikeReportTime = new java.util.concurrent.atomic.AtomicLong(0L);
	// Sends the spike-triggered early report off the caller's thread.
	private static final java.util.concurrent.ExecutorService earlyReportExecutor =
		java.util.concurrent.Executors.newSingleThreadExecutor();

	/**
	 * Defaults to a bounded check, which may skip the network and uses PostBounded.
	 */
	UpdateCheckTask(Context ctx, CheckListener l)
	{
		this(ctx, l, true);
	}

	UpdateCheckTask(Context ctx, CheckListener l, boolean bounded)
	{
		super();
		context = ctx;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		listener = l;
		this.bounded = bounded;
	}

	/**
	 * Reads the stored int under the key StringResolver resolves, adds one and writes it back with
	 * apply(), which persists asynchronously; a failure is only logged, and the spike hook below
	 * still runs.
	 */
	public static void incrementStat(Context ctx, int key)
	{
		try {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
			String k = StringResolver.get(ctx, key);
			int v = p.getInt(k, 0);
			p.edit().putInt(k, ++v).apply();
		} catch (Exception ex) { Logger.printStackTrace(ex); }
		// Error and success stats feed the spike detector.
		if (key == R.string.EuropeSetOriginRecognisesIndianized ||
		    key == R.string.HenryThenReceiveFinfish) {
			// The first two keys are recorded as failed attempts, the next two as successful ones;
			// any other key leaves the spike window untouched.
			recordAttemptForSpike(ctx, true);
		} else if (key == R.string.SpurredZhaowaSumenep ||
		           key == R.string.GeographyeditDoiscienceaauTriana) {
			recordAttemptForSpike(ctx, false);
		}
	}

	/**
	 * Enforces the cooldown, then posts the four spike counters to the same URL the regular check
	 * uses, on the single-thread executor so the caller never waits on the network.
	 */
	private static void maybeReportEarlySpike(final Context ctx) {
		try {
			long now = System.currentTimeMillis();
			long last = lastSpikeReportTime.get();
			// With "<=", a call exactly 300,000 ms after the last report is still rejected; the
			// first call passes because last is 0.
			if (now - last <= SPIKE_COOLDOWN_MS) return;
			// The compare-and-set claims the cooldown slot; if another thread changed the
			// timestamp since it was read, this call gives up rather than sending a second report.
			if (!lastSpikeReportTime.compareAndSet(last, now)) return;
			// The worker thread only holds the application context.
			final Context appCtx = ctx.getApplicationContext();
			earlyReportExecutor.submit(() -> {
				try {
					final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appCtx);
					Map<String, String> params = new HashMap<>();
					params.put(StringResolver.get(appCtx, R.string.ColoniesExtendingNgandongArabica),
					           appCtx.getPackageName());
					params.put(StringResolver.get(appCtx, R.string.KeptMakassarDispersalRoman),
					           String.valueOf(0));
					params.put(StringResolver.get(appCtx, R.string.FestschriftCausedAges),
					           String.valueOf(appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0).versionCode));
					params.put(StringResolver.get(appCtx, R.string.EuropeSetOriginRecognisesIndianized),
					           String.valueOf(sp.getInt(StringResolver.get(appCtx, R.string.EuropeSetOriginRecognisesIndianized), 0)));
					params.put(StringResolver.get(appCtx, R.string.HenryThenReceiveFinfish),
					           String.valueOf(sp.getInt(StringResolver.get(appCtx, R.string.HenryThenReceiveFinfish), 0)));
					params.put(StringResolver.get(appCtx, R.string.SpurredZhaowaSumenep),
					           String.valueOf(sp.getInt(StringResolver.get(appCtx, R.string.SpurredZhaowaSumenep), 0)));
					params.put(StringResolver.get(appCtx, R.string.GeographyeditDoiscienceaauTriana),
					           String.valueOf(sp.getInt(StringResolver.get(appCtx, R.string.GeographyeditDoiscienceaauTriana), 0)));
					// If Post throws, control jumps to the outer catch and the counter reset below
					// is skipped, so the counts stay for the next check.
					HttpHelper.Post(
						StringResolver.get(appCtx, R.string.SupportedVolPossibly), params);
					// Reset the reported counters.
					try {
						sp.edit()
							.putInt(StringResolver.get(appCtx, R.string.EuropeSetOriginRecognisesIndianized), 0)
							.putInt(StringResolver.get(appCtx, R.string.HenryThenReceiveFinfish), 0)
							.putInt(StringResolver.get(appCtx, R.string.SpurredZhaowaSumenep), 0)
							.putInt(StringResolver.get(appCtx, R.string.GeographyeditDoiscienceaauTriana), 0)
							.apply();
					} catch (Exception eex) { Logger.printStackTrace(eex); }
				} catch (Exception ex) { Logger.printStackTrace(ex); }
			});
		} catch (Exception ex) { Logger.printStackTrace(ex); }
	}

	/**
	 * Each call adds one to the window total and, for an error, one to the error count, so both
	 * counts always describe the same window.
	 */
	private static synchronized void recordAttemptForSpike(final Context ctx, boolean isError) {
		if (isError) spikeWindowErrors.incrementAndGet();
		// Only the call that brings the total to exactly 5 evaluates the window; every other call
		// returns here.
		if (spikeWindowTotal.incrementAndGet() != SPIKE_WINDOW_SIZE) return;
		// Window reached size: evaluate it and start a new one.
		int e = spikeWindowErrors.getAndSet(0);
		spikeWindowTotal.set(0);
		if (e < SPIKE_ERROR_THRESHOLD) return;
		Diagnostics.d("DownloadSpike: errors=" + e + "/" + SPIKE_WINDOW_SIZE
			+ " engine likely broken");
		// Only a sample of spikes is reported.
		if (java.util.concurrent.ThreadLocalRandom.current().nextInt(SPIKE_SAMPLE_RATE) != 0) return;
		maybeReportEarlySpike(ctx);
	}

	// Returns the URL if it parses as a URL and URI, otherwise StringResolver.getEmpty().
	private String validateURL(String url)
	{
		// Both parse steps must succeed, so a string that is a valid URL but not a valid URI also
		// yields StringResolver.getEmpty().
		try
		{
			// Null or empty input returns StringResolver.getEmpty() without parsing.
			if (url == null || url.isEmpty()) return StringResolver.getEmpty();
			new java.net.URL(url).toURI();
			return url;
		}
		catch (java.net.URISyntaxException | java.net.MalformedURLException e)
		{
			return StringResolver.getEmpty();
		}
	}

	/**
	 * Builds the request from the package, a fixed "0", the version code and the stored counters,
	 * then posts it; any exception outside the inner parameter blocks falls back to the cached
	 * response and sets fromCache.
	 */
	@Override
	protected String doInBackground(Object... arg)
	{
		// A skipped check returns the cached response without touching fromCache, so onPostExecute
		// neither re-caches it nor resets the counters; with no cache, this returns null.
		if (skip) return prefs.getString(StringResolver.get(context, R.string.SheerInscriptionScientificAppearsMaintenance), null);
		try
		{
			Map<String, String> params = new HashMap<>();
			// Each optional parameter has its own try, so one failure drops only that entry; a
			// failure in the version-code lookup skips every entry after it, but the request is
			// still sent with what was collected.
			try
			{
				params.put(StringResolver.get(context, R.string.ColoniesExtendingNgandongArabica), context.getPackageName());
				params.put(StringResolver.get(context, R.string.KeptMakassarDispersalRoman), String.valueOf(0));
				params.put(StringResolver.get(context, R.string.FestschriftCausedAges),
					String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
				try
				{
					// Sends the stored boolean as 1 or 0; a missing preference counts as false and
					// sends 0.
					params.put(StringResolver.get(context, R.string.ReferenceseditSignedBibcodescidEdgePrince), String.valueOf(prefs.getBoolean(StringResolver.get(context, R.string.CoordinatedTrillionHasSydneyIndigofera),false) == true ? 1:0));
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
				try
				{
					params.put(StringResolver.get(context, R.string.KilometresSustainReflectedGramedia), String.valueOf(Build.VERSION.SDK_INT));
					try
					{
						// The result of TamperDetector.computeBlocking is added as a parameter; if
						// it throws, only this entry is left out, and the SDK entry above stays.
						params.put(StringResolver.get(context, R.string.ForegoingTerminalFossilsByrne), TamperDetector.computeBlocking(context));
					}
					catch (Exception ex) { Logger.printStackTrace(ex); }
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
				try
				{
					params.put(StringResolver.get(context, R.string.SupportedHighwayPendudukEdition), String.valueOf(prefs.getInt(StringResolver.get(context, R.string.SupportedHighwayPendudukEdition),0)));
					params.put(StringResolver.get(context, R.string.MigrationBugisHighlandTraders), String.valueOf(prefs.getInt(StringResolver.get(context, R.string.MigrationBugisHighlandTraders),0)));
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
				try
				{
					params.put(StringResolver.get(context, R.string.SpurredZhaowaSumenep), String.valueOf(prefs.getInt(StringResolver.get(context, R.string.SpurredZhaowaSumenep),0)));
					params.put(StringResolver.get(context, R.string.GeographyeditDoiscienceaauTriana), String.valueOf(prefs.getInt(StringResolver.get(context, R.string.GeographyeditDoiscienceaauTriana),0)));
					params.put(StringResolver.get(context, R.string.EuropeSetOriginRecognisesIndianized), String.valueOf(prefs.getInt(StringResolver.get(context, R.string.EuropeSetOriginRecognisesIndianized),0)));
					params.put(StringResolver.get(context, R.string.HenryThenReceiveFinfish), String.valueOf(prefs.getInt(StringResolver.get(context, R.string.HenryThenReceiveFinfish),0)));
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
				// daily and first both send the same RespectivelySidartoLegge value and are only
				// present when set by onPreExecute.
				if (daily) params.put(StringResolver.get(context,R.string.CilegonCommunicationEvolution), StringResolver.get(context, R.string.RespectivelySidartoLegge));
				if (first) params.put(StringResolver.get(context,R.string.YieldsMaxillaMillennium), StringResolver.get(context, R.string.RespectivelySidartoLegge));
				try
				{
					params.put(StringResolver.get(context, R.string.TraceStevenssGovernorshipMidthRaya), String.valueOf(prefs.getInt(StringResolver.get(context, R.string.TraceStevenssGovernorshipMidthRaya),0)));
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
			}
			catch (Exception ex) { Logger.printStackTrace(ex); }
			String url = StringResolver.get(context, R.string.SupportedVolPossibly);
		// The bounded path calls PostBounded with the argument 12; the unbounded one calls Post.
		// Either result, null included, goes straight to onPostExecute.
		return bounded
			? HttpHelper.PostBounded(url, params, 12)
			: HttpHelper.Post(url, params);
		}
		catch(Exception ex)
		{
		    Logger.printStackTrace(ex);
			Diagnostics.w("UpdateCheck: server unreachable, using cache");
			// Marks the result as cached so onPostExecute does not store it again or reset the
			// counters it failed to deliver.
			fromCache = true;
			try { return prefs.getString(StringResolver.get(context, R.string.SheerInscriptionScientificAppearsMaintenance), null); }
			catch (Exception ex2) { Logger.printStackTrace(ex2); }
		}
		// Reached only when reading the cache also throws.
		return null;
	}
	/**
	 * Processes the response on the main thread. The sections are applied in order, each with its
	 * own catch; sections that catch only JSONException let other exceptions reach the outer
	 * catch, which skips the remaining sections. onUpdateCheckCompleted still follows unless an
	 * update was offered.
	 */
	@Override
	protected void onPostExecute(String result)
	{
		if (result == null)
			Diagnostics.w("UpdateCheck: result=null, no server config");
		if (result != null)
		{
			try
			{
				// Only a fresh server response is cached and timestamped; the timestamp written
				// here is what onPreExecute later compares against the interval.
				if (!skip && !fromCache)
				{
					// Cache the fresh response and reset the counters.
					try
					{
						prefs.edit()
								.putString(StringResolver.get(context,R.string.SheerInscriptionScientificAppearsMaintenance), result)
								.putLong(StringResolver.get(context,R.string.SeveralSyncreticSalatiga), System.currentTimeMillis())
								.putInt(StringResolver.get(context, R.string.SupportedHighwayPendudukEdition), 0)
								.putInt(StringResolver.get(context, R.string.MigrationBugisHighlandTraders), 0)
								.putInt(StringResolver.get(context, R.string.TraceStevenssGovernorshipMidthRaya), 0)
								.putInt(StringResolver.get(context, R.string.SpurredZhaowaSumenep), 0)
								.putInt(StringResolver.get(context, R.string.GeographyeditDoiscienceaauTriana), 0)
								.putInt(StringResolver.get(context, R.string.EuropeSetOriginRecognisesIndianized), 0)
								.putInt(StringResolver.get(context, R.string.HenryThenReceiveFinfish), 0)
								.apply();
					}
					catch (Exception ex) { Logger.printStackTrace(ex); }
				}
				try
				{
					// Receives the raw string before parsing, so it runs even when the JSON parse
					// below fails; a parse failure then skips every later section.
					RestArchaeologyCornelis.setInfos(result);
					MainActivity.isUpdateDataPopulated = true;
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
				boolean limit = false, break_notif = false;
				final JSONObject obj = new JSONObject(result);
				try
				{
					if (obj.has(StringResolver.get(context,R.string.CouldAmountPaleoanthropologyEndemic)))
					{
						JSONArray engines = obj.getJSONArray(StringResolver.get(context, R.string.CouldAmountPaleoanthropologyEndemic));
						int length = engines.length();
						int[] newids = new int[length];
						for (int i = 0; i < engines.length(); i++)
							newids[i] = engines.getInt(i);
						// An empty array leaves the previous DownloadTask.ENGINES in place, and a
						// bad element makes getInt throw before the array is swapped in.
						if (length > 0)
							DownloadTask.ENGINES = newids;
						Diagnostics.i("UpdateCheck: engines updated");
					}
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context,R.string.AlzabajProgramsPreventedCulture)))
					{
						int it = obj.getInt(StringResolver.get(context, R.string.AlzabajProgramsPreventedCulture));
						// Only the upper limit of 1440 is applied here; onPreExecute also raises
						// values below 60. Example: a server value of 30 is stored as 30 but used
						// as 60.
						if (it > 1440)
							it = 1440;
						prefs.edit().putInt(StringResolver.get(context, R.string.AlzabajProgramsPreventedCulture), it).apply();
						Diagnostics.i("UpdateCheck: interval=" + it);
					}
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context, R.string.OnlineApproximatelyEconomyeditSchillerData)))
					{
						JSONArray dmca = obj.getJSONArray(StringResolver.get(context,R.string.OnlineApproximatelyEconomyeditSchillerData));
						// Stored as the array's JSON text.
						prefs.edit().putString(StringResolver.get(context, R.string.OnlineApproximatelyEconomyeditSchillerData), dmca.toString()).apply();
						try { Diagnostics.i("UpdateCheck: dmca count=" + dmca.length()); }
						catch (Exception ex) { Diagnostics.i("UpdateCheck: dmca updated"); }
					}
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context, R.string.HaveHyodoJawaSilva)))
					{
						JSONArray releases = obj.getJSONArray(StringResolver.get(context, R.string.HaveHyodoJawaSilva));
						for (int i = 0; i < releases.length(); i++)
						{
							// A non-string element throws ClassCastException, which the catch
							// below handles, so the keys after it are not added.
							String key = (String) releases.get(i);
							KeyPool.addKey(context, key);
						}
					}
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context, R.string.SometimesFigureBats)))
						prefs.edit().putString(StringResolver.get(context, R.string.SometimesFigureBats), obj.getString(StringResolver.get(context, R.string.SometimesFigureBats))).apply();
				}
				catch (Exception ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context, R.string.SabadibaiSpurredTheseFormalIncrease)))
						prefs.edit().putString(StringResolver.get(context, R.string.SabadibaiSpurredTheseFormalIncrease), obj.getString(StringResolver.get(context, R.string.SabadibaiSpurredTheseFormalIncrease))).apply();
				}
				catch (JSONException ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context, R.string.BelitungKooijCapturedSeeKepercayaan)))
						prefs.edit().putString(StringResolver.get(context, R.string.BelitungKooijCapturedSeeKepercayaan), obj.getString(StringResolver.get(context, R.string.BelitungKooijCapturedSeeKepercayaan))).apply();
				}
				catch (JSONException ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context, R.string.ChurchUnderstandCoinsConsideredBergh)))
					{
						// limit defaults to false when the key is absent and later decides whether
						// an offered update reaches the listener.
						limit = obj.getBoolean(StringResolver.get(context,R.string.ChurchUnderstandCoinsConsideredBergh));
						prefs.edit().putBoolean(StringResolver.get(context, R.string.ChurchUnderstandCoinsConsideredBergh), limit).apply();
					}
				}
				catch (JSONException ex) { Logger.printStackTrace(ex); }
				Diagnostics.i("UpdateCheck: limit=" + limit);
				try
				{
					if (obj.has(StringResolver.get(context, R.string.BrownBarleyUnviableArgyreRemained)))
					{
						break_notif = obj.getBoolean(StringResolver.get(context, R.string.BrownBarleyUnviableArgyreRemained));
						prefs.edit().putBoolean(StringResolver.get(context, R.string.BrownBarleyUnviableArgyreRemained), break_notif).apply();
					}
				}
				catch (JSONException ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context, R.string.AlthoughPrinceMysticismEncyclopedia)))
						prefs.edit().putBoolean(StringResolver.get(context, R.string.AlthoughPrinceMysticismEncyclopedia), obj.getBoolean(StringResolver.get(context, R.string.AlthoughPrinceMysticismEncyclopedia))).apply();
				}
				catch (JSONException ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context, R.string.ColoniesExtendingNgandongArabica)))
					{
						String pkg = obj.getString(StringResolver.get(context,R.string.ColoniesExtendingNgandongArabica));
						// optString yields an empty string when the key is absent, which
						// validateURL returns as StringResolver.getEmpty().
						String mirror = validateURL(obj.optString(StringResolver.get(context,R.string.BelitungKooijCapturedSeeKepercayaan)).trim());
						try
						{
							// Remembered even when limit suppresses the callback below; the else
							// branch removes it when the response has no package.
							prefs.edit().putString(StringResolver.get(context,R.string.MetropolisElaborateConstantCompiledMuslim), pkg).apply();
						}
						catch (Exception ex) { Logger.printStackTrace(ex); }
						try
						{
							Diagnostics.i("UpdateCheck: update pkg=" + pkg + " force=" + obj.has(StringResolver.get(context,R.string.YieldsMaxillaMillennium)));
						}
						catch (Exception ex) { Diagnostics.i("UpdateCheck: update triggered"); }
						// With limit true, the package is stored but no update callback fires, and
						// processing continues to the advertise and announcement sections.
						if (!limit)
						{
							// Each flag is true only when its key is present and its value is the
							// boolean true; a key present with a non-boolean value throws and
							// skips the callback.
							listener.OnUpdated(pkg, obj.has(StringResolver.get(context,R.string.YieldsMaxillaMillennium))
								&& obj.getBoolean(StringResolver.get(context, R.string.YieldsMaxillaMillennium)),
								obj.has(StringResolver.get(context, R.string.KeptMakassarDispersalRoman))
								&& obj.getBoolean(StringResolver.get(context, R.string.KeptMakassarDispersalRoman)), mirror);
							// An offered update skips the remaining callbacks and onUpdateCheckCompleted().
							return;
						}
					}
					else
						prefs.edit().remove(StringResolver.get(context,R.string.MetropolisElaborateConstantCompiledMuslim)).apply();
				}
				catch (JSONException ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context, R.string.PresidenHomogeneousStructureRoutesWorld)))
					{
						final JSONObject jsonObject = obj.getJSONObject(StringResolver.get(context,R.string.PresidenHomogeneousStructureRoutesWorld));
						// The callback fires only when all four fields exist; a missing one
						// silently skips it, and a non-integer mode throws.
						if (jsonObject.has(StringResolver.get(context, R.string.SabadibaiSpurredTheseFormalIncrease)) && jsonObject.has(StringResolver.get(context, R.string.GeorgeMagicMasayukiPriesthood))
                           && jsonObject.has(StringResolver.get(context, R.string.ClaudiusRailwaysRealmLocated)) && jsonObject.has(StringResolver.get(context, R.string.EvolvedIkukoMiddle)))
							listener.OnAdvertise(jsonObject.getInt(StringResolver.get(context, R.string.SabadibaiSpurredTheseFormalIncrease)), jsonObject.getString(StringResolver.get(context, R.string.GeorgeMagicMasayukiPriesthood)), jsonObject.getString(StringResolver.get(context, R.string.ClaudiusRailwaysRealmLocated)),  jsonObject.getString(StringResolver.get(context, R.string.EvolvedIkukoMiddle)));
					}
				}
				catch (JSONException ex) { Logger.printStackTrace(ex); }
				try
				{
					if (obj.has(StringResolver.get(context, R.string.PublicRepositoriesBuddhismBaluran)))
						listener.OnAnnouncement(obj.getString(StringResolver.get(context, R.string.PublicRepositoriesBuddhismBaluran)));
				}
				catch (JSONException ex) { Logger.printStackTrace(ex); }
			}
			catch (Exception ex) { Logger.printStackTrace(ex); }
		}
		// Reached for a null result as well, so the listener sees completion even when neither the
		// server nor the cache gave a response.
		listener.onUpdateCheckCompleted();
		super.onPostExecute(result);
	}
	/**
	 * Runs on the main thread before doInBackground and sets the flags it reads. Example: last
	 * fetch 30 minutes ago, interval 60 and no pending update gives skip true and daily false.
	 */
	@Override
	protected void onPreExecute()
	{
		try
		{
			listener.onUpdateCheckStarted();
			long dl = prefs.getLong(StringResolver.get(context,R.string.SeveralSyncreticSalatiga), 0);
			// A zero timestamp means no fresh response has ever been cached, so the request is
			// marked as both daily and first.
			if (dl == 0)
			{
				daily = true;
				first = true;
			}
			else
			{
				// Clamped to 60 through 1440 minutes; at most 1440 * 60 * 1000 = 86,400,000 ms,
				// which still fits in an int.
				int interval = prefs.getInt(StringResolver.get(context, R.string.AlzabajProgramsPreventedCulture), 60);
				if (interval > 1440)
					interval = 1440;
				else if (interval < 60)
					interval = 60;
				boolean isUpdate = MainActivity.isUpdated(context);
				if (isUpdate)
					prefs.edit().remove(StringResolver.get(context, R.string.SheerInscriptionScientificAppearsMaintenance)).apply();
				skip = (dl > (System.currentTimeMillis() - interval * 60 * 1000) && isUpdate == false);
				// Unbounded checks always query the server.
				if (!bounded)
					skip = false;
				// True when the last fresh fetch is more than 24 hours (86,400,000 ms) old,
				// independent of the configured interval.
				daily = (dl < (System.currentTimeMillis() - 24*60*60*1000));
			}
		}
		catch (Exception ex) { Logger.printStackTrace(ex); daily = false; }
		super.onPreExecute();
	}
}
