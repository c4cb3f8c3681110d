/*
 * Holds one screen's back-dismiss state: a one-shot flag that skips the next pause snapshot, and
 * an epoch whose captured tokens go stale after dismiss(). Static helpers combine lifecycle flags
 * into decisions.
 */
package com.zenrorio.lfm;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class BackDismissState {

  private final AtomicBoolean skipPauseSnapshot = new AtomicBoolean(false);

  private final AtomicLong epoch = new AtomicLong();

  static boolean canSaveSnapshot(boolean destroyed, boolean animating, boolean skipAnimating) {
    return !destroyed && (!animating || skipAnimating);
  }

  static boolean shouldHandle(
      boolean enabled, boolean attachedToWindow, boolean dismissInProgress, boolean destroyed) {
    return enabled && attachedToWindow && !dismissInProgress && !destroyed;
  }

  void armPauseSnapshotSkip() {
    skipPauseSnapshot.set(true);
  }

  long capture() {
    return epoch.get();
  }

  boolean consumePauseSnapshotSkip(boolean animating) {

    // Clears the flag even while animating, so one armed skip is spent by the first pause.
    boolean skip = skipPauseSnapshot.getAndSet(false);
    return skip && !animating;
  }

  void dismiss() {
    epoch.incrementAndGet();
  }

  boolean isCurrent(long token) {
    return token == epoch.get();
  }
}
