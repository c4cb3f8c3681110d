// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// What a "last page" house ad shows.
package com.cleversolutions.ads;

public class LastPageAdContent {
    private final String headline;
    private final String adText;
    private final String destinationURL;
    private final String imageURL;
    private final String iconURL;

    public LastPageAdContent(String headline, String adText, String destinationURL, String imageURL, String iconURL) {
        this.headline = headline;
        this.adText = adText;
        this.destinationURL = destinationURL;
        this.imageURL = imageURL;
        this.iconURL = iconURL;
    }

    public String getHeadline() { return headline; }

    public String getAdText() { return adText; }

    public String getDestinationURL() { return destinationURL; }

    public String getImageURL() { return imageURL; }

    public String getIconURL() { return iconURL; }
}
