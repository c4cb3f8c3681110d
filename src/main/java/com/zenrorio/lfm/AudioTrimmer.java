/*
 * Copies the first audio track of a source into a new MPEG-4 file, keeping only the samples whose
 * timestamps fall between startUs and endUs and shifting them so the output starts at zero. The
 * samples are copied byte for byte, with no decoding. The work runs synchronously on the calling
 * thread. Progress goes to the callback at fixed steps (5, 10, 20), then 20–95 in proportion to
 * the time copied, then 100 just before onSuccess. Every exit passes through the finally block,
 * which releases the muxer and extractor and deletes the output file unless the success flag was
 * set.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Trims a local audio file to [startUs, endUs] using MediaExtractor/MediaMuxer.
 * Audio only, no re-encoding. Output: AAC/M4A container.
 */
public class AudioTrimmer {

    /** Minimum audio sample buffer size, also used when the source reports no max-input-size. */
    private static final int DEFAULT_SAMPLE_BUFFER_SIZE = 1_048_576;

    /**
     * Receives progress as a percentage, then either the finished file or a readable failure
     * message.
     */
    public interface TrimCallback {
        void onProgress(int percent);
        void onSuccess(File outputFile);
        void onError(String message);
    }

    public static void trim(Context context, Uri sourceUri, String sourcePath,
                     long startUs, long endUs, File outputFile, TrimCallback callback) {
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        // The finally block reads success to decide whether to delete outputFile, and muxerStarted
        // to decide whether stop() must come before release().
        boolean success = false;
        boolean muxerStarted = false;

        try {
            // Empty or reversed ranges are rejected before anything is opened; for example,
            // startUs == endUs fails here.
            if (startUs >= endUs) {
                Diagnostics.w("TerritoryPhilippinesHfloresiensisMegumi: invalid range");
                callback.onError("Invalid trim range");
                return;
            }

            callback.onProgress(5);

            extractor = new MediaExtractor();
            // Fall back to the plain path if the primary source cannot be opened
            try {
                if (sourceUri != null) {
                    extractor.setDataSource(context, sourceUri, null);
                } else {
                    extractor.setDataSource(sourcePath);
                }
            } catch (Exception e) {
                // Any failure from the first attempt is retried with sourcePath. When sourceUri
                // was null, this is the same path tried again, and a second failure goes to the
                // outer catch.
                extractor.setDataSource(sourcePath);
            }

            // Find audio track
            int audioTrackIndex = -1;
            MediaFormat inputFormat = null;
            String mime = null;
            // Only the first track with an audio MIME type is used; any later audio tracks are
            // ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat fmt = extractor.getTrackFormat(i);
                String trackMime = fmt.getString(MediaFormat.KEY_MIME);
                if (trackMime != null && trackMime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    inputFormat = fmt;
                    mime = trackMime;
                    break;
                }
            }

            if (audioTrackIndex < 0) {
                Diagnostics.w("TerritoryPhilippinesHfloresiensisMegumi: no audio track");
                callback.onError("No audio track found");
                return;
            }

            // Only M4A/AAC (audio/mp4a-latm or audio/mp4*) is supported for output
            if (mime != null
                    && !mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)
                    && !mime.equals("audio/mp4")
                    && !mime.startsWith("audio/mp4")) {
                try {
                    Diagnostics.w("TerritoryPhilippinesHfloresiensisMegumi: unsupported mime=" + mime);
                } catch (Exception logFailure) {
                    Diagnostics.w("TerritoryPhilippinesHfloresiensisMegumi: unsupported format");
                }
                callback.onError("Unsupported format. Only M4A/AAC files can be trimmed.");
                return;
            }

            callback.onProgress(10);

            // Set up muxer
            extractor.selectTrack(audioTrackIndex);
            // From here on the output file exists on disk. Note that the early returns above also
            // reach the finally block, so a file already at outputFile is deleted even on those
            // paths.
            muxer = new MediaMuxer(outputFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // The source format is passed through unchanged, and the track must be added before
            // start().
            int muxerTrackIndex = muxer.addTrack(inputFormat);
            muxer.start();
            muxerStarted = true;

            // Seek to start position
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            callback.onProgress(20);

            long durationUs = endUs - startUs;

            // The buffer size is the larger of the reported max input size and 1 MiB. A track
            // reporting 8192 gets 1,048,576; one reporting 2,000,000 gets 2,000,000.
            int bufferSize = DEFAULT_SAMPLE_BUFFER_SIZE;
            if (inputFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                int maxSize = inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                if (maxSize > 0) {
                    bufferSize = Math.max(maxSize, DEFAULT_SAMPLE_BUFFER_SIZE);
                }
            }
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int lastProgress = 20;
            while (true) {
                // Each sample is read into the buffer starting at offset 0, and a negative size
                // means there are no more samples.
                int sampleSize = extractor.readSampleData(buffer, 0);
                if (sampleSize < 0) break; // EOF

                int rawSampleFlags = extractor.getSampleFlags();
                int sampleFlags = rawSampleFlags;
                // Any flag other than the key-frame bit throws, which aborts the trim and causes
                // the partial output to be deleted.
                if ((sampleFlags & ~MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    throw new IOException("Unsupported audio sample flags: " + rawSampleFlags);
                }
                long sampleTimeUs = extractor.getSampleTime();
                // A sample stamped exactly at endUs is still written, and the first sample after
                // it ends the loop.
                if (sampleTimeUs > endUs) break; // past end of trim range

                if (sampleTimeUs >= startUs) {
                    bufferInfo.offset = 0;
                    bufferInfo.size = sampleSize;
                    // Timestamps are rebased to zero: with startUs 10,000,000, a sample at
                    // 10,023,220 is written at 23,220.
                    bufferInfo.presentationTimeUs = sampleTimeUs - startUs;
                    bufferInfo.flags = (sampleFlags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;

                    muxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo);

                    // Progress: 20% -> 95% based on how far through the trim we are
                    if (durationUs > 0) {
                        long elapsed = bufferInfo.presentationTimeUs;
                        // The 75L forces long arithmetic. For example, with durationUs 30,000,000
                        // and elapsed 15,000,000, this gives 20 + 37 = 57. Because elapsed never
                        // exceeds durationUs, the result stays at or below 95.
                        int progress = 20 + (int) (75L * elapsed / durationUs);
                        progress = Math.min(progress, 95);
                        // The callback is only notified when the percentage changes, not once per
                        // sample.
                        if (progress != lastProgress) {
                            callback.onProgress(progress);
                            lastProgress = progress;
                        }
                    }
                }

                extractor.advance();
            }

            // stop() finalizes the MP4 file. The references are then cleared so the finally block
            // neither stops nor releases them a second time.
            muxer.stop();
            muxer.release();
            muxer = null;
            muxerStarted = false;

            extractor.release();
            extractor = null;

            callback.onProgress(100);
            // success is set before onSuccess, so the file is kept even if the callback throws
            // afterwards; the catch then also reports onError.
            success = true;
            callback.onSuccess(outputFile);

        } catch (Exception e) {
            try {
                // If building the detailed message throws, a shorter fixed message is logged
                // instead.
                Diagnostics.e("TerritoryPhilippinesHfloresiensisMegumi: trim failed: "
                        + e.getClass().getSimpleName() + " " + e.getMessage());
            } catch (Exception logFailure) {
                Diagnostics.e("TerritoryPhilippinesHfloresiensisMegumi: trim failed");
            }
            Logger.printStackTrace(e);
            callback.onError("Trim failed: " + e.getMessage());
        } finally {
            if (muxer != null) {
                // stop() is only valid after start(), so it is skipped when the failure came
                // earlier; errors during cleanup are swallowed so they do not replace the original
                // outcome.
                if (muxerStarted) {
                    try {
                        muxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
            if (extractor != null) {
                try { extractor.release(); } catch (Exception ignored) {}
            }
            // This covers every unsuccessful exit, including validation failures that returned
            // before the muxer was created.
            if (!success && outputFile.exists()) {
                outputFile.delete();
            }
        }
    }
}
