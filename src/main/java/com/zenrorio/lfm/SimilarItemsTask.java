/*
 * Loads items related to a video through the NewPipe extractor on a shared two-thread pool and
 * reports them on the main thread. fetchSimilar turns each related stream into a VideoTrack, drops
 * entries that match a stored blocklist or fail ContentFilterStore, then applies download flags.
 * Any failure is caught there; a network cause found in the exception chain is stored in instance
 * fields, and the posted callback reads them to choose onSimilarError over onSimilarCompleted.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class SimilarItemsTask {
    /**
     * Static, so every task shares the same two workers and at most two fetches run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Results are posted here so listeners run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String videoUrl;
    private final SimilarListener listener;
    private final StreamingService streamingService;
    /**
     * Written by fetchSimilar on a worker thread and read in the posted callback; these fields
     * stay unset unless a network-type cause is found.
     */
    private boolean networkError;
    private String networkErrorDetail;
    private String networkErrorMessage;

    SimilarItemsTask(String videoUrl, SimilarListener listener, StreamingService streamingService) {
        this.videoUrl = videoUrl;
        this.listener = listener;
        this.streamingService = streamingService;
    }

    interface SimilarListener {
        void onSimilarCompleted(java.util.ArrayList<VideoTrack> items);

        void onSimilarError(boolean isNetworkError, String detail, String message);
    }

    /**
     * Never returns null. A null context, limited mode, or missing or empty related items give an
     * empty list, and a failure returns whatever was added before the exception.
     */
    private java.util.ArrayList<VideoTrack> fetchSimilar(Context context) {
        java.util.ArrayList<VideoTrack> tracks = new java.util.ArrayList<>();
        if (context == null) {
            return tracks;
        }
        if (LimitedModeGate.isLimited()) {
            return tracks;
        }
        // Permissions are read before the network call and passed to applyDownloadFlags at the
        // end.
        boolean canDownloadAudio = MainActivity.isAudioPermissionGranted(context);
        boolean canDownloadVideo = MainActivity.isVideoPermissionGranted(context);
        try {
            Diagnostics.d("Similar: fetching related items url=" + videoUrl);
            java.util.List<org.schabi.newpipe.extractor.InfoItem> items = StreamInfo.getInfo(streamingService, videoUrl).getRelatedItems();
            if (items == null) {
                Diagnostics.d("Similar: no related items returned");
                return tracks;
            }
            if (items.isEmpty()) {
                Diagnostics.d("Similar: no related items returned");
                return tracks;
            }
            try {
                Diagnostics.d("Similar: got " + items.size() + " related items");
            } catch (Exception logError) {
                Diagnostics.d("Similar: got related items");
            }
            boolean isYoutubeService = streamingService instanceof YoutubeService;
            // Terms are lowercased once; entries that are blank after trimming are counted and
            // skipped, and entries raising JSONException are dropped without a log.
            org.json.JSONArray blocklist = RestArchaeologyCornelis.getJSONArray(context, StringResolver.getString(R.string.similar_blocklist_key), null);
            java.util.ArrayList<String> blocklistTerms = new java.util.ArrayList<>();
            int invalidBlockRules = 0;
            if (blocklist != null) {
                for (int i = 0; i < blocklist.length(); i++) {
                    try {
                        // Surrounding spaces stay in the stored term; trimming is used only for
                        // the emptiness test.
                        String term = blocklist.getString(i).toLowerCase(Locale.ENGLISH);
                        if (term.trim().isEmpty()) {
                            invalidBlockRules++;
                        } else {
                            blocklistTerms.add(term);
                        }
                    } catch (org.json.JSONException ignored) {
                    }
                }
            }
            if (invalidBlockRules > 0) {
                Diagnostics.w("Similar: ignored empty blocklist rules=" + invalidBlockRules);
            }
            for (org.schabi.newpipe.extractor.InfoItem info : items) {
                if (info.getInfoType() != org.schabi.newpipe.extractor.InfoItem.InfoType.STREAM) continue;
                StreamInfoItem stream = (StreamInfoItem) info;
                if (!blocklistTerms.isEmpty()) {
                    String title = stream.getName() != null ? stream.getName().toLowerCase(Locale.ENGLISH) : "";
                    String channel = stream.getUploaderName() != null ? stream.getUploaderName().toLowerCase(Locale.ENGLISH) : "";
                    boolean blocked = false;
                    for (String term : blocklistTerms) {
                        // Plain substring match on lowercased text, so a term "live" also blocks a
                        // title containing "delivery".
                        if (title.contains(term) || channel.contains(term)) {
                            blocked = true;
                            break;
                        }
                    }
                    if (blocked) continue;
                }
                String relUrl = stream.getUrl();
                if (relUrl == null) continue;
                String relTitle = stream.getName();
                String relAuthor = stream.getUploaderName();
                String duration = SearchLookupTask.getDurationString(stream.getDuration());
                String thumbUrl = null;
                try {
                    // Takes the first thumbnail; an empty or missing list leaves thumbUrl null
                    // after logging.
                    thumbUrl = stream.getThumbnails().get(0).getUrl();
                } catch (Exception ex) {
                    Logger.printStackTrace(ex);
                }
                // Non-YouTube items, and YouTube URLs whose id cannot be extracted, use the URL's
                // hashCode as id, so the id may be a negative number such as "-12345".
                String relVideoId = isYoutubeService ? SearchLookupTask.extractVideoIdFromUrl(relUrl) : String.valueOf(relUrl.hashCode());
                if (relVideoId == null) {
                    relVideoId = String.valueOf(relUrl.hashCode());
                }
                VideoTrack track = new VideoTrack(context, relTitle, relAuthor, thumbUrl, relUrl, relVideoId, false, false);
                track.setDurationText(duration);
                // This is the flag that NewPipeLinkProvider passes as getLink's alternative
                // argument.
                track.isSoundcloud = !isYoutubeService;
                if (ContentFilterStore.shouldShow(context, track)) {
                    tracks.add(track);
                }
            }
            SearchLookupTask.applyDownloadFlags(tracks, context, canDownloadAudio, canDownloadVideo);
        } catch (Throwable e) {
            Diagnostics.w("Similar: fetch failed url=" + videoUrl);
            Diagnostics.w(e);
            Logger.printStackTrace(e);
            // The identity set stops the cause walk from looping on a cyclic chain.
            java.util.Set<Throwable> visited = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            for (Throwable cause = e; cause != null && visited.add(cause); cause = cause.getCause()) {
                // The first network-type cause decides the category; SSLHandshakeException is
                // tested before the general SSL branch because it is a subclass of SSLException.
                if (cause instanceof UnknownHostException
                        || cause instanceof InterruptedIOException
                        || cause instanceof SocketException
                        || cause instanceof SSLException) {
                    networkError = true;
                    if (cause instanceof UnknownHostException) {
                        networkErrorDetail = "dns";
                    } else if (cause instanceof InterruptedIOException) {
                        networkErrorDetail = "timeout";
                    } else if (cause instanceof SocketException) {
                        networkErrorDetail = "connect";
                    } else if (cause instanceof SSLHandshakeException) {
                        networkErrorDetail = "ssl_handshake";
                    } else {
                        networkErrorDetail = "ssl";
                    }
                    networkErrorMessage = cause.getClass().getSimpleName() + ": " + cause.getMessage();
                    break;
                }
            }
        }
        return tracks;
    }

    /**
     * The worker keeps only the application context, not the passed one; the listener is checked
     * for null only when the result is delivered.
     */
    void execute(Context context) {
        Context appContext = context != null ? context.getApplicationContext() : null;
        EXECUTOR.execute(() -> {
            java.util.ArrayList<VideoTrack> tracks = fetchSimilar(appContext);
            MAIN.post(() -> {
                if (listener == null) return;
                // Non-network failures leave networkError false, so they arrive as
                // onSimilarCompleted with an empty or partial list.
                if (networkError) {
                    listener.onSimilarError(true, networkErrorDetail, networkErrorMessage);
                } else {
                    listener.onSimilarCompleted(tracks);
                }
            });
        });
    }
}
