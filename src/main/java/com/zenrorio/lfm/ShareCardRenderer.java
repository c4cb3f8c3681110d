/*
 * Draws a stats share card into a new 1080-pixel-wide ARGB bitmap, which is 1920 tall for STORY
 * and square otherwise. render paints a themed gradient background, then hands the canvas to one
 * of two layouts, which draw the brand row, listening totals and cover art at fixed pixel
 * positions. Covers come from blocking Picasso loads at 360 px, and one CoverTally per render
 * counts attempts, low-resolution fallbacks and failures. The same tally carries the caller's
 * cancel flag, which is checked before each fetch. Any exception or OutOfMemoryError makes render
 * return null.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Renders stats share cards (story or square) from snapshot data. */
final class ShareCardRenderer {

    private ShareCardRenderer() {}

    /**
     * Style codes. Both height() and render treat any value other than STORY as the square layout.
     */
    static final int STORY = 0;
    static final int SQUARE = 1;
    static final int WIDTH = 1080;

    // Covers are fetched and center-cropped to this size.
    private static final int COVER_PX = 360;

    static int height(int style) {
        return style == STORY ? 1920 : WIDTH;
    }

    /** @return a fresh ARGB bitmap owned by the caller, or null on failure. */
    @Nullable
    static Bitmap render(Context ctx, StatsSnapshot snap, int style,
                         @Nullable AtomicBoolean cancelled) {
        // Returns before allocating anything when limited mode is on or there is no snapshot.
        if (LimitedModeGate.isLimited() || snap == null) return null;
        try {
            Bitmap bmp = Bitmap.createBitmap(WIDTH, height(style), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            ColorPalette theme = DynamicPaletteBuilder.build(
                    ThemeSeedPrefs.read(ctx), false);
            int g0 = theme.getColor(ColorSlot.STATS_HEADER_START);
            int g1 = theme.getColor(ColorSlot.STATS_HEADER_END);
            int on = theme.getColor(ColorSlot.STATS_ON_HEADER);
            // The last argument is true when the on-header color is dark (luminance below 0.5).
            // That keeps the gradient tail at the end color instead of darkening it.
            paintBackground(canvas, g0, g1, style,
                    ColorUtils.calculateLuminance(on) < 0.5);
            // A single tally is shared by every cover load in this render.
            CoverTally tally = new CoverTally(cancelled);
            if (style == STORY) drawStory(ctx, canvas, snap, on, tally);
            else drawSquare(ctx, canvas, snap, on, tally);
            // Logs only when at least one cover fell back to low resolution or failed completely.
            if (tally.missing > 0 || tally.lowRes > 0) {
                Diagnostics.d("Stats: share card style=" + style
                        + " covers missing=" + tally.missing + " lowRes=" + tally.lowRes
                        + "/" + tally.attempted
                        + (tally.firstFailure == null ? "" : (" first=" + tally.firstFailure)));
            }
            // Cancellation is checked again after drawing, so a render cancelled mid-way drops the
            // finished bitmap and returns null.
            if (tally.isCancelled()) {
                return null;
            }
            return bmp;
        } catch (Exception | OutOfMemoryError e) {
            Diagnostics.w("Stats: share card render failed style=" + style
                    + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return null;
        }
    }

    /** Counts cover loads and carries the caller's cancellation flag. */
    private static final class CoverTally {
        /**
         * Counts cover() calls that got past the first cancel check.
         */
        int attempted;
        /**
         * Counts covers whose fallback load threw.
         */
        int missing;
        /**
         * Counts covers served by the fallback template after the primary failed.
         */
        int lowRes;
        /**
         * Holds only the first fallback failure message, for the diagnostic log line.
         */
        @Nullable String firstFailure;
        @Nullable
        private final AtomicBoolean cancelled;

        CoverTally(@Nullable AtomicBoolean cancelled) {
            this.cancelled = cancelled;
        }

        boolean isCancelled() {
            // A null flag means the render can never be cancelled.
            return cancelled != null && cancelled.get();
        }
    }

    /* ------------------------------------------------------------------ */
    /* Layouts                                                              */
    /* ------------------------------------------------------------------ */

    private static void drawStory(Context ctx, Canvas c, StatsSnapshot snap, int on,
                                  CoverTally tally) {
        // Positions are absolute pixels for the 1080 × 1920 canvas, and `y` is the text baseline
        // moving down the card.
        float x = 88f;
        float y = 104f;
        drawBrand(ctx, c, x, y, on, true);
        // The 276 px step moves past the 120 px brand icon and its margin.
        y += 276f;

        String period = StringResolver.get(ctx, R.string.share_listened_label);
        // text() returns the same baseline it was given, so each following line adds its own
        // offset.
        y = text(c, period, x, y, 48f, false, faded(on, 0.8f), WIDTH - 2 * x);
        // Total listening time as the headline figure.
        y = fittedText(c, duration(ctx, snap.listenedMs), x, y + 190f, 190f, true, on, WIDTH - 2 * x);
        y = text(c, summary(ctx, snap), x, y + 78f, 44f, false, faded(on, 0.85f), WIDTH - 2 * x);

        // Top song spotlight card.
        StatsSnapshot.Row top = snap.top.isEmpty() ? null : snap.top.get(0);
        y += 70f;
        if (top != null) {
            RectF card = new RectF(x, y, WIDTH - x, y + 260f);
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(faded(on, 0.14f));
            c.drawRoundRect(card, 52f, 52f, bg);
            Bitmap art = cover(ctx, top.videoId, tally);
            drawCover(c, art, card.left + 30f, card.top + 30f, 200f, 36f, on);
            // The text column starts after 30 px padding, a 200 px cover and a 32 px gap. With x =
            // 88 that gives tx = 350 and cw = 1080 − 88 − 350 − 30 = 612.
            float tx = card.left + 30f + 200f + 32f;
            float cw = card.right - tx - 30f;
            text(c, StringResolver.get(ctx, R.string.share_top_song_label).toUpperCase(Locale.getDefault()),
                    tx, card.top + 88f, 32f, true, faded(on, 0.8f), cw);
            text(c, top.song, tx, card.top + 158f, 58f, true, on, cw);
            // When the artist is empty, only the play count is shown.
            text(c, top.artist.isEmpty() ? plays(ctx, top.plays) : join(ctx, top.artist, plays(ctx, top.plays)),
                    tx, card.top + 216f, 40f, false, faded(on, 0.8f), cw);
            // `y` moves to the card's bottom only when a top song exists; otherwise it keeps the
            // 70 px step.
            y = card.bottom;
        }

        // Ranks 2 to 5.
        y += 110f;
        if (snap.top.size() > 1) {
            text(c, StringResolver.get(ctx, R.string.share_top_songs_label).toUpperCase(Locale.getDefault()),
                    x, y, 32f, true, faded(on, 0.8f), WIDTH - 2 * x);
            Paint p = paint(44f, false, faded(on, 0.8f));
            // Draws at most ranks 2–5. Row i sits at y + 30 + 76·i, so rank 2 (i = 1) is at y +
            // 106.
            for (int i = 1; i < Math.min(5, snap.top.size()); i++) {
                StatsSnapshot.Row r = snap.top.get(i);
                float rowY = y + 30f + i * 76f;
                // The rank number gets a 60 px column; song titles start 70 px from the left edge.
                text(c, StatsRenderer.number(i + 1), x, rowY, 44f, true, faded(on, 0.75f), 60f);
                String meta = StatsRenderer.number(r.plays);
                float metaW = p.measureText(meta);
                // The play count is right-aligned, and the song's width budget shrinks by its
                // measured width plus a 30 px gap.
                c.drawText(meta, WIDTH - x - metaW, rowY, p);
                text(c, r.song, x + 70f, rowY, 46f, true, on, (WIDTH - x) - (x + 70f) - metaW - 30f);
            }
        }

        // Weekly bar chart; the busiest day is highlighted. Bar and slot widths fit seven bars.
        float barsTop = 1560f;
        int max = 0;
        // The busiest day's count scales every bar; an all-zero week leaves max at 0.
        for (int v : snap.week) max = Math.max(max, v);
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The widths fill the 904 px content width exactly: 6 slots of 131.71 plus one 113.71 bar
        // end at 88 + 904 = 992, which is WIDTH − x.
        float barW = 113.71429f;
        float maxH = 170f;
        float slot = 131.7143f;
        for (int i = 0; i < snap.week.length; i++) {
            // Bars have a 14 px minimum, so zero-play days still show a stub. When max is 0, every
            // bar is 14 px tall.
            float h = Math.max(14f, max > 0 ? maxH * ((float) snap.week[i] / max) : 0f);
            // Every day that ties the maximum is highlighted; none are when the whole week is
            // zero.
            sp.setColor(faded(on, snap.week[i] == max && max > 0 ? 0.95f : 0.38f));
            float left = x + i * slot;
            c.drawRoundRect(new RectF(left, barsTop + maxH - h, left + barW, barsTop + maxH), 14f, 14f, sp);
        }

        text(c, StringResolver.get(ctx, R.string.share_footer_label),
                x, 1800f, 38f, false, faded(on, 0.8f), 452f);
        String period2 = monthYear();
        Paint pp = paint(38f, false, faded(on, 0.8f));
        c.drawText(period2, WIDTH - x - pp.measureText(period2), 1800f, pp);
    }

    private static void drawSquare(Context ctx, Canvas c, StatsSnapshot snap, int on,
                                   CoverTally tally) {
        float pad = 76f;
        float y = 92f;
        drawBrand(ctx, c, pad, y, on, false);
        String period = monthYear();
        Paint right = paint(38f, false, faded(on, 0.8f));
        c.drawText(period, WIDTH - pad - right.measureText(period), y + 58f, right);

        float gap = 22f;
        // Four cells and three 22 px gaps fill the width: (1080 − 152 − 66) / 4 = 215.5 px per
        // cell.
        float cell = (WIDTH - 2f * pad - 3f * gap) / 4f;
        // Draws up to four covers. With fewer top songs, the remaining cells are left empty rather
        // than filled with placeholders.
        int n = Math.min(4, snap.top.size());
        float cy = 250f;
        for (int i = 0; i < n; i++) {
            Bitmap art = cover(ctx, snap.top.get(i).videoId, tally);
            drawCover(c, art, pad + i * (cell + gap), cy, cell, 30f, on);
        }

        y = 780f;
        text(c, StringResolver.get(ctx, R.string.share_listened_label),
                pad, y, 46f, false, faded(on, 0.8f), WIDTH - 2 * pad);
        y = fittedText(c, duration(ctx, snap.listenedMs), pad, y + 176f, 196f, true, on, WIDTH - 2 * pad);
        y = text(c, summary(ctx, snap), pad, y + 72f, 42f, false, faded(on, 0.85f), WIDTH - 2 * pad);
    }

    /* ------------------------------------------------------------------ */
    /* Drawing helpers                                                      */
    /* ------------------------------------------------------------------ */

    private static void drawBrand(Context ctx, Canvas c, float x, float y, int on, boolean story) {
        float size = story ? 120f : 104f;
        try {
            // Highest-density launcher icon, with the default lookup as fallback.
            Drawable logo = ctx.getResources().getDrawableForDensity(R.mipmap.ic_launcher, 640, null);
            if (logo == null) {
                logo = ContextCompat.getDrawable(ctx, R.mipmap.ic_launcher);
            }
            // With no drawable, only the label is drawn, still offset by the icon size.
            if (logo != null) {
                logo.setBounds(Math.round(x), Math.round(y), Math.round(x + size), Math.round(y + size));
                logo.draw(c);
            }
        } catch (Exception e) {
            Diagnostics.w("Stats: share icon draw failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            // The label below still identifies the card without the glyph.
        }
        Paint bold = paint(story ? 52f : 46f, true, on);
        Paint.FontMetrics fm = bold.getFontMetrics();
        // Centers the label vertically on the icon: ascent is negative, so subtracting half of
        // (ascent + descent) from the icon's mid-line puts the glyph center there.
        c.drawText(StringResolver.get(ctx, R.string.share_brand_label), x + size + 28f, y + size / 2f - (fm.ascent + fm.descent) / 2f, bold);
    }

    /** Draws a rounded, center-cropped cover, or a faded placeholder when there is none. */
    private static void drawCover(Canvas c, @Nullable Bitmap art, float x, float y, float size, float radius, int on) {
        RectF r = new RectF(x, y, x + size, y + size);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (art == null) {
            p.setColor(faded(on, 0.22f));
            c.drawRoundRect(r, radius, radius, p);
            return;
        }
        BitmapShader sh = new BitmapShader(art, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Scales by the larger ratio so the shorter side fills the square and the overflow is
        // clipped. For a 480 × 360 image at size 200, scale = 0.556, the scaled width is 267 and
        // the x offset is −33.
        float scale = Math.max(size / art.getWidth(), size / art.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(x + (size - art.getWidth() * scale) / 2f, y + (size - art.getHeight() * scale) / 2f);
        sh.setLocalMatrix(m);
        p.setShader(sh);
        c.drawRoundRect(r, radius, radius, p);
    }

    @Nullable
    private static Bitmap cover(Context ctx, String videoId, CoverTally tally) {
        // Checking before counting keeps covers skipped by a cancel out of `attempted`.
        if (tally.isCancelled()) {
            return null;
        }
        tally.attempted++;
        // Primary cover URL first, then the fallback template.
        Bitmap primary = load(ctx, R.string.cover_url_primary, videoId);
        if (primary != null) {
            return primary;
        }
        if (tally.isCancelled()) {
            return null;
        }
        try {
            String url = String.format(StringResolver.get(ctx, R.string.cover_url_fallback), videoId);
            Bitmap lo = Picasso.get().load(url).resize(COVER_PX, COVER_PX).centerCrop().get();
            // A successful fallback counts as low-res. A null result adds to neither counter.
            if (lo != null) tally.lowRes++;
            return lo;
        } catch (Exception e) {
            // `missing` grows only when the fallback throws.
            tally.missing++;
            if (tally.firstFailure == null) {
                tally.firstFailure = e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            return null;
        }
    }

    @Nullable
    private static Bitmap load(Context ctx, int templateRes, String videoId) {
        try {
            String url = String.format(StringResolver.get(ctx, templateRes), videoId);
            // Picasso's get() blocks until the image is fetched, resized and center-cropped to 360
            // × 360.
            return Picasso.get().load(url).resize(COVER_PX, COVER_PX).centerCrop().get();
        } catch (Exception e) {
            return null;
        }
    }

    private static TextPaint paint(float sizePx, boolean bold, int color) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(sizePx);
        p.setColor(color);
        // Bold uses the default bold face; regular text uses sans-serif-medium.
        p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return p;
    }

    /** Draws one line at the given baseline, ellipsized to `maxWidth`; returns the baseline. */
    private static float text(Canvas c, String s, float x, float y, float sizePx, boolean bold, int color, float maxWidth) {
        // Null or empty text draws nothing and leaves the baseline unchanged.
        if (TextUtils.isEmpty(s)) return y;
        TextPaint p = paint(sizePx, bold, color);
        // A negative width budget is clamped to 0 before ellipsizing.
        CharSequence t = TextUtils.ellipsize(s, p, Math.max(0f, maxWidth), TextUtils.TruncateAt.END);
        c.drawText(t, 0, t.length(), x, y, p);
        return y;
    }

    /** Like `text` but shrinks the font (to 60%) so hero numbers always fit one line. */
    private static float fittedText(Canvas c, String s, float x, float y, float sizePx, boolean bold, int color, float maxWidth) {
        if (TextUtils.isEmpty(s)) return y;
        TextPaint p = paint(sizePx, bold, color);
        float size = sizePx;
        // Shrinks in 4 px steps until the text fits or the size reaches 60%. From 190 the floor is
        // 114, reached after 19 steps; any remaining overflow is ellipsized by text().
        while (p.measureText(s) > maxWidth && size > sizePx * 0.6f) {
            size -= 4f;
            p.setTextSize(size);
        }
        return text(c, s, x, y, size, bold, color, maxWidth);
    }

    private static String summary(Context ctx, StatsSnapshot snap) {
        String base = join(ctx, StatsRenderer.plays(ctx, snap.plays),
		                StatsRenderer.count(ctx, snap.tracks, R.string.track_count_singular, R.string.track_count_plural));
        // The streak is appended only for runs longer than one day.
        if (snap.streak > 1) {
            base = join(ctx, base, String.format(StringResolver.get(ctx, R.string.streak_days_format), snap.streak));
        }
        return base;
    }

    /** Formats listening time as hours and minutes, or minutes alone under an hour. */
    private static String duration(Context ctx, long listenedMs) {
        // Negative times are clamped to 0 and minutes are truncated. 3,725,000 ms gives 62
        // minutes, which formats as 1 h and 2 min.
        long minutes = Math.max(0, listenedMs) / 60000L;
        if (minutes >= 60L) {
            return String.format(StringResolver.get(ctx, R.string.duration_hours_minutes), minutes / 60L, minutes % 60L);
        }
        return String.format(StringResolver.get(ctx, R.string.duration_minutes), minutes);
    }

    private static String plays(Context ctx, int plays) {
        return StatsRenderer.plays(ctx, plays);
    }

    private static String join(Context ctx, String a, String b) {
        return String.format(StringResolver.get(ctx, R.string.join_separator_format), a, b);
    }

    private static String monthYear() {
        // The "LLLLyyyy" skeleton gives a standalone month name and year in the locale's own
        // order, using the current date.
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "LLLLyyyy"), Locale.getDefault()).format(new Date());
    }

    private static int faded(int color, float alpha) {
        // Alpha is a 0–1 fraction of 255; 0.8 gives 204.
        return ColorUtils.setAlphaComponent(color, Math.round(255f * alpha));
    }

    /** Header gradient plus a soft radial highlight near the top. */
    private static void paintBackground(Canvas c, int start, int end, int style, boolean dark) {
        float w = c.getWidth();
        float h = c.getHeight();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With a light on-header color, the last stop is darkened 20% toward black.
        int tail = dark ? end : ColorUtils.blendARGB(end, Color.BLACK, 0.2f);
        // Diagonal gradient from the top-left corner to (0.45·w, h), with the end color at 70% and
        // the tail at 100%.
        p.setShader(new LinearGradient(0, 0, w * 0.45f, h, new int[]{start, end, tail}, new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        // A white glow at alpha 56 is centered at 0.3·w and near the top (154 px down on a story
        // card, 54 px on a square one), with a radius of 810 px.
        p.setShader(new RadialGradient(w * 0.3f, h * (style == STORY ? 0.08f : 0.05f), w * 0.75f,
                ColorUtils.setAlphaComponent(Color.WHITE, 56), Color.TRANSPARENT, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
    }
}
