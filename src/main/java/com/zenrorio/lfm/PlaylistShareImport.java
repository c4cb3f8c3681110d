/*
 * Turns a decoded share payload into a new local playlist on a background thread, with the path
 * chosen by share type. Snapshot payloads pass their track ids and titles to the database helper's
 * shared-import call under a suffixed, non-colliding name, queue pending ids for resolution and
 * post a content-changed event. Synced payloads fetch entries from YouTube, refuse a YouTube id
 * that already maps to a synced local playlist, add entries in shared custom order and then
 * fetched order, store the sort mode and mark the playlist synced. Worker threads report results
 * only through toasts posted to the main looper with the application context.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

/**
 * Imports a {@link PlaylistShareCodec.DecodedPlaylist} into the local
 * playlist library.
 *
 * <h3>Snapshot path</h3>
 * The shared track ids are imported via
 * {@link TrackDatabase#importSharedPlaylist}; ids that still need
 * resolving are handed to {@link TrackResolver#resolveAsync} in the
 * background.
 *
 * <h3>Synced path ({@link PlaylistShareCodec.ShareType#SYNCED})</h3>
 * Fetches the playlist from YouTube via
 * {@link YouTubePlaylistSync} (a loading dialog covers this when an
 * Activity is available), creates a NEW local playlist, and marks it
 * synced via {@link TrackDatabase#markPlaylistSynced}. Refuses on
 * duplicate — if the shared {@code ytPlaylistId} already maps to a
 * local synced playlist we just toast and return.
 */
public final class PlaylistShareImport {

    // Suffix appended to the names of imported playlists.
    public static final String IMPORTED_SUFFIX = " (qr)";

    /**
     * Private constructor: the class is only a holder of static methods.
     */
    private PlaylistShareImport() {}

    /** Convenience overload that doesn't need a completion callback. */
    public static void applyImport(final Context context,
                                   final PlaylistShareCodec.DecodedPlaylist dp) {
        // A null callback is allowed because the full overload checks for null before running it.
        applyImport(context, dp, null);
    }

    /**
     * Apply a decoded payload, branching on {@link
     * PlaylistShareCodec.ShareType}. Results and failures are toasted.
     * For snapshots, the work happens off the UI thread and
     * {@code onDone} runs right away. For synced payloads, {@code onDone}
     * runs on the UI thread after the fetch completes and the loading
     * dialog is dismissed.
     */
    public static void applyImport(final Context context,
                                   final PlaylistShareCodec.DecodedPlaylist dp,
                                   final Runnable onDone) {
        // With a null context or payload nothing is imported and nothing is toasted, but onDone
        // still runs so a caller waiting on it is released.
        if (context == null || dp == null) {
            if (onDone != null) onDone.run();
            return;
        }
        if (dp.type == PlaylistShareCodec.ShareType.SYNCED) {
            applyImportSynced(context, dp, onDone);
            return;
        }
        // The snapshot call returns once its worker thread has started, so onDone below runs on
        // the caller's thread before the import has finished.
        applyImportSnapshot(context, dp);
        if (onDone != null) onDone.run();
    }

    private static void applyImportSnapshot(final Context context,
                                            final PlaylistShareCodec.DecodedPlaylist dp) {
        // Only the application context is captured by the worker and the toast runnables, so they
        // never refer to the caller's Activity.
        final Context appCtx = context.getApplicationContext();
        Thread worker = new Thread(() -> {
            try {
                List<String> ids = dp.trackIds;
                // An empty id list is reported before any database write, so no empty playlist is
                // created on this path.
                if (ids == null || ids.isEmpty()) {
                    postToast(appCtx, R.string.import_no_tracks);
                    return;
                }

                // Snapshot imports always get the suffix, even when the plain shared name is free;
                // a null or blank name falls back to the default playlist name.
                String importedName = pickNonCollidingName(appCtx, dp.name);
                DatabaseHelper.SharedPlaylistImport res =
                        DatabaseHelper.getInstance(appCtx)
                                .importSharedPlaylist(importedName, ids, dp.trackTitles);
                if (res == null) {
                    postToast(appCtx, R.string.import_failed);
                    return;
                }

                final long pid = res.playlistId;
                final int inserted = res.insertedCount;

                try {
                    Diagnostics.i("PlaylistShareImport: created pid=" + pid
                            + " name=\"" + importedName + "\""
                            + " inserted=" + inserted + " requested=" + ids.size()
                            + " needsResolve=" + res.pendingIds.size()
                            + " version=" + dp.version);
                } catch (Exception ignore) {
                    Diagnostics.i("PlaylistShareImport: created");
                }

                // Resolution is started only when some ids are still pending, and it is given the
                // playlist id rather than the pending list.
                if (!res.pendingIds.isEmpty()) {
                    PendingIdResolver.resolveAsync(appCtx, pid);
                }

                // Failures while posting the event are ignored, so a stored import still reaches
                // the success toast.
                try {
                    EventBus.getDefault().post(
                            new Events.PlaylistContentChangedEvent(pid, inserted));
                } catch (Exception ignore) {}

                final String finalName = importedName;
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        String base = StringResolver.get(appCtx, R.string.import_success);
                        // The success format takes the name and then the count, for example "Mix
                        // (qr)" and 12 inserted tracks.
                        Toast.makeText(appCtx, String.format(base, finalName, inserted), Toast.LENGTH_LONG).show();
                    } catch (Exception ignore) {}
                });
            } catch (Exception e) {
                // Any exception in the worker ends as a generic failure toast; nothing already
                // written by the database helper is rolled back here.
                try {
                    Diagnostics.w("PlaylistShareImport: apply failed: " + e.getMessage());
                } catch (Exception ignore) {
                    Diagnostics.w("PlaylistShareImport: apply failed");
                }
                Logger.printStackTrace(e);
                postToast(appCtx, R.string.import_failed);
            }
        }, "playlist-share-import");
        worker.start();
    }

    /**
     * Synced import: show a loading dialog, fetch from YouTube,
     * create a fresh local playlist, populate, and mark it synced.
     * Whatever the outcome, the dialog is dismissed and {@code onDone}
     * is invoked afterwards.
     */
    private static void applyImportSynced(final Context context,
                                          final PlaylistShareCodec.DecodedPlaylist dp,
                                          final Runnable onDone) {
        final Context appCtx = context.getApplicationContext();
        // Loading dialog requires an Activity host; otherwise the
        // import runs without a dialog.
        final boolean canShowDialog = context instanceof Activity;
        // The dialog is stored on the UI thread and read from the worker's progress callback and
        // from finish, so an AtomicReference carries it across threads. It stays null when there
        // is no Activity or the Activity is finishing, and finish then skips the dismissal.
        final AtomicReference<AlertDialog> dialogRef =
                new AtomicReference<>();
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        if (canShowDialog) {
            // Showing the dialog is posted rather than done directly, so it may appear after the
            // worker has started; progress updates that arrive earlier see a null dialog.
            uiHandler.post(() -> {
                try {
                    Activity host = (Activity) context;
                    if (!host.isFinishing() && !host.isDestroyed()) {
                        dialogRef.set(PlaylistShareDialogs.showLoading(host,
                                StringResolver.get(appCtx, R.string.import_loading)));
                    }
                } catch (Exception e) { Logger.printStackTrace(e); }
            });
        }

        // finish also posts to the main looper. The dialog-show runnable is queued before the
        // worker starts, so dismissal always runs after it and cannot leave the dialog on screen.
        // Toasts posted by the worker before finish also run before onDone.
        final Runnable finish = () -> uiHandler.post(() -> {
            AlertDialog d = dialogRef.get();
            if (d != null) WindowGuard.safeDismiss(d);
            if (onDone != null) {
                // onDone runs on the UI thread, regardless of
                // success/failure, after the dialog dismisses.
                try { onDone.run(); } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
        });

        Thread worker = new Thread(() -> {
            try {
                String ytId = dp.ytPlaylistId;
                // Without a YouTube playlist id nothing can be fetched, so the worker toasts and
                // stops; finish still runs from the finally block.
                if (ytId == null || ytId.isEmpty()) {
                    postToast(appCtx, R.string.import_missing_playlist_id);
                    return;
                }

                DatabaseHelper db =
                        DatabaseHelper.getInstance(appCtx);

                // Refuse to import a playlist that is already synced locally.
                long existingPid = db.findSyncedPlaylistByYtId(ytId);
                // A positive id means a synced local playlist already uses this YouTube id, and
                // the import stops before any fetch.
                if (existingPid > 0) {
                    try {
                        Diagnostics.i("PlaylistShareImportSynced: duplicate ytId=" + ytId
                                + " existing pid=" + existingPid);
                    } catch (Exception ignore) {}
                    postToast(appCtx, R.string.import_already_synced);
                    return;
                }

                try {
                    Diagnostics.i("PlaylistShareImportSynced: fetch start ytId=" + ytId
                            + " sortMode=" + dp.sortMode
                            + " customSortCount=" + (dp.customSortIds == null ? 0 : dp.customSortIds.size()));
                } catch (Exception ignore) {}

                // The fetch blocks this worker. Each progress value is formatted into the
                // fetch-progress string and written to the dialog label. Errors in that callback
                // are swallowed so they cannot abort the fetch.
                SyncedPlaylistSync.FetchResult fetched =
                        SyncedPlaylistSync.fetchFromYouTube(appCtx, ytId, p -> {
                            try {
                                String base = StringResolver.get(appCtx, R.string.import_fetch_progress);
                                String msg = String.format(base, p);
                                PlaylistShareDialogs.updateLoadingLabel(dialogRef.get(), msg);
                            } catch (Exception ignore) {}
                        });

                // A null result, a null list or an empty list all count as a failed fetch, and
                // they are caught before any local playlist is created.
                if (fetched == null || fetched.tracks == null || fetched.tracks.isEmpty()) {
                    try {
                        Diagnostics.w("PlaylistShareImportSynced: fetch empty/failed ytId=" + ytId);
                    } catch (Exception ignore) {}
                    postToast(appCtx, R.string.import_fetch_failed);
                    return;
                }

                // Prefer the shared name, then the YouTube name, then the
                // default; only dedup when the name is already taken.
                String base;
                // Unlike the snapshot path, the plain name is kept when it is free. Only a taken
                // name goes through the suffix picker, so an existing "Road" gives "Road (qr)",
                // and if that is taken too, "Road (qr) 2". The comparison ignores case.
                if (dp.name != null && !dp.name.isEmpty()) base = dp.name;
                else if (fetched.name != null && !fetched.name.isEmpty()) base = fetched.name;
                else base = StringResolver.get(appCtx, R.string.default_playlist_name);
                ArrayList<Playlist> existingForImportedTarget =
                        MediaLibrary.getInstance().getPlaylists(appCtx);
                // A null playlist list from the library is treated as no collision, so the base
                // name is used as it is.
                String pickedName = (existingForImportedTarget == null || !nameTaken(existingForImportedTarget, base))
                        ? base
                        : pickNonCollidingName(appCtx, base);

                long newPid = MediaLibrary.getInstance()
                        .addPlaylistSQLite(appCtx, pickedName);
                // A negative id means the library could not create the playlist.
                if (newPid < 0) {
                    postToast(appCtx, R.string.import_failed);
                    return;
                }

                int added = 0;
                List<SyncedPlaylistSync.RemoteEntry> tracks = fetched.tracks;
                // The index is keyed by video id, so for a repeated id the last entry wins; null
                // entries and null ids are skipped.
                Map<String, SyncedPlaylistSync.RemoteEntry> byVideoId =
                        new HashMap<>();
                for (SyncedPlaylistSync.RemoteEntry e : tracks) {
                    if (e == null || e.videoId == null) continue;
                    byVideoId.put(e.videoId, e);
                }

                List<SyncedPlaylistSync.RemoteEntry> orderedTargets =
                        new ArrayList<>();
                // Holds every video id already queued, so each video is added once across the
                // custom-order pass and the fetched-order pass.
                Set<String> alreadyQueued = new HashSet<>();
                // Sort mode 0 follows the shared custom order first.
                if (dp.sortMode == 0 && dp.customSortIds != null) {
                    // Custom ids that are not in the fetch are skipped. With fetched A, B, C and
                    // custom order C, X, A, this pass queues C then A, and the pass below appends
                    // B.
                    for (String vid : dp.customSortIds) {
                        SyncedPlaylistSync.RemoteEntry e = byVideoId.get(vid);
                        if (e == null) continue;
                        if (alreadyQueued.add(vid)) orderedTargets.add(e);
                    }
                }
                // Append anything left over in fetched order.
                for (SyncedPlaylistSync.RemoteEntry e : tracks) {
                    // Every fetched entry not queued by the custom pass is appended here in
                    // fetched order; this is the only pass for sort modes other than 0.
                    if (e == null || e.videoId == null) continue;
                    if (alreadyQueued.add(e.videoId)) orderedTargets.add(e);
                }

                for (SyncedPlaylistSync.RemoteEntry r : orderedTargets) {
                    // A negative row id means the track was not added; only successful inserts are
                    // counted.
                    long id = db.addTrackToPlaylist(r.videoId, r.title, newPid);
                    if (id >= 0) added++;
                }

                // If no track could be added, the new playlist is deleted again so an empty synced
                // playlist is not left behind.
                if (added == 0) {
                    // Roll back an empty playlist.
                    try { MediaLibrary.getInstance().deletePlaylist(appCtx, newPid); } catch (Exception ignore) {}
                    postToast(appCtx, R.string.import_failed);
                    return;
                }

                // Sort normalisation receives the final ordered entries and an empty set.
                SyncedPlaylistSync.normalizeSortAfterSync(
                        appCtx, db, newPid,
                        Collections.emptySet(),
                        orderedTargets);

                // Persist the shared sort mode, falling back to 0 when out of range.
                int sortToApply = dp.sortMode;
                // Only sort modes 0 to 3 are stored; anything else, for example 7 or -1, becomes
                // 0.
                if (sortToApply < 0 || sortToApply > 3) sortToApply = 0;
                PlaylistSortPrefs.setPlaylistSortMode(appCtx, newPid, sortToApply);
                // Mark as a synced playlist with the current time as last sync.
                db.markPlaylistSynced(newPid, ytId,
                        SyncedPlaylistSync.canonicalUrl(ytId),
                        System.currentTimeMillis());

                final int finalAdded = added;
                final String finalName = pickedName;
                final int finalSort = sortToApply;
                try {
                    Diagnostics.i("PlaylistShareImportSynced: created pid=" + newPid
                            + " name=\"" + finalName + "\""
                            + " added=" + finalAdded
                            + " ytId=" + ytId
                            + " sortMode=" + finalSort);
                } catch (Exception ignore) {
                    Diagnostics.i("PlaylistShareImportSynced: created");
                }

                try {
                    EventBus.getDefault().post(
                            new Events.PlaylistContentChangedEvent(newPid, finalAdded));
                } catch (Exception ignore) {}

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        String msg = String.format(StringResolver.get(appCtx,
                                        R.string.import_success),
                                finalName, finalAdded);
                        Toast.makeText(appCtx, msg, Toast.LENGTH_LONG).show();
                    } catch (Exception ignore) {}
                });
            } catch (Exception e) {
                // An exception after the playlist was created leaves that playlist in place and
                // only logs and toasts a failure.
                try {
                    Diagnostics.w("PlaylistShareImportSynced: apply failed: " + e.getMessage());
                } catch (Exception ignore) {
                    Diagnostics.w("PlaylistShareImportSynced: apply failed");
                }
                Logger.printStackTrace(e);
                postToast(appCtx, R.string.import_failed);
            } finally {
                // Always fire, also for empty/failed outcomes.
                finish.run();
            }
        }, "playlist-share-import-synced");
        worker.start();
    }

    /** True if any existing playlist matches {@code name}, ignoring case. */
    private static boolean nameTaken(ArrayList<Playlist> pls, String name) {
        for (Playlist p : pls) {
            // Null playlists and null names are skipped, and the match ignores case, so "Road
            // (QR)" blocks "road (qr)".
            if (p != null && p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String pickNonCollidingName(Context context, String base) {
        // A null base becomes empty before trimming, and an empty or blank base falls back to the
        // default playlist name.
        String safeBase = base == null ? "" : base.trim();
        if (safeBase.isEmpty()) {
            safeBase = StringResolver.get(context, R.string.default_playlist_name);
        }
        try {
            ArrayList<Playlist> existing = MediaLibrary.getInstance().getPlaylists(context);
            // With no existing playlists the first candidate is returned at once.
            if (existing == null || existing.isEmpty()) {
                return safeBase + IMPORTED_SUFFIX;
            }
            String candidate = safeBase + IMPORTED_SUFFIX;
            if (!nameTaken(existing, candidate)) return candidate;
            // Base + suffix is taken — try numeric suffixes 2..99.
            for (int i = 2; i < 100; i++) {
                // Tries "Base (qr) 2" up to "Base (qr) 99", which is 98 numbered candidates after
                // the unnumbered one.
                String alt = safeBase + IMPORTED_SUFFIX + " " + i;
                if (!nameTaken(existing, alt)) return alt;
            }
        } catch (Exception e) {
            try {
                Diagnostics.w("PlaylistShareImport: name-collision check failed: " + e.getMessage());
            } catch (Exception ignore) {}
            Logger.printStackTrace(e);
            // If reading the library throws, the unnumbered suffixed name is returned without a
            // collision check.
            return safeBase + IMPORTED_SUFFIX;
        }
        try {
            Diagnostics.w("PlaylistShareImport: name-collision exhausted attempts for base=\"" + safeBase + "\"");
        } catch (Exception ignore) {}
        // When all 99 candidates are taken, the unnumbered suffixed name is returned and a
        // duplicate name is accepted.
        return safeBase + IMPORTED_SUFFIX;
    }

    /**
     * Can be called from any thread because the toast is built on the main looper; errors both
     * while posting and while showing are swallowed.
     */
    private static void postToast(final Context appCtx, final int stringResId) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Toast.makeText(appCtx,
                            StringResolver.get(appCtx, stringResId),
                            Toast.LENGTH_LONG).show();
                } catch (Exception ignore) {}
            });
        } catch (Exception ignore) {}
    }
}
