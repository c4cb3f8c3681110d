/*
 * Receives player analytics callbacks and turns each one into one diagnostic line passed to
 * Diagnostics through d, i, w or e, chosen per callback. Load-started and load-completed lines are
 * rate-limited per window index through two counter maps that last as long as the instance and are
 * never reset, while every other callback writes each time. Each handler builds its message inside
 * a try block and, if that throws, retries with only the bare callback name, swallowing any second
 * failure so nothing thrown leaves the callback that way. Audio underruns go to the optional
 * stutter monitor instead when one was supplied, and sink and codec errors are also handed to
 * Logger.printStackTrace.
 */
package com.zenrorio.lfm;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class PlaybackEventLogger implements AnalyticsListener {
    /**
     * Number of lines written per window index for each of the two rate-limited callbacks; with 3,
     * the fourth and later load starts in window 0 are dropped, and load completions have their
     * own separate limit.
     */
    private static final int LOAD_LOG_BUDGET_PER_WINDOW = 3;
    /**
     * Load-started lines already written, keyed by window index; entries only grow, so a window
     * index that comes up again later in the instance's lifetime stays at its spent budget.
     */
    private final Map<Integer, Integer> startedLogCount = new HashMap<>();
    /**
     * Same counter for load completions, kept apart so a window's completions are limited
     * independently of its starts.
     */
    private final Map<Integer, Integer> completedLogCount = new HashMap<>();
    /**
     * When non-null, receives underrun reports in place of the line this class would otherwise
     * write.
     */
    @Nullable
    private final PlaybackStutterMonitor stutterDiag;

    PlaybackEventLogger(@Nullable PlaybackStutterMonitor diag) {
        this.stutterDiag = diag;
    }

    @Override
    public void onLoadStarted(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo,
                              @NonNull MediaLoadData mediaLoadData, int retryCount) {
        try {
            int w = eventTime.windowIndex;
            // getOrDefault gives 0 for a window not yet seen; the count is bumped before the
            // message is built, so a failure while formatting still uses up one slot of the
            // budget.
            int s = startedLogCount.getOrDefault(w, 0);
            if (s < LOAD_LOG_BUDGET_PER_WINDOW) {
                startedLogCount.put(w, s + 1);
                // Guards the toString call, writing ? when the load has no URI.
                String uriStr = loadEventInfo.uri != null ? loadEventInfo.uri.toString() : "?";
                Diagnostics.d(
                        "AnalyticsListener.onLoadStarted: win=" + w
                                + " dataType=" + mediaLoadData.dataType
                                + " trackType=" + mediaLoadData.trackType
                                + " retry=" + retryCount
                                + " uri=" + uriStr);
            }
        } catch (Exception e) {
            // Fallback: if reading a field or formatting threw, pass just the callback name, and
            // ignore a failure of that too, so the exception does not leave the callback.
            try { Diagnostics.d("AnalyticsListener.onLoadStarted"); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onLoadCompleted(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo,
                                @NonNull MediaLoadData mediaLoadData) {
        try {
            int w = eventTime.windowIndex;
            int cCount = completedLogCount.getOrDefault(w, 0);
            // Early return once the window has used its budget; with 3, the counts read 0, 1 and 2
            // on the first three completions, and the fourth reads 3 and returns without writing.
            if (cCount >= LOAD_LOG_BUDGET_PER_WINDOW) return;
            completedLogCount.put(w, cCount + 1);
            Diagnostics.d(
                    "AnalyticsListener.onLoadCompleted: win=" + w
                            + " dataType=" + mediaLoadData.dataType
                            + " bytesLoaded=" + loadEventInfo.bytesLoaded
                            + " loadDurationMs=" + loadEventInfo.loadDurationMs);
        } catch (Exception e) {
            try { Diagnostics.d("AnalyticsListener.onLoadCompleted"); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onLoadCanceled(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo,
                               @NonNull MediaLoadData mediaLoadData) {
        try {
            // Not rate-limited: every cancellation is written, through w rather than the d used
            // for completed loads.
            Diagnostics.w(
                    "AnalyticsListener.onLoadCanceled: win=" + eventTime.windowIndex
                            + " dataType=" + mediaLoadData.dataType
                            + " bytesLoaded=" + loadEventInfo.bytesLoaded
                            + " loadDurationMs=" + loadEventInfo.loadDurationMs);
        } catch (Exception e) {
            try { Diagnostics.w("AnalyticsListener.onLoadCanceled"); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onLoadError(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo,
                            @NonNull MediaLoadData mediaLoadData, @NonNull IOException error,
                            boolean wasCanceled) {
        try {
            Uri uri = loadEventInfo.uri;
            String url = uri != null ? uri.toString() : "?";
            // Only the exception's simple class name and message are written, and the message part
            // is dropped when getMessage returns null, so a bare IOException yields just
            // IOException canceled=... followed by the other fields.
            String errName = error.getClass().getSimpleName();
            String errMsg = error.getMessage();
            Diagnostics.w("AnalyticsListener.onLoadError: "
                    + errName + (errMsg != null ? " msg=" + errMsg : "")
                    + " canceled=" + wasCanceled
                    + " bytesLoaded=" + loadEventInfo.bytesLoaded
                    + " loadDurationMs=" + loadEventInfo.loadDurationMs
                    + " uri=" + url);
        } catch (Exception e) {
            try { Diagnostics.w("AnalyticsListener.onLoadError"); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onAudioDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName,
                                          long initializedTimestampMs, long initializationDurationMs) {
        try {
            Diagnostics.i(
                    "AnalyticsListener.onAudioDecoderInitialized: name=" + decoderName
                            + " initMs=" + initializationDurationMs);
        } catch (Exception e) {
            try { Diagnostics.i("AnalyticsListener.onAudioDecoderInitialized"); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onAudioInputFormatChanged(@NonNull EventTime eventTime, @NonNull Format format,
                                          @Nullable DecoderReuseEvaluation reuseEvaluation) {
        try {
            // Format fields are written as-is, including ones the format leaves unset.
            Diagnostics.d(
                    "AnalyticsListener.onAudioInputFormatChanged: codec=" + format.codecs
                            + " mime=" + format.sampleMimeType
                            + " sampleRate=" + format.sampleRate
                            + " channels=" + format.channelCount
                            + " bitrate=" + format.bitrate);
        } catch (Exception e) {
            try { Diagnostics.d("AnalyticsListener.onAudioInputFormatChanged"); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onAudioPositionAdvancing(@NonNull EventTime eventTime, long playoutStartSystemTimeMs) {
        try {
            Diagnostics.i(
                    "AnalyticsListener.onAudioPositionAdvancing: win=" + eventTime.windowIndex
                            + " playoutStartSystemTimeMs=" + playoutStartSystemTimeMs);
        } catch (Exception e) {
            try { Diagnostics.i("AnalyticsListener.onAudioPositionAdvancing"); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onAudioUnderrun(@NonNull EventTime eventTime, int bufferSize, long bufferSizeMs,
                                long elapsedSinceLastFeedMs) {
        // With a monitor present the underrun goes only to it and this class writes nothing
        // itself; without one, a line with the three buffer figures is written.
        if (stutterDiag != null) {
            stutterDiag.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
        } else {
            try {
                Diagnostics.w(
                        "AnalyticsListener.onAudioUnderrun: bufferSize=" + bufferSize
                                + " bufferSizeMs=" + bufferSizeMs
                                + " sinceLastFeedMs=" + elapsedSinceLastFeedMs);
            } catch (Exception e) {
                try { Diagnostics.w("AnalyticsListener.onAudioUnderrun"); }
                catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void onAudioDisabled(@NonNull EventTime eventTime, @NonNull DecoderCounters counters) {
        try {
            Diagnostics.d(
                    "AnalyticsListener.onAudioDisabled: win=" + eventTime.windowIndex
                            + " skipped=" + counters.skippedInputBufferCount
                            + " dropped=" + counters.droppedBufferCount);
        } catch (Exception e) {
            try { Diagnostics.d("AnalyticsListener.onAudioDisabled"); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onAudioSinkError(@NonNull EventTime eventTime, @NonNull Exception audioSinkError) {
        try {
            // WriteException carries an error code and a recoverable flag, so it gets its own
            // message; any other sink error is written as class name and message.
            if (audioSinkError instanceof AudioSink.WriteException) {
                AudioSink.WriteException we = (AudioSink.WriteException) audioSinkError;
                Diagnostics.e("AnalyticsListener.onAudioSinkError: WriteException code="
                        + we.errorCode + " recoverable=" + we.isRecoverable + " msg=" + we.getMessage());
            } else {
                Diagnostics.e("AnalyticsListener.onAudioSinkError: "
                        + audioSinkError.getClass().getSimpleName() + " msg=" + audioSinkError.getMessage());
            }
        } catch (Exception e) {
            try { Diagnostics.e("AnalyticsListener.onAudioSinkError"); }
            catch (Exception ignored) {}
        }
        // Runs after and outside the try, so the exception reaches Logger.printStackTrace even
        // when formatting the line failed.
        Logger.printStackTrace(audioSinkError);
    }

    @Override
    public void onAudioCodecError(@NonNull EventTime eventTime, @NonNull Exception audioCodecError) {
        try {
            Diagnostics.e("AnalyticsListener.onAudioCodecError: "
                    + audioCodecError.getClass().getSimpleName()
                    + " msg=" + audioCodecError.getMessage());
        } catch (Exception e) {
            try { Diagnostics.e("AnalyticsListener.onAudioCodecError"); }
            catch (Exception ignored) {}
        }
        // As with sink errors, the codec exception is passed on after the line whether or not
        // writing the line succeeded.
        Logger.printStackTrace(audioCodecError);
    }

    @Override
    public void onAudioTrackInitialized(@NonNull EventTime eventTime,
                                        @NonNull AudioSink.AudioTrackConfig audioTrackConfig) {
        try {
            // channelConfig is written raw under the label channels.
            Diagnostics.i(
                    "AnalyticsListener.onAudioTrackInitialized: sampleRate=" + audioTrackConfig.sampleRate
                            + " channels=" + audioTrackConfig.channelConfig
                            + " encoding=" + audioTrackConfig.encoding
                            + " offload=" + audioTrackConfig.offload
                            + " tunneling=" + audioTrackConfig.tunneling
                            + " bufferSize=" + audioTrackConfig.bufferSize);
        } catch (Exception e) {
            try { Diagnostics.i("AnalyticsListener.onAudioTrackInitialized"); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onAudioEnabled(@NonNull EventTime eventTime,
                               @NonNull DecoderCounters decoderCounters) {
        try {
            Diagnostics.d(
                    "AnalyticsListener.onAudioEnabled: win=" + eventTime.windowIndex);
        } catch (Exception e) {
            try { Diagnostics.d("AnalyticsListener.onAudioEnabled"); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onPlayerError(@NonNull EventTime eventTime,
                              @NonNull PlaybackException error) {
        try {
            // Only the numeric error code and the timing fields of this EventTime are written, not
            // the exception's message.
            Diagnostics.e("AnalyticsListener.onPlayerError: code="
                    + error.errorCode
                    + " win=" + eventTime.windowIndex
                    + " posMs=" + eventTime.eventPlaybackPositionMs
                    + " realtimeMs=" + eventTime.realtimeMs);
        } catch (Exception e) {
            try { Diagnostics.e("AnalyticsListener.onPlayerError"); }
            catch (Exception ignored) {}
        }
    }
}
