package com.zenrorio.lfm;

import static com.zenrorio.lfm.MainThread.onMain;
import static com.zenrorio.lfm.MainThread.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cleversolutions.ads.android.CASBannerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowValueAnimator;

import games.moisoni.google_iab.BillingConnector;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import com.zenrorio.lfm.start.Speaker;

import stubs.media.FakeMediaStore;
import stubs.server.UpdateServer;

/** The main screen (MainActivity): its tabs (a smart playlist listed and opened among them), the purchase prompt and the banner under premium, the redirect check, permission answers, back in the video's fullscreen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MainScreenTest {

    private final Instrumentation ins = InstrumentationRegistry.getInstrumentation();
    private ActivityController<MainActivity> activity;

    @After
    public void tearDown() {
        ins.runOnMainSync(() -> {
            if (activity != null) activity.pause().stop().destroy();
        });
        TabsConfig.playlistId = -1;
        BillingConnector.setOwnedForTest();
    }

    private MainActivity start() throws Exception {
        // Robolectric clears the animation handler on the test's thread, not the main looper's: animations an earlier
        // class left running there hold it, and no new one (a snackbar's going) would get a frame.
        ins.runOnMainSync(ShadowValueAnimator::reset);
        ins.runOnMainSync(() -> activity = Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity main = activity.get();
        waitFor(() -> main.viewPager.getAdapter() != null);
        return main;
    }

    private static String message(AlertDialog d) {
        return String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
    }

    private static String title(AlertDialog d) {
        return String.valueOf(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }

    private static boolean hasBanner(ViewGroup ads) {
        for (int i = 0; i < ads.getChildCount(); i++) if (ads.getChildAt(i) instanceof CASBannerView) return true;
        return false;
    }

    /** Limited mode (the signature check fails here): the online, tracks and playlists tabs, opening on the first. */
    @Test
    public void mainScreenStartsWithItsTabs() throws Exception {
        MainActivity main = start();
        assertTrue(MainApplication.isLimited());
        assertEquals(3, (int) onMain(() -> main.mTabLayout.getTabCount()));
        assertEquals(3, (int) onMain(() -> main.viewPager.getAdapter().getItemCount()));
        for (int i = 0; i < 3; i++) {
            final int p = i;
            assertEquals(TabsConfig.getTabString(p), onMain(() -> String.valueOf(main.mTabLayout.getTabAt(p).getText())));
        }
        assertEquals(0, (int) onMain(() -> main.viewPager.getCurrentItem()));
        assertTrue(main.getCurrentFragment() instanceof RemoteTracksFragment);
    }

    /** Billing answers unpaid: the banner shows, the purchase prompt carries the store's price, and buying ends unpaid. */
    @Test
    public void unpaidShowsTheBannerAndThePurchasePrompt() throws Exception {
        MainActivity main = start();
        ViewGroup ads = onMain(() -> main.findViewById(R.id.srivijayabeginsproceedings));
        ins.runOnMainSync(main::restorePurchases);
        waitFor(() -> main.productInfo != null && hasBanner(ads));
        assertFalse(main.isPremium());

        ins.runOnMainSync(() -> shadowOf(main).clickMenuItem(R.id.theyexplainederuptions));
        AlertDialog prompt = onMain(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertNotNull(prompt);
        String message = message(prompt);
        assertTrue(message, message.contains("1990000"));
        ins.runOnMainSync(() -> prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        waitFor(() -> "USER_CANCELED".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(onMain(main::isPremium));
        assertTrue(onMain(() -> hasBanner(ads)));
    }

    /** A subscription the store holds (set by this test) makes premium and takes the banner away. */
    @Test
    public void ownedSubscriptionHidesTheBanner() throws Exception {
        BillingConnector.setOwnedForTest("monthly");
        MainActivity main = start();
        ViewGroup ads = onMain(() -> main.findViewById(R.id.srivijayabeginsproceedings));
        ins.runOnMainSync(main::restorePurchases);
        waitFor(main::isPremium);
        assertEquals(0, (int) onMain(ads::getChildCount));
        assertNotNull(main.purchaseInfo);
    }

    /** The visible snackbar's action button. */
    private static View snackbarAction(MainActivity main) {
        View action = main.findViewById(com.google.android.material.R.id.snackbar_action);
        return action != null && action.isShown() ? action : null;
    }

    /**
     * The update offer's action. The check at start gets the server's release, which names its file: UpdateDownloadTask
     * fetches it, and the package installer gets the fetched file. A site offer opens its address as a well-formed
     * http address.
     */
    @Test
    public void updateOfferFetchesItsFileOrOpensItsSite() throws Exception {
        File folder = Files.createTempDirectory("update").toFile();
        Files.write(new File(folder, "release.properties").toPath(),
                "package=com.example.next\nversion_code=301\nfile=next.apk\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "next.apk").toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        UpdateServer server = UpdateServer.start(folder);
        // As on a device, the public folders (the music folder the file goes to) sit in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(MainActivity.getDir(0).getParentFile().toPath());
        try {
            MainActivity main = start();
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            waitFor(() -> snackbarAction(main) != null);
            ins.runOnMainSync(() -> {
                app.clearNextStartedActivities();
                snackbarAction(main).performClick();
            });
            waitFor(() -> app.peekNextStartedActivity() != null);
            Intent install = onMain(app::getNextStartedActivity);
            assertEquals("application/vnd.android.package-archive", install.getType());
            try (InputStream in = main.getContentResolver().openInputStream(install.getData())) {
                assertEquals("apk", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            waitFor(() -> snackbarAction(main) == null);
            ins.runOnMainSync(() -> main.OnUpdated("com.example.next", false, true, "127.0.0.1:8794/download"));
            waitFor(() -> snackbarAction(main) != null);
            ins.runOnMainSync(() -> snackbarAction(main).performClick());
            assertEquals("http://127.0.0.1:8794/download", onMain(app::getNextStartedActivity).getDataString());
        } finally {
            server.stop();
        }
    }

    /** A newer package the update check stored, when installed, is offered by the redirect dialog; our own package is not. */
    @Test
    public void redirectCheckOffersAnInstalledNewerPackageOnly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String key = StringResolver.get(ctx, R.string.SubjugatedBorneoPte);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, ctx.getPackageName()).commit();
        MainActivity own = start();
        assertFalse(onMain(() -> ShadowDialog.getLatestDialog() != null
                && title((AlertDialog) ShadowDialog.getLatestDialog())
                .equals(StringResolver.get(ctx, R.string.EtcOriginsSuhartoErectusPoint))));
        ins.runOnMainSync(() -> activity.pause().stop().destroy());
        activity = null;

        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.newer";
        shadowOf(ctx.getPackageManager()).installPackage(other);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, " Org.Example.Newer ").commit();
        start();
        AlertDialog dialog = onMain(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(StringResolver.get(ctx, R.string.EtcOriginsSuhartoErectusPoint), title(dialog));
        assertTrue(dialog.isShowing());
    }

    /** The answer that grants the audio permission loads the library into the tracks tab, which opened empty, and hides its permission text. */
    @Test
    public void grantedAudioPermissionLoadsTheLibrary() throws Exception {
        FakeMediaStore.install().addAudio("First", "Band", FakeMediaStore.music("First.mp3"));
        MediaLibrary.getInstance().invalidateLibraryIndex();
        MainActivity main = start();
        ins.runOnMainSync(() -> main.mTabLayout.getTabAt(TabsConfig.FRAGMENT_LOCAL_TRACKS_POSITION).select());
        waitFor(() -> main.getLocalTracksFragment() != null && main.getLocalTracksFragment().getAdapter() != null);
        LocalTracksFragment tab = main.getLocalTracksFragment();
        assertEquals(0, (int) onMain(() -> tab.getAdapter().getData().size()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        ins.runOnMainSync(ShadowDialog::reset);
        ins.runOnMainSync(() -> main.onRequestPermissionsResult(134, new String[] {Manifest.permission.READ_MEDIA_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED}));
        waitFor(() -> tab.getAdapter().getData().size() == 1);
        assertEquals("Band - First", onMain(() -> tab.getAdapter().getData().get(0).title));
        assertFalse(onMain(() -> tab.getView().findViewById(R.id.bibcodescidoldestalways).isShown()));
        assertNull(onMain(ShadowDialog::getLatestDialog));
    }

    /**
     * Limited mode lists no smart playlist (their visibility checks say so). Behind that gate, the playlists tab as it
     * lists a visible Favourites: first, with the divider under it and never dragged, out of the add-to-playlist
     * targets; a tap opens it in the details tab, as a stored playlist opens.
     */
    @Test
    public void aSmartPlaylistComesFirstAndOpensInTheDetailsTab() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        for (String t : new String[] {"PopulationFactRenaudLedDiversity", "KyushuCornelisKangeanese"}) db.getWritableDatabase().delete(t, null, null);
        db.createPlaylistWithTracks("Road", Collections.emptyList(), null, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity main = start();
        ins.runOnMainSync(() -> main.mTabLayout.getTabAt(TabsConfig.FRAGMENT_PLAYLISTS_POSITION).select());
        waitFor(() -> main.getPlaylistsFragment() != null && main.getPlaylistsFragment().getAdapter() != null);
        PlaylistsFragment tab = main.getPlaylistsFragment();
        assertEquals("Road", onMain(() -> tab.getAdapter().getData().get(0).getName()));
        ins.runOnMainSync(() -> {
            tab.getAdapter().setData(new ArrayList<>(Arrays.asList(
                    new Playlist(SmartFavorites.ID, SmartFavorites.displayName(ctx), -1L, 0), tab.getAdapter().getData().get(0))));
            tab.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            tab.recyclerView.layout(0, 0, 600, 600);
        });
        View favourites = onMain(() -> tab.recyclerView.getChildAt(0));
        assertTrue(onMain(() -> tab.recyclerView.getChildAt(1).getTop() > favourites.getBottom()));
        assertFalse(onMain(() -> ((PlaylistAdapter.ViewHolder) tab.recyclerView.getChildViewHolder(favourites)).canDrag()));
        assertEquals(1, MediaLibrary.getInstance().getPlaylistsForAddTarget(ctx).size());

        ins.runOnMainSync(favourites::performClick);
        waitFor(() -> main.getCurrentFragment() instanceof PlaylistDetailFragment);
        assertEquals(SmartFavorites.ID, (long) onMain(() -> ((PlaylistDetailFragment) main.getCurrentFragment()).getPlaylistId()));
    }

    /** A refused permission warns once; the third refusal offers the settings screen; the notification answer is ignored. */
    @Test
    public void permissionAnswersWarnOnceThenOfferSettings() throws Exception {
        MainActivity main = start();
        Context ctx = main;
        ins.runOnMainSync(main::requestAudioPermissions);
        assertEquals(134, onMain(() -> shadowOf(main).getLastRequestedPermission().requestCode).intValue());
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, onMain(() -> shadowOf(main).getLastRequestedPermission().requestedPermissions[0]));

        String[] perm = {Manifest.permission.READ_MEDIA_AUDIO};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        ins.runOnMainSync(ShadowDialog::reset);
        ins.runOnMainSync(() -> main.onRequestPermissionsResult(989, new String[] {Manifest.permission.POST_NOTIFICATIONS}, denied));
        assertNull(onMain(ShadowDialog::getLatestDialog));

        ins.runOnMainSync(() -> main.onRequestPermissionsResult(134, perm, denied));
        AlertDialog warn = onMain(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(StringResolver.get(ctx, R.string.ArmyOriginallyHydromorphic), message(warn));
        ins.runOnMainSync(() -> warn.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());

        ins.runOnMainSync(ShadowDialog::reset);
        ins.runOnMainSync(() -> main.onRequestPermissionsResult(134, perm, denied));
        assertNull(onMain(ShadowDialog::getLatestDialog));
        ins.runOnMainSync(() -> main.onRequestPermissionsResult(134, perm, denied));
        AlertDialog settings = onMain(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(StringResolver.get(ctx, R.string.ConstructionOrganizationLecole), message(settings));
    }

    /**
     * Back in a downloaded video's fullscreen leaves fullscreen, and the video plays on in its window. The start's
     * speaker plays in real time: Robolectric's output counts every write played, and the clip would end at once.
     */
    @Test
    @Config(shadows = Speaker.class)
    public void backLeavesTheVideosFullscreen() throws Exception {
        File clip = new File(FakeMediaStore.movies("Quay Clip (_clip0000004_).mp4"));
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), Wav.tone(5));
        FakeMediaStore.install().scan();
        MainActivity main = start();
        LocalTrack video = MediaLibrary.getInstance().getTrackByVideoId(main, "clip0000004", 1);
        ins.runOnMainSync(() -> main.playVideo(video));
        waitFor(main.videoPlayerManager::isVideoPlaying);
        ins.runOnMainSync(() -> main.findViewById(R.id.seatnewfoundlandsparrow).performClick());
        assertTrue(onMain(main.videoPlayerManager::isFullscreen));
        ins.runOnMainSync(main::onBackPressed);
        assertFalse(onMain(main.videoPlayerManager::isFullscreen));
        assertFalse(main.isFinishing());
        assertTrue(onMain(main.videoPlayerManager::isVideoPlaying));
    }
}
