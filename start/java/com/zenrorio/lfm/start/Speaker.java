package com.zenrorio.lfm.start;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

/**
 * The device's audio output: the speaker takes the samples in real time. A track's head moves on by the wall clock
 * while it plays (from play to pause, and after a stop until it has played what was written), never past what was
 * written, and a write takes only what fits in the track's buffer (its size less what is written and not yet
 * played): a non-blocking write takes less, or nothing when the buffer is full, and a blocking one waits while the
 * track plays, as on a device. Robolectric's own shadow takes every write at once and counts it played, so a track
 * would end as fast as it is decoded. The start registers it on {@link Device}; tests run on Robolectric's,
 * but for those whose video is to play on in real time.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long written;
    private long base;
    private long since;
    private boolean playing;

    @Override
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return took(super.native_write_byte(data, offset, fit(size, blocking), format, blocking));
    }

    @Override
    @Implementation(minSdk = 29)
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return took(super.native_write_native_bytes(data, position, fit(size, blocking), format, blocking));
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    protected void native_start() {
        base = head();
        since = System.nanoTime();
        playing = true;
    }

    @Implementation
    protected void native_pause() {
        base = head();
        playing = false;
    }

    @Implementation
    protected void native_stop() {
        // A stopped stream plays out what was written.
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        written = base = 0;
        since = System.nanoTime();
    }

    /** The frames played: the head moves on by the clock while the track plays; when it catches up, it waits for more. */
    private long head() {
        if (!playing) return base;
        long now = System.nanoTime();
        long at = base + (now - since) * track.getSampleRate() / 1_000_000_000L;
        if (at < written) return at;
        base = written;
        since = now;
        return written;
    }

    /** The bytes of a write of {@code size} bytes that fit in the buffer (a blocking write first waits for room). */
    private int fit(int size, boolean blocking) {
        while (blocking && playing && room() < Math.min(size / frame(), native_get_buffer_size_frames())) LockSupport.parkNanos(5_000_000);
        return (int) Math.min(size, room() * frame());
    }

    private long room() {
        return native_get_buffer_size_frames() - (written - head());
    }

    private int took(int bytes) {
        if (bytes > 0) written += bytes / frame();
        return bytes;
    }

    private int frame() {
        return track.getChannelCount() * AudioFormat.getBytesPerSample(track.getAudioFormat());
    }
}
