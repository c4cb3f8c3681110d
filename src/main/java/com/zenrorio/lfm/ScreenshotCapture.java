package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Captures a screenshot of the current activity for feedback attachments.
 * Uses decorView drawing — no MediaProjection / screen permission needed.
 */
public class ScreenshotCapture {

    /**
     * Capture the current activity's window as a Bitmap.
     *
     * @param activity current Activity
     * @return Bitmap of the screen, or null on failure
     */
    public static Bitmap capture(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView().getRootView();
            int w = root.getWidth();
            int h = root.getHeight();
            // Bitmap.createBitmap throws on a zero or negative size, which happens before the
            // first layout pass, so bail out early instead.
            if (w <= 0 || h <= 0) {
                Diagnostics.w("Screenshot: zero-size view (" + w + "x" + h + ")");
                return null;
            }
            // ARGB_8888 takes 4 bytes per pixel; a 1080x2400 window needs about 10.4 MB.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Only what the view tree draws into a Canvas is captured, which is why no
            // screen-capture permission is required.
            root.draw(canvas);
            try {
                Diagnostics.d("Screenshot: captured " + w + "x" + h);
            } catch (Exception e) {
                Diagnostics.d("Screenshot: captured");
            }
            return bitmap;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            Diagnostics.w("Screenshot: capture failed");
            return null;
        }
    }

    /**
     * Save bitmap to the app's cache directory as a JPEG file.
     *
     * @param context application context
     * @param bitmap  screenshot bitmap
     * @return saved file, or null on failure
     */
    public static File saveToCache(Context context, Bitmap bitmap) {
        try {
            // The name is fixed, so each save overwrites the previous screenshot.
            File file = new File(context.getCacheDir(), "feedback_screenshot.jpg");
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.flush();
            fos.close();
            Diagnostics.d("Screenshot: saved to cache");
            return file;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            Diagnostics.w("Screenshot: save failed");
            return null;
        }
    }

    /**
     * Encode bitmap to a Base64 string.
     *
     * @param bitmap screenshot bitmap
     * @return Base64-encoded JPEG data, or null on failure
     */
    public static String toBase64(Bitmap bitmap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 60 is lower than the 75 used for the cache file, to keep the string smaller.
            // NO_WRAP gives one line of 4*ceil(n/3) chars; 30,000 bytes become 40,000 chars.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            byte[] bytes = baos.toByteArray();
            String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            try {
                Diagnostics.d("Screenshot: base64 len=" + b64.length());
            } catch (Exception e) {
                Diagnostics.d("Screenshot: base64 encoded");
            }
            return b64;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            Diagnostics.w("Screenshot: base64 failed");
            return null;
        }
    }

    /**
     * Recursively dump the view hierarchy for debugging.
     *
     * @param activity current Activity
     * @return multi-line string with view tree
     */
    public static String dumpViewHierarchy(Activity activity) {
        // Returns null on failure, not an empty string.
        try {
            View root = activity.getWindow().getDecorView().getRootView();
            StringBuilder sb = new StringBuilder();
            dumpView(root, sb, 0);
            return sb.toString();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Writes one line per view, indented two spaces per depth level, e.g. `TextView #title [V]
     * 200x50 "Hello"`. An exception drops only the rest of that view's subtree.
     */
    private static void dumpView(View view, StringBuilder sb, int depth) {
        try {
            // Indent
            for (int i = 0; i < depth; i++) sb.append("  ");

            String name = view.getClass().getSimpleName();
            String id = getIdName(view);
            // Anything other than VISIBLE or GONE is shown as I (INVISIBLE).
            String vis = view.getVisibility() == View.VISIBLE ? "V" :
                         view.getVisibility() == View.GONE ? "G" : "I";

            sb.append(name);
            if (id != null) sb.append(" #").append(id);
            sb.append(" [").append(vis).append("]");
            sb.append(" ").append(view.getWidth()).append("x").append(view.getHeight());

            // For TextViews, include text preview
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    sb.append(" \"");
                    // Text over 40 chars is cut to its first 40 plus an ellipsis.
                    if (text.length() > 40) {
                        sb.append(text.subSequence(0, 40)).append("\u2026");
                    } else {
                        sb.append(text);
                    }
                    sb.append("\"");
                }
            }
            sb.append("\n");

            // Recurse children
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    dumpView(group.getChildAt(i), sb, depth + 1);
                }
            }
        } catch (Exception ignored) {}
    }

    private static String getIdName(View view) {
        try {
            int id = view.getId();
            if (id == View.NO_ID) return null;
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            // IDs with no resource entry, such as ones assigned at runtime, fall back to their
            // numeric value.
            return String.valueOf(view.getId());
        } catch (Exception e) {
            return null;
        }
    }
}
