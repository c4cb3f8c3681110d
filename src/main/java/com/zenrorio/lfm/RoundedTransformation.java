/*
 * Picasso transformation that redraws a bitmap as a rounded rectangle inset by a margin on every
 * side, with corners of the given radius. key() includes both values, so each radius and margin
 * pair is cached separately. transform paints the source through a clamped shader onto a new
 * bitmap of the same size, leaving the margin transparent, and then recycles the source.
 */
package com.zenrorio.lfm;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {

    private final int radius;
    private final int margin;
    public RoundedTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public String key() {
        return "rounded(r=" + radius + ",m=" + margin + ")";
    }

    @Override
    public Bitmap transform(Bitmap src) {
        if (src == null || src.isRecycled()) {
            // A recycled bitmap cannot be drawn; return a 1×1 placeholder instead.
            try {
                Diagnostics.w(
                        "CashClassesHowever: source recycled before transform \u2014 skipping round");
            } catch (Exception ignored) {}
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // For a 100×80 source with margin 4, the rectangle runs from (4,4) to (96,76).
        canvas.drawRoundRect(
            new RectF(margin, margin, src.getWidth() - margin, src.getHeight() - margin),
            radius, radius, paint);

        // output is always a new bitmap here, so the source is always recycled before the result
        // is returned.
        if (src != output) {
            src.recycle();
        }
        return output;
    }
}
