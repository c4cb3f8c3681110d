// Stand-in for the NewPipe extractor (not served to this build): a thumbnail's address.
package org.schabi.newpipe.extractor;

public class Image {
    private final String url;

    public Image(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
