// Stand-in for the NewPipe extractor (not served to this build): a parser for a localization whose language is
// a known ISO 639 language (with or without country), else null.
package org.schabi.newpipe.extractor.localization;

import java.util.Arrays;
import java.util.Locale;

public final class TimeAgoPatternsManager {
    private TimeAgoPatternsManager() {
    }

    public static TimeAgoParser getTimeAgoParserFor(Localization localization) {
        if (localization == null) return null;
        String lang = localization.getLanguageCode().toLowerCase(Locale.ROOT);
        return Arrays.asList(Locale.getISOLanguages()).contains(lang) ? new TimeAgoParser(localization) : null;
    }
}
