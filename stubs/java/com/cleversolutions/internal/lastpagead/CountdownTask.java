// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// One tick of the close-button countdown of LastPageActivity; ticks again each second until it reaches zero.
package com.cleversolutions.internal.lastpagead;

import com.cleversolutions.basement.TaskScheduler;

import java.lang.ref.WeakReference;

final class CountdownTask implements Runnable {
    private final WeakReference<LastPageActivity> activity;

    CountdownTask(WeakReference<LastPageActivity> activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LastPageActivity screen = activity.get();
        if (screen == null || screen.closed) return;
        screen.secondsLeft--;
        screen.updateCountdownText();
        if (screen.secondsLeft > 0) screen.timer = TaskScheduler.INSTANCE.schedule(1000L, this);
    }
}
