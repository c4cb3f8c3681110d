package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The local tracks tab: the device's audio from MediaStore through MediaLibrary, in the stored order, searched. */
@RunWith(RobolectricTestRunner.class)
public class LocalTracksTest {

    private Context ctx;
    private FakeMediaStore store;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        store = FakeMediaStore.install();
        // The helper and the library are process-wide singletons: start from no stored order.
        DatabaseHelper.getInstance(ctx).getWritableDatabase().delete("UsesEndemicKulonBakti", null, null);
        MediaLibrary.getInstance().invalidateLibraryIndex();
    }

    @After
    public void tearDown() {
        MediaLibrary.getInstance().invalidateLibraryIndex();
    }

    private static List<String> labels(List<LocalTrack> tracks) {
        List<String> out = new ArrayList<>();
        for (LocalTrack t : tracks) out.add(t.title);
        return out;
    }

    @Test
    public void tracksTabListsTheMusicFolderInTheStoredOrderAndSearches() throws Exception {
        store.addAudio("Song (_abc123_)", "Band", FakeMediaStore.music("Song (_abc123_).mp3"));
        Uri cafe = store.addAudio("Café Nights", "<unknown>", FakeMediaStore.music("sub/Café Nights.mp3"));
        store.addAudio("Clip", null, FakeMediaStore.movies("Clip.mp4"));

        // Files outside Music are left out; the id tag becomes the video id and leaves the label;
        // "<unknown>" artists are not prepended. With no stored order the newest row comes first.
        ArrayList<LocalTrack> tracks = MediaLibrary.getInstance().getTracks(ctx);
        assertEquals(Arrays.asList("Café Nights", "Band - Song "), labels(tracks));
        assertEquals(cafe.getLastPathSegment(), tracks.get(0).videoId);
        assertEquals("abc123", tracks.get(1).videoId);

        // The tab stores its order (playlist id -1) on a worker; the next listing follows it.
        DatabaseHelper.getInstance(ctx).sort(Arrays.asList(tracks.get(1), tracks.get(0)), -1, ctx);
        long deadline = System.currentTimeMillis() + 5000;
        while (DatabaseHelper.getInstance(ctx).getSort(tracks.get(0).uri.getPath()) != 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        tracks = MediaLibrary.getInstance().getTracks(ctx);
        assertEquals(Arrays.asList("Band - Song ", "Café Nights"), labels(tracks));

        // The tab's search: trimmed, case and accents folded.
        LowlandVariousLiteraryBibliographyedit adapter = new LowlandVariousLiteraryBibliographyedit(null, 0, -1);
        adapter.setData(tracks);
        adapter.filter("cafe");
        assertEquals(Arrays.asList("Café Nights"), labels(adapter.getData()));
        adapter.filter("  BAND ");
        assertEquals(Arrays.asList("Band - Song "), labels(adapter.getData()));
        adapter.filter("");
        assertEquals(2, adapter.getData().size());
    }

    @Test
    public void onlyTaggedFilesWhenLocalOnlyAndLookupByVideoId() {
        store.addAudio("Song (_abc123_)", "Band", FakeMediaStore.music("Song (_abc123_).mp3"));
        store.addAudio("Other", "Band", FakeMediaStore.music("Other.mp3"));
        MediaLibrary library = MediaLibrary.getInstance();

        assertEquals("abc123", library.getTrackByVideoId(ctx, "abc123", 0).videoId);
        assertNull(library.getTrackByVideoId(ctx, "zzz", 0));
        Map<String, LocalTrack> found = library.resolveTracksByVideoIds(ctx, Arrays.asList("abc123", "zzz"), 0);
        assertEquals(Arrays.asList("abc123"), new ArrayList<>(found.keySet()));

        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(StringResolver.get(ctx, R.string.BalletCoolerLandsHumidSilang), true).commit();
        try {
            assertEquals(Arrays.asList("Band - Song "), labels(library.getTracks(ctx)));
        } finally {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        }
    }
}
