// Stand-in for the NewPipe extractor (not served to this build): one site. Its extractors fetch from the loopback
// stand-in of the site under this service's path; item URLs keep the site's own link form.
package org.schabi.newpipe.extractor;

import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public abstract class StreamingService {
    private final int serviceId;
    private final String path;

    protected StreamingService(int serviceId, String path) {
        this.serviceId = serviceId;
        this.path = path;
    }

    public final int getServiceId() {
        return serviceId;
    }

    /** The service's folder on the stand-in site ("youtube", "soundcloud"). */
    public final String getPath() {
        return path;
    }

    /** The id a link of this site names (video id, playlist id), or null if it names none. */
    public abstract String idFromUrl(String url, boolean playlist);

    /** The site's own link for an id. */
    public abstract String urlFor(String id, boolean playlist);

    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        String id = idFromUrl(url, false);
        if (id == null) throw new ExtractionException("Not a stream url: " + url);
        return newStreamExtractor(id, url);
    }

    protected StreamExtractor newStreamExtractor(String id, String url) {
        return new StreamExtractor(this, id, url);
    }

    public SearchExtractor getSearchExtractor(String query) throws ExtractionException {
        return getSearchExtractor(query, Collections.emptyList(), "");
    }

    public SearchExtractor getSearchExtractor(String query, List<String> contentFilter, String sortFilter)
            throws ExtractionException {
        if (query == null) throw new ExtractionException("No search query");
        String filter = contentFilter == null || contentFilter.isEmpty() ? "" : contentFilter.get(0);
        return new SearchExtractor(this, query, filter);
    }

    public PlaylistExtractor getPlaylistExtractor(String url) throws ExtractionException {
        String id = idFromUrl(url, true);
        if (id == null) throw new ExtractionException("Not a playlist url: " + url);
        return new PlaylistExtractor(this, id, url);
    }
}
