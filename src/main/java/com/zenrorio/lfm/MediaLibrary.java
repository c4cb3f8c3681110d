/*
 * Reads the device's audio and video collections through MediaStore queries, turns each row into a
 * LocalTrack keyed by a video id taken from the file path, and keeps playlists in the app's own
 * database through DatabaseHelper. A single instance is shared through getInstance(). Every query
 * passes through tracksFromCursor and trackFromCursor, which depend on the localOnly field that
 * tracksFromCursor reloads from preferences on each call. A per-type map from video id to track is
 * cached in libraryIndex and used to link playlist rows to files and to filter downloads; it is
 * only rebuilt after invalidateLibraryIndex(), so it must be called once the library changes.
 * Playlist changes post EventBus events after the database write.
 */
package com.zenrorio.lfm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class MediaLibrary {
    private static MediaLibrary INSTANCE;
    // column positions within "columns"
    private static final int cursorArtist = 2;
    private static final int cursorID = 0;
    private static final int cursorPath = 3;
    private static final int cursorTitle = 1;
    private final String audio_id = MediaStore.Audio.Playlists.Members.AUDIO_ID;
    private final String track_id = MediaStore.Audio.Media._ID;
    private final String track_title = MediaStore.Audio.Media.TITLE;
    private final String track_artist = MediaStore.Audio.Media.ARTIST;
    private final String track_path = MediaStore.Audio.Media.DATA;
    private final String track_order = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
    /**
     * The order must match cursorID, cursorTitle, cursorArtist and cursorPath, since
     * trackFromCursor reads by these fixed positions, not by column name.
     */
    private final String[] columns = new String[]{track_id, track_title, track_artist, track_path};
    private final String[] columnsPlaylist = new String[]{audio_id, track_title, track_artist, track_path, track_order};
    /**
     * Captures the text between "(_" and "_)" in a path; for "song (_abc123_).mp3" the group is
     * "abc123". The match is greedy, so with two tags in one path it spans from the first "(_" to
     * the last "_)".
     */
    private final Pattern titlePattern = Pattern.compile("\\(_(.*)_\\)");
    /**
     * When true, rows whose path has no tag are dropped instead of being keyed by their MediaStore
     * id.
     */
    private boolean localOnly = false;

    private MediaLibrary() {
    }

    public static MediaLibrary getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MediaLibrary();
        }
        return INSTANCE;
    }

    /**
     * Only files whose path starts with the public Music directory match, since the LIKE pattern
     * is that directory followed by %; the result is sorted by each track's stored sort value.
     */
    public ArrayList<LocalTrack> getTracks(Context context) {
        Uri uri = getAudioCollection();
        String selection = track_path + " LIKE ?";
        String[] selectionArgs = new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "%"};
        Cursor cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, null);
        return tracksFromCursor(cursor, uri, context, true);
    }

    /**
     * media_type 0 queries audio, any other value video. The pattern matches video_id anywhere in
     * the path, and any % or _ inside it acts as a LIKE wildcard. With several matches the result
     * is the last row the cursor yielded, because tracksFromCursor reverses the list and no sort
     * is applied; null when nothing matches.
     */
    public LocalTrack getTrack(Context context, int media_type, String video_id) {
        LocalTrack track = null;
        Uri uri;
        if (media_type == 0) {
            uri = getAudioCollection();
        } else {
            uri = getVideoCollection();
        }
        String selection = track_path + " LIKE ? ";
        String[] selectionArgs = new String[]{"%" + video_id + "%"};
        Cursor cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, null);
        ArrayList<LocalTrack> tracks = tracksFromCursor(cursor, uri, context, false);
        if (tracks.size() > 0) {
            track = tracks.get(0);
        }
        return track;
    }

    /**
     * Same as getTracks, but for video files under the public Movies directory.
     */
    public ArrayList<LocalTrack> getVideos(Context context) {
        Uri uri = getVideoCollection();
        String selection = track_path + " LIKE ?";
        String[] selectionArgs = new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "%"};
        Cursor cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, null);
        return tracksFromCursor(cursor, uri, context, true);
    }

    /**
     * Closes the cursor on every path, so callers must not use it afterwards. Rows are collected,
     * reversed, then, when doSort is set, sorted ascending by sort value; Collections.sort is
     * stable, so equal values keep the reversed query order.
     */
    private ArrayList<LocalTrack> tracksFromCursor(Cursor cursor, Uri collection, Context context, boolean doSort) {
        LocalTrack track;
        ArrayList<LocalTrack> tracks = new ArrayList<>();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Read here so a preference change applies from the next query on; trackFromCursor reads
        // the stored field.
        localOnly = pref.getBoolean(StringResolver.get(context, R.string.BalletCoolerLandsHumidSilang), false);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            while (cursor.moveToNext()) {
                track = trackFromCursor(cursor, collection, context);
                if (track != null) {
                    tracks.add(track);
                }
            }
        }
        if (cursor != null) cursor.close();
        Collections.reverse(tracks);
        if (doSort) {
            Collections.sort(tracks, (o1, o2) -> {
                // Compares the values instead of subtracting them, so large sort values cannot
                // overflow the result.
                if (o1.sort == o2.sort) return 0;
                return o1.sort < o2.sort ? -1 : 1;
            }); // sort order
        }
        return tracks;
    }

    private void dumpCursorRow(Cursor cursor) {
    }

    /**
     * Returns null only when localOnly is set and the path carries no tag; callers skip null rows.
     */
    private LocalTrack trackFromCursor(Cursor cursor, Uri collection, Context context) {
        String label, id;
        Matcher matcher;
        int track_id_int = cursor.getInt(cursorID);
        String track_title_string = cursor.getString(cursorTitle);
        String track_artist_string = cursor.getString(cursorArtist);
        String track_data = cursor.getString(cursorPath);

        String title = track_title_string;
        if (title == null) {
            title = "Unknown Track";
        }

        // The item uri is the collection uri with the MediaStore row id appended, so row 42 gives
        // a uri ending in /42.
        Uri childURI = Uri.withAppendedPath(collection, String.valueOf(track_id_int));

        matcher = titlePattern.matcher(track_data);
        // The pattern has one group, so groupCount() selects that captured tag.
        if (matcher.find()) {
            // if there is an id tag in the file name, extract it
            id = Objects.requireNonNull(matcher.group(matcher.groupCount()));
        } else if (localOnly) {
            // if there is no id tag in the file name, skip it.
            return null;
        } else {
            // need to reference it by the MediaStore ID
            id = String.valueOf(track_id_int);
        }

        // The artist is prefixed only when present, not the MediaStore placeholder "<unknown>",
        // and not equal to the title; artist "A" with title "B (_x_)" gives "A - B (_x_)".
        if (track_artist_string != null && !track_artist_string.isEmpty() && !track_artist_string.equals("<unknown>") && !track_artist_string.equals(track_title_string))
            title = track_artist_string + " - " + track_title_string;

        // Removes the "(_id_)" tag from the label: "A - B (_x_)" with id "x" becomes "A - B " with
        // its trailing space kept. If the id appears only outside a tag, replace changes nothing.
        if (title.contains(id)) {
            label = title.replace("(_" + id + "_)", "");
        } else {
            label = title;
        }
        // The sort value is looked up by the uri's path, such as "/external/audio/media/42".
        int order_id = DatabaseHelper.getInstance(context).getSort(childURI.getPath());

        return new LocalTrack(label, childURI, id, order_id);
    }

    // =============================================================================================
    // Access the ON-DEVICE playlists

    public ArrayList<LocalTrack> getPlaylistTracks(Context context, long playlist_id) {
        // The playlist's rows in the app's database, in their stored order; each is pointed at its
        // file on the device, found by video id.
        ArrayList<LocalTrack> tracks = DatabaseHelper.getInstance(context).getPlaylistTracks(playlist_id);
        // Only audio tracks (type 0) are matched here. A row that already has a uri keeps it, and
        // existsOnDevice only records whether a uri is set.
        Map<String, LocalTrack> onDevice = getAllByVideoId(context, 0);
        for (LocalTrack track : tracks) {
            LocalTrack found = onDevice.get(track.videoId);
            if (track.uri == null && found != null) track.uri = found.uri;
            track.existsOnDevice = track.uri != null;
        }
        return tracks;
    }

    /**
     * A failure reading the hidden ids is printed and treated as no hidden playlists, so every
     * playlist is listed.
     */
    public ArrayList<Playlist> getPlaylists(Context context) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        ArrayList<Long> hiddenPlaylists = new ArrayList<>();
        try {
            hiddenPlaylists = DatabaseHelper.getInstance(context).getHiddenPlaylists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The playlists of the app's database, in their stored sort order.
        for (Playlist playlist : DatabaseHelper.getInstance(context).getPlaylists()) {
            if (hiddenPlaylists.contains(playlist.getId())) continue;
            playlists.add(playlist);
        }
        return playlists;
    }

    /**
     * Reads the MediaStore playlist table, not the app database; LIKE on the id with no wildcard
     * acts as an equality test. Returns the first match with its member count, or null when none,
     * closing the cursor on both paths.
     */
    public Playlist getPlaylist(Context context, long playlist_id) {
        ContentResolver resolver = context.getContentResolver();
        String[] cols = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        String selection = MediaStore.Audio.Playlists._ID + " LIKE ?";
        String[] selection_args = {String.valueOf(playlist_id)};
        Cursor playlist_cursor = resolver.query(getPlaylistCollection(), cols, selection, selection_args, null);
        if (playlist_cursor != null && playlist_cursor.getCount() > 0) {
            int id_col = playlist_cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int name_col = playlist_cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);

            while (playlist_cursor.moveToNext()) {
                long id = playlist_cursor.getLong(id_col);
                String name = playlist_cursor.getString(name_col);
                Playlist playlist = new Playlist(id, name, 0, trackCountInPlaylist(context, id));
                playlist.setUri(MediaStore.Audio.Playlists.Members.getContentUri(getVolume(), id));
                playlist_cursor.close();
                return playlist;
            }
        }
        if (playlist_cursor != null) playlist_cursor.close();
        return null;
    }

    public Uri addPlaylist(Context context, String playlist_name) {
        // The new playlist's uri ends in its id; null when the name is taken or it was not written.
        long id = addPlaylistSQLite(context, playlist_name);
        // For example, id 15 gives the playlist collection uri with /15 appended.
        return id < 0 ? null : ContentUris.withAppendedId(getPlaylistCollection(), id);
    }

    /**
     * Creates an empty playlist in the app's own database (DatabaseHelper). Returns its id, or a
     * negative value when the name is taken or it could not be written.
     */
    public long addPlaylistSQLite(Context context, String playlist_name) {
        return DatabaseHelper.getInstance(context).createPlaylistWithTracks(playlist_name, new ArrayList<>(), null, 0);
    }

    public boolean deletePlaylist(Context context, Long playlist_id) {
        // True only when the playlist was removed.
        return DatabaseHelper.getInstance(context).deletePlaylist(playlist_id);
    }

    public void renamePlaylist(Context context, Long playlist_id, String new_name) {
        DatabaseHelper.getInstance(context).renamePlaylist(playlist_id, new_name);
    }

    public void addTrackToPlaylist(Context context, LocalTrack track, long playlist_id, int count) {
        // The track is appended at the end of the playlist.
        DatabaseHelper.getInstance(context).addTrackToPlaylist(track.videoId, track.title, playlist_id);

        EventBus.getDefault().post(new Events.AddToPlaylistEvent(track, playlist_id));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // reorder the playlist with the new track first
            ArrayList<LocalTrack> tracks = getPlaylistTracks(context, playlist_id);
            // Below Android 11, after the append, rows [a, b, c] with c just added are rewritten
            // as [c, a, b]. Reloading the playlist here may build the audio library index.
            if (!tracks.isEmpty()) tracks.add(0, tracks.remove(tracks.size() - 1));
            DatabaseHelper.getInstance(context).reorderPlaylistTracks(tracks, playlist_id);
        }
    }

    public boolean deletePlaylistTracks(Context context, long playlist_id, LocalTrack track) {
        // The event is posted only when at least one row was removed; zero rows returns false with
        // no event.
        int rows = DatabaseHelper.getInstance(context).removeTrackFromPlaylist(track.videoId, playlist_id);
        if (rows > 0) {
            EventBus.getDefault().post(new Events.RemoveFromPlaylistEvent(track.videoId, playlist_id));
            return true;
        }
        return false;
    }

    public void updatePlaylistOrders(Context context, long playlist_id, List<LocalTrack> itemPOJOS) {
        // Orders are written on a new thread, so this method returns before they are stored.
        // Positions 0 to n-1 follow list order and are matched by each row's id in the playlist.
        Thread t = new Thread(() -> DatabaseHelper.getInstance(context).reorderPlaylistTracks(itemPOJOS, playlist_id));
        t.start();
    }

    /**
     * Moves an item within a MediaStore playlist, not the app database; any exception is printed
     * and reported as false.
     */
    public boolean movePlaylistSong(Context context, long playlist_id, int from, int to) {
        boolean success = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            success = MediaStore.Audio.Playlists.Members.moveItem(resolver, playlist_id, from, to);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    // Used to keep track of how many songs in playlist.
    public int trackCountInPlaylist(Context context, long id) {
        // Counts members of the MediaStore playlist on the external volume; an empty or failed
        // query gives 0.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(getVolume(), id);
        String[] columns = {MediaStore.Audio.Playlists.Members._ID};
        int count = 0;
        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
            cursor.close();
        }
        return count;
    }

    /**
     * True when at least one row of the playlist has this track's video id.
     */
    public boolean isTrackInPlaylist(Context context, LocalTrack pojo, long playlist_id) {
        // Loads the playlist's full row-id map on each call and checks only its keys.
        return DatabaseHelper.getInstance(context).getPlaylistDetailRowIds(playlist_id).containsKey(pojo.videoId);
    }

    // =============================================================================================
    // Return a collection based on Android version

    public Uri getPlaylistCollection() {
        // Android 10 and later build the uri for the external volume; older versions use the fixed
        // constant. The two collection getters below follow the same rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Playlists.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * 0 is audio; any other value, not only 1, selects video.
     */
    public Uri getCollection(int media_type) {
        if (media_type == 0) {
            return getAudioCollection();
        }
        return getVideoCollection();
    }

    public Uri getAudioCollection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
    }

    public Uri getVideoCollection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * Works like getTrack, but any failure is logged and gives null, and an empty result returns
     * null without building tracks.
     */
    public LocalTrack getTrackByVideoId(Context context, String videoid, int type) {
        LocalTrack track = null;
        String selection = track_path + " LIKE ? ";
        String[] selectionArgs = new String[]{"%" + videoid + "%"};
        try {
            Cursor cursor = context.getContentResolver().query(getCollection(type), columns, selection, selectionArgs, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                ArrayList<LocalTrack> tracks = tracksFromCursor(cursor, getCollection(type), context, false);
                cursor.close();
                if (tracks.size() > 0) {
                    track = tracks.get(0);
                }
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return track;
    }

    // Volume used for playlist member URIs
    private String getVolume() {
        return MediaStore.VOLUME_EXTERNAL;
    }

    /**
     * Copies the playlist into a new app playlist whose name has " [MYT]" appended, and hides the
     * original from getPlaylists. Precondition: the playlist must exist and the new name must be
     * free, since both results are used without null checks. The list is reversed first; below
     * Android 11 each add moves the new track to the front, so [a, b, c] added as c, b, a ends as
     * [a, b, c].
     */
    public long takeOwnershipOfPlaylist(Context context, long playlistId) {
        Playlist playlist = getPlaylist(context, playlistId);
        DatabaseHelper.getInstance(context).addHiddenPlaylist(playlist.getId());
        ArrayList<LocalTrack> pojos = getPlaylistTracks(context, playlistId);
        Collections.reverse(pojos);
        Uri uri = addPlaylist(context, playlist.getName() + " [MYT]");
        long newId = ContentUris.parseId(uri);
        for (LocalTrack p : pojos
        ) {
            addTrackToPlaylist(context, p, newId, 0);
        }
        return newId;
    }

    // Library index: for each media type (0 audio, 1 video), the tracks on the device by video id.
    // Built on first use; invalidateLibraryIndex() drops it (memory trim, new downloads).
    private final java.util.HashMap<Integer, Map<String, LocalTrack>> libraryIndex = new java.util.HashMap<>();
    /**
     * Set while an index is built inside the lock; volatile so other threads can read it through
     * isIndexRevalidating without taking the lock.
     */
    private volatile boolean indexRevalidating;

    /**
     * The next getAllByVideoId call for each type rebuilds its map from fresh MediaStore queries.
     */
    public void invalidateLibraryIndex() {
        synchronized (libraryIndex) {
            libraryIndex.clear();
        }
    }

    public boolean isIndexRevalidating() {
        return indexRevalidating;
    }

    /** Every track of the type by video id; the first track wins when two share an id. */
    /** The ids among videoIds whose download of the given type is in the library. */
    public java.util.Set<String> filterDownloaded(Context context, java.util.Collection<String> videoIds, int type) {
        // Copying into a set drops duplicates and order before keeping only indexed ids; [a, b, a]
        // with only a on the device gives {a}.
        java.util.Set<String> done = new java.util.HashSet<>(videoIds);
        done.retainAll(getAllByVideoId(context, type).keySet());
        return done;
    }

    /**
     * Builds each type's map once under the lock, so concurrent callers wait instead of building
     * twice. If building throws, nothing is cached and finally clears the flag, so the next call
     * retries. A shallow copy is returned, so callers may change the map without touching the
     * cache, but the LocalTrack objects are shared.
     */
    public Map<String, LocalTrack> getAllByVideoId(Context context, int type) {
        synchronized (libraryIndex) {
            Map<String, LocalTrack> byVideoId = libraryIndex.get(type);
            if (byVideoId == null) {
                indexRevalidating = true;
                try {
                    byVideoId = new java.util.HashMap<>();
                    // Type 0 reads audio under Music; any other value reads videos under Movies.
                    for (LocalTrack track : type == 0 ? getTracks(context) : getVideos(context)) {
                        if (track.videoId != null && !byVideoId.containsKey(track.videoId)) byVideoId.put(track.videoId, track);
                    }
                    libraryIndex.put(type, byVideoId);
                } finally {
                    indexRevalidating = false;
                }
            }
            return new java.util.HashMap<>(byVideoId);
        }
    }

    /** The tracks of the type found for the given ids; ids not on the device are left out. */
    public Map<String, LocalTrack> resolveTracksByVideoIds(Context context, java.util.Collection<String> videoIds, int type) {
        // Ids in videoIds that repeat give a single entry.
        Map<String, LocalTrack> all = getAllByVideoId(context, type);
        Map<String, LocalTrack> found = new java.util.HashMap<>();
        for (String id : videoIds) {
            LocalTrack track = all.get(id);
            if (track != null) found.put(id, track);
        }
        return found;
    }

    /** Adds the tracks not yet in the playlist; returns {added, skipped}. */
    public int[] addTracksToPlaylistBulk(Context context, List<LocalTrack> tracks, long playlist_id) {
        int added = 0, skipped = 0;
        for (LocalTrack track : tracks) {
            if (isTrackInPlaylist(context, track, playlist_id)) {
                skipped++;
            } else {
                addTrackToPlaylist(context, track, playlist_id, 0);
                added++;
            }
        }
        return new int[]{added, skipped};
    }

    /** The playlists tracks can be added to: the listed ones (smart playlists are not among them). */
    public ArrayList<Playlist> getPlaylistsForAddTarget(Context context) {
        // The same list as getPlaylists, so hidden playlists are left out here too.
        return getPlaylists(context);
    }
}
