package com.zenrorio.lfm;

import static com.zenrorio.lfm.MainThread.onMain;
import static com.zenrorio.lfm.MainThread.runUntil;
import static com.zenrorio.lfm.MainThread.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.common.util.concurrent.ListenableFuture;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The player service plays local files made for the run: start, next/previous and the previous mode, resume after
 * restart, queue edits and the queue button, sleep timer, the start watchdog. The app is MainApplication; its main
 * looper runs on its own thread (its crash guard loops there), so player work goes through runOnMainSync and the
 * clock is moved on by the test. Robolectric's audio track takes every write as played at once, so the player runs
 * through a file far faster than real time, as fast as its thread gets the CPU: a check of the playing item or
 * position holds only in the main-thread turn that made it (see runUntilThen and holdStill).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PlaybackServiceTest {

    private final Instrumentation ins = InstrumentationRegistry.getInstrumentation();
    private Context context;
    private ServiceController<PlaybackService> controller;
    private ActivityController<MainActivity> activity;
    // The tracks the first player started playing, in order; touched on the main thread only.
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PlaybackSnapshotStore.clear(context);
        // Animations an earlier test left on the main looper's thread would hold its animation handler (as in MainScreenTest).
        ins.runOnMainSync(ShadowValueAnimator::reset);
    }

    @After
    public void tearDown() {
        ins.runOnMainSync(() -> {
            if (activity != null) activity.pause().stop().destroy();
            if (controller != null && PlaybackService.isRunning()) controller.destroy();
        });
    }

    /**
     * As runUntil, then does the step in the same main-thread turn as the check that held, so the player cannot
     * move on in between; returns what the step returns.
     */
    private <T> T runUntilThen(Callable<Boolean> state, Callable<T> step) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        runUntil(() -> {
            if (!state.call()) return false;
            out.set(step.call());
            return true;
        });
        return out.get();
    }

    /**
     * Pauses the player on the item it shows, at 5 s (on the main thread): the seek also sends back the playback
     * thread, which may have played on meanwhile, even into the next item. Returns the position.
     */
    private static long holdStill(ExoPlayer player) {
        player.pause();
        player.seekTo(5_000);
        return player.getCurrentPosition();
    }

    /**
     * A 30 s track: under the 50 s the player buffers ahead, so it loads whole. Of a longer one the player may read
     * all it buffered while it waits to start (Robolectric's audio track takes it all), and then waits for good.
     */
    private QueueTrack track(String title, String videoId) throws IOException {
        return new QueueTrack(new LocalTrack(title, Wav.file(new File(context.getFilesDir(), videoId + ".wav"), 30), videoId, 0), context);
    }

    private PlaybackService play(String videoId, QueueTrack... tracks) {
        PlaylistManager.getInstance().setTracks(Arrays.asList(tracks));
        PlaylistManager.getInstance().setPlaylistId(7L);
        Bundle play = new Bundle();
        play.putString(StringResolver.get(context, R.string.extra_video_id), videoId);
        ins.runOnMainSync(() -> {
            controller = Robolectric.buildService(PlaybackService.class,
                    new Intent(context, PlaybackService.class).putExtra("play", play));
            PlaybackService service = controller.create().get();
            service.getPlayer().addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (isPlaying) started.add(service.getTrack().videoID);
                }
            });
            controller.startCommand(0, 1);
        });
        return controller.get();
    }

    /** The app's controllers reach the session, and MainActivity's plain bind the service itself. */
    private void bindable(PlaybackService service) {
        ComponentName name = new ComponentName(context, PlaybackService.class);
        Intent session = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(context.getPackageName(), PlaybackService.class.getName());
        Intent plain = new Intent(context, PlaybackService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(session, name, service.onBind(session));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(plain, name, service.onBind(plain));
    }

    /**
     * Three tracks played in queue order and held on the first; the app's controllers reach the session (as
     * MainActivity's does). Returns the service's player.
     */
    private ExoPlayer heldOnFirst() throws Exception {
        PlaybackService service = play("a", track("First", "a"), track("Second", "b"), track("Third", "c"));
        ExoPlayer player = service.getPlayer();
        ins.runOnMainSync(() -> player.setShuffleModeEnabled(false));
        runUntilThen(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentMediaItemIndex() == 0,
                () -> holdStill(player));
        bindable(service);
        return player;
    }

    /** Plays a queue of a file that holds no audio ("Broken", id x) and a good track (id g), from the broken one. */
    private PlaybackService playBrokenThenGood() throws Exception {
        File broken = new File(context.getFilesDir(), "broken.mp3");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not audio at all, just text".getBytes(StandardCharsets.US_ASCII));
        }
        QueueTrack bad = new QueueTrack(new LocalTrack("Broken", Uri.fromFile(broken), "x", 0), context);
        return play("x", bad, track("Good", "g"));
    }

    @Test
    public void playsALocalFileThroughTheService() throws Exception {
        // Repeat off: the clicked track is the last, so it plays once and then stays, ended, instead of coming round.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(ResourceStrings.get(context, R.string.pref_repeat_mode), Player.REPEAT_MODE_OFF).commit();
        PlaybackService service = play("b", track("First", "a"), track("Second", "b"));
        assertSame(service, PlaybackService.getInstance());
        ExoPlayer player = service.getPlayer();
        runUntil(() -> started.contains("b"));
        runUntil(() -> player.getCurrentPosition() > 200);
        assertEquals("b", onMain(service::getTrack).videoID);
        assertEquals(2, (int) onMain(player::getMediaItemCount));
    }

    /** The media notification offers the favourite only where favourites are shown: limited mode shows none, so close alone. */
    @Test
    public void theNotificationOffersNoFavouriteWhereFavouritesAreHidden() throws Exception {
        PlaybackService service = play("n", track("Note", "n"));
        assertEquals(1, (int) onMain(() -> service.onGetSession(null).getCustomLayout().size()));
    }

    /** Hears what the lists counting plays hear: the ids whose play count changed. */
    public static class PlayCounts {
        final List<String> ids = new ArrayList<>();

        @Subscribe
        public void onPlayCountChangedEvent(Events.PlayCountChangedEvent event) {
            ids.add(event.videoId);
        }
    }

    /** A play goes into the history that the stats read once it ends, with the time it played (90 s here), and the lists counting plays hear of it. */
    @Test
    public void aPlayIsRecordedWithTheTimeItWasHeard() throws Exception {
        long[] before = DatabaseHelper.getInstance(context).getTrackStatsFor("h");
        PlayCounts counts = new PlayCounts();
        EventBus.getDefault().register(counts);
        PlaybackService service = play("h", track("Heard", "h"));
        ExoPlayer player = service.getPlayer();
        runUntilThen(player::isPlaying, () -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
            return holdStill(player);
        });
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        ins.runOnMainSync(controller::destroy);
        long[] after = DatabaseHelper.getInstance(context).getTrackStatsFor("h");
        assertEquals(before[0] + 1, after[0]);
        // The 60 s after the pause are not counted; the wait for playing moves the clock by a few 10 ms steps at most.
        assertTrue(after[2] - before[2] >= 90_000 && after[2] - before[2] < 91_000);
        EventBus.getDefault().unregister(counts);
        assertEquals(Arrays.asList("h"), counts.ids);
    }

    @Test
    public void nextAndPreviousMoveThroughTheQueue() throws Exception {
        PlaybackService service = play("a", track("First", "a"), track("Second", "b"), track("Third", "c"));
        ExoPlayer player = service.getPlayer();
        ins.runOnMainSync(() -> player.setShuffleModeEnabled(false));
        assertEquals("b", runUntilThen(() -> player.getPlaybackState() == Player.STATE_READY
                && player.getCurrentMediaItemIndex() == 0, () -> {
            player.seekToNextMediaItem();
            return service.getTrack().videoID;
        }));
        assertEquals("a", runUntilThen(() -> player.getCurrentMediaItemIndex() == 1, () -> {
            player.seekToPreviousMediaItem();
            return service.getTrack().videoID;
        }));
    }

    /** The settings sheet's seek-to-previous mode: the third restarts the track, the second always goes back one. */
    @Test
    public void theSeekToPreviousModeDecidesWhatPreviousDoes() throws Exception {
        PlaybackService service = play("b", track("First", "a"), track("Second", "b"));
        ExoPlayer first = service.getPlayer();
        String key = StringResolver.get(context, R.string.WeeklyAgriculturalYounger);
        // The new player, whether it plays, and its item, read in the turn that made it.
        Object[] taken = runUntilThen(() -> first.isPlaying() && first.getCurrentMediaItemIndex() == 1
                && first.getCurrentPosition() > 300, () -> {
            // As the settings sheet does: commit, then post.
            String restart = StringResolver.get(context, R.string.KozoSeatResultBruiningSometimes);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, restart).commit();
            EventBus.getDefault().post(new Events.SeekToPrevModeChangedEvent(restart));
            return new Object[] {service.getPlayer(), service.getPlayer().getPlayWhenReady(),
                    service.getPlayer().getCurrentMediaItemIndex()};
        });
        ExoPlayer player = (ExoPlayer) taken[0];
        assertTrue((Boolean) taken[1]);
        assertEquals(1, (int) (Integer) taken[2]);
        // Previous, past the start of the track: the track and position it leaves the player at.
        Object[] restarted = runUntilThen(() -> player.getCurrentMediaItemIndex() == 1
                && player.getCurrentPosition() > 300, () -> {
            player.seekToPrevious();
            return new Object[] {service.getTrack().videoID, player.getCurrentPosition()};
        });
        assertEquals("b", restarted[0]);
        assertTrue((Long) restarted[1] < 300);

        assertEquals("a", runUntilThen(() -> player.getCurrentMediaItemIndex() == 1, () -> {
            String always = StringResolver.get(context, R.string.GovernorsEconomicDeadTookCooler);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, always).commit();
            EventBus.getDefault().post(new Events.SeekToPrevModeChangedEvent(always));
            ExoPlayer rebuilt = service.getPlayer();
            rebuilt.seekTo(4_000);
            rebuilt.seekToPrevious();
            return service.getTrack().videoID;
        }));
    }

    @Test
    public void aRestartedServiceResumesTheSavedQueuePaused() throws Exception {
        PlaybackService service = play("b", track("First", "a"), track("Second", "b"));
        ExoPlayer player = service.getPlayer();
        long position = runUntilThen(() -> player.getPlaybackState() == Player.STATE_READY
                && player.getCurrentMediaItemIndex() == 1 && player.getCurrentPosition() > 300,
                () -> holdStill(player));
        ins.runOnMainSync(controller::destroy);
        assertFalse(PlaybackService.isRunning());

        PlaylistManager.getInstance().setTracks(Arrays.asList());
        ins.runOnMainSync(() -> controller = Robolectric.buildService(PlaybackService.class).create());
        PlaybackService restarted = controller.get();
        ExoPlayer resumed = restarted.getPlayer();
        // The files are not in the media library here, so the queue comes back as it was saved
        // (the same tracks and position), paused.
        assertEquals(2, (int) onMain(resumed::getMediaItemCount));
        assertEquals(1, (int) onMain(resumed::getCurrentMediaItemIndex));
        assertTrue(Math.abs(onMain(resumed::getCurrentPosition) - position) < 1000);
        assertEquals("b", onMain(restarted::getTrack).videoID);
        assertFalse(onMain(resumed::getPlayWhenReady));
        assertEquals(2, PlaylistManager.getInstance().getTracks().size());
    }

    /** A STOP from the media notification while the player buffers to play pauses it, as while it plays. */
    @Test
    public void aNotificationStopWhileBufferingPauses() throws Exception {
        ExoPlayer player = heldOnFirst();
        // The session trusts a controller that may control media, as the system's may.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MEDIA_CONTENT_CONTROL");
        Bundle hints = new Bundle();
        hints.putBoolean("androidx.media3.session.MediaNotificationManager", true);
        ListenableFuture<MediaController> future = onMain(() -> new MediaController.Builder(context,
                new SessionToken(context, new ComponentName(context, PlaybackService.class))).setConnectionHints(hints).buildAsync());
        runUntil(future::isDone);
        MediaController notification = future.get();
        // The seek sends the playing player back to buffering; the STOP is handled in the same turn.
        Object[] taken = onMain(() -> {
            player.play();
            player.seekTo(0, 5_000);
            int state = player.getPlaybackState();
            notification.stop();
            return new Object[] {state, player.getPlayWhenReady()};
        });
        assertEquals(Player.STATE_BUFFERING, (int) (Integer) taken[0]);
        assertFalse((Boolean) taken[1]);
        ins.runOnMainSync(notification::release);
    }

    /** A pause soon after a track change, within 3 s of the last save, is saved where it paused. */
    @Test
    public void aPauseJustAfterATrackChangeIsSavedWhereItPaused() throws Exception {
        ExoPlayer player = heldOnFirst();
        ins.runOnMainSync(() -> {
            player.seekToNextMediaItem();
            player.play();
        });
        long position = runUntilThen(() -> player.isPlaying() && player.getCurrentMediaItemIndex() == 1
                && player.getCurrentPosition() > 1000, () -> {
            player.pause();
            return player.getCurrentPosition();
        });
        waitFor(() -> {
            PlaybackSnapshotStore.RestoreResult saved = PlaybackSnapshotStore.restore(context);
            return saved != null && saved.startIndex == 1 && Math.abs(saved.startPositionMs - position) < 500;
        });
    }

    @Test
    public void theQueueSheetCommandEditsTheQueue() throws Exception {
        // Held on the first track, so the edit meets the queue as it was read.
        ExoPlayer player = heldOnFirst();
        ListenableFuture<MediaController> future = onMain(() -> new MediaController.Builder(context,
                new SessionToken(context, new ComponentName(context, PlaybackService.class))).buildAsync());
        runUntil(future::isDone);
        MediaController mc = future.get();
        SessionCommand edit = new SessionCommand(PlaybackService.QUEUE_EDITOR_COMMAND, Bundle.EMPTY);
        assertTrue(onMain(() -> mc.isSessionCommandAvailable(edit)));

        ListenableFuture<SessionResult> read = onMain(() -> mc.sendCustomCommand(edit, new Bundle()));
        runUntil(read::isDone);
        Bundle listing = read.get().extras;
        assertEquals("ok", listing.getString("status"));
        long[] ids = listing.getLongArray("ids");
        assertEquals(3, ids.length);

        Bundle remove = new Bundle();
        remove.putString("op", "remove");
        remove.putString("token", listing.getString("token"));
        remove.putLong("id", ids[2]);
        ListenableFuture<SessionResult> removed = onMain(() -> mc.sendCustomCommand(edit, remove));
        runUntil(removed::isDone);
        assertEquals("ok", removed.get().extras.getString("status"));
        assertEquals(2, (int) onMain(player::getMediaItemCount));
        assertEquals(2, PlaylistManager.getInstance().getTracks().size());
        ins.runOnMainSync(mc::release);
    }

    /** The mini player's queue button in MainActivity opens the up-next sheet over the playing queue. */
    @Test
    public void theQueueButtonOpensTheQueueSheet() throws Exception {
        // Held on the first track, which the sheet's listing starts after.
        heldOnFirst();
        ins.runOnMainSync(() -> activity = Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity main = activity.get();
        // As a list does after starting the service.
        ins.runOnMainSync(main::bindServicePlay);
        runUntil(() -> main.mController != null && main.mController.isConnected());
        ins.runOnMainSync(ShadowDialog::reset);
        ins.runOnMainSync(() -> main.findViewById(R.id.player_sheet_mini_queue).performClick());
        Dialog sheet = onMain(ShadowDialog::getLatestDialog);
        assertNotNull(sheet);
        assertTrue(onMain(sheet::isShowing));
        RecyclerView list = sheet.findViewById(R.id.densearabicapaleogeographichurgronjeaustronesian);
        assertNotNull(list);
        // The header row and the two tracks after the playing one, read from the session.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    /**
     * Playing audio shows the player sheet (the older bar stays hidden) with the track; its play/pause acts on the
     * session; the mini player opens the full player, whose next, previous and seek act too, and back closes it.
     */
    @Test
    public void thePlayerSheetShowsTheTrackAndItsControlsAct() throws Exception {
        ExoPlayer player = heldOnFirst();
        ins.runOnMainSync(() -> activity = Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity main = activity.get();
        ins.runOnMainSync(main::bindServicePlay);
        runUntil(() -> main.mController != null && main.mController.getDuration() > 0
                && main.findViewById(R.id.player_sheet).isShown());
        assertFalse(onMain(() -> main.findViewById(R.id.removepassingcaptured).isShown()));
        assertEquals("First", onMain(() -> ((TextView) main.findViewById(R.id.player_sheet_mini_title)).getText().toString()));

        ins.runOnMainSync(() -> main.findViewById(R.id.player_sheet_mini_play_pause).performClick());
        // It may have played into the next track before the pause: held on the first again.
        runUntilThen(player::getPlayWhenReady, () -> {
            player.pause();
            player.seekTo(0, 5_000);
            return null;
        });
        ins.runOnMainSync(() -> main.findViewById(R.id.player_sheet_mini).performClick());
        View full = main.findViewById(R.id.player_sheet_full);
        assertTrue(onMain(full::isShown));
        runUntil(() -> full.findViewById(androidx.media3.ui.R.id.exo_next).isEnabled());
        ins.runOnMainSync(() -> full.findViewById(androidx.media3.ui.R.id.exo_next).performClick());
        runUntil(() -> player.getCurrentMediaItemIndex() == 1);
        ins.runOnMainSync(() -> full.findViewById(androidx.media3.ui.R.id.exo_prev).performClick());
        runUntil(() -> player.getCurrentMediaItemIndex() == 0);
        long at = onMain(player::getCurrentPosition);
        runUntil(() -> full.findViewById(androidx.media3.ui.R.id.exo_progress)
                .performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        runUntil(() -> player.getCurrentPosition() > at + 1000);
        boolean shuffled = onMain(player::getShuffleModeEnabled);
        int repeat = onMain(player::getRepeatMode);
        for (int id : new int[] {androidx.media3.ui.R.id.exo_shuffle, androidx.media3.ui.R.id.exo_repeat_toggle}) {
            assertTrue(onMain(() -> full.findViewById(id).isShown()));
            ins.runOnMainSync(() -> full.findViewById(id).performClick());
        }
        runUntil(() -> player.getShuffleModeEnabled() != shuffled && player.getRepeatMode() != repeat);

        ins.runOnMainSync(main::onBackPressed);
        assertFalse(onMain(full::isShown));
        assertTrue(onMain(() -> main.findViewById(R.id.player_sheet_mini).isShown()));
    }

    @Test
    public void aTrackThatFailsIsSkippedAndTheNextPlays() throws Exception {
        PlaybackService service = playBrokenThenGood();
        ExoPlayer player = service.getPlayer();
        runUntil(() -> service.getTrack() != null && "g".equals(service.getTrack().videoID)
                && player.isPlaying());
        assertEquals(1, (int) onMain(player::getMediaItemCount));
    }

    /** Tapped again, a track that failed and left the queue tells in MainActivity which it was and why. */
    @Test
    public void aFailedTrackTappedAgainShowsItsMessage() throws Exception {
        PlaybackService service = playBrokenThenGood();
        runUntil(() -> service.getTrack() != null && "g".equals(service.getTrack().videoID));
        ins.runOnMainSync(() -> activity = Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity main = activity.get();
        // As a tap on it in its playlist does.
        ins.runOnMainSync(() -> EventBus.getDefault().post(new Events.SeekToTrackEvent("x")));
        runUntil(() -> main.mCoordinator.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        String shown = onMain(() -> String.valueOf(((TextView) main.mCoordinator.findViewById(com.google.android.material.R.id.snackbar_text)).getText()));
        assertTrue(shown, shown.startsWith("track_failed_message Broken ERROR_CODE_"));
    }

    @Test
    public void theSleepTimerCountsDownAndCanBeCancelled() throws Exception {
        PlaybackService service = play("a", track("First", "a"));
        SleepTimer timer = service.getSleepTimer();
        assertNotNull(timer);
        ins.runOnMainSync(() -> timer.start(15));
        assertTrue(timer.isActive());
        assertEquals(15, timer.getRemainingMinutes());
        ins.runOnMainSync(() -> timer.extendBy(5));
        assertEquals(20, timer.getRemainingMinutes());
        ins.runOnMainSync(timer::cancel);
        assertFalse(timer.isActive());
    }

    /** At its time the sleep timer fades the music out, then stops it and the service, keeping the queue. */
    @Test
    public void theSleepTimerStopsPlaybackAtItsTime() throws Exception {
        PlaybackService service = play("a", track("First", "a"), track("Second", "b"));
        ExoPlayer player = service.getPlayer();
        runUntil(player::isPlaying);
        SleepTimer timer = service.getSleepTimer();
        ins.runOnMainSync(() -> timer.start(1));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(55));
        Thread.sleep(50);
        assertTrue(onMain(player::getPlayWhenReady));
        assertTrue(timer.isActive());
        runUntil(() -> !timer.isActive());
        assertFalse(onMain(player::getPlayWhenReady));
        assertEquals(Player.STATE_IDLE, (int) onMain(player::getPlaybackState));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1f, onMain(player::getVolume), 0f);
        assertNotNull(onMain(() -> PlaybackSnapshotStore.restore(context)));
    }

    /** A media button's start with nothing to resume ends the service once the start watchdog gives up on it. */
    @Test
    public void aMediaButtonStartWithNothingToPlayEnds() throws Exception {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        ins.runOnMainSync(() -> {
            controller = Robolectric.buildService(PlaybackService.class, button);
            controller.create().startCommand(0, 3);
        });
        PlaybackService service = controller.get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        Thread.sleep(50);
        assertFalse(onMain(() -> shadowOf(service).getStopSelfId() == 3));
        runUntil(() -> shadowOf(service).getStopSelfId() == 3);
        assertEquals(0, (int) onMain(() -> service.getPlayer().getMediaItemCount()));
    }
}
