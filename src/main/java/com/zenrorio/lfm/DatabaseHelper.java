/*
 * Keeps the app's SQLite store behind one shared helper. The first getInstance call builds it and
 * resolves the table and column names of the older tables (downloads, failed links, playlists,
 * playlist rows, sort order, hidden playlists) from string resources, and every query on those
 * tables is assembled from those names. A second group of tables, for play statistics, play
 * history, favourites, synced playlists, colours, the title resolve queue and hidden tracks, is
 * made by onOpen under literal names. Many reads log an error and return an empty list, zero or
 * null instead of throwing, while several writes and the two private query helpers let exceptions
 * reach the caller. Favourite changes go through one background executor and sort() goes through
 * AsyncTask; everything else runs on the calling thread.
 */
package com.zenrorio.lfm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Read-only copy of one synced_playlists row, as built by getSyncedInfo; lastSyncedAt holds
     * whatever value markPlaylistSynced stored.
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
     * Column names for the older tables, set once in the constructor from string resources; every
     * query on those tables concatenates them, so they hold their values before any such query can
     * run.
     */
    private String KEY_ID;
    private String KEY_VIDEO_ID;
    private String KEY_PATH;
    private String KEY_TITLE;
    private String KEY_DATE;
    private String KEY_TYPE;
    private String KEY_SORT;
    private String KEY_PLAYLIST_ID;
    /**
     * Table names, also resolved in the constructor; DATABASE_NAME comes from the same resource
     * that is passed to the superclass as the database file name.
     */
    private String DATABASE_NAME;
    private String DATABASE_TABLE_DOWNLOADS;
    private String DATABASE_TABLE_SORT;
    private String DATABASE_TABLE_FAILEDS;
    private String DATABASE_TABLE_PLAYLISTS;
    private String DATABASE_TABLE_PLAYLIST_DETAILS;
    private String DATABASE_TABLE_HIDDEN_PLAYLISTS;

    /**
     * Context from the first getInstance call; onCreate, onUpgrade and the failed-link and track
     * queries use it to look up SQL fragments.
     */
    private Context context;


    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an older file; onUpgrade does not
     * compare versions but reruns all of its steps.
     */
    private static final int DATABASE_VERSION = 13;
    /**
     * The single shared helper; many methods reach the database through it rather than through
     * this.
     */
    private static DatabaseHelper mInstance;


    private DatabaseHelper(Context context) {
        // The file name and every table and column name come from StringResolver, so queries only
        // find their tables while those resources match the schema already stored in the file.
        super(context, StringResolver.get(context, R.string.ElephantsStockdaleSoutheastMorwoodReferring), null, DATABASE_VERSION);
        this.context = context;
        KEY_ID = StringResolver.get(context, R.string.LegendsJapanPleistoceneSoutheastPortal);
        KEY_VIDEO_ID = StringResolver.get(context, R.string.PressureHotterThan);
        KEY_PATH = StringResolver.get(context, R.string.ReprisalSavannaSappersMada);
        KEY_TITLE = StringResolver.get(context, R.string.BettisInfluencesSchoolsWideMasses);
        KEY_DATE = StringResolver.get(context, R.string.MeansPmidGrowth);
        KEY_TYPE = StringResolver.get(context, R.string.PerspectiveGelmanMorwoodCribb);
        KEY_SORT = StringResolver.get(context, R.string.HinduismCertaintyUniversity);
        KEY_PLAYLIST_ID = StringResolver.get(context, R.string.PoemMasalembuMasafumiDied);
        DATABASE_NAME = StringResolver.get(context, R.string.ElephantsStockdaleSoutheastMorwoodReferring);
        DATABASE_TABLE_DOWNLOADS = StringResolver.get(context, R.string.LengthTelegraphBack);
        DATABASE_TABLE_SORT = StringResolver.get(context, R.string.UsesEndemicKulonBakti);
        DATABASE_TABLE_FAILEDS = StringResolver.get(context, R.string.StudyAlsoArok);
        DATABASE_TABLE_PLAYLISTS = StringResolver.get(context, R.string.PopulationFactRenaudLedDiversity);
        DATABASE_TABLE_PLAYLIST_DETAILS = StringResolver.get(context, R.string.KyushuCornelisKangeanese);
        DATABASE_TABLE_HIDDEN_PLAYLISTS = StringResolver.get(context, R.string.EmploymentNeoMatthewAgo);
    }


    public static DatabaseHelper getInstance(Context context) {
        // Creates the instance on the first call only; later calls return it and their context
        // argument is not used.
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context);
        }
        return mInstance;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the downloads table statement by interleaving resource fragments with the table
        // and column names; the fragments and names must stay in this exact order for the joined
        // text to be valid SQL.
        String CREATE_CONTACTS_TABLE = StringResolver.get(context, R.string.VanCzechPlantUsesDemographic) + DATABASE_TABLE_DOWNLOADS + StringResolver.get(context, R.string.JavacitationRepublicBudayaOffshore) + KEY_ID + StringResolver.get(context, R.string.JeanDivisionsEraedit) + KEY_VIDEO_ID + StringResolver.get(context, R.string.LinkseditBaweanArchiveIncludes) + KEY_TITLE + StringResolver.get(context, R.string.CombinedAgencyGrew) + StringResolver.get(context, R.string.GajahAdherentsRefinedRisesBilingual) + KEY_PATH + StringResolver.get(context, R.string.CitedIiiCityMangroveHannah) + KEY_DATE + StringResolver.get(context, R.string.NguyenEcologyRoseHeavily) + KEY_SORT + StringResolver.get(context, R.string.RemoveAuthoritiesAlexander) + KEY_TYPE + StringResolver.get(context, R.string.ThroughoutCloselyFar);
        db.execSQL(CREATE_CONTACTS_TABLE);
        // The other older tables are created straight after; the tables onOpen makes are not
        // created here but on the open that follows.
        createFailedsDatabase(db);
        createPlaylistsDatabase(db);
        createPlaylistDetailsDatabase(db);
        createHiddenPlaylistsDatabase(db);
        createSortDatabase(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step sits in its own try, so a step that throws is logged and the later steps still
        // run; every step runs whatever oldVersion is.
        try {
            createSortColumn(db);
        } catch (SQLiteException exception) {
            Logger.printStackTrace(exception);
        }
        try {
            // This step alone catches any Exception, not only SQLiteException.
            createFailedsDatabase(db);
        } catch (Exception exception) {
            Logger.printStackTrace(exception);
        }
        try {
            createPlaylistsDatabase(db);
        } catch (SQLiteException exception) {
            Logger.printStackTrace(exception);
        }
        try {
            createHiddenPlaylistsDatabase(db);
        } catch (SQLiteException exception) {
            Logger.printStackTrace(exception);
        }
        try {
            createPlaylistDetailsDatabase(db);
        } catch (SQLiteException exception) {
            Logger.printStackTrace(exception);
        }
        try {
            createSortDatabase(db);
        } catch (SQLiteException exception) {
            Logger.printStackTrace(exception);
        }
    }


    private void createFailedsDatabase(SQLiteDatabase db) {
        // Runs two statements: first a resource prefix followed by the table name, then a resource
        // template formatted with the table and six column names; the template's placeholders must
        // follow this argument order.
        String CREATE_CONTACTS_TABLE = StringResolver.get(context, R.string.KompasLikelyFinfish) + DATABASE_TABLE_FAILEDS;
        db.execSQL(CREATE_CONTACTS_TABLE);
        CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.StevenssHomeMalaccaYahdi), DATABASE_TABLE_FAILEDS, KEY_ID, KEY_VIDEO_ID, KEY_PATH, KEY_TYPE, KEY_DATE, KEY_TITLE);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    private void createPlaylistsDatabase(SQLiteDatabase db) {
        // Template arguments are the table name, then the id, title and sort columns, in that
        // order.
        String CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.CoinsGoodsBut), DATABASE_TABLE_PLAYLISTS, KEY_ID, KEY_TITLE, KEY_SORT);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    private void createHiddenPlaylistsDatabase(SQLiteDatabase db) {
        // Template arguments are the table name and the id column.
        String CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.CatholicEntireLabourInteriorAliran), DATABASE_TABLE_HIDDEN_PLAYLISTS, KEY_ID);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    private void createPlaylistDetailsDatabase(SQLiteDatabase db) {
        // Template arguments are the table name, then id, video id, playlist id, sort and title
        // columns, in that order.
        String CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.RunningErikClear), DATABASE_TABLE_PLAYLIST_DETAILS, KEY_ID, KEY_VIDEO_ID, KEY_PLAYLIST_ID, KEY_SORT, KEY_TITLE);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    private void createSortDatabase(SQLiteDatabase db) {
        // Template arguments are the table name, then playlist id, path and sort columns; sort()
        // and getSort use this table.
        String CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.ChineseIiiSignificantBoth), DATABASE_TABLE_SORT, KEY_PLAYLIST_ID, KEY_PATH, KEY_SORT);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    private void createSortColumn(SQLiteDatabase db) {
        // Adds to the downloads table through a template taking the table and the sort column;
        // only onUpgrade calls it.
        String CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.PdrbEntryEmpiresResis), DATABASE_TABLE_DOWNLOADS, KEY_SORT);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    void sort(List<LocalTrack> songs, int playlistId, Context context) {
        // Runs on AsyncTask's default executor and returns at once, so a getSort call made right
        // after may still see the old order. If anything throws, endTransaction runs without the
        // success mark and the delete is rolled back with the inserts.
        AsyncTask.execute(() -> {
            mInstance.getWritableDatabase().beginTransaction();
            try {
                mInstance.getWritableDatabase().delete(DATABASE_TABLE_SORT, KEY_PLAYLIST_ID + "=?", new String[]{String.valueOf(playlistId)});
                // Example: songs [x, y, z] store sort 0, 1 and 2 against their URI paths. Rows are
                // keyed by uri.getPath(), so two songs sharing a path both get rows and getSort
                // returns whichever the query yields first.
                int sort = 0;
                for (LocalTrack song : songs) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_PLAYLIST_ID, playlistId);
                    values.put(KEY_SORT, sort);
                    values.put(KEY_PATH, song.uri.getPath());
                    mInstance.getWritableDatabase().insert(DATABASE_TABLE_SORT, null, values);
                    sort++;
                }
                mInstance.getWritableDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            } finally {
                mInstance.getWritableDatabase().endTransaction();
            }
        });
    }


    /**
     * Runs on the caller's thread in one transaction. Each listed stored playlist gets its index
     * among them as sort; playlists not in the list keep their old value.
     */
    void sortPlaylists(List<Playlist> playlists) {
        getWritableDatabase().beginTransaction();
        try {
            // The index counts only stored playlists: for [A, smart S, B], A gets 0 and B gets 1.
            int sort = 0;
            for (Playlist playlist : playlists) {
                // Smart playlists are not stored
                if (SmartPlaylists.isSmart(playlist.getId())) continue;
                ContentValues values = new ContentValues();
                values.put(KEY_SORT, sort);
                // An id with no matching row updates nothing but still uses up its index.
                getWritableDatabase().update(DATABASE_TABLE_PLAYLISTS, values, KEY_ID + " = " + playlist.getId(), null);
                sort++;
            }
            getWritableDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            getWritableDatabase().endTransaction();
        }
    }



    ArrayList<Long> getHiddenPlaylists() {
        // The query text comes from a resource; only column 0 is read, as a long per row.
        String selectQuery = StringResolver.getString(R.string.CribbNullPlacesPudjangga);
        Cursor c = getReadableDatabase().rawQuery(selectQuery, null);
        ArrayList<Long> hiddenPlaylists = new ArrayList<>();
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // A row that fails to read is logged and skipped, so the list can be
                        // shorter than the result set.
                        try {
                            hiddenPlaylists.add(c.getLong(0));
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            // The cursor is closed here whether reading finished or threw.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return hiddenPlaylists;
    }


    void addHiddenPlaylist(Long id) {
        try {
            // Insert failures, such as a conflicting id, are logged and not reported to the
            // caller.
            ContentValues values = new ContentValues();
            values.put(KEY_ID, id);
            getWritableDatabase().insert(DATABASE_TABLE_HIDDEN_PLAYLISTS, null, values);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }


    void addFailed(String videoId, String path, int type, int title) {
        try {
            // expiry in seconds: two hours from now unless the URL carries its own
            long expiredAt = System.currentTimeMillis() / 1000 + 7200;
            try {
                // The query parameter name comes from a resource. A value that Integer.parseInt
                // rejects, such as non-numeric text or a number beyond int range, is logged and
                // the two-hour default stays.
                String expire = Uri.parse(path).getQueryParameter(StringResolver.get(context, R.string.InfluencesBengawanIndonesianGrowthImposed));
                if (expire != null)
                    expiredAt = Integer.parseInt(expire);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            // Deleting first means repeated calls for the same video id and type leave one row.
            deleteFailed(videoId, type);
            ContentValues values = new ContentValues();
            values.put(KEY_VIDEO_ID, videoId);
            values.put(KEY_PATH, path);
            values.put(KEY_TYPE, type);
            values.put(KEY_DATE, expiredAt);
            // The int passed as title is stored in the title column; getFailed hands it back as
            // Failed.engine.
            values.put(KEY_TITLE, title);
            getWritableDatabase().insert(DATABASE_TABLE_FAILEDS, null, values);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }


    Failed getFailed(String videoId, int type) {
        String path = null;
        // Values used when no row matches: a null path, date 0 and title -1.
        int date = 0, title = -1;
        try (Cursor c = getReadableDatabase().query(DATABASE_TABLE_FAILEDS, new String[]{KEY_PATH, KEY_DATE, KEY_TITLE}, KEY_VIDEO_ID + StringResolver.get(context, R.string.PatronGeographicalSeparatedMayIslamic) + KEY_TYPE + StringResolver.get(context, R.string.BaileyRemainArrivalAllCireboncitation), new String[]{videoId, String.valueOf(type)}, null, null, null)) {
            // When several rows match, the loop keeps the values of the last one.
            if (c != null)
                if (c.moveToFirst())
                    do {
                        path = c.getString(0);
                        date = c.getInt(1);
                        title = c.getInt(2);
                    } while (c.moveToNext());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        try {
            // expired entries are removed instead of returned
            if (path != null)
                if (date > 0)
                    if (date < System.currentTimeMillis() / 1000) {
                        deleteFailed(videoId, type);
                        return null;
                    }
            // With no matching row this still returns a Failed holding a null URL and engine -1;
            // callers get null only after expiry or an error in this block.
            return new Failed(path, title);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }


    void deleteFailed(String videoId, int type) {
        try {
            // Removes every row for the pair; the selection is two resource fragments around the
            // column names and takes the video id and type as its two arguments, the same
            // selection getFailed, getTrack and delete use.
            getWritableDatabase().delete(DATABASE_TABLE_FAILEDS, KEY_VIDEO_ID + StringResolver.get(context, R.string.PatronGeographicalSeparatedMayIslamic) + KEY_TYPE + StringResolver.get(context, R.string.BaileyRemainArrivalAllCireboncitation), new String[]{videoId, String.valueOf(type)});
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }



    LocalTrack getTrack(String videoId, int type) {
        LocalTrack song = null;
        // With several matching rows the last one wins; null means no row or an error. Columns 0
        // to 3 go to LocalTrack as title, path parsed as a URI, video id and sort.
        try (Cursor c = getReadableDatabase().query(DATABASE_TABLE_DOWNLOADS, new String[]{KEY_TITLE, KEY_PATH, KEY_VIDEO_ID, KEY_SORT, KEY_ID}, KEY_VIDEO_ID + StringResolver.get(context, R.string.PatronGeographicalSeparatedMayIslamic) + KEY_TYPE + StringResolver.get(context, R.string.BaileyRemainArrivalAllCireboncitation), new String[]{videoId, String.valueOf(type)}, null, null, null)) {
            if (c != null)
                if (c.moveToFirst())
                    do
                        song = new LocalTrack(c.getString(0), Uri.parse(c.getString(1)), c.getString(2), c.getInt(3));
                    while (c.moveToNext());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return song;
    }


    void delete(String videoId, int type) {
        try {
            // Errors are logged and swallowed, so a caller cannot tell a failed delete from one
            // that matched nothing.
            getWritableDatabase().delete(DATABASE_TABLE_DOWNLOADS, KEY_VIDEO_ID + StringResolver.get(context, R.string.PatronGeographicalSeparatedMayIslamic) + KEY_TYPE + StringResolver.get(context, R.string.BaileyRemainArrivalAllCireboncitation), new String[]{videoId, String.valueOf(type)});
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }


    int getSort(String path) {
        try {
            // Reads the position sort() stored for this file path; the selection fragment comes
            // from a resource and takes the path as its one argument.
            Cursor cursor = mInstance.getReadableDatabase().query(DATABASE_TABLE_SORT,
                    new String[] {
                            KEY_SORT
                    }, KEY_PATH + StringResolver.get(context, R.string.path_selection), new String[] {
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
        // 0 is returned for an unknown path, on error, and for a path stored at position 0, so
        // callers cannot tell these apart.
        return 0;
    }

    /**
     * Returns the titles of the playlists that contain the given video, sorted case-insensitively.
     */
    ArrayList<String> getPlaylistNamesForVideo(String videoId) {
        ArrayList<String> names = new ArrayList<>();
        // A null id gives an empty list without opening the database.
        if (videoId == null) return names;
        try {
            SQLiteDatabase db = mInstance.getReadableDatabase();
            // Joins playlist rows to their playlists on the playlist id without DISTINCT, so a
            // video held twice in one playlist yields that title twice.
            String sql = "SELECT p." + KEY_TITLE +
                    " FROM " + DATABASE_TABLE_PLAYLIST_DETAILS + " d" +
                    " JOIN " + DATABASE_TABLE_PLAYLISTS + " p ON p." + KEY_ID + " = d." + KEY_PLAYLIST_ID +
                    " WHERE d." + KEY_VIDEO_ID + " = ?" +
                    " ORDER BY p." + KEY_TITLE + " COLLATE NOCASE ASC";
            try (Cursor cursor = db.rawQuery(sql, new String[] { videoId })) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String title = cursor.getString(0);
                        // Null or whitespace-only titles are dropped.
                        if (title != null && !title.trim().isEmpty()) {
                            names.add(title);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If building the message itself throws, a fixed message is logged instead; the other
            // methods use the same fallback.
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
                // When a video appears in the playlist more than once, the row id read last
                // replaces the earlier one; rows with a null video id are skipped.
                while (cursor.moveToNext()) {
                    String vid = cursor.getString(1);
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
            // Returns 0 when there is no result or on error, and errors here go only to
            // Diagnostics, not to Logger.
            Cursor cursor = mInstance.getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM " + DATABASE_TABLE_PLAYLIST_DETAILS +
                    " WHERE " + KEY_PLAYLIST_ID + " = ?",
                    new String[] { String.valueOf(playlistId) });
            if (cursor != null) {
                try { if (cursor.moveToFirst()) return cursor.getInt(0); } finally { cursor.close(); }
            }
        } catch (Exception e) {
            try { Diagnostics.w("getPlaylistTrackCount failed pid=" + playlistId + ": " + e.getMessage()); } catch (Exception ignored) {}
        }
        return 0;
    }

    ArrayList<LocalTrack> getPlaylistTracks(long id) {
        ArrayList<LocalTrack> musics = new ArrayList<>();
        // The query comes from a resource and takes the playlist id as its single argument.
        // Columns 0 to 3 go to LocalTrack in the order getTrack uses, and column 4 becomes
        // idInPlaylist, the row id reorderPlaylistTracks matches on.
        String select = StringResolver.getString(R.string.playlist_tracks_query);
        long t0 = android.os.SystemClock.elapsedRealtime();
        try {
            SQLiteDatabase db = mInstance.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(select, new String[] { String.valueOf(id) })) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        try {
                            String uriStr = cursor.getString(1);
                            // A null or blank stored URI becomes a null uri instead of a parsed
                            // empty one.
                            var uri = (uriStr != null && !uriStr.trim().isEmpty())
                                    ? Uri.parse(uriStr) : null;
                            var music = new LocalTrack(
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
        // Calls over 300 ms are reported with their duration, the playlist id and the number of
        // rows read.
        if (ms > 300) {
            try { Diagnostics.w("DB: getPlaylistTracks slow: " + ms + "ms pid=" + id + " rows=" + musics.size()); } catch (Exception ignored) {}
        }
        return musics;
    }

    ArrayList<Playlist> getPlaylists() {
        // The query comes from a resource and binds no arguments; columns 0 to 3 go to the
        // Playlist constructor in order.
        var select = StringResolver.getString(R.string.playlists_query);
        ArrayList<Playlist> playlists = new ArrayList<>();
        try {
            SQLiteDatabase db = mInstance.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(select, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        try {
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
            // onOpen makes the table, so an install that never synced yields null instead of an
            // exception.
            var db = mInstance.getReadableDatabase();
            // Only the first row is read, and playlist_id is the primary key, so there is at most
            // one.
            try (Cursor c = db.query("synced_playlists", new String[] {"yt_playlist_id", "yt_url", "last_synced_at"},
                    "playlist_id=?", new String[] {String.valueOf(playlistId)}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return new SyncedPlaylistInfo(c.getString(0), c.getString(1), c.getLong(2));
                }
            }
        } catch (Exception e) {
            // Any error yields null, the same answer as not synced.
            try { Diagnostics.w("getSyncedInfo failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
        return null;
    }

    public Set<Long> getSyncedPlaylistIds() {
        HashSet<Long> ids = new HashSet<>();
        try {
            var db = mInstance.getReadableDatabase();
            // Every playlist_id in synced_playlists; an error part way returns the ids read up to
            // that point.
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
        return ids;
    }

    public ArrayList<String[]> getTopPlayedAll(int limit) {
        ArrayList<String[]> out = new ArrayList<>();
        try {
            var db = mInstance.getReadableDatabase();
            // Rows of {video_id, title}, most played first, ties broken by the later last play; a
            // limit of zero or less becomes 1.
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
            // A start of zero or less falls back to the all-time list, whose rows have two entries
            // instead of three.
            if (sinceMs <= 0) return getTopPlayedAll(limit);
            var db = mInstance.getReadableDatabase();
            // Counts play_history rows per video since sinceMs; the left join keeps videos with no
            // track_stats row, whose title is then null. Example: plays of a at 5 and 6 and of b
            // at 7, with sinceMs 5, give [a, title, 2] then [b, title, 1].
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
                        // The third entry is the play count inside the window, as a string.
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
            var db = mInstance.getReadableDatabase();
            // Sums listened time over all rows except the one whose video_id is '__backfill_done';
            // COALESCE turns the NULL sum of no rows into 0.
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
            var db = mInstance.getReadableDatabase();
            // Sums play_count over every row of track_stats, with no row left out.
            try (var c = db.rawQuery("SELECT SUM(play_count) FROM track_stats", null)) {
                if (c != null && c.moveToFirst()) total = c.getInt(0);
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
        return total;
    }

    public ArrayList<String[]> getStatsRows(boolean recent, int limit) {
        ArrayList<String[]> out = new ArrayList<>();
        try {
            var db = mInstance.getReadableDatabase();
            // recent=true lists played tracks by latest play only; false ranks by play count, then
            // latest play. Each row is {video_id, title, play count, last played ms}, all as
            // strings.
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
            var db = mInstance.getReadableDatabase();
            // Example: cutoffMs 1,000 and minPlays 3: a track played 5 times, last at 900,
            // qualifies; one played 5 times last at 1,200, one played twice, or one never played
            // (last_played_ms 0) does not. minPlays and limit below 1 become 1.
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


    // ── Tables the newer callers read (favourites, stats, synced playlists, colours) ──────────
    // Written for those callers: the queries below name their tables and columns in full and
    // pass every value as an argument.

    /** Each time the database opens, the newer callers' tables are made if a database from before them lacks them. */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this after onCreate or onUpgrade on every open. IF NOT EXISTS
        // turns each statement into a no-op once its table exists, so a column added to a
        // statement here never reaches a database that already has that table.
        super.onOpen(db);
        // track_stats holds one row per video and play_history one row per play; resolve_queue and
        // hidden_tracks use composite keys, so each pair is stored once.
        db.execSQL("CREATE TABLE IF NOT EXISTS track_stats ("
                + "video_id TEXT PRIMARY KEY, title TEXT, play_count INTEGER DEFAULT 0,"
                + " last_played_ms INTEGER DEFAULT 0, total_listened_ms INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS play_history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id TEXT, played_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS synced_playlists ("
                + "playlist_id INTEGER PRIMARY KEY, yt_playlist_id TEXT, yt_url TEXT, last_synced_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites ("
                + "video_id TEXT PRIMARY KEY, title TEXT, favorited_at INTEGER, custom_order INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS playlist_colors ("
                + "playlist_id INTEGER PRIMARY KEY, color INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS resolve_queue ("
                + "playlist_id INTEGER, video_id TEXT, attempts INTEGER DEFAULT 0, PRIMARY KEY (playlist_id, video_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS hidden_tracks ("
                + "video_id TEXT, type INTEGER, PRIMARY KEY (video_id, type))");
    }

    /** Answer of importSharedPlaylist: the new playlist, how many rows went in, and the ids that came without a title. */
    public static final class SharedPlaylistImport {
        public final long playlistId;
        /**
         * Tracks whose insert returned a row id; repeated and null ids are not counted.
         */
        public final int insertedCount;
        /**
         * Ids that arrived without a title, in first-seen order; each was also queued in
         * resolve_queue.
         */
        public final ArrayList<String> pendingIds;

        SharedPlaylistImport(long playlistId, int insertedCount, ArrayList<String> pendingIds) {
            this.playlistId = playlistId;
            this.insertedCount = insertedCount;
            this.pendingIds = pendingIds;
        }
    }

    /** Called on the main thread with the favourite state the database holds after a toggle. */
    public interface FavoriteCallback {
        void onResult(boolean favorited);
    }

    /**
     * One worker thread shared by every caller: tasks queued here run one at a time in submission
     * order, so two quick toggles of the same video cannot interleave.
     */
    private static final java.util.concurrent.ExecutorService DB_EXEC =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Column 0 of every row as strings; the cursor is closed either way, and exceptions are not
     * caught here but reach the caller.
     */
    private ArrayList<String> stringColumn(String sql, String[] args) {
        ArrayList<String> out = new ArrayList<>();
        try (Cursor c = mInstance.getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /**
     * Column 0 of the first row as a long. The fallback is returned when there are no rows or the
     * value is NULL, as with MAX over no rows. Exceptions reach the caller.
     */
    private long longQuery(String sql, String[] args, long fallback) {
        try (Cursor c = mInstance.getReadableDatabase().rawQuery(sql, args)) {
            if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        }
        return fallback;
    }

    // ── Favourites ──────────────────────────────────────────────────────────────────────────

    public boolean isFavorited(String videoId) {
        if (videoId == null) return false;
        try {
            // video_id is the primary key, so the count is 0 or 1.
            return longQuery("SELECT COUNT(*) FROM favorites WHERE video_id = ?", new String[] {videoId}, 0) > 0;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    /** Adds the video to the favourites when it is not there, removes it when it is. */
    public void toggleFavoriteAsync(String videoId, String title, FavoriteCallback callback) {
        DB_EXEC.execute(() -> {
            // Starts false so that a delete reports not favourited; after an error the stored
            // state is read back, so the callback still matches the database.
            boolean now = false;
            try {
                var db = mInstance.getWritableDatabase();
                if (isFavorited(videoId)) {
                    db.delete("favorites", "video_id = ?", new String[] {videoId});
                } else {
                    ContentValues values = new ContentValues();
                    values.put("video_id", videoId);
                    values.put("title", title);
                    // favorited_at is in milliseconds and getFavoriteVideoIds sorts by it;
                    // custom_order stays NULL until setFavoritesCustomOrder runs.
                    values.put("favorited_at", System.currentTimeMillis());
                    db.insert("favorites", null, values);
                    now = true;
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
                now = isFavorited(videoId);
            }
            final boolean favorited = now;
            if (callback != null) {
                // The result is posted to the main looper, so the callback never runs on the
                // worker thread.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onResult(favorited));
            }
        });
    }

    public void removeFavoriteAsync(String videoId) {
        // Queued on the same executor as toggles, so it runs after any toggle submitted before it.
        DB_EXEC.execute(() -> {
            try {
                mInstance.getWritableDatabase().delete("favorites", "video_id = ?", new String[] {videoId});
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        });
    }

    /** Newest favourite first. */
    public ArrayList<String> getFavoriteVideoIds() {
        try {
            return stringColumn("SELECT video_id FROM favorites ORDER BY favorited_at DESC", null);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return new ArrayList<>();
        }
    }

    /** The order setFavoritesCustomOrder stored; favourites added since then come first, newest first. */
    public ArrayList<String> getFavoriteVideoIdsCustomOrder() {
        try {
            // custom_order IS NOT NULL is 0 for rows without an order, so those sort first.
            // Example: a (order 1), b (order 0) and c (NULL, newest) come back as c, b, a.
            return stringColumn("SELECT video_id FROM favorites"
                    + " ORDER BY custom_order IS NOT NULL, custom_order ASC, favorited_at DESC", null);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return new ArrayList<>();
        }
    }

    public void setFavoritesCustomOrder(List<String> videoIds) {
        var db = mInstance.getWritableDatabase();
        db.beginTransaction();
        try {
            // Only ids in the list change. A favourite missing from the list keeps its old
            // custom_order, and an id that is not a favourite updates nothing. Runs in one
            // transaction on the caller's thread, and exceptions are not caught.
            for (int i = 0; i < videoIds.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("custom_order", i);
                db.update("favorites", values, "video_id = ?", new String[] {videoIds.get(i)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public HashMap<String, String> getFavoriteTitles() {
        HashMap<String, String> out = new HashMap<>();
        try {
            // A title can be null where toggleFavoriteAsync was given none.
            try (Cursor c = mInstance.getReadableDatabase().rawQuery("SELECT video_id, title FROM favorites", null)) {
                while (c.moveToNext()) out.put(c.getString(0), c.getString(1));
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return out;
    }

    public HashMap<String, Long> getFavoritedAtMap() {
        HashMap<String, Long> out = new HashMap<>();
        try {
            try (Cursor c = mInstance.getReadableDatabase().rawQuery("SELECT video_id, favorited_at FROM favorites", null)) {
                while (c.moveToNext()) out.put(c.getString(0), c.getLong(1));
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return out;
    }

    // ── Playlists kept in this database ───────────────────────────────────────────────────────

    /** Appends the video at the end of the playlist; returns the new row id, or -1. */
    public long addTrackToPlaylist(String videoId, String title, long playlistId) {
        try {
            var db = mInstance.getWritableDatabase();
            // The next position is one past the highest sort in this playlist: an empty playlist
            // gives a NULL MAX and so 0, and sorts 0, 1 and 4 give 5. Gaps left by removals are
            // not filled.
            long next = longQuery("SELECT COALESCE(MAX(" + KEY_SORT + ") + 1, 0) FROM " + DATABASE_TABLE_PLAYLIST_DETAILS
                    + " WHERE " + KEY_PLAYLIST_ID + " = ?", new String[] {String.valueOf(playlistId)}, 0);
            ContentValues values = new ContentValues();
            values.put(KEY_VIDEO_ID, videoId);
            values.put(KEY_TITLE, title);
            values.put(KEY_PLAYLIST_ID, playlistId);
            values.put(KEY_SORT, next);
            // insert returns -1 when the row is not written, and exceptions also map to -1.
            return db.insert(DATABASE_TABLE_PLAYLIST_DETAILS, null, values);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return -1;
        }
    }

    /** Returns how many rows were removed. */
    public int removeTrackFromPlaylist(String videoId, long playlistId) {
        try {
            // Removes every row of the video in that playlist, so a video added twice is removed
            // entirely.
            return mInstance.getWritableDatabase().delete(DATABASE_TABLE_PLAYLIST_DETAILS,
                    KEY_VIDEO_ID + " = ? AND " + KEY_PLAYLIST_ID + " = ?", new String[] {videoId, String.valueOf(playlistId)});
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return 0;
        }
    }

    /** Gives each row its index in the list as its sort. */
    public void reorderPlaylistTracks(List<LocalTrack> ordered, long playlistId) {
        var db = mInstance.getWritableDatabase();
        db.beginTransaction();
        try {
            // Rows are matched by idInPlaylist and the playlist id, so a track from another
            // playlist or with a stale id updates nothing. Rows missing from the list keep their
            // old sort, and exceptions are not caught.
            for (int i = 0; i < ordered.size(); i++) {
                ContentValues values = new ContentValues();
                values.put(KEY_SORT, i);
                db.update(DATABASE_TABLE_PLAYLIST_DETAILS, values, KEY_ID + " = ? AND " + KEY_PLAYLIST_ID + " = ?",
                        new String[] {String.valueOf(ordered.get(i).idInPlaylist), String.valueOf(playlistId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Removes the playlist and its rows; true when the playlist was there. */
    public boolean deletePlaylist(long playlistId) {
        var db = mInstance.getWritableDatabase();
        // The rows go first, then the playlist row; the return value reflects only the second
        // delete.
        db.delete(DATABASE_TABLE_PLAYLIST_DETAILS, KEY_PLAYLIST_ID + " = ?", new String[] {String.valueOf(playlistId)});
        return db.delete(DATABASE_TABLE_PLAYLISTS, KEY_ID + " = ?", new String[] {String.valueOf(playlistId)}) > 0;
    }

    public void renamePlaylist(long playlistId, String name) {
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, name);
        mInstance.getWritableDatabase().update(DATABASE_TABLE_PLAYLISTS, values, KEY_ID + " = ?", new String[] {String.valueOf(playlistId)});
    }

    private long insertPlaylist(SQLiteDatabase db, String name) {
        // New playlists go after every existing one: the sort is one past the current maximum, or
        // 0 in an empty table.
        long next = longQuery("SELECT COALESCE(MAX(" + KEY_SORT + ") + 1, 0) FROM " + DATABASE_TABLE_PLAYLISTS, null, 0);
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, name);
        values.put(KEY_SORT, next);
        return db.insert(DATABASE_TABLE_PLAYLISTS, null, values);
    }

    private boolean playlistNameTaken(String name) {
        // COLLATE NOCASE folds ASCII case only, so 'Rock' finds 'rock'.
        return longQuery("SELECT COUNT(*) FROM " + DATABASE_TABLE_PLAYLISTS + " WHERE " + KEY_TITLE + " = ? COLLATE NOCASE",
                new String[] {name}, 0) > 0;
    }

    /**
     * Creates a playlist holding the given videos in order, in one transaction. Returns its id,
     * -2 when a playlist of that name exists, or -1 when it could not be written.
     */
    public long createPlaylistWithTracks(String name, List<String> videoIds, List<String> titles, int color) {
        var db = mInstance.getWritableDatabase();
        db.beginTransaction();
        try {
            // Returning inside the try still runs endTransaction without the success mark, so
            // nothing from this call is kept.
            if (playlistNameTaken(name)) return -2;
            long pid = insertPlaylist(db, name);
            if (pid < 0) return -1;
            for (int i = 0; i < videoIds.size(); i++) {
                // A null or short titles list gives null titles. A track that fails is logged and
                // skipped by addTrackToPlaylist and the playlist is still created; each call works
                // out its own next sort, so the tracks get 0, 1, 2 in list order.
                addTrackToPlaylist(videoIds.get(i), titles != null && i < titles.size() ? titles.get(i) : null, pid);
            }
            // A color of 0 stores no row; any other value replaces an old color for this id.
            if (color != 0) {
                ContentValues values = new ContentValues();
                values.put("playlist_id", pid);
                values.put("color", color);
                db.insertWithOnConflict("playlist_colors", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            return pid;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return -1;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates a playlist from shared video ids (a repeated id goes in once). Ids that came without
     * a title are listed as pending, for the resolver to fill in. Returns null on failure.
     */
    public SharedPlaylistImport importSharedPlaylist(String name, List<String> videoIds, List<String> titles) {
        var db = mInstance.getWritableDatabase();
        db.beginTransaction();
        try {
            // No name check runs here, unlike createPlaylistWithTracks, so an import can share a
            // name with an existing playlist.
            long pid = insertPlaylist(db, name);
            if (pid < 0) return null;
            int inserted = 0;
            ArrayList<String> pending = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < videoIds.size(); i++) {
                String id = videoIds.get(i);
                // seen.add returns false for an id already handled, so repeats are skipped, while
                // titles are still read at the original index. Example: ids [a, b, a] with titles
                // [T1, '', T3] insert a as T1 and b with an empty title, queue b, and skip the
                // second a.
                if (id == null || !seen.add(id)) continue;
                String title = titles != null && i < titles.size() ? titles.get(i) : null;
                if (addTrackToPlaylist(id, title, pid) >= 0) inserted++;
                // An id is marked pending from its title alone, even if its insert failed.
                if (title == null || title.isEmpty()) pending.add(id);
            }
            for (String id : pending) {
                ContentValues values = new ContentValues();
                values.put("playlist_id", pid);
                values.put("video_id", id);
                values.put("attempts", 0);
                // CONFLICT_IGNORE leaves an entry that is already queued, and its attempts count,
                // unchanged.
                db.insertWithOnConflict("resolve_queue", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
            return new SharedPlaylistImport(pid, inserted, pending);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        } finally {
            db.endTransaction();
        }
    }

    public HashMap<Long, Integer> getAllPlaylistColors() {
        HashMap<Long, Integer> out = new HashMap<>();
        try {
            try (Cursor c = mInstance.getReadableDatabase().rawQuery("SELECT playlist_id, color FROM playlist_colors", null)) {
                while (c.moveToNext()) out.put(c.getLong(0), c.getInt(1));
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return out;
    }

    public boolean isPlaylistSynced(long playlistId) {
        // An error inside getSyncedInfo reads as not synced.
        return getSyncedInfo(playlistId) != null;
    }

    /** Returns the local playlist synced with that YouTube playlist, or -1. */
    public long findSyncedPlaylistByYtId(String ytPlaylistId) {
        try {
            // -1 when there is no row or on error; if several local playlists hold the same id,
            // the first row the query returns is used.
            return longQuery("SELECT playlist_id FROM synced_playlists WHERE yt_playlist_id = ?", new String[] {ytPlaylistId}, -1);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return -1;
        }
    }

    public void markPlaylistSynced(long playlistId, String ytPlaylistId, String ytUrl, long syncedAt) {
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("yt_playlist_id", ytPlaylistId);
        values.put("yt_url", ytUrl);
        values.put("last_synced_at", syncedAt);
        // REPLACE on the playlist_id key: a second call for the same playlist overwrites its link
        // and time.
        mInstance.getWritableDatabase().insertWithOnConflict("synced_playlists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ── Play counts and history ───────────────────────────────────────────────────────────────

    public HashMap<String, Integer> getPlayCountsAll() {
        HashMap<String, Integer> out = new HashMap<>();
        try {
            // Only tracks with at least one play are included.
            try (Cursor c = mInstance.getReadableDatabase().rawQuery(
                    "SELECT video_id, play_count FROM track_stats WHERE play_count > 0", null)) {
                while (c.moveToNext()) out.put(c.getString(0), c.getInt(1));
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return out;
    }

    /** Play times in [sinceMs, untilMs], newest first. */
    public long[] getPlayTimesSince(long sinceMs, long untilMs) {
        try {
            try (Cursor c = mInstance.getReadableDatabase().rawQuery(
                    "SELECT played_at FROM play_history WHERE played_at >= ? AND played_at <= ? ORDER BY played_at DESC",
                    new String[] {String.valueOf(sinceMs), String.valueOf(untilMs)})) {
                // The array is sized from the cursor count before reading, so it holds every row
                // in the range.
                long[] out = new long[c.getCount()];
                for (int i = 0; c.moveToNext(); i++) out[i] = c.getLong(0);
                return out;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return new long[0];
        }
    }

    public int getDistinctPlayedCount() {
        try {
            return (int) longQuery("SELECT COUNT(*) FROM track_stats WHERE play_count > 0", null, 0);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return 0;
        }
    }

    /** Rows of video_id, play_count, last_played_ms, title, total_listened_ms. */
    public ArrayList<String[]> getAllTrackStatsForBackup() {
        ArrayList<String[]> out = new ArrayList<>();
        // Every row of track_stats, with each column read as a string, so numbers come back as
        // decimal text. Exceptions reach the caller.
        try (Cursor c = mInstance.getReadableDatabase().rawQuery(
                "SELECT video_id, play_count, last_played_ms, title, total_listened_ms FROM track_stats", null)) {
            while (c.moveToNext()) {
                out.add(new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
            }
        }
        return out;
    }

    /** {play count, last played ms, listened ms}; zeros for a track never played. */
    public long[] getTrackStatsFor(String videoId) {
        long[] out = new long[3];
        try {
            try (Cursor c = mInstance.getReadableDatabase().rawQuery(
                    "SELECT play_count, last_played_ms, total_listened_ms FROM track_stats WHERE video_id = ?",
                    new String[] {videoId})) {
                // A missing row leaves all three values at 0.
                if (c.moveToFirst()) for (int i = 0; i < 3; i++) out[i] = c.getLong(i);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return out;
    }

    /** {rank of a track played playCount times (1 = most played), number of played tracks}. */
    public int[] getPlayRankFor(long playCount) {
        try {
            // The rank is one plus the number of tracks played strictly more often, so ties share
            // a rank. Example: counts 10, 7, 7, 3 and playCount 7 give {2, 4}. An error gives {0,
            // 0}.
            int above = (int) longQuery("SELECT COUNT(*) FROM track_stats WHERE play_count > ?",
                    new String[] {String.valueOf(playCount)}, 0);
            return new int[] {above + 1, getDistinctPlayedCount()};
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return new int[] {0, 0};
        }
    }

    /** Clears play counts and play history; false when it failed. */
    public boolean resetListeningStats() {
        try {
            var db = mInstance.getWritableDatabase();
            // Both deletes share one transaction, so a failure keeps both tables as they were.
            db.beginTransaction();
            try {
                db.delete("track_stats", null, null);
                db.delete("play_history", null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    /** Counts one play of the video: its play count and last play time, and a play_history row. */
    public void recordPlay(String videoId, String title, long listenedMs) {
        if (videoId == null) return;
        try {
            long now = System.currentTimeMillis();
            var db = mInstance.getWritableDatabase();
            db.beginTransaction();
            try {
                // INSERT OR IGNORE makes sure the row exists with its defaults, so the UPDATE
                // after it always has a row to change. Example: the first play of a video takes
                // play_count from 0 to 1.
                db.execSQL("INSERT OR IGNORE INTO track_stats (video_id) VALUES (?)", new Object[] {videoId});
                db.execSQL("UPDATE track_stats SET play_count = play_count + 1, last_played_ms = ?,"
                        + " total_listened_ms = total_listened_ms + ?, title = COALESCE(?, title) WHERE video_id = ?",
                        new Object[] {now, Math.max(0, listenedMs), title, videoId});
                ContentValues values = new ContentValues();
                values.put("video_id", videoId);
                // The history row uses the same now as last_played_ms, so the two agree.
                values.put("played_at", now);
                db.insert("play_history", null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    // ── Titles still to resolve for imported playlists ──────────────────────────────────────

    public boolean playlistExists(long playlistId) {
        return longQuery("SELECT COUNT(*) FROM " + DATABASE_TABLE_PLAYLISTS + " WHERE " + KEY_ID + " = ?",
                new String[] {String.valueOf(playlistId)}, 0) > 0;
    }

    public int countTracksInPlaylist(long playlistId) {
        // Delegates to getPlaylistTrackCount, so errors give 0.
        return getPlaylistTrackCount(playlistId);
    }

    /** Rows of {video id, attempts so far}, in the order they were queued. */
    public ArrayList<String[]> resolveQueueGet(long playlistId) {
        ArrayList<String[]> out = new ArrayList<>();
        try (Cursor c = mInstance.getReadableDatabase().rawQuery(
                "SELECT video_id, attempts FROM resolve_queue WHERE playlist_id = ? ORDER BY rowid",
                new String[] {String.valueOf(playlistId)})) {
            while (c.moveToNext()) out.add(new String[] {c.getString(0), String.valueOf(c.getInt(1))});
        }
        return out;
    }

    public void resolveQueueClear(long playlistId) {
        mInstance.getWritableDatabase().delete("resolve_queue", "playlist_id = ?", new String[] {String.valueOf(playlistId)});
    }

    public void resolveQueueRemove(long playlistId, String videoId) {
        mInstance.getWritableDatabase().delete("resolve_queue", "playlist_id = ? AND video_id = ?",
                new String[] {String.valueOf(playlistId), videoId});
    }

    public void resolveQueueUpdateAttempts(long playlistId, String videoId, int attempts) {
        ContentValues values = new ContentValues();
        values.put("attempts", attempts);
        // Stores the given value as the new count; it does not add to the old one.
        mInstance.getWritableDatabase().update("resolve_queue", values, "playlist_id = ? AND video_id = ?",
                new String[] {String.valueOf(playlistId), videoId});
    }

    /** The playlists that still have ids in the queue. */
    public List<Long> resolveQueueActivePlaylists() {
        ArrayList<Long> out = new ArrayList<>();
        // DISTINCT lists each playlist once, however many ids it has queued; exceptions reach the
        // caller.
        try (Cursor c = mInstance.getReadableDatabase().rawQuery("SELECT DISTINCT playlist_id FROM resolve_queue", null)) {
            while (c.moveToNext()) out.add(c.getLong(0));
        }
        return out;
    }

    /** Titles this database already holds for the ids (playlist rows, then downloads); ids with none are left out. */
    public Map<String, String> findKnownTitlesForVideoIds(ArrayList<String> videoIds) {
        HashMap<String, String> out = new HashMap<>();
        String[] sources = {DATABASE_TABLE_PLAYLIST_DETAILS, DATABASE_TABLE_DOWNLOADS};
        // At most two queries per id, stopping at the first non-empty title; an exception from
        // stringColumn ends the loop and reaches the caller.
        for (String videoId : videoIds) {
            for (String table : sources) {
                ArrayList<String> titles = stringColumn("SELECT " + KEY_TITLE + " FROM " + table + " WHERE " + KEY_VIDEO_ID
                        + " = ? AND " + KEY_TITLE + " IS NOT NULL AND " + KEY_TITLE + " != '' LIMIT 1", new String[] {videoId});
                if (!titles.isEmpty()) {
                    out.put(videoId, titles.get(0));
                    break;
                }
            }
        }
        return out;
    }

    /** Sets the title of the video's rows in the playlist; returns how many rows changed. */
    public int updateTrackTitleInPlaylist(long playlistId, String videoId, String title) {
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, title);
        // Every row of the video in that playlist gets the title, so duplicates are renamed too.
        return mInstance.getWritableDatabase().update(DATABASE_TABLE_PLAYLIST_DETAILS, values,
                KEY_PLAYLIST_ID + " = ? AND " + KEY_VIDEO_ID + " = ?", new String[] {String.valueOf(playlistId), videoId});
    }

    // ── Downloads and hidden tracks ─────────────────────────────────────────────────────────

    public int getDownloadCount(int type) {
        // Counts downloads of the given type; exceptions reach the caller.
        return (int) longQuery("SELECT COUNT(*) FROM " + DATABASE_TABLE_DOWNLOADS + " WHERE " + KEY_TYPE + " = ?",
                new String[] {String.valueOf(type)}, 0);
    }

    /** The stored download date of the video, or 0 when it has none. */
    public long getDownloadDate(String videoId, int type) {
        try {
            // A NULL date or no matching row gives the fallback 0.
            return longQuery("SELECT " + KEY_DATE + " FROM " + DATABASE_TABLE_DOWNLOADS + " WHERE " + KEY_VIDEO_ID + " = ? AND "
                    + KEY_TYPE + " = ?", new String[] {videoId, String.valueOf(type)}, 0);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return 0;
        }
    }

    /** True when the download of the given type of this video is marked hidden. */
    public boolean isHidden(String videoId, int type) {
        // Loads the whole set for the type on each call; an error reads as not hidden.
        return getHiddenVideoIds(type).contains(videoId);
    }

    public Set<String> getHiddenVideoIds(int type) {
        try {
            return new HashSet<>(stringColumn("SELECT video_id FROM hidden_tracks WHERE type = ?",
                    new String[] {String.valueOf(type)}));
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return new HashSet<>();
        }
    }

    /** Keeps the track out of the lists after its file could not be deleted. */
    public void hideTrack(String videoId, int type) {
        ContentValues values = new ContentValues();
        values.put("video_id", videoId);
        values.put("type", type);
        // The (video_id, type) key together with CONFLICT_IGNORE makes a repeated call do nothing.
        mInstance.getWritableDatabase().insertWithOnConflict("hidden_tracks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Returns how many playlist rows were removed. */
    public int removeTrackFromAllPlaylists(String videoId) {
        // Removes the video from every playlist at once and returns the number of rows deleted.
        return mInstance.getWritableDatabase().delete(DATABASE_TABLE_PLAYLIST_DETAILS,
                KEY_VIDEO_ID + " = ?", new String[] {videoId});
    }

    /** Writes an edited title into the rows that keep their own copy of it. */
    public void propagateEditedTitle(String videoId, String title) {
        var db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, title);
        // The older tables use the resolved title column and the newer ones the literal title
        // column. Each update changes only existing rows, so a table that does not hold the video
        // is left unchanged.
        db.update(DATABASE_TABLE_PLAYLIST_DETAILS, values, KEY_VIDEO_ID + " = ?", new String[] {videoId});
        db.update(DATABASE_TABLE_DOWNLOADS, values, KEY_VIDEO_ID + " = ?", new String[] {videoId});
        ContentValues titled = new ContentValues();
        titled.put("title", title);
        db.update("favorites", titled, "video_id = ?", new String[] {videoId});
        db.update("track_stats", titled, "video_id = ?", new String[] {videoId});
    }


    /**
     * Result of getFailed: URL is the stored path column, and engine is the int that addFailed
     * stored in the title column.
     */
    static class Failed {
        String URL;
        int engine;
        Failed(String URL, int engine) {
            this.URL = URL;
            this.engine = engine;
        }
    }
}
