/*
 * Shows a popup list of playlists anchored to a view and reports the user's choice through
 * OnPicked. show builds the entries on a background thread, because buildEntries reads the
 * database, then posts to the main thread, where showPopup builds a ListPopupWindow backed by
 * PickerAdapter. Entries are up to two smart playlists with fixed negative ids followed by the
 * stored playlists. A static in-flight flag blocks overlapping requests, and failures are logged
 * rather than thrown, so the worst outcome is that no popup appears.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;

final class PlaylistPicker {

    /**
     * Lower bound for the popup width in dp; converted to pixels in showPopup.
     */
    private static final int MIN_WIDTH_DP = 240;

    /**
     * True from the start of a load until it ends empty, throws, or its posted main-thread task
     * finishes; while true, show returns at once. Volatile because the worker thread clears it.
     */
    private static volatile boolean sShowInFlight = false;

    private PlaylistPicker() {
    }

    interface OnPicked {
        void onPicked(long playlistId, String playlistName);
    }

    /**
     * One popup row; a null name or glyph becomes an empty string so the adapter can set and
     * measure them without null checks.
     */
    private static final class Entry {
        final long id;
        @NonNull final String name;
        @NonNull final String iconGlyph;
        final int iconColor;

        Entry(final long id, final String name, final String iconGlyph, final int iconColor) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.iconGlyph = iconGlyph == null ? "" : iconGlyph;
            this.iconColor = iconColor;
        }
    }

    private static final class PickerAdapter extends ArrayAdapter<Entry> {

        /**
         * Null when the icon font could not be loaded; rows then keep the default font.
         */
        @Nullable private final Typeface faTypeface;
        private final long currentPlaylistId;
        private final LayoutInflater inflater;

        PickerAdapter(@NonNull final Context context,
                      @NonNull final java.util.List<Entry> entries,
                      final long currentPlaylistId) {
            super(context, R.layout.alternativeconstitutionpowerful, entries);
            this.currentPlaylistId = currentPlaylistId;
            this.inflater = LayoutInflater.from(context);
            Typeface tf = null;
            // The font's asset path comes from a string resource; any failure in resolving or
            // loading leaves tf null rather than breaking the adapter.
            try {
                final String assetPath = StringResolver.get(
                        context, R.string.TurnPertjetakanMap);
                tf = TypefaceCache.get(context, assetPath);
            } catch (Exception ignored) {
            }
            this.faTypeface = tf;
            if (tf == null) {
                try {
                    Diagnostics.w(
                            "PlaylistPicker: FA typeface load failed — icons will fall back to system font");
                } catch (Exception ignored) {
                }
            }
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable final View convertView,
                            @NonNull final ViewGroup parent) {
            // Reuses the recycled row when the list supplies one, otherwise inflates the same
            // layout given to the super constructor.
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.alternativeconstitutionpowerful, parent, false);
            }
            final Entry entry = getItem(position);
            // A missing item leaves the row as inflated or recycled, without setting its text.
            if (entry == null) return row;

            final TextView iconView = row.findViewById(R.id.mentionedprotoaustronesianimprovewallace);
            final TextView nameView = row.findViewById(R.id.philippinesnorthclimate);

            if (faTypeface != null) {
                iconView.setTypeface(faTypeface);
            }
            iconView.setText(entry.iconGlyph);
            iconView.setTextColor(entry.iconColor);

            // The playlist currently open is shown in bold; the span covers the whole name, which
            // is never null because Entry replaces null with an empty string.
            if (entry.id == currentPlaylistId) {
                final SpannableString bold = new SpannableString(entry.name);
                bold.setSpan(new StyleSpan(Typeface.BOLD), 0, entry.name.length(), 0);
                nameView.setText(bold);
            } else {
                nameView.setText(entry.name);
            }
            return row;
        }
    }

    static void show(@NonNull final Context context,
                     @NonNull final View anchor,
                     final long currentPlaylistId,
                     @NonNull final OnPicked listener) {
        // Null arguments are ignored despite the annotations, so callers get no popup rather than
        // an exception.
        if (context == null || anchor == null || listener == null) return;
        if (sShowInFlight) return;
        sShowInFlight = true;
        // Entries are built off the main thread because buildEntries queries the database.
        final Thread worker = new Thread(() -> {
            try {
                final java.util.List<Entry> entries = buildEntries(context);
                // Nothing to show, and no main-thread task will run to clear the flag, so it is
                // cleared here.
                if (entries.isEmpty()) {
                    sShowInFlight = false;
                    return;
                }
                // View work must run on the main looper, so the popup is built in a posted task.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    try {
                        // By the time the task runs the anchor may have left its window or the
                        // activity may be closing; in either case the popup is skipped.
                        if (!anchor.isAttachedToWindow()) {
                            Diagnostics.d(
                                    "PlaylistPicker: anchor detached, skip show");
                            return;
                        }
                        if (context instanceof Activity) {
                            final Activity activity = (Activity) context;
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                Diagnostics.d(
                                        "PlaylistPicker: activity gone, skip show");
                                return;
                            }
                        }
                        showPopup(context, anchor, currentPlaylistId, listener, entries);
                    } catch (Exception e) {
                        try {
                            Diagnostics.w(
                                    "PlaylistPicker: show failed: " + e.getMessage());
                        } catch (Exception ignored) {
                            Diagnostics.w(
                                    "PlaylistPicker: show failed");
                        }
                        Logger.printStackTrace(e);
                    } finally {
                        // Cleared whether the popup showed, was skipped or failed, so a later tap
                        // can open it again.
                        sShowInFlight = false;
                    }
                });
            } catch (Exception e) {
                // Loading failed before any task was posted, so the flag must be cleared here.
                sShowInFlight = false;
                try {
                    Diagnostics.w(
                            "PlaylistPicker: load failed: " + e.getMessage());
                } catch (Exception ignored) {
                    Diagnostics.w(
                            "PlaylistPicker: load failed");
                }
                Logger.printStackTrace(e);
            }
        }, "playlist-picker-load");
        worker.start();
    }

    @NonNull
    private static java.util.List<Entry> buildEntries(@NonNull final Context context) {
        // The order of adds sets the popup order: most listened, favorites, then stored playlists
        // as getPlaylists returns them.
        final java.util.List<Entry> entries = new java.util.ArrayList<>();
        int fallbackColor;
        // Without the fallback tint no entry can be colored, so an empty list is returned and show
        // does nothing.
        try {
            fallbackColor = ThemeEngine.subtleIconTint(context, R.color.grey_400);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return entries;
        }

        try {
            // Each source sits in its own try, so one failing source does not remove entries added
            // by the others.
            if (MostListenedSmartPlaylist.isVisible(context)) {
                final int libColor = MostListenedSmartPlaylist.getColor(context);
                // Fixed id -101 marks the most-listened smart playlist; a color of 0 counts as
                // unset and falls back to the grey tint.
                entries.add(new Entry(
                        -101L,
                        MostListenedSmartPlaylist.displayName(context),
                        StringResolver.get(context, R.string.PanaitanInvolvedEthnicities),
                        libColor != 0 ? libColor : fallbackColor));
            }
        } catch (Exception ignored) {
        }

        try {
            if (SmartFavorites.isVisible(context)) {
                final int favColor = SmartFavorites.getColor(context);
                // Fixed id -100 marks the favorites smart playlist, with the same 0-means-unset
                // color rule.
                entries.add(new Entry(
                        -100L,
                        SmartFavorites.displayName(context),
                        StringResolver.get(context, R.string.NearestForcedTaxLot),
                        favColor != 0 ? favColor : fallbackColor));
            }
        } catch (Exception ignored) {
        }

        try {
            final DatabaseHelper repo = DatabaseHelper.getInstance(context);
            final java.util.HashMap<Long, Integer> colorMap = repo.getAllPlaylistColors();
            final java.util.ArrayList<Playlist> playlists = repo.getPlaylists();
            final String localExportLabel = StringResolver.get(context,
                    R.string.NineteenthChurchPublisherThreePravitasari);
            final String remoteExportLabel = StringResolver.get(context,
                    R.string.LinkElaborateOngoing);
            // In limited mode no id counts as synced, so every playlist gets the local label.
            final java.util.Set<Long> remotePlaylistIds =
                    LimitedModeGate.isLimited() ? java.util.Collections.emptySet()
                            : repo.getSyncedPlaylistIds();
            if (playlists != null) {
                for (Playlist pl : playlists) {
                    if (pl == null) continue;
                    final Integer stored = colorMap == null ? null : colorMap.get(pl.getId());
                    // A stored color of 0 and a missing entry both use fallbackColor; for example
                    // colorMap {7 -> 0} gives playlist 7 the grey tint.
                    final int iconColor = (stored != null && stored != 0) ? stored : fallbackColor;
                    // The synced or local label string goes into the entry's icon slot, so it is
                    // what the row's icon view displays.
                    final String extraInfo = remotePlaylistIds.contains(pl.getId())
                            ? remoteExportLabel : localExportLabel;
                    entries.add(new Entry(pl.getId(),
                            pl.getName() != null ? pl.getName() : "",
                            extraInfo,
                            iconColor));
                }
            }
        } catch (Exception ignored) {
        }

        return entries;
    }

    private static void showPopup(@NonNull final Context context,
                                  @NonNull final View anchor,
                                  final long currentPlaylistId,
                                  @NonNull final OnPicked listener,
                                  @NonNull final java.util.List<Entry> entries) {
        try {
            final ListPopupWindow popup = new ListPopupWindow(context, null, androidx.appcompat.R.attr.popupMenuStyle);
            popup.setAdapter(new PickerAdapter(context, entries, currentPlaylistId));
            popup.setAnchorView(anchor);

            // Rounds dp to pixels: at density 2.0, 240 * 2.0 + 0.5 = 480.5, cast to 480; at
            // density 1.5 it gives 360.
            final int minWidthPx = (int) (MIN_WIDTH_DP * context.getResources().getDisplayMetrics().density + 0.5f);
            // The popup is never narrower than the anchor or the minimum; a 300 px anchor at
            // density 2.0 gives 480 px.
            popup.setWidth(Math.max(anchor.getWidth(), minWidthPx));
            popup.setModal(true);

            popup.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    // Guards against positions outside the entry list before indexing it.
                    if (position < 0 || position >= entries.size()) return;
                    final Entry picked = entries.get(position);
                    Diagnostics.tap("PlaylistPicker", "pick",
                            "pid=" + picked.id);
                    // The popup closes before the current-playlist check, so tapping the open
                    // playlist just closes it without calling the listener.
                    popup.dismiss();
                    if (picked.id == currentPlaylistId) return;
                    listener.onPicked(picked.id, picked.name);
                } catch (Exception e) {
                    try {
                        Diagnostics.w(
                                "PlaylistPicker: pick failed: " + e.getMessage());
                    } catch (Exception ignored) {
                        Diagnostics.w(
                                "PlaylistPicker: pick failed");
                    }
                    Logger.printStackTrace(e);
                }
            });
            popup.show();
        } catch (Exception e) {
            // Failures while building or showing the popup are only logged; the caller is not
            // told.
            try {
                Diagnostics.w(
                        "PlaylistPicker: show failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("PlaylistPicker: show failed");
            }
            Logger.printStackTrace(e);
        }
    }
}
