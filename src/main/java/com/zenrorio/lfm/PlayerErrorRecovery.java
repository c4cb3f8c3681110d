/*
 * Decides how the app reacts to each playback error. onPlayerError reads the failing item from the
 * player, then tries these in order: the network-timeout pause with a bounded number of
 * re-prepares, the offline pause, the full reset on a burst of 1004 errors through
 * CascadeResetCallback, the REPEAT_ONE decode retry, the 4003 decoder guard and the local-IO
 * breaker. If none of them applies, it removes the failed item from both the player and the
 * PlaylistManager track list and seeks to the next slot. The streak counters and park flags kept
 * between calls are lifted by noteHealthyPlayback, and callers read them through the public
 * accessors. Teardown paths that stop playback clear the saved playback snapshot and post
 * PlayerErrorExhaustedEvent.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoTimeoutException;
import androidx.preference.PreferenceManager;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles player error recovery with 1004 cascade protection,
 * decoder-failure guards, and a local IO circuit breaker.
 */
public class PlayerErrorRecovery {
    /**
     * Upper bound of automatic re-prepares per track: the first and second consecutive timeouts on
     * one track re-prepare, while the third and later ones only set pendingNetworkReprepare.
     */
    private static final int MAX_AUTO_REPREPARES = 2;
    /**
     * Preference key holding the wall-clock millis of the latest network timeout; it is written on
     * every timeout pause and removed by noteHealthyPlayback once a timeout has been counted.
     */
    public static final String PREF_OFFLINE_TIMEOUT_AT_MS = "offline_timeout_pending_at_wall_ms";

    /**
     * Application context taken from the constructor, used for preferences, network checks, the
     * decoder guard and snapshot storage.
     */
    private final Context appContext;
    private final QueueController queueController;
    /**
     * Invoked on a 1004 burst or when the decoder guard is first activated; the recovery returns
     * right after calling it, so any rebuild of the player is left to the implementation.
     */
    private final CascadeResetCallback cascadeResetCb;

    /**
     * Time of the previous 1004 error only; other codes leave it untouched.
     */
    private long lastErrorTimeMs = 0;
    /**
     * Length of the current 1004 chain, where each error came less than 200 ms after the previous
     * one; three or more trigger a full reset.
     */
    private int consecutive1004Errors = 0;

    // 4003 (ERROR_CODE_DECODING_FAILED) streak tracker: increments when a 4003
    // arrives for a track different from the last 4003 within DECODE_STREAK_WINDOW_MS.
    // Same-track repeats restart the streak instead of extending it.
    private String lastDecodingErrorTrackId = null;
    /**
     * Number of 4003 errors on distinct tracks in a row that trips the decoder guard.
     */
    private static final int   DECODER_GUARD_STREAK       = 5;
    /**
     * Largest gap in ms between two 4003 errors that still extends the streak; it is measured from
     * the previous 4003, not from the first one.
     */
    private static final long  DECODE_STREAK_WINDOW_MS    = 15_000;
    /**
     * Reset to 0 when the guard trips, when any non-4003 error reaches the tracker, and by
     * noteHealthyPlayback.
     */
    private int                decode4003Streak           = 0;
    private String             lastDecode4003TrackId      = null;
    private long               lastDecode4003AtMs         = 0;
    /**
     * Once set, every further 4003 only pauses playback; only noteHealthyPlayback clears it.
     * Volatile, so reads on other threads see the latest write.
     */
    private volatile boolean   decoderGuardParked         = false;

    // Local-IO failure breaker state. When LOCAL_IO_STREAK_LIMIT distinct local tracks
    // fail with 2xxx IO within LOCAL_IO_STREAK_WINDOW_MS, playback is parked and
    // further local IO removals are suppressed instead of draining the queue.
    private int  localIoStreak   = 0;
    private String lastLocalIoTrackId = null;
    private long  lastLocalIoAtMs = 0;
    private static final int  LOCAL_IO_STREAK_LIMIT    = 3;
    /**
     * Ten minutes, measured from the previous local IO failure; a longer gap restarts the streak
     * at one, which also lifts the park.
     */
    private static final long LOCAL_IO_STREAK_WINDOW_MS = 10 * 60_000L;

    // Cascade-detection state; not consulted by this class.
    private final long[] errorRingTimes = new long[CASCADE_RING];
    private int errorRingIdx = 0;
    private static final int CASCADE_RING = 8;
    private long lastCascadeReportMs = 0;

    // Set while recovering by seeking past a removed item; cleared by
    // clearErrorRecoveryFlag() and at the start of each handled error.
    private volatile boolean inErrorRecovery = false;

    // Consecutive retry-timeout errors on the same track. Once this exceeds
    // MAX_AUTO_REPREPARES the player is no longer re-prepared automatically.
    // Reset by noteHealthyPlayback().
    private int    consecutiveRetryTimeouts = 0;
    /**
     * Track id of the last counted timeout; it can be "?" when the id was unknown, so unknown-id
     * timeouts count as the same track.
     */
    private String lastTimeoutTrackId       = null;

    // Set when an automatic re-prepare was skipped after MAX_AUTO_REPREPARES.
    // Read-and-cleared by consumePendingNetworkReprepare(), cleared by noteHealthyPlayback().
    private final AtomicBoolean pendingNetworkReprepare = new AtomicBoolean(false);

    public interface CascadeResetCallback {
        void onCascadeReset();
    }

    /**
     * The context is dereferenced here, so a null context fails at construction; the callback and
     * controller are first used inside onPlayerError.
     */
    public PlayerErrorRecovery(Context context, CascadeResetCallback cascadeResetCb, QueueController queueController) {
        this.appContext = context.getApplicationContext();
        this.cascadeResetCb = cascadeResetCb;
        this.queueController = queueController;
    }

    /**
     * Handles a playback error: pauses, re-prepares, skips the failed item or parks
     * playback depending on the error code and recent error history.
     */
    public void onPlayerError(PlaybackException error, Player player) {
        // Defaults kept when player is null or reading it fails: index and size -1, id "?", not
        // local.
        int logIndex = -1;
        int logSize = -1;
        String logVideoId = "?";
        boolean logIsLocal = false;
        try {
            if (player != null) {
                logIndex = player.getCurrentMediaItemIndex();
                logSize = player.getMediaItemCount();
                MediaItem currentItem = player.getCurrentMediaItem();
                QueueTrack currentEntry = null;
                if (currentItem != null
                        && currentItem.localConfiguration != null
                        && currentItem.localConfiguration.tag instanceof QueueTrack) {
                    // The QueueTrack tag supplies both id and locality; without such a tag, a
                    // non-empty mediaId is used as the id and locality stays false unless the URI
                    // scheme says otherwise.
                    currentEntry = (QueueTrack) currentItem.localConfiguration.tag;
                    if (currentEntry.videoID != null) logVideoId = currentEntry.videoID;
                    logIsLocal = currentEntry.isLocal;
                } else if (currentItem != null && !currentItem.mediaId.isEmpty()) {
                    logVideoId = currentItem.mediaId;
                }
                // The media item's URI scheme overrides the tag: content/file URIs
                // are local, http(s) URIs are not.
                if (currentItem != null
                        && currentItem.localConfiguration != null
                        && currentItem.localConfiguration.uri != null) {
                    // Other schemes, or a null scheme, keep the locality taken from the tag.
                    String scheme = currentItem.localConfiguration.uri.getScheme();
                    if ("content".equals(scheme) || "file".equals(scheme)) {
                        logIsLocal = true;
                    } else if ("http".equals(scheme) || "https".equals(scheme)) {
                        logIsLocal = false;
                    }
                }
            }
        } catch (Exception e) {}
        try {
            try {
                // Logging is wrapped so that a failure while building the detailed message falls
                // back to a bare line instead of aborting recovery.
                Diagnostics.e("Player error: code=" + error.errorCode
                        + " type=" + error.getErrorCodeName()
                        + " idx=" + logIndex + "/" + logSize
                        + " id=" + logVideoId
                        + Diagnostics.netInfo());
            } catch (Exception e) {
                Diagnostics.e("Player error");
            }
            Logger.printStackTrace(error);
            // A stuck-player timeout is recognised by an ExoTimeoutException in any of the first
            // eight links of the cause chain.
            ExoTimeoutException stuckCause = findStuckPlayerCause(error);
            boolean isStuckPlayer = stuckCause != null;
            // Capture the diagnostic snapshot before removeMediaItem /
            // onCascadeReset mutate the player or its queue.
            if (isStuckPlayer && player != null) {
                logStuckDiag(player, stuckCause);
            }
            // Read-and-clear the retry-timeout flag before any recovery branch below.
            boolean isRetryTimeout = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            // A stuck player reporting a 1003 timeout while offline is handled
            // like a retry timeout.
            boolean isOfflineStuckBuffer = error.errorCode == 1003
                    && isStuckPlayer
                    && !NetworkStatus.isOnline(appContext);
            // Timeout branch, for non-local items only: a 2xxx network connection timeout, or the
            // offline stuck 1003 case. Example: one track times out three times in a row. The
            // first two timeouts pause and re-prepare. The third pauses without re-preparing, sets
            // pendingNetworkReprepare and makes isRetryGaveUpParked true.
            if (!logIsLocal && ((isRetryTimeout
                    && error.errorCode >= 2000
                    && error.errorCode < 3000)
                    || isOfflineStuckBuffer)) {
                // Stay on this media item and pause; re-prepare at most
                // MAX_AUTO_REPREPARES times in a row for the same track.
                if (logVideoId.equals(lastTimeoutTrackId)) {
                    consecutiveRetryTimeouts++;
                } else {
                    consecutiveRetryTimeouts = 1;
                }
                lastTimeoutTrackId = logVideoId;
                boolean allowReprepare = consecutiveRetryTimeouts <= MAX_AUTO_REPREPARES;
                try {
                    Diagnostics.w("Player error: "
                            + (isOfflineStuckBuffer ? "offline stuck-buffering (1003)" : "30s retry grace expired")
                            + ", pausing where we are (timeout #" + consecutiveRetryTimeouts
                            + (allowReprepare ? "" : ", giving up until network change / user play") + ")");
                } catch (Exception e) {}
                // With a null player nothing is paused or flagged, but the timestamp and the event
                // below still go out.
                if (player != null) {
                    player.setPlayWhenReady(false);
                    if (allowReprepare) {
                        try {
                            player.prepare();
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    } else {
                        // Left for a caller to collect through consumePendingNetworkReprepare.
                        pendingNetworkReprepare.set(true);
                    }
                }
                // Remember when the timeout happened and notify listeners.
                try {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putLong(PREF_OFFLINE_TIMEOUT_AT_MS, System.currentTimeMillis()).apply();
                } catch (Exception e) {}
                try {
                    EventBus.getDefault().post(new Events.OfflineTimeoutEvent());
                } catch (Exception e) {}
                // Returns before inErrorRecovery is cleared and before the 1004, decode and
                // local-IO counters are touched.
                return;
            }
            // Network gone: pause instead of removing the track.
            if (!logIsLocal && (error.errorCode == 2000
                    || error.errorCode == 2001)
                    && !NetworkStatus.isOnline(appContext)) {
                Diagnostics.w("Player error: offline, pausing instead of skipping");
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
                // Like the timeout branch, this leaves every counter and the inErrorRecovery flag
                // unchanged.
                return;
            }
            // Release the error-recovery guard before the cascade-reset early return.
            inErrorRecovery = false;

            long nowMs = System.currentTimeMillis();
            // Example: 1004 errors at t, t+150 and t+290 ms count 1, 2 and 3 and trigger the
            // reset, since each gap is under 200 ms; a 250 ms gap restarts the count at 1.
            if (error.errorCode == 1004) {
                if (nowMs - lastErrorTimeMs < 200) {
                    consecutive1004Errors++;
                } else {
                    consecutive1004Errors = 1;
                }
                lastErrorTimeMs = nowMs;
            } else {
                consecutive1004Errors = 0;
            }

            if (consecutive1004Errors >= 3) {
                try {
                    Diagnostics.w("Player error: 1004 cascade ("
                            + consecutive1004Errors + " in ~200ms), full reset");
                } catch (Exception e) {
                    Diagnostics.w("Player error: 1004 cascade, full reset");
                }
                consecutive1004Errors = 0;
                // The snapshot is cleared afterwards so that the failed state is not restored
                // later.
                cascadeResetCb.onCascadeReset();
                try { PlaybackSnapshotStore.clear(appContext); } catch (Exception ignored) {}
                try {
                    EventBus.getDefault().post(new Events.PlayerErrorExhaustedEvent());
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                return;
            }

            // From here on a player is required; with none, only the counters above were updated.
            if (player == null) return;
            // Captured before any pause or removal, so the final seek resumes playback only if it
            // had been requested.
            boolean wasPlaying = player.getPlayWhenReady();
            int errIndex = player.getCurrentMediaItemIndex();
            int sourceCount = player.getMediaItemCount();
            try {
                Diagnostics.d("Player error recovery: index=" + errIndex
                        + " sourceSize=" + sourceCount + " wasPlaying=" + wasPlaying
                        + " hasNext=" + player.hasNextMediaItem());
            } catch (Exception e) {
                Diagnostics.d("Player error recovery");
            }

            // An index past the end is pulled back to the last item, e.g. index 5 of 5 items
            // becomes 4; a negative index is left for the bad-index branch.
            if (errIndex >= sourceCount && sourceCount > 0) {
                errIndex = sourceCount - 1;
                Diagnostics.w("Player error recovery: index clamped to " + errIndex);
            }

            // While the decoder guard is parked, 4003 errors only pause playback.
            if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED && decoderGuardParked) {
                try {
                    Diagnostics.d("RegimeBudayaPossessingSchwabe: parked — suppressing 4003 (no removal)");
                } catch (Exception ignored) {}
                try { player.setPlayWhenReady(false); } catch (Exception e) { Logger.printStackTrace(e); }
                return;
            }
            // REPEAT_ONE: retry a track once on its first 4003 before removing it.
            if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                    && player.getRepeatMode() == Player.REPEAT_MODE_ONE
                    && errIndex >= 0 && errIndex < sourceCount) {
                // thisTrackId stays null if the queue has no entry at that index; then no retry
                // happens and the error goes on towards removal.
                String thisTrackId = null;
                try {
                    var errTrack = queueController.getTrack(errIndex);
                    if (errTrack != null) thisTrackId = errTrack.videoID;
                } catch (Exception ignored) {
                    Logger.printStackTrace(ignored);
                }
                // On the first 4003 for this track, its id is remembered and the item restarts
                // from position 0, resuming only if it was playing. A second 4003 on the same id
                // falls through and forgets the id, so a later failure of that track gets one
                // retry again.
                if (thisTrackId != null && !thisTrackId.equals(lastDecodingErrorTrackId)) {
                    lastDecodingErrorTrackId = thisTrackId;
                    Diagnostics.w("Player error: 4003 REPEAT_ONE, retry id=" + thisTrackId);
                    player.seekTo(errIndex, 0L);
                    player.prepare();
                    if (wasPlaying) player.play();
                    return;
                }
                Diagnostics.w("Player error: 4003 REPEAT_ONE retry failed, removing id=" + thisTrackId);
                lastDecodingErrorTrackId = null;
            }

            // Streak tracker for repeated 4003 across distinct tracks. Same-track
            // repeats restart the streak.
            if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
                String thisTrackId = null;
                try {
                    var errTrack = queueController.getTrack(errIndex);
                    if (errTrack != null) thisTrackId = errTrack.videoID;
                } catch (Exception ignored) {
                    Logger.printStackTrace(ignored);
                }
                // Example with the 15 s window: tracks A, B, C, D and E fail at 0, 3, 6, 9 and 12
                // s, giving a streak of 1 to 5 and tripping the guard. A repeat of A at 3 s, or
                // any gap over 15 s, sets the streak back to 1. The first 4003 after start gives
                // 1, since lastDecode4003AtMs begins at 0.
                boolean sameTrack = thisTrackId != null && thisTrackId.equals(lastDecode4003TrackId);
                boolean inWindow  = (nowMs - lastDecode4003AtMs) <= DECODE_STREAK_WINDOW_MS;
                decode4003Streak  = (sameTrack || !inWindow) ? 1 : decode4003Streak + 1;
                lastDecode4003TrackId = thisTrackId;
                lastDecode4003AtMs    = nowMs;
                // The counters reset before acting, so the next 4003 starts a fresh streak.
                if (decode4003Streak >= DECODER_GUARD_STREAK) {
                    decode4003Streak = 0;
                    lastDecode4003TrackId = null;
                    boolean safeMode = SafeMode.isOn(appContext);
                    // First trip while the decoder is not yet blacklisted and safe mode is off:
                    // blacklist it, hand over to the callback and return without parking.
                    if (!DecoderGuard.isBlacklisted(appContext) && !safeMode) {
                        Diagnostics.w("RegimeBudayaPossessingSchwabe: 5 distinct tracks failed 4003 in-window — blacklisting sw AAC decoder, rebuilding player");
                        DecoderGuard.activate(appContext);
                        cascadeResetCb.onCascadeReset();
                        try {
                            EventBus.getDefault().post(new Events.PlayerErrorExhaustedEvent());
                        } catch (Exception ignored) {
                            Logger.printStackTrace(ignored);
                        }
                        return;
                    }
                    // Otherwise, when the decoder is already blacklisted or safe mode is on, the
                    // blacklist is set if missing and playback parks: it is paused and the
                    // exhausted event is posted, with no further hand-over to the callback.
                    if (safeMode && !DecoderGuard.isBlacklisted(appContext)) {
                        DecoderGuard.activate(appContext);
                    }
                    decoderGuardParked = true;
                    Diagnostics.w("RegimeBudayaPossessingSchwabe: parking playback (safeMode=" + safeMode + ", no working AAC decode path)");
                    try { player.setPlayWhenReady(false); } catch (Exception e) { Logger.printStackTrace(e); }
                    try { EventBus.getDefault().post(new Events.PlayerErrorExhaustedEvent()); } catch (Exception ignored) { Logger.printStackTrace(ignored); }
                    return;
                }
            } else {
                // Any other error code resets the 4003 streak.
                decode4003Streak = 0;
                lastDecode4003TrackId = null;
            }

            // Nothing to skip to: stop, empty the player and drop the snapshot.
            if (sourceCount == 0) {
                try { Diagnostics.d("STOP-CALLER/ErrorRecovery.empty-source"); } catch (Exception ignored) {}
                player.stop();
                player.clearMediaItems();
                try { PlaybackSnapshotStore.clear(appContext); } catch (Exception ignored) {}
                try {
                    EventBus.getDefault().post(new Events.PlayerErrorExhaustedEvent());
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            } else if (errIndex >= 0 && errIndex < sourceCount) {
                // Can be null when the queue has no entry at this index; the player item is still
                // removed below.
                var errTrack = queueController.getTrack(errIndex);

                // Local-file IO breaker: once LOCAL_IO_STREAK_LIMIT distinct local
                // tracks fail with IO errors within LOCAL_IO_STREAK_WINDOW_MS, pause
                // instead of removing further tracks.
                if (logIsLocal
                        && error.errorCode >= 2000
                        && error.errorCode < 3000) {
                    // Id used for streak comparison: the queue entry's id, else the logged id
                    // unless it is the unknown "?".
                    String localTrackId = (errTrack != null && errTrack.videoID != null)
                            ? errTrack.videoID : ("?".equals(logVideoId) ? null : logVideoId);
                    // Read before the streak update, so the first parking logs a warning and later
                    // ones only a debug line.
                    boolean alreadyParked = isLocalIoParked();
                    boolean sameTrack = localTrackId != null && localTrackId.equals(lastLocalIoTrackId);
                    boolean inWindow = (nowMs - lastLocalIoAtMs) <= LOCAL_IO_STREAK_WINDOW_MS;
                    // A repeat on the same track keeps the streak but refreshes its time. Example:
                    // local tracks A, B and C fail at 0, 2 and 5 min, for a streak of 1, 2 and 3,
                    // so C parks; a failure 15 min later restarts at 1 and the park lifts. A null
                    // id never matches, so it counts as distinct.
                    if (!sameTrack) localIoStreak = inWindow ? localIoStreak + 1 : 1;
                    lastLocalIoTrackId = localTrackId;
                    lastLocalIoAtMs = nowMs;
                    if (isLocalIoParked()) {
                        try {
                            if (!alreadyParked) {
                                Diagnostics.w("Local-IO breaker: " + localIoStreak
                                        + " distinct local tracks failed IO in-window — parking instead of draining queue (code="
                                        + error.errorCode + ")");
                            } else {
                                Diagnostics.d("Local-IO breaker: parked — suppressing local IO removal (code="
                                        + error.errorCode + " id=" + localTrackId + ")");
                            }
                        } catch (Exception ignored) {}
                        // While parked, playback pauses and returns without removing anything, so
                        // repeated local IO failures no longer drain the queue.
                        try { player.setPlayWhenReady(false); } catch (Exception e) { Logger.printStackTrace(e); }
                        return;
                    }
                } else {
                    // Any other error clears the local-IO streak.
                    localIoStreak = 0;
                    lastLocalIoTrackId = null;
                }

                // Drop the failed entry from the queue mirror and stash its failure details.
                if (errTrack != null) {
                    // Must run before player.removeMediaItem below, because it reads the player's
                    // item at errIndex and matches that item's tag against errTrack.
                    removeFailedOccurrence(player, errIndex, errTrack);
                    try {
                        if (errTrack.videoID != null) {
                            String errCodeName;
                            try { errCodeName = error.getErrorCodeName(); } catch (Exception e) { errCodeName = null; }
                            String errMessage;
                            try { errMessage = error.getMessage(); } catch (Exception e) { errMessage = null; }
                            String thumbUrl;
                            try { thumbUrl = errTrack.getThumbnailURL(appContext); } catch (Exception e) { thumbUrl = null; }
                            var failedEvent = new Events.PlayerTrackFailedEvent(
                                    errTrack.title, errTrack.videoID, thumbUrl,
                                    error.errorCode, errCodeName, errMessage);
                            // The event is stored under the video id before it is posted, so it
                            // can be shown again later.
                            queueController.stashRemoved(errTrack.videoID, failedEvent);
                            // The user sees why the track left the queue; a later tap on it posts it again.
                            EventBus.getDefault().post(failedEvent);
                            try { Diagnostics.d("Player error: stashed failure videoId=" + errTrack.videoID + " code=" + error.errorCode); }
                            catch (Exception e) { Diagnostics.d("Player error: stashed failure"); }
                        }
                    } catch (Exception e) { Logger.printStackTrace(e); }

                    // Parser errors (3xxx): schedule eviction of this track's cached spans.
                    if (error.errorCode >= 3000
                            && error.errorCode < 4000) {
                        try {
                            Diagnostics.w("Player error: parser error " + error.errorCode + ", scheduled cache span eviction videoId=" + errTrack.videoID);
                            MediaCache.getInstance().evictTrackAsync(errTrack.videoID, errTrack.youtubeURL);
                        } catch (Exception e) {
                            try { Diagnostics.w("Player error: cache evict schedule failed: " + e.getMessage()); }
                            catch (Exception e2) { Diagnostics.w("Player error: cache evict schedule failed"); }
                            Logger.printStackTrace(e);
                        }
                    }
                }

                // The player item is removed even when no queue entry was found.
                player.removeMediaItem(errIndex);

                if (player.getMediaItemCount() > 0) {
                    // Flag the recovery before seeking so follow-up callbacks can tell.
                    int seekIdx = errIndex < player.getMediaItemCount() ? errIndex : 0;
                    inErrorRecovery = true;
                    player.seekTo(seekIdx, 0L);
                    player.prepare();
                    if (wasPlaying) player.play();
                    try {
                        // The snapshot is saved after the seek, so it records the new position.
                        PlaybackSnapshotStore.save(appContext, player,
                                PlaylistManager.getInstance().getPlaylistId(), true);
                    } catch (Exception ignored) {}
                } else {
                    // Removing the last item drained the queue, so this is the same teardown as
                    // the empty-source case.
                    try { Diagnostics.d("STOP-CALLER/ErrorRecovery.queue-drained"); } catch (Exception ignored) {}
                    player.stop();
                    player.clearMediaItems();
                    try { PlaybackSnapshotStore.clear(appContext); } catch (Exception ignored) {}
                    try {
                        EventBus.getDefault().post(new Events.PlayerErrorExhaustedEvent());
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            } else {
                // Reached when the index is negative while items exist.
                try { Diagnostics.d("STOP-CALLER/ErrorRecovery.bad-index"); } catch (Exception e) {}
                player.stop();
                player.clearMediaItems();
                try { PlaybackSnapshotStore.clear(appContext); } catch (Exception ignored) {}
                try {
                    EventBus.getDefault().post(new Events.PlayerErrorExhaustedEvent());
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            // Any unexpected exception during recovery ends in a full teardown: flag cleared,
            // player stopped and emptied, snapshot cleared, exhausted event posted.
            Diagnostics.e(e);
            Diagnostics.reportCritical(e);
            Logger.printStackTrace(e);
            inErrorRecovery = false;
            if (player != null) {
                try { Diagnostics.d("STOP-CALLER/ErrorRecovery.catch-fallback"); } catch (Exception ignored) {}
                try { player.stop(); player.clearMediaItems(); } catch (Exception inner) { Logger.printStackTrace(inner); }
            }
            try { PlaybackSnapshotStore.clear(appContext); } catch (Exception ignored) {}
            try {
                EventBus.getDefault().post(new Events.PlayerErrorExhaustedEvent());
            } catch (Exception inner) {
                Logger.printStackTrace(inner);
            }
        }
    }

    /** Walks the throwable cause chain and returns the first StuckPlayerException, or null. */
    @Nullable
    private static ExoTimeoutException findStuckPlayerCause(Throwable t) {
        // The depth cap of eight links keeps a long or cyclic cause chain from looping without
        // end.
        Throwable cause = t;
        int depth = 0;
        while (cause != null && depth < 8) {
            if (cause instanceof ExoTimeoutException) return (ExoTimeoutException) cause;
            cause = cause.getCause();
            depth++;
        }
        return null;
    }

    /**
     * Logs a diagnostic snapshot of the stuck player, then hands off to
     * {@link StuckDiagnostics} for a thread dump, an async file probe and
     * stuck tracking. Each piece is guarded on its own so a diagnostic failure
     * never interrupts the recovery that follows.
     */
    private void logStuckDiag(Player player, @Nullable ExoTimeoutException stuck) {
        // Placeholder values are logged when a value cannot be read; the size stays -2 unless the
        // tag carries a URI to probe.
        String stuckTypeName = "?";
        int stuckTimeoutMs = -1;
        boolean stuckIsLocal = false;
        boolean stuckUriLocal = false;
        long stuckFileSizeBytes = -2L;
        String stuckUriStr = "null";
        String stuckVideoId = "?";
        Uri stuckProbUri = null;

        try {
            MediaItem currentItem = player.getCurrentMediaItem();
            if (currentItem != null && currentItem.localConfiguration != null) {
                stuckUriStr = currentItem.localConfiguration.uri.toString();
            }
            // uriLocal comes from the media item itself and local from the tag, so any mismatch
            // between the two shows in the log.
            stuckUriLocal = QueueTrack.isLocalPlayback(currentItem);
            if (currentItem != null
                    && currentItem.localConfiguration != null
                    && currentItem.localConfiguration.tag instanceof QueueTrack) {
                QueueTrack entry = (QueueTrack) currentItem.localConfiguration.tag;
                stuckVideoId = entry.videoID != null ? entry.videoID : "?";
                stuckIsLocal = entry.isLocal;
                if (entry.uri != null) {
                    stuckFileSizeBytes = FileSizeProbe.probedSize(entry.uri, appContext);
                    // The probe URI is kept together with the size, so the async probe below runs
                    // only for tagged items that have a URI.
                    stuckProbUri = entry.uri;
                }
            }
        } catch (Exception e) {}

        try {
            if (stuck != null) {
                stuckTypeName = stuckTypeName(stuck.timeoutOperation);
            }
        } catch (Exception e) {}

        try {
            Diagnostics.w("Player stuck: type=" + stuckTypeName
                    + " timeoutMs=" + stuckTimeoutMs
                    + " id=" + stuckVideoId
                    + " local=" + stuckIsLocal
                    + " uriLocal=" + stuckUriLocal
                    + " size=" + stuckFileSizeBytes
                    + " uri=" + stuckUriStr);
        } catch (Exception e) {
            try { Diagnostics.w("Player stuck"); }
            catch (Exception ignored) {}
        }

        // Each player getter is guarded on its own; a failing one leaves -1 or false, and the rest
        // still get logged.
        long curPos = -1;
        try { curPos = player.getCurrentPosition(); } catch (Exception e) {}
        long bufPos = -1;
        try { bufPos = player.getBufferedPosition(); } catch (Exception e) {}
        long totalBuf = -1;
        try { totalBuf = player.getTotalBufferedDuration(); } catch (Exception e) {}
        long dur = -1;
        try { dur = player.getDuration(); } catch (Exception e) {}
        boolean loading = false;
        try { loading = player.isLoading(); } catch (Exception e) {}
        int suppression = -1;
        try { suppression = player.getPlaybackSuppressionReason(); } catch (Exception e) {}
        int audioSessionId = -1;
        // The cast throws for a Player that is not an ExoPlayer; the session id then stays -1.
        try { audioSessionId = ((ExoPlayer) player).getAudioSessionId(); } catch (Exception e) {}
        try {
            Diagnostics.w("Player stuck snapshot: posMs=" + curPos
                    + " bufPosMs=" + bufPos
                    + " totalBufMs=" + totalBuf
                    + " durMs=" + dur
                    + " isLoading=" + loading
                    + " suppression=" + suppression
                    + " audioSessionId=" + audioSessionId);
        } catch (Exception e) {
            try { Diagnostics.w("Player stuck snapshot"); }
            catch (Exception ignored) {}
        }
        int trackGroups = -1;
        try {
            Tracks tracks = player.getCurrentTracks();
            if (tracks != null) trackGroups = tracks.getGroups().size();
        } catch (Exception e) {}
        try {
            Diagnostics.w("Player stuck context: trackGroups=" + trackGroups
                    + " " + StuckDiagnostics.backgroundContext());
        } catch (Exception e) {
            try { Diagnostics.w("Player stuck context"); }
            catch (Exception ignored) {}
        }
        StuckDiagnostics.threadDump("Player stuck", player);
        if (stuckProbUri != null) {
            StuckDiagnostics.probeFileAsync(appContext, stuckProbUri, stuckVideoId, stuckFileSizeBytes);
        }
        // noteStuck is called for every stuck error, with "?" when no id was read.
        StuckDiagnostics.noteStuck(stuckVideoId);
    }

    /**
     * Removes the failed occurrence of {@code entry} at player index {@code index}
     * from the {@link QueueState} tracks mirror.
     *
     * @param player current player.
     * @param index  the player index of the failed item.
     * @param entry  the entry the player advertised at that index.
     */
    private void removeFailedOccurrence(Player player, int index, QueueTrack entry) {
        try {
            // A queue apply in flight owns the mirror; leave it alone.
            if (queueController.isQueueApplyInFlight()) return;
            PlaylistManager queueState = PlaylistManager.getInstance();
            // Keeps the list reference read now; it is compared by identity before removal, to
            // detect a list that was replaced meanwhile.
            CopyOnWriteArrayList<QueueTrack> baseline = queueState.getTracks();
            MediaItem.LocalConfiguration localAtIndex = player.getMediaItemAt(index).localConfiguration;
            // Stops if the player item at index no longer carries this exact entry object
            // (identity, not equals).
            if (localAtIndex == null || localAtIndex.tag != entry) return;
            // Count occurrences of entry up to index and check whether player and
            // mirror agree position by position up to there.
            boolean aligned = index < baseline.size();
            // Example: player [X, A, Y, A], mirror [A, X, A, Y], index 3. A occurs twice up to
            // index 3, and position 0 differs, so alignment fails.
            int occurrence = 0;
            for (int mi = 0; mi <= index; mi++) {
                MediaItem.LocalConfiguration cfg = player.getMediaItemAt(mi).localConfiguration;
                Object tag = cfg != null ? cfg.tag : null;
                if (tag == entry) occurrence++;
                if (aligned && baseline.get(mi) != tag) aligned = false;
            }
            int mirrorIndex = index;
            if (!aligned) {
                // Positions differ: locate the same occurrence of entry in the mirror.
                mirrorIndex = -1;
                // Continuing the example, the mirror's second A sits at 2, so mirrorIndex is 2; if
                // the mirror holds fewer copies, it stays -1 and nothing is removed.
                for (int i = 0; i < baseline.size(); i++) {
                    if (baseline.get(i) == entry && --occurrence == 0) {
                        mirrorIndex = i;
                        break;
                    }
                }
            }
            // Only remove if the mirror was not replaced in the meantime.
            if (mirrorIndex >= 0 && !queueController.isQueueApplyInFlight()
                    && queueState.getTracks() == baseline) {
                baseline.remove(mirrorIndex);
            }
        } catch (Exception e) {
            Diagnostics.w("Player error: failed queue mirror removal: " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * Maps the timeout operation number to a log label; any unlisted value reads as "unknown".
     */
    private static String stuckTypeName(int type) {
        switch (type) {
            case 0: return "buffering-not-loading";
            case 1: return "buffering-no-progress";
            case 2: return "playing-no-progress";
            case 3: return "playing-not-ending";
            case 4: return "suppressed";
            default: return "unknown";
        }
    }

    /**
     * True from the third consecutive timeout on one track until noteHealthyPlayback.
     */
    public boolean isRetryGaveUpParked() { return consecutiveRetryTimeouts > MAX_AUTO_REPREPARES; }

    /**
     * getAndSet makes only the first caller after a give-up see true.
     */
    public boolean consumePendingNetworkReprepare() { return pendingNetworkReprepare.getAndSet(false); }

    public boolean isInErrorRecovery() { return inErrorRecovery; }

    /**
     * Derived from the streak, so the park lifts as soon as the streak restarts or is zeroed.
     */
    private boolean isLocalIoParked() { return localIoStreak >= LOCAL_IO_STREAK_LIMIT; }

    /**
     * True while any of the three parks holds: retry give-up, decoder guard or local IO.
     */
    public boolean isResumableParked() {
        return isRetryGaveUpParked() || decoderGuardParked || isLocalIoParked();
    }

    /**
     * Clears only this flag; counters and parks are untouched.
     */
    public void clearErrorRecoveryFlag() { inErrorRecovery = false; }

    /**
     * Resets the retry-timeout, decoder and (for local items) local-IO failure
     * tracking once playback proceeds normally.
     */
    public void noteHealthyPlayback(@Nullable MediaItem item) {
        // The preference is removed only when a timeout has been counted; each timeout pause
        // counts one before writing it.
        if (consecutiveRetryTimeouts > 0) {
            try {
                PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove(PREF_OFFLINE_TIMEOUT_AT_MS).apply();
                Diagnostics.d("Offline timeout recovered after " + consecutiveRetryTimeouts + " timeout(s), pending popup cleared");
            } catch (Exception ignored) {}
        }
        consecutiveRetryTimeouts = 0;
        lastTimeoutTrackId = null;
        pendingNetworkReprepare.set(false);
        decode4003Streak = 0;
        lastDecode4003TrackId = null;
        // Any healthy item, local or streamed, lifts the decoder park.
        if (decoderGuardParked) {
            decoderGuardParked = false;
            try { Diagnostics.d("RegimeBudayaPossessingSchwabe: park cleared — healthy decode"); } catch (Exception ignored) {}
        }
        // Local-IO state is reset only for local items, so healthy streaming alone does not lift a
        // local-IO park.
        if (QueueTrack.isLocalPlayback(item)) {
            if (isLocalIoParked()) {
                try { Diagnostics.d("Local-IO breaker: park cleared — healthy local playback"); } catch (Exception ignored) {}
            }
            localIoStreak = 0;
            lastLocalIoTrackId = null;
        }
    }
}
