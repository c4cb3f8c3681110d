package com.zenrorio.lfm;

import androidx.annotation.NonNull;

final class StartWatchdog {
    static final long PLAYER_READY_TIMEOUT_MS = 8_000L;
    static final int MAX_MEDIA_UPDATE_REQUESTS = 2;
    static final long UPDATE_RETRY_DELAY_MS = 1_000L;
    static final int MAX_RESTORE_DEFERRALS = 3;
    static final long RESTORE_TIMEOUT_RETRY_DELAY_MS = 8_000L;

    enum State { EMPTY, RESTORING, PAUSED, ACTIVE }

    interface Host {
        State state();
        void schedule(Runnable action, long delayMillis);
        void cancel(Runnable action);
        void requestUpdate();
        void finish(State state, boolean foreground);
    }

    private final Host host;
    private final Runnable timeout = this::onTimeout;

    private long generation;
    private Object owner;
    private boolean pending;
    private boolean wasForeground;
    private int updateRequests;

    private int restoreDeferrals;

    private boolean activeFallbackShown;

    StartWatchdog(@NonNull Host host) { this.host = host; }

    void acknowledged(@NonNull Object newOwner, boolean foreground) {
        generation++;
        owner = newOwner;
        if (pending) return;

        pending = true;
        wasForeground = foreground;
        restoreDeferrals = 0;
        updateRequests = 0;
        activeFallbackShown = false;
        host.schedule(timeout, PLAYER_READY_TIMEOUT_MS);
    }

    void cancel() {
        pending = false;
        owner = null;
        generation++;
        host.cancel(timeout);
    }

    boolean isPending() { return pending; }

    boolean ownsUpdate(long capturedGeneration, @NonNull Object expectedOwner) {
        return pending && capturedGeneration == generation && expectedOwner == owner;
    }

    boolean mediaUpdated(long capturedGeneration, @NonNull Object expectedOwner, boolean ready) {
        if (!ownsUpdate(capturedGeneration, expectedOwner) || !ready) return false;

        cancel();
        return true;
    }

    boolean mediaRemoved(long capturedGeneration, @NonNull Object expectedOwner) {
        if (!ownsUpdate(capturedGeneration, expectedOwner)) return false;

        State state = host.state();
        if (state == State.RESTORING || state == State.ACTIVE) return false;

        if (state == State.EMPTY && updateRequests == 0) return false;

        boolean foreground = wasForeground;
        cancel();
        if (state == State.EMPTY) {
            host.finish(state, foreground);
        }

        return true;
    }

    void sessionReplaced(@NonNull Object expectedOwner, @NonNull Object replacementOwner) {
        if (pending && owner == expectedOwner) {
            owner = replacementOwner;
            generation++;
        }
    }

    void onStartHandled(@NonNull ActionOrigin source) {
        if (!pending || source != ActionOrigin.PLATFORM_BUTTON) return;

        State state = host.state();
        if (state == State.EMPTY || state == State.RESTORING) return;

        host.requestUpdate();
    }

    long ticket() { return generation; }

    // Defers while restoring, then asks for updates, and finally reports the outcome to the host.
    private void onTimeout() {
        if (!pending) return;

        State state = host.state();
        if (state == State.RESTORING
                && restoreDeferrals++ < MAX_RESTORE_DEFERRALS) {
            host.schedule(timeout, RESTORE_TIMEOUT_RETRY_DELAY_MS);
            return;
        }

        if (updateRequests++ < MAX_MEDIA_UPDATE_REQUESTS) {
            host.schedule(timeout, UPDATE_RETRY_DELAY_MS);
            host.requestUpdate();
            return;
        }

        if (state == State.ACTIVE) {
            host.schedule(timeout, RESTORE_TIMEOUT_RETRY_DELAY_MS);
            if (!activeFallbackShown) {
                activeFallbackShown = true;
                host.finish(state, wasForeground);
                return;
            }
            host.requestUpdate();
            return;
        }

        boolean foreground = wasForeground;
        cancel();
        host.finish(
                state == State.RESTORING ? State.EMPTY : state,
                foreground);
    }
}
