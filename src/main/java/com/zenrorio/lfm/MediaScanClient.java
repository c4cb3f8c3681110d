package com.zenrorio.lfm;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Each instance connects on construction, scans one file and disconnects itself.
 */
public class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection mScanner;
    private final File mFile;
    /** file - файл для индексации */
    MediaScanClient(Context appContext, File file) {
        // A null file fails in onMediaScannerConnected and ends in the disconnect there.
        mFile=file;
        mScanner=new MediaScannerConnection(appContext, this);
        Diagnostics.v("MediaScanner: scan start");
        mScanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        try {
            // With a null MIME type the scanner infers the type from the file extension.
            mScanner.scanFile(mFile.getAbsolutePath(), null);
            //connection otwierana ze skanem, dalsza praca w onScanCompleted
        } catch (Exception e) {
            //inaczej connection wisi otwarta zawsze
            Diagnostics.w("MediaScanner: scan failed");Diagnostics.w(e);Logger.printStackTrace(e);
            try {mScanner.disconnect();} catch (Exception ee) {}
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Diagnostics.v("MediaScanner: scan complete");
        //uri==null: the file was not indexed by the media scanner
        if (uri==null) { try { Diagnostics.w("MediaScanner: completed but uri=null, file not indexed: "+(mFile!=null?mFile.getName():"?")); } catch (Exception e) {} }
        // The connection is closed whether or not the file was indexed.
        mScanner.disconnect();
    }
}
