/*
 * A WorkManager job that builds a library backup, writes it out through ScheduledBackup and then
 * prunes old backup files down to KEEP_LAST. An empty backup is cross-checked against the database
 * before anything is written. Transient problems return retry, a JSON error returns failure, and
 * success means written or genuinely nothing to back up.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledBackupWorker extends Worker {

    /**
     * Count of backups kept by pruning, which runs only after a write returned a uri.
     */
    private static final int KEEP_LAST = 3;

    public ScheduledBackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Elapsed realtime is monotonic, so the slow-run measurement is not affected by wall-clock
        // changes.
        long t0 = SystemClock.elapsedRealtime();
        try {
            JSONObject backup = LibraryBackup.createBackup(ctx);

            // A missing or non-array key counts as zero items.
            int playlists = backup.optJSONArray("playlists") != null ? backup.getJSONArray("playlists").length() : 0;
            int downloads = backup.optJSONArray("downloads") != null ? backup.getJSONArray("downloads").length() : 0;
            // Only when both counts are zero is the database queried directly.
            if (playlists == 0 && downloads == 0) {
                // An empty backup while the database still has data must not overwrite older backups.
                DatabaseHelper db = DatabaseHelper.getInstance(ctx);
                try {
                    // A query that throws means the library state is unknown, so the work
                    // is retried later.
                    playlists = db.getPlaylists().size();
                } catch (Exception ignored) { return Result.retry(); }
                try {
                    downloads = db.getDownloadCount(0);
                } catch (Exception ignored) { return Result.retry(); }
                // Example: the backup lists 0 playlists but the database reports 2, so nothing is
                // written and the work retries.
                if (playlists > 0 || downloads > 0) {
                    try { Diagnostics.w("ScheduledBackup: built empty backup while DB has playlists=" + playlists + " downloads=" + downloads + " — skipping write, retrying"); } catch (Exception ignored) {}
                    return Result.retry();
                }
                try { Diagnostics.i("ScheduledBackup: library empty, nothing to back up"); } catch (Exception ignored) {}
                // A truly empty library succeeds without writing or pruning, so existing backups
                // stay untouched.
                return Result.success();
            }

            Uri uri = ScheduledBackup.writeBackupToDownloads(ctx, backup);
            // A null uri means nothing was written; pruning is skipped so older backups survive,
            // and the work retries.
            if (uri != null) {
                int pruned = ScheduledBackup.pruneOldBackups(ctx, KEEP_LAST);
                // If building the detailed message throws, a shorter message is logged instead.
                try { Diagnostics.i("ScheduledBackup: wrote uri=" + uri + " pruned=" + pruned); } catch (Exception ignored) { Diagnostics.i("ScheduledBackup: wrote"); }
                long ms = SystemClock.elapsedRealtime() - t0;
                // Runs over 5000 ms are only logged; the result is still success.
                if (ms > 5000) {
                    try { Diagnostics.w("ScheduledBackup: doWork slow " + ms + "ms (createBackup+write+prune)"); } catch (Exception ignored) {}
                }
                return Result.success();
            } else {
                try { Diagnostics.w("ScheduledBackup: write returned null"); } catch (Exception ignored) {}
                return Result.retry();
            }
        } catch (JSONException je) {
            try { Diagnostics.e("ScheduledBackup: doWork failed persistently (JSON error) - " + je.getMessage()); } catch (Exception ignored) {}
            Logger.printStackTrace(je);
            return Result.failure();
        } catch (Exception e) {
            try { Diagnostics.w("ScheduledBackup: doWork failed - " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("ScheduledBackup: doWork failed"); }
            Logger.printStackTrace(e);
            return Result.retry();
        }
    }
}
