package com.zenrorio.lfm.start;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.media3.exoplayer.MediaExtractorCompat;

import org.mp4parser.Box;
import org.mp4parser.IsoFile;
import org.mp4parser.PropertyBoxParserImpl;
import org.mp4parser.boxes.apple.AppleCoverBox;
import org.mp4parser.boxes.apple.Utf8AppleDataBox;
import org.mp4parser.tools.Path;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media metadata reader over real files: the duration (the longest track's), the bitrate (the file's
 * bits over its duration), the sample rate and a video's size come from the file's tracks as media3's
 * MediaExtractorCompat reads them (an M4A, a WAV, a video), and an MP4 file's iTunes tags (title, artist, album) and
 * embedded cover from its udta/meta/ilst box as mp4parser reads it. A file is opened through the content resolver,
 * as the platform opens it. Robolectric's own shadow answers only for data sources that a test registers. The start
 * registers it on {@link Device}; tests run on Robolectric's.
 */
@Implements(MediaMetadataRetriever.class)
public class Tags {
    private final Map<Integer, String> values = new HashMap<>();
    private byte[] picture;

    @Implementation
    protected void setDataSource(String path) {
        read(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path)));
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        read(context, uri);
    }

    @Implementation
    protected String extractMetadata(int key) {
        return values.get(key);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return picture;
    }

    @Implementation
    protected void release() {
    }

    /** Reads the file's facts; a file that can't be read as media fails as the platform's does. */
    private void read(Context context, Uri uri) {
        MediaExtractorCompat media = new MediaExtractorCompat(context);
        try (AssetFileDescriptor file = context.getContentResolver().openAssetFileDescriptor(uri, "r");
             FileChannel in = file.createInputStream().getChannel()) {
            media.setDataSource(uri, 0);
            long durationUs = 0;
            for (int i = 0; i < media.getTrackCount(); i++) {
                MediaFormat format = media.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_DURATION)) durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                String mime = String.valueOf(format.getString(MediaFormat.KEY_MIME));
                if (mime.startsWith("audio/") && format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    values.put(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, String.valueOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE)));
                }
                if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_WIDTH)) {
                    values.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(format.getInteger(MediaFormat.KEY_WIDTH)));
                    values.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(format.getInteger(MediaFormat.KEY_HEIGHT)));
                }
            }
            if (durationUs > 0) {
                values.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
                values.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(in.size() * 8_000_000 / durationUs));
            }
            ByteBuffer head = ByteBuffer.allocate(8);
            in.read(head);
            if (new String(head.array(), 4, 4).equals("ftyp")) mp4Tags(in.position(0));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("setDataSource failed: " + uri, e);
        } finally {
            media.release();
        }
    }

    /** An MP4 file's iTunes tags and cover; its samples are passed over, not read. */
    private void mp4Tags(FileChannel in) throws IOException {
        try (IsoFile iso = new IsoFile(in, new PropertyBoxParserImpl().skippingBoxes("mdat"))) {
            Box ilst = Path.getPath(iso, "moov/udta/meta/ilst");
            if (ilst == null) return;
            text(ilst, "\u00a9nam", MediaMetadataRetriever.METADATA_KEY_TITLE);
            text(ilst, "\u00a9ART", MediaMetadataRetriever.METADATA_KEY_ARTIST);
            text(ilst, "\u00a9alb", MediaMetadataRetriever.METADATA_KEY_ALBUM);
            Box cover = Path.getPath(ilst, "covr");
            if (cover instanceof AppleCoverBox) picture = ((AppleCoverBox) cover).getCoverData();
        }
    }

    private void text(Box ilst, String type, int key) {
        Box tag = Path.getPath(ilst, type);
        if (tag instanceof Utf8AppleDataBox) values.put(key, ((Utf8AppleDataBox) tag).getValue());
    }
}
