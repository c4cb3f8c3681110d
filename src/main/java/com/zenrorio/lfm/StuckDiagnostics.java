package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Diagnostic probes for player stalls: buffering state, file access timing and
 * ExoPlayer thread stacks.
 */
final class StuckDiagnostics {

    private static final String MEDIA3_PREFIX = "androidx.media3.";
    private static final int MAX_FRAMES = 10;
    private static final int MAX_THREADS = 3;
    private static final long REMOTE_PROBE_THROTTLE_MS = 5 * 60_000L;
    /**
     * Starting one window in the past means the first remote probe always passes: elapsedRealtime
     * is at least 0, so now minus (-300000) is at least 300000.
     */
    private static volatile long lastRemoteProbeMs = -REMOTE_PROBE_THROTTLE_MS;
    private static volatile String remoteProbeVideoId = null;

    // ---------------- Short-window stuck delta (in-memory only, no persistence) ----------------
    // Remember which tracks recently reported a player Stuck so that when the SAME track next
    // plays again, the stuck-to-playable delta can be logged.
    private static final long RECENT_STUCK_TTL_MS = 10 * 60_000L; // 10 minutes
    private static final int RECENT_STUCK_MAX = 8;
    /**
     * Every access happens inside synchronized (recentStuck), because LinkedHashMap is not
     * thread-safe.
     */
    private static final LinkedHashMap<String, Long> recentStuck = new LinkedHashMap<>();

    private StuckDiagnostics() {}

    /**
     * Log the player's buffering state during a stall. Probes for non-local tracks are throttled
     * to one video per REMOTE_PROBE_THROTTLE_MS; further probes of that same video still pass.
     */
    static void bufferingProbe(Player player, int stallSeconds, String videoId, boolean local) {
        if (player == null) return;
        if (!local) {
            long now = SystemClock.elapsedRealtime();
            boolean throttled = now - lastRemoteProbeMs < REMOTE_PROBE_THROTTLE_MS;
            // Inside the window, only the video that opened it may probe again.
            boolean sameVideo = throttled && videoId != null && videoId.equals(remoteProbeVideoId);
            if (throttled && !sameVideo) return;
            // The window restarts only on an unthrottled probe, so repeat probes of the same video
            // never extend it.
            if (!throttled) {
                lastRemoteProbeMs = now;
                remoteProbeVideoId = videoId;
            }
        }
        // -1 is logged when the track groups cannot be read.
        int trackGroups = -1;
        try {
            Tracks tracks = player.getCurrentTracks();
            if (tracks != null) trackGroups = tracks.getGroups().size();
        } catch (Exception ignored) {}
        long durMs = -1;
        try {
            long duration = player.getDuration();
            // An unknown duration (TIME_UNSET) is logged as -1.
            if (duration != C.TIME_UNSET) durMs = duration;
        } catch (Exception ignored) {}
        try {
            String msg = "Stall probe " + stallSeconds + "s: id=" + videoId + " local=" + local
                    + " state=" + player.getPlaybackState() + " pwr=" + player.getPlayWhenReady()
                    + " isLoading=" + player.isLoading() + " trackGroups=" + trackGroups
                    + " posMs=" + player.getCurrentPosition() + " bufPosMs=" + player.getBufferedPosition()
                    + " totalBufMs=" + player.getTotalBufferedDuration() + " durMs=" + durMs
                    + " " + backgroundContext();
            // Stalls under 10 seconds are logged at debug level, longer ones as warnings.
            if (stallSeconds < 10) Diagnostics.d(msg);
            else Diagnostics.w(msg);
        } catch (Exception e) {
            try { Diagnostics.w("Stall probe " + stallSeconds + "s failed"); } catch (Exception ignored) {}
        }
    }

    /** Register a timestamp for a track id that just fired a player Stuck (keeps only the most recent ones). */
    static void noteStuck(String trackId) {
        // "?" is treated like a missing id and never recorded.
        if (trackId == null || trackId.isEmpty() || "?".equals(trackId)) return;
        try {
            synchronized (recentStuck) {
                // Re-putting an existing id updates its timestamp but keeps its first insertion
                // position, so eviction follows first insertion.
                recentStuck.put(trackId, android.os.SystemClock.elapsedRealtime());
                if (recentStuck.size() > RECENT_STUCK_MAX) {
                    // Evict the oldest insertion to bound memory (LinkedHashMap preserves insertion order).
                    java.util.Iterator<String> it = recentStuck.keySet().iterator();
                    // After a single put, the size is at most 9, so this removes exactly one
                    // entry.
                    while (it.hasNext() && recentStuck.size() > RECENT_STUCK_MAX) { it.next(); it.remove(); }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * If this same track previously reported Stuck within RECENT_STUCK_TTL_MS, log a single
     * "Stall recovered" warning with the stuck-to-playable gap. The entry is consumed either way.
     */
    static void noteTrackPlayable(String trackId) {
        if (trackId == null || trackId.isEmpty()) return;
        try {
            Long stuckMs;
            synchronized (recentStuck) {
                // The entry is removed before the age check, so stale entries are consumed as
                // well.
                stuckMs = recentStuck.remove(trackId);
            }
            if (stuckMs == null) return;
            long deltaMs = android.os.SystemClock.elapsedRealtime() - stuckMs;
            // Example: a stuck report from 11 minutes ago gives 660000 ms, above 600000, so
            // nothing is logged.
            if (deltaMs > RECENT_STUCK_TTL_MS) return; // too old
            Diagnostics.w("Stall recovered: id=" + trackId + " playedAfterStuckMs=" + deltaMs);
        } catch (Exception ignored) {}
    }

    /**
     * Probe of a file outside Media3:
     *   1) how long ContentResolver.openAssetFileDescriptor takes,
     *   2) how long the FIRST actual 1-byte read takes after open.
     *
     * Runs through SafeThreadStarter.startSafely.
     */
    static void probeFileAsync(Context context, Uri uri, String trackId, long msSinceStuck) {
        if (context == null || uri == null) return;
        // The application context is used so the background task never holds an Activity.
        final Context app = context.getApplicationContext();
        SafeThreadStarter.startSafely("stall-file-probe", true, () -> {
            // -1 remains in any field whose step was not reached.
            long tOpen = -1, tRead = -1, size = -1;
            String err = null;
            int firstByte = -1;
            android.content.res.AssetFileDescriptor afd = null;
            java.io.InputStream in = null;
            try {
                long t0 = android.os.SystemClock.elapsedRealtime();
                afd = app.getContentResolver().openAssetFileDescriptor(uri, "r");
                tOpen = android.os.SystemClock.elapsedRealtime() - t0;
                if (afd != null) {
                    size = afd.getLength();
                    long t1 = android.os.SystemClock.elapsedRealtime();
                    in = afd.createInputStream(); // closed in finally
                    // read() also returns -1 at end of stream, so a firstByte of -1 can mean an
                    // empty file or no read at all.
                    if (in != null) firstByte = in.read(); // may block if the provider hangs
                    tRead = android.os.SystemClock.elapsedRealtime() - t1;
                }
            } catch (Exception e) {
                // Failures are logged together with the timings instead of being thrown.
                err = e.getClass().getSimpleName() + ": " + e.getMessage();
            } finally {
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                try { if (afd != null) afd.close(); } catch (Exception ignored) {}
            }
            try {
                Diagnostics.w("Stall file probe: id=" + trackId
                        + " openMs=" + tOpen + " firstByteMs=" + tRead + " statSize=" + size
                        + " msSize=" + msSinceStuck + " firstByte=" + firstByte + (err != null ? " err=" + err : ""));
            } catch (Exception e) {
                try { Diagnostics.w("Stall file probe failed"); } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Log compact stacks of the ExoPlayer playback thread and of ExoPlayer Loader threads,
     * at most MAX_THREADS in total.
     */
    static void threadDump(String tag, Player player) {
        int logged = 0;
        Thread ptThread = null;
        try {
            Player p = player;
            while (p instanceof ForwardingPlayer) p = ((ForwardingPlayer) p).getWrappedPlayer();
            if (p instanceof ExoPlayer) ptThread = ((ExoPlayer) p).getPlaybackLooper().getThread();
        } catch (Exception ignored) {}
        // Both Exception and OutOfMemoryError are swallowed, because a stack dump of every thread
        // allocates heavily and a diagnostic must not crash the caller.
        try {
            Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
            if (ptThread != null) {
                StackTraceElement[] st = all.get(ptThread);
                // The thread may be missing from the snapshot, so its stack is read directly
                // instead.
                if (st == null) { try { st = ptThread.getStackTrace(); } catch (Exception ignored) {} }
                try { Diagnostics.w(tag + " thread[" + ptThread.getName() + "/audio]"
                        + " state=" + ptThread.getState() + " " + compact(st)); } catch (Exception ignored) {}
                // The playback thread counts toward MAX_THREADS, which leaves at most 2 loader
                // threads.
                logged++;
            }
            for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
                if (logged >= MAX_THREADS) break;
                Thread th = e.getKey();
                // Skips the playback thread so it is never logged twice.
                if (th == null || th == ptThread) continue;
                String nm = th.getName();
                // Only threads whose names start with "ExoPlayer" and contain "Loader" are logged.
                if (nm == null || !nm.startsWith("ExoPlayer")) continue;
                if (!nm.contains("Loader")) continue;
                logged++;
                try { Diagnostics.w(tag + " thread[" + nm + "] state=" + th.getState()
                        + " " + compact(e.getValue())); } catch (Exception ignored) {}
            }
            if (logged == 0) {
                try { Diagnostics.w(tag + " thread dump: no ExoPlayer threads alive"); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    /** One-line frame-collapse to reduce report noise while preserving useful attribution. */
    private static String compact(StackTraceElement[] frames) {
        // Keeps the first 10 usable frames, innermost first, for example
        // "m3:exoplayer.ExoPlayerImpl.run:120 < app:Foo.bar:45". Null frames and null class names
        // are skipped and do not count.
        if (frames == null || frames.length == 0) return "(no frames)";
        StringBuilder sb = new StringBuilder(320);
        int kept = 0;
        for (StackTraceElement f : frames) {
            if (kept >= MAX_FRAMES) break;
            if (f == null) continue;
            String cls = f.getClassName();
            if (cls == null) continue;
            String tag;
            if (cls.startsWith(MEDIA3_PREFIX)) tag = "m3:" + cls.substring(MEDIA3_PREFIX.length());
            else if (cls.startsWith("com.zenrorio.lfm.")) tag = "app:" + cls.substring("com.zenrorio.lfm.".length());
            else tag = cls;
            if (kept > 0) sb.append(" < ");
            sb.append(tag).append('.').append(f.getMethodName()).append(':').append(f.getLineNumber());
            kept++;
        }
        // The builder stays empty when every frame was skipped.
        return sb.length() == 0 ? "(no frames)" : sb.toString();
    }

    /** Current index revalidation state and active download count. */
    static String backgroundContext() {
        boolean indexing = false;
        try { indexing = MediaLibrary.getInstance().isIndexRevalidating(); } catch (Exception ignored) {}
        // -1 means the download list could not be read, which is not the same as zero downloads.
        int downloads = -1;
        try { downloads = DownloadTracker.getActiveDownloads().size(); } catch (Exception ignored) {}
        return "indexing=" + indexing + " downloads=" + downloads;
    }
}
