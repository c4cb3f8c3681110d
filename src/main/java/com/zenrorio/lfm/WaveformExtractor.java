/*
 * Builds a coarse waveform for an audio source without decoding the audio. A background thread
 * opens the source with MediaExtractor, picks the first audio track and records the compressed
 * byte size of each sample. It then averages those sizes into at most targetSamples buckets and
 * rescales them into the range 0.05 to 1. The result or the error is posted to the
 * WaveformCallback on the main thread, and the extractor is released whether extraction succeeds
 * or throws.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class WaveformExtractor {

    public interface WaveformCallback {
        void onWaveformReady(float[] amplitudes, long durationMs);
        void onError(String error);
    }

    /**
     * Each call starts its own thread, and both callback methods are posted to the main looper, so
     * they run on the main thread.
     */
    public static void extract(Context context, Uri audioUri, String streamUrl, int targetSamples, WaveformCallback callback) {
        new Thread(() -> {
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                Result result = extractSync(context, audioUri, streamUrl, targetSamples);
                handler.post(() -> callback.onWaveformReady(result.amplitudes, result.durationMs));
            } catch (Exception e) {
                Logger.printStackTrace(e);
                // Some exceptions carry no message, so the simple class name is sent instead and
                // onError always gets a non-null string.
                String err = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                handler.post(() -> callback.onError(err));
            }
        }).start();
    }

    private static class Result {
        float[] amplitudes;
        long durationMs;
    }

    private static Result extractSync(Context context, Uri audioUri, String streamUrl, int targetSamples) throws Exception {
        long startTimeMs = SystemClock.elapsedRealtime();
        MediaExtractor extractor = new MediaExtractor();

        try {
            try {
                if (audioUri != null) {
                    extractor.setDataSource(context, audioUri, null);
                } else {
                    extractor.setDataSource(streamUrl);
                }
            } catch (Exception e) {
                // Any failure in the first attempt, including a failing local Uri, falls back to
                // streamUrl. If that call also throws, the exception leaves extractSync and is
                // reported through onError.
                extractor.setDataSource(streamUrl);
            }

            int audioTrackIndex = -1;
            long durationUs = 0;
            // Only the first track whose MIME type starts with "audio/" is used. Without a
            // KEY_DURATION entry, durationUs stays 0, so durationMs is reported as 0.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat fmt = extractor.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                        durationUs = fmt.getLong(MediaFormat.KEY_DURATION);
                    }
                    break;
                }
            }

            if (audioTrackIndex < 0) {
                throw new Exception("No audio track found");
            }

            extractor.selectTrack(audioTrackIndex);
            long durationMs = durationUs / 1000;

            MediaFormat inputFmt = extractor.getTrackFormat(audioTrackIndex);
            // The buffer for one compressed sample is 64 KiB unless the track reports a positive
            // KEY_MAX_INPUT_SIZE.
            int maxInputSize = 65536;
            if (inputFmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                int reported = inputFmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                if (reported > 0) {
                    maxInputSize = reported;
                }
            }

            int estFrameCount = 16384;
            int[] pcm = new int[estFrameCount];
            int pcmLen = 0;
            ByteBuffer buffer = ByteBuffer.allocate(maxInputSize);

            while (true) {
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) break;

                // The array doubles when it is full, so 16384 slots grow to 32768 and then 65536,
                // which keeps appends cheap on average.
                if (pcmLen >= pcm.length) {
                    int[] grown = new int[pcm.length * 2];
                    System.arraycopy(pcm, 0, grown, 0, pcmLen);
                    pcm = grown;
                }
                // Use the sample byte count of each frame as the intensity proxy.
                pcm[pcmLen++] = size;

                extractor.advance();
            }

            // A track with no readable samples yields an empty amplitude array but still reports
            // its duration.
            if (pcmLen == 0) {
                Result empty = new Result();
                empty.amplitudes = new float[0];
                empty.durationMs = durationMs;
                return empty;
            }

            // There are never more buckets than samples, so each bucket covers at least one
            // sample. For example, 10 samples and targetSamples 4 give 2.5 samples per bucket and
            // the ranges [0,2), [2,5), [5,7) and [7,10).
            int numBuckets = Math.min(targetSamples, pcmLen);
            float[] amplitudes = new float[numBuckets];
            float samplesPerBucket = (float) pcmLen / numBuckets;
            float maxAmp = 0;

            int i = 0;
            while (i < numBuckets) {
                int start = (int) (i * samplesPerBucket);
                int end = (int) ((i + 1) * samplesPerBucket);
                if (end > pcmLen) {
                    end = pcmLen;
                }
                // Float rounding could leave a bucket empty, and the average below would then
                // divide by zero.
                if (end <= start) {
                    end = Math.min(start + 1, pcmLen);
                }

                long sum = 0;
                for (int j = start; j < end; j++) {
                    sum += pcm[j];
                }
                float avg = (float) sum / (end - start);
                amplitudes[i] = avg;
                if (avg > maxAmp) {
                    maxAmp = avg;
                }
                i++;
            }

            // Normalize to the min/max range, then apply a sub-linear curve
            // (pow 0.25) and a 0.05 floor so even the quietest bar stays visible.
            float minAmp = Float.MAX_VALUE;
            for (int k = 0; k < numBuckets; k++) {
                if (amplitudes[k] < minAmp) minAmp = amplitudes[k];
            }
            // Worked example: with a minimum of 100 and a maximum of 500, a bucket of 300 has norm
            // 0.5. Since 0.5^0.25 ≈ 0.841, the result is 0.05 + 0.799 ≈ 0.849.
            float range = maxAmp - minAmp;
            if (range > 0) {
                for (i = 0; i < numBuckets; i++) {
                    float norm = (amplitudes[i] - minAmp) / range;
                    amplitudes[i] = 0.05f + ((float) Math.pow(norm, 0.25) * 0.95f);
                }
            } else {
                // When every bucket has the same average there is no range to scale against, so
                // every bucket gets the midpoint 0.5.
                Arrays.fill(amplitudes, 0, numBuckets, 0.5f);
            }

            Result result = new Result();
            result.amplitudes = amplitudes;
            result.durationMs = durationMs;

            long elapsed = SystemClock.elapsedRealtime() - startTimeMs;
            // An extraction slower than 1.5 s is reported through Diagnostics with the sample
            // count, but it still returns normally.
            if (elapsed > 1500) {
                Diagnostics.w("Waveform extract slow: " + elapsed + "ms frames=" + pcmLen);
            }
            return result;
        } finally {
            // Releases the native extractor even when setDataSource, track selection or reading
            // throws.
            extractor.release();
        }
    }
}
