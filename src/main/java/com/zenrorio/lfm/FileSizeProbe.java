package com.zenrorio.lfm;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

/**
 * Size of the file behind a track's uri, for the stuck-player log line.
 */
final class FileSizeProbe {

    private FileSizeProbe() {}

    /** The length in bytes, or -1 when the uri cannot be opened or reports no length. */
    static long probedSize(Uri uri, Context context) {
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return fd != null ? fd.getLength() : -1L;
        } catch (Exception e) {
            return -1L;
        }
    }
}
