/*
 * Wraps MediaStore queries for audio, video and playlist collections and turns rows into Track
 * objects, taking each track's sort value from LibraryDatabase. Only playlists whose names end in
 * " [MYT]" and are not in the hidden list are listed. addPlaylist adds that suffix, and
 * takeOwnershipOfPlaylist copies another playlist into a new tagged one. Play order rewrites run
 * on a single background thread so they apply in the order they were queued. The localOnly flag is
 * re-read from preferences on each row conversion pass and decides whether rows without an id
 * marker in their path are kept.
 */
package com.zenrorio.lfm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class MediaStoreHelper {
    /**
     * These indexes match the positions in both columns and columnsPlaylist, so one row reader
     * serves both queries; index 0 is the media id in one and the member's audio id in the other.
     */
    private static final int cursorID = 0;
    private static final int cursorTitle = 1;
    private static final int cursorArtist = 2;
    private static final int cursorPath = 3;
    // The video id is embedded in the file path as "(_id_)"
    private final Pattern titleIdPattern = Pattern.compile("\\(_(.*)_\\)");
    private final String audio_id = MediaStore.Audio.Playlists.Members.AUDIO_ID;
    private final String track_id = MediaStore.Audio.Media._ID;
    private final String track_title = MediaStore.Audio.Media.TITLE;
    private final String track_artist = MediaStore.Audio.Media.ARTIST;
    private final String track_path = MediaStore.Audio.Media.DATA;
    private final String track_order = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
    /**
     * Order must stay in step with the cursor index constants above.
     */
    private final String[] columns = {
            track_id,
            track_title,
            track_artist,
            track_path
    };
    /**
     * The first four entries mirror columns so trackFromCursor can read member rows by the same
     * indexes; play order is fifth and is used only for sorting.
     */
    private final String[] columnsPlaylist = {
            audio_id,
            track_title,
            track_artist,
            track_path,
            track_order
    };
    private static MediaStoreHelper INSTANCE;
    // Runs play order updates one at a time, in submission order.
    private final ExecutorService orderExecutor = Executors.newSingleThreadExecutor();
    /**
     * Written at the start of every tracksFromCursor call from a preference and read by
     * trackFromCursor for the rows of that same call.
     */
    private boolean localOnly = false;

    private MediaStoreHelper() {}

    /**
     * Creates the single instance on first use and returns it on later calls.
     */
    public static MediaStoreHelper getInstance(){
        if (INSTANCE == null)
            INSTANCE = new MediaStoreHelper();
        return INSTANCE;
    }

    /**
     * Keeps only audio rows whose path begins with the public Music directory, using it as a LIKE
     * prefix with a trailing "%", and returns them sorted by their stored sort value.
     */
    public ArrayList<Track> getTracks(Context context){
        Uri collection = getAudioCollection();
        return tracksFromCursor(context.getContentResolver().query(collection,
                columns, "_data LIKE ?", new String[]{Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC)+"%"}, null),
                collection, context,true);
    }

    /**
     * Matches songID anywhere in the file path; type 0 searches audio and any other value searches
     * video. After the reversal in tracksFromCursor, the returned track is the last matching row
     * the cursor gave, or null when none match.
     */
    public Track getTrack(Context context, int type, String songID){
        Uri collection = getCollection(type);
        ArrayList<Track> tracks = tracksFromCursor(context.getContentResolver().query(collection, columns, "_data LIKE ? ", new String[]{"%"+songID+"%"}, null), collection, context, false);
        return tracks.size() > 0 ? tracks.get(0) : null;
    }

    /**
     * Same as getTracks, but for video rows under the public Movies directory.
     */
    public ArrayList<Track> getVideos(Context context){
        Uri collection = getVideoCollection();
        return tracksFromCursor(context.getContentResolver().query(collection, columns, "_data LIKE ?", new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)+"%"}, null), collection, context,true);
    }

    /**
     * Converts every row, closes the cursor and returns an empty list for a null or empty cursor.
     * Rows dropped by trackFromCursor are skipped.
     */
    private ArrayList<Track> tracksFromCursor(Cursor cursor, Uri collection, Context context, boolean sort){
        ArrayList<Track> tracks = new ArrayList<>();
        localOnly = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ResourceStrings.get(context, R.string.CornelisBorneoAmong), false);
        if (cursor != null && cursor.getCount() > 0){
            while (cursor.moveToNext()){
                Track t = trackFromCursor(cursor, collection, context);
                if (t != null)
                    tracks.add(t);
            }
            cursor.close();
        } else if (cursor != null)
            cursor.close();
        // Reversing before the stable sort decides the order of equal sort values: rows A, B, C
        // with sort 0, 0, 1 become C, B, A and then B, A, C.
        Collections.reverse(tracks);
        if (sort)
            Collections.sort(tracks, (track1, track2) -> {
                if (track1.sort == track2.sort)
                    return 0;
                return (track1.sort < track2.sort ? -1 : 1);
            });
        return tracks;
    }

    private void dumpCursorRow(Cursor cursor){
    }

    /**
     * Returns null only when localOnly is set and the path has no "(_..._)" marker; otherwise the
     * row id stands in as the video id.
     */
    private Track trackFromCursor(Cursor res, Uri collection, Context context){
        // For playlist member queries this column is the audio id, so the uri built below points
        // at the audio media row rather than the membership row.
        int id = res.getInt(cursorID);
        String title = res.getString(cursorTitle);
        String author = res.getString(cursorArtist);
        String path = res.getString(cursorPath);
        String altTitle = title != null ? title : "Unknown Track";

        Uri uri = Uri.withAppendedPath(collection, String.valueOf(id));

        String videoID;
        Matcher m = titleIdPattern.matcher(path);
        // groupCount() is 1 here, so this takes the text between "(_" and "_)"; the greedy pattern
        // spans from the first "(_" to the last "_)" in the path.
        if (m.find()){
            String x = m.group(m.groupCount());
            videoID = Objects.requireNonNull(x);
        }
        else
            if (localOnly)
                return null;
            else
                videoID = String.valueOf(id);

        // The artist is prefixed unless it is empty, "<unknown>" or equal to the title: artist "X"
        // and title "Y (_abc_)" with id "abc" become "X - Y (_abc_)", and the marker removal below
        // leaves "X - Y ".
        if (author != null && !author.isEmpty() && !author.equals("<unknown>") && !author.equals(title))
            altTitle = author + " - " + title;

        if (altTitle.contains(videoID))
            altTitle = altTitle.replace("(_"+videoID+"_)", "");

        // The sort value is looked up by the uri path, so the same media row always gets the same
        // stored sort.
        return new Track(altTitle, uri, videoID, LibraryDatabase.getInstance(context).getSort(uri.getPath()));
    }

    /**
     * The query sorts by play order ascending, tracksFromCursor reverses it and this reverses it
     * back, so the result is in ascending play order. The audio collection is passed so each
     * Track's uri points at the audio media row.
     */
    public ArrayList<Track> getPlaylistTracks(Context context, long playlistId){
        Uri collection = MediaStore.Audio.Playlists.Members.getContentUri(getVolume(), playlistId);
        ArrayList<Track> tracks = tracksFromCursor(context.getContentResolver().query(collection, columnsPlaylist, null, null, track_order + " ASC"), getAudioCollection(), context, false);
        Collections.reverse(tracks);
        return tracks;
    }

    /**
     * Lists tagged, non-hidden playlists with the " [MYT]" suffix stripped and a member count from
     * a separate query for each. The rows come by name ascending and are reversed at the end, so
     * the list is in descending name order.
     */
    public ArrayList<Playlist> getPlaylists(Context context){
        ArrayList<Playlist> playlists = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] columnsToQuery  = {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME
        };
        Cursor cursor = contentResolver.query(
                getPlaylistCollection(), columnsToQuery, null, null,
                MediaStore.Audio.Playlists.NAME + " ASC"
        );
        ArrayList<Long> hiddenPlaylists =new ArrayList<>();
        // If the hidden list cannot be read, it stays empty and every tagged playlist is shown.
        try {
            hiddenPlaylists = LibraryDatabase.getInstance(context).getHiddenPlaylists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null && cursor.getCount() > 0){
            int columnIndexPlaylistId = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int columnIndexPlaylistName = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            while (cursor.moveToNext()){
                long playlistID = cursor.getLong(columnIndexPlaylistId);
                String playlistName = cursor.getString(columnIndexPlaylistName);
                if (hiddenPlaylists.contains(playlistID) || playlistName == null || !playlistName.endsWith(" [MYT]"))
                    continue;
                String playlistName2 = playlistName.replace(" [MYT]", "");
                Playlist playlist = new Playlist(playlistID, playlistName2, 0, trackCountInPlaylist(context, playlistID));
                playlist.setUri(MediaStore.Audio.Playlists.Members.getContentUri(getVolume(), playlistID));
                playlists.add(playlist);
            }
            cursor.close();
        }else if (cursor != null)
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        Collections.reverse(playlists);
        return playlists;
    }

    /**
     * Looks up a single playlist by id, with no suffix filter or stripping, so the name comes back
     * exactly as stored. Returns null when no row matches.
     */
    public Playlist getPlaylist(Context context, long playlistId){
        ContentResolver contentResolver = context.getContentResolver(); // Requires a context instance
        String[] columnsToQuery  = {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME
        };
        Cursor cursor = contentResolver.query(
                getPlaylistCollection(), columnsToQuery, MediaStore.Audio.Playlists._ID + " LIKE ?", new String[]{String.valueOf(playlistId)},
                null
        );
        if (cursor != null && cursor.getCount() > 0){
            int columnIndexPlaylistId = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int columnIndexPlaylistName = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            if (cursor.moveToNext()) {
                long playlistID = cursor.getLong(columnIndexPlaylistId);
                String playlistName = cursor.getString(columnIndexPlaylistName);
                Playlist playlist = new Playlist(playlistID, playlistName, 0, trackCountInPlaylist(context, playlistID));
                playlist.setUri(MediaStore.Audio.Playlists.Members.getContentUri(getVolume(), playlistID));
                cursor.close();
                return playlist;
            }
            cursor.close();
        } else if (cursor != null)
            cursor.close();
        return null;
    }

    /**
     * The suffix makes the new playlist show up in getPlaylists, which strips it again for
     * display.
     */
    public Uri addPlaylist(Context context, String name){
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name + " [MYT]");
        return contentResolver.insert(getPlaylistCollection(), values);
    }

    /**
     * True only when at least one playlist row was deleted.
     */
    public boolean deletePlaylist(Context context, Long playlistId){
        ContentResolver contentResolver = context.getContentResolver();
        String whereClause = MediaStore.Audio.Playlists._ID + "=?";
        String[] whereArgs = { String.valueOf(playlistId) };
        return contentResolver.delete(
                getPlaylistCollection(),
                whereClause,
                whereArgs
        ) > 0;
    }

    /**
     * The name is stored exactly as passed, with no " [MYT]" suffix added, while getPlaylists
     * lists only names ending in that suffix.
     */
    public void renamePlaylist(Context context, Long playlistId, String name){
        ContentValues values = new ContentValues();
        String where = MediaStore.Audio.Playlists._ID + " =? ";
        String whereVal[] = {Long.toString(playlistId)};
        values.put(MediaStore.Audio.Playlists.NAME, name);
        context.getContentResolver().update(getPlaylistCollection(), values, where, whereVal);
    }

    /**
     * Inserts the member with play order 0 and posts an AddToPlaylistEvent before any reordering.
     */
    public void addTrackToPlaylist(Context context, Track track, long playlistId, int playOrder){
        @SuppressWarnings("deprecation")
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(getVolume(), playlistId);
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(track_order, 0);
        cv.put(audio_id, track.getId());
        resolver.insert(uri, cv);
        EventBus.getDefault().post(new Events.AddToPlaylistEvent(track, playlistId));
        // Below SDK 30, the members are re-read, any entry with the same id is dropped and the
        // track is put first, then orders 0..n-1 are queued so the new track plays first.
        if (Build.VERSION.SDK_INT < 30) {
            ArrayList<Track> tracks = getPlaylistTracks(context, playlistId);
            tracks.removeIf(t -> t.getId() == track.getId());
            tracks.add(0, track);
            updatePlaylistOrders(context, playlistId, tracks);
        }
    }

    /**
     * Removes every member row with the track's audio id and posts the removal event only when at
     * least one row was deleted.
     */
    public boolean deletePlaylistTracks(Context context, long playlistId, Track track){
        ContentResolver contentResolver = context.getContentResolver(); // Requires a context instance
        Uri playlistTracksUri = MediaStore.Audio.Playlists.Members.getContentUri(getVolume(), playlistId);
        String whereClause = audio_id + " = " + track.getId();
        if (contentResolver.delete(
                playlistTracksUri,
                whereClause,
                null
        ) > 0){
            EventBus.getDefault().post(new Events.RemoveFromPlaylistEvent(track.videoId, playlistId));
            return true;
        }else
            return false;
    }

    /**
     * Gives each track its list position as play order, for example tracks A, B, C get 0, 1, 2.
     * The list is read later on the executor thread, so callers must not change it after this
     * call.
     */
    public void updatePlaylistOrders(Context context, long playlistId, List<Track> tracks){
        orderExecutor.execute(() -> {
            int order_i = 0;
            for (Track v : tracks){
                ContentValues values = new ContentValues();
                values.put(track_order, order_i++);
                String where = audio_id + " = ? ";
                String whereVal[] = {Long.toString(v.getId())};
                Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(getVolume(), playlistId);
                ContentResolver contentResolver = context.getContentResolver(); // Requires a context instance
                contentResolver.update(uri, values, where, whereVal);
            }
        });
    }

    /**
     * Counts member rows; a null or empty cursor gives 0.
     */
    public int trackCountInPlaylist(Context context, long playlistId){
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(getVolume(), playlistId);
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Audio.Playlists.Members._ID }, null, null, null);
        int count = 0;
        if(cursor != null && cursor.moveToFirst()) {
            count = cursor.getCount();
            cursor.close();
        } else if (cursor != null)
            cursor.close();
        return count;
    }

    /**
     * True when at least one member row has the track's audio id.
     */
    public boolean isTrackInPlaylist(Context context, Track video, long playlistId) {
        boolean foundVideo = false;
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(getVolume(), playlistId);
        Cursor cursor = context.getContentResolver().query(uri, new String[] { audio_id }, audio_id + " = ? ", new String[]{ String.valueOf(video.getId()) }, null);
        if (cursor != null && cursor.moveToFirst())  {
            foundVideo = true;
            cursor.close();
        } else if (cursor != null)
            cursor.close();
        return foundVideo;
    }

    /**
     * Delegates to the platform move, using positions within the playlist; any exception is
     * printed and reported as false.
     */
    public boolean movePlaylistSong(Context context, long playlistId, int from, int to){
        try {
            return MediaStore.Audio.Playlists.Members.moveItem(context.getContentResolver(), playlistId, from, to);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * From Q onward the collection is built from the named "external" volume, and before Q the
     * fixed external constant is used.
     */
    public Uri getPlaylistCollection(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Playlists.getContentUri("external") : MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    }

    /**
     * 0 selects audio and any other value selects video.
     */
    public Uri getCollection(int playerType){
        return playerType == 0 ? getAudioCollection() : getVideoCollection();
    }

    public Uri getAudioCollection(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Media.getContentUri("external") : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    public Uri getVideoCollection(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Video.Media.getContentUri("external") : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Matches the id anywhere in the file path, like getTrack, but any exception is logged and
     * gives null instead of propagating.
     */
    public Track getTrackByVideoId(Context context, String id, int type) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(getCollection(type), columns, "_data LIKE ? ", new String[]{"%"+id+"%"}, null);
            if (cursor != null && cursor.getCount() > 0){
                ArrayList<Track> tracks = tracksFromCursor(cursor, getCollection(type), context, false);
                cursor.close();
                if (tracks.size() > 0)
                    return tracks.get(0);
            } else if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    private String getVolume(){
        return "external";
    }

    /**
     * Hides the original playlist, creates a new tagged playlist with the same name and copies its
     * members. Returns the new playlist's id.
     */
    public long takeOwnershipOfPlaylist(Context context, long playlistId) {
        Playlist playlist = getPlaylist(context, playlistId);
        LibraryDatabase.getInstance(context).addHiddenPlaylist(playlist.getId());
        ArrayList<Track> oldTracks = getPlaylistTracks(context, playlistId);
        // The tracks are added last-first because, below SDK 30, each add moves the new track to
        // the front, so the original first track ends up first.
        Collections.reverse(oldTracks);
        Uri newPlaylistUri = addPlaylist(context, playlist.getName());
        long newPlaylistId = ContentUris.parseId(newPlaylistUri);
        for (Track track : oldTracks){
            addTrackToPlaylist(context, track, newPlaylistId, 0);
        }
        // Below SDK 30 this renumbering is queued after the ones from each add, so it runs last on
        // the single-thread executor and leaves orders 0..n-1 in the original order.
        if (Build.VERSION.SDK_INT < 30) {
            ArrayList<Track> ordered = new ArrayList<>(oldTracks);
            Collections.reverse(ordered);
            updatePlaylistOrders(context, newPlaylistId, ordered);
        }
        return newPlaylistId;
    }
}
