// Stand-in for the NewPipe extractor (not served to this build): a search on the site, page by page. The content
// filter (videos, playlists, music_songs...) goes to the site as is.
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.SiteClient;
import org.schabi.newpipe.extractor.StreamingService;

public class SearchExtractor extends ListExtractor<InfoItem> {
    private final String query;
    private final String filter;

    public SearchExtractor(StreamingService service, String query, String filter) {
        super(service, null);
        this.query = query;
        this.filter = filter;
    }

    public String getSearchString() {
        return query;
    }

    @Override
    protected String firstPagePath() {
        return "/search?q=" + SiteClient.encode(query) + "&filter=" + SiteClient.encode(filter);
    }
}
