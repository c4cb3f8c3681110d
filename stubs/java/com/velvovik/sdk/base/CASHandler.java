// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
// The SDK's threads: a background worker and the main thread.
package com.velvovik.sdk.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class CASHandler {
    private static Handler worker;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CASHandler() {}

    public static synchronized void post(Runnable task) {
        if (worker == null) {
            HandlerThread thread = new HandlerThread("CAS.AI");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        worker.post(task);
    }

    public static void main(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else mainHandler.post(task);
    }
}
