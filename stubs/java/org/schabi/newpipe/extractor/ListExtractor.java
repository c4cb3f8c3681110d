// Stand-in for the NewPipe extractor (not served to this build): a paged list (search results, playlist items)
// read from the stand-in site; each page names the next one.
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * Unlike the NewPipe extractor, where each service implements getInitialPage and getPage itself,
 * this stub reads both from one JSON shape, an items array plus a next URL, and its page errors
 * are always an empty list.
 */
public abstract class ListExtractor<R extends InfoItem> extends Extractor {
    private InfoItemsPage<R> initialPage;
    private String name;

    protected ListExtractor(StreamingService service, String url) {
        super(service, url);
    }

    /** The site path (with query) of the first page. */
    protected abstract String firstPagePath();

    @Override
    protected void onFetchPage() throws IOException, ExtractionException {
        JSONObject o = fetchJson(firstPagePath());
        name = o.optString("name", "");
        initialPage = toPage(o);
    }

    public String getName() {
        assertPageFetched();
        return name;
    }

    public InfoItemsPage<R> getInitialPage() throws IOException, ExtractionException {
        assertPageFetched();
        return initialPage;
    }

    public InfoItemsPage<R> getPage(Page page) throws IOException, ExtractionException {
        if (page == null || page.getUrl() == null) throw new ExtractionException("Page doesn't contain an URL");
        return toPage(SiteClient.getJson(page.getUrl(), getExtractorLocalization(), getExtractorContentCountry()));
    }

    @SuppressWarnings("unchecked")
    private InfoItemsPage<R> toPage(JSONObject o) {
        List<R> items = new ArrayList<>();
        JSONArray arr = o.optJSONArray("items");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            items.add((R) InfoItem.fromJson(getService(), arr.optJSONObject(i)));
        }
        String next = o.optString("next", "");
        Page nextPage = next.isEmpty() || o.isNull("next") ? null : new Page(next, o.optString("nextId", null));
        return new InfoItemsPage<>(items, nextPage, Collections.emptyList());
    }

    public static class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page nextPage;
        private final List<Throwable> errors;

        public InfoItemsPage(List<T> items, Page nextPage, List<Throwable> errors) {
            this.items = items;
            this.nextPage = nextPage;
            this.errors = errors;
        }

        public boolean hasNextPage() {
            return nextPage != null;
        }

        public List<T> getItems() {
            return items;
        }

        public Page getNextPage() {
            return nextPage;
        }

        public List<Throwable> getErrors() {
            return errors;
        }
    }
}
