// Stand-in for the NewPipe extractor (not served to this build): a video of the video site.
package org.schabi.newpipe.extractor.services.youtube.extractors;

import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public class YoutubeStreamExtractor extends StreamExtractor {
    public YoutubeStreamExtractor(StreamingService service, String id, String url) {
        super(service, id, url);
    }
}
