// Stand-in for the NewPipe extractor (not served to this build): what the site tells about one format (itag).
package org.schabi.newpipe.extractor.services.youtube;

public class ItagItem {
    private final int id;
    private final long contentLength;

    public ItagItem(int id, long contentLength) {
        this.id = id;
        this.contentLength = contentLength;
    }

    public int getId() {
        return id;
    }

    public long getContentLength() {
        return contentLength;
    }
}
