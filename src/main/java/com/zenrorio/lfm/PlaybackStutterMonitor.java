/*
 * Listens to an ExoPlayer and opens a ten-second diagnostic sample when playback rebuffers from
 * READY while playing, or when onAudioUnderrun reports an underrun. A sample counts events,
 * buffering time, the lowest buffered duration, feed gaps and decoder progress. It logs one start
 * line and one summary when the window timer fires or on pause, seek, item change, idle/end or
 * release. A cooldown on a static timestamp limits samples across all instances, and events it
 * suppresses are reported at the next start. Callback failures are logged through Diagnostics
 * instead of reaching the player.
 */
package com.zenrorio.lfm;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;

/**
 * Collects a short, rate-limited diagnostic sample of rebuffers and audio underruns and logs a
 * summary when the window closes. It does not act on the pipeline.
 */
final class PlaybackStutterMonitor implements Player.Listener {
    /**
     * Length of a sample; the summary runnable is posted this long after a sample begins.
     */
    private static final long WINDOW_MS = 10_000L;
    /**
     * Minimum gap between sample starts, shared by every monitor through the static lastSampleAt.
     */
    private static final long COOLDOWN_MS = 60_000L;
    /**
     * Rebuffers this soon after a seek or media item transition do not open a sample.
     */
    private static final long SEEK_WINDOW_MS = 2_000L;
    /**
     * Starting at minus the cooldown lets the first begin pass: with now = 0, 0 - (-60000) =
     * 60000, which is not below COOLDOWN_MS.
     */
    private static long lastSampleAt = -COOLDOWN_MS;

    private final WeakReference<ExoPlayer> playerRef;
    private final Handler main;
    private final Handler playback;

    private boolean active;
    private boolean released;
    private int previousState = Player.STATE_IDLE;
    private long startedAt;
    private long summaryDueUptime;
    private long lastTransitionAt;
    /**
     * Starts far enough back that no seek looks recent; begin reports sinceSeekMs as -1 while this
     * is negative.
     */
    private long lastSeekAt = -SEEK_WINDOW_MS;
    /**
     * Seek logs and post-seek rebuffer logs are each limited to one per five seconds; these start
     * values let the first one through.
     */
    private long lastSeekLogAt = -5_000L;
    private long lastSeekBufferLogAt = -5_000L;
    private int suppressedEvents;

    private int rebuffers;
    private int underruns;
    private long bufferingMs;
    /**
     * -1 means no buffering span is open; otherwise the elapsedRealtime at which the current span
     * began.
     */
    private long bufferingStartedAt = -1L;
    private long minBufferMs;
    private long maxFeedGapMs;
    /**
     * Stays -1, like outputBufferBytes, unless an underrun reports values during the sample.
     */
    private long outputBufferMs = -1L;
    private int outputBufferBytes = -1;
    private int startIndex;
    private long startPositionMs;
    /**
     * Decoder deltas are computed in finish() only if the player still returns this same counters
     * object.
     */
    private DecoderCounters startCounters;
    private int startQueued;
    private int startRendered;
    /**
     * Set only while a sample of local playback is active.
     */
    private TimingProbe probe;

    PlaybackStutterMonitor(ExoPlayer player) {
        playerRef = new WeakReference<>(player);
        // The summary timer and the probe's reply run on the application looper; the probe's first
        // hop runs on the playback looper.
        main = new Handler(player.getApplicationLooper());
        playback = new Handler(player.getPlaybackLooper());
        lastTransitionAt = SystemClock.elapsedRealtime();
    }

    /**
     * Drops the current sample without logging a summary, then reports the error that caused it.
     */
    private void abortSample(String key, Throwable error) {
        active = false;
        bufferingStartedAt = -1L;
        startCounters = null;
        try {
            main.removeCallbacks(summary);
        } catch (Exception | LinkageError | OutOfMemoryError throwable) {
            Diagnostics.failure("stutter-abort", throwable);
        }
        cancelProbe();
        Diagnostics.failure(key, error);
    }

    /**
     * Returns true if a sample is already active or was just started, and false when the cooldown
     * refuses it or the summary can't be scheduled. The cooldown is checked and claimed under the
     * class lock so two monitors can't take the same slot. For example, with lastSampleAt = 100000
     * and now = 130000, the gap of 30000 is below 60000, so the event is only counted as
     * suppressed.
     */
    private boolean begin(ExoPlayer player, long now, String trigger) {
        if (active) return true;
        synchronized (PlaybackStutterMonitor.class) {
            if (now - lastSampleAt < COOLDOWN_MS) {
                if (suppressedEvents < Integer.MAX_VALUE) suppressedEvents++;
                return false;
            }
            lastSampleAt = now;
        }

        startedAt = now;
        summaryDueUptime = SystemClock.uptimeMillis() + WINDOW_MS;
        rebuffers = 0;
        underruns = 0;
        bufferingMs = 0L;
        // If the player is already buffering, buffering time for this sample counts from now.
        bufferingStartedAt = player.getPlaybackState() == Player.STATE_BUFFERING ? now : -1L;
        minBufferMs = player.getTotalBufferedDuration();
        maxFeedGapMs = 0L;
        outputBufferMs = -1L;
        outputBufferBytes = -1;
        startIndex = player.getCurrentMediaItemIndex();
        startPositionMs = player.getCurrentPosition();
        startCounters = player.getAudioDecoderCounters();
        if (startCounters != null) {
            // Counters are refreshed before reading, so the baseline matches what finish() later
            // reads the same way.
            startCounters.ensureUpdated();
            startQueued = startCounters.queuedInputBufferCount;
            startRendered = startCounters.renderedOutputBufferCount;
        }

        boolean local = QueueTrack.isLocalPlayback(player.getCurrentMediaItem());
        active = true;
        Diagnostics.w("Stutter start: trigger=" + trigger
                + " local=" + local
                + " idx=" + startIndex
                + " posMs=" + startPositionMs
                + " bufMs=" + minBufferMs
                + " state=" + player.getPlaybackState()
                + " isLoading=" + player.isLoading()
                + " pwr=" + player.getPlayWhenReady()
                + " suppression=" + player.getPlaybackSuppressionReason()
                + " sinceSeekMs=" + (lastSeekAt >= 0L ? now - lastSeekAt : -1L)
                + " suppressedEvents=" + suppressedEvents);
        // Reset after being reported in the start line, so the next start shows only events
        // suppressed since then.
        suppressedEvents = 0;

        if (local) {
            probe = new TimingProbe(main, playback);
            probe.start();
            Diagnostics.requestMemory("stutter");
        }
        // postDelayed returns false when the looper can't take the message; finish then logs the
        // sample as ended by "looper-unavailable".
        if (!main.postDelayed(summary, WINDOW_MS)) {
            finish("looper-unavailable");
            return false;
        }
        return true;
    }

    private void cancelProbe() {
        TimingProbe local = probe;
        probe = null;
        if (local != null) local.cancel();
    }

    /**
     * Does nothing unless a sample is active. active is cleared first, so a failure while building
     * the log still ends the sample, and the finally always drops the counters and probe.
     */
    void finish(String end) {
        if (!active) return;
        active = false;
        try {
            main.removeCallbacks(summary);
            long now = SystemClock.elapsedRealtime();
            // Adds any open buffering span, so time spent buffering when the sample ends is still
            // counted.
            if (bufferingStartedAt >= 0L) {
                bufferingMs += Math.max(0L, now - bufferingStartedAt);
                bufferingStartedAt = -1L;
            }
            ExoPlayer player = playerRef.get();
            long endPositionMs = player == null ? -1L : player.getCurrentPosition();
            // Decoder deltas stay -1 when the player is gone, no baseline was taken or the
            // counters object changed; otherwise they are clamped at zero.
            int queueDelta = -1;
            int renderDelta = -1;
            if (player != null && startCounters != null) {
                DecoderCounters counters = player.getAudioDecoderCounters();
                if (counters == startCounters) {
                    counters.ensureUpdated();
                    queueDelta = Math.max(0, counters.queuedInputBufferCount - startQueued);
                    renderDelta = Math.max(0, counters.renderedOutputBufferCount - startRendered);
                }
            }
            // timerLateMs is reported only for the window end: if the summary was due at uptime
            // 50000 and runs at 50120, it reports 120.
            Diagnostics.w("Stutter summary: end=" + end
                    + " idx=" + startIndex
                    + " windowMs=" + (now - startedAt)
                    + " rebuffers=" + rebuffers
                    + " underruns=" + underruns
                    + " bufferingMs=" + bufferingMs
                    + " minBufMs=" + minBufferMs
                    + " outputBufferMs=" + outputBufferMs
                    + " outputBufferBytes=" + outputBufferBytes
                    + " maxFeedGapMs=" + maxFeedGapMs
                    + " startPosMs=" + startPositionMs
                    + " endPosMs=" + endPositionMs
                    + " decoderInDelta=" + queueDelta
                    + " decoderOutDelta=" + renderDelta
                    + " playbackDispatchMs=" + (probe == null ? -1L : probe.playbackDelayMs)
                    + " mainReplyMs=" + (probe == null ? -1L : probe.mainDelayMs)
                    + " timerLateMs=" + ("window".equals(end)
                    ? Math.max(0L, SystemClock.uptimeMillis() - summaryDueUptime)
                    : 0L));
        } catch (Exception | LinkageError | OutOfMemoryError throwable) {
            Diagnostics.failure("stutter-summary", throwable);
        } finally {
            startCounters = null;
            cancelProbe();
        }
    }

    /**
     * Held in a field so removeCallbacks can find the exact instance that was posted.
     */
    private final Runnable summary = () -> finish("window");

    /**
     * Opens a sample if allowed, then counts the underrun. It keeps the lowest buffered duration
     * and the largest feed gap, but only the latest output buffer size and duration. If the
     * cooldown refuses the sample, nothing is recorded.
     */
    void onAudioUnderrun(int bufferSize, long bufferMs, long feedGapMs) {
        try {
            if (released) return;
            ExoPlayer player = playerRef.get();
            if (player == null || !begin(player, SystemClock.elapsedRealtime(), "underrun")) return;
            if (underruns < Integer.MAX_VALUE) underruns++;
            minBufferMs = Math.min(minBufferMs, player.getTotalBufferedDuration());
            maxFeedGapMs = Math.max(maxFeedGapMs, feedGapMs);
            outputBufferMs = bufferMs;
            outputBufferBytes = bufferSize;
        } catch (Exception | LinkageError | OutOfMemoryError throwable) {
            abortSample("stutter-underrun", throwable);
        }
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem item, int reason) {
        try {
            if (released) return;
            finish("transition");
            // Marks the start of the grace period in which rebuffers after a track change are
            // ignored.
            lastTransitionAt = SystemClock.elapsedRealtime();
        } catch (Exception | LinkageError | OutOfMemoryError throwable) {
            Diagnostics.failure("stutter-transition", throwable);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Pausing ends a sample; finish() does nothing when none is active, so this needs no
        // released check.
        if (!playWhenReady) finish("pause");
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        try {
            if (released) return;
            int oldState = previousState;
            previousState = playbackState;
            long now = SystemClock.elapsedRealtime();

            // The buffering span closes on any state other than buffering, before a possible
            // finish, so its time is included in the summary.
            if (playbackState != Player.STATE_BUFFERING && bufferingStartedAt >= 0L) {
                bufferingMs += Math.max(0L, now - bufferingStartedAt);
                bufferingStartedAt = -1L;
            }
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                finish("idle-or-ended");
                return;
            }

            ExoPlayer player = playerRef.get();
            // Only a change from READY to BUFFERING while playWhenReady is set counts as a
            // rebuffer; initial buffering after IDLE does not.
            if (player == null || playbackState != Player.STATE_BUFFERING
                    || oldState != Player.STATE_READY || !player.getPlayWhenReady()) return;
            // Buffering soon after a seek is expected. It gets at most one debug line per five
            // seconds and never opens a sample.
            if (now - lastSeekAt < SEEK_WINDOW_MS) {
                if (now - lastSeekBufferLogAt >= 5_000L) {
                    lastSeekBufferLogAt = now;
                    Diagnostics.d("Rebuffer after seek: bufMs="
                            + player.getTotalBufferedDuration()
                            + " idx=" + player.getCurrentMediaItemIndex()
                            + " sinceSeekMs=" + (now - lastSeekAt));
                }
                return;
            }
            if (now - lastTransitionAt < SEEK_WINDOW_MS) return;
            if (!begin(player, now, "rebuffer")) return;
            if (rebuffers < Integer.MAX_VALUE) rebuffers++;
            minBufferMs = Math.min(minBufferMs, player.getTotalBufferedDuration());
            // begin usually set this already because the player is buffering; this covers a
            // rebuffer inside a sample that was already running.
            if (bufferingStartedAt < 0L) bufferingStartedAt = now;
        } catch (Exception | LinkageError | OutOfMemoryError throwable) {
            abortSample("stutter-state", throwable);
        }
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
            @NonNull Player.PositionInfo newPosition, int reason) {
        try {
            if (released || reason != Player.DISCONTINUITY_REASON_SEEK) return;
            // Recorded before finish so the seek grace period applies even if the summary fails.
            lastSeekAt = SystemClock.elapsedRealtime();
            finish("seek");
            if (lastSeekAt - lastSeekLogAt >= 5_000L) {
                lastSeekLogAt = lastSeekAt;
                Diagnostics.d("SeekDiag: fromIdx=" + oldPosition.mediaItemIndex
                        + " fromMs=" + oldPosition.positionMs
                        + " toIdx=" + newPosition.mediaItemIndex
                        + " toMs=" + newPosition.positionMs);
            }
        } catch (Exception | LinkageError | OutOfMemoryError throwable) {
            Diagnostics.failure("stutter-seek", throwable);
        }
    }

    /**
     * Idempotent. Once released is set, every callback that could call begin returns early, so no
     * new sample starts after the final finish.
     */
    void release() {
        if (released) return;
        released = true;
        finish("release");
        try {
            main.removeCallbacks(summary);
        } catch (Exception | LinkageError | OutOfMemoryError throwable) {
            Diagnostics.failure("stutter-release", throwable);
        }
        cancelProbe();
        playerRef.clear();
    }

    /**
     * Measures two hops: how long a task waits on the playback looper (queuedAt to reply) and how
     * long its follow-up waits on the main looper. A value stays -1 if its hop hasn't run when the
     * summary is logged.
     */
    private static final class TimingProbe {
        final Handler main;
        final Handler playback;
        final long queuedAt = SystemClock.uptimeMillis();
        volatile boolean cancelled;
        volatile long repliedAt;
        volatile long playbackDelayMs = -1L;
        volatile long mainDelayMs = -1L;

        final Runnable onPlayback = this::reply;
        final Runnable onMain = () -> {
            if (!cancelled) mainDelayMs = Math.max(0L, SystemClock.uptimeMillis() - repliedAt);
        };

        TimingProbe(Handler main, Handler playback) {
            this.main = main;
            this.playback = playback;
        }

        private void reply() {
            try {
                if (cancelled) return;
                repliedAt = SystemClock.uptimeMillis();
                playbackDelayMs = Math.max(0L, repliedAt - queuedAt);
                main.post(onMain);
                // Checks again after posting in case cancel() ran on the other thread in between,
                // so the just-posted reply is removed.
                if (cancelled) main.removeCallbacks(onMain);
            } catch (Exception | LinkageError | OutOfMemoryError throwable) {
                Diagnostics.failure("stutter-probe-reply", throwable);
            }
        }

        void cancel() {
            // Set before removing callbacks so a reply already running on the playback thread sees
            // it and stops.
            cancelled = true;
            try {
                playback.removeCallbacks(onPlayback);
                main.removeCallbacks(onMain);
            } catch (Exception | LinkageError | OutOfMemoryError throwable) {
                Diagnostics.failure("stutter-probe-cancel", throwable);
            }
        }

        void start() {
            try {
                playback.post(onPlayback);
            } catch (Exception | LinkageError | OutOfMemoryError throwable) {
                Diagnostics.failure("stutter-probe-start", throwable);
            }
        }
    }
}
