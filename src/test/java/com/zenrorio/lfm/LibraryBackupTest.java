/*
 * Tests the settings sheet's backup and restore through LibraryBackup over the per-process
 * DatabaseHelper, its hiding of the backup rows in limited mode, and safe mode's saving and
 * restoring of playback preferences. Backups round-trip through files in the cache directory,
 * opened as file Uris. importBackup returns three counts that the tests compare as arrays. Every
 * test starts with both playlist tables emptied and the library index invalidated.
 * FakeMediaStore.install supplies the local audio entries where a test needs some. UI tests build
 * MainActivity on the main thread, open the sheet from the menu, and poll until the wanted
 * preference row is bound.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import stubs.media.FakeMediaStore;

/** The settings sheet: its backup and restore (LibraryBackup over DatabaseHelper), safe mode. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LibraryBackupTest {

    private final Instrumentation ins = InstrumentationRegistry.getInstrumentation();
    private Context ctx;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(ctx);
        clearPlaylists();
        // Invalidating makes the library index rebuild against whatever media store the test
        // installs; tearDown does the same, so no test inherits another's index.
        MediaLibrary.getInstance().invalidateLibraryIndex();
    }

    @After
    public void tearDown() {
        MediaLibrary.getInstance().invalidateLibraryIndex();
    }

    /** The database helper is one per process: each test starts with no playlists. */
    private void clearPlaylists() {
        // A null where-clause deletes every row; the table names come from string resources.
        db.getWritableDatabase().delete(StringResolver.get(ctx, R.string.PopulationFactRenaudLedDiversity), null, null);
        db.getWritableDatabase().delete(StringResolver.get(ctx, R.string.KyushuCornelisKangeanese), null, null);
    }

    private List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Playlist p : db.getPlaylists()) {
            StringBuilder b = new StringBuilder(p.getName()).append(':');
            // Each playlist becomes one line, "name: id=title ...", in the order getPlaylists
            // returns, so two states can be compared as lists.
            for (LocalTrack t : db.getPlaylistTracks(p.getId())) b.append(' ').append(t.videoId).append('=').append(t.title);
            out.add(b.toString());
        }
        return out;
    }

    @Test
    public void backupWrittenAndRestoredGivesTheSamePlaylists() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        // A local audio entry that the backup lists among its downloads; because it is on the
        // device, getDownloadsToRestore returns nothing for it later.
        store.addAudio("Downloaded (_dQw4w9WgXcQ_)", null, FakeMediaStore.music("Downloaded (_dQw4w9WgXcQ_).mp3"));
        db.createPlaylistWithTracks("Road Trip", Arrays.asList("a1", "b2", "c3"), Arrays.asList("A", "B", "C"), 0);
        db.createPlaylistWithTracks("Calm", Arrays.asList("z9"), Arrays.asList("Zed"), 0);
        List<String> before = describe();

        File file = new File(ctx.getCacheDir(), "backup.json");
        JSONObject backup = LibraryBackup.createBackup(ctx);
        assertTrue(LibraryBackup.writeToUri(ctx, Uri.fromFile(file), backup));

        // Emptying the tables before the import makes the restore recreate every playlist from the
        // file alone.
        clearPlaylists();
        JSONObject read = LibraryBackup.readFromUri(ctx, Uri.fromFile(file));
        assertEquals(LibraryBackup.FORMAT_VERSION, read.getInt("format_version"));
        int[] counts = LibraryBackup.importBackup(ctx, read);
        // Two playlists and four tracks (3 plus 1); the third value stays 1 on the repeat import
        // too.
        assertArrayEquals(new int[] {2, 4, 1}, counts);
        assertEquals(before, describe());
        // The download is on the device, so there is nothing to fetch again.
        assertEquals(0, LibraryBackup.getDownloadsToRestore(ctx, read).size());

        // A second restore leaves the playlists that exist by name as they are.
        assertArrayEquals(new int[] {0, 0, 1}, LibraryBackup.importBackup(ctx, read));
        assertEquals(before, describe());
    }

    /** Opens the settings sheet from the main menu of a new MainActivity and returns its row of that key, once bound. */
    private Preference settingsRow(AtomicReference<ActivityController<MainActivity>> main, int key) throws Exception {
        AtomicReference<Preference> row = new AtomicReference<>();
        ins.runOnMainSync(() -> main.set(Robolectric.buildActivity(MainActivity.class).setup()));
        ins.runOnMainSync(() -> shadowOf(main.get().get()).clickMenuItem(R.id.erasportssyaputrajean));
        // The sheet and its inner preference fragment are not bound at the moment of the click, so
        // the loop re-checks every 20 ms on the main thread and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (row.get() == null) {
            if (System.currentTimeMillis() > end) fail("the settings sheet has no such row");
            Thread.sleep(20);
            ins.runOnMainSync(() -> {
                Fragment sheet = main.get().get().getSupportFragmentManager().findFragmentByTag("fragment_settings");
                // The preference rows live in a child fragment of the sheet, in the container with
                // this id; a fragment without a view isn't bound yet.
                Fragment rows = sheet == null ? null : sheet.getChildFragmentManager().findFragmentById(R.id.versionkratonrupiahhawai);
                if (rows != null && rows.getView() != null)
                    row.set(((PreferenceFragmentCompat) rows).findPreference(StringResolver.get(ctx, key)));
            });
        }
        return row.get();
    }

    /** The settings sheet, opened from the main menu, hides its backup, restore and scheduled-backup rows in limited mode (as in runs here). */
    @Test
    public void settingsSheetHidesTheBackupRowsInLimitedMode() throws Exception {
        assertTrue(LimitedModeGate.isLimited());
        AtomicReference<ActivityController<MainActivity>> main = new AtomicReference<>();
        try {
            // main is filled inside settingsRow, and the finally block destroys the activity even
            // when this assertion fails.
            assertFalse(settingsRow(main, R.string.ShavakamRuralLiterati).isVisible());
        } finally {
            ins.runOnMainSync(() -> main.get().pause().stop().destroy());
        }
    }

    /** Safe mode, turned on in the settings sheet and off again, gives back the skip-silence and fade that the player reads. */
    @Test
    public void safeModeOnThenOffGivesBackSkipSilenceAndFade() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String skip = StringResolver.get(ctx, R.string.PerFormHindu);
        String fade = StringResolver.get(ctx, R.string.AtkinsMiksicArabicFound);
        // Values different from what safe mode sets, so the test can see them taken away and then
        // given back.
        prefs.edit().putBoolean(skip, true).putString(fade, "3000").commit();
        AtomicReference<ActivityController<MainActivity>> main = new AtomicReference<>();
        try {
            Preference safeMode = settingsRow(main, R.string.PalaeographyMillionBirdHawaiiGiligenteng);
            // callChangeListener runs the row's listener directly; turning safe mode on shows a
            // dialog whose confirm button is clicked next.
            ins.runOnMainSync(() -> safeMode.callChangeListener(true));
            ins.runOnMainSync(() -> ShadowDialog.getLatestDialog().findViewById(R.id.afterdespitecan).performClick());
            // Once confirmed, skip-silence is off and the fade is "0".
            assertFalse(prefs.getBoolean(skip, true));
            assertEquals("0", prefs.getString(fade, null));
            // Turning safe mode off is done without a dialog click, and the saved skip-silence and
            // fade values come back.
            ins.runOnMainSync(() -> safeMode.callChangeListener(false));
            assertTrue(prefs.getBoolean(skip, false));
            assertEquals("3000", prefs.getString(fade, null));
        } finally {
            ins.runOnMainSync(() -> main.get().pause().stop().destroy());
        }
    }

    /** Gzip backups and older backups (bare video ids) restore too; missing downloads are listed, numbered MediaStore ids are not backed up. */
    @Test
    public void gzipAndOlderBackupsRestoreAndMissingDownloadsAreListed() throws Exception {
        // The older layout: tracks are bare video-id strings, there is no format_version, and one
        // playlist has an empty name.
        JSONObject old = new JSONObject()
                .put("playlists", new JSONArray()
                        .put(new JSONObject().put("name", "Old").put("tracks", new JSONArray().put("v1").put("v2")))
                        .put(new JSONObject().put("name", "").put("tracks", new JSONArray().put("v3"))))
                .put("downloads", new JSONArray()
                        .put(new JSONObject().put("video_id", "gone0000001").put("title", "Gone")));
        File file = new File(ctx.getCacheDir(), "backup.json.gz");
        // The file is written gzip-compressed; readFromUri reads it as it reads plain JSON.
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(file))) {
            gz.write(old.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject read = LibraryBackup.readFromUri(ctx, Uri.fromFile(file));
        // One playlist with two tracks is restored; the playlist with the empty name is not
        // created, as describe() shows below.
        assertArrayEquals(new int[] {1, 2, 1}, LibraryBackup.importBackup(ctx, read));
        // Bare ids carry no title, so the restored tracks have null titles.
        assertEquals(Arrays.asList("Old: v1=null v2=null"), describe());
        // The backed-up download is not present on the device, so it is the one entry listed to
        // fetch again.
        List<JSONObject> missing = LibraryBackup.getDownloadsToRestore(ctx, read);
        assertEquals(1, missing.size());
        assertEquals("gone0000001", missing.get(0).getString("video_id"));

        FakeMediaStore store = FakeMediaStore.install();
        store.addAudio("Local song", null, FakeMediaStore.music("Local song.mp3"));
        // Unlike the entry in the first test, this file name has no bracketed part, and the new
        // backup lists no downloads.
        assertEquals(0, LibraryBackup.createBackup(ctx).getJSONArray("downloads").length());
    }
}
