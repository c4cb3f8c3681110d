// Stand-in for the NewPipe extractor (not served to this build): the video site (service 0). Links keep the
// site's form (watch?v=, youtu.be/, shorts/, playlist?list=); the data comes from the stand-in site.
package org.schabi.newpipe.extractor.services.youtube;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public class YoutubeService extends StreamingService {
    private static final Pattern VIDEO_ID =
            Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{6,})");
    private static final Pattern LIST_ID = Pattern.compile("[?&]list=([A-Za-z0-9_-]+)");

    public YoutubeService(int id) {
        super(id, "youtube");
    }

    @Override
    public String idFromUrl(String url, boolean playlist) {
        if (url == null) return null;
        Matcher m = (playlist ? LIST_ID : VIDEO_ID).matcher(url);
        return m.find() ? m.group(1) : null;
    }

    @Override
    public String urlFor(String id, boolean playlist) {
        return playlist ? "https://www.youtube.com/playlist?list=" + id : "https://www.youtube.com/watch?v=" + id;
    }

    @Override
    protected StreamExtractor newStreamExtractor(String id, String url) {
        return new YoutubeStreamExtractor(this, id, url);
    }
}
