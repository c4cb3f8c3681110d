/*
 * Builds and runs the dialog that saves a stats ranking as a playlist. show lays out a name field
 * and two single-choice chip rows (row count and time window). The chip rows share one-element int
 * holders with a name refresher that keeps the default name in step with the choices. Confirming
 * locks both buttons and calls write, which loads rows, picks a free name and imports them on a
 * single daemon worker thread. write then posts the outcome to the main thread, where an error may
 * be toasted and the Done callback either re-arms the buttons or dismisses the dialog and calls
 * showSaved.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * "Save as playlist" dialog for the stats lists: pick length and time window, confirm the
 * name, then load the rows and import them as a playlist on a background thread.
 */
final class StatsPlaylistDialog {

    /**
     * Callback that write always runs on the main thread, with the saved playlist or null when
     * nothing was saved.
     */
    interface Done {
        void run(@Nullable Saved saved);
    }

    /**
     * Outcome passed from the worker to the main thread: the new playlist id, the name actually
     * used (which may carry a numeric suffix from freeName), and the number of rows the import
     * inserted.
     */
    static final class Saved {
        final long playlistId;
        final String name;
        final int count;

        Saved(long playlistId, String name, int count) {
            this.playlistId = playlistId;
            this.name = name;
            this.count = count;
        }
    }

    /**
     * The chip holders index both arrays, and index 0 is the initial choice, so the first default
     * is 25 rows over all time. WINDOWS values are days, where 0 means no time limit.
     */
    private static final int[] SIZES = {25, 50, 100};
    private static final int[] WINDOWS = {0, 30, 7};
    /**
     * One day is 86,400,000 ms. write multiplies it by the window as a long, so 30 days gives
     * 2,592,000,000 ms, which is past the int range.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000L;

    /**
     * A single worker thread, so saves queued from this class run one at a time in submission
     * order. Daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService BG_EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "myt-stats-playlist");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Used by write to hand results back to the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StatsPlaylistDialog() {
    }

    /**
     * The period is the current month and year, formatted with the locale's best pattern for
     * "LLLLyyyy". Window 0 fills the all-time format with size and period. Any other window also
     * passes its label, so size 50 and window 7 becomes format(window string, 50, seven-day label,
     * period).
     */
    private static String defaultName(Context ctx, int size, int window) {
        String period = new SimpleDateFormat(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "LLLLyyyy"), Locale.getDefault())
                .format(new Date());
        if (window == 0) {
            return String.format(StringResolver.get(ctx, R.string.stats_name_all_time), size, period);
        }
        return String.format(StringResolver.get(ctx, R.string.stats_name_window),
                size, StringResolver.get(ctx, windowLabel(window)), period);
    }

    /**
     * Only 7 and 30 have their own labels; 0 and any other value get the all-time label.
     */
    private static int windowLabel(int window) {
        return window == 7 ? R.string.stats_window_7_days
                : (window == 30 ? R.string.stats_window_30_days
                : R.string.stats_window_all_time);
    }

    /**
     * Returns base when the list is null or no playlist has that name, ignoring case. Otherwise it
     * tries "base 2" through "base 99" and returns the first free one; if "Top" and "top 2" exist,
     * the result is "Top 3". If all 98 suffixes are taken, or listing throws, base is returned
     * unchanged.
     */
    private static String freeName(Context ctx, String base) {
        try {
            List<Playlist> existing =
                    MediaLibrary.getInstance().getPlaylists(ctx);
            if (existing == null || !taken(existing, base)) return base;
            for (int i = 2; i < 100; i++) {
                String candidate = base + " " + i;
                if (!taken(existing, candidate)) return candidate;
            }
            return base;
        } catch (Exception e) {
            // A listing failure must not block saving; fall back to the requested name.
            Diagnostics.w("Stats: playlist name check failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return base;
        }
    }

    /**
     * Case-insensitive match that skips null playlists and null names.
     */
    private static boolean taken(List<Playlist> existing, String name) {
        for (Playlist playlist : existing) {
            if (playlist != null && playlist.getName() != null
                    && playlist.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the dialog and returns it, or null when it could not be shown.
     *
     * @param onSaved invoked when the user opens the saved playlist from the confirmation.
     */
    @Nullable
    static Dialog show(Activity activity, StatsRenderer ui, Map<String, String> titles,
                       View anchor, Runnable onSaved) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_stats_save, null);
        ThemeEngine.tintViewTree(view);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(StringResolver.get(activity, R.string.stats_save_title));
        // The layout's message line is hidden; the scrolling body is inserted in its place further
        // down.
        view.findViewById(R.id.dialog_message).setVisibility(View.GONE);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);

        EditText name = new EditText(activity);
        // A generated id is needed so the label below can point at this field for accessibility.
        name.setId(View.generateViewId());
        name.setSingleLine(true);
        name.setBackgroundResource(R.drawable.bg_text_field);
        name.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        name.setTextSize(15);
        name.setHint(StringResolver.get(activity, R.string.stats_save_name));
        TextView nameLabel = label(activity, ui, R.string.stats_save_name, 0);
        nameLabel.setLabelFor(name.getId());
        body.addView(nameLabel);
        body.addView(name, new LinearLayout.LayoutParams(-1, -2));

        // One-element arrays let the click lambdas in chips change the choice while this method
        // and updateName read it.
        int[] sizeChoice = {0};
        int[] windowChoice = {0};
        // Holds the last generated default name, and stays null until updateName first runs.
        final String[] defaultHolder = new String[1];
        // Refresh the name only while it still holds the generated default.
        Runnable updateName = () -> {
            // Overwrites the field on the first run, or while its text still equals the last
            // default. If the user typed "Gym mix", changing a chip leaves it alone; if the text
            // is still the default, it is regenerated for the new size and window.
            if (defaultHolder[0] == null || name.getText().toString().equals(defaultHolder[0])) {
                name.setText(defaultHolder[0] = defaultName(activity, SIZES[sizeChoice[0]], WINDOWS[windowChoice[0]]));
            }
        };

        body.addView(label(activity, ui, R.string.stats_save_size_label, 12));
        String[] sizeLabels = new String[SIZES.length];
        String[] sizeValues = new String[SIZES.length];
        for (int i = 0; i < SIZES.length; i++) {
            sizeLabels[i] = String.format(StringResolver.get(activity, R.string.stats_save_size_chip), SIZES[i]);
            sizeValues[i] = String.valueOf(SIZES[i]);
        }
        // The raw numbers go in as log values, so taps are logged as "50" rather than the
        // localized chip text.
        body.addView(chips(activity, ui, sizeLabels, sizeChoice, "save/size", sizeValues, updateName));

        body.addView(label(activity, ui, R.string.stats_save_window_label, 6));
        String[] windowLabels = new String[WINDOWS.length];
        String[] windowValues = new String[WINDOWS.length];
        for (int i = 0; i < WINDOWS.length; i++) {
            windowLabels[i] = StringResolver.get(activity, windowLabel(WINDOWS[i]));
            windowValues[i] = String.valueOf(WINDOWS[i]);
        }
        body.addView(chips(activity, ui, windowLabels, windowChoice, "save/window", windowValues, updateName));

        TextView hint = ui.text(12.5f, ui.muted, false);
        hint.setMaxLines(Integer.MAX_VALUE);
        hint.setEllipsize(null);
        hint.setText(StringResolver.get(activity, R.string.stats_save_hint));
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-1, -2);
        hintLp.topMargin = ui.dp(12);
        body.addView(hint, hintLp);

        android.widget.ScrollView scrollView = new android.widget.ScrollView(activity);
        scrollView.addView(body);
        ((ViewGroup) view).addView(scrollView, 1,
                new LinearLayout.LayoutParams(-1, -2, 1f));
        // Runs after both chip rows exist; because the holder is still null, this fills in the
        // initial default name.
        updateName.run();

        TextView cancel = view.findViewById(R.id.dialog_cancel);
        TextView save = view.findViewById(R.id.dialog_confirm);
        cancel.setText(StringResolver.get(activity, R.string.stats_save_cancel));
        save.setText(StringResolver.get(activity, R.string.stats_save_confirm));
        save.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ui.headerStart));
        save.setTextColor(ui.onHeader);

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        }
        // Logs dismissals that come from cancelling the dialog, such as back or an outside touch,
        // rather than from the cancel button.
        dialog.setOnCancelListener(cancelled -> Diagnostics.tap("Stats", "save/dismiss"));

        cancel.setOnClickListener(v -> {
            Diagnostics.tap("Stats", "save/cancel");
            WindowGuard.safeDismiss(dialog);
        });
        save.setOnClickListener(v -> {
            // Whitespace is trimmed. An empty field falls back to a fresh default for the current
            // choices, so the base name is never blank.
            String typed = name.getText().toString().trim();
            String nameBase = typed.isEmpty() ? defaultName(activity, SIZES[sizeChoice[0]], WINDOWS[windowChoice[0]]) : typed;
            int size = SIZES[sizeChoice[0]];
            int window = WINDOWS[windowChoice[0]];
            Diagnostics.tap("Stats", "save/confirm", "size=" + size + " days=" + window);

            // DB resolution runs off the main thread; buttons lock until we know the outcome.
            save.setEnabled(false);
            cancel.setEnabled(false);
            // The callback arrives on the main thread after the worker finishes, whether the save
            // succeeded or failed.
            write(activity, nameBase, size, window, titles, saved -> {
                // On failure with the dialog still open, both buttons are re-armed and the dialog
                // stays up. If the dialog is already gone, a null result just dismisses and
                // returns. Success dismisses the dialog and then shows the confirmation.
                if (saved == null && dialog.isShowing()) {
                    // Failure: re-arm and leave the user's typed name untouched.
                    save.setEnabled(true);
                    cancel.setEnabled(true);
                    return;
                }
                WindowGuard.safeDismiss(dialog);
                if (saved == null) return;
                showSaved(activity, anchor, saved, onSaved);
            });
        });
        // Callers get null when WindowGuard.safeShow reports that the dialog could not be shown.
        return WindowGuard.safeShow(dialog) ? dialog : null;
    }

    /**
     * Single-choice chip row; every click is logged with its value and a changed choice
     * repaints the row and runs {@code onChange}.
     */
    private static View chips(Context ctx, StatsRenderer ui, String[] labels, int[] selected,
                              String dialog, String[] logValues, Runnable onChange) {
        // paint restyles every chip from the shared holder, so exactly the chip at selected[0]
        // looks selected.
        StatsRenderer.FlowRow row = new StatsRenderer.FlowRow(ctx, ui.dp(6), 0, false);
        TextView[] chipViews = new TextView[labels.length];
        Runnable paint = () -> {
            int pad = ui.dp(8);
            for (int i = 0; i < chipViews.length; i++) {
                boolean on = i == selected[0];
                GradientDrawable chip = ui.rounded(on ? ui.accentSoft : ui.card, 10);
                // The selected chip gets a soft accent fill and a 1.5 dp accent stroke. The
                // InsetDrawable pulls the background 8 dp in from the top and bottom, so the drawn
                // pill is shorter than the 48 dp touch area.
                if (on) chip.setStroke(ui.dp(1.5f), ui.accent);
                StatsRenderer.setBackgroundKeepingPadding(chipViews[i], new android.graphics.drawable.InsetDrawable(chip, 0, pad, 0, pad));
                chipViews[i].setTextColor(on ? ui.accentText : ui.muted);
                chipViews[i].setSelected(on);
            }
        };
        for (int i = 0; i < labels.length; i++) {
            TextView chip = ui.text(13f, ui.muted, true);
            chip.setText(labels[i]);
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(ui.dp(48));
            // The vertical padding is 16 dp, which makes room for the 8 dp background inset and
            // still leaves 8 dp around the text.
            chip.setPadding(ui.dp(12), ui.dp(8) + ui.dp(8), ui.dp(12), ui.dp(8) + ui.dp(8));
            final int index = i;
            chip.setOnClickListener(v -> {
                // Every tap is logged, with "(current)" added when the chip is already chosen.
                // Re-tapping then returns early, so onChange and the name refresh do not run.
                Diagnostics.tap("Stats", dialog, logValues[index]
                        + (selected[0] == index ? " (current)" : ""));
                if (selected[0] == index) return;
                selected[0] = index;
                paint.run();
                onChange.run();
            });
            // Selected state isn't visual-only - announce it as a radio choice.
            ViewCompat.setAccessibilityDelegate(chip, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(RadioButton.class.getName());
                    info.setCheckable(true);
                    // Checked state is read from the shared holder whenever the node is built, so
                    // it follows the latest tap.
                    info.setChecked(selected[0] == index);
                }
            });
            row.addView(chip, new ViewGroup.LayoutParams(-2, -2));
            chipViews[i] = chip;
        }
        // The initial paint marks the chip at the starting index before the row is shown.
        paint.run();
        return row;
    }

    /**
     * Builds an all-caps section label with 8 dp below and the given top margin in dp; 0 gives no
     * extra gap.
     */
    private static TextView label(Context ctx, StatsRenderer ui, int stringRes, int topDp) {
        TextView view = ui.text(12f, ui.muted, true);
        view.setAllCaps(true);
        view.setLetterSpacing(0.05f);
        view.setText(StringResolver.get(ctx, stringRes));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = ui.dp(topDp);
        lp.bottomMargin = ui.dp(8);
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Worker thread: load the rows and import them.
     * Main thread: toast on trouble, then hand the {@link Saved} to {@code done} -
     * or null when nothing was saved.
     */
    private static void write(Activity activity, String nameBase, int size, int window,
                              Map<String, String> titles, Done done) {
        // The worker and the error toast use the application context rather than the activity.
        Context appContext = activity.getApplicationContext();
        BG_EXEC.execute(() -> {
            Saved saved = null;
            int errorRes = 0;
            try {
                DatabaseHelper storage = DatabaseHelper.getInstance(appContext);
                // Window 0 reads the all-time ranking. Otherwise the cutoff is now minus window
                // days; for 7 days that is now minus 604,800,000 ms. Both calls take size as the
                // row limit.
                ArrayList<String[]> rows = window == 0
                        ? storage.getStatsRows(false, size)
                        : storage.getTopPlayedSince(System.currentTimeMillis() - (long) window * DAY_MS, size);
                ArrayList<String> urls = new ArrayList<>();
                ArrayList<String> titleList = new ArrayList<>();
                for (String[] row : rows) {
                    // Rows that are null, shorter than two entries, or without an id in slot 0 are
                    // skipped. Slot 1 is passed to displayTitle as the stored title.
                    if (row == null || row.length < 2 || row[0] == null) continue;
                    urls.add(row[0]);
                    String storedTitle = StatsSnapshot.displayTitle(row[0], row[1], titles);
                    // A title equal to the id is no real title; pass null instead.
                    titleList.add(storedTitle.equals(row[0]) ? null : storedTitle);
                }
                // With nothing to save, no import is attempted and the empty message is shown.
                if (urls.isEmpty()) {
                    errorRes = R.string.stats_save_empty;
                } else {
                    // The name check runs here on the worker because it lists the existing
                    // playlists.
                    String safeName = freeName(appContext, nameBase);
                    DatabaseHelper.SharedPlaylistImport result =
                            storage.importSharedPlaylist(safeName, urls, titleList);
                    // A null import result counts as a failure, and saved stays null.
                    if (result == null) {
                        errorRes = R.string.stats_save_failed;
                    } else {
                        saved = new Saved(result.playlistId, safeName, result.insertedCount);
                        // Resolve ids still pending after the import.
                        if (!result.pendingIds.isEmpty()) {
                            PendingIdResolver.resolveAsync(appContext, result.playlistId);
                        }
                        // Announces the new playlist id and inserted count to subscribers of the
                        // default event bus.
                        EventBus.getDefault().post(new Events.PlaylistContentChangedEvent(result.playlistId, result.insertedCount));
                    }
                }
                Diagnostics.i("Stats: save playlist size=" + size + " days=" + window
                        + " rows=" + urls.size() + " ok=" + (saved != null));
            } catch (Exception e) {
                Diagnostics.w("Stats: save playlist failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
                // Any exception from loading or importing is logged and reported with the generic
                // failure message.
                errorRes = R.string.stats_save_failed;
            }
            // Effectively-final copies, so the main-thread lambda can capture them.
            int err = errorRes;
            Saved result = saved;
            MAIN.post(() -> {
                // A toast appears only when an error string was chosen. If the toast itself
                // throws, that is logged and done still runs, so the dialog's buttons are never
                // left locked.
                if (err != 0) {
                    try {
                        Toast.makeText(appContext, StringResolver.get(appContext, err), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Diagnostics.w("Stats: save toast failed: "
                                + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
                done.run(result);
            });
        });
    }

    /** Confirmation snackbar on the anchor (toast without one); the action opens the new playlist tab. */
    private static void showSaved(Activity activity, View anchor, Saved saved, Runnable onOpen) {
        try {
            // Without an anchor that is attached to a window, the snackbar cannot be placed, so
            // the count is shown in a short toast and no open action is offered.
            if (anchor == null || !anchor.isAttachedToWindow()) {
                Toast.makeText(activity, StatsRenderer.count(activity, saved.count,
                        R.string.stats_saved_one, R.string.stats_saved_many), Toast.LENGTH_SHORT).show();
                return;
            }
            Snackbar bar = Snackbar.make(anchor, StatsRenderer.count(activity, saved.count,
                    R.string.stats_saved_one, R.string.stats_saved_many), Snackbar.LENGTH_LONG);
            bar.setAnchorView(anchor);
            bar.setAction(StringResolver.get(activity, R.string.stats_save_open), v -> {
                Diagnostics.tap("Stats", "save/open");
                // The caller's callback runs first; the playlist tab is opened only when the
                // activity is a MainActivity.
                onOpen.run();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).openPlaylistTabFor(saved.playlistId, saved.name);
                }
            });
            bar.show();
        } catch (Exception e) {
            // A failure to show the confirmation is only logged, because the playlist has already
            // been saved.
            Diagnostics.w("Stats: saved snackbar failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }
}
