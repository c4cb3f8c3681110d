/*
 * Wraps a Player so that, while any Guard.runWithoutResumption call is running, requests that
 * would start or resume playback are dropped. Pauses and all other calls pass through.
 */
package com.zenrorio.lfm;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;

/** Player wrapper that ignores play, prepare and seek-to-default requests while its guard is active. */
final class ResumeBlockingPlayer extends ForwardingPlayer {

    static final class Guard {

        /**
         * Counts nested guarded calls, so blocking lasts until the outermost returns; the finally
         * restores it even when the runnable throws.
         */
        private int depth;

        void runWithoutResumption(Runnable blockedSessionAccess) {
            depth++;
            try {
                blockedSessionAccess.run();
            } finally {
                depth--;
            }
        }
    }

    private final Guard guard;

    ResumeBlockingPlayer(Player player, Guard guard) {
        super(player);
        this.guard = guard;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // false always passes, so pausing still works while guarded.
        if (!playWhenReady || guard.depth == 0) {
            super.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public void prepare() {
        if (guard.depth == 0) {
            super.prepare();
        }
    }

    @Override
    public void seekToDefaultPosition() {
        if (guard.depth == 0) {
            super.seekToDefaultPosition();
        }
    }

    @Override
    public void seekToDefaultPosition(int itemIndex) {
        if (guard.depth == 0) {
            super.seekToDefaultPosition(itemIndex);
        }
    }

    @Override
    public void play() {
        if (guard.depth == 0) {
            super.play();
        }
    }
}
