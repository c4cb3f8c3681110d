/*
 * Mirrors a YouTube playlist into a local playlist. fetchFromYouTube retries tryFetchOnce up to
 * three times, and tryFetchOnce walks the NewPipe extractor's pages, dropping repeated video ids
 * and marking the result incomplete when paging is cut short. syncPlaylist looks up the linked
 * remote id through DatabaseHelper and adds tracks it lacks. It removes local tracks missing
 * remotely only after a complete fetch, then reorders through normalizeSortAfterSync and records
 * the sync time. A static in-flight map stops two syncs of the same local playlist from
 * overlapping.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class SyncedPlaylistSync {

    /**
     * Captures the id after list= in a query string, using word characters and hyphens, so
     * "watch?v=abc&list=PL_x-1" yields "PL_x-1".
     */
    private static final Pattern PLAYLIST_ID = SafeRegex.compile("[?&]list=([\\w-]+)");

    private static final Pattern YT_HOST = SafeRegex.compile(
            "(?:^|[/.])(youtube\\.com|youtu\\.be|m\\.youtube\\.com|music\\.youtube\\.com)(?:/|$)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Takes the v= value up to the next ampersand, so "watch?v=abc&t=5" yields "abc".
     */
    private static final Pattern VIDEO_ID_V = SafeRegex.compile("[?&]v=([^&]+)");

    /**
     * Takes the path segment after a short link up to "?" or "&", so "youtu.be/abc?t=5" yields
     * "abc".
     */
    private static final Pattern VIDEO_ID_SHORT = SafeRegex.compile("youtu\\.be/([^?&]+)");

    public static final class FetchResult {
        public final String name;
        public final List<RemoteEntry> tracks;
        /**
         * Cleared by tryFetchOnce when paging stopped early. syncPlaylist skips removals when it
         * is false.
         */
        public boolean complete = true;

        FetchResult(String name, List<RemoteEntry> tracks) {
            this.name = name == null ? "" : name;
            this.tracks = tracks;
        }
    }

    public static final class RemoteEntry {
        public final String videoId;
        public final String title;
        public final String uploader;

        public RemoteEntry(String videoId, String title, String uploader) {
            this.videoId = videoId;
            this.title = title == null ? "" : title;
            this.uploader = uploader == null ? "" : uploader;
        }
    }

    /**
     * Counts only rows the database calls reported as inserted or deleted.
     */
    public static final class SyncResult {
        public final int added;
        public final int removed;

        SyncResult(int added, int removed) {
            this.added = added;
            this.removed = removed;
        }

        public boolean hasChanges() {
            return added > 0 || removed > 0;
        }
    }

    /**
     * Receives the running total of distinct videos, once after the first page and once after each
     * later page.
     */
    public interface ProgressListener {
        void onProgress(int tracksLoadedSoFar);
    }

    private SyncedPlaylistSync() {}

    // Local playlist ids with a sync currently running; prevents concurrent syncs of the same playlist.
    private static final ConcurrentHashMap<Long, Boolean> sSyncInFlight =
            new ConcurrentHashMap<>();

    public static String canonicalUrl(String playlistId) {
        return "https://www.youtube.com/playlist?list=" + playlistId;
    }

    public static String extractPlaylistId(String url) {
        if (url == null) return null;
        String u = url.trim();
        if (u.isEmpty()) return null;
        if (!u.startsWith("http")) u = "https://" + u;
        if (!YT_HOST.matcher(u).find()) return null;
        Matcher m = PLAYLIST_ID.matcher(u);
        if (m.find()) return m.group(1);
        return null;
    }

    /**
     * The v= form is tried before the short-link form, so a URL carrying both yields the v= value.
     */
    private static String extractVideoIdFromUrl(String url) {
        if (url == null) return null;
        Matcher m = VIDEO_ID_V.matcher(url);
        if (m.find()) return m.group(1);
        Matcher m2 = VIDEO_ID_SHORT.matcher(url);
        if (m2.find()) return m2.group(1);
        return null;
    }

    /**
     * Builds "url|id|bodyHash" as a page identity for cycle detection. For example, url "u" with
     * no id or body gives "u||". A null result, when all three parts are null or a getter throws,
     * turns off the cycle check for that page.
     */
    private static String pageKey(Page page) {
        if (page == null) return null;
        try {
            String url = page.getUrl();
            String id  = page.getId();
            byte[] body = page.getBody();
            if (url == null && id == null && body == null) return null;
            return (url == null ? "" : url)
                    + "|" + (id == null ? "" : id)
                    + "|" + (body != null ? Arrays.hashCode(body) : "");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Appends entries in page order. Items with no id, repeated ids or items whose getters throw
     * are skipped one at a time, so one bad item does not drop the page.
     */
    private static void appendPage(
            ListExtractor.InfoItemsPage<StreamInfoItem> page,
            List<RemoteEntry> out,
            Set<String> seen) {
        if (page == null || page.getItems() == null) return;
        for (StreamInfoItem item : page.getItems()) {
            try {
                String vid = extractVideoIdFromUrl(item.getUrl());
                if (vid == null || vid.isEmpty()) continue;
                // seen.add returns false for an id already taken, so the first occurrence across
                // all pages wins.
                if (!seen.add(vid)) continue;
                out.add(new RemoteEntry(vid, item.getName(), item.getUploaderName()));
            } catch (Exception ignored) {
            }
        }
    }

    public static FetchResult fetchFromYouTube(Context ctx, String playlistId) {
        return fetchFromYouTube(ctx, playlistId, null);
    }

    /**
     * Returns the first non-empty result. It returns null for null arguments, limited mode, three
     * failed or empty attempts, or an interrupt during backoff. An empty result is retried like a
     * failure, but without logging a stack trace.
     */
    public static FetchResult fetchFromYouTube(Context ctx, String playlistId, ProgressListener listener) {
        if (ctx == null || playlistId == null) return null;
        if (LimitedModeGate.isLimited()) return null;
        // A readiness failure is only logged and the fetch still goes ahead.
        try { DataClient.ensureReady(); } catch (Exception e) { Logger.printStackTrace(e); }
        final int maxAttempts = 3;
        long t0 = SystemClock.elapsedRealtime();
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                try {
                    Diagnostics.d(
                            "SyncedPlaylist: fetch attempt=" + attempt + "/" + maxAttempts + " id=" + playlistId);
                } catch (Exception ignored) {}
                FetchResult fr = tryFetchOnce(playlistId, listener);
                if (fr != null && fr.tracks != null && !fr.tracks.isEmpty()) {
                    if (attempt > 1) {
                        try {
                            Diagnostics.i(
                                    "SyncedPlaylist: fetch recovered on attempt=" + attempt
                                            + " id=" + playlistId);
                        } catch (Exception ignored) {}
                    }
                    // Measured from before the first attempt, so retries and backoff sleeps count
                    // toward the 8-second slow warning.
                    long dt = SystemClock.elapsedRealtime() - t0;
                    if (dt > 8000) {
                        try { Diagnostics.w(
                                "SyncedPlaylist: fetch slow " + dt + "ms id=" + playlistId
                                        + " tracks=" + fr.tracks.size()); } catch (Exception ignored) {}
                    }
                    return fr;
                }
                try {
                    Diagnostics.w(
                            "SyncedPlaylist: fetch returned empty (attempt=" + attempt + "/" + maxAttempts
                                    + ") id=" + playlistId);
                } catch (Exception ignored) {}
            } catch (Throwable t) {
                try {
                    Diagnostics.w(
                            "SyncedPlaylist: fetch threw (attempt=" + attempt + "/" + maxAttempts
                                    + ") id=" + playlistId + " err=" + t.getMessage());
                } catch (Exception ignored) {}
                // Throws before the last attempt fall through to the backoff and the next attempt.
                if (attempt == maxAttempts) {
                    Logger.printStackTrace(t instanceof Exception ? (Exception) t
                            : new RuntimeException(t));
                    return null;
                }
            }
            if (attempt < maxAttempts) {
                // Backoff grows linearly: 1500 ms after attempt 1 and 3000 ms after attempt 2. No
                // sleep follows the last attempt.
                try { Thread.sleep(1500L * attempt); }
                catch (InterruptedException ie) {
                    // Restores the interrupt flag so callers up the stack can still see it, and
                    // gives up at once.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Performs one full pass: the first fetch, then the following pages until there are none, a
     * cycle, a run of empty pages or the page cap.
     */
    private static FetchResult tryFetchOnce(String playlistId, ProgressListener listener) throws Exception {
        PlaylistExtractor extractor = NewPipe.getService(0)
                .getPlaylistExtractor(canonicalUrl(playlistId));
        DataClient.forceLocale(extractor);
        extractor.fetchPage();

        String name = "";
        // A failure to read the name leaves it empty rather than failing the fetch.
        try { name = extractor.getName(); } catch (Exception ignored) {}

        List<RemoteEntry> all = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Set<String> visited = new HashSet<>();

        ListExtractor.InfoItemsPage<StreamInfoItem> page = extractor.getInitialPage();
        appendPage(page, all, seen);

        if (listener != null) {
            try { listener.onProgress(all.size()); } catch (Exception ignored) {}
        }

        // --safety runs before each extra page, so at most 49 pages follow the initial one.
        // Because hasNextPage is checked first, safety reaches 0 only when a next page still
        // existed, which is why that case is marked incomplete below.
        int safety = 50;
        boolean complete = true;
        int noNewRun = 0;
        while (page != null && page.hasNextPage() && --safety > 0) {
            Page next = page.getNextPage();
            String key = pageKey(next);
            // A repeated page key ends paging, and complete keeps its current value.
            if (key != null && !visited.add(key)) {
                try { Diagnostics.d(
                        "SyncedPlaylist: continuation cycle, stopping at count=" + all.size()
                                + " id=" + playlistId); } catch (Exception ignored) {}
                break;
            }
            int before = all.size();
            page = extractor.getPage(page.getNextPage());
            appendPage(page, all, seen);
            // Three pages in a row that add no new ids end paging and mark the result incomplete.
            // Any page with a new id resets the run.
            if (all.size() == before) {
                if (++noNewRun >= 3) {
                    try { Diagnostics.d(
                            "SyncedPlaylist: " + noNewRun + " consecutive pages without new videos, "
                                    + "stopping (probable mix cycle) count=" + all.size()
                                    + " id=" + playlistId + " — result marked incomplete"); }
                    catch (Exception ignored) {}
                    complete = false;
                    break;
                }
            } else {
                noNewRun = 0;
            }
            if (listener != null) {
                try { listener.onProgress(all.size()); } catch (Exception ignored) {}
            }
        }
        if (safety <= 0) {
            complete = false;
            try { Diagnostics.w(
                    "SyncedPlaylist: pagination hit 50-page safety cap id=" + playlistId
                            + " count=" + all.size() + " — result INCOMPLETE"); } catch (Exception ignored) {}
        }
        try { Diagnostics.i(
                "SyncedPlaylist: fetched count=" + all.size()
                        + " complete=" + complete
                        + " name=\"" + name + "\" id=" + playlistId); } catch (Exception ignored) {}
        // The constructor defaults complete to true, so the flag is copied after construction.
        FetchResult result = new FetchResult(name, all);
        result.complete = complete;
        return result;
    }

    /**
     * Returns null whenever nothing was applied: limited mode, a sync already running, no synced
     * info, a failed fetch, the empty-remote guard or an exception.
     */
    public static SyncResult syncPlaylist(Context ctx, long localPlaylistId) {
        if (ctx == null) return null;
        if (LimitedModeGate.isLimited()) return null;
        // putIfAbsent is atomic, so a non-null return means another thread holds this playlist id
        // and this call must not touch the flag.
        if (sSyncInFlight.putIfAbsent(localPlaylistId, Boolean.TRUE) != null) {
            try { Diagnostics.w(
                    "SyncedPlaylist: sync already in flight pid=" + localPlaylistId
                            + " — skipping"); } catch (Exception ignored) {}
            return null;
        }
        try {
        // The inner catch turns failures into null. The outer finally releases the in-flight flag
        // on every path, including the early returns.
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(ctx);
            DatabaseHelper.SyncedPlaylistInfo info = db.getSyncedInfo(localPlaylistId);
            if (info == null) return null;

            FetchResult fr = fetchFromYouTube(ctx, info.ytPlaylistId);
            if (fr == null) return null;

            List<LocalTrack> localTracks = db.getPlaylistTracks(localPlaylistId);
            // An empty remote result for a non-empty local playlist is treated as a fetch glitch.
            if (fr.tracks.isEmpty() && !localTracks.isEmpty()) {
                try { Diagnostics.w(
                        "SyncedPlaylist: YT returned 0 tracks for non-empty local pid="
                                + localPlaylistId + " — keeping last snapshot"); } catch (Exception ignored) {}
                return null;
            }

            // Taken before any insert, this set decides both additions and removals, and later
            // marks which tracks keep their existing order.
            Set<String> localIds = new HashSet<>();
            for (LocalTrack t : localTracks) {
                if (t != null && t.videoId != null) localIds.add(t.videoId);
            }
            Set<String> remoteIds = new HashSet<>();
            for (RemoteEntry e : fr.tracks) remoteIds.add(e.videoId);

            int added = 0;
            int removed = 0;

            for (RemoteEntry e : fr.tracks) {
                if (!localIds.contains(e.videoId)) {
                    long rowId = db.addTrackToPlaylist(e.videoId, e.title, localPlaylistId);
                    // Only non-negative row ids count as added, so a failed insert does not raise
                    // the count.
                    if (rowId >= 0) added++;
                }
            }

            // Removals only happen when the whole remote playlist was fetched.
            if (fr.complete) {
                // Each local id absent from the remote set is removed, and the count rises only
                // when rows were actually deleted.
                for (String localVid : localIds) {
                    if (!remoteIds.contains(localVid)) {
                        int n = db.removeTrackFromPlaylist(localVid, localPlaylistId);
                        if (n > 0) removed++;
                    }
                }
            } else {
                try { Diagnostics.w(
                        "SyncedPlaylist: incomplete fetch pid=" + localPlaylistId
                                + " — skipping removals"); } catch (Exception ignored) {}
            }

            // The sort runs even when nothing changed. Its own failures are caught inside, so the
            // sync still gets marked.
            normalizeSortAfterSync(ctx, db, localPlaylistId, localIds, fr.tracks);

            // The timestamp is written only after adds, removals and the sort have run.
            long now = System.currentTimeMillis();
            db.markPlaylistSynced(localPlaylistId, info.ytPlaylistId, info.ytUrl, now);
            try { Diagnostics.i(
                    "SyncedPlaylist: synced pid=" + localPlaylistId
                            + " added=" + added + " removed=" + removed); } catch (Exception ignored) {}
            return new SyncResult(added, removed);
        } catch (Exception e) {
            try { Diagnostics.w(
                    "SyncedPlaylist: sync failed pid=" + localPlaylistId
                            + " err=" + e.getMessage()); } catch (Exception ignored) {}
            Logger.printStackTrace(e);
            return null;
        }
        } finally {
            sSyncInFlight.remove(localPlaylistId);
        }
    }

    /**
     * Reorders the playlist: tracks whose ids are in {@code keepIds} first, in their current order,
     * then the remaining tracks in the order of {@code remoteTrackList}.
     */
    static void normalizeSortAfterSync(Context ctx,
                                       DatabaseHelper db,
                                       long localPlaylistId,
                                       Set<String> keepIds,
                                       List<RemoteEntry> remoteTrackList) {
        try {
            // Reloads the tracks so rows inserted by this sync are included and removed rows are
            // gone.
            List<LocalTrack> current = db.getPlaylistTracks(localPlaylistId);
            ArrayList<LocalTrack> ordered = new ArrayList<>();
            Set<String> placed = new HashSet<>();
            for (LocalTrack t : current) {
                if (t == null || t.videoId == null) continue;
                if (!keepIds.contains(t.videoId)) continue;
                ordered.add(t);
                placed.add(t.videoId);
            }
            // If two rows share a video id, the later one in current order is kept for the
            // remote-order pass.
            Map<String, LocalTrack> byVid = new HashMap<>();
            for (LocalTrack t : current) {
                if (t != null && t.videoId != null) byVid.put(t.videoId, t);
            }
            for (RemoteEntry e : remoteTrackList) {
                if (e == null || e.videoId == null || placed.contains(e.videoId)) continue;
                LocalTrack t = byVid.get(e.videoId);
                // Remote entries with no local row, such as a failed insert, are skipped.
                if (t == null) continue;
                ordered.add(t);
                placed.add(e.videoId);
            }
            // Only tracks placed by the two passes above are passed on. A track whose id is in
            // neither keepIds nor the remote list is not in this list.
            db.reorderPlaylistTracks(ordered, localPlaylistId);
            try { Diagnostics.d(
                    "SyncedPlaylist: normalized sort pid=" + localPlaylistId
                            + " count=" + ordered.size()); } catch (Exception ignored) {}
        } catch (Exception e) {
            // Errors are logged and swallowed so a failed sort never fails the sync that called
            // it.
            try { Diagnostics.w(
                    "SyncedPlaylist: normalizeSortAfterSync failed pid=" + localPlaylistId
                            + " err=" + e.getMessage()); } catch (Exception ignored) {}
            Logger.printStackTrace(e);
        }
    }
}
