/*
 * Renders a square 1080-pixel JPEG share card with a title, a track-count line, a styled QR code
 * and a footer, and writes it to a "share" folder under the app cache. render chooses a payload
 * and error-correction tier, and renderSynced always uses the synced payload at level Q with a
 * centre logo. Both then pass through renderVerified, which draws and saves the card, decodes the
 * saved JPEG and compares the QR bytes with the payload. If they differ, it redraws once with
 * modules snapped to whole pixels, and throws if that also fails.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for generating JPEG share cards.
 * Content:
 *  playlist title, track-count text, a stylized QR code with the app icon
 *  in its centre, and a footer line.
 * The QR encodes a compact binary playlist payload.
 */
public final class PlaylistShareCard {

    /**
     * Every layout constant below is an absolute pixel value inside this square.
     */
    public static final int CARD_SIZE    = 1080;
    public static final int JPEG_QUALITY = 92;

    private static final int SIDE_PADDING = 64;
    private static final int TITLE_Y      = 120;
    private static final int SUBTITLE_Y   = 180;
    /**
     * The QR box spans y 210 to 1005 and x 142 to 937, because (1080 − 795) / 2 = 142, leaving
     * room for the footer baseline at 1080 − 35 = 1045.
     */
    private static final int QR_TOP       = 210;
    private static final int QR_SIZE      = 795;
    private static final int FOOTER_Y_FROM_BOTTOM = 35;

    /** QR ink — fixed dark gray, independent of the theme's primary color. */
    private static final int COLOR_QR_INK  = 0xFF1A1A22;

    /**
     * The card white also fills the centre hub behind the logo, so the hub blends into the
     * background.
     */
    private static final int COLOR_CARD     = 0xFFFFFFFF;
    private static final int COLOR_SUBTITLE = 0xFF8A8A93;  // light gray
    private static final int COLOR_FOOTER   = 0xFFA0A0A8;  // warmer gray

    private PlaylistShareCard() { }

    /**
     * Builds the share-card JPEG and returns the file, or throws on failure.
     * Tries the titled payload (track IDs + titles) at EC-Q with the centre
     * logo first, then at EC-M without the logo. Falls back to the ID-only
     * payload at EC-M when the titled payload is oversized or does not fit.
     * QR ink uses {@link #COLOR_QR_INK} regardless of the theme.
     */
    public static File render(Context ctx, String playlistName,
                              List<String> trackIds, List<String> trackTitles)
            throws Exception {
        // These three values record the chosen tier; tier is used only for the log line.
        BitMatrix qr = null;
        boolean useLogo = false;
        String tier = null;
        // Titled payload — try Q first, then M, then ID-only.
        byte[] titledBytes = null;
        try {
            titledBytes = PlaylistShareCodec.encodeWithTitles(
                    playlistName, trackIds, trackTitles);
        } catch (PlaylistShareCodec.CodecException cx) {
            // Only OVERSIZED leads to the ID-only tier; any other codec failure leaves render.
            if (cx.reason != PlaylistShareCodec.FailReason.OVERSIZED) throw cx;
            // fall through to ID-only tier
        }
        if (titledBytes != null) {
            try {
                // Level Q is paired with the logo because its greater error correction lets the
                // code still decode with the centre modules hidden under the hub.
                qr = encodeQrMatrix(titledBytes, ErrorCorrectionLevel.Q);
                useLogo = true;
                tier = "titles+Q+logo";
            } catch (WriterException e) {
                // The nested try logs a fixed message instead if building or writing the detailed
                // one throws.
                try { Diagnostics.w("PlaylistShare: tier titles+Q demote " + WriterException.class.getSimpleName() + ": " + e.getMessage()); }
                catch (Exception ignore) { Diagnostics.w("PlaylistShare: tier titles+Q demote"); }
            }
            if (qr == null) {
                try {
                    // The M tier draws no logo, because useLogo is still false whenever this line
                    // runs.
                    qr = encodeQrMatrix(titledBytes, ErrorCorrectionLevel.M);
                    tier = "titles+M";
                } catch (WriterException e) {
                    try { Diagnostics.w("PlaylistShare: tier titles+M demote " + WriterException.class.getSimpleName() + ": " + e.getMessage()); }
                    catch (Exception ignore2) { Diagnostics.w("PlaylistShare: tier titles+M demote"); }
                }
            }
        }
        // ID-only fallback.
        byte[] encodedSource = titledBytes;
        // qr is still null when the titled payload was oversized or both levels threw; a
        // WriterException at this last tier leaves render.
        if (qr == null) {
            byte[] payload = PlaylistShareCodec.encode(playlistName, trackIds);
            // encodedSource must be the exact bytes placed in the QR, since verification compares
            // the decoded card against it.
            encodedSource = payload;
            qr = encodeQrMatrix(payload, ErrorCorrectionLevel.M);
            useLogo = false;
            tier = "ids+M";
        }
        try { Diagnostics.i("PlaylistShare: render tier=" + tier
                + " tracks=" + (trackIds == null ? 0 : trackIds.size())
                + " titledBytes=" + (titledBytes == null ? -1 : titledBytes.length)); }
        catch (Exception ignore) { Diagnostics.i("PlaylistShare: render done"); }
        // A null track list counts as 0 tracks on the card.
        int trackCount = trackIds != null ? trackIds.size() : 0;
        return renderVerified(ctx, playlistName, trackCount, qr, useLogo, encodedSource);
    }

    public static File renderSynced(Context ctx, String playlistName,
                                    @androidx.annotation.Nullable String ytPlaylistId,
                                    int sortMode,
                                    @androidx.annotation.Nullable List<String> customTrackOrder,
                                    int trackCount) throws Exception {
        byte[] payload = PlaylistShareCodec.encodeSynced(
                playlistName, ytPlaylistId, sortMode, customTrackOrder);
        // Unlike render, this has no lower tier: a WriterException at Q goes straight to the
        // caller, and the logo is always drawn.
        BitMatrix qr = encodeQrMatrix(payload, ErrorCorrectionLevel.Q);
        try { Diagnostics.i("PlaylistShare: render tier=synced+Q+logo"
                + " bytes=" + payload.length
                + " ytId=" + ytPlaylistId
                + " sortMode=" + sortMode
                + " customSortCount=" + (customTrackOrder == null ? 0 : customTrackOrder.size())); }
        catch (Exception ignore) { Diagnostics.i("PlaylistShare: render synced done"); }
        return renderVerified(ctx, playlistName, trackCount, qr, true, payload);
    }

    private static File renderVerified(Context ctx, String playlistName, int trackCount,
                                       BitMatrix qr, boolean useLogo,
                                       byte[] expectedPayload) throws Exception {
        // Attempt 0 stretches the matrix to fill QR_SIZE with fractional cells; attempt 1 uses
        // whole-pixel cells. Each attempt writes a new file, and writeJpeg deletes the earlier
        // playlist_ files first.
        for (int attempt = 0; attempt < 2; attempt++) {
            // The second attempt snaps QR modules to whole pixels.
            File out = drawAndWrite(ctx, playlistName, trackCount, qr, useLogo, attempt == 1);
            if (matchesSavedPayload(out, expectedPayload)) return out;
            if (attempt == 0) {
                Diagnostics.w("PlaylistShare: retrying saved QR with aligned modules");
            }
        }
        // Reached only when neither saved image decodes back to the payload; the last written file
        // is left in the share folder.
        throw new IOException("Generated playlist QR did not preserve its payload");
    }

    // ─────────────────────────────────────────────────────────────────────
    // Drawing
    // ─────────────────────────────────────────────────────────────────────

    private static File drawAndWrite(Context ctx, String playlistName,
                                     int trackCount, BitMatrix qr,
                                     boolean useLogo, boolean alignModules) throws Exception {
        // The bitmap is local to this call and recycled in finally, after the JPEG has been
        // written.
        Bitmap bmp = Bitmap.createBitmap(CARD_SIZE, CARD_SIZE, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bmp);
            // The theme's primary colour, with a resource colour as fallback, is used only for the
            // title.
            int primary = ThemeEngine.colorOrFallback(
                    ColorSlot.PRIMARY,
                    ContextCompat.getColor(ctx, R.color.myPrimaryColor));

            // Background
            canvas.drawColor(COLOR_CARD);

            // Title — single-line, ellipsized so long playlist names can't
            // overflow into the subtitle.
            String title = displayName(ctx, playlistName);
            // Maximum title width is 1080 − 2 × 64 = 952 px before it is cut with an ellipsis.
            drawCenteredTextEllipsized(canvas, title,
                    CARD_SIZE / 2f, TITLE_Y,
                    62f, Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD),
                    primary, CARD_SIZE - 2 * SIDE_PADDING);

            // Subtitle "N tracks"
            drawCenteredText(canvas,
                    StringResolver.getString(R.string.SynonymDialectsAdvances, trackCount),
                    CARD_SIZE / 2f, SUBTITLE_Y,
                    32f, Typeface.SANS_SERIF, COLOR_SUBTITLE);

            // QR — stylized version of ZXing matrix (dot modules + rounded
            // finder eyes), horizontally centred. Renders directly on the white card.
            drawStyledQr(ctx, canvas, qr, (CARD_SIZE - QR_SIZE) / 2, QR_TOP, QR_SIZE, useLogo, alignModules);

            // Footer
            String footer = StringResolver.get(ctx, R.string.ReferLimitedAltitudeLettersAmbonese);
            drawCenteredText(canvas, footer,
                    CARD_SIZE / 2f, CARD_SIZE - FOOTER_Y_FROM_BOTTOM,
                    28f, Typeface.SANS_SERIF, COLOR_FOOTER);

            // The JPEG is written before finally recycles the bitmap, so compress still has valid
            // pixels.
            return writeJpeg(ctx, playlistName, bmp);
        } finally {
            if (!bmp.isRecycled()) bmp.recycle();
        }
    }

    /** Distance between two points. Used by the center-hub intrusion test. */
    private static float dist(float x1, float y1, float x2, float y2) {
        // Plain Euclidean distance, used to decide whether a module centre falls inside the hub.
        float dx = x1 - x2, dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static String displayName(Context ctx, String providedName) {
        // A null or empty name is replaced by a resource string, so the title line is never blank.
        return TextUtils.isEmpty(providedName)
                ? StringResolver.get(ctx, R.string.IwanoWorldMonumentalReceives)
                : providedName;
    }

    /**
     * Draws the launcher icon centred at (cx, cy), clipped to a circle just
     * inside the hub radius.
     *
     * Rendering is best-effort: any failure is logged but does NOT propagate,
     * so the QR + caption still ship in the share card.
     */
    private static void drawAppIconCentred(Context ctx, Canvas canvas,
                                           float cx, float cy, int logoRadius) {
        try {
            android.graphics.drawable.Drawable icon =
                    androidx.core.content.ContextCompat.getDrawable(ctx, R.mipmap.ic_launcher);
            // With no launcher drawable, the hub stays an empty white disc with its rim.
            if (icon == null) return;

            // mutate gives this drawable its own state, so setting bounds here does not affect
            // other users of the same icon.
            Drawable wrapped = androidx.core.graphics.drawable.DrawableCompat
                    .wrap(icon.mutate());

            // The icon box side is about 1.55 × radius; for example, a radius of 127 gives
            // (int)196.85 = 196, half = 98, a 196 px square.
            float factor = 1.55f;
            int half = (int) (logoRadius * factor) / 2;
            int l = (int) cx - half;
            int t = (int) cy - half;
            int r = (int) cx + half;
            int b = (int) cy + half;
            wrapped.setBounds(l, t, r, b);

            canvas.save();
            // Circle clip — anything outside is dropped.
            android.graphics.Path circle = new android.graphics.Path();
            // The clip radius is two pixels inside the hub, so with radius 127 the clip is 125
            // while the box corners reach 98 × √2 ≈ 138.6 and are rounded off.
            circle.addCircle(cx, cy, logoRadius - 2, android.graphics.Path.Direction.CW);
            canvas.clipPath(circle);

            wrapped.draw(canvas);
            canvas.restore();
        } catch (Exception ex) {
            try { Diagnostics.w(
                    "PlaylistShare: app-icon draw failed: " + ex.getMessage()); }
            catch (Exception ignored) { /* logger swallowed too */ }
            Logger.printStackTrace(ex);
        }
    }

    private static void drawCenteredText(Canvas canvas, String text, float cx, float y,
                                         float sizePx, Typeface tf, int color) {
        // Null or empty text draws nothing.
        if (TextUtils.isEmpty(text)) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTypeface(tf);
        p.setTextSize(sizePx);
        p.setTextAlign(Paint.Align.CENTER);
        // y is the text baseline, and CENTER alignment makes cx the horizontal middle of the
        // string.
        canvas.drawText(text, cx, y, p);
    }

    /** Single-line until width is exhausted, then end-ellipsized. */
    private static void drawCenteredTextEllipsized(Canvas canvas, String text,
                                                   float cx, float y,
                                                   float sizePx, Typeface tf,
                                                   int color, int maxWidthPx) {
        if (TextUtils.isEmpty(text)) return;
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(color);
        tp.setTypeface(tf);
        tp.setTextSize(sizePx);
        tp.setTextAlign(Paint.Align.CENTER);
        // Text wider than maxWidthPx is cut at the end with an ellipsis, so the centred line never
        // goes past the side padding.
        CharSequence ell = TextUtils.ellipsize(text, tp, maxWidthPx,
                TextUtils.TruncateAt.END);
        canvas.drawText(ell, 0, ell.length(), cx, y, tp);
    }

    // ─────────────────────────────────────────────────────────────────────
    // QR matrix helpers
    // ─────────────────────────────────────────────────────────────────────

    private static BitMatrix encodeQrMatrix(byte[] payload, ErrorCorrectionLevel ec)
            throws WriterException {
        // These hints fix the charset, the error-correction level and a zero quiet zone for the
        // encoder.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // ISO-8859-1 maps each byte value 0–255 to one char and back, so the binary payload
        // survives as a byte segment.
        hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
        hints.put(EncodeHintType.ERROR_CORRECTION, ec);
        // With a zero margin, the matrix width equals the module count, which the drawing code
        // relies on for its geometry.
        hints.put(EncodeHintType.MARGIN, 0);
        // Encode raw bytes as ISO-8859-1 string so ZXing writes byte segments
        // (avoids character-mode UTF-8 mangling).
        String payloadStr = new String(payload, StandardCharsets.ISO_8859_1);
        // A requested size of 1×1 is smaller than any QR code, so ZXing returns one bit per module
        // and the drawing code does all the scaling.
        return new QRCodeWriter().encode(payloadStr, BarcodeFormat.QR_CODE,
                1, 1, hints);
    }

    /**
     * Returns true only when the saved JPEG decodes to exactly the expected bytes; a null bitmap
     * or any exception counts as a mismatch.
     */
    private static boolean matchesSavedPayload(File file, byte[] expectedPayload) {
        Bitmap decoded = null;
        try {
            decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
            return decoded != null
                    && Arrays.equals(expectedPayload, QrDecoder.decode(decoded));
        } catch (Exception e) {
            Diagnostics.w("PlaylistShare: saved QR verification failed: " +
                    e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return false;
        } finally {
            // The decoded bitmap is recycled on every path, including the early returns.
            if (decoded != null && !decoded.isRecycled()) decoded.recycle();
        }
    }

    private static void drawStyledQr(Context ctx, Canvas canvas,
                                     BitMatrix matrix,
                                     int x, int y, int size, boolean drawCenter,
                                     boolean alignModules) {
        // w is the number of modules per side.
        int w = matrix.getWidth();
        // When aligned, the cell becomes a whole number of pixels with room for 8 extra modules;
        // for example, w = 57 gives 795 / 65 = 12 px cells, drawSize 684 and offset 55. Unaligned,
        // the cell is 795 / 57 ≈ 13.95 px.
        int drawSize = alignModules ? (size / (w + 8)) * w : size;
        int offset = (size - drawSize) / 2;
        x += offset;
        y += offset;
        float cell = drawSize / (float) w;
        // The hub radius is 16% of the drawn size, for example (int)(795 × 0.16) = 127.
        int hubR = (int) (drawSize * 0.16f);
        float cx = x + drawSize / 2f;
        float cy = y + drawSize / 2f;

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(COLOR_QR_INK);
        // Dot diameter is 0.84 of a cell, which leaves visible gaps between neighbouring modules.
        float dotR = cell * 0.42f;

        for (int row = 0; row < w; row++) {
            for (int col = 0; col < w; col++) {
                // BitMatrix.get takes the column (x) first and the row (y) second.
                if (!matrix.get(col, row)) continue;
                // Finder-corner modules are skipped here and redrawn as rounded shapes below.
                if (isInFinderRegion(col, row, w)) continue;
                float px = x + (col + 0.5f) * cell;
                float py = y + (row + 0.5f) * cell;
                // In logo mode, dark modules whose centre lies inside the hub are dropped, and
                // error correction has to recover them.
                if (drawCenter && dist(px, py, cx, cy) < hubR) continue;
                canvas.drawCircle(px, py, dotR, dot);
            }
        }

        // The far finders start at module w − 7, matching the corners tested by isInFinderRegion.
        float farEdge = (w - 7) * cell;
        drawFinderPattern(canvas, x, y, cell, dot);
        drawFinderPattern(canvas, x + farEdge, y, cell, dot);
        drawFinderPattern(canvas, x, y + farEdge, cell, dot);

        if (!drawCenter) return;

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(COLOR_CARD);
        // The white disc is painted after the dots, covering any ink that reaches into the hub.
        canvas.drawCircle(cx, cy, hubR, bgPaint);

        Paint brandRim = new Paint(Paint.ANTI_ALIAS_FLAG);
        brandRim.setStyle(Paint.Style.STROKE);
        brandRim.setStrokeWidth(cell * 0.4f);
        brandRim.setColor(0xFFE7E7EC);
        // The rim is a thin light-gray stroke centred on the hub edge, and the icon is then
        // clipped just inside it.
        canvas.drawCircle(cx, cy, hubR, brandRim);

        drawAppIconCentred(ctx, canvas, cx, cy, hubR);
    }

    /** 7×7 finder with rounded outer ring + inner rounded square. */
    private static void drawFinderPattern(Canvas canvas, float x, float y,
                                          float cell, Paint fg) {
        // The pattern occupies 7 × 7 cells starting at (x, y).
        float size = 7 * cell;
        // Outer rounded ring (stroke at ~1 module width)
        Paint stroke = new Paint(fg);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(cell);
        // Insetting by half a cell keeps a one-cell stroke exactly within the 7-module square.
        float inset = cell / 2f;
        RectF ringRect = new RectF(x + inset, y + inset, x + size - inset, y + size - inset);
        float ringRadius = cell * 2.2f;
        // The corner radius is 2.2 − 0.5 = 1.7 cells, measured at the centre line of the stroke.
        canvas.drawRoundRect(ringRect, ringRadius - inset, ringRadius - inset, stroke);

        // Inner rounded square (3×3 modules)
        Paint fill = new Paint(fg);
        fill.setStyle(Paint.Style.FILL);
        // The solid centre spans modules 2 to 5 in both directions, a 3 × 3 block with one-cell
        // corner radius.
        RectF inner = new RectF(x + 2 * cell, y + 2 * cell, x + 5 * cell, y + 5 * cell);
        canvas.drawRoundRect(inner, cell, cell, fill);
    }

    /** True when (col,row) lies in one of the three 7×7 finder corners. */
    private static boolean isInFinderRegion(int col, int row, int matrixSize) {
        // Only the 7 × 7 finders are matched; the one-module separator beside them is light in a
        // QR code, so nothing is drawn there anyway.
        if (col < 7 && row < 7) return true;                      // top-left
        if (col >= matrixSize - 7 && row < 7) return true;        // top-right
        if (col < 7 && row >= matrixSize - 7) return true;        // bottom-left
        return false;
    }

    // ─────────────────────────────────────────────────────────────────────
    // JPEG writer (cache → share/)
    // ─────────────────────────────────────────────────────────────────────

    private static File writeJpeg(Context ctx, String playlistName, Bitmap bmp)
            throws Exception {
        // Cards live under the app cache in a "share" subfolder, which is created if needed.
        File shareDir = new File(ctx.getCacheDir(), "share");
        if (!shareDir.exists() && !shareDir.mkdirs()) {
            throw new Exception("could not create cache share dir");
        }
        // Clean previous share cards (avoid filling cache)
        File[] old = shareDir.listFiles((d, n) -> n.startsWith("playlist_"));
        // Every earlier playlist_ file is deleted before writing, so only the newest card remains;
        // failed deletes are ignored.
        if (old != null) for (File f : old) //noinspection ResultOfMethodCallIgnored
            f.delete();

        String base = slugify(playlistName);
        // The millisecond timestamp makes repeated renders of the same playlist produce distinct
        // file names.
        File out = new File(shareDir, "playlist_" + base + "_" +
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            // The file is written at quality 92.
            bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
            fos.flush();
        } finally {
            // Errors from close are ignored once the write has been attempted.
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Keeps ASCII letters and digits, turns spaces, hyphens and underscores into "_", drops every
     * other character, stops at 24 characters and lowercases the result; for example, "Road Trip
     * #3" becomes "road_trip_3".
     */
    private static String slugify(String s) {
        // A null or empty name gives "untitled".
        if (TextUtils.isEmpty(s)) return "untitled";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length() && b.length() < 24; i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9')) b.append(c);
            else if (c == ' ' || c == '-' || c == '_') b.append('_');
        }
        // A name in which no character was kept, such as one entirely in non-ASCII script, gives
        // "playlist".
        if (b.length() == 0) return "playlist";
        return b.toString().toLowerCase(Locale.ROOT);
    }
}
