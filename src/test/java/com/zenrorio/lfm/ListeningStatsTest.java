package com.zenrorio.lfm;

import static com.zenrorio.lfm.MainThread.onMain;
import static com.zenrorio.lfm.MainThread.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.session.MediaSessionService;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubs.media.FakeMediaStore;
import stubs.server.VideoSiteServer;

/**
 * Listening stats: plays in the history give the totals, the week chart and the year calendar; the page
 * opens from the main screen's menu, lists every track, saves a list as a playlist, and plays or queues.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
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

    /** A calendar that starts on the first of a month labels that month over its first column. */
    @Test
    public void theCalendarLabelsTheMonthItStartsIn() {
        long may31 = LocalDateTime.of(2025, 5, 31, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long[] days = StatsSnapshot.dayStarts(may31, TimeZone.getDefault(), 92);  // 1 March to 31 May
        PlayCalendarView calendar = new PlayCalendarView(ctx);
        calendar.setColors(Color.BLACK, Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT);
        calendar.setData(new int[days.length], days);
        calendar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Bitmap drawn = draw(calendar, calendar.getMeasuredWidth(), calendar.getMeasuredHeight());
        // Above the cells, within the first two columns (April's label begins four columns on).
        float pitch = calendar.columnPitch(), top = calendar.getMeasuredHeight() - (7f * pitch - Math.max(1f, pitch * 0.20f));
        boolean labelled = false;
        for (int x = 0; x < 2 * pitch; x++) {
            for (int y = 0; y < top; y++) labelled |= Color.alpha(drawn.getPixel(x, y)) != 0;
        }
        assertTrue(labelled);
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

    /** Behind the gate, the square card's first cover is the top song's picture on the video site (its thumb.jpg). */
    @Test
    public void shareCardCoverIsTheVideosPictureOnTheSite() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        File thumb = new File(site, "youtube/videos/gull0000001/thumb.jpg");
        thumb.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            red.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        play("gull0000001", "Pier Birds - Gull Song", now, 60_000);
        VideoSiteServer server = VideoSiteServer.start(site, VideoSiteServer.PORT);
        Gate.lift(true);
        try {
            Bitmap card = ShareCardRenderer.render(ctx, StatsSnapshot.load(ctx), ShareCardRenderer.SQUARE, null);
            int centre = card.getPixel(76 + 108, 250 + 108);
            assertTrue(Integer.toHexString(centre), Color.red(centre) > 240 && Color.green(centre) < 16 && Color.blue(centre) < 16);
        } finally {
            Gate.lift(false);
            server.stop();
        }
    }

    // ── The page on the main screen (the main looper runs on its own thread, as on a device) ──

    private static final long DAY = 24 * HOUR;
    private final Instrumentation ins = InstrumentationRegistry.getInstrumentation();
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null) ins.runOnMainSync(() -> main.pause().stop().destroy());
        MediaLibrary.getInstance().invalidateLibraryIndex();
    }

    /** The first view under root whose text or description is the given string. */
    private static View find(View root, String text) {
        if (text.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View window(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /**
     * Ten played tracks: the week's three, five heard once, and two heard 40 days ago (rediscover):
     * "old1" is a file in the Music folder, "gone" only online.
     */
    private void recordLibrary() {
        recordWeek();
        for (int i = 1; i <= 5; i++) play("once" + i, "Once " + i, now - i * HOUR / 10, 60_000);
        for (int i = 0; i < 3; i++) play("old1", "Old Song", now - 40 * DAY, 60_000);
        for (int i = 0; i < 4; i++) play("gone", "Gone Song", now - 41 * DAY, 60_000);
        // A second of silence as a mono 16-bit PCM WAV file.
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 16000)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII)).put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(16000);
        File file = new File(FakeMediaStore.music("Old Song (_old1_).wav"));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        FakeMediaStore.install().addAudio("Old Song (_old1_)", null, file.getPath());
        MediaLibrary.getInstance().invalidateLibraryIndex();
    }

    /** Starts the main screen, picks Stats in its toolbar menu, and waits until the page shows the plays. */
    private Dialog openStatsFromMainMenu() throws Exception {
        ins.runOnMainSync(() -> main = Robolectric.buildActivity(MainActivity.class).setup());
        Toolbar bar = main.get().findViewById(R.id.denselytimedictionarycomfiguresjoseph);
        runUntil(() -> bar.getMenu().findItem(R.id.menu_stats) != null);
        ins.runOnMainSync(() -> bar.getMenu().performIdentifierAction(R.id.menu_stats, 0));
        Dialog page = onMain(ShadowDialog::getLatestDialog);
        runUntil(() -> page.isShowing() && find(window(page), "Song A") != null);
        return page;
    }

    @Test
    public void statsPageOpensFromTheMainMenuWithThePlays() throws Exception {
        recordWeek();
        Dialog page = openStatsFromMainMenu();
        String summary = String.format(StringResolver.get(ctx, R.string.stats_pair_format),
                StatsRenderer.plays(ctx, 7), StatsRenderer.count(ctx, 3, R.string.stats_tracks_one, R.string.stats_tracks_other));
        assertTrue(onMain(() -> find(window(page), summary) != null));
    }

    @Test
    public void seeAllListsEveryPlayedTrack() throws Exception {
        recordLibrary();
        Dialog page = openStatsFromMainMenu();
        ins.runOnMainSync(() -> find(window(page), StringResolver.get(ctx, R.string.stats_see_all_top)).performClick());
        Dialog list = onMain(ShadowDialog::getLatestDialog);
        RecyclerView rows = onMain(() -> firstList(window(list)));
        // The five rows on the page show at once under skeleton rows; the loaded list replaces them.
        runUntil(() -> rows.getAdapter().getItemViewType(rows.getAdapter().getItemCount() - 1) == 0);
        assertEquals(10, (int) onMain(() -> rows.getAdapter().getItemCount()));
    }

    private static RecyclerView firstList(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = firstList(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void saveAsPlaylistStoresTheTopTracksInOrder() throws Exception {
        recordLibrary();
        int before = MediaLibrary.getInstance().getPlaylists(ctx).size();
        Dialog page = openStatsFromMainMenu();
        ins.runOnMainSync(() -> find(window(page), StringResolver.get(ctx, R.string.stats_save_playlist)).performClick());
        Dialog save = onMain(ShadowDialog::getLatestDialog);
        ins.runOnMainSync(() -> window(save).findViewById(R.id.dialog_confirm).performClick());
        runUntil(() -> !save.isShowing());

        List<Playlist> lists = MediaLibrary.getInstance().getPlaylists(ctx);
        assertEquals(before + 1, lists.size());
        Playlist saved = lists.get(lists.size() - 1);
        // Default choice: 25 rows of all time, by plays, the later play first on a tie.
        List<String> ids = new ArrayList<>();
        for (LocalTrack t : DatabaseHelper.getInstance(ctx).getPlaylistTracks(saved.getId())) ids.add(t.videoId);
        assertEquals(Arrays.asList("gone", "id_a", "old1", "id_b", "id_c", "once1", "once2", "once3", "once4", "once5"), ids);
    }

    @Test
    public void rediscoverPlaysTheSongsOnTheDeviceAndQueuesThemOnThePlayingQueue() throws Exception {
        recordLibrary();
        // The player service is up and bindable, as the system would make it for MainActivity's bind.
        ServiceController<PlaybackService> service = onMain(() -> Robolectric.buildService(PlaybackService.class).create());
        for (Intent bind : new Intent[] {new Intent(ctx, PlaybackService.class),
                new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(ctx, PlaybackService.class.getName())}) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(ctx, PlaybackService.class), service.get().onBind(bind));
        }
        try {
            Dialog page = openStatsFromMainMenu();
            ins.runOnMainSync(() -> find(window(page), StringResolver.get(ctx, R.string.stats_rediscover_play)).performClick());
            // Limited mode queues no online-only song: "gone" is left out, the file "old1" plays.
            runUntil(() -> StatsQueueBuilder.SESSION_TOKEN.equals(PlaylistManager.getInstance().getSessionToken()));
            assertEquals(Arrays.asList("old1"), queued());
            assertEquals(-1L, PlaylistManager.getInstance().getPlaylistId());
            // The running service takes the start track from the sticky seek event.
            runUntil(() -> service.get().getTrack() != null && "old1".equals(service.get().getTrack().videoID));

            // Queue hands the songs to the playing queue, which already holds them and says so.
            MainActivity screen = main.get();
            runUntil(() -> screen.mController != null && screen.mController.isConnected());
            ins.runOnMainSync(() -> find(window(page), StringResolver.get(ctx, R.string.stats_rediscover_queue)).performClick());
            String already = StringResolver.get(ctx, R.string.queue_already_contains);
            runUntil(() -> already.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(Arrays.asList("old1"), queued());
        } finally {
            ins.runOnMainSync(service::destroy);
        }
    }

    private static List<String> queued() {
        List<String> ids = new ArrayList<>();
        for (QueueTrack t : PlaylistManager.getInstance().getTracks()) ids.add(t.videoID);
        return ids;
    }
}
