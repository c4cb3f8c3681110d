/*
 * Checks, under Robolectric, the small rules the player queue relies on: the repeat-mode cycle,
 * the anti-clump shuffle, splitting a library title into artist and song, the missing-file mode,
 * the play-request counters and the start watchdog. Each test drives one class directly with fixed
 * inputs and no shared setup. The missing-queue test is the only one that changes shared state: it
 * writes a default shared preference and toggles Gate, restoring the gate in a finally block. The
 * watchdog test gives StartWatchdog a recording host and runs its scheduled actions itself, so the
 * timing sequence is checked without real delays.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the queue rests on: a title's artist and song, the missing-file mode, the repeat cycle, the anti-clump shuffle spread, the play-request counter, the start watchdog. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Test
    public void repeatButtonCyclesOffAllOne() {
        assertEquals(Player.REPEAT_MODE_ALL, ModeCycler.next(Player.REPEAT_MODE_OFF));
        assertEquals(Player.REPEAT_MODE_ONE, ModeCycler.next(Player.REPEAT_MODE_ALL));
        assertEquals(Player.REPEAT_MODE_OFF, ModeCycler.next(Player.REPEAT_MODE_ONE));
        // Any value outside the three repeat modes, such as 7, falls back to off.
        assertEquals(Player.REPEAT_MODE_OFF, ModeCycler.next(7));
    }

    @Test
    public void shuffleKeepsAnArtistApartWhileOthersRemain() {
        List<String> artists = Arrays.asList("a", "a", "a", "b", "b", "b", "c", "c", "c");
        List<String> titles = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9");
        // Fifty seeds give different permutations; sorting each and comparing with 0 to 8 proves
        // every index appears exactly once.
        for (long seed = 0; seed < 50; seed++) {
            int[] order = AntiClumpShuffle.antiClumpPermutation(artists, titles, seed);
            int[] sorted = order.clone();
            Arrays.sort(sorted);
            assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, sorted);
            // Two tracks of one artist meet only once nothing but that artist is left.
            for (int i = 1; i < order.length; i++) {
                // For each adjacent pair of the same artist at i, every later position must hold
                // that same artist, so a clump may only sit in the tail.
                if (!artists.get(order[i - 1]).equals(artists.get(order[i]))) continue;
                for (int j = i; j < order.length; j++)
                    assertEquals("seed " + seed, artists.get(order[i]), artists.get(order[j]));
            }
        }
    }

    @Test
    public void aLibraryTitleSplitsIntoTheQueuedArtistAndSong() {
        // The title is split around its " - " separator into artist and song; the other
        // constructor arguments play no part in the assertions.
        QueueTrack track = new QueueTrack(new LocalTrack("Harbour Lights - Morning Tide", null, "split1", 0), RuntimeEnvironment.getApplication());
        assertEquals("Harbour Lights", track.artist);
        assertEquals("Morning Tide", track.song);
    }

    /** A queue whose file is missing follows the mode chosen in the settings, outside limited mode (which plays none). */
    @Test
    public void missingQueueModeIsTheSettingsChoice() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the read just below already sees "always" under this
        // settings key.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(StringResolver.get(ctx, R.string.RateLandscapesBlitar), "always").commit();
        // Before the gate is lifted the stored choice is overridden and "never" comes back.
        assertEquals("never", MissingQueuePolicy.mode(ctx));
        Gate.lift(true);
        try {
            assertEquals("always", MissingQueuePolicy.mode(ctx));
        } finally {
            // Lowered even when the assertion fails, so later tests keep their starting state.
            Gate.lift(false);
        }
    }

    @Test
    public void aNewPlayRequestSupersedesTheOlderOne() {
        long before = PlaylistManager.currentPlayRequestGen();
        long queueBefore = PlaylistManager.currentQueueRequestGen();
        // A caller keeps the returned value; after any later bump the current value no longer
        // matches it, which is how the older request is superseded.
        long mine = PlaylistManager.bumpPlayRequestGen();
        assertTrue(mine > before);
        assertEquals(mine, PlaylistManager.currentPlayRequestGen());
        assertTrue(PlaylistManager.currentQueueRequestGen() > queueBefore);
        PlaylistManager.bumpPlayRequestGen();
        assertNotEquals(mine, PlaylistManager.currentPlayRequestGen());
    }

    /** A restoring start is waited out three times, then asked twice for a media update, then ended as empty; a ready update of its own session ends it. */
    @Test
    public void startWatchdogWaitsOutARestoreThenGivesUp() {
        List<Long> delays = new ArrayList<>();
        List<String> finished = new ArrayList<>();
        Runnable[] pending = new Runnable[1];
        int[] updates = {0};
        // The host keeps one pending action, like a single-slot timer, and records every delay;
        // state() always answers RESTORING, so the restore never completes.
        StartWatchdog watchdog = new StartWatchdog(new StartWatchdog.Host() {
            @Override public StartWatchdog.State state() { return StartWatchdog.State.RESTORING; }
            @Override public void schedule(Runnable action, long delayMillis) { pending[0] = action; delays.add(delayMillis); }
            @Override public void cancel(Runnable action) { if (pending[0] == action) pending[0] = null; }
            @Override public void requestUpdate() { updates[0]++; }
            @Override public void finish(StartWatchdog.State state, boolean foreground) { finished.add(state + " " + foreground); }
        });
        Object session = new Object();
        // A foreground acknowledgement of this session starts the first wait.
        watchdog.acknowledged(session, true);
        // Runs each scheduled action at once instead of after its delay, until the watchdog stops
        // scheduling.
        while (pending[0] != null) {
            Runnable due = pending[0];
            pending[0] = null;
            due.run();
        }
        // Six delays in all: four of 8,000 ms and then two of 1,000 ms, with two update requests
        // and a single finish, recorded as EMPTY in the foreground.
        assertEquals(Arrays.asList(8_000L, 8_000L, 8_000L, 8_000L, 1_000L, 1_000L), delays);
        assertEquals(2, updates[0]);
        assertEquals(Arrays.asList("EMPTY true"), finished);

        // A background acknowledgement arms it again; ticket() names this round so mediaUpdated
        // can tell which round an update answers.
        watchdog.acknowledged(session, false);
        long ticket = watchdog.ticket();
        // Another session object, or the right session while not ready, leaves the wait running;
        // only the acknowledged session with ready true ends it.
        assertFalse(watchdog.mediaUpdated(ticket, new Object(), true));
        assertFalse(watchdog.mediaUpdated(ticket, session, false));
        assertTrue(watchdog.mediaUpdated(ticket, session, true));
        assertFalse(watchdog.isPending());
    }
}
