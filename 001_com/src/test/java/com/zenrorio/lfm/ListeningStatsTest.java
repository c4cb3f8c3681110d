package com.zenrorio.lfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

/** Listening stats: plays in the history give the totals, the week chart and the year calendar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListeningStatsTest {

    private static final long HOUR = 3_600_000L;
    private Context ctx;
    private long now;
    private long[] week;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis();
        week = StatsSnapshot.dayStarts(now, TimeZone.getDefault(), StatsSnapshot.WEEK_DAYS);
        // The helper is a process-wide singleton, so each test starts from an empty history.
        DatabaseHelper helper = DatabaseHelper.getInstance(ctx);
        helper.getTotalPlayCount();          // the reads create their tables on first use
        helper.getTopPlayedSince(1, 1);
        helper.getWritableDatabase().delete("play_history", null, null);
        helper.getWritableDatabase().delete("track_stats", null, null);
    }

    /** One play as the player records it: a history row and the track's running totals. */
    private void play(String videoId, String title, long at, long listenedMs) {
        SQLiteDatabase db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
        ContentValues history = new ContentValues();
        history.put("video_id", videoId);
        history.put("played_at", at);
        db.insert("play_history", null, history);
        db.execSQL("INSERT OR IGNORE INTO track_stats (video_id, title) VALUES (?, ?)", new Object[] {videoId, title});
        db.execSQL("UPDATE track_stats SET play_count = play_count + 1, last_played_ms = MAX(last_played_ms, ?),"
                + " total_listened_ms = total_listened_ms + ? WHERE video_id = ?", new Object[] {at, listenedMs, videoId});
    }

    /** A moment inside day {@code i} of the week (6 = today, never after now). */
    private long dayAt(int i) {
        return i == 6 ? week[6] + (now - week[6]) / 2 : week[i] + 12 * HOUR;
    }

    private void recordWeek() {
        for (int i = 0; i < 3; i++) play("id_a", "Artist A - Song A", dayAt(6), 60_000);
        play("id_b", "Artist B - Song B", dayAt(5), 60_000);
        play("id_b", "Artist B - Song B", week[6] + (now - week[6]) * 3 / 4, 60_000);  // after id_a
        play("id_c", "Song C", dayAt(3), 60_000);
        play("id_c", "Song C", dayAt(3), 60_000);
    }

    @Test
    public void playsGiveTotalsChartBarsAndCalendarCells() {
        recordWeek();
        StatsSnapshot snap = StatsSnapshot.load(ctx);

        assertEquals(7, snap.plays);
        assertEquals(3, snap.tracks);
        assertEquals(7 * 60_000L, snap.listenedMs);
        assertArrayEquals(new int[] {0, 0, 0, 2, 0, 1, 4}, snap.week);
        assertEquals(2, snap.streak);
        assertEquals(3, snap.activeDays);
        assertEquals("id_a", snap.top.get(0).videoId);
        assertEquals("Song A", snap.top.get(0).song);
        assertEquals("Artist A", snap.top.get(0).artist);

        // The chart: today's bar is full height in the accent, the others scale to the busiest day.
        WeekBarChartView chart = new WeekBarChartView(ctx);
        chart.setColors(Color.BLUE, Color.TRANSPARENT, Color.GRAY, Color.TRANSPARENT, Color.TRANSPARENT);
        chart.setData(snap.week, new String[] {"", "", "", "", "", "", ""}, 6, false);
        Bitmap bars = draw(chart, 700, 300);
        float density = ctx.getResources().getDisplayMetrics().density;
        float gap = 9f * density, barWidth = (700 - gap * 6f) / 7f;
        int[][] runs = new int[7][];
        for (int i = 0; i < 7; i++) runs[i] = bar(bars, Math.round(i * (barWidth + gap) + barWidth / 2f));
        assertEquals(0.5f, runs[3][0] / (float) runs[6][0], 0.05f);
        assertEquals(0.25f, runs[5][0] / (float) runs[6][0], 0.05f);
        for (int i : new int[] {0, 1, 2, 4}) assertEquals(4f * density, runs[i][0], 1f);
        assertEquals(255, runs[6][1]);
        assertEquals(85, runs[5][1]);

        // The calendar: one cell a day; an empty day has the empty colour, a played day a shade
        // from base (black) to text (white) by its share of the busiest day.
        PlayCalendarView calendar = new PlayCalendarView(ctx);
        calendar.setColors(Color.BLACK, Color.RED, Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
        calendar.setData(snap.year, snap.yearStarts);
        calendar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Bitmap cells = draw(calendar, calendar.getMeasuredWidth(), calendar.getMeasuredHeight());
        int last = snap.year.length - 1;
        assertEquals(Color.WHITE, cellColor(calendar, cells, snap.yearStarts, last));            // 4 of 4
        assertColor(Color.rgb(76, 76, 76), cellColor(calendar, cells, snap.yearStarts, last - 1), 3);  // 1 of 4
        assertColor(Color.rgb(132, 132, 132), cellColor(calendar, cells, snap.yearStarts, last - 3), 3); // 2 of 4
        assertEquals(Color.RED, cellColor(calendar, cells, snap.yearStarts, last - 2));
        assertEquals(Color.RED, cellColor(calendar, cells, snap.yearStarts, 0));
    }

    private static void assertColor(int expected, int actual, int tolerance) {
        assertTrue(String.format("#%08x vs #%08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
    }

    private static Bitmap draw(View view, int width, int height) {
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bar up column x from the chart's bottom: its height and the alpha at its middle. */
    private static int[] bar(Bitmap bitmap, int x) {
        int y = bitmap.getHeight() - 1;
        while (y >= 0 && Color.alpha(bitmap.getPixel(x, y)) == 0) y--;
        int bottom = y;
        while (y >= 0 && Color.alpha(bitmap.getPixel(x, y)) != 0) y--;
        return new int[] {bottom - y, Color.alpha(bitmap.getPixel(x, (bottom + y + 1) / 2))};
    }

    /** Colour at the centre of day {@code index}'s cell: its column from the view, its row the weekday. */
    private static int cellColor(PlayCalendarView view, Bitmap bitmap, long[] starts, int index) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(starts[index]);
        int row = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        float pitch = view.columnPitch(), gap = Math.max(1f, pitch * 0.20f);
        float top = view.getMeasuredHeight() - (7f * pitch - gap);
        return bitmap.getPixel(Math.round(view.columnCenter(index)), Math.round(top + row * pitch + (pitch - gap) / 2f));
    }

    @Test
    public void daysAreLocalCalendarDaysAcrossDaylightSaving() {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        long monday = LocalDateTime.of(2025, 3, 31, 10, 0).atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli();
        long[] days = StatsSnapshot.dayStarts(monday, berlin, StatsSnapshot.WEEK_DAYS);
        // Sunday 30 March has 23 hours; the other days 24.
        assertEquals(23 * HOUR, days[6] - days[5]);
        assertEquals(24 * HOUR, days[5] - days[4]);
        assertEquals(LocalDateTime.of(2025, 3, 25, 0, 0).atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli(), days[0]);

        // A play at midnight opens the new day; one before the first day or after now is dropped.
        long[] plays = {monday + HOUR, monday - HOUR, days[6], days[6] - 1, days[0], days[0] - 1};
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 1, 2}, StatsSnapshot.countsUntil(plays, days, monday));

        // The year is 53 whole weeks ending today.
        long[] year = StatsSnapshot.dayStarts(monday, berlin, StatsSnapshot.YEAR_DAYS);
        assertEquals(53 * 7, year.length);
        assertEquals(days[6], year[year.length - 1]);
        assertEquals(LocalDateTime.of(2024, 3, 26, 0, 0).atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli(), year[0]);
    }

    @Test
    public void streakSkipsAnEmptyTodayButNotTwoEmptyDays() {
        assertEquals(2, StatsSnapshot.streakFrom(new int[] {1, 0, 2, 3, 0}));
        assertEquals(3, StatsSnapshot.streakFrom(new int[] {1, 0, 2, 3, 1}));
        assertEquals(0, StatsSnapshot.streakFrom(new int[] {1, 1, 1, 0, 0}));
        assertEquals(3, StatsSnapshot.longestRun(new int[] {1, 1, 1, 0, 0, 2}));
    }

    @Test
    public void equalCountsRankTheMoreRecentFirst() {
        recordWeek();
        StatsSnapshot snap = StatsSnapshot.load(ctx);
        // id_b and id_c both have 2 plays; id_b was played today, id_c three days ago.
        assertEquals("id_a", snap.top.get(0).videoId);
        assertEquals("id_b", snap.top.get(1).videoId);
        assertEquals("id_c", snap.top.get(2).videoId);
        assertEquals("id_b", snap.recent.get(0).videoId);
        // Two days with the same peak: the later one is the best day.
        play("id_c", "Song C", dayAt(4), 60_000);
        play("id_c", "Song C", dayAt(4), 60_000);
        play("id_c", "Song C", dayAt(4), 60_000);
        play("id_c", "Song C", dayAt(4), 60_000);
        StatsSnapshot tied = StatsSnapshot.load(ctx);
        assertEquals(4, tied.week[4]);
        assertEquals(tied.year.length - 1, tied.bestDay);
    }

    @Test
    public void shareCardsAreStoryOrSquareAndNoneWhileLimited() {
        assertEquals(1920, ShareCardRenderer.height(ShareCardRenderer.STORY));
        assertEquals(1080, ShareCardRenderer.height(ShareCardRenderer.SQUARE));
        assertEquals(1080, ShareCardRenderer.WIDTH);
        recordWeek();
        // A test build is limited (debug, unsigned), and a limited build makes no card.
        assertTrue(LimitedModeGate.isLimited());
        assertNull(ShareCardRenderer.render(ctx, StatsSnapshot.load(ctx), ShareCardRenderer.STORY, null));
    }
}
