package com.zenrorio.lfm;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One line's karaoke timing.
 *
 * <p>{@link #of(String, long, long)} is the one entry point. It removes the line's
 * word-time stamps, collapses whitespace, splits the remaining text into words and gives
 * each word a <i>reveal</i> time: the moment it begins being sung.
 *
 * <p>When the line carries stamps, the words are laid into the segments between stamps;
 * otherwise they are spread across the line's window. Either way each word is weighted by
 * its estimated syllables plus any pause that follows it.
 *
 * <p>Tokenization has two paths:
 * <ul>
 *   <li><b>Word text</b>: runs of letters/digits plus <i>attached</i> characters
 *       (combining marks, ZWJ and variation selectors), joined across an apostrophe,
 *       hyphen or ZWNJ that sits between word characters.</li>
 *   <li><b>No word boundaries</b> (ideographs, kana): every character is its own unit,
 *       with attached combining/VS characters kept with their character.</li>
 * </ul>
 */
final class WordTimeline {

    /** Assumed duration of one syllable. */
    static final long SYLLABLE_MS = 330;

    /** Floor for a segment's estimated sung time. */
    private static final long MIN_LINE_MS = 700;

    /**
     * When the first word-stamp lies more than this before the line's start, all stamps
     * are shifted so that the first one lands on the line's start. Otherwise word-stamps
     * stay absolute.
     */
    private static final long REPEAT_STAMP_SLACK_MS = 1000;

    /**
     * A segment is filled to 92% of its window when the window is at most this many times
     * its estimated sung time; otherwise it takes 1.3 × the sung time, capped at the window.
     */
    private static final float FILL_FACTOR = 1.6f;

    /** Word-time stamp {@code <MM:SS.xx>} (or {@code :} before the fraction). */
    private static final Pattern WORD_STAMP =
            SafeRegex.compile("<(\\d{1,3}):(\\d{2})[.:](\\d{2,3})>");

    final String text;
    private final int[]  starts;   // wordStart[i], char offsets into text (word i starts here)
    private final int[]  ends;     // wordEnd[i]
    private final long[] times;    // wordTime[i], absolute ms


    private WordTimeline(String text, int[] starts, int[] ends, long[] times) {
        this.text = text; this.starts = starts; this.ends = ends; this.times = times;
    }


    /** Whether {@link #of(String, long, long)} can reveal {@code text} word-by-word. */
    static boolean hasWords(String text) {
        if (text == null) return false;
        // Stamps become spaces first, otherwise their digits would count as word characters.
        String clean = text.indexOf('<') >= 0 ? WORD_STAMP.matcher(text).replaceAll(" ") : text;
        for (int o = 0; o < clean.length(); ) {
            int cp = clean.codePointAt(o);
            if (isWordChar(cp) || isIdeographic(cp)) return true;
            o += Character.charCount(cp);
        }
        return false;
    }

    /** A joiner / combiner that has no letter of its own — always rides with what's before it. */
    private static boolean isAttached(int cp) {
        int t = Character.getType(cp);
        return t == Character.NON_SPACING_MARK
                || t == Character.COMBINING_SPACING_MARK
                || t == Character.ENCLOSING_MARK
                || cp == 0x200D                      // zero-width joiner
                || (cp >= 0xFE00 && cp <= 0xFE0F)    // variation selectors
                || (cp >= 0xE0100 && cp <= 0xE01EF);
    }

    private static boolean isIdeographic(int cp) {
        Character.UnicodeScript s;
        // UnicodeScript.of throws for code points outside the Unicode range; those count as not
        // ideographic.
        try { s = Character.UnicodeScript.of(cp); } catch (IllegalArgumentException e) { return false; }
        return s == Character.UnicodeScript.HAN
                || s == Character.UnicodeScript.HIRAGANA
                || s == Character.UnicodeScript.KATAKANA;
    }

    /** Viramas (vowel killers), which swallow the consonant they follow when syllabified. */
    private static boolean isVirama(int cp) {
        return cp == 0x094D || cp == 0x09CD || cp == 0x0A4D || cp == 0x0ACD
                || cp == 0x0B4D || cp == 0x0BCD || cp == 0x0C4D || cp == 0x0CCD
                || cp == 0x0D4D || cp == 0x0DCA;
    }

    /** Latin, Cyrillic and Greek vowels, lowercase and with diacritics decomposed away. */
    private static boolean isVowel(char c) {
        return switch (c) {
            case 'a', 'e', 'i', 'o', 'u', 'y', 'æ', 'ø', 'œ', 'ı', 'ə',
                 'а', 'е', 'ё', 'є', 'и', 'і', 'ї', 'о', 'у', 'ы', 'э', 'ю', 'я',
                 'α', 'ε', 'η', 'ι', 'ο', 'υ', 'ω' -> true;
            default -> false;
        };
    }

    /** Word characters for tokenizing: letters and digits of any script. */
    private static boolean isWordChar(int cp) { return Character.isLetterOrDigit(cp); }


    /**
     * Reveal times for {@code derived}, built from its own word-time stamps when present.
     */
    static WordTimeline of(String derived, long startMs, long endMs) {
        // A null line gives empty text and no words.
        String d   = derived != null ? derived : "";
        StringBuilder b = new StringBuilder(d.length());
        List<long[]> stamps = new ArrayList<>();   // {position in the cleaned text, ms}, in order
        Matcher m = WORD_STAMP.matcher(d);
        boolean found = m.find();

        boolean pair = false;
        for (int i = 0; i < d.length(); ) {
            if (found && m.start() == i) {
                // A stamp that follows whitespace points one past the current end, because the
                // separating space is only appended once the next word's first character arrives.
                // For "a <00:01.00>b" the cleaned text is "a b" and the stamp's position is 2,
                // where "b" starts.
                int pos = b.length() + ((pair && b.length() > 0) ? 1 : 0);
                stamps.add(new long[]{ pos, stampMsOf(m) });
                // The stamp's text is skipped entirely, so it never reaches the cleaned text.
                i = m.end();
                found = m.find();
                continue;
            }
            char c = d.charAt(i++);
            // Whitespace runs collapse to one space, and leading or trailing whitespace is
            // dropped. A stamp between two characters leaves them joined.
            if (Character.isWhitespace(c)) {
                pair = true;                              // whitespace marks a word separator
                continue;
            }
            if (pair && b.length() > 0) b.append(' ');
            b.append(c);
            pair = false;
        }
        String text = b.toString();

        // ── tokenize ──
        List<int[]> tokens = tokenize(text);
        int n = tokens.size();
        int[] ws = new int[n], we = new int[n];
        for (int i = 0; i < n; i++) { ws[i] = tokens.get(i)[0]; we[i] = tokens.get(i)[1]; }
        long[] times = new long[n];
        // With no words the arrays are empty and activeWord returns -1.
        if (n == 0) return new WordTimeline(text, ws, we, times);

        // ── syllable weight per token
        float[] w = new float[n];
        // Each weight is at least 1 because syllables never returns less.
        for (int i = 0; i < n; i++) w[i] = syllables(text, ws[i], we[i]) + pauseAfter(text, we[i]);

        // ── no stamps: one run across the line
        if (stamps.isEmpty()) {
            stampeRun(times, w, 0, n, startMs, endMs);
            return new WordTimeline(text, ws, we, times);
        }

        // ── when the first stamp lies well before the line's start, shift all stamps so
        // that it lands on the line's start.
        long delta = stamps.get(0)[1] < startMs - REPEAT_STAMP_SLACK_MS
                ? startMs - stamps.get(0)[1]
                : 0L;

        // ── stamps: lay words into their segments between stamps. ──
        int s = -1, prevS = -1, segStart = 0;
        // The extra pass with i == n flushes the last segment.
        for (int i = 0; i <= n; i++) {
            if (i < n) {
                while (s + 1 < stamps.size() && stamps.get(s + 1)[0] <= ws[i]) s++;
                // The first word only fixes which stamp governs the first segment, so it never
                // triggers a flush.
                if (i == 0) prevS = s;
                if (s == prevS) continue;
            }
            // Words before the first stamp start at the line's start, and no segment starts
            // earlier than that.
            long segStart2 = prevS >= 0 ? Math.max(startMs, stamps.get(prevS)[1] + delta) : startMs;
            // Never start before the previous segment's last reveal, so times stay nondecreasing
            // across segments; activeWord's binary search depends on that order.
            if (segStart > 0) segStart2 = Math.max(segStart2, times[segStart - 1]);
            // The segment ends at the next stamp, or at the line's end after the last stamp. If
            // that is not after the segment's start, stampeRun makes up a window of its own.
            long segEnd = (prevS + 1) < stamps.size() ? stamps.get(prevS + 1)[1] + delta : endMs;
            stampeRun(times, w, segStart, i, segStart2, segEnd);
            prevS = s; segStart = i;
        }
        return new WordTimeline(text, ws, we, times);
    }

    /**
     * Estimated syllables in the token {@code [a, z)}: 1 for a single ideograph, otherwise
     * per-script heuristics plus a vowel-group count over the remaining characters.
     */
    static float syllables(String text, int a, int z) {
        String tok = text.substring(a, z);
        // The token must hold at least one char; tokenize never yields an empty one.
        int cp0 = tok.codePointAt(0);
        // One CJK char + any attached characters — sung as one unit.
        if (isIdeographic(cp0) && skipAttached(tok, Character.charCount(cp0)) == tok.length()) return 1f;
        float syl = 0;
        StringBuilder latin = null;
        int arabicLetters = 0, thaiLetters = 0;
        for (int o = 0; o < tok.length(); ) {
            int cp = tok.codePointAt(o);
            o += Character.charCount(cp);
            Character.UnicodeScript s;
            try { s = Character.UnicodeScript.of(cp); }
            catch (IllegalArgumentException e) { continue; }
            switch (s) {
                case ARABIC, HEBREW, SYRIAC, THAANA -> {
                    // Cursive: a word reads as ~half as many syllables as it has letters.
                    if (Character.isLetter(cp)) arabicLetters++;
                }
                case DEVANAGARI, BENGALI, GURMUKHI, GUJARATI, ORIYA, TAMIL,
                     TELUGU, KANNADA, MALAYALAM, SINHALA -> {
                    // Each letter counts one; each virama takes one away.
                    if (Character.isLetter(cp)) syl += 1;
                    else if (isVirama(cp)) syl -= 1;
                }
                case THAI, LAO, KHMER, MYANMAR, TIBETAN -> {
                    if (Character.isLetter(cp)) thaiLetters++;
                }
                case HANGUL -> {
                    if (cp >= 0xAC00 && cp <= 0xD7A3) syl += 1;
                    else if (Character.isLetter(cp)) syl += 1f / 3f;  // ~3 jamo to a syllable
                }
                // Digits, apostrophes and hyphens inside a token land here too; vowelGroups skips
                // non-letters, and a hyphen ends a vowel run.
                default -> {
                    // Every other script is counted by vowel groups once the whole token is in.
                    if (latin == null) latin = new StringBuilder(tok.length());
                    latin.appendCodePoint(cp);
                }
            }
        }
        // Math.round rounds halves up: 5 Arabic letters give 3 syllables, 5 Thai letters give 2.
        syl += Math.round(arabicLetters / 2f) + Math.round(thaiLetters / 2.5f);
        if (latin != null) syl += vowelGroups(latin.toString());
        return Math.max(1f, syl);
    }

    /** {@code at} advanced past any attached characters. */
    private static int skipAttached(String text, int at) {
        while (at < text.length()) {
            int cp = text.codePointAt(at);
            if (!isAttached(cp)) break;
            at += Character.charCount(cp);
        }
        return at;
    }

    /**
     * Splits text into letter/digit word-runs, keeping attached characters with their base
     * and intra-word apostrophes and hyphens ({@code don't, well-known}) in one word; each
     * ideograph is a word of its own.
     */
    private static List<int[]> tokenize(String s) {
        List<int[]> out = new ArrayList<>();
        for (int o = 0; o < s.length(); ) {
            int cp0 = s.codePointAt(o);
            int l0 = Character.charCount(cp0);
            if (isIdeographic(cp0)) {
                int e = skipAttached(s, o + l0);
                out.add(new int[]{ o, e });
                o = e;
                continue;
            }
            // Punctuation, spaces and marks with no base before them are skipped, not tokenized.
            if (!isWordChar(cp0)) { o += l0; continue; }
            int a = o, z = o + l0;
            while (z < s.length()) {
                int cp = s.codePointAt(z);
                // An ideograph right after letters starts a token of its own.
                if (isIdeographic(cp)) break;     // each ideograph is its own word
                if (isWordChar(cp) || isAttached(cp)) { z += Character.charCount(cp); continue; }
                // A joiner only stays in the word when a non-ideographic word character follows
                // it, so "don't" is one token but the hyphen in "rock-" is left out.
                if ((cp == '\'' || cp == '’' || cp == '-' || cp == 0x200C)   // 0x200C: ZWNJ
                        && z + 1 < s.length() && isWordChar(s.codePointAt(z + 1))
                        && !isIdeographic(s.codePointAt(z + 1))) {
                    z += Character.charCount(cp); continue;
                }
                break;
            }
            out.add(new int[]{ a, z });
            o = z;
        }
        return out;
    }

    /**
     * Syllable estimate for a cluster: lowercase and strip diacritics, then each maximal run
     * of vowel letters counts one (ou, ai, eau, aa), and a cluster without vowels counts a
     * third of its letters, at least one (rhythm).
     *
     * @param cluster the characters of one word not handled by a script heuristic
     * @return the estimated syllable count, {@code 0} when there are no letters or digits
     */
    private static float vowelGroups(String cluster) {
        // NFD after lowercasing splits "é" into "e" plus a mark. The mark is skipped below, so the
        // base vowel still counts: "café" gives 2.
        String s = Normalizer.normalize(cluster.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        int letters = 0, groups = 0;
        boolean inGroup = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int t = Character.getType(c);
            if (t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK) continue;
            if (!Character.isLetterOrDigit(c)) { inGroup = false; continue; }
            letters++;
            boolean vowel = isVowel(c);
            if (vowel && !inGroup) groups++;
            inGroup = vowel;
        }
        if (letters == 0) return 0f;
        // A vowel-less run counts a third of its letters, rounded, at least 1: "psst" gives 1 and
        // "1234567" gives 2.
        return groups > 0 ? groups : Math.max(1f, Math.round(letters / 3f));
    }

    /** Spreads the words {@code [a, b)} by weight over the segment starting at {@code startMs}. */
    private static void stampeRun(long[] times, float[] w, int a, int b, long startMs, long endMs) {
        float total = 0;
        for (int i = a; i < b; i++) total += w[i];
        // With a total weight of 3, prat = max(700, 990) = 990. A 1500 ms window is at most 1.6 ×
        // 990 = 1584, so hold = 1380. A 3000 ms window is not, so hold = min(3000, 1287) = 1287.
        long prat = Math.max(MIN_LINE_MS, Math.round(SYLLABLE_MS * total));
        // When the end is not after the start, the window is 1.3 × prat, and hold becomes 92% of
        // that.
        long window = endMs > startMs ? endMs - startMs : Math.round(prat * 1.3f);
        long hold = window <= FILL_FACTOR * prat ? Math.round(window * 0.92f)
                                                 : Math.min(window, Math.round(prat * 1.3f));
        float acc = 0;
        // acc is the weight of the words before i, added after i++, so the first word of a run
        // always lands exactly on startMs.
        for (int i = a; i < b; i++, acc += w[i - 1]) {
            times[i] = startMs + (total > 0 ? Math.round(hold * (acc / total)) : 0);
        }
    }

    /** A stamp match {@code <MM:SS.xx>} as milliseconds (the fraction is 2 or 3 digits). */
    private static long stampMsOf(Matcher m) {
        String f = m.group(3);
        // Two digits are hundredths: "<01:02.50>" is 60000 + 2000 + 500 = 62500 ms.
        long ms = Long.parseLong(f) * (f.length() == 2 ? 10 : 1);
        return Long.parseLong(m.group(1)) * 60_000 + Long.parseLong(m.group(2)) * 1000 + ms;
    }

    /**
     * Extra weight for punctuation following the token, so a comma or full stop slows the
     * pace. An en or em dash pauses like a comma; a hyphen does not.
     */
    private static float pauseAfter(String text, int at) {
        int j = at;
        while (j < text.length() && text.charAt(j) == ' ') j++;
        if (j >= text.length()) return 0;
        char c = text.charAt(j);
        if (c == ',' || c == ';' || c == ':'
                || c == 0x2013 || c == 0x2014 || c == 0x061B || c == 0x060C
                || c == 0x3001 || c == 0xFF0C || c == 0xFF1A || c == 0xFF1B) return 0.6f;
        if (c == '.' || c == '!' || c == '?' || c == 0x0964 || c == 0x0965
                || c == 0x3002 || c == 0x2026 || c == 0x061F || c == 0x06D4
                || c == 0xFF01 || c == 0xFF1F) return 1.0f;
        return 0;
    }


    /**
     * The word to light at time {@code ms}: the last whose reveal time has been reached, or
     * the first word before any has been reached. {@code -1} when there are no words.
     */
    int activeWord(long ms) {
        if (times.length == 0) return -1;
        int lo = 0, hi = times.length - 1, ans = 0;
        // Finds the last index with times[mid] <= ms. ans starts at 0, so a time before the first
        // reveal still lights word 0.
        while (lo <= hi) { int mid = (lo + hi) >>> 1; if (times[mid] <= ms) { ans = mid; lo = mid + 1; } else hi = mid - 1; }
        return ans;
    }

    /** Number of timed words. */
    int wordCount() { return starts.length; }

    /** Char offsets of word {@code i} within {@link #text}; {@code start..end} is the word. */
    int wordStart(int i) { return starts[i]; }
    int wordEnd(int i)   { return ends[i]; }

    /** Absolute reveal time of word {@code i}: when it becomes visible. */
    long wordTime(int i) { return times[i]; }
}
