// Stand-in for the NewPipe extractor (not served to this build): a stream row of a list.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final long duration;

    public StreamInfoItem(int serviceId, String url, String name, String uploaderName, long duration) {
        super(InfoType.STREAM, serviceId, url, name);
        this.uploaderName = uploaderName;
        this.duration = duration;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    /** Seconds, -1 if unknown. */
    public long getDuration() {
        return duration;
    }
}
