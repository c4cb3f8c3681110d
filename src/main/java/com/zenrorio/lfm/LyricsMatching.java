package com.zenrorio.lfm;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Title/artist cleaning and matching helpers used when matching tracks
 * against lyrics entries, plus the recording-version parsers.
 */
final class LyricsMatching {

    private LyricsMatching() {}

    /** Detects version vocabulary (live, remix, cover, acoustic, language
     *  editions, ...) in an already normalized name and appends one
     *  canonical token per detected version, each terminated by ';'.
     *  For "remix" and "live" the remaining edition phrase is appended
     *  as well ("live:<phrase>;"). Each entry is (token, regex). */
    private static void appendVersion(StringBuilder sb, String norm) {
        // Entries are spliced into the regex unescaped, so they must stay plain words. Table order
        // sets output order, which versionsCompatible ignores.
        String[][] VERSIONS = {
            {"live",     "live|canli|konser"},
            {"remix",    "remix|mix"},
            {"acoustic", "acoustic|akustik|unplugged"},
            {"cover",    "cover"},
            {"karaoke",  "karaoke|instrumental"},
            {"sped",     "sped up|speed up|nightcore"},
            {"slowed",   "slowed|slow reverb"},
            {"radio",    "radio edit"},
            {"extended", "extended"},
            {"short",    "short version"},
            // language editions
            {"english",  "english version|english|version inglesa"},
            {"spanish",  "spanish version|espanol|version espanola"},
            {"turkish",  "turkish version"},
            {"french",   "french version|version francaise"},
            {"german",   "german version"},
            {"italian",  "italian version"},
            {"portuguese","portuguese version"},
            {"korean",   "korean version"},
            {"japanese", "japanese version"},
            {"chinese",  "chinese version"},
            // translated editions
            {"translation", "translated|translation|ceviri"},
        };
        for (String[] v : VERSIONS) {
            // Word boundaries stop "mix" matching inside "remix" and "live" inside "olive". One
            // name can still yield several tokens, e.g. "live remix" gives both.
            Pattern p = Pattern.compile("(?:^|\\b)(?:" + v[1] + ")(?:\\b|$)");
            Matcher m = p.matcher(norm);
            if (m.find()) {
                // one canonical token per version
                if (sb.indexOf(v[0] + ";") < 0) sb.append(v[0]).append(';');
                // remix/live takes also record their edition phrase, so different
                // live or remix editions do not compare equal
                if ((v[0].equals("remix") || v[0].equals("live"))) {
                    // Example: norm "live at wembley" strips to "wembley" and appends
                    // "live:wembley;". The edition part is not de-duplicated; set comparison later
                    // absorbs repeats.
                    String edition = norm.replaceAll("\\b(?:official|music|video|audio|version|live|canli|konser|remix|mix|performance|at|from|in)\\b", " ").replaceAll("\\s+", " ").trim();
                    if (!edition.isEmpty()) sb.append(v[0]).append(':').append(edition).append(';');
                }
            }
        }
    }

    /** Normalized, space-free identities for an artist string: the primary
     *  artist without channel suffixes, and - when the name mixes Latin and
     *  non-Latin script - the Latin part and the non-Latin part separately. */
    private static List<String> artistAliases(String artist) {
        List<String> al = new ArrayList<>();
        // strip a leading "@" and trailing channel suffixes (official, vevo, topic, ...)
        String a = primaryArtist(artist).replaceFirst("^@", "")
                .replaceAll("(?iu)\\s*(?:[-\u2013\u2014]\\s*)?(?:official\\s*channel|official|officiel|vevo|topic|tv)\\s*$", "").trim();
        // The first alias is always present but may be empty, e.g. for a name of only punctuation.
        // artistMatches skips empty aliases.
        al.add(normalizeName(a).replace(" ", ""));
        // Latin letters, marks, digits and . ' - survive; every other run becomes a space.
        String lat = a.replaceAll("[^\\p{sc=Latin}\\p{M}\\p{N} .'-]+", " ").trim();
        // The complement: Latin-script runs and brackets are removed, leaving the non-Latin part.
        String nat = a.replaceAll("[\\p{sc=Latin}\\p{M}\\p{N} .'-]+", " ").replaceAll("[()\\[\\]]", " ").trim();
        // Split aliases are added only for mixed-script names; a single-script name keeps its one
        // alias.
        if (!lat.isEmpty() && !nat.isEmpty()) {
            al.add(normalizeName(lat).replace(" ", ""));
            al.add(normalizeName(nat).replace(" ", ""));
        }
        return al;
    }
    /**
     * True when any alias of the tag equals any alias of the uploader; null on either side never
     * matches.
     */
    static boolean artistMatches(String tag, String uploader) {
        if (tag == null || uploader == null) return false;
        for (String t : artistAliases(tag)) {
            for (String u : artistAliases(uploader)) {
                if (!t.isEmpty() && t.equals(u)) return true;
            }
        }
        return false;
    }

    /** Promo decorations in parentheses/brackets (official video, lyric,
     *  feat., live, remix, Turkish caption words, ...). */
    private static final Pattern NOISE_PARENS = SafeRegex.compile(
            "\\s*[\\(\\[](official|the official|offiziell|officiel|video oficial|clip officiel|from the |from [\"\u201c]|prod\\.?|lyric|audio|video|clip|music|hd|hq|4k|feat\\.?|ft\\.?|with|visualizer|remix|acoustic|live|cover|karaoke|version|versi[oó]n|performance|animated|radio|edit|extended|remaster|deluxe|bonus|explicit|clean|mono|stereo|t[üu]rk[çc]e|[çc]eviri|altyaz[ıi]l?[ıi]?|s[öo]zleri|[şs]ark[ıi] s[öo]zleri|klip|canl[ıi]|akustik|orij?inal)[^)\\]]*[)\\]]", Pattern.CASE_INSENSITIVE);
    /**
     * Applies only at the very end of the title and only after a '-' or '|' separator.
     */
    private static final Pattern NOISE_SUFFIXES = SafeRegex.compile(
            "\\s*[-|]\\s*(official\\s*(music\\s*)?video|official\\s*audio|lyric\\s*video|official\\s*clip|hd|hq|4k)\\s*$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MULTI_SPACES = SafeRegex.compile("\\s{2,}");
    /**
     * Drops everything from a space-delimited feat./ft./featuring credit to the end of the string.
     */
    private static final Pattern NOISE_FEAT = SafeRegex.compile("\\s+(?:feat\\.?|ft\\.?|featuring)\\s+.*$", Pattern.CASE_INSENSITIVE);
    /** Bracketed tags in lyric lines (e.g. "[Chorus]"), excluding LRC
     *  timestamps such as "[00:12.34]". */
    static final Pattern LYRIC_BRACKET_TAGS = SafeRegex.compile(
            "\\[(?!\\d{1,3}:\\d{2}[.,]\\d{2,3}\\])[^\\]]{0,60}\\]");
    /**
     * Whitespace is required on both sides, so hyphenated words like "word-word" are not split.
     */
    private static final Pattern DASH_SEP = SafeRegex.compile("\\s+[-–—]\\s+");
    /** A "|"-separated title segment that is only promo/caption noise. */
    private static final Pattern NOISE_SEGMENT = SafeRegex.compile(
            "^(?:official\\s*(?:music\\s*)?(?:video|audio|clip|visualizer|lyric\\s*video)|(?:lyric|lyrics)(?:\\s*video)?|visualizer|audio|video|hd|hq|4k|(?:resmi\\s*)?klip|canl[ıi](?:\\s*performans)?|akustik|s[öo]zleri|[şs]ark[ıi]\\s*s[öo]zleri|t[üu]rk[çc]e\\s*[çc]eviri|[çc]eviri|altyaz[ıi]l?[ıi]?|karaoke)$",
            Pattern.CASE_INSENSITIVE);

    /** Strips handles, promo decorations, language-edition parens, featuring
     *  credits, year tags and surrounding quotes from a track title. Returns
     *  the input unchanged when nothing would be left or cleaning fails. */
    static String cleanTrackName(String trackName) {
        try {
            if (trackName == null || trackName.isEmpty()) return trackName;
            String n = trackName.replaceAll("@\\w+", "");
            // Must run before NOISE_PARENS, which would remove the official-video paren but leave
            // a following year group behind.
            n = n.replaceAll("(?iu)\\s*[\\(\\[]official\\s+(?:music\\s+)?(?:video|audio|m/?v)[^\\)\\]]*[\\)\\]]\\s*\\(?(?:19|20)\\d{2}\\)?\\s*$", "");
            // The keyword must follow the bracket directly; the rest of the group, up to the first
            // ')' or ']', goes with it.
            n = NOISE_PARENS.matcher(n).replaceAll("");
            n = NOISE_SUFFIXES.matcher(n).replaceAll("");
            // parenthesized language editions
            n = n.replaceAll("(?iu)\\s*[\\(\\[](?:(?:english|spanish|turkish|french|german|italian|portuguese|korean|japanese|chinese)\\s+version|espa[ñn]ol|english|version\\s+fran[çc]aise|versi[oó]n\\s+(?:espa[ñn]ola|inglesa))[\\)\\]]", "");
            // Runs after the paren pass, so "(feat. X)" is already gone and only a bare credit is
            // cut here.
            n = NOISE_FEAT.matcher(n).replaceAll("");
            // trailing "Official Video"-style suffix, optionally followed by "(YEAR)"
            n = n.replaceAll("(?iu)\\s*[-\u2013\u2014|]?\\s*(?:official\\s+(?:music\\s+)?(?:video|audio|m/?v)|m/v|mv|video oficial|clip officiel|official music video|official visuali[sz]er)\\s*(?:\\(\\d{4}\\))?\\s*$", "");
            // Bracketed years are removed anywhere; parenthesized years only through the suffix
            // rules above.
            n = n.replaceAll("\\s*\\[(?:19|20)\\d{2}\\]", "");
            // Quotes and corner brackets are trimmed only at the two ends.
            n = n.replaceAll("^[\\s\"'‘“「『【]+|[\\s\"'’”」』】]+$", "");
            n = MULTI_SPACES.matcher(n).replaceAll(" ").trim();
            // A title made only of noise is returned as given, so non-empty input never yields an
            // empty result.
            return n.isEmpty() ? trackName : n;
        } catch (Exception e) {
            return trackName;
        }
    }

    /** Whole-token containment: needle must appear in haystack on word
     *  boundaries (space-separated). */
    static boolean containsTokens(String haystack, String needle) {
        // Expects normalized names with single spaces and no edge spaces. For example, "a b c"
        // contains "b c", but "ab c" does not contain "b".
        if (haystack.isEmpty() || needle.isEmpty()) return false;
        return (" " + haystack + " ").contains(" " + needle + " ");
    }

    static final int DURATION_TOLERANCE_SEC = 10;

    /** Duration guard: unknown durations pass; otherwise the video duration
     *  (seconds) and the track duration (milliseconds) must agree within
     *  {@link #DURATION_TOLERANCE_SEC}. */
    static boolean durationOk(double videoDuration, long trackDurationMs) {
        if (trackDurationMs <= 0 || videoDuration <= 0) return true; // unknown data can't prove a mismatch
        try {
            // Example: 215.0 s against 210000 ms differs by 5 s and passes; 221.0 s would fail.
            return Math.abs(videoDuration - trackDurationMs / 1000.0) <= DURATION_TOLERANCE_SEC;
        } catch (Exception ignore) { return true; }
    }

    /** True when position pos is not inside parentheses or brackets. */
    private static boolean isOutsideGroups(String s, int pos) {
        int depth = 0;
        for (int i = 0; i < pos; i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '[') depth++;
            else if (c == ')' || c == ']') {
                // Stray closers are ignored rather than driving depth negative. '(' and '[' count
                // alike.
                if (depth > 0) depth--;
            }
        }
        return depth == 0;
    }

    /** Substring containment on space-stripped names (min 5 chars). */
    static boolean looseContains(String a, String b) {
        String x = a.replace(" ", ""), y = b.replace(" ", "");
        // Below 5 characters, substring hits are too likely, so short names never match loosely.
        if (x.length() < 5 || y.length() < 5) return false;
        return x.contains(y) || y.contains(x);
    }

    static String normalizeName(String s) {
        if (s == null) return "";
        // lowercase, strip diacritics, map Turkish dotless i, collapse non-alphanumerics
        try {
            // A fixed locale keeps 'I' lowercasing to 'i' whatever the device locale. A dotless i
            // already in the text is mapped below.
            String n = s.toLowerCase(Locale.ENGLISH).trim();
            // Decomposes and drops combining marks, e.g. "é" becomes "e"; if that fails, the
            // accents stay.
            try { n = Normalizer.normalize(n, Normalizer.Form.NFD).replaceAll("\\p{M}+", ""); } catch (Exception ignore) {}
            // Output holds only letters, digits and single inner spaces, which containsTokens
            // relies on.
            return n.replace('\u0131', 'i')
                    .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        } catch (Exception e) { return s == null ? "" : s; }
    }

    /**
     * Parses "m:ss" or "h:mm:ss", e.g. "1:02:03" is 3723 s, i.e. 3723000 ms. Anything else, null
     * included, gives 0, which durationOk treats as unknown.
     */
    static long parseDurationMs(String text) {
        if (text == null) return 0;
        try {
            text = text.trim();
            if (!text.matches("\\d{1,2}(:\\d{2}){1,2}")) return 0;
            long seconds = 0;
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Long.parseLong(part);
            }
            return seconds * 1000L;
        } catch (Exception ignore) { return 0; }
    }

    /** Splits a "|"-separated title into {artist, track}, dropping noise
     *  segments and segments naming the uploader. Returns null when the
     *  title has no "|" or no usable segment remains. */
    static String[] parsePipedTitle(String uploaderTag, String rawSn) {
        try {
            if (rawSn == null || !rawSn.contains("|")) return null;
            // normalizeName(null) is "", so a missing uploader just disables uploader filtering.
            String tn = normalizeName(uploaderTag);
            // an uploader that equals the whole title says nothing about the artist
            if (!tn.isEmpty() && tn.equals(normalizeName(rawSn))) tn = "";
            String snClean = uploaderTag;
            List<String> segs = new ArrayList<>();
            for (String part : rawSn.replaceAll("@\\w+", " ").split("\\s*\\|\\s*")) {
                String p = part.trim();
                if (p.isEmpty() || NOISE_SEGMENT.matcher(p).matches()) continue;
                String npart = normalizeName(p);
                // Drops segments that name the uploader, in either direction or loosely.
                if (!tn.isEmpty() && (tn.equals(npart) || containsTokens(tn, npart)
                        || containsTokens(npart, tn) || looseContains(tn, npart))) continue;
                segs.add(p);
            }
            if (segs.isEmpty()) return null;
            if (tn.isEmpty()) snClean = null;
            // the uploader is named in the title, or only one segment is left:
            // the uploader is the artist and the segment is the track
            if (!tn.isEmpty() && containsTokens(normalizeName(rawSn), tn) || segs.size() < 2) {
                return new String[]{ snClean, segs.get(0) };
            }
            // Otherwise the first two segments are artist and track; further segments are ignored.
            return new String[]{ segs.get(0), segs.get(1) };
        } catch (Exception e) { return null; }
    }

    /** First performer of a multi-artist string ("A & B", "A feat. B", ...). */
    static String primaryArtist(String artist) {
        // Spaces are required around feat./ft./featuring/with but not around & and commas. A null
        // artist lands in the catch and returns null.
        try { return artist.split("(?i)\\s*[&,]\\s*|\\s+(?:feat\\.?|ft\\.?|featuring|with)\\s+")[0].trim(); }
        catch (Exception e) { return artist; }
    }

    /** Recording-version string for a title, built from parenthesized and
     *  bracketed parts, a version-like dash tail and trailing version words;
     *  empty for a plain recording. */
    static String recordingVersion(String title) {
        if (title == null) return "";
        StringBuilder sb = new StringBuilder();
        // Brackets do not nest here; a group ends at the first ')' or ']'.
        Matcher pm = Pattern.compile("[\\(\\[]([^\\)\\]]*)[\\)\\]]").matcher(title);
        while (pm.find()) appendVersion(sb, normalizeName(pm.group(1)));
        // dash tail such as "Song - Live At ..." or "Song - Radio Edit"
        Matcher dm = Pattern.compile("\\s+[-–—]\\s+([^–—]+)$").matcher(title);
        if (dm.find()) {
            String tail = normalizeName(dm.group(1));
            // Only tails led by version vocabulary count, so a song tail like "live forever" is
            // not a version.
            if (tail.matches("(?:live(?: at| from| in| version| session| performance| \\d).*|live|canli|akustik|acoustic|.*remix|cover|karaoke|instrumental|radio edit|extended.*|sped up.*|slowed.*)")) appendVersion(sb, tail);
        }
        // bare trailing version words
        String norm = normalizeName(title);
        // The whole title is passed, so both "Song Remix" and "Song (Remix)" end up as
        // "remix;remix:song;".
        if (norm.matches(".*\\b(?:remix|cover|karaoke|acoustic|akustik|sped up|slowed|instrumental)\\s*$"))
            appendVersion(sb, norm);
        return sb.toString();
    }

    /** Splits "X - Y" (exactly one top-level dash) into a pair, ordered so
     *  the part matching the uploader comes first. A third element "swap"
     *  marks a pair whose order could not be confirmed by the uploader.
     *  Returns null when the title cannot be split or names the uploader
     *  without either part matching it. */
    static String[] splitArtistTitle(String uploader, String title) {
        if (title == null) return null;
        try {
            String t = title.trim();
            Matcher m = DASH_SEP.matcher(t);
            // Every separator is counted and the last is kept; only a title with exactly one gets
            // split.
            int count = 0;
            int pos = -1;
            int sepLen = 0;
            while (m.find()) {
                count++;
                pos = m.start();
                sepLen = m.end() - m.start();
            }
            // A dash inside brackets, e.g. "Song (A - B)", is not a split point.
            if (count == 1 && isOutsideGroups(t, pos)) {
                String left = t.substring(0, pos).trim();
                String right = t.substring(pos + sepLen).trim();
                if (!left.isEmpty() && !right.isEmpty()) {
                    String cleanLeft = cleanTrackName(left);
                    String cleanRight = cleanTrackName(right);
                    String nu = normalizeName(uploader);
                    String nl = normalizeName(cleanLeft);
                    String nr = normalizeName(cleanRight);
                    // With no uploader to compare against, the order stays left-first and is
                    // flagged unconfirmed.
                    if (nu.isEmpty()) return new String[]{ cleanLeft, right, "swap" };
                    boolean leftIsUploader = nu.equals(nl) || containsTokens(nl, nu)
                            || containsTokens(nu, nl) || looseContains(nu, nl);
                    boolean rightIsUploader = nu.equals(nr) || containsTokens(nr, nu)
                            || containsTokens(nu, nr) || looseContains(nu, nr);
                    // The part returned second is the raw, uncleaned other side.
                    if (leftIsUploader) return new String[]{ cleanLeft, right };
                    if (rightIsUploader) return new String[]{ cleanRight, left };
                    // The uploader appears in the title, yet neither side is the uploader alone,
                    // so the split is too ambiguous.
                    if (containsTokens(normalizeName(t), nu)) return null;
                    return new String[]{ cleanLeft, right, "swap" };
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /** Removes bracketed tags and note symbols from a lyric line. */
    static String stripTagsFromLine(String line) {
        // Tags and note symbols become spaces so neighbouring words do not join. Timestamps
        // survive.
        return LYRIC_BRACKET_TAGS.matcher(line).replaceAll(" ").replace("\u266a", " ").replace("\u266b", " ")
                .replaceAll("\\s{2,}", " ").trim();
    }

    /** True when both titles clean and normalize to the same non-empty name. */
    static boolean titleIdentityMatches(String a, String b) {
        if (a == null || b == null) return false;
        String na = normalizeName(cleanTrackName(a));
        String nb = normalizeName(cleanTrackName(b));
        // Titles that normalize to nothing, e.g. only punctuation, never match.
        return !na.isEmpty() && na.equals(nb);
    }

    /**
     * Matching always uses the strict form, versions included.
     */
    static boolean titleMatches(String a, String b) { return titleMatchesStrict(a, b); }

    /** Same cleaned title and the same recording-version set. */
    static boolean titleMatchesStrict(String a, String b) {
        return a != null && b != null && titleIdentityMatches(a, b)
                && versionsCompatible(recordingVersion(a), recordingVersion(b));
    }

    /** Order-insensitive equality of two ';'-separated version strings. */
    static boolean versionsCompatible(String sva, String svb) {
        // Null counts as "". split drops trailing empties, so "live;" gives {"live"} and "" gives
        // {""}. Duplicates collapse and order is ignored.
        return new HashSet<>(Arrays.asList((sva == null ? "" : sva).split(";")))
                .equals(new HashSet<>(Arrays.asList((svb == null ? "" : svb).split(";"))));
    }
}
