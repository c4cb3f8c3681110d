package com.zenrorio.lfm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Scheduled auto-backup controller.
 *
 * <p>Schedules the periodic {@link BackupWorker} for the cadence the user
 * picked ({@code OFF} / {@code DAILY} / {@code WEEKLY} / {@code MONTHLY}),
 * and writes, lists and prunes {@code myt-backup-yyyy-MM-dd.myt} files
 * under {@code Downloads/MYT/}.</p>
 */
public final class ScheduledBackup {

    private ScheduledBackup() {}

    /** Sub-folder under {@code Downloads/} that hosts auto-backups. */
    static final String FOLDER_NAME = "MYT";

    /** Auto-backup filename prefix. Date stamp is appended. */
    private static final String FILE_PREFIX = "myt-backup-";

    /** Auto-backup filename suffix. */
    private static final String FILE_SUFFIX = ".myt";

    /** Regex for auto-backup file names, optionally with a " (N)" suffix. */
    private static final Pattern FILE_REGEX = SafeRegex.compile(
            "^myt-backup-(\\d{4}-\\d{2}-\\d{2})(?: \\(\\d+\\))?\\.myt$");

    /**
     * Unique-work name used by {@link WorkManager#enqueueUniquePeriodicWork}.
     * Enqueued with {@link ExistingPeriodicWorkPolicy#UPDATE}, so a new
     * schedule replaces the previous one without cancelling first.
     */
    static final String WORK_NAME = "myt-scheduled-backup";

    /**
     * Cadence options the user picks in Settings. Stored as the
     * {@code String} key under {@link com.zenrorio.lfm.R.string#pref_backup_cadence};
     * {@link #hours} is the periodic work interval.
     */
    public enum Cadence {
        OFF("off", 0),
        DAILY("daily", 24),
        WEEKLY("weekly", 24 * 7),
        MONTHLY("monthly", 24 * 30);

        public final String key;
        public final int hours;

        Cadence(String key, int hours) {
            this.key = key;
            this.hours = hours;
        }

        /** Look up by stored key. Returns DAILY on mismatch. */
        public static Cadence parse(String key) {
            if (key == null) return DAILY;
            for (Cadence c : values()) if (c.key.equals(key)) return c;
            // Unknown and null keys fall back to DAILY, not OFF, so a corrupted stored value keeps
            // backups enabled.
            return DAILY;
        }
    }

    private static String todayStamp() {
        // Locale.US keeps the digits ASCII so the stamp matches FILE_REGEX's \d. The date uses the
        // default time zone, so every write on the same local day produces the same file name.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    // ─── (re)schedule ─────────────────────────────────────────────────

    /**
     * (Re)schedule the worker for the given cadence. Calling this twice
     * replaces the previous schedule. {@code OFF}, or a limited state,
     * cancels the worker entirely.
     *
     * <p>The first run is delayed by one cadence interval.</p>
     *
     * @param ctx Caller's {@link Context}.
     * @param cadence New cadence (use {@link Cadence#OFF} to disable).
     */
    public static synchronized void applySchedule(Context ctx, Cadence cadence) {
        try {
            WorkManager wm = WorkManager.getInstance(ctx);
            // The limiter wins over the requested cadence. A limited state cancels the work even
            // for DAILY, WEEKLY or MONTHLY.
            if (LimitedModeGate.isLimited() || cadence == Cadence.OFF) {
                wm.cancelUniqueWork(WORK_NAME);
                try { Diagnostics.i("ScheduledBackup: cancelled" +
                        (LimitedModeGate.isLimited() ? " (limited)" : "")); }
                catch (Exception ignored) {}
                return;
            }

            // Only run when the battery is not low.
            Constraints constraints = new Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build();

            long intervalHours = cadence.hours;
            // The initial delay equals the period, so enabling DAILY first runs about 24 h later,
            // not immediately. MONTHLY is 24 × 30 = 720 h, not a calendar month.
            androidx.work.PeriodicWorkRequest.Builder b =
                    new androidx.work.PeriodicWorkRequest.Builder(
                            ScheduledBackupWorker.class,
                            intervalHours,
                            java.util.concurrent.TimeUnit.HOURS)
                        .setInitialDelay(intervalHours,
                                java.util.concurrent.TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .addTag(WORK_NAME);

            PeriodicWorkRequest req = b.build();
            wm.enqueueUniquePeriodicWork(WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE, req);

            try { Diagnostics.i("ScheduledBackup: scheduled cadence=" + cadence.key
                    + " firstRunInHours=" + intervalHours); }
            catch (Exception ignored) {}
        } catch (Exception e) {
            try { Diagnostics.w("ScheduledBackup: applySchedule failed - " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("ScheduledBackup: applySchedule failed"); }
            Logger.printStackTrace(e);
        }
    }

    // ─── findLatestBackup ────────────────────────────────────────────

    /**
     * Metadata for a single located auto-backup on disk.
     */
    public static final class BackupCandidate {
        public final Uri uri;
        public final String displayName;
        public final long modifiedMillis;
        public final long sizeBytes;

        public BackupCandidate(Uri u, String n, long m, long s) {
            this.uri = u; this.displayName = n; this.modifiedMillis = m; this.sizeBytes = s;
        }
    }

    /**
     * Locate the newest auto-backup under the default {@code Downloads/MYT/}
     * folder. Returns {@code null} when limited, when no matching file is
     * present, or on error.
     */
    public static BackupCandidate findLatestBackup(Context ctx) {
        try {
            // The limiter is checked here too, so a limited state hides existing backups as well
            // as stopping new ones.
            if (LimitedModeGate.isLimited()) return null;
            java.util.List<BackupCandidate> list = listAllBackups(ctx);
            if (list.isEmpty()) return null;
            return list.get(0); // sorted desc by modifiedMillis
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    // ─── listAllBackups ──────────────────────────────────────────────

    /** Row {@code _id}s of published entries in {@code Downloads/MYT/} with the given displayName. */
    private static java.util.List<Long> findRowIdsByName(
            ContentResolver cr, String displayName) {
        java.util.List<Long> out = new java.util.ArrayList<>();
        try {
            // The literal column names are the same columns as the MediaStore.Downloads constants
            // used elsewhere. is_pending=0 excludes the row this class inserts until it is
            // published.
            String selection = "_display_name=? AND relative_path=? AND is_pending=0";
            String[] args = {
                    displayName,
                    Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER_NAME + "/"
            };
            try (android.database.Cursor c = cr.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[]{ MediaStore.Downloads._ID },
                    selection, args, null)) {
                if (c == null) return out;
                while (c.moveToNext()) out.add(c.getLong(0));
            }
        } catch (Exception e) {
            try { Diagnostics.w("ScheduledBackup: predecessor id query failed - " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("ScheduledBackup: predecessor id query failed"); }
            Logger.printStackTrace(e);
        }
        return out;
    }

    /**
     * Returns the newest-first list of auto-backup candidates under
     * {@code Downloads/MYT/}. Empty list when no folder is present
     * yet, the folder is empty, or any exception is thrown.
     */
    private static java.util.List<BackupCandidate> listAllBackups(Context ctx) {
        // RELATIVE_PATH and IS_PENDING exist only from Android Q on, so older devices enumerate
        // the folder through the file API.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return listViaMediaStore(ctx);
        }
        return listViaFile();
    }

    /** Legacy enumeration; pre-Q only. */
    private static java.util.List<BackupCandidate> listViaFile() {
        java.util.List<BackupCandidate> out = new java.util.ArrayList<>();
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            File folder = new File(downloads, FOLDER_NAME);
            if (!folder.exists() || !folder.isDirectory()) return out;
            File[] children = folder.listFiles();
            // listFiles returns null on an I/O error; that case is treated as having no backups.
            if (children == null) return out;
            for (File f : children) {
                if (!FILE_REGEX.matcher(f.getName()).matches()) continue;
                out.add(new BackupCandidate(
                        Uri.fromFile(f),
                        f.getName(),
                        f.lastModified(),
                        f.length()));
            }
            // This sorts newest first by lastModified, the same order the MediaStore query
            // returns. findLatestBackup and pruneOldBackups rely on that order.
            out.sort((a, b) -> Long.compare(b.modifiedMillis, a.modifiedMillis));
        } catch (Exception e) {
            try { Diagnostics.w("ScheduledBackup: list (File) failed - " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("ScheduledBackup: list (File) failed"); }
            Logger.printStackTrace(e);
        }
        return out;
    }

    /** Q+ enumeration via {@link MediaStore}. */
    private static java.util.List<BackupCandidate> listViaMediaStore(Context ctx) {
        java.util.List<BackupCandidate> out = new java.util.ArrayList<>();
        ContentResolver cr = ctx.getContentResolver();
        String[] proj = {
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.DATE_MODIFIED,
                MediaStore.Downloads.SIZE
        };
        String sel = MediaStore.Downloads.RELATIVE_PATH + "=? AND " +
                MediaStore.Downloads.DISPLAY_NAME + " LIKE ? AND " +
                MediaStore.Downloads.IS_PENDING + "=0";
        // Match any name with the myt-backup- prefix and .myt suffix. The
        // FILE_REGEX is then applied client-side to enforce the exact pattern.
        String[] args = {
                Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER_NAME + "/",
                FILE_PREFIX + "%" + FILE_SUFFIX
        };
        try (android.database.Cursor cursor = cr.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                proj, sel, args,
                MediaStore.Downloads.DATE_MODIFIED + " DESC")) {
            if (cursor == null) return out;
            int idCol  = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
            int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
            int dateCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED);
            int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE);
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameCol);
                // This drops LIKE hits the regex rejects, such as "myt-backup-old.myt". Names
                // MediaStore suffixed with " (N)" are kept.
                if (!FILE_REGEX.matcher(name).matches()) continue;
                long rowId = cursor.getLong(idCol);
                // This is the same URI form ContentUris.withAppendedId produces, so
                // pruneOldBackups can pass it straight to ContentResolver.delete.
                Uri content = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        .buildUpon().appendPath(String.valueOf(rowId)).build();
                long modifiedSec = cursor.getLong(dateCol);
                long size = cursor.getLong(sizeCol);
                // DATE_MODIFIED is in seconds. Multiplying by 1000 puts it on the same millisecond
                // scale as File.lastModified in listViaFile, e.g. 1,700,000,000 s becomes
                // 1,700,000,000,000 ms.
                out.add(new BackupCandidate(content, name,
                        modifiedSec * 1000L, size));
            }
        } catch (Exception e) {
            try { Diagnostics.w("ScheduledBackup: list (MediaStore) failed - " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("ScheduledBackup: list (MediaStore) failed"); }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                CrashReporter.capture(ctx, "backup-list/relative-path",
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, e);
            }
            Logger.printStackTrace(e);
        }
        return out;
    }

    // ─── pruneOldBackups ────────────────────────────────────────────

    /**
     * Keep only the {@code keepCount} newest auto-backups under
     * {@code Downloads/MYT/}. Older ones are deleted via
     * {@link ContentResolver#delete} on Q+, or via
     * {@link File#delete()} on the legacy file API.
     *
     * @return Count of files deleted. 0 if nothing is older than the cap
     *         or on error.
     */
    public static int pruneOldBackups(Context ctx, int keepCount) {
        int deleted = 0;
        try {
            java.util.List<BackupCandidate> all = listAllBackups(ctx);
            // Example: 5 backups with keepCount 3 keep indices 0–2 and delete 3 and 4, so toDelete
            // is 2. A keepCount of 0 deletes every backup. A negative keepCount makes all.get
            // throw on the first index, which lands in the outer catch and returns 0.
            if (all.size() <= keepCount) return 0;
            int toDelete = all.size() - keepCount;
            for (int i = keepCount; i < all.size(); i++) {
                BackupCandidate c = all.get(i);
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        if (ctx.getContentResolver().delete(c.uri, null, null) > 0) {
                            deleted++;
                        }
                    } else {
                        File f = new File(c.uri.getPath());
                        if (f.delete()) {
                            deleted++;
                            // pre-Q: tell media scanner to forget the row
                            MediaScannerConnection.scanFile(
                                    ctx, new String[]{ f.getAbsolutePath() }, null, null);
                        }
                    }
                } catch (Exception e) { /* next */ }
            }
            if (deleted < toDelete) {
                try { Diagnostics.w("ScheduledBackup: prune incomplete deleted=" +
                        deleted + "/" + toDelete); }
                catch (Exception ignored) {}
            }
        } catch (Exception e) {
            try { Diagnostics.w("ScheduledBackup: prune failed - " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("ScheduledBackup: prune failed"); }
            Logger.printStackTrace(e);
            return 0;
        }
        return deleted;
    }

    // ─── reconcileSchedule() — re-enqueue if lost ────────────────────

    /**
     * Re-enqueue the auto-backup schedule when a non-{@code OFF} cadence
     * is stored but WorkManager has no unfinished work for it.
     *
     * <p>The WorkManager query runs on a background thread via
     * {@link com.zenrorio.lfm.BackgroundRunner}. Before re-scheduling, the
     * cadence pref is re-read and the limiter re-checked while holding
     * the class lock, so a concurrent change to {@code OFF} or a limited
     * state is honoured.</p>
     *
     * @param ctx Caller's {@link Context}.
     */
    public static void reconcileSchedule(Context ctx) {
        // The background task holds the application context, so a short-lived caller such as an
        // Activity is not kept alive by it.
        final Context appCtx = ctx.getApplicationContext();
        // First-pass pref read on the calling thread.
        Cadence initial;
        try {
            SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(appCtx);
            String key = StringResolver.getString(R.string.pref_backup_cadence);
            // Cadence.parse(null) yields DAILY. Without this check, a user who never chose a
            // cadence would get daily backups scheduled here.
            if (!sp.contains(key)) return; // never opted in; nothing to heal
            initial = Cadence.parse(sp.getString(key, null));
        } catch (Exception e) {
            try { Diagnostics.w("ScheduledBackup: reconcile pref read failed - " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("ScheduledBackup: reconcile pref read failed"); }
            Logger.printStackTrace(e);
            return;
        }
        // This fast exit on the calling thread avoids starting a background thread when there is
        // nothing to heal. The real decision is repeated under the lock below.
        if (initial == Cadence.OFF || LimitedModeGate.isLimited()) return;

        SafeThreadStarter.startSafely("myt-backup-reconcile", false, () -> {
            try {
                WorkManager wm = WorkManager.getInstance(appCtx);
                java.util.List<WorkInfo> infos = wm
                        .getWorkInfosForUniqueWork(ScheduledBackup.WORK_NAME)
                        .get();
                boolean hasLivePeriodic = false;
                if (infos != null) {
                    for (WorkInfo wi : infos) {
                        // Enqueued, running and blocked work all count as live. Only succeeded,
                        // failed or cancelled work leads to a re-enqueue.
                        if (wi != null && !wi.getState().isFinished()) {
                            hasLivePeriodic = true;
                            break;
                        }
                    }
                }
                if (hasLivePeriodic) return;

                // Re-read the pref and re-check cadence + limiter under the
                // class lock that applySchedule also holds.
                synchronized (ScheduledBackup.class) {
                    final Cadence fresh;
                    try {
                        String key = StringResolver.getString(R.string.pref_backup_cadence);
                        SharedPreferences sp =
                                PreferenceManager.getDefaultSharedPreferences(appCtx);
                        String raw = sp.getString(key, null);
                        // This is checked before parsing for the same reason as the contains()
                        // test above: parse(null) would turn a removed pref into DAILY.
                        if (raw == null) {
                            try { Diagnostics.d("ScheduledBackup: reconcile skipped — cadence pref gone"); }
                            catch (Exception ignored) {}
                            return;
                        }
                        fresh = Cadence.parse(raw);
                    } catch (Exception e) {
                        try { Diagnostics.w("ScheduledBackup: reconcile re-read failed - " + e.getMessage()); }
                        catch (Exception ignored) { Diagnostics.w("ScheduledBackup: reconcile re-read failed"); }
                        Logger.printStackTrace(e);
                        return;
                    }
                    if (fresh == Cadence.OFF || LimitedModeGate.isLimited()) {
                        try { Diagnostics.d("ScheduledBackup: reconcile skipped — cadence now "
                                + fresh.key + " / limited"); }
                        catch (Exception ignored) {}
                        return;
                    }
                    try { Diagnostics.w("ScheduledBackup: reconcile — periodic work missing, re-scheduling cadence=" + fresh.key); }
                    catch (Exception ignored) {}
                    // This thread already holds the class lock, and applySchedule's synchronized
                    // modifier takes the same lock. Java monitors are reentrant, so this call does
                    // not block.
                    applySchedule(appCtx, fresh);
                }
            } catch (Exception e) {
                try { Diagnostics.w("ScheduledBackup: reconcile failed - " + e.getMessage()); }
                catch (Exception ignored) { Diagnostics.w("ScheduledBackup: reconcile failed"); }
                Logger.printStackTrace(e);
            }
        });
    }

    // ─── writeBackupToDownloads() ───────────────────────────────────

    /**
     * Write the JSON payload to a {@code Downloads/MYT/} entry named
     * {@code myt-backup-<today>.myt}.
     *
     * <p>On Q+ the write goes through {@link MediaStore} with
     * {@link MediaStore.Downloads#RELATIVE_PATH} set to
     * {@code Downloads/MYT/}. Pre-Q falls back to the legacy
     * {@link Environment#getExternalStoragePublicDirectory(String)} path.</p>
     *
     * @return The {@link Uri} of the written entry, or {@code null}
     *         if the write failed.
     */
    public static Uri writeBackupToDownloads(Context ctx, JSONObject json) {
        // A second backup on the same day reuses this name and supersedes the first one, so
        // normally one auto-backup exists per date.
        String dateStamp = todayStamp();
        String fileName = FILE_PREFIX + dateStamp + FILE_SUFFIX;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return writeViaMediaStore(ctx, fileName, json);
        }
        return writeViaFile(ctx, fileName, json);
    }

    private static Uri writeViaFile(Context ctx, String fileName, JSONObject json) {
        // Legacy path. We create the directory ourselves.
        //
        // Write into a sibling .tmp file, then rename it to the canonical
        // name, so a failed write never replaces the previous backup. Stale
        // .tmp siblings from a previous interrupted run are swept on every call.
        File folder = null;
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            folder = new File(downloads, FOLDER_NAME);
            if (!folder.exists() && !folder.mkdirs()) {
                try { Diagnostics.w("ScheduledBackup: mkdirs failed - " + folder.getAbsolutePath()); }
                catch (Exception ignored) {}
                return null;
            }
            File canonical = new File(folder, fileName);

            // Sweep stale .tmp files from previous failed runs. Failures
            // here are ignored — we still attempt the write.
            try {
                // This filter matches only temp names of the form "myt-backup-….myt.tmp", never a
                // finished backup.
                File[] stale = folder.listFiles((dir, n) ->
                        n.startsWith(FILE_PREFIX) && n.endsWith(FILE_SUFFIX + ".tmp"));
                if (stale != null) {
                    long now = System.currentTimeMillis();
                    // 60 × 60 × 1000 = 3,600,000 ms.
                    long staleCutoff = now - (60L * 60L * 1000L); // 1 h
                    for (File s : stale) {
                        // Only delete files older than an hour so a .tmp that
                        // another write is still using is left alone.
                        if (s.lastModified() < staleCutoff && s.delete()) {
                            try { Diagnostics.w("ScheduledBackup: swept stale tmp " + s.getName()); }
                            catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception ignored) {}

            // The temp file sits in the same folder as the canonical one, so the rename below
            // stays within one directory.
            File tmp = new File(folder, fileName + ".tmp");
            boolean wrote = LibraryBackup.writeToUri(ctx, Uri.fromFile(tmp), json, true);
            if (!wrote) {
                try { Diagnostics.w("ScheduledBackup: write (File) incomplete wrote=" + wrote); }
                catch (Exception ignored) {}
                // Partial output is removed at once instead of waiting for the hourly sweep.
                try { tmp.delete(); } catch (Exception ignored) {}
                return null;
            }
            // The rename replaces the canonical file only after a complete write.
            if (!tmp.renameTo(canonical)) {
                try { Diagnostics.w("ScheduledBackup: write (File) incomplete wrote=" + wrote); }
                catch (Exception ignored) {}
                try { tmp.delete(); } catch (Exception ignored) {}
                return null;
            }
            return Uri.fromFile(canonical);
        } catch (Exception e) {
            try { Diagnostics.w("ScheduledBackup: write (File) failed - " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("ScheduledBackup: write (File) failed"); }
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * MediaStore implementation; {@link #writeBackupToDownloads} routes here on Q+.
     *
     * <p>Captures the predecessor row ids first, inserts a pending row,
     * writes the bytes and publishes it. Only after a successful publish
     * are the predecessors deleted; on any earlier failure the pending
     * row is dropped and the predecessor stays intact.</p>
     */
    private static Uri writeViaMediaStore(Context ctx, String fileName, JSONObject json) {
        ContentResolver cr = ctx.getContentResolver();
        boolean publishSucceeded = false;
        Uri pendingInsert = null;
        try {
            // Step 1: capture predecessor row ids BEFORE we touch them.
            // If anything from step 2 onward fails, these rows are still
            // the user's last good backup.
            java.util.List<Long> predecessorIds = findRowIdsByName(cr, fileName);

            // Step 2: insert a pending row under the canonical name.
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            cv.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER_NAME + "/");
            // A pending row is hidden from the is_pending=0 queries in findRowIdsByName and
            // listViaMediaStore, so a half-written backup is never listed, pruned or treated as a
            // predecessor.
            cv.put(MediaStore.Downloads.IS_PENDING, 1);
            // insert returns null when the provider refuses the row. Nothing was created then, so
            // there is nothing to clean up.
            pendingInsert = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (pendingInsert == null) {
                try { Diagnostics.w("ScheduledBackup: MediaStore insert returned null"); }
                catch (Exception ignored) {}
                return null;
            }

            // Step 3: write JSON bytes.
            boolean wrote = LibraryBackup.writeToUri(ctx, pendingInsert, json, true);
            if (!wrote) {
                // Dropping the pending row leaves any predecessor as the only copy of today's
                // backup.
                try { cr.delete(pendingInsert, null, null); } catch (Exception ignored) {}
                return null;
            }

            // Step 4: publish. Capture the row count so a publish that
            // returns 0 (e.g. row was deleted underneath us) is treated
            // as failure — the predecessor (if any) was never touched.
            ContentValues resolved = new ContentValues();
            resolved.put(MediaStore.Downloads.IS_PENDING, 0);
            int updated = cr.update(pendingInsert, resolved, null, null);
            if (updated <= 0) {
                try { Diagnostics.w("ScheduledBackup: publish updated=" + updated +
                        " — keeping predecessor, dropping new row"); }
                catch (Exception ignored) {}
                try { cr.delete(pendingInsert, null, null); } catch (Exception ignored) {}
                return null;
            }

            // From here on the new row is published and must not be dropped.
            publishSucceeded = true;

            // Step 5: predecessor cleanup, only AFTER publish succeeded.
            // Delete by the row _ids captured before the insert.
            for (Long id : predecessorIds) {
                Uri predUri = ContentUris.withAppendedId(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                // A failed predecessor delete is only logged, and the new published backup stays
                // in place alongside it.
                try { cr.delete(predUri, null, null); }
                catch (Exception e) {
                    try { Diagnostics.w("ScheduledBackup: predecessor delete failed id=" +
                            id + " - " + e.getMessage()); }
                    catch (Exception ignored) {}
                }
            }

            // Step 6: rename the new row to the canonical name, in case
            // MediaStore suffixed it with (N) while the predecessor existed.
            try {
                ContentValues rename = new ContentValues();
                rename.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                // The row count of this update is not checked. If nothing changes, the file keeps
                // its suffixed name, which FILE_REGEX still accepts.
                cr.update(pendingInsert, rename, null, null);
            } catch (Exception e) {
                try { Diagnostics.w("ScheduledBackup: canonical rename failed - " +
                        e.getMessage()); }
                catch (Exception ignored) { Diagnostics.w("ScheduledBackup: canonical rename failed"); }
                // Don't fail the whole operation — the file exists, just
                // at an (N)-suffixed name. Pruning will still see it.
            }
            return pendingInsert;
        } catch (Exception e) {
            // Clean up the pending insert if publish never happened.
            if (pendingInsert != null && !publishSucceeded) {
                try { cr.delete(pendingInsert, null, null); } catch (Exception ignored) {}
            }
            try { Diagnostics.w("ScheduledBackup: write (MediaStore) failed published=" +
                    publishSucceeded + " - " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("ScheduledBackup: write (MediaStore) failed"); }
            Logger.printStackTrace(e);
            // Once publish has succeeded, the new row is the user's backup. It is returned even if
            // a later step threw; only an unpublished row is deleted above.
            return publishSucceeded ? pendingInsert : null;
        }
    }

}
