package com.zenrorio.lfm.start;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.media3.exoplayer.MediaExtractorCompat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The device's media extractor over real files: a file's tracks and their formats, and the selected track's samples
 * (an M4A's AAC frames, a WAV's PCM) with their times and flags, read by media3's MediaExtractorCompat, which takes
 * the platform extractor's calls and constants. Robolectric's own shadow answers only for tracks that a test adds.
 * The start registers it on {@link Device}; tests run on Robolectric's.
 */
@Implements(MediaExtractor.class)
public class Samples {
    private final MediaExtractorCompat media = new MediaExtractorCompat(RuntimeEnvironment.getApplication());

    @Implementation
    protected void setDataSource(String path) throws IOException {
        media.setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // Read through the resolver as the player reads it: MediaExtractorCompat's own way for a content address seeks
        // its file descriptor with Os.lseek, which Robolectric doesn't give. The app gives no headers.
        media.setDataSource(uri, 0);
    }

    @Implementation
    protected int getTrackCount() {
        return media.getTrackCount();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return media.getTrackFormat(index);
    }

    @Implementation
    protected void selectTrack(int index) {
        media.selectTrack(index);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        media.seekTo(timeUs, mode);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        return media.readSampleData(buffer, offset);
    }

    @Implementation
    protected long getSampleTime() {
        return media.getSampleTime();
    }

    @Implementation
    protected int getSampleFlags() {
        return media.getSampleFlags();
    }

    @Implementation
    protected boolean advance() {
        return media.advance();
    }

    @Implementation
    protected void release() {
        media.release();
    }
}
