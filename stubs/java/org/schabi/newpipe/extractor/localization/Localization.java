// Stand-in for the NewPipe extractor (not served to this build): the language (and optional country) asked of
// the site.
package org.schabi.newpipe.extractor.localization;

import java.util.Locale;

public class Localization {
    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode) {
        this(languageCode, null);
    }

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode != null ? languageCode : "";
        this.countryCode = countryCode != null ? countryCode : "";
    }

    public static Localization fromLocale(Locale locale) {
        return new Localization(locale.getLanguage(), locale.getCountry());
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /** "en" or "en-US". */
    public String getLocalizationCode() {
        return languageCode + (countryCode.isEmpty() ? "" : "-" + countryCode);
    }
}
