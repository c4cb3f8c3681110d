/*
 * Lets the user pick the app's theme seed colour in a full-screen dialog with a colour wheel, a
 * row of preset chips, Default, Done and an optional follow-wallpaper button. Each choice is
 * pushed live to ThemeEngine and saved with ThemeSeedPrefs. Holding on the wheel or on a chip for
 * HOLD_FADE_MS puts the dialog into a preview mode: the card's text, chips, buttons and background
 * fade out, and releasing fades them back. The wheel listener and the chip touch listeners share
 * preview state and one main-thread Handler, which onDestroyView clears. Every dismissal posts a
 * ThemeChanged event.
 */
package com.zenrorio.lfm;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import org.greenrobot.eventbus.EventBus;

/**
 * FULL-SCREEN theme picker. Dialog content fills the screen when possible.
 */
public final class ColorPickerDialog extends DialogFragment {

    /**
     * Length of each alpha fade and card-background animation in setPreviewMode; HOLD_FADE_MS is
     * how long a wheel drag or chip press must last before preview mode starts.
     */
    private static final long FADE_MS = 220L;
    private static final long HOLD_FADE_MS = 200L;

    /**
     * Preset seeds, shown as chips in this order; element 0 is also what the Default button
     * applies and saves.
     */
    private static final int[] PRESETS = new int[]{
            0xFF2196F3,
            0xFFFF6B35,
            0xFF4CAF50,
            0xFF00BCD4,
            0xFF9C27B0,
            0xFFFF1493
    };

    /**
     * Running card-background alpha animator, kept so a new transition can cancel one still in
     * flight and onDestroyView can stop it.
     */
    @Nullable
    private ValueAnimator cardBgAnim;
    /**
     * Main-thread handler that the delayed preview and hold runnables are posted on; onDestroyView
     * removes all its callbacks so none run after the views are gone.
     */
    @Nullable
    private Handler dismissCleanupHandler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        return inflater.inflate(R.layout.provincesbaffinauthority,
                container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // All wiring sits in one try, so a missing view or failed call is logged and leaves the
        // dialog only partly wired instead of crashing.
        try {
            final Context ctx = v.getContext();

            final View scrim = v.findViewById(R.id.jiapestimateandrea);
            final LinearLayout card = v.findViewById(R.id.naturegloballycoffeaculturestevenss);

            final TextView title = v.findViewById(R.id.savannaryanmillimetres);
            final SeedColorWheelView wheel = v.findViewById(R.id.datadawaalzabaj);
            final LinearLayout presets = v.findViewById(R.id.mysticalplosrailways);
            final TextView help = v.findViewById(R.id.ansiklopedisiconstantalfredbritain);
            final LinearLayout actions = v.findViewById(R.id.expandedmaterialpark);

            final Button def = v.findViewById(R.id.liestinyusually);
            final Button done = v.findViewById(R.id.governortourismindian);

            title.setText(StringResolver.get(ctx, R.string.IndigenousAreAdherents));
            help.setText(StringResolver.get(ctx, R.string.PaliHyodoState));

            def.setText(StringResolver.get(ctx, R.string.RegentsExodusFeaturingMembership));
            done.setText(StringResolver.get(ctx, R.string.CornelisStructureNomenklaturPeriodeditIsrael));

            // Tapping the scrim outside the card closes the dialog just as Done does;
            // dismissAllowingStateLoss also works after the host's state has been saved.
            scrim.setOnClickListener(x -> {
                Diagnostics.tap("Theming", "scrim-dismiss");
                dismissAllowingStateLoss();
            });

            done.setOnClickListener(x -> {
                Diagnostics.tap("Theming", "done");
                dismissAllowingStateLoss();
            });

            def.setOnClickListener(x -> {
                Diagnostics.tap("Theming", "default");
                // The default seed is applied and saved only when the engine is ready; otherwise
                // the button just closes without changing anything.
                if (ThemeEngine.isReady()) {
                    final int seed = PRESETS[0];
                    ThemeEngine.get().setSeed(seed, true);
                    ThemeSeedPrefs.write(ctx, seed);
                }
                dismissAllowingStateLoss();
            });

            final Button wallpaper = v.findViewById(R.id.riaurekonstruksinaimballet);
            // The wallpaper button is optional in the layout and is only made visible and wired on
            // API 27+, where WallpaperColors exists; below that its visibility is left as the
            // layout sets it.
            if (wallpaper != null) {
                wallpaper.setText(StringResolver.get(ctx,
                        R.string.ConstantQuaritchOfficially));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    wallpaper.setVisibility(View.VISIBLE);
                    wallpaper.setOnClickListener(x -> {
                        Diagnostics.tap("Theming", "wallpaper-follow");
                        try {
                            final WallpaperManager wm = WallpaperManager.getInstance(ctx);
                            final WallpaperColors wc = wm.getWallpaperColors(
                                    WallpaperManager.FLAG_SYSTEM);
                            // With no colours reported for the system wallpaper, or an engine not
                            // ready, a toast is shown and nothing changes. On success the wheel is
                            // also moved so it matches the new seed.
                            if (wc != null && ThemeEngine.isReady()) {
                                final int seed = wc.getPrimaryColor().toArgb();
                                ThemeEngine.get().setSeed(seed, true);
                                ThemeSeedPrefs.write(ctx, seed);
                                wheel.setColor(seed);
                            } else {
                                Toast.makeText(ctx,
                                        StringResolver.get(ctx,
                                                R.string.DhistoireHonshuTraditionallySoejonosWould),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // A failure here is logged and the dialog stays open.
                            Logger.printStackTrace(e);
                        }
                    });
                }
            }

            // One-element arrays let the lambdas below change shared state. preview means the card
            // is faded; previewIsWheelDrag records whether the wheel faded too; pending holds a
            // scheduled but not yet run preview entry.
            final boolean[] preview = new boolean[]{false};
            final boolean[] previewIsWheelDrag = new boolean[]{false};
            final Runnable[] pending = new Runnable[]{null};

            final Handler h = new Handler(Looper.getMainLooper());
            this.dismissCleanupHandler = h;

            // Schedules preview entry after HOLD_FADE_MS, keeping the wheel visible. Repeated
            // calls while already previewing or already scheduled do nothing, so during a drag the
            // delay counts from the first report. The runnable checks preview again when it fires.
            final Runnable showPreview = () -> {
                if (preview[0] || pending[0] != null) return;
                pending[0] = () -> {
                    pending[0] = null;
                    if (preview[0]) return;
                    preview[0] = true;
                    previewIsWheelDrag[0] = false;
                    setPreviewMode(card, wheel, title, presets, help, actions, done,
                            true, false);
                };
                h.postDelayed(pending[0], HOLD_FADE_MS);
            };

            // Same scheduling, but the wheel fades along with the rest; it is handed to the preset
            // chips as their hold action.
            final Runnable setPreviewModeWheelDrag = () -> {
                if (preview[0] || pending[0] != null) return;
                pending[0] = () -> {
                    pending[0] = null;
                    if (preview[0]) return;
                    preview[0] = true;
                    previewIsWheelDrag[0] = true;
                    setPreviewMode(card, wheel, title, presets, help, actions, done,
                            true, true);
                };
                h.postDelayed(pending[0], HOLD_FADE_MS);
            };

            // Cancelling the pending entry first means a release within HOLD_FADE_MS never shows
            // preview at all. Only a dialog actually in preview is faded back, using the recorded
            // wheel flag.
            final Runnable restore = () -> {
                if (pending[0] != null) {
                    h.removeCallbacks(pending[0]);
                    pending[0] = null;
                }
                if (!preview[0]) return;
                preview[0] = false;
                setPreviewMode(card, wheel, title, presets, help, actions, done,
                        false, previewIsWheelDrag[0]);
                previewIsWheelDrag[0] = false;
            };

            // The chips get the same handler, so onDestroyView's cleanup also drops their pending
            // hold runnables.
            buildPresetChips(presets, wheel, setPreviewModeWheelDrag, restore, h);

            // The wheel starts at the saved seed. The listener is attached afterwards, so this
            // first setColor is not routed through it.
            final int seed = ThemeSeedPrefs.read(ctx);
            wheel.setColor(seed);
            // A report with fromUser true sets the seed with a false flag and schedules preview;
            // nothing is saved. Any other report sets it with a true flag, ends preview, saves the
            // colour and logs it. A drag held past 200 ms fades the card, and the closing report
            // restores it and persists the colour.
            wheel.setOnSeedChangedListener((color, fromUser) -> {
                if (!ThemeEngine.isReady()) return;
                ThemeEngine.get().setSeed(color, !fromUser);
                if (fromUser) {
                    showPreview.run();
                } else {
                    restore.run();
                    ThemeSeedPrefs.write(ctx, color);
                    try {
                        // Integer.toHexString of the preset 0xFF2196F3 gives "ff2196f3"; if
                        // building the detail throws, the tap is logged without it.
                        Diagnostics.tap("Theming", "wheel-set",
                                "rgb=" + Integer.toHexString(color));
                    } catch (Exception ignored) {
                        Diagnostics.tap("Theming", "wheel-set");
                    }
                }
            });

        } catch (Exception e) {
            // If building the message fails, a fixed message is logged instead.
            try { Diagnostics.w("ColorPickerDialog.onViewCreated failed: " + e.getMessage()); }
            catch (Exception ignored) {
                Diagnostics.w("ColorPickerDialog.onViewCreated failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Builds one circular chip per preset. The row is cleared first so a repeated call doesn't
     * duplicate chips.
     */
    private void buildPresetChips(@NonNull LinearLayout row,
                                  @NonNull SeedColorWheelView wheel,
                                  @NonNull Runnable enterWheelDrag,
                                  @NonNull Runnable exitWheelDrag,
                                  @NonNull Handler mainHandler) {
        final Context ctx = row.getContext();
        row.removeAllViews();

        // dp are converted to pixels by truncation; at density 3.0 that gives a 108 px chip, 18 px
        // margins each side and a 4 px border (4.5 truncated).
        final int size = (int) (36f * ctx.getResources().getDisplayMetrics().density);
        final int margin = (int) (6f * ctx.getResources().getDisplayMetrics().density);
        final int borderWidth = (int) (1.5f * ctx.getResources().getDisplayMetrics().density);

        for (final int color : PRESETS) {
            final View dot = new View(ctx);
            final LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(size, size);
            lp.setMarginStart(margin);
            lp.setMarginEnd(margin);
            dot.setLayoutParams(lp);

            final GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(color);
            gd.setStroke(borderWidth, 0xFFFFFFFF);
            dot.setBackground(gd);

            // Each chip gets its own hold state, captured only by its own touch listener.
            final Runnable[] holdPending = new Runnable[]{null};
            final boolean[] isHolding = new boolean[]{false};

            dot.setOnTouchListener((v, evt) -> {
                final int a = evt.getActionMasked();
                switch (a) {
                    // A press schedules the hold action; returning true claims the gesture so the
                    // matching UP or CANCEL is delivered here.
                    case MotionEvent.ACTION_DOWN:
                        isHolding[0] = false;
                        // The hold action clears its own slot, so UP can tell it has run. It
                        // applies the colour live without saving it, gives a haptic and enters
                        // preview with the wheel faded.
                        holdPending[0] = () -> {
                            holdPending[0] = null;
                            isHolding[0] = true;
                            if (ThemeEngine.isReady()) {
                                ThemeEngine.get().setSeed(color, true);
                                wheel.setColor(color);
                            }
                            Haptics.medium(ctx);
                            enterWheelDrag.run();
                        };
                        mainHandler.postDelayed(holdPending[0], HOLD_FADE_MS);
                        return true;

                    // Releasing before HOLD_FADE_MS cancels the hold and counts as a tap. A 150 ms
                    // press takes the tap path (apply, save and sync the wheel if the engine is
                    // ready). A 300 ms press takes the hold path (leave preview, save the
                    // already-applied colour).
                    case MotionEvent.ACTION_UP:
                        if (holdPending[0] != null) {
                            mainHandler.removeCallbacks(holdPending[0]);
                            holdPending[0] = null;
                        }
                        if (isHolding[0]) {
                            exitWheelDrag.run();
                            ThemeSeedPrefs.write(ctx, color);
                            try {
                                Diagnostics.tap("Theming", "preset/hold",
                                        "rgb=" + Integer.toHexString(color));
                            } catch (Exception ignored) {
                                Diagnostics.tap("Theming", "preset/hold");
                            }
                        } else {
                            if (ThemeEngine.isReady()) {
                                ThemeEngine.get().setSeed(color, true);
                                ThemeSeedPrefs.write(ctx, color);
                                wheel.setColor(color);
                            }
                            Haptics.light(ctx);
                            try {
                                Diagnostics.tap("Theming", "preset",
                                        "rgb=" + Integer.toHexString(color));
                            } catch (Exception ignored) {
                                Diagnostics.tap("Theming", "preset");
                            }
                        }
                        isHolding[0] = false;
                        return true;

                    // A cancelled gesture drops any pending hold and leaves preview if it was
                    // entered. Nothing is written to prefs, although a hold that already fired has
                    // set the seed in the engine.
                    case MotionEvent.ACTION_CANCEL:
                        if (holdPending[0] != null) {
                            mainHandler.removeCallbacks(holdPending[0]);
                            holdPending[0] = null;
                        }
                        if (isHolding[0]) {
                            exitWheelDrag.run();
                        }
                        isHolding[0] = false;
                        return true;
                }
                // Other actions, such as moves, are not consumed.
                return false;
            });
            row.addView(dot);
        }
    }

    /**
     * toPreview true fades title, chips, help and actions to 0, animates the card background alpha
     * to 0 and disables Done; false reverses all of it. The wheel fades only when isWheelDrag is
     * set, but any exit returns it to full alpha.
     */
    private void setPreviewMode(@NonNull LinearLayout card,
                                @NonNull SeedColorWheelView wheel,
                                @NonNull TextView title,
                                @NonNull LinearLayout row,
                                @NonNull TextView help,
                                @NonNull LinearLayout actions,
                                @NonNull Button done,
                                boolean toPreview,
                                boolean isWheelDrag) {
        try {
            final float fadeAlpha = toPreview ? 0f : 1f;
            final FastOutSlowInInterpolator easing = new FastOutSlowInInterpolator();

            // Cancelling running fades first lets a reversal mid-fade start from the current alpha
            // instead of racing the old animation.
            title.animate().cancel();
            row.animate().cancel();
            help.animate().cancel();
            actions.animate().cancel();

            title.animate().alpha(fadeAlpha).setDuration(FADE_MS).setInterpolator(easing).start();
            row.animate().alpha(fadeAlpha).setDuration(FADE_MS).setInterpolator(easing).start();
            help.animate().alpha(fadeAlpha).setDuration(FADE_MS).setInterpolator(easing).start();
            actions.animate().alpha(fadeAlpha).setDuration(FADE_MS).setInterpolator(easing).start();

            // Cases: entering with a wheel drag fades the wheel to 0, entering without one leaves
            // it alone, and leaving sets it to 1 in either branch.
            if (isWheelDrag) {
                wheel.animate().cancel();
                wheel.animate().alpha(fadeAlpha).setDuration(FADE_MS).setInterpolator(easing).start();
            } else if (!toPreview) {
                wheel.animate().cancel();
                wheel.animate().alpha(1f).setDuration(FADE_MS).setInterpolator(easing).start();
            }

            final Drawable bg = card.getBackground();
            if (bg != null) {
                if (cardBgAnim != null) cardBgAnim.cancel();
                // Starting from the drawable's current alpha means reversing half-way, say at 128,
                // animates 128 to 255 instead of jumping. The duration stays FADE_MS whatever the
                // distance, and invalidate makes each step redraw.
                final int fromA = bg.getAlpha();
                final int toA = toPreview ? 0 : 255;
                ValueAnimator va = ValueAnimator.ofInt(fromA, toA);
                va.setDuration(FADE_MS);
                va.setInterpolator(easing);
                va.addUpdateListener(a -> {
                    bg.setAlpha((Integer) a.getAnimatedValue());
                    card.invalidate();
                });
                cardBgAnim = va;
                va.start();
            }

            // Alpha-0 views still receive touches, so Done is disabled while faded to keep an
            // unseen tap from closing the dialog.
            done.setEnabled(!toPreview);

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the card animator and drops all queued preview and hold runnables before the views
        // go away; each step has its own try so one failure doesn't skip the other.
        try {
            if (cardBgAnim != null) {
                cardBgAnim.cancel();
                cardBgAnim = null;
            }
        } catch (Exception ignored) { }
        try {
            if (dismissCleanupHandler != null) {
                dismissCleanupHandler.removeCallbacksAndMessages(null);
                dismissCleanupHandler = null;
            }
        } catch (Exception ignored) { }
        super.onDestroyView();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        Window w = d.getWindow();
        if (w != null) {
            // Transparent background, no dimming and a match-parent window let the layout's own
            // scrim and card fill the screen.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return d;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs on every dismissal, so listeners hear ThemeChanged whichever button closed the
        // dialog; a posting failure is only logged.
        super.onDismiss(dialog);
        try {
            EventBus.getDefault().post(new Events.ThemeChanged());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }
}
