/*
 * Builds content URIs for files through the app's FileProvider, whose authority is the package
 * name plus a resolved string suffix, and flags intents so receivers may read them.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileProviderUtils {
    public static Uri getUriForIntent(Context context, File file){
        Uri uri = null;
        try {
            // Any failure, such as a file outside the provider's configured paths, is logged and
            // leaves null as the result, so callers must check it.
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + StringResolver.get(context,  R.string.AlramiDominatesCulturallyLecoleEnds) , file);
        } catch (Exception ex){
            Logger.printStackTrace(ex);
        }

        return uri;
    }

    public static Uri getUriForIntent(Context context, String path){
        Uri uri = null;
        try {
            // Same as the File overload, with the path wrapped in a File first.
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+ StringResolver.get(context,  R.string.AlramiDominatesCulturallyLecoleEnds) , new File(path));
        } catch (Exception ex){
            Logger.printStackTrace(ex);
        }

        return uri;
    }

    public static void setPermission(Intent intent){
        // Only read access is granted; the receiver gets no write permission through the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
