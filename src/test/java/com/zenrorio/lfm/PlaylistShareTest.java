/*
 * Tests the playlist-sharing path end to end. PlaylistShareCodec turns a name and track ids,
 * optionally with titles or with a synced playlist reference and custom order, into a versioned,
 * checksummed byte payload; PlaylistShareCard draws it as a QR code on a JPEG in the cache's share
 * folder; QrDecoder and decode read it back. Codec tests check header bytes, the compact-id flag,
 * size limits and each failure reason. UI tests build MainActivity in instrumentation-test looper
 * mode, doing view work inside runOnMainSync and polling with MainThread.waitFor, and follow the
 * share menu, the import picker and the preview dialog down to playlists stored by DatabaseHelper.
 * The screen field and closeScreen tear down what mainScreen builds after every test.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertArrayEquals;
import static com.zenrorio.lfm.MainThread.onMain;
import static com.zenrorio.lfm.MainThread.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.media.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PlaylistShareTest {

    /**
     * Three ids of eleven characters, all packable into the compact form; the codec and UI tests
     * share them.
     */
    private static final List<String> IDS = Arrays.asList("dQw4w9WgXcQ", "9bZkp7q19f0", "kJQP7kiw5Fk");
    /**
     * The third title has non-ASCII letters, so the round trip also covers multi-byte text.
     */
    private static final List<String> TITLES = Arrays.asList("First song", "Second song", "Third \u00e9t\u00e9");

    /** The share card is a JPEG whose QR reads back, through the import path's decoders, to the same tracks. */
    @Test
    public void cardDecodesBackToTheSameTracks() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File card = PlaylistShareCard.render(ctx, "Late Night Mix!", IDS, TITLES);
        // Only the prefix built from "Late Night Mix!" is checked; the rest of the name is not.
        assertTrue(card.getName().startsWith("playlist_late_night_mix_"));
        Bitmap bmp = BitmapFactory.decodeFile(card.getAbsolutePath());
        // The QR is read back from the decoded JPEG pixels, so it must survive lossy compression.
        PlaylistShareCodec.DecodedPlaylist back = PlaylistShareCodec.decode(QrDecoder.decode(bmp));
        assertEquals(PlaylistShareCodec.ShareType.SNAPSHOT, back.type);
        assertEquals("Late Night Mix!", back.name);
        assertEquals(IDS, back.trackIds);
        assertEquals(TITLES, back.trackTitles);
    }

    @Test
    public void syncedCardCarriesItsPlaylistAndOrder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File card = PlaylistShareCard.renderSynced(ctx, "Synced", "PLabc123", 0, IDS, 3);
        PlaylistShareCodec.DecodedPlaylist back = PlaylistShareCodec.decode(
                QrDecoder.decode(BitmapFactory.decodeFile(card.getAbsolutePath())));
        // A synced card decodes as version 4 and keeps its playlist id, sort mode and custom
        // order.
        assertEquals(PlaylistShareCodec.VERSION_V4, back.version);
        assertEquals("PLabc123", back.ytPlaylistId);
        assertEquals(0, back.sortMode);
        assertEquals(IDS, back.customSortIds);
    }

    /** Compact ids only when every id packs back exactly; otherwise every id is length-prefixed. */
    @Test
    public void snapshotIdsPackOnlyWhenAllRoundTrip() throws Exception {
        byte[] compact = PlaylistShareCodec.encode("a", IDS);
        // Byte 3 holds the version and byte 4 the flags; three packable ids give version 3 with
        // the compact flag set.
        assertEquals(PlaylistShareCodec.VERSION_V3, compact[3]);
        assertTrue((compact[4] & PlaylistShareCodec.FLAG_COMPACT_IDS) != 0);
        // 'R' has non-zero low bits, so packing would lose it.
        List<String> mixed = Arrays.asList("dQw4w9WgXcR", "local-file-42");
        // With even one id unpackable, none is packed, and both come back unchanged.
        byte[] plain = PlaylistShareCodec.encode("a", mixed);
        assertEquals(0, plain[4] & PlaylistShareCodec.FLAG_COMPACT_IDS);
        PlaylistShareCodec.DecodedPlaylist back = PlaylistShareCodec.decode(plain);
        assertEquals(mixed, back.trackIds);
        // encode stores no titles, so the first track's decoded title is null.
        assertNull(back.trackTitles.get(0));
    }

    @Test
    public void syncedCustomOrderOnlyForSortModeZeroAndPackableIds() throws Exception {
        // Sort mode 2 drops the custom order, and so does an unpackable id, even in sort mode 0.
        assertNull(PlaylistShareCodec.decode(
                PlaylistShareCodec.encodeSynced("s", "PLx", 2, IDS)).customSortIds);
        assertNull(PlaylistShareCodec.decode(
                PlaylistShareCodec.encodeSynced("s", "PLx", 0, Arrays.asList("not-a-yt-id"))).customSortIds);
        // A null name decodes as the empty string, and a null order is accepted.
        assertEquals("", PlaylistShareCodec.decode(
                PlaylistShareCodec.encodeSynced(null, "PLx", 0, null)).name);
    }

    @Test
    public void decodeRejectsDamagedPayloads() throws Exception {
        byte[] good = PlaylistShareCodec.encodeWithTitles("name", IDS, TITLES);
        // Each damaged copy must fail with exactly its reason: 12 bytes are too short, a changed
        // first byte breaks the magic, and version byte 5 is unknown.
        expect(PlaylistShareCodec.FailReason.TOO_SHORT, Arrays.copyOf(good, 12));
        byte[] magic = good.clone(); magic[0] = 'X';
        expect(PlaylistShareCodec.FailReason.BAD_MAGIC, magic);
        byte[] version = good.clone(); version[3] = 0x05;
        expect(PlaylistShareCodec.FailReason.BAD_VERSION, version);
        // One flipped bit near the end of the body, or in the final byte, is enough to fail the
        // checksum.
        byte[] body = good.clone(); body[good.length - 6] ^= 0x01;
        expect(PlaylistShareCodec.FailReason.BAD_CRC, body);
        byte[] tail = good.clone(); tail[good.length - 1] ^= 0x01;
        expect(PlaylistShareCodec.FailReason.BAD_CRC, tail);
        // Untouched bytes still decode.
        assertArrayEquals(IDS.toArray(), PlaylistShareCodec.decode(good).trackIds.toArray());
    }

    @Test
    public void encodeRefusesEmptyAndOversizedInput() {
        try {
            // An empty id list is malformed, not an empty playlist.
            PlaylistShareCodec.encode("x", Collections.<String>emptyList());
            fail();
        } catch (PlaylistShareCodec.CodecException e) {
            assertEquals(PlaylistShareCodec.FailReason.MALFORMED, e.reason);
        }
        try {
            // A synced card with an empty playlist id is malformed too.
            PlaylistShareCodec.encodeSynced("x", "", 1, null);
            fail();
        } catch (PlaylistShareCodec.CodecException e) {
            assertEquals(PlaylistShareCodec.FailReason.MALFORMED, e.reason);
        }
        // Of one-byte characters, so the name is one byte over MAX_NAME_BYTES; it is refused as
        // oversized, not cut.
        char[] big = new char[PlaylistShareCodec.MAX_NAME_BYTES + 1];
        Arrays.fill(big, 'n');
        try {
            PlaylistShareCodec.encode(new String(big), IDS);
            fail();
        } catch (PlaylistShareCodec.CodecException e) {
            assertEquals(PlaylistShareCodec.FailReason.OVERSIZED, e.reason);
        }
    }

    /** A snapshot card's playlist shows in the playlists tab as soon as the import has stored it. */
    @Test
    public void importedPlaylistShowsInThePlaylistsTabAtOnce() throws Exception {
        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        AtomicReference<ActivityController<MainActivity>> activity = new AtomicReference<>();
        // In this looper mode the test body runs off the main thread, so activity work is posted
        // to it and waited for.
        ins.runOnMainSync(() -> activity.set(Robolectric.buildActivity(MainActivity.class).setup()));
        MainActivity main = activity.get().get();
        try {
            waitFor(() -> main.viewPager.getAdapter() != null);
            // Selecting the tab creates the fragment and its adapter; waitFor polls until both
            // exist.
            ins.runOnMainSync(() -> main.mTabLayout.getTabAt(TabsConfig.FRAGMENT_PLAYLISTS_POSITION).select());
            waitFor(() -> main.getPlaylistsFragment() != null && main.getPlaylistsFragment().getAdapter() != null);
            PlaylistsFragment tab = main.getPlaylistsFragment();
            // An import is stored under the card's name with " (qr)" appended.
            Callable<Boolean> shown = () -> tab.getAdapter().getData().stream().anyMatch(p -> "Road Mix (qr)".equals(p.getName()));
            // Checked before the import, so a later match can only come from it.
            assertFalse(onMain(shown));
            // Calls applyImport directly with a decoded payload, skipping the image and dialog
            // steps.
            PlaylistShareImport.applyImport(main, PlaylistShareCodec.decode(PlaylistShareCodec.encodeWithTitles("Road Mix", IDS, TITLES)));
            waitFor(shown);
        } finally {
            // Torn down even on failure, so the activity does not outlive the test.
            ins.runOnMainSync(() -> activity.get().pause().stop().destroy());
        }
    }

    /** A card image shared to the app reaches the import activity; in limited mode (as in runs here) it closes at once, with no preview and no message. */
    @Test
    public void sharedCardImageOpensTheImportWhichLimitedModeCloses() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File card = PlaylistShareCard.render(ctx, "Late Night Mix!", IDS, TITLES);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(card));
        // Exactly one activity accepts a shared JPEG, and it is the import activity.
        List<ResolveInfo> targets = ctx.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(1, targets.size());
        assertEquals(PlaylistShareImportActivity.class.getName(), targets.get(0).activityInfo.name);

        assertTrue(LimitedModeGate.isLimited());
        AtomicReference<Activity> opened = new AtomicReference<>();
        // Only create is run; finishing already by then means the activity closed during creation.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> opened.set(Robolectric.buildActivity(
                PlaylistShareImportActivity.class, send.setClassName(ctx, targets.get(0).activityInfo.name)).create().get()));
        assertTrue(opened.get().isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Set by mainScreen and torn down by closeScreen; stays null in tests that build their own
     * activity.
     */
    private ActivityController<MainActivity> screen;

    @After
    public void closeScreen() {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            if (screen != null) screen.pause().stop().destroy();
        });
        // Reset to -1 so a playlist opened by one test does not carry over to the next.
        TabsConfig.playlistId = -1;
    }

    private MainActivity mainScreen() throws Exception {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> screen = Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity main = screen.get();
        // Returns only once the pager adapter exists, so tabs can be switched at once.
        MainThread.waitFor(() -> main.viewPager.getAdapter() != null);
        return main;
    }

    private static boolean shown(MainActivity main, int item) {
        // A fresh menu is built on each call, so the answer reflects the activity's state at that
        // moment.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    /**
     * The playlist details tab's menu shares the open playlist as a card; the card read back as the import activity
     * reads it (its steps after the limited-mode check) is imported as a new playlist with the same tracks.
     */
    @Test
    public void detailsTabSharesThePlaylistAsACardThatImportsBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        // Empties the two tables named here, so getPlaylists holds only the playlist created next
        // until the import adds a second at index 1.
        for (String t : new String[] {"PopulationFactRenaudLedDiversity", "KyushuCornelisKangeanese"}) db.getWritableDatabase().delete(t, null, null);
        long pid = db.createPlaylistWithTracks("Road Trip", IDS, TITLES, 0);
        MainActivity main = mainScreen();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> main.openPlaylistTabFor(pid, "Road Trip"));
        MainThread.waitFor(() -> main.getCurrentFragment() instanceof PlaylistDetailFragment);
        // On the details tab share is offered and import is not; the playlists-tab test checks the
        // reverse.
        assertTrue(MainThread.onMain(() -> shown(main, R.id.menu_share_playlist) && !shown(main, R.id.menu_import_playlist)));

        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> shadowOf(main).clickMenuItem(R.id.menu_share_playlist));
        // The preview dialog showing its image means the card file has been written.
        MainThread.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.preview_image) != null);
        // Cards are written to the cache's "share" folder, named from the playlist name.
        File[] cards = new File(ctx.getCacheDir(), "share").listFiles((dir, name) -> name.startsWith("playlist_road_trip_"));
        assertEquals(1, cards.length);

        // Confirming the preview dialog is what stores the import.
        PlaylistShareCodec.DecodedPlaylist back = PlaylistShareCodec.decode(QrDecoder.decode(BitmapFactory.decodeFile(cards[0].getPath())));
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            PlaylistPreviewDialog.showPreview(main, back, null);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        });
        // Polls until the import has been stored.
        MainThread.waitFor(() -> db.getPlaylists().size() == 2);
        Playlist imported = db.getPlaylists().get(1);
        assertEquals("Road Trip (qr)", imported.getName());
        List<String> ids = new ArrayList<>();
        // Compares the stored ids in order with the shared ones.
        for (LocalTrack t : db.getPlaylistTracks(imported.getId())) ids.add(t.videoId);
        assertEquals(IDS, ids);
    }

    /**
     * A shared card names a local track by its own title: its media-store number is no video-site id, and looked up in
     * the files' paths it would match another file's.
     */
    @Test
    public void cardNamesLocalTracksByTheirOwnTitles() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The second file's name holds an id-like token in parentheses; it is there as the file a
        // path lookup by media-store number could wrongly match.
        FakeMediaStore store = FakeMediaStore.install();
        store.addAudio("Birch Lane", null, FakeMediaStore.music("Birch Lane.mp3"));
        store.addAudio("Morning Tide (_dQw0run0001_)", "Harbour Lights", FakeMediaStore.music("Morning Tide (_dQw0run0001_).mp3"));
        // Drops the cached library index so getTracks sees the fake files.
        MediaLibrary.getInstance().invalidateLibraryIndex();
        LocalTrack birch = MediaLibrary.getInstance().getTracks(ctx).stream().filter(t -> t.title.equals("Birch Lane")).findFirst().get();
        long pid = DatabaseHelper.getInstance(ctx).createPlaylistWithTracks("Birch Road", Arrays.asList(birch.videoId), Arrays.asList(birch.title), 0);
        MainActivity main = mainScreen();
        // Shares through PlaylistShare.share directly, without the menu.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> PlaylistShare.share(main, pid, "Birch Road"));
        MainThread.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.preview_image) != null);
        File[] cards = new File(ctx.getCacheDir(), "share").listFiles((dir, name) -> name.startsWith("playlist_birch_road_"));
        PlaylistShareCodec.DecodedPlaylist back = PlaylistShareCodec.decode(QrDecoder.decode(BitmapFactory.decodeFile(cards[0].getPath())));
        // The card carries the track's own title, not the other file's.
        assertEquals(Arrays.asList("Birch Lane"), back.trackTitles);
    }

    /**
     * The playlists tab's menu opens the import picker: its image option hands the picked image to the import
     * activity, its scan option reads the scanner's text as the card's bytes, previews the playlist and imports it.
     */
    @Test
    public void playlistsTabImportPickerHandsOnTheImageAndTheScan() throws Exception {
        MainActivity main = mainScreen();
        // Switches to the playlists tab without animation, so the menu offers import instead of
        // share.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> main.viewPager.setCurrentItem(TabsConfig.FRAGMENT_PLAYLISTS_POSITION, false));
        assertTrue(MainThread.onMain(() -> shown(main, R.id.menu_import_playlist) && !shown(main, R.id.menu_share_playlist)));
        ShadowActivity shadow = shadowOf(main);
        Uri image = Uri.parse("content://media/external/images/media/7");

        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            shadow.clickMenuItem(R.id.menu_import_playlist);
            ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.picker_options)).getChildAt(0).performClick();
            Intent pick = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        });
        // The picked image starts the import activity with the image's uri as its data.
        Intent open = MainThread.onMain(shadow::getNextStartedActivity);
        assertEquals(PlaylistShareImportActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(image, open.getData());

        byte[] card = PlaylistShareCodec.encodeWithTitles("Late Night Mix!", IDS, TITLES);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            shadow.clickMenuItem(R.id.menu_import_playlist);
            ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.picker_options)).getChildAt(1).performClick();
            Intent scan = shadow.getNextStartedActivityForResult().intent;
            assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
            // The scanner returns text under "SCAN_RESULT"; ISO-8859-1 maps each byte to one char
            // and back, so the binary payload survives as a string.
            shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", new String(card, java.nio.charset.StandardCharsets.ISO_8859_1)));
        });
        // The scan result opens the preview dialog; confirming it imports the playlist.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick());
        MainThread.waitFor(() -> {
            for (Playlist p : DatabaseHelper.getInstance(main).getPlaylists()) if (p.getName().equals("Late Night Mix! (qr)")) return true;
            return false;
        });
    }

    /** Titles longer than 255 bytes are cut at a character boundary, not mid-character. */
    @Test
    public void longTitleIsCutOnACharacterBoundary() throws Exception {
        StringBuilder sb = new StringBuilder();
        // 254 one-byte characters then a three-byte euro sign make 257 bytes before "tail", so the
        // 255-byte limit falls inside the euro sign and only the 254 letters remain.
        for (int i = 0; i < 254; i++) sb.append('a');
        sb.append('\u20ac').append("tail");
        PlaylistShareCodec.DecodedPlaylist back = PlaylistShareCodec.decode(
                PlaylistShareCodec.encodeWithTitles("t", IDS.subList(0, 1), Arrays.asList(sb.toString())));
        assertEquals(sb.substring(0, 254), back.trackTitles.get(0));
    }

    /**
     * Fails if the data decodes at all; otherwise the exception must carry the expected reason.
     */
    private static void expect(PlaylistShareCodec.FailReason reason, byte[] data) {
        try {
            PlaylistShareCodec.decode(data);
            fail("decoded " + reason);
        } catch (PlaylistShareCodec.CodecException e) {
            assertEquals(reason, e.reason);
        }
    }
}
