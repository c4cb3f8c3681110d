/*
 * Sets up the process on start and keeps it running past a few known framework crashes.
 * attachBaseContext stores the instance. onCreate then installs the EventBus index, theme,
 * Diagnostics, Picasso and FileDownloader. It also starts a background thread for WorkManager,
 * share recovery and backup scheduling, and gives each secondary process its own WebView
 * directory. An uncaught-exception handler logs, reports and chains to the previous one. A nested
 * main-loop guard swallows matched benign throws up to a rate limit, then passes them to the
 * default handler. Activity callbacks weakly track the resumed activity, static accessors expose
 * two flags, and onTrimMemory frees caches.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class MainApplication
        extends MultiDexApplication
        implements androidx.work.Configuration.Provider {

    public static final String CAS_ID = "com.zenrorio.lfm";

    /**
     * Set in attachBaseContext and again in onCreate. It is null before attachBaseContext runs,
     * and volatile so other threads see the instance once it is set.
     */
    private static volatile MainApplication sInstance;

    // Track valid storage state globally
    private static boolean isDirectWriteFailed = false;
    /**
     * Starts as "0", which isLimited() treats as limited; only the class's own exact name counts
     * as not limited.
     */
    private static String limitedString = String.valueOf(0);

    /**
     * Kept so onTrimMemory clears the same cache that was given to the Picasso singleton. It stays
     * null until onCreate creates it.
     */
    private static volatile LruCache picassoMemoryCache;

    /**
     * Together with the next constant, this caps swallowing at 50 benign main-loop throws per 5 s
     * window; the 51st throw in one window is surfaced as a crash.
     */
    private static final long SWALLOW_RESET_WINDOW_MS = 5000L;
    private static final int MAX_BENIGN_SWALLOWS_PER_WINDOW = 50;

    /**
     * Holds the last resumed activity weakly so a destroyed activity can still be
     * garbage-collected. It is set on resume, cleared on pause, and read by getCurrentActivity().
     */
    private static WeakReference<Activity> currentActivity = null;

    /** Logs a WorkManager initialization failure: a full-storage cause as a warning,
     * anything else as an error that is also reported as critical. Never throws. */
    public static void reportWorkManagerInitFailure(Throwable t) {
        // Example: a RuntimeException caused by a SQLiteFullException builds "RuntimeException:
        // ... <- SQLiteFullException: ..." and takes the warning branch. One storage marker
        // anywhere in the first 8 levels is enough.
        try {
            StringBuilder chain = new StringBuilder();
            boolean isEnospc = false;
            Throwable cur = t;
            Throwable deepest = t;
            int depth = 0;
            // Bounded walk so a self-referencing cause chain cannot loop forever.
            final int maxDepth = 8;
            while (cur != null && depth < maxDepth) {
                if (depth > 0) chain.append(" <- ");
                chain.append(cur.getClass().getSimpleName());
                String msg = cur.getMessage();
                if (msg != null && !msg.isEmpty()) {
                    chain.append(": ").append(msg);
                }
                if (cur instanceof android.database.sqlite.SQLiteFullException
                        || (msg != null
                        && (msg.contains("ENOSPC") || msg.contains("disk is full")))) {
                    isEnospc = true;
                }
                // deepest ends as the last cause visited, at most the eighth level, and it is the
                // throwable reported in the error branch.
                deepest = cur;
                cur = cur.getCause();
                depth++;
            }
            if (isEnospc) {
                Diagnostics.w(
                        "WorkManager init failed (storage full, recoverable, absorbed): "
                                + chain.toString());
            } else {
                Diagnostics.e(
                        "WorkManager init failed (unexpected, absorbed): "
                                + chain.toString());
                try {
                    Diagnostics.e(deepest);
                } catch (Exception ignore) {
                }
                // Non-fatal critical report, only for the unexpected branch.
                Diagnostics.reportCritical(deepest);
            }
        } catch (Exception ignore) {
            // Logging failures are swallowed; the original is still printed below.
        }
        // This runs on both branches, and also when the logging above threw.
        Logger.printStackTrace(t);
    }


    public static MainApplication getContext() {
        return sInstance;
    }

    public static Activity getCurrentActivity() {
        // The field is read once into a local, so a pause that nulls it between the check and
        // get() cannot cause a NullPointerException. Null is returned when no activity is resumed
        // or the tracked one has been collected.
        WeakReference<Activity> activityRef = currentActivity;
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    private static boolean hasAppFrame(StackTraceElement[] trace) {
        // Classes whose names start with MainApplication's own name, including its nested classes,
        // are skipped, so the crash guard's own frames never count as app code.
        String ownPackageName = MainApplication.class.getName();
        for (StackTraceElement frame : trace) {
            String className = frame.getClassName();
            if (className != null && !className.startsWith(ownPackageName)
                    && (className.startsWith("com.zenrorio.lfm")
                    || className.startsWith("com.zenrorio.lfm"))) {
                // One such frame is enough to mark the throw as involving app code; a trace of
                // only framework or library frames, or an empty trace, returns false.
                return true;
            }
        }
        return false;
    }

    /** Detects the framework crash thrown when a transaction arrives for an activity
     * whose client record is already gone. */
    private static boolean isBenignStaleTransactionCrash(Throwable t) {
        // All three tests must pass: an IllegalArgumentException, that message, and at least one
        // frame anywhere in the trace from android.app.servertransaction. Unlike the other two
        // checks, app frames on the stack do not reject it.
        if (!(t instanceof IllegalArgumentException)) return false;
        String msg = t.getMessage();
        if (msg == null || !msg.contains("Activity client record must not be null")) return false;
        StackTraceElement[] trace = t.getStackTrace();
        if (trace == null) return false;
        for (StackTraceElement frame : trace) {
            String className = frame.getClassName();
            if (className != null && className.startsWith("android.app.servertransaction.")) {
                return true;
            }
        }
        return false;
    }

    /** Detects the framework NPE thrown from ViewTreeObserver.dispatchOnPreDraw when no
     * app frame is on the stack. */
    private static boolean isBenignPreDrawCrash(Throwable t) {
        if (!(t instanceof NullPointerException)) return false;
        String msg = t.getMessage();
        if (msg == null || !msg.contains("OnPreDrawListener.onPreDraw")) return false;
        StackTraceElement[] trace = t.getStackTrace();
        if (trace == null || trace.length == 0) return false;
        // Only the top frame is checked, so an NPE thrown inside an app listener, whose top frame
        // is app code, does not match.
        StackTraceElement top = trace[0];
        if (!"android.view.ViewTreeObserver".equals(top.getClassName())) return false;
        if (!"dispatchOnPreDraw".equals(top.getMethodName())) return false;
        // Even with a framework top frame, any app frame on the stack rejects the match.
        return !hasAppFrame(trace);
    }

    private void installMainLooperBenignCrashGuard() {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The posted runnable starts a nested Looper.loop() on the main thread. An exception
            // thrown while a later message is dispatched unwinds out of that loop into this catch,
            // and the while loop re-enters it so the queue keeps being processed.
            mainHandler.post(() -> {
                int consecutiveBenignThrows = 0;
                // windowStartMs starts at 0, so the first benign throw normally opens a fresh
                // window, because uptime is already past 5 s.
                long windowStartMs = 0L;
                while (true) {
                    try {
                        Looper.loop();
                        // Looper.loop() returns normally only after quit() — the
                        // main-thread loop quitting is a real shutdown, do not
                        // resume.
                        return;
                    } catch (Throwable t) {
                        if (isBenignStaleTransactionCrash(t) || isBenignPreDrawCrash(t) || isBenignAdSdkCrash(t)) {
                            long now = SystemClock.uptimeMillis();
                            // The count resets only when more than 5 s have passed since the
                            // window opened, not since the last throw, and the warning is logged
                            // once per window, on its first throw. Example: throws at 0 s, 1 s and
                            // 6 s give counts 1, 2, then 1 again.
                            if (now - windowStartMs > SWALLOW_RESET_WINDOW_MS) {
                                windowStartMs = now;
                                consecutiveBenignThrows = 0;
                                try {
                                    Diagnostics.w(
                                            "Swallowed benign main-loop framework crash: " + t.getMessage());
                                } catch (Exception ignore) {
                                }
                            }
                            if (++consecutiveBenignThrows <= MAX_BENIGN_SWALLOWS_PER_WINDOW) {
                                // Re-enter the message pump and keep processing the queue.
                                continue;
                            }
                            try {
                                Diagnostics.e(
                                        "Benign main-loop guard tripped "
                                                + consecutiveBenignThrows
                                                + "x in " + SWALLOW_RESET_WINDOW_MS
                                                + "ms — surfacing crash");
                            } catch (Exception ignore) {
                            }
                        }
                        // Unexpected throw, or guard tripped: delegate to the default
                        // uncaught-exception handler, or rethrow if there is none.
                        Thread.UncaughtExceptionHandler defaultHandler =
                                Thread.getDefaultUncaughtExceptionHandler();
                        if (defaultHandler == null) {
                            throw t;
                        }
                        defaultHandler.uncaughtException(
                                Looper.getMainLooper().getThread(), t);
                        // After the hand-off the runnable returns instead of looping, so the
                        // nested loop is not restarted.
                        return;
                    }
                }
            });
        } catch (Exception ignore) {
            Logger.printStackTrace(ignore);
        }
    }

    /** Detects the IllegalArgumentExceptions thrown by the AppLovin SDK ("No Ad Unit ID
     * specified") or by WebResourceResponse (empty reason phrase) when no app frame is on
     * the stack. */
    private static boolean isBenignAdSdkCrash(Throwable t) {
        // Both patterns need an IllegalArgumentException whose top frame matches. The missing ad
        // unit ID must come from any class under com.applovin., and the empty reason phrase
        // exactly from WebResourceResponse; a message match alone is not enough.
        if (!(t instanceof IllegalArgumentException)) return false;
        String msg = t.getMessage();
        if (msg == null) return false;
        StackTraceElement[] trace = t.getStackTrace();
        if (trace == null || trace.length == 0) return false;
        String top = trace[0].getClassName();
        if (top == null) return false;
        boolean appLovinNoAdUnit =
                msg.contains("No Ad Unit ID specified") && top.startsWith("com.applovin.");
        boolean emptyWebResourceReason =
                msg.contains("reasonPhrase can't be empty") && "android.webkit.WebResourceResponse".equals(top);
        if (!appLovinNoAdUnit && !emptyWebResourceReason) return false;
        return !hasAppFrame(trace);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here, before onCreate, so getContext() already returns the instance while content
        // providers initialize, which happens between attachBaseContext and onCreate.
        sInstance = this;
        try {
            // Load the default preferences early.
            PreferenceManager.getDefaultSharedPreferences(base);
        } catch (Exception ignore) {
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager uses this when it initializes through this provider. Its initialization
        // exceptions go to reportWorkManagerInitFailure, which logs them and does not rethrow.
        return new Configuration.Builder()
                .setInitializationExceptionHandler(t -> reportWorkManagerInitFailure(t))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Install the generated subscriber index into the default EventBus; if that
        // fails, EventBus falls back to reflective subscriber lookup.
        try {
            // installDefaultEventBus fails once the default EventBus instance exists, so this must
            // run before any EventBus.getDefault() call in the process.
            org.greenrobot.eventbus.EventBus.builder()
                    .addIndex(new MytEventBusIndex())
                    .installDefaultEventBus();
        } catch (Exception e) {
            try {
                Diagnostics.w(
                        "EventBus: index install failed, reflection fallback: "
                                + e.getMessage());
            } catch (Exception ignore) {
            }
            Logger.printStackTrace(e);
        }

        try {
            ThemeEngine.init(this);

            // Masks uiMode down to its night bits, so the listener starts from whether the app
            // launched in night mode.
            int nightModeFlags = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            boolean isNightMode = (nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES);
            registerComponentCallbacks(new NightModeListener(isNightMode));
        } catch (Exception ignore) {
            Logger.printStackTrace(ignore);
        }

        sInstance = this;

        // Diagnostics.init runs after the EventBus and theme setup, so any Diagnostics.w in the EventBus
        // catch above runs before init.
        Diagnostics.init(this);
        Diagnostics.i("Application: cold start");

        try {
            // Catching LinkageError and OutOfMemoryError as well keeps a missing class or an
            // allocation failure in these components from aborting the rest of onCreate.
            StartupComponents.init(this);
        } catch (Exception | LinkageError | OutOfMemoryError t) {
            StartupComponents.failure("application-init", t);
        }

        // Install the Picasso singleton with its shared memory cache bounded at 12 MB.
        try {
            // This must run before anything calls Picasso.get(), since the singleton can be set
            // only once. The cache is stored in the static field first so onTrimMemory clears the
            // same instance.
            picassoMemoryCache = new LruCache(12 * 1024 * 1024);
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .memoryCache(picassoMemoryCache)
                    .build());
        } catch (Exception e) {
            try {
                Diagnostics.w(
                        "Picasso: bounded singleton install failed: " + e.getMessage());
            } catch (Exception ignore) {
            }
            Logger.printStackTrace(e);
        }

        // Set up FileDownloader once for DownloaderService: paths ending in the single-connection
        // suffix get one connection, others one per 5 MB, between 3 and 20.
        try {
            FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCountAdapter((downloadId, url, path, totalLength) -> {
                    // The suffix string is resolved again on each call, once for every download
                    // this adapter is asked about.
                    if (path.endsWith(StringResolver.get(getApplicationContext(), R.string.HighwaysResidentsFestschrift))) {
                        return 1;
                    }
                    // The division happens before rounding, so a partial 5 MB block is dropped.
                    // Example: 12 MB gives 2, raised to the minimum 3; 60 MB gives 12; 200 MB
                    // gives 40, capped to 20 below.
                    int chunks = Math.max(3, Math.round(totalLength / (5 * 1024 * 1024)));
                    if (chunks > 20) chunks = 20;
                    return chunks;
                })
               .connectionCreator(new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(8_000) // set connection timeout.
                        .readTimeout(8_000) // set read timeout.
                )).commit();
        } catch (Exception e) {
            try {
                Diagnostics.w(
                        "FileDownloader: setup failed: " + e.getMessage());
            } catch (Exception ignore) {
            }
            Logger.printStackTrace(e);
        }

        try {
            AppStorage.getInstance().init(this);
        } catch (Exception ignore) {
            Logger.printStackTrace(ignore);
        }

        // Initialize WorkManager and recover pending playlist shares off the main thread.
        Thread workManagerInit = new Thread(() -> {
            // Background priority lets this startup work compete less with the main thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // WorkManager init and share recovery each have their own catch, so a failure in
                // either is logged and the later steps still run, in this order.
                WorkManager.getInstance(this);
            } catch (Exception ex) {
                try {
                    Diagnostics.w(
                            "WorkManager: background init failed: " + ex.getMessage());
                } catch (Exception ignore) {
                    // If building the message with the exception text throws, a fixed message is
                    // logged instead; the same fallback recurs in the blocks below.
                    Diagnostics.w(
                            "WorkManager: background init failed");
                }
                Logger.printStackTrace(ex);
            }

            try {
                PendingIdResolver.recoverPendingResolutions(this);
            } catch (Exception recoveryEx) {
                try {
                    Diagnostics.w(
                            "PlaylistShareRecovery: failed - "
                                    + recoveryEx.getClass().getSimpleName()
                                    + ": " + recoveryEx.getMessage());
                } catch (Exception ignore) {
                    Diagnostics.w(
                            "PlaylistShareRecovery: failed");
                }
                Logger.printStackTrace(recoveryEx);
            }
            // Re-enqueues the scheduled backup when WorkManager lost it.
            ScheduledBackup.reconcileSchedule(this);
        }, "playlist-share-recovery");
        // The thread is started and not joined, so onCreate continues while it runs.
        workManagerInit.start();

        // Give each non-main process its own WebView data directory.
        try {
            // Application.getProcessName() and WebView.setDataDirectorySuffix exist only from API
            // 28, so older devices skip this. The suffix must be set before the process creates
            // any WebView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = Application.getProcessName();
                String pkg = getPackageName();
                // A process named after the package is the main process; any other named process
                // gets its own name as the WebView suffix.
                if (processName != null && !processName.equals(pkg)) {
                    WebView.setDataDirectorySuffix(processName);
                    try {
                        Diagnostics.i(
                                "WebView: dataDirectorySuffix=" + processName);
                    } catch (Exception ignore) {
                        Diagnostics.i(
                                "WebView: dataDirectorySuffix set");
                    }
                } else {
                    // Main process: leave WebView data dir at the default path.
                    try {
                        Diagnostics.d(
                                "WebView: main process (" + processName + "), default data dir");
                    } catch (Exception ignore) {
                        Diagnostics.d(
                                "WebView: main process");
                    }
                }
            }
        } catch (Exception ignore) {
            try {
                Diagnostics.w(
                        "WebView: setDataDirectorySuffix failed");
            } catch (Exception ignored) {
            }
            Logger.printStackTrace(ignore);
        }

        // The looper guard looks up the default handler at the time of each surfaced throw, which
        // is then the handler set here unless other code has replaced it.
        setupCrashHandler();

        // Keep the main looper running past known benign framework crashes.
        installMainLooperBenignCrashGuard();
        // Only resume and pause are tracked; the other callbacks are empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // Only clear if the paused activity is the one we are tracking
                if (currentActivity != null && currentActivity.get() == activity) {
                    // A pause that arrives after another activity has already resumed leaves the
                    // newer reference intact.
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Each resume replaces the reference, so the field follows the most recently
                // resumed activity.
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }
        });

        ThemeHelper.applyTheme(this);
    }

    private void setupCrashHandler() {
        try {
            // Capture the handler installed before this one so it still runs afterwards.
            Thread.UncaughtExceptionHandler existing = Thread.getDefaultUncaughtExceptionHandler();

            // Every logging and reporting step is wrapped in a try, so a failure there still lets
            // the previous handler run; with no previous handler, nothing runs after the report.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                try {
                    Diagnostics.e(
                            "CRASH: " + e.getClass().getSimpleName() + ": " + e.getMessage()
                                    + " cause=" + (e.getCause() != null ? e.getCause().getClass().getSimpleName() : "none")
                                    + " thread=" + t.getName());
                    // Log the crash site (top 8 frames) then the cause (top 5 frames).
                    try {
                        StackTraceElement[] trace = e.getStackTrace();
                        // Math.min bounds the loop for traces shorter than 8 frames, including
                        // empty ones.
                        int frames = Math.min(trace.length, 8);
                        for (int i = 0; i < frames; i++) {
                            Diagnostics.e(
                                    "  at " + trace[i].toString());
                        }
                        if (e.getCause() != null) {
                            StackTraceElement[] causeTrace = e.getCause().getStackTrace();
                            int causeFrames = Math.min(causeTrace.length, 5);
                            Diagnostics.e(
                                    "Caused by: " + e.getCause().getClass().getSimpleName()
                                            + ": " + e.getCause().getMessage());
                            for (int i = 0; i < causeFrames; i++) {
                                Diagnostics.e(
                                        "  at " + causeTrace[i].toString());
                            }
                        }
                    } catch (Exception ignore) {
                    }
                    // Report as a crash and wait up to 5 s for the report to be flushed.
                    Diagnostics.reportCritical(e, true);
                    Diagnostics.flushAndWait(5000L);
                } catch (Exception ignore) {
                }
                // Delegate to the previously installed handler
                if (existing != null) {
                    existing.uncaughtException(t, e);
                }
            });
        } catch (Exception ignore) {
            Logger.printStackTrace(ignore);
        }
    }

    /**
     * Returns whether a direct write has been marked as failed.
     */
    public static boolean isDirectWriteFailed() {
        return isDirectWriteFailed;
    }

    @Deprecated
    public static boolean isLimited() {
        // This is true unless the string equals the class's exact name. setLimited(false) stores
        // that name, so this returns false; setLimited(true) and any other value set through
        // setLimitedString make it return true.
        return !limitedString.equals(MainApplication.class.getName());
    }

    public static void setLimited(boolean b) {
        limitedString = b ? String.valueOf(0) : MainApplication.class.getName();
    }

    public static String getLimitedString() {
        return limitedString;
    }

    public static void setLimitedString(String limitedString) {
        // Replaces the value that isLimited() compares, so it can override the result of
        // setLimited.
        MainApplication.limitedString = limitedString;
    }

    public static void setDirectWriteFailed(boolean failed) {
        isDirectWriteFailed = failed;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Release caches only when memory is critical or the app is in the background.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_BACKGROUND) {
            // UI_HIDDEN, RUNNING_MODERATE and RUNNING_LOW match neither test and release nothing.
            ArtworkLoader.clearCache();
            try {
                // The cache is null only when onCreate never created it.
                if (picassoMemoryCache != null) {
                    picassoMemoryCache.clear();
                }
            } catch (Exception ignore) {
            }
            try {
                // Each later release is wrapped separately so one failure does not skip the
                // others; ArtworkLoader.clearCache() above is the only unwrapped call.
                MediaLibrary.getInstance().invalidateLibraryIndex();
            } catch (Exception ignore) {
            }
            try {
                StartupComponents.onTrimMemory(level);
            } catch (Exception | LinkageError | OutOfMemoryError t) {
                StartupComponents.failure("application-trim", t);
            }
        }
    }

}
