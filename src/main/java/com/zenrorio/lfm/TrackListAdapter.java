/*
 * Binds a list of local tracks to a RecyclerView, with an optional search row at adapter position
 * 0 that shifts every track position by one. Two lists are kept: dataFull holds every track, and
 * data holds those matching filterQuery, rebuilt by applyFilterInternal whenever either changes.
 * Row taps, icon taps and popup menu choices become LocalTracksListener calls. Play state, edit
 * mode, multi-select, download progress and on-device state reach visible rows as partial-bind
 * payloads. While attached to a RecyclerView the adapter is registered on EventBus for play state,
 * cache completion and theme change events, and titles are folded for search on a background
 * thread after each data load.
 */
package com.zenrorio.lfm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackListAdapter extends SafeNotifyAdapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks through which row actions leave the adapter; the int type passed along is always
     * this adapter's own type field, unchanged.
     */
    interface LocalTracksListener {


        /**
         * Receives dataFull, the whole list even while a filter hides some rows, plus the videoId
         * of the tapped track.
         */
        void onPlay(List<LocalTrack> fullData, String clickedId);
        void onResume(LocalTrack track);

        void onStop(LocalTrack track);


        void onPlayVideo(LocalTrack track);


        void onDelete(LocalTrack track, int type);


        void onAddToPlaylistFromLocalTracks(LocalTrack track);


        void onPlayFileNotFoundError(LocalTrack track, int type);


        void onMoveToTop(LocalTrack track);


        void onTrim(LocalTrack track, int type);


        void onEditTags(LocalTrack track, int type);


        /**
         * Called with the current selection size after each change, and with 0 when multi-select
         * ends.
         */
        void onMultiSelectChanged(int count);


        /**
         * Both flags come from the checkboxes in showDeleteConfirmation; see there for how each
         * combination is derived.
         */
        void onDeleteWithPlaylistOption(LocalTrack track, int type,
                                        boolean removeFromAll, boolean removeFromPlaylist);


        void onPlayNext(LocalTrack track);


        void onAddToQueue(LocalTrack track);


        void onFindSimilarLocal(LocalTrack track);


        void onShareLocal(LocalTrack track);


        void onCopyLinkLocal(LocalTrack track);


        void onDownloadFromMissingLocal(LocalTrack track);


        void onDeleteConfirmation(LocalTrack track, int type);


        void onRenameGhost(LocalTrack track, int type);
    }

    /**
     * Told about raw text edits and the clear button by the search row, and about the outcome of
     * each filter() call.
     */
    interface SearchListener {
        void onSearchChanged(String query);
        void onSearchCleared();

        /**
         * resultCount is the visible track count after filtering, not counting the search row.
         */
        void onFilterApplied(int resultCount, boolean isFiltering);
    }

    /**
     * Views of one track row; holders are reused across tracks, so each bind path must reset every
     * view it touches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView icon;
        com.google.android.material.checkbox.MaterialCheckBox checkbox;
        ProgressBar progressBar;
        TextView handle;
        TextView addToPlaylist;
        ImageView editTags;
        TextView download;
        TextView duration;
        View shadowTop, shadowBottom, accentLeft;

        View playableDot;

        /**
         * Playing-row background built for this holder and reused on later binds until
         * paletteGeneration moves on; starting the generation at -1 makes the first playing bind
         * always build one, since paletteGeneration starts at 0.
         */
        android.graphics.drawable.TransitionDrawable cachedPlayingBg;
        int cachedPlayingBgGeneration = -1;

        ViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.travelinstitutionsiso);
            icon = v.findViewById(R.id.lowbasedsabadibaikependudukan);
            checkbox = v.findViewById(R.id.accountsdifficultpoaceaehimgeorge);
            progressBar = v.findViewById(R.id.finallydispersalmorwoodclassic);
            handle = v.findViewById(R.id.ongoingabanganportugueseinfluential);
            addToPlaylist = v.findViewById(R.id.statisticsvolcanismvolcanism);
            editTags = v.findViewById(R.id.lucasrepubliccoincidesprovidedblitar);
            download = v.findViewById(R.id.akhsanauthorevolution);
            duration = v.findViewById(R.id.factseuropecourts);

            // Apply 'Roboto Mono' to the duration text.
            Typeface robotoMonoTypeface = TypefaceCache.get(duration.getContext(), "RobotoMono-Regular.ttf");
            if (robotoMonoTypeface != null) {
                duration.setTypeface(robotoMonoTypeface);
            }

            shadowTop = v.findViewById(R.id.rayaregencycityosing);
            shadowBottom = v.findViewById(R.id.jauhhegemonypublishertasmaniapleistocene);
            accentLeft = v.findViewById(R.id.interactionsterritorialagriculture);
            playableDot = v.findViewById(R.id.locationsettlersimmigration);

            // Apply the same typeface to the icon, handle, add-to-playlist and download views.
            icon.setTypeface(TypefaceCache.get(icon.getContext(), StringResolver.get(icon.getContext(), R.string.TurnPertjetakanMap)));
            handle.setTypeface(TypefaceCache.get(handle.getContext(), StringResolver.get(handle.getContext(), R.string.TurnPertjetakanMap)));
            addToPlaylist.setTypeface(TypefaceCache.get(addToPlaylist.getContext(), StringResolver.get(addToPlaylist.getContext(), R.string.TurnPertjetakanMap)));
            download.setTypeface(TypefaceCache.get(download.getContext(), StringResolver.get(download.getContext(), R.string.TurnPertjetakanMap)));
        }
    }

    /**
     * Views of the search row; the holder is created once and marked non-recyclable in
     * onCreateViewHolder.
     */
    static class SearchViewHolder extends RecyclerView.ViewHolder {
        EditText searchEditText;
        TextView clearBtn;
        TextView noResults;

        SearchViewHolder(View v) {
            super(v);
            searchEditText = v.findViewById(R.id.acceptedfernscenturytraditionsschlegel);
            clearBtn = v.findViewById(R.id.establishingamongklokkewon);
            noResults = v.findViewById(R.id.grainchavezattributed);
        }
    }

    /**
     * Payload keys for notifyItemChanged; each maps to one block of the payload onBindViewHolder,
     * and several can arrive together in one bind.
     */
    static final String PAYLOAD_EXISTENCE = "existence";
    static final String PAYLOAD_DOWNLOAD_PROGRESS = "download_progress";
    private static final String PAYLOAD_PLAYING = "playing";
    private static final String PAYLOAD_EDIT_MODE = "edit_mode";
    private static final String PAYLOAD_MULTI_SELECT = "multi_select";

    /**
     * Above this many rows in the old or new visible list, setDataAnimated skips DiffUtil and
     * refreshes everything; for example 350 old and 450 new gives 450, over the limit.
     */
    private static final int ANIMATED_DIFF_MAX_ITEMS = 400;

    static final String PAYLOAD_TITLE = "title";

    /**
     * The search row, when enabled, is always position 0; every other position is a track row.
     */
    private static final int VIEW_TYPE_SEARCH = 0;
    private static final int VIEW_TYPE_TRACK = 1;

    /**
     * Shared by all instances; reads a track's favorite state off the main thread while a popup
     * menu is open.
     */
    private static final ExecutorService favStateExecutor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "myt-local-fav-read"));

    /**
     * Visible rows: either a copy of dataFull or the subset whose folded title contains the query.
     * Adapter positions index into this list plus the search offset.
     */
    private List<LocalTrack> data = new ArrayList<>();
    /**
     * Every track the adapter holds, in display order; playback, selection lookup and moveToTop
     * work against it even when rows are hidden.
     */
    private List<LocalTrack> dataFull = new ArrayList<>();

    /**
     * Always trimmed and lowercased with Locale.ROOT by filter(); empty means no filter.
     */
    private String filterQuery = "";
    private boolean longPressOpensPopup = false;

    /**
     * Track id of the playing row, or -1 for none; compared against LocalTrack.id, not videoId.
     */
    private int playingId = -1;

    /**
     * Popup currently shown; the async favorite lookup checks it to skip updating a menu that was
     * dismissed or replaced.
     */
    private PopupMenu activePopup;

    /**
     * Bumped on each theme change so holders rebuild their cached playing background.
     */
    private int paletteGeneration = 0;

    private boolean isPlayingPaused = false;
    private final LocalTracksListener listener;
    private final int type;
    private boolean isEditModeEnabled;
    private boolean isMultiSelectMode;
    /**
     * Selection is keyed by videoId, so it survives filtering and reordering; getSelectedTracks
     * resolves it against dataFull.
     */
    private final Set<String> selectedVideoIds = new HashSet<>();
    private long playlistId;

    private boolean searchEnabled = false;
    SearchListener searchListener;

    private View emptyView;
    private ItemTouchHelper itemTouchHelper;
    private boolean manualDragEnabled;

    /**
     * A single thread, so successive normalisation passes run in order.
     */
    private final java.util.concurrent.ExecutorService normalizeExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Set only after a background pass has folded every title in its snapshot; until then
     * applyFilterInternal folds titles on the fly.
     */
    private volatile boolean titlesNormalized = false;

    /**
     * Whether the current playlist is synced; it hides removal entries in the popup and changes
     * the checkbox layout of the delete dialog, and is reset when the playlist id changes.
     */
    private volatile boolean playlistSyncedCached = false;

    /**
     * While true the empty view stays hidden, so a list still loading does not show as empty.
     */
    private boolean loading = false;

    /**
     * Pending filter task posted on filterHandler; this adapter only removes it, in
     * cancelPendingFilter and on detach.
     */
    Runnable filterRunnable;

    /**
     * When set, the next row tap is swallowed and the flag cleared; dismissing a popup also clears
     * it.
     */
    volatile boolean suppressClick;

    final android.os.Handler filterHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Row tap handler: chooses between selection, resume or stop, and the play paths, checked in
     * this order.
     */
    private final View.OnClickListener myPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Diagnostics.tap("LocalAdapter", "row");
            try {
                // Consumes exactly one tap, then lets later taps through.
                if (suppressClick) {
                    suppressClick = false;
                    return;
                }
                LocalTrack track = (LocalTrack) v.getTag();
                if (track == null) return;
                // In multi-select a tap only toggles the row; nothing plays.
                if (isMultiSelectMode) {
                    Haptics.light(v.getContext());
                    toggleSelection(track.videoId);
                    return;
                }
                // Tapping the playing row toggles it: a paused track resumes, a running one stops.
                // Example: playingId 7 with isPlayingPaused true, tapped on the row whose id is 7,
                // calls onResume.
                if (isPlayingTrack(track)) {
                    if (isPausedTrack(track)) {
                        Diagnostics.d("LocalAdapter: resume track id=" + track.videoId);
                        Haptics.light(v.getContext());
                        listener.onResume(track);
                        return;
                    }
                    Diagnostics.d("LocalAdapter: stop track id=" + track.videoId);
                    Haptics.light(v.getContext());
                    listener.onStop(track);
                    return;
                }
                // Tracks on the device play directly; when type is 1 the file itself must also be
                // present, and playback goes to onPlayVideo rather than onPlay.
                if (track.existsOnDevice) {
                    if (type == 1) {
                        if (!track.exists(v.getContext())) {
                            Diagnostics.w("LocalAdapter: video file not found id=" + track.videoId);
                            listener.onPlayFileNotFoundError(track, type);
                            return;
                        }
                        Diagnostics.d("LocalAdapter: play video id=" + track.videoId);
                        listener.onPlayVideo(track);
                        return;
                    }
                    Diagnostics.d("LocalAdapter: play track id=" + track.videoId);
                    // Clears the new marker before handing off, so the next bind no longer shows
                    // it.
                    track.isNew = false;
                    Haptics.light(v.getContext());
                    listener.onPlay(dataFull, track.videoId);
                    return;
                }
                // The remaining branches cover tracks not on the device, and only type 0 can play
                // them: fully cached first, then those with a video file, then a streaming
                // decision from MissingQueuePolicy.
                if (track.cachedFully && type == 0) {
                    Diagnostics.d("LocalAdapter: play cached-ghost id=" + track.videoId);
                    track.isNew = false;
                    Haptics.light(v.getContext());
                    try {
                        Toast.makeText(v.getContext(),
                                StringResolver.get(v.getContext(), R.string.IntroducedErosionFlowToll),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {}
                    listener.onPlay(dataFull, track.videoId);
                    return;
                }
                if (track.videoFileUri != null && type == 0) {
                    Diagnostics.d("LocalAdapter: play audio-from-video ghost id=" + track.videoId);
                    track.isNew = false;
                    Haptics.light(v.getContext());
                    listener.onPlay(dataFull, track.videoId);
                    return;
                }
                // Any nonzero decision lets a missing track play.
                if (type == 0 && MissingQueuePolicy.remoteDecision(v.getContext()) != 0) {
                    Diagnostics.d("LocalAdapter: auto-stream missing id=" + track.videoId);
                    track.isNew = false;
                    Haptics.light(v.getContext());
                    listener.onPlay(dataFull, track.videoId);
                    return;
                }
                // No route left, which includes every missing track when type is 1.
                Diagnostics.w("LocalAdapter: play file not on device id=" + track.videoId);
                listener.onPlayFileNotFoundError(track, type);
            } catch (Exception e) {
                // Errors are reported rather than rethrown, so one bad row cannot crash the list.
                Diagnostics.e(e);
                Diagnostics.reportCritical(e);
                Logger.printStackTrace(e);
            }
        }
    };

    /**
     * Taps on the row's icon; what they do depends on the current mode.
     */
    private final View.OnClickListener myDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Diagnostics.tap("LocalAdapter", "icon");
            try {
                LocalTrack track = (LocalTrack) v.getTag();
                // In multi-select the icon toggles selection; outside edit mode it starts
                // multi-select, but not while the track is downloading (downloadProgress of 0 or
                // more); in edit mode it asks the listener to confirm deletion.
                if (isMultiSelectMode) {
                    if (track != null) {
                        Haptics.light(v.getContext());
                        toggleSelection(track.videoId);
                    }
                } else if (!isEditModeEnabled) {
                    // Outside edit mode the icon starts multi-select.
                    if (track != null && track.downloadProgress < 0) {
                        Haptics.light(v.getContext());
                        enterMultiSelect(track.videoId);
                    }
                } else if (track != null) {
                    Haptics.medium(v.getContext());
                    listener.onDeleteConfirmation(track, type);
                }
            } catch (Exception e) {
                Diagnostics.e(e);
                Diagnostics.reportCritical(e);
                Logger.printStackTrace(e);
            }
        }
    };

    private final View.OnClickListener myAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Diagnostics.tap("LocalAdapter", "addToPlaylist");
            try {
                // Each button's tag is set to its track on every full bind, so the tag gives the
                // row's current track, or null if the view was never bound.
                LocalTrack track = (LocalTrack) v.getTag();
                if (track != null) {
                    Haptics.light(v.getContext());
                    listener.onAddToPlaylistFromLocalTracks(track);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
    };

    private final View.OnClickListener myDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Diagnostics.tap("LocalAdapter", "download");
            try {
                LocalTrack track = (LocalTrack) v.getTag();
                if (track != null) {
                    Haptics.light(v.getContext());
                    listener.onDownloadFromMissingLocal(track);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
    };

    private final View.OnClickListener myEditTagsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Diagnostics.tap("LocalAdapter", "editTags");
            try {
                LocalTrack track = (LocalTrack) v.getTag();
                if (track != null) {
                    listener.onEditTags(track, type);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
    };

    /**
     * type is fixed for the adapter's life and selects behaviour throughout (video playback, menu
     * items, dialogs); playlistId can change later through setPlaylistId.
     */
    TrackListAdapter(LocalTracksListener listener, int type, long playlistId) {
        this.listener = listener;
        this.type = type;
        this.playlistId = playlistId;
    }

    /**
     * Edit mode and multi-select exclude each other, so enabling edit mode ends any selection
     * first. Every track row, not the search row, is then rebound with PAYLOAD_EDIT_MODE so icons
     * and side buttons animate.
     */
    public void setEditModeEnabled(boolean enabled) {
        isEditModeEnabled = enabled;
        if (enabled && isMultiSelectMode) {
            exitMultiSelect();
        }

        // Example: with the search row and 12 tracks this notifies positions 1 through 12.
        int searchOffset = searchEnabled ? 1 : 0;
        int n = data.size();
        if (n > 0) {
            safeNotify(() ->
                    notifyItemRangeChanged(searchOffset, n, PAYLOAD_EDIT_MODE));
        }
    }

    /**
     * Refused in edit mode or for a null id. Starts a fresh selection holding only this track,
     * rebinds every track row so checkboxes appear, and reports a count of 1.
     */
    void enterMultiSelect(String videoId) {
        if (isEditModeEnabled || videoId == null) return;
        isMultiSelectMode = true;
        selectedVideoIds.clear();
        selectedVideoIds.add(videoId);
        int searchOffset = searchEnabled ? 1 : 0;
        int n = data.size();
        if (n > 0) {
            safeNotify(() ->
                    notifyItemRangeChanged(searchOffset, n, PAYLOAD_MULTI_SELECT));
        }
        listener.onMultiSelectChanged(selectedVideoIds.size());
    }

    /**
     * Reports 0 even when the mode was already off.
     */
    void exitMultiSelect() {
        isMultiSelectMode = false;
        selectedVideoIds.clear();
        int searchOffset = searchEnabled ? 1 : 0;
        int n = data.size();
        if (n > 0) {
            safeNotify(() ->
                    notifyItemRangeChanged(searchOffset, n, PAYLOAD_MULTI_SELECT));
        }
        listener.onMultiSelectChanged(0);
    }

    /**
     * Only the toggled row is rebound, and only if visible; a hidden row's id still changes the
     * set. Removing the last id ends multi-select, which reports 0 instead of the set size.
     */
    void toggleSelection(String videoId) {
        if (!isMultiSelectMode || videoId == null) return;
        if (selectedVideoIds.contains(videoId)) {
            selectedVideoIds.remove(videoId);
        } else {
            selectedVideoIds.add(videoId);
        }

        int searchOffset = searchEnabled ? 1 : 0;
        int n = data.size();
        int pos = -1;
        // Linear search by videoId over the visible rows; pos stays -1 when the row is filtered
        // out.
        for (int i = 0; i < n; i++) {
            if (videoId.equals(data.get(i).videoId)) {
                pos = i + searchOffset;
                break;
            }
        }
        if (pos >= 0) {
            int p = pos;
            safeNotify(() ->
                    notifyItemChanged(p, PAYLOAD_MULTI_SELECT));
        }
        if (selectedVideoIds.isEmpty()) {
            exitMultiSelect();
        } else {
            listener.onMultiSelectChanged(selectedVideoIds.size());
        }
    }

    /**
     * Order follows dataFull, not the order of selection; ids no longer in dataFull are left out.
     */
    List<LocalTrack> getSelectedTracks() {
        List<LocalTrack> selected = new ArrayList<>();
        for (LocalTrack t : dataFull) {
            if (selectedVideoIds.contains(t.videoId)) selected.add(t);
        }
        return selected;
    }

    boolean isMultiSelectMode() {
        return isMultiSelectMode;
    }

    /**
     * Rebuilds data for the new query and maps the size change to notify calls without tracking
     * which rows moved: shrinking removes the tail and rebinds the rest, growing inserts at the
     * tail. Example: 10 rows down to 4 with the search row gives remove(5, 6) then change(1, 4).
     */
    public void filter(String rawQuery) {
        filterQuery = (rawQuery == null) ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        int oldCount = data.size();
        applyFilterInternal();
        int newCount = data.size();
        int searchOffset = searchEnabled ? 1 : 0;
        safeNotify(() -> {
            if (oldCount > newCount) {
                notifyItemRangeRemoved(searchOffset + newCount, oldCount - newCount);
                if (newCount > 0) notifyItemRangeChanged(searchOffset, newCount);
            } else if (newCount > oldCount) {
                notifyItemRangeInserted(searchOffset + oldCount, newCount - oldCount);
                if (oldCount > 0) notifyItemRangeChanged(searchOffset, oldCount);
            } else if (newCount > 0) {
                notifyItemRangeChanged(searchOffset, newCount);
            }
        });
        // Updated after the notify calls; then the listener learns the visible count and whether a
        // filter is active.
        updateEmptyView();
        if (searchListener != null) {
            try { searchListener.onFilterApplied(data.size(), isFiltering()); } catch (Exception ignored) {}
        }
    }

    /**
     * Decomposes to NFD, drops all combining marks, then maps dotless ı, dotted İ and ğ forms that
     * remain. Example: "çığ" becomes c plus cedilla, ı, g plus breve; dropping marks gives "cıg"
     * and the ı mapping gives "cig".
     */
    static String stripDiacritics(String input) {
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
        return normalized.replaceAll("\\p{M}", "")
            .replace('\u0131', 'i')
            .replace('\u0130', 'I')
            .replace('\u011F', 'g')
            .replace('\u011E', 'G');
    }

    /**
     * Folds each title into normalizedTitle on normalizeExecutor, working on a snapshot so later
     * list swaps do not disturb the loop. titlesNormalized is cleared at once so filtering stops
     * trusting earlier folded titles, and is set only after the whole snapshot is done; if the
     * task throws or is rejected, it stays false and filtering folds titles itself.
     */
    private void normalizeInBackground() {
        titlesNormalized = false;
        final List<LocalTrack> snapshot = new ArrayList<>(dataFull);
        try {
            normalizeExecutor.execute(() -> {
                try {
                    for (LocalTrack t : snapshot) {
                        if (t.title != null) {
                            t.normalizedTitle = stripDiacritics(
                                t.title.toLowerCase(Locale.ROOT));
                        }
                    }
                    titlesNormalized = true;
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            });
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Replaces data with a new list rather than editing it in place; null titles never match a
     * non-empty query. The query goes through the same folding as titles, so "cafe" matches
     * "Café".
     */
    private void applyFilterInternal() {
        if (filterQuery.isEmpty()) {
            data = new ArrayList<>(dataFull);
        } else {
            String normalizedQuery = stripDiacritics(filterQuery);
            List<LocalTrack> filtered = new ArrayList<>();
            for (LocalTrack track : dataFull) {
                if (track.title == null) continue;
                String target;
                // Uses the precomputed folded title only once the background pass has finished;
                // otherwise folds on the spot, which gives the same string at more cost per call.
                if (titlesNormalized && track.normalizedTitle != null) {
                    target = track.normalizedTitle;
                } else {
                    target = stripDiacritics(
                        track.title.toLowerCase(Locale.ROOT));
                }
                if (target.contains(normalizedQuery)) {
                    filtered.add(track);
                }
            }
            data = filtered;
        }
    }

    public boolean isFiltering() {
        return !filterQuery.isEmpty();
    }

    void setSearchListener(SearchListener listener) {
        this.searchListener = listener;
    }

    boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * Example: with the search row, adapter position 1 is data index 0, and position 0 gives -1,
     * which the bind methods reject.
     */
    private int toDataIndex(int adapterPos) {
        return adapterPos - (searchEnabled ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        // Example: 20 visible tracks plus the search row gives 21.
        return data.size() + (searchEnabled ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (searchEnabled && position == 0) return VIEW_TYPE_SEARCH;
        return VIEW_TYPE_TRACK;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Search row setup; its listeners are attached only here because the holder is never
        // recycled.
        if (viewType == VIEW_TYPE_SEARCH) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recognisesstrongcanall, parent, false);
            final SearchViewHolder holder = new SearchViewHolder(view);
            // Keeps this holder out of the recycled pool, so the EditText with its focus and typed
            // text is not handed to another position.
            holder.setIsRecyclable(false);

            // Any editor action only drops focus and hides the keyboard; returning true consumes
            // the action.
            holder.searchEditText.setOnEditorActionListener((v, actionId, event) -> {

                v.clearFocus();
                try {
                    android.view.inputmethod.InputMethodManager imm =
                        (android.view.inputmethod.InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception ignored) {}
                return true;
            });

            holder.searchEditText.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A text change only cancels a pending filter task and passes the raw text on;
                    // filtering itself happens when filter() is called.
                    cancelPendingFilter();
                    String query = s.toString();
                    holder.clearBtn.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                    if (searchListener != null) {
                        searchListener.onSearchChanged(query);
                    }
                }
                @Override public void afterTextChanged(android.text.Editable s) {}
            });

            // Clearing empties the field first, which fires onTextChanged and hides this button,
            // then drops focus, hides the keyboard and tells the listener.
            holder.clearBtn.setOnClickListener(v -> {
                Diagnostics.tap("LocalAdapter", "search-clear");
                holder.searchEditText.setText("");
                holder.searchEditText.clearFocus();

                try {
                    android.view.inputmethod.InputMethodManager imm =
                        (android.view.inputmethod.InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(holder.searchEditText.getWindowToken(), 0);
                } catch (Exception ignored) {}
                if (searchListener != null) {
                    searchListener.onSearchCleared();
                }
            });

            return holder;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.issnrespectivelywest, parent, false);

        final ViewHolder holder = new ViewHolder(view);
        // Track row setup: the shared listeners read the track from view tags, so one listener
        // instance serves every holder.
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(myPlayClickListener);
        holder.itemView.setBackgroundResource(R.drawable.aliranrizallistruralikuko);
        holder.itemView.setOnLongClickListener(v -> {
            try {
                // The popup opens only when long press is set to open it or a filter is active,
                // and never in multi-select; returning false leaves the long press unconsumed.
                if (!(longPressOpensPopup || isFiltering()) || isMultiSelectMode) return false;
                LocalTrack track = (LocalTrack) v.getTag();
                if (track != null) {
                    Haptics.light(v.getContext());
                    showPopupMenu(v, track);
                    return true;
                }
                return false;
            } catch (Exception e) {
                try { Diagnostics.w("LocalAdapter: long-press popup failed: " + e.getMessage()); } catch (Exception ig) { Diagnostics.w("LocalAdapter: long-press popup failed"); }
                Logger.printStackTrace(e);
                return false;
            }
        });

        holder.addToPlaylist.setClickable(true);
        holder.addToPlaylist.setOnClickListener(myAddClickListener);

        holder.editTags.setClickable(true);
        holder.editTags.setOnClickListener(myEditTagsClickListener);

        holder.icon.setClickable(true);
        holder.icon.setOnClickListener(myDeleteClickListener);

        holder.download.setOnClickListener(myDownloadListener);

        // The grip consumes every touch event; on ACTION_DOWN it starts a drag only when manual
        // dragging is on, no filter is active and an ItemTouchHelper has been set.
        holder.handle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                Diagnostics.tap("LocalAdapter", "reorder grip");
                if (manualDragEnabled && !isFiltering() && itemTouchHelper != null) {
                    itemTouchHelper.startDrag(holder);
                }
            }
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int adapterPos) {
        // Full bind; every view state is set again because the holder may have shown a different
        // track. Out-of-range positions bind nothing.
        if (getItemViewType(adapterPos) == VIEW_TYPE_SEARCH) return;
        ViewHolder vh = (ViewHolder) holder;

        int pos = toDataIndex(adapterPos);
        if (pos < 0 || pos >= data.size()) return;
        LocalTrack track = data.get(pos);
        boolean isPlaying = isPlayingTrack(track);
        boolean isPaused = isPausedTrack(track);

        vh.textView.setText(track.title);

        // Duration is passed in whole seconds, for example 215000 ms becomes 215; zero or negative
        // durations hide the view.
        if (track.durationMs > 0) {
            vh.duration.setText(SearchLookupTask.getDurationString(track.durationMs / 1000));
            vh.duration.setVisibility(View.VISIBLE);
        } else {
            vh.duration.setVisibility(View.GONE);
        }
        // The row tag is where click handlers and delayed animation callbacks get the track, and
        // how they tell whether the holder was rebound.
        vh.itemView.setTag(track);

        vh.itemView.setSelected(isPlaying);
        // Text, duration and icon fade by existence: 1.0 on the device, 0.65 for a playable ghost,
        // 0.4 otherwise.
        applyRowAlpha(vh, rowAlphaFor(track));

        vh.shadowTop.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        vh.shadowBottom.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        vh.accentLeft.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        if (isPlaying) applyPlayingRowDecorations(vh);
        // The playing background is reused while the palette generation matches;
        // startTransition(0) jumps straight to the playing color, and a paused track dims the
        // highlight to 0.2.
        if (isPlaying) {
            android.graphics.drawable.TransitionDrawable td = vh.cachedPlayingBg;
            if (td == null || vh.cachedPlayingBgGeneration != paletteGeneration) {
                td = buildPlayingRowDrawable(vh.itemView.getContext());
                vh.cachedPlayingBg = td;
                vh.cachedPlayingBgGeneration = paletteGeneration;
            }
            vh.itemView.setBackground(td);
            td.startTransition(0);
            applyHighlightAlpha(vh, isPaused ? PAUSED_HIGHLIGHT_ALPHA : 1.0f);
        } else {
            vh.itemView.setBackgroundResource(R.drawable.aliranrizallistruralikuko);
        }

        vh.handle.setText(StringResolver.get(vh.handle.getContext(), R.string.EnvironmentalVolkenkundeFlourishedPantaiGramedia));
        // The reorder grip shows only in edit mode, when long press does not open the popup and no
        // filter is active.
        vh.handle.setVisibility((isEditModeEnabled && !longPressOpensPopup && !isFiltering()) ? View.VISIBLE : View.GONE);
        vh.textView.setTypeface(null, Typeface.NORMAL);

        vh.download.setTag(track);
        vh.download.setVisibility(View.GONE);
        vh.download.setText(StringResolver.get(vh.download.getContext(), R.string.OfferedGreaterPrinceton));


        vh.addToPlaylist.setTag(track);
        vh.addToPlaylist.setText(StringResolver.get(vh.addToPlaylist.getContext(), R.string.NineteenthChurchPublisherThreePravitasari));
        // Add-to-playlist is an edit-mode control, hidden when playlistId is -5.
        vh.addToPlaylist.setVisibility((isEditModeEnabled && playlistId != -5L)
                ? View.VISIBLE : View.GONE);

        vh.editTags.setTag(track);
        // Tag editing needs a content uri, so tracks without one never show the button or its
        // description.
        vh.editTags.setVisibility((isEditModeEnabled && track.uri != null) ? View.VISIBLE : View.GONE);
        vh.editTags.setContentDescription(
                (isEditModeEnabled && track.uri != null)
                        ? StringResolver.get(vh.editTags.getContext(),
                        R.string.FreshwaterRecognisesRivers)
                        : null);

        // A downloadProgress of 0 or more means a download is running: 0 shows an indeterminate
        // bar, larger values a determinate one, and the row is drawn at full alpha with grey text,
        // overriding the existence fade set above.
        if (track.downloadProgress >= 0) {
            vh.icon.setVisibility(View.INVISIBLE);
            vh.progressBar.setVisibility(View.VISIBLE);
            if (track.downloadProgress == 0) {
                vh.progressBar.setIndeterminate(true);
            } else {
                vh.progressBar.setIndeterminate(false);
                vh.progressBar.setProgress(track.downloadProgress);
            }
            applyRowAlpha(vh, 1.0f);
            vh.textView.setTextColor(ContextCompat.getColor(vh.textView.getContext(), R.color.grey_500));
        } else {
            vh.progressBar.setIndeterminate(false);
            vh.progressBar.setVisibility(View.GONE);
            vh.icon.setVisibility(View.VISIBLE);
            // Not downloading: text is primary for tracks on the device and grey for missing ones.
            vh.textView.setTextColor(ContextCompat.getColor(vh.textView.getContext(),
                    track.existsOnDevice ? R.color.myTextPrimaryColor : R.color.grey_500));
        }
        vh.icon.setClickable(true);
        vh.icon.setTag(track);

        // Mode decides the icon slot: multi-select replaces icon and bar with a checkbox, edit
        // mode shows the icon in red, and normal mode picks one of four icon strings by playing,
        // paused and type.
        if (isMultiSelectMode) {
            vh.progressBar.setVisibility(View.GONE);
            vh.icon.setVisibility(View.GONE);
            vh.checkbox.setVisibility(View.VISIBLE);
            vh.checkbox.setChecked(selectedVideoIds.contains(track.videoId));
            ThemeEngine.tintViewTree(vh.checkbox);
        } else if (isEditModeEnabled) {
            vh.checkbox.setVisibility(View.GONE);
            vh.icon.setVisibility(View.VISIBLE);
            vh.icon.setText(StringResolver.get(vh.icon.getContext(), R.string.AttestMataramKeyIso));
            vh.icon.setTextColor(ContextCompat.getColor(vh.icon.getContext(), R.color.red_400));
        } else {
            if (track.downloadProgress < 0) {
                vh.checkbox.setVisibility(View.GONE);
                vh.icon.setVisibility(View.VISIBLE);
                int strEK = isPlaying ? (isPaused ? R.string.NewsSparrowExtinct : R.string.EvolvedPointSchoolsLiangMonarchs)
                        : (type == 1 ? R.string.StronglyEthnicBwaLevels : R.string.CoinsStebbingLeggeYaleGenomic);
                vh.icon.setText(StringResolver.get(vh.icon.getContext(), strEK));
                // The playing icon takes the theme's primary color when ThemeEngine is ready,
                // otherwise a fixed blue; other icons get a subtle tint.
                int defaultColor = ThemeEngine.isReady()
                        ? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY)
                        : ContextCompat.getColor(vh.icon.getContext(), R.color.blue_400);
                int subtleColor = ThemeEngine.subtleIconTint(vh.icon.getContext(), R.color.blue_grey_300);
                vh.icon.setTextColor(isPlaying ? defaultColor : subtleColor);
            } else {
                // While downloading in normal mode the progress bar set above stays in place of
                // the icon.
                vh.checkbox.setVisibility(View.GONE);
            }
        }

        // Runs last so the dot reflects the mode flags and download state already applied.
        updatePlayableDot(vh, track);
    }

    /**
     * Partial bind. Payloads can be merged, so each key is checked on its own and several blocks
     * may run in one call, in this order; handled records whether any key matched.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final @SuppressLint("RecyclerView") int position, @NonNull List<Object> payloads) {
        if (getItemViewType(position) == VIEW_TYPE_SEARCH) return;
        ViewHolder vh = (ViewHolder) holder;
        int pos = toDataIndex(position);
        if (pos < 0 || pos >= data.size()) return;
        boolean handled = false;

        if (payloads.contains(PAYLOAD_TITLE)) {
            LocalTrack track = data.get(pos);
            vh.textView.setText(track.title);
            if (track.durationMs > 0) {
                vh.duration.setText(SearchLookupTask.getDurationString(track.durationMs / 1000));
                vh.duration.setVisibility(View.VISIBLE);
            } else {
                vh.duration.setVisibility(View.GONE);
            }
            handled = true;
        }

        // Existence changed, for example after a download or a completed cache: refreshes fade,
        // text color and the playable dot without touching the icon.
        if (payloads.contains(PAYLOAD_EXISTENCE)) {
            LocalTrack track = data.get(pos);
            applyRowAlpha(vh, rowAlphaFor(track));
            vh.textView.setTextColor(ContextCompat.getColor(vh.textView.getContext(),
                    track.existsOnDevice ? R.color.myTextPrimaryColor : R.color.grey_500));
            updatePlayableDot(vh, track);
            handled = true;
        }

        // Progress payloads are ignored in multi-select, where the checkbox owns the icon slot,
        // but still count as handled so no full rebind follows.
        if (payloads.contains(PAYLOAD_DOWNLOAD_PROGRESS)) {
            if (!isMultiSelectMode) {
                LocalTrack track = data.get(pos);
                if (track.downloadProgress >= 0) {
                    vh.icon.setVisibility(View.INVISIBLE);
                    vh.progressBar.setVisibility(View.VISIBLE);
                    if (track.downloadProgress == 0) {
                        vh.progressBar.setIndeterminate(true);
                    } else {
                        vh.progressBar.setIndeterminate(false);
                        vh.progressBar.setProgress(track.downloadProgress);
                    }

                    applyRowAlpha(vh, 1.0f);
                    vh.textView.setTextColor(ContextCompat.getColor(vh.textView.getContext(), R.color.grey_500));
                } else {
                    // Download finished or cancelled: the icon returns with the state for the
                    // current mode, and the row fades back to its existence alpha.
                    vh.progressBar.setIndeterminate(false);
                    vh.progressBar.setVisibility(View.GONE);
                    vh.icon.setVisibility(View.VISIBLE);
                    applyRowAlpha(vh, rowAlphaFor(track));
                    vh.textView.setTextColor(ContextCompat.getColor(vh.textView.getContext(),
                            track.existsOnDevice ? R.color.myTextPrimaryColor : R.color.grey_500));
                    if (isEditModeEnabled) {
                        vh.icon.setText(StringResolver.get(vh.icon.getContext(), R.string.AttestMataramKeyIso));
                        vh.icon.setTextColor(ContextCompat.getColor(vh.icon.getContext(), R.color.red_400));
                    } else {
                        boolean playing = isPlayingTrack(track);
                        boolean paused  = isPausedTrack(track);
                        int strEK = playing ? (paused ? R.string.NewsSparrowExtinct : R.string.EvolvedPointSchoolsLiangMonarchs)
                                : (type == 1 ? R.string.StronglyEthnicBwaLevels : R.string.CoinsStebbingLeggeYaleGenomic);
                        vh.icon.setText(StringResolver.get(vh.icon.getContext(), strEK));
                        int dc = ThemeEngine.isReady()
                                ? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY)
                                : ContextCompat.getColor(vh.icon.getContext(), R.color.blue_400);
                        vh.icon.setTextColor(playing ? dc : ThemeEngine.subtleIconTint(
                                vh.icon.getContext(), R.color.blue_grey_300));
                    }
                }
                updatePlayableDot(vh, track);
            }
            handled = true;
        }

        // Edit mode toggled: the icon fades out over 100 ms, swaps its content, then fades back
        // over 150 ms to the row alpha. The tag check in the end callback keeps a holder rebound
        // in the meantime from getting this track's icon.
        if (payloads.contains(PAYLOAD_EDIT_MODE)) {
            LocalTrack track = data.get(pos);
            vh.itemView.setTag(track);
            if (isEditModeEnabled) {
                vh.icon.setClickable(true);
                vh.icon.setTag(track);
                vh.icon.animate()
                        .alpha(0f).setDuration(100).setStartDelay(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator removedAnimator) {
                                if (vh.itemView.getTag() != track) return;
                                vh.icon.setText(StringResolver.get(vh.icon.getContext(), R.string.AttestMataramKeyIso));
                                vh.icon.setTextColor(ContextCompat.getColor(vh.icon.getContext(), R.color.red_400));
                                vh.icon.animate().alpha(rowAlphaFor(track)).setDuration(150).setListener(null).start();
                            }
                        })
                        .start();
                // Side controls slide in over 200 ms, each under the same conditions as in the
                // full bind.
                if (!longPressOpensPopup && !isFiltering()) {
                    animateIn(vh.handle, 200);
                    vh.handle.setText(StringResolver.get(vh.handle.getContext(), R.string.EnvironmentalVolkenkundeFlourishedPantaiGramedia));
                } else {
                    vh.handle.setVisibility(View.GONE);
                }
                if (track.uri != null) {
                    animateIn(vh.editTags, 200);
                } else {
                    vh.editTags.setVisibility(View.GONE);
                }
                if (playlistId != -5L) {
                    vh.addToPlaylist.setTag(track);
                    vh.addToPlaylist.setText(StringResolver.get(vh.addToPlaylist.getContext(), R.string.NineteenthChurchPublisherThreePravitasari));
                    animateIn(vh.addToPlaylist, 200);
                }
            } else if (!isMultiSelectMode) {
                // Leaving edit mode is skipped in multi-select, where the checkbox already owns
                // the icon slot.
                vh.icon.animate()
                        .alpha(0f).setDuration(100).setStartDelay(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator removedAnimator) {
                                // When the holder now shows another track, only the alpha is
                                // restored, using that track's fade; a null tag gives 1.0.
                                if (vh.itemView.getTag() != track) {
                                    vh.icon.setAlpha(rowAlphaFor((LocalTrack) vh.itemView.getTag()));
                                    return;
                                }
                                vh.icon.setClickable(true);
                                boolean playing = isPlayingTrack(track);
                                boolean paused  = isPausedTrack(track);
                                int strEK = playing ? (paused ? R.string.NewsSparrowExtinct : R.string.EvolvedPointSchoolsLiangMonarchs)
                                        : (type == 1 ? R.string.StronglyEthnicBwaLevels : R.string.CoinsStebbingLeggeYaleGenomic);
                                vh.icon.setText(StringResolver.get(vh.icon.getContext(), strEK));
                                int dc = ThemeEngine.isReady()
                                        ? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY)
                                        : ContextCompat.getColor(vh.icon.getContext(), R.color.blue_400);
                                int sc = ThemeEngine.subtleIconTint(vh.icon.getContext(), R.color.blue_grey_300);
                                vh.icon.setTextColor(playing ? dc : sc);
                                vh.icon.animate().alpha(rowAlphaFor(track)).setDuration(150).setListener(null).start();
                            }
                        })
                        .start();
                animateOut(vh.handle);
                animateOut(vh.editTags);
                animateOut(vh.addToPlaylist);
            }
            // Skipped only when edit mode is off and multi-select is on.
            if (isEditModeEnabled || !isMultiSelectMode) {
                updatePlayableDot(vh, track);
            }
            handled = true;
        }

        // Entering multi-select swaps icon and progress bar for a checkbox; leaving restores
        // either the progress bar or the normal icon.
        if (payloads.contains(PAYLOAD_MULTI_SELECT)) {
            LocalTrack track = data.get(pos);
            vh.itemView.setTag(track);
            vh.icon.setTag(track);
            if (isMultiSelectMode) {
                vh.progressBar.setVisibility(View.GONE);
                vh.icon.setVisibility(View.GONE);
                vh.checkbox.setVisibility(View.VISIBLE);
                vh.checkbox.setChecked(selectedVideoIds.contains(track.videoId));
                ThemeEngine.tintViewTree(vh.checkbox);
            } else {
                vh.checkbox.setVisibility(View.GONE);
                if (track.downloadProgress >= 0) {
                    vh.icon.setVisibility(View.INVISIBLE);
                    vh.progressBar.setVisibility(View.VISIBLE);
                    vh.progressBar.setProgress(track.downloadProgress);
                } else {
                    vh.progressBar.setVisibility(View.GONE);
                    vh.icon.setVisibility(View.VISIBLE);
                    boolean playing = isPlayingTrack(track);
                    boolean paused  = isPausedTrack(track);
                    int strEK = playing ? (paused ? R.string.NewsSparrowExtinct : R.string.EvolvedPointSchoolsLiangMonarchs)
                            : (type == 1 ? R.string.StronglyEthnicBwaLevels : R.string.CoinsStebbingLeggeYaleGenomic);
                    vh.icon.setText(StringResolver.get(vh.icon.getContext(), strEK));
                    int dc = ThemeEngine.isReady()
                            ? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY)
                            : ContextCompat.getColor(vh.icon.getContext(), R.color.blue_400);
                    int sc = ThemeEngine.subtleIconTint(vh.icon.getContext(), R.color.blue_grey_300);
                    vh.icon.setTextColor(playing ? dc : sc);
                }
            }
            updatePlayableDot(vh, track);
            handled = true;
        }

        // Play state changed for this row; the tag is refreshed so the delayed background reset
        // compares against the right track.
        if (payloads.contains(PAYLOAD_PLAYING)) {
            LocalTrack track = data.get(pos);
            vh.itemView.setTag(track);
            boolean playing = isPlayingTrack(track);
            boolean paused  = isPausedTrack(track);
            vh.itemView.setSelected(playing);


            if (playing) applyPlayingRowDecorations(vh);
            vh.shadowTop.setVisibility(playing ? View.VISIBLE : View.GONE);
            vh.shadowBottom.setVisibility(playing ? View.VISIBLE : View.GONE);
            vh.accentLeft.setVisibility(playing ? View.VISIBLE : View.GONE);
            float targetAlpha = paused ? PAUSED_HIGHLIGHT_ALPHA : 1.0f;
            if (playing) {
                // An existing transition background is kept and its alpha animated when the
                // current alpha, read from shadowTop, differs from the target by more than 0.01;
                // for example going from paused 0.2 to playing 1.0 animates over 200 ms.
                if (vh.itemView.getBackground() instanceof android.graphics.drawable.TransitionDrawable) {
                    float current = vh.shadowTop.getAlpha();
                    if (Math.abs(current - targetAlpha) > 0.01f) {
                        animateHighlightAlpha(vh, current, targetAlpha);
                    } else {
                        applyHighlightAlpha(vh, targetAlpha);
                    }
                } else {

                    // Row was not highlighted yet: a new drawable fades in over HIGHLIGHT_FADE_MS,
                    // or appears at once when the track starts out paused.
                    vh.itemView.setBackground(
                        buildPlayingRowDrawable(vh.itemView.getContext()));
                    android.graphics.drawable.TransitionDrawable td =
                        (android.graphics.drawable.TransitionDrawable) vh.itemView.getBackground();
                    if (paused) td.startTransition(0);
                    else td.startTransition((int) HIGHLIGHT_FADE_MS);
                    applyHighlightAlpha(vh, targetAlpha);
                }
            } else {
                // Stopping reverses the highlight over 150 ms and only then swaps in the default
                // background, unless the row's tagged track is playing again by that time.
                try {
                    if (vh.itemView.getBackground()
                            instanceof android.graphics.drawable.TransitionDrawable) {
                        android.graphics.drawable.TransitionDrawable cur =
                            (android.graphics.drawable.TransitionDrawable) vh.itemView.getBackground();
                        cur.reverseTransition(150);
                        vh.itemView.postDelayed(() -> {
                            if (!isPlayingTrack((LocalTrack) vh.itemView.getTag())) {
                                vh.itemView.setBackgroundResource(R.drawable.aliranrizallistruralikuko);
                            }
                        }, 150);
                    } else {
                        vh.itemView.setBackgroundResource(R.drawable.aliranrizallistruralikuko);
                    }
                } catch (Exception e) {
                    vh.itemView.setBackgroundResource(R.drawable.aliranrizallistruralikuko);
                }
            }
            // In edit mode the icon keeps its red state.
            if (!isEditModeEnabled) {
                int strEK = playing ? (paused ? R.string.NewsSparrowExtinct : R.string.EvolvedPointSchoolsLiangMonarchs)
                        : (type == 1 ? R.string.StronglyEthnicBwaLevels : R.string.CoinsStebbingLeggeYaleGenomic);
                vh.icon.setText(StringResolver.get(vh.icon.getContext(), strEK));
                int dc = ThemeEngine.isReady()
                        ? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY)
                        : ContextCompat.getColor(vh.icon.getContext(), R.color.blue_400);
                int sc = ThemeEngine.subtleIconTint(vh.icon.getContext(), R.color.blue_grey_300);
                vh.icon.setTextColor(playing ? dc : sc);
            }
            vh.textView.setTypeface(Typeface.DEFAULT);
            updatePlayableDot(vh, track);
            handled = true;
        }

        // Nothing matched, including an empty payload list, so the superclass bind handles the
        // row.
        if (!handled) super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Highlight alpha for a paused playing row; 0.2 becomes drawable alpha 51 after scaling to
     * 0–255.
     */
    private static final float PAUSED_HIGHLIGHT_ALPHA = 0.2f;

    /**
     * Sets one alpha on both shadows, the accent bar and the row background; mutate() gives the
     * background its own state so the alpha does not leak into other drawables sharing it.
     */
    private static void applyHighlightAlpha(ViewHolder vh, float alpha) {
        vh.shadowTop.setAlpha(alpha);
        vh.shadowBottom.setAlpha(alpha);
        vh.accentLeft.setAlpha(alpha);
        android.graphics.drawable.Drawable d = vh.itemView.getBackground();
        if (d != null) d.mutate().setAlpha((int) (alpha * 255));
    }

    /**
     * Same as applyHighlightAlpha but interpolated over HIGHLIGHT_FADE_MS; the background is
     * mutated once up front, so each frame only sets alpha.
     */
    private static void animateHighlightAlpha(ViewHolder vh, float fromAlpha, float toAlpha) {

        android.graphics.drawable.Drawable bg = vh.itemView.getBackground();
        if (bg != null) bg.mutate();
        android.animation.ValueAnimator animator =
            android.animation.ValueAnimator.ofFloat(fromAlpha, toAlpha);
        animator.setDuration(HIGHLIGHT_FADE_MS);
        animator.addUpdateListener(a -> {
            float val = (float) a.getAnimatedValue();
            vh.shadowTop.setAlpha(val);
            vh.shadowBottom.setAlpha(val);
            vh.accentLeft.setAlpha(val);
            if (bg != null) bg.setAlpha((int) (val * 255));
        });
        animator.start();
    }

    /**
     * Does nothing when neither id nor paused flag changed. Positions are looked up before the
     * fields change so the old row can still be found. Example: moving from id 5 at position 3 to
     * id 8 at position 7 rebinds both; toggling pause on one row notifies it once.
     */
    private void applyPlayState(int newPlayingId, boolean newPaused) {
        if (playingId == newPlayingId && isPlayingPaused == newPaused) return;
        int oldPos = findAdapterPositionById(playingId);
        int newPos = findAdapterPositionById(newPlayingId);
        playingId = newPlayingId;
        isPlayingPaused = newPaused;
        if (newPos >= 0) {
            // The newly playing track loses its new marker.
            int di = newPos - (searchEnabled ? 1 : 0);
            if (di >= 0 && di < data.size()) {
                data.get(di).isNew = false;
            }
        }
        if (oldPos != newPos && oldPos >= 0) {
            safeNotify(() -> notifyItemChanged(oldPos, PAYLOAD_PLAYING));
        }
        if (newPos >= 0) {
            safeNotify(() -> notifyItemChanged(newPos, PAYLOAD_PLAYING));
        }
    }

    void setPlaying(int id) {
        applyPlayState(id, false);
    }

    void setPaused(int id) {
        applyPlayState(id, true);
    }

    /**
     * Clears play state even when nothing was playing, and rebinds the previously playing row if
     * visible.
     */
    void setStopped() {
        int oldPos = findAdapterPositionById(playingId);
        playingId = -1;
        isPlayingPaused = false;
        if (oldPos >= 0) {
            safeNotify(() -> notifyItemChanged(oldPos, PAYLOAD_PLAYING));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoStateChangedEvent(Events.VideoStateChangedEvent event) {
        // Only type 1 adapters follow video events; stopped wins over playing, which wins over
        // paused.
        if (type != 1) return;
        if (event.stopped) {
            setStopped();
        } else if (event.playing) {
            setPlaying(event.trackId);
        } else if (event.paused) {
            setPaused(event.trackId);
        }
    }

    /**
     * Marks the first visible track with this videoId as fully cached, so it renders as a playable
     * ghost; tracks already on the device or cached are left alone, and hidden rows are not
     * searched. Only type 0 adapters react.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCacheCompletedEvent(Events.CacheCompleted ev) {
        try {
            if (ev == null || ev.videoId == null || ev.videoId.isEmpty()) return;
            if (type != 0) return;
            for (int i = 0; i < data.size(); i++) {
                LocalTrack t = data.get(i);
                if (t == null || !ev.videoId.equals(t.videoId)) continue;
                if (t.existsOnDevice || t.cachedFully) return;
                t.cachedFully = true;
                int pos = i + (searchEnabled ? 1 : 0);
                safeNotify(() -> notifyItemChanged(pos, PAYLOAD_EXISTENCE));
                return;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // EventBus throws if the same subscriber registers twice, so attaching checks first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Detaching cancels a pending filter, stops the normalisation thread and unregisters from
        // EventBus.
        if (filterRunnable != null) filterHandler.removeCallbacks(filterRunnable);
        try { normalizeExecutor.shutdownNow(); } catch (Exception ignored) {}
        try { EventBus.getDefault().unregister(this); } catch (Exception ignored) {}
    }

    void cancelPendingFilter() {
        try {

            if (filterRunnable != null) {
                filterHandler.removeCallbacks(filterRunnable);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Full rebind of one row found by reference, so another instance with the same id is not
     * matched.
     */
    void notifyTrackChanged(LocalTrack track) {
        int adapterPos = findAdapterPosition(track);
        if (adapterPos >= 0) {
            safeNotify(() -> notifyItemChanged(adapterPos));
        }
    }

    /**
     * Rebinds each visible row whose videoId is in the collection with only the existence payload;
     * ids are copied into a set for constant-time lookup.
     */
    public void notifyExistenceChanged(java.util.Collection<String> videoIds) {
        if (videoIds == null || videoIds.isEmpty()) return;

        Set<String> set = new HashSet<>(videoIds);
        int offset = searchEnabled ? 1 : 0;
        for (int i = 0; i < data.size(); i++) {
            LocalTrack t = data.get(i);
            if (t == null || t.videoId == null) continue;
            if (!set.contains(t.videoId)) continue;
            final int pos = i + offset;
            safeNotify(() ->
                    notifyItemChanged(pos, PAYLOAD_EXISTENCE));
        }
    }

    /**
     * Takes a data index and adds the search offset; the empty view is refreshed inside the same
     * safeNotify call.
     */
    public void notifyInserted(int dataIndex) {
        int adapterPos = dataIndex + (searchEnabled ? 1 : 0);
        safeNotify(() -> {
            notifyItemInserted(adapterPos);
            updateEmptyView();
        });
    }

    /**
     * Replaces both lists, then animates the difference between the old and new visible rows. Rows
     * match by videoId only and contents are always reported equal, so DiffUtil issues only
     * inserts, removals and moves, never change events.
     */
    public void setDataAnimated(List<LocalTrack> newList) {
        if (newList == null) newList = new ArrayList<>();
        // Snapshot taken before data is replaced; the diff compares against it.
        final List<LocalTrack> oldVisible = new ArrayList<>(data);
        dataFull = new ArrayList<>(newList);
        if (filterQuery.isEmpty()) {
            data = new ArrayList<>(newList);
        } else {
            applyFilterInternal();
        }
        final List<LocalTrack> newVisible = data;
        updateEmptyView();
        normalizeInBackground();

        // Large lists skip the diff and refresh everything.
        int maxN = Math.max(oldVisible.size(), newVisible.size());
        if (maxN > ANIMATED_DIFF_MAX_ITEMS) {
            try { Diagnostics.d("setDataAnimated: skip diff n=" + newVisible.size()); } catch (Exception ignored) {}
            safeNotifyDataSetChanged();
            return;
        }

        final long t0 = android.os.SystemClock.elapsedRealtime();
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldVisible.size(); }
            @Override public int getNewListSize() { return newVisible.size(); }

            @Override
            public boolean areItemsTheSame(int oldPos, int newPos) {
                String ao = oldVisible.get(oldPos).videoId;
                String bo = newVisible.get(newPos).videoId;
                return ao != null && ao.equals(bo);
            }

            @Override
            public boolean areContentsTheSame(int oldPos, int newPos) {

                return true;
            }
        }, true);

        // DiffUtil positions are data indexes; with a search row each one is shifted by one, so a
        // removal at data index 2 becomes adapter position 3.
        int offset = searchEnabled ? 1 : 0;
        if (offset == 0) {
            result.dispatchUpdatesTo(this);
        } else {
            result.dispatchUpdatesTo(new ListUpdateCallback() {
                @Override public void onInserted(int pos, int n) {
                    notifyItemRangeInserted(pos + offset, n);
                }
                @Override public void onRemoved(int pos, int n) {
                    notifyItemRangeRemoved(pos + offset, n);
                }
                @Override public void onMoved(int from, int to) {
                    notifyItemMoved(from + offset, to + offset);
                }
                @Override public void onChanged(int pos, int n, Object payload) {
                    notifyItemRangeChanged(pos + offset, n, payload);
                }
            });
        }

        try {
            long dur = android.os.SystemClock.elapsedRealtime() - t0;
            // Logged only when the diff took more than 250 ms.
            if (dur > 250) Diagnostics.w("setDataAnimated DiffUtil slow: " + dur + "ms n=" + newVisible.size());
        } catch (Exception ignored) {}
    }

    /**
     * Starts transparent and shifted right by the view's width, or 40 px before layout, then
     * slides in; clearing the listener keeps an earlier animateOut callback from hiding the view
     * afterwards.
     */
    private void animateIn(View v, int duration) {
        v.setAlpha(0f);
        v.setTranslationX(v.getWidth() > 0 ? v.getWidth() : 40f);
        v.setVisibility(View.VISIBLE);
        v.animate()
                .alpha(1f)
                .translationX(0f)
                .setStartDelay(0)
                .setDuration(duration)
                .setListener(null)
                .start();
    }

    /**
     * Views already GONE are left alone. After fading and sliding out over 150 ms the view is set
     * GONE and its alpha and offset reset, so a plain setVisibility(VISIBLE) later shows it in
     * place.
     */
    private void animateOut(View v) {
        if (v.getVisibility() == View.GONE) return;
        v.animate()
                .alpha(0f)
                .translationX(v.getWidth() > 0 ? v.getWidth() : 40f)
                .setStartDelay(0)
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setVisibility(View.GONE);
                        v.setAlpha(1f);
                        v.setTranslationX(0f);
                    }
                })
                .start();
    }

    /**
     * Accepts exactly 11 characters, each from A–Z, a–z, 0–9, '-' or '_'; null and other lengths
     * fail. Gates the favorite, share and other online menu items.
     */
    private static boolean isYoutubeVideoId(String s) {
        if (s == null || s.length() != 11) return false;
        for (int i = 0; i < 11; i++) {
            char c = s.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
                  (c >= '0' && c <= '9') || c == '-' || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Toggling runs asynchronously in DatabaseHelper; the callback only logs the new state.
     */
    private void toggleFavoriteFromMenu(Context ctx, LocalTrack track) {
        try {
            if (track == null || !isYoutubeVideoId(track.videoId)) return;
            final String vid = track.videoId;
            DatabaseHelper.getInstance(ctx)
                .toggleFavoriteAsync(vid, track.title, favorited ->
                    Diagnostics.i("LocalAdapter favorite: videoId=" + vid +
                            " favorited=" + favorited));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * A ghost is a track not on the device; it counts as playable when fully cached or when it has
     * a video file uri.
     */
    private static boolean isPlayableGhost(LocalTrack t) {
        return t != null
                && !t.existsOnDevice
                && (t.cachedFully || t.videoFileUri != null);
    }

    /**
     * Row fades for tracks missing from the device: playable ghosts are dimmed less than others.
     */
    private static final float PLAYABLE_GHOST_ALPHA = 0.65f;
    private static final float GHOST_ALPHA          = 0.4f;

    private static final long HIGHLIGHT_FADE_MS = 200L;

    private static float rowAlphaFor(LocalTrack t) {
        if (t == null)                  return 1.0f;
        if (t.existsOnDevice)           return 1.0f;
        if (isPlayableGhost(t))         return PLAYABLE_GHOST_ALPHA;
        return GHOST_ALPHA;
    }

    /**
     * The fade goes on child views while itemView stays opaque, so the highlight drawn behind them
     * is not dimmed.
     */
    private static void applyRowAlpha(ViewHolder vh, float alpha) {
        vh.itemView.setAlpha(1f);
        vh.textView.setAlpha(alpha);
        vh.duration.setAlpha(alpha);
        vh.icon.setAlpha(alpha);
    }

    /**
     * Colors come from the theme palette when ThemeEngine is ready, otherwise from fixed
     * resources, the same fallback used throughout.
     */
    private void applyPlayingRowDecorations(ViewHolder vh) {
        Context ctx = vh.itemView.getContext();
        int shadowColor;
        int accentColor;
        if (ThemeEngine.isReady()) {
            ColorPalette p = ThemeEngine.get().getPalette();
            shadowColor = p.getColor(ColorSlot.PLAYING_ROW_SHADOW);
            accentColor = p.getColor(ColorSlot.PLAYING_ROW_ACCENT);
        } else {
            shadowColor = ContextCompat.getColor(ctx, R.color.blue_200);
            accentColor = ContextCompat.getColor(ctx, R.color.blue_400);
        }
        if (vh.shadowTop != null) vh.shadowTop.setBackgroundColor(shadowColor);
        if (vh.shadowBottom != null) vh.shadowBottom.setBackgroundColor(shadowColor);
        if (vh.accentLeft != null) vh.accentLeft.setBackgroundColor(accentColor);
    }

    /**
     * Two-layer transition from surface color to playing-row color; startTransition moves toward
     * the second layer and reverseTransition back.
     */
    private android.graphics.drawable.TransitionDrawable buildPlayingRowDrawable(android.content.Context ctx) {
        int fromColor;
        int toColor;
        if (ThemeEngine.isReady()) {
            ColorPalette p = ThemeEngine.get().getPalette();
            fromColor = p.getColor(ColorSlot.SURFACE);
            toColor   = p.getColor(ColorSlot.PLAYING_ROW_BG);
        } else {
            fromColor = ContextCompat.getColor(ctx, R.color.mySurfaceColor);
            toColor   = ContextCompat.getColor(ctx, R.color.indigo_50);
        }
        android.graphics.drawable.Drawable[] layers = {
                new android.graphics.drawable.ColorDrawable(fromColor),
                new android.graphics.drawable.ColorDrawable(toColor)};
        return new android.graphics.drawable.TransitionDrawable(layers);
    }

    /**
     * Invalidates every holder's cached playing background and rebinds all rows with the new
     * palette.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThemeChangedEvent(Events.ThemeChanged ev) {
        paletteGeneration++;
        safeNotifyDataSetChanged();
    }

    /**
     * The empty view covers only the no-tracks case; a filter with no matches is shown by the
     * search row's noResults text instead.
     */
    private void updateEmptyView() {
        if (emptyView != null) {
            boolean empty = !loading && data.isEmpty() && !isFiltering();
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The dot marks playable ghosts in normal mode only, hidden while downloading; its drawable
     * differs for the playing track.
     */
    private void updatePlayableDot(ViewHolder vh, LocalTrack track) {
        boolean show = isPlayableGhost(track)
                && !isMultiSelectMode
                && !isEditModeEnabled
                && track.downloadProgress < 0;
        if (show) {
            vh.playableDot.setBackgroundResource(
                    isPlayingTrack(track)
                            ? R.drawable.citationsurabayadoijscitotenvklokke
                            : R.drawable.papuacitiesmonthsteamsastrawan);
        }
        vh.playableDot.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Besides storing the view, registers an observer so full changes, inserts and removals
     * refresh it; range changes and moves do not.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { updateEmptyView(); }
            @Override public void onItemRangeInserted(int start, int count) { updateEmptyView(); }
            @Override public void onItemRangeRemoved(int start, int count) { updateEmptyView(); }
        });
        updateEmptyView();
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setManualDragEnabled(boolean enabled) {
        this.manualDragEnabled = enabled;
    }

    public void setLongPressOpensPopup(boolean enabled) {
        this.longPressOpensPopup = enabled;
    }

    /**
     * Repeated values are ignored, so the empty view is touched only on real changes.
     */
    public void setLoading(boolean loading) {
        if (this.loading == loading) return;
        this.loading = loading;
        updateEmptyView();
    }

    /**
     * Moves an object already in the lists to the front of each, found with indexOf; index 0 or
     * absent leaves a list unchanged. Example: visible index 4 with the search row notifies a move
     * from 5 to 1, then rebinds position 1. The listener is told whenever no exception occurs.
     */
    void moveToTop(LocalTrack track) {
        try {
            int fullIdx = dataFull.indexOf(track);
            if (fullIdx > 0) {
                dataFull.remove(fullIdx);
                dataFull.add(0, track);
            }

            int visIdx = data.indexOf(track);
            if (visIdx > 0) {
                int offset = searchEnabled ? 1 : 0;
                data.remove(visIdx);
                data.add(0, track);
                safeNotify(() -> {
                    notifyItemMoved(visIdx + offset, offset);
                    notifyItemChanged(offset);
                });
            }
            listener.onMoveToTop(track);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Duplicates are checked by id against dataFull, which holds the visible tracks too. A new track goes first in
     * dataFull, and into the visible list only when no filter is active or its folded title
     * contains the query. A known id triggers a full refresh instead.
     */
    void addTrack(LocalTrack track) {
        boolean known = false;
        for (LocalTrack t : dataFull) {
            if (t.id == track.id) { known = true; break; }
        }
        if (!known) {
            dataFull.add(0, track);
            if (filterQuery.isEmpty() || (track.title != null &&
                    stripDiacritics(track.title.toLowerCase(Locale.ROOT))
                            .contains(stripDiacritics(filterQuery)))) {
                data.add(0, track);
                // notifyInserted adds the search offset, so this animates adapter position 0, or 1
                // with the search row.
                notifyInserted(0);
            }
        } else {
            safeNotifyDataSetChanged();
        }
    }

    /**
     * Like moveToTop but matches by videoId and puts the passed object at the front in place of
     * the stored one. A videoId not in dataFull goes to addTrack instead. Any failure falls back
     * to a full refresh, and the listener is not told.
     */
    void moveTrackToTop(LocalTrack track) {
        try {
            if (track == null || track.videoId == null) return;

            int fullIdx = -1;
            for (int i = 0; i < dataFull.size(); i++) {
                LocalTrack t = dataFull.get(i);
                if (t != null && track.videoId.equals(t.videoId)) { fullIdx = i; break; }
            }
            if (fullIdx == -1) {
                addTrack(track);
                return;
            }
            dataFull.remove(fullIdx);
            dataFull.add(0, track);

            int visIdx = -1;
            for (int i = 0; i < data.size(); i++) {
                LocalTrack t = data.get(i);
                if (t != null && track.videoId.equals(t.videoId)) { visIdx = i; break; }
            }
            if (visIdx != -1) {
                data.remove(visIdx);
                data.add(0, track);
                int offset = searchEnabled ? 1 : 0;
                notifyItemMoved(visIdx + offset, offset);
                notifyItemChanged(offset);
            }
        } catch (Exception e) {
            try { Diagnostics.w("moveTrackToTop failed: " + e.getMessage()); } catch (Exception ig) { Diagnostics.w("moveTrackToTop failed"); }
            Logger.printStackTrace(e);
            safeNotifyDataSetChanged();
        }
    }

    /**
     * Matches by reference, unlike findAdapterPositionById which compares ids; both return adapter
     * positions including the search offset, or -1 when the track is not visible.
     */
    int findAdapterPosition(LocalTrack track) {
        int offset = searchEnabled ? 1 : 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) == track) return i + offset;
        }
        return -1;
    }

    int findAdapterPositionById(int trackId) {
        int offset = searchEnabled ? 1 : 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).id == trackId) return i + offset;
        }
        return -1;
    }

    int findPlayingAdapterPosition() {
        return findAdapterPositionById(playingId);
    }

    boolean isPlayingTrack(LocalTrack track) {
        // playingId -1 means nothing plays, so no track matches then, even one whose id is -1.
        return track != null && playingId != -1 && track.id == playingId;
    }

    boolean isPausedTrack(LocalTrack track) {
        return isPlayingTrack(track) && isPlayingPaused;
    }

    /**
     * A new playlist clears the synced flag until setPlaylistSyncedCached is called again.
     */
    void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
        playlistSyncedCached = false;
    }

    void setPlaylistSyncedCached(boolean cached) {
        this.playlistSyncedCached = cached;
    }

    /**
     * Only stores the flag; no notify call is issued here, and every later position computation
     * adds or drops the offset from now on.
     */
    void setSearchEnabled(boolean enabled) {
        this.searchEnabled = enabled;
    }

    /**
     * Builds a per-track menu whose items depend on existence, type, playlistId, smart-playlist
     * state and LimitedModeGate. Item ids drive the click switch below, while the third argument
     * orders items on screen, so id and display order differ.
     */
    void showPopupMenu(View itemView, LocalTrack track) {
        try {
            Context ctx = itemView.getContext();
            PopupMenu popupMenu = new PopupMenu(ctx, itemView);
            activePopup = popupMenu;

            boolean isSmart = SmartPlaylists.isSmart(playlistId);

            // Play-next and add-to-queue appear only for tracks on the device and when type is not
            // 1.
            if (track.existsOnDevice && type != 1) {
                popupMenu.getMenu().add(0, 10, 10, StringResolver.get(ctx, R.string.SuchDominatesChallengedLearnMahabharata)).setIcon(R.drawable.pertypicalarmyintroducing);
                popupMenu.getMenu().add(0, 11, 11, StringResolver.get(ctx, R.string.ScientificAdministeredEstablishingSubductionIntermittently)).setIcon(R.drawable.pertypicalarmyintroducing);
            }
            if (playlistId != -5L) {
                popupMenu.getMenu().add(0, 3, 20, StringResolver.get(ctx, R.string.VersionWorkingConstructedSumarahIncludes)).setIcon(R.drawable.composedhannahriverbeattychain);
            }

            // The favorite item starts with its default label; a background lookup swaps label and
            // icon when the track is already favorited, applied only if this popup is still the
            // active one.
            if (isYoutubeVideoId(track.videoId) && SmartFavorites.isVisible(ctx)) {
                android.view.MenuItem favItem = popupMenu.getMenu()
                        .add(0, 20, 20, StringResolver.get(ctx, R.string.TriedTeamFrost))
                        .setIcon(R.drawable.renderingfamiliesplantations);
                final String vid = track.videoId;
                favStateExecutor.execute(() -> {
                    try {
                        if (!DatabaseHelper.getInstance(ctx).isFavorited(vid)) return;
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            try {
                                if (activePopup != popupMenu) return;
                                favItem.setTitle(StringResolver.get(ctx, R.string.EcosystemsPrepareNicoleAuthorities));
                                favItem.setIcon(R.drawable.foreignvisualisasiacceptance);
                                ThemeEngine.tintMenuIcons(ctx, popupMenu.getMenu());
                            } catch (Exception e) { Logger.printStackTrace(e); }
                        });
                    } catch (Exception e) { Logger.printStackTrace(e); }
                });
            }

            // Example: playlistId 12, not smart, sort mode 0 makes manualSort true; a playlistId
            // of 0 or below allows move-to-top whatever the sort mode.
            boolean manualSort = !isSmart && playlistId > 0
                    && PlaylistSortPrefs.getPlaylistSortMode(ctx, playlistId) == 0;
            boolean allowMoveToTop = !(playlistId > 0) || manualSort;
            if (track.existsOnDevice && !isSmart && allowMoveToTop) {
                popupMenu.getMenu().add(0, 6, 21, StringResolver.get(ctx, R.string.NomenclatureShavakamExceptional)).setIcon(R.drawable.nijhoffdenisovansjessicawetrice);
            }
            // Download is offered for missing tracks not already downloading, not when type is 1
            // and not in limited mode.
            if (!track.existsOnDevice && isYoutubeVideoId(track.videoId)
                    && track.downloadProgress < 0
                    && type != 1
                    && !LimitedModeGate.isLimited()) {
                popupMenu.getMenu().add(0, 16, 22, StringResolver.get(ctx, R.string.MessageStructuredDeveloped)).setIcon(R.drawable.merrittfifteenthinvolvedcontainsworldatlascom);
            }

            if (isYoutubeVideoId(track.videoId) && !LimitedModeGate.isLimited()) {
                popupMenu.getMenu().add(0, 12, 30, StringResolver.get(ctx, R.string.AmericaSurplusesVallee)).setIcon(R.drawable.americanwarriorsea);
                popupMenu.getMenu().add(0, 13, 31, StringResolver.get(ctx, R.string.FloraSingaporeSakhalin)).setIcon(R.drawable.latewaronwards);
                popupMenu.getMenu().add(0, 14, 32, StringResolver.get(ctx, R.string.MarkRepublicRelativelyRobert)).setIcon(R.drawable.everycoinsmichaelmachine);
            }

            if (track.existsOnDevice) popupMenu.getMenu().add(0, 2, 40, StringResolver.get(ctx, R.string.MakeKetutDynastyVolcanismTranslation)).setIcon(R.drawable.supportedutarawealthfranciscus);

            if (!track.existsOnDevice && isYoutubeVideoId(track.videoId)
                    && !LimitedModeGate.isLimited()) {
                popupMenu.getMenu().add(0, 15, 42, StringResolver.get(ctx, R.string.SurveyDominatesCoastsBird)).setIcon(R.drawable.supportedutarawealthfranciscus);
            }

            boolean showTrim = track.existsOnDevice && !LimitedModeGate.isLimited();
            if (showTrim && type != 1) {
                popupMenu.getMenu().add(0, 8, 41, StringResolver.get(ctx, R.string.YorkCenterEcosystemSomeApril)).setIcon(R.drawable.hefnerbarongremovingannually);
            }

            popupMenu.getMenu().add(0, 7, 50, StringResolver.get(ctx, R.string.StatesLivedMillion)).setIcon(R.drawable.erosiongeographicalranginglistssome);

            if (!LimitedModeGate.isLimited()) {
                popupMenu.getMenu().add(0, 21, 60, StringResolver.get(ctx, R.string.IndoaryanAnnualShepo)).setIcon(R.drawable.whomgeorgemissing);
            }

            // A synced playlist hides both the remove-from-playlist item and the remove-ghost
            // item.
            boolean isSyncedPlaylistForMenu = playlistId > 0 && !LimitedModeGate.isLimited()
                    && playlistSyncedCached;
            if (playlistId > 0 && !isSyncedPlaylistForMenu) {
                String removeText = StringResolver.get(ctx, R.string.VolkenkundeStructuringJakartaOfficialYet);
                SpannableString spannable = new SpannableString(removeText);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.red_400)), 0, spannable.length(), 0);
                popupMenu.getMenu().add(0, 4, 100, spannable).setIcon(R.drawable.parkltdgroupscourtsmatsuura);
            }

            // Tracks on the device get delete; missing tracks get remove-ghost instead, unless the
            // playlist is smart or synced.
            if (track.existsOnDevice) {
                String deleteText = StringResolver.get(ctx, type == 1 ? R.string.BothResultsSyaputra : R.string.SyncreticClassicalCultivationZaman);
                SpannableString spannable = new SpannableString(deleteText);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.red_400)), 0, spannable.length(), 0);
                popupMenu.getMenu().add(0, 5, 101, spannable).setIcon(R.drawable.parkltdgroupscourtsmatsuura);
            } else if (!isSmart && !isSyncedPlaylistForMenu) {
                String removeText = StringResolver.get(ctx, R.string.SeatMountainousOrigins);
                SpannableString spannable = new SpannableString(removeText);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.red_400)), 0, spannable.length(), 0);
                popupMenu.getMenu().add(0, 9, 101, spannable).setIcon(R.drawable.parkltdgroupscourtsmatsuura);
            }

            // setForceShowIcon exists from API 29, so older versions show the menu without icons.
            if (Build.VERSION.SDK_INT >= 29) popupMenu.setForceShowIcon(true);
            ThemeEngine.tintMenuIcons(ctx, popupMenu.getMenu());
            // The row is tinted while the menu is open; dismissal restores either a fresh playing
            // drawable or the default background.
            itemView.setBackgroundColor(ThemeEngine.isReady()
                    ? ThemeEngine.get().getPalette().getColor(ColorSlot.ROW_LONG_PRESS_BG)
                    : ContextCompat.getColor(ctx, R.color.blue_50));

            popupMenu.setOnDismissListener(menu -> {
                if (activePopup == popupMenu) activePopup = null;
                suppressClick = false;
                if (isPlayingTrack(track)) {
                    android.graphics.drawable.TransitionDrawable td = buildPlayingRowDrawable(itemView.getContext());
                    itemView.setBackground(td);
                    td.startTransition(0);
                } else {
                    itemView.setBackgroundResource(R.drawable.aliranrizallistruralikuko);
                }
            });

            popupMenu.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                // Indexed by item id for the tap log; ids outside the array log as "?" plus the
                // id, for example 25 gives "?25".
                String[] menuTag = {"?", "-", "editTags", "addToPlaylist", "removeFromPlaylist", "delete", "moveToTop",
                        "multiSelect", "trim", "removeGhost", "playNext", "addToQueue", "findSimilar", "share",
                        "copyLink", "rename", "download", "?", "?", "?", "favorite", "details"};
                Diagnostics.tap("LocalAdapter", "menu/" + ((id >= 0 && id < menuTag.length) ? menuTag[id] : "?" + id));
                try {
                    switch (id) {
                        case 2:
                            listener.onEditTags(track, type);
                            break;
                        case 3:
                            listener.onAddToPlaylistFromLocalTracks(track);
                            break;
                        case 4:
                            showRemoveFromPlaylistConfirmation(ctx, track);
                            break;
                        case 5:
                            showDeleteConfirmation(ctx, track);
                            break;
                        case 6:
                            moveToTop(track);
                            break;
                        case 7:
                            enterMultiSelect(track.videoId);
                            break;
                        case 8:
                            listener.onTrim(track, type);
                            break;
                        case 9:
                            showRemoveGhostConfirmation(ctx, track);
                            break;
                        case 10:
                            listener.onPlayNext(track);
                            break;
                        case 11:
                            listener.onAddToQueue(track);
                            break;
                        case 12:
                            // Limited mode is checked again at click time as well as when the item
                            // was added.
                            if (!LimitedModeGate.isLimited())
                                listener.onFindSimilarLocal(track);
                            break;
                        case 13:
                            if (!LimitedModeGate.isLimited())
                                listener.onShareLocal(track);
                            break;
                        case 14:
                            if (!LimitedModeGate.isLimited())
                                listener.onCopyLinkLocal(track);
                            break;
                        case 15:
                            listener.onRenameGhost(track, type);
                            break;
                        case 16:
                            listener.onDownloadFromMissingLocal(track);
                            break;
                        case 20:
                            toggleFavoriteFromMenu(ctx, track);
                            break;
                        case 21:
                            if (!LimitedModeGate.isLimited()) {
                                TrackDetailsDialog.show(ctx, track, type);
                            }
                            break;
                    }
                } catch (Exception e) {
                    try {
                        Diagnostics.w("LocalAdapter: menu action failed mid=" + id
                                + " id=" + (track != null ? track.videoId : null) + " msg=" + e.getMessage());
                    } catch (Exception ig) {
                        Diagnostics.w("LocalAdapter: menu action failed");
                    }
                    Logger.printStackTrace(e);
                }
                // Every item is reported as handled, including ids with no case.
                return true;
            });
            popupMenu.show();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Inflates the shared confirm layout and may insert one or two checkboxes right below the
     * message, depending on playlistId, type and the synced flag; the resulting flags go to
     * onDeleteWithPlaylistOption.
     */
    private void showDeleteConfirmation(Context ctx, LocalTrack track) {
        try {
            String title = StringResolver.get(ctx, type == 1 ? R.string.BothResultsSyaputra : R.string.SyncreticClassicalCultivationZaman);
            String message = StringResolver.get(ctx, type == 1 ? R.string.BoatsFragileVan : R.string.AuthorityTempleBasukiMing);

            View dialogView = LayoutInflater.from(ctx).inflate(R.layout.zenkovskylocationcubaekspedisi, null);
            ThemeEngine.tintViewTree(dialogView);

            TextView titleView = dialogView.findViewById(R.id.remainsmanagementfoundimmigrants);
            titleView.setText(title);
            TextView messageView = dialogView.findViewById(R.id.volhistoricalunderstandlargegenomic);
            messageView.setText(message);

            boolean syncedPlaylist = playlistId > 0 && !LimitedModeGate.isLimited()
                    && playlistSyncedCached;
            // Three layouts, all only for type 0: a synced playlist gets one unchecked box; an
            // unsynced playlist gets a checked box plus an unchecked one below it; playlistId -1
            // gets a single checked box. Other cases show no checkbox.
            boolean showPlaylistCheckbox = playlistId > 0 && type == 0 && !syncedPlaylist;
            boolean showSyncedDeleteCheckbox = playlistId > 0 && type == 0 && syncedPlaylist;
            boolean showRemoveFromAllCheckbox = playlistId == -1 && type == 0;

            CheckBox checkboxRemoveFromPlaylist = null;
            CheckBox checkboxRemoveFromAll = null;
            if (showPlaylistCheckbox || showRemoveFromAllCheckbox || showSyncedDeleteCheckbox) {
                int accentColor = ThemeEngine.isReady()
                        ? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY)
                        : ContextCompat.getColor(ctx, R.color.blue_400);
                // Disabled boxes are grey, enabled ones take the accent color; the empty state set
                // matches every state not matched before it.
                int[][] states = new int[][] { { -android.R.attr.state_enabled }, new int[0] };
                int[] colors = new int[] { ContextCompat.getColor(ctx, R.color.grey_400), accentColor };
                ColorStateList tint = new ColorStateList(states, colors);

                View anchor = dialogView.findViewById(R.id.volhistoricalunderstandlargegenomic);
                LinearLayout container = (LinearLayout) dialogView;
                int baseIndex = container.indexOfChild(anchor);
                int insertIdx = baseIndex + 1;
                if (showSyncedDeleteCheckbox) {
                    checkboxRemoveFromPlaylist = new CheckBox(ctx);
                    checkboxRemoveFromPlaylist.setText(StringResolver.get(ctx, R.string.EmergedCulturesPrest));
                    checkboxRemoveFromPlaylist.setChecked(false);
                    checkboxRemoveFromPlaylist.setTextColor(ContextCompat.getColor(ctx, R.color.grey_600));
                    checkboxRemoveFromPlaylist.setTextSize(14);
                    checkboxRemoveFromPlaylist.setButtonTintList(tint);
                    container.addView(checkboxRemoveFromPlaylist, insertIdx);
                } else {
                    checkboxRemoveFromAll = new CheckBox(ctx);
                    checkboxRemoveFromAll.setText(StringResolver.get(ctx, showPlaylistCheckbox ? R.string.GreatStateRemainedSugarcaneConquered : R.string.EmergedCulturesPrest));
                    checkboxRemoveFromAll.setChecked(true);
                    checkboxRemoveFromAll.setTextColor(ContextCompat.getColor(ctx, R.color.grey_600));
                    checkboxRemoveFromAll.setTextSize(14);
                    checkboxRemoveFromAll.setButtonTintList(tint);
                    container.addView(checkboxRemoveFromAll, insertIdx);
                }

                if (showPlaylistCheckbox) {
                    checkboxRemoveFromPlaylist = new CheckBox(ctx);
                    checkboxRemoveFromPlaylist.setText(StringResolver.get(ctx, R.string.EmergedCulturesPrest));
                    checkboxRemoveFromPlaylist.setChecked(false);
                    checkboxRemoveFromPlaylist.setTextColor(ContextCompat.getColor(ctx, R.color.grey_600));
                    checkboxRemoveFromPlaylist.setTextSize(14);
                    checkboxRemoveFromPlaylist.setButtonTintList(tint);
                    container.addView(checkboxRemoveFromPlaylist, insertIdx + 1);

                    final CheckBox finalCheckboxRemoveFromAll = checkboxRemoveFromAll;
                    // Checking the lower box forces the upper one checked and locks it at 0.45
                    // alpha; unchecking unlocks it but leaves it checked.
                    checkboxRemoveFromPlaylist.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        try { Diagnostics.d("Delete dialog: removeFromAll=" + isChecked); } catch (Exception ignored) {}
                        if (isChecked) {
                            finalCheckboxRemoveFromAll.setChecked(true);
                            finalCheckboxRemoveFromAll.setEnabled(false);
                            finalCheckboxRemoveFromAll.setClickable(false);
                            finalCheckboxRemoveFromAll.setFocusable(false);
                            finalCheckboxRemoveFromAll.setAlpha(0.45f);
                        } else {
                            finalCheckboxRemoveFromAll.setEnabled(true);
                            finalCheckboxRemoveFromAll.setClickable(true);
                            finalCheckboxRemoveFromAll.setFocusable(true);
                            finalCheckboxRemoveFromAll.setAlpha(1.0f);
                        }
                    });
                }
            }

            final CheckBox finalCheckboxRemoveFromPlaylist = checkboxRemoveFromPlaylist;
            final CheckBox finalCheckboxRemoveFromAll = checkboxRemoveFromAll;

            AlertDialog dialog = new AlertDialog.Builder(ctx)
                    .setView(dialogView)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }

            Button btnCancel = dialogView.findViewById(R.id.southwestpenetratingpesantren);
            btnCancel.setText(StringResolver.get(ctx, R.string.ConduitMelvilleReliableCorrectGeographyname));
            btnCancel.setOnClickListener(v -> {
                Diagnostics.tap("LocalAdapter", "delete-cancel");
                dialog.dismiss();
            });

            Button btnDelete = dialogView.findViewById(R.id.sustaingedejapanoriginallydel);
            btnDelete.setText(StringResolver.get(ctx, R.string.HominidaeWorkingWritersClosely));
            btnDelete.setOnClickListener(v -> {
                Diagnostics.tap("LocalAdapter", "delete-confirm");
                Haptics.heavy(ctx);
                // With only the playlistId -1 box shown, checking it sets both flags. Example: an
                // unsynced playlist with the lower box checked yields true for both.
                boolean removeFromAll = finalCheckboxRemoveFromAll != null && finalCheckboxRemoveFromAll.isChecked();
                boolean removeFromPlaylist = (finalCheckboxRemoveFromPlaylist != null && finalCheckboxRemoveFromPlaylist.isChecked())
                        || (removeFromAll && showRemoveFromAllCheckbox);
                listener.onDeleteWithPlaylistOption(track, type, removeFromAll, removeFromPlaylist);
                dialog.dismiss();
            });

            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * After confirmation the track is removed from the current playlist directly through
     * MediaLibrary, without a listener call.
     */
    private void showRemoveFromPlaylistConfirmation(Context ctx, LocalTrack track) {
        try {
            String message = StringResolver.get(ctx, R.string.VolkenkundeStructuringJakartaOfficialYet);

            View dialogView = LayoutInflater.from(ctx).inflate(R.layout.zenkovskylocationcubaekspedisi, null);
            ThemeEngine.tintViewTree(dialogView);

            TextView titleView = dialogView.findViewById(R.id.remainsmanagementfoundimmigrants);
            titleView.setText(message);
            TextView messageView = dialogView.findViewById(R.id.volhistoricalunderstandlargegenomic);
            messageView.setText(track.title);

            AlertDialog dialog = new AlertDialog.Builder(ctx)
                    .setView(dialogView)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }

            Button btnCancel = dialogView.findViewById(R.id.southwestpenetratingpesantren);
            btnCancel.setText(StringResolver.get(ctx, R.string.ConduitMelvilleReliableCorrectGeographyname));
            btnCancel.setOnClickListener(v -> {
                Diagnostics.tap("LocalAdapter", "removeFromPlaylist-cancel");
                dialog.dismiss();
            });

            Button btnRemove = dialogView.findViewById(R.id.sustaingedejapanoriginallydel);
            btnRemove.setText(StringResolver.get(ctx, R.string.HominidaeWorkingWritersClosely));
            btnRemove.setOnClickListener(v -> {
                Diagnostics.tap("LocalAdapter", "removeFromPlaylist-confirm");
                Haptics.light(ctx);
                MediaLibrary.getInstance().deletePlaylistTracks(ctx, playlistId, track);
                dialog.dismiss();
            });

            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Deletes a missing track's record. With playlistId below 0 and type 0, a checked box also
     * removes it from all playlists. Each database step has its own try, so one failing does not
     * stop the other or the TrackDeletedEvent post.
     */
    private void showRemoveGhostConfirmation(Context ctx, LocalTrack track) {
        try {
            String title = StringResolver.get(ctx, R.string.SeatMountainousOrigins);
            String message = StringResolver.get(ctx, R.string.LaterSoegijantoReligionsErik);

            View dialogView = LayoutInflater.from(ctx).inflate(R.layout.zenkovskylocationcubaekspedisi, null);
            ThemeEngine.tintViewTree(dialogView);

            TextView titleView = dialogView.findViewById(R.id.remainsmanagementfoundimmigrants);
            titleView.setText(title);
            TextView messageView = dialogView.findViewById(R.id.volhistoricalunderstandlargegenomic);
            messageView.setText(message);

            CheckBox checkboxRemoveFromAll = null;
            boolean showRemoveFromAllCheckbox = playlistId < 0 && type == 0;
            if (showRemoveFromAllCheckbox) {
                checkboxRemoveFromAll = new CheckBox(ctx);
                checkboxRemoveFromAll.setText(StringResolver.get(ctx, R.string.EmergedCulturesPrest));
                checkboxRemoveFromAll.setChecked(true);
                checkboxRemoveFromAll.setTextColor(ContextCompat.getColor(ctx, R.color.grey_600));
                checkboxRemoveFromAll.setTextSize(14);
                int accent = ThemeEngine.isReady()
                        ? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY)
                        : ContextCompat.getColor(ctx, R.color.blue_400);
                checkboxRemoveFromAll.setButtonTintList(ColorStateList.valueOf(accent));

                View anchor = dialogView.findViewById(R.id.volhistoricalunderstandlargegenomic);
                LinearLayout layout = (LinearLayout) dialogView;
                int idx = layout.indexOfChild(anchor);
                layout.addView(checkboxRemoveFromAll, idx + 1);
            }
            final CheckBox finalCheckboxRemoveFromAll = checkboxRemoveFromAll;

            AlertDialog dialog = new AlertDialog.Builder(ctx)
                    .setView(dialogView)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }

            Button btnCancel = dialogView.findViewById(R.id.southwestpenetratingpesantren);
            btnCancel.setText(StringResolver.get(ctx, R.string.ConduitMelvilleReliableCorrectGeographyname));
            btnCancel.setOnClickListener(v -> {
                Diagnostics.tap("LocalAdapter", "ghost-remove-cancel");
                dialog.dismiss();
            });

            Button btnRemove = dialogView.findViewById(R.id.sustaingedejapanoriginallydel);
            btnRemove.setText(StringResolver.get(ctx, R.string.SeatMountainousOrigins));
            btnRemove.setOnClickListener(v -> {
                Diagnostics.tap("LocalAdapter", "ghost-remove-confirm");
                Haptics.heavy(ctx);
                boolean alsoFromAll = finalCheckboxRemoveFromAll != null && finalCheckboxRemoveFromAll.isChecked();
                if (alsoFromAll) {
                    try {
                        DatabaseHelper.getInstance(ctx)
                                .removeTrackFromAllPlaylists(track.videoId);
                    } catch (Exception e) { Logger.printStackTrace(e); }
                }
                try {
                    DatabaseHelper.getInstance(ctx)
                            .delete(track.videoId, type);
                } catch (Exception e) { Logger.printStackTrace(e); }

                EventBus.getDefault().post(new Events.TrackDeletedEvent(
                        track, type, alsoFromAll));
                dialog.dismiss();
            });

            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Both getters return the live lists, not copies; editing them skips every notify call.
     */
    public List<LocalTrack> getData() { return data; }

    public List<LocalTrack> getFullData() { return dataFull; }

    /**
     * Searches only visible rows, by id; getTrackByVideoId searches dataFull.
     */
    LocalTrack getTrack(int id) {
        for (LocalTrack track : data) {
            if (id == track.id) return track;
        }
        return null;
    }

    LocalTrack getTrackByVideoId(String videoId) {
        if (videoId == null) return null;
        for (LocalTrack t : dataFull) {
            if (videoId.equals(t.videoId)) return t;
        }
        return null;
    }

    /**
     * Returns at once when there is neither a title nor a positive duration. A new title also
     * refreshes normalizedTitle immediately so the next filter sees it. Only the first visible row
     * with this id is rebound, with PAYLOAD_TITLE.
     */
    public void updateTrackRow(String videoId, @Nullable String title, long durationMs) {
        if (videoId == null) return;
        if (title == null && durationMs <= 0) return;

        LocalTrack t = getTrackByVideoId(videoId);
        if (t == null) return;

        if (title != null) {
            t.title = title;
            t.normalizedTitle = stripDiacritics(title.toLowerCase(Locale.ROOT));
        }
        if (durationMs > 0) t.durationMs = durationMs;

        int offset = searchEnabled ? 1 : 0;
        for (int i = 0; i < data.size(); i++) {
            LocalTrack visible = data.get(i);
            if (visible == null || !videoId.equals(visible.videoId)) continue;
            final int pos = i + offset;
            safeNotify(() ->
                    notifyItemChanged(pos, PAYLOAD_TITLE));
            return;
        }
    }

    public void updateTrackTitle(String videoId, String newTitle) {
        // Passes -1 so the duration is left unchanged.
        updateTrackRow(videoId, newTitle, -1);
    }

    /**
     * A visible match is removed from both lists and animated out; a hidden one is removed from
     * dataFull only, since no row shows it.
     */
    void removeItemByVideoId(String videoId) {
        if (videoId == null) return;
        int offset = searchEnabled ? 1 : 0;
        for (int i = 0; i < data.size(); i++) {
            LocalTrack t = data.get(i);
            if (videoId.equals(t.videoId)) {
                data.remove(i);
                dataFull.remove(t);
                final int adapterPos = i + offset;
                safeNotify(() -> notifyItemRemoved(adapterPos));
                return;
            }
        }
        for (int i = 0; i < dataFull.size(); i++) {
            if (videoId.equals(dataFull.get(i).videoId)) {
                dataFull.remove(i);
                break;
            }
        }
    }

    /**
     * Refreshes the search row each time it attaches: the hint shows the dataFull count, the text
     * is resynced to filterQuery, and the clear button and no-results text follow the filter.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof SearchViewHolder) {
            SearchViewHolder svh = (SearchViewHolder) holder;

            try {
                int localCount = dataFull.size();
                svh.searchEditText.setHint(StringResolver.getString(R.string.WhoTerracesSinghasariCoastal, localCount));
            } catch (Exception e) {
                svh.searchEditText.setHint("Search...");
            }
            // Text is rewritten only when the field lacks focus and its trimmed lowercase form
            // differs, so typing is not interrupted; for example " Rock " against the query "rock"
            // is left alone.
            if (!svh.searchEditText.hasFocus()) {
                String query = svh.searchEditText.getText().toString();
                if (!filterQuery.equals(query.trim().toLowerCase(Locale.ROOT))) {
                    svh.searchEditText.setText(filterQuery);
                    svh.searchEditText.setSelection(filterQuery.length());
                }
            }
            svh.clearBtn.setVisibility(filterQuery.isEmpty() ? View.GONE : View.VISIBLE);
            boolean showNoResults = isFiltering() && data.isEmpty();
            svh.noResults.setVisibility(showNoResults ? View.VISIBLE : View.GONE);
            if (showNoResults) {
                try { svh.noResults.setText(StringResolver.getString(R.string.ShortlivedEliminationCodes)); } catch (Exception e) { Logger.printStackTrace(e); }
            }
        }
    }

    /**
     * Replaces both lists with no notify call and clears the playing id; the filter is reapplied
     * to the new list and titles are folded again in the background.
     */
    public void setData(List<LocalTrack> newTracks) {
        dataFull = new ArrayList<>(newTracks);
        playingId = -1;
        if (filterQuery.isEmpty()) {
            data = new ArrayList<>(newTracks);
        } else {
            applyFilterInternal();
        }
        updateEmptyView();
        normalizeInBackground();
    }
}
