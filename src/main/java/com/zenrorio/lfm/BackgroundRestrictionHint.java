/*
 * Decides whether to show a dialog telling the user that Android has restricted the app's
 * background activity, and offers a route to settings. maybeShowHint is the entry point. It
 * throttles checks by elapsed time and skips when the gate is limited, when there is no
 * restriction, or when either stored timestamp is too recent. Otherwise it posts showHint on the
 * decor view after a short delay. A static weak reference marks the one pending post, so a newer
 * call cancels an older post by replacing it. Once the dialog shows, both timestamps are written,
 * so the hint and the battery dialog suppress each other for a day and the hint repeats at most
 * weekly.
 */
package com.zenrorio.lfm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;

final class BackgroundRestrictionHint {

    /**
     * Suppress this restriction hint for a fixed window after a battery
     * dialog has been shown. The window is shared between the hint and the
     * battery dialog, so only one of them appears per window.
     */
    private static final long BATTERY_DIALOG_QUIET_MS =
            24L * 60L * 60L * 1000L;
    /**
     * Wall-clock milliseconds of the last battery dialog, written by noteBatteryDialogShown, which
     * also runs after the hint shows.
     */
    private static final String BATTERY_DIALOG_SHOWN_AT_KEY =
            "battery_dialog_shown_at_v1";

    /**
     * Wall-clock milliseconds of the last time the hint dialog actually showed.
     */
    private static final String HINT_SHOWN_AT_KEY =
            "bg_restricted_hint_shown_at_v1";

    /**
     * 7 days, or 604,800,000 ms, between two showings of the hint.
     */
    private static final long HINT_REPEAT_MS =
            7L /* days */ * 24L * 60L * 60L * 1000L;

    /**
     * Delay between scheduling the dialog and showing it, counted on the decor view's handler.
     */
    private static final long HINT_DELAY_MS = 1_500L;

    /**
     * Minimum elapsed-realtime gap between full checks from the same activity, 600,000 ms.
     */
    private static final long RECHECK_MS = 10L /* minutes */ * 60L * 1000L;
    /**
     * Identity token for the single posted runnable; replacing or clearing it makes any earlier
     * runnable return without showing.
     */
    private static WeakReference<Activity> sPendingHintActivity;
    /**
     * Elapsed realtime of the last full check; 0 disables the throttle, and failure paths reset it
     * to 0 so the next call checks again.
     */
    private static volatile long sLastCheckElapsed;

    private BackgroundRestrictionHint() { }

    /**
     * True inside the 24-hour quiet window: a timestamp 2 hours old gives 7,200,000 < 86,400,000
     * and suppresses. Any read failure counts as not recently shown.
     */
    static boolean batteryDialogRecentlyShown(@NonNull Context ctx) {
        try {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(ctx);
            // Falls back to the hint's own timestamp when no battery dialog
            // has been recorded.
            long ts = sp.getLong(
                    BATTERY_DIALOG_SHOWN_AT_KEY,
                    sp.getLong(HINT_SHOWN_AT_KEY, 0L));
            long now = System.currentTimeMillis();
            // Zero means never recorded, and a timestamp later than now, such as after the clock
            // was set back, is not treated as recent.
            return ts > 0L && ts <= now
                    && (now - ts) < BATTERY_DIALOG_QUIET_MS;
        } catch (Exception e) {
            Diagnostics.w(
                    "PronouncedTalesMagpieAttributed: read dialog " +
                            "budget failed " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Returns " bgr=1" when background activity is restricted, otherwise
     * an empty string.
     */
    @NonNull
    static String diagTag(@Nullable Context ctx) {
        if (isRestricted(ctx)) return " bgr=1";
        return "";
    }

    static boolean isRestricted(@Nullable Context ctx) {
        // isBackgroundRestricted exists only from API 28, so older devices and a null context
        // report not restricted.
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        try {
            ActivityManager am =
                    (ActivityManager) ctx.getSystemService(
                            Context.ACTIVITY_SERVICE);
            // A missing service or a failing call also counts as not restricted.
            return am != null && am.isBackgroundRestricted();
        } catch (Exception e) { return false; }
    }

    @MainThread
    static void maybeShowHint(@Nullable Activity act) {
        try {
            if (act == null || act.isFinishing() || act.isDestroyed()) return;
            // Elapsed realtime drives the throttle because wall-clock changes don't affect it; the
            // persisted timestamps below use wall-clock time so they survive restarts.
            long now = SystemClock.elapsedRealtime();
            // A cleared reference yields null, which never equals the non-null act, so a
            // garbage-collected pending activity also forces a re-check.
            Activity pendingActivity = sPendingHintActivity != null
                    ? sPendingHintActivity.get() : null; // null if GC'd
            // Re-check at once when a hint is pending for another activity.
            if ((sPendingHintActivity == null || pendingActivity == act)
                    && sLastCheckElapsed != 0
                    && now - sLastCheckElapsed < RECHECK_MS) {
                return;
            }
            // Dropping the token cancels any earlier posted runnable, and the new timestamp starts
            // a fresh 10-minute throttle.
            sPendingHintActivity = null;
            sLastCheckElapsed = now;

            // These early returns keep the throttle timestamp, so the same checks are skipped for
            // the next 10 minutes.
            if (LimitedModeGate.isLimited()) return;
            if (!isRestricted(act)) return;
            if (batteryDialogRecentlyShown(act)) {
                Diagnostics.d(
                        "PronouncedTalesMagpieAttributed: restricted, " +
                                "hint suppressed (battery dialog shown " +
                                "recently)");
                return;
            }
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(act);
            // Example: shown 3 days ago gives 259,200,000 < 604,800,000, so the hint stays
            // suppressed; a future value from a clock change is ignored.
            long shown = sp.getLong(HINT_SHOWN_AT_KEY, 0);
            long nowMs = System.currentTimeMillis();
            if (shown != 0 && shown <= nowMs
                    && (nowMs - shown) < HINT_REPEAT_MS) {
                Diagnostics.d(
                        "PronouncedTalesMagpieAttributed: restricted, " +
                                "hint suppressed (shown recently)");
                return;
            }
            View decor = act.getWindow() != null
                    ? act.getWindow().getDecorView() : null;
            if (decor == null) {
                // No window yet, so the throttle is reset to let a later call try again.
                sLastCheckElapsed = 0L;
                return;
            }

            // A fresh reference object for each post; the runnable compares by identity, so only
            // the most recent post can show the dialog.
            WeakReference<Activity> pendingRef =
                    new WeakReference<>(act);
            sPendingHintActivity = pendingRef;
            // postDelayed returns false when the runnable could not be queued, and then the
            // pending state and throttle are undone. The runnable captures act and sp directly;
            // the token only decides whether it still proceeds.
            if (!decor.postDelayed(() -> {
                if (sPendingHintActivity != pendingRef) return;
                sPendingHintActivity = null;
                showHint(act, sp);
            }, HINT_DELAY_MS)) {
                sPendingHintActivity = null;
                sLastCheckElapsed = 0L;
            }
        } catch (Exception e) {
            // Any failure clears the pending state and the throttle so the next call starts over.
            sPendingHintActivity = null;
            sLastCheckElapsed = 0L;
            Diagnostics.w(
                    "PronouncedTalesMagpieAttributed: maybeShowHint " +
                            "failed " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * Records on the shared key that a battery dialog was shown now.
     */
    static void noteBatteryDialogShown(@NonNull Context ctx) {
        try {
            // apply() writes to disk asynchronously, but reads through SharedPreferences see the
            // new value at once.
            PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit()
                    .putLong(BATTERY_DIALOG_SHOWN_AT_KEY,
                            System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            Diagnostics.w(
                    "PronouncedTalesMagpieAttributed: save dialog " +
                            "budget failed " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * Opens the app's permission screen from {@link MainActivity}, otherwise
     * the system app details settings.
     */
    private static void openAppSettings(@NonNull Activity act) {
        try {
            // MainActivity opens its own permission screen; any other activity gets the system
            // app-details page built from the package URI.
            if (act instanceof MainActivity) {
                ((MainActivity) act).openPermissionScreen();
                return;
            }
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", "com.zenrorio.lfm", null));
            act.startActivity(i);
        } catch (Exception e) {
            Diagnostics.w(
                    "PronouncedTalesMagpieAttributed: settings " +
                            "intent failed " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    private static void showHint(@NonNull Activity act,
            @NonNull SharedPreferences sp) {
        try {
            // The activity may finish during the delay; resetting the throttle lets the next
            // activity re-check at once.
            if (act.isFinishing() || act.isDestroyed()) {
                sLastCheckElapsed = 0L;
                return;
            }
            // Shows only while the lifecycle is at least STARTED; activities that are not
            // LifecycleOwners skip this check.
            if (act instanceof LifecycleOwner
                    && !((LifecycleOwner) act).getLifecycle()
                            .getCurrentState()
                            .isAtLeast(Lifecycle.State.STARTED)) {
                sLastCheckElapsed = 0L;
                return;
            }
            // Re-checked because a battery dialog may have been recorded during the delay; on this
            // path the throttle is kept.
            if (batteryDialogRecentlyShown(act)) return;

            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(act)
                    .inflate(R.layout.dialog_bg_restriction_hint,
                            /* root= */ null);
            // Theme tinting is applied to the inflated tree before the texts and the dialog are
            // set up.
            ThemeEngine.tintViewTree(v);
            ((TextView) v.findViewById(R.id.bg_hint_title))
                    .setText(StringResolver.get(act,
                            R.string.bg_restriction_hint_title));
            ((TextView) v.findViewById(R.id.bg_hint_message))
                    .setText(StringResolver.get(act,
                            R.string.bg_restriction_hint_message));
            ((Button) v.findViewById(R.id.bg_hint_later))
                    .setText(StringResolver.get(act,
                            R.string.bg_restriction_hint_later));
            ((Button) v.findViewById(R.id.bg_hint_open_settings))
                    .setText(StringResolver.get(act,
                            R.string.bg_restriction_hint_open_settings));

            final AlertDialog dlg =
                    new AlertDialog.Builder(act)
                            .setView(v).create();
            if (dlg.getWindow() != null) {
                dlg.getWindow().setBackgroundDrawableResource(
                        R.drawable.dialog_background);
            }

            // Later only dismisses and writes nothing, so the 7-day window that started when the
            // dialog showed still applies.
            v.findViewById(R.id.bg_hint_later)
                    .setOnClickListener(x -> {
                Diagnostics.tap(
                        "BgRestrictionHint", "later");
                dlg.dismiss();
            });
            v.findViewById(R.id.bg_hint_open_settings)
                    .setOnClickListener(x -> {
                Diagnostics.tap(
                        "BgRestrictionHint", "open-settings");
                dlg.dismiss();
                // The dialog is dismissed before navigating away to either settings target.
                openAppSettings(act);
            });

            // The shown-at timestamps are only written once the dialog is showing.
            boolean shown =
                    WindowGuard.safeShow(dlg);
            // When the dialog did not show, no timestamps are written and the throttle is reset,
            // so a later call may try again.
            if (!shown) {
                sLastCheckElapsed = 0L;
                Diagnostics.w(
                        "PronouncedTalesMagpieAttributed: hint not " +
                                "showing after safeShow — window budget " +
                                "kept");
                return;
            }
            sp.edit().putLong(HINT_SHOWN_AT_KEY,
                    System.currentTimeMillis()).apply();
            // Stamping the battery key too makes the hint count as the battery dialog for the
            // shared 24-hour window.
            noteBatteryDialogShown(act);
            Diagnostics.i(
                    "PronouncedTalesMagpieAttributed: hint shown");
        } catch (Exception e) {
            // Same reset as in maybeShowHint, so a failure here doesn't block the next attempt for
            // 10 minutes.
            sLastCheckElapsed = 0L;
            Diagnostics.w(
                    "PronouncedTalesMagpieAttributed: showHint failed "
                            + e.getClass().getSimpleName() + ": "
                            + e.getMessage());
            Logger.printStackTrace(e);
        }
    }
}
