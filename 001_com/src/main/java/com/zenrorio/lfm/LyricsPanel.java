package com.zenrorio.lfm;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.OneShotPreDrawListener;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

final class LyricsPanel {

    private final MainActivity activity;

    // ── Synced lyrics ticker ─────────────────────────────────────────────────

    private static final class SyncedLyricsTicker {

        /**
         * Polls the player every TICK_MS to move the highlighted line, and scrolls to it unless
         * the user is browsing.
         */
        private static final long TICK_MS = 200L;
        private static final long RETURN_DELAY_MS = 5_000L;
        /** Repaint cadence of the inactivity countdown. */
        private static final long RETURN_FRAME_MS = 50L;
        /** Animated return speed. Lower = faster; default Scroller is about 25. */
        private static final float SCROLL_MS_PER_INCH = 100f;

        private final MainActivity activity;
        private final String videoId;
        private final RecyclerView list;
        private final LyricsLineAdapter adapter;
        private final List<SyncedLyrics.TimedLine> lines;
        private final LyricsTiming timing;
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final int touchSlop;

        private long returnCountdownEndMs;
        private ReturnCountdownDrawable returnCountdownBackground;

        private View returnButton;
        private boolean running;
        /** True after the user drags the panel; playhead updates must not snap. */
        private boolean browsing;
        private boolean scrubPreviewing;
        private boolean scrubDragged;
        private boolean snapDeferred;
        private boolean scrubFailureLogged;
        private boolean tickWasPlaying;
        private long scrubStartMs;
        private int scrubRailWidth;
        /**
         * Single pending snap attempt, waiting for the next layout pass while the list
         * has no height yet.
         */
        private OneShotPreDrawListener pendingSnap;

        SyncedLyricsTicker(
                MainActivity activity,
                String videoId,
                RecyclerView list,
                LyricsLineAdapter adapter,
                List<SyncedLyrics.TimedLine> lines,
                LyricsTiming timing) {
            this.activity = activity;
            this.videoId = videoId;
            this.list = list;
            this.adapter = adapter;
            this.lines = lines;
            this.timing = timing;
            this.touchSlop = ViewConfiguration
                    .get(activity).getScaledTouchSlop();
        }

        /**
         * Ignored unless a scrub preview is active for the same track.
         */
        void moveScrubPreview(long positionMs) {
            if (!scrubPreviewing || !trackStillMatches()) {
                return;
            }
            if (!scrubDragged) {
                long duration = activity.mBound && activity.mController != null
                        ? activity.mController.getDuration()
                        : C.TIME_UNSET;
                // Once past the slop, dragged stays set for the rest of this scrub; the duration
                // is C.TIME_UNSET when no controller is bound.
                if (ScrubGestures.movedPastSlop(
                        scrubStartMs, positionMs, duration, scrubRailWidth, touchSlop)) {
                    scrubDragged = true;
                }
            }
            showScrubPreview(positionMs, false);
        }

        void start() {
            // Repeated start calls do not add listeners or tick runnables twice.
            if (running) {
                return;
            }
            running = true;
            list.addOnScrollListener(dragListener);
            list.addOnLayoutChangeListener(viewportListener);
            handler.post(tickRunnable);
        }

        /**
         * Leaves browsing, hides the return button and stops any scroll before showing the line at
         * positionMs.
         */
        void startScrubPreview(long positionMs, int railWidth) {
            try {
                if (!trackStillMatches()) return;
                scrubPreviewing = true;
                scrubDragged = false;
                snapDeferred = false;
                scrubStartMs = positionMs;
                scrubRailWidth = railWidth;
                adapter.setSeeking(true);
                browsing = false;
                showReturnButton(false);
                list.stopScroll();
                showScrubPreview(positionMs, true);
            } catch (Exception e) {
                scrubPreviewing = false;
                adapter.setSeeking(false);
                Diagnostics.w("Lyrics: scrub preview start failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
            }
        }

        void stopScrubPreview(boolean commitPosition) {
            if (!scrubPreviewing) {
                return;
            }
            scrubPreviewing = false;
            scrubDragged = false;
            adapter.setSeeking(false);
            try {
                adapter.setScrubFocus(false, 0L, list);
            } catch (Exception e) {
                Diagnostics.w("Lyrics: word focus clear failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
            }
            // The deferred flag is read before it is cleared, so a snap asked for during the scrub
            // (viewport resize or browse timeout) still runs once the scrub ends.
            boolean deferredSnap = snapDeferred;
            snapDeferred = false;
            // Once stopped, the highlight is cleared and no snap is posted.
            if (!running) {
                try {
                    adapter.setActiveIndex(-1);
                } catch (Exception ignored) {
                }
                return;
            }
            if (commitPosition || deferredSnap) {
                // Posted rather than run inline, and re-checked on arrival, because the ticker may
                // have stopped or a new scrub may have begun before the post runs.
                handler.post(() -> {
                    if (!running || scrubPreviewing) {
                        return;
                    }
                    if (commitPosition) {
                        // A committed seek scrolls even when the active line is unchanged only if
                        // a snap was deferred; otherwise only a line change moves the list.
                        snapToCurrent(deferredSnap);
                        return;
                    }
                    int active = adapter.getActiveIndex();
                    if (active >= 0 && !browsing) {
                        scrollToCentered(active);
                    }
                });
            }
        }

        /**
         * Resets every state flag and listener; safe to call again and from within the tick or a
         * snap.
         */
        void stop() {
            running = false;
            browsing = false;
            scrubPreviewing = false;
            showReturnButton(false);
            list.stopScroll();
            // Removed so a pending pre-draw snap cannot run after stop.
            if (pendingSnap != null) {
                pendingSnap.removeListener();
                pendingSnap = null;
            }
            try {
                list.removeOnScrollListener(dragListener);
            } catch (Exception ignored) {
            }
            list.removeOnLayoutChangeListener(viewportListener);
            handler.removeCallbacks(tickRunnable);
            cancelReturnCountdown();
            adapter.setSeeking(false);
            snapDeferred = false;
            try {
                adapter.setScrubFocus(false, 0L, list);
            } catch (Exception e) {
                Diagnostics.w("Lyrics: word focus clear on stop failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
            }
            try {
                adapter.setActiveIndex(-1);
            } catch (Exception ignored) {
            }
        }

        /** Scrolls back to the current line and leaves browsing mode. */
        void snapToCurrent() {
            snapToCurrent(true);
        }

        /**
         * {@code animated} also ends browsing and scrolls even when the active line is
         * unchanged.
         */
        void snapToCurrent(boolean animated) {
            // A snap during scrubbing would fight the preview placement, so it is only recorded
            // and replayed by stopScrubPreview.
            if (scrubPreviewing) {
                snapDeferred = true;
                return;
            }
            try {
            if (!trackStillMatches()) {
                try {
                    Diagnostics.i("Lyrics: snap skipped \u2014 videoId mismatch");
                } catch (Exception ignored) {}
                // A different track is playing, so these lines no longer apply.
                stop();
                return;
            }
            if (animated) {
                browsing = false;
                showReturnButton(false);
            }

            // Without a bound controller the position is taken as 0.
            long position = activity.mBound && activity.mController != null
                    ? activity.mController.getCurrentPosition()
                    : 0L;
            int active = SyncedLyrics.findActiveIndex(
                    lines, timing.positionInLyrics(position));
            boolean activeChanged = active != adapter.getActiveIndex();
            if (activeChanged) {
                adapter.setActiveIndex(active);
            }
            int target = active >= 0 ? active : (animated && !lines.isEmpty() ? 0 : -1);
            if (target >= 0 && !browsing && (activeChanged || animated)) {
                scrollToCentered(target);
            }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        /** Places the current line immediately, without a scroll animation. */
        void snapToCurrentImmediately() {
            try {
                if (!trackStillMatches()) {
                    stop();
                    return;
                }
                browsing = false;
                showReturnButton(false);
                list.stopScroll();

                long position = activity.mBound && activity.mController != null
                        ? activity.mController.getCurrentPosition()
                        : 0L;
                int active = SyncedLyrics.findActiveIndex(
                        lines, timing.positionInLyrics(position));
                if (active != adapter.getActiveIndex()) {
                    adapter.setActiveIndex(active);
                }
                int target = active >= 0 ? active
                        : (!lines.isEmpty() ? 0 : -1);
                if (target < 0) {
                    return;
                }
                if (list.getHeight() <= 0) {
                    // Only one pre-draw retry is queued; it runs again only if still running and
                    // not browsing.
                    if (pendingSnap == null) {
                        pendingSnap = OneShotPreDrawListener.add(list, () -> {
                            pendingSnap = null;
                            if (running && !browsing) {
                                snapToCurrentImmediately();
                            }
                        });
                    }
                } else {
                    scrollToCenteredImmediately(target);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        private boolean trackStillMatches() {
            try {
                // Any doubt (no id, no controller, no item, no mediaId, or an exception) counts as
                // a match; only a definite different mediaId stops the ticker.
                if (videoId == null) return true;
                if (!activity.mBound || activity.mController == null) return true;
                MediaItem current = activity.mController.getCurrentMediaItem();
                if (current == null) return true;
                return current.mediaId == null || videoId.equals(current.mediaId);
            } catch (Exception ignored) {
                return true;
            }
        }

        private final Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                try {
                    // Start or stop the return countdown when playback starts or pauses.
                    boolean playingNow = playbackRunning();
                    // The countdown is armed or cancelled only on a play/pause transition, so
                    // ticks during steady playback do not keep restarting it.
                    if (playingNow != tickWasPlaying) {
                        tickWasPlaying = playingNow;
                        if (browsing) {
                            if (playingNow) {
                                startReturnCountdown();
                            } else {
                                cancelReturnCountdown();
                            }
                        }
                    }
                    // While scrubbing, the preview owns the active line; the tick only tracks play
                    // state and keeps polling.
                    if (scrubPreviewing) {
                        handler.postDelayed(this, TICK_MS);
                        return;
                    }
                    if (!trackStillMatches()) {
                        try {
                            Diagnostics.i("Lyrics: ticker self-stop \u2014 videoId mismatch");
                        } catch (Exception ignored) {}
                        stop();
                        return;
                    }
                    long position = activity.mBound && activity.mController != null
                            ? activity.mController.getCurrentPosition()
                            : 0L;
                    int active = SyncedLyrics.findActiveIndex(
                            lines, timing.positionInLyrics(position));
                    if (active != adapter.getActiveIndex()) {
                        adapter.setActiveIndex(active);
                        if (active >= 0 && !browsing) {
                            scrollToCentered(active);
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                // Reposts only while running, so a stop() inside this tick is not undone by a
                // fresh post.
                if (running) handler.postDelayed(this, TICK_MS);
            }
        };

        /** Paints the inactivity countdown and reposts itself until it runs out. */
        private final Runnable returnCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (!running || !browsing || returnCountdownEndMs == 0L
                        || !trackStillMatches()) {
                    cancelReturnCountdown();
                    return;
                }
                long remaining = returnCountdownEndMs - SystemClock.elapsedRealtime();
                // Progress runs from 0 to 1 over RETURN_DELAY_MS; with 2,000 ms left, 1 -
                // 2000/5000 = 0.6.
                float progress = 1f - Math.max(0L, remaining) / (float) RETURN_DELAY_MS;
                ReturnCountdownDrawable painter = returnCountdownBackground;
                if (painter != null) painter.setProgress(progress);
                if (remaining <= 0L) {
                    // Cleared before snapping so this runnable, if run again, cancels instead of
                    // snapping twice.
                    returnCountdownEndMs = 0L;
                    Diagnostics.d("Lyrics: returning to current line after browse timeout");
                    list.stopScroll();
                    snapToCurrent();
                    return;
                }
                // Caps the last delay at what remains, so with 30 ms left the final frame lands on
                // the deadline instead of 20 ms after it.
                handler.postDelayed(this, Math.min(RETURN_FRAME_MS, remaining));
            }
        };

        /** Arms (or re-arms) the 5-second return countdown while playback runs. */
        private void startReturnCountdown() {
            // Without a return button there is no ring to show, so no countdown is armed; a paused
            // player also arms none.
            if (!running || !browsing || returnButton == null || !playbackRunning()) {
                return;
            }
            // Removing first keeps a single countdown runnable queued when this is re-armed.
            handler.removeCallbacks(returnCountdownRunnable);
            returnCountdownEndMs = SystemClock.elapsedRealtime() + RETURN_DELAY_MS;
            if (returnCountdownBackground != null) {
                returnCountdownBackground.setProgress(0f);
            }
            handler.post(returnCountdownRunnable);
        }

        /** Stops the countdown and resets its ring. */
        private void cancelReturnCountdown() {
            handler.removeCallbacks(returnCountdownRunnable);
            returnCountdownEndMs = 0L;
            if (returnCountdownBackground != null) {
                returnCountdownBackground.setProgress(0f);
            }
        }

        /**
         * Any controller exception counts as not playing.
         */
        private boolean playbackRunning() {
            try {
                return activity.mBound && activity.mController != null
                        && activity.mController.isPlaying();
            } catch (Exception e) {
                return false;
            }
        }


        private void showReturnButton(boolean animated) {
            if (returnButton == null) {
                // Looked up once from the root view; if absent, every later call tries the lookup
                // again and returns.
                returnButton = list.getRootView().findViewById(R.id.lyrics_return_button);
                if (returnButton == null) {
                    return;
                }
                TextView returnLabel = (TextView) returnButton;
                returnLabel.setText(LocalizedStrings
                        .get(activity, R.string.lyrics_return_to_current_line));

                int primary = ThemeColors.colorOrFallback(
                        ColorRole.PRIMARY,
                        ContextCompat.getColor(activity, R.color.myPrimaryColor));
                int surface = ThemeColors.colorOrFallback(
                        ColorRole.SURFACE,
                        ContextCompat.getColor(activity, R.color.mySurfaceColor));
                // The ring's track is the primary colour mixed 35% toward the surface colour.
                int track = ColorUtils.blendARGB(primary, surface, 0.35f);
                returnCountdownBackground = new ReturnCountdownDrawable(track, primary);
                // The tint is cleared so the countdown drawable keeps its own colours.
                returnButton.setBackgroundTintList(null);
                returnButton.setBackground(returnCountdownBackground);

                ((TextView) returnButton).setTextColor(
                        ThemeColors.colorOrFallback(
                                ColorRole.ON_PRIMARY, 0xFFFFFFFF));
                returnButton.setOnClickListener(v -> {
                    Diagnostics.tap("Lyrics", "return-to-current-line");
                    if (running && trackStillMatches()) {
                        list.stopScroll();
                        snapToCurrent();
                    }
                });
            }
            // A repeated drag while the button is already shown leaves it and its fade alone.
            if (animated && running && returnButton.getVisibility() == View.VISIBLE) {
                return;
            }
            returnButton.animate().cancel();
            // Hiding, or any call once stopped, also cancels the countdown and restores full alpha
            // for the next show.
            if (!animated || !running) {
                cancelReturnCountdown();
                returnButton.setVisibility(View.GONE);
                returnButton.setAlpha(1f);
                return;
            }
            if (returnButton.getVisibility() == View.VISIBLE) {
                return;
            }
            returnButton.setVisibility(View.VISIBLE);
            // With animators disabled the fade would never run, leaving the button at alpha 0.
            if (ValueAnimator.areAnimatorsEnabled()) {
                returnButton.setAlpha(0f);
                returnButton.animate().alpha(1f).setDuration(160L).start();
            } else {
                returnButton.setAlpha(1f);
            }
        }

        private void scrollToCentered(int index) {
            try {
            LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
            if (lm == null) {
                return;
            }
            // With no height yet, the scroll target cannot be computed, so one pre-draw callback
            // retries; an existing pending snap is reused.
            if (list.getHeight() <= 0) {
                if (pendingSnap == null) {
                    pendingSnap = OneShotPreDrawListener.add(list, () -> {
                        pendingSnap = null;
                        // Browsing may have started before the next layout, and then the user's
                        // position is kept.
                        if (running && !browsing) {
                            snapToCurrent();
                        }
                    });
                }
                return;
            }
            LinearSmoothScroller scroller = new LinearSmoothScroller(activity) {
                @Override
                public int calculateDyToMakeVisible(View view, int snapPreference) {
                        int viewSize = view.getHeight();
                        int listSize = list.getHeight();
                        // Place the line at 2/5 of the list height.
                        int centeredOffset = (listSize - viewSize) * 2 / 5;
                        return centeredOffset - view.getTop();
                    }

                    @Override
                    protected float calculateSpeedPerPixel(
                        DisplayMetrics displayMetrics) {
                    // Milliseconds per pixel; at 480 dpi this is 100 / 480 ≈ 0.21 ms per pixel.
                    return SCROLL_MS_PER_INCH / displayMetrics.densityDpi;
                }

                    @Override
                    protected int getVerticalSnapPreference() {
                    return SNAP_TO_START;
                }
            };
            scroller.setTargetPosition(index);
            lm.startSmoothScroll(scroller);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        private void scrollToCenteredImmediately(int index) {
            try {
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) list.getLayoutManager();
                if (layoutManager == null) return;
                if (list.getHeight() <= 0) {
                    // With no height the 2/5 offset is meaningless, so the line is put at the top.
                    layoutManager.scrollToPositionWithOffset(index, 0);
                    return;
                }
                View target = layoutManager.findViewByPosition(index);
                // A line not laid out yet counts as 0 px high; the max keeps a line taller than
                // the list from getting a negative offset.
                int targetHeight = target != null ? target.getHeight() : 0;
                int offset = Math.max(0, (list.getHeight() - targetHeight) * 2 / 5);
                layoutManager.scrollToPositionWithOffset(index, offset);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        /**
         * allowReveal places the line even when the active index did not change, as on the first
         * preview.
         */
        private void showScrubPreview(long position,
                boolean allowReveal) {
            try {
                long lyricsPosition = timing.positionInLyrics(position);
                int active = SyncedLyrics.findActiveIndex(
                        lines, lyricsPosition);
                boolean activeChanged = active != adapter.getActiveIndex();
                if (activeChanged) adapter.setActiveIndex(active);
                // Word-level focus starts only after the finger has moved past the slop, so a
                // plain tap on the rail does not switch it on.
                if (scrubDragged) {
                    adapter.setScrubFocus(true, lyricsPosition, list);
                }
                int target = active >= 0 ? active : (!lines.isEmpty() ? 0 : -1);
                if (target < 0) {
                    return;
                }
                // While scrubbing, the line is placed without a scroll animation.
                if (activeChanged || allowReveal) {
                    scrollToCenteredImmediately(target);
                }
            } catch (Exception e) {
                // Only the first failure per ticker is logged as a warning, since this runs on
                // every scrub move; stack traces are still recorded.
                if (!scrubFailureLogged) {
                    scrubFailureLogged = true;
                    Diagnostics.w("Lyrics: scrub preview failed: " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
                }
                Logger.printStackTrace(e);
            }
        }

        private final View.OnLayoutChangeListener viewportListener =
                (view, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom) -> {
                    // Only a change of width or height counts; a plain move keeps the same line
                    // position.
                    if (right - left != oldRight - oldLeft
                            || bottom - top != oldBottom - oldTop) {
                        scheduleViewportSnap();
                    }
                };

        private void scheduleViewportSnap() {
            if (scrubPreviewing) {
                snapDeferred = true;
                return;
            }
            // One pending snap at a time, and none while browsing, so a resize does not pull the
            // list away from where the user scrolled.
            if (!running || pendingSnap != null || browsing) {
                return;
            }
            pendingSnap = OneShotPreDrawListener.add(list, () -> {
                pendingSnap = null;
                if (running && !browsing) {
                    snapToCurrent();
                }
            });
        }

        private final RecyclerView.OnScrollListener dragListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                    // Only a user drag detaches the list from the playhead.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // Playhead updates now change the highlight without scrolling.
                        browsing = true;
                    showReturnButton(true);
                    // Dragging pauses the return countdown.
                    cancelReturnCountdown();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && browsing) {
                    startReturnCountdown();
                    }
                }
            };

    }
}
