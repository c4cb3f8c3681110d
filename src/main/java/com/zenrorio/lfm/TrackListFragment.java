/*
 * Shows a list of on-device audio tracks (type 0) or videos (type 1) and drives loading, playback,
 * reordering, deletion and tag editing from that list. refresh loads tracks on refreshExecutor,
 * hands them to TrackListAdapter on the UI thread, then starts a background existence check and
 * sets up the search row once per adapter. Play and stream requests build QueueTrack lists, cut to
 * a window of at most 2000 items around an anchor track, and bump a play-request generation so
 * that an older build finishing late is dropped. Deletes, tag edits and trims that need user
 * consent go through system dialogs and resume in onActivityResult, using the pending* fields to
 * carry context across that round trip. EventBus subscribers keep rows in step with deletes, tag
 * edits, downloads and playback highlight changes made elsewhere.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the media type and playlist id, and may override the no-op hooks
 * onItemReorder, onPlayingHighlightRefreshed and onTrackListMutated; every list, queue and delete
 * branch below keys off those two abstract values.
 */
public abstract class TrackListFragment extends BaseFragment implements TrackListAdapter.LocalTracksListener {

    /**
     * The existence check walks tracks in slices of this size and tests for interruption at each
     * slice and each item, so a cancel stops the scan within one track.
     */
    private static final int EXISTENCE_CHECK_BATCH_SIZE = 10;
    /**
     * The search row is enabled only when the full data holds at least this many tracks; smaller
     * lists get no search row and a small top padding instead.
     */
    private static final int SEARCH_MIN_ITEMS = 10;
    /**
     * The spinner appears only if loading lasts longer than this; hideLoadingSpinner removes the
     * pending show, so a load that finishes within 150 ms never flashes it.
     */
    private static final long SPINNER_SHOW_DELAY_MS = 150;
    /**
     * Request code for the system multi-delete consent dialog; onActivityResult matches it before
     * the tag-edit and trim codes.
     */
    private static final int MULTI_DELETE_REQUEST = 786;

    /**
     * Request codes passed to startIntentSenderForResult for write-consent dialogs;
     * onActivityResult tells the three flows apart by these values (785, 786, 787).
     */
    protected static int EDIT_TAGS_REQUEST = 785;
    protected static int TRIM_REQUEST = 787;
    /**
     * Set by requestAnimatedNextLoad and cleared by consumeAnimateNextLoad, so only the next
     * refresh diffs its data in with animation and skips the spinner.
     */
    private boolean animateNextLoad = false;

    private static final long SORT_MOVE_DURATION_MS = 450;
    private static final long SORT_CHANGE_DURATION_MS = 350;
    private static final long SORT_ADD_DURATION_MS = 300;
    private static final long SORT_REMOVE_DURATION_MS = 300;

    /**
     * Delay before the temporary sort animator is swapped back: max(450, 350) + 750 = 1200 ms,
     * long enough for the slowest move or change animation to end.
     */
    static final long SORT_ANIMATION_CLEANUP_MS =
            Math.max(SORT_MOVE_DURATION_MS, SORT_CHANGE_DURATION_MS) + 750;

    /**
     * Each applyAnimatedRefresh call increments this counter, and only the delayed restore whose
     * captured value still matches puts the previous animator back, so overlapping refreshes
     * restore it once, after the last one.
     */
    final java.util.concurrent.atomic.AtomicInteger sortAnimatorGen =
            new java.util.concurrent.atomic.AtomicInteger();

    private TrackListAdapter mAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Raw adapter position (search row included) where the current drag began, or -1 when no drag
     * step has happened; set on the first onMove and reset in clearView.
     */
    private int dragFrom = -1;
    /**
     * Raw adapter position of the latest drag step, or -1; clearView compares it with dragFrom to
     * decide between a reorder and a plain long press.
     */
    private int dragTo = -1;
    /**
     * Set by onPause when it cancels a drag, so the following clearView does not mistake the
     * aborted gesture for a long press and open the popup menu.
     */
    private boolean dragCancelledByPause = false;
    /**
     * MediaStore version last applied to the list; checkMediaStoreChanges compares it with the
     * current version to decide whether to reload.
     */
    private String version = StringResolver.getEmpty();
    /**
     * External-volume generation last applied (read only on Android R and later, otherwise left at
     * 0); a change in it also triggers a reload.
     */
    private long generation;
    /**
     * Latest existence-check task, kept so a new check or onPause can cancel it with an interrupt.
     */
    private final java.util.concurrent.atomic.AtomicReference<Future<?>> existenceCheckFuture =
            new java.util.concurrent.atomic.AtomicReference<>();
    /**
     * True once setupSearch has installed the search listener for the current adapter; setAdapter
     * clears it so a new adapter is set up again.
     */
    private boolean searchInitialized = false;
    /**
     * Coalesces onTrackListMutated: while a main-thread post is waiting, further delete events
     * only remove rows and do not post again.
     */
    private boolean trackListMutationPending = false;
    /**
     * Edit-mode toggle mirrored into the adapter by enableEdit, disableEdit and toggleEdit.
     */
    private boolean manualDragEnabled;
    /**
     * Gates the ItemTouchHelper long-press drag; enableDragDrop and disableDragDrop flip it
     * together with the adapter's long-press popup setting.
     */
    private boolean longPressDragEnabled;
    /**
     * Tracks waiting for the system delete dialog's answer; non-null means such a request is in
     * flight, which keeps multi-select alive through onPause and is saved as video ids across
     * recreation.
     */
    private java.util.List<LocalTrack> tracksToMultiDelete = null;
    /**
     * Passed to LocalTrack.delete as its playlist flag; set from the confirm dialog's checkbox and
     * reset to true whenever deleteSelectedTracks starts.
     */
    private boolean multiDeleteRemoveFromPlaylists = true;
    /**
     * When true, a successful delete also calls removeTrackFromAllPlaylists for each removed
     * track.
     */
    private boolean pendingAllPlaylistRemoval = false;
    /**
     * Set when a multi-delete paused the playing audio track; the stop is sent only after the
     * delete is confirmed, and the flag is dropped if the user denies it.
     */
    private boolean pendingStopOnDeleteSuccess = false;
    /**
     * Video-player counterpart of pendingStopOnDeleteSuccess, handled the same way.
     */
    private boolean pendingVideoStopOnDeleteSuccess = false;
    /**
     * Bundle keys for the in-flight multi-delete: the track ids and both playlist flags.
     */
    private static final String STATE_TRACKS_MULTI_DELETE    = "state_tracks_multi_delete";
    private static final String STATE_MULTI_DELETE_REMOVE_PLAYLISTS  = "state_multi_remove_playlists";
    private static final String STATE_PENDING_ALL_PLAYLIST_REMOVAL   = "state_pending_all_playlist_removal";

    /**
     * Track and edited title, artist and album held while a write-consent dialog is open, so
     * applyTagEdit can run again with the same values from onActivityResult.
     */
    private LocalTrack pendingEditTrack = null;
    private String pendingEditTitle = null;
    private String pendingEditArtist = null;
    private String pendingEditAlbum = null;
    /**
     * Edit dialog kept open during the consent round trip and dismissed by cleanupPendingEdit when
     * the edit finishes or fails.
     */
    private android.app.Dialog pendingEditDialog = null;
    /**
     * Set on RESULT_OK for the edit-tags request so the retried applyTagEdit skips the write
     * probe; applyTagEdit clears it before writing.
     */
    private boolean pendingEditPermissionGranted = false;
    /**
     * Main-looper handler used only for the debounced queue rebuild, so
     * removeCallbacksAndMessages(null) on it cancels just an earlier pending rebuild.
     */
    private final android.os.Handler reorderRebuildHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Track and media type waiting for trim write consent; onActivityResult opens the trim dialog
     * with them on success and then clears the track.
     */
    private LocalTrack pendingTrimTrack;
    private int pendingTrimType;

    /**
     * Top padding in dp used when there is no search row, converted with the display density.
     */
    private static final int LIST_TOP_PAD_NO_SEARCH_DP = 4;

    /**
     * Computes top padding for the list: 0 with a search row, otherwise 4 dp times density, for
     * example 4 × 2.75 = 11 px. Clip-to-padding is turned off so rows can scroll through the
     * padded area. Left, right and bottom padding are kept.
     */
    private void applyTopPaddingForSearch(boolean withSearch) {
        try {
            if (recyclerView == null) return;
            int pad = withSearch ? 0
                    : (int) (LIST_TOP_PAD_NO_SEARCH_DP
                    * recyclerView.getResources().getDisplayMetrics().density);
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(recyclerView.getPaddingLeft(), pad,
                    recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * 0 selects audio (getTracks, audio permission) and 1 selects video; every type-dependent
     * branch in the class reads this.
     */
    abstract int getType();
    /**
     * A negative id marks the whole device library: deletes only offer the playlist checkbox, and
     * delete events only remove rows, when the id is below 0.
     */
    abstract long getPlaylistId();

    TrackListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Clears searchInitialized so setupSearch runs again for the new adapter; onDestroyView calls
     * it with null.
     */
    void setAdapter(TrackListAdapter adapter) {
        this.mAdapter = adapter;
        searchInitialized = false;
    }

    /**
     * Read-and-clear, so a single requestAnimatedNextLoad affects exactly one refresh.
     */
    boolean consumeAnimateNextLoad() {
        boolean v = animateNextLoad;
        animateNextLoad = false;
        return v;
    }

    /**
     * Set to null in onDestroyView, which is why every method here checks it before use.
     */
    RecyclerView recyclerView;

    /**
     * Queues are cut to at most QUEUE_WINDOW_MAX tracks, starting up to QUEUE_WINDOW_BEFORE tracks
     * before the anchor; sendPlayCommand also uses QUEUE_WINDOW_BEFORE as the size above which the
     * queue is built off the main thread.
     */
    static final int QUEUE_WINDOW_BEFORE = 250;
    static final int QUEUE_WINDOW_MAX = 2000;
    /**
     * Delay that merges a burst of reorders into one queue rebuild.
     */
    private static final long REORDER_REBUILD_DEBOUNCE_MS = 400;

    /**
     * After a reorder of the audio list that owns the active queue and holds more than 2000
     * tracks, schedules one debounced queue rebuild from the reordered full data, windowed around
     * the playing track. Returns true only when a rebuild was scheduled; smaller lists, other
     * types and lists that do not own the queue return false.
     */
    boolean maybeScheduleWindowedReorderRebuild() {
        try {
            if (getType() != 0) return false;
            if (getAdapter() == null) return false;
            if (!ownsActiveQueue()) return false;
            List<LocalTrack> full = getAdapter().getFullData();
            if (full == null || full.size() <= QUEUE_WINDOW_MAX) return false;
            // Generation and playlist id are captured now, at reorder time, and handed to the
            // commit, rather than read when the delayed task runs.
            long gen = PlaylistManager.currentPlayRequestGen();
            long pid = getPlaylistId();
            // Drops any rebuild still waiting, so only the last reorder within 400 ms leads to a
            // commit.
            reorderRebuildHandler.removeCallbacksAndMessages(null);
            reorderRebuildHandler.postDelayed(() -> {
                try {
                    if (getAdapter() == null) return;
                    // If the active queue switched to another playlist during the delay, this
                    // rebuild no longer applies.
                    if (PlaylistManager.getInstance().getPlaylistId() != pid) return;
                    List<LocalTrack> cur = getAdapter().getFullData();
                    if (cur == null || cur.isEmpty()) return;
                    MainActivity ma = getMainActivity();
                    QueueTrack playing = ma != null ? ma.getCurrentTrack() : null;
                    // The playing track is the anchor. With no playing track the anchor is null,
                    // and buildWindowedQueueTracks returns null for lists over 2000, so nothing is
                    // committed.
                    String anchorId = playing != null ? playing.videoID : null;
                    java.util.ArrayList<QueueTrack> queueTracks =
                            buildWindowedQueueTracks(cur, anchorId);
                    if (queueTracks == null || queueTracks.isEmpty()) return;
                    QueueController
                            .commitSortedQueueRebuild(pid, queueTracks, anchorId, gen);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }, REORDER_REBUILD_DEBOUNCE_MS);
            return true;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Builds a DefaultItemAnimator with slower move and change timings (450 and 350 ms) than its
     * defaults, so sorting animations are easy to follow.
     */
    static DefaultItemAnimator buildSortAnimator() {
        DefaultItemAnimator a = new DefaultItemAnimator();
        a.setMoveDuration(SORT_MOVE_DURATION_MS);
        a.setChangeDuration(SORT_CHANGE_DURATION_MS);
        a.setAddDuration(SORT_ADD_DURATION_MS);
        a.setRemoveDuration(SORT_REMOVE_DURATION_MS);
        return a;
    }

    /**
     * Diffs new data into the adapter with animation. A sort animator is installed only when the
     * current one is not a DefaultItemAnimator (for example null). After 1200 ms the previous
     * animator is put back, but only if no later call has bumped sortAnimatorGen. Expects a
     * non-null adapter.
     */
    void applyAnimatedRefresh(final List<LocalTrack> data) {
        RecyclerView rv = recyclerView;
        RecyclerView.ItemAnimator prev = rv != null ? rv.getItemAnimator() : null;
        final int gen = sortAnimatorGen.incrementAndGet();
        if (rv != null && !(prev instanceof DefaultItemAnimator)) {
            rv.setItemAnimator(buildSortAnimator());
        }
        getAdapter().setDataAnimated(data);
        if (rv != null) {
            rv.postDelayed(() -> {
                try {
                    if (sortAnimatorGen.get() == gen) {
                        rv.setItemAnimator(prev);
                    }
                } catch (Exception ignored) {}
            }, SORT_ANIMATION_CLEANUP_MS);
        }
    }

    /**
     * Drag up and down only; swiping is off. Drag steps move items in the adapter lists at once,
     * and clearView reports the final move through onItemReorder.
     */
    private ItemTouchHelper.SimpleCallback swipeReorderTouchCallback() {
        return new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                        @NonNull RecyclerView.ViewHolder viewHolder) {
                // With search enabled, position 0 is the search row and cannot be picked up.
                if (getAdapter() != null && getAdapter().isSearchEnabled()
                        && viewHolder.getAdapterPosition() == 0) {
                    return 0;
                }
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press drag is blocked in multi-select and while filtering, because filtered
                // positions do not line up with fullData.
                if (!longPressDragEnabled) return false;
                if (getAdapter() != null && getAdapter().isMultiSelectMode()) return false;
                return getAdapter() == null || !getAdapter().isFiltering();
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null
                        && getAdapter() != null) {
                    // A drag starts from a long press; suppressClick stops the release from also
                    // counting as a tap on the row.
                    getAdapter().suppressClick = true;
                }

                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null && longPressDragEnabled) {
                    // Lifts and slightly enlarges the dragged row; clearView animates these values
                    // back.
                    viewHolder.itemView.animate().translationZ(12f).scaleX(1.03f).scaleY(1.03f).setDuration(200).start();
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.animate().translationZ(0f).scaleX(1f).scaleY(1f).setDuration(150).start();
                
                // A real move ended: positions are shifted by the search row. For example, with
                // search on, a drag from raw 3 to raw 6 gives 2 and 5, and the moved track is
                // data[5] because onMove has already moved it there.
                if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                    if (getAdapter() != null) getAdapter().suppressClick = false;
                    int searchOffset = (getAdapter() != null && getAdapter().isSearchEnabled()) ? 1 : 0;
                    int adapterFrom = dragFrom - searchOffset;
                    int adapterTo = dragTo - searchOffset;
                    // Bounds check before reading the moved track; an out-of-range target skips
                    // the callback.
                    if (adapterTo >= 0 && adapterTo < getAdapter().getData().size()) {
                        Haptics.medium(recyclerView.getContext());
                        onItemReorder(getAdapter().getData().get(adapterTo), adapterFrom, adapterTo);
                    }
                } else if (dragFrom == -1 && dragTo == -1 && !dragCancelledByPause
                        && getAdapter() != null && !getAdapter().isMultiSelectMode()) {
                    try {
                        LocalTrack track = (LocalTrack) viewHolder.itemView.getTag();
                        if (track != null) {
                            Haptics.light(recyclerView.getContext());
                            getAdapter().showPopupMenu(viewHolder.itemView, track);
                        }
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                } else {
                    // Drag was cancelled (pause), ended where it started, or multi-select is active.
                    // Reset suppressClick so the user can still tap the item.
                    try {
                        if (getAdapter() != null) getAdapter().suppressClick = false;
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
                
                // Reset after every gesture so the next drag starts clean.
                dragCancelledByPause = false;
                dragFrom = -1;
                dragTo = -1;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // onMove runs on each step of a drag, possibly many times per gesture. A step is
                // refused when drag is off, a position is stale, or either row's view type is not
                // 1.
                if (!longPressDragEnabled) {
                    return false;
                }

                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) {
                    return false;
                }

                if (getAdapter() != null && getAdapter().getItemViewType(fromPosition) != 1) {
                    return false;
                }

                if (getAdapter() != null && getAdapter().getItemViewType(toPosition) != 1) {
                    return false;
                }

                // Raw positions include the search row when it is shown; the data lists do not.
                int searchOffset = (getAdapter() != null && getAdapter().isSearchEnabled()) ? 1 : 0;
                int adapterFrom = fromPosition - searchOffset;
                int adapterTo = toPosition - searchOffset;
                int dataSize = getAdapter().getData().size();
                int fullDataSize = getAdapter().getFullData().size();

                if (adapterFrom < 0 || adapterTo < 0 || adapterFrom >= dataSize || adapterTo >= dataSize) {
                    return false;
                }

                // dragFrom keeps the first position of the gesture and dragTo follows the latest,
                // so clearView sees the net move.
                if (dragFrom == -1) dragFrom = fromPosition;
                dragTo = toPosition;

                // Move the item in the adapter data
                LocalTrack item = getAdapter().getData().remove(adapterFrom);
                getAdapter().getData().add(adapterTo, item);

                // Also move it in fullData if not filtering
                if (!getAdapter().isFiltering() && adapterFrom < fullDataSize && adapterTo < fullDataSize) {
                    LocalTrack fullItem = getAdapter().getFullData().remove(adapterFrom);
                    getAdapter().getFullData().add(adapterTo, fullItem);
                }

                // The notification uses raw positions, which include the search row.
                getAdapter().notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // No swipe actions
            }
        };
    }

    /**
     * Converts a list index to a queue index by counting the tracks before it, in the adapter's
     * displayed data, whose videoId is in the current queue. Example: data [A,B,C,D], queue holds
     * A, C and D, index 3 counts A and C and gives 2. originalIndex must not exceed the data size.
     */
    protected int calculateMediaIndex(int originalIndex) {
        List<LocalTrack> fullData = getAdapter().getData();
        java.util.Set<String> queueVideoIds = new java.util.HashSet<>();
        for (QueueTrack track : PlaylistManager.getInstance().getTracks()) {
            if (track != null && track.videoID != null) {
                queueVideoIds.add(track.videoID);
            }
        }
        
        int queueIndex = 0;
        
        for (int i = 0; i < originalIndex; i++) {
            LocalTrack local = fullData.get(i);
            if (local != null && local.videoId != null && queueVideoIds.contains(local.videoId)) {
                queueIndex++;
            }
        }
        return queueIndex;
    }

    /**
     * Forces edit mode on in both this fragment and the adapter; expects a non-null adapter.
     */
    void enableEdit() {
        manualDragEnabled = true;
        getAdapter().setManualDragEnabled(true);
        getAdapter().setEditModeEnabled(true);
    }

    /**
     * Forces edit mode off; onPause calls it, so edit mode does not survive leaving the screen.
     */
    void disableEdit() {
        manualDragEnabled = false;
        getAdapter().setManualDragEnabled(false);
        getAdapter().setEditModeEnabled(false);
    }

    /**
     * Flips edit mode, except during multi-select or without an adapter, and gives haptic
     * feedback.
     */
    void toggleEdit() {
        if (isMultiSelectMode() || getAdapter() == null) return;
        manualDragEnabled = !manualDragEnabled;
        getAdapter().setManualDragEnabled(manualDragEnabled);
        getAdapter().setEditModeEnabled(manualDragEnabled);
        Haptics.medium(context());
    }

    boolean isEdit(){
        return manualDragEnabled;
    }

    /**
     * Runs once per adapter. At 10 or more tracks it enables the search row, routes queries to
     * adapter.filter and scrolls so the search row starts just above the first track. Below 10 it
     * disables search and adds top padding. Once initialized, later calls change nothing, even if
     * the list shrinks.
     */
    void setupSearch() {
        try {
            if (searchInitialized || getAdapter() == null) return;
            if (getAdapter().getFullData().size() >= SEARCH_MIN_ITEMS) {
                getAdapter().setSearchEnabled(true);
                applyTopPaddingForSearch(true);
                getAdapter().setSearchListener(new TrackListAdapter.SearchListener() {
                    @Override
                    public void onSearchChanged(String query) {
                        try {
                            // Filtering updates the displayed data; fullData stays whole and is
                            // used for queues and for the size test.
                            if (getAdapter() != null) getAdapter().filter(query);
                        } catch (Exception e) { Logger.printStackTrace(e); }
                    }

                    @Override
                    public void onSearchCleared() {
                        try {
                            // Clearing the query filters with an empty string to bring back every
                            // row.
                            if (getAdapter() != null) getAdapter().filter("");
                        } catch (Exception e) { Logger.printStackTrace(e); }
                    }

                    @Override
                    public void onFilterApplied(int resultCount, boolean hasQuery) {
                        try {
                            if (recyclerView == null) return;
                            RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);
                            // The no-results text sits inside the search row's view holder, so it
                            // is updated only when that row is currently bound at position 0.
                            if (vh instanceof TrackListAdapter.SearchViewHolder) {
                                TrackListAdapter.SearchViewHolder svh = (TrackListAdapter.SearchViewHolder) vh;
                                // Shown only for a non-empty query with zero matches; an empty
                                // query with an empty list keeps it hidden.
                                boolean showNoResults = hasQuery && resultCount == 0;
                                svh.noResults.setVisibility(showNoResults ? View.VISIBLE : View.GONE);
                                if (showNoResults) {
                                    try { svh.noResults.setText(StringResolver.getString(R.string.ShortlivedEliminationCodes)); }
                                    catch (Exception e) { svh.noResults.setText("No results found"); }
                                }
                            }
                        } catch (Exception e) { Logger.printStackTrace(e); }
                    }
                });
                searchInitialized = true;
                // A full refresh is needed because inserting the search row shifts every position
                // by one.
                getAdapter().safeNotifyDataSetChanged();

                if (recyclerView != null) {
                    recyclerView.post(() -> {
                        try {
                            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                            // Position 1 with offset 0 puts the first track at the top, with the
                            // search row just above, out of view until the user scrolls up.
                            if (llm != null) llm.scrollToPositionWithOffset(1, 0);
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    });
                }
            } else {
                getAdapter().setSearchEnabled(false);
                applyTopPaddingForSearch(false);
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onResume() {
        // If the permission panel is showing but permission is now granted (for example in system
        // settings), hide it, reload and stop there, since the reload covers any MediaStore
        // change. Otherwise library lists with no pending tag edit check MediaStore for changes.
        super.onResume();
        try {
            if (getView() != null) {
                boolean isLocal = getType() == 0;
                boolean granted = isLocal ? 
                        MainActivity.isAudioPermissionGranted(context()) : 
                        MainActivity.isVideoPermissionGranted(context());
                                         
                View permSec = getView().findViewById(R.id.sultanatealasaqilnever);
                if (granted && permSec != null && permSec.getVisibility() == View.VISIBLE) {
                    Diagnostics.d("Permission: granted on resume, refreshing type="
                            + (isLocal ? "audio" : "video"));
                    permSec.setVisibility(View.GONE);
                    refresh();
                    return;
                }
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
        try {
            // Skipped while a tag edit is waiting on its consent dialog, and for playlist views
            // (id 0 or above).
            if (pendingEditTrack == null && getPlaylistId() < 0) checkMediaStoreChanges();
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only video ids are saved; onViewCreated looks the tracks up again. Tracks without an id
        // are left out, and nothing is saved when no multi-delete is in flight.
        super.onSaveInstanceState(outState);
        try {
            if (tracksToMultiDelete != null) {
                ArrayList<String> ids = new ArrayList<>();
                for (LocalTrack t : tracksToMultiDelete) {
                    String id = t.videoId;
                    if (id != null) ids.add(id);
                }
                outState.putStringArrayList(STATE_TRACKS_MULTI_DELETE, ids);
                outState.putBoolean(STATE_MULTI_DELETE_REMOVE_PLAYLISTS,  multiDeleteRemoveFromPlaylists);
                outState.putBoolean(STATE_PENDING_ALL_PLAYLIST_REMOVAL,   pendingAllPlaylistRemoval);
                Diagnostics.d("Delete: saved tracksToMultiDelete count=" + ids.size());
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Step order: playback highlight for audio, empty view, then the touch helper, which must
        // be attached to the list and known to the adapter before the user can drag. The
        // MediaStore baseline follows, and the multi-delete state is restored after
        // super.onViewCreated.
        if (getType() == 0) updateLocalPlaylistsFromService();
        if (view.findViewById(R.id.awakeningyetcoupleslorecurrent) != null) getAdapter().setEmptyView(view.findViewById(R.id.awakeningyetcoupleslorecurrent));

        // The helper is stored in the field so onDestroyView can detach it.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeReorderTouchCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);
        getAdapter().setItemTouchHelper(itemTouchHelper);
        this.itemTouchHelper = itemTouchHelper;

        // Reads the baseline version off the main thread so a later resume compares against the
        // state at view creation.
        initMediaStoreVersion();
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.containsKey(STATE_TRACKS_MULTI_DELETE)) {
                    ArrayList<String> ids = savedInstanceState
                            .getStringArrayList(STATE_TRACKS_MULTI_DELETE);
                    if (ids != null) {
                        int type = getType();
                        // Tracks are looked up by id for this fragment's type; ids that no longer
                        // resolve are dropped.
                        tracksToMultiDelete = new ArrayList<>();
                        for (String id : ids) {
                            LocalTrack track = MediaLibrary.getInstance()
                                    .getTrack(getContext(), type, id);
                            if (track != null) tracksToMultiDelete.add(track);
                        }
                        // If none survive, the in-flight state is cleared, so a later OK result
                        // finds nothing to clean and is logged like a denial.
                        if (tracksToMultiDelete.isEmpty()) {
                            tracksToMultiDelete = null;
                            Diagnostics.w("Delete: all multi-delete tracks lost on restore, clearing");
                        }
                    }
                    // Defaults match the field initial values (true and false).
                    multiDeleteRemoveFromPlaylists = savedInstanceState.getBoolean(STATE_MULTI_DELETE_REMOVE_PLAYLISTS, true);
                    pendingAllPlaylistRemoval = savedInstanceState.getBoolean(STATE_PENDING_ALL_PLAYLIST_REMOVAL, false);
                    Diagnostics.d("Delete: restored tracksToMultiDelete count=" + (
                            tracksToMultiDelete != null ? tracksToMultiDelete.size() : 0));
                }
            } catch (Exception e) {
                Diagnostics.w("Delete: failed to restore delete state");
                Logger.printStackTrace(e);
            }
        }
    }

    /**
     * Stores the MediaStore version and, on Android R and later, the external volume generation;
     * runs on refreshExecutor because both calls query the media provider.
     */
    private void initMediaStoreVersion() {
        refreshExecutor.execute(() -> {
            try {
                version = MediaStore.getVersion(context());
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    generation = MediaStore.getGeneration(context(), MediaStore.VOLUME_EXTERNAL);
                }
            } catch (Exception e) { Logger.printStackTrace(e); }
        });
    }

    /**
     * Reloads the list. It consumes the animate flag, shows the delayed spinner unless animating,
     * loads audio or video on refreshExecutor, reads MediaStore version and generation, then on
     * the UI thread applies the data, starts the existence check, sets up search, stores version
     * and generation, refreshes the playback highlight and updates the permission panel and empty
     * view.
     */
    void refresh() {
        try { Diagnostics.d("Refresh: " + getClass().getSimpleName()); } catch (Exception ignored) { Diagnostics.d("Refresh"); }
        try {
            if (getAdapter() == null) {
                Diagnostics.w("Refresh: adapter null");
                return;
            }
            boolean animate = consumeAnimateNextLoad();
            if (!animate) {
                // Animated loads keep the current rows visible while the diff runs, so no spinner.
                showLoadingSpinner();
            }
            // Type and context are read on the UI thread before the background task uses them.
            int type = getType();
            Context ctx = context();
            refreshExecutor.execute(() -> {
                try {
                    long t0 = SystemClock.elapsedRealtime();
                    List<LocalTrack> data = type == 0 ? MediaLibrary.getInstance().getTracks(ctx) : MediaLibrary.getInstance().getVideos(ctx);
                    long loadMs = SystemClock.elapsedRealtime() - t0;
                    // Loads over 1500 ms are logged with count and type.
                    if (loadMs > 1500) {
                        Diagnostics.w(
                                "Refresh: MediaStore load slow " + loadMs + "ms count=" +
                                data.size() + " type=" + (type == 0 ? "audio" : "video"));
                    }
                    // Version and generation are read after loading and stored only once the data
                    // is applied, so a change during the load triggers another refresh on the next
                    // check. newGen stays 0 below Android R.
                    String newVersion = null; long newGen = 0;
                    try {
                        newVersion = MediaStore.getVersion(ctx);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) newGen = MediaStore.getGeneration(ctx, MediaStore.VOLUME_EXTERNAL);
                    } catch (Exception e) { Logger.printStackTrace(e); }
                    
                    String finalV = newVersion; long finalG = newGen;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            try {
                                hideLoadingSpinner();
                                if (getAdapter() == null) return;

                                boolean focused = false;
                                // Rebinding the list rebuilds the search row and its input loses
                                // focus; the focus state is read now and given back in a post
                                // after the rebind.
                                if (recyclerView != null && getAdapter().isSearchEnabled()) {
                                    RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(0);
                                    if (h instanceof TrackListAdapter.SearchViewHolder) {
                                        focused = ((TrackListAdapter.SearchViewHolder) h).searchEditText.hasFocus();
                                    }
                                }

                                if (animate) {
                                    try { Diagnostics.d("Refresh loaded (animated): count=" + data.size()); } catch (Exception ignored) { Diagnostics.d("Refresh loaded (animated)"); }
                                    applyAnimatedRefresh(data);
                                } else {
                                    getAdapter().setData(data);
                                    try { Diagnostics.d("Refresh loaded: count=" + data.size()); } catch (Exception ignored) { Diagnostics.d("Refresh loaded"); }
                                    getAdapter().safeNotifyDataSetChanged();
                                }
                                // Started after the data is set; it changes flags on the same
                                // LocalTrack objects the adapter holds, then notifies by video id.
                                checkTracksExistence(data);
                                setupSearch();

                                // A failed version read leaves the old version, while generation
                                // is overwritten even with 0.
                                if (finalV != null) version = finalV;
                                generation = finalG;

                                updateLocalPlaylistsFromService();
                                onPlayingHighlightRefreshed();

                                if (focused && recyclerView != null) {
                                    recyclerView.post(() -> {
                                        try {
                                            RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(0);
                                            if (h instanceof TrackListAdapter.SearchViewHolder) {
                                                ((TrackListAdapter.SearchViewHolder) h).searchEditText.requestFocus();
                                            }
                                        } catch (Exception e) { Logger.printStackTrace(e); }
                                    });
                                }
                            } catch (Exception e) { Logger.printStackTrace(e); }
                            
                            try {
                                if (getView() != null) {
                                    // Hides the permission panel once granted, and fills the empty
                                    // view only when permission is granted, with texts that depend
                                    // on the type.
                                    View permSec = getView().findViewById(R.id.sultanatealasaqilnever);
                                    boolean granted = (type == 0) ?
                                            MainActivity.isAudioPermissionGranted(getContext()) : 
                                            MainActivity.isVideoPermissionGranted(getContext());
                                    
                                    if (permSec != null && granted) {
                                        permSec.setVisibility(View.GONE);
                                    }

                                    View vEmpty = getView().findViewById(R.id.awakeningyetcoupleslorecurrent);
                                    if (type == 0) {
                                        if (MainActivity.isAudioPermissionGranted(getContext())) {
                                            EmptyStatePanel.apply(vEmpty, context(), R.drawable.merrittfifteenthinvolvedcontainsworldatlascom, R.string.KotelnyEkspedisiEastwardSurakartaRendering, R.string.RhinocerosHautesLevel);
                                        }
                                    } else if (type == 1) {
                                        if (MainActivity.isVideoPermissionGranted(getContext())) {
                                            EmptyStatePanel.apply(vEmpty, context(), R.drawable.merrittfifteenthinvolvedcontainsworldatlascom, R.string.LocalFinfishThat, R.string.GeologicalMahabharataKarimunjawa);
                                        }
                                    }
                                }
                            } catch (Exception e) { Logger.printStackTrace(e); }
                            
                            // getMainActivity may return null here; the exception is caught and
                            // logged.
                            try { getMainActivity().checkItemCountADS(); }
                            catch (Exception e) { Logger.printStackTrace(e); }
                        });
                    }
                } catch (Exception e) {
                    // On a load failure the spinner is hidden and the adapter keeps its old data.
                    try { Diagnostics.w("Refresh: loader failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("Refresh: loader failed"); }
                    Logger.printStackTrace(e);
                    try { if (getActivity() != null) getActivity().runOnUiThread(this::hideLoadingSpinner); }
                    catch (Exception e2) { Logger.printStackTrace(e2); }
                }
            });
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Without permission, shows the permission panel with a grant button; with permission, hides
     * it, sets up the empty view and reloads at once. Expects the panel and empty views to exist
     * in the layout.
     */
    protected void setupPermissionUI(View view) {
        boolean isLocal = getType() == 0;
        Context ctx = context();
        boolean granted = isLocal ? 
                MainActivity.isAudioPermissionGranted(ctx) : 
                MainActivity.isVideoPermissionGranted(ctx);
                                 
        View permSec = view.findViewById(R.id.sultanatealasaqilnever);
        View vEmpty = view.findViewById(R.id.awakeningyetcoupleslorecurrent);
        if (!granted) {
            permSec.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.displaynorthernkangeanvosmythical)).setText("⚠");
            ((TextView) view.findViewById(R.id.freehavingfinfish)).setText(StringResolver.get(context(), isLocal ? R.string.PusatRapidVolcano : R.string.MidthDoiLowTengger));
            ((TextView) view.findViewById(R.id.backbonerestregionsconstanttranslation)).setText(StringResolver.get(context(), isLocal ? R.string.EmmaPresenceSeptemberStudentsJustus : R.string.NoteseditNoteseditEvolution));
            Button btn = view.findViewById(R.id.metropolisbadanpanarukan);
            btn.setText(StringResolver.get(context(), R.string.LivesNorMarsh));
            btn.setOnClickListener(v -> {
                if (getMainActivity() != null) {
                    Context c = context();
                    // Permission is checked again on click, since it may have been granted after
                    // the panel was shown.
                    boolean isGrantedAfter = isLocal ? 
                            MainActivity.isAudioPermissionGranted(c) : 
                            MainActivity.isVideoPermissionGranted(c);
                    if (!isGrantedAfter) {
                        Diagnostics.tap("Permission", "grant", isLocal ? "audio" : "video");
                        // A flag saved per type marks that the system dialog was requested once.
                        // If it was asked before and no rationale is due, Android no longer shows
                        // its dialog, so the app's permission screen opens instead.
                        String askedKey = isLocal ? "perm_audio_asked" : "perm_video_asked";
                        boolean askedBefore = PreferenceManager.getDefaultSharedPreferences(context())
                                .getBoolean(askedKey, false);
                        // Android 13 (TIRAMISU) and later use READ_MEDIA_AUDIO or
                        // READ_MEDIA_VIDEO; older versions use READ_EXTERNAL_STORAGE.
                        String permType = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                                ? (isLocal ? android.Manifest.permission.READ_MEDIA_AUDIO : android.Manifest.permission.READ_MEDIA_VIDEO)
                                : android.Manifest.permission.READ_EXTERNAL_STORAGE;
                        boolean rationale = shouldShowRequestPermissionRationale(permType);
                        Diagnostics.d("Permission: askedBefore=" + askedBefore
                                + " rationale=" + rationale);
                        if (askedBefore && !rationale) {
                            getMainActivity().openPermissionScreen();
                        } else {
                            // The asked flag is saved before the request, so a second tap after a
                            // permanent denial leads to the permission screen.
                            PreferenceManager.getDefaultSharedPreferences(context())
                                    .edit().putBoolean(askedKey, true).apply();
                            if (isLocal) {
                                getMainActivity().requestAudioPermissions();
                            } else {
                                getMainActivity().requestVideoPermissions();
                            }
                        }
                    }
                }
            });
        } else {
            permSec.setVisibility(View.GONE);
            EmptyStatePanel.apply(vEmpty, context(), R.drawable.merrittfifteenthinvolvedcontainsworldatlascom, 
                isLocal ? R.string.KotelnyEkspedisiEastwardSurakartaRendering : R.string.LocalFinfishThat, 
                isLocal ? R.string.RhinocerosHautesLevel : R.string.GeologicalMahabharataKarimunjawa);
            refresh();
        }
    }

    /**
     * Marks the adapter as loading and hides the empty view at once, but shows the spinner and
     * hides the list only after 150 ms. A second call replaces the pending show instead of
     * stacking another.
     */
    void showLoadingSpinner() {
        try {
            View view = getView();
            if (view == null) return;
            final View spinner = view.findViewById(R.id.geographerhighlandssondaicusheavilyparks);
            if (spinner == null) return;

            if (getAdapter() != null) getAdapter().setLoading(true);

            View vEmpty = view.findViewById(R.id.awakeningyetcoupleslorecurrent);
            
            if (vEmpty != null && vEmpty.getVisibility() != View.GONE) {
                vEmpty.setVisibility(View.GONE);
            }

            if (pendingSpinnerShow != null) spinner.removeCallbacks(pendingSpinnerShow);
            // The runnable is kept in pendingSpinnerShow so hideLoadingSpinner and onDestroyView
            // can cancel it.
            spinner.postDelayed(pendingSpinnerShow = () -> {
                try {
                    spinner.setVisibility(View.VISIBLE);
                    if (recyclerView != null) recyclerView.setVisibility(View.INVISIBLE);
                } catch (Exception ignored) {}
            }, SPINNER_SHOW_DELAY_MS);

        } catch (Exception ignored) {}
    }

    /**
     * Delayed spinner-show task still waiting to run, or null.
     */
    private Runnable pendingSpinnerShow;

    /**
     * Cancels a pending spinner show, then makes the spinner gone and the list visible, and clears
     * the adapter's loading state. Visibility is changed only when it differs.
     */
    void hideLoadingSpinner() {
        try {
            View view = getView();
            if (view == null) return;
            View spinner = view.findViewById(R.id.geographerhighlandssondaicusheavilyparks);
            if (spinner == null) return;

            if (pendingSpinnerShow != null) {
                spinner.removeCallbacks(pendingSpinnerShow);
                pendingSpinnerShow = null;
            }

            if (spinner.getVisibility() != View.GONE) spinner.setVisibility(View.GONE);
            if (recyclerView != null && recyclerView.getVisibility() != View.VISIBLE) recyclerView.setVisibility(View.VISIBLE);

            if (getAdapter() != null) getAdapter().setLoading(false);
        } catch (Exception ignored) {}
    }

    /**
     * On refreshExecutor, compares the MediaStore version and, if unchanged on Android R and
     * later, the external generation with the stored values; any difference triggers refresh on
     * the UI thread.
     */
    private void checkMediaStoreChanges() {
        refreshExecutor.execute(() -> {
            try {
                Context ctx = context(); 
                if (ctx == null) return;
                boolean changed = !MediaStore.getVersion(ctx).equals(version);
                if (!changed && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    long newGen = MediaStore.getGeneration(ctx, MediaStore.VOLUME_EXTERNAL);
                    if (newGen != generation) changed = true;
                }
                
                if (changed && getActivity() != null) getActivity().runOnUiThread(() -> { try { refresh(); } catch (Exception e) { Logger.printStackTrace(e); } });
            } catch (Exception e) { Logger.printStackTrace(e); }
        });
    }

    /**
     * Cancels the previous check, then on refreshExecutor updates existsOnDevice, cachedFully,
     * videoFileUri and videoProbed on each track and tells the adapter which video ids changed.
     * Pass one checks device presence; pass two handles missing tracks by cache state and by
     * looking up a matching video file.
     */
    void checkTracksExistence(List<LocalTrack> tracks) {
        try {
            if (context() == null) return;
            Context appCtx = context().getApplicationContext();
            // The list is copied so adapter changes do not disturb iteration; the track objects
            // are shared, so flags change in place.
            List<LocalTrack> trackList = new ArrayList<>(tracks);
            Future<?> previousTask = existenceCheckFuture.get();
            // cancel(true) interrupts the worker, which checks the interrupt flag in its loops and
            // returns early.
            if (previousTask != null && !previousTask.isDone()) previousTask.cancel(true);
            
            // submit is skipped when the executor is shut down, since it would throw then.
            if (!refreshExecutor.isShutdown()) {
                existenceCheckFuture.set(refreshExecutor.submit(() -> {
                    try {
                        java.util.ArrayList<String> changedIds = new java.util.ArrayList<>();
                        int missingCount = 0;
                        for (int start = 0; start < trackList.size(); start += EXISTENCE_CHECK_BATCH_SIZE) {
                            if (Thread.currentThread().isInterrupted()) return;
                            int end = Math.min(start + EXISTENCE_CHECK_BATCH_SIZE, trackList.size());
                            for (int i = start; i < end; i++) {
                                if (Thread.currentThread().isInterrupted()) return;
                                LocalTrack track = trackList.get(i);
                                // Tracks without a Uri are skipped and keep their current flag.
                                if (track.uri == null) continue;
                                boolean exists = track.exists(appCtx);
                                // Only flips are recorded, so the adapter rebinds just the rows
                                // that changed; missingCount counts only tracks that newly went
                                // missing.
                                if (track.existsOnDevice != exists) {
                                    track.existsOnDevice = exists;
                                    if (track.videoId != null) changedIds.add(track.videoId);
                                    if (!exists) missingCount++;
                                }
                            }
                        }
                        boolean isAudio = getType() == 0;
                        // Video look-ups run only for audio lists outside limited mode.
                        boolean lookupCached = isAudio && !LimitedModeGate.isLimited();
                        int cachedGhosts = 0;
                        ArrayList<LocalTrack> videoProbeList = new ArrayList<>();
                        for (int i = 0; i < trackList.size(); i++) {
                            if (Thread.currentThread().isInterrupted()) return;
                            LocalTrack track = trackList.get(i);
                            // A track present on device clears any cache mark and linked video, so
                            // a stale link does not survive the file coming back.
                            if (track.existsOnDevice) {
                                if (track.cachedFully) {
                                    track.cachedFully = false;
                                    if (track.videoId != null) changedIds.add(track.videoId);
                                }
                                if (track.videoFileUri != null || track.videoProbed) {
                                    track.videoFileUri = null;
                                    track.videoProbed = false;
                                }
                                continue;
                            }
                            // For video lists isAudio is false, so fullyCached is false and every
                            // missing video ends with cachedFully false.
                            boolean fullyCached = isAudio && MediaCache.getInstance().isFullyCached(track.videoId);
                            if (track.cachedFully != fullyCached) {
                                track.cachedFully = fullyCached;
                                if (track.videoId != null) changedIds.add(track.videoId);
                            }
                            // A fully cached missing track drops its video link and counts as a
                            // cached ghost in the log.
                            if (fullyCached) {
                                cachedGhosts++;
                                track.videoFileUri = null;
                                track.videoProbed = false;
                            }
                            // Candidates are missing, uncached tracks with an id that have not
                            // been probed since they went missing.
                            if (!fullyCached && lookupCached && !track.videoProbed && track.videoId != null) {
                                videoProbeList.add(track);
                            }
                        }
                        if (!videoProbeList.isEmpty()) {
                            try {
                                java.util.ArrayList<String> probeIds = new java.util.ArrayList<>(videoProbeList.size());
                                for (LocalTrack t : videoProbeList) probeIds.add(t.videoId);
                                // One batch look-up by video id, type 1 (video). Each candidate is
                                // marked probed even when nothing matches, so it is not looked up
                                // again until it reappears on device; a thrown exception leaves
                                // all candidates unprobed for the next check.
                                Map<String, LocalTrack> videoMap =
                                        MediaLibrary.getInstance().resolveTracksByVideoIds(appCtx, probeIds, 1);
                                for (LocalTrack t : videoProbeList) {
                                    if (Thread.currentThread().isInterrupted()) return;
                                    t.videoProbed = true;
                                    LocalTrack v = videoMap.get(t.videoId);
                                    if (v != null && v.uri != null && v.exists(appCtx)) {
                                        t.videoFileUri = v.uri;
                                        changedIds.add(t.videoId);
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                        // The adapter is notified only when something changed and the fragment is
                        // still attached.
                        if (!changedIds.isEmpty() && isAdded() && getActivity() != null) {
                            try {
                                Diagnostics.d("ExistenceCheck: " + getClass().getSimpleName()
                                        + " missingCount=" + missingCount + " cachedGhosts=" + cachedGhosts
                                        + " total=" + trackList.size() + " notify=" + changedIds.size());
                            } catch (Exception ignored) { Diagnostics.d("ExistenceCheck complete"); }
                            getActivity().runOnUiThread(() -> { try { if (getAdapter() != null) getAdapter().notifyExistenceChanged(changedIds); } catch (Exception e) { Logger.printStackTrace(e); } });
                        }
                    } catch (Exception e) { Diagnostics.w(e); Logger.printStackTrace(e); }
                }));
            }
        } catch (Exception e) { Diagnostics.w(e); Logger.printStackTrace(e); }
    }

    /**
     * If the playing row is already on screen it only pulses. Within 3 items of the end it scrolls
     * to the last item, since a row there cannot be centred. Otherwise a custom smooth scroller
     * centres the row. The pulse follows after 350 ms in both scroll cases.
     */
    void scrollToPlaying() {
        try {
            if (getAdapter() == null || recyclerView == null || context() == null) return;
            int pos = getAdapter().findPlayingAdapterPosition();
            if (pos < 0) return;
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int first = llm.findFirstVisibleItemPosition();
                int last = llm.findLastVisibleItemPosition();
                if (first != -1 && pos >= first && pos <= last) {
                    flashPlayingRow();
                    return;
                }
            }
            int itemCount = getAdapter().getItemCount();
            // Example: itemCount 100 and playing position 98 gives 100 - 98 = 2, which is 3 or
            // less, so the list scrolls to 99.
            if (itemCount - pos <= 3) {
                recyclerView.smoothScrollToPosition(itemCount - 1);
                recyclerView.postDelayed(this::flashPlayingRow, FLASH_AFTER_SCROLL_DELAY_MS);
                return;
            }
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (linearLayoutManager != null) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(context()) {
                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int preferredBoundsFlag) {
                        // Distance that brings the row's centre to the list's centre. For a box 0
                        // to 1000 and a row at 1200 to 1300: 500 - 1250 = -750.
                        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
                    }
                };
                smoothScroller.setTargetPosition(pos);
                linearLayoutManager.startSmoothScroll(smoothScroller);
                recyclerView.postDelayed(this::flashPlayingRow, FLASH_AFTER_SCROLL_DELAY_MS);
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Wait after starting a scroll before the pulse, and the length of the pulse itself.
     */
    private static final long FLASH_AFTER_SCROLL_DELAY_MS = 350L;
    private static final long FLASH_PULSE_DURATION_MS = 700L;

    /**
     * Looks up the playing position again, since it may have changed during the scroll; no pulse
     * when that row has no bound view holder.
     */
    private void flashPlayingRow() {
        try {
            if (recyclerView == null || getAdapter() == null) return;
            int pos = getAdapter().findPlayingAdapterPosition();
            if (pos < 0) return;
            RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(pos);
            if (vh != null) PlayingRowPulse.pulse(vh.itemView, FLASH_PULSE_DURATION_MS);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Three paths. A null list bumps the generation, loads the audio library on refreshExecutor
     * and calls this method again on the UI thread if no newer request came in. Lists over 250 are
     * built off the main thread. Smaller lists are built inline.
     */
    void sendPlayCommand(String startTrackId, List<LocalTrack> fullList) {
        if (fullList != null) {
            if (fullList.size() > QUEUE_WINDOW_BEFORE) {
                sendPlayCommandOffMain(startTrackId, fullList);
            } else {
                sendPlayCommandInternal(startTrackId, fullList);
            }
            return;
        }
        Context ctx = context();
        long pGen = PlaylistManager.bumpPlayRequestGen();
        refreshExecutor.execute(() -> {
            try {
                List<LocalTrack> freshTracks = MediaLibrary.getInstance().getTracks(ctx);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // A newer play request since the load started wins, and this one is
                        // dropped.
                        if (PlaylistManager.currentPlayRequestGen() != pGen) return;
                        sendPlayCommand(startTrackId, freshTracks);
                    });
                }
            } catch (Exception e) { Logger.printStackTrace(e); }
        });
    }

    /**
     * Builds the queue from the whole list with no windowing (only used for 250 tracks or fewer),
     * then starts playback. Remote-only tracks are left out when the policy decision is 0. The
     * generation is bumped so a pending off-main build is dropped. The manager is cleared even
     * when the result is empty.
     */
    private void sendPlayCommandInternal(String startTrackId, List<LocalTrack> fullList) {
        try {
            Bundle args = new Bundle();
            args.putString(StringResolver.get(context(), R.string.TownsNeededEditions), startTrackId);
            PlaylistManager.bumpPlayRequestGen();
            PlaylistManager.getInstance().clear();
            int decision = MissingQueuePolicy.queueDecision(context());
            ArrayList<QueueTrack> queueTracks = new ArrayList<>(fullList.size());
            String anchorId = null;
            boolean anchorFound = false;
            for (LocalTrack track : fullList) {
                try {
                    if (MissingQueuePolicy.isRemoteOnly(track)
                            && decision == 0) {
                        // anchorId is set only when the start track itself was left out: it
                        // becomes the next kept track. Example: [A remote-only, B, C], start A,
                        // decision 0 gives queue [B, C] and anchor B. If the start track is kept,
                        // anchorId stays null.
                        if (track.videoId.equals(startTrackId) && !anchorFound) {
                            anchorFound = true;
                        }
                        continue;
                    }
                    if (anchorFound && anchorId == null) {
                        anchorId = track.videoId;
                    }
                    queueTracks.add(MissingQueuePolicy
                            .buildQueueTrack(track, context(), decision));
                } catch (Exception e) { Logger.printStackTrace(e); }
            }
            // Playlist id and tracks are set only for a non-empty queue; otherwise the manager
            // stays cleared.
            if (!queueTracks.isEmpty()) {
                PlaylistManager.getInstance().setPlaylistId(getPlaylistId());
                PlaylistManager.getInstance().setTracks(queueTracks);
            }
            args.putString(StringResolver.get(context(), R.string.BeattyKudusAllusionPagelaranTies), anchorId);
            initPlayerAndPlay(args);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Copies the list and reads the decision and playlist id on the UI thread, bumps the
     * generation, then builds the playable list, anchor and window on refreshExecutor. The result
     * is applied on the UI thread only if the generation is still current both before and after
     * the build.
     */
    private void sendPlayCommandOffMain(final String startTrackId,
                                        final List<LocalTrack> fullList) {
        final List<LocalTrack> snapshot = new ArrayList<>(fullList);
        Context ctx = context();
        if (ctx == null) return;
        final Context appCtx = ctx.getApplicationContext();
        final int decision = MissingQueuePolicy.queueDecision(appCtx);
        final long playlistId = getPlaylistId();
        final long pGen = PlaylistManager.bumpPlayRequestGen();
        refreshExecutor.execute(() -> {
            try {
                // Bails out before the build if a newer request arrived while the task was queued.
                if (PlaylistManager.currentPlayRequestGen() != pGen) return;
                long t0 = SystemClock.elapsedRealtime();
                ArrayList<LocalTrack> playable = new ArrayList<>(snapshot.size());
                String anchorId = null;
                boolean anchorFound = false;
                int anchorIndex = -1;
                for (LocalTrack track : snapshot) {
                    try {
                        if (MissingQueuePolicy.isRemoteOnly(track)
                                && decision == 0) {
                            if (track.videoId != null && track.videoId.equals(startTrackId)
                                    && !anchorFound) {
                                anchorFound = true;
                            }
                            continue;
                        }
                        // anchorIndex is the first kept track after a skipped start track, or the
                        // start track's own index when it is kept; the first rule wins when both
                        // could apply.
                        if (anchorFound && anchorId == null) {
                            anchorId = track.videoId;
                            anchorIndex = playable.size();
                        }
                        if (anchorIndex < 0 && track.videoId != null
                                && track.videoId.equals(startTrackId)) {
                            anchorIndex = playable.size();
                        }
                        playable.add(track);
                    } catch (Exception e) { Logger.printStackTrace(e); }
                }
                // With no anchor found the window starts at the top of the list.
                int anchor = Math.max(0, anchorIndex);
                int winStart = 0;
                // Example with 5000 playable tracks: anchor 3000 gives start max(0, min(2750,
                // 3000)) = 2750, end 4750. Anchor 4900 gives min(4650, 3000) = 3000, so the window
                // runs to the list end. Anchor 100 gives max(0, -150) = 0.
                if (playable.size() > QUEUE_WINDOW_MAX) {
                    winStart = Math.max(0,
                            Math.min(anchor - QUEUE_WINDOW_BEFORE, playable.size() - QUEUE_WINDOW_MAX));
                }
                int winEnd = Math.min(playable.size(), winStart + QUEUE_WINDOW_MAX);
                ArrayList<QueueTrack> queueTracks = new ArrayList<>(winEnd - winStart);
                for (int i = winStart; i < winEnd; i++) {
                    try {
                        LocalTrack track = playable.get(i);
                        queueTracks.add(MissingQueuePolicy
                                .buildQueueTrack(track, appCtx, decision));
                    } catch (Exception e) { Logger.printStackTrace(e); }
                }
                final String finalAnchorId = anchorId;
                final List<LocalTrack> finalPlayable = playable;
                final ArrayList<QueueTrack> finalTracks = queueTracks;
                final int startIndexUsed = winStart;
                long buildMs = SystemClock.elapsedRealtime() - t0;
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    try {
                        // Checked again because another request may have come in while the build
                        // ran.
                        if (PlaylistManager.currentPlayRequestGen() != pGen) {
                            Diagnostics.d("sendPlayCommand: off-main build superseded, dropped");
                            return;
                        }
                        Diagnostics.d("sendPlayCommand: off-main build tracks=" + fullList.size()
                                + " playable=" + finalPlayable.size()
                                + " windowed=" + finalTracks.size()
                                + " start=" + startIndexUsed
                                + " took=" + buildMs + "ms");
                        PlaylistManager.getInstance().clear();
                        if (!finalTracks.isEmpty()) {
                            PlaylistManager.getInstance().setPlaylistId(playlistId);
                            PlaylistManager.getInstance().setTracks(finalTracks);
                        }
                        Bundle args = new Bundle();
                        args.putString(StringResolver.get(appCtx, R.string.TownsNeededEditions), startTrackId);
                        args.putString(StringResolver.get(appCtx, R.string.BeattyKudusAllusionPagelaranTies), finalAnchorId);
                        initPlayerAndPlay(args);
                    } catch (Exception e) { Logger.printStackTrace(e); }
                });
            } catch (Exception e) { Logger.printStackTrace(e); }
        });
    }

    /**
     * Used by the debounced reorder rebuild. Unlike the play paths, it skips tracks that are null
     * or have no id, and the anchor must match exactly. With more than 2000 playable tracks and no
     * anchor it returns null; with 2000 or fewer it returns the whole playable list, anchor or
     * not.
     */
    ArrayList<QueueTrack> buildWindowedQueueTracks(List<LocalTrack> fullList,
                                                            String anchorVideoId) {
        int decision = MissingQueuePolicy.queueDecision(context());
        ArrayList<LocalTrack> playable = new ArrayList<>(fullList.size());
        int anchorIndex = -1;
        for (int i = 0; i < fullList.size(); i++) {
            LocalTrack track = fullList.get(i);
            if (track == null || track.videoId == null) continue;
            if (MissingQueuePolicy.isRemoteOnly(track)
                    && decision == 0) continue;
            if (anchorIndex < 0 && anchorVideoId != null
                    && anchorVideoId.equals(track.videoId)) {
                anchorIndex = playable.size();
            }
            playable.add(track);
        }
        int winStart = 0;
        int winEnd = playable.size();
        if (playable.size() > QUEUE_WINDOW_MAX) {
            if (anchorIndex < 0) {
                Diagnostics.d("TrackListFragment: windowed rebuild skipped, anchor missing anchor="
                        + anchorVideoId);
                return null;
            }
            int anchor = Math.max(0, anchorIndex);
            winStart = Math.max(0,
                    Math.min(anchor - QUEUE_WINDOW_BEFORE, playable.size() - QUEUE_WINDOW_MAX));
            // winStart is at most size - 2000 here, so winStart + 2000 never passes the end.
            winEnd = winStart + QUEUE_WINDOW_MAX;
            Diagnostics.d("TrackListFragment: windowed rebuild " + playable.size()
                    + " -> " + (winEnd - winStart) + " start=" + winStart);
        }
        ArrayList<QueueTrack> out = new ArrayList<>(winEnd - winStart);
        for (int i = winStart; i < winEnd; i++) {
            try {
                out.add(MissingQueuePolicy
                        .buildQueueTrack(playable.get(i), context(), decision));
            } catch (Exception e) { Logger.printStackTrace(e); }
        }
        return out;
    }

    /**
     * Opens a playlist picker for the selected tracks in multi-select mode. With no target
     * playlists it shows a toast instead. The picker list is capped at 320 dp tall after its first
     * layout, for example 960 px at density 3.
     */
    void addSelectedToPlaylist() {
        try {
            if (getAdapter() == null || !getAdapter().isMultiSelectMode()) return;
            final List<LocalTrack> selected = getAdapter().getSelectedTracks();
            if (selected.isEmpty()) return;

            Context ctx = context();
            if (ctx == null) return;

            // A copy of the target playlists is handed to PlaylistPickerAdapter along with the
            // dialog and the selection.
            ArrayList playlists = new java.util.ArrayList<>(
                    MediaLibrary.getInstance().getPlaylistsForAddTarget(ctx));

            if (playlists.isEmpty()) {
                Toast.makeText(ctx, StringResolver.get(ctx, R.string.IncorporatingNguyenServices),
                        Toast.LENGTH_LONG).show();
                return;
            }

            View dialogView = LayoutInflater.from(ctx).inflate(R.layout.preservedsukmasaridia, null);
            TextView tvTitle = dialogView.findViewById(R.id.remainsmanagementfoundimmigrants);
            TextView tvInfo  = dialogView.findViewById(R.id.geriatricslivesdominanttemplesbarong);
            tvTitle.setText(StringResolver.get(ctx, R.string.GerritRubberPtolemiaosIncreasedDen));
            tvInfo.setText(String.format(StringResolver.get(ctx, selected.size() == 1 ? R.string.PramoedyaGuineaTerritory : R.string.ReferGrowingClear), selected.size()));

            AlertDialog dlg = new AlertDialog.Builder(ctx).setView(dialogView).create();
            if (dlg.getWindow() != null)
                dlg.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);

            RecyclerView rv = dialogView.findViewById(R.id.developmentkingcontributedreachedcities);
            rv.setLayoutManager(new LinearLayoutManager(ctx));
            rv.setAdapter(new PlaylistPickerAdapter(this, playlists, dlg, selected, ctx));

            final int maxHeightPx = (int)(320
                    * ctx.getResources().getDisplayMetrics().density);
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            // The listener removes itself first, so the height cap is checked
                            // once, on the first layout pass.
                            rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (rv.getHeight() > maxHeightPx) {
                                android.view.ViewGroup.LayoutParams lp = rv.getLayoutParams();
                                lp.height = maxHeightPx;
                                rv.setLayoutParams(lp);
                            }
                        }
                    });

            ((Button) dialogView.findViewById(R.id.southwestpenetratingpesantren)).setText(StringResolver.get(ctx, R.string.PudjanggaHomeHarbourReligiousAustronesian));
            dialogView.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
                Diagnostics.tap("TrackListFragment", "multi-add-cancel");
                dlg.dismiss();
            });

            WindowGuard.safeShow(dlg);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * With drag off, a long press opens the row popup instead.
     */
    void disableDragDrop() {
        longPressDragEnabled = false;
        if (getAdapter() != null) getAdapter().setLongPressOpensPopup(true);
    }

    /**
     * With drag on, the adapter stops opening the popup on long press, leaving the gesture to the
     * ItemTouchHelper.
     */
    void enableDragDrop() {
        longPressDragEnabled = true;
        if (getAdapter() != null) getAdapter().setLongPressOpensPopup(false);
    }

    /**
     * Confirms and deletes the selected tracks. The playlist checkbox is offered only for audio in
     * the library view and starts checked. Confirm copies its state into both playlist flags, then
     * calls performMultiDelete.
     */
    void deleteSelectedTracks() {
        multiDeleteRemoveFromPlaylists = true;
        try {
            if (getAdapter() == null || !getAdapter().isMultiSelectMode()) return;
            final java.util.List<LocalTrack> tracks = getAdapter().getSelectedTracks();
            if (tracks.isEmpty()) return;
            int count = tracks.size();
            Context ctx = context();
            if (ctx == null) return;
            String title = StringResolver.get(ctx, getType() == 1 ? R.string.BothResultsSyaputra : R.string.SyncreticClassicalCultivationZaman);
            String msg = String.format(StringResolver.get(ctx, count == 1 ? R.string.PramoedyaGuineaTerritory : R.string.ReferGrowingClear), count);
            android.view.LayoutInflater inflater = LayoutInflater.from(ctx);
            View view = inflater.inflate(R.layout.zenkovskylocationcubaekspedisi, null);
            ((android.widget.TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants)).setText(title);
            ((android.widget.TextView) view.findViewById(R.id.volhistoricalunderstandlargegenomic)).setText(msg);
            // One-element array so the click lambda can read a checkbox created only in one
            // branch.
            final android.widget.CheckBox[] checkBoxHolder = {null};
            if (getPlaylistId() < 0 && getType() == 0) {
                android.widget.CheckBox cb = new android.widget.CheckBox(ctx);
                cb.setText(StringResolver.get(ctx, R.string.EmergedCulturesPrest));
                cb.setChecked(true);
                cb.setTextColor(ContextCompat.getColor(ctx, R.color.grey_600));
                cb.setTextSize(14f);
                cb.setButtonTintList(android.content.res.ColorStateList.valueOf(
                        ThemeEngine.isReady()
                                ? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY)
                                : ContextCompat.getColor(ctx, R.color.blue_400)));
                // The checkbox is inserted right after the message view; this relies on the layout
                // root being a LinearLayout.
                int idx = ((android.widget.LinearLayout) view).indexOfChild(
                        view.findViewById(R.id.volhistoricalunderstandlargegenomic));
                ((android.widget.LinearLayout) view).addView(cb, idx + 1);
                checkBoxHolder[0] = cb;
            }
            AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }
            ((Button) view.findViewById(R.id.southwestpenetratingpesantren)).setText(StringResolver.get(ctx, R.string.ConduitMelvilleReliableCorrectGeographyname));
            view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
                Diagnostics.tap("TrackListFragment", "multi-delete-cancel");
                dialog.dismiss();
            });
            ((Button) view.findViewById(R.id.sustaingedejapanoriginallydel)).setText(StringResolver.get(ctx, R.string.HominidaeWorkingWritersClosely));
            view.findViewById(R.id.sustaingedejapanoriginallydel).setOnClickListener(v -> {
                Diagnostics.tap("TrackListFragment", "multi-delete-confirm");
                Haptics.heavy(ctx);
                // Without a checkbox (video lists or playlist views), both flags end up false.
                boolean removeFromPlaylists = checkBoxHolder[0] != null && checkBoxHolder[0].isChecked();
                multiDeleteRemoveFromPlaylists = removeFromPlaylists;
                pendingAllPlaylistRemoval = removeFromPlaylists;
                performMultiDelete(tracks);
                dialog.dismiss();
            });
            WindowGuard.safeShow(dialog);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * First pauses anything playing that the delete would remove, deferring the stop until
     * success. On Android R and later with at least one Uri, it stores the tracks and opens the
     * system delete dialog; the rest goes to onActivityResult. Otherwise, or if that request
     * fails, it deletes directly through the fallback.
     */
    private void performMultiDelete(java.util.List<LocalTrack> tracks) {
        try {
            Context ctx = context();
            if (ctx == null) return;
            int type = getType();
            Diagnostics.d("Delete: multi-delete start count=" + tracks.size() + " type=" + type);
            // Stale stop flags from an earlier delete are cleared before checking again.
            pendingStopOnDeleteSuccess = false;
            pendingVideoStopOnDeleteSuccess = false;
            for (LocalTrack t : tracks) {
                // Audio is paused only when PlaybackService reports that the current item goes
                // away with this track.
                if (type == 0 && isCurrentlyPlaying(t) && PlaybackService.getInstance() != null && PlaybackService.getInstance().currentItemDiesWith(t.videoId, type)) {
                    Diagnostics.d("Delete: pausing playback for multi-delete, stop deferred");
                    sendPauseCommand();
                    pendingStopOnDeleteSuccess = true;
                }
                if (type == 1 && getMainActivity() != null && getMainActivity().videoPlayerManager != null) {
                    final LocalTrack currentVideo = getMainActivity().videoPlayerManager.getCurrentTrack();
                    if (currentVideo != null && currentVideo.videoId != null && currentVideo.videoId.equals(t.videoId)) {
                        Diagnostics.d("Delete: pausing video player for multi-delete, stop deferred");
                        getMainActivity().videoPlayerManager.pauseVideo();
                        pendingVideoStopOnDeleteSuccess = true;
                    }
                }
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                java.util.List<android.net.Uri> uris = new java.util.ArrayList<>();
                // Tracks without a Uri are not in the system request but stay in
                // tracksToMultiDelete, so an OK result cleans their database rows too.
                for (LocalTrack t : tracks) {
                    if (t.uri != null) uris.add(t.uri);
                }
                Diagnostics.d("Delete: multi-delete R+ uris=" + uris.size() + " of " + tracks.size()
                        + " tracks");
                if (!uris.isEmpty()) {
                    try {
                        // Stored before launch so onActivityResult and a saved instance state know
                        // which tracks the dialog covers.
                        tracksToMultiDelete = tracks;
                        android.app.PendingIntent pi = MediaStore.createDeleteRequest(ctx.getContentResolver(), uris);
                        startIntentSenderForResult(pi.getIntentSender(), MULTI_DELETE_REQUEST, null, 0, 0, 0, null);
                        Diagnostics.d("Delete: multi-delete system dialog shown");
                        return;
                    } catch (Exception e) {
                        Diagnostics.w("Delete: multi-delete createDeleteRequest failed, using fallback");
                        Logger.printStackTrace(e);
                        // Cleared before the fallback so the in-flight marker does not outlive a
                        // request that never started.
                        tracksToMultiDelete = null;
                        commitFallbackDelete(tracks, type);
                        return;
                    }
                } else {
                    Diagnostics.d("Delete: multi-delete no valid URIs, using fallback");
                    commitFallbackDelete(tracks, type);
                    return;
                }
            } else {
                Diagnostics.d("Delete: multi-delete pre-R, using fallback");
                commitFallbackDelete(tracks, type);
            }
        } catch (Exception e) {
            Diagnostics.w("Delete: multi-delete unexpected error");
            Logger.printStackTrace(e);
        }
    }

    /**
     * The fallback gives no later result, so multi-select is left at once.
     */
    private void commitFallbackDelete(java.util.List<LocalTrack> tracks, int type) {
        fallbackDelete(tracks, type);
        exitMultiSelect();
    }

    /**
     * Deletes on refreshExecutor, one track at a time. Flags and stop targets are read now on the
     * calling thread. A deferred stop is sent only if the playing track was in fact removed; the
     * pending flags are cleared either way.
     */
    private void fallbackDelete(java.util.List<LocalTrack> tracks, int type) {
        // Copy the list before handing it to the background executor
        final java.util.List<LocalTrack> snapshot = new java.util.ArrayList<>(tracks);
        final boolean removeFromPlaylists = multiDeleteRemoveFromPlaylists;
        final boolean removeFromAll       = pendingAllPlaylistRemoval;
        String stopTrackId = null;
        if (pendingStopOnDeleteSuccess) {
            pendingStopOnDeleteSuccess = false;
            // The audio stop target is the selected track that is playing now.
            for (LocalTrack t : snapshot) {
                if (isCurrentlyPlaying(t)) {
                    stopTrackId = t.videoId;
                    break;
                }
            }
        }
        final String finalStopTrackId = stopTrackId;
        final boolean stopVideo = pendingVideoStopOnDeleteSuccess;
        pendingVideoStopOnDeleteSuccess = false;
        String videoStopId = null;
        if (stopVideo) {
            try {
                MainActivity ma = getMainActivity();
                LocalTrack v = ma != null && ma.videoPlayerManager != null
                        ? ma.videoPlayerManager.getCurrentTrack() : null;
                videoStopId = v != null ? v.videoId : null;
            } catch (Exception e) { Logger.printStackTrace(e); }
        }
        final String finalVideoStopId = videoStopId;
        Context ctx = context();
        if (ctx == null) return;
        final Context appCtx = ctx.getApplicationContext();
        refreshExecutor.execute(() -> {
            int deleted = 0;
            int failed = 0;
            boolean currentStopRequested = false;
            boolean videoStopRequested = false;
            for (LocalTrack t : snapshot) {
                boolean removed = false;
                try {
                    // A false return counts as failed and leaves that track's rows and memberships
                    // alone.
                    removed = t.delete(appCtx, type, removeFromPlaylists);
                    if (removed && removeFromAll) {
                        try { DatabaseHelper.getInstance(appCtx).removeTrackFromAllPlaylists(t.videoId); }
                        catch (Exception e) { Logger.printStackTrace(e); }
                    }
                } catch (SecurityException se) {
                    try {
                        Diagnostics.d("Multi-delete fallback: hiding track id=" + t.videoId);
                        DatabaseHelper.getInstance(appCtx).hideTrack(t.videoId, type);
                        DatabaseHelper.getInstance(appCtx).delete(t.videoId, type);
                        if (removeFromAll) {
                            DatabaseHelper.getInstance(appCtx).removeTrackFromAllPlaylists(t.videoId);
                        }
                        EventBus.getDefault().post(new Events.TrackDeletedEvent(t, type, removeFromPlaylists));
                        removed = true;
                    } catch (Exception e) {
                        Diagnostics.w("Multi-delete fallback hide failed: " + e.getMessage());
                    }
                } catch (Exception other) {
                    Logger.printStackTrace(other);
                }
                if (removed) {
                    deleted++;
                } else {
                    failed++;
                }
                // Stops are requested only for tracks that were really removed.
                if (removed && t.videoId != null) {
                    if (t.videoId.equals(finalStopTrackId)) currentStopRequested = true;
                    if (t.videoId.equals(finalVideoStopId)) videoStopRequested = true;
                }
            }
            if (failed > 0) {
                Diagnostics.w("Delete: fallback summary deleted=" + deleted
                        + " failed=" + failed + " (failed tracks keep rows/memberships)");
            } else {
                Diagnostics.d("Delete: fallback summary deleted=" + deleted);
            }
            // The activity is read on the worker thread; stops and the item-count check run on its
            // UI thread.
            MainActivity ma = getMainActivity();
            if (ma != null) {
                final boolean stopCurrent = currentStopRequested;
                final boolean stopVideoNow = videoStopRequested;
                ma.runOnUiThread(() -> {
                    try {
                        if (stopCurrent) sendStopCommand();
                        if (stopVideoNow && ma.videoPlayerManager != null) {
                            ma.videoPlayerManager.stopVideo();
                        }
                        ma.checkItemCountADS();
                    } catch (Exception e) { Logger.printStackTrace(e); }
                });
            }
        });
    }

    /**
     * True when the track's videoId equals the activity's current QueueTrack videoID; false for
     * null input, no activity, or any error.
     */
    private boolean isCurrentlyPlaying(LocalTrack track) {
        try {
            if (track == null || track.videoId == null) return false;
            MainActivity ma = getMainActivity();
            if (ma == null) return false;
            QueueTrack current = ma.getCurrentTrack();
            return current != null && track.videoId.equals(current.videoID);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Sends the audio stop and/or video stop that a multi-delete deferred, clearing each flag
     * first.
     */
    private void firePendingStopOnDeleteSuccess() {
        if (pendingStopOnDeleteSuccess) {
            pendingStopOnDeleteSuccess = false;
            sendStopCommand();
        }
        if (pendingVideoStopOnDeleteSuccess) {
            pendingVideoStopOnDeleteSuccess = false;
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null && mainActivity.videoPlayerManager != null) {
                mainActivity.videoPlayerManager.stopVideo();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // OK with tracks: fire the deferred stops, then on refreshExecutor hide, delete and
        // optionally remove each track from all playlists inside one transaction, post a delete
        // event per track and recheck item counts. Denial or no tracks: drop the deferred stops,
        // leaving the player paused. Both ways the in-flight list is cleared and multi-select
        // ends.
        if (requestCode == MULTI_DELETE_REQUEST) {
            Diagnostics.d("Delete: multi-delete onActivityResult result=" + resultCode);
            if (resultCode == Activity.RESULT_OK && tracksToMultiDelete != null) {
                Diagnostics.d("Delete: multi-delete granted, cleaning " + tracksToMultiDelete.size() + " tracks");
                firePendingStopOnDeleteSuccess();
                java.util.List<LocalTrack> tracks = tracksToMultiDelete;
                int type = getType();
                boolean removeFromPlaylists = multiDeleteRemoveFromPlaylists;
                boolean removeFromAll       = pendingAllPlaylistRemoval;
                Context appCtx = context();
                if (appCtx != null) {
                    appCtx = appCtx.getApplicationContext();
                    final Context finalCtx = appCtx;
                    refreshExecutor.execute(() -> {
                        DatabaseHelper db = DatabaseHelper.getInstance(finalCtx);
                        SQLiteDatabase writable;
                        try {
                            writable = db.getWritableDatabase();
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                            writable = null;
                        }
                        boolean wrapped = false;
                        if (writable != null) {
                            try {
                                // All database changes go in one transaction when it can begin; if
                                // it cannot, the same statements still run without one.
                                writable.beginTransaction();
                                wrapped = true;
                            } catch (Exception e) {
                                Logger.printStackTrace(e);
                            }
                        }
                        try {
                            for (LocalTrack t : tracks) {
                                try {
                                    // Each step has its own catch, so one failing track does not
                                    // stop the others or the commit.
                                    db.hideTrack(t.videoId, type);
                                } catch (Exception e) {
                                    Logger.printStackTrace(e);
                                }
                                try {
                                    db.delete(t.videoId, type);
                                    if (removeFromAll) db.removeTrackFromAllPlaylists(t.videoId);
                                } catch (Exception e) {
                                    Logger.printStackTrace(e);
                                }
                            }
                            if (wrapped) writable.setTransactionSuccessful();
                        } finally {
                            if (wrapped) {
                                try {
                                    writable.endTransaction();
                                } catch (Exception e) {
                                    Logger.printStackTrace(e);
                                }
                            }
                        }
                        // Events are posted after endTransaction, so subscribers see the committed
                        // rows.
                        for (LocalTrack t : tracks) {
                            EventBus.getDefault().post(
                                    new Events.TrackDeletedEvent(t, type, removeFromPlaylists));
                        }
                        MainActivity ma = getMainActivity();
                        if (ma != null) {
                            ma.runOnUiThread(() -> {
                                try { ma.checkItemCountADS(); }
                                catch (Exception e) { Logger.printStackTrace(e); }
                            });
                        }
                    });
                }
            } else {
                try {
                    Diagnostics.d("Delete: multi-delete denied or null, result=" + resultCode
                            + " tracks=" + (tracksToMultiDelete != null ? tracksToMultiDelete.size() : "null"));
                } catch (Exception e) {
                    Diagnostics.d("Delete: multi-delete denied");
                }
                if (pendingStopOnDeleteSuccess || pendingVideoStopOnDeleteSuccess) {
                    Diagnostics.d("Delete: denied, queue kept and player left paused"
                            + " audio=" + pendingStopOnDeleteSuccess
                            + " video=" + pendingVideoStopOnDeleteSuccess);
                }
                pendingStopOnDeleteSuccess = false;
                pendingVideoStopOnDeleteSuccess = false;
            }
            tracksToMultiDelete = null;
            exitMultiSelect();
            return;
        }
        // OK marks consent as given and runs the stored edit again. Any other result shows a
        // toast, dismisses the edit dialog and clears the pending edit fields.
        if (requestCode == EDIT_TAGS_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                pendingEditPermissionGranted = true;
                applyTagEdit();
            } else {
                Toast.makeText(context(), StringResolver.get(context(), R.string.LevelsKawinErasHypothesesKarawang), Toast.LENGTH_SHORT).show();
                if (pendingEditDialog != null && pendingEditDialog.isShowing()) pendingEditDialog.dismiss();
                pendingEditTrack = null; pendingEditTitle = null;
                pendingEditArtist = null; pendingEditAlbum = null; pendingEditDialog = null;
            }
            return;
        }
        if (requestCode == TRIM_REQUEST) {
            // The trim dialog opens only on OK with a stored track; the stored track is cleared in
            // every case.
            if (resultCode == Activity.RESULT_OK && pendingTrimTrack != null) {
                TrimDialog.show(context(), pendingTrimTrack, pendingTrimType);
            } else {
                Toast.makeText(context(), StringResolver.get(context(), R.string.TekGeorgeFootholdTantu), Toast.LENGTH_SHORT).show();
            }
            pendingTrimTrack = null;
        }
    }

    @Override
    public void onEditTags(LocalTrack track, int type) {
        if (track == null) return;
        try {
            if (track.uri == null) {
                Toast.makeText(context(), StringResolver.get(context(), R.string.FlowChangesLeaders), Toast.LENGTH_SHORT).show();
                return;
            }
            new Thread(() -> {
                String[] metadata = MetadataWriter.readMetadata(context(), track.uri);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showEditTagsDialog(track, metadata));
                }
            }).start();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            Toast.makeText(context(), StringResolver.get(context(), R.string.ContinuesProgramDoibja), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRenameGhost(LocalTrack track, int type) {
        if (track == null) return;
        try {
            showRenameGhostDialog(track);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            Toast.makeText(context(), StringResolver.get(context(), R.string.ContinuesProgramDoibja), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTrim(LocalTrack track, int type) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && track.uri != null) {
                try {
                    java.io.OutputStream os = context().getContentResolver().openOutputStream(track.uri, "wa");
                    if (os != null) os.close();
                } catch (android.app.RecoverableSecurityException e) {
                    Diagnostics.d("Trim: requesting write permission (Q)");
                    // Stored before launch so onActivityResult can open the trim dialog for this
                    // track on OK.
                    pendingTrimTrack = track;
                    pendingTrimType = type;
                    startIntentSenderForResult(
                            e.getUserAction().getActionIntent().getIntentSender(),
                            TRIM_REQUEST, null, 0, 0, 0, null);
                    return;
                } catch (SecurityException se) {
                    try {
                        Diagnostics.d("Trim: SecurityException on write probe sdk="
                                + android.os.Build.VERSION.SDK_INT + " msg=" + se.getMessage());
                    } catch (Exception ignored) {}
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        try {
                            pendingTrimTrack = track;
                            pendingTrimType = type;
                            android.app.PendingIntent pi = MediaStore.createWriteRequest(
                                    context().getContentResolver(),
                                    java.util.Collections.singletonList(track.uri));
                            startIntentSenderForResult(pi.getIntentSender(), TRIM_REQUEST, null, 0, 0, 0, null);
                            return;
                        } catch (Exception writeRequestErr) {
                            try { Diagnostics.w("Trim: createWriteRequest failed: " + writeRequestErr.getMessage()); } catch (Exception ignored) {}
                            Logger.printStackTrace(writeRequestErr);
                            // Cleared so a result that never comes cannot leave a stale trim
                            // target.
                            pendingTrimTrack = null;
                        }
                    }
                    Diagnostics.w("Trim: SecurityException, no access");
                    Toast.makeText(context(), StringResolver.get(context(), R.string.TekGeorgeFootholdTantu), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            TrimDialog.show(context(), track, type);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Shows the tag editor prefilled from the metadata array (0 title, 1 artist, 2 album), using
     * the track title when the stored title is empty. Save validates a non-empty title, stores the
     * pending edit fields and calls applyTagEdit; the suggestion button searches online with the
     * current fields. The array must have at least three entries.
     */
    private void showEditTagsDialog(LocalTrack track, String[] metadata) {
        if (getActivity() == null || !isAdded()) return;
        View view = LayoutInflater.from(context()).inflate(R.layout.disambiguationethnicallygreentakafumi, null);
        ThemeEngine.tintViewTree(view);
        ((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants)).setText(StringResolver.get(context(), R.string.FreshwaterRecognisesRivers));
        ((TextView) view.findViewById(R.id.herebookfoundermalukuseverny)).setText(StringResolver.get(context(), R.string.ThirdVancouverPlains));
        ((TextView) view.findViewById(R.id.sectionarabwestawayscriptureduring)).setText(StringResolver.get(context(), R.string.KyushuManagementLargerOfficials));
        ((TextView) view.findViewById(R.id.bronzetoerpapua)).setText(StringResolver.get(context(), R.string.JanuaryAsianSugarcaneSpineSouthcentral));
        ((Button) view.findViewById(R.id.southwestpenetratingpesantren)).setText(StringResolver.get(context(), R.string.PudjanggaHomeHarbourReligiousAustronesian));
        ((Button) view.findViewById(R.id.sugarcanemacmillantruckssurrounding)).setText(StringResolver.get(context(), R.string.TheirRapidlyEkspedisi));
        ((Button) view.findViewById(R.id.restorecontributesplantationsalleviate)).setText(StringResolver.get(context(), R.string.DisruptWhenSharpUtaraGoh));
        // Hide the tag suggestion button in limited mode
        if (isLimited()) {
            // Limited mode hides the online suggestion button.
            view.findViewById(R.id.restorecontributesplantationsalleviate).setVisibility(View.GONE);
        }
        EditText etTitle = view.findViewById(R.id.hanniganwurukpoliticalbruining);
        EditText etArtist = view.findViewById(R.id.emergedsangiranhumanseditconcessions);
        EditText etAlbum = view.findViewById(R.id.editionsabbreviationrhacophorus);
        etTitle.setText(metadata[0] != null && !metadata[0].isEmpty() ? metadata[0] : track.title);
        etArtist.setText(metadata[1] != null ? metadata[1] : "");
        etAlbum.setText(metadata[2] != null ? metadata[2] : "");
        AlertDialog dialog = new AlertDialog.Builder(context()).setView(view).create();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
        view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
            Diagnostics.tap("TrackListFragment", "editTags-cancel");
            dialog.dismiss();
        });
        view.findViewById(R.id.restorecontributesplantationsalleviate).setOnClickListener(v -> {
            Diagnostics.tap("TrackListFragment", "editTags-ai");
            String title = etTitle.getText() != null ? etTitle.getText().toString().trim() : "";
            String artist = etArtist.getText() != null ? etArtist.getText().toString().trim() : "";
            if (title.isEmpty()) {
                etTitle.setError(StringResolver.get(context(), R.string.SukmasariAuthorWikivoyageLandmassWillem));
                return;
            }
            // The query is the title, or artist then title with a space: artist "X" and title "Y"
            // give "X Y".
            String query = artist.isEmpty() ? title : artist + " " + title;
            showTagSearchResultsDialog(query, track, etTitle, etArtist, etAlbum);
        });
        view.findViewById(R.id.sugarcanemacmillantruckssurrounding).setOnClickListener(v -> {
            Diagnostics.tap("TrackListFragment", "editTags-save");
            String newTitle = etTitle.getText() != null ? etTitle.getText().toString().trim() : "";
            String newArtist = etArtist.getText() != null ? etArtist.getText().toString().trim() : "";
            String newAlbum = etAlbum.getText() != null ? etAlbum.getText().toString().trim() : "";
            if (newTitle.isEmpty()) {
                etTitle.setError(StringResolver.get(context(), R.string.SukmasariAuthorWikivoyageLandmassWillem));
                return;
            }
            // The save button is disabled so the edit cannot be submitted twice;
            // cleanupPendingEdit later dismisses the dialog.
            Button btn = (Button) v;
            btn.setEnabled(false);
            btn.setText(StringResolver.get(context(), R.string.CurrentCompositionWayangElite));
            Haptics.medium(context());
            pendingEditTrack = track;
            pendingEditTitle = newTitle;
            pendingEditArtist = newArtist;
            pendingEditAlbum = newAlbum;
            pendingEditDialog = dialog;
            applyTagEdit();
        });
        WindowGuard.safeShow(dialog);
    }

    /**
     * Reuses the tag editor layout with everything except the title field hidden. Save rejects an
     * empty title, dismisses the dialog and renames with the trimmed text.
     */
    private void showRenameGhostDialog(LocalTrack track) {
        if (getActivity() == null || !isAdded()) return;
        View view = LayoutInflater.from(context()).inflate(R.layout.disambiguationethnicallygreentakafumi, null);
        ThemeEngine.tintViewTree(view);
        ((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants)).setText(StringResolver.get(context(), R.string.HasSpitsbergenQuinineBibcodearantpHabitat));
        ((TextView) view.findViewById(R.id.herebookfoundermalukuseverny)).setText(StringResolver.get(context(), R.string.ThirdVancouverPlains));
        ((Button) view.findViewById(R.id.southwestpenetratingpesantren)).setText(StringResolver.get(context(), R.string.PudjanggaHomeHarbourReligiousAustronesian));
        ((Button) view.findViewById(R.id.sugarcanemacmillantruckssurrounding)).setText(StringResolver.get(context(), R.string.TheirRapidlyEkspedisi));
        // Renaming only uses the title field
        view.findViewById(R.id.restorecontributesplantationsalleviate).setVisibility(View.GONE);
        view.findViewById(R.id.sectionarabwestawayscriptureduring).setVisibility(View.GONE);
        view.findViewById(R.id.emergedsangiranhumanseditconcessions).setVisibility(View.GONE);
        view.findViewById(R.id.bronzetoerpapua).setVisibility(View.GONE);
        view.findViewById(R.id.editionsabbreviationrhacophorus).setVisibility(View.GONE);
        EditText etTitle = view.findViewById(R.id.hanniganwurukpoliticalbruining);
        etTitle.setText(track.title != null ? track.title : "");
        AlertDialog dialog = new AlertDialog.Builder(context()).setView(view).create();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
        view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
            Diagnostics.tap("TrackListFragment", "rename-cancel");
            dialog.dismiss();
        });
        view.findViewById(R.id.sugarcanemacmillantruckssurrounding).setOnClickListener(v -> {
            Diagnostics.tap("TrackListFragment", "rename-save");
            String newTitle = etTitle.getText() != null ? etTitle.getText().toString().trim() : "";
            if (newTitle.isEmpty()) {
                etTitle.setError(StringResolver.get(context(), R.string.SukmasariAuthorWikivoyageLandmassWillem));
                return;
            }
            Haptics.medium(context());
            dialog.dismiss();
            applyGhostRename(track, newTitle);
        });
        WindowGuard.safeShow(dialog);
    }

    /**
     * Fetches up to 5 matches on a new thread and lists them in a dialog. The URL prefix, JSON
     * keys and item keys come from string resources. Tapping a match copies its title, artist and
     * album into the editor fields and closes this dialog. Network or parse errors show an error
     * text instead. Returns at once in limited mode.
     */
    private void showTagSearchResultsDialog(String query, LocalTrack track,
                                            EditText etTitle, EditText etArtist, EditText etAlbum) {
        if (getActivity() == null || !isAdded()) return;
        if (isLimited()) return;
        View view = LayoutInflater.from(context()).inflate(R.layout.highercouplesbanksheibergireland, null);
        ((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants)).setText(StringResolver.get(context(), R.string.LeadersBromoRainfall));
        ((TextView) view.findViewById(R.id.geriatricslivesdominanttemplesbarong)).setText(track.title);
        ((Button) view.findViewById(R.id.southwestpenetratingpesantren)).setText(StringResolver.get(context(), R.string.PudjanggaHomeHarbourReligiousAustronesian));
        View searchingContainer = view.findViewById(R.id.tangerangpronunciationrekonstruksipapuagreenland);
        TextView tvNoResult = view.findViewById(R.id.improvefossilsgrinepaddycoordinates);
        LinearLayout lvoptions = view.findViewById(R.id.plosrockywetterhominidmaterial);
        AlertDialog dialog = new AlertDialog.Builder(context()).setView(view).create();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
        view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
            Diagnostics.tap("TrackListFragment", "tagSearch-cancel");
            dialog.dismiss();
        });
        new Thread(() -> {
            try {
                String query2 = ITunesSongLookup.normaliseTitleForSearch(query, true, context());
                String response = HttpHelper.GetResponse(
                        StringResolver.get(context(), R.string.FreeOrphanBeliefsDictionaryAfter) + query2 + "&limit=5");
                JSONObject root = new JSONObject(response);
                // getInt throws when the count key is missing, which sends control to the error
                // branch.
                int resultCount = root.getInt(StringResolver.get(context(), R.string.EkpSetiyabudiPesantren));
                JSONArray dataArray = root.getJSONArray(StringResolver.get(context(), R.string.DatabasesMagpieVolumeMagic));
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        searchingContainer.setVisibility(View.GONE);
                        if (resultCount == 0) {
                            tvNoResult.setText(StringResolver.get(context(), R.string.BecomingPanaitanHighspeedFreshwaterBronze));
                            tvNoResult.setVisibility(View.VISIBLE);
                        } else {
                            lvoptions.setVisibility(View.VISIBLE);
                            // Capped at 5, the same as the limit sent in the request.
                            int maxItems = Math.min(dataArray.length(), 5);
                            for (int i = 0; i < maxItems; i++) {
                                try {
                                    JSONObject item = dataArray.getJSONObject(i);
                                    String resultTitle = item.getString(StringResolver.get(context(), R.string.EthnicallyMatsubayashiViaf));
                                    String resultArtist = item.getString(StringResolver.get(context(), R.string.BiggerMusicServicesClaudius));
                                    String resultAlbum = item.getString(StringResolver.get(context(), R.string.DatumGreekPudjanggaTalesBijdragen));
                                    View itemView = LayoutInflater.from(context()).inflate(R.layout.independenceeditroughlydictionarycompoussinthroughout, lvoptions, false);
                                    ((TextView) itemView.findViewById(R.id.kependudukanpartstudies)).setText(resultTitle);
                                    ((TextView) itemView.findViewById(R.id.hishopeawaijanisla)).setText(resultArtist + " · " + resultAlbum);
                                    itemView.setOnClickListener(v2 -> {
                                        Diagnostics.tap("TrackListFragment", "tagSearch-result");
                                        etTitle.setText(resultTitle);
                                        etArtist.setText(resultArtist);
                                        etAlbum.setText(resultAlbum);
                                        dialog.dismiss();
                                    });
                                    lvoptions.addView(itemView);
                                } catch (JSONException e) { Logger.printStackTrace(e); }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        searchingContainer.setVisibility(View.GONE);
                        tvNoResult.setText(StringResolver.get(context(), R.string.CeramicsCharterHalimunsalak));
                        tvNoResult.setVisibility(View.VISIBLE);
                    });
                }
            }
        }).start();
        WindowGuard.safeShow(dialog);
    }

    /**
     * Streams straight away if the user opted out of the warning before; otherwise shows the
     * warning first.
     */
    void streamOnline(LocalTrack track) {
        try {
            android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
            boolean dontShow = prefs.getBoolean(StringResolver.get(context(), R.string.PresentDoidoctorkResultsImmigrantsMarried), false);
            if (dontShow) {
                doStream(track);
            } else {
                showStreamWarningDialog(track);
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Warning dialog before streaming. Tapping the label toggles the checkbox too. The opt-out is
     * saved only when the user confirms with the box ticked.
     */
    private void showStreamWarningDialog(LocalTrack track) {
        try {
            Context ctx = context();
            if (ctx == null || getActivity() == null || !isAdded()) return;
            View view = LayoutInflater.from(ctx).inflate(R.layout.indianramayanamembersnijmancaptured, null);
            ThemeEngine.tintViewTree(view);
            ((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants)).setText(StringResolver.get(ctx, R.string.CitiesEnclavesBetterIntoLike));
            ((TextView) view.findViewById(R.id.volhistoricalunderstandlargegenomic)).setText(StringResolver.get(ctx, R.string.SoutheastManHayamRulers));
            ((TextView) view.findViewById(R.id.amonggerdkratontried)).setText(StringResolver.get(ctx, R.string.SantriSameQueenEffective));
            CheckBox cbDontShow = view.findViewById(R.id.europeindonesiasbiro);
            view.findViewById(R.id.amonggerdkratontried).setOnClickListener(v -> {
                Diagnostics.tap("TrackListFragment", "stream-warning-dontshow");
                cbDontShow.setChecked(!cbDontShow.isChecked());
            });
            AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).create();
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            ((Button) view.findViewById(R.id.southwestpenetratingpesantren)).setText(StringResolver.get(ctx, R.string.PudjanggaHomeHarbourReligiousAustronesian));
            view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
                Diagnostics.tap("TrackListFragment", "stream-warning-cancel");
                dialog.dismiss();
            });
            ((Button) view.findViewById(R.id.sustaingedejapanoriginallydel)).setText(StringResolver.get(ctx, R.string.ErikMillionSilvaProvinsi));
            view.findViewById(R.id.sustaingedejapanoriginallydel).setOnClickListener(v -> {
                Diagnostics.tap("TrackListFragment", "stream-warning-confirm");
                dialog.dismiss();
                if (cbDontShow.isChecked()) {
                    try {
                        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        prefs.edit().putBoolean(StringResolver.get(ctx, R.string.PresentDoidoctorkResultsImmigrantsMarried), true).apply();
                    } catch (Exception e) { Logger.printStackTrace(e); }
                }
                doStream(track);
            });
            WindowGuard.safeShow(dialog);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Builds a streaming queue from a copy of fullData on refreshExecutor, using the remote
     * decision. Remote-only tracks are skipped when the decision is 0, except the chosen track,
     * which stays and is built with decision 1. The queue is windowed like the play paths and
     * applied on the UI thread only if no newer play request came in.
     */
    void doStream(LocalTrack track) {
        try {
            // Copied on the UI thread so the worker does not read adapter data while it changes.
            List<LocalTrack> fullList = getAdapter() != null ? new ArrayList<>(getAdapter().getFullData()) : null;
            Context ctx = context();
            long pid = getPlaylistId();
            final String anchorVideoId = track.videoId;
            int streamDecision = MissingQueuePolicy.remoteDecision(ctx);
            final long pGen = PlaylistManager.bumpPlayRequestGen();
            refreshExecutor.execute(() -> {
                try {
                    ArrayList<LocalTrack> eligible = new ArrayList<>();
                    if (fullList != null) {
                        for (LocalTrack t : fullList) {
                            if (t == null || t.videoId == null) continue;
                            boolean isAnchor = t.videoId.equals(anchorVideoId);
                            if (MissingQueuePolicy.isRemoteOnly(t)
                                    && streamDecision == 0
                                    && !isAnchor) continue;
                            eligible.add(t);
                        }
                    }
                    int anchorIndex = -1;
                    if (anchorVideoId != null) {
                        // The anchor is the chosen track's index among the kept tracks; without a
                        // match the window starts at 0.
                        for (int i = 0; i < eligible.size(); i++) {
                            LocalTrack t = eligible.get(i);
                            if (t != null && anchorVideoId.equals(t.videoId)) {
                                anchorIndex = i;
                                break;
                            }
                        }
                    }
                    int total = eligible.size();
                    int start = 0;
                    if (total > QUEUE_WINDOW_MAX) {
                        // Same window rule as the play paths: up to 250 tracks before the anchor
                        // and no more than 2000 in total.
                        start = Math.max(0, Math.min(Math.max(0, anchorIndex) - QUEUE_WINDOW_BEFORE,
                                total - QUEUE_WINDOW_MAX));
                    }
                    int end = Math.min(total, start + QUEUE_WINDOW_MAX);
                    ArrayList<QueueTrack> queueTracks = new ArrayList<>(end - start);
                    for (int i = start; i < end; i++) {
                        LocalTrack t = eligible.get(i);
                        try {
                            int decision = streamDecision;
                            // The chosen remote-only track is streamed even when remote tracks are skipped
                            if (MissingQueuePolicy.isRemoteOnly(t)
                                    && t.videoId.equals(anchorVideoId)
                                    && streamDecision == 0) {
                                decision = 1;
                            }
                            queueTracks.add(MissingQueuePolicy
                                    .buildQueueTrack(t, ctx, decision));
                        } catch (Exception e) { Logger.printStackTrace(e); }
                    }
                    if (total > QUEUE_WINDOW_MAX) {
                        Diagnostics.d("doStream: windowed " + total + " -> " + queueTracks.size()
                                + " start=" + start);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            try {
                                if (PlaylistManager.currentPlayRequestGen() != pGen) return;
                                PlaylistManager.getInstance().clear();
                                if (!queueTracks.isEmpty()) {
                                    PlaylistManager.getInstance().setPlaylistId(pid);
                                    PlaylistManager.getInstance().setTracks(queueTracks);
                                }
                                Bundle args = new Bundle();
                                // Only the start track id is passed; no separate fallback anchor
                                // is needed, since the chosen track is never filtered out.
                                args.putString(StringResolver.get(ctx, R.string.TownsNeededEditions), anchorVideoId);
                                initPlayerAndPlay(args);
                            } catch (Exception e) { Logger.printStackTrace(e); }
                        });
                    }
                } catch (Exception e) { Logger.printStackTrace(e); }
            });
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Hook called after a drag ends at a new place, with adapter-relative positions; the data is
     * already reordered.
     */
    protected void onItemReorder(LocalTrack movedTrack, int fromAdapterPos, int toAdapterPos) {}

    /**
     * Hook called after each refresh, once the data and playback highlight are in place.
     */
    protected void onPlayingHighlightRefreshed() {}

    boolean isMultiSelectMode() {
        return getAdapter() != null && getAdapter().isMultiSelectMode();
    }

    void exitMultiSelect() {
        if (getAdapter() != null) {
            getAdapter().exitMultiSelect();
        }
    }

    /**
     * The selected count is not used; the activity only updates its multi-delete controls.
     */
    @Override
    public void onMultiSelectChanged(int selectedCount) {
        try {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                mainActivity.setMultiDeleteVisible();
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Posts PlayNextEvent only when something subscribes to it; otherwise shows a toast, so the
     * request is not silently lost.
     */
    @Override
    public void onPlayNext(LocalTrack track) {
        try {
            if (track == null) return;
            Context ctx = context();
            if (ctx == null) return;
            QueueTrack queueTrack = new QueueTrack(track, ctx);
            EventBus bus = EventBus.getDefault();
            if (bus.hasSubscriberForEvent(Events.PlayNextEvent.class)) {
                bus.post(new Events.PlayNextEvent(queueTrack));
            } else {
                Toast.makeText(ctx, StringResolver.get(ctx, R.string.VarietiesRetrievedMenaraCowingDistribution),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Same rule as onPlayNext, for appending to the queue.
     */
    @Override
    public void onAddToQueue(LocalTrack track) {
        try {
            if (track == null) return;
            Context ctx = context();
            if (ctx == null) return;
            QueueTrack queueTrack = new QueueTrack(track, ctx);
            EventBus bus = EventBus.getDefault();
            if (bus.hasSubscriberForEvent(Events.AddToQueueEvent.class)) {
                bus.post(new Events.AddToQueueEvent(queueTrack));
            } else {
                Toast.makeText(ctx, StringResolver.get(ctx, R.string.VarietiesRetrievedMenaraCowingDistribution),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onMoveToTop(LocalTrack track) {
    }

    /**
     * Deletes at once without a dialog, with the playlist flag on and all-playlist removal off.
     */
    @Override
    public void onDelete(LocalTrack track, int type) {
        deleteTrackInternal(track, type, true, false);
    }

    /**
     * Single-track confirm. The playlist checkbox appears only for audio in the library view, and
     * its state becomes both the playlist and the all-playlist flag.
     */
    @Override
    public void onDeleteConfirmation(LocalTrack track, int type) {
        try {
            Context ctx = context();
            if (ctx == null || track == null) return;
            String title = StringResolver.get(ctx, type == 1 ? R.string.BothResultsSyaputra : R.string.SyncreticClassicalCultivationZaman);
            View view = LayoutInflater.from(ctx).inflate(R.layout.zenkovskylocationcubaekspedisi, null);
            ((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants)).setText(title);
            TextView tvMessage = view.findViewById(R.id.volhistoricalunderstandlargegenomic);
            tvMessage.setText(track.title != null ? track.title : "");
            final android.widget.CheckBox[] checkBoxHolder = {null};
            if (getPlaylistId() < 0 && type == 0) {
                android.widget.CheckBox cb = new android.widget.CheckBox(ctx);
                cb.setText(StringResolver.get(ctx, R.string.EmergedCulturesPrest));
                cb.setChecked(true);
                cb.setTextColor(ContextCompat.getColor(ctx, R.color.grey_600));
                cb.setTextSize(14f);
                cb.setButtonTintList(android.content.res.ColorStateList.valueOf(
                        ThemeEngine.isReady()
                                ? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY)
                                : ContextCompat.getColor(ctx, R.color.blue_400)));
                int idx = ((android.widget.LinearLayout) view).indexOfChild(
                        view.findViewById(R.id.volhistoricalunderstandlargegenomic));
                ((android.widget.LinearLayout) view).addView(cb, idx + 1);
                checkBoxHolder[0] = cb;
            }
            AlertDialog dialog = new AlertDialog.Builder(ctx)
                    .setView(view)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }
            ((Button) view.findViewById(R.id.southwestpenetratingpesantren)).setText(StringResolver.get(ctx, R.string.ConduitMelvilleReliableCorrectGeographyname));
            view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
                Diagnostics.tap("TrackListFragment", "delete-cancel");
                dialog.dismiss();
            });
            ((Button) view.findViewById(R.id.sustaingedejapanoriginallydel)).setText(StringResolver.get(ctx, R.string.HominidaeWorkingWritersClosely));
            view.findViewById(R.id.sustaingedejapanoriginallydel).setOnClickListener(v -> {
                Diagnostics.tap("TrackListFragment", "delete-confirm");
                Haptics.heavy(ctx);
                boolean removeFromPlaylists = checkBoxHolder[0] != null && checkBoxHolder[0].isChecked();
                deleteTrackInternal(track, type, removeFromPlaylists, removeFromPlaylists);
                dialog.dismiss();
            });
            WindowGuard.safeShow(dialog);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Pauses the track if it is playing, deletes it and, only on success, stops the video player,
     * removes it from all playlists if asked, and rechecks item counts. A false return keeps
     * everything paused and unchanged. A SecurityException sends the single track through
     * performMultiDelete with the same flags.
     */
    private void deleteTrackInternal(LocalTrack track, int type,
                                     boolean removeFromPlaylists, boolean removeFromAll) {
        if (track == null) return;
        try {
            Diagnostics.d("Delete: start id=" + track.videoId + " type=" + type
                    + " removeFromPlaylists=" + removeFromPlaylists + " removeFromAll=" + removeFromAll);
        } catch (Exception ignored) { Diagnostics.d("Delete: start"); }
        try {
            // The audio player is only paused here; no stop is sent in this method.
            if (type == 0 && isCurrentlyPlaying(track)
                    && PlaybackService.getInstance() != null
                    && PlaybackService.getInstance().currentItemDiesWith(track.videoId, type)) {
                Diagnostics.d("Delete: pausing playback, stop delegated to TinyServedOnline");
                sendPauseCommand();
            }
            boolean stopVideoPlayback = false;
            if (type == 1 && getMainActivity() != null
                    && getMainActivity().videoPlayerManager != null) {
                LocalTrack currentVideo = getMainActivity().videoPlayerManager.getCurrentTrack();
                if (currentVideo != null && currentVideo.videoId != null
                        && currentVideo.videoId.equals(track.videoId)) {
                    stopVideoPlayback = true;
                    Diagnostics.d("Delete: pausing video player, stop deferred");
                    getMainActivity().videoPlayerManager.pauseVideo();
                }
            }
            boolean deleted = track.delete(context(), type, removeFromPlaylists);
            if (!deleted) {
                Diagnostics.w("Delete: verified failure, keeping queue/memberships id=" + track.videoId);
                return;
            }
            if (stopVideoPlayback && getMainActivity() != null
                    && getMainActivity().videoPlayerManager != null) {
                getMainActivity().videoPlayerManager.stopVideo();
            }
            if (removeFromAll) {
                try { DatabaseHelper.getInstance(context()).removeTrackFromAllPlaylists(track.videoId); }
                catch (Exception e) { Logger.printStackTrace(e); }
            }
            try { getMainActivity().checkItemCountADS(); }
            catch (Exception e) { Logger.printStackTrace(e); }
        } catch (SecurityException e) {
            Diagnostics.d("Delete: SecurityException, using multi-delete flow");
            // Flags are copied into the fields that performMultiDelete and its result handler
            // read.
            multiDeleteRemoveFromPlaylists = removeFromPlaylists;
            pendingAllPlaylistRemoval = removeFromAll;
            performMultiDelete(Collections.singletonList(track));
        } catch (Exception e) {
            Diagnostics.w("Delete: unexpected error");
            Logger.printStackTrace(e);
        }
    }

    /**
     * On a new thread, removes a "(_id_)" marker from the new title (for example "Song(_abc_)"
     * with id "abc" becomes "Song"), updates the track in memory and the stored title, then on the
     * UI thread refreshes rows and posts TagsEditedEvent with empty artist and album.
     */
    private void applyGhostRename(LocalTrack track, String cleanTitle) {
        if (track == null || track.videoId == null || cleanTitle == null) return;
        final android.content.Context appCtx = MainApplication.getContext();
        new Thread(() -> {
            String finalTitle = cleanTitle;
            try {
                if (finalTitle.contains(track.videoId)) {
                    finalTitle = finalTitle.replace("(_" + track.videoId + "_)", "");
                }
                track.title = finalTitle;
                try {
                    DatabaseHelper.getInstance(appCtx)
                            .propagateEditedTitle(track.videoId, finalTitle);
                } catch (Exception dbErr) {
                    try { Diagnostics.w("Rename: DB title sync failed: " + dbErr.getMessage()); } catch (Exception ignored) {}
                    Logger.printStackTrace(dbErr);
                }
                if (getActivity() != null) {
                    String uiTitle = finalTitle;
                    getActivity().runOnUiThread(() -> {
                        try {
                            if (getAdapter() != null) {
                                getAdapter().safeNotifyDataSetChanged();
                            }
                            EventBus.getDefault().post(new Events.TagsEditedEvent(track.videoId, uiTitle, "", ""));
                            Toast.makeText(context(), StringResolver.get(context(), R.string.EightMuseumSakhalinCreateVolcanoes), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) { Logger.printStackTrace(e); }
                    });
                }
            } catch (Exception e) {
                try { Diagnostics.w("Rename failed: " + e.getMessage()); } catch (Exception ignored) {}
                Logger.printStackTrace(e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> Toast.makeText(context(), StringResolver.get(context(), R.string.ContinuesProgramDoibja), Toast.LENGTH_LONG).show());
                }
            }
        }).start();
    }

    /**
     * Writes the pending tag edit. Without prior consent, a writable path or Android below Q, it
     * probes the Uri and may launch a consent dialog and return; onActivityResult calls this
     * again. Otherwise it writes on a new thread: by path when writable (falling back to the Uri
     * on IOException), else by Uri, else by path. Then it rescans, sets the display title, syncs
     * the database and notifies.
     */
    private void applyTagEdit() {
        if (pendingEditTrack == null || pendingEditTitle == null) return;
        final String path = pendingEditTrack.getPath(context());
        if (path == null) {
            Toast.makeText(context(), StringResolver.get(context(), R.string.FlowChangesLeaders), Toast.LENGTH_SHORT).show();
            cleanupPendingEdit();
            return;
        }
        boolean canWritePath = false;
        try { canWritePath = new java.io.File(path).canWrite(); } catch (Exception ignored) {}
        // The probe runs only when consent was not just given, the path is not writable, the
        // device is Android Q or later, and there is a Uri.
        if (!pendingEditPermissionGranted && !canWritePath && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && pendingEditTrack.uri != null) {
            try {
                java.io.OutputStream os = context().getContentResolver().openOutputStream(pendingEditTrack.uri, "wa");
                if (os != null) os.close();
            } catch (android.app.RecoverableSecurityException e) {
                Diagnostics.d("EditTags: requesting write permission (Q)");
                try {
                    startIntentSenderForResult(e.getUserAction().getActionIntent().getIntentSender(),
                            EDIT_TAGS_REQUEST, null, 0, 0, 0, null);
                } catch (Exception ex) {
                    try { Diagnostics.w("EditTags: startIntentSender failed: " + ex.getMessage()); } catch (Exception ignored) {}
                    Logger.printStackTrace(ex);
                    Toast.makeText(context(), StringResolver.get(context(), R.string.ContinuesProgramDoibja), Toast.LENGTH_SHORT).show();
                    cleanupPendingEdit();
                }
                // The pending fields stay set while the consent dialog is open; they are cleared
                // only if it could not be launched.
                return;
            } catch (SecurityException se) {
                try {
                    Diagnostics.d("EditTags: SecurityException on write probe sdk="
                            + android.os.Build.VERSION.SDK_INT + " msg=" + se.getMessage());
                } catch (Exception ignored) {}
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    try {
                        android.app.PendingIntent pi = MediaStore.createWriteRequest(
                                context().getContentResolver(),
                                java.util.Collections.singletonList(pendingEditTrack.uri));
                        startIntentSenderForResult(pi.getIntentSender(), EDIT_TAGS_REQUEST,
                                null, 0, 0, 0, null);
                        return;
                    } catch (Exception writeRequestErr) {
                        try { Diagnostics.w("EditTags: createWriteRequest failed: " + writeRequestErr.getMessage()); } catch (Exception ignored) {}
                        Logger.printStackTrace(writeRequestErr);
                    }
                }
                Toast.makeText(context(), StringResolver.get(context(), R.string.ContinuesProgramDoibja), Toast.LENGTH_SHORT).show();
                cleanupPendingEdit();
                return;
            } catch (Exception e) { Logger.printStackTrace(e); }
        }
        // Consent is used up here, so the next edit probes again.
        pendingEditPermissionGranted = false;
        final LocalTrack track = pendingEditTrack;
        final String newTitle = pendingEditTitle;
        final String newArtist = pendingEditArtist != null ? pendingEditArtist : "";
        final String newAlbum = pendingEditAlbum != null ? pendingEditAlbum : "";
        final android.content.Context appCtx = MainApplication.getContext();
        final Uri pathlessUri = pendingEditTrack.uri;
        final boolean pathWritable = canWritePath;
        new Thread(() -> {
            try {
                MetadataWriter tagHubService = new MetadataWriter(appCtx);
                if (pathWritable) {
                    try {
                        tagHubService.writeMetadata(path, newTitle, newAlbum, newArtist, null, "");
                    } catch (IOException pathErr) {
                        if (pathlessUri == null) throw pathErr;
                        try { Diagnostics.w("EditTags: direct path write failed, falling back to Uri: " + pathErr.getMessage()); } catch (Exception ignored) {}
                        tagHubService.writeMetadata(appCtx, pathlessUri, newTitle, newAlbum, newArtist, null, "");
                    }
                } else if (pathlessUri != null) {
                    tagHubService.writeMetadata(appCtx, pathlessUri, newTitle, newAlbum, newArtist, null, "");
                } else {
                    tagHubService.writeMetadata(path, newTitle, newAlbum, newArtist, null, "");
                }
                // A rescan lets MediaStore pick up the new tags from the file.
                android.media.MediaScannerConnection.scanFile(appCtx, new String[]{path}, null, null);
                // The display title is "artist - title" unless the artist is empty, "<unknown>" or
                // the same as the title; artist "A" and title "T" give "A - T".
                String newUiTitle = !newArtist.isEmpty() && !"<unknown>".equals(newArtist) && !newArtist.equals(newTitle)
                        ? newArtist + " - " + newTitle : newTitle;
                if (newUiTitle.contains(track.videoId)) {
                    newUiTitle = newUiTitle.replace("(_" + track.videoId + "_)", "");
                }
                track.title = newUiTitle;
                try {
                    DatabaseHelper.getInstance(appCtx)
                            .propagateEditedTitle(track.videoId, newUiTitle);
                } catch (Exception dbErr) {
                    try { Diagnostics.w("EditTags: DB title sync failed: " + dbErr.getMessage()); } catch (Exception ignored) {}
                    Logger.printStackTrace(dbErr);
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            if (getAdapter() != null) {
                                getAdapter().safeNotifyDataSetChanged();
                            }
                            EventBus.getDefault().post(
                                    new Events.TagsEditedEvent(track.videoId, newTitle, newArtist, newAlbum));
                            if (context() != null) {
                                Toast.makeText(context(), StringResolver.get(context(), R.string.EightMuseumSakhalinCreateVolcanoes), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            try { Diagnostics.w("EditTags: post-save UI update failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("EditTags: post-save UI update failed"); }
                            Logger.printStackTrace(e);
                        }
                        cleanupPendingEdit();
                    });
                } else {
                    cleanupPendingEdit();
                }
            } catch (Exception e) {
                Diagnostics.w("Tag edit failed");
                Diagnostics.w(e);
                Logger.printStackTrace(e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(context(), StringResolver.get(context(), R.string.ContinuesProgramDoibja), Toast.LENGTH_LONG).show();
                        cleanupPendingEdit();
                    });
                } else {
                    cleanupPendingEdit();
                }
            }
        }).start();
    }

    /**
     * Dismisses the edit dialog if it is still showing and clears the pending edit track, values
     * and dialog; the consent flag is left alone.
     */
    private void cleanupPendingEdit() {
        if (pendingEditDialog != null && pendingEditDialog.isShowing()) {
            WindowGuard.safeDismiss(pendingEditDialog);
        }
        pendingEditTrack = null;
        pendingEditTitle = null;
        pendingEditArtist = null;
        pendingEditAlbum = null;
        pendingEditDialog = null;
    }

    void requestAnimatedNextLoad() {
        animateNextLoad = true;
    }

    /**
     * Adapter callback for a row's resume action, not the lifecycle onResume; the track is only
     * logged and playback resumes.
     */
    @Override
    public void onResume(LocalTrack track) {
        Diagnostics.d("LocalList: resume id=" + (track != null ? track.videoId : "null"));
        sendResumeCommand();
    }

    @Override
    public void onPause() {
        // Cancels the existence check, ends multi-select unless a system delete dialog is open
        // (that dialog itself pauses the fragment), turns edit mode off and cancels any drag under
        // way.
        super.onPause();
        try {
            Future<?> task = existenceCheckFuture.get();
            if (task != null && !task.isDone()) task.cancel(true);
        } catch (Exception e) { Logger.printStackTrace(e); }
        if (tracksToMultiDelete == null) exitMultiSelect();
        disableEdit();
        if (dragFrom != -1 || dragTo != -1) {
            try { Diagnostics.d("Drag: cancel on pause from=" + dragFrom + " to=" + dragTo); } catch (Exception ignored) { Diagnostics.d("Drag: cancel on pause"); }
            dragFrom = -1;
            dragTo = -1;
            // Marks the cancel so the clearView that follows does not open the popup menu.
            dragCancelledByPause = true;
            try {
                if (getAdapter() != null) getAdapter().suppressClick = false;
            } catch (Exception e) { Logger.printStackTrace(e); }
        }
    }

    @Override
    public void onDestroyView() {
        // Teardown order: pending edit dialog, then delayed spinner show, then adapter and touch
        // helper detached, then references cleared before super.onDestroyView. setAdapter(null)
        // also resets searchInitialized.
        cleanupPendingEdit();
        try {
            View view = getView();
            if (view != null && pendingSpinnerShow != null) {
                View spinner = view.findViewById(R.id.geographerhighlandssondaicusheavilyparks);
                if (spinner != null) spinner.removeCallbacks(pendingSpinnerShow);
            }
            pendingSpinnerShow = null;
        } catch (Exception ignored) {}
        // Detach the adapter; a failure here must not abort onDestroyView.
        try {
            if (recyclerView != null) recyclerView.setAdapter(null);
        } catch (Exception e) {
            try {
                Diagnostics.w("TrackListFragment: adapter detach failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("TrackListFragment: adapter detach failed");
            }
            Logger.printStackTrace(e);
        }
        try {
            if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
        } catch (Exception e) { Logger.printStackTrace(e); }
        itemTouchHelper = null;
        recyclerView = null;
        setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDownloadFromMissingLocal(LocalTrack track) {
        try {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                RemoteTracksFragment fragment = mainActivity.getRemoteTracksFragment();
                if (fragment != null) {
                    if (getType() == 0) {
                        fragment.downloadAudio(track.toTrackRemote(context()));
                        track.isDownloadingAudio = true;
                    } else {
                        fragment.downloadVideo(track.toTrackRemote(context()));
                        track.isDownloadingVideo = true;
                    }
                    track.downloadProgress = 0;
                    getAdapter().safeNotifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    protected void onTrackListMutated() {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackDeletedEvent(Events.TrackDeletedEvent event) {
        try {
            Diagnostics.i("RealmHendryHundreds deleted: id=" + event.trackLocal.videoId + " type=" + event.type);
        } catch (Exception ignored) { Diagnostics.i("RealmHendryHundreds deleted"); }
        if (event.type != getType()) return;
        if (getAdapter() == null) return;
        if (getPlaylistId() >= 0) return;
        getAdapter().removeItemByVideoId(event.trackLocal.videoId);
        if (!trackListMutationPending) {
            trackListMutationPending = true;
            // Later events in the same burst see the flag set and only remove their rows.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                trackListMutationPending = false;
                try {
                    if (getAdapter() != null) onTrackListMutated();
                } catch (Exception e) { Logger.printStackTrace(e); }
            });
        }
    }

    /**
     * A new controller connection refreshes the audio playback highlight.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerConnected(Events.ControllerConnected event) {
        if (getType() == 0) {
            updateLocalPlaylistsFromService();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHighlightClearRequest(Events.HighlightClearRequestEvent event) {
        try {
            if (getAdapter() != null) getAdapter().setStopped();
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Mirrors the controller state onto the rows, only when this list owns the active queue: ready
     * and set to play means playing, ready only means paused, any other state means stopped.
     */
    private void updateLocalPlaylistsFromService() {
        try {
            if (!ownsActiveQueue()) return;
            MainActivity mainActivity = getMainActivity();
            if (mainActivity == null) return;
            MediaController mController = mainActivity.mController;
            QueueTrack currentTrack = mainActivity.getCurrentTrack();
            if (mAdapter == null || mController == null || currentTrack == null) return;
            int state = mController.getPlaybackState();
            if (state == Player.STATE_READY && mController.getPlayWhenReady()) {
                getAdapter().setPlaying(currentTrack.id);
            } else if (state == Player.STATE_READY) {
                getAdapter().setPaused(currentTrack.id);
            } else {
                getAdapter().setStopped();
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * True when the manager's playlist id matches this list's. For id -1 it also needs the manager
     * to have no session token; for example, both ids -1 with a token present gives false.
     */
    boolean ownsActiveQueue() {
        PlaylistManager c = PlaylistManager.getInstance();
        return c.getPlaylistId() == getPlaylistId()
                && (getPlaylistId() != -1L
                || c.getSessionToken() == null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagsEditedEvent(Events.TagsEditedEvent event) {
        if (getType() != 0 || getAdapter() == null || event.videoId == null) return;
        String newTitle = event.newTitle != null ? event.newTitle : null;
        if (newTitle != null) {
            if (event.newArtist != null && !event.newArtist.isEmpty() && !"<unknown>".equals(event.newArtist) && !event.newArtist.equals(event.newTitle)) {
                newTitle = event.newArtist + " - " + event.newTitle;
            }
            if (newTitle.contains(event.videoId)) {
                newTitle = newTitle.replace("(_" + event.videoId + "_)", "");
            }
        }
        getAdapter().updateTrackRow(event.videoId, newTitle, event.durationMs);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveEvent(Events.RemoveEvent event) {
        if (event.type == getType() && getAdapter() != null) {
            // Removes the row only when the event's type matches this list.
            getAdapter().removeItemByVideoId(event.videoId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadProgressEvent(Events.DownloadProgressEvent event) {
        try {
            if (event.type != getType() || getAdapter() == null) return;
            LocalTrack track = getAdapter().getTrack(event.id);
            if (track == null && event.track != null) track = getAdapter().getTrackByVideoId(event.track.videoId);
            if (track != null && track.downloadProgress != event.progress) {
                track.downloadProgress = event.progress;
                int pos = getAdapter().findAdapterPosition(track);
                if (pos >= 0) getAdapter().notifyItemChanged(pos, "download_progress");
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadCompletedEvent(Events.DownloadCompletedEvent event) {
        try {
            if (event.type != getType() || getAdapter() == null) return;
            LocalTrack track = getAdapter().getTrack(event.id);
            if (track == null && event.track != null) track = getAdapter().getTrackByVideoId(event.track.videoId);
            if (track != null) {
                // -1 means no download in progress; the cancel and fail handlers test for 0 or
                // above.
                track.downloadProgress = -1;
                int pos = getAdapter().findAdapterPosition(track);
                if (pos >= 0) getAdapter().notifyItemChanged(pos, "download_progress");
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadCancelledEvent(Events.DownloadCancelledEvent event) {
        try {
            if (event.type != getType() || getAdapter() == null) return;
            LocalTrack track = getAdapter().getTrack(event.id);
            if (track != null && track.downloadProgress >= 0) {
                track.downloadProgress = -1;
                int pos = getAdapter().findAdapterPosition(track);
                if (pos >= 0) getAdapter().notifyItemChanged(pos, "download_progress");
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFailedEvent(Events.DownloadFailedEvent event) {
        try {
            if (event.type != getType() || getAdapter() == null) return;
            LocalTrack track = getAdapter().getTrack(event.id);
            if (track == null && event.track != null) track = getAdapter().getTrackByVideoId(event.track.videoId);
            if (track != null && track.downloadProgress >= 0) {
                track.downloadProgress = -1;
                int pos = getAdapter().findAdapterPosition(track);
                if (pos >= 0) getAdapter().notifyItemChanged(pos, "download_progress");
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onShareLocal(LocalTrack track) {
        if (isLimited()) return;
        if (LimitedModeGate.isLimited()) return;
        try {
            if (track == null || context() == null) return;
            String watchUrl = String.format(
                    StringResolver.get(context(), R.string.TimScientificYawaPresentJournal),
                    track.videoId);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, watchUrl);
            if (track.title != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(
                        StringResolver.get(context(), R.string.MatsuuraSundaneseGlenn), track.title));
            }
            context().startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onCopyLinkLocal(LocalTrack track) {
        if (isLimited()) return;
        if (LimitedModeGate.isLimited()) return;
        try {
            if (track == null || context() == null) return;
            String watchUrl = String.format(
                    StringResolver.get(context(), R.string.TimScientificYawaPresentJournal),
                    track.videoId);
            android.content.ClipboardManager cm =
                    (android.content.ClipboardManager) context().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(android.content.ClipData.newPlainText("MYT link", watchUrl));
                Toast.makeText(context(), StringResolver.get(context(), R.string.RoscoeIslandsRanBased),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onFindSimilarLocal(LocalTrack track) {
        if (isLimited()) return;
        if (LimitedModeGate.isLimited()) return;
        try {
            if (track == null || context() == null) return;
            VideoTrack remote = track.toTrackRemote(context());
            MainActivity ma = getMainActivity();
            if (ma != null) {
                ma.openSimilarForTrack(remote);
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onDeleteWithPlaylistOption(LocalTrack track, int type,
                                           boolean removeFromPlaylists, boolean removeFromAll) {
        deleteTrackInternal(track, type, removeFromPlaylists, removeFromAll);
    }

}
