// Stand-in for the NewPipe extractor (not served to this build): a playlist of the site, page by page.
package org.schabi.newpipe.extractor.playlist;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.SiteClient;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class PlaylistExtractor extends ListExtractor<StreamInfoItem> {
    private final String id;

    public PlaylistExtractor(StreamingService service, String id, String url) {
        super(service, url);
        this.id = id;
    }

    @Override
    protected String firstPagePath() {
        return "/playlists/" + SiteClient.encode(id);
    }
}
