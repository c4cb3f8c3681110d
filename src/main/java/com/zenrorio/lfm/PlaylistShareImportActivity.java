/*
 * Turns an image that was shared to or opened with the app into a playlist import preview.
 * onCreate stops early in limited mode or when extractImageUri finds no image Uri. Otherwise it
 * starts a background thread that downsamples the image, reads the QR payload bytes with QrDecoder
 * and decodes them with PlaylistShareCodec. The thread reduces the outcome to a decoded playlist
 * or a non-zero string resource id and posts it to the main looper. The main looper then shows
 * PlaylistPreviewDialog, or toasts the error and finishes. Most Diagnostics calls are wrapped so
 * that a logging failure is ignored.
 */
package com.zenrorio.lfm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.IntentCompat;

import com.google.zxing.NotFoundException;

import java.io.InputStream;

/**
 * Accepts ACTION_SEND / ACTION_VIEW for an image, reads the QR code via
 * {@link QrImageDecoder}, decodes the bytes via {@link PlaylistCodec} and shows
 * an import preview via {@link PlaylistImportDialog}.
 */
public class PlaylistShareImportActivity extends AppCompatActivity {

    /**
     * Cap for the longer image edge after downsampling; loadBitmapDownsampled keeps doubling the
     * sample size until the long edge divided by it is no more than this value.
     */
    private static final int MAX_DECODE_DIM = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Diagnostics.i("PlaylistShareImport: activity launched");
        } catch (Exception ignored) {}

        // In limited mode the activity closes at once, with no toast and no decode thread.
        if (LimitedModeGate.isLimited()) {
            try {
                Diagnostics.i("PlaylistShareImport: limited-mode bail");
            } catch (Exception ignored) {}
            finish();
            return;
        }

        // A null here covers both an intent with another action and a send or view intent that
        // carries no Uri; both lead to the same no-image toast.
        final Uri imageUri = extractImageUri(getIntent());
        if (imageUri == null) {
            try {
                Diagnostics.w("PlaylistShareImport: no image uri in intent action=" + (getIntent() == null ? "null" : getIntent().getAction()));
            } catch (Exception ignored) {}
            toastAndFinish(R.string.playlist_import_no_image);
            return;
        }

        // Decode off the main thread; the result is handled on the main looper.
        new Thread(() -> {
            // An error id of 0 means no failure was recorded; the unreadable-bitmap case and each
            // catch branch set a non-zero string resource before the result is posted.
            PlaylistShareCodec.DecodedPlaylist decoded = null;
            int errorResId = 0;
            try {
                Bitmap bitmap = loadBitmapDownsampled(imageUri);
                if (bitmap == null) {
                    errorResId = R.string.playlist_import_image_unreadable;
                } else {
                    byte[] codes = QrDecoder.decode(bitmap);
                    // The bitmap is recycled right after QR decoding because only the extracted
                    // bytes are needed from here on.
                    bitmap.recycle();
                    decoded = PlaylistShareCodec.decode(codes);
                }
            } catch (PlaylistShareCodec.CodecException ce) {
                // The codec's failure reason picks the user-facing message through
                // stringResForReason.
                errorResId = stringResForReason(ce.reason);
                try {
                    Diagnostics.w("PlaylistShareImport: decode failed reason=" + ce.reason
                            + " msg=" + ce.getMessage());
                } catch (Exception ignored) {
                    Diagnostics.w("PlaylistShareImport: decode failed");
                }
            } catch (NotFoundException nfe) {
                errorResId = R.string.playlist_import_no_qr;
                try {
                    Diagnostics.w("PlaylistShareImport: no QR found in image");
                } catch (Exception ignored) {}
            } catch (Exception e) {
                errorResId = R.string.playlist_import_image_unreadable;
                try {
                    Diagnostics.w("PlaylistShareImport: image decode failed: " + e.getMessage());
                } catch (Exception ignored) {
                    Diagnostics.w("PlaylistShareImport: image decode failed");
                }
                Logger.printStackTrace(e);
            }
            final PlaylistShareCodec.DecodedPlaylist finalDecoded = decoded;
            final int finalErrorResId = errorResId;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The user may have left while the thread was decoding; once the activity is
                // finishing or destroyed, the result is dropped instead of touching its window.
                if (isFinishing() || isDestroyed()) return;
                if (finalErrorResId != 0) {
                    toastAndFinish(finalErrorResId);
                    return;
                }
                showPreviewDialog(finalDecoded);
            });
        }, "playlist-share-import-decode").start();
    }

    /**
     * Returns null for any action other than send or view. The stream extra used by send is tried
     * first. The intent data used by view is the fallback, and it is also used when reading the
     * extra throws.
     */
    private Uri extractImageUri(Intent intent) {
        if (intent == null) return null;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_VIEW.equals(action)) {
            return null;
        }
        try {
            Uri stream = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
            if (stream != null) return stream;
        } catch (Exception e) {
            try {
                Diagnostics.w("PlaylistShareImport: EXTRA_STREAM extraction failed: " + e.getMessage());
            } catch (Exception ignored) {}
            Logger.printStackTrace(e);
        }
        return intent.getData();
    }

    /**
     * Opens the Uri twice. The first pass uses inJustDecodeBounds to read only the dimensions, and
     * that stream is consumed and cannot be rewound. The second pass decodes the pixels at the
     * chosen sample size. Returns null on any failure, which the caller maps to the
     * unreadable-image message.
     */
    private Bitmap loadBitmapDownsampled(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    try {
                        Diagnostics.w("PlaylistShareImport: openInputStream null (bounds pass) uri=" + uri);
                    } catch (Exception ignored) {}
                    return null;
                }
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Non-positive bounds mean BitmapFactory could not parse the image header.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                try {
                    Diagnostics.w("PlaylistShareImport: decode bounds invalid w=" + bounds.outWidth + " h=" + bounds.outHeight);
                } catch (Exception ignored) {}
                return null;
            }

            int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
            // Example: a 4000 by 3000 image gives longEdge 4000. Since 4000 > 1500, sample becomes
            // 2; since 2000 > 1500, it becomes 4; 1000 fits, so the image decodes at about 1000 by
            // 750. Doubling keeps the value a power of two, which BitmapFactory's sampling works
            // in.
            int sample = 1;
            while (longEdge / sample > MAX_DECODE_DIM) sample *= 2;

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    try {
                        Diagnostics.w("PlaylistShareImport: openInputStream null (decode pass) uri=" + uri);
                    } catch (Exception ignored) {}
                    return null;
                }
                Bitmap out = BitmapFactory.decodeStream(in, null, decode);
                if (out == null) {
                    try {
                        Diagnostics.w("PlaylistShareImport: decodeStream returned null sample=" + sample);
                    } catch (Exception ignored) {}
                }
                return out;
            }
        } catch (Exception e) {
            try {
                Diagnostics.w("PlaylistShareImport: bitmap decode failed " + e.getClass().getSimpleName() + ": " + e.getMessage());
            } catch (Exception ignored) {}
            Logger.printStackTrace(e);
            return null;
        }
    }

    private void showPreviewDialog(PlaylistShareCodec.DecodedPlaylist decoded) {
        // The activity's finish is passed as the callback, so the activity closes when the preview
        // dialog invokes it.
        PlaylistPreviewDialog.showPreview(this, decoded, this::finish);
    }

    /**
     * BAD_MAGIC and TOO_SHORT share the bad-format text, and a null reason or any reason not
     * listed falls back to the generic failure text.
     */
    private int stringResForReason(PlaylistShareCodec.FailReason reason) {
        if (reason == null) return R.string.playlist_import_failed;
        switch (reason) {
            case BAD_MAGIC:
            case TOO_SHORT:
                return R.string.playlist_import_bad_format;
            case BAD_VERSION:
                return R.string.playlist_import_unsupported_version;
            case BAD_CRC:
                return R.string.playlist_import_corrupt;
            default:
                return R.string.playlist_import_failed;
        }
    }

    /**
     * Finishes even when building or showing the toast throws; a long toast stays visible after
     * the activity closes.
     */
    private void toastAndFinish(int resId) {
        try {
            Toast.makeText(this, StringResolver.get(this, resId), Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
        finish();
    }
}
