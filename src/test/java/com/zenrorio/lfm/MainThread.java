package com.zenrorio.lfm;

import static org.junit.Assert.fail;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * For tests in {@code @LooperMode(INSTRUMENTATION_TEST)}, where the main looper runs on its own thread (MainApplication
 * loops there): work on that thread, and waits for a state read there.
 */
final class MainThread {
    private MainThread() {
    }

    static <T> T onMain(Callable<T> work) {
        AtomicReference<T> out = new AtomicReference<>();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            try {
                out.set(work.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return out.get();
    }

    /** Checks done on the main thread every 20 ms of real time until it holds (20 s at most). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!Boolean.TRUE.equals(onMain(done))) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** As waitFor, but moves the app's clock on in 10 ms steps, so delayed messages and animations come due. */
    static void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!Boolean.TRUE.equals(onMain(done))) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
