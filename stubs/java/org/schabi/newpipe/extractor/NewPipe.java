// Stand-in for the NewPipe extractor (not served to this build): the entry point. Holds the app's Downloader and
// localization and hands out the two services the app names by id (0 = the video site, 1 = the audio site), which
// talk to the loopback stand-in of the site (see SiteClient).
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.services.soundcloud.SoundcloudService;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;

public final class NewPipe {
    private static Downloader downloader;
    private static Localization localization;
    private static ContentCountry contentCountry;
    private static final StreamingService[] SERVICES = {new YoutubeService(0), new SoundcloudService(1)};

    private NewPipe() {
    }

    public static void init(Downloader d, Localization l) {
        init(d, l, l != null && !l.getCountryCode().isEmpty() ? new ContentCountry(l.getCountryCode()) : null);
    }

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        localization = l;
        contentCountry = c;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    public static Localization getPreferredLocalization() {
        return localization;
    }

    public static ContentCountry getPreferredContentCountry() {
        return contentCountry;
    }

    public static StreamingService getService(int serviceId) throws ExtractionException {
        if (serviceId < 0 || serviceId >= SERVICES.length) {
            throw new ExtractionException("There's no service with the id = \"" + serviceId + "\"");
        }
        return SERVICES[serviceId];
    }
}
