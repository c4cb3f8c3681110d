package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.server.SuggestServer;
import stubs.server.VideoSiteServer;

/**
 * Online jobs against the stand-ins of the video site and the suggestion service, over a folder made here: the
 * search (limited mode, as runs start, so through SearchPager and FakeSearchTask), a result's stream link, and the
 * suggestions typed into the search box.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class OnlineSearchTest {
    private static File site;
    private static VideoSiteServer videoSite;
    private static SuggestServer suggest;

    @BeforeClass
    public static void servers() throws IOException {
        site = Files.createTempDirectory("site").toFile();
        video("tide0000001", "Morning Tide", "Harbour Lights", "audio-128.m4a", "audio-256-dubbed.m4a", "audio-160.webm");
        video("lant0000002", "Paper Lanterns", "Harbour Lights", "audio-128.m4a");
        video("ferr0000003", "Night Ferry", "The Quay", "audio-96.m4a");
        videoSite = VideoSiteServer.start(site);
        suggest = SuggestServer.start(site);
    }

    @AfterClass
    public static void stop() {
        videoSite.stop();
        suggest.stop();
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
        assertEquals("Harbour Lights", screen.results.get(0).title);
        assertEquals("Paper Lanterns", screen.results.get(0).channelTitle);
        assertEquals(videoSite.url() + "/files/youtube/lant0000002/audio-128.m4a", links.get(0));
        // The page link is the format filled with the direct link; the id is the link's hash.
        assertEquals(links.get(0), screen.results.get(0).youtubeURL);
        assertEquals(String.valueOf(links.get(0).hashCode()), screen.results.get(0).videoId);
        // The search path sets no end of pages (FakeSearchTask passes no page object).
        assertTrue(screen.hasNextPage);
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

    /** Video ids are taken from each link form the program accepts. */
    @Test
    public void videoIdFromLinks() {
        assertEquals("tide0000001", SearchLookupTask.extractVideoIdFromUrl("https://www.youtube.com/watch?v=tide0000001&t=10"));
        assertEquals("tide0000001", SearchLookupTask.extractVideoIdFromUrl("https://youtu.be/tide0000001"));
        assertEquals("tide0000001", SearchLookupTask.extractVideoIdFromUrl("https://m.youtube.com/embed/tide0000001?start=3"));
    }

    /** Typing in the search box asks the suggestion service and caches its completions for the query. */
    @Test
    public void typedTextGetsSuggestions() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CountDownLatch ready = new CountDownLatch(1);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                new RemoteSuggester(ctx, q -> ready.countDown()).onTyped("Harb"));
        // The fetch waits for the typing to pause (a delayed post on the main looper).
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        assertTrue(TangerangComparativeRefersGeographicalMountains.hasCachedRemote(
                TangerangComparativeRefersGeographicalMountains.normalizeQuery("Harb")));
    }
}
