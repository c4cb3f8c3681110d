/*
 * Resolves a stream URL for one track on an AsyncTask worker and reports the outcome to an
 * optional listener on the UI thread. onPreExecute announces the start; doInBackground may fill in
 * audio metadata from a song lookup, then returns a cached URL if it still validates, and
 * otherwise falls through to the subclass's backgroundProcess. onPostExecute treats any result
 * that does not parse as a URL as an error code and anything else as success. Subclasses supply
 * the extraction, a log name and the type, audio or video.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class StreamLinkTask extends AsyncTask<Object, Integer, String> {
    // Extractor result codes. Callers should treat any of these as a failure.
    public static final String ERR_NET = "0";
    public static final String ERR_RESP = "1";
    public static final String ERR_UNK = "2";
    public static final String ERR_MAX = "3";
    public static final String ERR_TOO_LONG = "4";
    public static final String ERR_FAKE = "5";     // returned when MainActivity.laterSelected is set
    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;
    public static int[] ENGINES = {3, 7, 10};
    VideoTrack t;
    /**
     * Stays -1 unless a subclass assigns it; this value is what the listener receives as the
     * engine id.
     */
    int engineID = -1;
    private final boolean isStreamRequest;
    protected WeakReference<Context> c;
    /** Told of the start and the result; null when the caller reads the result itself. */
    private final DownloadResultListener listener;

    public StreamLinkTask(VideoTrack t, Context context, boolean isStreamRequest) {
        this(t, context, isStreamRequest, null);
    }

    public StreamLinkTask(VideoTrack t, Context context, boolean isStreamRequest, DownloadResultListener listener) {
        this.listener = listener;
        this.t = t;
        this.isStreamRequest = isStreamRequest;
        // Held weakly, so if the context has been collected by the time the worker runs, the
        // metadata and cache steps are skipped and only backgroundProcess runs.
        this.c = new WeakReference<>(context);
    }
    private int getEngineId() {
        return engineID;
    }

    /**
     * Implementation method of background process to extract stream link
     *
     */
    protected abstract String backgroundProcess();

    @Override
    protected String doInBackground(Object... objects) {
        try {
            // When the flag is set, the task waits three seconds and returns ERR_FAKE without
            // touching cache or extractor; an interrupted sleep is logged and the normal path
            // continues.
            if(MainActivity.laterSelected) {
                Thread.sleep(3000);
                return ERR_FAKE;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        final Context context = c.get();
        if (context != null) {
            // Only audio tracks with no album get metadata. The query gains the channel title when
            // the title lacks a " - " separator, e.g. title "Song" on channel "Band" becomes "Band
            // - Song". Any failure here is logged and does not stop the task.
            if(getType() == TYPE_AUDIO && this.t.album == null) { //fetch metadata
                try {
                    String query = this.t.title;
                    if(!this.t.title.contains(" - ") && this.t.channelTitle != null && !this.t.channelTitle.isEmpty()) {
                        query = this.t.channelTitle + " - " + this.t.title;
                    }
                    ITunesSongLookup track = new ITunesSongLookup(query, context);
                    if (track.isSucceed()) {
                        if (track.getSongAlbum() != null)
                            this.t.metaData.setAlbum(track.getSongAlbum());
                        if (track.getSongArtist() != null)
                            this.t.metaData.setArtist(track.getSongArtist());
                        if (track.getSongName() != null)
                            this.t.metaData.setTitle(track.getSongName());
                        if (track.getArtworkUrlCustomSized(1000, context) != null)
                            this.t.metaData.setArtworkURL(track.getArtworkUrlCustomSized(1000, context));
                    }
                } catch (Throwable throwable) {
                    Diagnostics.w("AnnuallyArabLaporanBefore: metadata fetch failed");
                    Logger.printStackTrace(throwable);
                }
            }
            try {
                // if cache valid, return it, otherwise execute running task
                String cache = StreamUrlCache.get(context, this.t.videoId, getType());
                // A cached URL is returned only after HttpHelper.getStatus accepts it; a rejected
                // one is invalidated so later lookups miss, and extraction runs instead. An
                // exception anywhere in this check also falls through to backgroundProcess.
                if (cache != null && !cache.isEmpty()) {
                    long validateStart = SystemClock.elapsedRealtime();
                    boolean status = HttpHelper.getStatus(cache, false);
                    long validateElapsedMs = SystemClock.elapsedRealtime() - validateStart;
                    // The 3000 ms threshold only triggers a warning; the cached result is still
                    // used or dropped by its status alone.
                    if (validateElapsedMs > 3000) {
                        // Log slow validation so the latency is visible in logs.
                        Diagnostics.w("AnnuallyArabLaporanBefore: cache validate slow " + validateElapsedMs + "ms id=" + this.t.videoId);
                    }
                    if (status) {
                        Diagnostics.d("AnnuallyArabLaporanBefore: cache hit id=" + this.t.videoId);
                        return cache;
                    } else {
                        Diagnostics.d("AnnuallyArabLaporanBefore: cache stale, invalidated id=" + this.t.videoId);
                        StreamUrlCache.invalidate(this.t.videoId, getType());
                    }
                }
            } catch (Exception ox) {
                Diagnostics.w("AnnuallyArabLaporanBefore: cache check failed");
                Logger.printStackTrace(ox);
            }
        }
        return backgroundProcess();
    }

    /**
     * A name for background task for debugging in logs
     *
     * @return background process name
     */
    protected abstract String getName();

    @Override
    protected void onPostExecute(String result) {
        // Diagnostic only: logs a result that is not a valid URL.
        try {
            // A null result is routed into the malformed branch so it is reported as an error
            // rather than passed to the URL constructor.
            if (result == null) throw new MalformedURLException("null result");
            new URL(result);
        } catch (MalformedURLException x) {
            Diagnostics.w("AnnuallyArabLaporanBefore: invalid result: " + result + " engine=" + getEngineId());
            // Recognised error strings are passed through unchanged; any other string that fails
            // URL parsing, including ERR_UNK itself, is reported as ERR_UNK.
            String code = (ERR_NET.equals(result) || ERR_RESP.equals(result) || ERR_MAX.equals(result)
                    || ERR_TOO_LONG.equals(result) || ERR_FAKE.equals(result)) ? result : ERR_UNK;
            if (listener != null) listener.onDownloadError(t, isStreamRequest, getEngineId(), code, getType(), false);
            super.onPostExecute(result);
            return;
        }
        // Success only means the result parsed as a URL; reachability is not checked here.
        if (listener != null) listener.onDownloadComplete(t, isStreamRequest, result, getType(), getEngineId());
        super.onPostExecute(result);
    }

    /**
     * Runs on the UI thread before [#doInBackground].
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    @Override
    protected void onPreExecute() {
        if (listener != null) listener.onDownloadStarted(t, isStreamRequest, getType());
        super.onPreExecute();
    }

    protected abstract int getType();
}
