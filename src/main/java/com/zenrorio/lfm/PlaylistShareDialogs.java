/*
 * Shows the dialogs that let a user keep or send a rendered playlist card image, plus the
 * import-source picker and a blocking loading spinner used elsewhere in the import flow.
 * showPreview decodes the card file on a worker thread and then builds the preview dialog on the
 * main thread. Its Save button hands the file to saveCardToGallery, which copies it on another
 * worker thread into MediaStore, or into the public Pictures folder below API 29. Its Share button
 * hands the file to launchShareSheet. Every failure path is logged and reported to the user
 * through postToast, which is safe to call from any thread, so no exception escapes to the caller.
 */
package com.zenrorio.lfm;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Playlist-share UI plumbing: the card preview dialog (save-to-gallery / share), the import
 * source picker, the standalone loading spinner, and the small helpers they share (sanitize
 * filename, post toast, launch share sheet).
 */
public final class PlaylistShareDialogs {

    /**
     * Holds only static helpers, so construction is blocked.
     */
    private PlaylistShareDialogs() {
    }

    /**
     * Add one icon+label option row to the playlist import source picker. The icon is tinted with
     * the given color.
     */
    private static void addPickerRow(Context context, LinearLayout list, int iconRes, int color, String label, View.OnClickListener onClick) {
        // Inflating with the list as parent but attachToRoot false keeps the list's layout params
        // on the row; the row is added explicitly at the end.
        TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.item_picker_row, list, false);
        row.setText(label);
        Drawable icon = ContextCompat.getDrawable(context, iconRes);
        if (icon != null) {
            // mutate() gives this row its own drawable state, so tinting it does not recolor other
            // users of the same icon resource.
            icon = icon.mutate();
            icon.setTint(color);
        }
        // The relative variant puts the icon at the start edge, which flips to the right in RTL
        // layouts.
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        row.setOnClickListener(onClick);
        list.addView(row);
    }

    /** Walks at most 10 base contexts looking for the hosting MainActivity. */
    private static MainActivity findMainActivity(Context context) {
        // A Context handed to a dialog is often a ContextThemeWrapper or similar around the
        // activity, so the loop unwraps getBaseContext() until it finds the activity.
        Context cursor = context;
        int hops = 0;
        // The 10-hop cap bounds the walk even if a wrapper chain loops back on itself; exhausting
        // it or reaching a non-wrapper returns null.
        while (cursor != null && hops < 10) {
            if (cursor instanceof MainActivity) {
                return (MainActivity) cursor;
            }
            if (!(cursor instanceof ContextWrapper)) {
                break;
            }
            cursor = ((ContextWrapper) cursor).getBaseContext();
            hops++;
        }
        return null;
    }

    /**
     * Builds an ACTION_SEND chooser for the card JPEG. Any failure, including a null content URI,
     * ends in a share_card_failed toast instead of an exception.
     */
    private static void launchShareSheet(Context context, File card, String playlistName) {
        try {
            // A content URI is needed here because a raw file path cannot be read by the receiving
            // app.
            Uri uri = FileProviderUris.getUriForIntent(context, card);
            if (uri == null) {
                try {
                    Diagnostics.w("PlaylistShare: FileProvider uri null for "
                            + card.getName());
                } catch (Exception ignore) {
                }
                postToast(context, R.string.share_card_failed);
                return;
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // A null playlist name is substituted with an empty string so the format call still
            // gets its argument.
            send.putExtra(Intent.EXTRA_SUBJECT, String.format(StringResolver.get(context, R.string.share_subject_format), playlistName == null ? "" : playlistName));
            // Grants the receiving app read access to the content URI carried by the intent.
            FileProviderUris.setPermission(send);
            context.startActivity(Intent.createChooser(send, StringResolver.get(context, R.string.share_chooser_title)));
        } catch (Exception e) {
            try {
                Diagnostics.w("PlaylistShare: share sheet launch failed: "
                        + e.getMessage());
            } catch (Exception ignore) {
            }
            Logger.printStackTrace(e);
            postToast(context, R.string.share_card_failed);
        }
    }

    /**
     * Posts to the main looper so background threads, such as the save thread, can report results.
     * Failures are swallowed because a toast is only informational.
     */
    private static void postToast(Context context, int messageResId) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Toast.makeText(context, StringResolver.get(context, messageResId),
                            Toast.LENGTH_LONG).show();
                } catch (Exception ignore) {
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Reduce the playlist name to a short filename slug: ASCII alphanumerics are kept, spaces,
     * '-' and '_' become '_', everything else is dropped; at most 32 characters, lower-cased.
     */
    private static String sanitizeForFilename(String name) {
        // Null or empty input falls back to the fixed slug "playlist".
        if (name == null || name.isEmpty()) {
            return "playlist";
        }
        StringBuilder out = new StringBuilder();
        // The cap counts output characters, not input characters. For example, "My Mix-2!" yields
        // M,y,_,M,i,x,_,2 and the '!' is dropped, giving "my_mix_2".
        for (int i = 0; i < name.length() && out.length() < 32; i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                out.append(c);
            } else if (c == ' ' || c == '-' || c == '_') {
                out.append('_');
            }
        }
        // Input made only of dropped characters, such as "!!!", leaves the builder empty and also
        // falls back to "playlist".
        return out.length() == 0 ? "playlist" : out.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Persist the rendered card as a gallery image. On API 29+ it uses scoped MediaStore
     * (Pictures/MYT/); below 29 it falls back to the public Pictures folder and registers the
     * file with the media scanner, which needs WRITE_EXTERNAL_STORAGE (the preview dialog checks
     * it before invoking this). Runs the copy on a background thread; toasts are posted to the
     * main looper.
     */
    static void saveCardToGallery(Context context, File card, String playlistName) {
        // Returns at once. The outcome reaches the user only through the success or failure toast
        // posted from this thread.
        new Thread("playlist-share-save") {
            @Override
            public void run() {
                // For example, name "My Mix" gives "MYT_my_mix_<epoch millis>.jpg". The timestamp
                // keeps repeated saves of the same playlist from colliding.
                String fileName = "MYT_" + sanitizeForFilename(playlistName) + "_" + System.currentTimeMillis() + ".jpg";
                Uri insertedUri = null;
                // 'copied' tracks whether the bytes reached the row. The row is inserted as
                // pending; if the copy fails it is deleted instead of clearing IS_PENDING, so the
                // gallery never shows a zero-byte card.
                boolean copied = false;
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // The finally block still runs after this return, but insertedUri is null,
                        // so no MediaStore cleanup is attempted.
                        saveLegacy(context, card, fileName);
                        return;
                    }
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MYT");
                    // While IS_PENDING is 1, other apps and the gallery do not see the row.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);

                    Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    insertedUri = context.getContentResolver().insert(collection, values);
                    if (insertedUri != null) {
                        try (InputStream in = new FileInputStream(card);
                             OutputStream out = context.getContentResolver().openOutputStream(insertedUri)) {
                            if (out != null) {
                                byte[] buffer = new byte[8192];
                                int read;
                                // read() returns -1 at end of stream, which ends the loop. With a
                                // non-empty buffer it does not return 0.
                                while ((read = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, read);
                                }
                                copied = true;
                            } else {
                                // A null stream is reported as a failure, not as success.
                                try {
                                    Diagnostics.w("PlaylistShare: MediaStore openOutputStream returned null uri="
                                            + insertedUri);
                                } catch (Exception ignore) {
                                }
                                postToast(context, R.string.save_card_failed);
                                // This return still passes through the finally block below, which
                                // deletes the pending row because copied is false.
                                return;
                            }
                        }
                        try {
                            Diagnostics.i("PlaylistShare: card saved to gallery name=" + fileName);
                        } catch (Exception ignore) {
                        }
                        // Success is toasted before the finally block clears IS_PENDING, so the
                        // image may appear in the gallery a moment after the toast.
                        postToast(context, R.string.save_card_success);
                    } else {
                        try {
                            Diagnostics.w("PlaylistShare: MediaStore insert returned null collection="
                                    + collection);
                        } catch (Exception ignore) {
                        }
                        postToast(context, R.string.save_card_failed);
                    }
                } catch (Exception e) {
                    try {
                        Diagnostics.w("PlaylistShare: save failed: "
                                + e.getMessage());
                    } catch (Exception ignore) {
                    }
                    Logger.printStackTrace(e);
                    postToast(context, R.string.save_card_failed);
                } finally {
                    // Publish the row (clear IS_PENDING) once the bytes are copied; otherwise
                    // delete it so the gallery never keeps an empty MYT card.
                    if (insertedUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            if (copied) {
                                ContentValues done = new ContentValues();
                                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                                context.getContentResolver().update(insertedUri, done, null, null);
                            } else {
                                context.getContentResolver().delete(insertedUri, null, null);
                            }
                        } catch (Exception cleanupError) {
                            try {
                                Diagnostics.w("PlaylistShare: pending-row cleanup failed copied="
                                        + copied + " err=" + cleanupError.getMessage());
                            } catch (Exception ignore) {
                            }
                            Logger.printStackTrace(cleanupError);
                        }
                    }
                }
            }
        }.start();
    }

    /** Pre-API-29 fallback: copy into the public Pictures/MYT folder and index it via the media scanner. */
    private static void saveLegacy(Context context, File card, String fileName) {
        // Writes straight to the public Pictures/MYT directory, which is why the caller must
        // already hold WRITE_EXTERNAL_STORAGE on these API levels.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MYT");
        File outFile = new File(pictures, fileName);
        boolean copied = false;
        try {
            // An existing directory skips mkdirs. A failed mkdirs is turned into an IOException so
            // it takes the same failure path as a copy error.
            if (!pictures.exists() && !pictures.mkdirs()) {
                throw new IOException("Pictures/MYT not created");
            }
            try (InputStream in = new FileInputStream(card);
                 OutputStream out = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                copied = true;
            }
            // Without a scan the new file would not show in gallery apps until the next system
            // media scan. A null callback means the result is not awaited.
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[]{outFile.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
            try {
                Diagnostics.i("PlaylistShare: card saved to gallery name="
                        + fileName + " legacy=true");
            } catch (Exception ignore) {
            }
            postToast(context, R.string.save_card_success);
        } catch (Exception e) {
            // Log the exception type along with the message.
            try {
                Diagnostics.w("PlaylistShare: legacy save failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            } catch (Exception ignore) {
            }
            Logger.printStackTrace(e);
            // 'copied' tracks whether the bytes reached the file. A failure before that would
            // leave a partial or empty file behind, so delete it.
            if (!copied) {
                //noinspection ResultOfMethodCallIgnored
                outFile.delete();
            }
            // Reached for directory, copy and scan failures alike. A file whose copy finished is
            // kept even if a later step threw.
            postToast(context, R.string.save_card_failed);
        }
    }

    /** Unified playlist-import source picker: load from a local image or scan a physical case. */
    public static void showImportSourcePicker(Context context, Runnable onLoadImage, Runnable onScanCase) {
        // Returns silently, with no toast or log, because there is no context to show one with.
        if (context == null) return;
        try {
            // Inflated with a null root because the AlertDialog supplies the parent when setView
            // is applied.
            View picker = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_import_source_picker, null);
            ThemeEngine.tintViewTree(picker);
            ((TextView) picker.findViewById(R.id.picker_title))
                    .setText(StringResolver.get(context, R.string.import_source_title));
            LinearLayout optionsList = picker.findViewById(R.id.picker_options);

            // The dialog is created before the rows so their click lambdas can capture it and
            // dismiss it.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(picker)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            }
            // Both options live in this one dialog, which is dismissed before the chosen action runs.
            int colorPrimary = ThemeEngine.colorOrFallback(ColorSlot.PRIMARY,
                    ContextCompat.getColor(context, R.color.myPrimaryColor));
            addPickerRow(context, optionsList, R.drawable.ic_image, colorPrimary,
                    StringResolver.get(context, R.string.import_source_image),
                    v -> {
                Diagnostics.tap("PlaylistShareImport", "source/image");
                dialog.dismiss();
                // Either callback may be null; the dialog is still dismissed so the picker never
                // stays open after a tap.
                if (onLoadImage != null) onLoadImage.run();
            });
            addPickerRow(context, optionsList, R.drawable.ic_scan, colorPrimary,
                    StringResolver.get(context, R.string.import_source_scan),
                    v -> {
                Diagnostics.tap("PlaylistShareImport", "source/scan");
                dialog.dismiss();
                if (onScanCase != null) onScanCase.run();
            });
            // Whatever WindowGuard.safeShow does with an unusable window is left to it; any
            // exception thrown here is logged by the catch below.
            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            try { Diagnostics.w("PlaylistShare: import source picker failed: " + e.getMessage()); } catch (Exception ignore) {}
            Logger.printStackTrace(e);
        }
    }

    /**
     * Resolves the string resource and delegates to the String overload, so it has the same
     * null-on-failure contract.
     */
    public static AlertDialog showLoading(Context context, int messageResId) {
        return showLoading(context, StringResolver.get(context, messageResId));
    }

    /**
     * Returns the shown dialog so the caller can later change its text with updateLoadingLabel and
     * dismiss it. It returns null if building the dialog fails, so callers must null-check.
     */
    public static AlertDialog showLoading(Context context, String message) {
        try {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_loading, null);
            ((TextView) view.findViewById(R.id.loading_label)).setText(message);
            ((ProgressBar) view.findViewById(R.id.loading_progress))
                    .setIndeterminateTintList(ColorStateList.valueOf(
                            ThemeEngine.colorOrFallback(
                                    ColorSlot.PRIMARY,
                                    ContextCompat.getColor(context, R.color.myPrimaryColor))));
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(view)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            }
            // Neither back nor outside taps close it. Only the caller's explicit dismiss does, so
            // every exit path of the caller's work needs to dismiss it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            WindowGuard.safeShow(dialog);
            return dialog;
        } catch (Exception e) {
            try {
                Diagnostics.w("FactorsZenkovskyNijhoffArgued: loading dialog failed: "
                        + e.getMessage());
            } catch (Exception ignore) {
            }
            Logger.printStackTrace(e);
            return null;
        }
    }

    /** Preview the rendered card with Save and Share buttons. Decode runs off the UI thread. */
    public static void showPreview(Context context, File card, String playlistName) {
        // A null context makes Toast.makeText throw; the empty catch absorbs that, so this path
        // simply returns.
        if (context == null || card == null || !card.exists()) {
            try {
                Toast.makeText(context, StringResolver.get(context, R.string.share_card_failed), Toast.LENGTH_LONG).show();
            } catch (Exception ignore) {
            }
            return;
        }
        // Decoding a full card bitmap on the UI thread could stall it, so only the finished result
        // is posted back.
        new Thread("playlist-share-decode") {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // decodeFile returns null for unreadable or non-image files rather than
                    // throwing. That null is passed on, and the preview then shows an empty image
                    // view.
                    bitmap = BitmapFactory.decodeFile(card.getAbsolutePath());
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                // Copied into an effectively final local so the main-thread lambda can capture it.
                Bitmap decoded = bitmap;
                new Handler(Looper.getMainLooper()).post(() -> showPreviewDialog(context, card, decoded, playlistName));
            }
        }.start();
    }

    /**
     * Must run on the main thread; showPreview posts it there. If any step of building or showing
     * the dialog throws, it falls back to opening the share sheet directly, so the user can still
     * send the card.
     */
    private static void showPreviewDialog(Context context, File card, Bitmap bitmap, String playlistName) {
        try {
            // The preview is wrapped in a ScrollView so a tall card plus buttons remains reachable
            // on short screens.
            ScrollView scroll = new ScrollView(context);
            View layout = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_card_preview, scroll, false);
            ThemeEngine.tintViewTree(layout);

            // A null or empty name is shown and shared under the default playlist name string.
            String label = (playlistName == null || playlistName.isEmpty())
                    ? StringResolver.get(context, R.string.default_playlist_name)
                    : playlistName;
            ((ImageView) layout.findViewById(R.id.preview_image)).setImageBitmap(bitmap);
            scroll.addView(layout);

            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(scroll)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            }

            Button saveButton = layout.findViewById(R.id.preview_save_button);
            Button shareButton = layout.findViewById(R.id.preview_share_button);
            // save = save JPEG to gallery, share = share-sheet.
            saveButton.setText(StringResolver.get(context, R.string.preview_save));
            shareButton.setText(StringResolver.get(context, R.string.preview_share));
            shareButton.setBackgroundTintList(ColorStateList.valueOf(
                    ThemeEngine.colorOrFallback(
                            ColorSlot.PRIMARY,
                            ContextCompat.getColor(context, R.color.myPrimaryColor))));

            // Both click lambdas use this one resolved name for the filename slug and the share
            // subject.
            String finalName = label;
            saveButton.setOnClickListener(v -> {
                Diagnostics.tap("PlaylistShare", "preview/save");
                // The SDK level is read on each tap, though it cannot change while the app runs.
                int api = Build.VERSION.SDK_INT;
                // API 28 and below needs runtime WRITE_EXTERNAL_STORAGE; request it first.
                if (api < Build.VERSION_CODES.Q
                        && ContextCompat.checkSelfPermission(context,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Diagnostics.i("PlaylistShare: save needs storage permission api=" + api);
                    MainActivity activity = findMainActivity(context);
                    if (activity != null) {
                        // The dialog stays open and nothing is saved on this tap. The user has to
                        // press Save again after the permission result arrives.
                        activity.requestAudioPermissions();
                    } else {
                        // Without a MainActivity in the context chain there is no way to request
                        // the permission, so the save is reported as failed.
                        postToast(context, R.string.save_card_failed);
                    }
                    return;
                }
                saveCardToGallery(context, card, finalName);
                // Dismissing right after starting the save thread is fine, because that thread
                // keeps its own references to the context and the card file.
                dialog.dismiss();
            });

            shareButton.setOnClickListener(v -> {
                Diagnostics.tap("PlaylistShare", "preview/share");
                launchShareSheet(context, card, finalName);
                // The chooser is started before dismissal; a launch failure shows a toast instead
                // of leaving the dialog open.
                dialog.dismiss();
            });

            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            try {
                Diagnostics.w("PlaylistShare: preview dialog failed: "
                        + e.getMessage());
            } catch (Exception ignore) {
            }
            Logger.printStackTrace(e);
            launchShareSheet(context, card, (playlistName == null || playlistName.isEmpty())
                    ? StringResolver.get(context, R.string.default_playlist_name) : playlistName);
        }
    }

    /**
     * Pairs with showLoading: it looks up the same loading_label view inside the returned dialog.
     * It accepts a null dialog, which showLoading returns on failure, by doing nothing.
     */
    public static void updateLoadingLabel(AlertDialog dialog, String message) {
        if (dialog == null || message == null) return;
        Runnable r = () -> {
            try {
                TextView label = dialog.findViewById(R.id.loading_label);
                if (label != null) {
                    label.setText(message);
                }
            } catch (Exception ignore) {
            }
        };
        // Runs synchronously when already on the main thread so the label updates without delay;
        // otherwise it posts there, because views may only be touched from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
