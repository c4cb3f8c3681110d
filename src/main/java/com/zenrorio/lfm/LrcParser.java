/*
 * Turns LRC lyric text into time-sorted lines and finds which line is active at a playback
 * position. parse collects every stamp on a line, emits one TimedLine per stamp sharing the text
 * after the last stamp, then sorts all of them; findActiveIndex binary-searches that sorted list.
 * stripTimestamps removes the stamps to give plain text.
 */
package com.zenrorio.lfm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LrcParser {

    /**
     * Minutes take one to three digits, seconds exactly two and the fraction two or three; a stamp
     * without a fraction does not match, so its line is skipped.
     */
    private static final Pattern STAMP = SafeRegex.compile("\\[(\\d{1,3}):(\\d{2})\\.(\\d{2,3})\\]");

    private LrcParser() {}

    @NonNull
    public static List<TimedLine> parse(String lrc) {
        List<TimedLine> out = new ArrayList<>();
        if (lrc == null || lrc.isEmpty()) {
            return out;
        }
        try {
            String[] lines = lrc.split("\\r?\\n");
            for (String ln : lines) {
                Matcher m = STAMP.matcher(ln);
                List<Long> times = new ArrayList<>();
                int lastEnd = 0;
                while (m.find()) {
                    int min = Integer.parseInt(m.group(1));
                    int sec = Integer.parseInt(m.group(2));
                    String frac = m.group(3);
                    int f = Integer.parseInt(frac);
                    // A two-digit fraction is hundredths, a three-digit one milliseconds.
                    long ms = min * 60_000L + sec * 1_000L
                            + (frac.length() == 2 ? f * 10L : f);
                    times.add(ms);
                    lastEnd = m.end();
                }
                if (times.isEmpty()) continue;
                // Text sitting between stamps is dropped; "[00:10.00][00:20.00]Hi" yields "Hi" at
                // 10000 and at 20000.
                String text = ln.substring(lastEnd).trim();
                for (long t : times) {
                    out.add(new TimedLine(t, text));
                }
            }
            // List.sort is stable, so lines with equal times keep their order in the file.
            out.sort(Comparator.comparingLong(a -> a.timeMs));
        } catch (Exception e) {
            try {
                Diagnostics.w("Lyrics: LRC parse failed, falling back to plain: " + e.getMessage());
            } catch (Exception discard) {
                Diagnostics.w("Lyrics: LRC parse failed");
            }
            Logger.printStackTrace(e);
        }
        // After a failure this holds only the lines gathered before it, possibly unsorted.
        return out;
    }

    @NonNull
    public static String stripTimestamps(String lrc) {
        if (lrc == null || lrc.isEmpty()) return "";
        try {
            return STAMP.matcher(lrc).replaceAll("").trim();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // On failure the input is returned with its stamps intact.
            return lrc;
        }
    }

    /**
     * Needs lines sorted by time and returns the last index whose time is at or before the
     * position, or -1 before the first line; times 0, 5000 and 9000 with position 6000 give 1.
     */
    public static int findActiveIndex(@Nullable List<TimedLine> lines, long positionMs) {
        if (lines == null || lines.isEmpty()) return -1;
        int lo = 0; int hi = lines.size() - 1; int res = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (lines.get(mid).timeMs <= positionMs) {
                res = mid; lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return res;
    }

    public static final class TimedLine {
        public final long timeMs;
        public final String text;
        public TimedLine(long timeMs, String text) { this.timeMs = timeMs; this.text = text; }
    }
}
