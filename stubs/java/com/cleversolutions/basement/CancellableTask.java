// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// A scheduled task that can still be called off.
package com.cleversolutions.basement;

import android.os.Handler;

public class CancellableTask {
    private final Handler handler;
    private final Runnable task;

    CancellableTask(Handler handler, Runnable task) {
        this.handler = handler;
        this.task = task;
    }

    public void cancel() {
        handler.removeCallbacks(task);
    }
}
