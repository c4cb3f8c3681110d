/*
 * Wraps a Media3 MP4 or WebM muxer together with the FileOutputStream it writes to. Each factory
 * opens the output file and builds the muxer, closing the stream if construction fails. Callers
 * add tracks, write samples using the returned track indices, and then call finish. finish closes
 * the muxer and the stream, patches the WebM header through a RandomAccessFile and syncs the file
 * to disk. abortQuietly is the alternative ending when writing fails.
 */
package com.zenrorio.lfm;

import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.media3.common.Format;
import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.muxer.BufferInfo;
import androidx.media3.muxer.Mp4Muxer;
import androidx.media3.muxer.Muxer;
import androidx.media3.muxer.SeekableMuxerOutput;
import androidx.media3.muxer.WebmMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Thin wrapper over Media3 muxers ({@link Mp4Muxer},
 * {@link WebmMuxer}) without atomic rename or byte counting.
 */
final class FileMuxer {

    private final Muxer muxer;
    /**
     * The stream is kept apart from the muxer so it still closes when muxer close fails; outFile
     * is reopened by finish.
     */
    private final FileOutputStream fos;
    private final File outFile;

    private FileMuxer(@NonNull Muxer muxer,
                      @NonNull FileOutputStream fos,
                      @NonNull File outFile) {
        this.muxer = muxer;
        this.fos = fos;
        this.outFile = outFile;
    }

    /** MP4 output, no WebM-style in-place header patching. */
    @NonNull
    static FileMuxer forMp4(@NonNull File out) throws Exception {
        // Opening creates or truncates the file before the muxer exists, so any failure after this
        // point must close the stream.
        FileOutputStream local = new FileOutputStream(out);
        try {
            Muxer m = new Mp4Muxer.Builder(local)
                    .setSampleCopyingEnabled(true)
                    .build();
            return new FileMuxer(m, local, out);
        } catch (Throwable t) {
            try { local.close(); } catch (Exception ignor) {}
            // Checked exceptions are rethrown unchanged, and Errors are wrapped in
            // RuntimeException to fit the throws clause.
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new RuntimeException(t);
        }
    }

    /** finish() repairs the Opus header in place. */
    @NonNull
    static FileMuxer forWebm(@NonNull File out) throws Exception {
        FileOutputStream local = new FileOutputStream(out);
        try {
            // SeekableMuxerOutput wraps the stream so the WebM muxer can seek within it.
            WebmMuxer w = new WebmMuxer.Builder(
                    SeekableMuxerOutput.of(local)
            )
                    .setSampleCopyEnabled(true)
                    .build();
            return new FileMuxer(w, local, out);
        } catch (Throwable t) {
            try { local.close(); } catch (Exception ignor) {}
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new RuntimeException(t);
        }
    }

    /** Closes the muxer and the stream, ignoring failures. */
    void abortQuietly() {
        // Throwable is caught so that even an Error from the muxer still lets the stream close.
        try { muxer.close(); } catch (Throwable ignor) {}
        try { fos.close(); } catch (Exception ignor) {}
    }

    /** Backfills {@code und} when the track has no language. */
    int addTrack(@NonNull MediaFormat format) throws Exception {
        Format media3Format = MediaFormatUtil.createFormatFromMediaFormat(format);
        if (media3Format.language == null) {
            media3Format = media3Format.buildUpon().setLanguage("und").build();
        }
        // Returns the muxer's track index, which writeSample takes as trackIndex.
        return muxer.addTrack(media3Format);
    }

    /** End the muxer, close the stream, WebM header patch when needed, and sync. */
    void finish() throws Exception {
        try {
            // If close throws, the stream still closes in finally, but the exception propagates
            // and the header patch and sync are skipped.
            muxer.close();
        } finally {
            try { fos.close(); } catch (Exception ignor) {}
        }
        // The file is reopened read-write only after the stream is closed, so the patch sees every
        // written byte.
        try (RandomAccessFile raf = new RandomAccessFile(outFile, /* mode= */ "rw")) {
            if (muxer instanceof WebmMuxer) {
                try {
                    // A layout the remover does not recognise is logged and skipped, and the file
                    // is still synced.
                    WebmBitDepthRemover.removeBitDepth(raf);
                } catch (WebmBitDepthRemover.UnexpectedLayoutException skip) {
                    Diagnostics.w(
                            "PrincePaperGovernorsSeat: WebM Opus header " +
                                    "repair skipped: " + skip.getMessage());
                    Logger.printStackTrace(skip);
                }
            }
            // fsync pushes the file to storage before finish returns.
            raf.getFD().sync();
        }
    }

    void writeSample(int trackIndex,
                     @NonNull ByteBuffer data,
                     long ptsUs,
                     int size,
                     boolean isKey) throws Exception {
        // Flag 1 marks a key frame, and 0 an ordinary sample.
        muxer.writeSampleData(trackIndex, data,
                new BufferInfo(ptsUs, size, isKey ? 1 : 0));
    }
}
