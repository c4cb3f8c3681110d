/*
 * Keeps a safe-mode flag and a snapshot of three playback settings in the default shared
 * preferences. isOn and setOn read and write the flag, and guard shows an informational dialog and
 * returns true while the flag is on. snapshotAndForceOff saves the current skip-silence,
 * track-fade and equalizer values under snapshot keys with a presence marker, and turns the live
 * settings off. restoreSnapshot writes those values back and removes the snapshot, and
 * peekSnapshot only reads it. None of the snapshot methods change the flag, and setOn touches
 * neither the snapshot nor the live settings. Preference errors are caught and logged.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

/**
 * Safe mode: a flag in the default shared preferences. Turning it on saves a
 * snapshot of the skip-silence, track-fade and equalizer settings and forces
 * them off; the snapshot can later be restored. All writes use
 * {@link SharedPreferences.Editor#commit()}.
 */
public final class SafeMode {

    private SafeMode() {}

    /**
     * The equalizer key is a fixed literal, while the skip-silence and track-fade keys are
     * resolved from string resources on each call.
     */
    private static final String EQ_PREF_ENABLED = "eq_enabled";
    /**
     * Marker checked first by peekSnapshot and restoreSnapshot; without it, the other snapshot
     * keys are ignored even if they exist.
     */
    private static final String SNAP_PRESENT = "pref_safe_mode_snapshot_present";
    private static final String SNAP_SKIP_SILENCE = "pref_safe_mode_snap_skip_silence";
    private static final String SNAP_TRACK_FADE_MS = "pref_safe_mode_snap_track_fade_ms";
    private static final String SNAP_EQ_ENABLED = "pref_safe_mode_snap_eq_enabled";

    /**
     * Snapshot values as read by peekSnapshot. The field defaults (not present, false, "0", false)
     * are what a caller gets when there is no snapshot, no context or a read error.
     */
    public static final class RestoredValues {
        public boolean present;
        public boolean skipSilence;
        public String trackFadeMs = "0";
        public boolean eqEnabled;
    }

    /**
     * A null context or any error reading preferences counts as safe mode off.
     */
    public static boolean isOn(Context ctx) {
        if (ctx == null) return false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            return prefs.getBoolean(StringResolver.get(ctx, R.string.pref_key_safe_mode), false);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Changes only the flag. Because commit writes synchronously, a following isOn sees the new
     * value; a null context makes this a no-op.
     */
    public static void setOn(Context ctx, boolean on) {
        if (ctx == null) return;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            prefs.edit()
                    .putBoolean(StringResolver.get(ctx, R.string.pref_key_safe_mode), on)
                    .commit();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Returns false without any UI when safe mode is off. When it is on, shows an informational
     * dialog and returns true even if building or showing the dialog failed, so a caller that
     * skips its action on true still skips it.
     */
    public static boolean guard(Context ctx) {
        if (!isOn(ctx)) return false;
        try {
            // Inflated with no parent because the dialog supplies its own container through
            // setView.
            View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_safe_mode, null);
            ThemeEngine.tintViewTree(dialogView);
            ((TextView) dialogView.findViewById(R.id.dialog_title))
                    .setText(StringResolver.get(ctx, R.string.safe_mode_dialog_title));
            ((TextView) dialogView.findViewById(R.id.dialog_message))
                    .setText(StringResolver.get(ctx, R.string.safe_mode_dialog_message));
            // The extra view in the shared dialog layout is not used for this message, so it is
            // hidden.
            dialogView.findViewById(R.id.dialog_extra)
                    .setVisibility(View.GONE);
            Button open = dialogView.findViewById(R.id.dialog_button);
            open.setText(StringResolver.get(ctx, R.string.safe_mode_dialog_button));

            AlertDialog dialog = new AlertDialog.Builder(ctx)
                    .setView(dialogView)
                    .create();
            // The window can be null, so the background is set only when a window exists.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            }
            // The listener is attached after create because it dismisses the dialog it belongs to.
            open.setOnClickListener(v -> {
                Haptics.light(v.getContext());
                dialog.dismiss();
            });
            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // Safe mode stays in effect even if the dialog cannot be shown.
        }
        return true;
    }

    /**
     * Reads the saved snapshot without changing any preference.
     */
    public static RestoredValues peekSnapshot(Context ctx) {
        RestoredValues out = new RestoredValues();
        try {
            // The null check sits inside the try, so a null context also returns the all-default
            // result.
            if (ctx == null) return out;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            if (!prefs.getBoolean(SNAP_PRESENT, false)) return out;
            out.present = true;
            out.skipSilence = prefs.getBoolean(SNAP_SKIP_SILENCE, false);
            out.trackFadeMs = prefs.getString(SNAP_TRACK_FADE_MS, "0");
            out.eqEnabled = prefs.getBoolean(SNAP_EQ_ENABLED, false);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return out;
    }

    /**
     * Restore on-disk prefs from the snapshot and clear the snapshot.
     * The safe-mode flag itself is not changed here.
     */
    public static void restoreSnapshot(Context ctx) {
        try {
            if (ctx == null) return;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Without the marker nothing is written, so a second restore after a successful one
            // does nothing.
            if (!prefs.getBoolean(SNAP_PRESENT, false)) return;

            boolean skipSilence = prefs.getBoolean(SNAP_SKIP_SILENCE, false);
            String trackFadeMs = prefs.getString(SNAP_TRACK_FADE_MS, "0");
            boolean eqEnabled = prefs.getBoolean(SNAP_EQ_ENABLED, false);

            // The live values are written and all four snapshot keys removed in one commit, so the
            // changes are applied together.
            prefs.edit()
                    .putBoolean(StringResolver.get(ctx, R.string.PerFormHindu), skipSilence)
                    .putString(StringResolver.get(ctx, R.string.AtkinsMiksicArabicFound),
                            trackFadeMs != null ? trackFadeMs : "0")
                    .putBoolean(EQ_PREF_ENABLED, eqEnabled)
                    .remove(SNAP_PRESENT)
                    .remove(SNAP_SKIP_SILENCE)
                    .remove(SNAP_TRACK_FADE_MS)
                    .remove(SNAP_EQ_ENABLED)
                    .commit();
        } catch (Exception e) {
            try {
                Diagnostics.w("ClassEconomyeditPtolemysSavanna: restoreSnapshot failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("ClassEconomyeditPtolemysSavanna: restoreSnapshot failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Overwrites any earlier snapshot. If it runs twice before restoreSnapshot, the second
     * snapshot records the forced values false, "0" and false, and those are what a later restore
     * writes back.
     */
    public static void snapshotAndForceOff(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String skipSilenceKey = StringResolver.get(ctx, R.string.PerFormHindu);
            String trackFadeMsKey = StringResolver.get(ctx, R.string.AtkinsMiksicArabicFound);

            // Unset preferences read as false and "0", so the snapshot stores explicit off values
            // for them and restore writes those values back.
            boolean skipSilence = prefs.getBoolean(skipSilenceKey, false);
            String trackFadeMs = prefs.getString(trackFadeMsKey, "0");
            boolean eqEnabled = prefs.getBoolean(EQ_PREF_ENABLED, false);

            // The marker, the snapshot values and the forced-off live values go out in a single
            // commit.
            prefs.edit()
                    .putBoolean(SNAP_PRESENT, true)
                    .putBoolean(SNAP_SKIP_SILENCE, skipSilence)
                    .putString(SNAP_TRACK_FADE_MS, trackFadeMs != null ? trackFadeMs : "0")
                    .putBoolean(SNAP_EQ_ENABLED, eqEnabled)
                    .putBoolean(skipSilenceKey, false)
                    .putString(trackFadeMsKey, "0")
                    .putBoolean(EQ_PREF_ENABLED, false)
                    .commit();
        } catch (Exception e) {
            try {
                Diagnostics.w("ClassEconomyeditPtolemysSavanna: snapshotAndForceOff failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("ClassEconomyeditPtolemysSavanna: snapshotAndForceOff failed");
            }
            Logger.printStackTrace(e);
        }
    }
}
