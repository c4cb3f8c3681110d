// Stand-in for the NewPipe extractor (not served to this build): an audio file of a stream.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public class AudioStream extends Stream {
    private final int averageBitrate;
    private final AudioTrackType audioTrackType;

    public AudioStream(String content, MediaFormat format, String codec, ItagItem itagItem, int averageBitrate,
                       AudioTrackType audioTrackType) {
        super(content, format, codec, itagItem);
        this.averageBitrate = averageBitrate;
        this.audioTrackType = audioTrackType;
    }

    /** kbit/s. */
    public int getAverageBitrate() {
        return averageBitrate;
    }

    public AudioTrackType getAudioTrackType() {
        return audioTrackType;
    }

    public String getUrl() {
        return getContent();
    }
}
