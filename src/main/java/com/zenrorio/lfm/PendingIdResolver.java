package com.zenrorio.lfm;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Schedules the unique background worker ("playlist-share-resolve-{id}", KEEP)
 * that resolves the queued tracks of an imported shared playlist.
 */
public final class PendingIdResolver {

    private PendingIdResolver() {}

    /**
     * Enqueues the resolve worker for a playlist and waits up to 10 seconds
     * for the enqueue. Failures are logged, never thrown.
     */
    public static void resolveAsync(Context context, long pid) {
        // Null contexts and non-positive ids are ignored.
        if (context == null || pid <= 0) return;
        try {
            // Only the application context is passed on, so scheduling holds no activity.
            enqueueAndHydrate(context.getApplicationContext(), pid);
        } catch (InterruptedException e) {
            // Restore the flag so the caller sees the interrupt.
            Thread.currentThread().interrupt();
            Diagnostics.w("PlaylistShareImport: scheduling interrupted");
        } catch (Exception e) {
            try { Diagnostics.w("PlaylistShareImport: scheduling failed pid=" + pid + " err=" + e.getMessage()); }
            catch (Exception ignored) { /* log path itself must not crash the scheduler */ }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Re-schedules resolution for every playlist that still has an active
     * resolve queue. Best-effort: never throws.
     */
    public static void recoverPendingResolutions(Context context) {
        if (context == null) return;
        int n = 0;
        try {
            Context appCtx = context.getApplicationContext();
            List<Long> pids =
                DatabaseHelper.getInstance(appCtx).resolveQueueActivePlaylists();
            for (Long pid : pids) {
                // Null and non-positive ids are skipped and not counted. Each call can block for
                // two 10-second waits, and playlists are handled one after another.
                if (pid == null || pid <= 0) continue;
                resolveAsync(appCtx, pid);
                n++;
            }
            if (n > 0) {
                try { Diagnostics.i("PlaylistShareImport: recovery total=" + n); }
                catch (Exception ignored) { /* log path itself must not crash */ }
            }
        } catch (Exception e) {
            try { Diagnostics.w("PlaylistShareImport: recover failed: " + e.getMessage()); }
            catch (Exception ignored) { /* log path itself must not crash */ }
            Logger.printStackTrace(e);
        }
    }

    /** Cancels the resolve worker and drops both the queue and the waiter. */
    public static void cancel(Context context, long pid) {
        if (context == null || pid <= 0) return;
        try {
            Context appCtx = context.getApplicationContext();
            // The waiter is finished first, then the queue is cleared, then the unique work is
            // cancelled.
            PlaylistResolveTracker.finish(pid);
            DatabaseHelper.getInstance(appCtx).resolveQueueClear(pid);
            WorkManager.getInstance(appCtx).cancelUniqueWork(uniqueWorkName(pid));
            try { Diagnostics.i("PlaylistShareImport: cancelled worker for pid=" + pid); }
            catch (Exception ignored) { /* log path itself must not crash */ }
        } catch (Exception e) {
            try { Diagnostics.w("PlaylistShareImport: cancel failed pid=" + pid + " err=" + e.getMessage()); }
            catch (Exception ignored) { /* log path itself must not crash */ }
            Logger.printStackTrace(e);
        }
    }

    private static void enqueueAndHydrate(Context appCtx, long pid) throws Exception {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        Data input = new Data.Builder().putLong("playlistId", pid).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ClassicalBurdensReligions.class)
            .setInputData(input)
            .setConstraints(constraints)
            .build();
        // KEEP: an already pending worker for this playlist is kept.
        WorkManager workManager = WorkManager.getInstance(appCtx);
        // Blocks the caller for up to 10 seconds. A timeout or interrupt is thrown to
        // resolveAsync, which logs it, and the waiter steps below are skipped.
        workManager
            .enqueueUniqueWork(uniqueWorkName(pid), ExistingWorkPolicy.KEEP, request)
            .getResult()
            .get(10, TimeUnit.SECONDS);

        Object token = PlaylistResolveTracker.beginWaiting(pid);
        // A null token means no waiter is begun for this pass.
        if (token == null) { return; }
        boolean started = false;
        try {
            List<WorkInfo> infos =
                workManager.getWorkInfosForUniqueWork(uniqueWorkName(pid)).get(10, TimeUnit.SECONDS);
            // Only an enqueued worker gets a waiter; a running worker or none drops it.
            boolean running = false;
            boolean enqueued = false;
            for (WorkInfo info : infos) {
                // A running entry wins over an enqueued one and ends the scan.
                if (info.getState() == WorkInfo.State.RUNNING) {
                    running = true;
                    break;
                }
                if (info.getState() == WorkInfo.State.ENQUEUED) enqueued = true;
            }
            if (!running && enqueued) {
                DatabaseHelper db = DatabaseHelper.getInstance(appCtx);
                ArrayList<String[]> queued = db.resolveQueueGet(pid);
                ArrayList<String> ids = new ArrayList<>(queued.size());
                for (String[] row : queued) {
                    // Only the first column of each queued row is handed to the waiter.
                    ids.add(row[0]);
                }
                started = PlaylistResolveTracker.start(pid, token, ids);
                if (started) {
                    // The track count is posted only when the waiter actually started.
                    EventBus.getDefault().post(
                        new Events.PlaylistContentChangedEvent(pid, db.countTracksInPlaylist(pid)));
                }
            }
        } catch (Throwable e) {
            // Together with the release after the block, this ensures the token is always finished
            // unless start succeeded, whether the block ends normally or by an exception.
            if (!started) PlaylistResolveTracker.finish(pid, token);
            throw e;
        }
        if (!started) PlaylistResolveTracker.finish(pid, token);
    }

    /**
     * Enqueue, query and cancel must all use this name. For example, pid 42 gives
     * "playlist-share-resolve-42".
     */
    private static String uniqueWorkName(long pid) {
        return "playlist-share-resolve-" + pid;
    }
}
