/*
 * Shows a confirmation dialog for an incoming playlist share and, on confirm, hands the decoded
 * playlist to PlaylistShareImport. The title is the share's name or a placeholder. The body is a
 * fixed message for synced shares, or a song-count message whose template depends on whether every
 * track has a non-empty title. The caller's onDismiss runs when the dialog is dismissed, and also
 * directly when the inputs are null or building the dialog throws.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Modal shown before applying an incoming playlist share. The title shows the
 * playlist name; the body shows either the song count or, for synced shares,
 * a fixed message.
 */
public final class PlaylistPreviewDialog {

    private PlaylistPreviewDialog() {}

    public static void showPreview(Context context, PlaylistShareCodec.DecodedPlaylist dp,
                                   Runnable onDismiss) {
        // With nothing to show, onDismiss runs right away instead of after a dialog.
        if (context == null || dp == null) {
            if (onDismiss != null) onDismiss.run();
            return;
        }
        try {
            String name = (dp.name == null || dp.name.isEmpty())
                    ? ResourceStrings.get(context, R.string.playlist_share_untitled)
                    : dp.name;
            String title = String.format(
                    ResourceStrings.get(context, R.string.playlist_share_import_title),
                    name);

            String message;
            if (dp.type == PlaylistShareCodec.ShareType.SYNCED) {
                message = ResourceStrings.get(context, R.string.playlist_share_synced_message);
            } else {
                // A null track list counts as zero songs.
                int count = dp.trackIds == null ? 0 : dp.trackIds.size();
                List<String> titles = dp.trackTitles;
                boolean titlesPaired;
                if (titles == null) {
                    // Without titles, the titled template is used only for an empty share.
                    titlesPaired = count <= 0;
                } else {
                    // Example: count 3 with titles ["a", "", "c"] fails on the empty second entry,
                    // so the untitled template is used.
                    titlesPaired = allNonEmpty(titles, count);
                }
                int template = titlesPaired
                        ? R.string.playlist_share_count_message
                        : R.string.playlist_share_count_untitled_message;
                message = String.format(
                        ResourceStrings.get(context, template),
                        count
                );
            }

            ScrollView scrollView = new ScrollView(context);
            View dialogView = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_confirm, scrollView, false);
            ThemeEngine.tintViewTree(dialogView);

            TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
            TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
            dialogTitle.setText(title);
            dialogMessage.setText(message);
            scrollView.addView(dialogView);

            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(scrollView)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            }

            Button denyButton = dialogView.findViewById(R.id.dialog_cancel);
            Button allowButton = dialogView.findViewById(R.id.dialog_confirm);
            denyButton.setText(ResourceStrings.get(context, R.string.playlist_share_cancel));
            allowButton.setText(ResourceStrings.get(context, R.string.playlist_share_confirm));

            // The confirm button takes the theme's primary color, or the resource color as a
            // fallback.
            allowButton.setBackgroundTintList(ColorStateList.valueOf(
                    ThemeEngine.colorOrFallback(
                            ColorSlot.PRIMARY,
                            ContextCompat.getColor(context, R.color.myPrimaryColor))));

            denyButton.setOnClickListener(v -> {
                Diagnostics.tap("PlaylistShareImport", "cancel");
                dialog.dismiss();
            });
            allowButton.setOnClickListener(v -> {
                Diagnostics.tap("PlaylistShareImport", "confirm");
                if (dp.type == PlaylistShareCodec.ShareType.SYNCED) {
                    // Hide rather than dismiss so the dismiss callback only fires
                    // once the import has finished.
                    dialog.hide();
                    PlaylistShareImport.applyImport(context, dp, () ->
                            WindowGuard.safeDismiss(dialog));
                } else {
                    // The dialog is dismissed straight after applyImport returns.
                    PlaylistShareImport.applyImport(context, dp);
                    dialog.dismiss();
                }
            });

            // Cancel and the non-synced confirm dismiss directly, so onDismiss runs for both
            // through this listener.
            dialog.setOnDismissListener(d -> {
                if (onDismiss != null) onDismiss.run();
            });

            // Shown last, after every listener is in place.
            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            // The warning is guarded separately, so a failure inside Diagnostics cannot stop the
            // stack trace and the onDismiss call below.
            try {
                Diagnostics.w(
                        "PlaylistShareImport: preview dialog failed: " + e.getMessage());
            } catch (Exception ignored) { }
            Logger.printStackTrace(e);
            if (onDismiss != null) onDismiss.run();
        }
    }

    /** True if each of the first {@code count} entries exists and is non-empty. */
    private static boolean allNonEmpty(List<String> list, int count) {
        int size = list.size();
        // Indices past the end of the list count as missing, so a list shorter than count fails,
        // while count 0 returns true.
        for (int i = 0; i < count; i++) {
            String s = i < size ? list.get(i) : null;
            if (s == null || s.isEmpty()) return false;
        }
        return true;
    }
}
