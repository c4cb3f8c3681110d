/*
 * Robolectric tests of playlist storage, driven through MediaLibrary for the tab and through
 * DatabaseHelper directly for the database rules, smart playlists and schema upgrade. setUp
 * empties the shared helper's tables and drops the library index, so each test builds its data
 * from scratch. Favourites change on the database's worker, so the smart-playlist test polls with
 * waitFor before it asserts. Play counts are written straight into the tables by play(). The
 * upgrade test runs the helper's onUpgrade against a separate in-memory database and inspects it
 * with columns() and count().
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.media.FakeMediaStore;

/** Playlists: the tab's store, the database's playlist rules (names, colours, order), the smart playlists and the database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Table names kept as constants because setUp clears them and the upgrade test checks that the
     * upgrade creates them; the upgrade test also inserts a playlist row into PLAYLISTS.
     */
    private static final String PLAYLISTS = "PopulationFactRenaudLedDiversity";
    private static final String DETAILS = "KyushuCornelisKangeanese";
    private Context ctx;
    /**
     * The process-wide helper from getInstance; tests call it directly, so rows left by one test
     * would reach the next without setUp's clearing.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(ctx);
        // Process-wide singleton: each test starts with no playlists, favourites or plays.
        for (String t : new String[] {PLAYLISTS, DETAILS, "EmploymentNeoMatthewAgo", "UsesEndemicKulonBakti", "favorites", "track_stats", "play_history", "resolve_queue"}) {
            // A delete with a null where-clause removes every row but keeps the table, so the
            // schema stays in place for the test.
            db.getWritableDatabase().delete(t, null, null);
        }
        // Done after the tables are emptied so the library does not reuse an index built in an
        // earlier test; tearDown repeats it after each test.
        MediaLibrary.getInstance().invalidateLibraryIndex();
    }

    @After
    public void tearDown() {
        MediaLibrary.getInstance().invalidateLibraryIndex();
    }

    /**
     * Keeps the list order, so an equality assertion on the result checks both membership and
     * order.
     */
    private static List<String> ids(List<LocalTrack> tracks) {
        List<String> out = new ArrayList<>();
        for (LocalTrack t : tracks) out.add(t.videoId);
        return out;
    }

    private static List<String> names(List<Playlist> playlists) {
        List<String> out = new ArrayList<>();
        for (Playlist p : playlists) out.add(p.getName());
        return out;
    }

    @Test
    public void playlistsTabCreatesAddsSkippingDuplicatesRemovesAndDeletes() {
        FakeMediaStore store = FakeMediaStore.install();
        // Each fake file is named as "id (_id_).mp3", for example "aaa (_aaa_).mp3"; the lookups
        // below expect the library to key that track under "aaa".
        for (String id : new String[] {"aaa", "bbb", "ccc"}) store.addAudio(id + " (_" + id + "_)", null, FakeMediaStore.music(id + " (_" + id + "_).mp3"));
        MediaLibrary library = MediaLibrary.getInstance();
        java.util.Map<String, LocalTrack> all = library.getAllByVideoId(ctx, 0);
        LocalTrack a = all.get("aaa"), b = all.get("bbb"), c = all.get("ccc");

        // As PlaylistsFragment does: the id is the uri's last segment.
        Uri uri = library.addPlaylist(ctx, "Road Trip");
        // The playlist id is the numeric last path segment of the returned uri, so a uri ending in
        // "/5" gives 5.
        long pid = Long.parseLong(uri.getLastPathSegment());
        assertEquals(Arrays.asList("Road Trip"), names(library.getPlaylists(ctx)));

        // PlaylistPicker: {added, skipped}; a track already there is skipped.
        assertArrayEquals(new int[] {2, 0}, library.addTracksToPlaylistBulk(ctx, Arrays.asList(a, b), pid));
        // bbb is already in the playlist and is skipped, and ccc is added, giving {1, 1}; tracks
        // keep the order they were added in.
        assertArrayEquals(new int[] {1, 1}, library.addTracksToPlaylistBulk(ctx, Arrays.asList(b, c), pid));
        assertEquals(Arrays.asList("aaa", "bbb", "ccc"), ids(library.getPlaylistTracks(ctx, pid)));

        // The delete takes the track itself and returns true when it removed it; the remaining
        // tracks keep their order.
        assertTrue(library.deletePlaylistTracks(ctx, pid, b));
        assertEquals(Arrays.asList("aaa", "ccc"), ids(library.getPlaylistTracks(ctx, pid)));
        assertTrue(library.deletePlaylist(ctx, pid));
        assertEquals(0, library.getPlaylists(ctx).size());
    }

    @Test
    public void databasePlaylistsRefuseTakenNamesDropRepeatsAndKeepTheirOrder() {
        // The queue sheet saves a playlist with its chosen colour, which the playlist picker reads back.
        long mix = db.createPlaylistWithTracks("Mix", Arrays.asList("x1", "x2"), Arrays.asList("X one", "X two"), 0xFF3F51B5);
        // A non-negative id means the playlist was created; failures come back as negative codes,
        // such as -2 below.
        assertTrue(mix >= 0);
        assertEquals(Integer.valueOf(0xFF3F51B5), db.getAllPlaylistColors().get(mix));
        // A taken name, in any case, gives -2 and writes nothing.
        assertEquals(-2, db.createPlaylistWithTracks("MIX", Arrays.asList("x3"), null, 0));
        // The refused call added nothing: Mix still holds just its two original tracks.
        assertEquals(Arrays.asList("x1", "x2"), ids(db.getPlaylistTracks(mix)));

        // A shared playlist: a repeated id goes in once, ids without a title wait to be resolved.
        DatabaseHelper.SharedPlaylistImport shared = db.importSharedPlaylist("Shared",
                Arrays.asList("p1", "q1", "p1"), Arrays.asList("P", null, "P"));
        // Three ids with p1 repeated give two inserted rows; q1 has a null title, so it is the
        // only pending id.
        assertEquals(2, shared.insertedCount);
        assertEquals(Arrays.asList("q1"), shared.pendingIds);
        // The resolve queue is keyed by the new playlist's id, and the first column of each row is
        // the pending video id.
        assertEquals("q1", db.resolveQueueGet(shared.playlistId).get(0)[0]);
        // Without a colour none is stored: the picker shows its fallback tint.
        assertNull(db.getAllPlaylistColors().get(shared.playlistId));

        // New playlists go last; the tab's reorder is stored and read back.
        assertEquals(Arrays.asList("Mix", "Shared"), names(db.getPlaylists()));
        // sortPlaylists stores the order of the list it is given, so passing the second playlist
        // first swaps the two.
        db.sortPlaylists(new ArrayList<>(Arrays.asList(db.getPlaylists().get(1), db.getPlaylists().get(0))));
        assertEquals(Arrays.asList("Shared", "Mix"), names(db.getPlaylists()));

        // Reordering tracks goes by each row's id in the playlist.
        ArrayList<LocalTrack> tracks = db.getPlaylistTracks(mix);
        // Passing the two rows swapped stores the new order, because each LocalTrack carries its
        // own row id in the playlist.
        db.reorderPlaylistTracks(Arrays.asList(tracks.get(1), tracks.get(0)), mix);
        assertEquals(Arrays.asList("x2", "x1"), ids(db.getPlaylistTracks(mix)));
    }

    @Test
    public void smartPlaylistsFollowFavouritesAndPlayWindows() throws Exception {
        // Favorites: the toggle runs on the database's worker.
        for (String id : new String[] {"f1", "f2"}) {
            db.toggleFavoriteAsync(id, id.toUpperCase(), null);
        }
        // The toggle is asynchronous, so the test polls until the worker has written f2 before it
        // sets a custom order.
        waitFor(() -> db.isFavorited("f2"));
        db.setFavoritesCustomOrder(Arrays.asList("f2", "f1"));
        db.toggleFavoriteAsync("f3", "F3", null);
        waitFor(() -> db.isFavorited("f3"));
        // Favourites added after the custom order come first.
        assertEquals(Arrays.asList("f3", "f2", "f1"), db.getFavoriteVideoIdsCustomOrder());
        // Toggling an id that is already a favourite removes it, which the next wait confirms.
        db.toggleFavoriteAsync("f2", "F2", null);
        waitFor(() -> !db.isFavorited("f2"));

        // Most Listened: only plays inside the window count, most played first.
        long now = System.currentTimeMillis();
        long day = 86_400_000L;
        // old gets three plays, 18 to 20 days back; new gets two, within the last two days.
        play("old", now - 20 * day);
        play("old", now - 19 * day);
        play("old", now - 18 * day);
        play("new", now - 2 * day);
        play("new", now - day);
        long week = MostListenedSmartPlaylist.sinceMsForWindow(MostListenedSmartPlaylist.WINDOW_WEEK);
        // Only new's plays fall inside the week window, so exactly one row comes back, and new is
        // that row.
        assertEquals(1, db.getTopPlayedSince(week, MostListenedSmartPlaylist.LIMIT).size());
        assertEquals("new", db.getTopPlayedSince(week, MostListenedSmartPlaylist.LIMIT).get(0)[0]);
        long all = MostListenedSmartPlaylist.sinceMsForWindow(MostListenedSmartPlaylist.WINDOW_ALL);
        // Over all time old has 3 plays against new's 2, so old ranks first; each row's first
        // element is the video id.
        ArrayList<String[]> top = db.getTopPlayedSince(all, MostListenedSmartPlaylist.LIMIT);
        assertEquals(Arrays.asList("old", "new"), Arrays.asList(top.get(0)[0], top.get(1)[0]));
    }

    @Test
    public void upgradeRunsEveryStepAndClearsFailedLinks() {
        // An in-memory database separate from the helper's own, which stands in for an old
        // install's file.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        // An old install: the downloads table without its sort column, nothing else.
        old.execSQL("CREATE TABLE LengthTelegraphBack (LegendsJapanPleistoceneSoutheastPortal INTEGER PRIMARY KEY,"
                + " PressureHotterThan TEXT, ReprisalSavannaSappersMada TEXT)");
        // onUpgrade acts on the database it is passed, not on the helper's own.
        db.onUpgrade(old, 12, 13);
        assertTrue(columns(old, "LengthTelegraphBack").contains("HinduismCertaintyUniversity"));
        for (String t : new String[] {PLAYLISTS, DETAILS, "EmploymentNeoMatthewAgo", "UsesEndemicKulonBakti", "StudyAlsoArok"}) {
            assertTrue(t, !columns(old, t).isEmpty());
        }
        ContentValues failed = new ContentValues();
        failed.put("PressureHotterThan", "vid");
        old.insert("StudyAlsoArok", null, failed);
        ContentValues playlist = new ContentValues();
        playlist.put("BettisInfluencesSchoolsWideMasses", "Kept");
        old.insert(PLAYLISTS, null, playlist);
        // Upgrading again: the column step fails alone, failed links are dropped, playlists stay.
        db.onUpgrade(old, 13, 14);
        // The failed-links row inserted above is gone after the second upgrade.
        assertEquals(0, count(old, "StudyAlsoArok"));
        assertEquals(1, count(old, PLAYLISTS));
        old.close();
    }

    /**
     * Writes a play into the two tables getTopPlayedSince is queried against here: a play_history
     * row, plus a track_stats row whose play_count rises by one per call.
     */
    private void play(String videoId, long at) {
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues history = new ContentValues();
        history.put("video_id", videoId);
        history.put("played_at", at);
        w.insert("play_history", null, history);
        w.execSQL("INSERT OR IGNORE INTO track_stats (video_id) VALUES (?)", new Object[] {videoId});
        // MAX keeps the latest time whatever the call order, so old's three plays end with
        // play_count 3 and last_played_ms 18 days back.
        w.execSQL("UPDATE track_stats SET play_count = play_count + 1, last_played_ms = MAX(last_played_ms, ?) WHERE video_id = ?",
                new Object[] {at, videoId});
    }

    private static List<String> columns(SQLiteDatabase d, String table) {
        List<String> out = new ArrayList<>();
        try (Cursor c = d.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) out.add(c.getString(1));
        }
        return out;
    }

    private static int count(SQLiteDatabase d, String table) {
        try (Cursor c = d.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            // COUNT(*) always yields exactly one row, so moving to the first row is enough.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        // Checks once more after the loop, so a condition still false at the deadline fails the
        // test instead of passing silently.
        assertTrue(done.getAsBoolean());
    }
}
