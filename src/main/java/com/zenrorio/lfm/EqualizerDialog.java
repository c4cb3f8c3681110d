/*
 * Opens the equalizer dialog from a single entry point. It first checks that the equalizer is
 * available, then shows a warning dialog unless a stored preference says to skip it; the warning's
 * continue button leads to the same builder. The builder reads bands, levels, enabled state and
 * current preset from the EqualizerManager singleton and renders them in an EqualizerCurveView
 * with a master switch and a row of preset chips, wiring each control back to the manager. Chip
 * taps, slider moves and reset each re-read levels from the manager and repaint the chip
 * highlights. Settings are saved once when the dialog goes away.
 */
package com.zenrorio.lfm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

/**
 * Hosts the graphic equalizer dialog (band sliders, preset chips, reset and
 * close buttons) and its optional first-run warning dialog.
 *
 * @see PlayerSheetManager
 * @see EqualizerManager
 */
final class EqualizerDialog {

    /**
     * Serves as the context for inflation, strings, preferences, toasts and dialogs; its
     * playerSheetManager field is refreshed after the equalizer dialog closes.
     */
    private final MainActivity activity;

    EqualizerDialog(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows the equalizer or the first-run warning dialog.
     *
     * <p>Availability is checked first: if the equalizer is not available on
     * this device a toast is shown and neither dialog opens.</p>
     */
    void show() {
        try {
            // When SafeMode.guard returns true, the method returns before the availability check
            // and no dialog or toast appears.
            if (SafeMode.guard(activity)) return;

            EqualizerManager eqCheck =
                    EqualizerManager.getInstance();
            if (!eqCheck.isAvailable()) {
                Diagnostics.i("EQ dialog blocked: Equalizer unavailable on this device");
                Toast.makeText(activity,
                        StringResolver.get(activity, R.string.YepotiImmanuelEconomic),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            // This is the same key the warning's continue button sets to true. A missing key reads
            // as false, so the warning shows until the user opts out.
            boolean dontShow = sp.getBoolean(StringResolver.get(activity, R.string.EighteenThoughtConsisting), false);
            if (!dontShow) {
                showWarningThenOpen();
            } else {
                showImpl();
            }
        } catch (Exception e) {
            // Any exception here is logged and swallowed, so a failure leaves no dialog on screen
            // rather than crashing the caller.
            Logger.printStackTrace(e);
        }
    }

    /**
     * Builds and shows the equalizer UI (slider grid + preset chips + bottom
     * buttons). Nothing is shown if the equalizer reports no bands.
     */
    private void showImpl() {
        try {
            EqualizerManager eq = EqualizerManager.getInstance();

            View view = LayoutInflater.from(activity).inflate(R.layout.pandemicstarumaearliestppcite, null);
            ThemeEngine.tintViewTree(view);

            // Header text
            TextView tvTitle = view.findViewById(R.id.remainsmanagementfoundimmigrants);
            TextView tvSubtitle = view.findViewById(R.id.statesmetresmandarinrenderficus);
            tvTitle.setText(StringResolver.get(activity, R.string.DasarInstituteMooreLuzonDarrel));
            tvSubtitle.setText(StringResolver.get(activity, R.string.EndemicMadureseBecausePrest));

            EqualizerCurveView eqView = view.findViewById(R.id.arrivedekspedisimasayuki);
            SwitchCompat switchEq = view.findViewById(R.id.hongonealready);
            LinearLayout presetsLayout = view.findViewById(R.id.createecologypoussinsardinia);

            // Seed the equalizer view with the palette's primary color.
            if (ThemeEngine.isReady()) {
                try {
                    // If reading the palette throws, the exception is ignored and the seed color
                    // is simply left unset, so the dialog still opens.
                    eqView.setSeedColor(ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY));
                } catch (Exception ignored) {}
            }

            // Build band labels from real frequencies
            short numBands = eq.getNumberOfBands();
            if (numBands > 0) {
                String[] labels = new String[numBands];
                int[] freqs = eq.getBandFrequencies();
                // The loop is bounded by both the band count and the frequency array. For example,
                // 5 bands with 4 frequencies leaves labels[4] null when it is passed to configure.
                for (int i = 0; i < numBands && i < freqs.length; i++) {
                    labels[i] = eq.formatFrequency(freqs[i]);
                }
                eqView.configure(numBands, eq.getMinLevel(), eq.getMaxLevel(), labels);

                // Apply current levels after configure
                short[] currentLevels = new short[numBands];
                for (int i = 0; i < numBands; i++) {
                    currentLevels[i] = eq.getBandLevel(i);
                }
                eqView.setAllBandLevels(currentLevels);

                // Switch state
                switchEq.setChecked(eq.isEnabled());
                // The curve view's enabled state starts out matching the switch, and the listener
                // below keeps the two in step.
                eqView.setEnabled(eq.isEnabled());

                // A CompoundButton calls this only when its checked state actually changes. That
                // includes the setChecked(true) calls from a chip tap or from the curve view's
                // enable request, so those paths also enable the equalizer.
                switchEq.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    Diagnostics.tap("EQ", "enable/" + isChecked);
                    Haptics.medium(buttonView.getContext());
                    try {
                        // If the animated path throws, the plain setEnabled still applies the new
                        // state, so the equalizer follows the switch either way.
                        eq.setEnabledAnimated(isChecked);
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                        eq.setEnabled(isChecked);
                    }
                    eqView.setEnabled(isChecked);
                });

                // An enable request from the equalizer view turns the switch on
                eqView.setOnEnableRequestListener(() -> switchEq.setChecked(true));

                // Custom chip + named presets
                int totalChips = EqualizerManager.PRESETS.length + 1; // custom chip + named presets
                // Holds nine string resources indexed by chip position, starting with chip 0, the
                // custom chip.
                int[] presetNameResIds = new int[]{
                        R.string.EverwetPreviouslyThomasSakaSensus,
                        R.string.CoolerHatleyOsingStupa,
                        R.string.CowingSondaarSydneyInspiration,
                        R.string.JavaneseSmallRegionsInsular,
                        R.string.RoscoePossessionChristianConsequently,
                        R.string.YediaoQuinineCrucialEthnicMaps,
                        R.string.StebbingVisualisasiRama,
                        R.string.PossessionSapiLargest,
                        R.string.HighestelevationIsolatedCastSilva
                };
                TextView[] chips = new TextView[totalChips];

                for (int i = 0; i < totalChips; i++) {
                    TextView chip = new TextView(activity);
                    // A chip index below 9 takes its label from presetNameResIds[i]; from index 9
                    // on, the label is the raw name PRESETS[i-1][0]. A tap on chip i > 0 always
                    // applies PRESETS[i-1]; for example, chip 3 applies PRESETS[2].
                    if (i < 9) {
                        chip.setText(StringResolver.get(activity, presetNameResIds[i]));
                    } else {
                        chip.setText(EqualizerManager.PRESETS[i - 1][0]);
                    }
                    chip.setTextSize(13);
                    chip.setGravity(Gravity.CENTER);
                    // With a display density of 2.0, the padding becomes 28 px horizontally and 16
                    // px vertically after truncation to int.
                    chip.setPadding((int) dp(14), (int) dp(8), (int) dp(14), (int) dp(8));

                    LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    chipLp.setMarginEnd((int) dp(6));
                    chip.setLayoutParams(chipLp);

                    // The initial highlight compares the manager's stored preset name with
                    // "Custom" for chip 0, or with the first column of the matching PRESETS row
                    // for the other chips.
                    boolean isActive = (i == 0)
                            ? "Custom".equals(eq.getCurrentPreset())
                            : EqualizerManager.PRESETS[i - 1][0].equals(eq.getCurrentPreset());
                    updatePresetChip(chip, isActive);

                    final int index = i;
                    chip.setOnClickListener(v -> {
                        Diagnostics.tap("EQ", "preset", "idx=" + index);
                        Haptics.light(v.getContext());
                        if (index == 0) {
                            eq.activateCustomPreset();
                        } else {
                            eq.applyPreset(EqualizerManager.PRESETS[index - 1][0]);
                        }
                        // Levels are read back from the manager after the preset is applied, so
                        // the curve shows exactly what the manager now holds.
                        short[] newLevels = new short[numBands];
                        for (int b = 0; b < numBands; b++) newLevels[b] = eq.getBandLevel(b);
                        eqView.setAllBandLevels(newLevels);
                        // Only the tapped chip ends up highlighted; every other chip is repainted
                        // as inactive.
                        for (int c = 0; c < chips.length; c++) {
                            updatePresetChip(chips[c], c == index);
                        }
                        // Applying a preset implies intent to hear it: turn
                        // the master switch ON if it was OFF.
                        if (!switchEq.isChecked()) {
                            switchEq.setChecked(true);
                        }
                    });

                    // Click and slider listeners read this array only when they fire, and by then
                    // the loop has filled every slot.
                    chips[i] = chip;
                    presetsLayout.addView(chip);
                }

                eqView.setOnBandChangeListener((band, level) -> {
                    // Each slider change goes straight to the manager; nothing is buffered, and
                    // the change is persisted only by the teardown save below.
                    eq.setBandLevel(band, level);
                    // A manual slider movement makes the Custom chip (index 0)
                    // the active one.
                    for (int i = 0; i < chips.length; i++) {
                        updatePresetChip(chips[i], i == 0);
                    }
                });

                // The dialog is created here but not shown until WindowGuard.safeShow, after every
                // listener is attached.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setView(view)
                        .create();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
                }

                Button buttonReset = view.findViewById(R.id.bruiningdisambiguationgrande);
                buttonReset.setText(StringResolver.get(activity, R.string.BecauseAlmostDanharaZaimAppointed));
                // Reset flattens the bands in the manager and then reads them back, so the curve
                // reflects the manager's flat values rather than zeros assumed here.
                buttonReset.setOnClickListener(v -> {
                    Diagnostics.tap("EQ", "reset");
                    Haptics.medium(v.getContext());
                    eq.resetToFlat();
                    short[] flatLevels = new short[numBands];
                    for (int b = 0; b < numBands; b++) flatLevels[b] = eq.getBandLevel(b);
                    eqView.setAllBandLevels(flatLevels);
                    for (int c = 0; c < chips.length; c++) {
                        updatePresetChip(chips[c], c == 1); // chip 1 is the first named preset
                    }
                });

                Button buttonClose = view.findViewById(R.id.adventclarendonsourceshuman);
                buttonClose.setText(StringResolver.get(activity, R.string.CitarumLiteratiBorobudurIndigenous));
                // The view is looked up again by the same id as buttonClose; the lambda captures
                // the dialog created above so it can dismiss it.
                view.findViewById(R.id.adventclarendonsourceshuman).setOnClickListener(v -> {
                    Diagnostics.tap("EQ", "close");
                    Haptics.light(v.getContext());
                    dialog.dismiss();
                });

                // Bind the close button to the palette's PRIMARY tint so it
                // tracks the color engine.
                if (ThemeEngine.isReady()) {
                    View closeBtn = view.findViewById(R.id.adventclarendonsourceshuman);
                    if (closeBtn != null) {
                        // Binding to the palette slot rather than tinting once lets the close
                        // button follow later palette changes made by ThemeEngine.
                        ThemeEngine.get().bind(closeBtn, ColorSlot.PRIMARY,
                                TintTarget.TINT);
                    }
                }

                // Persist EQ settings when the dialog is dismissed or its
                // window detaches, at most once, and refresh the player
                // sheet's EQ state if the activity is still alive.
                final boolean[] dismissReady = {false};
                // One-element arrays act as mutable flags that the lambdas can capture. For
                // example, when the dismiss listener runs first it saves and sets persistedOnce,
                // and the later decor detach then returns early.
                final boolean[] persistedOnce = {false};
                final Runnable persistOnTeardown = () -> {
                    if (!dismissReady[0] || persistedOnce[0]) return;
                    persistedOnce[0] = true;
                    eq.saveSettings(activity);
                    // After the activity is destroyed, settings are still saved but the player
                    // sheet refresh is skipped.
                    if (!activity.isDestroyed()) {
                        PlayerSheetManager smRef = activity.playerSheetManager;
                        if (smRef != null) smRef.refreshEqActiveState();
                    }
                };
                dialog.setOnDismissListener(d -> persistOnTeardown.run());
                // This is set only after the dismiss listener is attached; until then, the
                // runnable returns without saving.
                dismissReady[0] = true;

                // Also persist when the dialog's decor view detaches, in case
                // the dismiss listener does not run; [persistedOnce] prevents
                // a second save.
                WindowGuard.safeShow(dialog);
                try {
                    // The detach hook is added only if safeShow actually showed the dialog and a
                    // window exists; otherwise the dismiss listener is the only save path.
                    if (dialog.isShowing() && dialog.getWindow() != null) {
                        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(
                                new View.OnAttachStateChangeListener() {
                                    @Override public void onViewAttachedToWindow(@NonNull View v) {}
                                    @Override public void onViewDetachedFromWindow(@NonNull View v) {
                                        // An exception from the save is logged here so it does not
                                        // propagate out of the view system's detach callback.
                                        try { persistOnTeardown.run(); }
                                        catch (Exception e) { Logger.printStackTrace(e); }
                                    }
                                });
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /** Shows the first-run warning dialog; continuing opens the equalizer. */
    private void showWarningThenOpen() {
        try {
            // The layout is inflated without a parent because the AlertDialog supplies the
            // container, and it is tinted before any text is set.
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.traditiongoldcorrectconquests, null);
            ThemeEngine.tintViewTree(dialogView);

            TextView tvTitle = dialogView.findViewById(R.id.terminalwhooshstuckelberger);
            TextView tvBody = dialogView.findViewById(R.id.fabianarmyiwanoevidenceabbreviation);
            CheckBox cbDontShow = dialogView.findViewById(R.id.doiggiwereboatswerecontains);
            Button btnCancel = dialogView.findViewById(R.id.southwestpenetratingpesantren);
            Button btnContinue = dialogView.findViewById(R.id.zabagtapanulieastdenyscontinues);

            tvTitle.setText(StringResolver.get(activity, R.string.TitleFrederickProfBeattyHabitat));
            tvBody.setText(StringResolver.get(activity, R.string.CameMerrittPowersCouples));
            cbDontShow.setText(StringResolver.get(activity, R.string.SeaShortlivedGatesOwn));
            btnCancel.setText(StringResolver.get(activity, R.string.CourseRoyCoasts));
            btnContinue.setText(StringResolver.get(activity, R.string.EconomicInstitutionsResi));

            AlertDialog warnDialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .create();

            if (warnDialog.getWindow() != null) {
                warnDialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }

            // Cancel only dismisses, so the equalizer stays closed and the opt-out preference is
            // not written even if the box is checked.
            btnCancel.setOnClickListener(v -> {
                Diagnostics.tap("EQ", "warning/cancel");
                Haptics.light(activity);
                warnDialog.dismiss();
            });

            btnContinue.setOnClickListener(v -> {
                // The checkbox is read at click time, so only its state when Continue is pressed
                // matters.
                boolean dontShow = cbDontShow.isChecked();
                Diagnostics.tap("EQ", "warning/continue", "dontShow=" + dontShow);
                Haptics.light(activity);
                if (dontShow) {
                    try {
                        // SharedPreferences.apply updates the in-memory values at once and writes
                        // to disk in the background, so the next show() call already skips the
                        // warning.
                        PreferenceManager.getDefaultSharedPreferences(activity)
                                .edit()
                                .putBoolean(StringResolver.get(activity, R.string.EighteenThoughtConsisting), true)
                                .apply();
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
                // The warning is dismissed before showImpl so that only the equalizer dialog
                // remains on screen.
                warnDialog.dismiss();
                showImpl();
            });

            WindowGuard.safeShow(warnDialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Updates a preset chip's visual state (active vs. inactive). Active
     * chips use {@link ColorRole#PRIMARY} as bg with
     * {@code @color/white} as fg. Inactive chips use
     * {@link ColorRole#CHIP_PRESET_BG} as bg, {@link ColorRole#CHIP_PRESET_RIPPLE}
     * for the ripple and {@link ColorRole#CHIP_PRESET_FG} as fg. Without a
     * ready palette the plain drawables and static colors are used.
     */
    private void updatePresetChip(TextView chip, boolean active) {
        if (active) {
            android.graphics.drawable.Drawable bg = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.supernaturalrulersissues);
            if (bg != null && ThemeEngine.isReady()) {
                // mutate() gives this chip its own drawable state, so tinting it does not recolor
                // other drawables loaded from the same resource.
                android.graphics.drawable.Drawable mutated = bg.mutate();
                androidx.core.graphics.drawable.DrawableCompat.setTint(mutated,
                        ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY));
                chip.setBackground(mutated);
            } else {
                // Without a ready palette or a loaded drawable, the untinted resource is used as
                // is.
                chip.setBackgroundResource(R.drawable.supernaturalrulersissues);
            }
            // Active fg is always white.
            chip.setTextColor(activity.getColor(R.color.white));
        } else {
            // Inactive chip: bg and fg come from the palette engine when it is ready.
            android.graphics.drawable.Drawable bg = androidx.appcompat.content.res.AppCompatResources
                    .getDrawable(activity, R.drawable.baduywhichprofileeditnow);
            // Inactive chips follow the same pattern as active ones: tint a mutated copy when the
            // palette is ready, otherwise use the plain resource.
            if (bg != null && ThemeEngine.isReady()) {
                android.graphics.drawable.Drawable mutated = bg.mutate();
                androidx.core.graphics.drawable.DrawableCompat.setTint(mutated,
                        ThemeEngine.get().getPalette()
                                .getColor(ColorSlot.CHIP_PRESET_BG));
                // The tint does not change a ripple's own color, so set the
                // press-feedback color separately.
                if (mutated instanceof android.graphics.drawable.RippleDrawable) {
                    int rippleColor = ThemeEngine.get()
                            .getPalette().getColor(ColorSlot.CHIP_PRESET_RIPPLE);
                    ((android.graphics.drawable.RippleDrawable) mutated)
                            .setColor(android.content.res.ColorStateList.valueOf(rippleColor));
                }
                chip.setBackground(mutated);
            } else {
                chip.setBackgroundResource(R.drawable.baduywhichprofileeditnow);
            }
            // The text color comes from the palette slot when ThemeEngine is ready, else from the
            // static accent color resource.
            chip.setTextColor(ThemeEngine.isReady()
                    ? ThemeEngine.get().getPalette()
                            .getColor(ColorSlot.CHIP_PRESET_FG)
                    : activity.getColor(R.color.myAccentColor));
        }
    }

    // Converts dp to pixels using the activity's display metrics.
    private float dp(float value) {
        // applyDimension multiplies by the display density; for example, 6 dp at density 3.0 gives
        // 18.0 px, which callers truncate with an int cast.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
