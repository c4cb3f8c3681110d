/*
 * Turns typed text into remote autocomplete requests and stores the finished results in a cache
 * before telling the listener which query is ready. onTyped normalizes the text, then either stops
 * (on an empty query, a cached query or an active backoff) or schedules fetch after the debounce.
 * fetch builds the URL from a string resource and enqueues it with OkHttp. Both callbacks return
 * to the main handler before touching active, generation or failedUntilElapsed. The listener
 * receives only the query; the suggestions go to
 * TangerangComparativeRefersGeographicalMountains.putCachedRemote. After release, onTyped calls do
 * nothing.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;

/**
 * Coalesced, throttled remote autocomplete.
 * <p>
 * Rules enforced:
 * <ul>
 *   <li>Debounce ~200ms before hitting network.</li>
 *   <li>At most one in-flight request; a new typed query cancels the previous call.</li>
 *   <li>Results callback runs on the main thread with the query the results are for.</li>
 *   <li>After a failed request, new fetches are skipped for a short backoff period.</li>
 * </ul>
 * Network work runs on OkHttp's own dispatcher; every network callback is reposted to
 * {@link #main}, where the state is read and changed.
 */
final class RemoteSuggester {
    private static final long DEBOUNCE_MS = 200L;
    /**
     * A failed or unreadable response blocks new fetches for 15 s, counted from when the failure
     * is handled on the main thread.
     */
    private static final long FAILURE_BACKOFF_MS = 15_000L;
    /** Cap on parsed suggestions. */
    private static final int MAX_RESULTS = 10;

    interface Listener {
        void onRemoteSuggestionsReady(@NonNull String query);
    }

    /**
     * Stores the application context, so the instance holds no reference to the Context it was
     * given.
     */
    private final Context appContext;
    final Listener listener;
    private final OkHttpClient client;
    final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The debounced runnable that has not run yet; null when nothing is scheduled.
     */
    private Runnable pending;
    /**
     * The call most recently enqueued by fetch, cleared when it is cancelled or when its callback
     * reaches the main thread.
     */
    Call active;
    /**
     * Each fetch, and each query answered from the cache, increments this. A callback acts on
     * backoff or the listener only if its captured
     * value still matches, so only the newest fetch counts.
     */
    int generation;
    /**
     * elapsedRealtime deadline of the failure backoff; 0 means no backoff.
     */
    long failedUntilElapsed;
    boolean released;

    RemoteSuggester(@NonNull Context context, @NonNull Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        // Short timeouts and no retries.
        client = HttpHelper.getClient().newBuilder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .callTimeout(3, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    /** Debounces and cancels prior work. */
    void onTyped(String raw) {
        try {
            if (released) return;
            // Any scheduled fetch is dropped first, so only the last text typed within 200 ms
            // reaches fetch.
            cancelPending();
            String query = TangerangComparativeRefersGeographicalMountains.normalizeQuery(raw);
            if (query.isEmpty()) {
                cancelActive();
                return;
            }
            // A cached query needs no request: the in-flight call is cancelled, and the generation
            // bump keeps any earlier reply from reaching the listener.
            if (TangerangComparativeRefersGeographicalMountains.hasCachedRemote(query)) {
                cancelActive();
                generation++;
                return;
            }
            // During backoff nothing is scheduled, and any call already in flight is left running.
            if (SystemClock.elapsedRealtime() < failedUntilElapsed) return;
            pending = () -> {
                // Clears the field before fetching, so pending is non-null only while a fetch is
                // still waiting.
                pending = null;
                try {
                    fetch(query);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            };
            main.postDelayed(pending, DEBOUNCE_MS);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private void cancelPending() {
        if (pending != null) {
            try {
                main.removeCallbacks(pending);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            pending = null;
        }
    }

    /** Stop everything in-flight. Safe to call repeatedly. */
    void cancel() {
        try {
            cancelPending();
            cancelActive();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private void cancelActive() {
        if (active != null) {
            try {
                active.cancel();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            active = null;
        }
    }

    void release() {
        released = true;
        cancel();
    }

    private void fetch(@NonNull String query) {
        // Cancels the previous call before taking a new generation, keeping at most one request in
        // flight.
        cancelActive();
        final int requestGeneration = ++generation;
        final long startMs = SystemClock.elapsedRealtime();
        final Call call;
        try {
            // The query is URL-encoded and substituted into the suggestUrlFormat resource.
            String url = String.format(StringResolver.get(appContext, R.string.suggestUrlFormat),
                    Uri.encode(query));
            call = client.newCall(new Request.Builder().url(url).build());
        } catch (Exception e) {
            Diagnostics.w("Suggest: request build failed "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            // A request that cannot be built leaves generation bumped but sets no backoff and no
            // active call.
            return;
        }
        active = call;
        try {
            Diagnostics.d("Suggest: fetch len=" + query.length() + " q=" + query);
        } catch (Exception e2) {
            Diagnostics.d("Suggest: fetch");
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A cancelled call is dropped silently, so the cancellation that follows new
                // typing never starts a backoff.
                if (call.isCanceled()) return;
                main.post(() -> {
                    try {
                        // Clears active only if no newer call has replaced it.
                        if (active == call) active = null;
                        if (requestGeneration != generation) return;
                        failedUntilElapsed = SystemClock.elapsedRealtime() + FAILURE_BACKOFF_MS;
                        Diagnostics.w("Suggest: fetch failed "
                                + e.getClass().getSimpleName() + " backoff=" + (FAILURE_BACKOFF_MS / 1000) + "s");
                    } catch (Exception ex) {
                        Logger.printStackTrace(ex);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                final int code = response.code();
                List<String> results = null;
                Throwable readError = null;
                // Reading and parsing happen here on the OkHttp thread; try-with-resources closes
                // the response on every path, including parse errors.
                try (response) {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        results = parse(body.string());
                    }
                } catch (Throwable e) {
                    readError = e;
                }
                // Cancelling a call can also surface here as a read error, so such errors are
                // logged only for calls that were not cancelled.
                if (readError != null) {
                    if (!call.isCanceled()) {
                        Diagnostics.w("Suggest: response read failed "
                                + readError.getClass().getSimpleName() + ": " + readError.getMessage());
                        Logger.printStackTrace(readError);
                    }
                }
                final List<String> parsed = results;
                if (call.isCanceled()) return;
                main.post(() -> {
                    try {
                        if (active == call) active = null;
                        // A null list means a non-success code, a missing body, or a read or parse
                        // error; each one starts a backoff only if this call is still the newest.
                        if (parsed == null) {
                            if (requestGeneration == generation) {
                                failedUntilElapsed = SystemClock.elapsedRealtime() + FAILURE_BACKOFF_MS;
                                Diagnostics.w("Suggest: bad response code=" + code);
                            }
                            return;
                        }
                        // A success clears the backoff and fills the cache even for an older
                        // generation; only the listener call is limited to the newest request
                        // while not released.
                        failedUntilElapsed = 0L;
                        TangerangComparativeRefersGeographicalMountains.putCachedRemote(query, parsed);
                        Diagnostics.d("Suggest: got " + parsed.size()
                                + " in " + (SystemClock.elapsedRealtime() - startMs) + "ms");
                        if (!released && requestGeneration == generation) {
                            listener.onRemoteSuggestionsReady(query);
                        }
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                });
            }
        });
    }

    /** Parse the second element of the JSON array into capped, trimmed, non-empty suggestions in order. */
    static List<String> parse(String json) throws Exception {
        List<String> out = new ArrayList<>(MAX_RESULTS);
        // Null or empty text yields an empty list rather than an exception.
        if (json == null || json.isEmpty()) return out;
        JSONArray root = new JSONArray(json);
        // An array with no second element yields no suggestions; a second element that is not an
        // array makes getJSONArray throw, which onResponse treats as a failed read.
        if (root.length() <= 1) return out;
        JSONArray data = root.getJSONArray(1);
        for (int i = 0; i < data.length() && out.size() < MAX_RESULTS; i++) {
            String title = data.optString(i, null);
            // Stops once 10 entries are kept; for example ["q", [" a ", "", "b"]] gives ["a",
            // "b"].
            if (title != null && !title.trim().isEmpty()) out.add(title.trim());
        }
        return out;
    }
}
