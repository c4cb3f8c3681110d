/*
 * Builds content URIs for files through androidx FileProvider, using an authority made of the
 * application's package name plus a suffix string resource. Any exception is logged and turned
 * into a null return. setPermission adds the grant flag that lets the receiving app read such a
 * URI.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileProviderUris {

    public static Uri getUriForIntent(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ResourceStrings.get(context, R.string.file_provider_suffix), file);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Same as the File overload, but it wraps a path string in a File first.
     */
    public static Uri getUriForIntent(Context context, String fileName) {
        try {
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ResourceStrings.get(context, R.string.file_provider_suffix), new File(fileName));
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    // Grants read access to the shared URI.
    public static void setPermission(Intent intent) {
        intent.addFlags(1);
    }
}
