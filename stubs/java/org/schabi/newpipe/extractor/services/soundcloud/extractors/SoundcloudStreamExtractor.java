// Stand-in for the NewPipe extractor (not served to this build): a track of the audio site.
package org.schabi.newpipe.extractor.services.soundcloud.extractors;

import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public class SoundcloudStreamExtractor extends StreamExtractor {
    public SoundcloudStreamExtractor(StreamingService service, String id, String url) {
        super(service, id, url);
    }
}
