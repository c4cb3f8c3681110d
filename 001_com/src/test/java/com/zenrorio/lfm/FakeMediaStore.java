package com.zenrorio.lfm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Test helper: a MediaStore stand-in for Robolectric's content resolver (authority "media"). It
 * keeps audio and video rows, playlists and playlist members in an in-memory database, under the
 * paths MediaStore uses (external/audio/media, external/video/media, external/audio/playlists and
 * external/audio/playlists/ID/members, whose rows carry their audio row's title, artist and path).
 * An item uri opens the file at its row's path.
 */
public class FakeMediaStore extends ContentProvider {

    private SQLiteDatabase db;

    static FakeMediaStore install() {
        return Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
    }

    static String music(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name).getPath();
    }

    static String movies(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name).getPath();
    }

    /** Adds an audio row, as the media scanner would for a file, and returns its uri. */
    Uri addAudio(String title, String artist, String path) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("_data", path);
        return insert(Uri.parse("content://media/external/audio/media"), values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String t : new String[] {"audio", "video"}) {
            db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, _data TEXT)");
        }
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW members_v AS SELECT m._id, m.playlist_id, m.audio_id, m.play_order, a.title, a.artist, a._data"
                + " FROM members m LEFT JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    private static boolean isMembers(Uri uri) {
        return uri.getPathSegments().contains("members");
    }

    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (isMembers(uri)) return "members";
        return s.get(1).equals("video") ? "video" : s.get(2).equals("playlists") ? "playlists" : "audio";
    }

    /** The caller's selection, narrowed to the playlist for member paths and to the row for item paths. */
    private static String where(Uri uri, String selection) {
        List<String> s = uri.getPathSegments();
        String own = isMembers(uri) ? "playlist_id = " + Long.parseLong(s.get(3))
                : s.size() > 3 ? "_id = " + Long.parseLong(s.get(3)) : null;
        if (own == null) return selection;
        return selection == null ? own : own + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = isMembers(uri) ? "members_v" : table(uri);
        return db.query(table, projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (isMembers(uri)) row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        long id = db.insert(table(uri), null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    /** Opens the file of an audio or video row (its _data path), as MediaStore does. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
