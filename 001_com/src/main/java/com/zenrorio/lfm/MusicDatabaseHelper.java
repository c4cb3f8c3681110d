package com.zenrorio.lfm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MusicDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Holds one synced_playlists row for a local playlist. lastSyncedAt is the stored
     * last_synced_at value.
     */
    public static final class SyncedPlaylistInfo {
        public final String ytPlaylistId;
        public final String ytUrl;
        public final long lastSyncedAt;

        SyncedPlaylistInfo(String ytPlaylistId, String ytUrl, long lastSyncedAt) {
            this.ytPlaylistId = ytPlaylistId;
            this.ytUrl = ytUrl;
            this.lastSyncedAt = lastSyncedAt;
        }
    }

    /**
     * volatile makes a newly assigned instance visible to every thread that reads it.
     */
    private static volatile MusicDatabaseHelper mInstance;

    private final Context c;

    private final String DATABASE_TABLE_SORT;
    private final String DATABASE_TABLE_PLAYLISTS;
    private final String DATABASE_TABLE_PLAYLIST_DETAILS;

    private final String KEY_PATH;
    private final String KEY_SORT;
    private final String KEY_ID;
    private final String KEY_TITLE;
    private final String KEY_VIDEO_ID;
    private final String KEY_PLAYLIST_ID;
    /**
     * Returns 0 both when the path has no stored sort and when the query fails. It reads through
     * the shared mInstance, which must be set before any call.
     */
    int getSort(String path) {
        try {
            Cursor cursor = mInstance.getReadableDatabase().query(DATABASE_TABLE_SORT,
                    new String[] {
                            KEY_SORT
                    }, KEY_PATH + StringResolver.get(c, R.string.path_selection), new String[] {
                            path
                    }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Diagnostics.v(e);
            Logger.printStackTrace(e);
        }
        return 0;
    }

    /**
     * Returns the titles of the playlists that contain the given video, sorted case-insensitively.
     */
    ArrayList<String> getPlaylistNamesForVideo(String videoId) {
        ArrayList<String> names = new ArrayList<>();
        // A null id returns an empty list without touching the database.
        if (videoId == null) return names;
        try {
            SQLiteDatabase db = mInstance.getReadableDatabase();
            // The join yields one row per playlist entry, so a playlist holding the video twice
            // gives its title twice.
            String sql = "SELECT p." + KEY_TITLE +
                    " FROM " + DATABASE_TABLE_PLAYLIST_DETAILS + " d" +
                    " JOIN " + DATABASE_TABLE_PLAYLISTS + " p ON p." + KEY_ID + " = d." + KEY_PLAYLIST_ID +
                    " WHERE d." + KEY_VIDEO_ID + " = ?" +
                    " ORDER BY p." + KEY_TITLE + " COLLATE NOCASE ASC";
            try (Cursor cursor = db.rawQuery(sql, new String[] { videoId })) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String title = cursor.getString(0);
                        // Blank or null titles are dropped instead of being shown as empty names.
                        if (title != null && !title.trim().isEmpty()) {
                            names.add(title);
                        }
                    }
                }
            }
        } catch (Exception e) {
            try { Diagnostics.w("DB: getPlaylistNamesForVideo failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("DB: getPlaylistNamesForVideo failed"); }
            Logger.printStackTrace(e);
        }
        return names;
    }

    /**
     * Returns a map of videoId -> rowId for all tracks in the given playlist.
     */
    Map<String, Long> getPlaylistDetailRowIds(long playlistId) {
        Map<String, Long> result = new HashMap<>();
        try {
            SQLiteDatabase db = mInstance.getReadableDatabase();
            try (Cursor cursor = db.query(DATABASE_TABLE_PLAYLIST_DETAILS,
                    new String[] { KEY_ID, KEY_VIDEO_ID },
                    KEY_PLAYLIST_ID + "=?",
                    new String[] { String.valueOf(playlistId) },
                    null, null, null)) {
                // If a video appears twice in the playlist, the later cursor row overwrites the
                // earlier one. The query has no ORDER BY, so which row id survives is not fixed.
                while (cursor.moveToNext()) {
                    String vid = cursor.getString(1);
                    // Rows with a null video id are skipped, so the map can be smaller than the
                    // track count.
                    if (vid != null) result.put(vid, cursor.getLong(0));
                }
            }
        } catch (Exception e) {
            try { Diagnostics.w("getPlaylistDetailRowIds failed: " + e.getMessage()); } catch (Exception ignored) {}
            Logger.printStackTrace(e);
        }
        return result;
    }

    public int getPlaylistTrackCount(long playlistId) {
        try {
            Cursor cursor = mInstance.getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM " + DATABASE_TABLE_PLAYLIST_DETAILS +
                    " WHERE " + KEY_PLAYLIST_ID + " = ?",
                    new String[] { String.valueOf(playlistId) });
            // Failure also returns 0, so an error looks the same as an empty playlist.
            if (cursor != null) {
                try { if (cursor.moveToFirst()) return cursor.getInt(0); } finally { cursor.close(); }
            }
        } catch (Exception e) {
            try { Diagnostics.w("getPlaylistTrackCount failed pid=" + playlistId + ": " + e.getMessage()); } catch (Exception ignored) {}
        }
        return 0;
    }

    ArrayList<Music> getPlaylistTracks(long id) {
        ArrayList<Music> musics = new ArrayList<>();
        String select = StringResolver.getString(R.string.playlist_tracks_query);
        long t0 = android.os.SystemClock.elapsedRealtime();
        try {
            SQLiteDatabase db = mInstance.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(select, new String[] { String.valueOf(id) })) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Each row is built inside its own try, so one bad row is logged and
                        // skipped while the rest still load.
                        try {
                            String uriStr = cursor.getString(1);
                            // A blank or missing URI string becomes a null Uri rather than an
                            // empty parse.
                            var uri = (uriStr != null && !uriStr.trim().isEmpty())
                                    ? Uri.parse(uriStr) : null;
                            // The column indexes 0 to 4 must match the order of the columns in the
                            // playlist_tracks_query resource.
                            var music = new Music(
                                    cursor.getString(0), uri, cursor.getString(2), cursor.getInt(3));
                            music.idInPlaylist = cursor.getInt(4);
                            musics.add(music);
                        } catch (Exception e) {
                            Diagnostics.v(e);
                            Logger.printStackTrace(e);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Diagnostics.v(e);
            Logger.printStackTrace(e);
        }
        long ms = android.os.SystemClock.elapsedRealtime() - t0;
        // The timing covers failed reads too, so a slow failure is logged with a row count of 0.
        if (ms > 300) {
            try { Diagnostics.w("DB: getPlaylistTracks slow: " + ms + "ms pid=" + id + " rows=" + musics.size()); } catch (Exception ignored) {}
        }
        return musics;
    }

    ArrayList<Playlist> getPlaylists() {
        var select = StringResolver.getString(R.string.playlists_query);
        ArrayList<Playlist> playlists = new ArrayList<>();
        try {
            SQLiteDatabase db = mInstance.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(select, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        try {
                            // The column indexes 0 to 3 must match the order of the columns in the
                            // playlists_query resource.
                            playlists.add(new Playlist(
                                    cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3)));
                        } catch (Exception e) {
                            Diagnostics.v(e);
                            Logger.printStackTrace(e);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Diagnostics.v(e);
            Logger.printStackTrace(e);
        }
        return playlists;
    }

    public SyncedPlaylistInfo getSyncedInfo(long playlistId) {
        try {
            // The table is ensured before the read, so an install without it yields null instead
            // of an exception.
            ensureSyncedPlaylistsTable();
            var db = mInstance.getReadableDatabase();
            try (Cursor c = db.query("synced_playlists", new String[] {"yt_playlist_id", "yt_url", "last_synced_at"},
                    "playlist_id=?", new String[] {String.valueOf(playlistId)}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return new SyncedPlaylistInfo(c.getString(0), c.getString(1), c.getLong(2));
                }
            }
        } catch (Exception e) {
            try { Diagnostics.w("getSyncedInfo failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
        // Null means either that the playlist is not synced or that the read failed.
        return null;
    }

    public Set<Long> getSyncedPlaylistIds() {
        HashSet<Long> ids = new HashSet<>();
        try {
            ensureSyncedPlaylistsTable();
            var db = mInstance.getReadableDatabase();
            try (Cursor c = db.query("synced_playlists", new String[] {"playlist_id"},
                    null, null, null, null, null)) {
                if (c != null) {
                    while (c.moveToNext()) {
                        ids.add(c.getLong(0));
                    }
                }
            }
        } catch (Exception e) {
            try { Diagnostics.w("getSyncedPlaylistIds failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
        // On failure the set is empty, so every playlist then looks unsynced.
        return ids;
    }

    public ArrayList<String[]> getTopPlayedAll(int limit) {
        ArrayList<String[]> out = new ArrayList<>();
        try {
            ensureTrackStatsTable();
            var db = mInstance.getReadableDatabase();
            try (Cursor c = db.query("track_stats", new String[]{
                    "video_id", "title"},
                    "play_count > 0", null, null, null,
                    "play_count DESC, last_played_ms DESC", String.valueOf(Math.max(1, limit)))) {
                if (c != null) {
                    while (c.moveToNext()) {
                        out.add(new String[]{c.getString(0), c.getString(1)});
                    }
                }
            }
        } catch (Exception e) {
            try { Diagnostics.w("DB: getTopPlayedAll failed limit=" + limit + " msg=" + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("DB: getTopPlayedAll failed"); }
            Logger.printStackTrace(e);
        }
        return out;
    }

    public ArrayList<String[]> getTopPlayedSince(long sinceMs, int limit) {
        ArrayList<String[]> out = new ArrayList<>();
        try {
            ensureTrackStatsTable();
            // A zero or negative start means no time window, so the all-time list is returned. Its
            // rows hold two entries, not the three this query builds.
            if (sinceMs <= 0) return getTopPlayedAll(limit);
            ensurePlayHistoryTable();
            var db = mInstance.getReadableDatabase();
            // The LEFT JOIN keeps plays of tracks with no track_stats row, so the title entry can
            // be null. Equal counts are ordered by the most recent play, and the third entry is
            // the play count as a string.
            try (Cursor c = db.rawQuery(
                    "SELECT h.video_id, s.title, COUNT(*) AS c"
                            + " FROM play_history h"
                            + " LEFT JOIN track_stats s ON h.video_id = s.video_id"
                            + " WHERE h.played_at >= ?"
                            + " GROUP BY h.video_id"
                            + " ORDER BY c DESC, MAX(h.played_at) DESC"
                            + " LIMIT ?",
                    new String[]{String.valueOf(sinceMs), String.valueOf(Math.max(1, limit))})) {
                if (c != null) {
                    while (c.moveToNext()) {
                        out.add(new String[]{c.getString(0), c.getString(1), String.valueOf(c.getInt(2))});
                    }
                }
            }
        } catch (Exception e) {
            try { Diagnostics.w("DB: getTopPlayedSince failed sinceMs=" + sinceMs + " msg=" + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("DB: getTopPlayedSince failed"); }
            Logger.printStackTrace(e);
        }
        return out;
    }

    // ── Stats helpers ──────────────────────────────────────────────────
    public long getTotalListenedMs() {
        long total = 0L;
        try {
            ensureTrackStatsTable();
            var db = mInstance.getReadableDatabase();
            try (var c = db.rawQuery("SELECT COALESCE(SUM(total_listened_ms), 0)"
                    + " FROM track_stats WHERE video_id != '__backfill_done'", null)) {
                if (c != null && c.moveToFirst()) total = c.getLong(0);
            }
        } catch (Exception e) {
            try { Diagnostics.w("DB: getTotalListenedMs failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
        return total;
    }

    public int getTotalPlayCount() {
        int total = 0;
        try {
            ensureTrackStatsTable();
            var db = mInstance.getReadableDatabase();
            try (var c = db.rawQuery("SELECT SUM(play_count) FROM track_stats", null)) {
                if (c != null && c.moveToFirst()) total = c.getInt(0);
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
        return total;
    }

    public ArrayList<String[]> getStatsRows(boolean recent, int limit) {
        ArrayList<String[]> out = new ArrayList<>();
        try {
            ensureTrackStatsTable();
            var db = mInstance.getReadableDatabase();
            // Recent mode also requires a nonzero last_played_ms, so rows that were counted but
            // never timestamped are left out of it.
            var where = recent ? "last_played_ms > 0 AND play_count > 0" : "play_count > 0";
            var order = recent ? "last_played_ms DESC" : "play_count DESC, last_played_ms DESC";
            try (var c = db.query("track_stats", new String[] {"video_id", "title", "play_count", "last_played_ms"},
                    where, null, null, null, order, String.valueOf(Math.max(1, limit)))) {
                if (c != null) {
                    while (c.moveToNext()) {
                        out.add(new String[] { c.getString(0), c.getString(1),
                                String.valueOf(c.getInt(2)), String.valueOf(c.getLong(3)) });
                    }
                }
            }
        } catch (Exception e) {
            try { Diagnostics.w("DB: getStatsRows failed recent=" + recent + " msg=" + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("DB: getStatsRows failed"); }
            Logger.printStackTrace(e);
        }
        return out;
    }

    // Rediscover query: tracks with play_count >= minPlays AND last_played_ms < cutoffMs
    public ArrayList<String[]> getRediscoverRows(long cutoffMs, int minPlays, int limit) {
        ArrayList<String[]> out = new ArrayList<>();
        try {
            ensureTrackStatsTable();
            var db = mInstance.getReadableDatabase();
            try (Cursor c = db.query(
                    "track_stats", new String[] {"video_id", "title", "play_count", "last_played_ms"},
                    "play_count >= ? AND last_played_ms > 0 AND last_played_ms < ?",
                    new String[] {String.valueOf(Math.max(1, minPlays)), String.valueOf(cutoffMs)},
                    null, null,
                    "play_count DESC, last_played_ms DESC",
                    String.valueOf(Math.max(1, limit)))) {
                if (c != null) {
                    while (c.moveToNext()) {
                        out.add(new String[] {
                                c.getString(0), c.getString(1),
                                String.valueOf(c.getInt(2)), String.valueOf(c.getLong(3))
                        });
                    }
                }
            }
        } catch (Exception e) {
            try { Diagnostics.w("DB: getRediscoverRows failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("DB: getRediscoverRows failed"); }
            Logger.printStackTrace(e);
        }
        return out;
    }

}
