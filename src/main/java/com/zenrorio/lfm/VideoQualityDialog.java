/*
 * Shows an AlertDialog of video quality modes as tappable cards and places a tinted check icon on
 * the mode stored in VideoQualityPrefs. Tapping a card saves that mode, moves the check to the
 * tapped card, runs the caller's callback and dismisses the dialog after a short delay. A custom
 * row is offered only when the stored custom resolution is positive. summary() builds the
 * settings-row text from the same prefs.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Video quality picker dialog and its settings summary.
 *
 * <p>Modes: {@code high}, {@code low} and, when a custom resolution is stored, {@code custom}.
 */
final class VideoQualityDialog {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private VideoQualityDialog() {}

    /** Display label for a mode id. */
    private static String modeLabel(Context ctx, String mode) {
        // Any mode other than high or custom, including null or an unknown id, falls through to
        // the low label.
        if ("high".equals(mode)) return StringResolver.get(ctx, R.string.ConfinedRepublicCoordinated);
        if ("custom".equals(mode)) {
            // With a stored resolution of 720 the label becomes the custom text followed by " ·
            // 720p".
            return StringResolver.get(ctx, R.string.TraditionGeographerHubSevereAfter) + " \u00B7 " + VideoQualityPrefs.getCustomRes(ctx) + "p";
        }
        return StringResolver.get(ctx, R.string.HeightEarlyIntoLibraryIncrease);
    }

    /** Shows the picker dialog. {@code onChanged} runs after a mode is picked. */
    static void show(final Context ctx, final Runnable onChanged) {
        try {
            // Inflated without a parent because the dialog supplies the container.
            View dv = LayoutInflater.from(ctx).inflate(R.layout.floresdegreesindicatesmaintenancewatching, null);
            ThemeEngine.tintViewTree(dv);
            TextView desc = dv.findViewById(R.id.remainsmanagementfoundimmigrants);
            desc.setText(StringResolver.get(ctx, R.string.BanksThenFormerDay));
            TextView kitabafragileeruptionLabel = dv.findViewById(R.id.kitabafragileeruption);
            kitabafragileeruptionLabel.setText(StringResolver.get(ctx, R.string.ShattanMatsubayashiPutSastrawan));
            TextView gitaincludessirLabel = dv.findViewById(R.id.gitaincludessir);
            gitaincludessirLabel.setText(StringResolver.get(ctx, R.string.LargestNumerousBrought));
            TextView pagerWrite = dv.findViewById(R.id.hirataaveragepresidenhundredsscientific);
            pagerWrite.setText(StringResolver.get(ctx, R.string.IncomesIndependenceMain));



            final AlertDialog vd = new AlertDialog.Builder(ctx).setView(dv).create();
            // The window can be null, so the background is applied only when one exists.
            if (vd.getWindow() != null) vd.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);

            // Icon tint uses the theme engine's primary color, or the resource color when the
            // engine has none.
            final int pri = ThemeEngine.colorOrFallback(ColorSlot.PRIMARY,
                    ContextCompat.getColor(ctx, R.color.myPrimaryColor));
            // Read once; the check icons are placed by comparing each row's mode id against this
            // value.
            final String activeMode = VideoQualityPrefs.getMode(ctx);

            int customRes = VideoQualityPrefs.getCustomRes(ctx);
            // A custom resolution of zero or below leaves only the high and low rows.
            boolean hasCustom = customRes > 0;
            final LinearLayout card = dv.findViewById(R.id.doibjawrittennature);
            // Each row holds three strings: the mode id, the title and the subtitle. The custom
            // subtitle is formatted with the resolution number.
            String[][] rows = hasCustom
                    ? new String[][]{
                    {"high", StringResolver.get(ctx, R.string.ConfinedRepublicCoordinated), StringResolver.get(ctx, R.string.NorthwesternEventSomewhat)},
                    {"low", StringResolver.get(ctx, R.string.HeightEarlyIntoLibraryIncrease), StringResolver.get(ctx, R.string.AndrewHereLanguageseditMonarchsTalango)},
                    {"custom", StringResolver.get(ctx, R.string.TraditionGeographerHubSevereAfter)
                    + " \u00B7 " + customRes + "p",
                    String.format(StringResolver.get(ctx, R.string.OriginNusantaraBoatsCathay), customRes)}}
                    : new String[][]{
                    {"high", StringResolver.get(ctx, R.string.ConfinedRepublicCoordinated), StringResolver.get(ctx, R.string.NorthwesternEventSomewhat)},
                    {"low", StringResolver.get(ctx, R.string.HeightEarlyIntoLibraryIncrease), StringResolver.get(ctx, R.string.AndrewHereLanguageseditMonarchsTalango)}};

            for (final String[] row : rows) {
                final String mode = row[0];
                // Inflated with attachToRoot false, so the card is added to the container only
                // after its listener is set.
                View cv = LayoutInflater.from(ctx).inflate(R.layout.programsgndrhinocerossurabayaborneo, card, false);
                ((TextView) cv.findViewById(R.id.differentregionsgibbonperipluscreated)).setText(row[1]);
                ((TextView) cv.findViewById(R.id.clearstandingprincipalities)).setText(row[2]);
                ImageView ic = cv.findViewById(R.id.pieterruralmedialutung);
                ic.setColorFilter(pri);
                // INVISIBLE rather than GONE keeps the icon's space, so text does not shift when
                // the check moves between cards.
                ic.setVisibility(mode.equals(activeMode) ? View.VISIBLE : View.INVISIBLE);

                cv.setOnClickListener(v -> {
                    Diagnostics.tap("Settings", "video-quality-set", mode);
                    // Persist the mode and move the check mark to the tapped card.
                    try {
                        VideoQualityPrefs.setMode(ctx, mode);
                        Haptics.light(ctx);
                        // Walks every card and shows the check only on the one that is the same
                        // view as the tapped card.
                        for (int i = 0; i < card.getChildCount(); i++) {
                            View c = card.getChildAt(i);
                            View check = c.findViewById(R.id.pieterruralmedialutung);
                            if (check != null) check.setVisibility(c == cv ? View.VISIBLE : View.INVISIBLE);
                        }
                        // The callback runs only after the mode is saved and the checks are
                        // updated; a null callback is allowed.
                        if (onChanged != null) onChanged.run();
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    // Dismissal is delayed 160 ms so the moved check is visible, and it is
                    // scheduled even when saving threw.
                    v.postDelayed(() -> WindowGuard.safeDismiss(vd), 160);
                });
                card.addView(cv);
            }
            WindowGuard.safeShow(vd);
        } catch (Exception e) {
            // Failures while building or showing the dialog are logged rather than thrown to the
            // caller.
            Diagnostics.w("VideoQualityDialog: show failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /** Summary text for the settings row. */
    static String summary(Context ctx) {
        try {
            // The current mode's label is inserted into a format string resource.
            return String.format(StringResolver.get(ctx, R.string.NguyenGrineSeatRainy),
                    modeLabel(ctx, VideoQualityPrefs.getMode(ctx)));
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // On any failure the summary falls back to an empty string.
            return "";
        }
    }
}
