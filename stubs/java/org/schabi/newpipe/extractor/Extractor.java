// Stand-in for the NewPipe extractor (not served to this build): base of the extractors. fetchPage() loads the
// page from the loopback stand-in of the site through the app's Downloader, in the forced or preferred language.
package org.schabi.newpipe.extractor;

import java.io.IOException;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public abstract class Extractor {
    private final StreamingService service;
    private final String url;
    private Localization forcedLocalization;
    private ContentCountry forcedContentCountry;
    private boolean pageFetched;

    protected Extractor(StreamingService service, String url) {
        this.service = service;
        this.url = url;
    }

    public StreamingService getService() {
        return service;
    }

    public String getUrl() {
        return url;
    }

    public void forceLocalization(Localization localization) {
        forcedLocalization = localization;
    }

    public void forceContentCountry(ContentCountry contentCountry) {
        forcedContentCountry = contentCountry;
    }

    public Localization getExtractorLocalization() {
        return forcedLocalization != null ? forcedLocalization : NewPipe.getPreferredLocalization();
    }

    public ContentCountry getExtractorContentCountry() {
        return forcedContentCountry != null ? forcedContentCountry : NewPipe.getPreferredContentCountry();
    }

    public void fetchPage() throws IOException, ExtractionException {
        if (pageFetched) return;
        onFetchPage();
        pageFetched = true;
    }

    protected void assertPageFetched() {
        if (!pageFetched) throw new IllegalStateException("Page is not fetched. Make sure you call fetchPage()");
    }

    protected abstract void onFetchPage() throws IOException, ExtractionException;

    /** GETs a path of this service on the stand-in site and parses the JSON answer. */
    protected JSONObject fetchJson(String pathAndQuery) throws IOException, ExtractionException {
        return SiteClient.getJson(SiteClient.base() + "/" + service.getPath() + pathAndQuery,
                getExtractorLocalization(), getExtractorContentCountry());
    }
}
