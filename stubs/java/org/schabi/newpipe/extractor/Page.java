// Stand-in for the NewPipe extractor (not served to this build): the address of a further page of a list.
package org.schabi.newpipe.extractor;

public class Page {
    private final String url;
    private final String id;

    public Page(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public byte[] getBody() {
        return null;
    }
}
