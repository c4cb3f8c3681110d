package com.zenrorio.lfm;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

/*** This class is used to represent details of a locally stored item
 */

public class LocalTrack implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * id comes from videoId.hashCode(), so tracks sharing a videoId share an id. A null videoId
     * makes this constructor throw.
     */
    LocalTrack (String title, Uri uri, String videoId, int sort) {
        this.id = videoId.hashCode();
        this.title = title;
        this.uri = uri;
        this.videoId = videoId;
        this.sort = sort;
        this.existsOnDevice = uri != null;
    }

    public String title;
    public Uri uri;
    public String videoId;
    public int id;
    int sort;
    boolean isPlaying, isDownloadingAudio, isDownloadingVideo, isNew;
    long idInPlaylist;
    // State the lists show: whether the file is there (re-probed by the lists), whether the stream
    // cache holds the whole track, the video file found for it, download progress (-1 = none) and
    // the duration in ms (0 = unknown).
    public boolean existsOnDevice, cachedFully, videoProbed;
    public Uri videoFileUri;
    public int downloadProgress = -1;
    public long durationMs;
    // The title lowercased without diacritics, filled by the tracks adapter for its search.
    transient String normalizedTitle;
    private String path;

    public VideoTrack toTrackRemote(Context context){
        return new VideoTrack(context, this.title, this.title,
                String.format(StringResolver.get(context, R.string.FifthCitiesSynonymBusinessJavanesecitation), videoId),
                StringResolver.get(context, R.string.BuddhistGoogleAllusionLivedMonuments).concat(this.videoId), videoId, false, false
        );
    }

    /**
     * True only when the content resolver opens a stream for uri. The stream is closed at once,
     * and a null stream or any exception gives false.
     */
    public boolean exists(Context context){
        boolean exists = false;
        try {
            if (uri == null) return false;
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null){
                in.close();
                exists = true;
            }
        } catch (Exception ignored) {
        }

        return exists;
    }

    /**
     * Expects uri to end in a numeric id segment.
     */
    long getId(){
        return ContentUris.parseId(uri);
    }

    /**
     * Removing the file is best effort. A failure is only logged, and the content resolver row is
     * still deleted and the event still posted with index unchanged.
     */
    public void delete(Context context, int index){

        deleteFile(context);

        context.getContentResolver().delete(uri, null, null);
        EventBus.getDefault().post(new Events.TrackDeletedEvent(this, index));
    }

    /**
     * As delete(context, index), but returns whether the MediaStore row went, posts the event
     * only then and passes on whether playlists drop the track too. A SecurityException (no
     * right to delete the file) reaches the caller.
     */
    public boolean delete(Context context, int type, boolean removeFromPlaylists){
        deleteFile(context);
        boolean removed = context.getContentResolver().delete(uri, null, null) > 0;
        if (removed) EventBus.getDefault().post(new Events.TrackDeletedEvent(this, type, removeFromPlaylists));
        return removed;
    }

    /** Removes the track's file, best effort: a failure is only logged. */
    private void deleteFile(Context context) {
        try {
            String path = MediaFileUtils.pathFromUri(context, uri);
            if (path != null) {
                File file = new File(path);
                if (file.exists()) //noinspection ResultOfMethodCallIgnored
                    file.delete();
            }
        } catch (Exception ex){
            Logger.printStackTrace(ex);
        }
    }

    /**
     * Only IllegalArgumentException, thrown when the cursor lacks the DATA column, is caught, and
     * it yields null.
     */
    private static String getRealPathFromURI(Uri contentUri, Context context) {
        String result = null;
        try {
            String[] proj = new String[]{ MediaStore.Audio.Media.DATA };
            CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
            Cursor cursor = loader.loadInBackground();
            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    if (cursor.moveToFirst()) result = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            }
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        return result;
    }

    public String getPath(Context context) {
        // A null lookup is not cached, so it is retried on the next call.
        if (this.path == null)
            this.path = getRealPathFromURI(this.uri, context);

        return this.path;
    }

    // Sets the cached file path; null makes getPath look it up again (after uri changed).
    void setKnownPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null title prints as empty. uri must be non-null here.
        return sb.append(this.title == null ? "" : this.title).append(" - ").append(videoId).append(" - ").append(uri.toString()).append(" sort: ").append(sort).toString();
    }
}
