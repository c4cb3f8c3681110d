/*
 * Holds one process-wide engine that owns the current color palette, built from an integer seed
 * and a night flag and rebuilt whenever either changes. Bound views, tabs, chips and windows are
 * kept in a registry that the transition animator is built over; each new palette is handed to the
 * animator either animated from the old one or as a one-shot snap. init must run before get, while
 * colorOrFallback, menuIconTint and subtleIconTint return plain fallback colors until it has. The
 * static view-tree walk paints a tree once, choosing colors from role tags, theme-primary matches
 * and widget type, and reuses ColorStateLists cached in static fields that are cleared when the
 * context's night state flips.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/**
 * Builds the seed-derived palette for day and night, keeps the registered
 * bindings in sync with it and tints view trees, menus and windows.
 */
public final class ThemeEngine {

    // ── Static caches for view-tree tinting (cleared on night↔day flip) ──
    private static int cachedCheckedOn = -1;
    /**
     * Null marks an empty cache; the paired on-color field starts at -1 only as a placeholder,
     * because every cache hit first checks the list for null.
     */
    private static ColorStateList cachedCheckedCsl = null;
    private static int cachedSwitchThumbOn = -1;
    private static ColorStateList cachedSwitchThumbCsl = null;
    private static int cachedSwitchTrackOn = -1;
    private static ColorStateList cachedSwitchTrackCsl = null;
    /**
     * Night state the cached lists were built under, 1 for night and 0 for day; -1 makes the first
     * invalidate call clear the caches and record the state.
     */
    private static int cachedTintNight = -1;

    /**
     * Volatile so a reference written by init is seen by later readers; get and colorOrFallback
     * copy it into a local once, so the null check and the use see the same value.
     */
    private static volatile ThemeEngine INSTANCE;

    /**
     * Always the application context from init, so the singleton does not keep an activity alive.
     */
    private final Context appContext;
    private final StateBindings registry;
    private final ColorTransitionAnimator animator;

    /**
     * Replaced as a whole by recompute and reconcileToConfig, never edited in place here.
     */
    private ColorPalette palette;
    private int seed;
    /**
     * Requested night state; setMode and reconcileToConfig both write it.
     */
    private boolean nightMode;
    private boolean builtForNight;        // night mode the CURRENT palette was built for
    /**
     * Weak so a paused or finished activity can be collected; starts empty until the first resume.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private ThemeEngine(@NonNull Context appContext, int seed, boolean nightMode) {
        this.appContext = appContext;
        this.seed = seed;
        this.nightMode = nightMode;
        this.registry = new StateBindings();
        this.animator = new ColorTransitionAnimator(registry);
        // The first palette is built at construction time, so getPalette never returns null after
        // init.
        this.palette = DynamicPaletteBuilder.build(seed, nightMode);
        this.builtForNight = nightMode;
    }

    // ─── Singleton ────────────────────────────────────────────────
    public static void init(@NonNull Context context) {
        // A second call is ignored, so the seed and night state read by the first call stay; later
        // changes must go through setSeed and setMode.
        if (INSTANCE != null) return;
        int seed = ThemeSeedPrefs.read(context);
        boolean night = isNightMode(context);
        INSTANCE = new ThemeEngine(context.getApplicationContext(), seed, night);
        // Logging is wrapped so a failure while building the message falls back to a shorter line
        // and never aborts init.
        try { Diagnostics.i( "JauhMapJambi init seed=" + Integer.toHexString(seed)
                + " night=" + night); } catch (Exception ignored) { Diagnostics.i( "JauhMapJambi init");
        }
    }

    public static boolean isReady() { return INSTANCE != null; }

    @NonNull
    public static ThemeEngine get() {
        ThemeEngine engine = INSTANCE;
        // Fails loudly instead of returning null, so callers that may run before init should check
        // isReady first.
        if (engine == null) throw new IllegalStateException("JauhMapJambi.init() not called");
        return engine;
    }

    /** Night detection from the given context's current Configuration. */
    private static boolean isNightMode(@NonNull Context context) {
        // Masks the night bits out of uiMode; both NIGHT_NO and NIGHT_UNDEFINED count as day.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public boolean isNightMode() { return nightMode; }
    @NonNull public ColorPalette getPalette() { return palette; }

    // ─── Activity tracking ────────────────────────────────────────
    public void onActivityResumed(@NonNull Activity activity) {
        // Replaces rather than stacks, so only the most recently resumed activity is held.
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Self-heal: if the palette was built for the other night state than the
     * given configuration, rebuild it for that state and snap all bindings to it.
     */
    public void reconcileToConfig(boolean cfgNight) {
        if (cfgNight == builtForNight) return;   // already consistent — cheap no-op
        nightMode = cfgNight;
        // Example: palette built for day, configuration reports night, so nightMode becomes true
        // and a night palette is built from the same seed; unlike recompute, no ThemeChanged event
        // is posted.
        ColorPalette fresh = DynamicPaletteBuilder.build(seed, nightMode);
        animator.snap(fresh);                    // snap = one-shot, no animation
        palette = fresh;
        builtForNight = nightMode;
        try {
            Diagnostics.w( "JauhMapJambi.reconcileToConfig: healed desync → night=" + cfgNight);
        } catch (Exception ignored) { Diagnostics.w( "JauhMapJambi.reconcileToConfig");
        }
    }

    public void onActivityPaused(@NonNull Activity activity) {
        // Only clears when the paused activity is still the tracked one; if another activity
        // already resumed, its reference is kept.
        if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
    }

    // ─── Mutation ─────────────────────────────────────────────────
    public void setSeed(int seed, boolean withAnim) {
        // An equal seed returns before any rebuild, so no animation runs and no event is posted.
        if (seed == this.seed) return;
        this.seed = seed;
        recompute(withAnim);
    }

    public void setMode(boolean darkMode, boolean withAnim) {
        // Same early return as setSeed: only a real change of night state rebuilds the palette.
        if (darkMode == this.nightMode) return;
        this.nightMode = darkMode;
        recompute(withAnim);
    }

    private void recompute(boolean withAnim) {
        // The start time is read only when animating, because only that branch measures and logs
        // the duration.
        final long t0 = withAnim ? SystemClock.elapsedRealtime() : 0L;
        ColorPalette next = DynamicPaletteBuilder.build(seed, nightMode);
        if (withAnim) {
            // The palette field still holds the old palette here, so it must be passed as the
            // start point before being overwritten below.
            animator.animateTo(palette, next);
        } else {
            animator.snap(next);
        }
        palette = next;
        // Kept in step with nightMode so a later reconcileToConfig with the same state is a no-op.
        builtForNight = nightMode;

        // Animated changes are broadcast so subscribers can refresh themselves.
        if (withAnim) {
            try {
                // A failing post is reported and swallowed; the new palette stays in place either
                // way.
                EventBus.getDefault().post(
                        new Events.ThemeChanged());
            } catch (Exception e) {
                CrashReporter.printStackTrace(e);
            }

            // Log recomputes that take longer than 120 ms.
            long dtMs = SystemClock.elapsedRealtime() - t0;
            // The duration spans build, animation start and event post; for example 150 ms is
            // logged, while exactly 120 ms is not.
            if (dtMs > 120L) {
                try {
                    Diagnostics.w( "JauhMapJambi.recompute slow: "
                            + dtMs + "ms");
                } catch (Exception ignored) {}
            }
        }
    }

    // ─── Night-mode configuration for an Activity ─────────────────
    public void applyConfigurationTo(@NonNull Activity activity) {
        try {
            Resources res = activity.getResources();
            // Works on a copy so the activity's live Configuration is changed only through the
            // update call below.
            Configuration config = new Configuration(res.getConfiguration());
            int targetNight = nightMode
                    ? android.content.res.Configuration.UI_MODE_NIGHT_YES
                    : android.content.res.Configuration.UI_MODE_NIGHT_NO;
            if ((config.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == targetNight) {
                // Already in the right night mode — don't churn Resources
                return;
            }
            // Clears the night bits and ORs in the target, keeping the other uiMode bits; for
            // example NORMAL|NIGHT_NO with nightMode true becomes NORMAL|NIGHT_YES.
            config.uiMode = (config.uiMode
                    & ~android.content.res.Configuration.UI_MODE_NIGHT_MASK) | targetNight;
            updateResourcesConfigurationDeprecated(res, config);
        } catch (Exception e) {
            try { Diagnostics.w( "applyConfigurationTo failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w( "applyConfigurationTo failed"); }
            CrashReporter.printStackTrace(e);
        }
    }
    @SuppressWarnings("deprecation")
    private static void updateResourcesConfigurationDeprecated(Resources res, Configuration config) {
        // Rewrites the Resources' configuration in place, keeping the current display metrics.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    // ─── Color access ───────────────────────────────────────────
    /**
     * Read-safe color access: returns the fallback when the engine is not
     * initialized yet or the palette lookup fails.
     */
    public static int colorOrFallback(@NonNull ColorSlot role, int fallback) {
        ThemeEngine engine = INSTANCE;
        if (engine == null) return fallback;
        // A lookup failure is logged and reported, then the fallback is returned, so callers
        // always get a color.
        try { return engine.palette.getColor(role); }
        catch (Exception e) {
            try { Diagnostics.w( "JauhMapJambi.colorOrFallback role=" + role
                    + " missed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w( "JauhMapJambi.colorOrFallback missed"); }
            CrashReporter.printStackTrace(e);
            return fallback;
        }
    }

    // ─── Bind API ───────────────────────────────────────────────
    public void bind(@NonNull View view,
                                    @NonNull ColorSlot role,
                                    @NonNull TintTarget transform) {
        ThemeColorBinding b = new ThemeColorBinding(view, role, transform);
        registry.add(b);
        // Painted once at bind time so the view shows the current palette before any later change
        // repaints the registry.
        b.apply(palette); // initial paint
    }

    public void bindChip(@NonNull ProgressRingChip chip) {
        // Only registers; unlike the neighbouring bind methods, it does not paint the chip with
        // the current palette here.
        registry.add(new ChipThemeBinding(chip));
    }

    public void bindTabIndicator(@NonNull TabLayout tabs, @NonNull ColorSlot role) {
        TabIndicatorTintEntry b = new TabIndicatorTintEntry(tabs, role);
        registry.add(b);
        b.apply(palette);
    }

    public void bindTopFade(@NonNull View fadeView,
                                       @NonNull ColorSlot startRole,
                                       @NonNull ColorSlot endRole) {
        GradientBackgroundBinding b = new GradientBackgroundBinding(fadeView, startRole, endRole);
        registry.add(b);
        // Both gradient roles are resolved from the current palette for this first paint.
        b.apply(palette);
    }

    /**
     * Bind the full view-tree walk to this root view.
     */
    public void bindViewTreeWalk(@NonNull View root) {
        TintViewTreeAction walk = new TintViewTreeAction(root);
        registry.add(walk);
        // Registered so the whole tree is walked again on palette changes, then walked once now.
        walk.apply(palette);
    }

    // ─── View-tree walk ──────────────────────────────────────────

    /**
     * Apply the active palette to every relevant view under `root` ONCE,
     * with no animation. For runtime re-fits, use bindViewTreeWalk instead.
     */
    public static void tintViewTree(@Nullable View root) {
        // Does nothing for a null root or before init.
        if (root == null || !isReady()) return;
        tintViewTree(root, get().getPalette());
    }

    public static void tintViewTree(@Nullable View root, @Nullable ColorPalette palette) {
        if (root == null || palette == null) return;
        try {
            // PRIMARY is read once and passed down, so every view in one walk gets the same value.
            int primary = palette.getColor(ColorSlot.PRIMARY);
            // Theme colorPrimary is the marker for views still showing the stock theme color.
            int themeDefault = resolveThemePrimary(root.getContext());
            walkAndTint(root, palette, primary, themeDefault);
        } catch (Exception e) {
            CrashReporter.printStackTrace(e);
        }
    }

    // Safety-flag tag keys.
    //   R.id.seed_skip is a Boolean tag — when true, the view-tree walk
    //   leaves the view itself untouched. Use it for views that
    //   intentionally show a non-palette color.

    private static boolean isSkipped(@NonNull View v) {
        // Only a Boolean TRUE tag counts; no tag or any other value means not skipped.
        Object o = v.getTag(R.id.seed_skip);
        return Boolean.TRUE.equals(o);
    }

    public static void markSkip(@Nullable View v) {
        if (v == null) return;
        v.setTag(R.id.seed_skip, Boolean.TRUE);
    }

    public static void markRole(@Nullable View v, @NonNull ColorSlot role) {
        if (v == null) return;
        // Once tagged, later walks color the view from this role instead of matching theme
        // primary.
        v.setTag(R.id.seed_role, role);
    }

    @Nullable
    private static ColorSlot roleTag(@NonNull View v) {
        Object o = v.getTag(R.id.seed_role);
        // A tag of any other type is treated as no role.
        return (o instanceof ColorSlot) ? (ColorSlot) o : null;
    }

    /**
     * Heavier-family icon tint: myTextSecondaryColor mixed 60 % with the live
     * PRIMARY seed. Safe to call before the palette is initialized.
     */
    public static int menuIconTint(@NonNull Context ctx) {
        int base = ContextCompat.getColor(ctx, R.color.myTextSecondaryColor);
        // Before init the plain resource color is returned unchanged.
        if (!isReady()) return base;
        try {
            int primary = get().getPalette().getColor(ColorSlot.PRIMARY);
            // The 0.60 weight moves each channel 60 % of the way toward primary; for example a
            // base red of 100 and a primary red of 200 give 160.
            return ColorUtils.blendARGB(base, primary, 0.60f);
        } catch (Exception ignored) { return base; }
    }

    /**
     * Lighter-family icon tint: the provided base tint mixed 18 % with the live
     * PRIMARY seed. Safe to call before the palette is initialized.
     */
    public static int subtleIconTint(@NonNull Context ctx, int baseColorRes) {
        int base = ContextCompat.getColor(ctx, baseColorRes);
        if (!isReady()) return base;
        try {
            int primary = get().getPalette().getColor(ColorSlot.PRIMARY);
            // The 0.18 weight keeps the result near the base; with the same channels, 100 and 200
            // give 118.
            return ColorUtils.blendARGB(base, primary, 0.18f);
        } catch (Exception ignored) { return base; }
    }

    /**
     * Re-apply palette tints to every item in a Menu, skipping any item whose
     * title has ForegroundColorSpans. Sets each item's icon via setIcon().
     * Safe to call before palette is initialized.
     */
    public static void tintMenuIcons(@NonNull Context ctx, @Nullable Menu menu) {
        if (menu == null) return;
        try {
            // One tint is computed for the whole menu and shared by every item.
            int iconTint = menuIconTint(ctx);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item == null) continue;
                CharSequence title = item.getTitle();
                if (title instanceof Spanned) {
                    Spanned spanned = (Spanned) title;
                    ForegroundColorSpan[] arr = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
                    // An item whose title carries its own foreground colors keeps its icon as is.
                    if (arr != null && arr.length > 0) continue;
                }
                Drawable icon = item.getIcon();
                if (icon == null) continue;
                // mutate gives this item its own drawable state, so tinting does not spread to
                // other users of the same drawable.
                Drawable mutated = icon.mutate();
                DrawableCompat.setTint(mutated, iconTint);
                // The tinted drawable is set back so the item shows the new tint.
                item.setIcon(mutated);
            }
        } catch (Exception e) {
            CrashReporter.printStackTrace(e);
        }
    }

    // Cached CSLs, reused while the on-color and night mode stay the same.
    private static ColorStateList checkedTint(Context ctx, int onColor) {
        // Invalidation runs before the cache check, so a night flip can never return a list built
        // for the other mode.
        invalidateTintCacheIfNightChanged(ctx);
        if (cachedCheckedCsl != null && cachedCheckedOn == onColor) return cachedCheckedCsl;
        // The off color comes from resources and differs by night mode, which is why the night
        // state also keys the cache.
        int off = ContextCompat.getColor(ctx, R.color.grey_600);
        cachedCheckedOn = onColor;
        // The checked state is listed first, since a ColorStateList uses the first state set that
        // matches.
        cachedCheckedCsl = new ColorStateList(
                new int[][]{ new int[]{ android.R.attr.state_checked }, new int[]{ -android.R.attr.state_checked } },
                new int[]{ onColor, off });
        return cachedCheckedCsl;
    }

    private static ColorStateList switchThumbTint(Context ctx, int onColor) {
        invalidateTintCacheIfNightChanged(ctx);
        if (cachedSwitchThumbCsl != null && cachedSwitchThumbOn == onColor) return cachedSwitchThumbCsl;
        int off = ContextCompat.getColor(ctx, R.color.grey_600);
        cachedSwitchThumbOn = onColor;
        cachedSwitchThumbCsl = new ColorStateList(
                new int[][]{ new int[]{ android.R.attr.state_checked }, new int[]{ -android.R.attr.state_checked } },
                new int[]{ onColor, off });
        return cachedSwitchThumbCsl;
    }

    private static ColorStateList switchTrackTint(Context ctx, int onColor) {
        invalidateTintCacheIfNightChanged(ctx);
        if (cachedSwitchTrackCsl != null && cachedSwitchTrackOn == onColor) return cachedSwitchTrackCsl;
        int offOpaque = ContextCompat.getColor(ctx, R.color.grey_300);
        // Keeps the RGB bits and forces alpha to 0x66, about 40 %; for example 0xFF3366CC becomes
        // 0x663366CC.
        int onTranslucent = (onColor & 0x00FFFFFF) | 0x66000000;
        cachedSwitchTrackOn = onColor;
        cachedSwitchTrackCsl = new ColorStateList(
                new int[][]{ new int[]{ android.R.attr.state_checked }, new int[]{ -android.R.attr.state_checked } },
                new int[]{ onTranslucent, offOpaque });
        return cachedSwitchTrackCsl;
    }

    private static void invalidateTintCacheIfNightChanged(Context ctx) {
        // Only the lists are cleared; the stale on-color fields do not matter, because a null list
        // forces a rebuild.
        boolean night = isNightMode(ctx);
        int n = night ? 1 : 0;
        if (cachedTintNight != n) {
            cachedTintNight = n;
            cachedCheckedCsl = null;
            cachedSwitchThumbCsl = null;
            cachedSwitchTrackCsl = null;
        }
    }

    private static int resolveThemePrimary(Context ctx) {
        try {
            TypedValue tv = new TypedValue();
            // Resolves colorPrimary through references to its final value.
            ctx.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, tv, true);
            // A nonzero resourceId means the attribute points at a color resource; otherwise the
            // raw color sits in data.
            if (tv.resourceId != 0) return ContextCompat.getColor(ctx, tv.resourceId);
            return tv.data;
        } catch (Exception e) { return 0; }
    }

    private static void walkAndTint(View v, ColorPalette p, int primary, int themeDefault) {
        // Honor the seed_skip flag: a skipped view is left untouched,
        // but its children are still walked.
        boolean skip = isSkipped(v);
        // A skipped view also ignores its role tag, so nothing below changes it.
        ColorSlot role = skip ? null : roleTag(v);

        // CompoundButton is checked before TextView because it is a TextView subclass; the else-if
        // keeps its text color unchanged.
        if (v instanceof CompoundButton && !skip) {
            CompoundButton cb = (CompoundButton) v;
            cb.setButtonTintList(checkedTint(cb.getContext(), primary));
            if (v instanceof SwitchCompat) {
                SwitchCompat sw = (SwitchCompat) v;
                sw.setThumbTintList(switchThumbTint(sw.getContext(), primary));
                sw.setTrackTintList(switchTrackTint(sw.getContext(), primary));
            }
        } else if (v instanceof TextView && !skip) {
            // Role-driven text color + auto-heal.
            //   1) tag present → use its role's palette color
            //   2) else, if currentTextColor == themeDefault →
            //      tag as PRIMARY_ON_SURFACE so future walks use that role
            TextView tv = (TextView) v;
            if (role != null) {
                tv.setTextColor(p.getColor(role));
            } else if (tv.getCurrentTextColor() == themeDefault) {
                ColorSlot textRole = ColorSlot.PRIMARY_ON_SURFACE;
                markRole(tv, textRole);
                tv.setTextColor(p.getColor(textRole));
            }
        }

        if (v instanceof ImageView && !skip) {
            ImageView iv = (ImageView) v;
            // Only images that already carry a tint are retinted; untinted images keep their own
            // colors.
            if (iv.getImageTintList() != null) {
                iv.setImageTintList(ColorStateList.valueOf(primary));
            }
        }

        if (v instanceof PlayProgressButton && !skip) {
            ((PlayProgressButton) v).setProgressColor(primary);
        }

        // The time bar gets the MINI_PLAYER_BG color, not primary.
        if (v instanceof PlayerTimeBar && !skip) {
            ((PlayerTimeBar) v).setSeedColor(p.getColor(ColorSlot.MINI_PLAYER_BG));
        }

        // SeekBar extends ProgressBar, so the else-if keeps a seek bar from also taking the
        // generic progress branch.
        if (v instanceof SeekBar && !skip) {
            SeekBar sb = (SeekBar) v;
            if (sb.getThumbTintList() != null) sb.setThumbTintList(ColorStateList.valueOf(primary));
            if (sb.getProgressTintList() != null) sb.setProgressTintList(ColorStateList.valueOf(primary));
        } else if (v instanceof ProgressBar && !skip) {
            ProgressBar pb = (ProgressBar) v;
            if (pb.getIndeterminateTintList() != null) pb.setIndeterminateTintList(ColorStateList.valueOf(primary));
            if (pb.getProgressTintList() != null) pb.setProgressTintList(ColorStateList.valueOf(primary));
        }

        // backgroundTint last
        if (!skip) {
            // A TextView with a role already took it as text color, so its background tint is left
            // alone.
            if (role != null && !(v instanceof TextView)) {
                v.setBackgroundTintList(ColorStateList.valueOf(p.getColor(role)));
            } else if (role == null) {
                ColorStateList bgTint = v.getBackgroundTintList();
                // Example: a button whose background tint equals theme primary gets primary and is
                // tagged PRIMARY, so later walks keep tinting it even after primary changes.
                if (bgTint != null && bgTint.getDefaultColor() == themeDefault) {
                    // TextViews are not tagged here, since a role tag on them would drive their
                    // text color on the next walk.
                    if (!(v instanceof TextView)) markRole(v, ColorSlot.PRIMARY);
                    v.setBackgroundTintList(ColorStateList.valueOf(primary));
                }
            }
        }

        // Children are walked depth-first even when the parent is skipped.
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                walkAndTint(group.getChildAt(i), p, primary, themeDefault);
            }
        }
    }

    public void bindWindow(@NonNull Activity activity,
                                      @NonNull ColorSlot statusRole,
                                      @NonNull ColorSlot navRole) {
        Window w = activity.getWindow();
        if (w == null) return;
        try {
            // The bars are painted now; the entry is registered only if both color lookups and
            // setters succeed.
            w.setStatusBarColor(palette.getColor(statusRole));
            w.setNavigationBarColor(palette.getColor(navRole));
            registry.add(new SystemBarsTintEntry(w, statusRole, navRole));
        } catch (Exception e) {
            try { Diagnostics.w( "bindWindow failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w( "bindWindow failed"); }
            CrashReporter.printStackTrace(e);
        }
    }

    public PlayerSystemBars bindPlayerWindow(@NonNull Activity activity, @NonNull View statusScrim) {
        PlayerSystemBars b = new PlayerSystemBars(activity.getWindow(), statusScrim);
        registry.add(b);
        // Painted at once and returned so the caller can keep working with the same entry.
        b.apply(palette);
        return b;
    }
}
