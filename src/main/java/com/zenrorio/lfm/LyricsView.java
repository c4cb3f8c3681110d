package com.zenrorio.lfm;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws synced lyrics directly, one StaticLayout per visible line, instead of using a
 * TextView per line.
 *
 * One view renders either as a card over an anchor view (with an optional backdrop and a time
 * footer), or as a compact three-row block. The fade-out at the top and bottom uses DST_OUT
 * masks.
 */
final class LyricsView extends View {

    /**
     * Rest alpha of lines with words on the card; starting point for the compact rest alpha.
     */
    static final float REST_ALPHA = .62f;
    /**
     * How long the sung word takes to fade in, in ms.
     */
    private static final float WORD_FADE_MS = 110f;
    /**
     * Contrast a rest alpha has to clear.
     */
    static final double MIN_REST_CONTRAST = 3.;
    /**
     * One music note stands in for a row without words.
     */
    private static final String NOTE = "♪";
    /**
     * Alpha of compact rows far from the active one.
     */
    private static final float COMPACT_DIM_ALPHA = .34f;
    /**
     * Time constant of the exponential ease used by the scroll and by the compact sideways slide,
     * in ms.
     */
    private static final float GLIDE_TAU_MS = 55f;
    /**
     * Alpha of card rows one or more rows away from the scroll position.
     */
    private static final float DIM_ALPHA = .42f;
    /**
     * Half-strength mask for the compact block's edges.
     */
    private static final int COMPACT_EDGE_FADE = 0x80000000;
    /**
     * Farther than this from the new row, the scroll jumps to one line short of it instead of
     * gliding the whole way.
     */
    private static final float MAX_GLIDE_LINES = 2f;

    /**
     * Whether the lyrics are drawn as a card over the anchor, or as the compact row block.
     */
    private final boolean card;
    /**
     * How many rows the compact block draws.
     */
    private final int compactRows;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A separate paint, so painting the glow never leaves a shadow in {@link #paint}.
     */
    private final TextPaint glowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix backdropMatrix = new Matrix();
    private final float density;
    private final Paint fadePaint = new Paint();
    /**
     * Reused for every word's selection path.
     */
    private final Path wordPath = new Path();
    private final RectF wordBounds = new RectF();
    private final Matrix wordMatrix = new Matrix();
    private final Paint.FontMetrics metrics = new Paint.FontMetrics();
    private final RectF cardRect = new RectF();
    private final RectF content = new RectF();
    private final List<Entry> entries = new ArrayList<>();
    @Nullable
    private View anchor;
    @Nullable
    private CoverBackdrop backdrop;
    @Nullable
    private CharSequence time;
    @Nullable
    private LyricsOffset timing;
    private int textColor = Color.WHITE;
    private float compactRestAlpha = REST_ALPHA;
    private final Outline anchorOutline = new Outline();
    /**
     * Size snapshot for {@link #ensureTextSize()}; the lines re-wrap when either changes.
     */
    private float layoutTextPx = -1f;
    private int layoutWidth = -1;
    /**
     * Where playback is. Every animation below chases this.
     */
    private int active = -1;
    /**
     * Which word of it is sung. The fade moves through {@link #wordBlend}.
     */
    private int activeWord = -1;
    private int fadingWord = -1;
    private float fadingFrom = 1f;
    /**
     * The row's slide. NaN until the first frame, so the list lands where it belongs instead
     * of gliding up out of whatever it was before.
     */
    private float scroll = Float.NaN;
    private float wordBlend = 1f;
    /**
     * Height of the top and bottom fades, and width of the side fades.
     */
    private float fadeTop;
    private float fadeSide;
    private LinearGradient topFade;
    private LinearGradient bottomFade;
    private LinearGradient leftFade;
    private LinearGradient rightFade;
    /**
     * Content bounds the fade shaders were built for.
     */
    private final RectF shaderRect = new RectF();
    private long lastFrame;

    LyricsView(Context context, boolean card) {
        super(context);
        this.card = card;
        compactRows = 3;
        density = context.getResources().getDisplayMetrics().density;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11.5f, context.getResources().getDisplayMetrics()));
        timePaint.setTypeface(Typeface.DEFAULT_BOLD);
        timePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.getResources().getDisplayMetrics()));
        timePaint.setTextAlign(Paint.Align.CENTER);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // The lyrics are drawn, not held in views, so this view is kept out of accessibility.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);
    }

    /**
     * Corner radius of the anchor's outline, or 0 when the anchor doesn't clip to one.
     */
    private float cardCornerRadius() {
        View a = anchor;
        // With no anchor, or an anchor that doesn't clip to an outline provider, the card has
        // square corners.
        if (a == null || !a.getClipToOutline() || a.getOutlineProvider() == null) return 0f;
        anchorOutline.setEmpty();
        a.getOutlineProvider().getOutline(a, anchorOutline);
        return Math.max(0f, anchorOutline.getRadius());
    }

    /**
     * Card text size: 7.2% of the card's shorter side, held between 14sp and 22sp.
     */
    private float cardTextPx() {
        float side = Math.min(cardRect.width(), cardRect.height());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float floor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, dm);
        float ceiling = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22f, dm);
        // Shorter side 250 px gives 18 px, which is then held within the sp bounds.
        return Math.max(floor, Math.min(ceiling, side * .072f));
    }

    private void drawFades(Canvas canvas) {
        ensureFadeShaders();
        fadePaint.setShader(topFade);
        canvas.drawRect(content.left, content.top, content.right, content.top + fadeTop, fadePaint);
        fadePaint.setShader(bottomFade);
        canvas.drawRect(content.left, content.bottom - fadeTop, content.right, content.bottom, fadePaint);
    }

    /**
     * Draws the sung word on the card again, under a soft glow.
     *
     * @return false when the word spans two lines, so the caller falls back to the clipped
     * highlight.
     */
    private boolean drawGlowWord(Canvas canvas, StaticLayout layout, int from, int to, float alpha) {
        int line = layout.getLineForOffset(from);
        // A word that wraps has no single place to put its glow.
        if (line != layout.getLineForOffset(Math.max(from, to - 1))) return false;
        wordBounds(layout, from, to);
        if (wordBounds.isEmpty()) return true;
        CharSequence text = layout.getText();
        // The glow copies the text paint's settings but not its state, so the shadow layer never
        // reaches the main paint.
        glowPaint.set(paint);
        glowPaint.setStyle(Paint.Style.FILL);
        glowPaint.setStrokeWidth(0f);
        boolean rtl = layout.isRtlCharAt(from);
        float x = wordBounds.left;
        float baseline = layout.getLineBaseline(line);
        int body = ink();
        float a = Math.min(1f, alpha);
        glowPaint.setColor(body);
        glowPaint.setAlpha(Math.round(a * Color.alpha(body)));
        // Light ink glows in its own colour, dark ink in white.
        int bloom = ColorUtils.calculateLuminance(body) > .5 ? body : Color.WHITE;
        glowPaint.setShadowLayer(paint.getTextSize() * .42f, 0f, 0f,
                ColorUtils.setAlphaComponent(bloom, Math.round(a * 210f)));
        // The whole line is passed as context, so the glow is shaped just as the layout shaped the
        // word.
        canvas.drawTextRun(text, from, to, layout.getLineStart(line), layout.getLineEnd(line), x, baseline, rtl, glowPaint);
        glowPaint.clearShadowLayer();
        return true;
    }

    /**
     * @return whether the row asked for another frame.
     */
    private boolean drawRow(Canvas canvas, int index, float centerY, float blur, boolean animated, float frameMs) {
        Entry entry = entries.get(index);
        StaticLayout layout = layout(entry);
        // Full strength on the row the scroll sits on, falling to zero one row away. With scroll
        // 4.25, row 4 gets .75 and row 5 gets .25.
        float proximity = Math.max(0f, 1f - Math.abs(index - scroll));
        WordTimeline w = entry.words();
        float dim = card ? DIM_ALPHA : COMPACT_DIM_ALPHA;
        float rest = card ? REST_ALPHA : compactRestAlpha;
        // Rows with words rise from the dim alpha to the rest alpha, and note rows rise all the
        // way to 1. On the card at proximity .5, a row with words gets .42 + .2 * .5 = .52.
        float rowAlpha = dim + (w != null ? rest - dim : 1f - dim) * proximity;
        float dx = content.left;
        float overflow = 0f;
        boolean wantsFrame = false;
        if (!card && entry.desiredWidth > content.width()) {
            // Measured once when the line was built; this isn't a measure pass.
            overflow = entry.desiredWidth - content.width();
            // A right-to-left line rests on its right end, which is where its reading starts.
            float target = layout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT ? overflow : 0f;
            // Only the line being sung follows its word; other rows keep their resting offset.
            int word = index == active ? activeWord : -1;
            if (word >= 0 && w != null && word < w.wordCount()) {
                wordBounds(layout, w.wordStart(word), w.wordEnd(word));
                // Centres the sung word, clamped so neither end of the line scrolls inward. With a
                // width of 200 and an overflow of 100, a word centred at 260 asks for 160 and gets
                // 100.
                target = Math.max(0f, Math.min(overflow, wordBounds.centerX() - content.width() / 2f));
            }
            // Glide toward the target with an exponential ease, snapping once close.
            if (!Float.isNaN(entry.offset) && animated) {
                // Frame-rate independent ease: each frame covers 1 - exp(-dt/55) of the remaining
                // distance, about 25% for a 16 ms frame.
                entry.offset += (target - entry.offset) * (float) (1. - Math.exp(-frameMs / GLIDE_TAU_MS));
                if (Math.abs(target - entry.offset) < .5f) entry.offset = target;
            } else entry.offset = target;
            wantsFrame = entry.offset != target;
            dx -= entry.offset;
        }
        float y = centerY - layout.getHeight() / 2f;
        // Only an edge that hides text gets a side fade. The half-pixel slack keeps a settled row
        // from fading the end it rests on.
        boolean clipLeft = overflow > 0f && entry.offset > .5f;
        boolean clipRight = overflow > 0f && entry.offset < overflow - .5f;
        paint.getFontMetrics(metrics);
        // The row's layer is stretched past the line's ascent and descent, and by the stroke
        // width. Without this, glyphs that reach beyond those bounds would be cut off.
        float top = y - Math.max(0f, metrics.ascent - metrics.top) - blur,
                bottom = y + layout.getHeight() + Math.max(0f, metrics.bottom - metrics.descent) + blur;
        int saved = -1;
        if (clipLeft || clipRight)
            saved = canvas.saveLayer(content.left, top, content.right, bottom, null);
        int count = canvas.save();
        canvas.translate(dx, y);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        paint.setColor(ink());
        paint.setAlpha(Math.round(rowAlpha * Color.alpha(ink())));
        layout.draw(canvas);
        if (w != null && proximity > 0f) {
            if (index == active) {
                drawWord(canvas, layout, w, activeWord, wordBlend * proximity, blur);
                // While a new word fades in, the previous one fades out from the strength it had
                // reached, so the two cross-fade.
                if (fadingWord != activeWord)
                    drawWord(canvas, layout, w, fadingWord, fadingFrom * (1f - wordBlend) * proximity, blur);
            } else {
                // A row that isn't active keeps the word it last showed, faded by its distance
                // from the scroll.
                drawWord(canvas, layout, w, entry.shownWord, proximity, blur);
            }
        }
        canvas.restoreToCount(count);
        if (saved >= 0) {
            ensureFadeShaders();
            if (clipLeft) {
                fadePaint.setShader(leftFade);
                canvas.drawRect(content.left, top, content.left + fadeSide, bottom, fadePaint);
            }
            if (clipRight) {
                fadePaint.setShader(rightFade);
                canvas.drawRect(content.right - fadeSide, top, content.right, bottom, fadePaint);
            }
            canvas.restoreToCount(saved);
        }
        return wantsFrame;
    }

    /**
     * @return whether any row asked to be animated again.
     */
    private boolean drawRows(Canvas canvas, boolean animated, float frameMs) {
        boolean redraw = false;
        int base = (int) Math.floor(scroll);
        base = Math.max(0, Math.min(entries.size() - 1, base));
        float frac = scroll - base;
        // The card's lines get their own breathing room; the compact block is too short.
        float gap = card ? paint.getTextSize() * .9f : compactGap();
        float center = content.centerY();
        if (frac > 0f && base + 1 < entries.size()) {
            // Between two rows, the centre line moves up by the same fraction of the distance
            // between their centres. This lets the list slide smoothly from one row to the next.
            center -= frac * (height(base) / 2f + gap + height(base + 1) / 2f);
        }
        float blur = paint.getTextSize() * .05f;
        float cursor = center;
        // First the rows from the base down, stopping at the first row wholly below the content.
        // Then the rows above, stopping at the first row wholly above it.
        for (int j = base; j < entries.size(); j++) {
            if (j > base) cursor += height(j - 1) / 2f + gap + height(j) / 2f;
            if (cursor - height(j) / 2f > content.bottom) break;
            redraw |= drawRow(canvas, j, cursor, blur, animated, frameMs);
        }
        cursor = center;
        for (int j = base - 1; j >= 0; j--) {
            cursor -= height(j + 1) / 2f + gap + height(j) / 2f;
            if (cursor + height(j) / 2f < content.top) break;
            redraw |= drawRow(canvas, j, cursor, blur, animated, frameMs);
        }
        return redraw;
    }

    private void drawWord(Canvas canvas, StaticLayout layout, WordTimeline w, int word, float alpha, float blur) {
        // A word whose alpha would round to almost nothing is skipped, saving a clip and a full
        // layout draw.
        if (word < 0 || word >= w.wordCount() || alpha <= .01f) return;
        int from = w.wordStart(word);
        // The ellipsized tail draws no glyphs; a word past it has to be cut to what is drawn.
        int to = visibleEnd(layout, from, w.wordEnd(word));
        if (to <= from) return;
        if (card && drawGlowWord(canvas, layout, from, to, alpha)) return;
        wordBounds(layout, from, to);
        // On a single line, stretch the word's clip vertically so it covers the glyphs' full
        // ink and the stroke.
        int line = layout.getLineForOffset(from);
        if (line == layout.getLineForOffset(to - 1)) {
            paint.getFontMetrics(metrics);
            float up = Math.max(0f, metrics.ascent - metrics.top) + blur;
            float down = Math.max(0f, metrics.bottom - metrics.descent) + blur;
            float h = wordBounds.height();
            if (h > 0f) {
                // Scales the selection path about its top and then lifts it by the overshoot
                // above, so the clip covers the full ink height plus the stroke. A 20 px path with
                // 3 px above and 2 px below becomes 25 px tall.
                wordMatrix.setScale(1f, (h + up + down) / h, 0f, wordBounds.top);
                wordMatrix.postTranslate(0f, -up);
                wordPath.transform(wordMatrix);
            }
        }
        int count = canvas.save();
        canvas.clipPath(wordPath);
        // The stroke, as wide as the blur, thickens the highlighted glyphs slightly beyond the
        // resting text underneath.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(blur);
        paint.setColor(ink());
        paint.setAlpha(Math.round(Math.min(1f, alpha) * Color.alpha(ink())));
        layout.draw(canvas);
        canvas.restoreToCount(count);
        // The paint is shared with the resting text, so the fill style is restored after the
        // stroke.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
    }

    private void ensureFadeShaders() {
        // Gradients are rebuilt only when the content bounds change.
        if (shaderRect.equals(content) && topFade != null) return;
        shaderRect.set(content);
        // The card fades fully to transparent at its edges. The compact block fades only halfway.
        int edge = card ? Color.BLACK : COMPACT_EDGE_FADE;
        fadeTop = card ? 26f * density : compactPitch() * .35f;
        fadeSide = 8f * density;
        topFade = new LinearGradient(0f, content.top, 0f, content.top + fadeTop, edge, 0, Shader.TileMode.CLAMP);
        // The gradient runs upward from the bottom edge, so full erasing sits at the bottom.
        bottomFade = new LinearGradient(0f, content.bottom, 0f, content.bottom - fadeTop, edge, 0, Shader.TileMode.CLAMP);
        leftFade = new LinearGradient(content.left, 0f, content.left + fadeSide, 0f, COMPACT_EDGE_FADE, 0, Shader.TileMode.CLAMP);
        rightFade = new LinearGradient(content.right, 0f, content.right - fadeSide, 0f, COMPACT_EDGE_FADE, 0, Shader.TileMode.CLAMP);
    }

    /**
     * Sizes the card's text to the card, and drops every cached layout once the text size or
     * the content width changes.
     */
    private void ensureTextSize() {
        float textPx = paint.getTextSize();
        if (card) {
            textPx = cardTextPx();
            paint.setTextSize(textPx);
        }
        int width = Math.round(content.width());
        // Exact comparison. The rounded width and the text size only change on a real resize.
        // Layouts are dropped and slides reset to NaN, so a re-wrapped line does not glide from an
        // old offset.
        if (textPx != layoutTextPx || width != layoutWidth) {
            layoutTextPx = textPx;
            layoutWidth = width;
            for (Entry entry : entries) {
                entry.layout = null;
                entry.offset = Float.NaN;
            }
        }
    }

    private float height(int index) {
        return layout(entries.get(index)).getHeight();
    }

    private int ink() {
        return backdrop != null ? backdrop.ink : textColor;
    }

    private StaticLayout layout(Entry entry) {
        if (entry.layout != null) return entry.layout;
        String text = entry.text();
        // layoutWidth starts at -1, and a layout needs a positive width.
        int width = Math.max(1, layoutWidth);
        StaticLayout.Builder builder;
        if (card) {
            // Three lines at most, ellipsized at the end.
            builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setMaxLines(3)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setLineSpacing(0f, 1.04f);
        } else {
            // One line: a line that fits is centred in the content width; a longer one is laid
            // out at its own measured width so it can slide sideways.
            entry.desiredWidth = (float) Math.ceil(Layout.getDesiredWidth(text, paint));
            // A line that fits uses the full content width so that centring works. A longer line
            // uses its own width and is slid sideways instead.
            boolean centered = entry.desiredWidth <= width;
            builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint,
                            centered ? width : Math.round(entry.desiredWidth))
                    .setAlignment(centered ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL)
                    .setMaxLines(1);
        }
        return entry.layout = builder
                .setIncludePad(false)
                .build();
    }

    /**
     * Resolves the card bounds and the content area inside them.
     */
    private boolean resolveBounds() {
        if (getWidth() <= 0 || getHeight() <= 0) return false;
        if (!card) {
            cardRect.set(0f, 0f, getWidth(), getHeight());
            content.set(compactPaddingH(), compactPaddingV(),
                    getWidth() - compactPaddingH(), getHeight() - compactPaddingV());
            return true;
        }
        View a = anchor;
        if (a != null && a.getWidth() > 0 && a.getHeight() > 0) {
            // Both left and top values are in parent coordinates. Their difference places the card
            // in this view's coordinates when the two views share a parent.
            float l = a.getLeft() - getLeft(), t = a.getTop() - getTop();
            cardRect.set(l, t, l + a.getWidth(), t + a.getHeight());
        } else cardRect.set(0f, 0f, getWidth(), getHeight());
        // The top pad is half the side pad. The bottom keeps 34dp for the time footer when one is
        // set.
        float pad = 18f * density, footer = time != null ? 34f * density : 0f;
        content.set(cardRect.left + pad, cardRect.top + pad * .5f,
                cardRect.right - pad, cardRect.bottom - Math.max(pad * .5f, footer));
        return true;
    }

    /**
     * The lowest alpha, starting at {@code ceiling} and rising in steps of 0.02, at which
     * {@code color} composited over {@code under} reaches {@link #MIN_REST_CONTRAST}. Capped
     * at 1; on failure returns 1.
     */
    static float restAlphaOn(int color, int under, float ceiling) {
        try {
            float alpha = ceiling;
            // Steps of .02 from the ceiling until the contrast is met. A ceiling of 1 or more
            // returns at once, capped at 1.
            while (alpha < 1f) {
                int painted = ColorUtils.setAlphaComponent(color, Math.round(alpha * Color.alpha(color)));
                if (ColorUtils.calculateContrast(ColorUtils.compositeColors(painted, under), under) >= MIN_REST_CONTRAST)
                    break;
                alpha += .02f;
            }
            return Math.min(1f, alpha);
        } catch (Exception e) {
            Diagnostics.w("Scrub lyrics rest alpha failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return 1f;
        }
    }

    /**
     * The end of the part of a line that takes glyphs; past an ellipsis, the count runs on but
     * the ink doesn't.
     */
    private static int visibleEnd(Layout layout, int from, int to) {
        int line = layout.getLineForOffset(from);
        if (layout.getEllipsisCount(line) <= 0) return to;
        // The ellipsis start is counted from the line start. A range that reaches into the
        // ellipsis is cut at the ellipsis start, and never goes below from.
        return Math.max(from, Math.min(to, layout.getLineStart(line) + layout.getEllipsisStart(line)));
    }

    /**
     * Fills {@link #wordPath} with the selection outline of the range as the layout shaped it,
     * and {@link #wordBounds} with its bounds.
     */
    private void wordBounds(Layout layout, int from, int to) {
        layout.getSelectionPath(from, to, wordPath);
        // From API 36 on, the single-argument bounds call is used.
        if (Build.VERSION.SDK_INT >= 36) {
            wordPath.computeBounds(wordBounds);
        } else {
            wordPath.computeBounds(wordBounds, true);
        }
    }

    /**
     * Whether any lyric lines are set.
     */
    boolean hasLyrics() {
        return !entries.isEmpty();
    }

    /**
     * Whether the card's content area is at least four text sizes wide and, between the top and
     * bottom fades, tall enough for a row.
     */
    boolean hasRoomForRows() {
        if (!card || !resolveBounds()) return false;
        ensureFadeShaders();
        float px = cardTextPx();
        // With 20 px text, the content must be at least 80 px wide, and at least 24 px tall after
        // both fades are taken away.
        return content.width() >= 4f * px && content.height() - 2f * fadeTop >= px * 1.2f;
    }

    /**
     * Height of one compact row plus the gap below it.
     */
    private float compactPitch() {
        paint.getFontMetrics(metrics);
        return (float) Math.ceil(metrics.descent - metrics.ascent) + compactGap();
    }

    private float compactPaddingH() {
        return 9f * density;
    }

    private float compactPaddingV() {
        return 6f * density;
    }

    private float compactGap() {
        return 2f * density;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A view that is attached again starts from a fresh 16 ms step.
        lastFrame = 0;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (!resolveBounds()) return;
        if (card && backdrop != null) {
            // Stretches the bitmap to the card's bounds without keeping its aspect ratio.
            backdropMatrix.setScale(cardRect.width() / backdrop.bitmap.getWidth(),
                    cardRect.height() / backdrop.bitmap.getHeight());
            backdropMatrix.postTranslate(cardRect.left, cardRect.top);
            backdropPaint.getShader().setLocalMatrix(backdropMatrix);
            float radius = cardCornerRadius();
            canvas.drawRoundRect(cardRect, radius, radius, backdropPaint);
            canvas.drawRoundRect(cardRect, radius, radius, scrimPaint);
        } else if (card && Color.alpha(cardPaint.getColor()) > 0) {
            // Without a backdrop the plain card colour sits behind the text.
            float radius = cardCornerRadius();
            canvas.drawRoundRect(cardRect, radius, radius, cardPaint);
        }
        if (entries.isEmpty() || content.width() <= 0 || content.height() <= 0) return;
        ensureTextSize();
        long now = SystemClock.uptimeMillis();
        // Read every frame so a change to the animator setting applies at once.
        boolean animated = ValueAnimator.areAnimatorsEnabled();
        // The first frame after a pause counts as 16 ms. A stalled frame counts as at most 64 ms,
        // so a long gap cannot throw the scroll or the fade past its target.
        float dt = lastFrame == 0 ? 16f : Math.min(64f, now - lastFrame);
        lastFrame = now;
        // With no active row yet (-1), the scroll aims at row 0.
        float target = Math.max(0, active);
        if (Float.isNaN(scroll) || !animated) scroll = target;
        else {
            // The same exponential ease as the compact rows' slide. A 16 ms frame closes about a
            // quarter of the gap to the active row.
            scroll += (target - scroll) * (float) (1. - Math.exp(-dt / GLIDE_TAU_MS));
            if (Math.abs(target - scroll) < .002f) scroll = target;
        }
        // The sung word reaches full alpha 110 ms after it changes. With animators off, it appears
        // at once.
        wordBlend = animated ? Math.min(1f, wordBlend + dt / WORD_FADE_MS) : 1f;
        boolean busy = scroll != target || wordBlend < 1f;
        // This layer makes the top and bottom fades erase only the lyrics, not the backdrop or
        // card drawn before it.
        int save = canvas.saveLayer(content, null);
        canvas.clipRect(content);
        busy |= drawRows(canvas, animated, dt);
        drawFades(canvas);
        canvas.restoreToCount(save);
        if (card && time != null) {
            timePaint.getFontMetrics(metrics);
            timePaint.setColor(ink());
            timePaint.setAlpha(Math.round(.72f * Color.alpha(ink())));
            float footerY = cardRect.bottom - 14f * density - metrics.descent;
            canvas.drawText(time, 0, time.length(), cardRect.centerX(), footerY, timePaint);
        }
        // Frames keep coming only while something moves. When all is still, the next change starts
        // again from a 16 ms step.
        if (busy) postInvalidateOnAnimation();
        else lastFrame = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (card) {
            // The card is whatever size it was laid out.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Rows multiplied by the pitch, minus the gap after the last row, plus vertical padding on
        // both sides.
        int h = Math.round(compactRows * compactPitch() - compactGap() + 2f * compactPaddingV());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    /**
     * The view whose bounds and outline the card follows.
     */
    void setAnchor(@Nullable View view) {
        anchor = view;
        invalidate();
    }

    void setBackdrop(@Nullable CoverBackdrop value) {
        // The check is by identity, so an equal but different backdrop still rebuilds the shader.
        if (backdrop == value) return;
        backdrop = value;
        backdropPaint.setShader(value != null ? new BitmapShader(value.bitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null);
        if (value != null) scrimPaint.setColor(value.scrim);
        invalidate();
    }

    /**
     * The colour drawn behind the text when there is no backdrop.
     */
    void setCard(int color) {
        cardPaint.setColor(color);
        invalidate();
    }

    /**
     * Replaces the lines. Consecutive lines without words collapse into one note row.
     */
    void setLyrics(@Nullable List<LrcParser.TimedLine> value, @Nullable LyricsOffset newTiming) {
        entries.clear();
        timing = newTiming;
        active = -1;
        activeWord = -1;
        fadingWord = -1;
        fadingFrom = 1f;
        scroll = Float.NaN;
        lastFrame = 0;
        if (value != null && !value.isEmpty()) {
            // A leading note row fills the time before the first line.
            if (value.get(0).timeMs > 0 || timing != null && timing.getOffsetMs() > 0)
                entries.add(new Entry(Long.MIN_VALUE, Long.MIN_VALUE, null));
            for (int i = 0; i < value.size(); i++) {
                LrcParser.TimedLine line = value.get(i);
                // The last line has -1 as its next time.
                long next = i + 1 < value.size() ? value.get(i + 1).timeMs : -1;
                boolean sung = WordTimeline.hasWords(line.text);
                // A line without words is added only when the previous row has words, or when
                // there is no row yet. This collapses runs of such lines into one note row.
                if (sung || entries.isEmpty() || entries.get(entries.size() - 1).raw != null)
                    entries.add(new Entry(line.timeMs, next, sung ? line.text != null ? line.text : "" : null));
            }
        }
        invalidate();
    }

    /**
     * @param sourcePositionMs playback position; mapped into the lyrics' timebase by
     *                         {@link LyricsOffset} when one is set.
     */
    void setPosition(long sourcePositionMs) {
        if (entries.isEmpty()) return;
        long at = timing == null ? sourcePositionMs : timing.positionInLyrics(sourcePositionMs);
        // The last line whose time has come.
        int lo = 0, hi = entries.size() - 1, found = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (entries.get(mid).timeMs <= at) {
                found = mid;
                lo = mid + 1;
            } else hi = mid - 1;
        }
        Entry entry = entries.get(found);
        WordTimeline w = entry.words();
        int word = w != null ? w.activeWord(at) : -1;
        if (found != active) {
            // A far jump starts one line short of the new row, so the glide stays short.
            if (!Float.isNaN(scroll) && Math.abs(found - scroll) > MAX_GLIDE_LINES)
                scroll = found + Math.signum(scroll - found);
            // Rows skipped over show no sung word.
            if (active >= 0)
                for (int i = Math.min(active, found) + 1; i < Math.max(active, found); i++)
                    entries.get(i).shownWord = -1;
            active = found;
            activeWord = word;
            fadingWord = -1;
            fadingFrom = 1f;
            wordBlend = 1f;
        } else if (word != activeWord) {
            // The old word fades out from wherever its fade-in had got to.
            fadingWord = activeWord;
            fadingFrom = wordBlend;
            activeWord = word;
            wordBlend = 0f;
        }
        // Recorded so the row still shows this word after it stops being active.
        entry.shownWord = word;
        invalidate();
    }

    /**
     * The text colour used when there is no backdrop.
     */
    void setTextColor(int value) {
        if (textColor == value) return;
        textColor = value;
        // Compact rows are dimmed only as far as they still read against white.
        if (!card)
            compactRestAlpha = restAlphaOn(value, Color.WHITE, REST_ALPHA);
        invalidate();
    }

    /**
     * The footer text drawn below the lyrics on the card.
     */
    void setTime(@Nullable CharSequence value) {
        if (TextUtils.equals(time, value)) return;
        time = value;
        invalidate();
    }

    /**
     * One lyric row, with its cached layout and word timing.
     */
    private static final class Entry {

        /**
         * Start time of the line; {@link Long#MIN_VALUE} for the leading note row.
         */
        final long timeMs;
        /**
         * Start of the following line, or -1 for the last line.
         */
        final long nextMs;
        /**
         * null for a note row without words.
         */
        @Nullable
        final String raw;
        @Nullable
        StaticLayout layout;
        @Nullable
        private WordTimeline words;
        /**
         * Horizontal slide of an overflowing compact row, in px; NaN until first drawn.
         */
        float offset = Float.NaN;
        /**
         * Set only when a compact layout is built, and read only on the compact path.
         */
        float desiredWidth;
        /**
         * Which word of this row was last shown.
         */
        int shownWord = -1;

        Entry(long timeMs, long nextMs, @Nullable String raw) {
            this.timeMs = timeMs;
            this.nextMs = nextMs;
            this.raw = raw;
        }

        /**
         * The line's text, or a note for a row without words.
         */
        String text() {
            WordTimeline w = words();
            return w != null ? w.text : NOTE;
        }

        @Nullable
        WordTimeline words() {
            if (this.raw == null) return null;
            // Timed words are built lazily, on first use, from the raw text and the line's time
            // span.
            if (words == null) words = WordTimeline.of(this.raw, timeMs, nextMs);
            return words;
        }
    }
}
