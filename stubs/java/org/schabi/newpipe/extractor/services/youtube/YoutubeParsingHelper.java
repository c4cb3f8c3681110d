// Stand-in for the NewPipe extractor (not served to this build): holds the consent choice; once accepted, the
// requests to the site carry the consent cookie.
package org.schabi.newpipe.extractor.services.youtube;

public final class YoutubeParsingHelper {
    private static volatile boolean consentAccepted;

    private YoutubeParsingHelper() {
    }

    public static void setConsentAccepted(boolean accepted) {
        consentAccepted = accepted;
    }

    public static boolean isConsentAccepted() {
        return consentAccepted;
    }
}
