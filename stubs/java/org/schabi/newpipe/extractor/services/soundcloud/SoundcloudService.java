// Stand-in for the NewPipe extractor (not served to this build): the audio site (service 1). Links have the form
// https://soundcloud.com/<uploader>/<id> (playlists: .../sets/<id>); the data comes from the stand-in site.
package org.schabi.newpipe.extractor.services.soundcloud;

import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.services.soundcloud.extractors.SoundcloudStreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public class SoundcloudService extends StreamingService {
    public SoundcloudService(int id) {
        super(id, "soundcloud");
    }

    @Override
    public String idFromUrl(String url, boolean playlist) {
        if (url == null || !url.contains("soundcloud.com/")) return null;
        String path = url.replaceFirst("[?#].*$", "").replaceAll("/+$", "");
        if (playlist != path.contains("/sets/")) return null;
        String id = path.substring(path.lastIndexOf('/') + 1);
        return id.isEmpty() ? null : id;
    }

    @Override
    public String urlFor(String id, boolean playlist) {
        return "https://soundcloud.com/" + (playlist ? "user/sets/" : "user/") + id;
    }

    @Override
    protected StreamExtractor newStreamExtractor(String id, String url) {
        return new SoundcloudStreamExtractor(this, id, url);
    }
}
