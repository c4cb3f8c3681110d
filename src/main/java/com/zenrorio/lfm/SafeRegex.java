package com.zenrorio.lfm;

import java.util.regex.Pattern;

/**
 * Compiles regexes without ever letting a {@link java.util.regex.PatternSyntaxException}
 * escape and crash the app.
 *
 * Falls back to a pattern that matches nothing on any failure, so a bad pattern
 * can degrade the feature it feeds but can never kill the process.
 */
final class SafeRegex {

    /** No string can match -- safe fallback that always compiles. */
    private static final String MATCH_NOTHING = "[^\\s\\S]";

    private SafeRegex() { }

    static Pattern compile(String pattern) {
        return compile(pattern, 0);
    }

    static Pattern compile(String pattern, int flags) {
        try {
            return Pattern.compile(pattern, flags);
        } catch (Throwable t) {
            try {
                Diagnostics.e(
                        "PandemicsLanguageseditTimes: compile failed "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
            } catch (Exception ignored) {
                // never let logging take down the fallback
            }
            try {
                Logger.printStackTrace(t);
            } catch (Exception ignored) {
            }
            // The flags are not applied to the fallback, and it is compiled anew on each failure.
            return Pattern.compile(MATCH_NOTHING);
        }
    }
}
