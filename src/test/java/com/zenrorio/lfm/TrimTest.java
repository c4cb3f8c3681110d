/*
 * Runs AudioTrimmer, WaveformExtractor and MetadataWriter on files the tests write in the cache
 * folder. The WAV writer builds 16-bit mono PCM at RATE. The WavExtractor shadow replaces
 * MediaExtractor and serves those files as 20 ms frames, so the tests can count the trimmed output
 * and the waveform buckets in frame sizes. The M4A writer builds a minimal ftyp, moov and mdat
 * file with mp4parser, and tagsAndChunk reads back the title, the artist and the bytes at the
 * chunk offset after each tag edit. The trim tests read the Outcome callback fields right after
 * trim returns. The waveform test waits on a latch for its callback.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.apple.AppleArtistBox;
import org.mp4parser.boxes.apple.AppleItemListBox;
import org.mp4parser.boxes.apple.AppleNameBox;
import org.mp4parser.boxes.iso14496.part12.ChunkOffsetBox;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaInformationBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.StaticChunkOffsetBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.tools.Path;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;

/** Trim of a local track (AudioTrimmer) and its waveform (WaveformExtractor), over WAV files the test writes; tag edit (MetadataWriter) of an M4A. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = TrimTest.WavExtractor.class)
public class TrimTest {

    /**
     * Sample rate used when writing the files; the extractor reads it back from the header.
     */
    private static final int RATE = 8000;
    /** 20 ms of 16-bit mono. */
    private static final int FRAME_BYTES = RATE / 50 * 2;

    /** Writes a 16-bit mono WAV of the given length. */
    private static File wav(File f, int ms) throws IOException {
        // Integer arithmetic with RATE * ms done first: 3000 ms gives 8000 * 3000 / 1000 * 2 =
        // 48000 bytes.
        int data = RATE * ms / 1000 * 2;
        // The 44-byte header followed by the samples; RIFF fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts the whole file except its first 8 bytes: 36 header bytes plus the
        // data.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        // The fmt chunk: 16 bytes, PCM (1), one channel, the rate, RATE * 2 bytes a second, 2-byte
        // blocks, 16 bits.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(data);
        // A sine that advances 1/8 radian per sample with a peak of 8000.
        for (int i = 0; i < data / 2; i++) b.putShort((short) (Math.sin(i / 8.0) * 8000));
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    /**
     * Holds the last value from each callback; the trim tests read these fields as soon as trim
     * returns.
     */
    private static final class Outcome implements AudioTrimmer.TrimCallback {
        File file;
        String error;
        int lastProgress;
        @Override public void onProgress(int percent) { lastProgress = percent; }
        @Override public void onSuccess(File outputFile) { file = outputFile; }
        @Override public void onError(String message) { error = message; }
    }

    /** The trim keeps the samples from start to end (both ends included), rebased to zero. */
    @Test
    public void trimKeepsTheChosenRange() throws Exception {
        Context ctx = InstrumentationRegistry.getInstrumentation().getTargetContext();
        // A WAV under an .m4a name, so the extractor labels its track AAC and the trimmer accepts
        // it.
        File src = wav(new File(ctx.getCacheDir(), "song.m4a"), 3000);
        File out = new File(ctx.getCacheDir(), "trim_out.m4a");
        Outcome o = new Outcome();
        // Start and end are in microseconds: 1 s to 2 s of the 3 s file.
        AudioTrimmer.trim(ctx, Uri.fromFile(src), src.getPath(), 1_000_000L, 2_000_000L, out, o);
        assertNull(o.error);
        assertEquals(out, o.file);
        assertEquals(100, o.lastProgress);
        // Frames start every 20 ms: 1000..2000 ms inclusive is 51 frames.
        assertEquals(51L * FRAME_BYTES, out.length());
    }

    /** A WAV is refused as it is (the trimmer copies AAC only) and a bad range before anything opens; neither leaves a file. */
    @Test
    public void wavAndReversedRangesAreRefusedAndLeaveNoFile() throws Exception {
        Context ctx = InstrumentationRegistry.getInstrumentation().getTargetContext();
        File src = wav(new File(ctx.getCacheDir(), "song.wav"), 1000);
        File out = new File(ctx.getCacheDir(), "trim_wav.m4a");
        // The output is created beforehand so that the assert below shows that the refused trim
        // deletes it.
        Files.write(out.toPath(), new byte[] {1, 2, 3});
        Outcome o = new Outcome();
        // The .wav name makes the extractor report raw audio, which the trimmer refuses.
        AudioTrimmer.trim(ctx, Uri.fromFile(src), src.getPath(), 0, 500_000L, out, o);
        assertTrue(o.error, o.error.startsWith("Unsupported format"));
        assertFalse(out.exists());

        Outcome reversed = new Outcome();
        // A start equal to the end is invalid as well, not only a start after the end.
        AudioTrimmer.trim(ctx, Uri.fromFile(src), src.getPath(), 500_000L, 500_000L, out, reversed);
        assertEquals("Invalid trim range", reversed.error);
        assertNull(reversed.file);
    }

    /** An M4A with its header before the audio: ftyp, moov (one track, one chunk), then mdat holding audio. */
    private static void m4a(File f, byte[] audio) throws IOException {
        FileTypeBox ftyp = new FileTypeBox("M4A ", 0, Arrays.asList("M4A ", "isom"));
        MovieBox moov = new MovieBox();
        TrackBox trak = new TrackBox();
        MediaBox mdia = new MediaBox();
        MediaInformationBox minf = new MediaInformationBox();
        SampleTableBox stbl = new SampleTableBox();
        StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
        // A one-entry placeholder gives stco its final size before moov's size is read below;
        // setting one entry again keeps that size.
        stco.setChunkOffsets(new long[1]);
        stbl.addBox(stco);
        minf.addBox(stbl);
        mdia.addBox(minf);
        trak.addBox(mdia);
        moov.addBox(trak);
        // The audio's first byte comes after ftyp, moov and the 8-byte mdat header.
        stco.setChunkOffsets(new long[] {ftyp.getSize() + moov.getSize() + 8});
        try (FileOutputStream out = new FileOutputStream(f)) {
            ftyp.getBox(out.getChannel());
            moov.getBox(out.getChannel());
            // The mdat header is a 32-bit size that includes its own 8 bytes, then the type.
            out.write(ByteBuffer.allocate(8).putInt(8 + audio.length).put("mdat".getBytes()).array());
            out.write(audio);
        }
    }

    /** The tags written and where the chunk offset points, read back from the file. */
    private static String[] tagsAndChunk(File f, int length) throws IOException {
        try (IsoFile iso = new IsoFile(f.getPath()); RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            AppleItemListBox ilst = Path.getPath(iso.getMovieBox(), "udta/meta/ilst");
            // The offset of the first chunk, read back from the edited file's sample table.
            long offset = ((ChunkOffsetBox) Path.getPath(iso.getMovieBox(), "trak/mdia/minf/stbl/stco")).getChunkOffsets()[0];
            byte[] chunk = new byte[length];
            raf.seek(offset);
            raf.readFully(chunk);
            // Returns the title, the artist and the chunk's bytes as text, read from the item
            // list's name and artist boxes.
            return new String[] {((AppleNameBox) Path.getPath(ilst, "\u00a9nam")).getValue(),
                    ((AppleArtistBox) Path.getPath(ilst, "\u00a9ART")).getValue(), new String(chunk)};
        }
    }

    /** The tag edit writes title and artist into the M4A; the grown header moves the audio and its offset with it, and a second edit fits the padding left. */
    @Test
    public void tagEditWritesTheTagsAndKeepsTheAudioReachable() throws Exception {
        Context ctx = InstrumentationRegistry.getInstrumentation().getTargetContext();
        File f = new File(ctx.getCacheDir(), "tagged.m4a");
        byte[] audio = "AAC-FRAMES-OF-THE-TRACK".getBytes();
        m4a(f, audio);
        long before = f.length();
        // The title has spaces around it; the assert below expects it trimmed.
        new MetadataWriter(ctx).writeMetadata(f.getPath(), " New Title ", "Album", "Artist", null, "2024");
        // Adding the tags makes moov larger, so the file grows.
        assertTrue(f.length() > before);
        // The bytes at the stored offset are still the audio, so the offset moved with the audio.
        assertArrayEquals(new String[] {"New Title", "Artist", new String(audio)}, tagsAndChunk(f, audio.length));

        long tagged = f.length();
        new MetadataWriter(ctx).writeMetadata(f.getPath(), "Other", "Album", "Someone", null, "2024");
        // The same length shows that the second edit fit into the space left by the first.
        assertEquals(tagged, f.length());
        assertArrayEquals(new String[] {"Other", "Someone", new String(audio)}, tagsAndChunk(f, audio.length));
    }

    /** A second tag edit rewrites the tags it found in place: the item list keeps one box for each tag. */
    @Test
    public void tagEditAgainKeepsOneBoxPerTag() throws Exception {
        Context ctx = InstrumentationRegistry.getInstrumentation().getTargetContext();
        File f = new File(ctx.getCacheDir(), "retagged.m4a");
        m4a(f, "AAC-FRAMES-OF-THE-TRACK".getBytes());
        new MetadataWriter(ctx).writeMetadata(f.getPath(), "New Title", "Album", "Artist", null, "2024");
        new MetadataWriter(ctx).writeMetadata(f.getPath(), "Other", "Album", "Someone", null, "2024");
        try (IsoFile iso = new IsoFile(f.getPath())) {
            // Four boxes, one for each non-null tag value given; duplicates from the second edit
            // would add more.
            assertEquals(4, ((AppleItemListBox) Path.getPath(iso.getMovieBox(), "udta/meta/ilst")).getBoxes().size());
        }
    }

    /** The trim dialog's waveform: the track's length, one bucket per frame at most, bars within 0.05..1. */
    @Test
    public void waveformOfTheTrackReportsItsLengthAndBuckets() throws Exception {
        Context ctx = InstrumentationRegistry.getInstrumentation().getTargetContext();
        File src = wav(new File(ctx.getCacheDir(), "wave.wav"), 1000);
        // onError also counts down, so a failure ends the wait early and the asserts below fail.
        CountDownLatch done = new CountDownLatch(1);
        // One-element arrays let the anonymous callback store results in locals that must stay
        // effectively final.
        float[][] bars = new float[1][];
        long[] length = new long[1];
        // 200 buckets are asked for, but the 1000 ms file holds only 50 frames.
        WaveformExtractor.extract(ctx, Uri.fromFile(src), src.getPath(), 200, new WaveformExtractor.WaveformCallback() {
            @Override public void onWaveformReady(float[] amplitudes, long durationMs) {
                bars[0] = amplitudes;
                length[0] = durationMs;
                done.countDown();
            }
            @Override public void onError(String error) { done.countDown(); }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The extractor's duration is 16000 / 2 * 1_000_000 / 8000 = 1_000_000 µs, which is 1000
        // ms.
        assertEquals(1000, length[0]);
        // 50 frames of 20 ms: never more buckets than frames; equal frames draw at mid height.
        assertEquals(50, bars[0].length);
        // A delta of 0 requires every bar to equal 0.5 exactly.
        for (float v : bars[0]) assertEquals(0.5f, v, 0f);
    }

    /**
     * Test fixture: a media extractor for the WAV files these tests write, in 20 ms frames with
     * their times. A file named .m4a is labelled AAC (the trimmer copies samples, it decodes none).
     */
    @Implements(MediaExtractor.class)
    public static class WavExtractor {
        private RandomAccessFile file;
        private String mime;
        private long dataStart;
        private int dataLen;
        private int rate;
        private int bytesPerFrame;
        /**
         * Index of the current 20 ms frame, shared by seekTo, readSampleData, getSampleTime and
         * advance.
         */
        private int frame;

        private void open(String path) throws IOException {
            file = new RandomAccessFile(path, "r");
            // The MIME type depends only on the file name's ending, not on the bytes.
            mime = path.endsWith(".m4a") ? MediaFormat.MIMETYPE_AUDIO_AAC : MediaFormat.MIMETYPE_AUDIO_RAW;
            byte[] head = new byte[44];
            file.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            // Canonical header offsets: the rate at 24, the block size at 32 and the data size at
            // 40; this assumes that data directly follows a 16-byte fmt chunk.
            rate = h.getInt(24);
            // Block size times samples per 20 ms: 2 * 8000 / 50 = 320 bytes, equal to FRAME_BYTES.
            bytesPerFrame = h.getShort(32) * rate / 50;
            dataLen = h.getInt(40);
            dataStart = 44;
        }

        @Implementation protected void setDataSource(String path) throws IOException { open(path); }

        @Implementation protected void setDataSource(Context c, Uri uri, Map<String, String> headers) throws IOException {
            // Only the uri's path is used, so only file uris open.
            open(uri.getPath());
        }

        @Implementation protected int getTrackCount() { return 1; }

        @Implementation protected MediaFormat getTrackFormat(int index) {
            MediaFormat f = MediaFormat.createAudioFormat(mime, rate, 1);
            // Duration in microseconds from the sample count: 48000 bytes is 24000 samples, which
            // is 3_000_000 µs.
            f.setLong(MediaFormat.KEY_DURATION, dataLen / 2 * 1_000_000L / rate);
            return f;
        }

        @Implementation protected void selectTrack(int index) { }

        /**
         * Truncates to the frame that holds the time and ignores the mode: 1_000_000 µs gives
         * frame 50.
         */
        @Implementation protected void seekTo(long timeUs, int mode) { frame = (int) (timeUs / 20_000L); }

        @Implementation protected int readSampleData(ByteBuffer buffer, int offset) {
            // Computed as a long so the product cannot overflow an int.
            long at = (long) frame * bytesPerFrame;
            // -1 marks the end of the data, as MediaExtractor does.
            if (at >= dataLen) return -1;
            // The last frame may be shorter than a full frame.
            int n = (int) Math.min(bytesPerFrame, dataLen - at);
            byte[] b = new byte[n];
            try {
                file.seek(dataStart + at);
                file.readFully(b);
            } catch (IOException e) {
                return -1;
            }
            buffer.position(offset);
            buffer.put(b);
            // The position goes back to offset and the limit to offset + n, so the caller sees
            // exactly these bytes.
            buffer.position(offset);
            buffer.limit(offset + n);
            return n;
        }

        /**
         * Frame 50 is reported at 1_000_000 µs.
         */
        @Implementation protected long getSampleTime() { return frame * 20_000L; }

        /**
         * Every frame is flagged as a key frame, so a seek can start on any frame.
         */
        @Implementation protected int getSampleFlags() { return android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME; }

        /**
         * Returns false once the next frame would start at or after the end: with 48000 data
         * bytes, frame 150 starts at 48000.
         */
        @Implementation protected boolean advance() { frame++; return (long) frame * bytesPerFrame < dataLen; }

        @Implementation protected void release() {
            try { if (file != null) file.close(); } catch (IOException ignored) { }
        }
    }
}
