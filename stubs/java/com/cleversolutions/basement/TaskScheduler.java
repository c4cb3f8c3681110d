// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// Runs tasks on the main thread after a delay.
package com.cleversolutions.basement;

import android.os.Handler;
import android.os.Looper;

public final class TaskScheduler {
    public static final TaskScheduler INSTANCE = new TaskScheduler();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TaskScheduler() {}

    public CancellableTask schedule(long delayMs, Runnable task) {
        handler.postDelayed(task, delayMs);
        return new CancellableTask(handler, task);
    }
}
