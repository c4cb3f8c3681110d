package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The player service plays local files made for the run: start, next/previous, resume after restart, sleep timer. */
// MainApplication's main-loop crash guard runs a nested Looper.loop(), which never returns under
// Robolectric's paused main looper; these tests idle that looper, so they run on a plain Application.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaybackServiceTest {

    private Context context;
    private ServiceController<PlaybackService> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PlaybackSnapshotStore.clear(context);
    }

    @After
    public void tearDown() {
        if (controller != null && PlaybackService.isRunning()) controller.destroy();
    }

    /** A mono 16-bit PCM WAV file holding a tone of the given length. */
    private Uri wav(String name, int seconds) throws IOException {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII)).put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return Uri.fromFile(file);
    }

    private QueueTrack track(String title, String videoId) throws IOException {
        return new QueueTrack(new LocalTrack(title, wav(videoId + ".wav", 3), videoId, 0), context);
    }

    private PlaybackService play(String videoId, QueueTrack... tracks) {
        PlaylistManager.getInstance().setTracks(Arrays.asList(tracks));
        PlaylistManager.getInstance().setPlaylistId(7L);
        Bundle play = new Bundle();
        play.putString(StringResolver.get(context, R.string.extra_video_id), videoId);
        controller = Robolectric.buildService(PlaybackService.class,
                new Intent(context, PlaybackService.class).putExtra("play", play));
        controller.create().startCommand(0, 1);
        return controller.get();
    }

    /** Runs the main looper in 10 ms steps, letting the playback thread work between them. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void playsALocalFileThroughTheService() throws Exception {
        PlaybackService service = play("b", track("First", "a"), track("Second", "b"));
        assertSame(service, PlaybackService.getInstance());
        ExoPlayer player = service.getPlayer();
        runUntil(() -> player.getPlaybackState() == Player.STATE_READY && player.isPlaying());
        assertEquals("b", service.getTrack().videoID);
        assertEquals(2, player.getMediaItemCount());
        runUntil(() -> player.getCurrentPosition() > 200);
        // The play is in the history that the stats read.
        assertEquals(Integer.valueOf(1), DatabaseHelper.getInstance(service).getPlayCountsAll().get("b"));
    }

    @Test
    public void nextAndPreviousMoveThroughTheQueue() throws Exception {
        PlaybackService service = play("a", track("First", "a"), track("Second", "b"), track("Third", "c"));
        ExoPlayer player = service.getPlayer();
        player.setShuffleModeEnabled(false);
        runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        player.seekToNextMediaItem();
        runUntil(() -> "b".equals(service.getTrack().videoID));
        player.seekToPreviousMediaItem();
        runUntil(() -> "a".equals(service.getTrack().videoID));
    }

    @Test
    public void aRestartedServiceResumesTheSavedQueuePaused() throws Exception {
        PlaybackService service = play("b", track("First", "a"), track("Second", "b"));
        ExoPlayer player = service.getPlayer();
        runUntil(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() > 300);
        player.pause();
        long position = player.getCurrentPosition();
        controller.destroy();
        assertFalse(PlaybackService.isRunning());

        PlaylistManager.getInstance().setTracks(Arrays.asList());
        controller = Robolectric.buildService(PlaybackService.class).create();
        PlaybackService restarted = controller.get();
        ExoPlayer resumed = restarted.getPlayer();
        // The files are not in the media library here, so the queue comes back as it was saved
        // (the same tracks and position), paused, without reaching a ready state.
        assertEquals(2, resumed.getMediaItemCount());
        assertEquals(1, resumed.getCurrentMediaItemIndex());
        assertTrue(Math.abs(resumed.getCurrentPosition() - position) < 1000);
        assertEquals("b", restarted.getTrack().videoID);
        assertFalse(resumed.getPlayWhenReady());
        assertEquals(2, PlaylistManager.getInstance().getTracks().size());
    }

    @Test
    public void theQueueSheetCommandEditsTheQueue() throws Exception {
        PlaybackService service = play("a", track("First", "a"), track("Second", "b"), track("Third", "c"));
        ExoPlayer player = service.getPlayer();
        player.setShuffleModeEnabled(false);
        runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        // A controller of the app connects to the session as MainActivity's does.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, PlaybackService.class),
                service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        ListenableFuture<MediaController> future = new MediaController.Builder(context,
                new SessionToken(context, new ComponentName(context, PlaybackService.class))).buildAsync();
        runUntil(future::isDone);
        MediaController mc = future.get();
        SessionCommand edit = new SessionCommand(PlaybackService.QUEUE_EDITOR_COMMAND, Bundle.EMPTY);
        assertTrue(mc.isSessionCommandAvailable(edit));

        ListenableFuture<SessionResult> read = mc.sendCustomCommand(edit, new Bundle());
        runUntil(read::isDone);
        Bundle listing = read.get().extras;
        assertEquals("ok", listing.getString("status"));
        long[] ids = listing.getLongArray("ids");
        assertEquals(3, ids.length);

        Bundle remove = new Bundle();
        remove.putString("op", "remove");
        remove.putString("token", listing.getString("token"));
        remove.putLong("id", ids[2]);
        ListenableFuture<SessionResult> removed = mc.sendCustomCommand(edit, remove);
        runUntil(removed::isDone);
        assertEquals("ok", removed.get().extras.getString("status"));
        assertEquals(2, player.getMediaItemCount());
        assertEquals(2, PlaylistManager.getInstance().getTracks().size());
        mc.release();
    }

    @Test
    public void aTrackThatFailsIsSkippedAndTheNextPlays() throws Exception {
        File broken = new File(context.getFilesDir(), "broken.mp3");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not audio at all, just text".getBytes(StandardCharsets.US_ASCII));
        }
        QueueTrack bad = new QueueTrack(new LocalTrack("Broken", Uri.fromFile(broken), "x", 0), context);
        PlaybackService service = play("x", bad, track("Good", "g"));
        ExoPlayer player = service.getPlayer();
        runUntil(() -> service.getTrack() != null && "g".equals(service.getTrack().videoID)
                && player.isPlaying());
        assertEquals(1, player.getMediaItemCount());
    }

    @Test
    public void theSleepTimerCountsDownAndCanBeCancelled() throws Exception {
        PlaybackService service = play("a", track("First", "a"));
        SleepTimer timer = service.getSleepTimer();
        assertNotNull(timer);
        timer.start(15);
        assertTrue(timer.isActive());
        assertEquals(15, timer.getRemainingMinutes());
        timer.extendBy(5);
        assertEquals(20, timer.getRemainingMinutes());
        timer.cancel();
        assertFalse(timer.isActive());
    }
}
