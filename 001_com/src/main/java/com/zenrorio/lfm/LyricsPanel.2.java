package com.zenrorio.lfm;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

final class LyricsPanel {

    private final MainActivity activity;

    /**
     * Draws a pill-shaped track, then the same pill in the progress colour clipped to the filled
     * fraction. The fill grows from the start edge, which is the right edge in RTL layouts.
     */
    private static final class ReturnCountdownDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int baseColor;
        private final int progressColor;
        private float progress;
        private int alpha = 255;

        ReturnCountdownDrawable(int baseColor, int progressColor) {
            this.baseColor = baseColor;
            this.progressColor = progressColor;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            // Half the shorter side rounds the ends fully. For example, 200×40 bounds give a
            // radius of 20.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            paint.setColor(baseColor);
            // setColor also sets the paint's alpha from the colour, so the drawable alpha must be
            // applied after it each time.
            paint.setAlpha(alpha);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, paint);
            // At zero progress only the track is drawn.
            if (progress <= 0f) return;

            // The clip is restored afterwards so it doesn't limit later drawing on the shared
            // canvas.
            int saveCount = canvas.save();
            // For example, a width of 200 at progress 0.25 fills 50 pixels.
            float progressWidth = bounds.width() * progress;
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                canvas.clipRect(bounds.right - progressWidth, bounds.top, bounds.right, bounds.bottom);
            } else {
                canvas.clipRect(bounds.left, bounds.top, bounds.left + progressWidth, bounds.bottom);
            }
            paint.setColor(progressColor);
            paint.setAlpha(alpha);
            // The full rounded shape is drawn under the clip, so the fill keeps the rounded start
            // cap and ends in a straight cut.
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, paint);
            canvas.restoreToCount(saveCount);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        void setProgress(float value) {
            // Progress is held to 0..1. An unchanged value skips the redraw.
            float clamped = Math.max(0f, Math.min(1f, value));
            if (progress == clamped) return;
            progress = clamped;
            invalidateSelf();
        }
    }

    private static final class LyricsLineAdapter extends RecyclerView.Adapter<LyricsLineAdapter.VH> {

        /** Payload for a partial rebind that only updates a line's emphasis. */
        private static final Object EMPHASIS = new Object();

        static final class VH extends RecyclerView.ViewHolder {
            final TextView text;

            VH(@NonNull TextView itemView) {
                super(itemView);
                this.text = itemView;
            }
        }

        private final MainActivity activity;
        private final String lyricsVideoId;
        private final List<TimedLyrics.TimedLine> lines;
        private final int activeColor;
        private final int inactiveColor;
        private final float focusRestAlpha;
        private final LyricsTiming timing;

        private int activeIndex = RecyclerView.NO_POSITION;
        /** True while a seek is in progress: emphasis changes step faster. */
        private boolean seeking;
        /** True while a scrub focuses words within the active line. */
        private boolean scrubFocus;
        /** The lyrics time during a scrub; the word to focus is derived from this. */
        private long scrubLyricsMs;
        /**
         * Word timings of the active line during a scrub, cached by line index so the per-frame
         * scrub path doesn't reparse.
         */
        @Nullable
        private WordTimings focusTiming;
        /**
         * -1 means no line's timings are cached yet.
         */
        private int focusTimingIndex = -1;

        LyricsLineAdapter(@NonNull MainActivity activity, @Nullable String lyricsVideoId,
                          @NonNull List<TimedLyrics.TimedLine> lines, int activeColor, int inactiveColor,
                          int restAlphaDisc, @NonNull LyricsTiming timing) {
            this.activity = activity;
            this.lyricsVideoId = lyricsVideoId;
            this.lines = lines;
            this.activeColor = activeColor;
            this.inactiveColor = inactiveColor;
            this.focusRestAlpha = EmphasisColors.restAlphaOn(activeColor, restAlphaDisc, 0.55f);
            this.timing = timing;
        }

        @Override
        @NonNull
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lyrics_line, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            TimedLyrics.TimedLine line = lines.get(position);
            // An empty line shows a note glyph, so an instrumental gap still has a visible,
            // tappable row.
            holder.text.setText(line.text.isEmpty() ? "♪" : line.text);
            bindEmphasis(holder, position, false);
            holder.itemView.setOnClickListener(v -> {
                Diagnostics.tap("Lyrics", "seek-to-line", "ms=" + line.timeMs);
                try {
                    MediaController controller = activity.mController;
                    // A tap seeks only while the controller still plays the video these lyrics
                    // belong to.
                    if (!isCurrentLyricsPlayer(controller)) return;
                    if (controller.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
                        controller.seekTo(timing.seekPosition(line.timeMs, controller.getDuration()));
                        // The check is repeated after the seek, so play is only sent while the
                        // same item is still current, and only when paused.
                        if (isCurrentLyricsPlayer(controller) && !controller.isPlaying()
                                && controller.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
                            controller.play();
                        }
                    }
                } catch (Exception e) {
                    // A failed seek is logged rather than allowed to escape the click handler.
                    Diagnostics.w("Lyrics: line seek failed: " + e);
                    Logger.printStackTrace(e);
                }
            });
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
            // EMPHASIS is the only payload this adapter sends, so any payload means an
            // emphasis-only rebind.
            if (!payloads.isEmpty()) {
                // Emphasis-only update: animate without a full rebind.
                bindEmphasis(holder, position, true);
            } else {
                // With no payloads, the base class falls through to the full two-argument bind.
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        /**
         * Sets line emphasis — colour and opacity — from a line's distance to the active one.
         * {@code animate} steps from the current state instead of snapping.
         */
        private void bindEmphasis(VH holder, int position, boolean animate) {
            boolean active = position == activeIndex;
            // Views that aren't LyricsLineView get no emphasis styling.
            if (holder.text instanceof LyricsLineView step) {
                step.setEmphasis(active ? activeColor : inactiveColor,
                        lineAlpha(position, activeIndex), active ? 1f : 0f,
                        animate, seeking ? 50L : 200L);
            }
            bindWordFocus(holder, position);
        }

        /**
         * Applies word focus to this line's view: during a scrub, on the active line only, the word
         * under {@link #scrubLyricsMs}. Every other line is cleared, so no stale focus lingers.
         */
        private void bindWordFocus(VH holder, int position) {
            if (!(holder.text instanceof LyricsLineView step)) return;
            WordTimings hint = null;
            // The scrub word focus applies only to the active line. Every other line receives a
            // null hint, which clears its focus.
            if (scrubFocus && position == activeIndex) {
                hint = wordsAt(position);
            }
            step.setFocusRestAlpha(focusRestAlpha);
            step.setWordFocus(hint, hint != null ? hint.activeWord(scrubLyricsMs) : -1);
        }

        /**
         * The word timings of the line at {@code position}, parsed once per line and reused on every
         * frame. Keyed by position; returns null for a position outside the list.
         */
        @Nullable
        private WordTimings wordsAt(int position) {
            if (position < 0 || position >= lines.size()) return null;
            // A single-entry cache: moving to another line replaces it, and each line is parsed
            // once.
            if (focusTimingIndex != position) {
                TimedLyrics.TimedLine line = lines.get(position);
                // The next line's start bounds the last word of this line. The final line has no
                // next line and passes -1.
                long nextTimeMs = position + 1 < lines.size() ? lines.get(position + 1).timeMs : -1L;
                WordTimings parsed = WordTimings.of(line.text, line.timeMs, nextTimeMs);
                // Keep only timings that have words and match the line's text.
                focusTiming = parsed.wordCount() > 0
                        && parsed.text.equals(line.text) ? parsed : null;
                focusTimingIndex = position;
            }
            return focusTiming;
        }

        private boolean isCurrentLyricsPlayer(@Nullable MediaController controller) {
            // Every condition must hold: a bound service, the same connected controller instance,
            // a non-empty lyrics id, no video track current, and a current media item whose id
            // matches. A null media item never matches.
            return activity.mBound
                    && controller != null
                    && controller == activity.mController
                    && controller.isConnected()
                    && lyricsVideoId != null
                    && !lyricsVideoId.isEmpty()
                    && (activity.videoPlayerManager == null
                    || activity.videoPlayerManager.getCurrentTrack() == null)
                    && lyricsVideoId.equals(controller.getCurrentMediaItem() != null
                    ? controller.getCurrentMediaItem().mediaId : null);
        }

        /**
         * Opacity for the line at {@code position} given the {@code activeIdx} line. Lines after the
         * active one fall off as 0.85, 0.74, then 0.6; lines already sung sit at 0.46. With no
         * active line ({@code activeIdx} negative) every line gets 0.82.
         */
        static float lineAlpha(int position, int activeIdx) {
            if (activeIdx < 0) return 0.82f;                    // no active line
            if (position == activeIdx) return 1f;               // active
            if (position < activeIdx) return 0.46f;             // already sung
            if (position == activeIdx + 1) return 0.85f;        // the line to come
            if (position == activeIdx + 2) return 0.74f;
            return 0.6f;                                        // further out
        }

        void setScrubFocus(boolean on, long lyricsMs, RecyclerView recycler) {
            // Only does work while a scrub is (or was) in play, and only for the active line.
            if (!on && !scrubFocus) return;
            scrubFocus = on;
            scrubLyricsMs = lyricsMs;
            // The scrub state is kept even with no active line, so a later bind of the active line
            // picks it up.
            if (activeIndex < 0) return;
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(activeIndex);
            // A visible holder is updated in place without a notify. Off-screen, a scrub that is
            // still on needs nothing here, because the next bind applies the focus.
            if (holder instanceof VH lineHolder) {
                bindWordFocus(lineHolder, activeIndex);
            } else if (!on) {
                // The active line isn't on screen; clear its word focus through the payload path so
                // it isn't fully rebound.
                notifyItemChanged(activeIndex, EMPHASIS);
            }
        }

        /** While seeking, emphasis changes step faster ({@link #bindEmphasis}). */
        void setSeeking(boolean seeking) {
            this.seeking = seeking;
        }

        /** Index of the active line, or negative when there is none. */
        int getActiveIndex() {
            return activeIndex;
        }

        /**
         * One emphasis payload rebinds the lines from the lower of the old and new active index to
         * two past the higher one, instead of re-rendering every row; all rows when either index
         * is negative.
         */
        void setActiveIndex(int newIndex) {
            // An unchanged index sends no notify.
            if (activeIndex == newIndex) return;
            int oldIndex = activeIndex;
            activeIndex = newIndex;
            // Going to or from "no active line" changes every row's alpha (0.82 versus
            // distance-based), so all rows rebind.
            if (oldIndex < 0 || newIndex < 0) {
                notifyItemRangeChanged(0, lines.size(), EMPHASIS);
                return;
            }
            int lo = Math.min(oldIndex, newIndex);
            // The two lines after an active index have their own alphas (0.85, 0.74), so both
            // indexes' followers must rebind. For example, old 3 and new 5 with 10 lines rebind
            // rows 3..7. Old 8 and new 9 clamp to rows 8..9.
            int hi = Math.min(lines.size() - 1, Math.max(oldIndex, newIndex) + 2);
            // This skips the notify when the clamp leaves hi below lo, such as an index past the
            // end of the list.
            if (lo <= hi) notifyItemRangeChanged(lo, hi - lo + 1, EMPHASIS);
        }

        @Override
        public void onViewRecycled(@NonNull VH holder) {
            // A reused view starts with its animation finished and no word focus; the next bind
            // sets both again.
            if (holder.text instanceof LyricsLineView step) {
                step.finishEmphasis();
                step.setWordFocus(null, -1);
            }
            super.onViewRecycled(holder);
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull VH holder) {
            // Finish an in-flight emphasis animation so nothing keeps animating off-screen.
            if (holder.text instanceof LyricsLineView step) {
                step.finishEmphasis();
            }
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }
    }
}
