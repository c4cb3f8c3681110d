// Stand-in for the NewPipe extractor (not served to this build): one media file the site offers for a stream.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public abstract class Stream {
    private final String content;
    private final MediaFormat format;
    private final String codec;
    private final ItagItem itagItem;

    protected Stream(String content, MediaFormat format, String codec, ItagItem itagItem) {
        this.content = content;
        this.format = format;
        this.codec = codec;
        this.itagItem = itagItem;
    }

    /** The file's URL (every stream of the stand-in site is a plain URL). */
    public String getContent() {
        return content;
    }

    public boolean isUrl() {
        return true;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public String getCodec() {
        return codec;
    }

    public ItagItem getItagItem() {
        return itagItem;
    }

    public int getItag() {
        return itagItem != null ? itagItem.getId() : -1;
    }
}
