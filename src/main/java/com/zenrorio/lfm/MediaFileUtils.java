/*
 * Static ContentResolver helpers: one checks whether a Uri can be opened, one reads the file path
 * stored in the DATA column for a Uri, and one checks whether the audio or video MediaStore holds
 * a file whose path contains given text.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

public class MediaFileUtils{

    /**
     * A Uri counts as existing only when openInputStream returns a stream; a null Uri or any
     * exception gives false.
     */
    public static boolean isExists(Context context, Uri uri) {
        if (uri == null) return false;

        try {
            InputStream input;
            input = context.getContentResolver().openInputStream(uri);
            if (input != null) {
                input.close();
                return true;
            }
        } catch (Exception e) { }
        return false;
    }

    /**
     * Returns the DATA value of the first row, or null when the query gives no cursor or no rows;
     * the cursor is closed in both cases.
     */
    public static String pathFromUri(Context context, Uri path) {
        String[] projection = {MediaStore.Images.Media.DATA};
        String p = null;
        Cursor cursor = context.getContentResolver().query(path, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            p = cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        return p;
    }

    public static boolean isDownloaded(Context context, String url, int TYPE) {
        try {
            // TYPE 0 selects audio and any other value selects video. The url is wrapped in %
            // wildcards for LIKE, so a match anywhere in the stored path counts, e.g. "song"
            // matches "/music/song.mp3".
            Uri contentUri = TYPE == 0 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(contentUri,
                    new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.DATA + " LIKE ? ",
                    new String[]{"%" + url + "%"}, null);
            boolean found = cursor != null && cursor.getCount() > 0;
            if (cursor != null) cursor.close();
            return found;
        }
        catch (Exception e){
            Logger.printStackTrace(e);
            return false;
        }
    }

}
