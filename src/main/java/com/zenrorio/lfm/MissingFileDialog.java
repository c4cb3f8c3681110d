/*
 * Builds a dialog from an inflated layout for a track whose file is missing and shows it, filling
 * the texts and then wiring a three-way mode selector and up to four action controls. Each mode
 * tap saves the chosen value to the default shared preferences, posts a change event on the
 * EventBus and repaints every segment through renderModes. The stream, download and remove buttons
 * each log a tap, dismiss the dialog and then run the caller's callback; close only logs and
 * dismisses. Any exception thrown while building or showing the dialog is caught and logged, so it
 * never reaches the caller.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog shown when a track's file is missing. Offers to download it again, to stream it
 * once, or (optionally) to remove it, and lets the user pick the missing-file queue mode.
 */
final class MissingFileDialog {

    /**
     * Only static helpers live here, so the constructor is private and unused.
     */
    private MissingFileDialog() {
    }

    /**
     * Both shapes use the same 14dp corner radius, so the white mask clips the ripple to the
     * rounded outline. A stroke is drawn only when strokeWidth is positive. The ripple keeps the
     * tint's RGB with alpha 35 of 255, so a tint of 0xFF2196F3 gives a ripple of 0x232196F3.
     */
    private static Drawable buttonBackground(Context context, int fillColor, int strokeColor,
                                             int strokeWidth, int rippleTint) {
        float density = context.getResources().getDisplayMetrics().density;
        float radius = 14f * density;

        GradientDrawable base = new GradientDrawable();
        base.setCornerRadius(radius);
        base.setColor(fillColor);
        if (strokeWidth > 0) {
            base.setStroke(strokeWidth, strokeColor);
        }

        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(radius);
        mask.setColor(Color.WHITE);

        int rippleColor = Color.argb(35, Color.red(rippleTint), Color.green(rippleTint), Color.blue(rippleTint));

        return new RippleDrawable(ColorStateList.valueOf(rippleColor), base, mask);
    }

    /**
     * Paints the three mode selectors as segmented buttons: the active segment is filled
     * with the primary color, the others use the surface color; all get a primary-colored outline.
     */
    private static void renderModes(Context context, TextView[] views, String[] values, String selected) {
        int primary = ThemeEngine.colorOrFallback(ColorSlot.PRIMARY,
                ContextCompat.getColor(context, R.color.myPrimaryColor));
        int onPrimary = ThemeEngine.colorOrFallback(ColorSlot.ON_PRIMARY, Color.WHITE);
        int primaryOnSurface = ThemeEngine.colorOrFallback(ColorSlot.PRIMARY_ON_SURFACE,
                ContextCompat.getColor(context, R.color.myPrimaryColor));
        int surface = ThemeEngine.colorOrFallback(ColorSlot.SURFACE,
                ContextCompat.getColor(context, R.color.mySurfaceColor));

        // The corner radius is 12dp converted to pixels, so at density 2.0 it is 24 px.
        float radius = 12f * context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < views.length; i++) {
            // Views and values are matched by index, so both arrays must have the same length and
            // order. A null selected value matches nothing and leaves every segment unselected.
            boolean isSelected = values[i].equals(selected);

            GradientDrawable segment = new GradientDrawable();
            segment.setCornerRadius(radius);
            segment.setColor(isSelected ? primary : surface);
            // The density is truncated to an int, with a floor of one pixel. Density 0.75 gives 0,
            // raised to 1, and density 2.625 gives 2.
            segment.setStroke(Math.max(1, (int) context.getResources().getDisplayMetrics().density), primary);
            views[i].setBackground(segment);
            views[i].setTextColor(isSelected ? onPrimary : primaryOnSurface);
        }
    }

    static void show(Context context, LocalTrack track, String analyticsTag,
                     String downloadButtonText, Runnable onDownloadClick, Runnable onStreamClick,
                     @Nullable String removeButtonText, @Nullable Runnable onRemoveClick) {
        try {
            // Slots 0, 1 and 2 line up with the modes array below ("never", "wifi", "always"),
            // which renderModes and the click handlers rely on.
            TextView[] modeViews = new TextView[3];
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_missing_file, null);
            ThemeEngine.tintViewTree(dialogView);

            TextView tvTitle = dialogView.findViewById(R.id.missing_title);
            tvTitle.setText(StringResolver.get(context, R.string.missing_file_title));

            TextView tvName = dialogView.findViewById(R.id.missing_track_name);
            tvName.setText(track.title);

            TextView tvMessage = dialogView.findViewById(R.id.missing_message);
            tvMessage.setText(StringResolver.get(context, R.string.missing_file_message));

            TextView tvModeHeader = dialogView.findViewById(R.id.missing_mode_header);
            tvModeHeader.setText(StringResolver.get(context, R.string.missing_mode_header));

            modeViews[0] = dialogView.findViewById(R.id.mode_never);
            modeViews[1] = dialogView.findViewById(R.id.mode_wifi);
            modeViews[2] = dialogView.findViewById(R.id.mode_always);
            modeViews[0].setText(StringResolver.get(context, R.string.mode_never));
            modeViews[1].setText(StringResolver.get(context, R.string.mode_wifi));
            modeViews[2].setText(StringResolver.get(context, R.string.mode_always));

            String[] modes = {"never", "wifi", "always"};
            // A one-element array holds the selection so the click lambdas can change it, since a
            // lambda may only capture effectively final locals.
            String[] selectedMode = {MissingQueuePolicy.mode(context)};
            renderModes(context, modeViews, modes, selectedMode[0]);
            for (int i = 0; i < modeViews.length; i++) {
                // The loop counter changes on every pass, so each listener captures its own final
                // copy of the index.
                final int index = i;
                modeViews[i].setOnClickListener(view -> {
                    Diagnostics.tap(analyticsTag, "missing-mode", modes[index]);
                    selectedMode[0] = modes[index];

                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background. Event subscribers that read the preference afterwards therefore
                    // see the new value.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(StringResolver.get(context, R.string.pref_missing_queue_mode), selectedMode[0])
                            .apply();

                    EventBus.getDefault().post(new Events.MissingQueueModeChangedEvent(selectedMode[0]));

                    // All segments are repainted, so the segment that was selected before loses
                    // its fill.
                    renderModes(context, modeViews, modes, selectedMode[0]);
                    Haptics.light(context);
                });
            }

            // In limited mode the mode selector and the stream-once button are hidden, leaving
            // download, remove if present, and close.
            if (LimitedModeGate.isLimited()) {
                dialogView.findViewById(R.id.missing_mode_header).setVisibility(View.GONE);
                dialogView.findViewById(R.id.mode_selector).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btn_stream_once).setVisibility(View.GONE);
            }

            AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();

            // getWindow() can return null, so the dialog background is set only when a window
            // exists.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            }

            int primary = ThemeEngine.colorOrFallback(ColorSlot.PRIMARY,
                    ContextCompat.getColor(context, R.color.myPrimaryColor));
            int onPrimary = ThemeEngine.colorOrFallback(ColorSlot.ON_PRIMARY, Color.WHITE);
            int surface = ThemeEngine.colorOrFallback(ColorSlot.SURFACE,
                    ContextCompat.getColor(context, R.color.mySurfaceColor));
            // This uses the same one-pixel floor as the mode segments, so the download button's
            // outline matches them.
            int strokeWidth = Math.max(1, (int) context.getResources().getDisplayMetrics().density);

            AppCompatButton btnStream = dialogView.findViewById(R.id.btn_stream_once);
            btnStream.setText(StringResolver.get(context, R.string.stream_once));
            // Clearing the AppCompat background tint stops it from recoloring the custom drawable
            // set on the next line; the download and remove buttons do the same.
            btnStream.setSupportBackgroundTintList(null);
            btnStream.setBackground(buttonBackground(context, primary, 0, 0, primary));
            btnStream.setTextColor(onPrimary);
            // The dialog is dismissed before the callback runs, so anything the callback opens is
            // not stacked under this dialog.
            btnStream.setOnClickListener(view -> {
                Diagnostics.tap(analyticsTag, "missing-stream-once");
                dialog.dismiss();
                onStreamClick.run();
            });

            AppCompatButton btnDownload = dialogView.findViewById(R.id.btn_download);
            btnDownload.setText(downloadButtonText);
            btnDownload.setSupportBackgroundTintList(null);
            btnDownload.setBackground(buttonBackground(context, surface, primary, strokeWidth, primary));
            btnDownload.setTextColor(ThemeEngine.colorOrFallback(ColorSlot.PRIMARY_ON_SURFACE,
                    ContextCompat.getColor(context, R.color.myPrimaryColor)));
            btnDownload.setOnClickListener(view -> {
                Diagnostics.tap(analyticsTag, "missing-download");
                dialog.dismiss();
                onDownloadClick.run();
            });

            AppCompatButton btnRemove = dialogView.findViewById(R.id.btn_remove);
            btnRemove.setSupportBackgroundTintList(null);
            // A fill color of 0 is fully transparent, and a stroke width of 0 means no outline, so
            // only the red ripple shows.
            btnRemove.setBackground(buttonBackground(context, 0, 0, 0, ContextCompat.getColor(context, R.color.red_500)));
            // The remove button stays only when both its text and its action are given. If either
            // is null it is hidden, even though its background is already set.
            if (onRemoveClick != null && removeButtonText != null) {
                btnRemove.setText(removeButtonText);
                btnRemove.setOnClickListener(view -> {
                    Diagnostics.tap(analyticsTag, "missing-remove");
                    dialog.dismiss();
                    onRemoveClick.run();
                });
            } else {
                btnRemove.setVisibility(View.GONE);
            }

            TextView btnCancel = dialogView.findViewById(R.id.btn_close);
            btnCancel.setText("×");
            btnCancel.setOnClickListener(view -> {
                Diagnostics.tap(analyticsTag, "missing-cancel");
                dialog.dismiss();
            });

            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            // If logging the failure message throws in turn, the warning is retried with fixed
            // text. The stack trace is printed in either case.
            try {
                Diagnostics.w("KawinDoiggiSpeaks: show failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("KawinDoiggiSpeaks: show failed");
            }
            Logger.printStackTrace(e);
        }
    }
}
