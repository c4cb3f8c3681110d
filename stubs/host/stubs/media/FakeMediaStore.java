// Stand-in of the device's media store (the provider of the "media" authority, which Robolectric doesn't serve) for
// the start and the tests. It sits in stubs/host/, a test source folder, since it is installed through Robolectric and
// the app's main code never names it.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

/**
 * A MediaStore stand-in for Robolectric's content resolver (authority "media"). It keeps audio, video, image and
 * download rows, playlists and playlist members in an in-memory database, under the paths MediaStore uses
 * (external/audio/media, external/video/media, external/images/media, external/downloads, external/audio/playlists
 * and external/audio/playlists/ID/members, whose rows carry their audio row's title, artist and path). A row inserted
 * without a path gets one as MediaStore gives it: its relative path (or the kind's folder) and display name under the
 * external storage. An item uri opens the file at its row's path (a file written so has its size and duration read into
 * the row when it closes). {@link #scan()} adds the audio files of the storage's
 * Music folder and the video files of its Movies folder, read through MediaMetadataRetriever, as the device's media
 * scanner does. {@link #install(File)}
 * keeps the database in a file (the start's), so that rows and their ids last between runs as on a device.
 */
public class FakeMediaStore extends ContentProvider {

    private static final Map<String, String> FOLDERS = Map.of("audio", Environment.DIRECTORY_MUSIC,
            "video", Environment.DIRECTORY_MOVIES, "images", Environment.DIRECTORY_PICTURES, "downloads", Environment.DIRECTORY_DOWNLOADS);

    private SQLiteDatabase db;
    private long generation;

    public static FakeMediaStore install() {
        return Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
    }

    /** Installs the store with its rows kept in the file, as a device's media store keeps them between boots. */
    public static FakeMediaStore install(File kept) {
        FakeMediaStore store = install();
        store.db.close();
        store.db = SQLiteDatabase.openOrCreateDatabase(kept.getAbsoluteFile(), null);
        store.tables();
        return store;
    }

    public static String music(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name).getPath();
    }

    public static String movies(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name).getPath();
    }

    /** Adds an audio row, as the media scanner would for a file, and returns its uri. */
    public Uri addAudio(String title, String artist, String path) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("_data", path);
        return insert(Uri.parse("content://media/external/audio/media"), values);
    }

    /**
     * Drops the rows whose file is gone, then adds a row for each audio file under the storage's Music folder and each
     * video file under its Movies folder (by the type its name gives) that has none, filled from the file's tags as
     * MediaMetadataRetriever reads them (none on Robolectric's own): title, artist, album and duration, the file's name
     * as the title without a title tag and a WAV file's header for the duration without one. A file's row and id are
     * kept while it is there; a file modified since the scan filled its row has it filled again, and a row the app
     * inserted (with no modification time) keeps what the app gave it. Returns the number of those files.
     */
    public int scan() {
        for (String table : FOLDERS.keySet()) {
            try (Cursor c = db.query(table, new String[] {"_id", "_data"}, "_data IS NOT NULL", null, null, null, null)) {
                while (c.moveToNext()) {
                    if (!new File(c.getString(1)).exists()) generation += db.delete(table, "_id = ?", new String[] {c.getString(0)});
                }
            }
        }
        return scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio")
                + scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "video");
    }

    private int scan(File dir, String table) {
        File[] files = dir.listFiles();
        int count = 0;
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                count += scan(f, table);
                continue;
            }
            String type = URLConnection.guessContentTypeFromName(f.getName());
            if (type == null || !type.startsWith(table + "/")) continue;
            Uri rows = Uri.parse("content://media/external/" + table + "/media");
            long modified = f.lastModified() / 1000;
            Long id;
            try (Cursor c = db.query(table, new String[] {"_id", "date_modified"}, "_data = ?", new String[] {f.getPath()}, null, null, null)) {
                id = c.moveToFirst() ? c.getLong(0) : null;
                if (id != null && (c.isNull(1) || c.getLong(1) == modified)) {
                    count++;
                    continue;
                }
            }
            ContentValues row = read(f);
            row.put("_display_name", f.getName());
            row.put("_data", f.getPath());
            row.put("date_modified", modified);
            count += id != null ? update(ContentUris.withAppendedId(rows, id), row, null, null) : insert(rows, row) != null ? 1 : 0;
        }
        return count;
    }

    /** A file's row as the scanner reads it: its tags, the file's name as the title without a title tag, a WAV file's header for the duration without one, and its size. */
    private static ContentValues read(File f) {
        ContentValues row = new ContentValues();
        try (MediaMetadataRetriever tags = new MediaMetadataRetriever()) {
            tags.setDataSource(f.getPath());
            row.put("title", tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            row.put("artist", tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            row.put("album", tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            String duration = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            row.put("duration", duration == null ? null : Long.valueOf(duration));
        } catch (IOException | RuntimeException e) {
            // A file that can't be read as media has no tags: its name and a WAV file's header fill its row.
        }
        if (row.getAsString("title") == null) row.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
        if (row.getAsLong("duration") == null) row.put("duration", wavDurationMs(f));
        row.put("_size", f.length());
        return row;
    }

    /** The length of a WAV file (its data chunk over its byte rate), or null for other files. */
    private static Long wavDurationMs(File f) {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (!new String(head, 0, 4).equals("RIFF") || !new String(head, 8, 4).equals("WAVE")) return null;
            long byteRate = 0;
            for (byte[] chunk = new byte[16]; ; ) {
                in.readFully(chunk, 0, 8);
                ByteBuffer b = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                long size = b.getInt(4) & 0xffffffffL, start = in.getFilePointer();
                if (new String(chunk, 0, 4).equals("data")) return byteRate > 0 ? size * 1000 / byteRate : null;
                if (new String(chunk, 0, 4).equals("fmt ")) {
                    in.readFully(chunk, 0, 16);
                    byteRate = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(8) & 0xffffffffL;
                }
                in.seek(start + size + (size & 1));
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        tables();
        return true;
    }

    private void tables() {
        for (String t : FOLDERS.keySet()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT,"
                    + " _display_name TEXT, relative_path TEXT, mime_type TEXT, is_pending INTEGER DEFAULT 0, duration INTEGER, _data TEXT, date_modified INTEGER, _size INTEGER)");
            // A store kept before its rows had a modification time and size gets the columns, and the rows that its scan filled
            // (with no relative path) are filled again at the next scan.
            try (Cursor c = db.query(t, null, null, null, null, null, null, "0")) {
                if (c.getColumnIndex("date_modified") < 0) {
                    db.execSQL("ALTER TABLE " + t + " ADD COLUMN date_modified INTEGER");
                    db.execSQL("ALTER TABLE " + t + " ADD COLUMN _size INTEGER");
                    db.execSQL("UPDATE " + t + " SET date_modified = 0 WHERE relative_path IS NULL");
                }
            }
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW IF NOT EXISTS members_v AS SELECT m._id, m.playlist_id, m.audio_id, m.play_order, a.title, a.artist, a._data"
                + " FROM members m LEFT JOIN audio a ON a._id = m.audio_id");
    }

    private static boolean isMembers(Uri uri) {
        return uri.getPathSegments().contains("members");
    }

    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (isMembers(uri)) return "members";
        return s.size() > 2 && s.get(2).equals("playlists") ? "playlists" : s.get(1);
    }

    /** The caller's selection, narrowed to the playlist for member paths and to the row for item paths. */
    private static String where(Uri uri, String selection) {
        List<String> s = uri.getPathSegments();
        String last = s.get(s.size() - 1);
        String own = isMembers(uri) ? "playlist_id = " + Long.parseLong(s.get(3))
                : last.matches("\\d+") ? "_id = " + last : null;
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
        String table = table(uri);
        if (isMembers(uri)) row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        if (!row.containsKey("_data") && row.containsKey("_display_name")) {
            if (!row.containsKey("relative_path")) row.put("relative_path", FOLDERS.get(table) + "/");
            File dir = Environment.getExternalStoragePublicDirectory(row.getAsString("relative_path"));
            row.put("_data", new File(dir, row.getAsString("_display_name")).getPath());
        }
        long id = db.insert(table, null, row);
        if (id >= 0) generation++;
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete(table(uri), where(uri, selection), args);
        generation += n;
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update(table(uri), values, where(uri, selection), args);
        generation += n;
        return n;
    }

    /** MediaStore.getVersion and getGeneration: one version, and a generation that each change moves on. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putString(Intent.EXTRA_TEXT, "1");
        out.putLong(Intent.EXTRA_INDEX, generation);
        return out;
    }

    /** Opens the file of an audio or video row (its _data path), as MediaStore does. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
            File file = new File(c.getString(0));
            if (!mode.contains("w")) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            // A file written through its row has its size and duration read into the row once the writer closes it,
            // as the device's provider does; the title, artist and album stay as the app gave them.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode), new Handler(Looper.getMainLooper()), e -> {
                ContentValues read = read(file);
                ContentValues row = new ContentValues();
                row.put("_size", read.getAsLong("_size"));
                row.put("duration", read.getAsLong("duration"));
                update(uri, row, null, null);
            });
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
