/*
 * Cleans lyric text, either timed LRC or plain, one line at a time. cleanLrc and cleanPlain split
 * the text on any line-break style and pass each line to cleanLine. cleanLine decodes entities and
 * strips ruby readings, inline tags, karaoke timestamps, bracketed notes, parenthesised sound
 * cues, speaker markers and credit lines, while keeping any leading [mm:ss] stamps in front. Ruby
 * readings are stripped from the whole text before it is split, because an <rt> element can span
 * lines. They are stripped again on each line after entity decoding.
 */
package com.zenrorio.lfm;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LyricsCleaner {
    private LyricsCleaner() {}

    /**
     * Group 1 is the entity name without "&" and ";". Hex digits are limited to 6 and decimal
     * digits to 7, so the later parseInt cannot overflow an int.
     */
    private static final Pattern ENTITIES = SafeRegex.compile(
            "&(#(?:[xX][0-9a-fA-F]{1,6}|[0-9]{1,7})|amp|lt|gt|quot|apos|nbsp|hellip|ndash|mdash|lsquo|rsquo|ldquo|rdquo);",
            Pattern.CASE_INSENSITIVE);
    /**
     * The first alternative removes opening and closing tags of the listed elements, including
     * class forms such as <c.red>. The second removes inline karaoke times such as <01:02.345> or
     * <1:02:03,456>. Tags not in the list stay.
     */
    private static final Pattern MARKUP = SafeRegex.compile(
            "</?(?:c(?:\\.[^\\s>]*)?|b|i|u|ruby|rt|v|lang|font)(?:\\s[^>]*)?>|<(?:(?:\\d{1,2}):)?\\d{1,2}:\\d{2}[.,]\\d{3}>",
            Pattern.CASE_INSENSITIVE);
    /**
     * The match is lazy and uses DOTALL, so it stops at the first </rt>, or just before </ruby>
     * when the </rt> is missing, even across line breaks. If neither follows, nothing matches
     * here, and MARKUP later drops only the bare <rt> tag.
     */
    private static final Pattern RUBY_READING = SafeRegex.compile(
            "<rt(?:\\s[^>]*)?>.*?(?:</rt\\s*>|(?=</ruby\\s*>))",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Only matches at the start of the line. In "[00:12.34][01:05.00] Hi" it matches
     * "[00:12.34][01:05.00] ".
     */
    private static final Pattern STAMPS = SafeRegex.compile(
            "^(?:\\[\\d{1,3}:\\d{2}(?:[.,]\\d{1,3})?\\])+\\s*");
    /**
     * The lookahead spares timestamps. Other bracketed notes of up to 60 characters, such as
     * "[Chorus]", match; longer ones stay.
     */
    private static final Pattern BRACKETS = SafeRegex.compile(
            "\\[(?!\\d{1,3}:\\d{2}(?:[.,]\\d{1,3})?\\])[^\\]]{0,60}\\]");
    /**
     * Only innermost groups with 1 to 80 characters are found, because the content may not contain
     * parentheses.
     */
    private static final Pattern PARENS = SafeRegex.compile("\\(([^()]{1,80})\\)");
    private static final Pattern SPEAKER_PREFIX = SafeRegex.compile(
            "^(?:\\s*(?:>{2,}|\u00bb+)\\s*)+");
    /**
     * The whole line must match: one of the listed labels, an ASCII or full-width colon, then
     * non-blank text.
     */
    private static final Pattern CREDIT_LINE = SafeRegex.compile(
            "^(?:\u4f5c[\u8bcd\u8a5e\u66f2]|[\u8bcd\u8a5e\u66f2]|[\u7f16\u7de8]\u66f2)\\s*[:\uff1a]\\s*\\S.*$");

    /**
     * Only full, case-insensitive matches count. For example, "soft music", "door slams" and
     * "birds chirping" match, but "music box" does not.
     */
    private static final Pattern SOUND = SafeRegex.compile(
            "(?i)^(?:(?:soft |loud |upbeat |instrumental |background )?(?:music|applause|clapping|cheering|laughter|laughing|sighs?|sighing|silence|instrumental|singing)|(?:phone|telephone|clock|door|wind|rain|birds?)(?: (?:ringing|rings|ticking|ticks|closing|opens|slams?|blowing|chirping))?|m\u00fczik|muzik|alk\u0131\u015f|alkis|alk\u0131\u015flar|\u015fark\u0131 s\u00f6yleme|kahkaha|sessizlik|m\u00fasica|musica|aplausos|risas|musique|applaudissements|rires|musik|applaus|lachen|\u043c\u0443\u0437\u044b\u043a\u0430|\u0430\u043f\u043b\u043e\u0434\u0438\u0441\u043c\u0435\u043d\u0442\u044b|\u97f3\u4e50|\u97f3\u697d|\u62cd\u624b|\uc74c\uc545|\ubc15\uc218)$");

    /**
     * Removes entities, markup, bracketed notes, sound cues, speaker prefixes and credit lines
     * from one lyric line, keeping any leading timestamps.
     */
    static String cleanLine(String raw) {
        // Null gives "" rather than null, so callers can test isEmpty directly.
        if (raw == null) return "";
        // Entities are decoded before markup removal so that escaped tags such as &lt;b&gt; are
        // stripped too.
        String line = stripRubyAnnotations(decodeEntities(raw));
        line = MARKUP.matcher(line).replaceAll("");
        // A space rather than nothing stops "word[x]word" from joining into one word. Extra spaces
        // collapse later.
        line = BRACKETS.matcher(line).replaceAll(" ");
        Matcher parens = PARENS.matcher(line);
        StringBuffer out = new StringBuffer();
        while (parens.find()) {
            // The content is normalised before the test, so "(  Soft   Music )" is checked as
            // "Soft Music" and removed. "(oh yeah)" is kept verbatim.
            String inner = parens.group(1).trim().replaceAll("\\s+", " ");
            String repl = SOUND.matcher(inner).matches() ? " " : parens.group();
            // Quoting is required because kept text containing "$" or "\" would otherwise be read
            // as a group reference.
            parens.appendReplacement(out, Matcher.quoteReplacement(repl));
        }
        parens.appendTail(out);
        line = out.toString()
                .replace('\u266a', ' ').replace('\u266b', ' ')
                .replace('\u00a0', ' ')
                .replace("\u200e", "").replace("\u200f", "").replace("\ufeff", "")
                .trim();
        Matcher stamps = STAMPS.matcher(line);
        // The prefix is trimmed, so "[00:12.34]  Hello" becomes "[00:12.34]Hello". A non-empty
        // prefix implies find succeeded, which makes stamps.end() valid in the next line.
        String stampPrefix = stamps.find() ? stamps.group().trim() : "";
        String lyric = line.substring(stampPrefix.isEmpty() ? 0 : stamps.end());
        lyric = SPEAKER_PREFIX.matcher(lyric).replaceFirst("");
        lyric = lyric.replaceAll("[\\s\\p{Zs}]+", " ").trim();
        // The test runs on the text after the stamp, so a timed credit line collapses to its bare
        // stamp rather than to "".
        if (CREDIT_LINE.matcher(lyric).matches()) lyric = "";
        return stampPrefix + lyric;
    }

    /**
     * Lines that clean to "" are dropped, and every kept line ends with '\n'. The method returns
     * null, not "", when nothing survives.
     */
    static String cleanLrc(String lrc) {
        if (lrc == null) return null;
        String stripped = stripRubyAnnotations(lrc);
        StringBuilder sb = new StringBuilder();
        for (String line : stripped.split("\\r\\n|\\r|\\n")) {
            String cleaned = cleanLine(line);
            if (!cleaned.isEmpty()) sb.append(cleaned).append('\n');
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    static String cleanPlain(String text) {
        if (text == null) return null;
        String stripped = stripRubyAnnotations(text);
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps trailing empty lines. Blank source lines are kept as blanks to
        // preserve stanza breaks. Lines emptied by cleaning, such as "[Chorus]", are dropped. The
        // final trim removes blank lines at the start and end.
        for (String line : stripped.split("\\r\\n|\\r|\\n", -1)) {
            String cleaned = cleanLine(line);
            if (line.trim().isEmpty() || !cleaned.isEmpty()) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(cleaned);
            }
        }
        return sb.toString().trim();
    }

    /** Decodes numeric and a few named HTML entities, in two passes for double-escaped text. */
    static String decodeEntities(String input) {
        String current = input == null ? "" : input;
        // Two rounds turn "&amp;lt;" into "&lt;" and then into "<". A third level of escaping
        // stays partly encoded.
        for (int round = 0; round < 2; round++) {
            Matcher matcher = ENTITIES.matcher(current);
            StringBuffer out = new StringBuffer();
            while (matcher.find()) {
                // Lowercasing lets "&#X41;" pass the "#x" check below.
                String name = matcher.group(1).toLowerCase(Locale.ROOT);
                // Defaults to the original text, so entities that cannot be decoded stay as
                // written.
                String replacement = matcher.group();
                if (name.startsWith("#")) {
                    try {
                        int codepoint = name.startsWith("#x")
                                ? Integer.parseInt(name.substring(2), 16)
                                : Integer.parseInt(name.substring(1));
                        // Surrogates and control characters other than whitespace stay encoded.
                        // "&#9;" becomes a tab, while "&#1;" stays "&#1;".
                        if (Character.isValidCodePoint(codepoint)
                                && (codepoint < Character.MIN_SURROGATE || codepoint > Character.MAX_SURROGATE)
                                && (!Character.isISOControl(codepoint) || Character.isWhitespace(codepoint))) {
                            replacement = new String(Character.toChars(codepoint));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                } else {
                    switch (name) {
                        case "amp": replacement = "&"; break;
                        case "lt": replacement = "<"; break;
                        case "gt": replacement = ">"; break;
                        case "quot":
                        case "ldquo":
                        case "rdquo": replacement = "\""; break;
                        case "apos":
                        case "lsquo":
                        case "rsquo": replacement = "'"; break;
                        // Decodes to an ordinary space, not a no-break space.
                        case "nbsp": replacement = " "; break;
                        case "hellip": replacement = "\u2026"; break;
                        case "ndash": replacement = "\u2013"; break;
                        case "mdash": replacement = "\u2014"; break;
                        default: break;
                    }
                }
                // Quoting matters because "&#36;" decodes to "$".
                matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(out);
            current = out.toString();
        }
        return current;
    }

    static String stripRubyAnnotations(String value) {
        if (value == null) return null;
        // Null passes through as null, unlike decodeEntities, which returns "".
        return RUBY_READING.matcher(value).replaceAll("");
    }
}
