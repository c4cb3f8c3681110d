/*
 * Runs a countdown sleep timer for a playback service. start and extendBy post a wall-clock-based
 * expiry on a main-thread handler, persist the end time to default SharedPreferences, show an
 * ongoing low-priority notification, and refresh that notification once a minute through a
 * separate tick handler. When the expiry fires, the player volume is stepped down over five
 * seconds and then set back to full, after which onFadeComplete clears the state, the notification
 * and the persisted end, and posts events for the UI. attach registers the cancel receiver and
 * resumes a timer persisted by an earlier instance; detach cancels and unregisters.
 */
package com.zenrorio.lfm;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.preference.PreferenceManager;

import java.util.function.Supplier;

import org.greenrobot.eventbus.EventBus;

/**
 * Sleep timer: fade-out volume saat waktu habis, dengan notifikasi ongoing berisi sisa waktu.
 */
public class SleepTimer {
    /**
     * Fixed ID, so every notify replaces the same notification and every cancel call removes it.
     */
    private static final int SLEEP_TIMER_NOTIFICATION_ID = 38474;
    private final Service service;
    private final Supplier<? extends Player> playerSupplier;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Separate handler for the once-a-minute notification refresh, so removing tick callbacks
     * never touches the expiry runnable on handler; both run on the main looper.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null from start or restore until onFadeComplete or cancel. Together with endTimeMs > 0
     * it defines isActive, so the timer still counts as active during the fade that follows
     * expiry.
     */
    private Runnable expireRunnable;
    private Runnable tickRunnable;
    /**
     * Absolute wall-clock end in epoch milliseconds, which lets a persisted value be compared with
     * System.currentTimeMillis after re-attach; 0 means no timer.
     */
    private long endTimeMs;
    private BroadcastReceiver cancelReceiver;
    /**
     * Static, so isSleepFadeActive reports a fade from any instance; it is true only from the
     * start of a fade until cancel or onFadeComplete.
     */
    private static volatile boolean sFadeActive;

    /** Volume original sebelum fade-out. -1 = tidak fading. */
    private float fadeOriginalVolume = -1f;

    /**
     * Handler driving the fade steps, kept so that cancel and onFadeComplete can drop pending
     * steps with removeCallbacksAndMessages.
     */
    private android.os.Handler fadeHandler;

    public static boolean isSleepFadeActive() {
        return sFadeActive;
    }

    public SleepTimer(Service service, Supplier<? extends Player> playerSupplier) {
        this.service = service;
        this.playerSupplier = playerSupplier;
    }

    /**
     * Creates the channel only once; later calls find it and return. The channel name reuses the
     * channel id string.
     */
    private void ensureChannel() {
        String channelId = StringResolver.get(service, R.string.sleep_timer_channel_id);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(channelId) != null) return;
        NotificationChannel ch = new NotificationChannel(
                channelId,
                channelId,
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(StringResolver.get(service, R.string.sleep_timer_title));
        nm.createNotificationChannel(ch);
    }

    /**
     * If the player is missing or not set to play, there is nothing to fade, so the timer finishes
     * at once.
     */
    private void fadeOutAndStop() {
        Diagnostics.d("SleepTimer: fade-out triggered");
        try {
            Player player = playerSupplier.get();
            if (player == null || !player.getPlayWhenReady()) {
                onFadeComplete();
                return;
            }

            sFadeActive = true;
            // The value that cancel restores is fixed at 1.0 and is not read from the player.
            fadeOriginalVolume = 1.0f;

            // The local copy lets the anonymous runnable remove itself even after onFadeComplete
            // or cancel has set the field to null.
            final android.os.Handler fadeHandler = new android.os.Handler(Looper.getMainLooper());
            this.fadeHandler = fadeHandler;
            fadeHandler.post(new Runnable() {
                int step = 0;
                @Override
                public void run() {
                    // The step counter lives in the runnable, so each fade starts from zero.
                    // Example: step 10 gives v = 1 - 10/50 = 0.8 and step 50 gives 0; step 51
                    // takes the else branch about 5 s after the first step.
                    step++;
                    Player p = playerSupplier.get();
                    // If the player disappears mid-fade, the chain stops rescheduling and the
                    // timer finishes.
                    if (p == null) {
                        fadeHandler.removeCallbacks(this);
                        onFadeComplete();
                        return;
                    }
                    // Fixed 5s fade (50 steps of 100ms)
                    int totalSteps = 50;
                    if (step <= totalSteps) {
                        float v = 1f * (1f - (float) step / totalSteps);
                        try { p.setVolume(v); } catch (Exception ignored) {}
                        // Diagnostic: log fadeout step every 10 steps
                        if (step == 1 || step % 10 == 0 || step == totalSteps) {
                            try { Diagnostics.d("VolDiag: v=" + v + " src=st-fade step=" + step + "/" + totalSteps); } catch (Exception e) { Diagnostics.d("VolDiag: src=st-fade"); }
                        }
                        // Reposts itself on the same handler, so removing that handler's callbacks
                        // stops the chain.
                        fadeHandler.postDelayed(this, 100);
                    } else {
                        // Fade complete → restore volume + cleanup
                        try { p.setVolume(1f); } catch (Exception ignored) {}
                        try { Diagnostics.d("VolDiag: v=" + 1f + " src=st-fade-end"); } catch (Exception ignored) {}
                        // Volume is back at full before finishing; onFadeComplete also clears this
                        // handler's remaining messages.
                        onFadeComplete();
                    }
                }
            });

        } catch (Exception e) {
            // If setting up the fade throws, playback is stopped with setPlayWhenReady(false)
            // instead, and the timer is finished the same way.
            Diagnostics.w("SleepTimer: fade failed, force pause");
            Logger.printStackTrace(e);
            try {
                Player p = playerSupplier.get();
                if (p != null) p.setPlayWhenReady(false);
            } catch (Exception ignored) {}
            onFadeComplete();
        }
    }

    /**
     * Final step for a timer that ran out. It resets the same fields as cancel but does not
     * restore volume, and it also posts a SleepTimerEvent with 0 remaining plus a notification
     * close request. Each step is guarded so that one failure does not skip the rest.
     */
    private void onFadeComplete() {
        sFadeActive = false;
        endTimeMs = 0;
        expireRunnable = null;
        // Stop any running tick
        if (tickRunnable != null) {
            tickHandler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
        // Fade complete → hapus semua callback fade
        if (fadeHandler != null) {
            try { fadeHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
            fadeHandler = null;
        }
        fadeOriginalVolume = -1f;
        NotificationManagerCompat nm = NotificationManagerCompat.from(service);
        nm.cancel(SLEEP_TIMER_NOTIFICATION_ID);

        // Remove from SharedPreferences
        try {
            PreferenceManager.getDefaultSharedPreferences(service).edit()
                    .remove("sleep_timer_end_ms").apply();
        } catch (Exception ignored) {}

        // Final event so UI knows
        try {
            // Defaults to 15 when no duration has been persisted yet.
            int durationMin = PreferenceManager.getDefaultSharedPreferences(service).getInt("last_sleep_timer_duration", 15);
            EventBus.getDefault().post(new Events.SleepTimerEvent(false, 0, durationMin));
        } catch (Exception ignored) {}

        // Request closing the notification via EventBus
        try {
            EventBus.getDefault().post(new Events.NotificationCloseRequestedEvent(true));
        } catch (Exception ignored) {}
    }

    /** Restore timer dari SharedPreferences saat re-attach. */
    private void restoreFromPrefsIfActive() {
        // Restore HANYA kalau belum ada timer aktif
        if (isActive()) return;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            long persistedEnd = prefs.getLong("sleep_timer_end_ms", 0L);
            // No persisted end (default 0) means there is nothing to restore.
            if (persistedEnd <= 0) return;

            // Stale end (sudah lewat) → hapus persisted TANPA fade/pause.
            long now = System.currentTimeMillis();
            // An end that passed while detached is discarded without fading, so re-attaching after
            // the deadline leaves current playback alone.
            if (now >= persistedEnd) {
                prefs.edit().remove("sleep_timer_end_ms").apply();
                try {
                    Diagnostics.d("SleepTimer: dropped stale persisted end (expired " + ((now - persistedEnd) / 1000) + "s ago)");
                } catch (Exception ignored) {}
                return;
            }
            // Masih aktif → restore
            endTimeMs = persistedEnd;
            // Fire expiration runnable dgn remaining time
            expireRunnable = this::fadeOutAndStop;
            // The delay is positive here because of the check above; for example, 600000 ms
            // remaining schedules expiry ten minutes out.
            handler.postDelayed(expireRunnable, persistedEnd - now);
            showOrUpdateNotification();
            scheduleNextTick();
            try {
                Diagnostics.i("SleepTimer: restored remaining=" + getRemainingMinutes() + "min from prefs");
            } catch (Exception ignored) {}
        } catch (Exception e) {
            try {
                Diagnostics.w("SleepTimer: restore failed - " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("SleepTimer: restore failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Replaces any previous tick chain. The first refresh comes 60 s later because the callers
     * have just shown the notification, and each tick reposts itself while isActive holds.
     */
    private void scheduleNextTick() {
        if (tickRunnable != null) {
            tickHandler.removeCallbacks(tickRunnable);
        }
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (isActive()) {
                    showOrUpdateNotification();
                    tickHandler.postDelayed(this, 60_000L);
                } else {
                    // Timer expired or cancelled, stop ticking dan close notification
                    NotificationManagerCompat nm = NotificationManagerCompat.from(service);
                    // Once the timer is inactive, the chain ends here without reposting.
                    nm.cancel(SLEEP_TIMER_NOTIFICATION_ID);
                }
            }
        };
        tickHandler.postDelayed(tickRunnable, 60_000L);
    }

    private void showOrUpdateNotification() {
        ensureChannel();
        Intent openIntent = new Intent(service, MainActivity.class);
        // Request codes 0 and 1 keep the open and cancel PendingIntents distinct.
        PendingIntent openPi = PendingIntent.getActivity(
                service, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The same string is the broadcast action matched by the IntentFilter in attach and the
        // button label; setPackage limits delivery to this app.
        Intent cancelIntent = new Intent(StringResolver.get(service, R.string.sleep_timer_cancel))
                .setPackage(service.getPackageName());
        PendingIntent cancelPi = PendingIntent.getBroadcast(
                service, 1, cancelIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = StringResolver.get(service, R.string.sleep_timer_channel_id);
        NotificationCompat.Builder b = new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(android.R.drawable.ic_menu_recent_history)
                .setContentTitle(StringResolver.get(service, R.string.sleep_timer_title))
                .setContentText(String.format(StringResolver.get(service, R.string.sleep_timer_remaining_format), getRemainingString()))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openPi);

        // The cancel button is added only when attach managed to register the receiver that
        // handles it.
        if (cancelReceiver != null) {
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                    StringResolver.get(service, R.string.sleep_timer_cancel),
                    cancelPi
            );
        }

        // On API 33+ without POST_NOTIFICATIONS, the notification is built but not posted; the
        // timer itself keeps running.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(service, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManagerCompat.from(service).notify(SLEEP_TIMER_NOTIFICATION_ID, b.build());
    }

    private void startMs(long durationMs) {
        // Rounds up for the persisted duration: 90000 ms gives ceil(1.5) = 2 minutes.
        int minutes = (int) Math.ceil(durationMs / 60_000.0);
        Diagnostics.d("SleepTimer: start durationMs=" + durationMs + " (" + minutes + "min)");
        // Clears any existing timer, fade, tick chain and persisted end first, so starting twice
        // never leaves two expiry runnables.
        cancel();
        endTimeMs = System.currentTimeMillis() + durationMs;
        // Persist minutes + end timestamp (restored on re-attach)
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putInt("last_sleep_timer_duration", minutes)
                .putLong("sleep_timer_end_ms", endTimeMs)
                .apply();
        expireRunnable = this::fadeOutAndStop;
        Haptics.medium(service);
        handler.postDelayed(expireRunnable, durationMs);
        showOrUpdateNotification();
        scheduleNextTick();
    }

    /**
     * Registers the cancel receiver before restoring, so a restored timer's notification already
     * gets the cancel button.
     */
    public void attach() {
        IntentFilter filter = new IntentFilter(StringResolver.get(service, R.string.sleep_timer_cancel));
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancel();
            }
        };
        try {
            ContextCompat.registerReceiver(service, cancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Diagnostics.w("SleepTimer: receiver register failed " + e.getClass().getSimpleName());
            Logger.printStackTrace(e);
            cancelReceiver = null; // Jangan abort attach; notifikasi tanpa tombol cancel
        }
        // Restore dari persisted prefs
        restoreFromPrefsIfActive();
    }

    /**
     * Stops everything without the end-of-timer events; unlike onFadeComplete, it posts no
     * SleepTimerEvent. It works when nothing is running, because each step checks for null.
     */
    public void cancel() {
        Diagnostics.d("SleepTimer: cancel");
        sFadeActive = false;
        if (expireRunnable != null) {
            handler.removeCallbacks(expireRunnable);
            expireRunnable = null;
        }
        // Clear tick chain
        if (tickRunnable != null) {
            tickHandler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
        // Cancel timer yang masih fade, restore volume asli
        if (fadeHandler != null) {
            try { fadeHandler.removeCallbacksAndMessages(null); } catch (Exception e) { Logger.printStackTrace(e); }
            fadeHandler = null;
            // A fade in progress is undone by setting the stored volume (1.0) back; -1 means no
            // fade was started.
            if (fadeOriginalVolume >= 0) {
                try {
                    Player p = playerSupplier.get();
                    if (p != null) {
                        p.setVolume(fadeOriginalVolume);
                        try { Diagnostics.d("VolDiag: v=" + fadeOriginalVolume + " src=st-cancel-restore"); } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
                fadeOriginalVolume = -1f;
            }
        }
        endTimeMs = 0;
        // Remove persisted end
        try {
            PreferenceManager.getDefaultSharedPreferences(service).edit()
                    .remove("sleep_timer_end_ms").apply();
        } catch (Exception ignored) {}
        NotificationManagerCompat nm = NotificationManagerCompat.from(service);
        nm.cancel(SLEEP_TIMER_NOTIFICATION_ID);
    }

    /**
     * Cancels first, so no timer callback or notification remains after the receiver is
     * unregistered.
     */
    public void detach() {
        cancel();
        try {
            if (cancelReceiver != null) {
                service.unregisterReceiver(cancelReceiver);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        cancelReceiver = null;
    }

    /**
     * Restarts from the remaining time plus the extra minutes. Example: with 90 s left, +5 gives
     * startMs(390000), persisted as ceil(6.5) = 7. During the fade isActive is still true and
     * remaining clamps to 0, so +5 starts a fresh 5-minute timer, and cancel restores the volume.
     */
    public void extendBy(int minutes) {
        if (!isActive() || minutes <= 0) return;
        Diagnostics.d("SleepTimer: extendBy +" + minutes + " min");
        long remaining = Math.max(0, endTimeMs - System.currentTimeMillis());
        startMs(remaining + minutes * 60_000L);
        Haptics.light(service);
    }

    /**
     * Rounds up, so 61 s left reports 2 minutes; returns 0 when inactive or past the end.
     */
    public int getRemainingMinutes() {
        if (!isActive()) return 0;
        long remaining = endTimeMs - System.currentTimeMillis();
        if (remaining <= 0) return 0;
        return (int) Math.ceil(remaining / 60_000.0);
    }

    public String getRemainingString() {
        int min = getRemainingMinutes();
        if (min <= 0) return "";
        if (min == 1) return StringResolver.get(service, R.string.sleep_timer_one_minute);
        return String.format(StringResolver.get(service, R.string.sleep_timer_minutes_format), min);
    }

    public boolean isActive() {
        return expireRunnable != null && endTimeMs > 0;
    }

    /**
     * The long multiply avoids int overflow for large minute counts.
     */
    public void start(int minutes) {
        startMs((long) minutes * 60_000L);
    }
}
