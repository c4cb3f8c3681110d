// Stand-in for the NewPipe extractor (not served to this build): the file formats the stand-in site serves.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("mp4"), v3GPP("3gp"), WEBM("webm"), M4A("m4a"), WEBMA("webm"), MP3("mp3"), OPUS("opus"), VTT("vtt");

    private final String suffix;

    MediaFormat(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    /** The format of a served file, by its extension; audio says whether a .webm holds audio only. */
    public static MediaFormat fromSuffix(String suffix, boolean audio) {
        if ("webm".equalsIgnoreCase(suffix)) return audio ? WEBMA : WEBM;
        for (MediaFormat f : values()) {
            if (f.suffix.equalsIgnoreCase(suffix)) return f;
        }
        return null;
    }
}
