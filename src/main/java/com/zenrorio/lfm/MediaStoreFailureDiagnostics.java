/*
 * On the first qualifying MediaStore failure in the process, logs what failed. A background worker
 * then logs device, permission, provider and storage details and runs up to three one-row probe
 * queries. A watchdog thread bounds the whole run to 2.5 seconds by marking it finished and
 * cancelling the shared CancellationSignal. started allows one run per process. finished is set by
 * whichever of worker, watchdog or failed start gets there first, and that also completes ready,
 * releasing any report queued through afterCapture. Every stage rechecks finished and catches its
 * own errors, so late output is suppressed and nothing propagates to the caller.
 */
package com.zenrorio.lfm;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.OperationCanceledException;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One bounded, time-limited diagnostic run for the first MediaStore failure, logging device,
 * provider, storage and probe-query details.
 */
final class MediaStoreFailureDiagnostics {

    private static final long TIMEOUT_MS = 2500L;
    private static final String PREFIX = "MediaStore failure diag: ";
    /**
     * Set once by compareAndSet and never reset, so at most one run happens while this class is
     * loaded.
     */
    private static final AtomicBoolean started = new AtomicBoolean();
    private static final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Completed exactly once, inside finish, to wake the watchdog and any queued application
     * report.
     */
    private static final CompletableFuture<Void> ready = new CompletableFuture<>();

    private MediaStoreFailureDiagnostics() {
    }

    /**
     * Security and cancellation errors, a null context and LimitedModeGate.isLimited() skip the
     * run. The plain get is a cheap early exit; the compareAndSet decides between concurrent
     * callers.
     */
    static void capture(Context context, String operation, Uri originalUri, Throwable returned) {
        // Lets only the caller that won the start call finish on a start error, so a losing caller
        // never completes another run.
        boolean ownedStart = false;
        try {
            if (started.get()
                    || context == null
                    || returned instanceof SecurityException
                    || returned instanceof OperationCanceledException
                    || LimitedModeGate.isLimited()) {
                return;
            }
            Context appContext = context.getApplicationContext();
            if (appContext == null || !started.compareAndSet(false, true)) {
                return;
            }
            ownedStart = true;
            Diagnostics.w(PREFIX
                    + "first operation=" + operation
                    + " uri=" + originalUri
                    + " returned=" + (returned == null
                    ? "null"
                    : returned.getClass().getName() + ":" + clip(returned.getMessage())));
            if (returned != null) {
                Diagnostics.w(returned);
            }
            // One signal is shared by the watchdog and every probe, so a cancel can abort a query
            // already in flight.
            CancellationSignal signal = new CancellationSignal();
            // When the worker finishes first, the get returns normally and this thread exits
            // without logging.
            Thread deadline = new Thread(() -> {
                try {
                    ready.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (TimeoutException failure) {
                    // Finishing before cancelling lets the probes see finished and stay quiet
                    // about the cancellation error they then throw.
                    finish("deadline reached; requesting cancellation");
                    try {
                        signal.cancel();
                    } catch (Throwable stop) {
                        logFailure("cancel", stop);
                    }
                } catch (Throwable failure) {
                    logFailure("watchdog", failure);
                    finish("watchdog failed");
                    try {
                        signal.cancel();
                    } catch (Throwable stop) {
                        logFailure("cancel", stop);
                    }
                }
            }, "MediaStoreDiagDeadline");
            // Daemon threads do not keep the process alive.
            deadline.setDaemon(true);
            deadline.start();
            Thread worker = new Thread(() -> {
                try {
                    captureDevice(appContext);
                    if (finished.get()) {
                        return;
                    }
                    captureProvider(appContext);
                    if (finished.get()) {
                        return;
                    }
                    captureStorage(appContext);
                    if (finished.get()) {
                        return;
                    }
                    ContentResolver resolver = appContext.getContentResolver();
                    probe(resolver, "original-collection", originalUri, signal);
                    // API 29 and later name the primary external volume; older releases use
                    // "external". It is probed only when it differs from the URI already probed.
                    Uri primary = MediaStore.Files.getContentUri(
                            Build.VERSION.SDK_INT >= 29
                                    ? MediaStore.VOLUME_EXTERNAL_PRIMARY
                                    : "external");
                    if (!primary.equals(originalUri)) {
                        probe(resolver, "primary-files", primary, signal);
                    }
                    probe(
                            resolver,
                            "internal-audio",
                            MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                            signal
                    );
                } catch (Throwable diagnostic) {
                    logFailure("worker", diagnostic);
                } finally {
                    // Runs even after a worker error; if the watchdog already finished, this call
                    // is a no-op and "complete" is not logged.
                    finish("complete");
                }
            }, "EuropeanFormingHumanioraSouthcentral");
            worker.setDaemon(true);
            worker.start();
        } catch (Throwable diagnostic) {
            logFailure("start", diagnostic);
            if (ownedStart) {
                finish("could not start");
            }
        }
    }

    /**
     * Once a run has started, the report waits for ready. thenRun runs it on whichever thread
     * completes ready, or at once if already complete. With no run it runs immediately on the
     * caller.
     */
    static void afterCapture(Runnable applicationReport) {
        try {
            if (started.get()) {
                ready.thenRun(() -> runReport(applicationReport));
            } else {
                runReport(applicationReport);
            }
        } catch (Throwable diagnostic) {
            logFailure("report scheduling", diagnostic);
            // A scheduling error still runs the report directly, so it is never dropped for that
            // reason.
            runReport(applicationReport);
        }
    }

    private static void runReport(Runnable report) {
        try {
            report.run();
        } catch (Throwable reportFailure) {
            logFailure("report", reportFailure);
        }
    }

    /**
     * Requests only _ID with a limit of one, logging row, empty or null-cursor.
     */
    private static void probe(
            ContentResolver resolver,
            String label,
            Uri uri,
            CancellationSignal signal
    ) {
        if (finished.get() || uri == null) {
            return;
        }
        try {
            // Refuses to start a new query once the deadline has cancelled the signal.
            signal.throwIfCanceled();
            Bundle args = new Bundle();
            args.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
            Diagnostics.w(PREFIX
                    + "probe=" + label
                    + " uri=" + uri
                    + " start limit=1");
            try (Cursor cursor = resolver.query(
                    uri,
                    new String[]{MediaStore.MediaColumns._ID},
                    args,
                    signal
            )) {
                // Rechecked after the query returns, because the deadline may have passed while it
                // ran.
                if (finished.get()) {
                    return;
                }
                signal.throwIfCanceled();
                String result = cursor == null
                        ? "null-cursor"
                        : cursor.moveToFirst() ? "row" : "empty";
                if (!finished.get()) {
                    Diagnostics.w(PREFIX
                            + "probe=" + label
                            + " result=" + result);
                }
            }
        } catch (Throwable probeFailure) {
            // Errors after finish, including the cancellation this run triggered, go unlogged.
            if (!finished.get()) {
                logFailure("probe=" + label, probeFailure);
            }
        }
    }

    /**
     * Writes one line of build details and one of permission states, adding media permissions only
     * on the API levels that define them.
     */
    private static void captureDevice(Context context) {
        try {
            StringBuilder builder = new StringBuilder()
                    .append("device=").append(Build.MANUFACTURER)
                    .append('/').append(Build.MODEL)
                    .append(" sdk=").append(Build.VERSION.SDK_INT)
                    .append(" target=").append(context.getApplicationInfo().targetSdkVersion)
                    .append(" fp=").append(clip(Build.FINGERPRINT))
                    .append(" patch=").append(Build.VERSION.SECURITY_PATCH);
            Diagnostics.w(PREFIX + builder);
            StringBuilder permissions = new StringBuilder()
                    .append("readExternal=")
                    .append(granted(context, Manifest.permission.READ_EXTERNAL_STORAGE));
            if (Build.VERSION.SDK_INT >= 33) {
                permissions.append(" readAudio=")
                        .append(granted(context, Manifest.permission.READ_MEDIA_AUDIO))
                        .append(" readVideo=")
                        .append(granted(context, Manifest.permission.READ_MEDIA_VIDEO));
            }
            if (Build.VERSION.SDK_INT >= 34) {
                permissions.append(" partialVideo=")
                        .append(granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED));
            }
            Diagnostics.w(PREFIX + "permissions " + permissions);
        } catch (Throwable failure) {
            logFailure("device", failure);
        }
    }

    private static void captureProvider(Context context) {
        try {
            PackageManager packages = context.getPackageManager();
            // Looks up whichever package serves the MediaStore authority; on API 28 and later the
            // full long version code is logged.
            ProviderInfo provider = packages.resolveContentProvider(MediaStore.AUTHORITY, 0);
            if (provider == null) {
                Diagnostics.w(PREFIX + "provider=unresolved");
                return;
            }
            Diagnostics.w(PREFIX
                    + "provider=" + provider.packageName
                    + "/" + provider.name
                    + " process=" + provider.processName
                    + " enabled=" + provider.enabled);
            if (finished.get()) {
                return;
            }
            PackageInfo info = packages.getPackageInfo(provider.packageName, 0);
            long version = Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode()
                    : info.versionCode;
            Diagnostics.w(PREFIX
                    + "providerVersion=" + info.versionName
                    + " code=" + version
                    + " updated=" + info.lastUpdateTime);
        } catch (Throwable failure) {
            logFailure("provider", failure);
        }
    }

    private static void captureStorage(Context context) {
        try {
            // Bytes to whole mebibytes, e.g. 3221225472 bytes gives 3072.
            long dataMb = new StatFs(Environment.getDataDirectory().getAbsolutePath())
                    .getAvailableBytes() / 1048576L;
            long primaryMb = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .getAvailableBytes() / 1048576L;
            Diagnostics.w(PREFIX
                    + "storage state=" + Environment.getExternalStorageState()
                    + " dataFreeMB=" + dataMb
                    + " externalFreeMB=" + primaryMb);
        } catch (Throwable failure) {
            logFailure("storage", failure);
        }
        if (finished.get()) {
            return;
        }
        // Runs in its own try so a StatFs failure above does not stop the volume listing.
        try {
            StorageManager manager = context.getSystemService(StorageManager.class);
            if (manager == null) {
                Diagnostics.w(PREFIX + "volumes=unavailable");
                return;
            }
            List<StorageVolume> volumes = manager.getStorageVolumes();
            StringBuilder builder = new StringBuilder("volumes=").append(volumes.size());
            // Describes at most four volumes after the total count and appends "(first 4)" when
            // more exist.
            int maximum = Math.min(4, volumes.size());
            for (int i = 0; i < maximum; i++) {
                StorageVolume volume = volumes.get(i);
                builder.append(" [primary=").append(volume.isPrimary())
                        .append(" removable=").append(volume.isRemovable())
                        .append(" emulated=").append(volume.isEmulated())
                        .append(" state=").append(volume.getState());
                if (Build.VERSION.SDK_INT >= 30) {
                    builder.append(" name=").append(volume.getMediaStoreVolumeName());
                }
                builder.append(']');
            }
            if (volumes.size() > maximum) {
                builder.append(" (first ").append(maximum).append(')');
            }
            Diagnostics.w(PREFIX + builder);
        } catch (Throwable failure) {
            logFailure("volumes", failure);
        }
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String clip(String value) {
        if (value == null) {
            return "null";
        }
        // Messages over 500 characters keep the first 500 plus "...", bounding each log line.
        return value.length() <= 500 ? value : value.substring(0, 500) + "...";
    }

    private static void logFailure(String stage, Throwable failure) {
        try {
            Diagnostics.w(PREFIX + stage
                    + " error=" + failure.getClass().getName() + ":" + clip(failure.getMessage()));
            Logger.printStackTrace(failure);
        } catch (Throwable ignored) {
            // Diagnostic logging must never create another failure.
        }
    }

    private static void finish(String status) {
        // Only the first caller logs its status; the finally completes ready even if logging
        // throws, so waiters are still released.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        try {
            Diagnostics.w(PREFIX + status);
        } finally {
            ready.complete(null);
        }
    }
}
