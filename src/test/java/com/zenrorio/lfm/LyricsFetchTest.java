package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.LyricsCatalogServer;
import stubs.server.SongLookupServer;

/** Fetching lyrics for a track (hidden by limited mode), the cache the fetch fills, and song details from the lookup service. */
@RunWith(RobolectricTestRunner.class)
public class LyricsFetchTest {
    private static final String LRC = "[00:01.00]Morning light\n[00:05.00]On the quiet street\n";
    private static LyricsCatalogServer server;
    private static SongLookupServer lookup;

    @BeforeClass
    public static void startCatalog() throws Exception {
        File folder = Files.createTempDirectory("lyrics-catalog").toFile();
        Files.write(new File(folder, "a.lrc").toPath(),
                ("[ar:Some Artist]\n[ti:Test Song]\n[al:First Light]\n[length:3:20]\n" + LRC).getBytes(StandardCharsets.UTF_8));
        server = LyricsCatalogServer.start(folder);
        lookup = SongLookupServer.start(folder);
    }

    @AfterClass
    public static void stopCatalog() {
        server.stop();
        lookup.stop();
    }

    /** The entry read from its file (memory is dropped) once the disk worker has written these lyrics. */
    private static LyricsCache.Entry fromDisk(String videoId, String lyrics) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            LyricsCache.clear();
            LyricsCache.Entry entry = LyricsCache.get(videoId);
            if (entry != null && lyrics.equals(entry.lyrics)) return entry;
            Thread.sleep(10);
        }
        fail("not written: " + lyrics);
        return null;
    }

    @Test
    public void limitedModeHidesTheFetchAndLeavesTheCacheEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(LimitedModeGate.isLimited());
        LyricsFetchTask task = new LyricsFetchTask(context, "Some Artist", "Test Song", "fetch1", 200_000, null, false);
        assertNull(task.doInBackground());
        assertNull(LyricsCache.get("fetch1"));
    }

    @Test
    public void verifiedLyricsAreStoredCleanAndReadBackFromDisk() throws Exception {
        LyricsFetchTask.Result result = new LyricsFetchTask.Result();
        result.lyrics = "[Chorus]\nMorning light\nOn the quiet street";
        result.syncedLrc = LRC;
        result.trackName = "Test Song";
        result.artistName = "Some Artist";
        result.source = LyricsFetchTask.SOURCE_LRCLIB;
        result.recordId = "lrclib:1";
        // Nothing yet; the lookup also makes the cache folder, which the disk worker then writes into.
        assertNull(LyricsCache.get("cache1"));
        LyricsCache.putVerified("cache1", result, "Some Artist", "Test Song", false);
        // Stored cleaned: the section cue is gone.
        LyricsCache.Entry entry = fromDisk("cache1", "Morning light\nOn the quiet street");
        assertEquals(LRC.trim(), entry.syncedLrc.trim());
        assertEquals("lrclib:1", entry.recordId);
        // Usable for the song it was verified for, and not due for a refresh.
        assertTrue(LyricsCache.usable(entry, "Some Artist", "Test Song", 200_000));
        assertFalse(LyricsCache.needsRefresh(entry));
        // An entry stored before verification existed is refreshed.
        LyricsCache.put("cache2", "Morning light", null, "Test Song", "Some Artist", LyricsFetchTask.SOURCE_LRCLIB);
        assertTrue(LyricsCache.needsRefresh(LyricsCache.getMem("cache2")));
    }

    @Test
    public void invalidateHidesTheEntryAtOnceAndAPutBringsItBack() throws Exception {
        assertNull(LyricsCache.get("cache3"));
        LyricsCache.put("cache3", "Morning light", LRC, "Test Song", "Some Artist", LyricsFetchTask.SOURCE_LRCLIB);
        fromDisk("cache3", "Morning light");
        LyricsCache.invalidate("cache3");
        assertNull(LyricsCache.get("cache3"));
        // The file's deletion is still queued, yet nothing reads through; a later put wins over it.
        LyricsCache.put("cache3", "On the quiet street", null, "Test Song", "Some Artist", LyricsFetchTask.SOURCE_YT);
        assertEquals("On the quiet street", LyricsCache.get("cache3").lyrics);
        fromDisk("cache3", "On the quiet street");
    }

    @Test
    public void rejectingTheShownLyricsRejectsTheirTextFromAnySource() {
        LyricsCache.put("cache4", "Hello, World!", null, "Test Song", "Some Artist", LyricsFetchTask.SOURCE_YT);
        LyricsCache.rejectCurrent("cache4", null);
        assertTrue(LyricsCache.rejectedSources("cache4").contains(LyricsCache.textKey("hello world")));
        LyricsCache.clearRejections("cache4");
        assertTrue(LyricsCache.rejectedSources("cache4").isEmpty());
    }

    @Test
    public void songDetailsComeFromTheLookupServiceWhereLimitedModeAllowsIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The lookup downloads and stream links use is hidden by limited mode: no details.
        ITunesSongLookup hidden = new ITunesSongLookup("Some Artist - Test Song", context);
        assertFalse(hidden.isSucceed());
        assertNull(hidden.getSongName());
        // Its versions ask the service and take the song it finds, each under its own field names.
        SongInfoLookup info = new SongInfoLookup("Some Artist - Test Song", context);
        assertTrue(info.isSucceed());
        assertEquals("Some Artist", info.getSongArtist());
        assertEquals("Test Song", info.getSongName());
        assertEquals("First Light", info.getSongAlbum());
        StartingWithoutShort other = new StartingWithoutShort("Some Artist - Test Song", context);
        assertTrue(other.isSucceed());
        assertEquals("Test Song", other.getSongName());
        // A title the service doesn't know gives no details.
        assertFalse(new SongInfoLookup("Nobody - Unknown Tune", context).isSucceed());
    }
}
