// Stand-in for the NewPipe extractor (not served to this build): a video file of a stream, with its sound
// (muxed) or without (video only).
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public class VideoStream extends Stream {
    private final String resolution;
    private final boolean videoOnly;
    private final int width;
    private final int height;
    private final int fps;

    public VideoStream(String content, MediaFormat format, String codec, ItagItem itagItem, String resolution,
                       boolean videoOnly, int width, int height, int fps) {
        super(content, format, codec, itagItem);
        this.resolution = resolution;
        this.videoOnly = videoOnly;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    /** "720p", "1080p60". */
    public String getResolution() {
        return resolution;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }
}
