package com.zenrorio.lfm;

import static com.zenrorio.lfm.MainThread.onMain;
import static com.zenrorio.lfm.MainThread.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Synced lyrics of the playing track: the ticker puts the highlighted line where the player is, and an offset step moves it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SyncedLyricsTest {
    private static final String LRC = "[00:01.00]First line\n[00:05.50]Second line\n[00:09.00]Third line\n[00:14.00]Fourth line\n";

    private final Instrumentation ins = InstrumentationRegistry.getInstrumentation();
    private ActivityController<MainActivity> activity;
    private ServiceController<PlaybackService> service;

    @After
    public void tearDown() {
        ins.runOnMainSync(() -> {
            if (activity != null) activity.pause().stop().destroy();
            if (service != null && PlaybackService.isRunning()) service.destroy();
        });
    }

    /** The row the adapter shows as active (full alpha), or -1. */
    private static int activeRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getAlpha() == 1f) return list.getChildAdapterPosition(row);
        }
        return -1;
    }

    /** Starts a 30 s track in the player service and the main screen bound to it, as on a device; the screen. */
    private MainActivity playing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QueueTrack track = new QueueTrack(new LocalTrack("Song", Wav.file(new File(app.getFilesDir(), "lyr.wav"), 30), "lyr1", 0), app);
        ins.runOnMainSync(() -> {
            PlaylistManager.getInstance().setTracks(Collections.singletonList(track));
            PlaylistManager.getInstance().setPlaylistId(7L);
            Bundle play = new Bundle();
            play.putString(StringResolver.get(app, R.string.extra_video_id), "lyr1");
            service = Robolectric.buildService(PlaybackService.class,
                    new Intent(app, PlaybackService.class).putExtra("play", play));
            service.create().startCommand(0, 1);
            // Binding reaches the running service, as on a device: the plain binding and the media session.
            ComponentName name = new ComponentName(app, PlaybackService.class);
            ShadowApplication shadow = shadowOf(app);
            Intent plain = new Intent(app, PlaybackService.class);
            shadow.setComponentNameAndServiceForBindServiceForIntent(plain, name, service.get().onBind(plain));
            Intent session = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService.class.getName());
            shadow.setComponentNameAndServiceForBindServiceForIntent(session, name, service.get().onBind(session));
            activity = Robolectric.buildActivity(MainActivity.class).setup();
            activity.get().bindServicePlay();
        });
        MainActivity main = activity.get();
        waitFor(() -> main.mBound && main.mController != null && main.mController.isConnected()
                && main.mController.getPlaybackState() == Player.STATE_READY);
        ins.runOnMainSync(() -> {
            main.mController.pause();
            main.mController.seekTo(6_000);
        });
        waitFor(() -> Math.abs(main.mController.getCurrentPosition() - 6_000) < 50);
        return main;
    }

    /** The lyrics dialog for the answer a fetch posts (a fetch itself is hidden by limited mode in tests, see LyricsFetchTest). */
    private Dialog lyrics(String lrc) {
        ins.runOnMainSync(() -> EventBus.getDefault().post(new Events.LyricsEvent(
                LrcParser.stripTimestamps(lrc), lrc, "lyr1", "Song", "Artist", true, "lrclib")));
        return onMain(ShadowDialog::getLatestDialog);
    }

    @Test
    public void highlightedLineFollowsThePlayerTheOffsetAndATap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = playing();

        // The player's lyrics button asks for the playing track's lyrics: limited mode hides that
        // (no fetch, no loading, no dialog).
        Dialog before = onMain(ShadowDialog::getLatestDialog);
        ins.runOnMainSync(() -> main.findViewById(R.id.player_sheet_mini_lyrics).performClick());
        assertFalse(onMain(() -> main.playerSheetManager.isLyricsLoading()));
        assertSame(before, onMain(ShadowDialog::getLatestDialog));
        Dialog dialog = lyrics(LRC);
        assertNotNull(dialog);
        RecyclerView list = dialog.findViewById(R.id.ruledincomestrussel);
        // At 6 s the second line (5.5 s) is sung.
        waitFor(() -> activeRow(list) == 1);
        // Each step adds 0.5 s of offset: after one, 6 s is 5.5 s in the lyrics, still the second
        // line; after two it is 5 s, back on the first line. The offset is stored for the track.
        ins.runOnMainSync(() -> dialog.findViewById(R.id.countryrivalassociated).performClick());
        View later = dialog.findViewById(R.id.insteadsophisticatedsong);
        ins.runOnMainSync(later::performClick);
        ins.runOnMainSync(later::performClick);
        waitFor(() -> activeRow(list) == 0);
        assertEquals(1_000L, LyricsTimingStore.load(app, "lyr1", LRC));
        // A tap on the first line (1 s) seeks the player to it, offset included (2 s), and plays from there.
        long position = onMain(() -> {
            list.getChildAt(0).performClick();
            return main.mController.getCurrentPosition();
        });
        assertEquals(2_000L, position);
        assertTrue(onMain(() -> main.mController.getPlayWhenReady()));
    }

    /** The word the row lights (WordFocusTextView keeps it to itself), or -1. */
    private static int litWord(View row) throws Exception {
        Field word = WordFocusTextView.class.getDeclaredField("focusWord");
        word.setAccessible(true);
        return (int) word.get(row);
    }

    /** A touch on the lyrics' time bar at about the given time of the 30 s track. */
    private void touch(View bar, int action, long ms) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * ms / 30_000f;
        ins.runOnMainSync(() -> bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0)));
    }

    /**
     * A word-timed line (stamps inside it) shows without its stamps, and a scrub through it on the time bar lights its
     * words in turn, as the stamps time them.
     */
    @Test
    public void wordTimedLineShowsNoStampsAndItsWordsLightInTurn() throws Exception {
        playing();
        Dialog dialog = lyrics("[00:01.00]<00:01.00>Morning <00:08.00>tide <00:16.00>rises\n[00:24.00]Gulls over the pier\n");
        RecyclerView list = dialog.findViewById(R.id.ruledincomestrussel);
        waitFor(() -> list.getChildCount() > 0);
        View row = onMain(() -> list.getLayoutManager().findViewByPosition(0));
        assertEquals("Morning tide rises", onMain(() -> ((TextView) row).getText().toString()));
        View bar = dialog.findViewById(androidx.media3.ui.R.id.exo_progress);
        touch(bar, MotionEvent.ACTION_DOWN, 2_000);
        List<Integer> lit = new ArrayList<>();
        for (long ms : new long[]{4_000, 12_000, 20_000}) {
            touch(bar, MotionEvent.ACTION_MOVE, ms);
            lit.add(onMain(() -> litWord(row)));
        }
        touch(bar, MotionEvent.ACTION_UP, 20_000);
        assertEquals(Arrays.asList(0, 1, 2), lit);
    }
}
