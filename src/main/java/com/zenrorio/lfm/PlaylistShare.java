/*
 * Builds a shareable card image for a playlist on a background thread and then shows it in a
 * preview dialog. A loading dialog is opened on the calling thread before the work starts.
 * Playlists with synced info go to PlaylistShareCard.renderSynced with their remote id, sort mode,
 * optional custom order and track count. Every other id goes through collectTracks, which turns it
 * into parallel id and title lists for PlaylistShareCard.render. All dialog dismissal, preview and
 * toast work is posted to the main looper. Failures, including an empty track list, end with the
 * loading dialog dismissed and a toast instead of a preview.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds a shareable image for a playlist and shows it in a preview dialog.
 *
 * <p>Track collection and rendering run on a background thread while a loading
 * dialog is shown (via {@link ShareDialogs#showLoading}). When rendering finishes
 * the loading dialog is dismissed and {@link ShareDialogs#showPreview} is shown.
 *
 * @see ShareDialogs
 * @see PlaylistCardRenderer
 */
public final class PlaylistShare {

    private PlaylistShare() {}

    /** Simple container for collected track IDs + display titles. */
    private static final class CollectedTracks {
        /**
         * Kept in step with titles: each id is added together with exactly one title, which may be
         * null.
         */
        final ArrayList<String> ids    = new ArrayList<>();
        final ArrayList<String> titles = new ArrayList<>();
    }

    /**
     * Trigger the share flow for {@code playlistId}, labelled {@code playlistName}.
     * The loading dialog is created on the calling thread.
     */
    public static void share(final Context context,
                             final long playlistId,
                             final String playlistName) {
        if (context == null) return;
        // The background thread only uses the application context; the caller's context is kept
        // for the preview dialog on the main thread.
        final Context appCtx = context.getApplicationContext();
        final AlertDialog loading =
                PlaylistShareDialogs.showLoading(context, R.string.share_playlist_loading);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    DatabaseHelper db =
                            DatabaseHelper.getInstance(appCtx);
                    // Synced playlists are rendered from their remote playlist id.
                    DatabaseHelper.SyncedPlaylistInfo syncedInfo =
                            (playlistId > 0) ? db.getSyncedInfo(playlistId) : null;
                    // Assigned once on each branch and captured by the main-thread lambda below,
                    // so it has to be final.
                    final File file;
                    if (syncedInfo != null) {
                        // Sort mode 0 (custom order) passes the local track order to the renderer.
                        int persistedSortMode = PlaylistSortPrefs.getPlaylistSortMode(appCtx, playlistId);
                        java.util.ArrayList<String> customSortIds = null;
                        if (persistedSortMode == 0) {
                            java.util.ArrayList<com.zenrorio.lfm.LocalTrack> ordered =
                                    com.zenrorio.lfm.MediaLibrary.getInstance().getPlaylistTracks(appCtx, playlistId);
                            // If the library returns null, customSortIds stays null and the
                            // renderer gets no custom order.
                            if (ordered != null) {
                                customSortIds = new java.util.ArrayList<>(ordered.size());
                                for (com.zenrorio.lfm.LocalTrack ko : ordered) {
                                    // Tracks without a videoId are skipped, so this list can be
                                    // shorter than trackCount.
                                    if (ko != null && ko.videoId != null) customSortIds.add(ko.videoId);
                                }
                            }
                        }
                        // Read from the database separately from the ordered list and passed to
                        // the renderer as its own value.
                        int trackCount = db.getPlaylistTrackCount(playlistId);
                        // If building or logging the detailed message throws, a short message is
                        // logged instead, so logging does not abort the render.
                        try { Diagnostics.i(
                                "PlaylistShare: rendering synced id=" + playlistId
                                        + syncedInfo.ytPlaylistId
                                        + " sortMode=" + persistedSortMode
                                        + " customSortCount=" + (customSortIds == null ? 0 : customSortIds.size())
                                        + " trackCount=" + trackCount); }
                        catch (Exception ignored) { Diagnostics.i("PlaylistShare: rendering synced"); }
                        file = PlaylistShareCard.renderSynced(appCtx,
                                playlistName, syncedInfo.ytPlaylistId, persistedSortMode, customSortIds, trackCount);
                    } else {
                        // ── LOCAL / VIRTUAL PLAYLIST PATH ──────────
                        CollectedTracks collected = collectTracks(appCtx, playlistId);
                        // Also reached for ids that collectTracks does not recognise (zero or
                        // negative other than -100 and -101) and when collection failed, since
                        // collectTracks swallows its errors.
                        if (collected.ids.isEmpty()) {
                            dismissOnMain(loading);
                            postToast(appCtx, R.string.share_playlist_empty);
                            return;
                        }
                        try { Diagnostics.i(
                                "PlaylistShare: rendering id=" + playlistId
                                        + " tracks=" + collected.ids.size()); }
                        catch (Exception ignored) { Diagnostics.i("PlaylistShare: rendering"); }
                        file = PlaylistShareCard.render(appCtx,
                                playlistName, collected.ids, collected.titles);
                    }
                    // Hop to the main thread to swap loading → preview.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Dismissal is posted before the preview in the same runnable, so the
                        // loading dialog is gone before the preview appears.
                        WindowGuard.safeDismiss(loading);
                        PlaylistShareDialogs.showPreview(context, file, playlistName);
                    });
                } catch (PlaylistShareCodec.CodecException e) {
                    try { Diagnostics.w(
                            "PlaylistShare: encode failed reason=" + e.reason
                                    + " msg=" + e.getMessage()); }
                    catch (Exception ignored) { Diagnostics.w("PlaylistShare: encode failed"); }
                    Logger.printStackTrace(e);
                    dismissOnMain(loading);
                    // Only the OVERSIZED reason gets the too-large message; every other codec
                    // reason shows the generic failure text.
                    postToast(appCtx, e.reason == PlaylistShareCodec.FailReason.OVERSIZED
                            ? R.string.share_playlist_too_large
                            : R.string.share_playlist_failed);
                } catch (Exception e) {
                    try { Diagnostics.w(
                            "PlaylistShare: render failed: " + e.getMessage()); }
                    catch (Exception ignored) { Diagnostics.w("PlaylistShare: render failed"); }
                    Logger.printStackTrace(e);
                    dismissOnMain(loading);
                    // Any other exception from the database, the library or rendering ends here
                    // with the generic failure toast.
                    postToast(appCtx, R.string.share_playlist_failed);
                }
            }
        }, "playlist-share-render").start();
    }

    /**
     * Resolves track IDs and display titles for the given {@code playlistId}.
     *
     * <ul>
     *   <li>{@code -100}   – top 100 most-played within the selected chart window</li>
     *   <li>{@code -101}   – favorites</li>
     *   <li>{@code > 0}    – stored playlist</li>
     * </ul>
     */
    private static CollectedTracks collectTracks(Context ctx, long playlistId) {
        // Never throws: on an exception, the tracks collected so far are kept and returned, so the
        // result can be partial or empty.
        CollectedTracks out = new CollectedTracks();
        long t0 = android.os.SystemClock.elapsedRealtime();
        try {
            if (playlistId == -100L) {
                // The cutoff comes from the chart window stored in preferences, and only plays
                // since that time count.
                long sinceMs = MostListenedSmartPlaylist.sinceMsForWindow(
                        MostListenedSmartPlaylist.getWindow(ctx));
                DatabaseHelper db = DatabaseHelper.getInstance(ctx);
                // Up to 100 rows; row[0] is the id and row[1], if present, the stored title, so a
                // one-element row gives a null fallback title.
                for (String[] row : db.getTopPlayedSince(sinceMs, 100)) {
                    if (row == null || row.length == 0) continue;
                    String id = row[0];
                    if (id == null || id.isEmpty()) continue;
                    String t = (row.length > 1) ? row[1] : null;
                    out.ids.add(id);
                    out.titles.add(resolveDisplayTitle(ctx, id, t));
                }
            } else if (playlistId == -101L) {
                // Honor the favorites sort mode: 0 is the custom order.
                DatabaseHelper db = DatabaseHelper.getInstance(ctx);
                java.util.List<String> idList;
                // Sort mode 0 reads favorites in custom order; any other mode uses the default
                // favorites order.
                if (PlaylistSortPrefs.getPlaylistSortMode(ctx, -101L) == 0) {
                    idList = db.getFavoriteVideoIdsCustomOrder();
                } else {
                    idList = db.getFavoriteVideoIds();
                }
                if (idList != null) {
                    // Titles are looked up by id; an id missing from the map gets a null fallback.
                    HashMap<String, String> titleMap = db.getFavoriteTitles();
                    for (String id : idList) {
                        if (id == null || id.isEmpty()) continue;
                        String rawTitle = (titleMap != null) ? titleMap.get(id) : null;
                        out.ids.add(id);
                        out.titles.add(resolveDisplayTitle(ctx, id, rawTitle));
                    }
                }
            } else if (playlistId > 0) {
                ArrayList<LocalTrack> tracks =
                        MediaLibrary.getInstance().getPlaylistTracks(ctx, playlistId);
                if (tracks != null) {
                    for (LocalTrack t : tracks) {
                        // Null tracks and tracks without a videoId are skipped, so the collected
                        // count can be lower than the playlist size.
                        if (t == null) continue;
                        String id = t.videoId;
                        if (id == null || id.isEmpty()) continue;
                        out.ids.add(id);
                        out.titles.add(resolveDisplayTitle(ctx, id, t.title));
                    }
                }
            }
        } catch (Exception e) {
            try { Diagnostics.w(
                    "PlaylistShare: collect failed for plId=" + playlistId
                            + " err=" + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("PlaylistShare: collect failed"); }
            Logger.printStackTrace(e);
        }
        // Measured after the try block, so the time includes runs that failed partway.
        long elapsed = android.os.SystemClock.elapsedRealtime() - t0;
        // Log when collecting takes longer than 1.2 s.
        if (elapsed > 1200L) {
            // Only logged at debug level; any failure while logging is ignored.
            try { Diagnostics.d(
                    "PlaylistShare: collectTracks slow " + elapsed
                            + playlistId
                            + " tracks=" + out.ids.size()); }
            catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * A null dialog is ignored; otherwise the dismissal is posted to the main looper, so the
     * background thread can call this.
     */
    private static void dismissOnMain(AlertDialog d) {
        if (d == null) return;
        new Handler(Looper.getMainLooper()).post(
                () -> WindowGuard.safeDismiss(d));
    }

    /**
     * Both the post and the toast itself are guarded, so a failure here never reaches the
     * background thread.
     */
    private static void postToast(Context ctx, int resId) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                try { Toast.makeText(ctx, StringResolver.get(ctx, resId), Toast.LENGTH_LONG).show(); }
                catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Resolve the display title for {@code videoId}. Prefers the stored track's
     * title; falls back to the caller's title when none is available. Only a
     * video-site id is looked up: a media-store number would match another
     * file's path.
     */
    private static String resolveDisplayTitle(Context ctx, String videoId, String fallback) {
        // Ids that are not video-site ids, such as media-store numbers, return the caller's title
        // unchanged, even if it is null.
        if (!TrackDetailsDialog.isYoutubeVideoId(videoId)) return fallback;
        try {
            LocalTrack s = MediaLibrary.getInstance()
                    .getTrackByVideoId(ctx, videoId, 0);
            // A stored title that is null or empty falls through to the caller's title, as does
            // any exception from the lookup.
            if (s != null && s.title != null && !s.title.isEmpty()) return s.title;
        } catch (Exception ignored) {}
        return fallback;
    }
}
