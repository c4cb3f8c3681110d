/*
 * Shows a popup listing top-played or recently-played tracks. The caller's seed rows render at
 * once, followed by skeleton placeholders. A single background executor reads up to 200 rows from
 * the database, and a second executor then works out which of those tracks are on the device. Both
 * results are posted to the main thread no earlier than 360 ms after opening, and are dropped once
 * the popup's shared released flag is set. Each row's trailing slot shows a download button, a
 * progress bar driven by event-bus download events, or nothing once the track is local. Every
 * dismissal path funnels into one release that runs only once.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

// ══════════════════════════════════════════════
//  Top Played / Recently Played — list view
//
//  Reuses the generic zoom rows and the generic close-down animation.
//  Each row also carries a download button at its trailing edge
//  (idle → progress → hidden on completion).
// ══════════════════════════════════════════════
final class StatsListDialog {
    /**
     * Static-only holder: the class is never instantiated and keeps all per-popup state in locals
     * captured by show's lambdas.
     */
    private StatsListDialog() {}

    /**
     * Only MODE_RECENT is tested in show, so any other value, including MODE_TOP, selects the
     * top-played list, which binds 1-based rank numbers.
     */
    static final int MODE_TOP = 0;
    static final int MODE_RECENT = 1;
    /** Hard cap on the loaded list. */
    private static final int FULL_LIMIT = 200;

    /** Loaded rows and library status are applied no earlier than this long after the popup opened. */
    private static final long APPEND_AFTER_OPEN_MS = 360L;
    /**
     * One worker thread, so list reads from successive popups run one at a time in submission
     * order; it is a daemon so it never keeps the process alive, and it runs just below normal
     * priority.
     */
    private static final ExecutorService BG_EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "myt-stats-list-loader");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * A separate single thread for the library lookup, so a slow device resolution does not delay
     * the next popup's list read on BG_EXEC.
     */
    private static final ExecutorService LIBRARY_EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "myt-stats-list-library");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * Posts loaded results back to the UI thread, because the adapter and its notify calls may
     * only be touched there.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Video ids of the given rows that exist on the device and are not hidden; null when nothing resolved. */
    @Nullable
    private static Set<String> libraryIds(Context context, @Nullable List<StatsSnapshot.Row> rows) {
        // Null on no input, which the caller treats the same as "nothing to apply".
        if (rows == null || rows.isEmpty()) return null;
        try {
            // Null rows and null ids are skipped; duplicate ids are passed through as they are.
            List<String> videoIds = new ArrayList<>(rows.size());
            for (StatsSnapshot.Row row : rows)
                if (row != null && row.videoId != null) videoIds.add(row.videoId);
            // The whole batch is resolved in one call; a null or empty map means no row is known
            // locally.
            Map<String, LocalTrack> trackMap = MediaLibrary.getInstance().resolveTracksByVideoIds(context, videoIds, 0);
            if (trackMap == null || trackMap.isEmpty()) return null;
            HashSet<String> ids = new HashSet<>();
            // A track qualifies only when its LocalTrack reports existsOnDevice and its id is not
            // in the hidden set; a null hidden set hides nothing. Example: a exists, b does not, c
            // exists but is hidden → result {a}.
            Set<String> hiddenVideoIds = DatabaseHelper.getInstance(context).getHiddenVideoIds(0);
            for (Map.Entry<String, LocalTrack> entry : trackMap.entrySet())
                if (entry.getValue() != null && entry.getValue().existsOnDevice && (hiddenVideoIds == null || !hiddenVideoIds.contains(entry.getKey())))
                    ids.add(entry.getKey());
            // This can be an empty set when tracks resolved but none qualified; the caller skips
            // empty the same as null.
            return ids;
        } catch (Exception error) {
            Diagnostics.w("StatsList: library refresh failed: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
            Logger.printStackTrace(error);
            return null;
        }
    }

    /** Position of a video in the given rows, located by video id; -1 when absent. */
    static int positionOf(List<StatsSnapshot.Row> rows, @Nullable String videoId) {
        // Linear scan where the first match wins and null rows are skipped. Example: rows [x,
        // null, y] and id y → 2.
        if (videoId == null || rows == null) return -1;
        for (int position = 0; position < rows.size(); position++) {
            StatsSnapshot.Row candidate = rows.get(position);
            if (candidate != null && videoId.equals(candidate.videoId)) return position;
        }
        return -1;
    }

    /** Starts the standard download flow for one stats row; returns true only if accepted with the audio permission granted. */
    private static boolean requestDownload(Activity activity, String videoId, String title) {
        try {
            // Only MainActivity exposes the remote tracks fragment that runs downloads, so any
            // other activity rejects the request.
            if (!(activity instanceof MainActivity)) return false;
            RemoteTracksFragment remote = ((MainActivity) activity).getRemoteTracksFragment();
            if (remote == null) {
                Diagnostics.w("StatsList: download skipped, remote list not ready");
                return false;
            }
            // The thumbnail and video URLs are built by formatting the id into string-resource
            // templates; the empty string and the two false flags are passed as they stand.
            VideoTrack track = new VideoTrack(activity, title, "",
                    String.format(StringResolver.get(activity, R.string.video_thumbnail_url_format), videoId),
                    String.format(StringResolver.get(activity, R.string.video_url_format), videoId),
                    videoId, false, false);
            // Permission state is read before the download is handed over.
            boolean needAudioPermission = !MainActivity.isAudioPermissionGranted(activity);
            // The download is handed over whether or not permission was granted. When permission
            // was missing the result is false, so the caller leaves the row's button idle instead
            // of showing progress.
            remote.downloadAudio(track);
            if (needAudioPermission) return false;
            // The toast and the true result come only when permission was already held.
            Toast.makeText(activity,
                    StringResolver.get(activity, R.string.download_started), Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception error) {
            Diagnostics.w("StatsList: download request failed: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
            Logger.printStackTrace(error);
            return false;
        }
    }

    /** Live row view looked up at the moment the fade starts (never at build time — rows scroll). */
    private enum Part {THUMB, TITLE, ARTIST}

    /** Resolves a row's live view by video id, or null when the row is offscreen / gone. */
    @Nullable
    private static View rowView(RecyclerView list, RowAdapter adapter, @Nullable String videoId, Part part) {
        // The lookup goes by id, not by the position used at build time, because finishLoading may
        // have replaced or reordered rows since the zoom pairs were registered.
        int position = positionOf(adapter.rows, videoId);
        if (position < 0) return null;
        // Null when that position is not laid out, for example when it has scrolled off. It is
        // also null for a skeleton holder, which is not a RowHolder.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (!(holder instanceof RowAdapter.RowHolder)) return null;
        StatsRenderer.Row row = ((RowAdapter.RowHolder) holder).row;
        switch (part) {
            case TITLE: return row.title;
            // A hidden artist line yields null, so the zoom never targets an invisible view.
            case ARTIST: return row.artist.getVisibility() == View.VISIBLE ? row.artist : null;
            default: return row.thumb;
        }
    }

    /** Maps download lifecycle events of remote tracks to the adapter's rows. */
    static final class DownloadListener {
        private final RowAdapter adapter;
        DownloadListener(RowAdapter adapter) { this.adapter = adapter; }
        /**
         * Every handler runs on the main thread (ThreadMode.MAIN), so each one updates the adapter
         * directly without synchronization.
         */
        @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
        public void onProgress(Events.DownloadProgressEvent event) {
            // Only events with type 0 are handled; every other type is ignored by all five
            // handlers.
            if (event == null || event.type != 0 || event.track == null) return;
            // The value goes straight to setProgress, where a repeat of the stored value causes no
            // rebind.
            adapter.setProgress(event.track.videoId, event.progress);
        }
        @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
        public void onDownloaded(Events.DownloadedEvent event) {
            if (event == null || event.type != 0 || event.trackRemote == null) return;
            // Both the downloaded event and the completed event end in markDownloaded; a second
            // call only re-adds the id and refreshes the row again.
            adapter.markDownloaded(event.trackRemote.videoId);
        }
        @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
        public void onCompleted(Events.DownloadCompletedEvent event) {
            if (event == null || event.type != 0 || event.track == null) return;
            adapter.markDownloaded(event.track.videoId);
        }
        @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
        public void onCancelled(Events.DownloadCancelledEvent event) {
            if (event == null || event.type != 0) return;
            // A cancellation carries only an int id, so the adapter matches it against the hash
            // codes of the ids that are in progress.
            adapter.clearById(event.id);
        }
        @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
        public void onFailed(Events.DownloadFailedEvent event) {
            if (event == null || event.type != 0 || event.track == null) return;
            // -1 removes the progress entry, which brings back the download button for the failed
            // row.
            adapter.setProgress(event.track.videoId, -1);
        }
    }

    /**
     * Adapts a mutable row list, plus trailing skeleton rows while loading, and keeps the
     * per-video download state updated by the listener and by row clicks.
     */
    private static final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_ROW = 0;
        private static final int TYPE_LOADING = 1;
        /** Placeholder skeleton rows appended below the seed while the full list loads. */
        private static final int LOADING_ROWS = 3;
        /**
         * A copy of the seed, so adding to or replacing these rows never touches the caller's
         * list.
         */
        final ArrayList<StatsSnapshot.Row> rows;
        final Activity activity;
        final StatsRenderer ui;
        final boolean recent;
        /** Fallback record of completed downloads when the page set rejects an add. */
        final HashSet<String> downloaded = new HashSet<>();
        /**
         * The caller's set, shared by reference: additions made here are visible to the caller,
         * and it is the main record of which videos count as on device.
         */
        final Set<String> onDevice;
        /** Per-video download progress: 0 for indeterminate, above 0 for a real fill, absent when idle. */
        final HashMap<String, Integer> progress = new HashMap<>();
        /** Captured once per open so rows are bound against the same time. */
        final long now = System.currentTimeMillis();
        /**
         * True until finishLoading runs; while it is true, getItemCount adds LOADING_ROWS
         * placeholders after the real rows.
         */
        boolean loading = true;

        RowAdapter(Activity activity, StatsRenderer ui, boolean recent,
                   List<StatsSnapshot.Row> seed, Set<String> onDevice) {
            this.activity = activity;
            this.ui = ui;
            this.recent = recent;
            this.rows = new ArrayList<>(seed);
            this.onDevice = onDevice;
        }

        /** Adds a local presence to the caller's set; false when that set rejects the add. */
        private boolean addToPage(String videoId) {
            // The caller's set may refuse adds, for example when it is unmodifiable. The exception
            // is logged, and the callers then record the id in downloaded instead.
            try {
                onDevice.add(videoId);
                return true;
            } catch (Exception error) {
                Diagnostics.w("StatsList: page set add failed: "
                        + error.getClass().getSimpleName() + ": " + error.getMessage());
                return false;
            }
        }

        /**
         * Example: 5 seed rows while loading → 8 items, with positions 5 to 7 as skeletons; after
         * loading, exactly rows.size().
         */
        @Override
        public int getItemCount() { return rows.size() + (loading ? LOADING_ROWS : 0); }

        @Override
        public int getItemViewType(int position) {
            return position < rows.size() ? TYPE_ROW : TYPE_LOADING;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Skeleton and real holders both start from the renderer's generic row, sized full
            // width with wrapped height.
            StatsRenderer.Row row = ui.row();
            row.root.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            // A skeleton gets an anonymous ViewHolder and no download slot, which keeps it out of
            // rowView and out of the partial bind.
            if (viewType == TYPE_LOADING) {
                // Placeholder while the real list loads.
                ui.holdRow(row, 0);
                return new RecyclerView.ViewHolder(row.root) {};
            }
            // The same 48dp size is used for the slot and for the button inside it, so the whole
            // slot is the tap target.
            int touch = ui.dp(48);
            row.slot.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams slotLp = new LinearLayout.LayoutParams(touch, touch);
            // The 48dp touch slot sits at the trailing edge with small negative margins.
            slotLp.setMarginStart(0);
            slotLp.setMarginEnd(-ui.dp(6));
            slotLp.topMargin = -ui.dp(1);
            slotLp.bottomMargin = -ui.dp(1);
            row.slot.setLayoutParams(slotLp);

            ImageButton download = new ImageButton(activity);
            download.setImageResource(R.drawable.ic_download);
            // The download icon is tinted with the renderer's accent color.
            download.setColorFilter(ui.accent, PorterDuff.Mode.SRC_IN);
            download.setBackgroundResource(android.R.color.transparent);
            download.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
            row.slot.addView(download, new FrameLayout.LayoutParams(touch, touch));

            // The bar starts hidden; bindDownload shows it only while the row's video has a
            // progress entry.
            android.widget.ProgressBar progress = new android.widget.ProgressBar(
                    activity, null, android.R.attr.progressBarStyleHorizontal);
            // Theme the horizontal bar with custom indeterminate and progress drawables.
            progress.setIndeterminateDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.download_progress_indeterminate));
            progress.setProgressDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.download_progress));
            // With a maximum of 100, a stored value such as 45 fills 45 out of 100.
            progress.setMax(100);
            progress.setVisibility(View.GONE);
            FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(
                    ui.dp(28), ui.dp(28), Gravity.CENTER);
            row.slot.addView(progress, progressLp);
            // The holder keeps direct references to the button and the bar, so later binds need no
            // view lookups.
            return new RowHolder(row, download, progress);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Skeleton holders need no binding.
            if (!(holder instanceof RowHolder)) {
                return;
            }
            RowHolder rowHolder = (RowHolder) holder;
            // Never let one bad row abort RecyclerView's binding pass.
            try {
                StatsSnapshot.Row item = rows.get(position);
                // The rank is position + 1 for top lists (the first row shows 1) and 0 for recent
                // lists; now is the adapter's fixed open time.
                ui.bind(rowHolder.row, item, recent ? 0 : position + 1, recent, now, false);
                bindDownload(rowHolder, item);
                // Tapping the trailing button starts the standard download flow.
                rowHolder.download.setOnClickListener(control -> {
                    Diagnostics.tap("StatsList", "row/download", "id=" + item.videoId);
                    // The row enters the indeterminate state (0) only when the request was
                    // accepted; the listener is replaced on every full bind, so a reused holder
                    // acts on its current item.
                    if (requestDownload(activity, item.videoId, item.title))
                        setProgress(item.videoId, 0);
                });
            } catch (Exception error) {
                // The nested try guards the logging itself, so a failing message build still
                // leaves a plain log line.
                try {
                    Diagnostics.w("StatsList: bind failed pos=" + position
                            + " msg=" + error.getMessage());
                } catch (Exception ignored) {
                    Diagnostics.w("StatsList: bind failed");
                }
                Logger.printStackTrace(error);
            }
        }

        /**
         * An identity token: payloads are compared by reference, not by equals.
         */
        static final Object PAYLOAD_DOWNLOAD = new Object();

        /** Partial bind for download state only when every payload is {@link #PAYLOAD_DOWNLOAD}. */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
                                     @NonNull List<Object> payloads) {
            // Empty payloads mean a full rebind was requested, and skeleton positions never take
            // the partial path.
            boolean downloadOnly = !payloads.isEmpty() && holder instanceof RowHolder && position < rows.size();
            // Any other payload forces a full bind. Example: [PAYLOAD_DOWNLOAD, PAYLOAD_DOWNLOAD]
            // → partial; [PAYLOAD_DOWNLOAD, other] → full.
            for (Object payload : payloads) downloadOnly &= (payload == PAYLOAD_DOWNLOAD);
            if (!downloadOnly) { onBindViewHolder(holder, position); return; }
            try {
                bindDownload((RowHolder) holder, rows.get(position));
            } catch (Exception error) {
                try {
                    Diagnostics.w("StatsList: slot bind failed pos=" + position
                            + " msg=" + error.getMessage());
                } catch (Exception ignored) {
                    Diagnostics.w("StatsList: slot bind failed");
                }
                Logger.printStackTrace(error);
            }
        }

        /** Shows the download button, the progress bar, or nothing once the track is on the device. */
        private void bindDownload(RowHolder holder, StatsSnapshot.Row item) {
            // A missing entry means the video is idle.
            final Integer transientProgress = progress.get(item.videoId);
            boolean inflight = transientProgress != null && transientProgress >= 0;
            boolean completed = isOnDevice(item.videoId);
            // INVISIBLE rather than GONE keeps the button's space in the slot while the progress
            // bar sits centered over it.
            holder.download.setVisibility(inflight || completed ? View.INVISIBLE : View.VISIBLE);
            holder.download.setContentDescription(String.format(
                    StringResolver.get(activity, R.string.download_title_format), item.title));
            holder.progress.setVisibility(inflight ? View.VISIBLE : View.GONE);
            if (inflight) {
                // Zero means no known progress yet: show the indeterminate bar.
                holder.progress.setIndeterminate(transientProgress == 0);
                // The determinate fill is set only for values above 0.
                if (transientProgress > 0) holder.progress.setProgress(transientProgress);
            }
            // The slot collapses only when the video is on device and not in flight, so an
            // in-flight entry keeps it visible.
            holder.row.slot.setVisibility(completed && !inflight ? View.GONE : View.VISIBLE);
            // The second argument to dim is true only for rows that are neither on device nor
            // downloading.
            ui.dim(holder.row, !completed && !inflight);
        }

        /**
         * Both records are checked because an id lands in downloaded only when the shared set
         * refused it.
         */
        private boolean isOnDevice(String videoId) { return downloaded.contains(videoId) || onDevice.contains(videoId); }

        private void notifyRow(String videoId) {
            // Only the first row with a matching id is refreshed, using the download-only payload
            // so just the slot is rebound.
            for (int i = 0; i < rows.size(); i++) if (videoId.equals(rows.get(i).videoId)) {
                notifyItemChanged(i, PAYLOAD_DOWNLOAD);
                break;
            }
        }

        /** Marks library tracks found on the device and clears their progress. */
        void addOnDevice(Set<String> videoIds) {
            // Called with the library lookup's result; ids already on device are skipped, so each
            // row is refreshed at most once per call.
            int updated = 0;
            for (String videoId : videoIds) if (videoId != null && !isOnDevice(videoId)) {
                // Any progress entry is dropped, so the row moves straight to its collapsed
                // on-device state.
                if (!addToPage(videoId)) downloaded.add(videoId);
                progress.remove(videoId);
                notifyRow(videoId);
                updated++;
            }
            // The count appears in the log only when at least one row changed.
            if (updated > 0) Diagnostics.d("StatsList: on device since page scan=" + updated);
        }

        void markDownloaded(String videoId) {
            // Unlike addOnDevice, there is no isOnDevice check here, so the row is always
            // refreshed.
            if (videoId == null) return;
            if (!addToPage(videoId)) downloaded.add(videoId);
            progress.remove(videoId);
            notifyRow(videoId);
        }

        void setProgress(String videoId, int value) {
            if (videoId == null) return;
            // A negative value means stop: the entry is removed, and the row is refreshed only if
            // an entry existed. An unchanged value is ignored; for example, 30 followed by 30
            // triggers one refresh.
            if (value < 0) {
                if (progress.remove(videoId) == null) return;
            } else if (Integer.valueOf(value).equals(progress.get(videoId))) {
                return;
            } else {
                progress.put(videoId, value);
            }
            notifyRow(videoId);
        }

        /** Clears progress of the videos whose id hash equals the given download id. */
        void clearById(int id) {
            // The loop runs over a copy of the keys because setProgress removes from the map.
            // Every in-progress id whose hashCode equals the given id is cleared, including
            // several ids that share a hash.
            for (String videoId : new ArrayList<>(progress.keySet())) {
                if (videoId.hashCode() == id) setProgress(videoId, -1);
            }
        }

        void finishLoading(@Nullable List<StatsSnapshot.Row> loaded) {
            // The skeleton is removed only on the first call, so a repeated call does not announce
            // the removal twice.
            boolean hadSkeleton = loading;
            loading = false;
            int seedCount = rows.size();
            // The placeholders sit right after the seed rows, so their removal starts at
            // seedCount.
            if (hadSkeleton) notifyItemRangeRemoved(seedCount, LOADING_ROWS);
            // The renderer is released whether or not rows arrived.
            ui.release();
            // Null means the read failed; the seed then stays as the final list.
            if (loaded == null) return;
            // An empty full read never removes the seed rows that are already shown.
            if (loaded.isEmpty() && !rows.isEmpty()) {
                // A non-empty seed is kept when the full read is empty. With an empty seed, the
                // empty result flows on and leaves the list empty.
                Diagnostics.w("StatsList: full list empty, keeping seed=" + rows.size());
                return;
            }
            // When the loaded list starts with the seed, update changed rows in place and append the rest.
            boolean extendsSeedPrefix = loaded.size() >= seedCount;
            for (int i = 0; extendsSeedPrefix && i < seedCount; i++)
                extendsSeedPrefix = rows.get(i).videoId.equals(loaded.get(i).videoId);
            if (extendsSeedPrefix) {
                for (int i = 0; i < seedCount; i++) {
                    StatsSnapshot.Row seed = rows.get(i);
                    StatsSnapshot.Row full = loaded.get(i);
                    // A seed row counts as changed when its play count, its last-played time or
                    // its title differs.
                    if (seed.plays != full.plays || seed.lastPlayedMs != full.lastPlayedMs
                            || !seed.title.equals(full.title)) {
                        rows.set(i, full);
                        notifyItemChanged(i);
                    }
                }
                // The rows then take the loaded contents whole, and the tail is announced as an
                // insertion. Example: 2 seed and 5 loaded → 3 rows inserted at position 2.
                rows.clear();
                rows.addAll(loaded);
                notifyItemRangeInserted(seedCount, rows.size() - seedCount);
                return;
            }
            // Otherwise replace the whole list.
            rows.clear();
            rows.addAll(loaded);
            // Positions no longer line up with what is shown, so every row is rebound.
            notifyDataSetChanged();
        }

        /**
         * Used only for real rows; it carries the slot controls created in onCreateViewHolder.
         */
        static final class RowHolder extends RecyclerView.ViewHolder {
            final StatsRenderer.Row row;
            final ImageButton download;
            final ProgressBar progress;
            RowHolder(StatsRenderer.Row row, ImageButton download, ProgressBar progress) {
                super(row.root);
                this.row = row;
                this.download = download;
                this.progress = progress;
            }
        }

        /** Recycled cells must not keep image loads from a previous bind. */
        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // Cancels the thumbnail load of the recycled holder's image view; skeleton holders are
            // skipped and Picasso errors are ignored.
            if (holder instanceof RowHolder)
                try { Picasso.get().cancelRequest(((RowHolder) holder).row.thumb); } catch (Exception ignored) {}
        }

    }

    /**
     * Builds and shows one list popup: the seed rows are shown at once, the full list is loaded
     * in the background and applied after the open delay, then the on-device status of the
     * loaded rows follows. Every way the popup ends runs one release path.
     * Returns null when the dialog could not be shown.
     */
    @Nullable
    static Dialog show(@NonNull Activity activity,
                       int mode,
                       @Nullable View trigger,
                       @Nullable View panel,
                       List<StatsRenderer.Row> zoomRows,
                       List<StatsSnapshot.Row> seed,
                       Map<String, String> trailingByVideo,
                       Set<String> onDevice) {
        // A fresh renderer per popup; it is released in finishLoading and again in releasePopup.
        StatsRenderer overlay = new StatsRenderer(activity);
        boolean recent = mode == MODE_RECENT;
        AppCompatDialog dialog = new AppCompatDialog(activity);

        FrameLayout root = new FrameLayout(activity);
        LinearLayout panelView = new LinearLayout(activity);
        panelView.setOrientation(LinearLayout.VERTICAL);
        // The rounded background plus outline clipping keeps the scrolling list inside the panel's
        // corners.
        panelView.setBackground(overlay.rounded(overlay.surface, 16));
        panelView.setClipToOutline(true);
        StatsRenderer.swallowTapsQuietly(panelView);
        // Size both width and height from the display.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width is 92% of the display capped at 560dp, and height is 80% capped at 620dp. Example:
        // a 1080 px wide display gives round(993.6) = 994 px unless 560dp is smaller.
        int panelWidth = Math.min(Math.round(dm.widthPixels * 0.92f), overlay.dp(560));
        int panelHeight = Math.min(overlay.dp(620), Math.round(dm.heightPixels * 0.80f));
        root.addView(panelView, new FrameLayout.LayoutParams(panelWidth, panelHeight, Gravity.CENTER));
        // Reapply the size cap when the root's geometry changes; only write LayoutParams when they differ.
        root.addOnLayoutChangeListener((view, ll, tt, rr, bb, ol, ot, or, ob) -> {
            // The new bounds are compared with the old ones, so moves that keep the same size are
            // ignored.
            int newWidth = rr - ll;
            int oldWidth = or - ol;
            int newHeight = bb - tt;
            // An unchanged size needs no recalculation.
            if (newWidth == oldWidth && newHeight == ob - ot)
                return;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panelView.getLayoutParams();
            // On the first layout, keep the initial size if it already fits.
            if (oldWidth == 0 && lp.width <= newWidth && lp.height <= newHeight) return;
            // This is the initial formula again, now fed by the root's laid-out size instead of
            // the display metrics.
            int width = Math.min(Math.round(newWidth * 0.92f), overlay.dp(560));
            int height = Math.min(overlay.dp(620), Math.round(newHeight * 0.80f));
            // Skipping equal values avoids a needless layout request from each layout change.
            if (lp.width == width && lp.height == height) return;
            lp.width = width;
            lp.height = height;
            // Apply outside the current layout pass.
            panelView.post(() -> panelView.setLayoutParams(lp));
        });

        // In the header, the title takes the remaining width through weight 1 and the close button
        // has a fixed 48dp size.
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(overlay.dp(20), overlay.dp(14), overlay.dp(8), overlay.dp(14));
        panelView.addView(head);

        TextView title = overlay.text(18, overlay.onSurface, true);
        title.setMaxLines(2);
        // The title follows the mode chosen above.
        title.setText(StringResolver.get(activity, recent ? R.string.recently_played : R.string.top_played));
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageButton close = new ImageButton(activity);
        close.setImageResource(R.drawable.ic_close);
        close.setColorFilter(overlay.muted, PorterDuff.Mode.SRC_IN);
        close.setBackgroundResource(android.R.color.transparent);
        close.setContentDescription(StringResolver.get(activity, R.string.close));
        head.addView(close, new LinearLayout.LayoutParams(overlay.dp(48), overlay.dp(48)));

        View divider = new View(activity);
        // The divider color lies 10% of the way from the surface color toward onSurface.
        divider.setBackgroundColor(ColorUtils.blendARGB(overlay.surface, overlay.onSurface, 0.10f));
        panelView.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, overlay.dp(1)));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setClipToPadding(false);
        list.setPadding(0, overlay.dp(4), 0, overlay.dp(8));

        // The adapter receives the caller's onDevice set by reference, so on-device marks made in
        // the popup land in that set.
        RowAdapter adapter = new RowAdapter(activity, overlay, recent, seed, onDevice);
        list.setAdapter(adapter);
        // Zero height with weight 1 lets the list fill the panel's fixed height below the header
        // and the divider.
        panelView.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        dialog.setContentView(root);
        dialog.setOwnerActivity(activity);
        // The transparent window background lets only the rounded panel draw, while the 40% dim
        // supplies the backdrop.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.40f);
        }

        // Zoom pairs: the row views are resolved live at the moment the fade starts,
        // since rows scroll and recycle.
        DialogMorphTransition zoom = trigger == null ? null
                : new DialogMorphTransition(dialog, panelView, trigger);
        // A morph exists only when a trigger view was given; without one the popup opens and
        // closes plainly.
        if (zoom != null) {
            // The caller's panel morphs into the popup title.
            zoom.addPair(panel, title);
            for (int position = 0; position < zoomRows.size(); position++) {
                // Zoom row i pairs with the seed's video at index i. Zoom rows beyond the seed get
                // a null id, so their targets resolve to null.
                String rowVideoId = position < seed.size() ? seed.get(position).videoId : null;
                StatsRenderer.Row seedRow = zoomRows.get(position);
                zoom.addDeferredPair(seedRow.thumb, () -> rowView(list, adapter, rowVideoId, Part.THUMB));
                zoom.addDeferredPair(seedRow.title, () -> rowView(list, adapter, rowVideoId, Part.TITLE));
                // Artist pairs are registered only when the source artist line is visible.
                if (seedRow.artist.getVisibility() == View.VISIBLE)
                    zoom.addDeferredPair(seedRow.artist, () -> rowView(list, adapter, rowVideoId, Part.ARTIST));
            }
        }
        // Shared by the dismiss paths: outside tap, close button and back.
        final DialogMorphTransition finalZoom = zoom;
        // With a morph, the animation plays first and the dialog is dismissed in its completion
        // callback.
        Runnable dismissNow = () -> {
            if (finalZoom != null) {
                finalZoom.dismiss(() -> WindowGuard.safeDismiss(dialog));
            } else {
                WindowGuard.safeDismiss(dialog);
            }
        };

        // Taps that reach the full-window root dismiss the popup.
        root.setOnClickListener(v -> {
            Diagnostics.tap("StatsList", "dismiss outside");
            dismissNow.run();
        });
        // The backdrop is excluded from accessibility clicks.
        root.setFocusable(false);
        StatsRenderer.hideClickFromAccessibility(root);
        close.setOnClickListener(v -> {
            Diagnostics.tap("StatsList", "close");
            dismissNow.run();
        });
        // Back uses the same dismiss runnable, and the morph is handed over through a supplier.
        dialog.getOnBackPressedDispatcher().addCallback(dialog, new MorphBackCallback(
                "StatsList", true, () -> finalZoom, dismissNow));

        // Download progress / completion arrive on the bus.
        DownloadListener downloadBus = new DownloadListener(adapter);
        // One release path for every way the popup ends; runs once.
        AtomicBoolean released = new AtomicBoolean();
        // compareAndSet makes the body run once, although dismiss, detach and the show failure can
        // each call it.
        Runnable releasePopup = () -> {
            if (!released.compareAndSet(false, true)) return;
            // Unregistering is attempted even if registration never happened; any exception is
            // logged.
            try { org.greenrobot.eventbus.EventBus.getDefault().unregister(downloadBus); }
            catch (Exception error) { Diagnostics.w("StatsList: unregister failed: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage()); }
            if (finalZoom != null) finalZoom.release();
            overlay.release();
        };
        // A normal dismissal releases the popup here.
        dialog.setOnDismissListener(d -> releasePopup.run());
        // Both safeShow's result and the dialog's real state are checked. Either failing releases
        // at once and returns null, before any bus registration or background load.
        if (!WindowGuard.safeShow(dialog) || !dialog.isShowing()) {
            // The dialog never showed: release everything right away.
            releasePopup.run();
            return null;
        }

        // Fill the window.
        try {
            // MATCH_PARENT lets the root cover the window so outside taps land on it, while the
            // panel stays centered at its capped size.
            WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(wlp);
        } catch (Exception e) {
            Diagnostics.w("StatsList: window size failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }

        // Detaching also releases, which covers the window going away without a dismiss callback.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) { releasePopup.run(); }
        });
        // Registered only once the dialog is showing; releasePopup unregisters it.
        try { org.greenrobot.eventbus.EventBus.getDefault().register(downloadBus); }
        catch (Exception error) { Diagnostics.w("StatsList: download events register failed: "
                + error.getClass().getSimpleName() + ": " + error.getMessage());
            Logger.printStackTrace(error); }
        // The morph starts after the bus is registered and before the background load is queued.
        if (zoom != null) zoom.start();

        // Load the full list in the background; apply it no earlier than APPEND_AFTER_OPEN_MS after open.
        long entryStart = SystemClock.uptimeMillis();
        // The application context keeps the background work from holding the activity.
        Context loaderContext = activity.getApplicationContext();
        // Runs on the single loader thread; every result goes back through MAIN.
        BG_EXEC.execute(() -> {
            List<StatsSnapshot.Row> loadedRows = null;
            try {
                // Reads up to FULL_LIMIT rows for the chosen mode and joins them with the caller's
                // trailing map. A failure leaves loadedRows null, which finishLoading treats as
                // keeping the seed.
                loadedRows = StatsSnapshot.rows(DatabaseHelper.getInstance(loaderContext).getStatsRows(recent, FULL_LIMIT), trailingByVideo);
            } catch (Exception loadError) {
                Diagnostics.w("StatsList: load failed: "
                        + loadError.getClass().getSimpleName() + ": " + loadError.getMessage());
                Logger.printStackTrace(loadError);
            }
            // Example: a read that ends 100 ms after opening waits 260 ms; one that ends at 500 ms
            // gets 0 and posts at once.
            long paintDelay = Math.max(0L,
                    APPEND_AFTER_OPEN_MS + entryStart - SystemClock.uptimeMillis());
            List<StatsSnapshot.Row> prepared = loadedRows;
            MAIN.postDelayed(() -> {
                // Results for a popup that has already ended are dropped.
                if (released.get()) return;
                Diagnostics.d("StatsList: loaded mode=" + (recent ? "recent" : "top")
                        + " rows=" + (prepared == null ? -1 : prepared.size()));
                adapter.finishLoading(prepared);
            }, paintDelay);
            // Library status is resolved on a separate executor after the list load.
            try {
                final List<StatsSnapshot.Row> libraryRows = loadedRows;
                // Queued from the loader thread, so the lookup starts only after the list read and
                // uses the same loaded rows, or null when the read failed.
                LIBRARY_EXEC.execute(() -> {
                    if (released.get()) return;
                    Set<String> resolvedVideoIds = libraryIds(loaderContext, libraryRows);
                    // Checked again after the lookup, which may be slow, so an ended popup posts
                    // nothing.
                    if (resolvedVideoIds == null || resolvedVideoIds.isEmpty() || released.get()) return;
                    // The post uses the same open-relative floor as the list result.
                    MAIN.postDelayed(() -> {
                        if (released.get()) return;
                        adapter.addOnDevice(resolvedVideoIds);
                    }, Math.max(0L, entryStart + APPEND_AFTER_OPEN_MS - SystemClock.uptimeMillis()));
                });
            } catch (Exception scheduleError) {
                Diagnostics.w("StatsList: library refresh not scheduled: "
                        + scheduleError.getClass().getSimpleName() + ": " + scheduleError.getMessage());
                Logger.printStackTrace(scheduleError);
            }
        });
        // The dialog returned is already showing, and both background steps continue after this
        // return.
        return dialog;
    }
}
