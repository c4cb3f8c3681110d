package com.zenrorio.lfm;

import android.content.Context;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** Immutable snapshot of every Stats-screen data series.
 *
 *  Weekly/rolling windows are anchored to the user's LOCAL calendar day (not
 *  rolling 24h), so "this week" means this calendar week. */
final class StatsSnapshot {
    static final long REDISCOVER_AFTER_MS = 30L * 24 * 3600 * 1000; // 30 days silence
    static final int REDISCOVER_MIN_PLAYS = 3;
    static final int REDISCOVER_LIMIT = 25;
    static final int WEEK_DAYS = 7;
    static final int YEAR_DAYS = 371;   // 53 weeks: yearly chart = 53 exact week columns
    static final int PREVIEW_ROWS = 5;  // compact stats-card previews

    final long listenedMs;
    final int plays;
    final int tracks;
    final List<Row> top, recent, rediscover;

    /** rolling 53-week tallies, oldest→newest; last = today */
    final int[] year;
    /** start-of-day (ms) for each index of {@link #year} */
    final long[] yearStarts;
    /** last 7 days of {@link #year} (today last) — the weekly chart */
    final int[] week;
    /** start-of-day ms matching {@link #week} */
    final long[] weekStarts;
    /** current consecutive-day streak, over the whole year */
    final int streak;
    /** longest consecutive-day run in the visible year */
    final int longestStreak;
    final int activeDays;   // rolling-year days with at least one play
    final int bestDay;      // index of the most-played day in year, -1 if none

    /** local library titles + on-device ids, kept so names can be re-resolved
     *  on a re-render without another query pass */
    final Map<String, String> localTitles;
    final Set<String> onDevice;

    static final class Row {
        final String videoId, title;
        final String song, artist;
        final int plays;
        final long lastPlayedMs;

        Row(String videoId, String title, int plays, long lastPlayedMs) {
            this.videoId = videoId;
            this.title = title != null ? title : "";
            // Titles are "Artist - Song"; split once at parse time.
            String[] s = title == null ? null
                    : QueueTrack.splitArtistSong(title, " - ");
            // When the split returns null, song is the whole title and artist is empty.
            this.song = s != null ? s[1] : (title != null ? title : "");
            this.artist = s != null ? s[0] : "";
            this.plays = plays;
            this.lastPlayedMs = lastPlayedMs;
        }
    }

    /**
     * Derives week, weekStarts, longestStreak, activeDays and bestDay from year. year and
     * yearStarts must each hold at least WEEK_DAYS entries, or the range copies below throw.
     */
    private StatsSnapshot(long listenedMs, int plays, int tracks,
                                 List<Row> top, List<Row> recent, List<Row> rediscover,
                                 int[] year, long[] yearStarts, int streak,
                                 Map<String, String> localTitles, Set<String> onDevice) {
        this.listenedMs = listenedMs;
        this.plays = plays;
        this.tracks = tracks;
        this.top = top;
        this.recent = recent;
        this.rediscover = rediscover;
        this.year = year;
        this.yearStarts = yearStarts;
        // This is a copy, so week does not share storage with year; it still lines up index for
        // index with weekStarts.
        this.week = Arrays.copyOfRange(year, year.length - WEEK_DAYS, year.length);
        this.weekStarts = Arrays.copyOfRange(yearStarts, yearStarts.length - WEEK_DAYS, yearStarts.length);
        this.streak = streak;
        this.longestStreak = longestRun(year);
        // activeDays counts the non-zero days; bestDay stays -1 when every day is zero.
        int active = 0, bestIdx = -1;
        for (int i = 0; i < year.length; i++) {
            if (year[i] > 0) {
                active++;
                if (bestIdx < 0 || year[i] >= year[bestIdx]) bestIdx = i; // last peak wins ties (recency)
            }
        }
        this.activeDays = active;
        this.bestDay = bestIdx;
        this.localTitles = localTitles;
        this.onDevice = onDevice;
    }

    /** Counts plays per day over a RANGE ending at {@code now}. Each play lands in
     *  the bucket of the last day start at or before it; plays after {@code now}
     *  or before the first start are skipped. */
    static int[] countsUntil(long[] playedAtMsDesc, long[] starts, long now) {
        int[] out = new int[starts.length];
        for (long t : playedAtMsDesc) {
            if (t > now) continue;
            // starts must ascend. An exact hit gives that index. Otherwise binarySearch returns
            // -(insertion point)-1, so -idx-2 is the bucket just before the insertion point. With
            // starts [100, 200, 300]: t=250 gives -3, so bucket 1; t=50 gives -1, which becomes -1
            // again and the play is dropped.
            int idx = Arrays.binarySearch(starts, t);
            if (idx < 0) idx = (-idx - 2);
            if (idx < 0) continue;
            out[idx]++; // starts ascend, so the tail bucket is today
        }
        return out;
    }

    /** Start-of-day (local calendar) ms for each of the {@code numDays} days in
     *  the rolling window ending today, oldest-first. Local calendar day (not rolling
     *  24h) is deliberate: it makes the weekly card match what the user experiences
     *  as "this week"/"today". DST handled by LocalDate day math. */
    static long[] dayStarts(long now, TimeZone tz, int numDays) {
        ZoneId zone = tz.toZoneId();
        // Today is taken in the given zone, so a day boundary is local midnight.
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        long[] starts = new long[numDays];
        for (int i = 0; i < numDays; i++) {
            // i = 0 is numDays-1 days before today and the last entry is today's midnight. With
            // 371 days, the first start is 370 days back.
            starts[i] = today.minusDays(numDays - 1 - i)
                    .atStartOfDay(zone).toInstant().toEpochMilli();
        }
        return starts;
    }

    /** Prefer the resolved local library title, then the snapshot title, then
     *  the video id. */
    static String displayTitle(String videoId, String snapshotTitle, Map<String, String> localTitles) {
        // An empty local title counts as missing, and so does an empty snapshot title.
        String local = localTitles == null ? null : localTitles.get(videoId);
        return local != null && !local.isEmpty() ? local
                : (snapshotTitle != null && !snapshotTitle.isEmpty() ? snapshotTitle : videoId);
    }

    static StatsSnapshot load(Context context) {
        DatabaseHelper repo = DatabaseHelper.getInstance(context);
        long listened = repo.getTotalListenedMs();
        int plays = repo.getTotalPlayCount();
        int tracks = repo.getDistinctPlayedCount();
        Map<String, String> localTitles = new HashMap<>();
        Set<String> onDevice = new HashSet<>();
        // Reading the library is best effort. On failure the stats still load with whatever was
        // collected, and names fall back to snapshot titles or ids.
        try {
            List<LocalTrack> all = MediaLibrary.getInstance().getTracks(context);
            if (all != null) {
                for (LocalTrack t : all) {
                    if (t == null || t.videoId == null) continue;
                    if (t.title != null && !t.title.isEmpty()) localTitles.put(t.videoId, t.title);
                    if (t.existsOnDevice) onDevice.add(t.videoId);
                }
            }
        } catch (Exception e) {
            Diagnostics.w("Stats: local titles failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
        List<Row> top = rows(repo.getStatsRows(false, PREVIEW_ROWS), localTitles);
        List<Row> recent = rows(repo.getStatsRows(true, PREVIEW_ROWS), localTitles);
        // now is read once, so the rediscover cutoff, the day starts and the counting all use the
        // same instant.
        long now = System.currentTimeMillis();
        List<Row> rediscover = rows(repo.getRediscoverRows(now - REDISCOVER_AFTER_MS,
                REDISCOVER_MIN_PLAYS, REDISCOVER_LIMIT), localTitles);
        // One rolling-year fetch covers the yearly chart, weekly card and streak.
        long[] yearStarts = dayStarts(now, TimeZone.getDefault(), YEAR_DAYS);
        // The fetch begins at the oldest day start, so every returned play is on or after bucket
        // 0.
        int[] year = countsUntil(repo.getPlayTimesSince(yearStarts[0], now), yearStarts, now);
        int streak = streakFrom(year);
        return new StatsSnapshot(listened, plays, tracks, top, recent, rediscover, year, yearStarts,
                streak, localTitles, onDevice);
    }

    /** Longest run of consecutive non-zero days (the whole-year streak metric). */
    static int longestRun(int[] year) {
        int best = 0, run = 0;
        for (int c : year) {
            // Example: [1, 1, 0, 1] gives 2.
            run = c > 0 ? run + 1 : 0;
            best = Math.max(best, run);
        }
        return best;
    }

    static List<Row> rows(ArrayList<String[]> raw, Map<String, String> local) {
        List<Row> out = new ArrayList<>();
        for (String[] r : raw) {
            // Raw rows are [videoId, title, plays, lastPlayedMs]. Rows shorter than that, or with
            // no id, are dropped.
            if (r == null || r.length < 4 || r[0] == null) continue;
            out.add(new Row(r[0], displayTitle(r[0], r[1], local), parseInt(r[2]), parseLong(r[3])));
        }
        return out;
    }

    /**
     * Null or unparsable text yields 0 instead of throwing.
     */
    private static int parseInt(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }
    private static long parseLong(String s) { try { return Long.parseLong(s); } catch (Exception e) { return 0; } }

    /** Consecutive-day streak from a day-counts array (oldest→newest). Ends at
     *  today if there are plays; otherwise a streak run ending yesterday still
     *  counts. 0 = nothing recent. */
    static int streakFrom(int[] week) {
        // Example: [..., 2, 3, 0] skips today's zero and returns 2. [..., 1, 0, 0] returns 0,
        // because only one trailing zero is skipped. load passes the full year array, so a streak
        // can run back across all 371 days.
        int i = week.length - 1;
        if (i >= 0 && week[i] == 0) i--;
        int s = 0;
        while (i >= 0 && week[i] > 0) { s++; i--; }
        return s;
    }

    /** This snapshot with the listening data zeroed but the library data
     *  (localTitles/onDevice) and day starts kept. */
    StatsSnapshot cleared() {
        // yearStarts, localTitles and onDevice are shared with this snapshot, not copied. The
        // counts start as a fresh all-zero array of YEAR_DAYS.
        return new StatsSnapshot(0, 0, 0,
                Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST,
                new int[StatsSnapshot.YEAR_DAYS], yearStarts, 0, localTitles, onDevice);
    }

    /**
     * This is judged on the total play count only, not on the daily tallies.
     */
    boolean isEmpty() { return plays <= 0; }
}
