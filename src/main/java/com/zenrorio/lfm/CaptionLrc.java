package com.zenrorio.lfm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.stream.SubtitlesStream;

/**
 * Caption-track selection and WebVTT-to-LRC conversion. It models words and cue structure
 * (overlap de-dup across rolling cues, carried lines, repeated phrases, CJK-safe merging)
 * to turn caption tracks into synchronized LRC.
 */
final class CaptionLrc {
    private CaptionLrc() {
    }

    // WebVTT timing line: "HH:MM:SS.mmm --> HH:MM:SS.mmm" (hours optional).
    private static final Pattern VTT_TIMING = SafeRegex.compile(
            "\\s*(?:(\\d{1,2}):)?(\\d{1,2}):(\\d{2})[.,](\\d{3})\\s*-->\\s*(?:(\\d{1,2}):)?(\\d{1,2}):(\\d{2})[.,](\\d{3}).*");
    // Inline per-word timestamp, e.g. <00:00:20.559>.
    private static final Pattern WORD_TIME = SafeRegex.compile("<(?:(\\d{1,2}):)?(\\d{1,2}):(\\d{2})[.,](\\d{3})>");
    // WebVTT cue wrappers (<c>, </c>, <c.yellow>, <b>, <i>, <ruby>...) are styling, not
    // words: stripped from displayed text, and their dot/space/attributes must not turn
    // into phantom word timings.
    private static final Pattern CUE_WRAPPERS = SafeRegex.compile(
            "</?(?:c(?:\\.[^\\s>]*)?|b|i|u|ruby|rt|v|lang|font)(?:\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private static long timeMs(Matcher m, int g) {
        long h = m.group(g) == null ? 0 : Long.parseLong(m.group(g));
        // Groups g..g+3 are hours (optional), minutes, seconds and millis. For example,
        // "01:02.345" gives ((0*60+1)*60+2)*1000+345 = 62345.
        return ((h * 60 + Long.parseLong(m.group(g + 1))) * 60 + Long.parseLong(m.group(g + 2))) * 1000
                + Long.parseLong(m.group(g + 3));
    }

    private static void appendLrc(StringBuilder out, long ms, String text) {
        // Centiseconds are truncated and minutes do not wrap. For example, 3725999 ms prints
        // [62:05.99].
        out.append(String.format(Locale.ROOT, "[%02d:%02d.%02d]", ms / 60000, (ms / 1000) % 60, (ms % 1000) / 10));
        out.append(text).append('\n');
    }

    /** Cue-line cleanup: the shared line cleaner. */
    static String cleanCueLine(String raw) {
        return LyricsCleaner.cleanLine(raw);
    }

    private static final class Word {
        final String text;
        final long at;
        final boolean separated;

        Word(String text, long at, boolean separated) {
            this.text = text;
            this.at = at;
            this.separated = separated;
        }
    }

    private static final class Cue {
        final long start;
        long end;
        final List<Word> words = new ArrayList<>();
        String firstLine;
        int firstLineWords;
        int lineCount;
        boolean inlineTime;
        // A space seen in a segment without words of its own still separates the next word.
        boolean pendingSpace;

        Cue(long start, long end) {
            this.start = start;
            this.end = end;
        }

        // Adds the words of one segment between inline timestamps, all stamped at {@code at}.
        // Spaces at the segment's edges decide whether the words are separated from their
        // neighbours.
        private void addWords(String segment, long at) {
            String decodedSegment = LyricsCleaner.decodeEntities(segment);
            String structural = CUE_WRAPPERS.matcher(decodedSegment).replaceAll("");
            String words = cleanCueLine(segment);
            // Edge spaces are read after entity decoding and wrapper removal, so "<c> word</c>"
            // still counts as space-led. An empty result gives -1, which is neither whitespace nor
            // a space char.
            int first = structural.isEmpty() ? -1 : structural.codePointAt(0);
            int last = structural.isEmpty() ? -1 : structural.codePointBefore(structural.length());
            boolean leadingSpace = Character.isWhitespace(first) || Character.isSpaceChar(first);
            boolean trailingSpace = Character.isWhitespace(last) || Character.isSpaceChar(last);
            // A segment with no words, such as the gap between two timestamps, passes its edge
            // spaces on to the next word instead of losing them.
            if (words.isEmpty()) {
                pendingSpace |= leadingSpace || trailingSpace;
                return;
            }
            boolean separated = pendingSpace || leadingSpace;
            for (String word : words.split("\\s+")) {
                this.words.add(new Word(word, at, separated));
                // Only the first word of a segment can be glued to the previous word. Words split
                // within a segment are always separated.
                separated = true;
            }
            pendingSpace = trailingSpace;
        }

        void addLine(String rawLine) {
            String visibleWords = cleanCueLine(rawLine);
            if (visibleWords.isEmpty()) {
                return;
            }
            // A new line always separates its first word from the last word of the line before.
            if (!words.isEmpty()) {
                pendingSpace = true;
            }
            lineCount++;
            Matcher token = WORD_TIME.matcher(rawLine);
            long currentAt = start;
            int cursor = 0;
            while (token.find()) {
                inlineTime = true;
                addWords(rawLine.substring(cursor, token.start()), currentAt);
                // Words before the first inline stamp keep the cue start. Each stamp is clamped
                // into [start, end], so stray times cannot move words outside their cue.
                currentAt = Math.max(start, Math.min(end, timeMs(token, 1)));
                cursor = token.end();
            }
            addWords(rawLine.substring(cursor), currentAt);
            if (lineCount == 1) {
                firstLine = visibleWords;
                // Counts the words of the first visible line. Lines with no visible words do not
                // count towards lineCount.
                firstLineWords = words.size();
            }
        }

        String text() {
            StringBuilder builder = new StringBuilder();
            for (Word word : words) {
                if (builder.length() > 0 && word.separated) {
                    builder.append(' ');
                }
                builder.append(word.text);
            }
            return LyricsCleaner.cleanLine(builder.toString());
        }
    }

    private static int overlapWords(List<Word> previous, List<Word> current) {
        int max = Math.min(previous.size(), current.size());
        // Finds the longest tail of previous that equals the head of current, checking the longest
        // candidate first. A single shared word never counts, so this returns 0 or at least 2.
        for (int n = max; n >= 2; n--) {
            boolean same = true;
            for (int i = 0; i < n; i++) {
                Word old = previous.get(previous.size() - n + i);
                Word now = current.get(i);
                if (!old.text.equals(now.text)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return n;
            }
        }
        return 0;
    }

    /**
     * The creator (not auto-generated) caption track whose base language equals
     * {@code language}, or null when there is none or the language is unknown.
     */
    static SubtitlesStream pickCreatorTrack(List<SubtitlesStream> tracks, String language) {
        if (tracks == null) {
            return null;
        }
        List<SubtitlesStream> creators = new ArrayList<>();
        for (SubtitlesStream track : tracks) {
            if (track == null) {
                continue;
            }
            try {
                if (!track.isAutoGenerated()) {
                    creators.add(track);
                }
            } catch (Exception ignored) {
            }
        }
        if (creators.isEmpty()) {
            return null;
        }
        if (language == null || language.trim().isEmpty()) {
            return null;
        }
        for (SubtitlesStream track : creators) {
            // The match is exact against the lowercased base tag, so language must already be in
            // that form, for example "en". The first creator track in list order wins.
            if (language.equals(baseLang(track))) {
                return track;
            }
        }
        return null;
    }

    /**
     * Lowercased base language of a caption track ("en" of "en-US", "ja" of "ja-JP").
     * Null when the track has no language tag — callers must treat that as
     * "unknowable", never as a match.
     */
    static String baseLang(SubtitlesStream track) {
        try {
            String tag = track != null ? track.getLanguageTag() : null;
            if (tag == null) {
                return null;
            }
            String lang = tag.trim().toLowerCase(Locale.ENGLISH);
            int dash = lang.indexOf('-');
            // dash > 0 leaves a tag that starts with '-' unchanged.
            if (dash > 0) {
                lang = lang.substring(0, dash);
            }
            return lang.isEmpty() ? null : lang;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** First auto-generated caption track in the list, or null. */
    static SubtitlesStream pickAsrTrack(List<SubtitlesStream> tracks) {
        if (tracks == null) {
            return null;
        }
        for (SubtitlesStream track : tracks) {
            if (track == null) {
                continue;
            }
            try {
                if (track.isAutoGenerated()) {
                    return track;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** Number of caption tracks that are not auto-generated. */
    static int creatorTrackCount(List<SubtitlesStream> tracks) {
        if (tracks == null) {
            return 0;
        }
        int count = 0;
        for (SubtitlesStream track : tracks) {
            if (track == null) {
                continue;
            }
            try {
                if (!track.isAutoGenerated()) {
                    count++;
                }
            } catch (Exception ignored) {
            }
        }
        return count;
    }

    static final int ASR_MIN_LINES = 8;

    // Minimum token overlap expected between a creator track's text and an ASR track's text.
    static final double MIN_CREATOR_ASR_OVERLAP = 0.15;

    /**
     * Token overlap between two track texts as a fraction of the FIRST text's tokens.
     * Tokens = {@link LyricsMatching#normalizeName} words of 3+ chars.
     */
    static double tokenOverlap(String a, String b) {
        try {
            if (a == null || b == null) {
                return 0.0;
            }
            Set<String> aw = new HashSet<>();
            Set<String> bw = new HashSet<>();
            for (String t : LyricsMatching.normalizeName(a).split(" ")) {
                if (t.length() >= 3) {
                    aw.add(t);
                }
            }
            for (String t : LyricsMatching.normalizeName(b).split(" ")) {
                if (t.length() >= 3) {
                    bw.add(t);
                }
            }
            if (aw.isEmpty() || bw.isEmpty()) {
                return 0.0;
            }
            int shared = 0;
            for (String w : aw) {
                if (bw.contains(w)) {
                    shared++;
                }
            }
            // Asymmetric. If a has 10 distinct tokens and 3 of them appear in b, the result is
            // 0.3, even when b is far larger.
            return (double) shared / aw.size();
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /** {@link #vttToLrc(String, boolean, long)} without a known track duration. */
    static String vttToLrc(String vtt, boolean trustedRoleSource) {
        return vttToLrc(vtt, trustedRoleSource, 0L);
    }

    /**
     * Convert a WebVTT caption track to LRC, merging rolling cues, carried lines and
     * repeated phrases when {@code trustedRoleSource} is set. Returns null when nothing is
     * produced, on error, or when a trusted source's result is not usable.
     */
    static String vttToLrc(String vtt, boolean trustedRoleSource, long trackDuration) {
        if (vtt == null) return null;
        try {
            String rubyRemovedVtt = LyricsCleaner.stripRubyAnnotations(vtt);
            String[] lines = rubyRemovedVtt.split("\\r\\n|\\r|\\n");

            List<Cue> cues = new ArrayList<>();
            for (int x = 0; x < lines.length; x++) {
                String line = lines[x].trim();
                if (line.equals("STYLE") || line.equals("REGION") || line.equals("NOTE")
                        || line.startsWith("NOTE ")) {
                    // Skips the whole STYLE, REGION or NOTE block up to the next blank line, so
                    // its lines are never read as cues.
                    while (x + 1 < lines.length && !lines[x + 1].trim().isEmpty()) {
                        x++;
                    }
                    continue;
                }
                Matcher tm = VTT_TIMING.matcher(lines[x]);
                if (!tm.matches()) {
                    continue;
                }
                long s = timeMs(tm, 1);
                long e = timeMs(tm, 5);
                if (e < s) {
                    continue;
                }
                Cue cue = new Cue(s, e);
                // The body runs until an empty line or the next timing line, so a cue missing its
                // blank separator still ends where the next cue begins.
                while (x + 1 < lines.length && !lines[x + 1].isEmpty()
                        && !VTT_TIMING.matcher(lines[x + 1]).matches()) {
                    cue.addLine(lines[++x]);
                }
                cues.add(cue);
            }

            List<Cue> out = new ArrayList<>();
            String carriedDuplicate = null;
            // aliasCue is the last source cue taken into account, not the last emitted line, so
            // overlap and phrase checks compare against what the captions showed, even when that
            // cue was trimmed or absorbed. An empty cue resets it to null, so rolling merges never
            // reach across a blank.
            Cue aliasCue = null;
            for (int i = 0; i < cues.size(); i++) {
                Cue cue = cues.get(i);
                long start = cue.start, end = cue.end;
                final Cue previous = aliasCue;
                final Cue next = i + 1 < cues.size() ? cues.get(i + 1) : null;
                if (cue.words.isEmpty()) {
                    boolean adjacentLiteralShell = false;
                    // With a trusted source, an empty cue of at most 20 ms that touches a worded
                    // cue on each side within 20 ms is a filler between them and is dropped. Other
                    // empty cues become blank lines, but only after a worded line, so leading and
                    // repeated blanks collapse.
                    if (trustedRoleSource && previous != null && next != null && !next.words.isEmpty()
                            && end - start <= 20
                            && start >= previous.end && start - previous.end <= 20
                            && next.start >= end && next.start - end <= 20) {
                        adjacentLiteralShell = true;
                    }
                    if (!adjacentLiteralShell
                            && !out.isEmpty() && !out.get(out.size() - 1).words.isEmpty()) {
                        out.add(cue);
                    }
                    aliasCue = null;
                    carriedDuplicate = null;
                    continue;
                }
                if (carriedDuplicate != null) {
                    if (carriedDuplicate.equals(cue.firstLine) && cue.words.size() > cue.firstLineWords) {
                        // The emitted line starts at the first word of the cue's second line, but
                        // never before the cue itself starts. The carried first line was already
                        // counted in the held line's end.
                        Cue merged = new Cue(Math.max(start, cue.words.get(cue.firstLineWords).at), end);
                        merged.words.addAll(cue.words.subList(cue.firstLineWords, cue.words.size()));
                        out.add(merged);
                        aliasCue = cue;
                        carriedDuplicate = null;
                        continue;
                    }
                    if (carriedDuplicate.equals(cue.firstLine) && cue.words.size() == cue.firstLineWords) {
                        Cue held = out.isEmpty() ? null : out.get(out.size() - 1);
                        if (held != null) {
                            held.end = Math.max(held.end, end);
                        }
                        aliasCue = cue;
                        carriedDuplicate = null;
                        continue;
                    }
                    carriedDuplicate = null;
                }
                // A short cue that repeats the end of the previous cue and the next cue's first
                // line is carried over instead of shown as a line of its own.
                if (trustedRoleSource && previous != null && next != null
                        && end - start <= 20 && start >= previous.end
                        && start - previous.end <= 20 && next.start >= end
                        && next.start - end <= 20
                        && !cue.inlineTime
                        && cue.text().equals(next.firstLine)
                        && previous.text().endsWith(cue.text())) {
                    carriedDuplicate = cue.text();
                    if (!out.isEmpty()) {
                        Cue held = out.get(out.size() - 1);
                        held.end = Math.max(held.end, end);
                    }
                    continue;
                }
                if (trustedRoleSource && previous != null
                        && start >= previous.start && start <= previous.end + 120) {
                    boolean adjacentRollingCue = start < previous.end || cue.inlineTime
                            || previous.inlineTime;
                    String currentText = cue.text();
                    String previousText = previous.text();
                    boolean samePhrase = currentText.equals(previousText);
                    // The same phrase repeated while the previous cue is still showing only
                    // stretches the held line. The same phrase after a gap, even within 120 ms,
                    // becomes a line of its own.
                    if (samePhrase && start < previous.end) {
                        Cue held = out.isEmpty() ? null : out.get(out.size() - 1);
                        if (held != null) {
                            held.end = Math.max(held.end, end);
                        }
                        aliasCue = cue;
                    } else {
                    if (adjacentRollingCue && !samePhrase) {
                    Cue held = out.isEmpty() ? null : out.get(out.size() - 1);
                    // The cue extends the previous single line: replace the held line's words
                    // instead of adding a new line.
                    if (currentText.startsWith(previousText)
                            && currentText.length() > previousText.length()
                            && (Character.isWhitespace(currentText.charAt(previousText.length()))
                            || LyricsQuality.cjkCount(previousText) > 0)
                            && cue.lineCount == 1 && held != null
                            && held.text().equals(previousText)
                            && currentText.length() <= 180
                            && start - held.start <= 8_000) {
                        held.words.clear();
                        held.words.addAll(cue.words);
                        held.end = Math.max(held.end, end);
                        aliasCue = cue;
                        continue;
                    }
                    // Drop the words already shown at the end of the previous cue.
                    int overlap = overlapWords(previous.words, cue.words);
                    // At least 2 shared words, and something must remain. If the whole cue repeats
                    // the previous tail, it is added unchanged. For example, previous "a b c d"
                    // and current "c d e" gives overlap 2, so only "e" is emitted, at its own
                    // inline time.
                    if (overlap >= 2 && overlap < cue.words.size()) {
                        Cue merged = new Cue(Math.max(start, cue.words.get(overlap).at), end);
                        merged.words.addAll(cue.words.subList(overlap, cue.words.size()));
                        out.add(merged);
                        aliasCue = cue;
                        continue;
                    }
                        }
                        out.add(cue);
                        aliasCue = cue;
                    }
                    continue;
                }
                out.add(cue);
                aliasCue = cue;
            }

            StringBuilder lrc = new StringBuilder();
            long finalSyncedEnd = 0L;
            for (int i = 0; i < out.size(); i++) {
                Cue cue = out.get(i);
                String text = cue.text();
                appendLrc(lrc, cue.start, text);
                finalSyncedEnd = Math.max(finalSyncedEnd, cue.end);
                long nextStart = i + 1 < out.size() ? out.get(i + 1).start : trackDuration;
                // Close the line with an empty stamp when a gap of at least a second follows it.
                if (!text.isEmpty() && finalSyncedEnd > cue.start && nextStart - finalSyncedEnd >= 1_000) {
                    appendLrc(lrc, finalSyncedEnd, "");
                }
            }
            if (lrc.length() == 0) {
                return null;
            }
            String result = lrc.toString();
            // Only trusted sources go through the quality gate here.
            if (trustedRoleSource
                    && !LyricsQuality.assess(result, true, trackDuration).usable) {
                return null;
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks a caption LRC against catalog references. Lines the catalog does not support
     * keep only their timestamp; the result must still be usable and agree with the
     * catalog. Returns the LRC, or null.
     */
    static String catalogSupportedLrc(String lrc, String references, long durationMs) {
        if (lrc == null) {
            return null;
        }
        String ccText = LrcParser.stripTimestamps(lrc);
        if (!LyricsQuality.agreesWithCatalog(ccText, references)) {
            return null;
        }
        StringBuilder kept = new StringBuilder();
        LyricsQuality.CatalogReference ref = new LyricsQuality.CatalogReference(references);
        for (String line : lrc.split("\n")) {
            int b = line.indexOf(']');
            if (b < 0) {
                continue;
            }
            String content = line.substring(b + 1).trim();
            if (content.isEmpty() || LyricsQuality.catalogSupportsLine(content, ref)) {
                kept.append(line).append('\n');
            } else {
                // An unsupported line keeps its first bracketed stamp and loses its text, so the
                // timing is kept but shows as blank. Lines without ']' are dropped.
                kept.append(line, 0, b + 1).append('\n');
            }
        }
        String result = kept.toString();
        // Checked again after blanking, since removing text can leave the result unusable or no
        // longer in agreement with the catalog.
        if (!LyricsQuality.assess(result, false, durationMs).usable
                || !LyricsQuality.agreesWithCatalog(
                LrcParser.stripTimestamps(result), references)) {
            return null;
        }
        return result;
    }
}
