package com.zenrorio.lfm;

import static com.zenrorio.lfm.MainThread.onMain;
import static com.zenrorio.lfm.MainThread.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import com.zenrorio.lfm.start.Tags;

import stubs.media.FakeMediaStore;

/** The local tracks tab: the device's audio from MediaStore through MediaLibrary, in the stored order, searched, played from the main screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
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
        TrackListAdapter adapter = new TrackListAdapter(null, 0, -1);
        adapter.setData(tracks);
        adapter.filter("cafe");
        assertEquals(Arrays.asList("Café Nights"), labels(adapter.getData()));
        adapter.filter("  BAND ");
        assertEquals(Arrays.asList("Band - Song "), labels(adapter.getData()));
        adapter.filter("");
        assertEquals(2, adapter.getData().size());
    }

    /** A track the tab already lists, added again (its download done) while the search hides it, stays one row. */
    @Test
    public void aTrackAddedAgainWhileSearchHidesItStaysOneRow() {
        store.addAudio("First", "Band", FakeMediaStore.music("First.mp3"));
        store.addAudio("Second", "Band", FakeMediaStore.music("Second.mp3"));
        ArrayList<LocalTrack> tracks = MediaLibrary.getInstance().getTracks(ctx);
        TrackListAdapter adapter = new TrackListAdapter(null, 0, -1);
        adapter.setData(tracks);
        adapter.filter("second");
        LocalTrack first = tracks.get(1);
        adapter.addTrack(new LocalTrack(first.title, first.uri, first.videoId, -1));
        adapter.filter("");
        assertEquals(Arrays.asList("Band - Second", "Band - First"), labels(adapter.getData()));
    }

    /** A track whose store row is gone has no path (the tag editor then says so) instead of failing. */
    @Test
    public void aTrackWhoseRowIsGoneHasNoPath() {
        store.addAudio("Gone", "Band", FakeMediaStore.music("Gone.mp3"));
        LocalTrack track = MediaLibrary.getInstance().getTracks(ctx).get(0);
        ctx.getContentResolver().delete(track.uri, null, null);
        assertNull(onMain(() -> track.getPath(ctx)));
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

    /** On the main screen (as MainScreenTest starts it): the tab lists the device's audio, and a tapped row plays through the player service. */
    @Test
    public void tracksTabOnTheMainScreenListsAndPlaysATappedTrack() throws Exception {
        for (String name : new String[] {"First", "Second"}) {
            File file = new File(FakeMediaStore.music(name + ".mp3"));
            file.getParentFile().mkdirs();
            file.createNewFile();
            store.addAudio(name, "Band", file.getPath());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        // The player service is up and bindable, as the system would make it for MainActivity's bind.
        ServiceController<PlaybackService> service = onMain(() -> Robolectric.buildService(PlaybackService.class).create());
        for (Intent bind : new Intent[] {new Intent(ctx, PlaybackService.class),
                new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(ctx, PlaybackService.class.getName())}) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(ctx, PlaybackService.class), service.get().onBind(bind));
        }
        AtomicReference<ActivityController<MainActivity>> activity = new AtomicReference<>();
        ins.runOnMainSync(() -> activity.set(Robolectric.buildActivity(MainActivity.class).setup()));
        MainActivity main = activity.get().get();
        try {
            waitFor(() -> main.viewPager.getAdapter() != null);
            ins.runOnMainSync(() -> main.mTabLayout.getTabAt(TabsConfig.FRAGMENT_LOCAL_TRACKS_POSITION).select());
            waitFor(() -> main.getCurrentFragment() instanceof LocalTracksFragment
                    && row((LocalTracksFragment) main.getCurrentFragment(), "Band - First") != null);
            LocalTracksFragment tab = (LocalTracksFragment) main.getCurrentFragment();
            assertEquals(Arrays.asList("Band - Second", "Band - First"), onMain(() -> labels(tab.getAdapter().getData())));

            // Once the existence check has found the file, a tap queues the tab and starts the service on that track.
            waitFor(() -> ((LocalTrack) row(tab, "Band - First").getTag()).existsOnDevice);
            String tapped = onMain(() -> ((LocalTrack) row(tab, "Band - First").getTag()).videoId);
            ins.runOnMainSync(() -> row(tab, "Band - First").performClick());
            assertEquals(-1, PlaylistManager.getInstance().getPlaylistId());
            assertEquals(2, PlaylistManager.getInstance().getTracks().size());
            Intent play = onMain(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            assertEquals(PlaybackService.class.getName(), play.getComponent().getClassName());
            // The files are empty, so the player fails each soon after and its recovery skips on: the started track
            // is read in the same main looper turn as the start.
            assertEquals(tapped, onMain(() -> {
                service.withIntent(play).startCommand(0, 1);
                return service.get().getTrack().videoID;
            }));
        } finally {
            ins.runOnMainSync(() -> activity.get().pause().stop().destroy());
            ins.runOnMainSync(service::destroy);
        }
    }

    private ActivityController<MainActivity> screen;

    @After
    public void closeScreen() {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            if (screen != null) screen.pause().stop().destroy();
        });
    }

    /** The main screen on the tracks tab, with the audio permission granted, listing Music files of the given names. */
    private LocalTracksFragment tracksTab(String... names) throws Exception {
        for (String name : names) store.addAudio(name, "Band", FakeMediaStore.music(name + ".mp3"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> screen = Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity main = screen.get();
        waitFor(() -> main.viewPager.getAdapter() != null);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> main.mTabLayout.getTabAt(TabsConfig.FRAGMENT_LOCAL_TRACKS_POSITION).select());
        waitFor(() -> main.getLocalTracksFragment() != null && main.getLocalTracksFragment().getAdapter() != null
                && main.getLocalTracksFragment().getAdapter().getData().size() == names.length);
        return main.getLocalTracksFragment();
    }

    private static long newPlaylist(Context ctx, String name) {
        for (String t : new String[] {"PopulationFactRenaudLedDiversity", "KyushuCornelisKangeanese"}) {
            DatabaseHelper.getInstance(ctx).getWritableDatabase().delete(t, null, null);
        }
        return Long.parseLong(MediaLibrary.getInstance().addPlaylist(ctx, name).getLastPathSegment());
    }

    /** A row's add-to-playlist chooser lists the playlists by their names. */
    @Test
    public void addToPlaylistChooserShowsPlaylistNames() throws Exception {
        newPlaylist(ctx, "Road Trip");
        LocalTracksFragment tab = tracksTab("First");
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> tab.onAddToPlaylistFromLocalTracks(tab.getAdapter().getData().get(0)));
        assertEquals("Road Trip", onMain(() -> {
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            return String.valueOf(((TextView) list.getAdapter().getView(0, null, list)).getText());
        }));
    }

    /** Move to top, from the row menu that the tab's search opens, keeps the whole new order: a reload lists the moved track first. */
    @Test
    public void moveToTopIsStored() throws Exception {
        LocalTracksFragment tab = tracksTab("First", "Second", "Third");
        assertEquals(Arrays.asList("Band - Third", "Band - Second", "Band - First"), onMain(() -> labels(tab.getAdapter().getData())));
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            tab.getAdapter().filter("first");
            tab.getAdapter().moveToTop(tab.getAdapter().getData().get(0));
        });
        waitFor(() -> labels(MediaLibrary.getInstance().getTracks(ctx)).equals(Arrays.asList("Band - First", "Band - Third", "Band - Second")));
    }

    /** A confirmed multi-select delete, once the system grants it, drops the tracks from the tab (through the event bus). */
    @Test
    public void multiSelectDeleteRemovesTheSelectedTracks() throws Exception {
        LocalTracksFragment tab = tracksTab("First", "Second");
        MainActivity main = screen.get();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            tab.getAdapter().enterMultiSelect(tab.getAdapter().getData().get(0).videoId);
            main.findViewById(R.id.multi_delete).performClick();
        });
        AlertDialog confirm = onMain(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            confirm.findViewById(R.id.sustaingedejapanoriginallydel).performClick();
            tab.onActivityResult(786, Activity.RESULT_OK, null);
        });
        waitFor(() -> labels(tab.getAdapter().getData()).equals(Arrays.asList("Band - First")));
    }

    /** The multi-add button beside multi-delete adds every selected track to the playlist picked. */
    @Test
    public void multiAddButtonAddsTheSelectedTracksToAPlaylist() throws Exception {
        long pid = newPlaylist(ctx, "Road Trip");
        LocalTracksFragment tab = tracksTab("First", "Second");
        MainActivity main = screen.get();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            tab.getAdapter().enterMultiSelect(tab.getAdapter().getData().get(0).videoId);
            tab.getAdapter().toggleSelection(tab.getAdapter().getData().get(1).videoId);
        });
        assertEquals(View.VISIBLE, (int) onMain(() -> main.findViewById(R.id.multi_add).getVisibility()));
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            main.findViewById(R.id.multi_add).performClick();
            RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.developmentkingcontributedreachedcities);
            RecyclerView.ViewHolder first = rows.getAdapter().createViewHolder(rows, 0);
            rows.getAdapter().bindViewHolder(first, 0);
            first.itemView.performClick();
        });
        waitFor(() -> MediaLibrary.getInstance().getPlaylistTracks(ctx, pid).size() == 2);
        waitFor(() -> !tab.isMultiSelectMode());
    }

    /** A WAV's details show its bitrate in the facts row: the file's bits over its length, 128 kbps at 8 kHz 16-bit mono. */
    @Test
    @Config(shadows = Tags.class)
    public void trackDetailsShowTheFilesBitrate() throws Exception {
        File file = new File(FakeMediaStore.music("Tone.wav"));
        file.getParentFile().mkdirs();
        store.addAudio("Tone", null, Wav.file(file, 2).getPath());
        LocalTrack track = MediaLibrary.getInstance().getTracks(ctx).get(0);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            screen = Robolectric.buildActivity(MainActivity.class).setup();
            TrackDetailsDialog.show(screen.get(), track, 0);
        });
        TextView facts = onMain(() -> ShadowDialog.getLatestDialog().findViewById(R.id.details_file_facts));
        waitFor(() -> facts.getVisibility() == View.VISIBLE);
        String shown = onMain(() -> facts.getText().toString());
        assertTrue(shown, shown.contains(" 128"));
    }

    private static View row(TrackListFragment tab, String label) {
        RecyclerView list = tab.recyclerView;
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof LocalTrack && label.equals(((LocalTrack) tag).title)) return list.getChildAt(i);
        }
        return null;
    }
}
