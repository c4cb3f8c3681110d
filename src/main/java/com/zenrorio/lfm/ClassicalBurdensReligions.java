package com.zenrorio.lfm;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfo;

/**
 * Background worker that resolves the titles of the queued items of a shared playlist,
 * first from titles already known locally, then via YouTube's oEmbed endpoint or
 * NewPipe's stream extractor.
 */
public class ClassicalBurdensReligions extends Worker {

    /**
     * Input key for the playlist id. doWork fails outright when it is missing or not positive.
     */
    public static final String INPUT_PLAYLIST_ID = "playlistId";

    /** Timeout for a single lookup, in seconds. */
    private static final long PER_LOOKUP_TIMEOUT_SEC = 15;

    /**
     * A row gets at most 4 lookups per run; later runs continue from the attempt count stored in
     * the queue.
     */
    private static final int ATTEMPTS_PER_SESSION = 4; // per worker session (retry() re-enqueues)
    // oEmbed first: no extractor needed. NewPipe is the fallback for the remaining attempts of a session.
    private static final int NEWPIPE_ATTEMPTS_PER_SESSION = 2;
    private static final int OEMBED_ATTEMPTS_PER_SESSION = 2;
    /**
     * With 4 attempts per session, a row that never resolves is dropped after 3 full sessions (12
     * / 4).
     */
    private static final int MAX_TOTAL_ATTEMPTS = 12;   // across all sessions -> dropped from the queue afterwards

    // Dedicated HTTP client for the oEmbed lookups of this worker.
    private static final String UA = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final int HTTP_CONNECT_TIMEOUT_MS = 10000;
    private static final int HTTP_READ_TIMEOUT_MS = 10000;
    /**
     * Volatile so the double-checked read in getHttpClient never sees a partly built client. One
     * client is shared by every worker instance.
     */
    private static volatile OkHttpClient HTTP_CLIENT;

    public ClassicalBurdensReligions(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private static OkHttpClient getHttpClient() {
        OkHttpClient local = HTTP_CLIENT;
        if (local != null) return local;
        synchronized (ClassicalBurdensReligions.class) {
            local = HTTP_CLIENT;
            if (local == null) {
                local = new OkHttpClient.Builder()
                        .connectTimeout(HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        .readTimeout(HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        .build();
                HTTP_CLIENT = local;
            }
            return local;
        }
    }

    /** Broadcast the playlist's current track count. */
    private static void postChanged(long playlistId, int totalCount) {
        // Posting errors are swallowed so a broadcast can never abort the worker.
        try { EventBus.getDefault().post(new Events.PlaylistContentChangedEvent(playlistId, totalCount)); } catch (Exception ignored) {}
    }

    private static void postItemResolved(long playlistId, String videoId, String title) {
        // title == null => this item could not be resolved in this session.
        try { EventBus.getDefault().post(new Events.PlaylistShareItemResolvedEvent(playlistId, videoId, title)); } catch (Exception ignored) {}
    }

    /** Title via NewPipe's stream extractor. Throws on failure. */
    private static String resolveViaNewPipe(Context context, String videoId) throws Exception {
        String url = String.format(StringResolver.get(context, R.string.TimScientificYawaPresentJournal), videoId);
        StreamExtractor extractor = NewPipe.getService(0).getStreamExtractor(url);
        DataClient.forceLocale(extractor);
        StreamInfo streamInfo = StreamInfo.getInfo(extractor);
        return streamInfo != null ? streamInfo.getName() : null;
    }

    /**
     * Title via YouTube's public oEmbed endpoint. Returns null on 401/403/404, a missing or empty
     * body, or a missing title; throws on any other non-200 status.
     */
    private static String resolveViaOEmbed(String videoId) throws Exception {
        // The watch URL is pre-encoded because it is itself the value of the url query parameter.
        String url = "https://www.youtube.com/oembed?url=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3D"
                + videoId + "&format=json";
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", UA)
                .header("Accept", "application/json")
                .build();
        try (Response response = getHttpClient().newCall(request).execute()) {
            int code = response.code();
            // These statuses mean oEmbed has no title for this id. Null is returned instead of
            // throwing, but doWork still counts it as a failed attempt.
            if (code == 401 || code == 403 || code == 404) return null;
            if (code != 200) throw new IOException("oembed http " + code);
            ResponseBody body = response.body();
            if (body == null) return null;
            String bodyString = body.string();
            if (bodyString.isEmpty()) return null;
            JSONObject json = new JSONObject(bodyString);
            // With a null fallback, a missing key yields null rather than a string.
            String title = json.optString("title", null);
            return (title == null || title.isEmpty()) ? null : title;
        }
    }

    /** Run a resolve function in a short-lived thread with a hard timeout on get() (see PER_LOOKUP_TIMEOUT_SEC). */
    private static String runWithTimeout(Callable<String> call) throws Exception {
        // A fresh executor per call, so a hung lookup never blocks the next one. The daemon thread
        // does not keep the process alive.
        ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "playlist-share-resolve-call");
            t.setDaemon(true);
            return t;
        });
        try {
            Future<String> future = exec.submit(call);
            try {
                return future.get(PER_LOOKUP_TIMEOUT_SEC, TimeUnit.SECONDS);
            } catch (TimeoutException te) {
                // Interrupts the lookup thread. A call that ignores interrupts may keep running,
                // but its result is discarded.
                future.cancel(true);
                throw te;
            }
        } finally {
            // Also runs on success and on failure, so no executor outlives the call.
            exec.shutdownNow();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        long playlistId = getInputData().getLong(INPUT_PLAYLIST_ID, -1L);
        // Failure rather than retry, since a rerun with the same input cannot succeed.
        if (playlistId <= 0) return Result.failure();

        Context ctx = getApplicationContext();
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        // The claim token must be passed to every later ownership call for this playlist.
        Object claim = PlaylistResolveTracker.beginWorker(playlistId, this::isStopped);
        if (claim == null) {
            // No claim for this playlist; retry later.
            return Result.retry();
        }
        // A stopped session returns retry() without finishing its claim.
        boolean stoppedForRetry = false;
        try {
            // Skip (and clear the queue) if the target playlist no longer exists.
            if (!db.playlistExists(playlistId)) {
                try { Diagnostics.i("PlaylistShareResolve: target playlist gone, skip pid=" + playlistId); } catch (Exception ignored) {}
                db.resolveQueueClear(playlistId);
                return Result.success();
            }

            ArrayList<String[]> pending = db.resolveQueueGet(playlistId);
            if (pending.isEmpty()) return Result.success();

            // Counted once up front. Title updates do not change the count, which is recounted in
            // the finally block.
            int total = db.countTracksInPlaylist(playlistId);

            ArrayList<String> pendingIds = new ArrayList<>(pending.size());
            // Queue rows are {videoId, attempt count as text}.
            for (String[] row : pending) pendingIds.add(row[0]);
            // The finally block still calls finish when start refuses.
            if (!PlaylistResolveTracker.start(playlistId, claim, pendingIds)) return Result.success();

            // Broadcast the current total right away.
            postChanged(playlistId, total);

            // Titles already known locally are applied first; oEmbed and NewPipe remain the fallback.
            Map<String, String> cachedTitles = db.findKnownTitlesForVideoIds(pendingIds);

            try { Diagnostics.i("PlaylistShareResolve: session start pid=" + playlistId
                        + " queueSize=" + pending.size() + " total=" + total); } catch (Exception ignored) {}

            int checkCounter = 0;
            int processed = 0;
            int knownHits = 0;
            int oembedHits = 0;
            int newpipeHits = 0;
            int failedCount = 0;
            int givenUp = 0;

            for (String[] row : pending) {
                // Another worker took over this playlist. Stop quietly and leave its rows alone.
                if (!PlaylistResolveTracker.isOwner(playlistId, claim)) {
                    return Result.success();
                }
                if (isStopped()) {
                    stoppedForRetry = true;
                    try { Diagnostics.i("PlaylistShareResolve: stopped early pid=" + playlistId + " resolved=" + processed); } catch (Exception ignored) {}
                    return Result.retry();
                }
                // Periodic in-loop existence check: the playlist could be deleted
                // while this session is still mid-queue -- clear the queue and finish.
                if (++checkCounter >= 10) {
                    checkCounter = 0;
                    if (!db.playlistExists(playlistId)) {
                        try { Diagnostics.i("PlaylistShareResolve: playlist deleted mid-loop, stop pid=" + playlistId); } catch (Exception ignored) {}
                        db.resolveQueueClear(playlistId);
                        return Result.success();
                    }
                }

                String videoId = row[0];
                int attempts = 0;
                // An unparsable count starts at 0, which gives the row a full fresh budget.
                try { attempts = Integer.parseInt(row[1]); } catch (NumberFormatException ignored) {}

                // Skip the network lookup entirely when this videoId's title is already known locally.
                String cachedTitle = cachedTitles.get(videoId);
                if (cachedTitle != null) {
                    // A title counts only when a track row was actually updated.
                    int updated = db.updateTrackTitleInPlaylist(playlistId, videoId, cachedTitle);
                    if (updated > 0) {
                        processed++;
                        knownHits++;
                        db.resolveQueueRemove(playlistId, videoId);
                        PlaylistResolveTracker.markResolved(playlistId, claim, videoId);
                        postItemResolved(playlistId, videoId, cachedTitle);
                        continue;
                    }
                    // A known title that fails to persist is not treated as resolved -- fall through to the lookups.
                }

                int sessionAttempts = 0;
                String resolvedTitle = null;

                // Both limits apply. For example, a row stored at 10 attempts gets only 2 more
                // here, and both are oEmbed.
                while (sessionAttempts < ATTEMPTS_PER_SESSION && attempts < MAX_TOTAL_ATTEMPTS) {
                    if (!PlaylistResolveTracker.isOwner(playlistId, claim)) {
                        return Result.success();
                    }
                    if (isStopped()) {
                        stoppedForRetry = true;
                        try { Diagnostics.i("PlaylistShareResolve: stopped mid-retry pid=" + playlistId + " vid=" + videoId); } catch (Exception ignored) {}
                        return Result.retry();
                    }

                    attempts++;
                    sessionAttempts++;
                    // The attempt is stored before the lookup, so a stop or crash during it still
                    // uses up budget.
                    db.resolveQueueUpdateAttempts(playlistId, videoId, attempts);

                    // The first OEMBED_ATTEMPTS_PER_SESSION attempts of a session use oEmbed, the rest NewPipe.
                    final boolean useOEmbed = sessionAttempts <= OEMBED_ATTEMPTS_PER_SESSION;
                    final String lookupId = videoId;
                    try {
                        resolvedTitle = useOEmbed
                                ? runWithTimeout(() -> resolveViaOEmbed(lookupId))
                                : runWithTimeout(() -> resolveViaNewPipe(ctx, lookupId));
                        // Ownership is checked again after the slow lookup, before writing
                        // anything.
                        if (!PlaylistResolveTracker.isOwner(playlistId, claim)) return Result.success();
                        // Only a successfully applied title counts as resolved; anything else is a failed attempt.
                        if (resolvedTitle != null && !resolvedTitle.isEmpty()) {
                            int updated = db.updateTrackTitleInPlaylist(playlistId, videoId, resolvedTitle);
                            if (updated > 0) {
                                processed++;
                                if (useOEmbed) oembedHits++; else newpipeHits++;
                                break;
                            }
                        }
                        // Reached only when no title was applied. The null makes this a failed
                        // attempt and the while loop tries again.
                        resolvedTitle = null;
                    } catch (TimeoutException te) {
                        resolvedTitle = null;
                        try { Diagnostics.w("PlaylistShareResolve: timeout id=" + videoId + " attempt=" + attempts + " " + (useOEmbed ? "oembed" : "newpipe")); } catch (Exception ignored) {}
                    } catch (Exception e) {
                        resolvedTitle = null;
                        try { Diagnostics.v("PlaylistShareResolve: id=" + videoId
                                + " attempt=" + attempts + " " + (useOEmbed ? "oembed" : "newpipe")
                                + " failed: " + e.getMessage()); } catch (Exception ignored) {}
                        Logger.printStackTrace(e);
                    }
                }

                // Non-null only when the break above ran after a successful update.
                if (resolvedTitle != null) {
                    db.resolveQueueRemove(playlistId, videoId);
                } else {
                    failedCount++;
                    // Total attempt budget exhausted -> drop from the queue.
                    if (attempts >= MAX_TOTAL_ATTEMPTS) {
                        db.resolveQueueRemove(playlistId, videoId);
                        givenUp++;
                    }
                }
                // Report the outcome for every processed queue row, resolved or not.
                PlaylistResolveTracker.markResolved(playlistId, claim, videoId);
                // A null title tells listeners that this row stays unresolved for now.
                postItemResolved(playlistId, videoId, resolvedTitle);
            }

            try { Diagnostics.i("PlaylistShareResolve: session done pid=" + playlistId
                        + " resolved=" + processed + " knownHits=" + knownHits + " oembedHits=" + oembedHits
                        + " newpipeHits=" + newpipeHits + " failed=" + failedCount + " givenUp=" + givenUp); } catch (Exception ignored) {}
            return Result.success();
        } finally {
            // Skipped after a stop, so the claim stays held for the retried run. The recount is
            // broadcast only when finish reports true.
            if (!stoppedForRetry && PlaylistResolveTracker.finish(playlistId, claim)) {
                postChanged(playlistId, db.countTracksInPlaylist(playlistId));
            }
        }
    }
}
