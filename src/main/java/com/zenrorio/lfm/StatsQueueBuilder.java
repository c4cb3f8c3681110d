/*
 * Turns listening-stats rows into a playback queue and then either plays it or appends it to the
 * running queue. build resolves the rows into tracks on one background daemon thread, making
 * placeholder tracks for rows the library did not resolve. It posts the result to the main thread,
 * where a continuation runs only if the activity is still alive and the list is not empty. play
 * claims a play-request generation and starts only if no newer request came in. enqueue snapshots
 * the generations and the session, then drops itself, starts a new queue, or posts an
 * AddToQueueEvent; ownQueueGen lets it tell its own supersession from an outside one.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.media3.session.MediaController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

final class StatsQueueBuilder {

    /**
     * With a single thread, builds run one at a time in the order they were submitted; the daemon
     * flag keeps this thread from holding the process open.
     */
    private static final ExecutorService BG_EXEC = Executors.newSingleThreadExecutor(r ->
            {
                Thread t = new Thread(r, "myt-stats-queue");
                t.setDaemon(true);
                return t;
            });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // queue generation recorded at this class's own latest play request
    private static long ownQueueGen = Long.MIN_VALUE;

    /** Shared session token for stats-built queues. */
    static final String SESSION_TOKEN = "listening-stats";
    /**
     * Keeps the enqueue when the play generation is unchanged. If it changed and the queue
     * generation also moved, the enqueue is dropped. If only a control bumped it, the enqueue is
     * kept only when appending, on the same queue, with items. Example: (true, true, true, true,
     * false) drops because the controller reports no items.
     */
    static boolean dropEnqueue(boolean playStampChanged, boolean onlyControlBump,
            boolean playbackActive, boolean sameQueue, boolean hasItems) {
        if (!playStampChanged) return false;
        if (!onlyControlBump) return true;
        if (!playbackActive || !sameQueue || !hasItems) return true;
        return false;
    }
    /**
     * True only when this class recorded a newer queue generation after the enqueue began and the
     * current one still equals it. Example: start 5, own 7, current 7 gives true; current 8 gives
     * false, because something else moved it later.
     */
    static boolean supersededByOwnStamp(long ownAtEnqStart, long ownAtPlay,
            long pstamp) {
        return ownAtPlay > ownAtEnqStart && pstamp == ownAtPlay;
    }

    private StatsQueueBuilder() {}

    // ---- shared ----

    private static final class Built {
        final ArrayList<QueueTrack> tracks;
        /**
         * Index into tracks of the first track not blocked at playback on the current network, or
         * -1 when there is none.
         */
        final int firstPlayable;

        Built(ArrayList<QueueTrack> tracks, int firstPlayable) {
            this.tracks = tracks;
            this.firstPlayable = firstPlayable;
        }
    }

    /**
     * Continuation run on the main thread with the finished build.
     */
    private interface Next { void run(Built built); }

    /**
     * Resolve the rows on a background thread, build queue tracks from them, hop back
     * to the main thread, then continue with the ready tracks.
     */
    private static void build(Activity activity, List<StatsSnapshot.Row> rows, Next next) {
        final Context app = activity.getApplicationContext();
        // The copy keeps later changes to the caller's list out of the background pass.
        final List<StatsSnapshot.Row> rowList = new ArrayList<>(rows);
        BG_EXEC.execute(() -> {
            ArrayList<QueueTrack> tracks = new ArrayList<>();
            int firstPlayable = -1;
            // On any exception, the tracks added so far are still posted, so a failure part-way
            // through yields a partial queue.
            try {
                // A decision of 0 makes the final pass skip remote-only tracks.
                int decision = MissingQueuePolicy.queueDecision(app);
                boolean onWifi = NetworkStatus.isWifi(app);

                ArrayList<String> ids = new ArrayList<>();
                for (StatsSnapshot.Row r : rowList) ids.add(r.videoId);

                // First pass resolves the known tracks; rows still missing become
                // placeholder tracks below.
                Map<String, LocalTrack> mine = new HashMap<>(
                        MediaLibrary.getInstance().resolveTracksByVideoIds(
                                app, ids, 0));

                // Every row without a resolved track is kept as a placeholder that is not
                // on the device; it is counted, and only uncached ones are probed for a video file.
                int ghosts = 0, ghostsCached = 0, ghostsVideo = 0;
                // In limited mode, uncached placeholders are not probed for a video file.
                boolean queueOffline = LimitedModeGate.isLimited();
                ArrayList<LocalTrack> pendingVideo = new ArrayList<>();
                ArrayList<String> pendingVideoIds = new ArrayList<>();
                for (StatsSnapshot.Row r : rowList) {
                    // A video id that appears twice is resolved or made into a placeholder once,
                    // and its entry is reused.
                    if (mine.containsKey(r.videoId)) continue;
                    LocalTrack ghost = new LocalTrack(
                            r.title.isEmpty() ? r.videoId : r.title, null, r.videoId, 0);
                    ghost.existsOnDevice = false;
                    // fully cached audio
                    ghost.cachedFully = MediaCache.getInstance().isFullyCached(r.videoId);
                    ghosts++;
                    if (ghost.cachedFully) ghostsCached++;
                    // not cached: look for a local video file unless the network use is limited
                    else if (!queueOffline && r.videoId != null) {
                        pendingVideo.add(ghost);
                        pendingVideoIds.add(r.videoId);
                    }
                    // Storing the placeholder gives every row an entry for the final pass.
                    mine.put(r.videoId, ghost);
                }
                if (!pendingVideo.isEmpty()) {
                    // second pass for the remaining ids: a hit whose file exists supplies the video uri
                    try {
                        Map<String, LocalTrack> resolved =
                                MediaLibrary.getInstance().resolveTracksByVideoIds(
                                        app, pendingVideoIds, 1);
                        for (LocalTrack ghost : pendingVideo) {
                            LocalTrack hit = resolved.get(ghost.videoId);
                            // A hit counts only if it has a uri and its file exists; otherwise the
                            // placeholder keeps no video uri.
                            if (hit != null && hit.uri != null && hit.exists(app)) {
                                ghost.videoFileUri = hit.uri;
                                ghostsVideo++;
                            }
                        }
                    } catch (Exception e) {
                        Diagnostics.w("Stats: video probe failed: "
                                + e.getClass().getSimpleName() + ": " + e.getMessage());
                        Logger.printStackTrace(e);
                    }
                }
                if (ghosts > 0) {
                    Diagnostics.d("Stats: queue ghosts=" + ghosts
                            + " cached=" + ghostsCached + " video=" + ghostsVideo);
                }

                // Tracks are emitted in row order, so duplicate rows give repeated tracks.
                for (StatsSnapshot.Row r : rowList) {
                    LocalTrack t = mine.get(r.videoId);
                    if (MissingQueuePolicy.isRemoteOnly(t) && decision == 0) continue;
                    QueueTrack track = MissingQueuePolicy.buildQueueTrack(t,
                            app, decision);
                    // firstPlayable is set once, to the position in tracks after skips. Example:
                    // rows A, B, C with A skipped, B blocked and C playable give 1.
                    if (firstPlayable < 0 && !NetworkModePolicy.blockedAtPlayback(track.missingStreamWifiOnly, onWifi,
                            QueueTrack.isLocalPlayback(QueueController.buildMediaItem(track)))) {
                        firstPlayable = tracks.size();
                    }
                    tracks.add(track);
                }
            } catch (Exception e) {
                Diagnostics.w("Stats: queue build failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
            }
            // Built is created even after a failure, so the main-thread step always runs.
            final Built built = new Built(tracks, firstPlayable);
            MAIN.post(() -> {
                // A finishing or destroyed activity drops the result silently, with no toast.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // An empty result shows a toast and the continuation never runs.
                if (built.tracks.isEmpty()) {
                    Diagnostics.i("Stats: queue build empty rows=" + rowList.size());
                    toast(activity, R.string.stats_nothing_playable);
                    return;
                }
                try {
                    next.run(built);
                } catch (Exception e) {
                    Diagnostics.w("Stats: queue apply failed: "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
                    Logger.printStackTrace(e);
                }
            });
        });
    }

    // ---- Play: queue + start ----

    static void play(Activity activity, List<StatsSnapshot.Row> rows) {
        // Claim the play-request generation before the build so a newer request
        // supersedes this one when it is applied.
        long myStamp = PlaylistManager.bumpPlayRequestGen();
        // Remember the queue generation of this class's own request.
        ownQueueGen = PlaylistManager.currentQueueRequestGen();
        build(activity, rows, built -> {
            // Any later bumpPlayRequestGen, from another play or from enqueue's new-queue path,
            // makes this build stale.
            if (PlaylistManager.currentPlayRequestGen() != myStamp) {
                Diagnostics.d("Stats: play superseded by a newer play request");
                return;
            }
            start(activity, built);
        });
    }

    private static void start(Activity activity, Built built) {
        // Start needs at least one track playable on this network; otherwise the queue is left
        // untouched.
        if (built.firstPlayable < 0) {
            Diagnostics.i("Stats: play skipped, no song playable on this network tracks="
                    + built.tracks.size());
            toast(activity, R.string.stats_nothing_playable);
            return;
        }
        PlaylistManager stat = PlaylistManager.getInstance();
        stat.setPlaylistId(-1L);   // no playlist behind this queue
        // Tracks and token are set before the service starts and the seek event is posted.
        stat.setTracks(built.tracks);
        stat.setSessionToken(SESSION_TOKEN);

        boolean serviceOk = true;
        try {
            // A failed service start is only recorded; binding and the seek event still happen.
            activity.startService(new Intent(activity, PlaybackService.class));
        } catch (Exception e) {
            serviceOk = false;
            Diagnostics.w("Stats: service start failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).bindServicePlay();
        }
        // The sticky post lets a subscriber that registers later still receive the id of the first
        // playable track.
        EventBus.getDefault().postSticky(
                new Events.SeekToTrackEvent(built.tracks.get(built.firstPlayable).videoID));
        Diagnostics.i("Stats: play tracks=" + built.tracks.size()
                + " start=" + built.firstPlayable + " serviceStarted=" + serviceOk);
    }

    // ---- Enqueue: append in order ----

    /**
     * Appends the rows to the running queue when possible; otherwise starts a new queue.
     * An enqueue is dropped when a play request arrived during the build, unless only a
     * control changed and the same non-empty queue is still playing.
     */
    static void enqueue(Activity activity, List<StatsSnapshot.Row> rows) {
        // Both generations are read before the build so the continuation can detect requests made
        // meanwhile.
        long myStamp = PlaylistManager.currentQueueRequestGen();
        long myPlayStamp = PlaylistManager.currentPlayRequestGen();
        // Snapshot the session before dispatching the build.
        PlaylistManager ss0 = PlaylistManager.getInstance();
        // tracks0 is compared by reference later, so any setTracks call counts as a different
        // queue, even with equal contents.
        List<QueueTrack> tracks0 = ss0.getTracks();
        long playlistId0 = ss0.getPlaylistId();
        String token0 = ss0.getSessionToken();
        build(activity, rows, built -> {
            PlaylistManager ss = PlaylistManager.getInstance();
            EventBus bus = EventBus.getDefault();
            boolean queueIsEmpty = false, hasItems = false;
            try {
                // Without a connected controller of a MainActivity, queueIsEmpty and hasItems stay
                // false.
                MediaController c =
                        activity instanceof MainActivity ? ((MainActivity) activity).mController : null;
                if (c != null && c.isConnected()) {
                    int count = c.getMediaItemCount();
                    queueIsEmpty = count == 0;
                    hasItems = count > 0;
                }
            } catch (Exception e) {
                Diagnostics.w("Stats: controller read failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
            }
            // Appending needs a running service, session tracks, a controller not reporting an
            // empty queue, and a subscriber for AddToQueueEvent.
            boolean appendToExistingQueue =
                    PlaybackService.isRunning() && !ss.getTracks().isEmpty()
                            && !queueIsEmpty
                            && bus.hasSubscriberForEvent(Events.AddToQueueEvent.class);
            // A play request during the build supersedes this enqueue; dropEnqueue decides
            // whether only a control changed.
            boolean playStampChanged = PlaylistManager.currentPlayRequestGen() != myPlayStamp;
            // An unchanged queue generation means the play-generation change came only from a
            // control.
            boolean onlyControlBump = PlaylistManager.currentQueueRequestGen() == myStamp;
            boolean sameQueue = ss.getTracks() == tracks0 && ss.getPlaylistId() == playlistId0
                    && Objects.equals(ss.getSessionToken(), token0);
            if (dropEnqueue(playStampChanged, onlyControlBump, appendToExistingQueue, sameQueue,
                    hasItems)) {
                // No toast when the queue generation was moved by this class's own request.
                boolean own = supersededByOwnStamp(myStamp, ownQueueGen,
                        PlaylistManager.currentQueueRequestGen());
                Diagnostics.i("Stats: enqueue dropped after a play-request change"
                        + " onlyControls=" + onlyControlBump
                        + " append=" + appendToExistingQueue
                        + " sameQueue=" + sameQueue
                        + " items=" + hasItems
                        + " own=" + own);
                // A drop caused by this class's own newer queue shows no toast.
                if (!own) toast(activity, R.string.stats_enqueue_dropped);
                return;
            }
            if (playStampChanged)
                Diagnostics.d("Stats: enqueue kept after a pause/play control");
            if (!appendToExistingQueue) {
                // Starting a new queue counts as a play request of its own.
                PlaylistManager.bumpPlayRequestGen();
                ownQueueGen = PlaylistManager.currentQueueRequestGen();
                start(activity, built);
            } else {
                Diagnostics.i("Stats: enqueue requested=" + built.tracks.size());
                // The subscriber receives the tracks, the shared token and the first playable
                // index.
                bus.post(new Events.AddToQueueEvent(built.tracks, SESSION_TOKEN, built.firstPlayable));
            }
        });
    }

    /**
     * A failed toast is logged and never thrown back to the caller.
     */
    private static void toast(Context ctx, int resId) {
        try {
            Toast.makeText(ctx, StringResolver.get(ctx, resId), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Diagnostics.w("Stats: toast failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
