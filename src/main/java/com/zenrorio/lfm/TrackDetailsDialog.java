package com.zenrorio.lfm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Track-details dialog. Shows what is known about a track: the file's own metadata (artist,
 * album, duration, bitrate, sample rate, resolution, embedded art, on-device size / container /
 * folder), plus the app's own history (download date, last played, play count, listening time,
 * play rank, and the playlists it is in) and a favourite toggle.
 *
 * <p>All file and database reads run on a single background thread; only views are touched on
 * the UI thread, so a slow or broken file can't block the screen. Every value is optional: a file
 * that can't be fully parsed simply yields fewer fields, the {@link MediaMetadataRetriever} is
 * always released, and failures are logged through {@link AppLog#w} instead of crashing.
 */
final class TrackDetailsDialog {

    /** Minimum library size (rank total) for the play rank tile to be shown. */
    private static final int RANK_MIN_LIBRARY = 5;
    /** Edge (px) for grabbed video frames; embedded art is decoded down to at most twice this. */
    private static final int ART_TARGET_PX = 192;

    /** Background thread for metadata extraction so the UI never waits on the file or app DB. */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "myt-track-details"));

    /**
     * Static helpers only, so the class has no instances.
     */
    private TrackDetailsDialog() {
    }

    /**
     * Shows the dialog for {@code video} and fills it in once the background load has finished.
     * {@code libId} 1 marks a video (resolution and frame-grab art).
     */
    static void show(final Context context,
                     final LocalTrack video,
                     final int libId) {
        // Without a context or a track there is nothing to show, so the call does nothing.
        if (context == null || video == null) return;
        try {
            final View view = LayoutInflater.from(context).inflate(
                    R.layout.track_details_dialog, null);
            ThemeEngine.tintViewTree(view);
            final int onSurface = ThemeEngine.colorOrFallback(ColorSlot.ON_SURFACE,
                    ContextCompat.getColor(context, R.color.myTextPrimaryColor));
            final int surface = ThemeEngine.colorOrFallback(ColorSlot.SURFACE,
                    ContextCompat.getColor(context, R.color.mySurfaceColor));
            // The secondary text colour is 62% of the way from surface to on-surface, so it stays
            // readable on either a light or a dark theme.
            final int textSecondary = ColorUtils.blendARGB(surface, onSurface, 0.62f);
            final int primaryTint = ThemeEngine.colorOrFallback(
                    ColorSlot.PRIMARY_ON_SURFACE,
                    ContextCompat.getColor(context, R.color.myPrimaryColor));

            ((TextView) view.findViewById(R.id.details_title))
                    .setText(video.title != null ? video.title : "");
            ((TextView) view.findViewById(R.id.details_loading)).setText(
                    StringResolver.get(context, R.string.track_details_loading));
            styleArtSlot(context, view, libId, surface, onSurface);

            final Button close = view.findViewById(R.id.details_close);
            close.setText(StringResolver.get(context, R.string.track_details_close));

            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(view).create();
            // The dialog window can be null, so the card background is applied only when a window
            // exists.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_card);
            }
            close.setOnClickListener(v -> {
                Diagnostics.tap("TrackDetails", "close");
                WindowGuard.safeDismiss(dialog);
            });
            // The load starts only after the dialog is actually showing. If safeShow fails, no
            // background work is queued.
            if (!WindowGuard.safeShow(dialog)) return;

            final Handler main = new Handler(Looper.getMainLooper());
            // The loader thread keeps only the application context, so a queued or slow load never
            // holds the dialog's context. The original context is used only in the main-thread
            // post.
            final Context appCtx = context.getApplicationContext();
            // The loader has a single thread, so opening several sheets quickly runs their loads
            // one after another, in order.
            loader.execute(() -> {
                final Facts facts = collect(appCtx, video, libId);
                main.post(() -> {
                    try {
                        // The user may close the dialog before the background load finishes. In
                        // that case the results are dropped and the detached views are left alone.
                        if (!dialog.isShowing()) return;
                        bind(context, view, video, facts, onSurface, surface, textSecondary, primaryTint);
                    } catch (Exception e) {
                        try {
                            Diagnostics.w("TrackDetails: bind failed "
                                    + e.getClass().getSimpleName() + ": " + e.getMessage());
                        } catch (Exception ignored) {
                            Diagnostics.w("TrackDetails: bind failed");
                        }
                        Logger.printStackTrace(e);
                    }
                });
            });
        } catch (Exception e) {
            try {
                Diagnostics.w("TrackDetails: show failed "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("TrackDetails: show failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /** Everything the sheet can fill in; every field may be null/0 (= hide that row). */
    private static final class Facts {
        String artist;
        String album;
        long durationMs;
        int bitrateKbps;
        int sampleRateHz;
        int width, height;
        String format;
        long sizeBytes;
        String folder;
        long downloadedAtMs;
        long lastPlayedMs;
        long listenedMs;
        int playCount;
        int rank; // 1-based play rank, 0 = unknown
        int rankTotal;
        boolean favoritable;
        boolean favorited;
        String status; // replaces the local-file line when the file can't be resolved
        Bitmap art;
        List<String> playlists = new ArrayList<>();
    }

    /** Gathers all data off the UI thread. Wrapped so a single bad source can't sink the sheet. */
    private static Facts collect(final Context context,
                                 final LocalTrack video,
                                 final int libId) {
        final Facts f = new Facts();
        try {
            readFileFacts(context, video, libId, f);
            // A known item duration takes precedence over the one read from the file.
            if (video.durationMs > 0) f.durationMs = video.durationMs;

            // Without a content URI, readFileFacts returns at once. A status line is then shown in
            // place of the file-facts line: video file, fully cached, or unavailable.
            if (video.uri == null) {
                f.status = StringResolver.get(context, video.videoFileUri != null
                        ? R.string.track_details_status_video_file
                        : video.cachedFully ? R.string.track_details_status_cached : R.string.track_details_status_unavailable);
            }

            // History from the app's own database.
            final DatabaseHelper db =
                    DatabaseHelper.getInstance(context);
            f.downloadedAtMs = db.getDownloadDate(video.videoId, libId);
            f.playlists = db.getPlaylistNamesForVideo(video.videoId);
            // The favourite toggle is offered only for real YouTube ids and where the feature is
            // visible, so the button never appears where it can't work.
            f.favoritable = isYoutubeVideoId(video.videoId)
                    && SmartFavorites.isVisible(context);
            // The favourite flag is read only when the toggle will be shown.
            if (f.favoritable) f.favorited = db.isFavorited(video.videoId);
            final long[] ts = db.getTrackStatsFor(video.videoId);
            // Clamp the stored long count to int range. A count above 2,147,483,647 shows as that
            // value. The rank lookup below still uses the unclamped ts[0].
            f.playCount = (int) Math.min(Integer.MAX_VALUE, ts[0]);
            f.lastPlayedMs = ts[1];
            f.listenedMs = ts[2];
            // Rank only exists for played tracks. An unplayed track keeps rank 0, which hides the
            // rank tile.
            if (f.playCount > 0) {
                final int[] rl = db.getPlayRankFor(ts[0]);
                f.rank = rl[0];
                f.rankTotal = rl[1];
            }
            return f;
        } catch (Exception e) {
            // Log it and return whatever was gathered so the sheet can still show.
            try {
                Diagnostics.w("TrackDetails: collect failed "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("TrackDetails: collect failed");
            }
            Logger.printStackTrace(e);
            // Whatever was filled in before the failure is still returned. Unset fields keep their
            // 0/null defaults, and their rows stay hidden.
            return f;
        }
    }

    /**
     * Reads the MediaStore row (size / container / folder) and the embedded metadata + art from
     * the file on disk. Every step is independently guarded: a half-downloaded or corrupt file can
     * leave fields unset (-> fewer rows) but never crashes, and the extractor is always released.
     * Runs on the background loader thread.
     */
    private static void readFileFacts(final Context context,
                                      final LocalTrack video,
                                      final int libId,
                                      final Facts f) {
        if (video.uri == null) return;

        // MediaStore: exact on-device size + container + folder. _DATA is the absolute path;
        // relative_path gives a folder on 29+.
        try {
            final List<String> cols = new ArrayList<>();
            cols.add(MediaStore.MediaColumns.DISPLAY_NAME);
            cols.add(MediaStore.MediaColumns.SIZE);
            cols.add(MediaStore.MediaColumns.MIME_TYPE);
            cols.add(MediaStore.MediaColumns.DATA);
            // The RELATIVE_PATH column doesn't exist before API 29, so requesting it there would
            // make the query fail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cols.add(MediaStore.MediaColumns.RELATIVE_PATH);
            }
            try (Cursor c = context.getContentResolver().query(video.uri, cols.toArray(new String[0]),
                    null, null, null)) {
                // Only the first row is read, since a single item URI refers to one file.
                if (c != null && c.moveToFirst()) {
                    final String name = c.getString(0);
                    f.sizeBytes = c.getLong(1);
                    f.format = prettyFormat(c.getString(2), name);
                    final String data = c.getString(3);
                    // The RELATIVE_PATH column is requested only on API 29+. Column indices follow
                    // the order of cols, so index 4 exists only when that column was added.
                    final String relPath = cols.size() > 4 ? c.getString(4) : null;
                    f.folder = folderOf(data, relPath);
                }
            }
        } catch (Exception e) {
            try {
                Diagnostics.w("TrackDetails: MediaStore read failed: "
                        + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("TrackDetails: MediaStore read failed");
            }
            Logger.printStackTrace(e);
        }

        // The real, decoded metadata straight out of the file. setDataSource can throw on a file
        // that's still downloading / truncated, so this is separately guarded and _always_ released.
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(context, video.uri);
            // blankToNull makes a tag that is empty or only whitespace count as absent, so it
            // never produces an empty artist or album segment.
            f.artist = blankToNull(EncodingUtils.fixGarbledEncoding(
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
            f.album = blankToNull(EncodingUtils.fixGarbledEncoding(
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)));
            // This file duration is replaced in collect whenever the item carries its own positive
            // duration.
            f.durationMs = parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            final long bps = parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            // Convert bits per second to rounded kbps, e.g. 128,500 bps becomes 129 kbps. A
            // missing or unparseable value leaves 0, and the row is hidden.
            if (bps > 0) f.bitrateKbps = (int) Math.round(bps / 1000.0);
            // METADATA_KEY_SAMPLERATE only exists from API 31. On older devices the sample rate
            // stays 0 and is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                f.sampleRateHz = (int) parseLong(
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE));
            }
            if (libId == 1) {
                f.width = (int) parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                f.height = (int) parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }
            // Art: the embedded picture first; for a video without one, a frame grab as fallback.
            f.art = decodeArt(mmr.getEmbeddedPicture());
            // Frame grabbing is tried only for videos (libId 1). Audio without embedded art keeps
            // the placeholder.
            if (f.art == null && libId == 1) f.art = grabFrame(mmr);
        } catch (Exception e) {
            // e.g. IllegalArgumentException on a truncated / still-downloading file -- leave whatever
            // was already gathered and show what we have instead of failing the sheet.
            try {
                Diagnostics.w("TrackDetails: metadata parse failed: "
                        + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("TrackDetails: metadata parse failed");
            }
        } finally {
            // Release runs even after a failed setDataSource. A failure inside release is ignored
            // so it can't hide the facts already gathered.
            try {
                mmr.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Binds the collected facts on the UI thread. Views are only ever made visible here, apart
     * from the loading text and the art placeholder. A null or zero fact leaves its view in its
     * inflated state.
     */
    private static void bind(final Context context, final View view,
                             final LocalTrack video, final Facts f,
                             final int onSurface, final int surface,
                             final int textSecondary, final int primaryTint) {
        // Hide the loading text and show the content, then the art if we have any.
        view.findViewById(R.id.details_loading).setVisibility(View.GONE);
        view.findViewById(R.id.details_content).setVisibility(View.VISIBLE);
        if (f.art != null) {
            final ImageView art = view.findViewById(R.id.details_art);
            art.setImageBitmap(f.art);
            art.setVisibility(View.VISIBLE);
            view.findViewById(R.id.details_art_placeholder).setVisibility(View.GONE);
        }

        // Artist -- Album line (only the parts we actually have)
        final String artistAlbum = join(" · ", f.artist, f.album);
        if (artistAlbum != null) {
            final TextView tv = view.findViewById(R.id.details_artist_album);
            tv.setText(artistAlbum);
            tv.setVisibility(View.VISIBLE);
        }

        // Favourite (YouTube tracks only): a live toggle -- tap flips the DB flag and the
        // heart immediately.
        bindFavorite(context, view, video, f, textSecondary, primaryTint);

        // Counts strip: play count / time listened / play rank.
        bindStats(context, view, f, surface, onSurface, textSecondary);

        // Local-file line -- duration, resolution, format, bitrate, sample rate, size; or the
        // reason the file can't be resolved.
        String facts = f.status;
        if (facts == null) {
            final String duration = clock(f.durationMs);
            final String res = (f.width > 0 && f.height > 0)
                    ? String.format(StringResolver.get(context, R.string.track_details_resolution_format), f.width, f.height) : null;
            final String bitrate = f.bitrateKbps > 0
                    ? String.format(StringResolver.get(context, R.string.track_details_bitrate_format), f.bitrateKbps) : null;
            final String rate = f.sampleRateHz > 0
                    ? String.format(StringResolver.get(context, R.string.track_details_sample_rate_format), khz(f.sampleRateHz)) : null;
            final String size = f.sizeBytes > 0 ? Formatter.formatShortFileSize(context, f.sizeBytes) : null;
            facts = join(" · ", duration, res, f.format, bitrate, rate, size);
        }
        if (facts != null) {
            final TextView tv = view.findViewById(R.id.details_file_facts);
            tv.setText(facts);
            tv.setVisibility(View.VISIBLE);
        }

        // Dates: downloaded --> last played.
        bindDates(context, view, f);

        // Playlists + download folder -- small text on the bottom row.
        bindPlaylists(context, view, f, surface, onSurface);
        if (f.folder != null) {
            final TextView tv = view.findViewById(R.id.details_folder);
            tv.setText(f.folder);
            // The folder icon takes the secondary text colour so it matches the text beside it.
            TextViewCompat.setCompoundDrawableTintList(tv, ColorStateList.valueOf(textSecondary));
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders the counts strip: play count, time listened and play rank, all counted on this
     * device. A track that was never played gets a single tile instead.
     */
    private static void bindStats(final Context context, final View view, final Facts f,
                                  final int surface, final int onSurface, final int textSecondary) {
        final LinearLayout row = view.findViewById(R.id.details_stats_row);
        // Clear the strip so it holds only the tiles added by this call.
        row.removeAllViews();
        final int cellBg = ThemeEngine.colorOrFallback(ColorSlot.CHIP_PRESET_BG,
                ColorUtils.blendARGB(surface, onSurface, 0.06f));

        // Never played on this device -> one card instead of a strip of zeros.
        if (f.playCount <= 0) {
            // A null caption hides the caption line, so the "not played" tile is a single line.
            addTile(context, row, cellBg, onSurface, textSecondary,
                    StringResolver.get(context, R.string.track_details_not_played), null);
            return;
        }

        addTile(context, row, cellBg, onSurface, textSecondary,
                StatsRenderer.number(f.playCount),
                StringResolver.get(context, R.string.track_details_plays));
        final String listened = spanned(context, f.listenedMs);
        if (listened != null) {
            addTile(context, row, cellBg, onSurface, textSecondary, listened,
                    StringResolver.get(context, R.string.track_details_listened));
        }
        // The rank is library-relative, so it only shows on a library that isn't trivially small.
        if (f.rank > 0 && f.rankTotal >= RANK_MIN_LIBRARY) {
            addTile(context, row, cellBg, onSurface, textSecondary,
                    String.format(StringResolver.get(context, R.string.track_details_rank_format), f.rank),
                    StringResolver.get(context, R.string.track_details_rank_caption));
        }
    }

    /**
     * One equal-width tile in the counts strip: big readable value over a caption. A null caption
     * renders one line only. Weight 1 = equal cells no matter how many stats fit.
     */
    private static void addTile(final Context context,
                                final LinearLayout row,
                                final int cellBg,
                                final int onSurface,
                                final int textSecondary,
                                final String value,
                                final String caption) {
        final View tile = LayoutInflater.from(context)
                .inflate(R.layout.track_details_stat_tile, row, false);
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(cellBg);
        // A 12 dp corner radius, converted to pixels with the screen density.
        bg.setCornerRadius(context.getResources().getDisplayMetrics().density * 12f);
        tile.setBackground(bg);
        final TextView valueView = tile.findViewById(R.id.stat_value);
        valueView.setText(value);
        valueView.setTextColor(onSurface);
        final TextView captionView = tile.findViewById(R.id.stat_caption);
        if (caption == null) {
            captionView.setVisibility(View.GONE);
        } else {
            captionView.setText(caption);
            captionView.setTextColor(textSecondary);
        }
        final LinearLayout.LayoutParams lp =
                (LinearLayout.LayoutParams) tile.getLayoutParams();
        lp.weight = 1f;
        // Only tiles after the first get an 8 dp start margin, so the gaps sit between tiles and
        // not at the row edge.
        if (row.getChildCount() > 0) {
            lp.setMarginStart(Math.round(context.getResources().getDisplayMetrics().density * 8f));
        }
        tile.setLayoutParams(lp);
        row.addView(tile);
    }

    /**
     * Renders the time row: "downloaded --> last played". A segment is shown only when its side
     * has a date; if neither exists the whole row stays hidden.
     */
    private static void bindDates(final Context context, final View view, final Facts f) {
        final String downloaded = stamp(f.downloadedAtMs);
        final String played = stamp(f.lastPlayedMs);
        if (downloaded == null && played == null) return;

        view.findViewById(R.id.details_dates_row).setVisibility(View.VISIBLE);
        if (downloaded != null) {
            setDateSlot(view, R.id.date_slot_first, R.id.date_label_first,
                    R.id.date_value_first,
                    StringResolver.get(context, R.string.track_details_downloaded), downloaded);
            // With no last-played date, the second slot gets a null label and becomes INVISIBLE,
            // keeping the first segment's position.
            setDateSlot(view, R.id.date_slot_second, R.id.date_label_second,
                    R.id.date_value_second,
                    played != null ? StringResolver.get(context, R.string.track_details_last_played) : null, played);
        } else {
            // No download date: show only the last-played segment in the first slot and drop the
            // second one.
            setDateSlot(view, R.id.date_slot_first, R.id.date_label_first,
                    R.id.date_value_first, StringResolver.get(context, R.string.track_details_last_played), played);
            view.findViewById(R.id.date_slot_second).setVisibility(View.GONE);
        }
    }

    private static void setDateSlot(final View view, final int slotId, final int labelId,
                                    final int valueId, final String label, final String value) {
        final View slot = view.findViewById(slotId);
        if (value == null || label == null) {
            slot.setVisibility(View.INVISIBLE); // keep the slot width so the segments stay centred
            return;
        }
        slot.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(labelId)).setText(label);
        ((TextView) view.findViewById(valueId)).setText(value);
    }

    /**
     * Heart toggle for favouritable tracks: flips at once on tap, then follows the state reported
     * back by the asynchronous toggle. Hidden when the track can't be a favourite.
     */
    private static void bindFavorite(final Context context, final View view,
                                     final LocalTrack video, final Facts f,
                                     final int inactiveTint, final int activeTint) {
        final ImageView fav = view.findViewById(R.id.details_favorite);
        if (!f.favoritable) {
            fav.setVisibility(View.GONE);
            return;
        }
        // A one-element array lets the click listener and the async callback both update the state
        // captured by the lambdas.
        final boolean[] favState = {f.favorited};
        renderHeart(context, fav, favState[0], inactiveTint, activeTint);
        fav.setVisibility(View.VISIBLE);
        fav.setOnClickListener(v -> {
            Diagnostics.tap("TrackDetails", "favorite",
                    favState[0] ? "remove" : "add");
            // Flip the local state and redraw before the database call. The callback then
            // overwrites the state with the value the database reports.
            favState[0] = !favState[0];
            renderHeart(context, fav, favState[0], inactiveTint, activeTint);
            DatabaseHelper.getInstance(context)
                    .toggleFavoriteAsync(video.videoId, video.title, nowFavorite -> {
                        // Reconcile with the state the database reports.
                        favState[0] = nowFavorite;
                        renderHeart(context, fav, nowFavorite, inactiveTint, activeTint);
                    });
        });
    }

    private static void renderHeart(final Context context, final ImageView fav,
                                    final boolean on,
                                    final int inactiveTint, final int activeTint) {
        try {
            fav.setImageResource(on ? R.drawable.ic_heart_filled
                    : R.drawable.ic_heart_outline);
            ImageViewCompat.setImageTintList(fav, ColorStateList.valueOf(on ? activeTint : inactiveTint));
            fav.setContentDescription(StringResolver.get(context, on
                    ? R.string.track_details_unfavorite : R.string.track_details_favorite));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /** Renders a label and one read-only chip per playlist the track is in. */
    private static void bindPlaylists(final Context context, final View view, final Facts f,
                                      final int surface, final int onSurface) {
        if (f.playlists == null || f.playlists.isEmpty()) return;
        final TextView label = view.findViewById(R.id.details_playlists_label);
        label.setText(StringResolver.get(context, R.string.track_details_playlists));
        label.setVisibility(View.VISIBLE);
        view.findViewById(R.id.details_playlists_section).setVisibility(View.VISIBLE);

        final LinearLayout row = view.findViewById(R.id.details_playlists_row);
        row.removeAllViews();
        final int chipBg = ThemeEngine.colorOrFallback(ColorSlot.CHIP_PRESET_BG,
                ColorUtils.blendARGB(surface, onSurface, 0.06f));
        final int chipFg = ThemeEngine.colorOrFallback(ColorSlot.CHIP_PRESET_FG,
                ThemeEngine.colorOrFallback(ColorSlot.PRIMARY_ON_SURFACE,
                        ContextCompat.getColor(context, R.color.myPrimaryColor)));

        final LayoutInflater inflater = LayoutInflater.from(context);
        for (final String name : f.playlists) {
            final TextView chip = (TextView) inflater.inflate(
                    R.layout.track_details_playlist_chip, row, false);
            chip.setText(name);
            chip.setTextColor(chipFg);
            final GradientDrawable bg = new GradientDrawable();
            bg.setColor(chipBg);
            // The radius is larger than any chip's half height, so both ends are drawn fully
            // round.
            bg.setCornerRadius(999f);
            chip.setBackground(bg);
            row.addView(chip);
        }
    }

    private static String blankToNull(final String s) {
        return (s == null || s.trim().isEmpty()) ? null : s;
    }

    /**
     * Null, blank or non-numeric input gives 0, which every caller treats as absent.
     */
    private static long parseLong(final String s) {
        if (s == null) return 0L;
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * A zero or negative duration gives null, so the duration segment is left out.
     */
    private static String clock(final long ms) {
        if (ms <= 0) return null;
        // Example: 3,725,000 ms is 3725 s, shown as 1:02:05. 225,000 ms is shown as 3:45. The
        // hours field appears only from one hour up.
        final long totalSec = ms / 1000;
        final long h = totalSec / 3600, m = (totalSec % 3600) / 60, s = totalSec % 60;
        return h > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
                : String.format(Locale.getDefault(), "%d:%02d", m, s);
    }

    /** Listening time for the counts strip: seconds, minutes, or hours and minutes. */
    private static String spanned(final Context context, final long ms) {
        if (ms <= 0) return null;
        // Example: 45,000 ms shows as 45 seconds, 1,500,000 ms as 25 minutes, and 5,400,000 ms as
        // 1 hour 30 minutes. Under one second the seconds format gets 0.
        final long minutes = ms / 60_000L;
        if (minutes <= 0) {
            return String.format(StringResolver.get(context, R.string.track_details_seconds_format), ms / 1000L);
        }
        if (minutes < 60) {
            return String.format(StringResolver.get(context, R.string.track_details_minutes_format), minutes);
        }
        return String.format(StringResolver.get(context, R.string.track_details_hours_minutes_format), minutes / 60, minutes % 60);
    }

    /** Relative day plus time for today / yesterday, otherwise a medium date. */
    private static String stamp(final long ms) {
        if (ms <= 0) return null;
        try {
            final Date date = new Date(ms);
            // The second test is true when ms falls on yesterday. Only today and yesterday get the
            // relative day name plus a short time. Older stamps, and a relative string that comes
            // back empty, fall through to a medium date.
            if (DateUtils.isToday(ms) || DateUtils.isToday(ms + DateUtils.DAY_IN_MILLIS)) {
                final CharSequence day = DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(),
                        DateUtils.DAY_IN_MILLIS);
                if (day != null && day.length() > 0) {
                    return day + " " + DateFormat
                            .getTimeInstance(DateFormat.SHORT).format(date);
                }
            }
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        } catch (Exception e) {
            return null;
        }
    }

    /** Sample rate as kHz, e.g. "48", "44.1", "96". */
    private static String khz(final int hz) {
        // Whole kHz values print with no decimals: 48,000 Hz gives "48" and 44,100 Hz gives
        // "44.1".
        final double k = hz / 1000.0;
        return k == Math.floor(k) ? String.format(Locale.getDefault(), "%d", (long) k)
                : String.format(Locale.getDefault(), "%.1f", k);
    }

    /** Container from the display name's extension, else the MIME subtype, e.g. "WEBM" / "MP4". */
    private static String prettyFormat(final String mime, final String displayName) {
        try {
            if (displayName != null) {
                final int dot = displayName.lastIndexOf('.');
                // A dot at index 0 or at the end does not count as an extension, so ".mp3" or
                // "song." fall back to the MIME type. Example: "song.m4a" gives "M4A" and
                // "audio/webm" gives "WEBM".
                if (dot > 0 && dot < displayName.length() - 1) {
                    return displayName.substring(dot + 1).toUpperCase(Locale.US);
                }
            }
            if (mime != null) {
                final int slash = mime.lastIndexOf('/');
                // A MIME type with no slash, or ending in one, is returned unchanged.
                return (slash >= 0 && slash < mime.length() - 1)
                        ? mime.substring(slash + 1).toUpperCase(Locale.US) : mime;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    /** The user-visible folder, from the absolute _DATA path or else relative_path (>= 29). */
    private static String folderOf(final String absPath, final String relPath) {
        try {
            if (absPath != null && !absPath.isEmpty()) {
                final int slash = absPath.lastIndexOf('/');
                // Example: "/storage/emulated/0/Music/a.mp3" gives "/storage/emulated/0/Music". A
                // path whose only slash is the leading one is returned whole.
                return slash > 0 ? absPath.substring(0, slash) : absPath;
            }
            if (relPath != null && !relPath.isEmpty()) {
                // Drop the trailing slash, e.g. "Music/Downloads/" becomes "Music/Downloads".
                return relPath.endsWith("/") ? relPath.substring(0, relPath.length() - 1) : relPath;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    /** Joins the non-empty parts with {@code sep}, or null if none. */
    private static String join(final String sep, final String... parts) {
        final StringBuilder sb = new StringBuilder();
        for (final String p : parts) {
            // Null and blank parts are skipped and the rest are trimmed, so the separator never
            // doubles or trails.
            if (p == null || p.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(p.trim());
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** A YouTube videoId: exactly 11 of [A-Za-z0-9_-]; null or anything else is rejected. */
    static boolean isYoutubeVideoId(final String id) {
        if (id == null || id.length() != 11) return false;
        for (int i = 0; i < 11; i++) {
            final char ch = id.charAt(i);
            if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                    || ch == '-' || ch == '_')) return false;
        }
        return true;
    }

    /** Decodes an embedded-art byte array to a bounded bitmap (guards against huge art OOMing). */
    private static Bitmap decodeArt(final byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        try {
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            int sample = 1;
            final int largest = Math.max(o.outWidth, o.outHeight);
            while (largest / sample > ART_TARGET_PX * 2) sample *= 2;
            final BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o2);
        } catch (Exception | OutOfMemoryError e) {
            try {
                Diagnostics.w("TrackDetails: art decode failed");
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * Grabs one frame as the art for a local video that carries no embedded picture. On API 27+
     * the frame is scaled down inside the retriever; otherwise, or when that yields nothing, the
     * full frame is taken.
     */
    private static Bitmap grabFrame(final MediaMetadataRetriever mmr) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // A negative time lets the retriever choose a representative frame. The scaled
                // call keeps the frame within a 192 px box before it reaches memory.
                final Bitmap scaled = mmr.getScaledFrameAtTime(-1,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC, ART_TARGET_PX, ART_TARGET_PX);
                if (scaled != null) return scaled;
            }
            return mmr.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception | OutOfMemoryError e) {
            try {
                Diagnostics.w("TrackDetails: frame grab failed");
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * Tints the art slot through the app theme: the rounded background (clipped to its corners)
     * and the placeholder glyph, which becomes the video glyph for videos.
     */
    private static void styleArtSlot(final Context context, final View view, final int libId,
                                     final int surface, final int onSurface) {
        try {
            // A 10 dp radius. The outline below reuses the same radius so the clip matches the
            // background.
            final int radius = Math.round(10f * context.getResources().getDisplayMetrics().density);
            final View frame = view.findViewById(R.id.details_art_frame);
            final GradientDrawable bg = new GradientDrawable();
            bg.setColor(ThemeEngine.colorOrFallback(ColorSlot.CHIP_PRESET_BG,
                    ColorUtils.blendARGB(surface, onSurface, 0.06f)));
            bg.setCornerRadius(radius);
            frame.setBackground(bg);
            // Clip the content to the rounded outline so square art doesn't show past the corners.
            frame.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(final View v, final Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
                }
            });
            frame.setClipToOutline(true);
            final ImageView placeholder = view.findViewById(R.id.details_art_placeholder);
            // Only videos swap in the video glyph; everything else keeps the layout's placeholder.
            if (libId == 1) placeholder.setImageResource(R.drawable.ic_video_placeholder);
            ImageViewCompat.setImageTintList(placeholder, ColorStateList.valueOf(
                    ThemeEngine.colorOrFallback(ColorSlot.PLAYER_ART_GLYPH,
                            ColorUtils.blendARGB(surface, onSurface, 0.30f))));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }
}
