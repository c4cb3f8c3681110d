/*
 * Checks the pure rules the lyrics jobs rest on by feeding small literal inputs to static helpers
 * (LRC parsing, offsets, cleaning, quality, captions, word timing, title matching and query
 * planning) and asserting exact results. Tests share only the LRC constant and keep no state, so
 * they run in any order.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the lyrics jobs rest on: LRC parsing and the active line, offsets, cleaning, matching, quality. */
@RunWith(RobolectricTestRunner.class)
public class LyricsRulesTest {
    /**
     * Four text lines but five stamps: the last line carries two stamps, so it parses into two
     * timed lines, at 12 s and at 20 s.
     */
    private static final String LRC = "[00:01.00]One\n[00:05.50]Two\n[00:09.125]Three\n[00:12.00][00:20.00]Again\n";

    @Test
    public void lrcParsesStampsInTimeOrder() {
        List<LrcParser.TimedLine> lines =
                LrcParser.parse(LRC);
        assertEquals(5, lines.size());
        // [00:05.50] gives 5 × 1000 + 50 × 10 = 5500 ms, while the three-digit fraction in
        // [00:09.125] gives 9125 ms.
        assertEquals(5_500L, lines.get(1).timeMs);
        assertEquals(9_125L, lines.get(2).timeMs);
        // Index 4 is the 20 s copy of "Again", and the 12 s copy sits at index 3, so lines come
        // out sorted by time.
        assertEquals("Again", lines.get(4).text);
        assertEquals(20_000L, lines.get(4).timeMs);
        // Stripping keeps each source line once, so "Again" appears a single time, with no
        // trailing newline.
        assertEquals("One\nTwo\nThree\nAgain",
                LrcParser.stripTimestamps(LRC));
    }

    @Test
    public void noLineBeforeTheFirstStampAndOffsetsClampAndSeekBack() {
        List<LrcParser.TimedLine> lines =
                LrcParser.parse(LRC);
        // 500 ms is before the first stamp at 1000 ms, so no line is active and the index is -1.
        assertEquals(-1, LrcParser.findActiveIndex(lines, 500));
        // A tap on a line seeks to its time plus the offset (+2 s: lyrics late), never past the end.
        LyricsOffset offset = new LyricsOffset(2_000);
        // 5500 + 2000 = 7500. Then 199000 + 2000 = 201000 is clamped to the 200000 ms duration.
        assertEquals(7_500L, offset.seekPosition(5_500, 200_000));
        assertEquals(200_000L, offset.seekPosition(199_000, 200_000));
        // A requested 900000 ms offset is clamped to 600000 ms.
        assertEquals(600_000L, new LyricsOffset(900_000).getOffsetMs());
    }

    @Test
    public void cleaningDropsCuesAndKeepsStamps() {
        assertEquals("[00:12.34]Hello", LyricsCleaner.cleanLine("[00:12.34] (applause) Hello"));
        assertEquals("Tom & Jerry", LyricsCleaner.cleanLine("Tom &amp; Jerry"));
        // A line that is only a parenthetical stays as it is, unlike the cue before the words
        // above.
        assertEquals("(music box)", LyricsCleaner.cleanLine("(music box)"));
        // A file holding nothing but a section cue cleans to null, not an empty string.
        assertNull(LyricsCleaner.cleanLrc("[Chorus]\n"));
    }

    @Test
    public void qualityNeedsLinesAndFittingTiming() {
        assertFalse(LyricsQuality.assess(LRC, true, 0).usable);
        assertTrue(LyricsQuality.assess(LRC, false, 60_000).usable);
        // The last stamp at 20 s is past a 10 s track, so the timing does not fit. A zero duration
        // passes.
        assertFalse(LyricsQuality.timingFits(LRC, 10_000));
        assertTrue(LyricsQuality.timingFits(LRC, 0));
        assertTrue(LyricsQuality.agreesWithCatalog("morning light street", "Morning light on the quiet street"));
        assertFalse(LyricsQuality.agreesWithCatalog("completely other words", "Morning light on the quiet street"));
    }

    @Test
    public void captionsBecomeLrc() {
        String vtt = "WEBVTT\n\n00:00:01.000 --> 00:00:03.000\nHello there\n\n00:00:04.500 --> 00:00:06.000\nGeneral Kenobi\n";
        String lrc = CaptionLrc.vttToLrc(vtt, false);
        assertNotNull(lrc);
        // A gap of a second or more after a cue closes its line with an empty stamp.
        assertEquals("[00:01.00]Hello there\n[00:03.00]\n[00:04.50]General Kenobi\n", lrc);
    }

    @Test
    public void wordTimelineSpreadsWords() {
        WordTimeline w = WordTimeline.of("<00:01.00>one <00:02.00>two", 1_000, 4_000);
        assertEquals(2, w.wordCount());
        // Words start at 1000 and 2000 ms, so 1500 falls in word 0 and 2500 in word 1.
        assertEquals(0, w.activeWord(1_500));
        assertEquals(1, w.activeWord(2_500));
    }
    @Test
    public void matchingSplitsAndComparesTitles() {
        String[] pair = LyricsMatching.splitArtistTitle("Some Artist", "Some Artist - Test Song (Official Video)");
        assertEquals("Some Artist", pair[0]);
        assertEquals("Test Song (Official Video)", pair[1]);
        assertTrue(LyricsMatching.titleMatches("Test Song (Official Video)", "test song"));
        // "(Official Video)" is ignored when matching, but "(Live)" makes the titles differ.
        assertFalse(LyricsMatching.titleMatches("Test Song (Live)", "Test Song"));
        // Accents are folded, punctuation dropped, doubled spaces collapsed and case lowered.
        assertEquals("beyonce knowles", LyricsMatching.normalizeName("Beyoncé  Knowles!"));
    }

    @Test
    public void aDashInsideCornerBracketsDoesNotSplitTheTitle() {
        List<TrackQueryPlanner.Query> queries = TrackQueryPlanner.plan("Harbour Lights", "Some Artist - Test Song 『Live - Tokyo』", 0, false);
        assertEquals("Some Artist", queries.get(0).artist);
        assertTrue(queries.get(0).title, queries.get(0).title.startsWith("Test Song"));
    }
}
