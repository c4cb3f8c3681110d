/*
 * Runs a floating, draggable video window over the main activity, backed by one lazily built
 * ExoPlayer and a Media3 session. playVideo filters and loads the queue, makes sure the player,
 * session and PlaybackService exist, and keeps the window hidden until the first frame renders or
 * a timed fallback fires; then an entrance animation reveals it. Player listener callbacks keep
 * the title, saved positions, PiP params and EventBus state in step. The window moves between
 * floating, fullscreen, picture-in-picture and docked-in-the-mini-player states; drags can snap
 * toward a dismiss target or the dock, and a morph animator resizes between floating and dock
 * bounds. Resume positions go to VideoDatabase on one background thread and window coordinates go
 * to SharedPreferences; a static snapshot carries queue and position across activity recreation,
 * and a generation counter turns stale delayed callbacks into no-ops.
 */
package com.zenrorio.lfm;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;

/**
 * One instance per activity. Work happens on the main thread: player listener callbacks, view
 * posts and the tick handler all run there. The exception is the lambdas this class submits to
 * videoDbExecutor, which do database or library lookups and return to the UI thread with
 * runOnUiThread before they touch any state.
 */
public class VideoPlayerController {

    /**
     * Source of mController (the audio player's controller, paused whenever video starts),
     * playerSheetManager (mini player and dock target, may be null), resources, and the PiP params
     * API.
     */
    private final MainActivity activity;
    /**
     * The floating card; the same object as videoCardView, kept as a plain View for layout,
     * translation and animation calls.
     */
    private final View videoPlayerWindow;
    /**
     * Drop target for drag-to-dismiss; faded in on drag start and collapsed to zero bounds when
     * hidden.
     */
    private final View videoDismissTarget;
    /**
     * Asked first whenever a controller sends COMMAND_STOP to the video session, and told of every
     * media item transition.
     */
    private final PlaybackStopSuppressor stopSuppressor;

    /**
     * Built once by ensurePlayer on the first playVideo and reused across stopVideo calls, which
     * only stop it; release() is the only place it is released and nulled.
     */
    private ExoPlayer exoPlayer;
    /**
     * Built lazily by ensureServiceAndSession and released and nulled by both stopVideo and
     * release, so each new play after a stop builds a fresh session around the same player.
     */
    private MediaSession mediaSession;

    /**
     * One thread, so position reads and writes for the same video run in submission order.
     * release() shuts it down, after which every submit throws RejectedExecutionException; each
     * caller catches it and drops the work.
     */
    private final ExecutorService videoDbExecutor = Executors.newSingleThreadExecutor();

    /**
     * Cast of videoWindow; radius, elevation, touch passthrough and the drag listener all go
     * through this reference.
     */
    private final DraggableCardView videoCardView;
    private final PlayerView videoPlayerView;
    /**
     * Shows the current track title, or a fallback string when the title is null.
     */
    private final TextView videoTitle;
    private final ImageButton btnVideoFullscreen;
    private final ImageButton btnVideoClose;

    /**
     * Null means no video session; stopVideo, dockVideo, the reveal callbacks and
     * publishVideoState all branch on this.
     */
    private LocalTrack currentTrack;
    /**
     * Holds only tracks with a non-null uri, in the same order as the player's media items, so an
     * index in one is the same index in the other; the queue methods edit both together.
     */
    private List<LocalTrack> videoQueue = new ArrayList<>();
    /**
     * Mirrors the player's current item index; -1 before the first play.
     */
    private int currentQueueIndex = -1;

    /**
     * True while the window fills its parent with system bars hidden; the layout listener and drag
     * handlers leave the window alone while it is set.
     */
    private boolean isFullscreen = false;
    /**
     * Set only by onPipModeChanged and cleared by playVideo and stopVideo.
     */
    private boolean isPipMode = false;
    /**
     * Set when PiP ends and the window should go back to its floating spot; the layout listener
     * reads it to restore the saved position inside the resized parent.
     */
    private boolean isExitingPip = false;
    /**
     * Snapshot of isFullscreen taken on PiP entry so that PiP exit and armPipExitSourceRect know
     * which presentation to return to.
     */
    private boolean wasFullscreenBeforePip = false;
    /**
     * Set on PiP entry when the video was docked; PiP exit then docks again instead of floating.
     */
    private boolean wasDockedBeforePip = false;
    /**
     * Kept so release() can unregister the exact listener it added to the parent.
     */
    private View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Pending 500 ms runnable from lockPortrait; replaced on each landscape call and removed in
     * release.
     */
    private Runnable lockPortraitFallback;
    // True while a deferred orientation lock waits for the device to leave landscape
    private boolean deferOrientationLock = false;

    /**
     * True while the window is on screen but invisible (alpha 0, scale 0.8, touches passed
     * through) waiting for the first frame; playEntranceAnimation, enterFullscreen, stopVideo and
     * release clear it.
     */
    private boolean isFirstVideoSizeFrame = false;
    /**
     * Set just before new media items are loaded; while true the pause branch of
     * onIsPlayingChanged skips saving, so the load transition does not overwrite a stored
     * position. READY, ENDED, IDLE and stopVideo clear it.
     */
    private boolean isSwitchingTrack = false;

    /**
     * Controller bottom bar; its bottom padding follows the system bar inset only in fullscreen.
     */
    private View exoBottomBar;

    /**
     * Finger movement since a drag-out of the dock began; added to the morph start point so the
     * shrinking origin moves with the finger.
     */
    private float dockDragDeltaX;
    private float dockDragDeltaY;
    /**
     * Last progress passed to applyDockMorph, so onDrag can reapply the same frame with updated
     * finger values.
     */
    private float dockMorphProgress;
    private float dockMorphStartRadius;
    private float dockMorphEndRadius;
    private float dockMorphStartElevation;
    private float dockMorphEndElevation;
    /**
     * True when the running morph goes from the dock to floating; false when it goes toward the
     * dock.
     */
    private boolean dockMorphRestoring;
    /**
     * True while the finger that started a drag-out morph is still down; onDragEnd clears it, and
     * the morph end then saves the window position.
     */
    private boolean dockMorphDragActive;
    /**
     * True when the morph end point follows currentDragX/Y instead of dockMorphEnd's corner.
     */
    private boolean dockMorphWithDrag;
    /**
     * Non-null while a dock morph runs; drag handlers, the layout listener and onVideoSizeChanged
     * check it to stay out of the animation's way.
     */
    private ValueAnimator dockMorphAnimator;
    /**
     * Morph endpoints in parent coordinates; reused instead of reallocated for each morph.
     */
    private final RectF dockMorphStart = new RectF();
    private final RectF dockMorphEnd = new RectF();

    // Parent position and size — recorded at PiP entry, consumed for the exit source rect
    private final int[] parentLocationBeforePip = new int[2];  // [x, y]
    /**
     * Zero when the parent was missing on PiP entry; armPipExitSourceRect then skips clamping the
     * saved position.
     */
    private int parentWidthBeforePip = 0;
    private int parentHeightBeforePip = 0;

    // Last-known intrinsic video dimensions (default 16:9)
    private int lastVideoWidth = 16;
    private int lastVideoHeight = 9;

    /**
     * Translation when the drag began; onDrag adds the finger delta to it.
     */
    private float dragStartTranslationX;
    private float dragStartTranslationY;

    /**
     * Clamped position the finger alone would give the window; updatePosition blends it with the
     * snap target according to snapFraction.
     */
    private float currentDragX;
    private float currentDragY;

    /**
     * True while the drag sits within a snap radius; decides whether a release dismisses or docks.
     */
    private boolean isSnapping = false;

    /**
     * Written only with 0, 1 or 2; updatePosition and animateSnap pick their target from it.
     */
    private int snappedTargetType = 0;  // 0: none, 1: dismiss, 2: dock (mini player)
    /**
     * Example: 0.4 puts the window 40% of the way from the finger position to the target, at scale
     * 1 - 0.4 * 0.5 = 0.8.
     */
    private float snapFraction = 0f;  // 0=floating, 1=snapped onto target
    /**
     * Animates snapFraction; cancelled and nulled on drop, stop, dock and PiP entry.
     */
    private ValueAnimator snapAnimator;

    /**
     * -1 means no saved position; readers test for >= 0 before using these.
     */
    private float savedTranslationX = -1f;
    private float savedTranslationY = -1f;
    /**
     * Set when the window is pulled out of the dock by drag; blocks snapping back onto the dock
     * until the finger is 1.5 dock radii away.
     */
    private boolean isDragPoppingInProgress = false;
    /**
     * Screen coordinates of the finger at drag start; the dock distance is measured in screen
     * space, unlike the dismiss distance.
     */
    private float dragStartRawX;
    private float dragStartRawY;

    // Time of the last PiP params update during a drag; throttles mid-drag updates
    private long lastPipParamUpdateMs = 0L;

    // Last PiP params applied; skips redundant updates
    private Rational cacheAspectRatio = null;
    private Rect cacheSourceRect = null;
    private Boolean cacheDocked = null;

    /**
     * Bumped whenever the presentation is reset; delayed callbacks
     * compare their captured generation against
     * this value and become no-ops when stale.
     */
    private int videoPresentationGeneration;

    /**
     * Videos over one minute count as finished when 30 s or less remain; their stored position
     * becomes 0.
     */
    private static final long NEAR_END_MS = 30_000;
    /**
     * Any video past 95% of its duration counts as finished as well.
     */
    private static final long NEAR_END_PERCENT = 95;
    /**
     * Interval of the periodic save while playing: every 5 s.
     */
    private static final long POSITION_SAVE_TICK_MS = 5_000;
    /**
     * Marks that no seek is waiting; 0 and negative real positions are also dropped inside
     * applyPendingSeek.
     */
    private static final long NO_PENDING_SEEK = -1L;
    /**
     * 5 minutes = 300000 ms; with the long-only preference on, shorter videos neither store nor
     * restore a position.
     */
    private static final long LONG_VIDEO_THRESHOLD_MS = 5 * 60 * 1000L;
    /**
     * The reveal fallback checks every 2.5 s over up to 4 attempts, so a window still waiting for
     * its first frame appears by 10 s at the latest unless the player goes idle or ended.
     */
    private static final long FIRST_FRAME_REVEAL_FALLBACK_MS = 2500L;
    private static final int FIRST_FRAME_REVEAL_FALLBACK_TRIES = 4;

    /**
     * Pending seek triple: position, the video it belongs to and whether the remember-position
     * gates are bypassed; applyPendingSeek consumes and clears all three at once.
     */
    private long pendingSeekPosition = NO_PENDING_SEEK;
    private String pendingSeekTrackId = null;
    private boolean pendingSeekForce = false;   // bypass Remember Video Position + long-video skip


    /**
     * Main-looper handler that drives positionSaveTick.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());

    /**
     * Session id for the video session, also given to the stop suppressor.
     */
    private static final String VIDEO_SESSION_ID = "video";

    /**
     * Private preference file holding window_x and window_y.
     */
    private static final String WINDOW_PREFS = "video_player_window";

    // Process-wide; set when the video session is created, cleared on stop and release
    private static volatile MediaSession sActiveVideoMediaSession;

    // Session state kept across activity recreation
    private static SessionSnapshot sPendingSnapshot;

    /**
     * Null while no video session exists or after a stop or release.
     */
    public static MediaSession getActiveVideoMediaSession() {
        return sActiveVideoMediaSession;
    }

    /**
     * Session callback that filters media button intents and routes stop commands through the
     * suppressor before the default Media3 handling.
     */
    private final class VideoSessionCallback implements MediaSession.Callback {
        @Override
        public boolean onMediaButtonEvent(
                MediaSession session, MediaSession.ControllerInfo controller, Intent intent) {
            // When the PlaybackService check rejects the controller, returning true marks the
            // button event as handled, so the default play/pause handling never runs.
            if (!PlaybackService.isTrustedMediaButtonCaller(activity, controller)) {
                Diagnostics.d(
                        "Video media button ignored: untrusted pkg="
                                + controller.getPackageName() + " uid=" + controller.getUid());
                return true;
            }
            return MediaSession.Callback.super.onMediaButtonEvent(session, controller, intent);
        }

        @Override
        public int onPlayerCommandRequest(
                MediaSession session, MediaSession.ControllerInfo controller, int playerCommand) {
            // Only COMMAND_STOP is intercepted; a non-null result from the suppressor replaces the
            // default result, and null falls through to it.
            if (playerCommand == Player.COMMAND_STOP) {
                Integer suppressed = stopSuppressor.onStopCommand(session, controller);
                if (suppressed != null) return suppressed;
            }
            return MediaSession.Callback.super.onPlayerCommandRequest(session, controller, playerCommand);
        }
    }

    /**
     * Saves the current position and reposts itself every 5 s; onIsPlayingChanged starts it and
     * pause, stopVideo and release remove it.
     */
    private final Runnable positionSaveTick = new Runnable() {
        @Override
        public void run() {
            saveVideoPosition();
            tickHandler.postDelayed(this, POSITION_SAVE_TICK_MS);
        }
    };

    /**
     * The window's parent must already be set for the layout listener to be registered; with no
     * parent the floating position is never re-fitted on size changes.
     */
    public VideoPlayerController(@NonNull MainActivity a,
                                 @NonNull View videoWindow,
                                 @NonNull View dismissTarget) {
        this.activity = a;
        this.videoPlayerWindow = videoWindow;
        this.videoDismissTarget = dismissTarget;
        stopSuppressor = new PlaybackStopSuppressor(a, VIDEO_SESSION_ID);

        // A missing or unreadable preference leaves both coordinates at -1, so the first play uses
        // the default corner.
        try {
            SharedPreferences prefs = a.getSharedPreferences(WINDOW_PREFS, Activity.MODE_PRIVATE);
            savedTranslationX = prefs.getFloat("window_x", -1f);
            savedTranslationY = prefs.getFloat("window_y", -1f);
        } catch (Exception e) {
            try {
                Diagnostics.w("VideoPlayer: window prefs read failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("VideoPlayer: window prefs read failed");
            }
            Logger.printStackTrace(e);
        }

        // Resolve view references from inflated layout
        this.videoCardView = (DraggableCardView) videoWindow;
        // The controller is kept hidden and does not show on its own; it appears only on user
        // interaction.
        this.videoPlayerView = videoWindow.findViewById(R.id.platecribbkingdoms);
        videoPlayerView.setControllerAutoShow(false);
        videoPlayerView.hideController();
        this.videoTitle = videoWindow.findViewById(R.id.alongexistedforegoingaristocracy);
        this.btnVideoFullscreen = videoWindow.findViewById(R.id.seatnewfoundlandsparrow);
        this.btnVideoClose = videoWindow.findViewById(R.id.sheerreligionsbronze);

        // Content descriptions come from StringResolver rather than the layout, so these buttons
        // are labelled at runtime.
        btnVideoClose.setContentDescription(StringResolver.get(a, R.string.EliminatingSukmadewiGovernorship));
        btnVideoFullscreen.setContentDescription(StringResolver.get(a, R.string.ArokMegumiMaintAre));
        View exoPlay = videoWindow.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        if (exoPlay != null) exoPlay.setContentDescription(StringResolver.get(a, R.string.EuropeanEighteenLinkseditKetutPossibly));
        View dismissIcon = dismissTarget.findViewById(R.id.centressubsistenceopenhabitatdeficiency);
        if (dismissIcon != null) dismissIcon.setContentDescription(StringResolver.get(a, R.string.PolynesianBuffaloBelieveTerminalIncreasing));

        // May be absent; all later uses check for null.
        this.exoBottomBar = videoWindow.findViewById(R.id.firstfinallycan);
        if (exoBottomBar != null) {
            // Bottom padding equals the system bar inset only in fullscreen, where bars overlay
            // the video; enter and exit fullscreen call requestApplyInsets so this reruns after
            // isFullscreen changes.
            ViewCompat.setOnApplyWindowInsetsListener(exoBottomBar, (v, insets) -> {
                int nav = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                        isFullscreen ? nav : 0);
                return insets;
            });
        }

        View parent =  (View) videoWindow.getParent();
        if (parent != null) {
            // Re-fits the floating window whenever its parent changes size, for example on
            // rotation or window resize, keeping it at a matching spot and persisting the result.
            layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int oldW = oldRight - oldLeft, oldH = oldBottom - oldTop;
                int newW = right - left, newH = bottom - top;
                // Ordinary relayouts with an unchanged size leave the window where the user put
                // it.
                if (oldW == newW && oldH == newH) return;
                if (newW <= 0 || newH <= 0) return;
                // A hidden, fullscreen or PiP window is skipped; those states own the window's
                // layout.
                if (videoWindow.getVisibility() != View.VISIBLE || isFullscreen || isPipMode) return;
                // A running dock morph is finished first so the window has its final bounds before
                // the new translation is computed.
                if (dockMorphAnimator != null) {
                    dockMorphAnimator.end();
                }
                PlayerSheetManager psm = activity.playerSheetManager;
                // When docked the floating window is invisible, so its saved position is left as
                // it is.
                if (psm != null && psm.isVideoDocked()) return;

                float dW = videoWindow.getWidth(), dH = videoWindow.getHeight();
                float tx, ty;
                // Posting the reset lets any further layout pass in the same frame still take this
                // restore path.
                if (isExitingPip) {
                    // Returning from PiP: restore the saved position inside the new parent
                    videoWindow.post(() -> isExitingPip = false);
                    tx = clamp(savedTranslationX >= 0 ? savedTranslationX : 0, 0, newW - dW);
                    ty = clamp(savedTranslationY >= 0 ? savedTranslationY : 0, 0, newH - dH);
                    applyAndPersistTranslation(tx, ty);
                    return;
                }
                // First layout (old size 0) or no saved position: place the window 16dp from the
                // right edge and just above the mini player.
                if (oldW <= 0 || oldH <= 0 || savedTranslationX < 0 || savedTranslationY < 0) {
                    // No saved position; snap to bottom-right of new parent
                    float pad = 16 * activity.getResources().getDisplayMetrics().density;
                    tx = newW - dW - pad;
                    ty = newH - dH - floatingBottomClearance(activity.getResources().getDisplayMetrics().density);
                } else {
                    boolean wasLandscape = oldW > oldH, isLandscape = newW > newH;
                    // Example, portrait parent 1080x2000 with window 600x338 at (464, 1500): the
                    // centre (764, 1669) is right of 540 and below 1000, so the gaps are
                    // 1080-600-464 = 16 and 2000-338-1500 = 162; in a 2000x1080 landscape parent
                    // that gives (1384, 580).
                    if (wasLandscape != isLandscape) {
                        // Orientation flip — keep the distance to the nearest edges.
                        boolean nearLeft = (savedTranslationX + dW / 2f) < (oldW / 2f);
                        boolean nearTop = (savedTranslationY + dH / 2f) < (oldH / 2f);
                        // Distance from the nearest edge in the old parent
                        float fracX = nearLeft ? savedTranslationX : (oldW - dW - savedTranslationX);
                        float fracY = nearTop ? savedTranslationY : (oldH - dH - savedTranslationY);
                        // Mapping onto the new parent extents
                        tx = nearLeft ? fracX : (newW - dW - fracX);
                        ty = nearTop ? fracY : (newH - dH - fracY);
                    } else {
                        // Size change without rotation — keep the distance from the right and bottom edges.
                        tx = newW - dW - (oldW - dW - savedTranslationX);
                        ty = newH - dH - (oldH - dH - savedTranslationY);
                    }
                }
                // If the window is larger than the parent, clamp returns the lower bound, pinning
                // the window to 0.
                tx = clamp(tx, 0, newW - dW);
                ty = clamp(ty, 0, newH - dH);
                applyAndPersistTranslation(tx, ty);
            };
            parent.addOnLayoutChangeListener(layoutChangeListener);
        }

        // Button and drag listeners must be wired after all view fields are set, since they use
        // them.
        setupListeners();
        setSeedColor();
    }

    /**
     * Pixels per dp for the current display.
     */
    private float density() {
        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Space kept free at the bottom for the mini player. Example at density 3 with a 64dp mini
     * height and no lyrics extra: 192 + 0 + 24 = 216 px.
     */
    private float floatingBottomClearance(float density) {
        int miniHeight = activity.getResources().getDimensionPixelSize(R.dimen.player_mini_height);
        PlayerSheetManager psm = activity.playerSheetManager;
        int lyricsExtra = psm != null ? psm.getMiniHeightExtraPx() : 0;
        return miniHeight + lyricsExtra + 8 * density;
    }

    /**
     * Visible rectangle of the window in parent coordinates, taking scale around the pivot into
     * account. Example: width 600, pivot 300, scale 0.5 shifts the left edge by 150 and gives a
     * visual width of 300.
     */
    private RectF floatingBounds() {
        float sx = videoPlayerWindow.getScaleX(), sy = videoPlayerWindow.getScaleY();
        float pivotOffsetX = videoPlayerWindow.getPivotX() * (1f - sx);
        float pivotOffsetY = videoPlayerWindow.getPivotY() * (1f - sy);
        float left = videoPlayerWindow.getX() + pivotOffsetX;
        float top = videoPlayerWindow.getY() + pivotOffsetY;
        float right = left + videoPlayerWindow.getWidth() * sx;
        float bottom = top + videoPlayerWindow.getHeight() * sy;
        return new RectF(left, top, right, bottom);
    }

    /**
     * When hi is below lo the result is lo, so callers that pass a negative upper bound pin the
     * value to the lower bound.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(v, hi));
    }

    /**
     * Linear interpolation; t = 0 gives start and t = 1 gives end.
     */
    private static float lerp(float start, float end, float t) {
        return start + (end - start) * t;
    }

    /**
     * Moves the window and writes the position to preferences in one step, so the fields and the
     * stored values never disagree after this call.
     */
    private void applyAndPersistTranslation(float tx, float ty) {
        videoPlayerWindow.setTranslationX(tx);
        videoPlayerWindow.setTranslationY(ty);
        savedTranslationX = tx;
        savedTranslationY = ty;
        saveWindowPosition();
    }

    /**
     * Pulls the window back inside the parent after a resize, keeping 16dp from the top, left and
     * right edges and the mini player clearance at the bottom.
     */
    private void clampWindowPosition() {
        View parent = (View) videoPlayerWindow.getParent();
        if (parent == null) return;
        // Posted so it runs after the pending layout pass has given the parent its size; a parent
        // still at zero size leaves the window alone.
        videoPlayerWindow.post(() -> {
            int parentW = parent.getWidth(), parentH = parent.getHeight();
            if (parentW <= 0 || parentH <= 0) return;
            float density = activity.getResources().getDisplayMetrics().density;
            float pad = 16 * density, floatingBottomClearance = floatingBottomClearance(density);
            // Prefer the target layout size; the measured size may still lag a pending resize.
            android.view.ViewGroup.LayoutParams lp = videoPlayerWindow.getLayoutParams();
            // LayoutParams hold the size just requested by setWindowedSize, while getWidth may
            // still report the old measured size.
            int dragW = lp != null && lp.width > 0 ? lp.width : videoPlayerWindow.getWidth();
            int dragH = lp != null && lp.height > 0 ? lp.height : videoPlayerWindow.getHeight();
            float tx = videoPlayerWindow.getTranslationX(), ty = videoPlayerWindow.getTranslationY();
            // Math.max(pad, ...) keeps the upper bound at least pad, so a window wider than the
            // padded area sits at pad instead of going negative.
            tx = clamp(tx, pad, Math.max(pad, parentW - dragW - pad));
            ty = clamp(ty, pad, Math.max(pad, parentH - dragH - floatingBottomClearance));
            applyAndPersistTranslation(tx, ty);
        });
    }

    /**
     * Arms PiP params with a source rect hint matching where the window
     * returns when PiP is left (fullscreen parent or the saved floating position).
     */
    private void armPipExitSourceRect() {
        // Called on PiP entry; the hint tells the system where the video will land on PiP exit so
        // the return animation lines up. Fullscreen uses the whole recorded parent rect; floating
        // recomputes the windowed size and clamps the saved translation into the recorded parent.
        // Example: parent at (0, 80) sized 1080x2200, window 600x337, saved x 900: x clamps to
        // 480, so the hint's left is 480.
        try {
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
            b.setAspectRatio(clampAspectRatio(lastVideoWidth, lastVideoHeight));
            android.graphics.Rect hint = new android.graphics.Rect();
            if (wasFullscreenBeforePip) {
                hint.set(parentLocationBeforePip[0], parentLocationBeforePip[1],
                        parentLocationBeforePip[0] + parentWidthBeforePip,
                        parentLocationBeforePip[1] + parentHeightBeforePip);
            } else {
                int[] sz = calculateWindowedSize(activity.getResources().getDisplayMetrics().density,
                        (float) lastVideoWidth / (float) lastVideoHeight);
                int w = sz[0], h = sz[1];
                float tx = savedTranslationX;
                float ty = savedTranslationY;
                if (parentWidthBeforePip > 0 && parentHeightBeforePip > 0 && w > 0 && h > 0) {
                    tx = clamp(tx < 0 ? 0 : tx, 0, parentWidthBeforePip - w);
                    ty = clamp(ty < 0 ? 0 : ty, 0, parentHeightBeforePip - h);
                }
                int left = (int) (parentLocationBeforePip[0] + tx);
                int top = (int) (parentLocationBeforePip[1] + ty);
                hint.set(left, top, left + w, top + h);
            }
            // An empty hint is left out, but the aspect ratio is still applied.
            if (hint.width() > 0 && hint.height() > 0) {
                b.setSourceRectHint(hint);
            }
            activity.setPictureInPictureParams(b.build());
        } catch (Exception e) {
            try { Diagnostics.w("PiP/arm exit source rect failed: " + e.getMessage()); }
            catch (Exception ignored2) { Diagnostics.w("PiP/arm exit source rect failed"); }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Counts buffering with playWhenReady set as playing, unlike Player.isPlaying, so a stall does
     * not report the video as paused.
     */
    public boolean isVideoPlaying() {
        if (exoPlayer == null) return false;
        int state = exoPlayer.getPlaybackState();
        return exoPlayer.getPlayWhenReady()
                && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
    }

    /**
     * Attaches the equalizer to the player's audio session; an id of 0 means no session has been
     * assigned yet, so nothing is attached.
     */
    private void attachEqToVideoSession(String trigger) {
        if (exoPlayer == null) return;
        int sessionId = exoPlayer.getAudioSessionId();
        if (sessionId == 0) return;
        try {
            EqualizerManager.getInstance().attachToSession(sessionId);
            try { Diagnostics.i("VideoPlayer: EQ attached on " + trigger + " session=" + sessionId); }
            catch (Exception ignored) { Diagnostics.i("VideoPlayer: EQ attached"); }
        } catch (Exception e) {
            Diagnostics.w("VideoPlayer: EQ attach on " + trigger + " failed");
            Logger.printStackTrace(e);
        }
    }

    /**
     * Switches to fullscreen: records the floating translation for exitFullscreen, bumps the
     * generation so pending reveal callbacks become no-ops, then resizes under a bounds transition
     * and hides the system bars.
     */
    public void enterFullscreen() {
        if (isFullscreen) return;
        Diagnostics.i("VideoPlayer: enterFullscreen");
        // The morph is cancelled before the flag flips, since cancelDockMorph calls
        // setWindowedSize, which would otherwise size the window down again after fullscreen.
        cancelDockMorph();
        isFullscreen = true;
        savedTranslationX = videoPlayerWindow.getTranslationX();
        savedTranslationY = videoPlayerWindow.getTranslationY();
        videoPresentationGeneration++;
        isFirstVideoSizeFrame = false;

        videoPlayerWindow.animate().cancel();
        // Undoes any half-finished entrance or snap animation so fullscreen starts at full scale
        // and opacity.
        resetWindowVisuals(View.VISIBLE);
        hideActivityViews();
        // The transition must begin before the layout params change so TransitionManager captures
        // the starting bounds.
        beginFullscreenTransition();
        setFullscreenSize();
        hideSystemUi();
        if (exoBottomBar != null) {
            ViewCompat.requestApplyInsets(exoBottomBar);
        }
        View rootContainer = activity.findViewById(R.id.bandacanadayediaoadministrationedit);
        if (rootContainer != null) {
            // The root stops fitting system windows and loses its padding so the video reaches
            // under the hidden bars; exitFullscreen and stopVideo turn fitting back on.
            rootContainer.setFitsSystemWindows(false);
            rootContainer.setPadding(0, 0, 0, 0);
            ViewCompat.requestApplyInsets(rootContainer);
        }
        // Cancels a pending deferred portrait lock so its 500 ms fallback does not pull the device
        // out of landscape while in fullscreen.
        deferOrientationLock = false;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Reverses enterFullscreen: restores UI and system bars, shrinks under the same transition,
     * returns to the translation saved on entry and re-locks the orientation.
     */
    public void exitFullscreen() {
        if (!isFullscreen) return;
        Diagnostics.i("VideoPlayer: exitFullscreen");
        isFullscreen = false;
        restoreActivityViews();
        beginFullscreenTransition();
        setWindowedSize();
        showSystemUi();
        if (exoBottomBar != null) {
            ViewCompat.requestApplyInsets(exoBottomBar);
        }
        View rootContainer = activity.findViewById(R.id.bandacanadayediaoadministrationedit);
        if (rootContainer != null) {
            rootContainer.setFitsSystemWindows(true);
            ViewCompat.requestApplyInsets(rootContainer);
        }
        // savedTranslationX/Y were captured at entry, so the window goes back exactly where it
        // floated.
        videoPlayerWindow.setTranslationX(savedTranslationX);
        videoPlayerWindow.setTranslationY(savedTranslationY);
        lockPortrait();
    }

    public void toggleFullscreen() {
        if (isFullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    /**
     * Animates bounds and transform changes of all children of the window's parent over 350 ms for
     * the next layout pass.
     */
    private void beginFullscreenTransition() {
        ViewGroup parent = (ViewGroup) videoPlayerWindow.getParent();
        if (parent == null) return;
        Transition transition = new TransitionSet()
                .addTransition(new ChangeBounds())
                .addTransition(new ChangeTransform())
                .setDuration(350)
                .setInterpolator(new DecelerateInterpolator());
        TransitionManager.beginDelayedTransition(parent, transition);
    }

    /**
     * Only acts while playWhenReady is set; saves the position right away instead of waiting for
     * the tick.
     */
    public void pauseVideo() {
        if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
            exoPlayer.pause();
            saveVideoPosition();
            publishVideoState();
        }
    }

    /**
     * Pauses the audio controller so audio and video never both play, makes sure the session and
     * service exist, re-prepares a player left idle, then starts playback.
     */
    public void resumeVideo() {
        if (exoPlayer == null) return;
        MediaController audioCtrl = activity.mController;
        if (audioCtrl != null && audioCtrl.isPlaying()) {
            audioCtrl.pause();
        }
        ensureServiceAndSession();
        reprepareIfIdle();
        exoPlayer.setPlayWhenReady(true);
        publishVideoState();
    }

    /**
     * Re-prepares the player after it went idle; if its item list is empty but the queue is not,
     * the items are rebuilt from the queue first, starting at position 0.
     */
    private void reprepareIfIdle() {
        if (exoPlayer == null) return;
        if (exoPlayer.getPlaybackState() != Player.STATE_IDLE) return;
        try {
            if (exoPlayer.getMediaItemCount() == 0
                    && videoQueue != null && !videoQueue.isEmpty()) {
                List<MediaItem> items = new ArrayList<>();
                for (LocalTrack t : videoQueue) items.add(buildMediaItem(t));
                // Clamps the start index into the list: -1 becomes 0, and 7 with 5 items becomes
                // 4.
                int idx = Math.max(0, Math.min(currentQueueIndex, items.size() - 1));
                exoPlayer.setMediaItems(items, idx, 0);
            }
            exoPlayer.prepare();
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: reprepare failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("VideoPlayer: reprepare failed"); }
            Logger.printStackTrace(e);
            return;
        }
        try { Diagnostics.i("VideoPlayer: re-prepared from IDLE items=" + exoPlayer.getMediaItemCount()); }
        catch (Exception ignored) {}
    }

    /**
     * Stores the current video, queue ids, position and presentation in the static snapshot; with
     * no current track the snapshot is cleared instead.
     */
    public void persistSessionSnapshot() {
        try {
            if (currentTrack == null) {
                sPendingSnapshot = null;
                return;
            }
            SessionSnapshot snap = new SessionSnapshot();
            snap.videoId = currentTrack.videoId;
            snap.queueIndex = currentQueueIndex;
            // A null player records 0, which restoreSessionSnapshot treats as no seek.
            snap.positionMs = exoPlayer != null ? exoPlayer.getCurrentPosition() : 0L;
            snap.isFullscreen = isFullscreen;
            snap.wasDocked = activity.playerSheetManager != null
                    && activity.playerSheetManager.isVideoDocked();
            snap.wasPlaying = exoPlayer != null && exoPlayer.getPlayWhenReady();
            List<String> ids = new ArrayList<>();
            if (videoQueue != null) {
                for (LocalTrack t : videoQueue) {
                    // Null tracks and null ids are skipped, so queueIds can be shorter than the
                    // queue and queueIndex may not index into it; restore therefore matches by
                    // videoId.
                    if (t != null && t.videoId != null) ids.add(t.videoId);
                }
            }
            snap.queueIds = ids;
            sPendingSnapshot = snap;
        } catch (Exception e) {
            sPendingSnapshot = null;
            try { Diagnostics.w("VideoPlayer: snapshot persist failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("VideoPlayer: snapshot persist failed"); }
            Logger.printStackTrace(e);
            return;
        }
        try { Diagnostics.i("VideoPlayer: snapshot persisted videoId=" + sPendingSnapshot.videoId
                + " idx=" + sPendingSnapshot.queueIndex
                + " pos=" + sPendingSnapshot.positionMs
                + " fs=" + sPendingSnapshot.isFullscreen
                + " docked=" + sPendingSnapshot.wasDocked
                + " playing=" + sPendingSnapshot.wasPlaying); }
        catch (Exception ignored) {}
    }

    /**
     * Consumes the snapshot once: the static field is cleared before any check, so a failed or
     * skipped restore is never retried.
     */
    public void restoreSessionSnapshot() {
        SessionSnapshot snap = sPendingSnapshot;
        sPendingSnapshot = null;
        if (snap == null || snap.videoId == null) return;
        // In limited mode the snapshot is dropped without restoring.
        if (LimitedModeGate.isLimited()) return;
        try {
            Diagnostics.i("VideoPlayer: restoring snapshot videoId=" + snap.videoId
                    + " idx=" + snap.queueIndex
                    + " pos=" + snap.positionMs
                    + " playing=" + snap.wasPlaying);
        } catch (Exception ignored) {}
        try {
            // Library lookups run on the database thread; only tracks with a uri survive, as
            // playVideo requires.
            videoDbExecutor.execute(() -> {
                try {
                    List<LocalTrack> resolved = new ArrayList<>();
                    // An old or empty id list falls back to just the snapshot's current video.
                    List<String> ids = (snap.queueIds != null && !snap.queueIds.isEmpty())
                            ? snap.queueIds
                            : Collections.singletonList(snap.videoId);
                    for (String id : ids) {
                        if (id == null) continue;
                        LocalTrack vt = MediaLibrary.getInstance().getTrackByVideoId(activity, id, 1);
                        if (vt != null && vt.uri != null) resolved.add(vt);
                    }
                    if (resolved.isEmpty()) {
                        try { Diagnostics.w("VideoPlayer: snapshot resolve empty ids=" + ids.size()
                                + " videoId=" + snap.videoId); }
                        catch (Exception ignored) {}
                        return;
                    }
                    // Start at the snapshot's video; unresolved ids can shift the indexes
                    int startIndex = 0;
                    for (int i = 0; i < resolved.size(); i++) {
                        if (snap.videoId.equals(resolved.get(i).videoId)) {
                            startIndex = i;
                            break;
                        }
                    }
                    final int resolvedStartIndex = startIndex;
                    activity.runOnUiThread(() -> {
                        try {
                            // The activity may have finished while the lookup ran.
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            // When audio is set to play and the video had been paused, the restore
                            // is skipped, since playVideo would pause the running audio.
                            if (!snap.wasPlaying && activity.mController != null
                                    && activity.mController.getPlayWhenReady()) {
                                try { Diagnostics.i("VideoPlayer: snapshot restore skipped \u2014 audio active, video was paused"); }
                                catch (Exception ignored) {}
                                return;
                            }
                            playVideo(resolved, resolvedStartIndex);
                            // playVideo always sets playWhenReady, so a paused snapshot is paused
                            // again straight after.
                            if (!snap.wasPlaying && exoPlayer != null) {
                                exoPlayer.setPlayWhenReady(false);
                            }
                            // A forced seek bypasses the remember-position preference and the
                            // short-video rule; applyPendingSeek runs now if the player is READY,
                            // otherwise on the READY callback.
                            if (snap.positionMs > 0) {
                                pendingSeekTrackId = snap.videoId;
                                pendingSeekPosition = snap.positionMs;
                                pendingSeekForce = true;
                                applyPendingSeek();
                            }
                            // Docked wins over fullscreen when both flags were recorded.
                            if (snap.wasDocked) {
                                dockVideo();
                            } else if (snap.isFullscreen) {
                                enterFullscreen();
                            }
                        } catch (Exception e) {
                            try { Diagnostics.w("VideoPlayer: snapshot re-arm failed: " + e.getMessage()); }
                            catch (Exception ignored) { Diagnostics.w("VideoPlayer: snapshot re-arm failed"); }
                            Logger.printStackTrace(e);
                        }
                    });
                } catch (Exception e) {
                    try { Diagnostics.w("VideoPlayer: snapshot resolve failed: " + e.getMessage()); }
                    catch (Exception ignored) { Diagnostics.w("VideoPlayer: snapshot resolve failed"); }
                    Logger.printStackTrace(e);
                }
            });
        } catch (RejectedExecutionException ignored) {
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: restoreSessionSnapshot failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("VideoPlayer: restoreSessionSnapshot failed"); }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Tints the played part and scrubber of the time bar with the theme's primary colour; public
     * so it can be called again when the theme changes.
     */
    public void setSeedColor() {
        try {
            if (videoPlayerView == null) return;
            View progressView = videoPlayerView.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (!(progressView instanceof DefaultTimeBar)) return;
            int color = ThemeEngine.colorOrFallback(ColorSlot.PRIMARY, ContextCompat.getColor(activity, R.color.myPrimaryColor));
            DefaultTimeBar timeBar = (DefaultTimeBar) progressView;
            timeBar.setPlayedColor(color);
            timeBar.setScrubberColor(color);
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: setSeedColor failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("VideoPlayer: setSeedColor failed"); }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Places the window in the bottom-right corner once it has been measured, using a nominal
     * 240x135dp size. Example at density 3 in a 1080x2200 parent with 216 px clearance: 720x405,
     * so (312, 1579). It updates only the fields, not preferences.
     */
    private void setInitialPosition() {
        float density = activity.getResources().getDisplayMetrics().density;
        final int fw = (int) (240 * density), fh = (int) (135 * density);
        final LocalTrack track = currentTrack;
        androidx.core.view.OneShotPreDrawListener.add(videoPlayerWindow, () -> {
            // Skip if the track changed or a position was saved in the meantime
            if (currentTrack != track || activity.isFinishing() || activity.isDestroyed()) return;
            if (savedTranslationX >= 0 && savedTranslationY >= 0) return;
            View parent = (View) videoPlayerWindow.getParent();
            if (parent == null) return;
            float tx = Math.max(0, parent.getWidth() - fw - 16 * density);
            float ty = Math.max(0, parent.getHeight() - fh - floatingBottomClearance(density));
            videoPlayerWindow.setTranslationX(tx);
            videoPlayerWindow.setTranslationY(ty);
            savedTranslationX = tx;
            savedTranslationY = ty;
        });
    }

    /**
     * Phone sizing rules. Landscape: 200dp wide, with height capped at 150dp; 16:9 at density 3
     * gives 600x337, while 1:1 hits the cap and gives 450x450. Portrait: 150dp tall, width clamped
     * to 130-200dp; 9:16 gives 253 px, which is raised to 390 px, so very tall videos do not keep
     * their exact aspect.
     */
    private int[] calculateWindowedSize(float density, float videoAspect) {
        int[] tabletSize = tabletWindowedSize(videoAspect); // tablets use a screen-relative size
        if (tabletSize != null) return tabletSize;

        int width, height;
        if (videoAspect >= 1f) {
            float baseW = 200 * density;
            width = (int) baseW;
            height = (int) (baseW / videoAspect);
            int maxH = (int) (150 * density);
            if (height > maxH) {
                height = maxH;
                width = (int) (maxH * videoAspect);
            }
        } else {
            float baseH = 150 * density;
            height = (int) baseH;
            width = (int) (baseH * videoAspect);
            int minW = (int) (130 * density);
            int maxW = (int) (200 * density);
            if (width < minW) width = minW;
            else if (width > maxW) width = maxW;
        }
        return new int[]{width, height};
    }

    /**
     * Windowed size on tablets, relative to the real display size.
     * Returns null on phones; caller falls back to the fixed phone sizes.
     */
    private int[] tabletWindowedSize(float videoAspect) {
        // Tablets size against the real display's short side, so the window keeps its size when
        // system bars or orientation change. Example: real display 1600x2560 with a 16:9 video
        // gives 928x522; portrait 9:16 gives 522x928.
        if (!MainActivity.isTablet(activity)) return null;
        try {
            android.view.WindowManager wm = (android.view.WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            android.util.DisplayMetrics realDm = new android.util.DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(realDm);
            int shortSide = Math.min(realDm.widthPixels, realDm.heightPixels);
            int longSide  = Math.max(realDm.widthPixels, realDm.heightPixels);
            int width, height;
            if (videoAspect >= 1f) {
                width = (int) (shortSide * 0.58f);
                height = (int) (width / videoAspect);
            } else {
                height = (int) (shortSide * 0.58f);
                width = (int) (height * videoAspect);
            }
            int maxLong = (int) (longSide * 0.6f);
            int curLong = Math.max(width, height);
            if (curLong > maxLong) {
                float scale = (float) maxLong / curLong;
                width  = (int) (width  * scale);
                height = (int) (height * scale);
            }
            return new int[]{width, height};
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: tablet windowed-size failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("VideoPlayer: tablet windowed-size failed"); }
            return null;
        }
    }

    /**
     * Applies the computed floating size and the floating look (12dp radius and elevation,
     * enter-fullscreen icon); skipped while docked, where the morph and the dock own the window's
     * size.
     */
    public void setWindowedSize() {
        PlayerSheetManager psm = activity.playerSheetManager;
        if (psm != null && psm.isVideoDocked()) return;
        float density = activity.getResources().getDisplayMetrics().density;
        float videoAspect = (float) lastVideoWidth / (float) lastVideoHeight;
        int[] size = calculateWindowedSize(density, videoAspect);
        int width = size[0];
        int height = size[1];
        android.view.ViewGroup.LayoutParams lp = videoPlayerWindow.getLayoutParams();
        if (lp != null) {
            lp.width = width;
            lp.height = height;
            // Top|start gravity makes translation count from the parent's top-left corner, which
            // is the frame all saved coordinates use.
            if (lp instanceof androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) {
                ((androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) lp).gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            }
            videoPlayerWindow.setLayoutParams(lp);
        }
        videoCardView.setRadius(12 * density);
        videoCardView.setCardElevation(12 * density);
        btnVideoFullscreen.setImageResource(R.drawable.erlylikelysacredschismliterati);
        btnVideoFullscreen.setContentDescription(StringResolver.get(activity, R.string.ArokMegumiMaintAre));
    }

    /**
     * Fills the parent with no margins, no translation, square corners and no elevation, and
     * switches the button to its exit-fullscreen icon and label.
     */
    public void setFullscreenSize() {
        android.view.ViewGroup.LayoutParams lp = videoPlayerWindow.getLayoutParams();
        if (lp != null) {
            lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            if (lp instanceof androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) {
                androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams p =
                        (androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) lp;
                p.gravity = 0;
                p.leftMargin = 0;
                p.topMargin = 0;
                p.rightMargin = 0;
                p.bottomMargin = 0;
            }
            videoPlayerWindow.setLayoutParams(lp);
        }
        videoPlayerWindow.setTranslationX(0);
        videoPlayerWindow.setTranslationY(0);
        videoCardView.setRadius(0f);
        videoCardView.setCardElevation(0f);
        btnVideoFullscreen.setImageResource(R.drawable.literatureberghprincipalitiesluzon);
        btnVideoFullscreen.setContentDescription(StringResolver.get(activity, R.string.DiscussPressureRegions));
    }

    /**
     * Returns the current video track, or null if nothing is playing.
     */
    @Nullable
    public LocalTrack getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Returns the ExoPlayer instance, or null if not yet created.
     */
    @Nullable
    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    /**
     * Returns the video player card view.
     */
    public DraggableCardView getVideoCardView() {
        return videoCardView;
    }

    /**
     * Returns whether the video is currently in fullscreen mode.
     */
    public boolean isFullscreen() {
        return isFullscreen;
    }

    /**
     * Builds the MediaItem for a video track.
     */
    private MediaItem buildMediaItem(LocalTrack track) {
        // The media id is the track's videoId; onMediaItemTransition and onPositionDiscontinuity
        // map player items back to queue entries through it.
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(track.title)
                .setArtist("MYT Video")
                .build();
        return new MediaItem.Builder()
                .setUri(track.uri)
                .setMediaId(track.videoId)
                .setMediaMetadata(metadata)
                .build();
    }

    /**
     * Index of the first queue entry with this videoId, or -1.
     */
    private int indexOfVideoId(@NonNull String videoId) {
        for (int i = 0; i < videoQueue.size(); i++) {
            if (videoId.equals(videoQueue.get(i).videoId)) return i;
        }
        return -1;
    }

    /**
     * Initializes ExoPlayer and configures the PlayerView with listeners.
     */
    private void ensurePlayer() {
        // Builds the player once; later calls return at once, so the audio-focus preference is
        // read only at creation.
        if (exoPlayer != null) return;

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build();
        boolean ignoreFocus = false;
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
            // When this preference is on, the player does not manage audio focus.
            ignoreFocus = p.getBoolean(StringResolver.get(activity, R.string.HeizlerGohHalfJavas), false);
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: focus pref read failed: " + e.getMessage()); }
            catch (Exception ignore) { Diagnostics.w("VideoPlayer: focus pref read failed"); }
            Logger.printStackTrace(e);
        }
        exoPlayer = new ExoPlayer.Builder(activity)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(activity, new ChapterSafeExtractorsFactory()))
                .setAudioAttributes(audioAttributes, /* handleAudioFocus= */ !ignoreFocus)
                .setHandleAudioBecomingNoisy(true)
                .build();

        videoPlayerView.setPlayer(exoPlayer);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
                // Attaches only while playing; the play/resume path attaches separately when
                // playback starts.
                if (exoPlayer != null && exoPlayer.isPlaying()) {
                    try {
                        EqualizerManager.getInstance().attachToSession(audioSessionId);
                        try { Diagnostics.i("VideoPlayer: EQ attached audioSessionId=" + audioSessionId); }
                        catch (Exception ignored) { Diagnostics.i("VideoPlayer: EQ attached"); }
                    } catch (Exception e) {
                        Diagnostics.w("VideoPlayer: EQ attach failed");
                        Logger.printStackTrace(e);
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Keeps the screen awake only while frames are actually advancing.
                videoPlayerView.setKeepScreenOn(isPlaying);
                if (isPlaying) {
                    // Starting video pauses the audio player so both never play at once.
                    if (activity.mController != null && activity.mController.isPlaying()) {
                        activity.mController.pause();
                    }
                    ensureServiceAndSession();
                    attachEqToVideoSession("play/resume");
                    startPositionSaveTick();
                    // Size the hidden window from the real video dimensions before the first frame
                    if (isFirstVideoSizeFrame && !isFullscreen && !isPipMode) {
                        VideoSize vs = exoPlayer.getVideoSize();
                        if (vs.width > 0 && vs.height > 0) {
                            lastVideoWidth = vs.width;
                            lastVideoHeight = vs.height;
                            setWindowedSize();
                        }
                    }
                    updatePipParamsForEntry();
                } else {
                    try { Diagnostics.d("VideoPlayer: paused state=" + (exoPlayer != null ? exoPlayer.getPlaybackState() : -1)
                            + " pwr=" + (exoPlayer != null && exoPlayer.getPlayWhenReady())
                            + " switching=" + isSwitchingTrack); }
                    catch (Exception ignored) { Diagnostics.d("VideoPlayer: paused"); }
                    // On pause, auto-enter PiP is turned off and the periodic save stops. The
                    // final save is skipped during a track switch or while buffering, so those
                    // transient states do not overwrite the stored position.
                    disableAutoPip();
                    stopPositionSaveTick();
                    boolean buffering = exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
                    if (!isSwitchingTrack && !buffering) {
                        saveVideoPosition();
                    }
                }
                publishVideoState();
                refreshDockedMiniIfNeeded(true);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Seeks wait for READY, when the duration is known and the item can be sought.
                if (state == Player.STATE_READY) {
                    isSwitchingTrack = false; // clear BUFFERING guard
                    applyPendingSeek();
                }
                // ENDED is reached at the end of the whole item list; the stored position is reset
                // to 0 so the video starts over next time, and the presentation is torn down.
                if (state == Player.STATE_ENDED) {
                    isSwitchingTrack = false;
                    if (isRememberPositionEnabled() && currentTrack != null
                            && currentTrack.videoId != null) {
                        saveVideoPositionAsync(currentTrack.videoId, 0L);
                    }
                    stopVideo();
                } else if (state == Player.STATE_IDLE) {
                    // Idle: clear the switching guard and publish the state.
                    isSwitchingTrack = false;
                    publishVideoState();
                } else {
                    publishVideoState();
                }
                refreshDockedMiniIfNeeded(true);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Only the mini player's play/pause icon needs refreshing here; progress updates
                // come with the state and playing callbacks.
                refreshDockedMiniIfNeeded(false);
            }

            // Records new dimensions and resizes the presentation: docked does nothing more, PiP
            // updates the aspect live, and floating re-arms PiP params, then either sizes a
            // still-hidden window or animates a visible one to its new size and re-clamps it.
            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    lastVideoWidth = videoSize.width;
                    lastVideoHeight = videoSize.height;
                    if (activity.playerSheetManager != null
                            && activity.playerSheetManager.isVideoDocked()) {
                        return;
                    }
                    if (isPipMode) {
                        // Update aspect live in PiP
                        try {
                            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                                builder.setAspectRatio(clampAspectRatio(lastVideoWidth, lastVideoHeight));
                                activity.setPictureInPictureParams(builder.build());
                            }
                        } catch (Exception e) {
                            try { Diagnostics.w("PiP/aspect update failed: " + e.getMessage()); }
                            catch (Exception ignored) { Diagnostics.w("PiP/aspect update failed"); }
                            Logger.printStackTrace(e);
                        }
                    } else {
                        updatePipParamsForEntry();
                        if (!isFullscreen) {
                            // A running dock morph owns the window's size, so the resize waits for
                            // the morph to finish.
                            if (dockMorphAnimator != null) {
                                return;
                            }
                            if (isFirstVideoSizeFrame) {
                                // Still hidden: size only; the entrance animation reveals it
                                setWindowedSize();
                            } else {
                                // Size change while visible: animate the resize and keep the window on screen
                                android.view.ViewGroup parent = (android.view.ViewGroup) videoPlayerWindow.getParent();
                                if (parent != null) {
                                    android.transition.Transition t = new android.transition.TransitionSet()
                                            .addTransition(new android.transition.ChangeBounds())
                                            .setDuration(250)
                                            .setInterpolator(new android.view.animation.DecelerateInterpolator());
                                    android.transition.TransitionManager.beginDelayedTransition(parent, t);
                                }
                                setWindowedSize();
                                clampWindowPosition();
                            }
                        }
                    }
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                // Only the first frame of a window still waiting for its reveal plays the
                // entrance; fullscreen, PiP and docked presentations need no reveal.
                if (!isFirstVideoSizeFrame || currentTrack == null) return;
                if (isFullscreen || isPipMode) return;
                if (activity.playerSheetManager != null && activity.playerSheetManager.isVideoDocked()) return;
                playEntranceAnimation();
            }

            @Override
            public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                if (mediaItem == null) return;
                stopSuppressor.noteTransition();
                for (int i = 0; i < videoQueue.size(); i++) {
                    LocalTrack t = videoQueue.get(i);
                    if (mediaItem.mediaId.equals(t.videoId)) {
                        currentQueueIndex = i;
                        currentTrack = t;
                        videoTitle.setText(t.title != null ? t.title
                                : StringResolver.get(activity, R.string.BeliefGrowtheditSurroundingToer));
                        if (activity.playerSheetManager != null) {
                            activity.playerSheetManager.updateTrackInfoForVideo(
                                    new QueueTrack(t, activity));
                        }
                        break;
                    }
                }
                publishVideoState();
                updatePipParamsForEntry();
                // Replaces any pending non-forced seek with the new item's stored position once
                // the database read returns.
                loadSavedPositionAsync(mediaItem.mediaId, "transition");
            }

            @Override
            public void onPositionDiscontinuity(
                    @NonNull Player.PositionInfo oldPosition,
                    @NonNull Player.PositionInfo newPosition,
                    int reason) {
                // Save the position of the item being left
                try {
                    if (oldPosition.mediaItem == null || oldPosition.mediaItem.mediaId == null) return;
                    if (newPosition.mediaItem == null || newPosition.mediaItem.mediaId == null) return;
                    // A jump within the same item is a seek, not a change of video, so nothing is
                    // saved.
                    if (equalNullable(oldPosition.mediaItem.mediaId, newPosition.mediaItem.mediaId)) return;
                    // An item whose saved position has not been applied yet would store its
                    // near-zero start over the real value.
                    if (oldPosition.mediaItem.mediaId.equals(pendingSeekTrackId)) return;
                    String oldVideoId = oldPosition.mediaItem.mediaId;
                    for (LocalTrack t : videoQueue) {
                        if (oldVideoId.equals(t.videoId)) {
                            saveVideoPosition(t, oldPosition.positionMs, 0L);
                            return;
                        }
                    }
                } catch (Exception e) {
                    try { Diagnostics.w("VideoPlayer: discontinuity save failed: " + e.getMessage()); }
                    catch (Exception ignored) { Diagnostics.w("VideoPlayer: discontinuity save failed"); }
                    Logger.printStackTrace(e);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                try { Diagnostics.e("VideoPlayer: player error: " + error.getMessage()); }
                catch (Exception ignore) {}
                stopVideo();
            }
        });
    }

    /**
     * Builds the session on first use, starts PlaybackService on every call and publishes the
     * session; the direct hand-off to the service happens only when its instance already exists.
     */
    private void ensureServiceAndSession() {
        if (mediaSession == null && exoPlayer != null) {
            mediaSession = new MediaSession.Builder(activity, exoPlayer)
                    .setId(VIDEO_SESSION_ID)
                    .setCallback(new VideoSessionCallback())
                    .build();
        }
        try {
            activity.startService(new Intent(activity, PlaybackService.class));
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: startService(AtasAccordingAlongNotRobert) failed: " + e.getMessage()); }
            catch (Exception ignore) { Diagnostics.w("VideoPlayer: startService(AtasAccordingAlongNotRobert) failed"); }
            Logger.printStackTrace(e);
        }
        // Set whether or not the service instance is up, so the static getter reflects the new
        // session at once.
        sActiveVideoMediaSession = mediaSession;
        if (mediaSession != null && PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().setVideoMediaSession(mediaSession);
        }
    }

    /**
     * Null-aware equality: two nulls count as equal.
     */
    private static boolean equalNullable(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Plays a single track as a one-item queue; a null track or one without a uri does nothing.
     */
    public void playVideo(LocalTrack track) {
        if (track == null || track.uri == null) return;
        List<LocalTrack> single = new ArrayList<>();
        single.add(track);
        playVideo(single, 0);
    }

    /**
     * Starts a queue from startIndex: entries without a uri are dropped and the start index is
     * remapped. Example: [x (no uri), b, c] with startIndex 2 gives [b, c] and index 1. If the
     * start entry itself has no uri, playback begins at the first valid entry.
     */
    public void playVideo(List<LocalTrack> tracks, int startIndex) {
        if (tracks == null || tracks.isEmpty() || startIndex < 0 || startIndex >= tracks.size()) return;

        // Drop URI-less rows and track new startIndex
        List<LocalTrack> validTracks = new ArrayList<>();
        int adjustedStart = 0;
        for (int i = 0; i < tracks.size(); i++) {
            LocalTrack t = tracks.get(i);
            if (t == null || t.uri == null) continue;
            validTracks.add(t);
            if (i == startIndex) adjustedStart = validTracks.size() - 1;
        }
        if (validTracks.isEmpty()) return;

        // The previous presentation's morph and delayed callbacks are invalidated before the
        // window is touched again.
        cancelDockMorph();
        videoPresentationGeneration++;

        ensurePlayer();

        LocalTrack startTrack = validTracks.get(adjustedStart);
        try { Diagnostics.i("VideoPlayer: playVideo queue size=" + validTracks.size()
                + " original=" + tracks.size() + " startIndex=" + adjustedStart
                + " title=" + startTrack.title); }
        catch (Exception ignored) { Diagnostics.i("VideoPlayer: playVideo queue"); }
        videoQueue = validTracks;
        currentQueueIndex = adjustedStart;
        currentTrack = startTrack;
        videoTitle.setText(startTrack.title != null ? startTrack.title
                : StringResolver.get(activity, R.string.BeliefGrowtheditSurroundingToer));

        // Default aspect; real dims arrive via onVideoSizeChanged
        lastVideoWidth = 16;
        lastVideoHeight = 9;

        ensureServiceAndSession();

        // Paused only if actually playing, so a paused audio player is left untouched.
        if (activity.mController != null && activity.mController.isPlaying()) {
            activity.mController.pause();
        }
        if (videoPlayerView != null) {
            videoPlayerView.setUseController(true);
            videoPlayerView.setControllerAutoShow(false);
            videoPlayerView.hideController();
        }

        QueueTrack npInfo = new QueueTrack(startTrack, activity);
        if (activity.playerSheetManager != null) {
            activity.playerSheetManager.onVideoStarted(npInfo);
        }
        // Docked: the mini player shows the video, so the floating window stays invisible and
        // needs no reveal.
        if (activity.playerSheetManager != null && activity.playerSheetManager.isVideoDocked()) {
            isFirstVideoSizeFrame = false;
            // Docked: the mini player shows the video, the floating window stays hidden
            videoPlayerWindow.setVisibility(View.INVISIBLE);
        } else {
            if (videoPlayerView != null && exoPlayer != null) {
                videoPlayerView.setPlayer(exoPlayer);
            }
            // A window already visible and revealed just snaps to full scale; otherwise it is
            // shown invisible and untouchable, waiting for the first frame with the timed fallback
            // armed.
            boolean alreadySized = videoPlayerWindow.getVisibility() == View.VISIBLE
                    && !isFirstVideoSizeFrame;
            if (alreadySized) {
                isFirstVideoSizeFrame = false;
                videoPlayerWindow.animate().cancel();
                videoCardView.setTouchPassthrough(false);
                videoPlayerWindow.setScaleX(1f);
                videoPlayerWindow.setScaleY(1f);
                videoPlayerWindow.setAlpha(1f);
            } else {
                isFirstVideoSizeFrame = true;
                videoPlayerWindow.animate().cancel();
                videoPlayerWindow.setAlpha(0f);
                videoPlayerWindow.setScaleX(0.8f);
                videoPlayerWindow.setScaleY(0.8f);
                videoCardView.setTouchPassthrough(true);
                videoPlayerWindow.setVisibility(View.VISIBLE);
                scheduleFirstFrameRevealFallback(videoPresentationGeneration, 0);
            }
        }

        List<MediaItem> mediaItems = new ArrayList<>();
        for (LocalTrack t : validTracks) {
            mediaItems.add(buildMediaItem(t));
        }
        if (exoPlayer != null) {
            // Raised before the items are replaced so the pause callback fired during the switch
            // does not save a position.
            isSwitchingTrack = true;
            exoPlayer.setMediaItems(mediaItems, adjustedStart, 0);
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }

        publishVideoState();

        // The window always returns to its floating size here, at the saved translation or the
        // default corner.
        isFullscreen = false;
        isPipMode = false;
        setWindowedSize();
        if (savedTranslationX >= 0 && savedTranslationY >= 0) {
            videoPlayerWindow.setTranslationX(savedTranslationX);
            videoPlayerWindow.setTranslationY(savedTranslationY);
        } else {
            setInitialPosition();
        }
    }

    /**
     * Runs work on the database thread; after release() the work is silently dropped.
     */
    void runOnVideoDbExecutor(Runnable r) {
        try { videoDbExecutor.execute(r); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Clears any pending seek and remembers which video the coming result belongs to; the result
     * is applied on the UI thread only if that video is still current and no forced seek has been
     * set since.
     */
    private void loadSavedPositionAsync(@NonNull String videoId, @NonNull String tag) {
        pendingSeekPosition = NO_PENDING_SEEK;
        pendingSeekTrackId = videoId;
        pendingSeekForce = false;   // short-video skip + remember-video-position gate apply
        try {
            videoDbExecutor.execute(() -> {
                try {
                    long pos = VideoDatabase.getInstance(activity).getVideoPosition(videoId);
                    activity.runOnUiThread(() -> {
                        if (currentTrack == null || !videoId.equals(currentTrack.videoId)) return;
                        // A forced (snapshot) seek set meanwhile takes priority over the stored
                        // value.
                        if (pendingSeekForce) return;
                        pendingSeekPosition = pos;
                        try { Diagnostics.i("VideoPlayer: " + tag + " restore trackId=" + videoId + " pos=" + pos); }
                        catch (Exception ignored) {}
                        applyPendingSeek();
                    });
                } catch (Exception e) {
                    try { Diagnostics.w("VideoPlayer: load saved position failed: " + e.getMessage()); }
                    catch (Exception ignored) { Diagnostics.w("VideoPlayer: load saved position failed"); }
                    Logger.printStackTrace(e);
                }
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Consumes the pending seek only when it matches the current track and the player is READY;
     * otherwise it stays pending for a later READY. All three pending fields are cleared before
     * the seek, so each value is used at most once.
     */
    private void applyPendingSeek() {
        if (exoPlayer == null || currentTrack == null) return;
        if (pendingSeekTrackId == null || !pendingSeekTrackId.equals(currentTrack.videoId)) return;
        if (pendingSeekPosition == NO_PENDING_SEEK) return;
        if (exoPlayer.getPlaybackState() != Player.STATE_READY) return;
        long seekMs = pendingSeekPosition;
        boolean forced = pendingSeekForce;
        pendingSeekPosition = NO_PENDING_SEEK;
        pendingSeekTrackId = null;
        pendingSeekForce = false;
        if (seekMs <= 0) return;
        // Auto-restore must respect Remember Video Position; forced
        // seeks (session restore) bypass this gate
        if (!forced) {
            // Example: long-only on and a 3-minute video (180000 < 300000 ms) gets no restore.
            // When the player does not know the duration yet, the track's stored duration is used
            // instead.
            if (!isRememberPositionEnabled()) return;
            long duration = exoPlayer.getDuration();
            if (duration <= 0 && currentTrack.durationMs > 0) {
                duration = currentTrack.durationMs;
            }
            if (isRememberPositionLongOnlyEnabled()
                    && duration > 0 && duration < LONG_VIDEO_THRESHOLD_MS) {
                return;
            }
        }
        try { Diagnostics.i("VideoPlayer: seek applied pos=" + seekMs
                + " trackId=" + currentTrack.videoId
                + (forced ? " (restore)" : "")); }
        catch (Exception ignored) {}
        exoPlayer.seekTo(seekMs);
    }

    /**
     * Defaults to off when the preference is missing or cannot be read.
     */
    private boolean isRememberPositionEnabled() {
        try {
            String key = StringResolver.get(activity, R.string.ZabajKingAgoModernPresence);
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
            return p.getBoolean(key, false);
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: read remember-position pref failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("VideoPlayer: read remember-position pref failed"); }
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Defaults to on when missing or unreadable, so short videos skip saving and restoring unless
     * the user turns this off.
     */
    private boolean isRememberPositionLongOnlyEnabled() {
        try {
            String key = StringResolver.get(activity, R.string.IncreaseBatsAlthough);
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
            return p.getBoolean(key, true);
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: read long-only pref failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("VideoPlayer: read long-only pref failed"); }
            Logger.printStackTrace(e);
            return true;
        }
    }

    /**
     * Plain stop, with the fade-out used for the close button, errors and end of playback.
     */
    public void stopVideo() {
        stopVideo(false);
    }

    /**
     * Tears the presentation down: clears caches, snap and PiP state, saves the position while
     * currentTrack is still set, stops the player without releasing it, releases the session,
     * hides the window and restores the activity UI and orientation. Does nothing when no track is
     * active.
     */
    public void stopVideo(boolean dismissed) {
        if (currentTrack == null) return;
        Diagnostics.i("VideoPlayer: stopVideo dismissed=" + dismissed);
        videoPresentationGeneration++;
        isFirstVideoSizeFrame = false;
        cancelDockMorph();
        isSwitchingTrack = false;
        stopPositionSaveTick();
        cacheAspectRatio = null;
        cacheSourceRect = null;
        cacheDocked = null;
        wasDockedBeforePip = false;
        isExitingPip = false;
        disableAutoPip();
        deferOrientationLock = false;

        if (snapAnimator != null) {
            snapAnimator.cancel();
            snapAnimator = null;
        }
        snapFraction = 0f;
        isSnapping = false;
        snappedTargetType = 0;

        // Must come before currentTrack is cleared, since the save reads it.
        saveVideoPosition();
        currentTrack = null;
        sPendingSnapshot = null;  // cancel persisted snapshot
        if (activity.playerSheetManager != null) {
            activity.playerSheetManager.onVideoStopped();
        }

        // The player is only stopped so the next playVideo can reuse it; release() is what frees
        // it.
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
        sActiveVideoMediaSession = null;
        if (PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().setVideoMediaSession(null);
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        videoPlayerWindow.animate().cancel();

        // In PiP, send the task to the background
        if (isPipMode) {
            try { Diagnostics.i("VideoPlayer: stopVideo called in PiP, moving task to back"); }
            catch (Exception ignored) {}
            activity.moveTaskToBack(true);
        }

        // Fullscreen and PiP hide the window at once, since a shrink animation would play over the
        // full-size view.
        if (isFullscreen || isPipMode) {
            resetWindowVisuals(View.GONE);
        } else {
            // Dismissed by drag: shrink away; otherwise fade out
            if (dismissed) {
                // A drag dismissal shrinks to nothing over 250 ms; a normal stop fades to 80%
                // scale over 300 ms. Both end hidden with their visuals reset.
                videoPlayerWindow.animate()
                        .alpha(0f)
                        .scaleX(0.0f)
                        .scaleY(0.0f)
                        .setDuration(250)
                        .setInterpolator(new AccelerateInterpolator())
                        .withEndAction(() -> resetWindowVisuals(View.GONE))
                        .start();
            } else {
                videoPlayerWindow.animate()
                        .alpha(0f)
                        .scaleX(0.8f)
                        .scaleY(0.8f)
                        .setDuration(300)
                        .setInterpolator(new AccelerateInterpolator())
                        .withEndAction(() -> resetWindowVisuals(View.GONE))
                        .start();
            }
        }

        publishVideoState();

        // Fullscreen teardown mirrors exitFullscreen without the size transition.
        if (isFullscreen) {
            restoreActivityViews();
            showSystemUi();
            isFullscreen = false;
            View rootContainer = activity.findViewById(R.id.bandacanadayediaoadministrationedit);
            if (rootContainer != null) {
                rootContainer.setFitsSystemWindows(true);
                ViewCompat.requestApplyInsets(rootContainer);
            }
        } else if (isPipMode) {
            restoreActivityViews();
        }

        isPipMode = false;
        lockPortrait();
    }

    /**
     * Final teardown: invalidates callbacks, removes the layout listener, stops and frees the
     * player and session, and shuts the database thread down. shutdown still runs already queued
     * tasks, so the position saved just before is written.
     */
    public void release() {
        Diagnostics.i("VideoPlayer: release");
        videoPresentationGeneration++;
        isFirstVideoSizeFrame = false;
        cancelDockMorph();
        stopPositionSaveTick();
        deferOrientationLock = false;
        if (lockPortraitFallback != null) {
            try { videoPlayerWindow.removeCallbacks(lockPortraitFallback); } catch (Exception ignored) {}
            lockPortraitFallback = null;
        }

        if (snapAnimator != null) {
            snapAnimator.cancel();
            snapAnimator = null;
        }

        // The sheet callback is skipped when the activity is already going away.
        if (activity.playerSheetManager != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.playerSheetManager.onVideoStopped();
        }

        saveVideoPosition();

        if (layoutChangeListener != null) {
            View parent = (View) videoPlayerWindow.getParent();
            if (parent != null) parent.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }

        if (exoPlayer != null) {
            exoPlayer.stop();
        }
        sActiveVideoMediaSession = null;
        if (PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().setVideoMediaSession(null);
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        videoDbExecutor.shutdown();
    }

    /**
     * Must be forwarded from the activity; once the device reports portrait, the deferred lock is
     * applied and the 500 ms fallback becomes a no-op.
     */
    public void onConfigurationChanged(@NonNull android.content.res.Configuration newConfig) {
        // Apply the deferred lock once the device is back in portrait
        if (deferOrientationLock && newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            deferOrientationLock = false;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    /**
     * Tracks PiP changes. On entry it records the presentation, moves a docked video into the
     * floating view, clears snap state, fills the PiP window without controls and arms the exit
     * hint. On exit it returns to fullscreen, dock or the floating position.
     */
    public void onPipModeChanged(boolean isInPip) {
        Diagnostics.d("VideoPlayer: onPipModeChanged: isInPip=" + isInPip);
        // Cached params are cleared so the next arm call always sends fresh params after the mode
        // change.
        cacheAspectRatio = null;
        cacheSourceRect = null;
        cacheDocked = null;
        if (dockMorphAnimator != null) {
            dockMorphAnimator.end();
        }
        isPipMode = isInPip;
        if (isInPip) {
            wasFullscreenBeforePip = isFullscreen;
            wasDockedBeforePip = activity.playerSheetManager != null && activity.playerSheetManager.isVideoDocked();
            if (wasDockedBeforePip) {
                // Move playback from the mini player to the PiP window
                PlayerView.switchTargetView(exoPlayer,
                        activity.playerSheetManager.getMiniVideoPlayerView(),
                        videoPlayerView);
                activity.playerSheetManager.setVideoDocked(false);
            }
            if (snapAnimator != null) {
                snapAnimator.cancel();
                snapAnimator = null;
            }
            snapFraction = 0f;
            isSnapping = false;
            snappedTargetType = 0;
            isDragPoppingInProgress = false;
            if (activity.playerSheetManager != null) {
                activity.playerSheetManager.setMiniLyricsAsDropTarget(false);
            }
            hideDismissTarget();
            resetWindowVisuals(View.VISIBLE);
            hideActivityViews();
            videoPlayerView.setUseController(false);
            android.view.ViewGroup.LayoutParams videoLP = videoPlayerWindow.getLayoutParams();
            if (videoLP != null) {
                videoLP.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                videoLP.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                videoPlayerWindow.setLayoutParams(videoLP);
            }
            videoPlayerWindow.setTranslationX(0f);
            videoPlayerWindow.setTranslationY(0f);
            videoCardView.setRadius(0f);
            videoCardView.setCardElevation(0f);

            armPipExitSourceRect();
        } else {
            // A finishing activity needs no restored layout.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Left set only on the floating path, where the layout listener restores the saved
            // position in the resized parent; fullscreen and dock clear it because that listener
            // must not reposition them.
            isExitingPip = true;
            videoPlayerView.setUseController(true);
            if (wasFullscreenBeforePip) {
                hideActivityViews();
                setFullscreenSize();
                hideSystemUi();
                isExitingPip = false;
            } else {
                restoreActivityViews();
                if (wasDockedBeforePip) {
                    isExitingPip = false;
                    dockVideo();
                } else {
                    setWindowedSize();
                    if (savedTranslationX >= 0 && savedTranslationY >= 0) {
                        videoPlayerWindow.setTranslationX(savedTranslationX);
                        videoPlayerWindow.setTranslationY(savedTranslationY);
                    } else {
                        setInitialPosition();
                    }
                }
            }
            wasDockedBeforePip = false;
        }
    }

    /**
     * Mini player refresh, only while the video is docked there.
     */
    private void refreshDockedMiniIfNeeded(boolean updateProgress) {
        if (activity.playerSheetManager != null && activity.playerSheetManager.isVideoDocked()) {
            activity.playerSheetManager.refreshMiniIconState();
            if (updateProgress) activity.playerSheetManager.updateMiniProgress();
        }
    }

    /**
     * Posts the video state on the EventBus; with no track it posts a stopped event with id -1.
     * isPaused is true only when READY and not playing, so buffering, idle and ended report as
     * neither playing nor paused.
     */
    private void publishVideoState() {
        try {
            if (currentTrack != null) {
                boolean isPlaying = isVideoPlaying();
                boolean isPaused = exoPlayer != null && !isPlaying && exoPlayer.getPlaybackState() == Player.STATE_READY;
                EventBus.getDefault().post(new Events.VideoStateChangedEvent(currentTrack.videoId, currentTrack.id, isPlaying, isPaused, false));
            } else {
                EventBus.getDefault().post(new Events.VideoStateChangedEvent(null, -1, false, false, true));
            }
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: publishVideoState failed: " + e.getMessage()); }
            catch (Exception ignore) {Diagnostics.w("VideoPlayer: publishVideoState failed"); }
            Logger.printStackTrace(e);
        }
    }

    private void hideActivityViews() {
        activity.setSecondaryUiVisible(false);
    }

    private void restoreActivityViews() {
        activity.setSecondaryUiVisible(true);
    }

    /**
     * Stores the position unless the remember-position preference is off; finished or short videos
     * are stored as 0. Example: a 10-minute video at 580 s has 20 s left, under 30 s, so 0 is
     * stored. A 50 s video at 48 s gives 4800000 >= 4750000 (95%), so 0 as well. With an unknown
     * duration the raw position is kept.
     */
    private void saveVideoPosition(LocalTrack track, long pos, long duration) {
        if (track == null || track.videoId == null || !isRememberPositionEnabled()) return;
        try {
            if (duration <= 0) duration = track.durationMs;

            // Short videos (when long-only is on) and nearly finished ones are stored as 0
            boolean cleared = false;
            // With long-only on, a short video stores 0, which also wipes any position it held
            // before.
            if (isRememberPositionLongOnlyEnabled()
                    && duration > 0 && duration < LONG_VIDEO_THRESHOLD_MS) {
                cleared = true;
            } else if (duration > 0) {
                if (duration > 60_000 && (duration - pos) <= NEAR_END_MS) {
                    cleared = true;
                } else if (pos * 100 >= duration * NEAR_END_PERCENT) {
                    cleared = true;
                }
            }
            if (cleared) {
                saveVideoPositionAsync(track.videoId, 0L);
                return;
            }
            saveVideoPositionAsync(track.videoId, pos);
        } catch (Exception e) {
            try { Diagnostics.e("VideoPlayer: save position failed: " + e.getMessage()); }
            catch (Exception ignore) { Diagnostics.e("VideoPlayer: save position failed"); }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Writes on the database thread; a null id is ignored and a shut-down executor drops the
     * write.
     */
    private void saveVideoPositionAsync(String videoId, long pos) {
        if (videoId == null) return;
        try {
            videoDbExecutor.execute(() -> {
                try {
                    VideoDatabase.getInstance(activity).saveVideoPosition(videoId, pos);
                } catch (Exception e) {
                    try { Diagnostics.e("VideoPlayer: DB save position failed: " + e.getMessage()); }
                    catch (Exception ignored) { Diagnostics.e("VideoPlayer: DB save position failed"); }
                    Logger.printStackTrace(e);
                }
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Saves the live position and player duration of the current track; nothing happens without a
     * player or track.
     */
    public void saveVideoPosition() {
        if (exoPlayer != null && currentTrack != null) {
            saveVideoPosition(currentTrack, exoPlayer.getCurrentPosition(), exoPlayer.getDuration());
        }
    }

    /**
     * apply() writes in the background; a failure is only logged.
     */
    private void saveWindowPosition() {
        try {
            activity.getSharedPreferences(WINDOW_PREFS, Activity.MODE_PRIVATE).edit()
                    .putFloat("window_x", savedTranslationX)
                    .putFloat("window_y", savedTranslationY)
                    .apply();
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: save window position failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("VideoPlayer: save window position failed"); }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Reveals the window if the first frame hasn't rendered yet. Checks every
     * 2.5 s; while still loading it retries up to the attempt limit, and it
     * gives up when the player is idle or ended.
     */
    private void scheduleFirstFrameRevealFallback(int generation, int attempt) {
        videoPlayerWindow.postDelayed(() -> {
            // Example: READY at the first check reveals at 2.5 s. A player still buffering is
            // checked again at 5, 7.5 and 10 s, and the check at attempt 3 reveals regardless. A
            // newer generation, an earlier reveal or a stop ends the chain.
            if (generation != videoPresentationGeneration || !isFirstVideoSizeFrame
                    || currentTrack == null || exoPlayer == null) {
                return;
            }
            if (isFullscreen || isPipMode || activity.isDestroyed() || activity.isFinishing()) return;
            if (activity.playerSheetManager != null && activity.playerSheetManager.isVideoDocked()) return;
            int state = exoPlayer.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) return;
            if (state != Player.STATE_READY && attempt + 1 < FIRST_FRAME_REVEAL_FALLBACK_TRIES) {
                scheduleFirstFrameRevealFallback(generation, attempt + 1);
                return;
            }
            Diagnostics.w("VideoPlayer: first frame not rendered, revealing card state=" + state
                    + " attempt=" + attempt);
            playEntranceAnimation();
        }, FIRST_FRAME_REVEAL_FALLBACK_MS);
    }

    /**
     * Reveals the window: sizes it, makes it touchable, waits one frame for layout, clamps it
     * inside the parent, then grows it from 80% scale and zero alpha with a slight overshoot. When
     * docked it only keeps the window invisible.
     */
    private void playEntranceAnimation() {
        if (activity.playerSheetManager != null && activity.playerSheetManager.isVideoDocked()) {
            videoPlayerWindow.setVisibility(View.INVISIBLE);
            return;
        }
        isFirstVideoSizeFrame = false;
        // Captured so the posted step is skipped if stop, a new play or fullscreen bumps the
        // generation within the frame.
        final int generation = videoPresentationGeneration;

        setWindowedSize();
        videoCardView.setTouchPassthrough(false);
        videoPlayerWindow.setVisibility(View.VISIBLE);

        // Wait a frame so the window is laid out at its new size
        videoPlayerWindow.post(() -> {
            if (generation != videoPresentationGeneration || currentTrack == null
                    || activity.isDestroyed() || activity.isFinishing()) return;
            if (isFullscreen || isPipMode) return;
            if (activity.playerSheetManager != null
                    && activity.playerSheetManager.isVideoDocked()) return;
            // Keep the resized window inside the parent
            View parent = (View) videoPlayerWindow.getParent();
            if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
                float density = activity.getResources().getDisplayMetrics().density;
                float pad = 16 * density;
                float bottomClearance = floatingBottomClearance(density);
                float dragW = videoPlayerWindow.getWidth(), dragH = videoPlayerWindow.getHeight();
                // Uses the laid-out size, which the posted frame now reflects, with 16dp padding
                // and the mini player clearance at the bottom.
                float tx = clamp(videoPlayerWindow.getTranslationX(), pad, parent.getWidth() - dragW - pad);
                float ty = clamp(videoPlayerWindow.getTranslationY(), pad, parent.getHeight() - dragH - bottomClearance);
                applyAndPersistTranslation(tx, ty);
            }
            videoPlayerWindow.animate().cancel();
            videoPlayerWindow.setAlpha(0f);
            videoPlayerWindow.setScaleX(0.8f);
            videoPlayerWindow.setScaleY(0.8f);
            videoPlayerWindow.setVisibility(View.VISIBLE);

            videoPlayerWindow.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(450)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.1f))
                    .withEndAction(this::updatePipParamsForEntry)
                    .start();
        });
    }

    /**
     * Enters PiP only while playback is active (playWhenReady with BUFFERING or READY) and the
     * device supports PiP. It records the parent's screen bounds for the exit hint, and uses the
     * visible rect of the dock target when docked, or of the window otherwise, as the entry hint.
     */
    public void enterPipMode() {
        if (exoPlayer == null) {
            try { Diagnostics.i("PiP/enterPipMode skip: exoNull"); }
            catch (Exception ignored) {}
            return;
        }
        int state = exoPlayer.getPlaybackState();
        if (!exoPlayer.getPlayWhenReady()
                || (state != Player.STATE_BUFFERING && state != Player.STATE_READY)) {
            try { Diagnostics.i("PiP/enterPipMode skip: not active state=" + state
                    + " pwr=" + exoPlayer.getPlayWhenReady()); }
            catch (Exception ignored) {}
            return;
        }
        Diagnostics.i("VideoPlayer: enterPipMode");
        try {
            if (!activity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                Diagnostics.w("VideoPlayer: FEATURE_PICTURE_IN_PICTURE not supported by system");
                return;
            }

            // Record parent position and size for the PiP exit source rect
            View parent = (View) videoPlayerWindow.getParent();
            if (parent != null) {
                // Screen location, since armPipExitSourceRect builds its hint in screen
                // coordinates.
                parent.getLocationOnScreen(parentLocationBeforePip);
                parentWidthBeforePip = parent.getWidth();
                parentHeightBeforePip = parent.getHeight();
            } else {
                parentLocationBeforePip[0] = 0;
                parentLocationBeforePip[1] = 0;
                parentWidthBeforePip = 0;
                parentHeightBeforePip = 0;
            }

            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            builder.setAspectRatio(clampAspectRatio(lastVideoWidth, lastVideoHeight));

            Rect sourceRect = new Rect();
            View hintView = (activity.playerSheetManager != null
                        && activity.playerSheetManager.isVideoDocked())
                    ? (activity.playerSheetManager != null
                    ? activity.playerSheetManager.getMiniVideoDockTarget()
                    : null)
                    : videoPlayerWindow;

            // No hint is set when the view has no visible area; the system then animates without
            // one.
            if (hintView != null && hintView.getGlobalVisibleRect(sourceRect)) {
                builder.setSourceRectHint(sourceRect);
            }

            activity.enterPictureInPictureMode(builder.build());
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: enterPictureInPictureMode failed: " + e.getMessage()); }
            catch (Exception ignore) {}
            Logger.printStackTrace(e);
        }
    }

    /**
     * Unknown dimensions fall back to 16:9. Extreme ratios are replaced by the limit values.
     * Example: 720x1800 is 0.4, below 0.4184, so it becomes 1000:2390; 1080x2340 (about 0.46)
     * passes unchanged.
     */
    private static Rational clampAspectRatio(int videoWidth, int videoHeight) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            videoWidth = 16;
            videoHeight = 9;
        }
        float aspect = (float) videoWidth / (float) videoHeight;
        // Keep within the aspect range PiP accepts
        if (aspect < 0.4184f) {
            videoWidth = 1000;
            videoHeight = 2390;
        } else if (aspect > 2.39f) {
            videoWidth = 2390;
            videoHeight = 1000;
        }
        return new Rational(videoWidth, videoHeight);
    }

    /**
     * Pre-arms PiP params (aspect ratio and source rect hint) without entering,
     * while video is active. Skips the update when nothing changed.
     */
    public void updatePipParamsForEntry() {
        // PiP params are armed only for active playback outside PiP; PiP itself updates the aspect
        // in onVideoSizeChanged.
        if (exoPlayer == null || isPipMode) {
            try { Diagnostics.d("PiP/arm skip: exoNull=" + (exoPlayer == null)
                    + " isPip=" + isPipMode); }
            catch (Exception ignored) {}
            return;
        }
        int state = exoPlayer.getPlaybackState();
        if (!exoPlayer.getPlayWhenReady()
                || (state != Player.STATE_BUFFERING && state != Player.STATE_READY)) {
            try { Diagnostics.d("PiP/arm skip: not active state=" + state
                    + " pwr=" + exoPlayer.getPlayWhenReady()); }
            catch (Exception ignored) {}
            return;
        }
        try {
            if (!activity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                try { Diagnostics.d("PiP/arm skip: no system feature"); }
                catch (Exception ignored) {}
                return;
            }
            Rational ratio = clampAspectRatio(lastVideoWidth, lastVideoHeight);
            boolean isDocked = activity.playerSheetManager != null
                    && activity.playerSheetManager.isVideoDocked();
            android.graphics.Rect srcHint = new android.graphics.Rect();
            View hintView = (activity.playerSheetManager != null
                        && activity.playerSheetManager.isVideoDocked())
                    ? (activity.playerSheetManager != null
                    ? activity.playerSheetManager.getMiniVideoDockTarget()
                    : null)
                    : videoPlayerWindow;
            // A hidden or empty view gives a null hint, which is also what gets cached.
            if (hintView == null || !hintView.getGlobalVisibleRect(srcHint)
                    || srcHint.width() <= 0 || srcHint.height() <= 0) {
                srcHint = null;
            }
            // Same ratio, hint and docked state as last time: nothing is sent. Rect equality
            // compares coordinates, so a moved window does update.
            if (equalNullable(cacheAspectRatio, ratio)
                    && equalNullable(cacheSourceRect, srcHint)
                    && equalNullable(cacheDocked, isDocked)) {
                return;
            }
            cacheAspectRatio = ratio;
            cacheDocked = isDocked;
            // A copy is cached so later changes to srcHint cannot alter the cached value.
            cacheSourceRect = srcHint != null ? new android.graphics.Rect(srcHint) : null;
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            builder.setAspectRatio(ratio);
            if (srcHint != null) {
                builder.setSourceRectHint(srcHint);
            }
            // Auto-enter is set false explicitly on API 31 and later, so arming never turns
            // automatic PiP on.
            if (Build.VERSION.SDK_INT >= 31) {
                builder.setAutoEnterEnabled(false);
            }
            activity.setPictureInPictureParams(builder.build());
            try {
                Diagnostics.d("PiP/armed docked=" + isDocked
                        + " sdk=" + Build.VERSION.SDK_INT);
            } catch (Exception ignored) {}
        } catch (Exception e) {
            try { Diagnostics.w("PiP/arm params failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("PiP/arm params failed"); }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Turns off PiP auto-enter (API 31+).
     */
    public void disableAutoPip() {
        // Skipped in PiP, where replacing the params would drop the aspect ratio in use.
        if (isPipMode) return;
        try {
            if (!activity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE)) return;
            if (Build.VERSION.SDK_INT < 31) return;
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            builder.setAutoEnterEnabled(false);
            activity.setPictureInPictureParams(builder.build());
        } catch (Exception e) {
            try { Diagnostics.w("PiP/disarm failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("PiP/disarm failed"); }
            Logger.printStackTrace(e);
            return;
        }
        try { Diagnostics.i("PiP/disarmed: autoEnter off"); }
        catch (Exception ignored) {}
    }

    /**
     * Reconciles the active video-only queue with the current video list so removed tracks leave
     * the MediaItem queue and newly visible tracks join at their list position.
     */
    public void syncQueueWithList(List<LocalTrack> list) {
        // Example: queue [a, b, c, d] with c current and list [a, d, e, c]. The removal pass drops
        // b, so c moves to index 1. The insertion pass puts e at min(2, 3) = 2, giving [a, c, e,
        // d]; the final lookup confirms c at 1. Entries already queued keep their relative order.
        if (videoQueue == null || videoQueue.isEmpty() || list == null) return;
        try {
            List<LocalTrack> visibleTracks = new ArrayList<>();
            Set<String> visibleIds = new HashSet<>();
            for (LocalTrack track : list) {
                if (track == null || track.videoId == null || track.uri == null) continue;
                // Only the first copy of a repeated videoId counts, and entries without an id or
                // uri are left out.
                if (visibleIds.add(track.videoId)) {
                    visibleTracks.add(track);
                }
            }

            String currentVideoId = (currentQueueIndex >= 0 && currentQueueIndex < videoQueue.size())
                    ? videoQueue.get(currentQueueIndex).videoId
                    : null;

            // Walking backward keeps the indexes below i valid for both the queue and the player's
            // matching removal.
            for (int i = videoQueue.size() - 1; i >= 0; i--) {
                LocalTrack queued = videoQueue.get(i);
                if (queued == null || queued.videoId == null || visibleIds.contains(queued.videoId)) continue;
                videoQueue.remove(i);
                if (exoPlayer != null) {
                    try { exoPlayer.removeMediaItem(i); } catch (Exception ignored) {}
                }
                if (i < currentQueueIndex) {
                    currentQueueIndex--;
                } else if (i == currentQueueIndex && currentQueueIndex >= videoQueue.size()) {
                    currentQueueIndex = videoQueue.size() - 1;
                }
            }

            // If nothing of the old queue is still visible, the session ends.
            if (videoQueue.isEmpty()) {
                stopVideo();
                return;
            }

            Set<String> queuedIds = new HashSet<>();
            for (LocalTrack queued : videoQueue) {
                if (queued.videoId != null) queuedIds.add(queued.videoId);
            }

            for (int i = 0; i < visibleTracks.size(); i++) {
                LocalTrack visible = visibleTracks.get(i);
                if (visible.videoId == null || queuedIds.contains(visible.videoId)) continue;
                // New entries go to their list position, capped at the queue's end.
                int insertIndex = Math.min(i, videoQueue.size());
                videoQueue.add(insertIndex, visible);
                queuedIds.add(visible.videoId);
                if (exoPlayer != null) {
                    try { exoPlayer.addMediaItem(insertIndex, buildMediaItem(visible)); }
                    catch (Exception ignored) {}
                }
                if (insertIndex <= currentQueueIndex) {
                    currentQueueIndex++;
                }
            }

            // The adjustments above can leave the index off after many edits; the final lookup by
            // id decides whenever the current video is still queued.
            if (currentVideoId != null) {
                int reconciledIndex = indexOfVideoId(currentVideoId);
                if (reconciledIndex >= 0) currentQueueIndex = reconciledIndex;
            }
            try { Diagnostics.d("VideoPlayer: queue reconciled size=" + videoQueue.size()
                    + " current=" + currentQueueIndex); }
            catch (Exception ignored) {}
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: syncQueueWithList failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("VideoPlayer: syncQueueWithList failed"); }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Moves one entry in both the queue and the player and keeps the current index on the same
     * video. Example: moving index 1 to 3 with current 2 shifts current to 1; moving 3 to 0 with
     * current 2 shifts it to 3.
     */
    public void moveQueueItem(int fromIndex, int toIndex) {
        if (videoQueue == null || videoQueue.isEmpty()) return;
        if (fromIndex < 0 || fromIndex >= videoQueue.size()) return;
        if (toIndex < 0 || toIndex >= videoQueue.size()) return;
        if (fromIndex == toIndex) return;
        try {
            LocalTrack moved = videoQueue.remove(fromIndex);
            videoQueue.add(toIndex, moved);
            if (currentQueueIndex == fromIndex) {
                currentQueueIndex = toIndex;
            } else if (fromIndex < currentQueueIndex && toIndex >= currentQueueIndex) {
                currentQueueIndex--;
            } else if (fromIndex > currentQueueIndex && toIndex <= currentQueueIndex) {
                currentQueueIndex++;
            }
            if (exoPlayer != null) {
                exoPlayer.moveMediaItem(fromIndex, toIndex);
            }
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: moveQueueItem failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("VideoPlayer: moveQueueItem failed"); }
            Logger.printStackTrace(e);
        }
    }

    /**
     * An index of 0 (already first) or -1 (not queued) is left alone.
     */
    public void moveQueueItemToTop(String videoId) {
        if (videoQueue == null || videoQueue.isEmpty() || videoId == null) return;
        int idx = indexOfVideoId(videoId);
        if (idx <= 0) return;
        moveQueueItem(idx, 0);
    }

    /**
     * Out-of-range targets and unknown ids are ignored before moveQueueItem validates again.
     */
    public void moveQueueItemByVideoId(@Nullable String videoId, int toIndex) {
        if (videoQueue == null || videoQueue.isEmpty() || videoId == null) return;
        int fromIndex = indexOfVideoId(videoId);
        if (fromIndex < 0 || toIndex < 0 || toIndex >= videoQueue.size()) return;
        moveQueueItem(fromIndex, toIndex);
    }

    /**
     * Clearing the listener stops an earlier hide's end action from setting the target to GONE at
     * the end of this show animation.
     */
    private void showDismissTarget() {
        if (videoDismissTarget == null) return;
        videoDismissTarget.animate().cancel();
        videoDismissTarget.animate().setListener(null);
        videoDismissTarget.setVisibility(View.VISIBLE);
        videoDismissTarget.setAlpha(0f);
        videoDismissTarget.setScaleX(0.5f);
        videoDismissTarget.setScaleY(0.5f);
        videoDismissTarget.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(200)
                .setInterpolator(new android.view.animation.OvershootInterpolator(1.0f))
                .start();
    }

    private void hideDismissTarget() {
        if (videoDismissTarget == null) return;
        videoDismissTarget.animate().cancel();
        videoDismissTarget.animate()
                .alpha(0f)
                .scaleX(0.5f)
                .scaleY(0.5f)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        videoDismissTarget.setVisibility(View.GONE);
                        // Zero bounds make onDrag use its fallback target, 56dp and centred 24dp
                        // above the bottom, until the view is laid out again.
                        videoDismissTarget.layout(0, 0, 0, 0);
                    }
                })
                .start();
    }

    /**
     * Returns to the idle orientation. On tablets that is applied at once. On a landscape phone
     * the lock waits until onConfigurationChanged sees portrait, with a 500 ms fallback that
     * forces it anyway; a portrait phone locks at once.
     */
    private void lockPortrait() {
        if (MainActivity.isTablet(activity)) {
            activity.setRequestedOrientation(MainActivity.idleOrientation(activity));
        } else if (activity.getResources().getConfiguration().orientation
                   == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            deferOrientationLock = true;
            if (lockPortraitFallback != null) {
                videoPlayerWindow.removeCallbacks(lockPortraitFallback);
            }
            lockPortraitFallback = () -> {
                if (!activity.isFinishing() && !activity.isDestroyed() && deferOrientationLock) {
                    deferOrientationLock = false;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                }
            };
            videoPlayerWindow.postDelayed(lockPortraitFallback, 500);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    private void startPositionSaveTick() {
        // Removed first so at most one tick is ever pending.
        tickHandler.removeCallbacks(positionSaveTick);
        tickHandler.postDelayed(positionSaveTick, POSITION_SAVE_TICK_MS);
    }

    private void stopPositionSaveTick() {
        tickHandler.removeCallbacks(positionSaveTick);
    }

    private void hideSystemUi() {
        androidx.core.view.WindowInsetsControllerCompat controller =
                androidx.core.view.WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        if (controller != null) {
            controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());
            // Bars reappear on a swipe and hide again by themselves, so the video stays
            // fullscreen.
            controller.setSystemBarsBehavior(
                    androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    private void showSystemUi() {
        androidx.core.view.WindowInsetsControllerCompat controller =
                androidx.core.view.WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        if (controller != null) {
            controller.show(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Returns the window to full scale and opacity, makes it accept touches and applies the given
     * visibility.
     */
    private void resetWindowVisuals(int visibility) {
        videoCardView.setTouchPassthrough(false);
        videoPlayerWindow.setVisibility(visibility);
        videoPlayerWindow.setScaleX(1);
        videoPlayerWindow.setScaleY(1);
        videoPlayerWindow.setAlpha(1f);
    }

    /**
     * Docks the video into the mini player. It animates a morph into the dock only when a floating
     * drag is snapped onto the dock and animators are enabled; otherwise finishDock switches the
     * surface at once.
     */
    public void dockVideo() {
        if (this.currentTrack == null
                || this.exoPlayer == null
                || activity.playerSheetManager == null) {
            return;
        }
        Diagnostics.i("VideoPlayer: dockVideo");
        boolean snapping = isSnapping
                && snappedTargetType == 2
                && !isFullscreen
                && !isPipMode
                && videoPlayerWindow.isShown()
                && ValueAnimator.areAnimatorsEnabled();
        deferOrientationLock = false;
        activity.setRequestedOrientation(MainActivity.idleOrientation(activity));
        if (snapAnimator != null) {
            snapAnimator.cancel();
            snapAnimator = null;
        }
        cancelDockMorph();
        RectF dockBounds = dockBounds();
        if (!snapping || dockBounds == null
                || videoPlayerWindow.getWidth() <= 0 || videoPlayerWindow.getHeight() <= 0) {
            finishDock();
            return;
        }
        RectF start = floatingBounds();
        // The card radius is scaled with the window so the morph starts at the corner size the
        // user sees.
        float startRadius = videoCardView.getRadius() * videoPlayerWindow.getScaleX();
        snapFraction = 0f;
        isSnapping = false;
        snappedTargetType = 0;
        PlayerView miniVideo = activity.playerSheetManager.getMiniVideoPlayerView();
        if (miniVideo != null) {
            // The mini view is made visible but transparent so it is laid out before finishDock
            // shows it.
            miniVideo.setAlpha(0f);
            miniVideo.setVisibility(View.VISIBLE);
        }
        // Ends at the dock's 5dp corner radius.
        beginDockMorph(start, dockBounds, startRadius, 5 * density(), false, false);
    }

    /**
     * Animates snapFraction toward 0 or 1 over 150 ms, shrinking the window to half size when
     * fully snapped and moving it with updatePosition; the chosen target is enlarged (1.3x
     * dismiss, 1.6x dock) and both targets return to 1x on release.
     */
    private void animateSnap(float targetFraction) {
        if (snapAnimator != null) snapAnimator.cancel();
        if (videoDismissTarget != null) videoDismissTarget.animate().cancel();
        android.view.View miniVideoTarget = (activity.playerSheetManager != null)
                ? activity.playerSheetManager.getMiniVideoDockTarget() : null;
        if (miniVideoTarget != null) miniVideoTarget.animate().cancel();

        // Enlarge the snapped target, shrink both back otherwise
        if (targetFraction > 0.5f) {
            if (snappedTargetType == 1 && videoDismissTarget != null) {
                videoDismissTarget.animate()
                        .scaleX(1.3f).scaleY(1.3f).setDuration(150).start();
            } else if (snappedTargetType == 2 && miniVideoTarget != null) {
                miniVideoTarget.animate()
                        .scaleX(1.6f).scaleY(1.6f).setDuration(150).start();
            }
        } else {
            if (videoDismissTarget != null) {
                videoDismissTarget.animate()
                        .scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
            }
            if (miniVideoTarget != null) {
                miniVideoTarget.animate()
                        .scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
            }
        }

        snapAnimator = ValueAnimator.ofFloat(snapFraction, targetFraction);
        snapAnimator.setDuration(150);
        snapAnimator.addUpdateListener(animation -> {
            snapFraction = (float) animation.getAnimatedValue();
            float scale = 1f - snapFraction * 0.5f;
            videoPlayerWindow.setScaleX(scale);
            videoPlayerWindow.setScaleY(scale);
            updatePosition();
        });
        snapAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Type is reset only when the animation ended unsnapped and no new snap started
                // meanwhile.
                if (targetFraction == 0f && !isSnapping) {
                    snappedTargetType = 0;
                }
            }
        });
        snapAnimator.start();
    }

    /**
     * Blends the finger position with the snap target. Example: currentDragX 100, target 500 and
     * fraction 0.4 give 100 * 0.6 + 500 * 0.4 = 260.
     */
    private void updatePosition() {
        float targetX = 0f;
        float targetY = 0f;
        if (snappedTargetType == 1 && videoDismissTarget != null) {
            // Target translation that centres the window on the dismiss target.
            targetX = videoDismissTarget.getX() + videoDismissTarget.getWidth() / 2f - videoPlayerWindow.getWidth() / 2f;
            targetY = videoDismissTarget.getY() + videoDismissTarget.getHeight() / 2f - videoPlayerWindow.getHeight() / 2f;
        } else if (snappedTargetType == 2
                && activity.playerSheetManager != null) {
            View mini = activity.playerSheetManager.getMiniVideoDockTarget();
            View parent = (View) videoPlayerWindow.getParent();
            if (mini != null && parent != null) {
                int[] parentLoc = new int[2];
                parent.getLocationOnScreen(parentLoc);
                View miniParent = (View) mini.getParent();
                int[] miniLoc = new int[2];
                miniParent.getLocationOnScreen(miniLoc);
                // The dock target lives in another hierarchy, so its parent's screen location
                // minus this parent's screen location converts it into this parent's coordinates.
                targetX = miniLoc[0] - parentLoc[0] + mini.getLeft()
                        + mini.getWidth() / 2f - videoPlayerWindow.getWidth() / 2f;
                targetY = miniLoc[1] - parentLoc[1] + mini.getTop()
                        + mini.getHeight() / 2f - videoPlayerWindow.getHeight() / 2f;
            }
        }
        float finalX = currentDragX * (1f - snapFraction) + targetX * snapFraction;
        float finalY = currentDragY * (1f - snapFraction) + targetY * snapFraction;
        videoPlayerWindow.setTranslationX(finalX);
        videoPlayerWindow.setTranslationY(finalY);
    }

    /**
     * Wires the close and fullscreen buttons and the drag gesture that snaps to dismiss or dock.
     */
    private void setupListeners() {
        btnVideoClose.setOnClickListener(v -> {
            Diagnostics.tap("VideoPlayer", "close");
            stopVideo();
        });

        btnVideoFullscreen.setOnClickListener(v -> {
            Diagnostics.tap("VideoPlayer", "fullscreen");
            toggleFullscreen();
        });

        videoCardView.setOnWindowDragListener(new DraggableCardView.OnWindowDragListener() {
            @Override
            public void onDragStart(float rawX, float rawY) {
                // Drags are ignored in fullscreen and PiP. A finger-free morph toward the floating
                // spot is finished so the drag can take over; a morph toward the dock blocks the
                // drag. During a drag-out morph the start values set by restoreFromDock are kept.
                if (isFullscreen || isPipMode) return;
                if (dockMorphAnimator != null && !dockMorphWithDrag) {
                    if (dockMorphRestoring) {
                        dockMorphAnimator.end();
                    } else {
                        return;
                    }
                }
                if (!dockMorphWithDrag) {
                    dragStartTranslationX = videoPlayerWindow.getTranslationX();
                    dragStartTranslationY = videoPlayerWindow.getTranslationY();
                    dragStartRawX = rawX;
                    dragStartRawY = rawY;
                    currentDragX = dragStartTranslationX;
                    currentDragY = dragStartTranslationY;
                }
                isSnapping = false;
                snappedTargetType = 0;
                snapFraction = 0f;
                // Shows the sheet or collapses it to the mini player so the dock target is on
                // screen during the drag.
                if (activity.playerSheetManager != null) {
                    if (!activity.playerSheetManager.isSheetVisible()) {
                        activity.playerSheetManager.show();
                    } else {
                        activity.playerSheetManager.collapseToMini();
                    }
                    activity.playerSheetManager.setMiniLyricsAsDropTarget(true);
                }
                showDismissTarget();
            }

            @Override
            public void onDrag(float dx, float dy) {
                // A running morph that does not follow the finger ignores movement.
                if (isFullscreen || isPipMode || (dockMorphAnimator != null && !dockMorphWithDrag)) return;
                float newX = dragStartTranslationX + dx;
                float newY = dragStartTranslationY + dy;

                View parent = (View) videoPlayerWindow.getParent();
                // During a drag-out morph the view's size is still animating, so the morph's end
                // size is used for clamping and distances.
                float width = dockMorphWithDrag ? dockMorphEnd.width() : videoPlayerWindow.getWidth();
                float height = dockMorphWithDrag ? dockMorphEnd.height() : videoPlayerWindow.getHeight();
                if (parent != null) {
                    // The window is kept fully inside the parent, with no padding while dragging.
                    newX = clamp(newX, 0, Math.max(0, parent.getWidth() - width));
                    newY = clamp(newY, 0, Math.max(0, parent.getHeight() - height));
                }

                currentDragX = newX;
                currentDragY = newY;

                float density = activity.getResources().getDisplayMetrics().density;
                float snapRadius = 80 * density;
                float distDismiss = Float.MAX_VALUE;
                float distDock = Float.MAX_VALUE;

                if (videoDismissTarget != null) {
                    // The dismiss distance is measured from the window centre, in parent
                    // coordinates.
                    float windowCenterX = newX + width / 2f;
                    float windowCenterY = newY + height / 2f;

                    float dismissW = videoDismissTarget.getWidth();
                    float dismissH = videoDismissTarget.getHeight();
                    float dismissX = videoDismissTarget.getX();
                    float dismissY = videoDismissTarget.getY();

                    // Before the target has been laid out, its size and spot are assumed: 56dp,
                    // centred, 24dp above the bottom.
                    if (dismissW <= 0) { dismissW = 56 * density; dismissH = 56 * density; }
                    if (dismissX <= 0 && parent != null) {
                        dismissX = (parent.getWidth() - dismissW) / 2f;
                        dismissY = parent.getHeight() - 24 * density - dismissH;
                    }

                    float targetCenterX = dismissX + dismissW / 2f;
                    float targetCenterY = dismissY + dismissH / 2f;

                    float dx2 = windowCenterX - targetCenterX;
                    float dy2 = windowCenterY - targetCenterY;
                    distDismiss = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);
                }

                float dockMiniRadius = 32 * density;  // snap radius for the mini player
                View videoDockTarget = (activity.playerSheetManager != null)
                        ? activity.playerSheetManager.getMiniVideoDockTarget() : null;
                if (videoDockTarget != null
                        && videoDockTarget.getVisibility() == View.VISIBLE
                        && parent != null) {
                    View grandParent = (View) videoDockTarget.getParent();
                    int[] gLoc = new int[2];
                    grandParent.getLocationOnScreen(gLoc);
                    float targetCX = gLoc[0] + videoDockTarget.getLeft() + videoDockTarget.getWidth() / 2f;
                    float targetCY = gLoc[1] + videoDockTarget.getTop() + videoDockTarget.getHeight() / 2f;

                    // The dock distance is measured from the finger, in screen coordinates,
                    // against a tighter 32dp radius.
                    float currentRawX = dragStartRawX + dx;
                    float currentRawY = dragStartRawY + dy;

                    float rdx = currentRawX - targetCX;
                    float rdy = currentRawY - targetCY;
                    distDock = (float) Math.sqrt(rdx * rdx + rdy * rdy);

                    // After a pop out of the dock, only clear once 1.5× the dock radius away
                    if (isDragPoppingInProgress && distDock > dockMiniRadius * 1.5f) {
                        isDragPoppingInProgress = false;
                    }
                }

                int targetType = 0;
                // Dismiss wins when within 80dp and no farther than the dock. Example: dismiss
                // 60dp and dock 20dp away gives the dock, since 60 > 20 and 20 < 32.
                if (distDismiss < snapRadius && distDismiss <= distDock) targetType = 1;
                else if (distDock < dockMiniRadius && !isDragPoppingInProgress) targetType = 2;

                // During a drag-out morph only the snap state and finger delta are updated, and
                // the current morph frame is redrawn with them; no snap animation runs.
                if (dockMorphWithDrag) {
                    if (snappedTargetType != targetType) {
                        triggerVibration(targetType == 0 ? 10 : 20);
                    }
                    isSnapping = targetType != 0;
                    snappedTargetType = targetType;
                    dockDragDeltaX = dx;
                    dockDragDeltaY = dy;
                    applyDockMorph(dockMorphProgress);
                    return;
                }
                // A short 20 ms pulse marks entering a target and 10 ms marks leaving it.
                if (targetType != 0) {
                    if (!isSnapping || snappedTargetType != targetType) {
                        isSnapping = true;
                        snappedTargetType = targetType;
                        triggerVibration(20);
                        animateSnap(1f);
                    }
                } else {
                    if (isSnapping) {
                        isSnapping = false;
                        triggerVibration(10);
                        animateSnap(0f);
                    }
                }

                // While the snap animator runs, its update listener positions the window. PiP
                // params update at most every 150 ms during a drag.
                if (snapAnimator == null || !snapAnimator.isRunning()) {
                    updatePosition();
                    long nowMs = android.os.SystemClock.elapsedRealtime();
                    if (nowMs - lastPipParamUpdateMs >= 150L) {
                        lastPipParamUpdateMs = nowMs;
                        updatePipParamsForEntry();
                    }
                }
            }

            @Override
            public void onDragEnd() {
                // Dropping an unsnapped drag-out morph only clears dockMorphDragActive; the
                // morph's end then saves the position.
                if (isFullscreen || isPipMode || (dockMorphAnimator != null && !dockMorphWithDrag)) return;
                isDragPoppingInProgress = false;
                if (dockMorphWithDrag && !isSnapping) {
                    dockMorphDragActive = false;
                    hideDismissTarget();
                    if (activity.playerSheetManager != null) {
                        activity.playerSheetManager.setMiniLyricsAsDropTarget(false);
                    }
                    return;
                }

                // The drop outcome follows the snap state at release: dismiss stops with the
                // shrink animation, dock docks, anything else stays floating.
                boolean dismissing = isSnapping && snappedTargetType == 1;
                boolean redirecting = isSnapping && snappedTargetType == 2;

                if (snapAnimator != null) snapAnimator.cancel();
                snapAnimator = null;

                hideDismissTarget();
                if (activity.playerSheetManager != null) {
                    activity.playerSheetManager.setMiniLyricsAsDropTarget(false, redirecting);
                }

                if (dismissing) {
                    Diagnostics.tap("VideoPlayer", "dismiss");
                    triggerVibration(60);
                    stopVideo(/* dismissed= */ true);
                    return;
                }

                if (redirecting) {
                    Diagnostics.tap("VideoPlayer", "redirect");
                    triggerVibration(60);
                    dockVideo();
                    return;
                }

                // Normal drop: clears the snap, puts the window back at the finger position at
                // full size and persists it.
                snapFraction = 0f;
                videoPlayerWindow.setScaleX(1f);
                videoPlayerWindow.setScaleY(1f);
                videoPlayerWindow.setAlpha(1f);
                isSnapping = false;
                snappedTargetType = 0;
                updatePosition();

                savedTranslationX = videoPlayerWindow.getTranslationX();
                savedTranslationY = videoPlayerWindow.getTranslationY();
                saveWindowPosition();
                updatePipParamsForEntry();
            }

            @Override
            public void onDragCancel() {
                isSnapping = false;
                snappedTargetType = 0;
                onDragEnd();
            }
        });
    }

    /**
     * Moves the video surface into the mini player and marks the video docked; the floating window
     * stays laid out but invisible at full scale. The resize mode goes back from the morph's zoom
     * to fit, audio is paused and PiP params are armed with the dock as hint.
     */
    private void finishDock() {
        if (this.currentTrack == null
                || exoPlayer == null
                || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        if (activity.playerSheetManager == null) {
            return;
        }
        snapFraction = 0f;
        isSnapping = false;
        snappedTargetType = 0;
        PlayerView miniVideo = activity.playerSheetManager.getMiniVideoPlayerView();
        if (miniVideo == null) return;
        miniVideo.setAlpha(1f);
        miniVideo.setVisibility(View.VISIBLE);
        PlayerView.switchTargetView(exoPlayer, videoPlayerView, miniVideo);
        activity.playerSheetManager.setVideoDocked(true);
        activity.playerSheetManager.updateTrackInfoForVideo(
                new QueueTrack(currentTrack, activity));
        videoPlayerWindow.animate().cancel();
        resetWindowVisuals(View.INVISIBLE);
        videoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Pause audio playback once the video is docked
        MediaController audioCtrl = activity.mController;
        if (audioCtrl != null && audioCtrl.isPlaying()) audioCtrl.pause();
        updatePipParamsForEntry();
    }

    @Nullable
    private RectF dockBounds() {
        if (activity.playerSheetManager == null
                || !(videoPlayerWindow.getParent() instanceof View)) return null;

        View dockTarget = activity.playerSheetManager.getMiniVideoDockTarget();
        if (dockTarget == null || !dockTarget.isShown()
                || dockTarget.getWidth() <= 0
                || dockTarget.getHeight() <= 0) {
            return null;
        }

        View parent = (View) videoPlayerWindow.getParent();
        int[] parentLoc = new int[2];
        int[] dockLoc = new int[2];
        parent.getLocationOnScreen(parentLoc);
        dockTarget.getLocationOnScreen(dockLoc);

        float left = dockLoc[0] - parentLoc[0];
        float top = dockLoc[1] - parentLoc[1];
        return new RectF(left, top, left + dockTarget.getWidth(), top + dockTarget.getHeight());
    }

    /**
     * Undocks to the saved floating spot with a morph.
     */
    public void restoreFloatingWindow() {
        restoreFromDock(false, 0f, 0f);
    }

    /**
     * Undocks under the finger so the user keeps dragging the window out of the dock.
     */
    public void restoreFloatingWindowWithDrag(float rawX, float rawY) {
        restoreFromDock(true, rawX, rawY);
    }

    /**
     * Undocks with a morph from the dock rect to a floating rect. Without dock bounds it switches
     * the surface at once and replays the entrance animation.
     */
    private void restoreFromDock(boolean fromDrag, float rawX, float rawY) {
        if (exoPlayer == null || currentTrack == null || activity.playerSheetManager == null) return;
        cancelDockMorph();
        RectF start = dockBounds();
        if (start == null) {
            PlayerView miniVideo = activity.playerSheetManager.getMiniVideoPlayerView();
            PlayerView.switchTargetView(exoPlayer, miniVideo, videoPlayerView);
            activity.playerSheetManager.setVideoDocked(false);
            playEntranceAnimation();
            return;
        }

        float density = density();
        float videoAspect = (float) lastVideoWidth / (float) lastVideoHeight;
        int[] size = calculateWindowedSize(density, videoAspect);
        View parent = (View) videoPlayerWindow.getParent();
        // A drag centres the new size on the dock. Example: dock centre (120, 1945) and size
        // 600x337 give (-180, 1776.5); the drag then clamps the window into the parent.
        float targetX = fromDrag ? start.centerX() - size[0] / 2f : savedTranslationX;
        float targetY = fromDrag ? start.centerY() - size[1] / 2f : savedTranslationY;
        if (!fromDrag && parent != null) {
            // Without a saved spot the default bottom-right corner is used, then padded and
            // clamped like clampWindowPosition.
            if (targetX < 0) targetX = parent.getWidth() - size[0] - 16 * density;
            if (targetY < 0) targetY = parent.getHeight() - size[1] - floatingBottomClearance(density);
            float pad = 16 * density;
            targetX = clamp(targetX, pad, Math.max(pad, parent.getWidth() - size[0] - pad));
            targetY = clamp(targetY, pad, Math.max(pad, parent.getHeight() - size[1] - floatingBottomClearance(density)));
        }
        RectF end = new RectF(targetX, targetY, targetX + size[0], targetY + size[1]);

        // Seeds the drag state with the target so onDrag continues smoothly from the morph, and
        // blocks an immediate re-dock.
        isFirstVideoSizeFrame = false;
        isDragPoppingInProgress = fromDrag;
        currentDragX = targetX;
        dragStartTranslationX = targetX;
        currentDragY = targetY;
        dragStartTranslationY = targetY;
        dragStartRawX = rawX;
        dragStartRawY = rawY;
        dockDragDeltaX = dockDragDeltaY = 0f;

        videoPlayerWindow.animate().cancel();
        resetWindowVisuals(View.VISIBLE);
        // The window is placed over the dock before the surface switches, so the video never shows
        // at the old floating spot.
        setMorphBounds(start.left, start.top, start.width(), start.height(), 5 * density, 0f);
        videoPlayerView.hideController();
        PlayerView.switchTargetView(exoPlayer, activity.playerSheetManager.getMiniVideoPlayerView(), videoPlayerView);
        activity.playerSheetManager.setVideoDocked(false);
        beginDockMorph(start, end, 5 * density, 12 * density, true, fromDrag);
    }

    /**
     * Stores the morph endpoints and runs a 280 ms animator (0 ms with animators off), from the
     * dock's square look to the floating card's elevation or the reverse. The video uses zoom mode
     * during the morph so it fills the changing box.
     */
    private void beginDockMorph(@NonNull RectF start, @NonNull RectF end,
                                float startRadius, float endRadius,
                                boolean restoring, boolean withDrag) {
        dockMorphStart.set(start);
        dockMorphEnd.set(end);
        dockMorphStartRadius = startRadius;
        dockMorphEndRadius = endRadius;
        dockMorphStartElevation = restoring ? 0f : videoCardView.getCardElevation();
        dockMorphEndElevation = restoring ? 12 * density() : 0f;
        dockMorphRestoring = restoring;
        dockMorphWithDrag = withDrag;
        dockMorphDragActive = withDrag;

        videoPlayerWindow.animate().cancel();
        resetWindowVisuals(View.VISIBLE);
        videoPlayerView.hideController();
        videoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        applyDockMorph(0f);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        dockMorphAnimator = animator;
        animator.setDuration(ValueAnimator.areAnimatorsEnabled() ? 280L : 0L);
        animator.setInterpolator(new android.view.animation.PathInterpolator(0.2f, 0f, 0f, 1f));
        animator.addUpdateListener(a -> {
            // Frames from an animator that has been replaced or cancelled are ignored.
            if (dockMorphAnimator == a) {
                applyDockMorph((float) a.getAnimatedValue());
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                // Only the current animator may finish. Restoring goes back to fit mode and
                // persists the position if the finger already lifted; while still dragging,
                // onDragEnd saves later. Docking ends in finishDock.
                if (dockMorphAnimator != a) return;
                applyDockMorph(1f);
                dockMorphAnimator = null;
                boolean droppedDuringDrag = dockMorphDragActive;
                dockMorphWithDrag = false;
                dockMorphDragActive = false;
                if (dockMorphRestoring) {
                    videoPlayerView.setResizeMode(
                            AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    if (droppedDuringDrag) {
                        isSnapping = false;
                        snappedTargetType = 0;
                    }
                    if (!droppedDuringDrag) {
                        savedTranslationX = videoPlayerWindow.getTranslationX();
                        savedTranslationY = videoPlayerWindow.getTranslationY();
                        saveWindowPosition();
                    }
                    updatePipParamsForEntry();
                } else {
                    finishDock();
                }
                dockMorphRestoring = false;
            }
        });
        animator.start();
    }

    /**
     * With drag, the start point moves by the finger delta and the end point follows the finger.
     * Example: progress 0.5, start left 40, delta 100, finger x 300 gives lerp(140, 300, 0.5) =
     * 220.
     */
    private void applyDockMorph(float progress) {
        dockMorphProgress = progress;
        float startX = dockMorphStart.left + (dockMorphWithDrag ? dockDragDeltaX : 0f);
        float startY = dockMorphStart.top + (dockMorphWithDrag ? dockDragDeltaY : 0f);
        float endX = dockMorphWithDrag ? currentDragX : dockMorphEnd.left;
        float endY = dockMorphWithDrag ? currentDragY : dockMorphEnd.top;
        setMorphBounds(lerp(startX, endX, progress),
                lerp(startY, endY, progress),
                lerp(dockMorphStart.width(), dockMorphEnd.width(), progress),
                lerp(dockMorphStart.height(), dockMorphEnd.height(), progress),
                lerp(dockMorphStartRadius, dockMorphEndRadius, progress),
                lerp(dockMorphStartElevation, dockMorphEndElevation, progress));
    }

    /**
     * Layout params change only when the rounded size differs, avoiding a relayout on frames with
     * equal size; size is at least 1 px. Translation is taken relative to the current layout
     * position.
     */
    private void setMorphBounds(float left, float top, float width, float height,
                                float radius, float elevation) {
        android.view.ViewGroup.LayoutParams lp = videoPlayerWindow.getLayoutParams();
        int w = Math.max(1, Math.round(width));
        int h = Math.max(1, Math.round(height));
        if (lp != null && (lp.width != w || lp.height != h)) {
            lp.width = w;
            lp.height = h;
            videoPlayerWindow.setLayoutParams(lp);
        }
        videoPlayerWindow.setTranslationX(left - videoPlayerWindow.getLeft());
        videoPlayerWindow.setTranslationY(top - videoPlayerWindow.getTop());
        videoCardView.setRadius(radius);
        videoCardView.setCardElevation(elevation);
    }

    /**
     * Listeners are removed before cancel because cancel still fires onAnimationEnd, which would
     * run finishDock or save a position. The mini view goes back to opaque and is hidden unless
     * docked, and the floating size is reapplied.
     */
    private void cancelDockMorph() {
        if (dockMorphAnimator != null) {
            ValueAnimator old = dockMorphAnimator;
            dockMorphAnimator = null;
            old.removeAllUpdateListeners();
            old.removeAllListeners();
            old.cancel();
            dockMorphWithDrag = false;
            dockMorphDragActive = false;
            dockMorphRestoring = false;
            isDragPoppingInProgress = false;
            videoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            if (activity.playerSheetManager != null) {
                PlayerView mini = activity.playerSheetManager.getMiniVideoPlayerView();
                if (mini != null) {
                    mini.setAlpha(1f);
                    if (!activity.playerSheetManager.isVideoDocked()) {
                        mini.setVisibility(View.INVISIBLE);
                    }
                }
            }
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                setWindowedSize();
            }
        }
    }

    /**
     * Short haptic pulse at default amplitude (-1): 10 ms on leaving a target, 20 ms on entering
     * one, 60 ms on dismiss or dock.
     */
    private void triggerVibration(int durationMs) {
        try {
            android.os.Vibrator v = (android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                v.vibrate(android.os.VibrationEffect.createOneShot(durationMs, -1));
            }
        } catch (Exception e) {
            try { Diagnostics.w("VideoPlayer: vibration failed: " + e.getMessage()); }
            catch (Exception ignore) {}
            Logger.printStackTrace(e);
        }
    }

    /**
     * Plain state holder for sPendingSnapshot; queueIndex is recorded, but restore finds its start
     * by videoId.
     */
    private static final class SessionSnapshot {
        boolean isFullscreen;
        long positionMs;
        List<String> queueIds;
        int queueIndex;
        String videoId;
        boolean wasDocked;
        boolean wasPlaying;
    }
}
