package com.zenrorio.lfm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Quality checks for synced lyrics: whether an LRC text is usable (enough lines, timing that fits
 * the recording) and whether caption text agrees with catalog lyrics.
 */
final class LyricsQuality {
    /** Lines may start this much after the known duration and still fit it. */
    private static final long TIMING_SLACK_MS = 3_000L;

    private LyricsQuality() {}

    static final class Assessment {
        final boolean usable;
        /** Why the text is not usable; "ok" when it is. */
        final String reason;

        Assessment(boolean usable, String reason) {
            this.usable = usable;
            this.reason = reason;
        }
    }

    /** Token set of catalog lyrics, built once and asked line by line. */
    static final class CatalogReference {
        final Set<String> tokens;

        CatalogReference(String references) {
            tokens = tokens(references);
        }
    }

    /**
     * Usable synced lyrics have lines with text, at least {@link CaptionLrc#ASR_MIN_LINES} of them
     * for automatic captions, and no line starting past the known duration.
     */
    static Assessment assess(String lrc, boolean asr, long durationMs) {
        if (lrc == null || lrc.trim().isEmpty()) return new Assessment(false, "empty");
        int textLines = 0;
        for (LrcParser.TimedLine line
                : LrcParser.parse(lrc)) {
            if (letterCount(line.text) > 0) textLines++;
        }
        if (textLines == 0) return new Assessment(false, "no-text");
        if (asr && textLines < CaptionLrc.ASR_MIN_LINES) return new Assessment(false, "too-few-lines");
        if (!timingFits(lrc, durationMs)) return new Assessment(false, "timing");
        return new Assessment(true, "ok");
    }

    /**
     * False only when the duration is known and the last timed line starts after it. Without
     * synced lines or a duration nothing contradicts the timing, so it fits.
     */
    static boolean timingFits(String syncedLrc, long durationMs) {
        if (syncedLrc == null || durationMs <= 0) return true;
        List<LrcParser.TimedLine> lines =
                LrcParser.parse(syncedLrc);
        if (lines.isEmpty()) return true;
        // parse sorts by time, so the last entry is the latest line.
        return lines.get(lines.size() - 1).timeMs <= durationMs + TIMING_SLACK_MS;
    }

    /**
     * Caption text agrees with the catalog when at least {@link CaptionLrc#MIN_CREATOR_ASR_OVERLAP}
     * of its tokens occur in the catalog text.
     */
    static boolean agreesWithCatalog(String text, String references) {
        Set<String> own = tokens(text);
        if (own.isEmpty()) return false;
        Set<String> catalog = tokens(references);
        int shared = 0;
        for (String token : own) {
            if (catalog.contains(token)) shared++;
        }
        return (double) shared / own.size() >= CaptionLrc.MIN_CREATOR_ASR_OVERLAP;
    }

    /** A line is supported when it has no tokens or at least half of them occur in the catalog. */
    static boolean catalogSupportsLine(String content, CatalogReference ref) {
        Set<String> own = tokens(content);
        if (own.isEmpty()) return true;
        int shared = 0;
        for (String token : own) {
            if (ref.tokens.contains(token)) shared++;
        }
        return shared * 2 >= own.size();
    }

    static int letterCount(String text) {
        if (text == null) return 0;
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.isLetter(cp)) count++;
            i += Character.charCount(cp);
        }
        return count;
    }

    /** Han, kana and Hangul characters, which are written without spaces between words. */
    static int cjkCount(String text) {
        if (text == null) return 0;
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (isCjk(cp)) count++;
            i += Character.charCount(cp);
        }
        return count;
    }

    private static boolean isCjk(int cp) {
        Character.UnicodeScript script = Character.UnicodeScript.of(cp);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }

    /**
     * Normalized words of two or more characters; CJK runs, having no spaces, give their
     * character pairs instead.
     */
    private static Set<String> tokens(String text) {
        Set<String> out = new HashSet<>();
        if (text == null) return out;
        for (String word : LyricsMatching.normalizeName(text).split(" ")) {
            if (cjkCount(word) > 1) {
                int[] cps = word.codePoints().toArray();
                for (int i = 0; i + 1 < cps.length; i++) out.add(new String(cps, i, 2));
            } else if (word.length() >= 2) {
                out.add(word);
            }
        }
        return out;
    }
}
