/*
 * Builds a bottom-sheet dialog that previews two rendered stats cards (page 0 "story", page 1
 * "square") in a ViewPager2 and lets the user save or share the page on screen. show() assembles
 * the views, shows the dialog, then queues both renders on a single daemon thread, and each result
 * returns to the main thread through an AtomicReference sink. The lambdas share state through
 * small arrays: cards, broken, closing, busy and pagerSize. send() writes the chosen bitmap as a
 * JPEG on a second executor, then on the main thread either passes it to
 * PlaylistShareDialogs.saveCardToGallery or opens a share chooser. Teardown runs through one
 * release runnable, reached from dismiss, from a failed show, or from the activity's onDestroy.
 */
package com.zenrorio.lfm;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Bottom sheet for sharing or saving rendered stats cards. */
final class StatsShareSheet {

    /**
     * Age limit in milliseconds for earlier stats_ files in the share cache folder; write()
     * deletes older ones each time it writes a new file.
     */
    private static final long KEEP_RECENT_FILES_MS = 60_000L;
    /**
     * Quality passed to Bitmap.compress for the JPEG output, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 92;
    /**
     * A single thread runs the renders one after another, so the two cards are never rendered in
     * parallel; the daemon flag keeps this thread from holding the process open.
     */
    private static final ExecutorService RENDER_EXEC =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "myt-stats-share");
                t.setDaemon(true);
                return t;
            });
    /**
     * File writes use their own executor, so a save or share is not queued behind a render that is
     * still running.
     */
    private static final ExecutorService SEND_EXEC =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "myt-stats-share-send");
                t.setDaemon(true);
                return t;
            });
    /**
     * Posts render and write results back to the UI thread, where the views and the shared arrays
     * are read and changed.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Receives finished renders on the main thread; show() keeps it in an AtomicReference so
     * release() can clear it and drop results that finish after the sheet closes.
     */
    private interface RenderSink {
        void deliver(int index, @Nullable Bitmap bitmap);
    }

    private StatsShareSheet() {}

    /**
     * Returns null and shows nothing when limited mode is on, when the report is null or empty, or
     * when WindowGuard.safeShow fails; otherwise returns the shown dialog, whose bitmaps arrive
     * later, so both targets start disabled.
     */
    @Nullable
    static Dialog show(Activity activity, StatsSnapshot report) {
        if (LimitedModeGate.isLimited()) return null;
        if (report == null || report.isEmpty()) return null;

        StatsRenderer ui = new StatsRenderer(activity);
        BottomSheetDialog dialog = new BottomSheetDialog(
                activity,
                R.style.SettingsBottomSheetStyle);
        // Both arrays are indexed by page; cards[i] null with broken[i] false means page i is
        // still rendering. closing and busy are one-element arrays so the lambdas below can change
        // them.
        Bitmap[] cards = new Bitmap[2];
        boolean[] broken = new boolean[2];
        boolean[] closing = new boolean[]{false};
        boolean[] busy = new boolean[]{false};

        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ui.surface);
        float r = ui.dp(24f);
        // Radii come in x/y pairs per corner, clockwise from top-left, so only the two top corners
        // are rounded by 24dp.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        sheet.setBackground(bg);
        sheet.setPadding(ui.dp(16f), ui.dp(10f), ui.dp(16f), ui.dp(18f));
        int contentPadding = ui.dp(18f);
        // Sets the bottom padding to 18dp plus the navigation bar inset, replacing the initial
        // value rather than adding to it, so repeated inset dispatches do not pile up; for
        // example, a 48px bar gives 18dp + 48px.
        ViewCompat.setOnApplyWindowInsetsListener(sheet, (v, insets) -> {
            int sideAndTop = v.getPaddingTop();
            int nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(v.getPaddingLeft(), sideAndTop, v.getPaddingRight(),
                    contentPadding + nav);
            return insets;
        });

        android.view.View handle = new android.view.View(activity);
        handle.setBackground(ui.rounded(ui.skeleton, 2f));
        LinearLayout.LayoutParams lpHandle = new LinearLayout.LayoutParams(ui.dp(36f), ui.dp(4f));
        lpHandle.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        lpHandle.bottomMargin = ui.dp(12f);
        sheet.addView(handle, lpHandle);

        TextView title = ui.text(18f, ui.onSurface, true);
        title.setMaxLines(2);
        title.setText(StringResolver.get(activity, R.string.stats_share_title));
        sheet.addView(title);

        // usableSize returns null when there is no window, when the decor view has no size yet, or
        // when measuring fails; display metrics then give the height and width.
        int[] win0 = usableSize(activity.getWindow() == null
                ? null
                : activity.getWindow().peekDecorView());
        int fallbackH = activity.getResources().getDisplayMetrics().heightPixels;
        int targetH0 = pagerHeight(ui, win0 != null ? win0[1] : fallbackH);
        ViewPager2 pager = new ViewPager2(activity);
        int pagerW0 = win0 != null ? win0[0] : activity.getResources().getDisplayMetrics().widthPixels;
        // Holds {height, width} of the pager; the width is the window width minus 48dp, kept at
        // least 1, and the resize listener updates both values.
        final int[] pagerSize = new int[]{targetH0, Math.max(1, pagerW0 - ui.dp(48f))};
        PreviewAdapter adapter = new PreviewAdapter(
                ui,
                targetH0,
                pagerSize[1],
                cards,
                broken);
        pager.setAdapter(adapter);
        LinearLayout.LayoutParams lpPager = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                targetH0);
        lpPager.topMargin = ui.dp(12f);
        sheet.addView(pager, lpPager);

        LinearLayout dots = new LinearLayout(activity);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(android.view.Gravity.CENTER);
        android.view.View[] dotViews = new android.view.View[2];
        for (int i = 0; i < dotViews.length; i++) {
            android.view.View dot = new android.view.View(activity);
            dot.setImportantForAccessibility(
                    android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                    ui.dp(6f),
                    ui.dp(6f));
            dp.setMargins(ui.dp(3f), 0, ui.dp(3f), 0);
            dots.addView(dot, dp);
            dotViews[i] = dot;
        }
        LinearLayout.LayoutParams lpDots = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpDots.topMargin = ui.dp(10f);
        sheet.addView(dots, lpDots);
        // The current page's dot becomes an 18dp-wide pill in the accent color; the others stay
        // 6dp circles in the skeleton color, since a 3dp radius on a 6dp-high view rounds the ends
        // fully.
        Runnable updateDots = () -> {
            for (int i = 0; i < dotViews.length; i++) {
                boolean active = i == pager.getCurrentItem();
                dotViews[i].setBackground(ui.rounded(active ? ui.accent : ui.skeleton, 3f));
                LinearLayout.LayoutParams dp = (LinearLayout.LayoutParams)
                        dotViews[i].getLayoutParams();
                dp.width = ui.dp(active ? 18f : 6f);
                dotViews[i].setLayoutParams(dp);
            }
        };
        updateDots.run();

        // updateDots runs on every selection, but the tap is logged only when the page differs
        // from the last one logged, so selecting the same page again adds no log entry.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            private int shown = pager.getCurrentItem();

            @Override
            public void onPageSelected(int position) {
                updateDots.run();
                if (position == shown) return;
                shown = position;
                Diagnostics.tap(
                        "StatsShare",
                        "page",
                        position == 0 ? "story" : "square");
            }
        });

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpRow.topMargin = ui.dp(18f);
        sheet.addView(row, lpRow);

        // Index 0 is save and index 1 is send. Both are enabled only while the current page has a
        // bitmap and no write is in progress; otherwise they are dimmed to 0.4 alpha.
        android.view.View[] targets = new android.view.View[2];
        Runnable updateTargets = () -> {
            int page = pager.getCurrentItem();
            boolean enabled = page >= 0 && page < cards.length && cards[page] != null && !busy[0];
            for (android.view.View target : targets) {
                // updateTargets can run before both slots are filled, so null slots are skipped.
                if (target == null) continue;
                target.setEnabled(enabled);
                target.setAlpha(enabled ? 1f : 0.4f);
            }
        };
        // Each action reads pager.getCurrentItem() at click time, so it acts on whichever page is
        // visible then.
        targets[0] = target(activity, ui,
                R.drawable.ic_stats_save,
                R.string.stats_share_save,
                () -> send(activity, dialog, cards, pager.getCurrentItem(),
                        true, closing, busy, updateTargets));
        targets[1] = target(activity, ui,
                R.drawable.ic_stats_share,
                R.string.stats_share_send,
                () -> send(activity, dialog, cards, pager.getCurrentItem(),
                        false, closing, busy, updateTargets));
        for (android.view.View target : targets) row.addView(target);
        // Also rerun on every page change, after each render delivery and when busy changes in
        // send().
        updateTargets.run();
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateTargets.run();
            }
        });

        // OverflowScrollView lets the sheet scroll on short windows and stays inert when
        // everything fits.
        OverflowScrollView scroll = new OverflowScrollView(activity);
        scroll.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        scroll.addView(sheet, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        // Skipping the collapsed state opens the sheet fully expanded; if this throws, the failure
        // is logged and the dialog is still shown.
        try {
            dialog.getBehavior().setSkipCollapsed(true);
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        } catch (Exception e) {
            Diagnostics.w(
                    "StatsShare: sheet expand failed: " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }

        // Ignores layout passes that keep the same size. It then recomputes the pager size from
        // the decor view and stores it in pagerSize. The layout params are applied in a post so
        // they are not changed inside the current layout pass, and the posted check skips the work
        // if an earlier post already applied the same size.
        android.view.View.OnLayoutChangeListener resize = (v, l, t, r2, b, ol, ot, or2,
                                                          oldBottom) -> {
            if (b - t == oldBottom - ot && r2 - l == or2 - ol) return;
            int[] win = usableSize(v);
            if (win == null) return;
            int targetH = pagerHeight(ui, win[1]);
            int targetW = Math.max(1, win[0] - ui.dp(48f));
            if (pagerSize[0] == targetH && pagerSize[1] == targetW) return;

            pagerSize[0] = targetH;
            pagerSize[1] = targetW;
            pager.post(() -> {
                if (lpPager.height == pagerSize[0] && adapter.width == pagerSize[1]) return;
                lpPager.height = pagerSize[0];
                pager.setLayoutParams(lpPager);
                adapter.resize(pagerSize[0], pagerSize[1]);
            });
        };
        // Checked before each render starts and passed into ShareCardRenderer.render; release()
        // sets it.
        AtomicBoolean cancelled = new AtomicBoolean();
        DefaultLifecycleObserver[] lifecycleHolder = new DefaultLifecycleObserver[1];
        Context appContext = activity.getApplicationContext();
        // Stores the bitmap, marks the page broken when the render returned null, rebinds only
        // that page, refreshes the targets and shows an error toast on failure.
        AtomicReference<RenderSink> renderSink = new AtomicReference<>((index, bitmap) -> {
            cards[index] = bitmap;
            broken[index] = bitmap == null;
            adapter.notifyItemChanged(index);
            updateTargets.run();
            if (bitmap == null) toast(appContext, R.string.stats_share_error);
        });
        // The guard makes a repeat call, such as dismiss followed by onDestroy, return early once
        // closing is set and the observer is gone. The sink is cleared before the adapter is
        // released, so a render that finishes late cannot rebind the released views. A write
        // already running in send() holds its own bitmap reference, so clearing cards does not
        // affect it.
        Runnable release = () -> {
            if (closing[0] && lifecycleHolder[0] == null) return;

            closing[0] = true;
            cancelled.set(true);
            renderSink.set(null);
            adapter.release();
            Arrays.fill(cards, null);
            if (dialog.getWindow() != null) {
                dialog.getWindow().getDecorView().removeOnLayoutChangeListener(resize);
            }
            if (lifecycleHolder[0] != null && activity instanceof LifecycleOwner) {
                ((LifecycleOwner) activity).getLifecycle().removeObserver(lifecycleHolder[0]);
            }
            lifecycleHolder[0] = null;
        };
        // Cancelling only logs; the dismiss listener, which runs after a cancel too, does the
        // teardown.
        dialog.setOnCancelListener(currentDialog ->
                Diagnostics.tap("StatsShare", "dismiss"));
        dialog.setOnDismissListener(currentDialog -> release.run());

        // If the dialog cannot be shown, release runs before the layout listener or the lifecycle
        // observer are attached, and no renders are queued.
        if (!WindowGuard.safeShow(dialog)) {
            release.run();
            return null;
        }
        // The layout listener is attached to the dialog's decor view only after show, when the
        // window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().addOnLayoutChangeListener(resize);
        }
        if (activity instanceof LifecycleOwner) {
            // Dismisses the sheet when the activity is destroyed, then calls release directly in
            // case dismiss throws or the dialog was not showing.
            lifecycleHolder[0] = new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {
                    try {
                        if (dialog.isShowing()) dialog.dismiss();
                    } catch (Exception e) {
                        Diagnostics.w(
                                "StatsShare: dismiss on destroy failed: " + e.getClass().getSimpleName()
                                        + ": " + e.getMessage());
                    }
                    release.run();
                }
            };
            ((LifecycleOwner) activity).getLifecycle().addObserver(lifecycleHolder[0]);
        }

        Diagnostics.i("StatsShare: open");
        // index is a per-iteration copy for the lambda. The sink is read on the main thread at
        // delivery time, so a result that arrives after release() finds null and is dropped.
        for (int i = 0; i < cards.length; i++) {
            int index = i;
            RENDER_EXEC.execute(() -> {
                if (cancelled.get()) return;

                Bitmap bitmap = ShareCardRenderer.render(
                        appContext,
                        report,
                        index,
                        cancelled);
                MAIN.post(() -> {
                    RenderSink sink = renderSink.get();
                    if (sink != null) sink.deliver(index, bitmap);
                });
            });
        }
        return dialog;
    }

    /**
     * Binds each page as a FrameLayout holding one ImageView sized to the card's aspect ratio. It
     * reads the same cards and broken arrays that show() fills, so notifyItemChanged is enough to
     * show a new result.
     */
    private static final class PreviewAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Bitmap[] cards;
        private final boolean[] broken;
        private final StatsRenderer ui;
        /**
         * waiting holds the bound views still showing the loading state; images holds every view
         * created, so release() can clear their bitmaps.
         */
        private final ArrayList<ImageView> waiting = new ArrayList<>();
        private final ArrayList<ImageView> images = new ArrayList<>();
        /**
         * Pulses alpha from 0.45 to 1 over 900ms, reverses, repeats without end, and applies the
         * value to every waiting view.
         */
        private final ValueAnimator pulse =
                ValueAnimator.ofFloat(0.45f, 1f);
        private int height;
        /**
         * Package-visible because the resize listener compares it with pagerSize before resizing.
         */
        int width;
        private boolean released;

        PreviewAdapter(
                StatsRenderer ui,
                int height,
                int width,
                Bitmap[] cards,
                boolean[] broken) {
            this.ui = ui;
            this.height = height;
            this.width = width;
            this.cards = cards;
            this.broken = broken;
            pulse.setDuration(900L);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.addUpdateListener(a -> {
                float alpha = ((Float) a.getAnimatedValue()).floatValue();
                for (ImageView view : waiting) view.setAlpha(alpha);
            });
        }

        /**
         * Runs the pulse only while the adapter is not released, at least one view is waiting and
         * system animations are enabled; when it stops, waiting views are reset to full alpha so
         * none stays dimmed.
         */
        private void updatePulse() {
            boolean animate = !released
                    && !waiting.isEmpty()
                    && ValueAnimator.areAnimatorsEnabled();
            if (animate && !pulse.isStarted()) pulse.start();
            else if (!animate && pulse.isStarted()) {
                pulse.cancel();
                for (ImageView waitingView : waiting) waitingView.setAlpha(1f);
            }
        }

        @Override
        public int getItemCount() {
            return cards.length;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            ImageView view = (ImageView) frame.getChildAt(0);
            // Fits the card into the page: contentH starts at the pager height minus 8dp and the
            // width follows from the aspect ratio. For example, with contentH 400px and
            // ShareCardRenderer.height returning 1920, the aspect is 0.5625 and the width is
            // 225px; at aspect 1 with a width limit of 300px, the width is clamped to 300 and
            // contentH becomes 300.
            float aspect = 1080f
                    / (float) ShareCardRenderer.height(index);
            int contentH = height - ui.dp(8f);
            int contentW = Math.round(contentH * aspect);
            if (contentW > width) {
                contentW = width;
                contentH = Math.round(contentW / aspect);
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    contentW,
                    contentH,
                    android.view.Gravity.CENTER);
            view.setLayoutParams(lp);
            Bitmap bitmap = cards[index];
            String label = StringResolver.get(view.getContext(),
                    index == 0
                            ? R.string.stats_card_story
                            : R.string.stats_card_square);
            // Three states: rendered (bitmap shown), failed (static skeleton with an error
            // description) and loading (skeleton that pulses).
            if (bitmap != null) {
                waiting.remove(view);
                view.setAlpha(1f);
                view.setBackground(null);
                view.setImageBitmap(bitmap);
                view.setContentDescription(label);
            } else if (broken[index]) {
                waiting.remove(view);
                view.setAlpha(1f);
                view.setImageDrawable(null);
                view.setBackground(ui.rounded(ui.skeleton, 18f));
                view.setContentDescription(String.format(
                        StringResolver.get(view.getContext(),
                                R.string.stats_card_state),
                        label,
                        StringResolver.get(view.getContext(),
                                R.string.stats_share_error)));
            } else {
                view.setImageDrawable(null);
                view.setBackground(ui.rounded(ui.skeleton, 18f));
                view.setContentDescription(String.format(
                        StringResolver.get(view.getContext(),
                                R.string.stats_card_state),
                        label,
                        StringResolver.get(view.getContext(),
                                R.string.stats_card_loading)));
                // The contains check keeps a rebound view from being added to waiting twice.
                if (!waiting.contains(view)) waiting.add(view);
            }
            updatePulse();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull android.view.ViewGroup parent,
                int viewType) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            // Pages fill the pager because ViewPager2 requires its pages to match the parent's
            // size.
            frame.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ui.roundCorners(image, 18f);
            frame.addView(image);
            images.add(image);
            return new RecyclerView.ViewHolder(frame) {
            };
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // A recycled view leaves the waiting list, so the pulse stops if nothing is left to
            // animate.
            waiting.remove((ImageView) ((FrameLayout) holder.itemView).getChildAt(0));
            updatePulse();
        }

        /**
         * Setting released keeps updatePulse from starting the animator again; clearing each image
         * drops the adapter's views' references to the card bitmaps.
         */
        void release() {
            released = true;
            waiting.clear();
            pulse.removeAllUpdateListeners();
            pulse.cancel();
            for (ImageView image : images) image.setImageDrawable(null);
            images.clear();
        }

        /**
         * Rebinds every page so onBindViewHolder recomputes the image size from the new bounds.
         */
        void resize(int height, int width) {
            this.height = height;
            this.width = width;
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    /**
     * Takes the smaller of half the usable height and the usable height minus 230dp, caps it at
     * 420dp and floors it at 120dp. For example, usable 800dp gives min(400, 570) = 400dp, while
     * usable 300dp gives min(150, 70) = 70dp, raised to 120dp.
     */
    private static int pagerHeight(StatsRenderer ui, int usableH) {
        int fixed = ui.dp(230f);
        int cap = Math.round(usableH * 0.5f);
        return Math.max(ui.dp(120f), Math.min(ui.dp(420f), Math.min(cap, usableH - fixed)));
    }

    // Scrolls and intercepts touches only while its content is taller than the viewport.
    private static final class OverflowScrollView extends NestedScrollView {

        OverflowScrollView(Context context) {
            super(context);
        }

        /**
         * Compares the child's height with the viewport inside the vertical padding; with no child
         * it reports no overflow.
         */
        private boolean overflows() {
            android.view.View child = getChildCount() > 0 ? getChildAt(0) : null;
            return child != null
                    && child.getHeight() > getHeight() - getPaddingTop() - getPaddingBottom();
        }

        @Override
        public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
            // When the content fits, touches are not intercepted, so children such as the pager
            // receive drags directly.
            return overflows() && super.onInterceptTouchEvent(event);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Nested scrolling is turned on only while the content overflows; this is checked
            // again after every layout, because a window resize can change the result.
            boolean overflows = overflows();
            if (overflows != isNestedScrollingEnabled()) {
                setNestedScrollingEnabled(overflows);
            }
        }
    }

    /**
     * Builds one action column with a tinted 52dp icon over a label. The whole column is the click
     * target, and its content description comes from the label, while the icon is hidden from
     * accessibility so the label is not read twice.
     */
    private static View target(Context context,
                               StatsRenderer ui,
                               int iconRes,
                               int labelRes,
                               Runnable action) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        column.setPadding(0, ui.dp(4f), 0, ui.dp(4f));
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = ContextCompat.getDrawable(context, iconRes);
        if (drawable != null) {
            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other users of the same resource.
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, ui.onSurface);
            icon.setImageDrawable(drawable);
        }
        icon.setBackground(ui.rounded(ui.card, 26f));
        icon.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        column.addView(icon, new LinearLayout.LayoutParams(
                ui.dp(52f),
                ui.dp(52f)));

        TextView label = ui.text(12f, ui.muted, true);
        label.setText(StringResolver.get(context, labelRes));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ui.dp(6f);
        column.addView(label, lp);
        column.setContentDescription(label.getText());
        column.setClickable(true);
        column.setFocusable(true);
        android.util.TypedValue ripple = new android.util.TypedValue();
        context.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground,
                ripple,
                true);
        // A resourceId of 0 means the attribute resolved to no resource, and the column then keeps
        // no ripple background.
        if (ripple.resourceId != 0) column.setBackgroundResource(ripple.resourceId);
        column.setOnClickListener(v -> action.run());
        // Zero width with weight 1 makes the two columns share the row equally.
        column.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f));
        return column;
    }

    /**
     * Logs every tap, adding " busy" or " rendering" when the tap does nothing. It returns without
     * work when a write is running, the page has no bitmap or limited mode is on. Otherwise it
     * writes the JPEG on SEND_EXEC and finishes on the main thread.
     */
    private static void send(Activity activity,
                             BottomSheetDialog dialog,
                             Bitmap[] cards,
                             int page,
                             boolean save,
                             boolean[] closing,
                             boolean[] busy,
                             Runnable update) {
        String target = save ? "save" : "share";
        Bitmap pageBitmap = page >= 0 && page < cards.length ? cards[page] : null;
        Diagnostics.tap(
                "StatsShare",
                target,
                (page == 0 ? "story" : "square")
                        + (busy[0] ? " busy" : pageBitmap == null ? " rendering" : ""));
        if (busy[0] || pageBitmap == null) return;
        if (LimitedModeGate.isLimited()) return;
        // Before API 29, saving requires WRITE_EXTERNAL_STORAGE. Without it, MainActivity gets
        // requestAudioPermissions and any other activity gets a failure toast; nothing is written
        // in either case.
        if (save && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Diagnostics.i(
                    "StatsShare: save needs storage permission api="
                            + Build.VERSION.SDK_INT);
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).requestAudioPermissions();
            } else {
                toast(activity.getApplicationContext(), R.string.stats_save_failed);
            }
            return;
        }

        // busy is set before the write is queued, so further taps return at the busy check, and
        // update dims both targets at once.
        busy[0] = true;
        update.run();
        Context appContext = activity.getApplicationContext();
        SEND_EXEC.execute(() -> {
            File file = write(appContext, pageBitmap, page);
            MAIN.post(() -> {
                // busy is cleared even when the sheet is closing, but targets are refreshed only
                // while it is open, because release has already detached the views.
                busy[0] = false;
                if (!closing[0]) update.run();
                if (file == null) {
                    toast(appContext, save ? R.string.stats_save_failed
                            : R.string.stats_share_error);
                    return;
                }
                // A save continues even if the sheet has closed, since it needs only the
                // application context; a share stops when the sheet is closing or the activity is
                // finishing or destroyed, because it starts the chooser from the activity.
                if (save) {
                    PlaylistShareDialogs.saveCardToGallery(
                            appContext,
                            file,
                            "stats");
                    return;
                }
                if (closing[0]
                        || activity.isFinishing()
                        || activity.isDestroyed()) return;
                try {
                    Uri uri = FileProviderUris.getUriForIntent(
                            appContext,
                            file);
                    // A null URI ends the share with an error toast instead of sending an empty
                    // intent.
                    if (uri == null) {
                        toast(appContext, R.string.stats_share_error);
                        return;
                    }
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("image/jpeg");
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    // The same URI is also set as ClipData, so the intent's grant flags can cover
                    // the stream for the receiving app.
                    send.setClipData(ClipData.newRawUri(null, uri));
                    FileProviderUris.setPermission(send);
                    // keep the chooser from suggesting this app back to itself
                    Intent chooser = Intent.createChooser(
                            send,
                            StringResolver.get(activity, R.string.share_chooser_title));
                    chooser.putExtra(
                            Intent.EXTRA_EXCLUDE_COMPONENTS,
                            new ComponentName[]{new ComponentName(
                                    appContext,
                                    PlaylistShareImportActivity.class)});
                    activity.startActivity(chooser);
                    // The sheet is dismissed only after the chooser starts; if any step throws,
                    // the sheet stays open and an error toast is shown.
                    WindowGuard.safeDismiss(dialog);
                    Diagnostics.i("StatsShare: sent target=" + target);
                } catch (Exception e) {
                    Diagnostics.w(
                            "StatsShare: send failed target=" + target + ": "
                                    + e.getClass().getSimpleName() + ": " + e.getMessage());
                    Logger.printStackTrace(e);
                    toast(appContext, R.string.stats_share_error);
                }
            });
        });
    }

    @Nullable
    private static int[] usableSize(@Nullable android.view.View host) {
        if (host == null) return null;
        try {
            WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(host);
            Insets insets = rootInsets == null
                    ? Insets.NONE
                    : rootInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            int width = host.getWidth() - insets.left - insets.right;
            int height = host.getHeight() - insets.top - insets.bottom;
            return width > 0 && height > 0 ? new int[]{width, height} : null;
        } catch (Exception e) {
            Diagnostics.w(
                    "StatsShare: window size failed: " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Exceptions from building or showing the toast are logged and swallowed, so callers on the
     * main thread never fail because of a toast.
     */
    private static void toast(Context context, int resId) {
        try {
            Toast.makeText(context, StringResolver.get(context, resId), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Diagnostics.w(
                    "StatsShare: toast failed: " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
        }
    }

    @Nullable
    private static File write(Context appContext, Bitmap bitmap, int index) {
        File file = null;
        try {
            File dir = new File(appContext.getCacheDir(), "share");
            if (!dir.exists() && !dir.mkdirs()) return null;

            long cutoff = System.currentTimeMillis() - KEEP_RECENT_FILES_MS;
            // listFiles returns null if the folder cannot be listed, and the pruning step is then
            // skipped; the results of delete are ignored.
            File[] stale = dir.listFiles((d, name) -> name.startsWith("stats_"));
            if (stale != null) {
                for (File old : stale) if (old.lastModified() < cutoff) old.delete();
            }

            file = new File(dir, "stats_" + (index == 0 ? "story" : "square")
                    + "_" + System.currentTimeMillis() + ".jpg");
            boolean compressed;
            // try-with-resources closes the stream before the compress result is checked and the
            // file is returned.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
            }
            if (!compressed) {
                Diagnostics.w(
                        "StatsShare: compress failed page="
                                + (index == 0 ? "story" : "square")
                                + " len=" + file.length());
                file.delete();
                return null;
            }
            return file;
        } catch (Exception e) {
            Diagnostics.w(
                    "StatsShare: write failed: " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
            Logger.printStackTrace(e);
            if (file != null) file.delete();
            return null;
        }
    }
}
