/*
 * Draws a transition between a compact and a full player layout on one canvas, driven by a
 * progress value from 0 to 1 given through setProgress. Callers register pairs of views (the first
 * under the mini container, the second under the full container), entering views found only in the
 * full layout, and an optional ambient drawable. On each draw, onDraw reads every view's on-screen
 * bounds, corrects them by the sheet's collapsed or expanded offset, and draws the views into
 * interpolated frames with cross-faded alpha. Eased curves derived from the one progress value
 * stagger the surface colour, the chrome fade, the artwork movement and the entering views. Each
 * Source keeps geometry and scratch objects that are reused across frames, and release drops every
 * registration.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.media3.ui.TimeBar;

import java.util.ArrayList;

/**
 * Overlay that draws the transition between the mini player and the full player
 * by interpolating the bounds of paired views.
 */
final class PlayerMorphOverlay extends View {

    /**
     * Upper bound, in dp, on the gap kept between the artwork and the first metadata row when
     * artworkSplit is computed; converted to pixels in the constructor.
     */
    private static final float ARTWORK_CLEARANCE_DP = 16f;
    /**
     * Distance, in dp, that entering views start below their final position; the offset shrinks to
     * zero as the entry curve reaches 1.
     */
    private static final float ENTRY_DISTANCE_DP = 18f;
    /**
     * Progress at which the surface colour blend reaches the full-player colour: progress / 0.82
     * clamps to 1 beyond this point.
     */
    private static final float FADE_END = 0.82f;
    /**
     * Progress at which the chrome cross-fade starts; it spans 0.7, so it ends at 0.85.
     */
    private static final float FADE_START = 0.15f;
    /**
     * Progress at which entering views begin to appear; they span the remaining 0.32 and finish
     * exactly at 1.
     */
    private static final float TEXT_START = 0.68f;

    private final View sheet;
    private final View miniContainer;
    private final View fullContainer;
    /**
     * Drawn before pairs with lowerClass set, so only their background drawables appear, beneath
     * everything else.
     */
    private final ArrayList<Pair> backgroundPairs = new ArrayList<>();
    private final ArrayList<Pair> pairs = new ArrayList<>();
    private final ArrayList<Source> entering = new ArrayList<>();
    /**
     * Scratch location arrays; overlayLocation is refreshed at the start of each onDraw and is the
     * origin that every other screen position is converted against.
     */
    private final int[] overlayLocation = new int[2];
    private final int[] parentLocation = new int[2];
    private final int[] ambientLocation = new int[2];
    private final RectF ambientFrame = new RectF();
    private final RectF playGlowFrame = new RectF();
    private final Paint surfacePaint = new Paint();
    private final TextPaint timePaint = new TextPaint();
    private final float artworkClearance;
    private final float entryDistance;
    private int compactColor;
    private int surfaceColor;
    /**
     * Always kept in 0..1 by setProgress: 0 is the compact state, 1 the full state.
     */
    private float progress;
    /**
     * Once set, onDraw draws nothing and the setters stop invalidating; nothing here clears it
     * again.
     */
    private boolean released;
    /**
     * Makes sure at most one drawing failure is reported for the life of the overlay.
     */
    private boolean drawFailureLogged;
    private PlayerAmbientDrawable ambient;
    /**
     * Extra references to entries that also sit in pairs; artworkSplit needs both artworkPair and
     * firstMetadataPair, and only the first metadata pair registered is used.
     */
    private Pair artworkPair;
    private Pair firstMetadataPair;
    private Pair playGlowPair;

    PlayerMorphOverlay(Context context,
                                 View sheet,
                                 View miniContainer,
                                 View fullContainer) {
        super(context);
        this.sheet = sheet;
        this.miniContainer = miniContainer;
        this.fullContainer = fullContainer;
        // Converts dp to pixels, e.g. 18 dp at density 3 gives 54 px.
        entryDistance = ENTRY_DISTANCE_DP * getResources().getDisplayMetrics().density;
        artworkClearance = ARTWORK_CLEARANCE_DP * getResources().getDisplayMetrics().density;
        // Starting colours come from the theme, with resource colours as fallback; setColors can
        // replace them later.
        compactColor = ThemeEngine.colorOrFallback(
                ColorSlot.PRIMARY, ContextCompat.getColor(context, R.color.myPrimaryColor));
        surfaceColor = ThemeEngine.colorOrFallback(
                ColorSlot.PLAYER_PAGE, ContextCompat.getColor(context, R.color.mySurfaceColor));
        // The overlay never consumes clicks or takes focus, and it hides itself and its subtree
        // from accessibility, since it only paints copies of other views.
        setClickable(false);
        setLongClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Starts hidden; this class itself only ever sets it INVISIBLE.
        setVisibility(INVISIBLE);
    }

    /**
     * A later call replaces artworkPair, but the earlier Pair stays in pairs and is still drawn as
     * an artwork pair.
     */
    void addArtworkPair(View from, View to) {
        if (from == null || to == null) {
            return;
        }
        artworkPair = new Pair(from, to, Pair.ARTWORK);
        pairs.add(artworkPair);
    }

    /**
     * Background pairs are interpolated like other pairs, but drawSource draws only their
     * background drawable.
     */
    void addBackgroundPair(View from, View to) {
        if (from == null || to == null) {
            return;
        }
        backgroundPairs.add(new Pair(from, to));
    }

    /**
     * Morphs the image view's drawable into the top compound drawable of the text view; the pair
     * itself has STANDARD kind.
     */
    void addCompoundIconPair(ImageView from, TextView to) {
        if (from == null || to == null) {
            return;
        }
        pairs.add(new Pair(
                new Source(from, Source.IMAGE_ICON),
                new Source(to, Source.TOP_ICON)));
    }

    /**
     * TEXT_ONLY clips away everything above the compound top padding, so a top compound drawable
     * is not drawn with the text.
     */
    void addEnteringText(TextView view) {
        if (view != null) {
            entering.add(new Source(view, Source.TEXT_ONLY));
        }
    }

    void addEnteringView(View view) {
        if (view != null) {
            entering.add(new Source(view));
        }
    }

    /**
     * The first metadata pair registered is the one artworkSplit measures against the artwork.
     */
    void addMetadataPair(View from, View to) {
        if (from == null || to == null) {
            return;
        }
        Pair pair = new Pair(from, to, Pair.METADATA);
        if (firstMetadataPair == null) {
            firstMetadataPair = pair;
        }
        pairs.add(pair);
    }

    void addPair(View from, View to) {
        if (from == null || to == null) {
            return;
        }
        pairs.add(new Pair(from, to));
    }

    /**
     * TIME pairs are drawn as text directly when both views show the same single line; otherwise
     * they fall back to the standard view morph.
     */
    void addTimePair(TextView from, TextView to) {
        if (from == null || to == null) {
            return;
        }
        pairs.add(new Pair(from, to, Pair.TIME));
    }

    /**
     * Returns the progress at which the artwork starts moving towards its full-player position,
     * 0 when there is nothing to split, or -1 when the artwork should cross-fade instead.
     */
    private float artworkSplit(float miniOffset, float fullOffset, float sheetRange) {
        // Returns 0, meaning plain linear interpolation, when either pair is missing, the sheet
        // has no travel, or any of the four views can't be measured.
        if (artworkPair == null || firstMetadataPair == null || sheetRange <= 0f
                || !readBounds(artworkPair.from, miniContainer, miniOffset)
                || !readBounds(artworkPair.to, fullContainer, fullOffset)
                || !readBounds(firstMetadataPair.from, miniContainer, miniOffset)
                || !readBounds(firstMetadataPair.to, fullContainer, fullOffset)) {
            return 0f;
        }

        RectF artworkFrom = artworkPair.from.bounds;
        RectF artworkTo = artworkPair.to.bounds;
        RectF metadataFrom = firstMetadataPair.from.bounds;
        RectF metadataTo = firstMetadataPair.to.bounds;
        // The artwork sits fully beside the metadata horizontally in both layouts, so they can't
        // collide vertically and a fixed early split of 0.10 is used.
        if (artworkFrom.right <= metadataFrom.left && artworkTo.right <= metadataTo.left) {
            return 0.10f;
        }
        if (metadataFrom.right <= artworkFrom.left && metadataTo.right <= artworkTo.left) {
            return 0.10f;
        }

        // Worked example: artworkFrom.bottom 200, metadataFrom.top 150, artworkTo.bottom 600,
        // metadataTo.top 640, sheetRange 1000 and clearance limit 48 give gap 40, clearance 40,
        // leaving 90 and arriving 1490.
        float gap = metadataTo.top - artworkTo.bottom;
        float clearance = Math.max(0f, Math.min(artworkClearance, gap));
        float leavingClearance = artworkFrom.bottom - metadataFrom.top + clearance;
        float arrivingClearance = sheetRange + metadataTo.top - metadataFrom.top;
        // No room under the artwork in the full layout (gap < 0), or metadata with no net travel,
        // means the artwork cross-fades in place instead of moving.
        if (arrivingClearance <= 0f || gap < 0f) {
            return -1f;
        }
        // Continuing the example, 90 / 1490 ≈ 0.06 is raised to the 0.10 floor; a ratio of 0.98 or
        // more leaves too little travel after the split, so it also switches to cross-fade.
        float split = Math.max(0.10f, leavingClearance / arrivingClearance);
        return split >= 0.98f ? -1f : split;
    }

    /**
     * NaN, e.g. from 0 / 0, becomes 0, so no later lerp or alpha can produce NaN.
     */
    private static float clamp(float value) {
        if (Float.isNaN(value)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Draws the ambient rise over the full container's frame at its expanded position, then a play
     * glow whose frame is interpolated with raw progress (lifted) instead of an eased curve.
     */
    private void drawAmbient(Canvas canvas,
                             float surfaceProgress,
                             float miniOffset,
                             float fullOffset,
                             float lifted,
                             float chromeProgress) {
        if (ambient == null) {
            return;
        }

        try {
            fullContainer.getLocationOnScreen(ambientLocation);
            float left = ambientLocation[0] - overlayLocation[0];
            float top = ambientLocation[1] + fullOffset - overlayLocation[1];
            ambientFrame.set(left, top, left + fullContainer.getWidth(), top + fullContainer.getHeight());
            ambient.drawRise(canvas, ambientFrame, surfaceProgress);

            if (playGlowPair != null && readBounds(playGlowPair.to, fullContainer, fullOffset)) {
                RectF end = playGlowPair.to.bounds;
                // If the mini play view can't be measured, the glow starts at its end frame and
                // does not move.
                RectF start = readBounds(playGlowPair.from, miniContainer, miniOffset)
                        ? playGlowPair.from.bounds
                        : end;
                playGlowFrame.set(
                        lerp(start.left, end.left, lifted),
                        lerp(start.top, end.top, lifted),
                        lerp(start.right, end.right, lifted),
                        lerp(start.bottom, end.bottom, lifted));
                ambient.drawPlayGlow(canvas, playGlowFrame, chromeProgress);
            }
        } catch (Exception exception) {
            // Failures are reported, and the caller goes on drawing the rest of the frame.
            reportDrawFailure(exception);
        }
    }

    private void drawArtworkGlow(Canvas canvas, RectF bounds, float progress) {
        if (ambient != null) {
            ambient.drawArtworkGlow(canvas, bounds, progress);
        }
    }

    /**
     * Fits the drawable uniformly inside frame and centres it: bounds 24x24 in a 60x48 frame give
     * scale 2 and a left inset of 6.
     */
    private void drawIcon(Canvas canvas, Source source, RectF frame, int alpha) {
        Drawable drawable = source.drawable;
        if (drawable == null || drawable.getBounds().isEmpty()) {
            return;
        }

        int save = canvas.save();
        try {
            Rect bounds = drawable.getBounds();
            float scale = Math.min(frame.width() / bounds.width(), frame.height() / bounds.height());
            float left = frame.left + (frame.width() - bounds.width() * scale) / 2f;
            float top = frame.top + (frame.height() - bounds.height() * scale) / 2f;

            // The clip and the optional alpha layer are both undone by restoreToCount(save) in
            // finally.
            canvas.clipRect(frame);
            if (alpha < 255) {
                canvas.saveLayerAlpha(
                        frame.left,
                        frame.top,
                        frame.right,
                        frame.bottom,
                        alpha);
            }
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            // Cancels the bounds origin, because a drawable draws at its own bounds.
            canvas.translate(-bounds.left, -bounds.top);
            drawable.draw(canvas);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * When only one side can be measured, that side's bounds serve as both ends, so the frame
     * stays still while the alpha still cross-fades.
     */
    private void drawPair(Canvas canvas,
                          Pair pair,
                          float miniOffset,
                          float fullOffset,
                          float surfaceProgress,
                          float chromeProgress,
                          boolean lowerClass,
                          float artworkSplit,
                          float sheetRange) {
        try {
            boolean fromVisible = readBounds(pair.from, miniContainer, miniOffset);
            boolean toVisible = readBounds(pair.to, fullContainer, fullOffset);
            if (!fromVisible && !toVisible) {
                return;
            }

            RectF from = (fromVisible ? pair.from : pair.to).bounds;
            RectF to = (toVisible ? pair.to : pair.from).bounds;

            // Text-level time morph; if drawTimePair declines, the pair continues through the
            // generic path below.
            if (pair.kind == Pair.TIME && fromVisible && toVisible
                    && drawTimePair(canvas, pair, surfaceProgress, chromeProgress)) {
                return;
            }
            // An artwork with only one end measurable fades out over the first 15% of progress or
            // fades in over the last 25% without moving.
            if (pair.kind == Pair.ARTWORK && (!fromVisible || !toVisible)) {
                if (fromVisible) {
                    float out = 1f - smooth(clamp(surfaceProgress / 0.15f));
                    drawSource(canvas, pair.from, from, out, false);
                }
                if (toVisible) {
                    float in = smooth(clamp((surfaceProgress - 0.75f) / 0.25f));
                    drawArtworkGlow(canvas, to, in);
                    drawSource(canvas, pair.to, to, in, false);
                }
                return;
            }

            // Default linear frame; the artwork split below may overwrite all or part of it.
            pair.frame.set(
                    lerp(from.left, to.left, surfaceProgress),
                    lerp(from.top, to.top, surfaceProgress),
                    lerp(from.right, to.right, surfaceProgress),
                    lerp(from.bottom, to.bottom, surfaceProgress));

            // Split of -1 from artworkSplit: both artworks stay at their own bounds and fade at
            // the two ends of the progress range.
            if (pair.kind == Pair.ARTWORK && artworkSplit < 0f && fromVisible && toVisible) {
                float out = 1f - smooth(clamp(surfaceProgress / 0.15f));
                drawSource(canvas, pair.from, from, out, false);
                float in = smooth(clamp((surfaceProgress - 0.75f) / 0.25f));
                drawArtworkGlow(canvas, to, in);
                drawSource(canvas, pair.to, to, in, false);
                return;
            }

            // Re-bases progress past the split: with split 0.3 and surfaceProgress 0.65, progress
            // is (0.65 - 0.3) / 0.7 = 0.5.
            if (fromVisible && toVisible && artworkSplit > 0f) {
                float progress = clamp((surfaceProgress - artworkSplit) / (1f - artworkSplit));
                if (pair.kind == Pair.ARTWORK) {
                    // Before the split the artwork keeps its mini size and rises with the sheet:
                    // with sheetRange 1000 at 0.2 it is shifted up by 200, and the morph then
                    // continues from that raised spot.
                    if (surfaceProgress <= artworkSplit) {
                        pair.frame.set(from);
                        pair.frame.offset(0f, -sheetRange * surfaceProgress);
                    } else {
                        pair.frame.set(
                                lerp(from.left, to.left, progress),
                                lerp(from.top - sheetRange * artworkSplit, to.top, progress),
                                lerp(from.right, to.right, progress),
                                lerp(from.bottom - sheetRange * artworkSplit, to.bottom, progress));
                    }
                } else if (pair.kind == Pair.METADATA) {
                    // Metadata changes only horizontally on the re-based curve; its vertical edges
                    // keep the linear interpolation set above.
                    pair.frame.left = lerp(from.left, to.left, progress);
                    pair.frame.right = lerp(from.right, to.right, progress);
                }
            }

            if (pair.kind == Pair.ARTWORK && toVisible) {
                // The glow is drawn first so that it sits under both artwork copies.
                drawArtworkGlow(canvas, pair.frame, chromeProgress);
            }

            if (fromVisible) {
                // Both ends draw into the same frame, with alphas 1 - chrome and chrome, so they
                // cross-fade while moving.
                drawSource(canvas, pair.from, pair.frame, 1f - chromeProgress, lowerClass);
            }
            if (toVisible) {
                drawSource(canvas, pair.to, pair.frame, chromeProgress, lowerClass);
            }
        } catch (Exception exception) {
            reportDrawFailure(exception);
        }
    }

    /**
     * Draws a view's current rendering into frame; alpha combines the fade with the view's own
     * alpha, e.g. 0.5 × 0.8 × 255 rounds to 102.
     */
    private void drawSource(Canvas canvas,
                            Source source,
                            RectF frame,
                            float progress,
                            boolean lowerClass) {
        View view = source.view;
        int alpha = Math.round(255f * clamp(progress) * clamp(view.getAlpha()));
        if (alpha == 0 || frame.isEmpty()) {
            return;
        }

        if (source.part == Source.IMAGE_ICON || source.part == Source.TOP_ICON) {
            drawIcon(canvas, source, frame, alpha);
            return;
        }

        int save = canvas.save();
        try {
            canvas.clipRect(frame);
            // The custom time bar redraws itself at the frame size instead of being scaled; the
            // early return still runs the finally restore.
            if (!lowerClass && view instanceof PlayerTimeBar) {
                canvas.translate(frame.left, frame.top);
                if (alpha < 255) {
                    canvas.saveLayerAlpha(0f, 0f, frame.width(), frame.height(), alpha);
                }
                ((PlayerTimeBar) view).drawForMorph(canvas, frame.width(), frame.height());
                return;
            }

            // Stretching to the frame is the default, kept for background-only drawing and time
            // bars.
            float scaleX = frame.width() / view.getWidth();
            float scaleY = frame.height() / view.getHeight();
            float left = frame.left;
            float top = frame.top;
            if (!lowerClass && !(view instanceof TimeBar)) {
                // Text keeps its aspect ratio by using the height ratio for both axes, then aligns
                // by gravity: a 200x20 view in a 300x40 frame scales by 2 to 400 wide, so slack
                // -100 moves centred text left by 50 and right-aligned text by 100.
                if (view instanceof TextView) {
                    int horizontalGravity = Gravity.getAbsoluteGravity(
                            ((TextView) view).getGravity(), view.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
                    float slack = frame.width() - view.getWidth() * scaleY;
                    if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                        left += slack / 2f;
                    } else if (horizontalGravity == Gravity.RIGHT) {
                        left += slack;
                    }
                    scaleX = scaleY;
                } else {
                    // Other views fit uniformly and are centred in the frame.
                    scaleX = Math.min(scaleX, scaleY);
                    left += (frame.width() - view.getWidth() * scaleX) / 2f;
                    top += (frame.height() - view.getHeight() * scaleX) / 2f;
                    scaleY = scaleX;
                }
            }

            canvas.translate(left, top);
            canvas.scale(scaleX, scaleY);
            // Clip in the view's own coordinates, so content outside the view's size is not drawn.
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());

            Drawable background = view.getBackground();
            if (background != null) {
                Rect bounds = background.getBounds();
                // The background is drawn directly on the lowerClass path, so its bounds have to
                // match the view size first.
                if (bounds.left != 0 || bounds.top != 0
                        || bounds.right != view.getWidth() || bounds.bottom != view.getHeight()) {
                    background.setBounds(0, 0, view.getWidth(), view.getHeight());
                }
            }

            // Reproduces the view's outline clipping, but only for outlines that report a
            // rectangle; other outline shapes skip this clip.
            if (view.getClipToOutline() && view.getOutlineProvider() != null) {
                source.outline.setEmpty();
                view.getOutlineProvider().getOutline(view, source.outline);
                if (source.outline.getRect(source.outlineRect)) {
                    source.path.rewind();
                    source.clipBounds.set(source.outlineRect);
                    float radius = Math.max(0f, source.outline.getRadius());
                    source.path.addRoundRect(source.clipBounds, radius, radius, Path.Direction.CW);
                    canvas.clipPath(source.path);
                }
            }
            if (source.part == Source.TEXT_ONLY) {
                // The cast holds because TEXT_ONLY sources come only from addEnteringText.
                canvas.clipRect(0, ((TextView) view).getCompoundPaddingTop(), view.getWidth(), view.getHeight());
            }

            if (alpha < 255) {
                canvas.saveLayerAlpha(0f, 0f, view.getWidth(), view.getHeight(), alpha);
            }
            if (lowerClass) {
                // Background-only drawing for background pairs; the view's content is not drawn.
                if (background != null) {
                    background.draw(canvas);
                }
            } else {
                view.draw(canvas);
            }
        } catch (Exception exception) {
            reportDrawFailure(exception);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * Returns false, so the caller falls back, unless both views have a laid-out single line with
     * the same non-empty text.
     */
    private boolean drawTimePair(Canvas canvas,
                                 Pair pair,
                                 float surfaceProgress,
                                 float chromeProgress) {
        TextView from = (TextView) pair.from.view;
        TextView to = (TextView) pair.to.view;
        Layout fromLayout = from.getLayout();
        Layout toLayout = to.getLayout();
        CharSequence text = from.getText();
        if (fromLayout == null || toLayout == null || fromLayout.getLineCount() != 1
                || toLayout.getLineCount() != 1 || TextUtils.isEmpty(text)
                || !TextUtils.equals(text, to.getText())) {
            return false;
        }

        // Start x is the view's left edge plus compound padding and line left minus scroll, scaled
        // by the view's own horizontal scale; y is computed the same way from the baseline.
        float fromX = pair.from.bounds.left + (from.getCompoundPaddingLeft()
                + fromLayout.getLineLeft(0) - from.getScrollX()) * Math.abs(from.getScaleX());
        float toX = pair.to.bounds.left + (to.getCompoundPaddingLeft()
                + toLayout.getLineLeft(0) - to.getScrollX()) * Math.abs(to.getScaleX());
        float fromY = pair.from.bounds.top + (from.getBaseline() - from.getScrollY())
                * Math.abs(from.getScaleY());
        float toY = pair.to.bounds.top + (to.getBaseline() - to.getScrollY())
                * Math.abs(to.getScaleY());
        // Copies typeface and other paint settings from the source view; size uses
        // surfaceProgress, while colour and alpha use chromeProgress.
        timePaint.set(from.getPaint());
        timePaint.setTextSize(lerp(
                from.getTextSize() * Math.abs(from.getScaleY()),
                to.getTextSize() * Math.abs(to.getScaleY()),
                surfaceProgress));
        int color = ColorUtils.blendARGB(
                from.getCurrentTextColor(),
                to.getCurrentTextColor(),
                chromeProgress);
        timePaint.setColor(color);
        // Final alpha is the blended colour's alpha times the interpolated view alpha.
        timePaint.setAlpha(Math.round(Color.alpha(color) * lerp(
                clamp(from.getAlpha()), clamp(to.getAlpha()), chromeProgress)));
        canvas.drawText(
                text,
                0,
                text.length(),
                lerp(fromX, toX, surfaceProgress),
                lerp(fromY, toY, surfaceProgress),
                timePaint);
        return true;
    }

    /**
     * Linear interpolation, e.g. lerp(10, 30, 0.25) = 15.
     */
    private static float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    /**
     * Measures a view into source.bounds in overlay coordinates at the given sheet offset; returns
     * false for views with no size, views that are detached, hidden below the container, or that
     * are not under it.
     */
    private boolean readBounds(Source source, View container, float sheetOffset) {
        View view = source.view;
        if (view.getWidth() <= 0
                || view.getHeight() <= 0
                || !view.isAttachedToWindow()) {
            return false;
        }
        // Checks every view from this one up to the container, but not the container itself, for
        // VISIBLE.
        for (View ancestor = view; ancestor != container; ) {
            if (ancestor.getVisibility() != VISIBLE) {
                return false;
            }
            ViewParent parent = ancestor.getParent();
            if (!(parent instanceof View)) {
                return false;
            }
            ancestor = (View) parent;
        }

        view.getLocationOnScreen(source.location);
        float left = source.location[0] - overlayLocation[0];
        // sheetOffset places the view as if the sheet stood at a fixed state: with the sheet top
        // at 400 and sheetRange 1000, mini views are shifted down 600 and full views up 400.
        float top = source.location[1] + sheetOffset - overlayLocation[1];
        // Only the view's own scale is applied, not its ancestors' scale.
        float scaleX = Math.abs(view.getScaleX());
        float scaleY = Math.abs(view.getScaleY());

        // For an image icon, the drawable bounds are mapped through the image matrix and moved by
        // the padding to give the drawn image's area.
        if (source.part == Source.IMAGE_ICON) {
            ImageView image = (ImageView) view;
            source.drawable = image.getDrawable();
            if (source.drawable == null || source.drawable.getBounds().isEmpty()) {
                return false;
            }
            source.localBounds.set(source.drawable.getBounds());
            image.getImageMatrix().mapRect(source.localBounds);
            source.localBounds.offset(image.getPaddingLeft(), image.getPaddingTop());
        } else if (source.part == Source.TOP_ICON) {
            TextView text = (TextView) view;
            source.drawable = text.getCompoundDrawables()[1];
            if (source.drawable == null || source.drawable.getBounds().isEmpty()) {
                return false;
            }
            Rect icon = source.drawable.getBounds();
            // Centres the icon between the compound paddings using integer division: width 100,
            // paddings 10 and 10, icon 24 give 10 + 56 / 2 = 38.
            float iconLeft = text.getCompoundPaddingLeft()
                    + (text.getWidth() - text.getCompoundPaddingLeft()
                    - text.getCompoundPaddingRight() - icon.width()) / 2;
            source.localBounds.set(
                    iconLeft,
                    text.getPaddingTop(),
                    iconLeft + icon.width(),
                    text.getPaddingTop() + icon.height());
        } else {
            source.localBounds.set(0f, 0f, view.getWidth(), view.getHeight());
        }

        source.bounds.set(
                left + source.localBounds.left * scaleX,
                top + source.localBounds.top * scaleY,
                left + source.localBounds.right * scaleX,
                top + source.localBounds.bottom * scaleY);
        // Zero-area results, e.g. from a scale of 0, count as not visible.
        return !source.bounds.isEmpty();
    }

    /**
     * Only the first failure is logged with its stack trace; later ones are dropped.
     */
    private void reportDrawFailure(Exception exception) {
        if (drawFailureLogged) {
            return;
        }
        drawFailureLogged = true;
        Diagnostics.w(
                "Player morph drawing: " + exception.getClass().getSimpleName()
                        + ": " + exception.getMessage());
        Logger.printStackTrace(exception);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn after release, while the sheet is detached, or while the overlay has no
        // size.
        if (released || !sheet.isAttachedToWindow() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int save = canvas.save();
        try {
            getLocationOnScreen(overlayLocation);
            // Clips drawing to the area of the sheet's parent, or of the sheet itself when it has
            // no View parent, converted to overlay coordinates.
            View parent = sheet.getParent() instanceof View ? (View) sheet.getParent() : sheet;
            parent.getLocationOnScreen(parentLocation);
            canvas.clipRect(
                    Math.max(0, parentLocation[0] - overlayLocation[0]),
                    Math.max(0, parentLocation[1] - overlayLocation[1]),
                    Math.min(getWidth(), parentLocation[0] + parent.getWidth() - overlayLocation[0]),
                    Math.min(getHeight(), parentLocation[1] + parent.getHeight() - overlayLocation[1]));

            // Eased surface blend: progress 0.41 gives clamp(0.5), which smooths to 0.5.
            float surface = smooth(clamp(progress / FADE_END));
            surfacePaint.setColor(ColorUtils.blendARGB(compactColor, surfaceColor, surface));
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), surfacePaint);

            // Eased chrome fade: progress 0.5 gives (0.5 - 0.15) / 0.7 = 0.5.
            float chrome = smooth(clamp((progress - FADE_START) / 0.7f));
            // The sheet's travel is the parent height minus the mini container height; the two
            // offsets then pin the mini views to the collapsed position (top at sheetRange) and
            // the full views to the expanded one (top at 0).
            float sheetRange = parent.getHeight() - miniContainer.getHeight();
            float miniOffset = sheetRange - sheet.getTop();
            float fullOffset = -sheet.getTop();
            // Ambient layers go first so every pair draws over them.
            drawAmbient(canvas, surface, miniOffset, fullOffset, progress, chrome);
            // Computed once per frame and shared by every pair.
            float artworkSplit = artworkSplit(miniOffset, fullOffset, sheetRange);

            for (int index = 0; index < backgroundPairs.size(); index++) {
                drawPair(
                        canvas,
                        backgroundPairs.get(index),
                        miniOffset,
                        fullOffset,
                        progress,
                        chrome,
                        true,
                        artworkSplit,
                        sheetRange);
            }
            for (int index = 0; index < pairs.size(); index++) {
                drawPair(
                        canvas,
                        pairs.get(index),
                        miniOffset,
                        fullOffset,
                        progress,
                        chrome,
                        false,
                        artworkSplit,
                        sheetRange);
            }

            // Entering views rise into place: progress 0.84 gives 0.5, so they sit half of
            // entryDistance below their final bounds at half alpha.
            float enter = smooth(clamp((progress - TEXT_START) / 0.32f));
            if (enter > 0f) {
                for (int index = 0; index < entering.size(); index++) {
                    Source source = entering.get(index);
                    if (readBounds(source, fullContainer, fullOffset)) {
                        source.bounds.offset(0f, entryDistance * (1f - enter));
                        drawSource(canvas, source, source.bounds, enter, false);
                    }
                }
            }
        } catch (Exception exception) {
            reportDrawFailure(exception);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * Drops every registration and the ambient; released stays set, so later setters and draws do
     * nothing visible.
     */
    void release() {
        released = true;
        progress = 0f;
        setVisibility(INVISIBLE);
        backgroundPairs.clear();
        pairs.clear();
        entering.clear();
        artworkPair = null;
        firstMetadataPair = null;
        ambient = null;
        playGlowPair = null;
    }

    /**
     * The play glow pair is used only for the ambient glow and is never added to pairs; it is
     * cleared unless both views are given.
     */
    void setAmbient(PlayerAmbientDrawable ambient, View playFrom, View playTo) {
        this.ambient = ambient;
        playGlowPair = playFrom != null && playTo != null
                ? new Pair(playFrom, playTo)
                : null;
    }

    /**
     * Alpha is forced to 255, so the surface fill is always opaque.
     */
    void setColors(int primary, int surface) {
        compactColor = ColorUtils.setAlphaComponent(primary, 255);
        surfaceColor = ColorUtils.setAlphaComponent(surface, 255);
        if (!released) {
            invalidate();
        }
    }

    /**
     * Stores progress clamped to 0..1, so NaN becomes 0 and 1.5 becomes 1.
     */
    void setProgress(float progress) {
        this.progress = clamp(progress);
        if (!released) {
            invalidate();
        }
    }

    /**
     * Smoothstep easing with zero slope at both ends, e.g. 0.25 becomes 0.15625 and 0.5 stays 0.5.
     */
    private static float smooth(float value) {
        return value * value * (3f - 2f * value);
    }

    /**
     * Two measured views and a scratch frame; kind selects the special handling in drawPair.
     */
    private static final class Pair {
        static final int STANDARD = 0;
        static final int ARTWORK = 1;
        static final int METADATA = 2;
        static final int TIME = 3;

        final Source from;
        final Source to;
        /**
         * Rewritten on every draw; it holds no state between frames.
         */
        final RectF frame = new RectF();
        final int kind;

        Pair(View from, View to) {
            this(from, to, STANDARD);
        }

        Pair(View from, View to, int kind) {
            this.from = new Source(from);
            this.to = new Source(to);
            this.kind = kind;
        }

        /**
         * Takes prebuilt sources so that icon parts can be chosen; the kind is always STANDARD.
         */
        Pair(Source from, Source to) {
            this.from = from;
            this.to = to;
            kind = STANDARD;
        }
    }

    /**
     * Per-view scratch state for measuring and drawing; bounds and drawable are valid only after a
     * successful readBounds in the same frame.
     */
    private static final class Source {
        static final int WHOLE_VIEW = 0;
        static final int IMAGE_ICON = 1;
        static final int TOP_ICON = 2;
        static final int TEXT_ONLY = 3;

        final View view;
        final int part;
        final int[] location = new int[2];
        final RectF localBounds = new RectF();
        final RectF bounds = new RectF();
        final Outline outline = new Outline();
        final Rect outlineRect = new Rect();
        final RectF clipBounds = new RectF();
        final Path path = new Path();
        /**
         * Set by readBounds for icon parts and read by drawIcon, so the read has to come before
         * the draw.
         */
        Drawable drawable;

        Source(View view) {
            this(view, WHOLE_VIEW);
        }

        Source(View view, int part) {
            this.view = view;
            this.part = part;
        }
    }
}
