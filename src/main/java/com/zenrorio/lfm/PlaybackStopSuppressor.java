package com.zenrorio.lfm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import java.util.Arrays;

/**
 * Handles STOP commands that the media notification sends to the session.
 *
 * <p>A STOP from a trusted controller carrying a MediaNotificationManager
 * connection hint, while the player is playing or buffering, is not passed on:
 * within 1500ms of the last transition (up to 3 times) it is ignored, otherwise
 * it is turned into a pause.</p>
 */
final class PlaybackStopSuppressor {

    // Window after a track transition in which a STOP is ignored outright.
    private static final long IGNORE_AFTER_TRANSITION_MS = 1500L;
    /** Maximum number of STOP commands to ignore within the transition window. */
    private static final int IGNORE_MAX_PER_TRANSITION = 3;

    @Nullable private final Context appContext;
    private final String src;

    /**
     * 0 means no transition has been recorded yet. elapsedRealtime is monotonic, so wall-clock
     * changes do not move the window.
     */
    private long lastTransitionElapsedMs = 0L;
    private int suppressionsSinceTransition = 0;

    PlaybackStopSuppressor(@Nullable Context context, String src) {
        this.appContext = context != null ? context.getApplicationContext() : null;
        this.src = src;
    }

    /**
     * Records a track transition and resets the per-transition suppression count.
     */
    void noteTransition() {
        lastTransitionElapsedMs = SystemClock.elapsedRealtime();
        suppressionsSinceTransition = 0;
    }

    /**
     * Returns a result code when a STOP should be suppressed, otherwise null
     * to let the rest of the dispatch chain handle the command.
     */
    @Nullable
    Integer onStopCommand(MediaSession session, MediaSession.ControllerInfo controller) {
        try {
            // Returning null hands the STOP back to the normal dispatch chain.
            if (!shouldSuppress(session, controller)) return null;

            Player player = session.getPlayer();
            // Captured before any pause. A STOP while buffering with play requested counts as
            // playing, so it is turned into a pause.
            boolean wasPlaying = player.getPlayWhenReady();

            // -1 when no transition has been recorded, which keeps the window closed until
            // noteTransition runs.
            long sinceTransition = lastTransitionElapsedMs > 0
                    ? SystemClock.elapsedRealtime() - lastTransitionElapsedMs : -1;

            // Example: a transition at 10000 ms and a STOP at 11200 ms give 1200, inside the
            // window. A STOP at 11500 ms gives 1500, outside it.
            boolean withinWindow = sinceTransition >= 0 && sinceTransition < IGNORE_AFTER_TRANSITION_MS;
            // The count resets only in noteTransition, so a fourth STOP in the same window falls
            // through to the pause path.
            boolean underCap = suppressionsSinceTransition < IGNORE_MAX_PER_TRANSITION;
            if (withinWindow && underCap && player.isPlaying()) {
                suppressionsSinceTransition++;
                try { Diagnostics.w("Suppressed framework STOP — ignored (fresh transition, src=" + src + " sinceTransition=" + sinceTransition + "ms count=" + suppressionsSinceTransition + ")"); } catch (Exception ignored) { Diagnostics.w("Suppressed framework STOP — ignored (fresh transition)"); }
                return 1;
            }

            if (wasPlaying) {
                player.pause();
                try { Diagnostics.w("Suppressed framework STOP — converted to pause (src=" + src + " wasPlaying=true)"); } catch (Exception ignored) { Diagnostics.w("Suppressed framework STOP — converted to pause"); }
            } else {
                // Already paused: swallow the STOP without pausing again.
                try { Diagnostics.w("Suppressed framework STOP — already paused (src=" + src + " wasPlaying=false)"); } catch (Exception ignored) { Diagnostics.w("Suppressed framework STOP — already paused"); }
            }
            // Every suppressed STOP returns the same code, whether it was ignored, turned into a
            // pause, or swallowed.
            return 1;
        } catch (Exception e) {
            try { Diagnostics.w("STOP suppression check failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("STOP suppression check failed"); }
            Logger.printStackTrace(e);
            // On any failure the STOP is passed on rather than silently dropped.
            return null;
        }
    }

    private boolean shouldSuppress(MediaSession session, MediaSession.ControllerInfo controller) {
        try {
            // STOPs from untrusted controllers are never suppressed.
            if (!controller.isTrusted()) return false;
            BaseBundle hints = controller.getConnectionHints();
            if (hints == null || hints.isEmpty()) return false;
            boolean hasNotifHint = false;
            for (String key : hints.keySet()) {
                // Matches any hint key that contains this name, not only an exact key.
                if (key != null && key.contains("MediaNotificationManager")) {
                    hasNotifHint = true;
                    break;
                }
            }
            if (!hasNotifHint) return false;

            Player player = session.getPlayer();
            if (player == null) return false;
            int state = player.getPlaybackState();
            // STOPs in IDLE or ENDED state are always passed on.
            return state == Player.STATE_READY || state == Player.STATE_BUFFERING;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    /** Produces a human-readable label of the packages behind a UID. */
    private String resolveUidSource(int uid) {
        // 1000 is Android's system UID.
        if (uid == 1000) return "uidLabel=SYSTEM(1000 — framework/SystemUI/audio-focus)";
        if (uid < 0)     return "uidLabel=UNKNOWN(<SDK28 or legacy sentinel)";
        if (appContext == null) return "uidLabel=? (no context)";
        String pkgs = "?";
        String pkgName = "?";
        // Lookup failures leave "?" in the fields that were not yet filled.
        try {
            PackageManager pm = appContext.getPackageManager();
            String[] uidPkgs = pm.getPackagesForUid(uid);
            pkgs = uidPkgs != null && uidPkgs.length > 0
                    ? Arrays.toString(uidPkgs) : "[]";
            pkgName = pm.getNameForUid(uid);
            if (pkgName == null) pkgName = "null";
        } catch (Exception ignored) {}
        return "uidPkgs=" + pkgs + "\nuidName=" + pkgName;
    }

    private void reportAnomaly(String expectedPkg, MediaSession.ControllerInfo actual, String commandName) {
    }
}
