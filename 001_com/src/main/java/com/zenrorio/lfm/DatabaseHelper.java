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
import java.util.List;

/**
 * Singleton SQLiteOpenHelper whose database name, table names and column names are all read from
 * string resources once, in the constructor, and reused by every query below.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private String KEY_ID;
    private String KEY_VIDEO_ID;
    private String KEY_PATH;
    private String KEY_TITLE;
    private String KEY_DATE;
    private String KEY_TYPE;
    private String KEY_SORT;
    private String KEY_PLAYLIST_ID;
    private String DATABASE_NAME;
    private String DATABASE_TABLE_DOWNLOADS;
    private String DATABASE_TABLE_SORT;
    private String DATABASE_TABLE_FAILEDS;
    private String DATABASE_TABLE_PLAYLISTS;
    private String DATABASE_TABLE_PLAYLIST_DETAILS;
    private String DATABASE_TABLE_HIDDEN_PLAYLISTS;

    private Context context;


    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which re-runs every
     * create step below.
     */
    private static final int DATABASE_VERSION = 13;
    private static DatabaseHelper mInstance;


    private DatabaseHelper(Context context) {
        // The database name is read straight from the resource here because the super call must
        // come first; it is the same resource later stored in DATABASE_NAME.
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


    /**
     * Every caller shares one instance; the context from the first call is kept and later contexts
     * are ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context);
        }
        return mInstance;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = StringResolver.get(context, R.string.VanCzechPlantUsesDemographic) + DATABASE_TABLE_DOWNLOADS + StringResolver.get(context, R.string.JavacitationRepublicBudayaOffshore) + KEY_ID + StringResolver.get(context, R.string.JeanDivisionsEraedit) + KEY_VIDEO_ID + StringResolver.get(context, R.string.LinkseditBaweanArchiveIncludes) + KEY_TITLE + StringResolver.get(context, R.string.CombinedAgencyGrew) + StringResolver.get(context, R.string.GajahAdherentsRefinedRisesBilingual) + KEY_PATH + StringResolver.get(context, R.string.CitedIiiCityMangroveHannah) + KEY_DATE + StringResolver.get(context, R.string.NguyenEcologyRoseHeavily) + KEY_SORT + StringResolver.get(context, R.string.RemoveAuthoritiesAlexander) + KEY_TYPE + StringResolver.get(context, R.string.ThroughoutCloselyFar);
        db.execSQL(CREATE_CONTACTS_TABLE);
        // Fresh installs use the same create helpers as onUpgrade, so both paths end with the same
        // tables.
        createFailedsDatabase(db);
        createPlaylistsDatabase(db);
        createPlaylistDetailsDatabase(db);
        createHiddenPlaylistsDatabase(db);
        createSortDatabase(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version numbers are ignored: every step runs on every upgrade. Each step has its own try
        // so that one failing statement does not skip the steps after it.
        try {
            createSortColumn(db);
        } catch (SQLiteException exception) {
            Logger.printStackTrace(exception);
        }
        // This step catches any Exception; the others catch only SQLiteException, so any other
        // exception from them leaves onUpgrade.
        try {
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


    /**
     * Two statements run in order. The first appends the table name to a fixed prefix. The second
     * is formatted with seven arguments: table, id, video id, path, type, date, title. The
     * resource's placeholders must keep that order.
     */
    private void createFailedsDatabase(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = StringResolver.get(context, R.string.KompasLikelyFinfish) + DATABASE_TABLE_FAILEDS;
        db.execSQL(CREATE_CONTACTS_TABLE);
        CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.StevenssHomeMalaccaYahdi), DATABASE_TABLE_FAILEDS, KEY_ID, KEY_VIDEO_ID, KEY_PATH, KEY_TYPE, KEY_DATE, KEY_TITLE);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    private void createPlaylistsDatabase(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.CoinsGoodsBut), DATABASE_TABLE_PLAYLISTS, KEY_ID, KEY_TITLE, KEY_SORT);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    private void createHiddenPlaylistsDatabase(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.CatholicEntireLabourInteriorAliran), DATABASE_TABLE_HIDDEN_PLAYLISTS, KEY_ID);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    private void createPlaylistDetailsDatabase(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.RunningErikClear), DATABASE_TABLE_PLAYLIST_DETAILS, KEY_ID, KEY_VIDEO_ID, KEY_PLAYLIST_ID, KEY_SORT, KEY_TITLE);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    private void createSortDatabase(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.ChineseIiiSignificantBoth), DATABASE_TABLE_SORT, KEY_PLAYLIST_ID, KEY_PATH, KEY_SORT);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    private void createSortColumn(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = String.format(StringResolver.get(context, R.string.PdrbEntryEmpiresResis), DATABASE_TABLE_DOWNLOADS, KEY_SORT);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }


    /**
     * Returns at once; the work runs later on AsyncTask's shared executor. The playlist's rows are
     * deleted, then one row per track is inserted, keyed by URI path, with sort equal to its list
     * index (three tracks give 0, 1, 2). Everything is in one transaction, so an exception rolls
     * back the delete too. insert reports failure by returning -1, not by throwing, so a failed
     * insert does not roll back.
     */
    void sort(List<Track> songs, int playlistId, Context context) {
        AsyncTask.execute(() -> {
            mInstance.getWritableDatabase().beginTransaction();
            try {
                mInstance.getWritableDatabase().delete(DATABASE_TABLE_SORT, KEY_PLAYLIST_ID + "=?", new String[]{String.valueOf(playlistId)});
                int sort = 0;
                for (Track song : songs) {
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
     * Runs on the caller's thread in one transaction. Each listed playlist gets its list index as
     * sort; playlists not in the list keep their old value.
     */
    void sortPlaylists(List<Playlist> playlists) {
        getWritableDatabase().beginTransaction();
        try {
            int sort = 0;
            for (Playlist playlist : playlists) {
                ContentValues values = new ContentValues();
                values.put(KEY_SORT, sort);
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


    /**
     * Returns the first matching row's sort. It returns 0 when no row matches or the query fails,
     * which is the same value as the first position.
     */
    int getSort(String path) {
        try (Cursor c = getReadableDatabase().query(DATABASE_TABLE_SORT, new String[]{KEY_SORT}, KEY_PATH + StringResolver.get(context, R.string.BaileyRemainArrivalAllCireboncitation), new String[]{path}, null, null, null)) {
            if (c != null)
                if (c.moveToFirst())
                    return c.getInt(0);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return 0;
    }


    /**
     * Columns are read by position 0 to 3, so the order of the query in the resource must match
     * the Playlist constructor. A row that fails to build is logged and skipped; the rest are
     * still read.
     */
    ArrayList<Playlist> getPlaylists() {
        String selectQuery = StringResolver.getString(R.string.TenggaraTempleBecause);
        Cursor c = getReadableDatabase().rawQuery(selectQuery, null);
        ArrayList<Playlist> playlists = new ArrayList<>();
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        try {
                            playlists.add(new Playlist(c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3)));
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return playlists;
    }


    /**
     * Each row contributes its first column; a row that fails to read is logged and skipped.
     */
    ArrayList<Long> getHiddenPlaylists() {
        String selectQuery = StringResolver.getString(R.string.CribbNullPlacesPudjangga);
        Cursor c = getReadableDatabase().rawQuery(selectQuery, null);
        ArrayList<Long> hiddenPlaylists = new ArrayList<>();
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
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
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return hiddenPlaylists;
    }


    /**
     * No duplicate check is done here; whether a repeated id is stored again depends on the table
     * definition.
     */
    void addHiddenPlaylist(Long id) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ID, id);
            getWritableDatabase().insert(DATABASE_TABLE_HIDDEN_PLAYLISTS, null, values);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }


    /**
     * Stores one failed entry per video id and type. The title argument goes into the title column
     * and comes back as Failed.engine.
     */
    void addFailed(String videoId, String path, int type, int title) {
        try {
            // expiry in seconds: two hours from now unless the URL carries its own
            long expiredAt = System.currentTimeMillis() / 1000 + 7200;
            try {
                // A URL parameter, parsed as an int, replaces the default expiry. If parsing
                // fails, the two-hour default stays; at a clock of 1,000,000 s that default is
                // 1,007,200.
                String expire = Uri.parse(path).getQueryParameter(StringResolver.get(context, R.string.InfluencesBengawanIndonesianGrowthImposed));
                if (expire != null)
                    expiredAt = Integer.parseInt(expire);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            // Deleting first keeps at most one row per video id and type, so a later call replaces
            // an earlier one.
            deleteFailed(videoId, type);
            ContentValues values = new ContentValues();
            values.put(KEY_VIDEO_ID, videoId);
            values.put(KEY_PATH, path);
            values.put(KEY_TYPE, type);
            values.put(KEY_DATE, expiredAt);
            values.put(KEY_TITLE, title);
            getWritableDatabase().insert(DATABASE_TABLE_FAILEDS, null, values);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }


    /**
     * If several rows match, the last one read wins. With no row, path stays null and title stays
     * -1. The expiry check is then skipped and Failed(null, -1) is returned, not null, so callers
     * must check URL. A date of 0 or less never expires; dates are compared in seconds.
     */
    Failed getFailed(String videoId, int type) {
        String path = null;
        int date = 0, title = -1;
        try (Cursor c = getReadableDatabase().query(DATABASE_TABLE_FAILEDS, new String[]{KEY_PATH, KEY_DATE, KEY_TITLE}, KEY_VIDEO_ID + StringResolver.get(context, R.string.PatronGeographicalSeparatedMayIslamic) + KEY_TYPE + StringResolver.get(context, R.string.BaileyRemainArrivalAllCireboncitation), new String[]{videoId, String.valueOf(type)}, null, null, null)) {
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
            return new Failed(path, title);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }


    void deleteFailed(String videoId, int type) {
        try {
            getWritableDatabase().delete(DATABASE_TABLE_FAILEDS, KEY_VIDEO_ID + StringResolver.get(context, R.string.PatronGeographicalSeparatedMayIslamic) + KEY_TYPE + StringResolver.get(context, R.string.BaileyRemainArrivalAllCireboncitation), new String[]{videoId, String.valueOf(type)});
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }


    /**
     * The query comes from a resource and binds playlistId as its single argument. Columns 0 to 3
     * feed the Track constructor and column 4 becomes idInPlaylist. A row that fails to build is
     * skipped.
     */
    ArrayList<Track> getPlaylistTracks(long playlistId) {
        ArrayList<Track> songs = new ArrayList<>();
        String dbQuery = StringResolver.getString(R.string.CityGeriatricsKurniawanKewarganegaraanHeritage);
        Cursor cursor = getReadableDatabase().rawQuery(dbQuery, new String[]{String.valueOf(playlistId)});
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Track song = new Track(cursor.getString(0), Uri.parse(cursor.getString(1)), cursor.getString(2), cursor.getInt(3));
                            song.idInPlaylist = cursor.getInt(4);
                            songs.add(song);
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return songs;
    }


    /**
     * If several rows match, the last one wins. Returns null when none match or the query fails.
     */
    Track getTrack(String videoId, int type) {
        Track song = null;
        try (Cursor c = getReadableDatabase().query(DATABASE_TABLE_DOWNLOADS, new String[]{KEY_TITLE, KEY_PATH, KEY_VIDEO_ID, KEY_SORT, KEY_ID}, KEY_VIDEO_ID + StringResolver.get(context, R.string.PatronGeographicalSeparatedMayIslamic) + KEY_TYPE + StringResolver.get(context, R.string.BaileyRemainArrivalAllCireboncitation), new String[]{videoId, String.valueOf(type)}, null, null, null)) {
            if (c != null)
                if (c.moveToFirst())
                    do
                        song = new Track(c.getString(0), Uri.parse(c.getString(1)), c.getString(2), c.getInt(3));
                    while (c.moveToNext());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return song;
    }


    void delete(String videoId, int type) {
        try {
            getWritableDatabase().delete(DATABASE_TABLE_DOWNLOADS, KEY_VIDEO_ID + StringResolver.get(context, R.string.PatronGeographicalSeparatedMayIslamic) + KEY_TYPE + StringResolver.get(context, R.string.BaileyRemainArrivalAllCireboncitation), new String[]{videoId, String.valueOf(type)});
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }


    /**
     * URL holds the stored path and engine holds the title column.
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
