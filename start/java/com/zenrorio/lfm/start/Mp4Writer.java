package com.zenrorio.lfm.start;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.muxer.BufferInfo;
import androidx.media3.muxer.Mp4Muxer;
import androidx.media3.muxer.MuxerException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The device's media muxer for MP4 output: the tracks added and their samples (times and key-frame flags) are
 * written by media3's Mp4Muxer into a playable MP4 (an M4A for an AAC track) at the path given, finished at stop.
 * Robolectric's own shadow writes the samples' bytes one after another, with no container. The start registers it
 * on {@link Device}; tests run on Robolectric's.
 */
@Implements(MediaMuxer.class)
public class Mp4Writer {
    private FileOutputStream out;
    private Mp4Muxer muxer;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = new FileOutputStream(path);
        // The caller's buffer is used again for the next sample, so the muxer keeps a copy; the header follows the
        // samples, so a short file holds no room reserved for it.
        muxer = new Mp4Muxer.Builder(out).setSampleCopyingEnabled(true).setAttemptStreamableOutputEnabled(false).build();
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        try {
            return muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(format));
        } catch (MuxerException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        ByteBuffer sample = buffer.duplicate();
        sample.clear();
        sample.position(info.offset).limit(info.offset + info.size);
        try {
            muxer.writeSampleData(track, sample, new BufferInfo(info.presentationTimeUs, info.size, info.flags));
        } catch (MuxerException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void stop() {
        try (FileOutputStream file = out) {
            muxer.close();
        } catch (MuxerException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void release() {
        // After stop the stream is closed already; before it, the file is left unfinished.
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }
}
