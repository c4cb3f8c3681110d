package com.zenrorio.lfm;

import static com.zenrorio.lfm.MainThread.onMain;
import static com.zenrorio.lfm.MainThread.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSessionService;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.schabi.newpipe.extractor.NewPipe;

import com.liulishuo.filedownloader.services.FileDownloadService;

import com.zenrorio.lfm.start.Speaker;

import stubs.media.FakeMediaStore;
import stubs.net.WifiNetwork;
import stubs.server.OEmbedServer;
import stubs.server.SuggestServer;
import stubs.server.VideoSiteServer;

/**
 * Online jobs against the stand-ins of the video site and the suggestion service, over a folder made here: the
 * search (limited mode, as runs start, so through SearchPager and FakeSearchTask; outside it through
 * NewPipeSearchService), a result played from the list, a result's stream link, a downloaded video played from its
 * dialog, a video's link at the chosen quality, a download written by the download service (and one stopped while
 * its link resolves), and the suggestions typed into the search box.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class OnlineSearchTest {
    private static File site;
    private static VideoSiteServer videoSite;
    private static SuggestServer suggest;
    private static OEmbedServer oembed;
    private static byte[] song;
    private static FileDownloadService fileDownloadService;

    @BeforeClass
    public static void servers() throws Exception {
        site = Files.createTempDirectory("site").toFile();
        video("tide0000001", "Morning Tide", "Harbour Lights", "audio-128.m4a", "audio-256-dubbed.m4a", "audio-160.webm");
        video("lant0000002", "Paper Lanterns", "Harbour Lights", "audio-128.m4a");
        video("ferr0000003", "Night Ferry", "The Quay", "audio-96.m4a");
        video("salt0000009", "Salt & Tide", "Ropewalk", "audio-96.m4a");
        video("clip0000004", "Quay Clip", "The Quay", "video-360p.mp4", "video-720p.mp4", "video-1080p.mp4", "videoonly-720p.mp4");
        video("song0000005", "Long Song", "The Quay");
        song = new byte[64 * 1024];
        new Random(5).nextBytes(song);
        Files.write(new File(site, "youtube/videos/song0000005/audio-128.m4a").toPath(), song);
        for (int engine : new int[]{7, 10}) {
            video("song000000" + engine, "Engine Song " + engine, "The Quay", "audio-96.m4a");
            Files.write(new File(site, "youtube/videos/song000000" + engine + "/audio-128-dubbed.m4a").toPath(), song);
        }
        video("tone0000006", "Shore Tone", "Shore Bells");
        Files.write(new File(site, "youtube/videos/tone0000006/audio-128.wav").toPath(), Wav.tone(10));
        // A PCM tone under an m4a name: the stream info lists it, and the player takes the file for what it is.
        video("wave0000007", "Low Wave", "Deep Water");
        Files.write(new File(site, "youtube/videos/wave0000007/audio-128.m4a").toPath(), Wav.tone(10));
        videoSite = VideoSiteServer.start(site);
        suggest = SuggestServer.start(site);
        // The oEmbed stand-in and the start's setting that points its address at it, in place before a test here makes
        // the worker's OkHttp client (one for the process, keeping the proxy selector and trust store of its making).
        // Over a folder of its own: its one video, which the video site lacks, can take its title from oEmbed alone,
        // and the video site's, which it lacks (404), from NewPipe.
        File titles = Files.createTempDirectory("oembed").toFile();
        File info = new File(titles, "youtube/videos/ferr0000008/info.properties");
        info.getParentFile().mkdirs();
        Files.write(info.toPath(), "title=Night Crossing\nuploader=The Quay\n".getBytes(StandardCharsets.UTF_8));
        oembed = OEmbedServer.start(titles, new File(titles, "oembed.p12"), 0);
    }

    @AfterClass
    public static void stop() throws IOException {
        videoSite.stop();
        suggest.stop();
        oembed.stop();
    }

    private static void video(String id, String title, String uploader, String... files) throws IOException {
        File dir = new File(site, "youtube/videos/" + id);
        dir.mkdirs();
        Files.write(new File(dir, "info.properties").toPath(),
                ("title=" + title + "\nuploader=" + uploader + "\nduration=180\n").getBytes(StandardCharsets.UTF_8));
        for (String f : files) Files.write(new File(dir, f).toPath(), (id + "/" + f).getBytes(StandardCharsets.UTF_8));
    }

    /** Records what the search path hands to the screen. */
    private static final class Screen implements NewPipeSearchService.NewpipeSearchResultsListener {
        final CountDownLatch done = new CountDownLatch(1);
        ArrayList<VideoTrack> results;
        boolean hasNextPage;
        String error;

        @Override public void onSearchStarted() { }
        @Override public void onSearchError(int provider, String query, boolean networkError, String details, String message) {
            error = "error network=" + networkError;
            done.countDown();
        }
        @Override public void onSearchCompleted(ArrayList<VideoTrack> r, boolean next, boolean youtubeOk, String title) {
            results = r;
            hasNextPage = next;
            done.countDown();
        }
        @Override public boolean canReceiveSearchResults() { return true; }
    }

    /** Runs start in limited mode, where the screen's query goes through SearchPager: the rows come from the folder. */
    @Test
    public void limitedSearchGivesTheFolderVideosWithTheirDirectLinks() throws Exception {
        assertTrue(LimitedModeGate.isLimited());
        Screen screen = new Screen();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> SearchPager.getInstance(screen).search("harbour"));
        assertTrue(screen.done.await(20, TimeUnit.SECONDS));
        assertNull(screen.error);
        List<String> links = new ArrayList<>();
        for (VideoTrack t : screen.results) links.add(t.resolvedDownloadLink);
        assertEquals(2, screen.results.size());
        // The song is the title, the artist the channel, as the lyrics lookup, the history and the stats read them.
        assertEquals("Paper Lanterns", screen.results.get(0).title);
        assertEquals("Harbour Lights", screen.results.get(0).channelTitle);
        assertEquals(videoSite.url() + "/files/youtube/lant0000002/audio-128.m4a", links.get(0));
        // The page link is the format filled with the direct link; the id is the link's hash.
        assertEquals(links.get(0), screen.results.get(0).youtubeURL);
        assertEquals(String.valueOf(links.get(0).hashCode()), screen.results.get(0).videoId);
        // The search path sets no end of pages (FakeSearchTask passes no page object).
        assertTrue(screen.hasNextPage);
    }

    /** A query with an ampersand reaches the search whole: only the video holding every word is listed. */
    @Test
    public void limitedSearchSendsAnAmpersandQueryWhole() throws Exception {
        Screen screen = new Screen();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> SearchPager.getInstance(screen).search("tide & salt"));
        assertTrue(screen.done.await(20, TimeUnit.SECONDS));
        assertNull(screen.error);
        assertEquals(1, screen.results.size());
        assertEquals("Salt & Tide", screen.results.get(0).title);
    }

    /** A query searched from the main screen is the one the results screen searches at the next start, as its title, while the settings' switch for it is on. */
    @Test
    public void theNextStartSearchesTheLastQuery() throws Exception {
        ActivityController<MainActivity> first = onMain(() -> Robolectric.buildActivity(MainActivity.class).setup());
        runUntil(() -> first.get().getRemoteTracksFragment() != null && first.get().getRemoteTracksFragment().getAdapter() != null);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            first.get().search("harbour");
            first.pause().stop().destroy();
        });
        ActivityController<MainActivity> next = onMain(() -> Robolectric.buildActivity(MainActivity.class).setup());
        try {
            runUntil(() -> next.get().getRemoteTracksFragment() != null && next.get().getRemoteTracksFragment().getAdapter() != null
                    && next.get().getRemoteTracksFragment().getAdapter().getData().size() == 2);
            assertEquals("Paper Lanterns", onMain(() -> next.get().getRemoteTracksFragment().getAdapter().getData().get(0).title));
            assertEquals("harbour", onMain(() -> next.get().getSupportActionBar().getTitle().toString()));
        } finally {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> next.pause().stop().destroy());
        }
        // With the settings' switch off, a start searches the default query and leaves the title.
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(StringResolver.get(app, R.string.AndrewUnescoDifficultEconomic), false).commit();
        ActivityController<MainActivity> off = onMain(() -> Robolectric.buildActivity(MainActivity.class).setup());
        runUntil(() -> off.get().getRemoteTracksFragment() != null && off.get().getRemoteTracksFragment().getAdapter() != null);
        assertNotEquals("harbour", onMain(() -> String.valueOf(off.get().getSupportActionBar().getTitle())));
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> off.pause().stop().destroy());
    }

    /** The content language chosen in the settings is the extractor's localization, in place of the device's. */
    @Test
    public void theChosenContentLanguageLocalizesTheExtractor() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(StringResolver.get(app, R.string.AreasLocalSangguranHasilProvided),
                StringResolver.get(app, R.string.TaylorIntoNotesedit)).commit();
        DataClient.init(null);
        try {
            DataClient.initNewPipe();
            assertEquals("tr", NewPipe.getPreferredLocalization().getLanguageCode());
        } finally {
            // NewPipe's localization outlives the test: the later ones get the device's again.
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
            DataClient.initNewPipe();
        }
    }

    /**
     * Outside limited mode (begun behind the gate: its fields set as a genuine build's clean, unlocked run leaves them)
     * the screen's query goes through NewPipeSearchService, whose first search of the process gets the extractor ready
     * and lists the site's videos by their page addresses.
     */
    @Test
    public void searchOutsideLimitedModeListsTheSiteVideos() throws Exception {
        Gate.lift(true);
        try {
            Screen screen = new Screen();
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> NewPipeSearchService.getInstance(screen).search("harbour"));
            assertTrue(screen.done.await(20, TimeUnit.SECONDS));
            assertNull(screen.error);
            List<String> pages = new ArrayList<>();
            for (VideoTrack t : screen.results) pages.add(t.youtubeURL);
            assertEquals(Arrays.asList("https://www.youtube.com/watch?v=lant0000002", "https://www.youtube.com/watch?v=tide0000001"), pages);
        } finally {
            Gate.lift(false);
        }
    }

    /**
     * A shared card's id imported without a title gets it from the site: PendingIdResolver enqueues the resolve worker,
     * whose request waits for a network, the device's Wi-Fi as the start reports it, and whose NewPipe lookup (NewPipe
     * made ready as the search does) reads the id's page.
     */
    @Test
    @Config(shadows = WifiNetwork.class)
    public void anImportedIdGetsItsTitleFromTheSite() throws Exception {
        titleResolves("lant0000002", "Paper Lanterns", app -> {
            DataClient.ensureReady();
            PlaylistShareImport.applyImport(app, PlaylistShareCodec.decode(PlaylistShareCodec.encode("Tides", Arrays.asList("lant0000002"))));
        });
    }

    /**
     * An id left in the resolve queue by an earlier run gets its title when the Application's recovery
     * (PendingIdResolver) reruns the worker on the device's Wi-Fi: from its oEmbed lookup, since the id is the oEmbed
     * stand-in's alone and NewPipe's lookup, which reads the video site, finds no such video.
     */
    @Test
    @Config(shadows = WifiNetwork.class)
    public void anIdLeftQueuedGetsItsTitleFromOEmbedAtRecovery() throws Exception {
        titleResolves("ferr0000008", "Night Crossing", app -> {
            // The Application's own recovery at its start (on its thread) has looked at the queue, while it was empty:
            // the earlier run's row goes in after it, not while its opening of the database holds it.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("playlist-share-recovery")) t.join();
            DatabaseHelper.getInstance(app).importSharedPlaylist("Crossings", Collections.singletonList("ferr0000008"), null);
            PendingIdResolver.recoverPendingResolutions(app);
        });
    }

    /** What puts an id in the resolve queue, given the application. */
    private interface Queuing {
        void queue(MainApplication app) throws Exception;
    }

    /**
     * Queues the id, then waits until the resolve worker has given it the title and the resolve queue is empty.
     * WorkManager is one for the JVM, made for the first test's application: this one gets its own, as a process does.
     */
    private static void titleResolves(String id, String title, Queuing queuing) throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, app.getWorkManagerConfiguration()));
        try {
            queuing.queue(app);
            DatabaseHelper db = DatabaseHelper.getInstance(app);
            ArrayList<String> ids = new ArrayList<>(Collections.singletonList(id));
            MainThread.waitFor(() -> title.equals(db.findKnownTitlesForVideoIds(ids).get(id)) && db.resolveQueueActivePlaylists().isEmpty());
        } finally {
            WorkManagerImpl.setDelegate(null);
        }
    }

    /**
     * A result played from the results list (limited mode): the fragment queues the results and starts the player
     * service, which streams the result's file from the stand-in and plays it. Robolectric creates and binds no service
     * by itself: the service is created, made bindable and handed the fragment's start intent here, as Android would.
     */
    @Test
    public void aPlayedResultStreamsFromTheSite() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> activity = onMain(() -> Robolectric.buildActivity(MainActivity.class).setup());
        ServiceController<PlaybackService> service = onMain(() -> Robolectric.buildService(PlaybackService.class).create());
        try {
            ComponentName name = new ComponentName(ctx, PlaybackService.class);
            for (Intent bind : new Intent[] {new Intent(ctx, PlaybackService.class),
                    new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(ctx, PlaybackService.class.getName())}) {
                app.setComponentNameAndServiceForBindServiceForIntent(bind, name, service.get().onBind(bind));
            }
            runUntil(() -> activity.get().getRemoteTracksFragment() != null && activity.get().getRemoteTracksFragment().getAdapter() != null);
            RemoteTracksFragment results = onMain(() -> activity.get().getRemoteTracksFragment());
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> results.search("shore"));
            runUntil(() -> results.getAdapter().getData().size() == 1);
            VideoTrack tone = onMain(() -> results.getAdapter().getData().get(0));
            app.clearStartedServices();
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> results.play(tone));
            runUntil(() -> app.peekNextStartedService() != null);
            Intent start = app.getNextStartedService();
            assertEquals(name, start.getComponent());
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> service.withIntent(start).startCommand(0, 1));
            ExoPlayer player = service.get().getPlayer();
            runUntil(() -> player.getPlaybackState() == Player.STATE_READY && player.isPlaying());
            assertEquals(tone.resolvedDownloadLink, onMain(() -> player.getCurrentMediaItem().localConfiguration.uri.toString()));
            runUntil(() -> player.getCurrentPosition() > 500);
        } finally {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                activity.pause().stop().destroy();
                if (PlaybackService.isRunning()) service.destroy();
            });
        }
    }

    /**
     * A result whose video is on the device (limited mode hides the rows' video control: this begins behind it, where
     * the control hands the result on) opens the "already downloaded" dialog, whose play plays the file in the video
     * player. It plays in real time on the start's speaker, so that the short clip doesn't end before it is read.
     */
    @Test
    @Config(shadows = Speaker.class)
    public void aDownloadedVideoPlaysInTheVideoPlayer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File clip = new File(FakeMediaStore.movies("Quay Clip (_clip0000004_).mp4"));
        clip.getParentFile().mkdirs();
        // A PCM tone under an mp4 name: the player takes the file for what it is.
        Files.write(clip.toPath(), Wav.tone(5));
        FakeMediaStore.install().scan();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        ActivityController<MainActivity> activity = onMain(() -> Robolectric.buildActivity(MainActivity.class).setup());
        try {
            MainActivity main = activity.get();
            runUntil(() -> main.getRemoteTracksFragment() != null && main.getRemoteTracksFragment().getAdapter() != null);
            VideoTrack result = new VideoTrack(ctx, "Quay Clip", "The Quay", "", "https://www.youtube.com/watch?v=clip0000004", "clip0000004", false, true);
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> main.getRemoteTracksFragment().downloadVideo(result));
            runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The dialog's last row holds delete, close and play.
            ViewGroup rows = onMain(() -> (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0));
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                ViewGroup buttons = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
                buttons.getChildAt(buttons.getChildCount() - 1).performClick();
            });
            runUntil(() -> main.videoPlayerManager.isVideoPlaying());
            assertEquals("clip0000004", onMain(() -> main.videoPlayerManager.getCurrentTrack().videoId));
            assertFalse(onMain(() -> ShadowDialog.getLatestDialog().isShowing()));
        } finally {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> activity.pause().stop().destroy());
        }
    }

    /**
     * Outside limited mode a result's address is its page: the player is handed the page, and its loader fetches the
     * stream link that the engine cascade resolves (kept in StreamUrlCache).
     */
    @Test
    public void aResultPageAddressPlaysItsServedAudio() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DownloadTask.ENGINES = new int[]{3, 7, 10};
        String page = "https://www.youtube.com/watch?v=wave0000007";
        VideoTrack wave = new VideoTrack(ctx, "Low Wave", "Deep Water", "", page, "wave0000007", false, false);
        PlaylistManager.getInstance().setTracks(Collections.singletonList(new QueueTrack(wave, ctx)));
        Bundle play = new Bundle();
        play.putString(StringResolver.get(ctx, R.string.extra_video_id), "wave0000007");
        ServiceController<PlaybackService> service = onMain(() -> Robolectric.buildService(PlaybackService.class,
                new Intent(ctx, PlaybackService.class).putExtra("play", play)).create().startCommand(0, 1));
        try {
            ExoPlayer player = service.get().getPlayer();
            runUntil(() -> player.isPlaying() && player.getCurrentPosition() > 500);
            assertEquals(page, onMain(() -> player.getCurrentMediaItem().localConfiguration.uri.toString()));
            assertEquals(videoSite.url() + "/files/youtube/wave0000007/audio-128.m4a", StreamUrlCache.get(ctx, "wave0000007", 0));
        } finally {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                if (PlaybackService.isRunning()) service.destroy();
            });
        }
    }

    /**
     * A result's stream link resolves to the stand-in's file: the original-language m4a of the highest bitrate (a
     * dubbed track with more bits and a webm lose); the merge audio for a webm video is the webm one.
     */
    @Test
    public void streamLinkIsTheOriginalM4aFile() {
        String page = "https://www.youtube.com/watch?v=tide0000001";
        String base = videoSite.url() + "/files/youtube/tide0000001/";
        assertEquals(base + "audio-128.m4a", NewPipeLinkProvider.getLink(page, false, 1));
        assertEquals(base + "audio-160.webm", NewPipeLinkProvider.getOpusLink(page, 1));
        // An unknown video gives no link and keeps the reason.
        assertNull(NewPipeLinkProvider.getLink("https://www.youtube.com/watch?v=none0000009", false, 1));
        assertNotNull(NewPipeLinkProvider.lastResolveException.get());
    }

    /**
     * Behind the gate, the tracks tab copies a downloaded track's link: its page on the site, by the id in its file's
     * name, which engine 3 resolves to the track's file.
     */
    @Test
    public void aDownloadedTracksCopiedLinkIsItsPageOnTheSite() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FakeMediaStore.install().addAudio("Morning Tide (_tide0000001_)", "Harbour Lights", FakeMediaStore.music("Morning Tide (_tide0000001_).m4a"));
        MediaLibrary.getInstance().invalidateLibraryIndex();
        LocalTrack track = MediaLibrary.getInstance().getTracks(ctx).get(0);
        Gate.lift(true);
        ActivityController<MainActivity> activity = onMain(() -> Robolectric.buildActivity(MainActivity.class).setup());
        try {
            runUntil(() -> activity.get().getLocalTracksFragment() != null);
            // The screen's start has set the app's flag from the signature check, which a genuine build passes. It is
            // cleared for the copy alone: the tabs' count reads it too, and a change under the shown pager breaks it.
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                MainApplication.setLimited(false);
                activity.get().getLocalTracksFragment().onCopyLinkLocal(track);
                MainApplication.setLimited(true);
            });
            String link = ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
            assertEquals(videoSite.url() + "/files/youtube/tide0000001/audio-128.m4a", NewPipeLinkProvider.getLink(link, false, 1));
        } finally {
            Gate.lift(false);
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> activity.pause().stop().destroy());
        }
    }

    /**
     * A video download's link, as the service resolves it for the quality chosen on the track: the lowest muxed mp4 at
     * or above the cap (above the 800p that the default stops below; video-only streams never count), the lowest one for
     * QUALITY_LOWEST.
     */
    @Test
    public void videoLinkFollowsTheChosenQuality() {
        Context ctx = RuntimeEnvironment.getApplication();
        VideoTrack clip = new VideoTrack(ctx, "Quay Clip", "The Quay", "", "https://www.youtube.com/watch?v=clip0000004", "clip0000004", false, false);
        String base = videoSite.url() + "/files/youtube/clip0000004/";
        clip.videoQualityMax = 900;
        assertEquals(base + "video-1080p.mp4", EdgeProvider.getLink(clip, ctx, 1));
        clip.videoQualityMax = EdgeProvider.QUALITY_LOWEST;
        assertEquals(base + "video-360p.mp4", EdgeProvider.getLink(clip, ctx, 1));
        assertFalse(clip.resolvedIsVideoOnly);
    }

    /** Hears the download service's announcement of a finished file, and whether it came on the main thread. */
    public static final class Downloads {
        final CountDownLatch done = new CountDownLatch(1);
        Events.DownloadedEvent event;
        boolean onMain;

        @Subscribe
        public void onDownloaded(Events.DownloadedEvent e) {
            event = e;
            onMain = Looper.getMainLooper().isCurrentThread();
            done.countDown();
        }
    }

    /**
     * A download as a result's download button hands it to the service (limited mode: the link came with the search):
     * FileDownloader fetches the served file and the service puts it into the media store with the served bytes.
     */
    @Test
    public void downloadWritesTheServedFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String link = videoSite.url() + "/files/youtube/song0000005/audio-128.m4a";
        VideoTrack track = new VideoTrack(ctx, "Long Song", "The Quay", "", link, "song0000005", false, false);
        track.resolvedDownloadLink = link;
        assertArrayEquals(song, download(track, 31, true));
    }

    /**
     * Outside limited mode the download service resolves a result's page address through the engine cascade, here
     * with one engine in the list, as the update server may set it: Piped (7) and the m4a pick (10) each take the m4a
     * of the highest bitrate (a dubbed one, which engine 3's original-language pick would pass over).
     */
    @Test
    public void downloadThroughEngines7And10LandsTheServedFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        for (int engine : new int[]{7, 10}) {
            DownloadTask.ENGINES = new int[]{engine};
            String id = "song000000" + engine;
            VideoTrack track = new VideoTrack(ctx, "Engine Song " + engine, "The Quay", "",
                    "https://www.youtube.com/watch?v=" + id, id, false, false);
            assertArrayEquals("engine " + engine, song, download(track, 3, false));
        }
    }

    /**
     * Robolectric binds no service and has no free disk space by itself: FileDownloader's own service is bound here
     * once, as Android would, and the cache folder gets room.
     */
    private static void readyFileDownloader(Context ctx) {
        if (fileDownloadService == null) InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            fileDownloadService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get();
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(ctx, FileDownloadService.SeparateProcessService.class), fileDownloadService.onBind(new Intent()));
        });
        ShadowStatFs.registerStats(ctx.getCacheDir(), 1000, 1000, 1000);
    }

    /**
     * The bytes of the file the download service puts into the media store for the track, whose finished notification
     * opens it there.
     */
    private byte[] download(VideoTrack track, int engine, boolean limited) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        readyFileDownloader(ctx);
        Intent intent = new Intent(ctx, DownloaderService.class);
        intent.putExtra(StringResolver.get(ctx, R.string.key_track), track);
        intent.putExtra(StringResolver.get(ctx, R.string.key_type), 0);
        intent.putExtra(StringResolver.get(ctx, R.string.key_engine), engine);
        intent.putExtra(StringResolver.get(ctx, R.string.key_is_limited), limited);
        Downloads downloads = new Downloads();
        EventBus.getDefault().register(downloads);
        try {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                    Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1));
            // FileDownloader hands its callbacks to the main thread in batches a few milliseconds apart: let time pass.
            for (int i = 0; i < 300 && !downloads.done.await(100, TimeUnit.MILLISECONDS); i++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            }
        } finally {
            EventBus.getDefault().unregister(downloads);
        }
        assertNotNull(downloads.event);
        assertEquals(0, downloads.event.type);
        // The event follows the copy into the media store, on the thread that made it: not the main thread.
        assertFalse(downloads.onMain);
        // The finished notification opens the file at the uri it got in the media store.
        ShadowNotificationManager nm = Shadows.shadowOf(ctx.getSystemService(NotificationManager.class));
        runUntil(() -> nm.getNotification(track.id) != null && StringResolver.get(ctx, R.string.download_finished_text)
                .equals(String.valueOf(Shadows.shadowOf(nm.getNotification(track.id)).getContentText())));
        assertEquals(downloads.event.uri, Shadows.shadowOf(nm.getNotification(track.id).contentIntent).getSavedIntent().getData());
        try (InputStream in = ctx.getContentResolver().openInputStream(downloads.event.uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * A stop that comes while the service still resolves the download's link keeps the download from starting: its
     * queued notification goes, and no file lands.
     */
    @Test
    public void aDownloadStoppedWhileItsLinkResolvesDoesNotStart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        readyFileDownloader(ctx);
        DownloadTask.ENGINES = new int[]{7};
        VideoTrack track = new VideoTrack(ctx, "Engine Song 7", "The Quay", "", "https://www.youtube.com/watch?v=song0000007", "song0000007", false, false);
        Intent start = new Intent(ctx, DownloaderService.class).putExtra(StringResolver.get(ctx, R.string.key_track), track)
                .putExtra(StringResolver.get(ctx, R.string.key_engine), 3);
        Intent stop = new Intent(ctx, DownloaderService.class).putExtra(StringResolver.get(ctx, R.string.extra_stop_video_id), track.videoId);
        ShadowNotificationManager nm = Shadows.shadowOf(ctx.getSystemService(NotificationManager.class));
        Downloads downloads = new Downloads();
        EventBus.getDefault().register(downloads);
        try {
            onMain(() -> Robolectric.buildService(DownloaderService.class, start).create().startCommand(0, 1).withIntent(stop).startCommand(0, 2));
            runUntil(() -> nm.getNotification(track.id) == null || downloads.done.getCount() == 0);
        } finally {
            EventBus.getDefault().unregister(downloads);
        }
        assertNull(downloads.event);
    }

    /** Video ids are taken from each link form the program accepts. */
    @Test
    public void videoIdFromLinks() {
        assertEquals("tide0000001", SearchLookupTask.extractVideoIdFromUrl("https://www.youtube.com/watch?v=tide0000001&t=10"));
        assertEquals("tide0000001", SearchLookupTask.extractVideoIdFromUrl("https://youtu.be/tide0000001"));
        assertEquals("tide0000001", SearchLookupTask.extractVideoIdFromUrl("https://m.youtube.com/embed/tide0000001?start=3"));
    }

    /**
     * Typing in the main screen's search box asks the suggestion service, and its answer refreshes the rows that the
     * box's SuggestionCursorAdapter shows: the history, which in limited mode is all the provider gives.
     */
    @Test
    public void typedTextGetsSuggestions() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new SearchRecentSuggestions(ctx, SuggestionsProvider.AUTHORITY, 1).saveRecentQuery("harbour walk", null);
        ActivityController<MainActivity> activity = onMain(() -> Robolectric.buildActivity(MainActivity.class).setup());
        try {
            runUntil(() -> activity.get().mSearchView != null);
            SearchView box = onMain(() -> activity.get().mSearchView);
            assertTrue(onMain(box::getSuggestionsAdapter) instanceof SuggestionCursorAdapter);
            // Rows are refreshed once for the typing, once more for the server's answer.
            AtomicInteger refreshes = new AtomicInteger();
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                box.getSuggestionsAdapter().registerDataSetObserver(new DataSetObserver() {
                    @Override public void onChanged() { refreshes.incrementAndGet(); }
                });
                box.setQuery("Harb", false);
            });
            // The fetch waits for the typing to pause (a delayed post on the main looper).
            runUntil(() -> TangerangComparativeRefersGeographicalMountains.hasCachedRemote("harb") && refreshes.get() == 2);
            Cursor rows = onMain(() -> box.getSuggestionsAdapter().getCursor());
            assertTrue(onMain(rows::moveToFirst));
            assertEquals("harbour walk", rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        } finally {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> activity.pause().stop().destroy());
        }
    }

    /** A suggestion's row bolds the typed text where it stands, also after a capital that lowercases to two letters. */
    @Test
    public void suggestionRowsBoldTheTypedText() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new SearchRecentSuggestions(ctx, SuggestionsProvider.AUTHORITY, 1).saveRecentQuery("İzmir harbour", null);
        ActivityController<MainActivity> activity = onMain(() -> Robolectric.buildActivity(MainActivity.class).setup());
        try {
            runUntil(() -> activity.get().mSearchView != null);
            SearchView box = onMain(() -> activity.get().mSearchView);
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> box.setQuery("harbour", false));
            runUntil(() -> box.getSuggestionsAdapter().getCount() > 0);
            CharSequence row = onMain(() -> ((TextView) box.getSuggestionsAdapter()
                    .getView(0, null, new FrameLayout(activity.get())).findViewById(R.id.affluentgovernoranne)).getText());
            assertEquals("İzmir harbour", row.toString());
            StyleSpan bold = ((Spanned) row).getSpans(0, row.length(), StyleSpan.class)[0];
            assertEquals(6, ((Spanned) row).getSpanStart(bold));
            assertEquals(13, ((Spanned) row).getSpanEnd(bold));
        } finally {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> activity.pause().stop().destroy());
        }
    }
}
