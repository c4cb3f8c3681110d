// Stand-in for the NewPipe extractor (not served to this build): the one place that talks HTTP, always through
// the Downloader given to NewPipe.init (the app's DataClient). The stand-in site's address is the system setting
// "videosite.url" (a loopback address on this machine; see stubs/java/stubs/VideoSiteServer.java).
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;

public final class SiteClient {
    public static final String SETTING = "videosite.url";

    private SiteClient() {
    }

    public static String base() {
        String b = System.getProperty(SETTING, "http://127.0.0.1:8790");
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static JSONObject getJson(String url, Localization localization, ContentCountry country)
            throws IOException, ExtractionException {
        Downloader downloader = NewPipe.getDownloader();
        if (downloader == null) throw new ExtractionException("NewPipe is not initialized");
        Map<String, List<String>> headers = new HashMap<>();
        if (localization != null) {
            headers.put("Accept-Language", Collections.singletonList(localization.getLocalizationCode()));
        }
        if (country != null) {
            headers.put("X-Content-Country", Collections.singletonList(country.getCountryCode()));
        }
        if (YoutubeParsingHelper.isConsentAccepted()) {
            headers.put("Cookie", new ArrayList<>(Collections.singletonList("SOCS=accepted")));
        }
        Response response = downloader.execute(new Request("GET", url, headers, null));
        // A 404 becomes a plain ExtractionException here, where the NewPipe extractor has a
        // ContentNotAvailableException for content it cannot find.
        if (response.responseCode() == 404) {
            throw new ExtractionException("Content not available: " + url);
        }
        if (response.responseCode() != 200 || response.responseBody() == null) {
            throw new ExtractionException("HTTP " + response.responseCode() + " for " + url);
        }
        try {
            return new JSONObject(response.responseBody());
        } catch (JSONException e) {
            throw new ExtractionException("Could not parse " + url, e);
        }
    }
}
