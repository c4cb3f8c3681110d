/*
 * Builds a full-screen listening-stats page in its own dialog window over an Activity: a header
 * with the total listening time, three tabbed panels (overview, top, recent) and a reset action at
 * the end of the scroll. show() refuses a second page on the same Activity, then open() builds the
 * whole view tree once, shows the dialog, hooks Activity-destroy and picture-in-picture teardown,
 * starts the morph after layout and calls load(). Loading and resetting run on one shared
 * background thread and post their results back to the main thread, where apply() fills every
 * panel from a StatsSnapshot. The released and closing flags are shared by all asynchronous
 * callbacks, so a result that arrives late never touches a page that is going away. release()
 * undoes every hook, guarded so that it runs its body once.
 */
package com.zenrorio.lfm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.OnPictureInPictureModeChangedProvider;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Consumer;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * The listening stats page.
 */
final class StatsPage {

    /**
     * Minimum touch size in dp for the header buttons, the pills and the reset button; the title's
     * end margin reserves one of these when only the close button shows, or two when the share
     * button sits beside it.
     */
    private static final int PILL_TOUCH_DP = 48;

    /**
     * Tab indices index tabs[], panels[] and TAB_NAMES alike, so their order must match the label
     * arrays in buildTabs() and buildPage().
     */
    private static final int TAB_OVERVIEW = 0;
    private static final int TAB_TOP = 1;
    private static final int TAB_RECENT = 2;
    /** Short tab names used only in logs. */
    private static final String[] TAB_NAMES = {"overview", "top", "recent"};

    /** Part of the tab slide during which the old panel fades out; the new one fades in afterwards. */
    private static final float TAB_FADE_OUT = 0.30f;

    // Emphasized easing for the tab slide.
    private static final PathInterpolator TAB_EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);

    /** Single background thread for loading and resetting the stats. */
    private static final ExecutorService BG_EXEC = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread never keeps the process alive on its own, and the slightly lowered
        // priority lets it compete less with the UI thread. With a single thread, a reset queued
        // after a load always runs after that load has finished.
        Thread t = new Thread(r, "myt-stats-loader");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /** Delivers loaded results back onto the UI thread. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The page currently open, so a second show() on the same Activity is ignored. */
    private static WeakReference<StatsPage> openPage = new WeakReference<>(null);

    /**
     * Every view is created with this Activity, and show() compares it against the open page to
     * refuse a second page on the same Activity.
     */
    private final Activity activity;
    /**
     * Created in the constructor, one per page; both close() and release() call its release().
     */
    private final StatsRenderer ui;

    /**
     * Hosts the page; any dismissal of it, from whatever path, reaches release() through the
     * dismiss listener set in open().
     */
    private AppCompatDialog dialog;
    /**
     * Root of the dialog content; it holds surface at full size and closes the page when a tap
     * lands outside it.
     */
    private DragDismissLayout scene;
    /**
     * The page itself, filled by buildPage() before open() creates the dialog that shows it.
     */
    private LinearLayout surface;
    private View header;
    private LinearLayout headerColumn;
    /**
     * headerTopPadding stays 0 until applyHeaderSize() first runs; the insets listener adds it to
     * the status bar inset to get the header's real top padding.
     */
    private boolean headerCompact;
    private int headerTopPadding;
    private ImageView headerIcon;
    private TextView bigTime;
    private TextView summary;
    /**
     * Stays null in limited mode, where no share button is built; every use checks for null.
     */
    private View share;
    /**
     * Wrapping row under the Top list; bindList() shows it only while that list has rows.
     */
    private View topActions;
    /**
     * Zero-height view at the bottom of the surface, handed to the playlist dialog.
     */
    private View bottomAnchor;

    /**
     * Both arrays are indexed by the TAB_ constants and filled during buildPage().
     */
    private final TextView[] tabs = new TextView[3];
    private final View[] panels = new View[3];
    private View tabIndicator;

    /**
     * Fixed row counts: the Top and Recent panels show at most five rows and the rediscover card
     * at most three; the full lists open through openFullList().
     */
    private final StatsRenderer.Row[] topRows = new StatsRenderer.Row[5];
    private final StatsRenderer.Row[] recentRows = new StatsRenderer.Row[5];
    private final StatsRenderer.Row[] rediscoverRows = new StatsRenderer.Row[3];
    private LinearLayout topList, recentList;
    private TextView topEmpty, recentEmpty;
    /** "See all" pill under the Recent list. */
    private TextView recentSeeAll;
    /** Morph from the menu button; null when there is no origin view. */
    @Nullable
    private DialogMorphTransition morph;

    /**
     * Overview widgets filled by apply(); on an empty snapshot overviewEmpty shows and topTiles
     * and weekCard hide.
     */
    private TextView overviewEmpty;
    private LinearLayout topTiles, weekCard;
    private ImageView topSongThumb;
    private TextView topSongTitle, topSongPlays, streakValue, weekTotal;
    private WeekBarChartView chart;
    private TextView busiest;
    private LinearLayout rediscoverCard;
    private LinearLayout calendarCard;
    private HorizontalScrollView calendarScroll;
    private PlayCalendarView calendar;
    /**
     * Last horizontal calendar scroll offset not set during a layout pass; the resize listener
     * starts from it when the viewport width changes.
     */
    private int calendarScrollX;
    private TextView longestStreak, activeDays, bestDay;
    private LinearLayout contentColumn;
    /** Scrolls the tab panels. */
    private ScrollView contentScroll;
    private TextView reset;

    /**
     * Last applied snapshot. It is null until the first load finishes, and every action handler
     * returns early while it is null.
     */
    private StatsSnapshot data;
    /**
     * Minutes the header is counting toward; the next countTo() starts from this value. It starts
     * at 0, so the first load counts up from zero.
     */
    private long shownMinutes;
    /** The number the count-up rolls from — drives the header text fit, else
     *  -1. */
    private long countFrom = -1;
    /**
     * Count-up animator; null when no count is running.
     */
    private ValueAnimator counter;
    /** The sheet or dialog opened from this page, if any. */
    private @Nullable Dialog child;

    /**
     * Set at the start of selectTab(), so the indicator, the label tints and the accessibility
     * selected state follow the new tab even in the middle of a slide.
     */
    private int selectedTab = TAB_OVERVIEW;
    /**
     * The running tab slide. While it is non-null, layout changes do not place the indicator,
     * because the slide moves it itself.
     */
    private ValueAnimator tabMotion;
    /**
     * released is set only by release(); closing is set by both close() and release(); resetting
     * is true while a reset is running on the background thread.
     */
    private boolean released;
    private boolean closing;
    private boolean resetting;
    /**
     * Created in open() with the morph start callback and released in release().
     */
    private ViewReadyWaiter viewport;
    /**
     * Kept so that release() can unregister both listeners from the Activity.
     */
    private @Nullable DefaultLifecycleObserver lifecycle;
    private @Nullable Consumer<PictureInPictureModeChangedInfo> pipListener;

    /**
     * Private: pages are only made through show(), which checks for an existing one first.
     */
    private StatsPage(Activity activity) {
        this.activity = activity;
        this.ui = new StatsRenderer(activity);
    }

    // ==================================================================
    // Lifecycle
    // ==================================================================

    /** Open the stats page over the given Activity.
     * @return true if the page is open (or already was), false if the Activity is gone or the window couldn't open. */
    static boolean show(@NonNull Context context) {
        // The dialog owner, the lifecycle hooks and the duplicate check all rely on an Activity,
        // so any other Context returns false.
        if (!(context instanceof Activity)) return false;
        Activity activity = (Activity) context;
        // A finishing or destroyed Activity cannot host a new window.
        if (activity.isFinishing() || activity.isDestroyed()) return false;

        // openPage is weak, so it does not keep a closed page alive. The duplicate check matches
        // only a page that is not yet released and belongs to this same Activity, so a recreated
        // Activity gets a fresh page.
        StatsPage open = openPage.get();
        if (open != null && !open.released && open.activity == activity) {
            Diagnostics.d("Stats: open ignored, page already open");
            return true;
        }
        // open() reports false when the window could not be shown; the new page has then already
        // released itself.
        return new StatsPage(activity).open();
    }

    private boolean open() {
        // The view tree must exist first: the dialog content wraps surface, and the morph pairs
        // header views that buildPage() creates.
        buildPage();

        dialog = new AppCompatDialog(activity, R.style.StatsPageDialog);

        // The scene fills the window and holds the page at full size.
        scene = new DragDismissLayout(activity);
        scene.setDiagnosticScreen("Stats");
        scene.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(scene);

        dialog.setOwnerActivity(activity);
        // Given the scene, the page and the Activity's main content view.
        viewport = new ViewReadyWaiter(scene, surface,
                activity.findViewById(R.id.main_content));

        Window window = dialog.getWindow();
        // A transparent background and no dim leave the page as the only thing the window paints.
        if (window != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0f);
            drawUnderStatusBar(dialog.getWindow());
        }

        // The morph exists only when an origin view is found; without one the page opens and
        // closes with no morph, and every later use checks for null.
        View anchor = menuOrigin(activity);
        morph = anchor == null ? null
                : new DialogMorphTransition(dialog, surface, anchor).roundOrigin();
        DialogMorphTransition strayMorph = morph;
        // Pairs the origin view with the header icon.
        if (strayMorph != null) strayMorph.addPair(anchor, headerIcon);
        // Binds the header, the morph (possibly null) and close() to the scene.
        scene.bind(header, morph, this::close);

        // Taps outside the page dismiss it.
        scene.setOnClickListener(v -> {
            Diagnostics.tap("Stats", "dismiss outside");
            close();
        });
        // The scene is not focusable and its click is hidden from accessibility, so the
        // outside-tap dismiss is not announced as a control.
        scene.setFocusable(false);
        StatsRenderer.hideClickFromAccessibility(scene);

        // The morph is handed over as a supplier, so the callback reads the current field when
        // back is pressed.
        dialog.getOnBackPressedDispatcher().addCallback(dialog,
                new MorphBackCallback("Stats", true, () -> morph, this::close));

        // System dismissals, close() and dismissNow() all end in release().
        dialog.setOnDismissListener(d -> release());

        // When the window fails to show, the page releases itself at once and reports false.
        // openPage is set only after a successful show, so a failed attempt never blocks the next
        // show().
        if (!WindowGuard.safeShow(dialog) || !dialog.isShowing()) {
            release();
            return false;
        }
        openPage = new WeakReference<>(this);
        // Forces the window to full-screen size once it is showing; a failure here is logged and
        // the page stays open at whatever size it got.
        try {
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(p);
        } catch (Exception e) {
            Diagnostics.w("Stats: window size failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }

        // When the Activity is destroyed, the page is dismissed synchronously instead of through
        // the morph.
        if (activity instanceof LifecycleOwner) {
            lifecycle = new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {
                    dismissNow();
                }
            };
            ((LifecycleOwner) activity).getLifecycle().addObserver(lifecycle);
        }
        // Only entering picture-in-picture closes the page; the change back out of it is ignored.
        if (activity instanceof OnPictureInPictureModeChangedProvider) {
            // Dismissed synchronously when the Activity enters picture-in-picture.
            pipListener = info -> {
                if (!info.isInPictureInPictureMode()) return;
                Diagnostics.i("Stats: closed for picture-in-picture");
                dismissNow();
            };
            ((OnPictureInPictureModeChangedProvider) activity).addOnPictureInPictureModeChangedListener(pipListener);
        }

        // The morph starts only after layout, and is skipped if close() has already begun by then.
        viewport.startAfterLayout(() -> {
            DialogMorphTransition m = morph;
            if (m != null && !closing) m.start();
        });

        Diagnostics.i("Stats: open morph=" + (morph != null));
        // Loading starts after the window is up, so the placeholders show until the data arrives.
        load();
        return true;
    }

    /** The view the page morphs out of: the menu button, else the last visible
     * icon in the toolbar's action menu. */
    @Nullable
    private static View menuOrigin(Activity activity) {
        // First choice is the dedicated menu button, if it is shown on screen.
        View menuButton = activity.findViewById(R.id.menu_anchor);
        if (menuButton != null && menuButton.isShown()) return menuButton;
        // Otherwise the toolbar is searched: within each ActionMenuView its children are scanned
        // from last to first, and the first shown ImageView wins. Null is returned when nothing
        // matches.
        View toolbar = activity.findViewById(R.id.toolbar);
        if (!(toolbar instanceof Toolbar)) return null;
        ViewGroup bar = (Toolbar) toolbar;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ViewGroup menu = (ActionMenuView) bar.getChildAt(i);
                for (int j = menu.getChildCount() - 1; j >= 0; j--) {
                    View item = menu.getChildAt(j);
                    if (item instanceof ImageView && item.isShown()) return item;
                }
            }
        }
        return null;
    }

    /** Tear down synchronously, for Activity destruction and picture-in-picture. */
    private void dismissNow() {
        // The child goes first, so no sheet or dialog outlives the page. Each dismissal has its
        // own try, so a failure in one still lets the next step run.
        Dialog c = child;
        if (c != null) {
            try {
                if (c.isShowing()) c.dismiss();
            } catch (Exception e) {
                Diagnostics.w("Stats: child dismiss failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
            }
        }
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            Diagnostics.w("Stats: dismiss failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
        // Called directly as well: if the dismiss listener has already run release(), the released
        // flag turns this call into a no-op.
        release();
    }

    /** Draw the page under transparent system bars: status bar icons follow the
     * header's text colour, navigation bar icons follow the app window. */
    private void drawUnderStatusBar(Window window) {
        try {
            // The decor no longer fits the system windows, so the page draws under the bars; the
            // header pads itself by their insets.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // With contrast enforcement off, the system does not add a scrim, so the bars stay
                // fully transparent over the header gradient.
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }

            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            // Dark header text (luminance below 0.5) asks for the light-bar appearance, that is
            // dark icons. For example, white header text has luminance 1.0, which gives false and
            // keeps the icons light.
            controller.setAppearanceLightStatusBars(
                    ColorUtils.calculateLuminance(ui.onHeader) < 0.5);
            // The navigation bar copies the app window's own setting, so its icons do not change
            // when the page opens.
            Window appWindow = activity.getWindow();
            boolean appLightNav = WindowCompat.getInsetsController(appWindow, appWindow.getDecorView())
                    .isAppearanceLightNavigationBars();
            controller.setAppearanceLightNavigationBars(appLightNav);
        } catch (Exception e) {
            Diagnostics.w("Stats: system bars failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /** Close the page, through the morph when there is one. */
    private void close() {
        // Repeated taps, back presses or outside taps after the first are ignored.
        if (closing || released) return;
        closing = true;

        // Called before the morph starts, not only at release.
        ui.release();

        DialogMorphTransition m = morph;
        // With a morph, the dialog is dismissed only when the morph finishes; that dismissal then
        // reaches release() through the listener.
        if (m != null) {
            m.dismiss(() -> WindowGuard.safeDismiss(dialog));
            return;
        }
        WindowGuard.safeDismiss(dialog);
    }

    /** Stop everything, exactly once. Safe from Activity.onDestroy. */
    private void release() {
        // Reached from the dismiss listener, from dismissNow() and from a failed open, so the flag
        // makes every call after the first a no-op.
        if (released) return;
        released = true;
        closing = true;

        // Cleared only while openPage still points at this page, so a newer page is never
        // forgotten.
        if (openPage.get() == this) openPage.clear();
        ui.release();

        // counter is nulled before cancel(), so the end listener's identity check fails and it
        // neither resets countFrom nor refits the text.
        ValueAnimator c = counter;
        counter = null;
        if (c != null) {
            c.removeAllUpdateListeners();
            c.cancel();
        }
        // Stops any tab slide without letting its end callback run.
        finishTabMotion();

        // Releases the helpers that open() created; each may be null if open() did not get that
        // far.
        ViewReadyWaiter openingTracker = viewport;
        if (openingTracker != null) openingTracker.release();
        DragDismissLayout strayScene = scene;
        if (strayScene != null) strayScene.release();
        DialogMorphTransition strayMorph = morph;
        if (strayMorph != null) strayMorph.release();
        // Unregisters the observers from the Activity, so they do not outlive the page.
        if (lifecycle != null && activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().removeObserver(lifecycle);
        }
        lifecycle = null;
        Consumer<PictureInPictureModeChangedInfo> pip = pipListener;
        if (pip != null && activity instanceof OnPictureInPictureModeChangedProvider) {
            ((OnPictureInPictureModeChangedProvider) activity).removeOnPictureInPictureModeChangedListener(pip);
        }
        pipListener = null;
        // Only drops the reference; dismissNow() is the path that also dismisses the child.
        child = null;
    }

    /** Whether a sheet or dialog opened from this page is still showing. */
    private boolean childShowing() {
        // Every action that opens a sheet or dialog checks this, so only one child is open at a
        // time.
        return child != null && child.isShowing();
    }

    // ==================================================================
    // Header, tabs, pager
    // ==================================================================

    private View buildHeader() {
        // Screens under 600dp tall use the compact header. For example, a phone in landscape at
        // 400dp gets the 40sp number and 14dp top padding instead of 52sp and 22dp.
        boolean compact = activity.getResources().getConfiguration().screenHeightDp < 600;

        // The header resizes itself on configuration changes that reach the view, rather than
        // rebuilding the page.
        FrameLayout frame = new FrameLayout(activity) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                applyHeaderSize(newConfig.screenHeightDp < 600);
            }
        };
        header = frame;
        // Diagonal gradient from the top-left to the bottom-right corner.
        frame.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ui.headerStart, ui.headerEnd}));

        // The header paints under the status bar and display cutout, so it pads itself by their inset.
        ViewCompat.setOnApplyWindowInsetsListener(frame, (v, insets) -> {
            // For example, a 24dp status bar inset plus the 22dp base padding gives the header
            // 46dp of top padding. The listener reapplies whenever the insets or the base padding
            // change.
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()).top;
            v.setPadding(v.getPaddingLeft(), headerTopPadding + top,
                    v.getPaddingRight(), v.getPaddingBottom());
            // Insets are returned unconsumed, so views below still receive them.
            return insets;
        });

        headerColumn = new LinearLayout(activity);
        headerColumn.setOrientation(LinearLayout.VERTICAL);
        // Limited mode builds no share button, which also halves the title's reserved margin.
        boolean limited = LimitedModeGate.isLimited();
        frame.addView(headerColumn,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView kicker = ui.text(14, ui.onHeader, false);
        kicker.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        kicker.setText(StringResolver.get(activity, R.string.stats_title));
        kicker.setMaxLines(2);
        // Keep the header buttons' corner clear, however the title wraps.
        LinearLayout.LayoutParams kp = wrap();
        // Reserves one 48dp touch target for the close button alone, or two when the share button
        // sits beside it.
        kp.setMarginEnd(ui.dp(limited ? PILL_TOUCH_DP : 2 * PILL_TOUCH_DP));
        LinearLayout mark = new LinearLayout(activity);
        mark.setOrientation(LinearLayout.HORIZONTAL);
        mark.setGravity(Gravity.CENTER_VERTICAL);
        headerIcon = new ImageView(activity);
        headerIcon.setImageDrawable(tinted(R.drawable.ic_stats_header, ui.onHeader, 20));
        // The 20dp glyph sits in a 40dp box with 10dp padding; the -10dp start margin lines the
        // glyph up with the text below. This icon is the view the morph pairs with the origin.
        headerIcon.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
        headerIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40));
        ip.setMarginStart(ui.dp(-10));
        mark.addView(headerIcon, ip);
        mark.addView(kicker, wrap());
        headerColumn.addView(mark, kp);

        // Starting sizes match the maximum sizes that fitBigTime() uses for each mode.
        bigTime = ui.text(compact ? 40 : 52, ui.onHeader, true);
        bigTime.setLetterSpacing(-0.02f);
        LinearLayout.LayoutParams cp = wrap();
        cp.topMargin = ui.dp(6);
        headerColumn.addView(bigTime, cp);
        // Refit the big number whenever the column's width changes.
        headerColumn.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only width changes refit the number; a layout pass that changes the height alone is
            // ignored.
            if (r - l == or - ol) return;
            fitBigTime();
        });

        summary = ui.text(14, ui.onHeader, false);
        summary.setMaxLines(2);
        LinearLayout.LayoutParams sp = wrap();
        sp.topMargin = ui.dp(8);
        headerColumn.addView(summary, sp);

        // Placeholders until the stats are loaded.
        int heldText = ColorUtils.setAlphaComponent(ui.onHeader, 56);
        // The placeholder text is drawn with an alpha of 56 out of 255, about 22%.
        ui.hold(bigTime, "0h 00m", heldText);
        ui.hold(summary, "000 plays - 00 different tracks", heldText);

        // The close button sits at the top-end corner and is pulled up into the padding by
        // applyHeaderSize().
        ImageButton closeButton = new ImageButton(activity);
        closeButton.setImageDrawable(tinted(R.drawable.ic_close, ui.onHeader, 24));
        closeButton.setBackground(borderlessRipple());
        closeButton.setContentDescription(StringResolver.get(activity, R.string.stats_close));
        closeButton.setOnClickListener(v -> {
            Diagnostics.tap("Stats", "close");
            close();
        });
        frame.addView(closeButton, new FrameLayout.LayoutParams(
                ui.dp(PILL_TOUCH_DP), ui.dp(PILL_TOUCH_DP), Gravity.END | Gravity.TOP));

        if (!limited) {
            ImageButton share = new ImageButton(activity);
            share.setImageDrawable(tinted(R.drawable.ic_share, ui.onHeader, 22));
            share.setBackground(borderlessRipple());
            share.setContentDescription(StringResolver.get(activity, R.string.stats_share));
            share.setOnClickListener(v -> {
                Diagnostics.tap("Stats", "share");
                // Needs loaded data, a page that is not closing and no other child; the sheet is
                // kept as the child so dismissNow() can close it.
                if (data == null || closing || childShowing()) return;
                child = StatsShareSheet.show(activity, data);
            });
            // Nothing to share before the first load.
            share.setEnabled(false);
            // Dimmed and disabled until apply() enables it for a snapshot that has stats.
            share.setAlpha(0.40f);
            FrameLayout.LayoutParams sharePos = new FrameLayout.LayoutParams(
                    ui.dp(PILL_TOUCH_DP), ui.dp(PILL_TOUCH_DP), Gravity.END | Gravity.TOP);
            // A 46dp end margin places the share button just inside the close button's 48dp box,
            // at its start side.
            sharePos.setMarginEnd(ui.dp(46));
            frame.addView(share, sharePos);
            this.share = share;
        }

        // Runs after every header child exists, so its margin loop reaches all of the buttons.
        applyHeaderSize(compact);
        return frame;
    }

    /** Size the header for the current screen height. Runs from build and from
     * onConfigurationChanged. */
    private void applyHeaderSize(boolean compact) {
        // Returns before headerColumn exists, or when the size mode is unchanged and the padding
        // has already been set (headerTopPadding is 0 only before the first call). && binds
        // tighter than ||, so the padding check applies only to the unchanged case.
        if (headerColumn == null || compact == headerCompact && headerTopPadding != 0) return;
        headerCompact = compact;

        // The current top padding already includes the inset, so the old base is removed before
        // the new one is added. For example, 46dp (22 plus a 24dp inset) becomes 46 − 22 + 14 =
        // 38dp when the header turns compact.
        int previousTop = headerTopPadding;
        headerTopPadding = ui.dp(compact ? 14 : 22);
        header.setPadding(ui.dp(22), header.getPaddingTop() - previousTop + headerTopPadding,
                ui.dp(8), ui.dp(compact ? 16 : 24));
        // Pull the buttons up into the top padding.
        int pull = -ui.dp(compact ? 6 : 12);
        // Every header child except headerColumn is a button and gets a negative top margin: 6dp
        // compact, 12dp otherwise.
        for (int i = 0; i < ((ViewGroup) header).getChildCount(); i++) {
            View btn = ((ViewGroup) header).getChildAt(i);
            if (btn == headerColumn) continue;
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) btn.getLayoutParams();
            p.topMargin = pull;
            btn.setLayoutParams(p);
        }
        // The maximum text size depends on the mode, so the big number is refitted.
        fitBigTime();
        // Asks for insets again, so the listener adds the inset to the new base padding.
        ViewCompat.requestApplyInsets(header);
    }

    @Nullable private Drawable borderlessRipple() {
        // Resolves the theme's borderless selectable background to a drawable for the header
        // buttons.
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        return ContextCompat.getDrawable(activity, tv.resourceId);
    }

    private View buildTabs() {
        FrameLayout bar = new FrameLayout(activity);
        // A 48dp tall rounded bar with the indicator under a row of equal-width labels.
        bar.setBackground(ui.rounded(ui.card, 24));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48));
        rp.setMargins(ui.dp(16), ui.dp(13), ui.dp(16), ui.dp(5));
        bar.setLayoutParams(rp);

        // Starts 0 wide; placeIndicator() sets its width to one tab's width.
        tabIndicator = new View(activity);
        tabIndicator.setBackground(new InsetDrawable(
                ui.rounded(ui.tabSelected, 20), ui.dp(4)));
        // Elevation is given only in the light theme.
        if (!ui.night) tabIndicator.setElevation(ui.dp(1.5f));
        bar.addView(tabIndicator, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));

        // The labels sit above the sliding indicator.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Elevation 2 keeps the labels above the indicator's 1.5, so the indicator never covers
        // the text.
        row.setElevation(ui.dp(2));
        bar.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int[] tabLabels = {R.string.stats_tab_overview, R.string.stats_tab_top, R.string.stats_tab_recent};
        final String role = StringResolver.get(activity, R.string.stats_tab_role);
        // Each label gets weight 1, so the three share the bar equally.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = ui.text(14, ui.muted, false);
            tabs[i].setText(StringResolver.get(activity, tabLabels[i]));
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            final int index = i;
            tabs[i].setOnClickListener(v -> {
                // A tap on the current tab is still logged, then ignored.
                Diagnostics.tap("Stats", "tab", TAB_NAMES[index] + (index == selectedTab ? " (current)" : ""));
                if (index == selectedTab) return;
                selectTab(index, true);
            });
            // Announce each label as a tab and its position in the row.
            ViewCompat.setAccessibilityDelegate(tabs[i], new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setRoleDescription(role);
                    // Row 0, column index, one cell each, selected when it is the current tab. The
                    // info is rebuilt each time the node is queried, so it follows selectedTab.
                    info.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
                            0, 1, index, 1, false, index == selectedTab));
                }
            });
            row.addView(tabs[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // The row is announced as a collection of one row and tabs.length columns.
        ViewCompat.setAccessibilityDelegate(row, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCollectionInfo(AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(
                        1, tabs.length, false));
            }
        });

        // A width change moves and resizes the indicator, unless a slide is already placing it.
        bar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l == or - ol) return;
            // A running slide places the indicator itself.
            if (tabMotion == null) placeIndicator();
        });
        return bar;
    }

    private void selectTab(int index, boolean motion) {
        // selectedTab changes before anything is drawn, so the tints and the accessibility state
        // read the new tab at once.
        int previous = selectedTab;
        selectedTab = index;

        // If a slide is running, it is cancelled first; its listeners are removed, so its end
        // callback cannot snap the panels afterwards.
        boolean wasMoving = tabMotion != null;
        finishTabMotion();

        TextView target = tabs[index];
        // Jumps without animation when motion is off, when the same tab is reselected with no
        // slide running, when the target is not measured yet, or when animations are disabled
        // system-wide.
        if (!motion || (previous == index && !wasMoving) || target.getWidth() == 0
                || !ValueAnimator.areAnimatorsEnabled()) {
            showSelectedTab();
            return;
        }

        final View toPanel = panels[index];
        // Slide from the panel actually visible.
        View fromPanel = panels[previous];
        // After a cancelled slide the panel still on screen may not be the previous tab's, so the
        // first visible panel is used and all the others are hidden.
        for (View p : panels) if (p.getVisibility() == View.VISIBLE) { fromPanel = p; break; }
        final View visiblePanel = fromPanel;
        for (View p : panels) if (p != visiblePanel) p.setVisibility(View.GONE);
        // The fade resumes from the panel's current alpha; if no panel is visible, it starts from
        // fully opaque.
        final float fromAlpha = visiblePanel.getVisibility() == View.VISIBLE
                ? visiblePanel.getAlpha() : 1f;
        final float fromX = tabIndicator.getTranslationX();
        // The indicator's translation equals a tab's left edge, so this is where it ends up.
        final float toX = target.getLeft();

        // 300ms from 0 to 1; TAB_EASE is applied separately to the indicator and to the fades.
        final ValueAnimator motionOwn = ValueAnimator.ofFloat(0f, 1f);
        tabMotion = motionOwn;
        motionOwn.setDuration(300);
        // Linear fraction; the easing is applied per use below.
        motionOwn.setInterpolator(new LinearInterpolator());
        // One-element array, so the update lambda can flip the flag once.
        final boolean[] swapped = {false};
        motionOwn.addUpdateListener(va -> {
            float f = (float) va.getAnimatedValue();
            tabIndicator.setTranslationX(fromX + (toX - fromX) * TAB_EASE.getInterpolation(f));
            tintTabs();
            // When the visible panel is already the target, as after a slide interrupted toward
            // this tab, it only fades up from its current alpha, with no swap.
            if (visiblePanel == toPanel) {
                toPanel.setVisibility(View.VISIBLE);
                toPanel.setAlpha(fromAlpha + (1f - fromAlpha) * TAB_EASE.getInterpolation(f));
                return;
            }

            // Fade the old panel out first, then the new one in.
            if (f < TAB_FADE_OUT) {
                // The old panel fades over the first 30%. For example, f = 0.15 gives fromAlpha ×
                // (1 − 0.5), half its starting alpha.
                visiblePanel.setAlpha(fromAlpha * (1f - f / TAB_FADE_OUT));
                return;
            }

            // On the first frame past 30% the panels swap. The old panel's alpha is restored for
            // its next use, and any running content transition is ended so it does not fight the
            // new fade.
            if (!swapped[0]) {
                swapped[0] = true;
                visiblePanel.setVisibility(View.GONE);
                visiblePanel.setAlpha(1f);
                TransitionManager.endTransitions(contentColumn);
                toPanel.setAlpha(0f);
                toPanel.setVisibility(View.VISIBLE);
                scrollContentToTop();
            }
            // The remaining 70% is remapped to 0–1. For example, f = 0.65 gives 0.35 / 0.70 = 0.5
            // before easing.
            toPanel.setAlpha(TAB_EASE.getInterpolation((f - TAB_FADE_OUT) / (1f - TAB_FADE_OUT)));
        });
        motionOwn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A superseded animator must not finalize the state of the slide that replaced it.
                if (tabMotion != motionOwn) return;
                tabMotion = null;
                // Snaps the final visibility, the alphas and the indicator position.
                showSelectedTab();
            }
        });
        motionOwn.start();
    }

    private void scrollContentToTop() {
        // Null only before buildPage() creates the scroll view.
        if (contentScroll == null) return;
        contentScroll.scrollTo(0, 0);
        contentScroll.fling(0);
    }

    private void finishTabMotion() {
        // The field is nulled before cancel(), and both listener kinds are stripped, so neither an
        // update nor the end callback of the cancelled slide runs. The panels stay as they were
        // mid-slide for the caller to settle.
        ValueAnimator m = tabMotion;
        tabMotion = null;
        if (m != null) {
            m.removeAllUpdateListeners();
            m.removeAllListeners();
            m.cancel();
        }
    }


    private View buildOverview() {
        // Placeholder text shows until apply() fills in the real values.
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), 0);

        // Two tiles side by side: the top song (wider) and the streak.
        topTiles = new LinearLayout(activity);
        // Weights 1.45 and 1 give the song tile about 59% of the row (1.45 / 2.45), less the
        // streak tile's start margin.
        topTiles.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(topTiles);

        LinearLayout songCard = new LinearLayout(activity);
        songCard.setOrientation(LinearLayout.HORIZONTAL);
        songCard.setGravity(Gravity.CENTER_VERTICAL);
        songCard.setBackground(ui.rounded(ui.card, 18));
        songCard.setPadding(ui.dp(10), ui.dp(10), ui.dp(12), ui.dp(10));
        // The card is read as one element, so its title, song and play count are announced
        // together.
        ViewCompat.setScreenReaderFocusable(songCard, true);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.45f);
        topTiles.addView(songCard, sp);

        topSongThumb = new ImageView(activity);
        topSongThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        topSongThumb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        topSongThumb.setBackground(ui.rounded(ui.skeleton, 12));
        // The thumbnail is rounded to 12dp to match its skeleton background.
        ui.roundCorners(topSongThumb, 12);
        songCard.addView(topSongThumb, new LinearLayout.LayoutParams(ui.dp(46), ui.dp(46)));

        LinearLayout songText = new LinearLayout(activity);
        songText.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        stp.setMarginStart(ui.dp(10));
        songCard.addView(songText, stp);

        TextView topTitle = ui.text(10.5f, ui.accentText, true);
        topTitle.setAllCaps(true);
        topTitle.setLetterSpacing(0.06f);
        topTitle.setText(StringResolver.get(activity, R.string.stats_top_song));
        songText.addView(topTitle);

        topSongTitle = ui.text(14, ui.onSurface, true);
        LinearLayout.LayoutParams ttp = wrap();
        ttp.topMargin = ui.dp(5);
        songText.addView(topSongTitle, ttp);

        topSongPlays = ui.text(12, ui.muted, false);
        LinearLayout.LayoutParams pp = wrap();
        pp.topMargin = ui.dp(4);
        songText.addView(topSongPlays, pp);

        // Placeholders shown until a snapshot has a top song.
        ui.hold(topSongTitle, "Song title", ui.skeleton);
        ui.hold(topSongPlays, "00 plays", ui.skeleton);

        LinearLayout streakCard = new LinearLayout(activity);
        streakCard.setOrientation(LinearLayout.VERTICAL);
        streakCard.setGravity(Gravity.CENTER_VERTICAL);
        streakCard.setBackground(ui.rounded(ui.accentSoft, 18));
        streakCard.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        ViewCompat.setScreenReaderFocusable(streakCard, true);
        LinearLayout.LayoutParams stpc = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        stpc.setMarginStart(ui.dp(10));
        topTiles.addView(streakCard, stpc);

        LinearLayout streakRow = new LinearLayout(activity);
        streakRow.setOrientation(LinearLayout.HORIZONTAL);
        streakRow.setGravity(Gravity.CENTER_VERTICAL);
        streakCard.addView(streakRow);

        ImageView flame = new ImageView(activity);
        flame.setImageDrawable(tinted(R.drawable.ic_streak, ui.accentText, 20));
        flame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        streakRow.addView(flame, new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));

        streakValue = ui.text(24, ui.accentText, true);
        LinearLayout.LayoutParams svp = wrap();
        svp.setMarginStart(ui.dp(4));
        streakRow.addView(streakValue, svp);

        TextView streakLabel = ui.text(12, ui.accentText, true);
        streakLabel.setMaxLines(2);
        streakLabel.setText(StringResolver.get(activity, R.string.stats_streak_label));
        LinearLayout.LayoutParams slp = wrap();
        slp.topMargin = ui.dp(3);
        streakCard.addView(streakLabel, slp);

        // The streak placeholder uses the accent text colour at alpha 51, about 20%.
        ui.hold(streakValue, "00", ColorUtils.setAlphaComponent(ui.accentText, 51));

        // Hidden until apply() sees an empty snapshot, which also hides the tiles and the week
        // card.
        overviewEmpty = ui.text(14, ui.muted, false);
        overviewEmpty.setMaxLines(4);
        overviewEmpty.setGravity(Gravity.CENTER);
        overviewEmpty.setText(StringResolver.get(activity, R.string.stats_empty));
        overviewEmpty.setBackground(ui.rounded(ui.card, 18));
        overviewEmpty.setPadding(ui.dp(20), ui.dp(22), ui.dp(20), ui.dp(22));
        overviewEmpty.setVisibility(View.GONE);
        panel.addView(overviewEmpty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        weekCard = new LinearLayout(activity);
        weekCard.setOrientation(LinearLayout.VERTICAL);
        weekCard.setBackground(ui.rounded(ui.card, 20));
        weekCard.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(12));
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wp.topMargin = ui.dp(10);
        panel.addView(weekCard, wp);

        LinearLayout weekHeader = new LinearLayout(activity);
        weekHeader.setOrientation(LinearLayout.HORIZONTAL);
        weekHeader.setGravity(Gravity.CENTER_VERTICAL);
        ViewCompat.setScreenReaderFocusable(weekHeader, true);
        weekCard.addView(weekHeader);

        TextView weekTitle = ui.text(14, ui.onSurface, true);
        weekTitle.setText(StringResolver.get(activity, R.string.stats_week_title));
        weekHeader.addView(weekTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        weekTotal = ui.text(12.5f, ui.muted, false);
        weekHeader.addView(weekTotal);
        ui.hold(weekTotal, "000 plays", ui.skeleton);

        // The description is replaced in apply() by a sentence listing every day.
        chart = new WeekBarChartView(activity);
        chart.setColors(ui.accent, ui.accentText, ui.skeleton, ui.muted, ui.onSurface);
        chart.setContentDescription(StringResolver.get(activity, R.string.stats_week_title));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(132));
        cp.topMargin = ui.dp(12);
        weekCard.addView(chart, cp);

        busiest = ui.text(12.5f, ui.muted, false);
        LinearLayout.LayoutParams bp = wrap();
        bp.topMargin = ui.dp(10);
        weekCard.addView(busiest, bp);
        ui.hold(busiest, "Busiest day: Saturday", ui.skeleton);

        // Both cards start hidden; apply() shows them when they have content.
        panel.addView(buildRediscover());
        panel.addView(buildCalendar());

        return panel;
    }

    /** The year calendar: a heat legend, a horizontally scrolling day grid and
     * three stat tiles. */
    private View buildCalendar() {
        calendarCard = new LinearLayout(activity);
        calendarCard.setOrientation(LinearLayout.VERTICAL);
        calendarCard.setBackground(ui.rounded(ui.card, 20));
        calendarCard.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        // Hidden until bindCalendar() gets a snapshot with stats.
        calendarCard.setVisibility(View.GONE);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = ui.dp(10);
        calendarCard.setLayoutParams(cp);

        // Legend swatches, from no plays to the full accent.
        final int heatEmpty = ui.skeleton;
        // Accent blended over the card colour at 30%, 52% and 76%. These colours feed only the
        // legend; the calendar view gets its own base colours through setColors().
        final int heatMisses = ColorUtils.blendARGB(ui.card, ui.accent, 0.30f);
        final int heatLow = ColorUtils.blendARGB(ui.card, ui.accent, 0.52f);
        final int heatHigh = ColorUtils.blendARGB(ui.card, ui.accent, 0.76f);
        final int[] legendSwatches = {heatEmpty, heatMisses, heatLow, heatHigh, ui.accent};

        LinearLayout legend = new LinearLayout(activity);
        legend.setOrientation(LinearLayout.HORIZONTAL);
        legend.setGravity(Gravity.CENTER_VERTICAL);
        calendarCard.addView(legend);

        TextView legendTitle = ui.text(14, ui.onSurface, true);
        legendTitle.setMaxLines(2);
        legendTitle.setText(StringResolver.get(activity, R.string.stats_calendar_title));
        legend.addView(legendTitle, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView fewer = ui.text(11, ui.muted, false);
        fewer.setText(StringResolver.get(activity, R.string.stats_legend_less));
        fewer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        legend.addView(fewer);
        // Five 9dp swatches, each 3dp after the one before.
        for (int sw : legendSwatches) {
            View dot = new View(activity);
            dot.setBackground(ui.rounded(sw, 2.5f));
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(ui.dp(9), ui.dp(9));
            dp.setMarginStart(ui.dp(3));
            legend.addView(dot, dp);
        }
        TextView more = ui.text(11, ui.muted, false);
        more.setText(StringResolver.get(activity, R.string.stats_legend_more));
        more.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams mp = wrap();
        mp.setMarginStart(ui.dp(4));
        legend.addView(more, mp);

        calendarScroll = new HorizontalScrollView(activity);
        // No scroll bar and no overscroll glow on the calendar strip.
        calendarScroll.setHorizontalScrollBarEnabled(false);
        calendarScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        calendar = new PlayCalendarView(activity);
        calendar.setColors(ui.card, ui.skeleton, ui.accent, ui.muted, ui.onSurface, ui.surface);
        calendarScroll.addView(calendar);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = ui.dp(10);
        calendarCard.addView(calendarScroll, sp);

        // On a viewport resize, keep the same part of the year in view.
        calendarScroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only width changes matter; a pass that keeps the width skips the re-anchoring.
            int next = r - l;
            int prev = or - ol;
            if (next == prev) return;
            int sx = calendarScrollX;
            int width = calendar.getWidth();
            float pitch = calendar.columnPitch();
            boolean selected = calendar.selectedIndex() >= 0;
            // The anchor is taken from the old scroll offset and the old widths, before
            // setViewportWidth() resizes the calendar.
            float anchor = PlayCalendarView.resizeAnchor(sx, prev, width, pitch, selected,
                    calendar.columnCenter(calendar.selectedIndex()));
            calendar.setViewportWidth(next);
            // Posted so it runs after the calendar has been measured at its new width. An anchor
            // of 1 or more pins the scroll to the right end; otherwise that fraction of the width
            // is centred. For example, 0.5 of a 2000px calendar in a 400px viewport gives 1000 −
            // 200 = 800.
            v.post(() -> {
                int target = anchor >= 1f ? calendar.getWidth()
                        : Math.round(anchor * calendar.getWidth() - calendarScroll.getWidth() / 2f);
                // Negative targets are clamped to 0 here; HorizontalScrollView.scrollTo() clamps
                // the upper end itself.
                calendarScroll.scrollTo(Math.max(0, target), 0);
                calendar.invalidate();
            });
        });

        calendarScroll.setOnScrollChangeListener((v, sx, sy, pox, poy) -> {
            // Only user and programmatic scrolls are remembered, not layout passes.
            if (!v.isInLayout()) calendarScrollX = sx;
            // Forwarded on every scroll, layout-driven ones included.
            calendar.onScrolled();
        });

        LinearLayout facts = new LinearLayout(activity);
        facts.setOrientation(LinearLayout.HORIZONTAL);
        // Without baseline alignment, tiles whose text wraps to a different number of lines still
        // line up at the top.
        facts.setBaselineAligned(false);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fp.topMargin = ui.dp(12);
        calendarCard.addView(facts, fp);

        // Only the first tile has no start margin.
        longestStreak = statTile(facts, R.string.stats_longest_streak, false);
        activeDays = statTile(facts, R.string.stats_active_days, true);
        bestDay = statTile(facts, R.string.stats_best_day, true);

        // Tapping the best-day tile selects that day and scrolls it into view.
        View bestTile = (View) bestDay.getParent();
        // Starts with the ripple; bindCalendar() swaps the background when clickability changes.
        bestTile.setBackground(bestTileBackground(true));
        bestTile.setOnClickListener(v -> {
            // bestDay below 0 means there is no best day, so the tap is logged as "none" and
            // ignored.
            Diagnostics.tap("Stats", "calendar/best-day", data != null && data.bestDay >= 0 ? "day" : "none");
            if (data == null || data.bestDay < 0) return;
            calendar.select(data.bestDay);
            // Centres the best day's column: its centre x minus half the viewport width, clamped
            // at 0.
            int center = Math.round(calendar.columnCenter(data.bestDay) - calendarScroll.getWidth() / 2f);
            calendarScroll.smoothScrollTo(Math.max(0, center), 0);
        });

        return calendarCard;
    }

    /** The best-day tile gets a ripple only while it is clickable. */
    private Drawable bestTileBackground(boolean enabled) {
        // Disabled tiles get the plain rounded body; enabled ones add a ripple at alpha 31, about
        // 12%, of the text colour.
        if (!enabled) return ui.rounded(ui.surface, 14);
        return new RippleDrawable(
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(ui.onSurface, 31)),
                ui.rounded(ui.surface, 14), null);
    }

    private TextView statTile(LinearLayout parent, int label, boolean spaced) {
        // Returns the value TextView; callers reach the tile itself through getParent().
        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setBackground(ui.rounded(ui.surface, 14));
        tile.setPadding(ui.dp(10), ui.dp(9), ui.dp(10), ui.dp(9));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // Every tile after the first gets an 8dp gap before it.
        if (spaced) tp.setMarginStart(ui.dp(8));
        parent.addView(tile, tp);

        // The tile is read as one element.
        ViewCompat.setScreenReaderFocusable(tile, true);

        TextView value = ui.text(18, ui.onSurface, true);
        value.setMaxLines(2);
        tile.addView(value);

        TextView caption = ui.text(11, ui.muted, false);
        caption.setMaxLines(2);
        caption.setText(StringResolver.get(activity, label));
        LinearLayout.LayoutParams cp = wrap();
        cp.topMargin = ui.dp(2);
        tile.addView(caption, cp);
        return value;
    }

    /** The rediscover card: a title, a blurb, a few songs and play / queue pills. */
    private View buildRediscover() {
        // Hidden until bindRediscover() gets at least one song.
        rediscoverCard = new LinearLayout(activity);
        rediscoverCard.setOrientation(LinearLayout.VERTICAL);
        rediscoverCard.setBackground(ui.rounded(ui.card, 20));
        rediscoverCard.setPadding(0, ui.dp(14), 0, ui.dp(12));
        rediscoverCard.setVisibility(View.GONE);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = ui.dp(10);
        rediscoverCard.setLayoutParams(cp);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(ui.dp(14), 0, ui.dp(14), ui.dp(2));
        rediscoverCard.addView(header);

        TextView title = ui.text(14, ui.onSurface, true);
        title.setText(StringResolver.get(activity, R.string.stats_rediscover_title));
        title.setMaxLines(2);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView blurb = ui.text(12, ui.muted, false);
        blurb.setText(StringResolver.get(activity, R.string.stats_rediscover_blurb));
        blurb.setMaxLines(2);
        blurb.setGravity(Gravity.END);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bp.setMarginStart(ui.dp(8));
        header.addView(blurb, bp);

        // Rows without a rank, with smaller text and a 56dp minimum height; bindRediscover() fills
        // them directly.
        for (int i = 0; i < rediscoverRows.length; i++) {
            StatsRenderer.Row row = ui.row();
            row.root.setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6));
            row.root.setMinimumHeight(ui.dp(56));
            row.rank.setVisibility(View.GONE);
            row.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.trailing.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            rediscoverRows[i] = row;
            rediscoverCard.addView(row.root);
        }

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setBaselineAligned(false);
        actions.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), 0);
        rediscoverCard.addView(actions);

        // Both pills do nothing until data has rediscover songs.
        TextView play = pill(R.string.stats_rediscover_play, R.drawable.ic_play, ui.headerStart, ui.onHeader);
        play.setOnClickListener(v -> {
            Diagnostics.tap("Stats", "rediscover/play");
            if (data == null || data.rediscover.isEmpty()) return;
            StatsQueueBuilder.play(activity, data.rediscover);
        });
        actions.addView(play, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Queues the same songs instead of playing them.
        TextView queue = pill(R.string.stats_rediscover_queue, R.drawable.ic_queue, ui.accentSoft, ui.accentText);
        queue.setOnClickListener(v -> {
            Diagnostics.tap("Stats", "rediscover/queue");
            if (data == null || data.rediscover.isEmpty()) return;
            StatsQueueBuilder.enqueue(activity, data.rediscover);
        });
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        qp.setMarginStart(ui.dp(8));
        actions.addView(queue, qp);

        return rediscoverCard;
    }

    private View buildListPanel(boolean recent) {
        // One builder for both list panels; recent decides which row array and which fields it
        // fills.
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, ui.dp(2), 0, 0);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        panel.addView(list);

        StatsRenderer.Row[] rows = recent ? recentRows : topRows;
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ui.row();
            // Recent rows get rank 0; Top rows get ranks 1 to 5.
            ui.holdRow(rows[i], recent ? 0 : i + 1);
            list.addView(rows[i].root);
        }

        TextView empty = ui.text(14, ui.muted, false);
        empty.setMaxLines(4);
        empty.setGravity(Gravity.CENTER);
        empty.setText(StringResolver.get(activity, R.string.stats_empty));
        empty.setPadding(ui.dp(24), ui.dp(32), ui.dp(24), ui.dp(32));
        // Hidden until bindList() gets an empty list.
        empty.setVisibility(View.GONE);
        panel.addView(empty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Recent gets only a centred See all pill; Top gets a wrapping row with See all and Save
        // playlist.
        if (recent) {
            recentList = list;
            recentEmpty = empty;
            TextView seeAll = seeAllPill(R.string.stats_see_all_recent);
            seeAll.setVisibility(View.GONE);
            seeAll.setOnClickListener(v -> openFullList(true));
            LinearLayout.LayoutParams sp = wrap();
            sp.gravity = Gravity.CENTER_HORIZONTAL;
            sp.topMargin = ui.dp(5);
            panel.addView(seeAll, sp);
            recentSeeAll = seeAll;
            return panel;
        }
        topList = list;
        topEmpty = empty;

        // Wrapping row of actions under the Top list.
        StatsRenderer.FlowRow actions = new StatsRenderer.FlowRow(
                activity, ui.dp(8), 0, true);
        // Hidden until bindList() shows it for a Top list with rows.
        actions.setPadding(ui.dp(16), ui.dp(5), ui.dp(16), 0);
        actions.setVisibility(View.GONE);
        topActions = actions;
        TextView seeAll = seeAllPill(R.string.stats_see_all_top);
        seeAll.setOnClickListener(v -> openFullList(false));
        actions.addView(seeAll, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView save = pill(R.string.stats_save_playlist, R.drawable.ic_playlist_add, ui.accentSoft, ui.accentText);
        save.setOnClickListener(v -> {
            Diagnostics.tap("Stats", "save playlist");
            // Needs data, a page that is not closing and no other child; the dialog is kept as the
            // child.
            if (data == null || closing || childShowing()) return;
            child = StatsPlaylistDialog.show(activity, ui, data.localTitles,
                    bottomAnchor, this::close);
        });
        actions.addView(save, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return panel;
    }

    /** The assembled page: header, tabs, the scrolling panels and the reset
     * button at the end of the scroll. */
    private void buildPage() {
        // Only the page surface is built here; open() creates the dialog that shows it.
        surface = new LinearLayout(activity);
        surface.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheetColor = new GradientDrawable();
        sheetColor.setColor(ui.surface);
        surface.setBackground(sheetColor);
        // Taps on the page itself must not reach the scene and dismiss it.
        StatsRenderer.swallowTapsQuietly(surface);

        header = buildHeader();
        surface.addView(header);
        surface.addView(buildTabs());

        // fillViewport stretches the column to at least the viewport height, so the spacer can
        // push reset to the bottom of a short panel.
        contentScroll = new ScrollView(activity);
        ScrollView pagerScroll = contentScroll;
        pagerScroll.setFillViewport(true);
        pagerScroll.setVerticalScrollBarEnabled(false);
        // Height 0 with weight 1 gives the scroll view all the space under the header and tabs.
        surface.addView(pagerScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Zero-height marker at the very bottom of the page, passed to the playlist dialog.
        bottomAnchor = new View(activity);
        surface.addView(bottomAnchor, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));

        contentColumn = new LinearLayout(activity);
        contentColumn.setOrientation(LinearLayout.VERTICAL);
        pagerScroll.addView(contentColumn, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Array order must match the TAB_ constants, since selectTab() indexes both arrays with
        // the same value.
        panels[TAB_OVERVIEW] = buildOverview();
        panels[TAB_TOP] = buildListPanel(false);
        panels[TAB_RECENT] = buildListPanel(true);

        int[] tabTitles = {R.string.stats_tab_overview, R.string.stats_tab_top, R.string.stats_tab_recent};
        for (int i = 0; i < panels.length; i++) {
            // Each panel gets its tab label as its accessibility pane title.
            ViewCompat.setAccessibilityPaneTitle(panels[i], StringResolver.get(activity, tabTitles[i]));
            contentColumn.addView(panels[i]);
        }
        // Only the overview panel is visible at first.
        panels[TAB_TOP].setVisibility(View.GONE);
        panels[TAB_RECENT].setVisibility(View.GONE);

        // Spacer that pushes the reset button to the bottom on short panels.
        contentColumn.addView(new View(activity), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Hidden until a snapshot with stats arrives.
        reset = ui.text(14, ui.danger, true);
        reset.setText(StringResolver.get(activity, R.string.stats_reset));
        reset.setGravity(Gravity.CENTER);
        reset.setCompoundDrawablesRelative(tinted(R.drawable.ic_reset, ui.danger, 18),
                null, null, null);
        reset.setCompoundDrawablePadding(ui.dp(8));
        reset.setPadding(ui.dp(20), ui.dp(14), ui.dp(20), ui.dp(14));
        reset.setMinHeight(ui.dp(PILL_TOUCH_DP));
        // Ripple with a 24dp corner radius over no visible body.
        reset.setBackground(ripple(ui.dp(24)));
        reset.setVisibility(View.GONE);
        reset.setOnClickListener(v -> confirmReset());
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resetParams.gravity = Gravity.CENTER_HORIZONTAL;
        resetParams.topMargin = ui.dp(12);
        resetParams.bottomMargin = ui.dp(14);
        contentColumn.addView(reset, resetParams);

        // No animation; the tabs are not measured yet, so placeIndicator() posts a retry.
        selectTab(TAB_OVERVIEW, false);
    }

    // ==================================================================
    // Data
    // ==================================================================

    private void load() {
        // Only the application context goes to the background task.
        Context appContext = activity.getApplicationContext();
        BG_EXEC.execute(() -> {
            StatsSnapshot loaded;
            try {
                loaded = StatsSnapshot.load(appContext);
            } catch (Exception e) {
                Diagnostics.w("Stats: load failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
                // On failure nothing is posted: the page keeps its placeholders and the share
                // button stays disabled.
                return;
            }
            MAIN.post(() -> {
                // Results that arrive after close or release are dropped.
                if (released || closing) return;
                try {
                    Diagnostics.d("Stats: loaded plays=" + loaded.plays
                            + " tracks=" + loaded.tracks + " streak=" + loaded.streak);
                    apply(loaded);
                } catch (Exception e) {
                    Diagnostics.w("Stats: apply failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    Logger.printStackTrace(e);
                }
            });
        });
    }

    private void beginContentTransition() {
        // Skipped when animations are off or the column is not attached. Otherwise the visibility
        // and bounds changes of the next layout fade and move together over 240ms on the same
        // curve as TAB_EASE.
        if (!ValueAnimator.areAnimatorsEnabled() || !contentColumn.isAttachedToWindow()) return;
        TransitionSet set = new TransitionSet();
        set.setOrdering(TransitionSet.ORDERING_TOGETHER);
        set.addTransition(new Fade());
        set.addTransition(new ChangeBounds());
        set.setDuration(240);
        set.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        TransitionManager.beginDelayedTransition(contentColumn, set);
    }

    private void apply(StatsSnapshot d) {
        data = d;
        // Must start before any view changes, so the transition captures the old state.
        beginContentTransition();

        long now = System.currentTimeMillis();
        boolean empty = data.isEmpty();

        // Integer division truncates; for example, 119,999ms counts as 1 minute.
        countTo(data.listenedMs / 60000L);
        bigTime.setContentDescription(ui.durationSpoken(data.listenedMs));
        ui.reveal(summary, String.format(
                StringResolver.get(activity, R.string.stats_pair_format),
                StatsRenderer.plays(activity, data.plays),
                StatsRenderer.count(activity, data.tracks, R.string.stats_tracks_one,
                        R.string.stats_tracks_other)),
                ui.onHeader, true);

        // An empty snapshot shows the empty card in place of the tiles and the week card.
        topTiles.setVisibility(empty ? View.GONE : View.VISIBLE);
        overviewEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        weekCard.setVisibility(empty ? View.GONE : View.VISIBLE);

        // With no top entries the song tile is left untouched.
        if (!data.top.isEmpty()) {
            StatsSnapshot.Row top = data.top.get(0);
            ui.reveal(topSongTitle, top.song, ui.onSurface, true);
            ui.reveal(topSongPlays, StatsRenderer.plays(activity, top.plays), ui.muted, true);
            ui.loadThumb(topSongThumb, top.videoId);
        }

        ui.reveal(streakValue, StatsRenderer.number(data.streak), ui.accentText, true);

        // Week total and the busiest day (the later one on a tie).
        int weekTotal = 0, busiestDay = -1, biggest = 0;
        // Days with 0 plays never count as busiest, and >= lets a later tie win. For example, week
        // {0, 3, 5, 5, 0, 1, 0} gives busiestDay 3 and a total of 14.
        for (int i = 0; i < data.week.length; i++) {
            weekTotal += data.week[i];
            if (data.week[i] > 0 && data.week[i] >= biggest) {
                biggest = data.week[i];
                busiestDay = i;
            }
        }
        ui.reveal(this.weekTotal, StatsRenderer.plays(activity, weekTotal), ui.muted, true);

        // Short weekday names in the default locale for the chart axis.
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        String[] axis = new String[data.week.length];
        StringBuilder week = new StringBuilder(StringResolver.get(activity, R.string.stats_week_title));
        for (int i = 0; i < axis.length; i++) {
            // weekStarts must hold at least week.length entries.
            axis[i] = weekday.format(new Date(data.weekStarts[i]));
            // The chart is described as one sentence listing every day.
            week.append(i == 0 ? ": " : ", ").append(axis[i]).append(' ')
                    .append(StatsRenderer.plays(activity, data.week[i]));
        }
        chart.setContentDescription(week);
        // busiestDay is −1 when every day has 0 plays.
        chart.setData(data.week, axis, busiestDay, !empty);

        if (busiestDay >= 0) {
            // Full weekday name for the sentence under the chart.
            String day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(data.weekStarts[busiestDay]));
            String line = String.format(StringResolver.get(activity, R.string.stats_busiest_day), day);
            SpannableString styled = new SpannableString(line);
            // Bold only the day name.
            int start = line.lastIndexOf(day);
            // If the localized format does not contain the day name, start is −1 and the line
            // shows without bold.
            if (start >= 0) {
                styled.setSpan(new StyleSpan(Typeface.BOLD),
                        start, start + day.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ui.reveal(busiest, styled, ui.muted, true);
        } else {
            ui.reveal(busiest, StringResolver.get(activity, R.string.stats_busiest_none),
                    ui.muted, true);
        }

        // Top toggles its action row, Recent its See all pill.
        bindList(topRows, data.top, topEmpty, topActions, false, now);
        bindList(recentRows, data.recent, recentEmpty, recentSeeAll, true, now);
        bindRediscover(d, now);
        bindCalendar(d);

        // Nothing to share while there are no stats.
        if (share != null) {
            share.setEnabled(!empty);
            share.setAlpha(empty ? 0.40f : 1f);
        }
        // Reset shows only when there is something to clear.
        reset.setVisibility(empty ? View.GONE : View.VISIBLE);
        // Stays disabled while an earlier reset is still running.
        setResetEnabled(!resetting);
        ui.release();
    }

    /**
     * @param trailing        true for the Recent list: no rank, and a trailing "ago" figure
     */
    private void bindList(StatsRenderer.Row[] rows, List<StatsSnapshot.Row> source,
                          TextView empty, View actions, boolean trailing, long now) {
        // Rows past the end of source are hidden. For example, 3 sources show rows 0–2 (ranked 1–3
        // on Top) and hide rows 3 and 4.
        for (int i = 0; i < rows.length; i++) {
            if (i < source.size()) {
                rows[i].root.setVisibility(View.VISIBLE);
                ui.bind(rows[i], source.get(i), trailing ? 0 : i + 1, trailing, now, true);
            } else {
                rows[i].root.setVisibility(View.GONE);
            }
        }
        // The empty message and the actions swap visibility on the same emptiness test.
        empty.setVisibility(source.isEmpty() ? View.VISIBLE : View.GONE);
        actions.setVisibility(source.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void bindRediscover(StatsSnapshot d, long now) {
        // Hidden when there is nothing to rediscover; rows past the list's size are hidden.
        rediscoverCard.setVisibility(d.rediscover.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < rediscoverRows.length; i++) {
            StatsRenderer.Row row = rediscoverRows[i];
            if (i >= d.rediscover.size()) {
                row.root.setVisibility(View.GONE);
                continue;
            }

            StatsSnapshot.Row song = d.rediscover.get(i);
            row.root.setVisibility(View.VISIBLE);
            row.title.setText(song.song);
            // Artist and play count under the title; the trailing figure is when it was last played.
            String figure = StatsRenderer.plays(activity, song.plays);
            // With no artist, only the play count shows; otherwise the artist and the count are
            // joined by the pair format.
            row.artist.setVisibility(View.VISIBLE);
            row.artist.setText(song.artist.isEmpty() ? figure
                    : String.format(StringResolver.get(activity,
                            R.string.stats_pair_format), song.artist, figure));
            // Relative time at day resolution, so every play within the same day reads alike.
            row.trailing.setText(DateUtils.getRelativeTimeSpanString(song.lastPlayedMs, now, DateUtils.DAY_IN_MILLIS));
            ui.loadThumb(row.thumb, song.videoId);
        }
    }

    private void bindCalendar(StatsSnapshot d) {
        // Hidden when the snapshot has no stats; the data is still set.
        calendarCard.setVisibility(d.isEmpty() ? View.GONE : View.VISIBLE);
        calendar.setData(d.year, d.yearStarts);
        // Nested pair formats: the title, then the active-day count with its label.
        calendar.setContentDescription(String.format(StringResolver.get(activity, R.string.stats_pair_format),
                StringResolver.get(activity, R.string.stats_calendar_title),
                String.format(StringResolver.get(activity, R.string.stats_pair_format),
                        StatsRenderer.number(d.activeDays),
                        StringResolver.get(activity, R.string.stats_active_days))));
        // Open on the most recent weeks.
        calendarScroll.post(() -> calendarScroll.scrollTo(calendar.getWidth(), 0));
        // Singular or plural day wording chosen by the count.
        longestStreak.setText(StatsRenderer.count(activity, d.longestStreak,
                R.string.stats_days_one, R.string.stats_days_other));
        activeDays.setText(StatsRenderer.number(d.activeDays));
        // Plays on the best day, read from the year array; 0 when there is none.
        bestDay.setText(StatsRenderer.number(d.bestDay >= 0 ? d.year[d.bestDay] : 0L));
        View bestTile = (View) bestDay.getParent();
        bestTile.setContentDescription(d.bestDay >= 0
                ? String.format(StringResolver.get(activity, R.string.stats_pair_format),
                        StringResolver.get(activity, R.string.stats_best_day),
                        calendar.describeDay(d.bestDay))
                : null);
        // The background is swapped only when clickability actually changes.
        boolean clickable = d.bestDay >= 0;
        if (bestTile.isClickable() != clickable) {
            bestTile.setClickable(clickable);
            bestTile.setBackground(bestTileBackground(clickable));
        }
    }

    // ==================================================================
    // Reset
    // ==================================================================

    private void confirmReset() {
        // Logged as "busy" while a reset runs; the tap is then ignored.
        Diagnostics.tap("Stats", "reset", resetting ? "busy" : "ask");
        // Asks only with data loaded, the page open, no reset running and no other child showing.
        if (resetting || data == null || closing || childShowing()) return;
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_two_buttons, null);
        ThemeEngine.tintViewTree(content);
        ((TextView) content.findViewById(R.id.dialog_title))
                .setText(StringResolver.get(activity, R.string.stats_reset_title));
        ((TextView) content.findViewById(R.id.dialog_message))
                .setText(StringResolver.get(activity, R.string.stats_reset_message));
        TextView cancel = (TextView) content.findViewById(R.id.dialog_cancel);
        TextView confirm = (TextView) content.findViewById(R.id.dialog_ok);
        cancel.setText(StringResolver.get(activity, R.string.stats_reset_cancel));
        confirm.setText(StringResolver.get(activity, R.string.stats_reset_confirm));
        // The rounded dialog background is applied only when a window exists.
        AlertDialog ask = new AlertDialog.Builder(activity).setView(content).create();
        if (ask.getWindow() != null) {
            ask.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        }
        // Back or an outside tap only logs; nothing is reset.
        ask.setOnCancelListener(d -> Diagnostics.tap("Stats", "reset/dismiss"));
        cancel.setOnClickListener(v -> {
            Diagnostics.tap("Stats", "reset/cancel");
            WindowGuard.safeDismiss(ask);
        });
        // The confirm dialog is dismissed before the reset starts.
        confirm.setOnClickListener(v -> {
            Diagnostics.tap("Stats", "reset/confirm");
            WindowGuard.safeDismiss(ask);
            runReset();
        });
        // Kept as the child only if it actually showed.
        if (WindowGuard.safeShow(ask)) {
            child = ask;
        }
    }

    private void runReset() {
        // The flag blocks a second reset and greys the button until the result posts back.
        if (resetting) return;
        resetting = true;
        setResetEnabled(false);
        Context appContext = activity.getApplicationContext();
        BG_EXEC.execute(() -> {
            // Runs on the shared background thread, so it waits for any queued load.
            boolean ok = DatabaseHelper.getInstance(appContext).resetListeningStats();
            if (ok) {
                // The change event is posted only after a successful reset, from the background
                // thread.
                EventBus.getDefault().post(new Events.PlayCountChangedEvent(null));
            }
            MAIN.post(() -> {
                // The flag is cleared and the failure toast shown even if the page has closed,
                // since the toast uses the application context.
                resetting = false;
                Diagnostics.i("Stats: reset ok=" + ok);
                if (!ok) {
                    try {
                        Toast.makeText(appContext,
                                StringResolver.get(appContext, R.string.stats_reset_failed),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Diagnostics.w("Stats: reset toast failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
                // Nothing else happens on a page that has closed or been released.
                if (released || closing) return;
                StatsSnapshot current = data;
                if (current == null) return;
                if (ok) {
                    try {
                        // On success the page applies the snapshot's cleared() result rather than
                        // loading again.
                        apply(current.cleared());
                    } catch (Exception e) {
                        Diagnostics.w("Stats: reset apply failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                        Logger.printStackTrace(e);
                    }
                } else {
                    // On failure the button is re-enabled so the user can try again.
                    setResetEnabled(true);
                }
            });
        });
    }

    private void setResetEnabled(boolean enabled) {
        // Disabled reset is shown at half alpha.
        reset.setEnabled(enabled);
        reset.setAlpha(enabled ? 1f : 0.5f);
    }

    // ==================================================================
    // Pills
    // ==================================================================

    private TextView pill(int label, int icon, int fill, int ink) {
        // Filled pill: 21dp corners, ripple at alpha 51 (about 20%) of the ink colour.
        return pill(label, icon, ui.rounded(fill, 21), ink, 51);
    }

    private TextView pill(int label, int icon, GradientDrawable body, int ink, int rippleAlpha) {
        TextView pill = ui.text(14, ink, true);
        pill.setText(StringResolver.get(activity, label));
        pill.setGravity(Gravity.CENTER);
        pill.setMaxLines(2);
        // An icon of 0 means a text-only pill.
        if (icon != 0) {
            pill.setCompoundDrawablesRelative(tinted(icon, ink, 18), null, null, null);
            pill.setCompoundDrawablePadding(ui.dp(6));
        }
        pill.setPadding(ui.dp(14), ui.dp(9), ui.dp(14), ui.dp(9));
        pill.setMinHeight(ui.dp(PILL_TOUCH_DP));
        // The visible body is inset inside the 48dp touch target.
        int inset = ui.dp(3);
        // With a 3dp inset top and bottom, a pill at the 48dp minimum shows a 42dp body, and 21dp
        // corners make its ends fully round.
        StatsRenderer.setBackgroundKeepingPadding(pill,
                new RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(ink, rippleAlpha)),
                        new InsetDrawable(body, 0, inset, 0, inset), null));
        return pill;
    }

    /** Outlined "See all" pill; the description names which list it opens. */
    private TextView seeAllPill(int contentDescription) {
        // Outlined body: a 1.5dp stroke blended 16% from the surface toward the text colour.
        GradientDrawable body = ui.rounded(ui.surface, 21);
        body.setStroke(ui.dp(1.5f), ColorUtils.blendARGB(ui.surface, ui.onSurface, 0.16f));
        TextView seeAll = pill(R.string.stats_see_all, 0, body, ui.onSurface, 31);
        seeAll.setContentDescription(StringResolver.get(activity, contentDescription));
        return seeAll;
    }

    private void openFullList(boolean recent) {
        Diagnostics.tap("Stats", "see-all", recent ? "recent" : "top");
        // Blocked without data, while closing or resetting, or while another child is showing.
        if (data == null || closing || resetting || childShowing()) return;
        List<StatsSnapshot.Row> source = recent ? data.recent : data.top;
        if (source.isEmpty()) return;
        StatsRenderer.Row[] shown = recent ? recentRows : topRows;
        ArrayList<StatsRenderer.Row> visible = new ArrayList<>();
        // Passes only the rows on screen, for example 5 rows for 8 entries or 2 rows for 2.
        for (int i = 0; i < Math.min(source.size(), shown.length); i++) visible.add(shown[i]);
        try {
            // The dialog is kept as the child; failures are logged and the page stays as it was.
            child = StatsListDialog.show(activity,
                    recent ? 1 : 0,
                    recent ? recentList : topList, tabs[recent ? TAB_RECENT : TAB_TOP],
                    visible, source, data.localTitles, data.onDevice);
        } catch (Exception e) {
            Diagnostics.w("Stats: see all failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    // ==================================================================
    // Big number
    // ==================================================================

    /** Count the header time from the last shown value up (or down) to the new one. */
    private void countTo(long targetMinutes) {
        // Cancels any running count; counter is nulled first so its end listener does nothing.
        ValueAnimator previous = counter;
        counter = null;
        if (previous != null) { previous.removeAllUpdateListeners(); previous.cancel(); }

        // An interrupted count restarts from the previous target, not from the number shown at
        // that moment.
        long from = shownMinutes;
        shownMinutes = targetMinutes;

        // Animates only when the value changes and animations are on; the first load counts up
        // from 0.
        boolean animate = from != targetMinutes && ValueAnimator.areAnimatorsEnabled();
        // Set before fitBigTime(), so the fit also covers the starting value.
        countFrom = animate ? from : -1;
        fitBigTime();
        ui.reveal(bigTime, ui.duration(from * 60000L), ui.onHeader, true);

        if (!animate) {
            bigTime.setText(ui.duration(targetMinutes * 60000L));
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        counter = animator;
        // 900ms when counting up, 520ms when counting down.
        animator.setDuration(targetMinutes > from ? 900 : 520);
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.addUpdateListener(va -> {
            // For example, from 0 to 125 minutes at a fraction of 0.5 gives 62.5, rounded to 63
            // minutes.
            long shown = Math.round(from + (double) (targetMinutes - from) * (float) va.getAnimatedValue());
            bigTime.setText(ui.duration(shown * 60000L));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the current count clears countFrom and refits.
                if (counter != animator) return;
                countFrom = -1;
                fitBigTime();
            }
        });
        animator.start();
    }

    /** Fit bigTime to the widest string it can show during the count: the value now,
     * where the count started, and the widest hour boundary in between. */
    private void fitBigTime() {
        // Called during header building, before either view may exist.
        if (bigTime == null || headerColumn == null) return;
        String widest = ui.duration(shownMinutes * 60000L);
        if (countFrom >= 0 && countFrom != shownMinutes) {
            widest = wider(widest, ui.duration(countFrom * 60000L));
            long peak = StatsRenderer.lastHourEndBetween(countFrom, shownMinutes);
            if (peak >= 0) widest = wider(widest, ui.duration(peak * 60000L));
        }
        // Largest size 40 or 52 to match the header mode, smallest 26, fitted to the column's
        // current width.
        ui.fitText(bigTime, widest, headerCompact ? 40 : 52, 26, headerColumn.getWidth());
    }

    private String wider(String a, String b) {
        // Measured with the number's own paint; a tie keeps a.
        Paint paint = bigTime.getPaint();
        return paint.measureText(b) > paint.measureText(a) ? b : a;
    }

    // ==================================================================
    // Tab geometry
    // ==================================================================

    private void placeIndicator() {
        View target = tabs[selectedTab];
        // Not measured yet: retry once after layout, unless the page is released or a slide has
        // started by then.
        if (target == null || target.getWidth() == 0) {
            // Not laid out yet: try again after layout.
            if (target != null) target.post(() -> {
                if (!released && tabMotion == null) placeIndicator();
            });
            return;
        }

        ViewGroup.LayoutParams ip = tabIndicator.getLayoutParams();
        // The width is updated only when it differs, which avoids needless layout requests.
        if (ip.width != target.getWidth()) {
            ip.width = target.getWidth();
            tabIndicator.setLayoutParams(ip);
        }
        // The label row fills the bar, so a tab's left edge is the indicator's translation.
        tabIndicator.setTranslationX(target.getLeft());
        tintTabs();
    }

    /** A tab's label darkens the closer the indicator is to it. */
    private void tintTabs() {
        // For example, a tab 100px wide with the indicator 50px from its left gets proximity 0.5,
        // a half blend of the two colours.
        float needle = tabIndicator.getTranslationX();
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = tabs[i];
            // A floor of 1 avoids dividing by zero before layout.
            float width = Math.max(1, tab.getWidth());
            float proximity = 1f - Math.min(1f, Math.abs(needle - tab.getLeft()) / width);
            tab.setTextColor(ColorUtils.blendARGB(ui.muted, ui.onSurface, proximity));
            // Only the chosen tab is marked selected, whatever its tint.
            tab.setSelected(i == selectedTab);
        }
    }

    private void showSelectedTab() {
        // Scroll to the top only when the shown panel actually changes.
        boolean jumped = panels[selectedTab].getVisibility() != View.VISIBLE;
        // Restores full alpha on every panel, since a cancelled slide can leave them partly faded.
        for (int i = 0; i < panels.length; i++) {
            panels[i].setAlpha(1f);
            panels[i].setVisibility(i == selectedTab ? View.VISIBLE : View.GONE);
        }
        if (jumped) scrollContentToTop();
        // Puts the indicator exactly under the selected tab.
        placeIndicator();
    }

    // ==================================================================
    // Helpers
    // ==================================================================

    private Drawable tinted(int resId, int color, int sizeDp) {
        // Returns null when the resource cannot be loaded. mutate() keeps the tint from reaching
        // other users of the same drawable.
        Drawable source = ContextCompat.getDrawable(activity, resId);
        if (source == null) return null;
        Drawable icon = DrawableCompat.wrap(source.mutate());
        DrawableCompat.setTint(icon, color);
        // Bounds are set here because the compound drawable setters use the bounds as given.
        icon.setBounds(0, 0, ui.dp(sizeDp), ui.dp(sizeDp));
        return icon;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private Drawable ripple(int radiusPx) {
        GradientDrawable body = new GradientDrawable();
        body.setColor(Color.WHITE);
        body.setCornerRadius(radiusPx);
        // The white body serves only as the ripple mask, so nothing paints until pressed, and the
        // ripple is clipped to the rounded shape.
        return new RippleDrawable(
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(ui.onSurface, 31)),
                null, body);
    }

}
