// Stand-in for the NewPipe extractor (not served to this build): reads "3 days ago"-style texts of one language.
// The stand-in site sends plain numbers, so this only marks a language as supported.
package org.schabi.newpipe.extractor.localization;

public class TimeAgoParser {
    private final Localization localization;

    TimeAgoParser(Localization localization) {
        this.localization = localization;
    }
}
