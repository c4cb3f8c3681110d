/*
 * Finds lyrics for one video on a background thread. It tries a usable cache entry first, then the
 * LRCLIB catalog through an exact lookup and a search for each planned query. In automatic mode it
 * also starts YouTube caption fetching and track-metadata resolution on a shared daemon pool.
 * Those workers wait on a latch for up to 250 ms, which gives the catalog a head start, and
 * metadata can add catalog queries. One 14-second budget per run, measured on elapsedRealtime,
 * bounds every wait, and a static rate-limit window blocks catalog calls across all tasks. The
 * chosen result is cached only while the request scope is active, then posted on EventBus.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single-run AsyncTask. Its per-run counters and the excluded set are filled in doInBackground,
 * and the provider workers submitted from there read them through allowed().
 */
class LyricsFetchTask extends AsyncTask<Void, Void, LyricsFetchTask.Result> {

    /**
     * Source labels stored in Result.source. Putting a label in the excluded set makes the
     * matching provider skip or reject its results.
     */
    public static final String SOURCE_CACHE = "cache";
    public static final String SOURCE_LRCLIB = "lrclib";
    public static final String SOURCE_LRCLIB_SEARCH = "lrclib-search";
    public static final String SOURCE_YT = "yt";
    public static final String SOURCE_YT_ASR = "yt-asr";

    private static final String LRCLIB_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0";
    /**
     * One client shared by every task. Automatic connection retries are off, so request() counts
     * and limits retries itself, and it narrows each call's timeout to the remaining budget.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();
    /**
     * Longest time a provider worker waits on optionalStart before it starts, if the latch has not
     * already been released.
     */
    private static final long CATALOG_HEAD_START_MS = 250;
    /**
     * Cap on each wait for track metadata, and on how much longer captions are awaited once a
     * catalog result already exists.
     */
    static final long YT_WAIT_MS = 2000;
    /**
     * Total time allowed for one doInBackground run; the deadline is set to now plus this value.
     */
    static final long CHAIN_BUDGET_MS = 14000;
    /**
     * Static and volatile, so every task sees it. request() makes no call until elapsedRealtime
     * passes this value, which a 429 response sets.
     */
    private static volatile long catalogRetryAfter;
    /**
     * Cached pool of daemon threads named Lyrics-Provider. It runs the caption fetch, the metadata
     * resolver and the caption-selection step.
     */
    private static final ExecutorService YT_EXEC = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Lyrics-Provider");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * timingVerified has three states: null when timing could not be judged, FALSE when it does
     * not fit, TRUE when it matches. matchScore is the catalog rank; fetchSearch uses it to pick a
     * hit and fetchCatalog uses it to choose between exact and search.
     */
    static class Result {
        String lyrics;
        String syncedLrc;
        String trackName;
        String artistName;
        public String source;
        String recordId;
        Boolean timingVerified;
        long recordingDurationMs;
        int matchScore;
    }

    /**
     * Held weakly. doInBackground gives up with null if the Context is gone before network work
     * starts.
     */
    private final WeakReference<Context> contextRef;
    private final String artist;
    private final String trackName;
    private final String videoId;
    private final long durationMs;
    private final String excludeSource;
    /**
     * Manual mode. Queries come straight from the raw terms, no background providers start, stored
     * rejections load only for correction requests, and a success clears them.
     */
    private final boolean useRawTermsOnly;
    /**
     * Bound for the whole of doInBackground. Cancelling it makes workCancelled() true, and
     * commitIfActive gates the cache write on it.
     */
    private final CallScope requests = new CallScope();
    /**
     * Bound by the caption fetch and caption-selection workers, so stopChildren can cancel their
     * calls apart from the main scope.
     */
    private final CallScope youtubeRequests = new CallScope();
    private final CallScope musicRequests = new CallScope();
    /**
     * Released by countDown as soon as the catalog looks unlikely to give a verified synced
     * result. Extra countDown calls do nothing.
     */
    private final CountDownLatch optionalStart = new CountDownLatch(1);
    private volatile Future<YoutubeCaptions.Fetched> youtubeFuture;
    private volatile Future<TrackResolver.Result> musicFuture;
    private volatile Future<Result> captionFuture;
    private boolean automaticSubtitlesAllowed;
    /**
     * Volatile because the cache check and the caption fetch set it during the run while
     * hasAutomaticSubtitles() can be read elsewhere.
     */
    private volatile boolean automaticSubtitlesAvailable;
    /**
     * HTTP attempts made in this run, retries included; request() stops at 6.
     */
    private int catalogCalls;
    /**
     * Shared by the 5xx and I/O retry paths, with at most 2 per run.
     */
    private int catalogTransientRetries;
    /**
     * Once set, request() makes no more calls, and doInBackground cancels metadata resolution
     * because its queries would need the catalog.
     */
    private boolean catalogUnavailable;
    private boolean correctionRequest;
    /**
     * Holds source labels, result keys and text keys from LyricsCache.rejectedSources, plus
     * excludeSource.
     */
    private Set<String> excluded = new HashSet<>();
    private long deadline;

    LyricsFetchTask(Context context, String artist, String trackName, String videoId) {
        this(context, artist, trackName, videoId, 0, null, false);
    }

    LyricsFetchTask(
            Context context, String artist, String trackName, String videoId, long durationMs, String excludeSource,
            boolean useRawTermsOnly) {
        this.contextRef = new WeakReference<>(context);
        this.artist = artist;
        this.trackName = trackName;
        this.videoId = videoId;
        this.durationMs = durationMs;
        this.excludeSource = excludeSource;
        this.useRawTermsOnly = useRawTermsOnly;
    }

    /**
     * org.json's isNull is true for a missing key as well as an explicit JSON null, so both give
     * null instead of the text "null".
     */
    private static String nullable(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name, null);
    }

    /**
     * Rejects empty text and ASR results unless automatic subtitles were allowed. When anything is
     * excluded, it also rejects a result whose source label, result key or text key is in the set.
     */
    private boolean allowed(Result result) {
        if (!hasLyrics(result)) return false;
        if (SOURCE_YT_ASR.equals(result.source) && !automaticSubtitlesAllowed) return false;
        return excluded.isEmpty() || !(excluded.contains(result.source)
                || excluded.contains(LyricsCache.resultKey(result.source, result.recordId, result.lyrics))
                || excluded.contains(LyricsCache.textKey(result.lyrics)));
    }

    final void allowAutomaticSubtitles() {
        automaticSubtitlesAllowed = true;
    }

    /**
     * Makes a manual run still load stored rejections and keep them after a success.
     */
    final void retainCorrectionRejections() {
        correctionRequest = true;
    }

    final boolean hasAutomaticSubtitles() {
        return automaticSubtitlesAvailable;
    }

    /**
     * Cancels the main scope first, so workCancelled() is true before the children and the
     * AsyncTask itself are cancelled with interruption.
     */
    final void cancelWork() {
        requests.cancel();
        stopChildren();
        cancel(true);
    }

    /**
     * Reads each volatile future once into a local, so a null check and its cancel see the same
     * value. Also runs in doInBackground's finally, so workers still running are asked to stop
     * when the run ends.
     */
    private void stopChildren() {
        youtubeRequests.cancel();
        musicRequests.cancel();
        Future<YoutubeCaptions.Fetched> youtube = youtubeFuture;
        Future<TrackResolver.Result> music = musicFuture;
        Future<Result> captions = captionFuture;
        if (youtube != null) youtube.cancel(true);
        if (music != null) music.cancel(true);
        if (captions != null) captions.cancel(true);
    }

    /**
     * Returns null for a null future, a non-positive timeout, cancellation, timeout, interruption
     * or failure. Callers therefore check isDone() to tell a worker that is still running from one
     * that finished without a value. Interruption restores the thread flag so workCancelled() sees
     * it afterward.
     */
    private <T> T await(Future<T> future, long timeoutMs) {
        if (future == null || timeoutMs <= 0 || workCancelled()) return null;
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ignored) {
            return null;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            if (!workCancelled()) Diagnostics.w("Lyrics: optional provider failed: "
                    + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Merges metadata-derived queries into the list starting at planLimit and keeps at most 4.
     * Example: planLimit 1, list [A,B,C], enriched [X,Y]. X goes in at 1, giving [A,X,B,C]. Y goes
     * in at 2, giving [A,X,Y,B,C], and the tail trim leaves [A,X,Y,B].
     */
    private void addMusicQueries(
            List<TrackQueryPlanner.Query> queries, int planLimit, TrackResolver.Result music) {
        if (music == null || music.selected == null) return;
        TrackResolver.Candidate selected = music.selected;
        Diagnostics.d("Lyrics: Music metadata artist=" + selected.artist + " title=" + selected.title
                + " sameId=" + selected.sameVideoId);
        int insertAt = planLimit;
        for (TrackQueryPlanner.Query query : TrackQueryPlanner.enriched(
                artist, trackName, selected.artist, selected.title, durationMs)) {
            int existing = -1;
            for (int i = 0; i < queries.size(); i++) {
                TrackQueryPlanner.Query candidate = queries.get(i);
                if (candidate.artist.equals(query.artist) && candidate.title.equals(query.title)) {
                    existing = i;
                    break;
                }
            }
            // A query at an index below planLimit has already been tried. If its confidence is
            // equal or higher, the enriched copy is dropped.
            if (existing >= 0 && existing < planLimit && queries.get(existing).confidence >= query.confidence) {
                continue;
            }
            // A duplicate not yet tried is removed, so the insert below moves it forward with the
            // enriched confidence.
            if (existing >= planLimit) queries.remove(existing);
            // Queries 0 to 3 are the only slots, so once insertion reaches index 4 nothing more
            // can fit.
            if (insertAt >= 4) break;
            int position = Math.min(insertAt, queries.size());
            queries.add(position, query);
            if (queries.size() > 4) queries.remove(queries.size() - 1);
            insertAt++;
        }
    }

    /**
     * The cache entry's own source is kept when present, otherwise the source is "cache".
     * matchScore stays 0.
     */
    private static Result fromCache(LyricsCache.Entry entry) {
        Result result = new Result();
        result.lyrics = entry.lyrics;
        result.syncedLrc = entry.syncedLrc;
        result.trackName = entry.trackName;
        result.artistName = entry.artistName;
        result.source = entry.source != null ? entry.source : SOURCE_CACHE;
        result.recordId = entry.recordId;
        result.timingVerified = entry.timingVerified;
        result.recordingDurationMs = entry.recordingDurationMs;
        return result;
    }

    /**
     * Whitespace-only text counts as no lyrics.
     */
    private static boolean hasLyrics(Result result) {
        return result != null && result.lyrics != null && !result.lyrics.trim().isEmpty();
    }

    private long remaining() {
        return Math.max(0, deadline - SystemClock.elapsedRealtime());
    }

    /**
     * Returns the response body, or null without calling if the run is cancelled, the catalog was
     * marked unavailable, under 100 ms remain, 6 calls are used, or the shared rate-limit window
     * is open. Each pass of the loop is one counted call, with its timeout set to the smaller of
     * timeoutMs and the remaining budget.
     */
    private String request(String url, long timeoutMs) {
        if (workCancelled() || catalogUnavailable || remaining() < 100 || catalogCalls >= 6
                || SystemClock.elapsedRealtime() < catalogRetryAfter) return null;
        while (!workCancelled() && remaining() >= 100) {
            if (catalogCalls >= 6) return null;
            catalogCalls++;
            Call call = HTTP.newCall(new Request.Builder()
                    .url(url).header("User-Agent", LRCLIB_USER_AGENT).build());
            call.timeout().timeout(Math.min(timeoutMs, remaining()), TimeUnit.MILLISECONDS);
            try (Response response = CallScope.execute(call)) {
                // Retry-After is read as seconds. It defaults to 60 when the header is absent or
                // not a number, then is clamped to 1..3600; for example, 7200 becomes 3600. This
                // run does not retry, and every task waits out the window.
                if (response.code() == 429) {
                    long retry = 60;
                    try {
                        retry = Long.parseLong(response.header("Retry-After", "60"));
                    } catch (NumberFormatException ignored) {
                    }
                    retry = Math.max(1, Math.min(3600, retry));
                    catalogRetryAfter = SystemClock.elapsedRealtime() + retry * 1000;
                    Diagnostics.w("Lyrics: LRCLIB rate limited, retry deferred seconds=" + retry);
                    return null;
                }
                if (!response.isSuccessful() || response.body() == null) {
                    int code = response.code();
                    // A 5xx response is retried up to twice per run while at least 350 ms remain.
                    // The sleep is min(200, remaining − 100), at least 1 ms; with 350 ms left it
                    // sleeps 200.
                    if (code >= 500 && code <= 599 && catalogTransientRetries < 2
                            && remaining() >= 350 && catalogCalls < 6) {
                        catalogTransientRetries++;
                        Diagnostics.d("Lyrics: LRCLIB HTTP " + code + ", retry "
                                + catalogTransientRetries + "/2");
                        try {
                            Thread.sleep(Math.min(200, Math.max(1, remaining() - 100)));
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            return null;
                        }
                        continue;
                    }
                    // A 5xx with no retries left disables the catalog for the rest of the run. A
                    // 4xx such as "not found" only ends this query, so later queries can still
                    // try.
                    if (code >= 500) catalogUnavailable = true;
                    Diagnostics.d("Lyrics: LRCLIB HTTP " + code);
                    return null;
                }
                Reader reader = response.body().charStream();
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                // Reads in 4096-char chunks, checking for cancellation between chunks, and drops
                // bodies that would pass 2,000,000 chars.
                while ((n = reader.read(buf)) != -1) {
                    if (workCancelled()) return null;
                    if (sb.length() + n > 2_000_000) return null; // response size cap
                    sb.append(buf, 0, n);
                }
                return sb.toString();
            } catch (Exception e) {
                // I/O failures, timeouts included, use the same retry counter as 5xx responses but
                // retry without sleeping. Any other exception, or a failure after retries run out,
                // disables the catalog.
                if (!workCancelled() && e instanceof IOException
                        && catalogTransientRetries < 2 && remaining() >= 350
                        && catalogCalls < 6) {
                    catalogTransientRetries++;
                    Diagnostics.d("Lyrics: LRCLIB I/O retry " + catalogTransientRetries
                            + "/2 err=" + e.getClass().getSimpleName());
                    continue;
                }
                if (!workCancelled()) {
                    catalogUnavailable = true;
                    Diagnostics.w("Lyrics: LRCLIB request failed: "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
                return null;
            }
        }
        return null;
    }

    /**
     * The hit is first ranked with unverified timing, and a negative rank rejects it. It is then
     * ranked again once timing is known, so a verified match can score higher. A returned result
     * has already passed allowed().
     */
    private Result candidate(Context context, JSONObject json, TrackQueryPlanner.Query query, String source) {
        String matchedArtist = json.optString("artistName", "");
        String matchedTitle = json.optString("trackName", "");
        double durationSeconds = json.optDouble("duration", -1);
        if (TrackQueryPlanner.rank(query, matchedArtist, matchedTitle, durationSeconds, false) < 0) {
            return null;
        }
        Result result = extractResult(context, json);
        if (result == null) return null;
        result.source = source;
        result.recordId = json.has("id") ? "lrclib:" + json.optLong("id") : null;
        // A duration of 0 or less, or one too large for milliseconds, is stored as 0. A duration
        // of 215.4 s becomes 215400 ms.
        long recordingDurationMs = durationSeconds > 0 && durationSeconds < Long.MAX_VALUE / 1000.0
                ? Math.round(durationSeconds * 1000) : 0;
        result.recordingDurationMs = recordingDurationMs;
        // The synced text is checked against the video duration, or the record's duration when the
        // video's is unknown. A failed check gives FALSE; a pass leaves null for the next step.
        result.timingVerified = LyricsQuality.timingFits(
                result.syncedLrc, durationMs > 0 ? durationMs : recordingDurationMs) ? null : Boolean.FALSE;
        if (result.timingVerified == null
                && durationMs > 0 && result.recordingDurationMs > 0) {
            // TRUE needs both durations, synced text and timingCompatible; otherwise FALSE.
            result.timingVerified = result.syncedLrc != null
                    && TrackQueryPlanner.timingCompatible(query, matchedArtist, matchedTitle, durationSeconds);
        }
        result.matchScore = TrackQueryPlanner.rank(query, matchedArtist, matchedTitle, durationSeconds,
                Boolean.TRUE.equals(result.timingVerified));
        stripAnnotationTags(result);
        return allowed(result) ? result : null;
    }

    /**
     * Trims, then form-encodes as UTF-8, so spaces become '+'.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value.trim(), "UTF-8");
    }

    /**
     * The JSON key names come from string resources. The "lrclib" source set here is replaced by
     * candidate(). Returns null if no plain text remains after cleaning and after taking it from
     * the synced text.
     */
    private Result extractResult(Context context, JSONObject json) {
        Result result = new Result();
        result.syncedLrc = nullable(json, StringResolver.get(context, R.string.syncedLyricsKey));
        result.lyrics = nullable(json, StringResolver.get(context, R.string.plainLyricsKey));
        result.trackName = nullable(json, StringResolver.get(context, R.string.trackNameKey));
        result.artistName = nullable(json, StringResolver.get(context, R.string.artistNameKey));
        result.source = SOURCE_LRCLIB;
        stripAnnotationTags(result);
        return hasLyrics(result) ? result : null;
    }

    /**
     * The duration is added in whole seconds by integer division, so 215999 ms is sent as 215.
     * JSON or encoding failures are logged and give null.
     */
    private Result fetchExact(Context context, TrackQueryPlanner.Query query) {
        try {
            String pattern = StringResolver.get(context, R.string.lrclibGetUrl);
            String url = String.format(pattern, encode(query.artist), encode(query.title));
            if (durationMs > 0) url += "&duration=" + durationMs / 1000;
            String body = request(url, 1800);
            return body == null ? null : candidate(context, new JSONObject(body), query, SOURCE_LRCLIB);
        } catch (Exception e) {
            if (!workCancelled()) {
                Diagnostics.w("Lyrics: exact failed: " + e.getMessage());
                Logger.printStackTrace(e);
            }
            return null;
        }
    }

    /**
     * The highest matchScore wins, and with strict '>' the earliest hit wins a tie. For a manual
     * query with no artist, if accepted hits name artists that do not match the first one, the
     * whole search gives null.
     */
    private Result fetchSearch(Context context, TrackQueryPlanner.Query query) {
        try {
            String url = String.format(StringResolver.get(context, R.string.lrclibSearchUrl), encode(query.title));
            if (!query.artist.isEmpty()) url += "&artist_name=" + encode(query.artist);
            String body = request(url, 3000);
            if (body == null) return null;
            JSONArray results = new JSONArray(body);
            Result best = null;
            int bestScore = -1;
            String requestedArtist = null;
            boolean manualArtistConflict = false;
            for (int i = 0; i < results.length(); i++) {
                if (workCancelled()) return null;
                JSONObject object = results.optJSONObject(i);
                if (object == null) continue;
                Result current = candidate(context, object, query, SOURCE_LRCLIB_SEARCH);
                if (current == null) continue;
                if (query.manual && query.artist.isEmpty()) {
                    if (requestedArtist == null) {
                        requestedArtist = current.artistName;
                    } else if (!LyricsMatching.artistMatches(requestedArtist, current.artistName)) {
                        manualArtistConflict = true;
                    }
                }
                if (current.matchScore > bestScore) {
                    bestScore = current.matchScore;
                    best = current;
                }
            }
            return manualArtistConflict ? null : best;
        } catch (Exception e) {
            if (!workCancelled()) {
                Diagnostics.w("Lyrics: search failed: " + e.getMessage());
                Logger.printStackTrace(e);
            }
            return null;
        }
    }

    /**
     * Non-manual queries need an artist and confidence of at least 60; manual ones only need a
     * title. A verified synced exact hit ends the lookup. Otherwise search also runs, and its
     * result wins only with a strictly higher matchScore.
     */
    private Result fetchCatalog(Context context, TrackQueryPlanner.Query query) {
        if (query.title.isEmpty() || (!query.manual && (query.artist.isEmpty() || query.confidence < 60))) {
            return null;
        }
        Result exact = !query.artist.isEmpty() && !excluded.contains(SOURCE_LRCLIB)
                ? fetchExact(context, query) : null;
        if (exact != null && exact.syncedLrc != null && Boolean.TRUE.equals(exact.timingVerified)) {
            return exact;
        }
        // The exact lookup was not enough, so the latch is released and the waiting workers start
        // while the search runs.
        optionalStart.countDown();
        Result search = !excluded.contains(SOURCE_LRCLIB_SEARCH) ? fetchSearch(context, query) : null;
        return search != null && (exact == null || search.matchScore > exact.matchScore) ? search : exact;
    }

    /**
     * planLimit 0 builds up to 4 queries from the metadata alone, tried in order until one hits,
     * cancellation, or at most 100 ms left.
     */
    private Result fetchMusicCatalog(
            Context context, TrackResolver.Result resolvedMusic) {
        List<TrackQueryPlanner.Query> extra = new ArrayList<>();
        addMusicQueries(extra, 0, resolvedMusic);
        for (TrackQueryPlanner.Query query : extra) {
            Result result = fetchCatalog(context, query);
            if (result != null) return result;
            if (workCancelled() || remaining() <= 100) break;
        }
        return null;
    }

    /**
     * Meant for a future already known to be done; the 1 ms wait only collects its value.
     */
    private Result fetchReadyMusicCatalog(Context context) {
        return fetchMusicCatalog(context, await(musicFuture, 1));
    }

    private static void fillNames(Result result, String fallbackTrack, String fallbackArtist) {
        if (result.trackName == null || result.trackName.trim().isEmpty()) result.trackName = fallbackTrack;
        if (result.artistName == null || result.artistName.trim().isEmpty()) result.artistName = fallbackArtist;
    }

    /**
     * Cleans both texts. If the plain text ends up empty but synced text exists, the plain text is
     * rebuilt from the synced text without timestamps.
     */
    static void stripAnnotationTags(Result result) {
        if (result == null) return;
        result.lyrics = LyricsCleaner.cleanPlain(result.lyrics);
        result.syncedLrc = LyricsCleaner.cleanLrc(result.syncedLrc);
        if ((result.lyrics == null || result.lyrics.isEmpty()) && result.syncedLrc != null) {
            result.lyrics = LrcParser.stripTimestamps(
                    result.syncedLrc).trim();
        }
    }

    private boolean workCancelled() {
        return isCancelled() || requests.isCancelled() || Thread.currentThread().isInterrupted();
    }

    /**
     * Runs the whole fetch: cache check, background providers, catalog queries in planned order,
     * then a caption phase when no verified synced catalog result exists. Returns the chosen
     * result, or null.
     */
    @Override
    protected Result doInBackground(Void... ignored) {
        if (LimitedModeGate.isLimited() || workCancelled()) return null;
        // The deadline is set before any network work, so remaining() and request() share this one
        // budget.
        deadline = SystemClock.elapsedRealtime() + CHAIN_BUDGET_MS;
        try (CallScope.Binding ignoredBinding = requests.bind()) {
            // An automatic run, or a manual correction run, respects sources rejected earlier for
            // this video.
            if (!useRawTermsOnly || correctionRequest) {
                excluded.addAll(LyricsCache.rejectedSources(videoId));
            }
            if (excludeSource != null) excluded.add(excludeSource);
            LyricsCache.Entry cached = LyricsCache.get(videoId);
            if (workCancelled()) return null;
            boolean hasCached = !excluded.contains(SOURCE_CACHE)
                    && LyricsCache.usable(cached, artist, trackName, durationMs);
            // A cached ASR result shows the video has automatic captions even when no captions are
            // fetched.
            if (hasCached && SOURCE_YT_ASR.equals(cached.source)) {
                automaticSubtitlesAvailable = true;
            }
            Result result = hasCached ? fromCache(cached) : null;
            boolean resultAllowed = hasCached && allowed(result);
            // True only for an allowed cached result whose source is not ASR. The caption worker
            // then skips the ASR fallback, and a cached result whose source is also not "yt" is
            // kept when the catalog finds nothing.
            boolean asrSeed = resultAllowed && !SOURCE_YT_ASR.equals(cached.source);
            // A usable cache entry that needs no refresh is returned without any network call.
            if (resultAllowed && !LyricsCache.needsRefresh(cached)) return result;
            Context context = contextRef.get();
            if (context == null) return null;
            Diagnostics.d("Lyrics: query artist=" + artist + " track=" + trackName + " id=" + videoId
                    + " dur=" + durationMs + " manual=" + useRawTermsOnly);
            List<TrackQueryPlanner.Query> queries = new ArrayList<>(TrackQueryPlanner.plan(
                    artist, trackName, durationMs, useRawTermsOnly));
            if (!useRawTermsOnly) {
                // fetchCatalog would skip this first query, so there is nothing to give a head
                // start to.
                if (queries.isEmpty()
                        || queries.get(0).artist.isEmpty() || queries.get(0).confidence < 60) {
                    optionalStart.countDown();
                }
                // Captions are fetched unless both the yt and yt-asr sources are excluded.
                if (!excluded.contains(SOURCE_YT) || !excluded.contains(SOURCE_YT_ASR)) {
                    youtubeFuture = YT_EXEC.submit(() -> {
                        try (CallScope.Binding bg = youtubeRequests.bind()) {
                            // Give the catalog lookup a short head start.
                            optionalStart.await(CATALOG_HEAD_START_MS, TimeUnit.MILLISECONDS);
                            CallScope.checkCurrent();
                            return YoutubeCaptions.fetch(
                                    context, videoId);
                        }
                    });
                }
                musicFuture = YT_EXEC.submit(() -> {
                    try (CallScope.Binding bg = musicRequests.bind()) {
                        optionalStart.await(CATALOG_HEAD_START_MS, TimeUnit.MILLISECONDS);
                        CallScope.checkCurrent();
                        return TrackResolver.resolve(
                                videoId, artist, trackName, durationMs);
                    }
                });
                // Catches a cancellation that came while the workers were being submitted.
                if (workCancelled()) {
                    stopChildren();
                    return null;
                }
            }
            Result freshFromCatalog = null;
            boolean musicChecked = false;
            // Index of the next planned query to try. It is also the insertion point for metadata
            // queries, so they go right after the queries already tried.
            int plainQueryCount = queries.isEmpty() ? 0 : 1;
            if (!queries.isEmpty()) {
                freshFromCatalog = fetchCatalog(context, queries.get(0));
            }
            if (freshFromCatalog == null || freshFromCatalog.syncedLrc == null
                    || !Boolean.TRUE.equals(freshFromCatalog.timingVerified)) {
                optionalStart.countDown();
            }
            // With the catalog disabled, metadata queries would all fail, so resolution is
            // cancelled and treated as checked.
            if (catalogUnavailable) {
                musicRequests.cancel();
                if (musicFuture != null) musicFuture.cancel(true);
                musicChecked = true;
            }
            if (freshFromCatalog == null && !musicChecked
                    && musicFuture != null && remaining() > 0) {
                TrackResolver.Result music = await(musicFuture,
                        Math.min(YT_WAIT_MS, remaining()));
                // A timeout leaves musicChecked false, so the later loops can still use the
                // metadata once it finishes.
                musicChecked = music != null;
                addMusicQueries(queries, plainQueryCount, music);
            }
            while (freshFromCatalog == null && plainQueryCount < queries.size()
                    && remaining() > 0 && !workCancelled()) {
                freshFromCatalog = fetchCatalog(context, queries.get(plainQueryCount++));
            }
            if (workCancelled()) return null;
            // Nothing new found: keep the cached lyrics.
            if (freshFromCatalog == null && asrSeed && !SOURCE_YT.equals(cached.source)) {
                LyricsCache.markRefreshAttempt(videoId, cached);
                return result;
            }
            if (freshFromCatalog == null || freshFromCatalog.syncedLrc == null
                    || !Boolean.TRUE.equals(freshFromCatalog.timingVerified)) {
                // With nothing found, captions may use the whole remaining budget; with a catalog
                // result they get at most 2 more seconds. Example: 9000 ms left and a plain
                // catalog hit gives a 2000 ms wait.
                long captionDeadline = Math.min(deadline, SystemClock.elapsedRealtime()
                        + (freshFromCatalog == null ? remaining() : YT_WAIT_MS));
                YoutubeCaptions.Fetched youtube = null;
                Result best = freshFromCatalog;
                // Polls in slices of up to 100 ms, so metadata that finishes during the wait can
                // still start its catalog queries.
                while (remaining() > 0 && !workCancelled()) {
                    if (freshFromCatalog == null && !musicChecked && musicFuture != null
                            && musicFuture.isDone()) {
                        freshFromCatalog = fetchReadyMusicCatalog(context);
                        musicChecked = true;
                        if (freshFromCatalog != null) {
                            best = freshFromCatalog;
                            if (freshFromCatalog.syncedLrc != null
                                    && Boolean.TRUE.equals(freshFromCatalog.timingVerified)) break;
                            // A catalog result now exists, so the caption wait shrinks to at most
                            // 2 seconds from now.
                            captionDeadline = Math.min(captionDeadline,
                                    SystemClock.elapsedRealtime() + YT_WAIT_MS);
                        }
                    }
                    long captionWait = captionDeadline - SystemClock.elapsedRealtime();
                    if (youtubeFuture == null || captionWait <= 0) break;
                    youtube = await(youtubeFuture, Math.min(captionWait, 100));
                    if (youtube != null) break;
                    // Done but with no value means the fetch failed or returned nothing; one last
                    // collect, then stop waiting.
                    if (youtubeFuture.isDone()) {
                        youtube = await(youtubeFuture, 1);
                        break;
                    }
                }
                if (youtube != null && remaining() > 0 && !workCancelled()
                        && (freshFromCatalog == null || freshFromCatalog.syncedLrc == null
                        || !Boolean.TRUE.equals(freshFromCatalog.timingVerified))) {
                    // ASR availability is recorded even when ASR text is not chosen.
                    automaticSubtitlesAvailable |= youtube.hasAsr();
                    // The lambda needs effectively final copies, so it works from the values
                    // captured here.
                    Result snapshot = freshFromCatalog;
                    YoutubeCaptions.Fetched fetched = youtube;
                    boolean transactionalAsr = asrSeed;
                    // With catalog text, creator captions are matched against it; without, the
                    // creator track is used as is. ASR is a fallback only when allowed, with no
                    // catalog snapshot, no ASR-free cache, and yt-asr not excluded. Timing is
                    // checked again against the video duration.
                    captionFuture = YT_EXEC.submit(() -> {
                        try (CallScope.Binding bg = youtubeRequests.bind()) {
                            CallScope.checkCurrent();
                            Result caption = snapshot != null
                                    ? fetched.creatorForLyrics(snapshot.lyrics)
                                    : fetched.creator;
                            if (allowed(caption)) {
                                caption.timingVerified = LyricsQuality.timingFits(
                                        caption.syncedLrc, durationMs);
                                return caption;
                            }
                            if (!automaticSubtitlesAllowed
                                    || snapshot != null
                                    || transactionalAsr
                                    || excluded.contains(SOURCE_YT_ASR)) return null;
                            Result asr = fetched.asr();
                            if (!allowed(asr)) return null;
                            asr.timingVerified = LyricsQuality.timingFits(
                                    asr.syncedLrc, durationMs);
                            return asr;
                        }
                    });
                    Result watchedCaption = null;
                    // If a metadata catalog result arrives before the captions, it wins and the
                    // caption wait is dropped.
                    while (remaining() > 0 && !workCancelled()) {
                        if (freshFromCatalog == null && !musicChecked && musicFuture != null
                                && musicFuture.isDone()) {
                            Result music = fetchReadyMusicCatalog(context);
                            musicChecked = true;
                            if (music != null) {
                                best = music;
                                freshFromCatalog = music;
                                break;
                            }
                        }
                        watchedCaption = await(captionFuture,
                                Math.min(remaining(), 100));
                        if (watchedCaption != null) break;
                        if (captionFuture.isDone()) {
                            watchedCaption = await(captionFuture, 1);
                            break;
                        }
                    }
                    // Caption text replaces the catalog text but takes the catalog's artist and
                    // title.
                    if (watchedCaption != null) {
                        if (freshFromCatalog != null) {
                            watchedCaption.artistName = freshFromCatalog.artistName;
                            watchedCaption.trackName = freshFromCatalog.trackName;
                        }
                        best = watchedCaption;
                    }
                }
                // One last metadata try when nothing was found, or only ASR, and the resolver has
                // already finished.
                if (freshFromCatalog == null && !musicChecked
                        && musicFuture != null && musicFuture.isDone() && remaining() > 100
                        && (best == null || SOURCE_YT_ASR.equals(best.source))) {
                    Result music = fetchReadyMusicCatalog(context);
                    musicChecked = true;
                    if (music != null) best = music;
                }
                freshFromCatalog = best;
                // With no result and no usable cache, this blocks up to 2 s for metadata as a last
                // resort.
                if (freshFromCatalog == null && !resultAllowed && !musicChecked
                        && musicFuture != null && remaining() > 100) {
                    Result music = fetchMusicCatalog(context,
                            await(musicFuture, Math.min(YT_WAIT_MS, remaining())));
                    if (music != null) {
                        freshFromCatalog = music;
                    }
                }
            }
            if (workCancelled()) return null;
            if (freshFromCatalog == null) {
                // The refresh failed, so the allowed cached result is returned and the attempt is
                // recorded.
                if (resultAllowed) {
                    LyricsCache.markRefreshAttempt(videoId, cached);
                    return result;
                }
                Diagnostics.i("Lyrics: no validated result id=" + videoId + " calls=" + catalogCalls);
                return null;
            }
            if (!queries.isEmpty()) {
                // Missing names come from the first planned query's title and artist, or from the
                // raw terms when there is no plan.
                fillNames(freshFromCatalog, queries.get(0).title, queries.get(0).artist);
            } else {
                fillNames(freshFromCatalog, trackName, artist);
            }
            stripAnnotationTags(freshFromCatalog);
            // Cleaning can change the text keys, so the result is checked against the excluded set
            // again.
            if (!allowed(freshFromCatalog)) return null;
            Result verifiedResult = freshFromCatalog;
            // The cache is written only while the request scope is active; if it was cancelled,
            // the run returns null.
            if (!requests.commitIfActive(() -> LyricsCache.putVerified(
                    videoId, verifiedResult, artist, trackName, useRawTermsOnly))) {
                return null;
            }
            // A successful manual search clears this video's stored rejections; a correction run
            // keeps them.
            if (useRawTermsOnly && !correctionRequest) {
                requests.commitIfActive(() -> LyricsCache.clearRejections(videoId));
            }
            Diagnostics.i("Lyrics: DONE id=" + videoId
                    + " source=" + freshFromCatalog.source + " record=" + freshFromCatalog.recordId
                    + " chars=" + freshFromCatalog.lyrics.length() + " timing=" + freshFromCatalog.timingVerified);
            // Cancellation after the cache write still gives null, so onPostExecute sees nothing.
            if (workCancelled()) freshFromCatalog = null;
            return freshFromCatalog;
        } catch (Exception e) {
            if (!workCancelled()) {
                Diagnostics.w("Lyrics: fetch failed: " + e.getMessage());
                Logger.printStackTrace(e);
            }
            return null;
        } finally {
            stopChildren();
        }
    }

    /**
     * Posts one LyricsEvent when the run was not cancelled. Lyrics, synced text and source are
     * sent only when lyrics are non-empty, while names are sent whenever a result exists. If
     * posting throws, it posts a not-found event instead.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (workCancelled()) return;
        try {
            boolean found = result != null && result.lyrics != null && !result.lyrics.isEmpty();
            EventBus.getDefault().post(new Events.LyricsEvent(found ? result.lyrics : null, found ? result.syncedLrc : null, videoId,
                    result != null ? result.trackName : null, result != null ? result.artistName : null, found,
                    found ? result.source : null));
        } catch (Exception e) {
            Logger.printStackTrace(e);
            try {
                EventBus.getDefault().post(new Events.LyricsEvent(null, null, videoId, null, null, false));
            } catch (Exception ignored) {}
        }
    }
}
