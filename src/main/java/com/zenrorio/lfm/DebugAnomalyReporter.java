/*
 * Throttles debug anomaly notifications per tag, which go to a silent, low-importance channel
 * created when it is absent. A map of last post times and a set of tags in progress share one
 * lock. Together they allow one post per tag at a time and one successful post per tag every 30
 * seconds. A caller that wins reserveTag must then call finishTag for that tag whatever the
 * outcome; otherwise the tag stays reserved and every later reserveTag for it returns false.
 * Errors in these helpers are logged and treated as a refused reservation rather than thrown.
 */
package com.zenrorio.lfm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class DebugAnomalyReporter {
    private static final String CHANNEL_ID = "myt_debug_anomaly";
    static final String EXTRA_BODY = "myt_debug_anomaly_body";
    static final String EXTRA_TAG = "myt_debug_anomaly_tag";
    /**
     * 30 seconds, measured on elapsedRealtime, so changes to the wall clock do not shorten or
     * stretch the wait.
     */
    private static final long PER_TAG_MIN_INTERVAL_MS = 30000L;
    /**
     * Atomic, so concurrent increments always yield distinct values.
     */
    private static final AtomicInteger sNotifId = new AtomicInteger(1464074240);
    /** Last successful post time per tag, guarded by itself. */
    private static final HashMap<String, Long> sLastByTag = new HashMap<>();
    /** Tags currently being posted, guarded by {@link #sLastByTag}. */
    private static final HashSet<String> sPostingTags = new HashSet<>();

    private DebugAnomalyReporter() {
    }

    /**
     * The channel is created only when the manager has none with this id. Sound, lights, vibration
     * and badge are all off; any failure is only logged.
     */
    private static void ensureChannel(NotificationManager manager) {
        try {
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "MYT Debug \u2014 Anomalies", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Debug-build only. Tap to auto-send feedback for the anomaly.");
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /** Releases a reserved tag, recording the post time when it was posted. */
    private static void finishTag(String tag, boolean posted) {
        try {
            // Same lock as reserveTag, so releasing a tag and recording its time are atomic with
            // respect to a new reservation.
            synchronized (sLastByTag) {
                try {
                    // Only a successful post starts the cooldown; a failed one just frees the tag,
                    // so it can be retried at once.
                    if (posted) {
                        sLastByTag.put(tag, SystemClock.elapsedRealtime());
                    }
                } finally {
                    // Runs even if recording the time throws, so the tag is never left reserved.
                    sPostingTags.remove(tag);
                }
            }
        } catch (Exception e) {
            // Nested try, so a failure in Diagnostics still lets the stack trace be printed.
            try {
                Diagnostics.w("SilveryKilometresSoughtMuchOnwards.finishTag failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            } catch (Exception ignored) {
            }
            Logger.printStackTrace(e);
        }
    }

    public static void handleAutoFeedbackIntent(Context context, Intent intent) {
    }

    public static void report(Context context, String tag, String body) {
    }

    public static void report(String tag, String body) {
    }

    public static void report(String tag, Throwable error, String body) {
    }

    /**
     * Claims a tag for posting unless it was posted within the minimum interval
     * or is already being posted.
     */
    private static boolean reserveTag(String tag) {
        try {
            synchronized (sLastByTag) {
                Long last = sLastByTag.get(tag);
                // For example, with a last post at 100000 ms: a call at 125000 ms (25000 elapsed)
                // is refused, and a call at 130000 ms (30000 elapsed) may proceed.
                if (last == null || SystemClock.elapsedRealtime() - last >= PER_TAG_MIN_INTERVAL_MS) {
                    // add returns false when the tag is already being posted, so two concurrent
                    // reports of one tag cannot both win.
                    return sPostingTags.add(tag);
                }
            }
            // Reached only while the tag is still inside its cooldown.
            return false;
        } catch (Exception e) {
            try {
                Diagnostics.w("SilveryKilometresSoughtMuchOnwards.reserveTag failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            } catch (Exception ignored) {
            }
            Logger.printStackTrace(e);
            return false;
        }
    }
}
