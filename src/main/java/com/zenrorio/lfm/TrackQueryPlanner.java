/*
 * Turns a video's channel name and title, or authoritative artist and title metadata, into at most
 * four artist/title search queries ordered by confidence, and scores lyric metadata against those
 * queries. plan guards planUnguarded, which tries strategies in a fixed order: a bracketed artist
 * prefix, dash-split segments, a quoted title, channel-credited segments, then a fallback. Each
 * later strategy runs only while no query exists yet, and add cleans, deduplicates and caps every
 * query. enriched and metadataPlan build queries from metadata once preservesTitleIdentity has
 * confirmed it names the same song as the video. rank, acceptsMetadata and timingCompatible then
 * compare a query with a result's artist, title, version, credits and duration.
 */
package com.zenrorio.lfm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TrackQueryPlanner {
    /**
     * Three alternatives, each capturing 2 to 100 characters: straight or curly double quotes in
     * group 1; single quotes not touching a letter outside, with inner apostrophes allowed before
     * a letter so "'Don't Go'" keeps "Don't Go", in group 2; CJK corner or lenticular brackets in
     * group 3.
     */
    private static final Pattern QUOTED = SafeRegex.compile("[\"“]([^\"”]{2,100})[\"”]|(?<!\\p{L})['‘]((?:[^'’]|['’](?=\\p{L})){2,100})['’](?!\\p{L})|[「『【]([^」』】]{2,100})[」』】]");
    /**
     * A dash splits only when whitespace surrounds it, so hyphenated names like "Jay-Z" stay
     * whole; a pipe splits with or without spaces, and a colon only when whitespace follows it.
     */
    private static final Pattern SPLIT = SafeRegex.compile("\\s+[–—-]\\s+|\\s*\\|\\s*|:\\s+");
    /**
     * Matches a whole string that contains any listed word as a whole word, in any case; a segment
     * like "XYZ Records" is then treated as a label or channel, not an artist.
     */
    private static final Pattern CHANNEL = SafeRegex.compile(
            "(?iu).*(?:\\blabels?\\b|\\brecords?\\b|\\bstudios?\\b|\\bentertainment\\b|\\blyrics?\\b|\\beurovision\\b|\\bseries\\b|\\bm[üu]zik\\b|\\bmusicplay\\b|\\bmuzikplay\\b|\\bvevo\\b).*",
            Pattern.CASE_INSENSITIVE);
    static final int MAX_QUERIES = 4;

    /**
     * One search candidate; sourceCredits is the raw text that creditsCompatible searches for
     * featured artists named by a result.
     */
    static final class Query {
        final String artist, title, version;
        final int confidence;
        final long durationMs;
        final boolean manual;
        final String sourceCredits;

        /**
         * Defaults sourceCredits to "artist title".
         */
        Query(String artist, String title, String version, int confidence, long durationMs, boolean manual) {
            this(artist, title, version, confidence, durationMs, manual, artist + " " + title);
        }

        /**
         * Null artist, title and version become empty strings, so callers can test isEmpty without
         * null checks.
         */
        private Query(String artist, String title, String version, int confidence, long durationMs,
                      boolean manual, String sourceCredits) {
            this.artist = artist == null ? "" : artist;
            this.title = title == null ? "" : title;
            this.version = version == null ? "" : version;
            this.confidence = confidence;
            this.durationMs = durationMs;
            this.manual = manual;
            this.sourceCredits = sourceCredits;
        }
    }

    private TrackQueryPlanner() {
    }

    /**
     * A duration of zero or less on either side skips the durationOk check, so unknown durations
     * never cause rejection here.
     */
    static boolean acceptsMetadata(Query query, String metadataArtist, String metadataTitle, double metadataDurationSecs) {
        return rank(query, metadataArtist, metadataTitle, metadataDurationSecs, false) >= 0 && (query.durationMs <= 0 || metadataDurationSecs <= 0 ||
                LyricsMatching.durationOk(metadataDurationSecs, query.durationMs));
    }

    private static void add(List<Query> out, String artist, String title, String version, int confidence,
                            long durationMs, boolean manual) {
        artist = cleanArtist(artist);
        title = trimWrappers(LyricsMatching.cleanTrackName(title));
        // The cap is checked here, so once four queries exist, any later add call from any
        // strategy silently does nothing.
        if (title.isEmpty() || obviousUploadLabel(title) || out.size() >= MAX_QUERIES) return;
        for (Query existing : out) {
            if (LyricsMatching.normalizeName(existing.artist).equals(LyricsMatching.normalizeName(artist)) &&
                    LyricsMatching.normalizeName(existing.title).equals(LyricsMatching.normalizeName(title)))
                return;
        }
        out.add(new Query(artist, title, version, confidence, durationMs, manual));
        // Titles mixing CJK and Latin text also get one query per script, at slightly lower confidence.
        if (title.matches(".*[\\p{sc=Han}\\p{sc=Hangul}\\p{sc=Hiragana}\\p{sc=Katakana}].*") &&
                title.matches(".*[A-Za-z].*")) {
            // Removes runs of Latin letters, digits and punctuation, leaving the other script:
            // "Lemon 檸檬" gives "檸檬", and the next step gives "Lemon". Neither variant goes through
            // the duplicate check above.
            String ascii = title.replaceAll("[\\p{sc=Latin}\\p{N}\\p{Punct}]+", " ").trim();
            if (!ascii.isEmpty() && out.size() < MAX_QUERIES) out.add(new Query(artist, ascii, version, confidence - 5, durationMs, manual));
            String mixedLatin = title.replaceAll("[^\\p{sc=Latin}\\p{N} .'-]+", " ").trim();
            if (!mixedLatin.isEmpty() && out.size() < MAX_QUERIES)
                out.add(new Query(artist, mixedLatin, version, confidence - 5, durationMs, manual));
        }
    }

    /**
     * Returns both cleaned halves of a two-part title only when exactly one half contains Latin
     * letters and exactly one contains Han, Hangul, kana or Arabic, as in "夜に駆ける - Racing Into The
     * Night". Any other shape, including three parts, gives an empty list.
     */
    private static List<String> bilingualDashAliases(String metadataTitle) {
        if (metadataTitle == null) return Collections.emptyList();
        List<String> parts = dashPair(metadataTitle);
        if (parts.size() != 2) return Collections.emptyList();
        String left = LyricsMatching.cleanTrackName(parts.get(0)), right = LyricsMatching.cleanTrackName(parts.get(1));
        boolean leftLatin = left.matches(".*\\p{sc=Latin}.*"), rightLatin = right.matches(".*\\p{sc=Latin}.*");
        boolean leftOther = left.matches(".*[\\p{sc=Han}\\p{sc=Hangul}\\p{sc=Hiragana}\\p{sc=Katakana}\\p{sc=Arabic}].*");
        boolean rightOther = right.matches(".*[\\p{sc=Han}\\p{sc=Hangul}\\p{sc=Hiragana}\\p{sc=Katakana}\\p{sc=Arabic}].*");
        return leftLatin != rightLatin && leftOther != rightOther && (leftLatin || rightLatin) &&
                (leftOther || rightOther) ? Arrays.asList(left, right) : Collections.<String>emptyList();
    }

    /**
     * Besides channelMatches, accepts a channel that begins a longer credit: "daft punk" matches
     * "daft punk pharrell williams" because it is at least four characters and the credit adds no
     * more than two words. channel must not be null here, because trustworthyChannel dereferences
     * it.
     */
    private static boolean channelCreditMatches(String channel, String artist) {
        if (channelMatches(channel, artist)) return true;
        String c = LyricsMatching.normalizeName(cleanArtist(channel));
        String a = LyricsMatching.normalizeName(cleanArtist(artist));
        return trustworthyChannel(channel) && c.length() >= 4 && a.startsWith(c + " ") &&
                a.split(" ").length <= c.split(" ").length + 2;
    }

    /**
     * After normalizeName, the names match if they are equal, if artistMatches accepts them, or if
     * they are equal once spaces are removed and at least four characters remain, so "Black Pink"
     * matches "Blackpink".
     */
    private static boolean channelMatches(String channel, String artist) {
        if (channel == null || channel.isEmpty() || artist == null || artist.isEmpty()) return false;
        String c = LyricsMatching.normalizeName(cleanArtist(channel));
        String a = LyricsMatching.normalizeName(cleanArtist(artist));
        return c.equals(a) || LyricsMatching.artistMatches(channel, artist) ||
                (a.replace(" ", "").length() >= 4 && c.replace(" ", "").equals(a.replace(" ", "")));
    }

    static String cleanArtist(String raw) {
        if (raw == null) return "";
        String trimmed = raw.trim();
        raw = LyricsMatching.primaryArtist(trimmed.replaceFirst("^@", ""));
        // Only handles get camel-case splitting, so "@DuaLipa" becomes "Dua Lipa" while an
        // ordinary "DuaLipa" stays joined.
        if (trimmed.startsWith("@")) raw = raw.replaceAll("(?<=\\p{Ll})(?=\\p{Lu})", " ");
        // Strips one trailing channel suffix in any case, optionally after a dash: "Adele - Topic"
        // becomes "Adele", "Official Channel" and "VEVO" go the same way.
        raw = raw.replaceAll("(?iu)\\s*(?:[-–—]\\s*)?(?:official\\s*channel|official|officiel|vevo|topic|tv)\\s*$", "").trim();
        // A name mixing CJK and Latin keeps the script it starts with, ignoring leading spaces and
        // brackets: "IU (아이유)" becomes "IU", and "아이유 (IU)" becomes "아이유".
        if (raw.matches(".*[\\p{sc=Han}\\p{sc=Hangul}\\p{sc=Hiragana}\\p{sc=Katakana}].*") &&
                raw.matches(".*[A-Za-z].*")) {
            String leading = raw.replaceAll("^[\\s\\(\\[]+", "");
            raw = !leading.isEmpty() && Character.UnicodeScript.of(leading.codePointAt(0)) == Character.UnicodeScript.LATIN
                    ? raw.replaceAll("[\\p{sc=Han}\\p{sc=Hangul}\\p{sc=Hiragana}\\p{sc=Katakana}()\\[\\]]+", " ")
                    .trim() : raw.replaceAll("[\\p{sc=Latin}\\p{N}()\\[\\]]+", " ").trim();
        }
        return trimWrappers(raw);
    }

    /**
     * Collects the names after feat, ft or featuring in the metadata title, split on commas, "&"
     * and "and", plus every metadata artist after the first. Each non-empty normalized name must
     * be found by containsTokens in the query's sourceCredits. For "Calvin Harris, Dua Lipa", a
     * video whose text never mentions Dua Lipa fails. With no extra credits the result is true.
     */
    private static boolean creditsCompatible(Query query, String artist, String title) {
        String source = LyricsMatching.normalizeName(query.sourceCredits);
        List<String> credits = new ArrayList<>();
        // The first metadata artist is left out because rank and timingCompatible check it
        // separately with artistMatches.
        Matcher feature = Pattern.compile("(?iu)\\b(?:feat\\.?|ft\\.?|featuring)\\s+([^\\)\\]\\|]+)")
                .matcher(title == null ? "" : title);
        while (feature.find()) Collections.addAll(credits, feature.group(1).split("(?iu)\\s*[,&]\\s*|\\s+and\\s+"));
        String[] all = (artist == null ? "" : artist).split("(?iu)\\s*[,&]\\s*|\\s+(?:feat\\.?|ft\\.?|featuring)\\s+");
        for (int i = 1; i < all.length; ++i) credits.add(all[i]);
        for (String credit : credits) {
            String name = LyricsMatching.normalizeName(LyricsMatching.cleanTrackName(credit));
            if (!name.isEmpty() && !LyricsMatching.containsTokens(source, name)) return false;
        }
        return true;
    }

    /**
     * Parts after the second must all be noise, so "Artist - Song - Official Video" yields three
     * parts, with callers using the first two, while "A - B - C" yields an empty list.
     */
    private static List<String> dashPair(String value) {
        List<String> parts = new ArrayList<>();
        Matcher m = SPLIT.matcher(value);
        int start = 0;
        while (m.find()) {
            // A separator inside brackets, as in "Song (Live - Remix)", is skipped without moving
            // start, so that text stays in the current part.
            if (!outsideGroups(value, m.start())) continue;
            String part = value.substring(start, m.start()).trim();
            if (!part.isEmpty()) parts.add(part);
            start = m.end();
        }
        String tail = value.substring(start).trim();
        if (!tail.isEmpty()) parts.add(tail);
        if (parts.size() < 2) return Collections.emptyList();
        for (int i = 2; i < parts.size(); ++i) if (!noise(parts.get(i))) return Collections.emptyList();
        return parts;
    }

    /**
     * Mismatched metadata yields no queries at all. Otherwise the video title's recording version
     * overrides the planned one when it is non-empty. sourceCredits joins all four inputs, so a
     * featured artist named in any of them passes creditsCompatible.
     */
    static List<Query> enriched(String channel, String videoTitle, String authoritativeArtist,
                                String authoritativeTitle, long durationMs) {
        if (!preservesTitleIdentity(channel, videoTitle, authoritativeArtist, authoritativeTitle))
            return Collections.emptyList();
        String version = LyricsMatching.recordingVersion(videoTitle);
        String sourceCredits = (channel == null ? "" : channel) + " " +
                (videoTitle == null ? "" : videoTitle) + " " +
                (authoritativeArtist == null ? "" : authoritativeArtist) + " " +
                (authoritativeTitle == null ? "" : authoritativeTitle);
        List<Query> planned = metadataPlan(authoritativeArtist, authoritativeTitle, durationMs);
        List<Query> out = new ArrayList<>();
        for (Query query : planned) {
            out.add(new Query(query.artist, query.title,
                    version.isEmpty() ? query.version : version, query.confidence,
                    durationMs, false, sourceCredits));
        }
        return Collections.unmodifiableList(out);
    }

    private static boolean likelyChannel(String value) {
        return CHANNEL.matcher(value).matches();
    }

    private static List<Query> metadataPlan(String artist, String title, long durationMs) {
        List<String> bilingual = bilingualDashAliases(title);
        // If the metadata artist matches either half, the title is really "artist - title" rather
        // than two languages, so the normal plan is used instead.
        if (bilingual.size() == 2 && !channelMatches(artist, bilingual.get(0)) &&
                !channelMatches(artist, bilingual.get(1))) {
            ArrayList<Query> out = new ArrayList<>();
            for (String alias : bilingual) add(out, artist, alias, LyricsMatching.recordingVersion(title),
                    95, durationMs, false);
            return out;
        }
        List<Query> planned = plan(artist, title, durationMs, false);
        // The plan is reused only when its best query has an artist and confidence of at least 60,
        // the lowest that rank accepts; otherwise the raw pair is queried at 95.
        if (!planned.isEmpty() && planned.get(0).confidence >= 60 && !planned.get(0).artist.isEmpty()) return planned;
        ArrayList<Query> out = new ArrayList<>();
        add(out, artist, title, LyricsMatching.recordingVersion(title), 95, durationMs, false);
        return out;
    }

    /**
     * Compared against normalizeName output, matches text that carries no track identity: upload
     * tags like "official music video", contest labels like "eurovision 2023", "collection 12
     * 2019" forms, and empty strings.
     */
    private static boolean noise(String value) {
        String clean = LyricsMatching.normalizeName(value);
        if (clean.matches("(?:the )?collection \\d+ (?:19|20)\\d{2}")) return true;
        return clean.isEmpty() || clean.matches("(?:official|officiel|video oficial.*|clip officiel.*|official (?:(?:music|hd|hq|4k) )*" +
                "(?:video|audio|m v|mv|lyrics?|lyric video|clip|visuali[sz]er)(?: .*)?|hd(?: version)?|hq|4k.*|m v|" +
                "mv|lyrics?|lyric video|audio|video|visuali[sz]er|grand final|semi final.*|winner.*eurovision.*|" +
                "eurovision.*|turkiye|turkey|resmi klip|sarki sozleri|.*full song.*|.*coke studio.*)");
    }

    /**
     * Narrower than noise: a bare "audio" or "lyrics" is not rejected here, so a track with such a
     * title can still become a query.
     */
    private static boolean obviousUploadLabel(String value) {
        return LyricsMatching.normalizeName(value).matches("(?:official (?:(?:music|hd|hq|4k) )*(?:video|audio|m v|mv|lyrics?|lyric video|clip|visuali[sz]er)(?: .*)?|video oficial.*|clip officiel.*|hd version|4k upgrade)");
    }

    /**
     * Counts open brackets before position; a closer without an opener is ignored, so depth never
     * goes negative.
     */
    private static boolean outsideGroups(String value, int position) {
        int depth = 0;
        for (int i = 0; i < position; ++i) {
            char c = value.charAt(i);
            if (c == '(' || c == '[' || c == '「' || c == '『' || c == '【') ++depth;
            else if ((c == ')' || c == ']' || c == '」' || c == '』' || c == '】') && depth > 0) --depth;
        }
        return depth == 0;
    }

    /**
     * On any exception it logs and returns one query built from the trimmed raw channel and title,
     * confidence 100 with no version; a blank title still yields an empty list.
     */
    static List<Query> plan(String channel, String rawTitle, long durationMs, boolean manual) {
        try {
            return planUnguarded(channel, rawTitle, durationMs, manual);
        } catch (Exception e) {
            Diagnostics.w("QuinineProtoaustronesianSultanatesedit: plan failed " +
                    e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            if (rawTitle == null || rawTitle.trim().isEmpty()) return Collections.emptyList();
            String safeTitle = rawTitle.trim();
            String safeChannel = channel == null ? "" : channel.trim();
            return Collections.singletonList(new Query(safeChannel, safeTitle, "",
                    100, durationMs, manual));
        }
    }

    private static List<Query> planUnguarded(String channel, String rawTitle, long durationMs, boolean manual) {
        List<Query> out = new ArrayList<>();
        if (rawTitle == null || rawTitle.trim().isEmpty()) return Collections.emptyList();
        String title = rawTitle.trim();
        // A manual query takes the channel as the artist verbatim, with no cleaning or splitting.
        if (manual) {
            String artist = channel != null ? channel.trim() : "";
            return Collections.singletonList(new Query(artist, title,
                    LyricsMatching.recordingVersion(title), 100, durationMs, true,
                    artist + " " + title));
        }
        String cleanChannel = cleanArtist(channel), version = LyricsMatching.recordingVersion(title);
        String fullCleanTitle = LyricsMatching.cleanTrackName(title);
        List<String> semanticSegments = segments(title);
        // Handles titles like "【Artist】Song" where the bracketed text matches the channel.
        Matcher bracketed = Pattern.compile("^[【「『]([^】」』]+)[】」』]\\s*(.+)$").matcher(title);
        if (bracketed.matches() && channelMatches(cleanChannel, bracketed.group(1)))
            add(out, bracketed.group(1), bracketed.group(2), version, 95, durationMs, false);
        // Runs only when the bracket rule added nothing. If the right side matches the channel,
        // the order is "Title - Artist" and is swapped. A channel match on the left gives 95, and
        // an unknown left side gives 80 unless it reads like a label.
        for (String segment : out.isEmpty() ? semanticSegments : Collections.<String>emptyList()) {
            List<String> parts = dashPair(segment);
            if (parts.size() < 2) continue;
            String left = cleanArtist(parts.get(0)), rightTitle = LyricsMatching.cleanTrackName(parts.get(1));
            if (noise(left) || obviousUploadLabel(rightTitle)) continue;
            if (channelMatches(cleanChannel, rightTitle)) add(out, rightTitle, parts.get(0), version, 95, durationMs, false);
            else if (channelMatches(cleanChannel, left)) add(out, left, rightTitle, version, 95, durationMs, false);
            else if (!likelyChannel(left)) add(out, left, rightTitle, version, 80, durationMs, false);
        }
        Matcher quoted = QUOTED.matcher(title);
        if (out.isEmpty() && quoted.find()) {
            String q = quoted.group(1) != null ? quoted.group(1) : quoted.group(2) != null ? quoted.group(2) : quoted.group(3);
            // Trailing spaces, colons and dashes are removed, so in "Adele - \"Hello\"" the artist
            // is "Adele" and the query gets 90.
            String before = title.substring(0, quoted.start()).replaceAll("[\\s:–—-]+$", "");
            // A prefix that is a label, noise or contains a pipe adds nothing. Only an empty
            // prefix falls back to the channel: 80 if trustworthy, else an empty artist at 30.
            if (before.contains("|") || before.isEmpty() || noise(before) || likelyChannel(before)) {
                if (before.isEmpty() && out.isEmpty())
                    add(out, trustworthyChannel(cleanChannel) ? cleanChannel : "", q, version,
                            trustworthyChannel(cleanChannel) ? 80 : 30, durationMs, false);
            } else add(out, cleanArtist(before), q, version, 90, durationMs, false);
        }
        // Only the first segment that credits the channel is used, paired with the first other
        // segment that isn't noise. An exact channel match gives one query at 90; a prefix credit
        // gives the channel at 90 and the full credit at 85.
        if (out.isEmpty() && semanticSegments.size() >= 2) {
            for (int i = 0; i < semanticSegments.size(); ++i) {
                String artist = LyricsMatching.cleanTrackName(semanticSegments.get(i));
                if (!channelCreditMatches(cleanChannel, artist)) continue;
                for (int j = 0; j < semanticSegments.size(); ++j) {
                    if (j == i || noise(semanticSegments.get(j))) continue;
                    if (channelMatches(cleanChannel, artist)) add(out, cleanArtist(artist), semanticSegments.get(j), version, 90, durationMs, false);
                    else {
                        add(out, cleanChannel, semanticSegments.get(j), version, 90, durationMs, false);
                        add(out, cleanArtist(artist), semanticSegments.get(j), version, 85, durationMs, false);
                    }
                    break;
                }
                break;
            }
        }
        // The last fallback uses the first segment, or the whole cleaned title. rank rejects any
        // query under 60, so an empty-artist query at 30 never passes rank or acceptsMetadata.
        if (out.isEmpty()) {
            String t = !semanticSegments.isEmpty() ? semanticSegments.get(0) : fullCleanTitle;
            add(out, trustworthyChannel(cleanChannel) ? cleanChannel : "", t, version,
                    trustworthyChannel(cleanChannel) ? 85 : 30, durationMs, false);
        }
        // List.sort is stable, so queries with equal confidence keep the order in which they were
        // added.
        out.sort((a, b) -> Integer.compare(b.confidence, a.confidence));
        List<Query> bounded = new ArrayList<>();
        // Every query gets the raw channel and title as sourceCredits, so credits anywhere in the
        // upload's text count for creditsCompatible.
        for (Query query : out) bounded.add(new Query(query.artist, query.title, query.version,
                query.confidence, query.durationMs, query.manual,
                (channel == null ? "" : channel) + " " + title));
        return Collections.unmodifiableList(bounded);
    }

    /**
     * Returns true when either title is blank, or when the video plan has no query with an artist
     * and confidence of at least 90, or at least 80 with an artist matching the metadata.
     * Otherwise some planned video title must match some metadata title, either whole or as one
     * part split on " / " or " = ". Durations are passed as 0 because only titles are compared.
     */
    static boolean preservesTitleIdentity(String channel, String videoTitle,
                                          String authoritativeArtist, String authoritativeTitle) {
        if (videoTitle == null || videoTitle.trim().isEmpty() ||
                authoritativeTitle == null || authoritativeTitle.trim().isEmpty()) return true;
        List<Query> authoritative = metadataPlan(authoritativeArtist, authoritativeTitle, 0);
        List<Query> local = plan(channel, videoTitle, 0, false);
        boolean relevant = false;
        for (Query query : local) if (!query.artist.isEmpty() && query.confidence >= 80 &&
                (query.confidence >= 90 || LyricsMatching.artistMatches(query.artist, authoritativeArtist))) {
            relevant = true;
            break;
        }
        if (!relevant) return true;
        for (Query localQuery : local) for (Query authQuery : authoritative) {
            if (LyricsMatching.titleIdentityMatches(localQuery.title, authQuery.title)) return true;
            String[] localParts = localQuery.title.split("\\s+[/=]\\s+");
            if (localParts.length > 1) for (String part : localParts)
                if (LyricsMatching.titleIdentityMatches(trimWrappers(part), authQuery.title)) return true;
        }
        return false;
    }

    /**
     * Returns -1 on any identity mismatch, or when durations differ by more than the larger of 90
     * s and 35% of the query's duration. Otherwise the score is confidence*100 +
     * durationQuality*10 + timing bit. For confidence 95 and durations 200 s against 205 s, that
     * is 9500 + 300 = 9800, or 9801 with a timing match. With the confidences used here, all
     * multiples of five, a 500-point gap always outweighs the at most 301 that duration adds.
     */
    static int rank(Query query, String metadataArtist, String metadataTitle, double metadataDurationSecs,
                    boolean exactDurationRequired) {
        if (query == null || query.confidence < 60 || (!query.manual && query.artist.isEmpty()) ||
                !((query.manual && query.artist.isEmpty()) || LyricsMatching.artistMatches(query.artist, metadataArtist)) ||
                !LyricsMatching.titleIdentityMatches(query.title, metadataTitle) ||
                !LyricsMatching.versionsCompatible(query.version, LyricsMatching.recordingVersion(metadataTitle)) ||
                !creditsCompatible(query, metadataArtist, metadataTitle)) return -1;
        double diff = query.durationMs > 0 && metadataDurationSecs > 0 ?
                Math.abs(metadataDurationSecs - query.durationMs / 1000.0) : -1;
        if (diff > Math.max(90, query.durationMs / 1000.0 * 0.35)) return -1;
        int durationQuality = diff < 0 ? 10 : diff <= 10 ? 30 : 0;
        return query.confidence * 100 + durationQuality * 10 + (exactDurationRequired &&
                timingCompatible(query, metadataArtist, metadataTitle, metadataDurationSecs) ? 1 : 0);
    }

    /**
     * Splits on pipes and drops noise parts. A part made of exactly two " / " halves that are each
     * dash pairs, like "A - X / B - Y", becomes two segments; any other part is kept whole.
     */
    private static List<String> segments(String title) {
        List<String> out = new ArrayList<>();
        for (String part : title.split("\\s*\\|\\s*")) {
            if (noise(part)) continue;
            String[] parallelCredits = part.split("\\s+/\\s+");
            boolean isParallel = parallelCredits.length == 2;
            for (String credit : parallelCredits) isParallel &= dashPair(credit).size() >= 2;
            if (isParallel) {
                for (String credit : parallelCredits) out.add(credit.trim());
                continue;
            }
            out.add(part.trim());
        }
        return out;
    }

    /**
     * Stricter than rank on timing: both durations must be known and pass durationOk. Confidence
     * is not checked here.
     */
    static boolean timingCompatible(Query query, String metadataArtist, String metadataTitle, double metadataDurationSecs) {
        return query != null && query.durationMs > 0 && metadataDurationSecs > 0 &&
                LyricsMatching.durationOk(metadataDurationSecs, query.durationMs) &&
                ((query.manual && query.artist.isEmpty()) || LyricsMatching.artistMatches(query.artist, metadataArtist)) &&
                LyricsMatching.titleIdentityMatches(query.title, metadataTitle) &&
                LyricsMatching.versionsCompatible(query.version, LyricsMatching.recordingVersion(metadataTitle)) &&
                creditsCompatible(query, metadataArtist, metadataTitle);
    }

    /**
     * Strips leading quotes and opening brackets, and trailing closing ones, independently, so
     * unbalanced wrappers go as well; null gives "".
     */
    private static String trimWrappers(String value) {
        return value == null ? "" : value.replaceAll(
                "^[\\s\\\"'‘“「『【]+|[\\s\\\"'’”」』】]+$", "").trim();
    }

    /**
     * channel must not be null: isEmpty is called on it directly.
     */
    private static boolean trustworthyChannel(String channel) {
        return !channel.isEmpty() && !likelyChannel(channel) && !noise(channel);
    }
}
