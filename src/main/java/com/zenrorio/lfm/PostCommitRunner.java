package com.zenrorio.lfm;

/**
 * Runs a completion once, one frame after the next commit reported by the
 * {@link Scheduler}, or after a 100 ms timeout, whichever comes first.
 *
 * <p>If the scheduler cannot wait for a commit, the commit step is replaced
 * by the next frame. {@link #cancel()} drops all pending callbacks.</p>
 */
final class PostCommitRunner {

    interface Scheduler {
        void afterDelay(Runnable r, long ms);
        void nextFrame(Runnable r);
        boolean awaitCommit(Runnable r);
        void cancel(Runnable r);
    }

    private final Scheduler scheduler;
    private final Runnable completion;

    private boolean started;
    private boolean done;
    private boolean marginQueued;

    PostCommitRunner(Scheduler scheduler, Runnable completion) {
        this.scheduler = scheduler;
        this.completion = completion;
    }

    /** Idempotent. Schedules a safety timeout and waits for the next
     *  commit (or the next frame, if no commit can be awaited). */
    void start() {
        // After cancel() or finish(), start() does nothing, so a runner cannot be restarted.
        if (started || done) return;
        started = true;
        // 100 ms safety budget: ~6 frames at 60 Hz.
        scheduler.afterDelay(timeout, 100L);
        // Fall back to the next frame when the scheduler cannot await a commit.
        if (!scheduler.awaitCommit(committed)) {
            scheduler.nextFrame(committed);
        }
    }

    void cancel() {
        if (done) return;
        done = true;
        scheduler.cancel(committed);
        scheduler.cancel(margin);
        scheduler.cancel(timeout);
    }

    // -- after the commit, wait one more frame before finishing --

    private final Runnable committed = this::onCommitted;
    private void onCommitted() {
        // marginQueued ensures that at most one margin frame is ever queued, even if the commit
        // callback fires more than once.
        if (done || marginQueued) return;
        marginQueued = true;
        scheduler.nextFrame(margin);
    }

    private final Runnable margin = this::finish;
    void finish() {
        if (done) return;
        // cancel() sets done before the completion runs. A timeout or margin arriving later then
        // returns early, and pending callbacks are removed.
        cancel();
        completion.run();
    }

    /**
     * The timeout goes straight to finish() and skips the extra frame.
     */
    private final Runnable timeout = this::finish;
}
