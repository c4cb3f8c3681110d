// Stand-in for the NewPipe extractor (not served to this build): what the app keeps of one stream's page.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class StreamInfo {
    private String url;
    private String name;
    private String uploaderName;
    private long duration;
    private List<Image> thumbnails;
    private List<InfoItem> relatedItems;

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        return getInfo(service.getStreamExtractor(url));
    }

    public static StreamInfo getInfo(StreamExtractor extractor) throws IOException, ExtractionException {
        extractor.fetchPage();
        StreamInfo info = new StreamInfo();
        info.url = extractor.getUrl();
        info.name = extractor.getName();
        info.uploaderName = extractor.getUploaderName();
        info.duration = extractor.getLength();
        info.thumbnails = extractor.getThumbnails();
        info.relatedItems = extractor.getRelatedItems();
        return info;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    /** Seconds. */
    public long getDuration() {
        return duration;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    public List<InfoItem> getRelatedItems() {
        return relatedItems;
    }
}
