/*
 * Keeps an ExoPlayer playlist in step with the shared track list held by PlaylistManager (the
 * mirror) as tracks are added, inserted, moved, removed, filtered, relinked to local files and
 * rebuilt in sorted order. Most work runs on the main thread in EventBus subscribers. Library
 * lookups, move planning and large snapshot builds run on single-thread executors and post their
 * results back through a main-looper Handler. The queueApplyInFlight and queueRepairInProgress
 * flags, a play-request generation counter in PlaylistManager that lets a newer request cancel
 * stale work, and a cap of 2000 player items are shared by nearly every path. Every MediaItem
 * built here carries its QueueTrack as its tag, so the mirror can be read back from the player
 * itself. attach() must run before any event is received; detach() releases the editor,
 * unregisters, and stops executors and pending posts.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ShuffleOrder;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One instance owns one QueueEditor, two single-thread executors and one main-looper Handler; all
 * of them are tied to the supplied player and are shut down together in detach().
 */
public class QueueController {

    /**
     * Built in the constructor with the same player supplier and the serial ops executor, and
     * given ensureBoundedActiveWindow so the editor can trim an oversized queue before it edits;
     * released first in detach().
     */
    private final QueueEditor queueEditor;

    /**
     * One worker thread and an unbounded queue, so submitted tasks run strictly in submission
     * order; used for library lookups, large snapshot builds, move planning and by the
     * QueueEditor. After detach() calls shutdownNow, further execute calls throw, which the
     * callers' try blocks catch and log.
     */
    private final ExecutorService playlistOpsExecutor =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());

    // Mutation sequence plus last-removal seq per (playlistId|videoId). An
    // AddToPlaylist whose seq is below a later removal's seq lost the race
    // (removed after scheduling) and is dropped instead of resurrected.
    private long queueMutationSeq = 0L;
    /**
     * Entries are only ever added, one per distinct playlist and video pair removed. Example: an
     * add takes seq 5 and goes to the worker, a removal then takes seq 6; when the add's
     * main-thread step runs it finds 6 > 5 and drops itself.
     */
    private final HashMap<String, Long> queueRemovalSeq = new HashMap<>();

    /**
     * Kept apart from playlistOpsExecutor so a sorted-playlist database query does not wait behind
     * queued playlist operations, and the reverse.
     */
    private final ExecutorService sortedRebuildExecutor = newSortedRebuildExecutor();
    /**
     * Every worker result comes back to the main thread through this handler, which is also what
     * makes the debounce possible; detach() removes all of its callbacks and messages at once.
     */
    private final Handler mainPostHandler = new Handler(Looper.getMainLooper());
    // Failure events of tracks removed after playback errors, by videoId;
    // re-posted when such a track is tapped again.
    private final LinkedHashMap<String, Events.PlayerTrackFailedEvent> removedDueToError =
            new LinkedHashMap<>();

    /**
     * Long.MIN_VALUE means no rebuild is pending. Both fields are written and read only on the
     * main thread, by scheduleSortedQueueRebuild and the runnable below.
     */
    private long pendingSortedRebuildPid = Long.MIN_VALUE;
    /**
     * Play-request generation captured when the rebuild was scheduled; commitSortedQueueRebuild
     * drops the result if any newer play request has bumped the counter since.
     */
    private long pendingSortedRebuildGen = 0L;
    // Playlist identity of the items last applied to the player.
    @Nullable private volatile ActiveQueueIdentity activeQueueIdentity;

    private final Runnable sortedRebuildRunnable = new Runnable() {
        @Override
        public void run() {
            // The pending pid is read and cleared before the rebuild starts, so a schedule
            // arriving during the database query starts a fresh pending rebuild instead of being
            // lost; in a burst only the last pid and generation are used.
            long pid = pendingSortedRebuildPid;
            long gen = pendingSortedRebuildGen;
            pendingSortedRebuildPid = Long.MIN_VALUE;
            if (pid != Long.MIN_VALUE) {
                rebuildSortedQueueFromDb(pid, gen);
            }
        }
    };

    /**
     * Turns a string resource id returned by appendAll or insertOrPlay into a short toast; any
     * failure in resolving or showing is logged and swallowed, so the calling subscriber never
     * sees it.
     */
    private void showQueueActionResult(int errorId) {
        try {
            Context context = appContext;
            String message = StringResolver.get(context, errorId);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Diagnostics.w("Queue: action feedback failed: "
                    + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * Batch add that returns a string resource id describing the outcome. It drops tracks with no
     * videoID, refuses while an apply or repair is running, refuses a player already above 2000
     * items, skips tracks already queued or repeated within the batch, and stops at the remaining
     * slot count. On an empty player it replaces the mirror and starts playback at the selected
     * track; otherwise it appends at the end and leaves playback untouched.
     */
    private int appendAll(List<QueueTrack> tracks, @Nullable String playlistToken,
                                 int selectedIndex) {
        try {
            ExoPlayer player = playerSupplier.get();
            if (player == null) {
                return R.string.queue_player_unavailable;
            }
            // Null tracks and tracks with a null or empty videoID are dropped here; if nothing
            // survives the result is queue_action_failed before any state is read.
            List<QueueTrack> validTracks = new ArrayList<>();
            for (QueueTrack track : tracks) {
                if (track != null && track.videoID != null && !track.videoID.isEmpty()) {
                    validTracks.add(track);
                }
            }
            if (validTracks.isEmpty()) return R.string.queue_action_failed;

            if (queueApplyInFlight || queueRepairInProgress) {
                return R.string.queue_busy;
            }
            // oldCount is taken once and used both for the append position and to choose the
            // fresh-start branch, so both agree even if later reads would differ.
            final int oldCount = player.getMediaItemCount();
            if (oldCount > 2000) return R.string.queue_full;

            // reconcileActiveMirror returns the tracks read from the player's tags and rewrites
            // the mirror when its order differs, so appending the accepted tracks to this list
            // yields a mirror in the same order as the player after addMediaItems. An empty player
            // has nothing to read, so a new list is used.
            final ArrayList<QueueTrack> updated = oldCount == 0
                    ? new ArrayList<>() : reconcileActiveMirror(player);
            // Both the tag's videoID and the item's mediaId are collected, so a track is treated
            // as present when it matches either form of an existing item.
            final Set<String> existingIds = new HashSet<>();
            for (int i = 0; i < oldCount; i++) {
                final MediaItem item = player.getMediaItemAt(i);
                final String videoId = videoIdOf(item);
                if (videoId != null) existingIds.add(videoId);
                final String mediaId = item.mediaId;
                if (mediaId != null) existingIds.add(mediaId);
            }

            // remainingQueueSlots uses the larger of player count and mirror size. Example: player
            // 1990 items, mirror 1995 tracks, gives 5 slots; an empty player gets the full 2000.
            final int availableSlots = oldCount == 0 ? 2000 : remainingQueueSlots(player);
            final ArrayList<QueueTrack> acceptedTracks = new ArrayList<>();
            final ArrayList<MediaItem> acceptedItems = new ArrayList<>();
            boolean truncated = false;
            // Duplicates are skipped before the slot check, so only a genuinely new track can set
            // truncated. Accepted ids are added to the set at once, which also drops repeats later
            // in the same batch.
            for (QueueTrack track : validTracks) {
                if (existingIds.contains(track.videoID)) continue;
                if (acceptedTracks.size() >= availableSlots) {
                    truncated = true;
                    break;
                }
                existingIds.add(track.videoID);
                acceptedTracks.add(track);
                acceptedItems.add(buildMediaItem(track));
            }
            // Nothing was accepted: queue_full when the first new track found no slot, otherwise
            // every valid track was already queued.
            if (acceptedTracks.isEmpty()) {
                return truncated
                        ? R.string.queue_full
                        : R.string.queue_already_contains;
            }

            int startIndex = 0;
            if (oldCount == 0) {
                // First insert starts one current source; later inserts preserve playback.
                if (selectedIndex < 0) {
                    // A negative selectedIndex means the caller found no song playable on the
                    // current network; the method returns before touching the mirror or the
                    // player.
                    Diagnostics.i("Queue: batch add fresh start skipped, no song playable on this " +
                            "network requested=" + validTracks.size());
                    return R.string.queue_nothing_playable;
                }
                // selectedIndex indexes the caller's original list, including dropped entries, so
                // it is resolved to a videoID and then looked up among accepted ids. Example:
                // tracks [A, null, C] with selectedIndex 2 selects C, acceptedIds is [A, C], so
                // playback starts at 1; an out-of-range index or a selected track that was not
                // accepted starts at 0.
                final QueueTrack selectedTrack = selectedIndex < tracks.size()
                        ? tracks.get(selectedIndex) : null;
                final ArrayList<String> acceptedIds = new ArrayList<>(acceptedTracks.size());
                for (QueueTrack track : acceptedTracks) {
                    acceptedIds.add(track.videoID);
                }
                startIndex = freshStartIndex(
                        selectedTrack != null ? selectedTrack.videoID : null, acceptedIds);
            }
            // The mirror is updated before the player call so that both hold the same order once
            // the player mutation returns.
            updated.addAll(acceptedTracks);
            PlaylistManager.getInstance().setTracks(updated);
            if (oldCount == 0) {
                // Playlist id -1 marks the ad-hoc queue; the caller's session token is stored
                // alongside it, which is what onMessageEvent(ReorderEvent) and onDownloadedEvent
                // later test to treat this queue as foreign.
                PlaylistManager.getInstance().setPlaylistId(-1L);
                PlaylistManager.getInstance().setSessionToken(playlistToken);
                // Items are set starting at the resolved index at position 0; the identity is
                // recorded before prepare so restoreActiveMirrorAfterCanceledApply can restore
                // this pid and token.
                player.setMediaItems(acceptedItems, startIndex, 0L);
                noteActiveQueueIdentity(-1L, playlistToken);
                player.prepare();
                player.setPlayWhenReady(true);
            } else {
                player.addMediaItems(oldCount, acceptedItems);
            }

            Diagnostics.d(
                    "Queue: batch add requested=" + validTracks.size()
                            + " added=" + acceptedTracks.size()
                            + " truncated=" + truncated
                            + " fresh=" + (oldCount == 0)
                            + " start=" + startIndex
                            + " token=" + (oldCount == 0 && playlistToken != null));
            // A partial add still reports queue_full when the batch was cut short, even though
            // some tracks were appended.
            return truncated
                    ? R.string.queue_full
                    : R.string.queue_added;
        } catch (Exception e) {
            Diagnostics.w("Queue: batch add failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            // After a failure the mirror is re-read from the player, but only when no apply or
            // repair is running and the player is within 2000 items, because reconcileActiveMirror
            // throws in those cases.
            try {
                ExoPlayer player = playerSupplier.get();
                if (player != null && !queueApplyInFlight && !queueRepairInProgress
                        && player.getMediaItemCount() <= 2000) {
                    reconcileActiveMirror(player);
                }
            } catch (Exception resync) {
                Diagnostics.w(
                        "Queue: batch add resync failed: " + resync.getMessage());
                Logger.printStackTrace(resync);
            }
            return R.string.queue_action_failed;
        }
    }

    /**
     * Single-track add used by both the add-to-queue and play-next events. With asNext false it
     * appends at the end; with asNext true it places the track right after the current item,
     * moving it there when already queued. Returns the string resource id to show.
     */
    private int insertOrPlay(@Nullable QueueTrack track, boolean asNext) {
        try {
            ExoPlayer player = playerSupplier.get();
            if (player == null) return R.string.queue_player_unavailable;
            if (track == null || track.videoID == null || track.videoID.isEmpty()) {
                return R.string.queue_action_failed;
            }
            if (queueApplyInFlight || queueRepairInProgress) return R.string.queue_busy;
            // count is read once; the empty-player branch below starts a new ad-hoc queue with no
            // session token and starts playback.
            int count = player.getMediaItemCount();
            if (count == 0) {
                // Empty player: the track starts a fresh ad-hoc queue.
                MediaItem item = buildMediaItem(track);
                ArrayList<QueueTrack> fresh = new ArrayList<>();
                fresh.add(track);
                PlaylistManager.getInstance().setTracks(fresh);
                PlaylistManager.getInstance().setPlaylistId(-1L);
                PlaylistManager.getInstance().setSessionToken(null);
                player.addMediaItem(item);
                noteActiveQueueIdentity(-1L, null);
                player.prepare();
                player.setPlayWhenReady(true);
                Diagnostics.d("Queue: menu started fresh queue id=" + track.videoID);
                return asNext ? R.string.queue_playing_next : R.string.queue_added;
            }
            // findIndex scans the player, not the mirror. The free-slot check applies only to a
            // new track, since moving an existing one does not grow the queue.
            int existing = findIndex(track.videoID);
            if (existing < 0 && remainingQueueSlots(player) == 0) return R.string.queue_full;
            // Oversized players are refused even for moves because reconcileActiveMirror reads
            // every item through liveTracks, which throws above 2000.
            if (count > 2000) return R.string.queue_full;
            ArrayList<QueueTrack> mirror = reconcileActiveMirror(player);
            int current = player.getCurrentMediaItemIndex();
            // The shuffle order is captured before any mutation and only for play-next under
            // shuffle; a plain append leaves the player's own shuffle handling alone.
            ShuffleOrder order = asNext && player.getShuffleModeEnabled()
                    ? player.getShuffleOrder() : null;
            if (existing >= 0) {
                if (!asNext) return R.string.queue_already_queued;
                // The track already sits right after the current item, so only the shuffle order
                // is updated to make it play next under shuffle as well.
                if (existing == current) return R.string.queue_already_playing;
                int target = current + 1;
                if (existing == target) {
                    applyPlayNextShuffleOrder(player, order, current, existing, existing);
                    return R.string.queue_playing_next;
                }
                // An earlier item lands right after current once it is taken out.
                if (existing < target) target = current;
                // Example with current 5: existing 2 gives target 5, and after moving 2 to 5 the
                // old items 3 to 5 shift down, leaving the current item at 4 and the moved one at
                // 5; existing 9 gives target 6. The mirror repeats the same remove-then-add so it
                // matches moveMediaItem.
                mirror.add(target, mirror.remove(existing));
                PlaylistManager.getInstance().setTracks(mirror);
                player.moveMediaItem(existing, target);
                applyPlayNextShuffleOrder(player, order, current, existing, target);
                Diagnostics.d("Queue: playNext moved from=" + existing + " to=" + target
                        + " id=" + track.videoID);
                return R.string.queue_playing_next;
            }
            // Math.min keeps the play-next position inside the list. Example: count 10, current 9,
            // asNext true gives position 10, the end.
            int position = asNext ? Math.min(current + 1, count) : count;
            MediaItem item = buildMediaItem(track);
            mirror.add(position, track);
            PlaylistManager.getInstance().setTracks(mirror);
            player.addMediaItem(position, item);
            // removedIndex -1 tells playNextShuffleOrder that an item was inserted, so the order
            // grows by one entry.
            applyPlayNextShuffleOrder(player, order, current, -1, position);
            Diagnostics.d("Queue: menu inserted asNext=" + asNext + " pos=" + position
                    + " id=" + track.videoID);
            return asNext ? R.string.queue_playing_next : R.string.queue_added;
        } catch (Exception e) {
            Diagnostics.w("Queue: menu mutation failed asNext=" + asNext + " err=" + e.getMessage());
            Logger.printStackTrace(e);
            try {
                ExoPlayer player = playerSupplier.get();
                if (player != null && !queueApplyInFlight && !queueRepairInProgress
                        && player.getMediaItemCount() <= 2000) {
                    reconcileActiveMirror(player);
                }
            } catch (Exception resync) {
                Diagnostics.w("Queue: menu resync failed: " + resync.getMessage());
                Logger.printStackTrace(resync);
            }
            return R.string.queue_action_failed;
        }
    }

    /**
     * Returns the index of videoId within acceptedIds, or 0 when the id or list is null or the id
     * is absent, since indexOf returns -1 and Math.max lifts it to 0.
     */
    static int freshStartIndex(@Nullable String videoId, List<String> acceptedIds) {
        if (videoId == null || acceptedIds == null) return 0;
        return Math.max(acceptedIds.indexOf(videoId), 0);
    }

    /**
     * Rebuilds a shuffle order after one item was moved (removedIndex >= 0) or inserted
     * (removedIndex -1) at targetIndex. It walks the old order in play sequence, drops
     * removedIndex, renumbers each index to the new playlist layout, and puts targetIndex right
     * after currentIndex. Example insert: order [2,0,1], current 0, target 1 gives [3,0,1,2].
     */
    static ShuffleOrder playNextShuffleOrder(
            ShuffleOrder order, int currentIndex, int removedIndex, int targetIndex) {
        final int oldLength = order.getLength();
        // A move keeps the same number of entries; an insert adds exactly one, the targetIndex
        // slot appended after the current item.
        final int[] newOrder = new int[oldLength + (removedIndex >= 0 ? 0 : 1)];
        int length = 0;
        for (int oldIndex = order.getFirstIndex();
             oldIndex != C.INDEX_UNSET;
             oldIndex = order.getNextIndex(oldIndex)) {
            // The moved item is skipped at its old place in the sequence; it reappears only once,
            // right after the current item.
            if (oldIndex == removedIndex) continue;
            // Indices above the removed one shift down by one, then any index at or past the
            // target shifts up by one to make room. Example move with removed 2, target 5: old 5
            // becomes 4, old 6 becomes 6.
            int mappedIndex = removedIndex >= 0 && oldIndex > removedIndex
                    ? oldIndex - 1 : oldIndex;
            if (mappedIndex >= targetIndex) mappedIndex++;
            newOrder[length++] = mappedIndex;
            // currentIndex is compared with the old index, so callers pass the current position
            // read before the playlist was mutated.
            if (oldIndex == currentIndex) newOrder[length++] = targetIndex;
        }
        // DefaultShuffleOrder keeps this exact sequence; the nanoTime seed only affects where
        // later insertions land.
        return new ShuffleOrder.DefaultShuffleOrder(newOrder, System.nanoTime());
    }

    /**
     * No-op when no order was captured. The registered invalidator callback runs before the player
     * receives the new order.
     */
    private void applyPlayNextShuffleOrder(ExoPlayer player, @Nullable ShuffleOrder order,
                                                  int currentIndex, int removedIndex,
                                                  int targetIndex) {
        if (order == null) return;
        ShuffleOrder updated = playNextShuffleOrder(
                order, currentIndex, removedIndex, targetIndex);
        if (shuffleOrderInvalidator != null) {
            shuffleOrderInvalidator.run();
        }
        player.setShuffleOrder(updated);
    }

    /**
     * Runs on the main thread with videoId to local Uri pairs found by onAudioPermissionGranted.
     * Each non-local mirror track with a match is marked local and pointed at the file, and the
     * first player item for that id is rebuilt unless it is the current item. relinked counts
     * mirror tracks changed, even when the player replacement was skipped or failed.
     */
    private void applyRelinkOnMain(Map<String, Uri> localUriByVideoId) {
        try {
            ExoPlayer player = playerSupplier.get();
            if (player == null) return;
            CopyOnWriteArrayList<QueueTrack> tracks =
                    PlaylistManager.getInstance().getTracks();
            if (tracks.isEmpty()) return;

            // Current index and count are read once; replaceMediaItem keeps item count and
            // positions, so the indices collected below stay valid across replacements.
            int currentIdx = player.getCurrentMediaItemIndex();
            int playerCount = player.getMediaItemCount();
            // Only the first player occurrence of each videoId is recorded, so later duplicates of
            // the same id keep their old source.
            HashMap<String, Integer> firstIdxByVid = new HashMap<>();
            for (int i = 0; i < playerCount; i++) {
                try {
                    String vid = videoIdOf(player.getMediaItemAt(i));
                    if (vid != null && !firstIdxByVid.containsKey(vid)) {
                        firstIdxByVid.put(vid, i);
                    }
                } catch (Exception ignored) { }
            }

            int relinked = 0;
            for (int i = 0; i < tracks.size(); i++) {
                QueueTrack t = tracks.get(i);
                if (t == null || t.videoID == null || t.isLocal) continue;
                Uri localUri = localUriByVideoId.get(t.videoID);
                if (localUri == null) continue;

                // The track object is changed before its MediaItem is rebuilt, so buildMediaItem
                // sees the local flag and Uri.
                t.isLocal = true;
                t.uri = localUri;

                // The current item keeps its source; only queued copies are replaced.
                Integer idx = firstIdxByVid.get(t.videoID);
                // The current item is skipped to avoid interrupting what is playing; its mirror
                // track is still marked local.
                if (idx != null && idx != currentIdx) {
                    try {
                        player.replaceMediaItem(idx, buildMediaItem(t));
                    } catch (Exception e) {
                        try {
                            Diagnostics.w(
                                    "TinyServedOnline: relink replaceMediaItem failed idx=" + idx
                                            + " msg=" + e.getMessage());
                        } catch (Exception ignored) { }
                        Logger.printStackTrace(e);
                    }
                }
                relinked++;
            }
            // The log only runs when at least one track changed; a failing log falls back to a
            // shorter message.
            if (relinked > 0) {
                try {
                    Diagnostics.i(
                            "TinyServedOnline: audio permission granted, relinked " + relinked
                                    + "/" + tracks.size() + " tracks streaming→local");
                } catch (Exception ignored) {
                    Diagnostics.i(
                            "TinyServedOnline: permission-grant relink");
                }
            }
        } catch (Exception e) {
            try {
                Diagnostics.w(
                        "TinyServedOnline: applyRelinkOnMain failed: " + e.getMessage());
            } catch (Exception ignored) { }
            Logger.printStackTrace(e);
        }
    }

    /**
     * True only when player and mirror have the same size and each position's mediaId equals the
     * track's videoID, or its id as text when videoID is null, which is the same id buildMediaItem
     * assigns. Any null track makes it false.
     */
    private static boolean playerMatchesPlaylist(ExoPlayer player,
                                                        CopyOnWriteArrayList<QueueTrack> tracks) {
        int count = player.getMediaItemCount();
        if (count != tracks.size()) return false;
        int index = 0;
        for (QueueTrack track : tracks) {
            if (track == null || index >= count) return false;
            String trackId = track.videoID != null ? track.videoID : String.valueOf(track.id);
            String itemId = player.getMediaItemAt(index).mediaId;
            if (!trackId.equals(itemId)) return false;
            index++;
        }
        return index == count;
    }

    // Trims an oversized player queue to a 2000-item window around the current item.
    private boolean ensureBoundedActiveWindow(ExoPlayer player) {
        // Throws when an apply or repair is running or the supplier now returns a different
        // player. Returns false when the player holds at most 2000 items, first re-reading the
        // mirror if only the mirror exceeds 2000, and true after trimming; any failed trim ends in
        // an exception.
        if (queueApplyInFlight || queueRepairInProgress || playerSupplier.get() != player) {
            throw new IllegalStateException("Queue application pending");
        }
        int count = player.getMediaItemCount();
        if (count <= 2000) {
            if (PlaylistManager.getInstance().getTracks().size() > 2000) {
                reconcileActiveMirror(player);
            }
            return false;
        }
        // The current index is clamped into the list so the window arithmetic works even for an
        // out-of-range value.
        int current = player.getCurrentMediaItemIndex();
        current = Math.max(0, Math.min(current, count - 1));
        // The window starts up to SYNC_QUEUE_APPLY_MAX items before the current one and holds
        // 2000. Example: count 3000, current 2900 gives start min(2650, 1000) = 1000, keeping
        // items 1000 to 2999 with the current item landing at 1900; current 100 gives start 0.
        int start = Math.max(0, Math.min(current - SYNC_QUEUE_APPLY_MAX, count - 2000));
        int end = start + 2000;
        // The generation is read before the tags and current uid are collected and checked again
        // afterwards, so a play request that slipped in aborts before anything is removed.
        long beforeGen = PlaylistManager.currentPlayRequestGen();
        ArrayList<QueueTrack> kept = liveTracks(player, start, end);
        // The current window's uid identifies the playing source, so the check after removal can
        // prove the same source is still current.
        Object currentUid = player.getCurrentTimeline().getWindow(
                current, new Timeline.Window()).uid;
        if (playerSupplier.get() != player
                || beforeGen != PlaylistManager.currentPlayRequestGen()) {
            throw new IllegalStateException("Queue changed while windowing");
        }

        // The repair flag makes reconcileActiveMirror and the add paths refuse while items are
        // removed, and the bump makes async applies and sorted commits captured at the older
        // generation drop.
        queueRepairInProgress = true;
        long afterGen = PlaylistManager.bumpPlayRequestGen();
        try {
            // The mirror takes the kept slice first so it already matches the player once both
            // removals finish.
            PlaylistManager.getInstance().setTracks(kept);
            // The tail is removed first so the head indices are unchanged when the second call
            // removes items 0 to start.
            if (end < count) player.removeMediaItems(end, count);
            if (start > 0) player.removeMediaItems(0, start);
            // After removal the result must be the same player, no newer generation, exactly
            // kept.size() items and the same current source; otherwise it throws into the recovery
            // below.
            if (playerSupplier.get() != player
                    || afterGen != PlaylistManager.currentPlayRequestGen()
                    || player.getMediaItemCount() != kept.size()
                    || !Objects.equals(currentUid, player.getCurrentTimeline().getWindow(
                    player.getCurrentMediaItemIndex(), new Timeline.Window()).uid)) {
                throw new IllegalStateException("Queue window lost current source");
            }
            Diagnostics.w(
                    "Queue: recovered oversized window count=" + count + " kept=" + kept.size());
        } catch (Exception e) {
            Diagnostics.w(
                    "Queue: window recovery failed: " + e.getMessage());
            Logger.printStackTrace(e);
            // Recovery re-reads the mirror from whatever the player now holds, only if nothing
            // else has bumped the generation and the player is within bounds; the original error
            // is then rethrown wrapped.
            try {
                if (playerSupplier.get() == player
                        && afterGen == PlaylistManager.currentPlayRequestGen()
                        && player.getMediaItemCount() <= 2000) {
                    PlaylistManager.getInstance().setTracks(
                            liveTracks(player, 0, player.getMediaItemCount()));
                }
            } catch (Exception resync) {
                Diagnostics.w(
                        "Queue: window resync failed: " + resync.getMessage());
                Logger.printStackTrace(resync);
            }
            throw new IllegalStateException("Could not recover queue window", e);
        } finally {
            // The repair flag is cleared on every exit, including the rethrow above.
            queueRepairInProgress = false;
        }
        return true;
    }

    /**
     * An item matches when the id equals its tag's videoID (through videoIdOf) or its mediaId, so
     * items without a QueueTrack tag can still match by mediaId.
     */
    private static boolean matchesVideoId(@Nullable MediaItem item, @Nullable String videoId) {
        return item != null && videoId != null
                && (videoId.equals(videoIdOf(item)) || videoId.equals(item.mediaId));
    }

    /**
     * Example: playlist 42 and video "abc" give the key "42|abc".
     */
    private static String mutationKey(long playlistId, String videoId) {
        return playlistId + "|" + videoId;
    }

    /**
     * Unlike playlistOpsExecutor, allowCoreThreadTimeOut lets this single thread end after 30 idle
     * seconds and be recreated on the next task.
     */
    private static ExecutorService newSortedRebuildExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
                30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // Debounced: a burst of playlist changes triggers a single rebuild.
    private void scheduleSortedQueueRebuild(long playlistId) {
        // Each call overwrites the pid and generation and restarts the 250 ms delay. Example:
        // three calls 100 ms apart lead to one rebuild 250 ms after the third, using the third
        // call's values.
        pendingSortedRebuildPid = playlistId;
        pendingSortedRebuildGen = PlaylistManager.currentPlayRequestGen();
        mainPostHandler.removeCallbacks(sortedRebuildRunnable);
        mainPostHandler.postDelayed(sortedRebuildRunnable, SORTED_REBUILD_DEBOUNCE_MS);
    }

    /**
     * On the sorted-rebuild thread it loads the playlist's tracks, applies the playlist's sort
     * mode, and converts them with MissingQueuePolicy, leaving out remote-only tracks when the
     * queue decision is 0. On the main thread it checks the playlist is still active and commits
     * with the current item as anchor. Empty results end silently.
     */
    private void rebuildSortedQueueFromDb(final long pid, final long gen) {
        sortedRebuildExecutor.execute(() -> {
            try {
                ArrayList<LocalTrack> tracks =
                        MediaLibrary.getInstance().getPlaylistTracks(appContext, pid);
                if (tracks == null || tracks.isEmpty()) return;
                PlaylistDetailFragment.applyPlaylistSortMode(appContext, pid, tracks);
                // The decision is read once per rebuild so every track in the list is converted
                // under the same policy.
                int remoteOnlyDecision =
                        MissingQueuePolicy.queueDecision(appContext);
                ArrayList<QueueTrack> list = new ArrayList<>(tracks.size());
                for (LocalTrack track : tracks) {
                    if (track == null || track.videoId == null) continue;
                    if (MissingQueuePolicy.isRemoteOnly(track)
                            && remoteOnlyDecision == 0) {
                        continue;
                    }
                    list.add(MissingQueuePolicy.buildQueueTrack(
                            track, appContext, remoteOnlyDecision));
                }
                if (list.isEmpty()) return;
                mainPostHandler.post(() -> {
                    try {
                        Player mainPlayer = playerSupplier.get();
                        if (mainPlayer == null) return;
                        // The active playlist may have changed while the query ran; the stale
                        // result is dropped.
                        if (pid != PlaylistManager.getInstance().getPlaylistId()) {
                            return;
                        }
                        // The anchor is the item playing when the result arrives on the main
                        // thread, not when the rebuild was scheduled.
                        String anchorVid = videoIdOf(mainPlayer.getCurrentMediaItem());
                        commitSortedQueueRebuild(pid, list, anchorVid, gen);
                    } catch (Exception inner) {
                        try {
                            Diagnostics.w(
                                    "Queue: sorted rebuild post failed: " + inner.getMessage());
                        } catch (Exception e) {
                            Diagnostics.w(
                                    "Queue: sorted rebuild post failed");
                        }
                        Logger.printStackTrace(inner);
                    }
                });
            } catch (Exception e) {
                try {
                    Diagnostics.w(
                            "Queue: sorted rebuild query failed: " + e.getMessage());
                } catch (Exception inner) {
                    Diagnostics.w(
                            "Queue: sorted rebuild query failed");
                }
                Logger.printStackTrace(e);
            }
        });
    }

    /**
     * Replaces the mirror with the sorted list and posts QueueIdentityRebuildEvent so
     * onQueueIdentityRebuild reapplies it to the player around the anchor. It returns without
     * change when the generation is stale, the list is empty, the playlist changed, there is no
     * anchor, or the anchor is not in the list; errors are logged, not thrown.
     */
    static void commitSortedQueueRebuild(final long pid,
                                                final List<QueueTrack> sortedList,
                                                @Nullable final String anchorVid,
                                                final long gen) {
        try {
            // A play request made after scheduling bumps the generation, and that newer request
            // wins over this rebuild.
            if (PlaylistManager.currentPlayRequestGen() != gen) {
                try {
                    Diagnostics.d(
                            "Queue: sorted rebuild superseded by newer play intent pid="
                                    + pid);
                } catch (Exception ignore) { }
                return;
            }
            if (sortedList == null || sortedList.isEmpty()) return;
            if (pid != PlaylistManager.getInstance().getPlaylistId()) return;
            if (anchorVid == null) {
                try {
                    Diagnostics.w(
                            "Queue: sorted rebuild skipped, no anchor pid=" + pid);
                } catch (Exception ignore) { }
                return;
            }
            // The anchor's position in the sorted list decides where the window is cut.
            int newIndex = -1;
            for (int idx = 0; idx < sortedList.size(); idx++) {
                QueueTrack t = sortedList.get(idx);
                if (t != null && anchorVid.equals(t.videoID)) {
                    newIndex = idx;
                    break;
                }
            }
            if (newIndex < 0) {
                try {
                    Diagnostics.w(
                            "Queue: sorted rebuild skipped, anchor gone from list"
                                    + " pid=" + pid + " anchor=" + anchorVid);
                } catch (Exception ignore) { }
                return;
            }
            List<QueueTrack> windowed = sortedList;
            // Example: 2600 sorted tracks with the anchor at 2500 give start min(2250, 600) = 600,
            // keeping 600 to 2599 with the anchor at 1900; an anchor at 10 gives start 0.
            if (sortedList.size() > 2000) {
                int start = Math.max(0, Math.min(newIndex - SYNC_QUEUE_APPLY_MAX,
                        sortedList.size() - 2000));
                // subList is a view of sortedList; setTracks below receives a copy, so the mirror
                // does not share storage with the caller's list.
                windowed = sortedList.subList(start, start + 2000);
                try {
                    Diagnostics.d(
                            "Queue: sorted rebuild windowed "
                                    + sortedList.size() + " -> " + windowed.size()
                                    + " start=" + start);
                } catch (Exception ignore) { }
            }
            // Bumping before the mirror changes makes older pending applies, seeks and rebuilds
            // drop instead of acting on the new list.
            PlaylistManager.bumpPlayRequestGen();
            PlaylistManager.getInstance().setTracks(new ArrayList<>(windowed));
            // The player is not touched here; it is updated by the identity-rebuild subscriber on
            // the main thread.
            org.greenrobot.eventbus.EventBus.getDefault().post(
                    new Events.QueueIdentityRebuildEvent(pid, anchorVid));
            try {
                Diagnostics.d(
                        "Queue: sorted rebuild committed pid=" + pid
                                + " tracks=" + windowed.size()
                                + " anchor=" + anchorVid);
            } catch (Exception ignore) { }
        } catch (Exception e) {
            try {
                Diagnostics.w(
                        "Queue: commitSortedQueueRebuild failed: " + e.getMessage());
            } catch (Exception inner) {
                Diagnostics.w(
                        "Queue: commitSortedQueueRebuild failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Reads the QueueTrack tags from the whole player and returns them as a new list, replacing
     * the mirror only when it differs. Throws when an apply or repair is running, when the player
     * was replaced, or when the generation or the mirror list object changed during the read;
     * liveTracks also throws above 2000 items or on an untagged item.
     */
    private ArrayList<QueueTrack> reconcileActiveMirror(ExoPlayer player) {
        if (queueApplyInFlight || queueRepairInProgress || playerSupplier.get() != player) {
            throw new IllegalStateException("Queue application pending");
        }
        long before = PlaylistManager.currentPlayRequestGen();
        List<QueueTrack> oldMirror =
                PlaylistManager.getInstance().getTracks();
        ArrayList<QueueTrack> actual =
                liveTracks(player, 0, player.getMediaItemCount());
        // oldMirror is compared by reference, so any setTracks call during the read counts as a
        // change.
        if (playerSupplier.get() != player
                || before != PlaylistManager.currentPlayRequestGen()
                || oldMirror != PlaylistManager.getInstance().getTracks()) {
            throw new IllegalStateException("Queue changed while reading mirror");
        }
        // Positions are compared by object identity, not equals, so a rebuilt track object with
        // the same id still causes the mirror to be replaced.
        boolean ordered = oldMirror.size() == actual.size();
        for (int i = 0; ordered && i < actual.size(); i++) {
            ordered = oldMirror.get(i) == actual.get(i);
        }
        if (!ordered) PlaylistManager.getInstance().setTracks(actual);
        return actual;
    }

    /**
     * Returns the tags of items start to end-1 in order. It throws when the range exceeds 2000 or
     * any item lacks a QueueTrack tag, so callers get a complete list or nothing; an empty range
     * gives an empty list.
     */
    private static ArrayList<QueueTrack> liveTracks(
            ExoPlayer player, int start, int end) {
        int count = end - start;
        if (count > 2000) throw new IllegalStateException("Unbounded queue mirror");
        ArrayList<QueueTrack> tracks = new ArrayList<>(count);
        for (int i = start; i < end; i++) {
            MediaItem item = player.getMediaItemAt(i);
            MediaItem.LocalConfiguration config = item.localConfiguration;
            if (config == null || !(config.tag instanceof QueueTrack)) {
                throw new IllegalStateException("Queue entry has no RealmHendryHundreds");
            }
            tracks.add((QueueTrack) config.tag);
        }
        return tracks;
    }

    /**
     * The larger of player count and mirror size is used, so either side reaching 2000 blocks
     * adds; the result is never negative.
     */
    private static int remainingQueueSlots(ExoPlayer player) {
        int current = Math.max(player.getMediaItemCount(),
                PlaylistManager.getInstance().getTracks().size());
        return Math.max(0, 2000 - current);
    }

    /**
     * Removes every occurrence of videoId from mirror and player. The mirror is rebuilt from the
     * player's tags minus matching items when possible, otherwise the existing mirror drops tracks
     * by videoID. The player is then pruned from the end; a failure re-reads the mirror and
     * rethrows. A null id does nothing.
     */
    private void removeAllMatchingOccurrences(ExoPlayer player, @Nullable String videoId) {
        if (videoId == null) return;
        ArrayList<QueueTrack> updated = null;
        // The player-based rebuild is used only with no apply in flight and at most 2000 items,
        // because liveTracks throws beyond that.
        if (!queueApplyInFlight && player.getMediaItemCount() <= 2000) {
            try {
                updated = liveTracks(player, 0, player.getMediaItemCount());
                // updated came from index 0, so list position i is player position i; walking
                // backward keeps lower positions aligned while entries are removed.
                for (int i = updated.size() - 1; i >= 0; i--) {
                    if (matchesVideoId(player.getMediaItemAt(i), videoId)) updated.remove(i);
                }
            } catch (Exception e) {
                updated = null;
                Diagnostics.w(
                        "Queue: removal mirror unavailable: " + e.getMessage());
                Logger.printStackTrace(e);
            }
        }
        if (updated != null) {
            PlaylistManager.getInstance().setTracks(updated);
        } else {
            PlaylistManager.getInstance().getTracks().removeIf(track ->
                    track != null && videoId.equals(track.videoID));
        }
        try {
            // Remove from the end, one contiguous run per call.
            int index = player.getMediaItemCount() - 1;
            // Example: items [A,X,X,B,X] removing X takes two calls, first 4 to 5 and then 1 to 3.
            while (index >= 0) {
                if (!matchesVideoId(player.getMediaItemAt(index), videoId)) {
                    index--;
                    continue;
                }
                int end = index + 1;
                while (index >= 0 && matchesVideoId(player.getMediaItemAt(index), videoId)) {
                    index--;
                }
                player.removeMediaItems(index + 1, end);
            }
        } catch (Exception e) {
            Diagnostics.w(
                    "Queue: occurrence removal failed: " + e.getMessage());
            Logger.printStackTrace(e);
            try {
                if (!queueApplyInFlight && !queueRepairInProgress
                        && player.getMediaItemCount() <= 2000) {
                    reconcileActiveMirror(player);
                }
            } catch (Exception resync) {
                Diagnostics.w(
                        "Queue: removal resync failed: " + resync.getMessage());
                Logger.printStackTrace(resync);
            }
            // The error is rethrown wrapped, after the best-effort mirror resync, so callers can
            // log it.
            throw new IllegalStateException("Could not remove queue occurrences", e);
        } finally {
            // Runs on success and failure alike; an emptied player also clears the stored playback
            // snapshot.
            if (player.getMediaItemCount() == 0) {
                PlaybackSnapshotStore.clear(appContext);
            }
        }
    }

    /**
     * Resets the mirror, playlist id and session token to match what the player already holds and
     * the identity recorded with it. It refuses during a repair, on an empty or oversized player,
     * or with no recorded identity, and gives up when the player, generation or identity changes
     * during the read. Returns true only when all three were written.
     */
    boolean restoreActiveMirrorAfterCanceledApply(long beforeGen) {
        try {
            ExoPlayer player = playerSupplier.get();
            ActiveQueueIdentity identity = activeQueueIdentity;
            if (player == null || queueRepairInProgress || player.getMediaItemCount() == 0
                    || player.getMediaItemCount() > 2000 || identity == null) {
                return false;
            }
            ArrayList<QueueTrack> actual =
                    liveTracks(player, 0, player.getMediaItemCount());
            // The identity is compared by reference, so any noteActiveQueueIdentity call during
            // the read counts as a change.
            if (playerSupplier.get() != player
                    || beforeGen != PlaylistManager.currentPlayRequestGen()
                    || activeQueueIdentity != identity) {
                return false;
            }
            PlaylistManager owner =
                    PlaylistManager.getInstance();
            owner.setTracks(actual);
            owner.setPlaylistId(identity.playlistId);
            owner.setSessionToken(identity.sessionToken);
            return true;
        } catch (Exception e) {
            try {
                Diagnostics.w(
                        "Queue: dismissal mirror restore failed: " + e.getMessage());
            } catch (Exception ignored) { }
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * The flag is volatile, so a caller on another thread sees the latest value written by the
     * main thread or the ops worker.
     */
    boolean isQueueApplyInFlight() {
        return queueApplyInFlight;
    }

    /**
     * Runs the registered shuffle restart callback after a snapshot is applied or an aligned seek;
     * errors are logged and do not affect playback.
     */
    private void restartShufflePass() {
        try {
            Runnable restarter = shufflePassRestarter;
            if (restarter != null) {
                restarter.run();
            }
        } catch (Exception e) {
            Diagnostics.w(
                    "Queue: shuffle restart failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * A new object is created on every call, so identity comparisons in
     * restoreActiveMirrorAfterCanceledApply detect any change.
     */
    void noteActiveQueueIdentity(long pid, @Nullable String session) {
        activeQueueIdentity = new ActiveQueueIdentity(pid, session);
    }

    /**
     * Immutable pair of playlist id and session token describing the items last applied to the
     * player; compared by reference, not by value.
     */
    private static final class ActiveQueueIdentity {
        final long playlistId;
        @Nullable final String sessionToken;

        ActiveQueueIdentity(long pid, @Nullable String session) {
            playlistId = pid;
            sessionToken = session;
        }
    }

    /**
     * Each main-thread post applies at most 20 planned moves, so one large reorder is split into
     * short slices between other main-thread work.
     */
    private static final int QUEUE_REBUILD_MOVES_PER_TASK = 20;

    // Plans single-item moves (from, to) that turn oldVids into newVids' order.
    private static ArrayList<int[]> computeMovesPlan(String[] oldVids, ArrayList<String> newVids) {
        // For each position i the wanted id is searched later in the simulated array and moved to
        // i; sim is updated after every move, so each recorded pair is valid when the moves are
        // applied in order.
        ArrayList<int[]> ops = new ArrayList<>();
        // The clone keeps the caller's array unchanged while the plan is simulated.
        String[] sim = oldVids.clone();
        // Only positions present in both lists are planned. Example: old [A,B,C] and new [C,A,B]
        // give one move (2,0), after which positions 1 and 2 already match.
        int n = Math.min(sim.length, newVids.size());
        for (int i = 0; i < n; i++) {
            String want = newVids.get(i);
            // Null targets and positions that already hold the wanted id need no move.
            if (want == null || want.equals(sim[i])) continue;
            int j = -1;
            for (int k = i + 1; k < sim.length; k++) {
                if (want.equals(sim[k])) {
                    j = k;
                    break;
                }
            }
            // The wanted id is not found later in the array, so the position is left as is and
            // planning continues.
            if (j < 0) continue;
            String moved = sim[j];
            // Shifting sim[i..j-1] right by one and placing the moved id at i has the same effect
            // as moveMediaItem(j, i).
            System.arraycopy(sim, i, sim, i + 1, j - i);
            sim[i] = moved;
            ops.add(new int[]{j, i});
        }
        return ops;
    }

    /**
     * The application context is stored, so the controller does not hold onto the context passed
     * to the constructor.
     */
    private final Context appContext;

    /**
     * Queried again at most steps; many methods compare the returned instance before and after
     * work to detect a replaced player.
     */
    private final Supplier<ExoPlayer> playerSupplier;

    @Nullable
    private Runnable notificationInvalidator;

    /**
     * Volatile because it is set on the main thread and may be cleared on the ops worker; while
     * true the add, move and reconcile paths refuse.
     */
    private volatile boolean queueApplyInFlight;
    /**
     * Set and cleared only inside ensureBoundedActiveWindow on the calling thread, so it is not
     * volatile.
     */
    private boolean queueRepairInProgress;

    @Nullable
    private Runnable shufflePassRestarter;
    @Nullable
    private Runnable shuffleOrderInvalidator;

    // Called with the videoId of a track the user picked to play.
    @Nullable
    private Consumer<String> userInitiatedPlayMarker;

    /**
     * Delay used by scheduleSortedQueueRebuild to merge bursts of playlist changes into one
     * rebuild.
     */
    private static final long SORTED_REBUILD_DEBOUNCE_MS = 250L;

    // Bounds removedDueToError.
    private static final int REMOVED_DUE_TO_ERROR_MAX = 64;

    /**
     * Elapsed-realtime stamp of the last delete summary log, limiting that log to one per second.
     */
    private long lastDeleteSummaryMs = 0L;

    /**
     * Stores the application context and supplier, then builds the editor with
     * ensureBoundedActiveWindow as its trim hook.
     */
    public QueueController(Context context, Supplier<ExoPlayer> player) {
        appContext = context.getApplicationContext();
        playerSupplier = player;
        queueEditor = new QueueEditor(appContext, player, playlistOpsExecutor,
                this::ensureBoundedActiveWindow);
    }

    /**
     * Registration is checked first, so calling attach twice does not register twice.
     */
    public void attach() {
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    /** Unregisters from the event bus and stops pending background and main-thread work. */
    public void detach() {
        // The editor is released before unregistering so it stops first.
        queueEditor.release();
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
        try {
            // shutdownNow interrupts a running task and drops queued ones; later execute calls are
            // rejected.
            playlistOpsExecutor.shutdownNow();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        try {
            sortedRebuildExecutor.shutdownNow();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        try {
            // A null token removes every pending callback and message, including a scheduled
            // sorted rebuild and worker results already posted.
            mainPostHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        // Clearing the callbacks stops later shuffle restarts and shuffle-order invalidation from
        // reaching their owner.
        shufflePassRestarter = null;
        shuffleOrderInvalidator = null;
    }

    public void setNotificationInvalidator(@Nullable Runnable callback) {
        notificationInvalidator = callback;
    }

    void setShufflePassRestarter(@Nullable Runnable callback) {
        shufflePassRestarter = callback;
    }

    void setShuffleOrderInvalidator(@Nullable Runnable callback) {
        shuffleOrderInvalidator = callback;
    }

    /**
     * Defaults: no forced resume and the forward direction.
     */
    void scheduleWifiOnlyMissingGuard() {
        scheduleWifiOnlyMissingGuard(false);
    }

    /**
     * The direction 1 means forward; only a negative value searches backward.
     */
    void scheduleWifiOnlyMissingGuard(boolean resumeAfterSkip) {
        scheduleWifiOnlyMissingGuard(resumeAfterSkip, 1);
    }

    /**
     * Posted to the main thread. Off Wi-Fi, if the current item is blocked by the Wi-Fi-only
     * missing-track policy, it pauses, looks for the first unblocked item in timeline order, seeks
     * there and resumes if asked to or if it was playing. With no unblocked item it stays paused.
     */
    void scheduleWifiOnlyMissingGuard(boolean resumeAfterSkip, int preferredDirection) {
        mainPostHandler.post(() -> {
            try {
                // Nothing to guard while an apply or repair is running, or while on Wi-Fi.
                if (queueApplyInFlight || queueRepairInProgress
                        || NetworkStatus.isWifi(appContext)) {
                    return;
                }
                ExoPlayer player = playerSupplier.get();
                if (player == null || player.getMediaItemCount() == 0
                        || player.getMediaItemCount() > 2000) return;
                // An out-of-range current index, as on an empty or changing timeline, ends the
                // guard.
                int current = player.getCurrentMediaItemIndex();
                if (current < 0 || current >= player.getMediaItemCount()) return;
                if (!isWifiOnlyMissingBlocked(player.getMediaItemAt(current))) return;

                // Whether to resume is decided before pausing, since pausing clears playWhenReady.
                boolean shouldResume = resumeAfterSkip || player.getPlayWhenReady();
                player.setPlayWhenReady(false);
                Timeline timeline = player.getCurrentTimeline();
                // Repeat-one is treated as off so the search moves past the blocked item instead
                // of returning it; shuffle is followed so the skip goes to the item that would
                // have played next.
                int repeatMode = player.getRepeatMode() == Player.REPEAT_MODE_ONE
                        ? Player.REPEAT_MODE_OFF : player.getRepeatMode();
                boolean backward = preferredDirection < 0;
                // NetworkModePolicy.findPlayable receives the step function and the blocked test;
                // a negative result means no usable item was found.
                int next = NetworkModePolicy.findPlayable(
                        current,
                        player.getMediaItemCount(),
                        from -> backward
                                ? timeline.getPreviousWindowIndex(
                                from, repeatMode, player.getShuffleModeEnabled())
                                : timeline.getNextWindowIndex(
                                from, repeatMode, player.getShuffleModeEnabled()),
                        index -> isWifiOnlyMissingBlocked(player.getMediaItemAt(index)));
                if (next < 0) {
                    Diagnostics.i(
                            "MissingQueue: Wi-Fi policy paused; no playable next item");
                    return;
                }

                // The seek starts the chosen item from position 0.
                player.seekTo(next, 0L);
                if (shouldResume) player.setPlayWhenReady(true);
                Diagnostics.i(
                        "MissingQueue: Wi-Fi policy skipped current=" + current
                                + " next=" + next
                                + " direction=" + (backward ? "back" : "forward"));
            } catch (Exception e) {
                try {
                    Diagnostics.w(
                            "MissingQueue: Wi-Fi guard failed: " + e.getMessage());
                } catch (Exception ignored) {
                    Diagnostics.w(
                            "MissingQueue: Wi-Fi guard failed");
                }
                Logger.printStackTrace(e);
            }
        });
    }

    /**
     * False for items without a QueueTrack tag and on any error; otherwise the tag's Wi-Fi-only
     * flag and whether the item plays from a local file decide.
     */
    private boolean isWifiOnlyMissingBlocked(@Nullable MediaItem item) {
        try {
            if (item == null || item.localConfiguration == null
                    || !(item.localConfiguration.tag instanceof QueueTrack)) {
                return false;
            }
            QueueTrack track = (QueueTrack) item.localConfiguration.tag;
            return NetworkModePolicy.blockedAtPlayback(
                    track.missingStreamWifiOnly, false, QueueTrack.isLocalPlayback(item));
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    public void setUserInitiatedPlayMarker(@Nullable Consumer<String> callback) {
        userInitiatedPlayMarker = callback;
    }

    // originType 1 means the video file, anything else the audio file.
    boolean currentItemDiesWith(@Nullable String videoId, int originType) {
        try {
            ExoPlayer player = playerSupplier.get();
            if (player == null || videoId == null) return false;
            MediaItem current = player.getCurrentMediaItem();
            if (current == null) return false;
            QueueTrack queuedTrack = null;
            try {
                if (current.localConfiguration != null
                        && current.localConfiguration.tag instanceof QueueTrack) {
                    queuedTrack = (QueueTrack) current.localConfiguration.tag;
                }
            } catch (Exception ignored) { }
            // With a tag, the same track needs the same videoID and a playingFromVideoFile flag
            // equal to the deleted scope; without a tag only audio scope can match, through
            // mediaId. Example: originType 1 with a tag that plays the audio file gives false.
            boolean videoScope = originType == 1;
            boolean sameTrack;
            if (queuedTrack != null) {
                sameTrack = videoId.equals(queuedTrack.videoID)
                        && videoScope == queuedTrack.playingFromVideoFile;
            } else {
                sameTrack = !videoScope && videoId.equals(current.mediaId);
            }
            // Only an item actually playing from a local file is affected by its file going away.
            return sameTrack && QueueTrack.isLocalPlayback(current);
        } catch (Exception e) {
            Diagnostics.w(
                    "currentItemDiesWith: failed " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Title prefers song over title, artist prefers artist over desc, and the album comes from the
     * remote track when present. A local audio-only track gets no artwork; other tracks with a
     * videoID get an image address built from it, and non-local tracks without one use their
     * stored thumbnail. mediaId is the videoID or the id as text, and the QueueTrack itself
     * becomes the tag that liveTracks and the other readers rely on.
     */
    public static MediaItem buildMediaItem(QueueTrack track) {
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .setTitle(track.song != null && !track.song.isEmpty() ? track.song : track.title)
                .setArtist(track.artist != null && !track.artist.isEmpty() ? track.artist : track.desc)
                .setAlbumTitle(track.trackRemote != null ? track.trackRemote.getAlbum() : null);
        String artwork = track.isLocal && !track.playingFromVideoFile ? null
                : (track.videoID != null && !track.videoID.isEmpty()
                ? "https://i.ytimg.com/vi/" + track.videoID + "/maxresdefault.jpg"
                : (!track.isLocal ? track.thumbnail : null));
        // An artwork string that fails to parse is ignored, and the item is built without artwork.
        if (artwork != null && !artwork.isEmpty()) try {
            meta.setArtworkUri(Uri.parse(artwork));
        } catch (Exception ignore) { }

        return new MediaItem.Builder()
                .setUri(track.getUri())
                .setMediaId(track.videoID != null ? track.videoID : String.valueOf(track.id))
                .setMediaMetadata(meta.build())
                .setTag(track)
                .build();
    }

    /**
     * Builds a fresh MediaItem for every mirror track in mirror order; iterating a
     * CopyOnWriteArrayList uses a snapshot, so this can run on the ops worker while the main
     * thread changes the mirror.
     */
    public ArrayList<MediaItem> snapshotPlaylistAsMediaItems() {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (QueueTrack t : PlaylistManager.getInstance().getTracks()) {
            items.add(buildMediaItem(t));
        }
        return items;
    }

    /**
     * Null ids or events are ignored. LinkedHashMap keeps first-insertion order, so re-stashing an
     * existing id keeps its old place; beyond 64 entries the oldest are evicted. Example: a 65th
     * distinct id evicts the first one stashed.
     */
    public void stashRemoved(String videoId, Events.PlayerTrackFailedEvent cached) {
        if (videoId == null || cached == null) return;
        removedDueToError.put(videoId, cached);
        while (removedDueToError.size() > REMOVED_DUE_TO_ERROR_MAX) {
            // Evict the oldest entry to keep the stash bounded.
            Iterator<String> it = removedDueToError.keySet().iterator();
            if (!it.hasNext()) break;
            it.next();
            it.remove();
        }
    }

    /**
     * First player index whose tag videoID or mediaId equals videoId; -1 for no player, a null id,
     * no match, or an error.
     */
    public int findIndex(String videoId) {
        try {
            ExoPlayer player = playerSupplier.get();
            if (player == null || videoId == null) return -1;
            for (int i = 0; i < player.getMediaItemCount(); i++) {
                MediaItem it = player.getMediaItemAt(i);
                if (it == null) continue;
                if (matchesVideoId(it, videoId)) return i;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return -1;
    }

    /**
     * Null for no player, an out-of-range index or an error, so callers can pass an unchecked
     * index.
     */
    private String videoIdAt(ExoPlayer player, int index) {
        try {
            if (player != null && index >= 0 && index < player.getMediaItemCount()) {
                return videoIdOf(player.getMediaItemAt(index));
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    // The track's videoID when the item carries a track, else its mediaId.
    static String videoIdOf(MediaItem item) {
        // Empty ids count as absent in both sources, and any error gives null.
        try {
            String trackId = trackVideoIdOf(item);
            if (trackId != null) return trackId;
            String mediaId = item != null ? item.mediaId : null;
            if (mediaId != null && !mediaId.isEmpty()) return mediaId;
            return null;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Reads only the QueueTrack tag; an item with a configuration but another kind of tag, or with
     * no configuration at all, gives null without consulting mediaId.
     */
    static String trackVideoIdOf(MediaItem item) {
        if (item == null) return null;
        try {
            MediaItem.LocalConfiguration config = item.localConfiguration;
            if (config != null) {
                if (!(config.tag instanceof QueueTrack)) return null;
                String videoId = ((QueueTrack) config.tag).videoID;
                if (videoId != null && !videoId.isEmpty()) return videoId;
                return null;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    /**
     * Builds a LocalTrack from a download event, or null when the remote track, its videoId or the
     * file uri is missing. Example: artist "Band" and title "Song (_abc_)" with id abc give "Band
     * - Song " after the marker is removed.
     */
    private static LocalTrack trackLocalFromEvent(Events.DownloadedEvent event) {
        VideoTrack trackRemote = event.trackRemote;
        if (trackRemote == null || trackRemote.videoId == null || event.uri == null) return null;
        String title = trackRemote.getTitle();
        String artist = event.trackRemote.getArtist();
        // The artist prefix is skipped when it is empty, the literal "<unknown>", or the same as
        // the title.
        if (artist != null && !artist.isEmpty() && !"<unknown>".equals(artist)
                && !artist.equals(title)) {
            title = artist + " - " + title;
        }
        String cleanTitle = title != null && title.contains(event.trackRemote.videoId)
                ? title.replace("(_" + event.trackRemote.videoId + "_)", "") : title;
        return new LocalTrack(cleanTitle, event.uri, event.trackRemote.videoId, -1);
    }

    /**
     * First mirror index whose videoID equals the id; -1 for a null id, no match or an error.
     */
    public int pmIndexOf(String videoId) {
        if (videoId == null) return -1;
        try {
            List<QueueTrack> list = PlaylistManager.getInstance().getTracks();
            for (int index = 0; index < list.size(); index++) {
                QueueTrack t = list.get(index);
                if (t != null && t.videoID != null && t.videoID.equals(videoId)) return index;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return -1;
    }

    /**
     * Reads the current item's tag through getTrack, so it returns null when there is no player or
     * no tagged current item.
     */
    public QueueTrack getCurrentTrack() {
        ExoPlayer player = playerSupplier.get();
        if (player == null) return null;
        return getTrack(player.getCurrentMediaItemIndex());
    }

    /**
     * Null for no player, an out-of-range index, or an item without local configuration.
     */
    public QueueTrack getTrack(int index) {
        try {
            ExoPlayer player = playerSupplier.get();
            if (player == null) return null;
            if (index < 0 || index >= player.getMediaItemCount()) return null;
            MediaItem mi = player.getMediaItemAt(index);
            if (mi == null) return null;
            MediaItem.LocalConfiguration config = mi.localConfiguration;
            if (config != null) return (QueueTrack) config.tag;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    /**
     * Hands the command bundle to the QueueEditor, which runs on the shared ops executor.
     */
    ListenableFuture editQueue(Bundle bundle) {
        return queueEditor.command(bundle);
    }

    private void applySnapshotMaybeOffMain(ExoPlayer player, int anchorIndex, int snapshotSize) {
        // The identity is captured now, before any asynchronous delay, so it describes the mirror
        // this apply was started for.
        PlaylistManager owner = PlaylistManager.getInstance();
        ActiveQueueIdentity applyIdentity = new ActiveQueueIdentity(
                owner.getPlaylistId(), owner.getSessionToken());
        // Strictly below 250 applies on the calling thread. Example: 249 tracks apply at once, 250
        // go through the worker.
        if (snapshotSize < SYNC_QUEUE_APPLY_MAX) {
            // The anchor index is where playback starts, at position 0.
            player.setMediaItems(snapshotPlaylistAsMediaItems(), anchorIndex, 0L);
            activeQueueIdentity = applyIdentity;
            // prepare() lets this also start a stopped player; it is a no-op when
            // already prepared.
            player.prepare();
            // The shuffle pass restarts only after the player has new items and is playing.
            player.play();
            restartShufflePass();
            return;
        }
        // Large snapshots are built off the main thread; a newer play request drops them.
        final long gen = PlaylistManager.currentPlayRequestGen();
        // The flag is set before the task is queued, so add and move paths refuse until it clears;
        // it is cleared on every exit below, including a superseded generation, an error or a
        // rejected task.
        queueApplyInFlight = true;
        try {
            playlistOpsExecutor.execute(() -> {
                try {
                    // Checked on the worker before building and again on the main thread before
                    // applying, so a newer play request drops the work at either point.
                    if (PlaylistManager.currentPlayRequestGen() != gen) {
                        queueApplyInFlight = false;
                        return;
                    }
                    ArrayList<MediaItem> snapshot = snapshotPlaylistAsMediaItems();
                    mainPostHandler.post(() -> {
                        try {
                            // The items were built from the mirror as it stood on the worker, not
                            // as it stood when this method was called.
                            if (PlaylistManager.currentPlayRequestGen() != gen) {
                                Diagnostics.d(
                                        "Queue: async apply superseded, dropped size=" + snapshot.size());
                                return;
                            }
                            ExoPlayer p = playerSupplier.get();
                            if (p == null) return;
                            p.setMediaItems(snapshot, anchorIndex, 0L);
                            activeQueueIdentity = applyIdentity;
                            // prepare() first: this async branch can land while IDLE and needs
                            // it; it is a no-op otherwise.
                            p.prepare();
                            p.play();
                            restartShufflePass();
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        } finally {
                            queueApplyInFlight = false;
                        }
                    });
                } catch (Exception e) {
                    queueApplyInFlight = false;
                    Logger.printStackTrace(e);
                }
            });
        } catch (Exception e) {
            queueApplyInFlight = false;
            Logger.printStackTrace(e);
        }
    }

    /**
     * Also used as the number of items kept before the current one when a queue or sorted list is
     * cut to 2000.
     */
    static final int SYNC_QUEUE_APPLY_MAX = 250;

    /**
     * Removes hidden videos and tracks from blocked channels, running one pass over the player and
     * a separate pass over the mirror, so each list is checked against the filters on its own. A
     * channel is checked only when the video is not hidden, so each removed mirror track is
     * counted once as hidden or blocked. A prune longer than 120 ms is logged.
     */
    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onMessageEvent(Events.FilterChangedEvent event) {
        try {
            ExoPlayer player = playerSupplier.get();
            if (player == null) return;
            CopyOnWriteArrayList<QueueTrack> tracks =
                    PlaylistManager.getInstance().getTracks();
            long start = SystemClock.elapsedRealtime();
            int beforeTracks = tracks.size();
            int removed = 0;
            int blockedChannel = 0;
            int playerRemoved = 0;
            // Walking backward means removeMediaItem(i) never shifts an index still to be visited.
            for (int i = player.getMediaItemCount() - 1; i >= 0; i--) {
                MediaItem item = player.getMediaItemAt(i);
                if (item == null) continue;
                QueueTrack tag = null;
                try {
                    if (item.localConfiguration != null
                            && item.localConfiguration.tag instanceof QueueTrack) {
                        tag = (QueueTrack) item.localConfiguration.tag;
                    }
                } catch (Exception ignored) { }
                String vid = videoIdOf(item);
                if (vid != null) {
                    boolean hiddenVideo = false;
                    try {
                        hiddenVideo = ContentFilterStore.isVideoIdHidden(appContext, vid);
                    } catch (Exception ignored) { }
                    boolean blocked = false;
                    // The channel test needs the tag's remote track; items without a tag can only
                    // be removed as hidden videos.
                    if (!hiddenVideo && tag != null && tag.trackRemote != null) {
                        try {
                            blocked = ContentFilterStore.isChannelNameBlocked(
                                    appContext, tag.trackRemote.channelTitle);
                        } catch (Exception ignored) { }
                    }
                    if (hiddenVideo || blocked) {
                        try {
                            player.removeMediaItem(i);
                            playerRemoved++;
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    }
                }
            }
            // The mirror pass also walks backward so removal by index stays correct.
            for (int i = tracks.size() - 1; i >= 0; i--) {
                QueueTrack t = tracks.get(i);
                if (t == null) continue;
                String vid = t.videoID;
                if (vid == null) continue;
                boolean hiddenVideo = false;
                try {
                    hiddenVideo = ContentFilterStore.isVideoIdHidden(appContext, vid);
                } catch (Exception ignored) { }
                boolean blocked = false;
                if (!hiddenVideo && t.trackRemote != null) {
                    try {
                        blocked = ContentFilterStore.isChannelNameBlocked(appContext, t.trackRemote.channelTitle);
                    } catch (Exception ignored) { }
                }
                if (hiddenVideo || blocked) {
                    try {
                        tracks.remove(i);
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    if (hiddenVideo) removed++;
                    else blockedChannel++;
                }
            }

            long elapsed = SystemClock.elapsedRealtime() - start;
            if (elapsed > 120) {
                try {
                    Diagnostics.w(
                            "Queue: filter prune slow: " + elapsed + "ms" +
                                    " size=" + beforeTracks +
                                    " removed=" + (removed + blockedChannel));
                } catch (Exception e) {
                    Diagnostics.w("Queue: filter prune slow");
                }
            }

            if (removed + blockedChannel > 0 || playerRemoved > 0) {
                try {
                    Diagnostics.i(
                            "Queue: filter prune removed=" + (removed + blockedChannel) +
                                    " hidden=" + removed + " blocked=" + blockedChannel +
                                    " player=" + playerRemoved +
                                    " before=" + beforeTracks +
                                    " after=" + tracks.size());
                } catch (Exception e) {
                    Diagnostics.i("Queue: filter prune");
                }
            }
        } catch (Exception e) {
            try {
                Diagnostics.w("Queue: filter prune failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("Queue: filter prune failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Handles the deletion of a local audio file (type 0) or video file (type 1). Affected are
     * tracks with this videoID whose playingFromVideoFile matches the deleted kind. Streaming
     * items stay queued with their tags marked not local; local ones are removed, and if the
     * current item is one of them the whole player is stopped and cleared.
     */
    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onDeletedEvent(Events.TrackDeletedEvent event) {
        // The id is read before the try, so the stash cleanup at the end uses it.
        String videoId = event.trackLocal != null ? event.trackLocal.videoId : null;
        try {
            ExoPlayer player = playerSupplier.get();
            if (videoId == null || player == null) return;
            // type 1 deletes the video file, type 0 the audio file.
            if (event.type != 0 && event.type != 1) return;
            // Types other than 0 and 1 return before this point.
            boolean videoDelete = event.type == 1;
            Predicate<QueueTrack> affected = t ->
                    t != null && videoId.equals(t.videoID)
                            && (videoDelete ? t.playingFromVideoFile : !t.playingFromVideoFile);
            // An identity-based set keeps exactly the tag objects found in the player, even if
            // another track object compares equal.
            Set<QueueTrack> keptStreaming =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            int beforeCount = player.getMediaItemCount();
            int currentIndex = player.getCurrentMediaItemIndex();
            boolean stopNow = false;
            for (int i = 0; i < beforeCount; i++) {
                MediaItem item = player.getMediaItemAt(i);
                if (item == null) continue;
                QueueTrack tag;
                try {
                    tag = item.localConfiguration != null
                            ? (QueueTrack) item.localConfiguration.tag : null;
                } catch (Exception e) {
                    tag = null;
                }
                // Items without a tag can match only an audio deletion, through their mediaId.
                boolean matches = tag != null
                        ? affected.test(tag)
                        : !videoDelete && videoId.equals(item.mediaId);
                if (!matches) continue;
                if (!QueueTrack.isLocalPlayback(item)) {
                    // Streaming entries survive the deletion of the local file.
                    if (tag != null) {
                        keptStreaming.add(tag);
                        tag.isLocal = false;
                    }
                    continue;
                }
                // Whether to stop is decided in a first pass over the original positions, before
                // anything is removed.
                if (i == currentIndex) stopNow = true;
            }
            PlaylistManager.getInstance().getTracks().removeIf(t ->
                    affected.test(t) && !keptStreaming.contains(t));

            if (stopNow) {
                // The bump makes pending applies and seeks of the earlier request drop.
                PlaylistManager.bumpPlayRequestGen();
                try {
                    if (PlaybackService.getInstance() != null) {
                        PlaybackService.getInstance().markUserInitiatedStop();
                    }
                } catch (Exception ignored) { }
                // The stop is marked as user-initiated before pausing, stopping and clearing the
                // player.
                player.pause();
                player.stop();
                player.clearMediaItems();
            } else {
                // Walking backward keeps indices valid while matching local items are removed.
                for (int i = player.getMediaItemCount() - 1; i >= 0; i--) {
                    MediaItem item = player.getMediaItemAt(i);
                    if (item == null) continue;
                    QueueTrack tag;
                    try {
                        tag = item.localConfiguration != null
                                ? (QueueTrack) item.localConfiguration.tag : null;
                    } catch (Exception e) {
                        tag = null;
                    }
                    boolean matches = tag != null
                            ? affected.test(tag)
                            : !videoDelete && videoId.equals(item.mediaId);
                    if (matches && QueueTrack.isLocalPlayback(item)) {
                        player.removeMediaItem(i);
                    }
                }
            }
            // Kept streaming entries count as a change because their tags were edited.
            boolean changed = stopNow || !keptStreaming.isEmpty()
                    || player.getMediaItemCount() != beforeCount;
            if (changed) {
                long now = SystemClock.elapsedRealtime();
                // At most one summary per second is logged, however many delete events arrive.
                if (now - lastDeleteSummaryMs > 1000L) {
                    lastDeleteSummaryMs = now;
                    Diagnostics.d(
                            "onDeletedEvent: vid=" + videoId
                                    + " videoDelete=" + videoDelete
                                    + " stop=" + stopNow
                                    + " keptStreaming=" + keptStreaming.size()
                                    + (stopNow ? " cleared="
                                    : " playerRemoved=")
                                    + (beforeCount - player.getMediaItemCount()));
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            try {
                Diagnostics.w(
                        "onDeletedEvent: failed videoId=" + event.trackLocal.videoId);
            } catch (Exception ignored) {
                Diagnostics.w(
                        "onDeletedEvent: failed");
            }
            // On failure the stash entry is kept.
            return;
        }
        // Drop any stashed failure for the deleted video.
        try {
            // A deleted video's stashed failure is no longer re-posted on a later tap.
            removedDueToError.remove(videoId);
        } catch (Exception ignored) { }
    }

    /**
     * With a new title, it writes the edited fields onto matching mirror tracks and player tags
     * and rebuilds each matching player item so its metadata refreshes. Without a title but with a
     * positive duration, only the current item is reloaded.
     */
    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onTagsEditedEvent(Events.TagsEditedEvent event) {
        try {
            if (event.videoId == null) return;
            if (event.newTitle == null) {
                // No new title with a duration means the file was trimmed.
                if (event.durationMs > 0) refreshCurrentItemAfterTrim(event.videoId);
                return;
            }

            // Mirror tracks that are also player tags get the same values written a second time
            // below.
            for (QueueTrack t : PlaylistManager.getInstance().getTracks()) {
                if (t == null || !event.videoId.equals(t.videoID)) continue;
                applyTagEditFields(t, event);
            }

            boolean replaced = false;
            ExoPlayer player = playerSupplier.get();
            if (player != null) {
                int count = player.getMediaItemCount();
                // Every matching player item is rebuilt, not only the first, since the same video
                // can appear more than once.
                for (int i = 0; i < count; i++) {
                    MediaItem item = null;
                    try {
                        item = player.getMediaItemAt(i);
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    if (item == null || item.localConfiguration == null) continue;
                    QueueTrack t = (QueueTrack) item.localConfiguration.tag;
                    if (t == null || !event.videoId.equals(t.videoID)) continue;
                    applyTagEditFields(t, event);
                    try {
                        // replaceMediaItem keeps the item's position; replaced records whether any
                        // rebuild succeeded.
                        player.replaceMediaItem(i, buildMediaItem(t));
                        replaced = true;
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            }
            // Let the notification pick up the new metadata.
            if (replaced && notificationInvalidator != null) {
                try {
                    notificationInvalidator.run();
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            try {
                Diagnostics.w(
                        "onTagsEditedEvent: failed videoId=" + event.videoId + ": "
                                + e.getMessage());
            } catch (Exception ignore) {
                Diagnostics.w(
                        "onTagsEditedEvent: failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Example: artist "Band" and title "Song" set title and desc to "Band - Song"; a null or empty
     * artist leaves both as "Song".
     */
    private static void applyTagEditFields(
            QueueTrack track, Events.TagsEditedEvent event) {
        track.song = event.newTitle;
        track.artist = event.newArtist;
        String title = event.newArtist != null && !event.newArtist.isEmpty()
                ? event.newArtist + " - " + event.newTitle : event.newTitle;
        track.title = title;
        track.desc = title;
    }

    // Re-adds the current local item so the player reloads the trimmed file.
    private void refreshCurrentItemAfterTrim(String videoId) {
        try {
            Player player = playerSupplier.get();
            if (player == null) return;
            MediaItem mi = player.getCurrentMediaItem();
            if (mi == null || mi.localConfiguration == null) return;
            QueueTrack t = mi.localConfiguration.tag instanceof QueueTrack
                    ? (QueueTrack) mi.localConfiguration.tag : null;
            if (t == null || !videoId.equals(t.videoID)) return;
            // Only a current item playing from a local file is reloaded, since only that reads the
            // trimmed file.
            if (!QueueTrack.isLocalPlayback(mi)) return;

            // If playback had ended with playWhenReady on, it is switched off so the reloaded item
            // does not start by itself.
            int pos = player.getCurrentMediaItemIndex();
            boolean ended = player.getPlaybackState() == Player.STATE_ENDED
                    && player.getPlayWhenReady();
            if (ended) player.setPlayWhenReady(false);

            // A fresh copy is added after the current item and seeked to at position 0 before the
            // old item is removed, so the current item never disappears from under the player; the
            // copy ends up at the old index.
            player.addMediaItem(pos + 1, buildMediaItem(t));
            player.seekTo(pos + 1, 0L);
            player.removeMediaItem(pos);

            Diagnostics.d(
                    "Trim: re-prepared current item " + videoId + ", pos reset");

            if (notificationInvalidator != null) {
                try {
                    notificationInvalidator.run();
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            try {
                Diagnostics.w(
                        "Trim: current-item refresh failed videoId=" + videoId + ": "
                                + e.getMessage());
            } catch (Exception inner) {
                Diagnostics.w(
                        "Trim: current-item refresh failed");
            }
            Logger.printStackTrace(e);
        }
    }

    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onMessageEvent(Events.ReorderEvent event) {
        ExoPlayer player = playerSupplier.get();
        // Moves the queued item to event.to in the player, then moves the mirror entry next to the
        // track that held that slot before the move, since mirror positions can differ from player
        // positions. Only the active playlist is handled, and an ad-hoc queue with a session token
        // is skipped.
        final long mirrorPid = PlaylistManager.getInstance().getPlaylistId();
        final int playerCount = player != null ? player.getMediaItemCount() : -1;
        // Playlist -1 with a session token marks a queue that came from a session, not from this
        // playlist.
        final boolean foreign = event.playlistId == -1L
                && PlaylistManager.getInstance().getSessionToken() != null;
        if (player == null || event.videoId == null
                || mirrorPid != event.playlistId || foreign) {
            try {
                Diagnostics.d(
                        "Queue: reorder skip playerNull=" + (player == null) +
                                " videoIdNull=" + (event.videoId == null) +
                                " pmPid=" + mirrorPid +
                                " evPid=" + event.playlistId +
                                " foreign=" + foreign);
            } catch (Exception e) {
                Diagnostics.d("Queue: reorder skip outer");
            }
            return;
        }
        int playerIndex = findIndex(event.videoId);
        // The target must be a valid player index, and a move onto the same index is a no-op.
        if (playerIndex < 0 || event.to < 0 || event.to >= playerCount
                || playerIndex == event.to) {
            try {
                Diagnostics.d(
                        "Queue: reorder skip from=" + playerIndex +
                                " to=" + event.to +
                                " playerSize=" + playerCount +
                                " id=" + event.videoId);
            } catch (Exception e) {
                Diagnostics.d("Queue: reorder skip inner");
            }
            return;
        }
        // The item at the target slot before the move anchors the mirror move.
        String anchor = videoIdAt(player, event.to);
        try {
            // The anchor id was read before this move, from the item then at event.to.
            player.moveMediaItem(playerIndex, event.to);
            int pm = pmIndexOf(event.videoId);
            int anchorPm = pmIndexOf(anchor);
            // Example: mirror [A,B,C,D], moving B down to the slot C held: pm 1, anchorPm 2, both
            // point down, so move(1,2) gives [A,C,B,D]. When the anchor sits on the opposite side
            // of pm from the move direction, the target steps one place in the move direction,
            // clamped to the list.
            if (pm >= 0 && anchorPm >= 0) {
                boolean movingDown = event.to > playerIndex;
                boolean anchorAfter = anchorPm > pm;
                if (movingDown != anchorAfter) {
                    int size = PlaylistManager.getInstance().getTracks().size();
                    anchorPm = movingDown
                            ? Math.min(anchorPm + 1, size - 1)
                            : Math.max(anchorPm - 1, 0);
                }
                PlaylistManager.getInstance().move(pm, anchorPm);
            } else {
                try {
                    Diagnostics.w(
                            "Queue: reorder PM move skipped pmFrom=" + pm
                                    + " pmTo=" + anchorPm
                                    + " anchor=" + anchor
                                    + " id=" + event.videoId);
                } catch (Exception ignored) { }
            }
            // pm is the mirror index before the mirror move, so the log fires when mirror and
            // player disagreed about the item's position.
            if (pm != playerIndex) {
                try {
                    Diagnostics.w(
                            "Queue: reorder index skew playerIdx=" + playerIndex +
                                    " pmIdx=" + pm +
                                    " id=" + event.videoId);
                } catch (Exception ignored) { }
            }
            try {
                Diagnostics.d(
                        "Queue: reorder applied from=" + playerIndex +
                                " to=" + event.to +
                                " id=" + event.videoId);
            } catch (Exception e) {
                Diagnostics.d("Queue: reorder applied");
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            try {
                Diagnostics.w(
                        "Queue: reorder failed from=" + playerIndex +
                                " to=" + event.to +
                                ": " + e.getMessage());
            } catch (Exception inner) {
                Diagnostics.w("Queue: reorder failed");
            }
        }
    }

    /**
     * Applies a new missing-track mode to the queue. If queued missing tracks are not kept, those
     * currently streaming are removed from mirror and player; otherwise their Wi-Fi-only flag is
     * set to match the mode. Only players with 1 to 2000 items are handled, and the stored
     * snapshot is saved or cleared afterwards.
     */
    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onMissingQueueModeChanged(
            Events.MissingQueueModeChangedEvent event) {
        if (event == null) return;
        try {
            // The decision combines the new mode with the limited-mode gate.
            int queueDecision = NetworkModePolicy.queueDecision(
                    event.mode, LimitedModeGate.isLimited());
            ExoPlayer player = playerSupplier.get();
            if (player == null || player.getMediaItemCount() == 0
                    || player.getMediaItemCount() > 2000) return;
            // The bump drops pending applies and seeks that were based on the old mode.
            PlaylistManager.bumpPlayRequestGen();

            int beforeCount = player.getMediaItemCount();
            // updated comes from the player's tags starting at 0, so list index and player index
            // match below.
            ArrayList<QueueTrack> updated =
                    liveTracks(player, 0, beforeCount);
            boolean changed = false;
            if (!NetworkModePolicy.keepQueuedMissing(queueDecision)) {
                // Drop queued stand-ins for missing local files that would stream.
                ArrayList<QueueTrack> kept = new ArrayList<>(updated.size());
                // One flag per player position marks a fromMissingLocal track that is not playing
                // from a local file.
                boolean[] removeFlags = new boolean[beforeCount];
                for (int i = 0; i < updated.size(); i++) {
                    QueueTrack track = updated.get(i);
                    boolean currentStream = track != null && track.fromMissingLocal
                            && !QueueTrack.isLocalPlayback(player.getMediaItemAt(i));
                    removeFlags[i] = currentStream;
                    if (!currentStream) kept.add(track);
                }
                if (kept.size() != updated.size()) {
                    PlaylistManager.getInstance().setTracks(kept);
                    int i = beforeCount - 1;
                    while (i >= 0) {
                        try {
                            if (!removeFlags[i]) {
                                i--;
                                continue;
                            }
                            int end = i + 1;
                            while (i >= 0 && removeFlags[i]) i--;
                            // Runs of flagged items are removed from the end, one call per run.
                            // Example: flags [f,t,t,f,t] give removal of 4 to 5, then 1 to 3.
                            player.removeMediaItems(i + 1, end);
                        } catch (Exception e) {
                            // On a failed removal the mirror is re-read from the player and the
                            // error rethrown to the outer catch, which logs it.
                            try {
                                PlaylistManager.getInstance()
                                        .setTracks(liveTracks(player, 0, player.getMediaItemCount()));
                            } catch (Exception resync) {
                                Diagnostics.w(
                                        "MissingQueue: mode recovery failed: " + resync.getMessage());
                                Logger.printStackTrace(resync);
                            }
                            throw e;
                        }
                    }
                    // An emptied queue stops autoplay and clears the snapshot; otherwise the
                    // pruned queue is saved.
                    if (player.getMediaItemCount() == 0) {
                        player.setPlayWhenReady(false);
                        PlaybackSnapshotStore.clear(appContext);
                    } else {
                        PlaybackSnapshotStore.save(appContext, player,
                                PlaylistManager.getInstance().getPlaylistId(), true);
                    }
                    Diagnostics.i(
                            "MissingQueue: applied mode=never removed=" + (updated.size() - kept.size()));
                }
            } else {
                boolean wifiOnly = NetworkModePolicy
                        .markQueuedMissingWifiOnly(queueDecision);
                // Player tags and mirror tracks are both updated, since they can be different
                // objects; changed records whether any flag flipped.
                for (QueueTrack track : updated) {
                    if (track != null && track.fromMissingLocal
                            && track.missingStreamWifiOnly != wifiOnly) {
                        track.missingStreamWifiOnly = wifiOnly;
                        changed = true;
                    }
                }
                for (QueueTrack track
                        : PlaylistManager.getInstance().getTracks()) {
                    if (track != null && track.fromMissingLocal
                            && track.missingStreamWifiOnly != wifiOnly) {
                        track.missingStreamWifiOnly = wifiOnly;
                        changed = true;
                    }
                }
                if (changed) {
                    PlaybackSnapshotStore.save(appContext, player,
                            PlaylistManager.getInstance().getPlaylistId(), true);
                }
                // Turning Wi-Fi-only on runs the guard at once, so a now-blocked current item is
                // skipped.
                if (wifiOnly) scheduleWifiOnlyMissingGuard();
                Diagnostics.i(
                        "MissingQueue: applied mode=" + event.mode + " changed=" + changed);
            }
        } catch (Exception e) {
            try {
                Diagnostics.w(
                        "MissingQueue: mode apply failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w(
                        "MissingQueue: mode apply failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Reacts to a track added to the active playlist. A sorted playlist is rebuilt in order
     * instead. Otherwise the track is looked up on the worker and inserted at the top of mirror
     * and player, or, when the event moves it to the top, moved there; plain adds of tracks
     * already queued are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(Events.AddToPlaylistEvent event) {
        try {
            if (playerSupplier.get() == null
                    || event.playlistId != PlaylistManager.getInstance().getPlaylistId()
                    || (!event.movedToTop && findIndex(event.trackLocal.videoId) != -1)) {
                return;
            }
            long playlistId = event.playlistId;
            // Sorted playlists have a positive id and a non-zero sort mode; ids 0 and below are
            // never treated as sorted here.
            if (playlistId > 0L && PlaylistSortPrefs.getPlaylistSortMode(appContext, playlistId) != 0) {
                // Sorted playlists are rebuilt in sort order instead of inserted into.
                if (!PlaylistDetailFragment.isHandlingQueueFor(event.playlistId)) {
                    // Scheduling is skipped while the detail view is handling the queue for this
                    // playlist.
                    scheduleSortedQueueRebuild(event.playlistId);
                }
                return;
            }
            // The sequence number is taken on the main thread before the lookup, so a removal
            // recorded during the lookup gets a higher number.
            final long addSeq = ++queueMutationSeq;
            playlistOpsExecutor.execute(() -> {
                try {
                    // A moved-to-top track is used as given; otherwise the library is queried, and
                    // an unknown track becomes a placeholder with no uri and existsOnDevice false.
                    LocalTrack lookedUp = event.movedToTop
                            ? event.trackLocal
                            : MediaLibrary.getInstance().getTrack(appContext, 0, event.trackLocal.videoId);
                    if (lookedUp == null) {
                        lookedUp = new LocalTrack(event.trackLocal.title, null,
                                event.trackLocal.videoId, -1);
                        lookedUp.existsOnDevice = false;
                    }
                    final LocalTrack trackLocal = lookedUp;
                    mainPostHandler.post(() -> {
                        int playerIndex;
                        int pmIndex = -1;
                        try {
                            ExoPlayer player = playerSupplier.get();
                            if (player == null || event.playlistId
                                    != PlaylistManager.getInstance().getPlaylistId()) {
                                return;
                            }
                            // The removal check runs after the lookup, on the main thread, where
                            // removals are also recorded.
                            Long removalSeq = queueRemovalSeq.get(
                                    mutationKey(event.playlistId, event.trackLocal.videoId));
                            if (removalSeq != null && removalSeq > addSeq) {
                                try {
                                    Diagnostics.d("Queue: stale add dropped (removed after) id="
                                            + event.trackLocal.videoId);
                                } catch (Exception ignored) { }
                                return;
                            }
                            // The player is searched again here because it may have changed while
                            // the lookup ran.
                            playerIndex = findIndex(event.trackLocal.videoId);
                            if (playerIndex == -1) {
                                // A new track is inserted only with a free slot and only if the
                                // policy allows queueing it; decision 0 drops remote-only tracks.
                                if (remainingQueueSlots(player) == 0) return;
                                int queueDecision = MissingQueuePolicy.queueDecision(appContext);
                                if (MissingQueuePolicy.isRemoteOnly(trackLocal) && queueDecision == 0) {
                                    return;
                                }
                                QueueTrack track = MissingQueuePolicy.buildQueueTrack(
                                        trackLocal, appContext, queueDecision);
                                // Both lists insert at index 0 so their heads stay matched.
                                PlaylistManager.getInstance().getTracks().add(0, track);
                                player.addMediaItem(0, buildMediaItem(track));
                                return;
                            }
                            if (!event.movedToTop || playerIndex == 0) return;
                            List<QueueTrack> tracks = PlaylistManager.getInstance().getTracks();
                            for (int i = 0; i < tracks.size(); i++) {
                                QueueTrack track = tracks.get(i);
                                if (track != null && track.videoID != null
                                        && track.videoID.equals(event.trackLocal.videoId)) {
                                    pmIndex = i;
                                    break;
                                }
                            }
                            // A mirror index of 0 is already at the top, and -1 means the mirror
                            // does not hold the track; in both cases only the player moves.
                            if (pmIndex > 0) {
                                tracks.add(0, tracks.remove(pmIndex));
                            }
                            player.moveMediaItem(playerIndex, 0);
                            // When mirror and player indices agree the handler ends; otherwise
                            // control falls through to the skew log after the try.
                            if (pmIndex == playerIndex) return;
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                            try {
                                Diagnostics.w("onAddToPlaylistEvent: failed: " + e.getMessage());
                            } catch (Exception inner) {
                                Diagnostics.w("onAddToPlaylistEvent: failed");
                            }
                            return;
                        }
                        try {
                            Diagnostics.w("Queue: move-to-top index skew playerIdx=" + playerIndex
                                    + " pmIdx=" + pmIndex + " id=" + event.trackLocal.videoId);
                        } catch (Exception ignored) { }
                    });
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                    try {
                        Diagnostics.w("onAddToPlaylistEvent: lookup failed: " + e.getMessage());
                    } catch (Exception inner) {
                        Diagnostics.w("onAddToPlaylistEvent: lookup failed");
                    }
                }
            });
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * A track list goes to the batch add; otherwise a single track is appended, with no play-next.
     * A null event passes a null track, which reports queue_action_failed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToQueueEvent(Events.AddToQueueEvent event) {
        if (event != null && event.tracks != null) {
            showQueueActionResult(appendAll(event.tracks, event.sessionToken, event.startIndex));
            return;
        }
        showQueueActionResult(insertOrPlay(event != null ? event.track : null, false));
    }

    /**
     * Appends a further page of tracks to the active playlist's queue, after existing ids are
     * skipped and the count is cut to the free slots; both lists grow at the end. Unlike appendAll
     * it does not check the apply or repair flags.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppendTracksToQueueEvent(Events.AppendTracksToQueueEvent event) {
        try {
            ExoPlayer player = playerSupplier.get();
            if (player == null) return;
            List<QueueTrack> tracks = event.tracks;
            if (tracks == null || tracks.isEmpty()
                    || event.playlistId != PlaylistManager.getInstance().getPlaylistId()) {
                return;
            }
            // With no free slot nothing is appended; slots is at least 1 below.
            int slots = remainingQueueSlots(player);
            if (slots == 0) return;
            // Ids and mediaIds already in the player are collected, and accepted ids are added as
            // the loop runs, so repeats within the page are skipped too.
            Set<String> existingIds = new HashSet<>();
            int count = player.getMediaItemCount();
            for (int i = 0; i < count; i++) {
                try {
                    MediaItem item = player.getMediaItemAt(i);
                    if (item == null) continue;
                    String videoId = videoIdOf(item);
                    if (videoId != null) existingIds.add(videoId);
                    if (item.mediaId != null) existingIds.add(item.mediaId);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
            ArrayList<QueueTrack> accepted = new ArrayList<>();
            ArrayList<MediaItem> items = new ArrayList<>();
            for (QueueTrack track : event.tracks) {
                if (accepted.size() == slots) break;
                if (track != null && track.videoID != null && !existingIds.contains(track.videoID)) {
                    existingIds.add(track.videoID);
                    accepted.add(track);
                    items.add(buildMediaItem(track));
                }
            }
            if (accepted.isEmpty()) return;
            PlaylistManager.getInstance().getTracks().addAll(accepted);
            player.addMediaItems(player.getMediaItemCount(), items);
            try {
                Diagnostics.d("TinyServedOnline: appended " + accepted.size() + " tracks (paginated)");
            } catch (Exception ignored) { }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Runs after audio permission is granted: on the worker it finds library copies whose file
     * exists for every non-local mirror track, then posts applyRelinkOnMain with the matches. The
     * mirror list read here on the main thread is the one walked on the worker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioPermissionGranted(Events.AudioPermissionGrantedEvent event) {
        try {
            if (playerSupplier.get() == null) return;
            CopyOnWriteArrayList<QueueTrack> tracks = PlaylistManager.getInstance().getTracks();
            if (tracks.isEmpty()) return;
            // Look up local copies off the main thread, then relink on it.
            playlistOpsExecutor.execute(() -> {
                Map<String, LocalTrack> byVideoId;
                try {
                    // A failed library query ends the relink without posting anything.
                    byVideoId = MediaLibrary.getInstance().getAllByVideoId(appContext, 0);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                    return;
                }
                try {
                    if (byVideoId.isEmpty()) return;
                    HashMap<String, Uri> localUris = new HashMap<>();
                    for (QueueTrack track : tracks) {
                        if (track == null || track.videoID == null || track.isLocal) continue;
                        LocalTrack local = byVideoId.get(track.videoID);
                        if (local == null) continue;
                        Uri uri = local.uri;
                        // Tracks whose stored file no longer exists are skipped, so only reachable
                        // files are linked.
                        if (uri == null || !MediaFileUtils.isExists(appContext, uri)) continue;
                        localUris.put(track.videoID, local.uri);
                    }
                    if (localUris.isEmpty()) return;
                    mainPostHandler.post(() -> applyRelinkOnMain(localUris));
                } catch (Exception e) {
                    try {
                        Diagnostics.w("TinyServedOnline: relink worker failed: " + e.getMessage());
                    } catch (Exception ignored) { }
                    Logger.printStackTrace(e);
                }
            });
        } catch (Exception e) {
            try {
                Diagnostics.w("TinyServedOnline: onAudioPermissionGranted dispatch failed: "
                        + e.getMessage());
            } catch (Exception ignored) { }
            Logger.printStackTrace(e);
        }
    }

    /**
     * When a video finishes caching, every mirror track and player tag for it loses its
     * missing-local and Wi-Fi-only flags; the snapshot is saved only if at least one flag changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCacheCompleted(Events.CacheCompleted completed) {
        if (completed == null) return;
        try {
            String videoId = completed.videoId;
            if (videoId == null || videoId.isEmpty()) return;
            boolean changed = false;
            for (QueueTrack track : PlaylistManager.getInstance().getTracks()) {
                if (track != null && completed.videoId.equals(track.videoID)
                        && (track.fromMissingLocal || track.missingStreamWifiOnly)) {
                    track.fromMissingLocal = false;
                    track.missingStreamWifiOnly = false;
                    changed = true;
                }
            }
            ExoPlayer player = playerSupplier.get();
            if (player != null) {
                // Player tags are updated separately from the mirror, since they may be different
                // objects.
                for (int i = 0; i < player.getMediaItemCount(); i++) {
                    MediaItem.LocalConfiguration config = player.getMediaItemAt(i).localConfiguration;
                    if (config == null || !(config.tag instanceof QueueTrack)) continue;
                    QueueTrack track = (QueueTrack) config.tag;
                    if (completed.videoId.equals(track.videoID)
                            && (track.fromMissingLocal || track.missingStreamWifiOnly)) {
                        track.fromMissingLocal = false;
                        track.missingStreamWifiOnly = false;
                        changed = true;
                    }
                }
            }
            if (changed) {
                PlaybackSnapshotStore.save(appContext, player,
                        PlaylistManager.getInstance().getPlaylistId(), false);
            }
        } catch (Exception e) {
            try {
                Diagnostics.w("MissingQueue: cache completion update failed: " + e.getMessage());
            } catch (Exception inner) {
                Diagnostics.w("MissingQueue: cache completion update failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Reacts to a finished download for the active playlist. If the video is already queued and
     * not playing, its mirror entry and player item are replaced with a track built from the
     * downloaded file at the same positions. If it is not queued, it is inserted at the top only
     * for playlist -5 or an ad-hoc -1 queue without a session token, when a slot is free.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(Events.DownloadedEvent event) {
        try {
            ExoPlayer player = playerSupplier.get();
            if (player == null || event.playlistId != PlaylistManager.getInstance().getPlaylistId()) {
                return;
            }
            long playlistId = PlaylistManager.getInstance().getPlaylistId();
            // Playlist -5 accepts only type 1 downloads; every other playlist accepts only type 0.
            int expectedType = playlistId == -5L ? 1 : 0;
            if (event.type != expectedType) return;
            VideoTrack trackRemote = event.trackRemote;
            if (trackRemote != null && findIndex(trackRemote.videoId) != -1) {
                // Already queued: swap in the downloaded file unless it is playing now.
                QueueTrack currentTrack = getCurrentTrack();
                if (currentTrack == null || currentTrack.videoID == null) return;
                // The playing item keeps its source; only queued copies are swapped.
                if (event.trackRemote == null || currentTrack.videoID.equals(event.trackRemote.videoId)) {
                    return;
                }
                LocalTrack trackLocal = trackLocalFromEvent(event);
                if (trackLocal == null) {
                    Diagnostics.w("onDownloadedEvent: event payload incomplete id="
                            + event.trackRemote.videoId);
                    return;
                }
                QueueTrack track = new QueueTrack(trackLocal, appContext);
                // The mirror position is read before removal so the new track can go back to the
                // same place.
                int pmIndex = pmIndexOf(event.trackRemote.videoId);
                // Every mirror entry with this id is removed, then one new track is inserted at
                // the old first position, clamped to the shortened list.
                PlaylistManager.getInstance().getTracks().removeIf(t ->
                        t.videoID != null && t.videoID.equals(event.trackRemote.videoId));
                int playerIndex = findIndex(event.trackRemote.videoId);
                if (pmIndex >= 0) {
                    PlaylistManager.getInstance().getTracks().add(
                            Math.min(pmIndex, PlaylistManager.getInstance().getTracks().size()), track);
                }
                // The player replacement is a remove followed by an add at the same index.
                if (playerIndex >= 0) {
                    try {
                        player.removeMediaItem(playerIndex);
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    try {
                        player.addMediaItem(playerIndex, buildMediaItem(track));
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            } else if ((playlistId == -1L || playlistId == -5L)
                    && (playlistId != -1L || PlaylistManager.getInstance().getSessionToken() == null)
                    && remainingQueueSlots(player) != 0) {
                LocalTrack trackLocal = trackLocalFromEvent(event);
                if (trackLocal == null) {
                    Diagnostics.w("onDownloadedEvent: event payload incomplete id="
                            + (event.trackRemote != null ? event.trackRemote.videoId : "?"));
                    return;
                }
                QueueTrack track = new QueueTrack(trackLocal, appContext);
                // Both lists insert at index 0 so their heads stay matched.
                PlaylistManager.getInstance().getTracks().add(0, track);
                player.addMediaItem(0, buildMediaItem(track));
            }
        } catch (Exception e) {
            Diagnostics.w("onDownloadedEvent: swap failed");
            Diagnostics.w(e);
            Logger.printStackTrace(e);
        }
    }

    // Keeps the queue in step with the favorites list while it is playing (playlist -101).
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoritesQueueMutate(Events.FavoritesQueueMutateEvent event) {
        // Handles the favorites queue only while playlist -101 is active. An add is skipped if the
        // video is already queued; otherwise the track is looked up on the worker, using a
        // placeholder titled from the stored favorite title or the id when absent from the
        // library, and inserted at the top. A removal drops every occurrence.
        try {
            if (event == null || event.videoId == null
                    || PlaylistManager.getInstance().getPlaylistId() != -101L) {
                return;
            }
            ExoPlayer player = playerSupplier.get();
            if (player == null) return;
            if (event.added) {
                if (findIndex(event.videoId) != -1) {
                    try {
                        Diagnostics.d("FavoritesQueue: add skipped (already present) id=" + event.videoId);
                    } catch (Exception ignored) { }
                    return;
                }
                String videoId = event.videoId;
                playlistOpsExecutor.execute(() -> {
                    try {
                        LocalTrack trackLocal = MediaLibrary.getInstance()
                                .getTrackByVideoId(appContext, videoId, 0);
                        if (trackLocal == null) {
                            // The placeholder uses the stored favorite title, falling back to the
                            // id itself when none is stored.
                            String favoriteTitle = DatabaseHelper.getInstance(appContext)
                                    .getFavoriteTitles().get(videoId);
                            String title = favoriteTitle == null || favoriteTitle.isEmpty()
                                    ? videoId : favoriteTitle;
                            trackLocal = new LocalTrack(title, null, videoId, 0);
                            trackLocal.existsOnDevice = false;
                        }
                        // Decision 0 drops remote-only tracks, as in the other insert paths.
                        int queueDecision = MissingQueuePolicy.queueDecision(appContext);
                        if (MissingQueuePolicy.isRemoteOnly(trackLocal) && queueDecision == 0) {
                            return;
                        }
                        QueueTrack track = MissingQueuePolicy.buildQueueTrack(
                                trackLocal, appContext, queueDecision);
                        mainPostHandler.post(() -> {
                            try {
                                ExoPlayer mainPlayer = playerSupplier.get();
                                // All conditions are checked again on the main thread, since the
                                // playlist, queue or slots may have changed during the lookup.
                                if (mainPlayer == null
                                        || PlaylistManager.getInstance().getPlaylistId() != -101L
                                        || findIndex(videoId) != -1
                                        || remainingQueueSlots(mainPlayer) == 0) {
                                    return;
                                }
                                PlaylistManager.getInstance().getTracks().add(0, track);
                                mainPlayer.addMediaItem(0, buildMediaItem(track));
                            } catch (Exception e) {
                                Logger.printStackTrace(e);
                                return;
                            }
                            try {
                                Diagnostics.i("FavoritesQueue: added id=" + videoId + " size="
                                        + PlaylistManager.getInstance().getTracks().size());
                            } catch (Exception ignored) { }
                        });
                    } catch (Exception e) {
                        try {
                            Diagnostics.w("FavoritesQueue: add load failed: " + e.getMessage());
                        } catch (Exception inner) {
                            Diagnostics.w("FavoritesQueue: add load failed");
                        }
                        Logger.printStackTrace(e);
                    }
                });
                return;
            }
            // Removal errors are logged and skip the size log below.
            removeAllMatchingOccurrences(player, event.videoId);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return;
        }
        try {
            Diagnostics.i("FavoritesQueue: removed id=" + event.videoId + " size="
                    + PlaylistManager.getInstance().getTracks().size());
        } catch (Exception ignored) { }
    }

    /**
     * Inserts a track at the requested position of the active playlist's queue when it is not
     * already queued and a slot is free. The position is clamped separately for mirror and player,
     * since their sizes can differ. Example: position 10, player 6 items, mirror 8 tracks, inserts
     * at 6 in the player and 8 in the mirror.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertToQueueEvent(Events.InsertToQueueEvent event) {
        try {
            ExoPlayer player = playerSupplier.get();
            if (player == null || event.playlistId != PlaylistManager.getInstance().getPlaylistId()
                    || findIndex(event.trackLocal.videoId) != -1 || remainingQueueSlots(player) == 0) {
                return;
            }
            int position = Math.max(0, event.position);
            int playerPosition = Math.min(position, player.getMediaItemCount());
            int queueDecision = MissingQueuePolicy.queueDecision(appContext);
            if (MissingQueuePolicy.isRemoteOnly(event.trackLocal) && queueDecision == 0) return;
            QueueTrack track = MissingQueuePolicy.buildQueueTrack(
                    event.trackLocal, appContext, queueDecision);
            PlaylistManager.getInstance().getTracks().add(
                    Math.min(position, PlaylistManager.getInstance().getTracks().size()), track);
            player.addMediaItem(playerPosition, buildMediaItem(track));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Play-next runs through insertOrPlay with asNext true, and the result is shown as a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayNextEvent(Events.PlayNextEvent event) {
        showQueueActionResult(insertOrPlay(event != null ? event.track : null, true));
    }

    // Reapplies the rebuilt mirror to the player, keeping the anchor track and position.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueueIdentityRebuild(Events.QueueIdentityRebuildEvent event) {
        // Looks up the anchor in the rebuilt mirror; if it is absent the player is stopped.
        // Otherwise the player receives the mirror as new items starting at the anchor, at the
        // current position, and the new identity is recorded.
        try {
            Player player = playerSupplier.get();
            if (player == null || event == null
                    || event.playlistId != PlaylistManager.getInstance().getPlaylistId()) {
                return;
            }
            int anchorIndex = -1;
            if (event.anchorVideoId != null) {
                int index = 0;
                for (QueueTrack track : PlaylistManager.getInstance().getTracks()) {
                    if (track != null && track.videoID != null
                            && track.videoID.equals(event.anchorVideoId)) {
                        anchorIndex = index;
                        break;
                    }
                    index++;
                }
            }
            // With no anchor there is no item to keep playing, so playback stops instead of
            // jumping.
            if (anchorIndex < 0) {
                try {
                    Diagnostics.d("STOP-CALLER/TinyServedOnline.identity-rebuild-anchor-missing");
                } catch (Exception ignored) { }
                player.stop();
                try {
                    Diagnostics.i("Queue: identityRebuild anchor missing, stopped anchor="
                            + event.anchorVideoId);
                } catch (Exception ignored) { }
                return;
            }
            // State, playWhenReady and position are read before the items are replaced, so the
            // same point resumes in the new list.
            int playbackState = player.getPlaybackState();
            boolean playWhenReady = player.getPlayWhenReady();
            long position = player.getCurrentPosition();
            if (position < 0L) position = 0L;
            // Playback is resumed only when it was actually playing or buffering with
            // playWhenReady on; a paused player is not prepared or started.
            boolean resume = playWhenReady && (playbackState == Player.STATE_READY
                    || playbackState == Player.STATE_BUFFERING);
            // The current position is carried over to the anchor's new index, so the same track
            // continues from where it was.
            player.setMediaItems(snapshotPlaylistAsMediaItems(), anchorIndex, position);
            noteActiveQueueIdentity(PlaylistManager.getInstance().getPlaylistId(),
                    PlaylistManager.getInstance().getSessionToken());
            if (resume) {
                player.prepare();
                player.play();
                try {
                    Diagnostics.d("Queue: identityRebuild resumed anchor=" + event.anchorVideoId
                            + " idx=" + anchorIndex + " posMs=" + position);
                } catch (Exception ignored) { }
            } else {
                try {
                    Diagnostics.d("Queue: identityRebuild left idle anchor=" + event.anchorVideoId
                            + " idx=" + anchorIndex + " posMs=" + position + " pwr=" + playWhenReady);
                } catch (Exception ignored) { }
            }
        } catch (Exception e) {
            try {
                Diagnostics.w("Queue: identityRebuild failed: " + e.getMessage());
            } catch (Exception inner) {
                Diagnostics.w("Queue: identityRebuild failed");
            }
            Logger.printStackTrace(e);
        }
    }

    // Reorders mirror and player to the given order, in chunks of single moves on the main thread.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueueRebuildEvent(Events.QueueRebuildEvent event) {
        // Reorders the active playlist's mirror and player to the event's order. Ids not in the
        // mirror are dropped, and only the first min(ordered, mirror, player) positions are
        // reordered; fewer than two ends the call. The move plan is computed on the worker and
        // applied on the main thread in chunks of 20.
        try {
            Player player = playerSupplier.get();
            if (player == null || event == null || event.orderedVideoIds == null
                    || event.playlistId != PlaylistManager.getInstance().getPlaylistId()) {
                return;
            }
            List<QueueTrack> tracks = PlaylistManager.getInstance().getTracks();
            int size = tracks.size();
            int count = player.getMediaItemCount();
            // Known ids come from the mirror, so ids the queue does not hold cannot enter the
            // plan.
            Set<String> knownIds = new HashSet<>(size);
            for (QueueTrack track : tracks) {
                if (track != null && track.videoID != null) knownIds.add(track.videoID);
            }
            ArrayList<String> ordered = new ArrayList<>(size);
            for (String videoId : event.orderedVideoIds) {
                if (videoId != null && knownIds.contains(videoId)) ordered.add(videoId);
            }
            int length = Math.min(ordered.size(), Math.min(size, count));
            if (length < 2) return;
            // The current order is copied into an array now, on the main thread, so the worker
            // plans against a stable snapshot.
            String[] currentOrder = new String[length];
            for (int i = 0; i < length; i++) {
                QueueTrack track = tracks.get(i);
                currentOrder[i] = track != null ? track.videoID : null;
            }
            ArrayList<String> targetOrder = new ArrayList<>(ordered.subList(0, length));
            long playlistId = event.playlistId;
            playlistOpsExecutor.execute(() -> {
                try {
                    ArrayList<int[]> moves = computeMovesPlan(currentOrder, targetOrder);
                    if (moves.isEmpty()) return;
                    try {
                        Diagnostics.i("QueueRebuild: computed plan moves=" + moves.size() + " len=" + length);
                    } catch (Exception ignored) { }
                    // Each chunk is its own main-thread post; chunks run in order, but other
                    // main-thread work can run between them.
                    for (int start = 0; start < moves.size(); start += QUEUE_REBUILD_MOVES_PER_TASK) {
                        List<int[]> chunk = moves.subList(start,
                                Math.min(start + QUEUE_REBUILD_MOVES_PER_TASK, moves.size()));
                        mainPostHandler.post(() -> {
                            int skipped = 0;
                            try {
                                Player mainPlayer = playerSupplier.get();
                                // A chunk stops if the player is gone or another playlist became
                                // active since planning.
                                if (mainPlayer == null
                                        || PlaylistManager.getInstance().getPlaylistId() != playlistId) {
                                    return;
                                }
                                List<QueueTrack> mirror = PlaylistManager.getInstance().getTracks();
                                for (int[] move : chunk) {
                                    try {
                                        int from = move[0];
                                        int to = move[1];
                                        // Each move is checked against the live mirror: indices
                                        // must be in range and the mirror item at from must be the
                                        // id planned for to, otherwise the move is skipped.
                                        if (from >= mirror.size() || to >= mirror.size()) continue;
                                        QueueTrack moved = mirror.get(from);
                                        if (moved == null || !targetOrder.get(to).equals(moved.videoID)) {
                                            continue;
                                        }
                                        // The player moves only when it still agrees with the mirror.
                                        boolean playerAligned;
                                        // The player moves only when its item at from has the same
                                        // id as the mirror's; otherwise only the mirror moves and
                                        // the skip is counted and logged.
                                        try {
                                            if (from < mainPlayer.getMediaItemCount()
                                                    && to < mainPlayer.getMediaItemCount()) {
                                                String playerId = videoIdOf(mainPlayer.getMediaItemAt(from));
                                                playerAligned = moved.videoID != null
                                                        && moved.videoID.equals(playerId);
                                            } else {
                                                playerAligned = false;
                                            }
                                        } catch (Exception e) {
                                            playerAligned = false;
                                        }
                                        mirror.add(to, mirror.remove(from));
                                        if (playerAligned) {
                                            mainPlayer.moveMediaItem(from, to);
                                        } else {
                                            skipped++;
                                        }
                                    } catch (Exception e) {
                                        Logger.printStackTrace(e);
                                    }
                                }
                                if (skipped <= 0) return;
                            } catch (Exception e) {
                                Logger.printStackTrace(e);
                                return;
                            }
                            try {
                                Diagnostics.w("QueueRebuild: skipped " + skipped
                                        + " player moves on index skew (chunk of " + chunk.size() + ")");
                            } catch (Exception ignored) { }
                        });
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            });
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Records a removal sequence number for this playlist and video before checking whether the
     * playlist is active, so pending adds to any playlist are invalidated. For the active playlist
     * it removes every occurrence from mirror and player, or from the mirror alone when there is
     * no player.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(Events.RemoveFromPlaylistEvent event) {
        try {
            String videoId = event.videoId;
            if (videoId != null) {
                queueRemovalSeq.put(mutationKey(event.playlistId, videoId), ++queueMutationSeq);
            }
            if (event.playlistId != PlaylistManager.getInstance().getPlaylistId()) return;
            ExoPlayer player = playerSupplier.get();
            if (player != null) {
                try {
                    removeAllMatchingOccurrences(player, event.videoId);
                } catch (Exception e) {
                    Diagnostics.e(e);
                    Logger.printStackTrace(e);
                }
            } else {
                PlaylistManager.getInstance().getTracks().removeIf(track ->
                        track != null && event.videoId != null && event.videoId.equals(track.videoID));
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            Logger.printStackTrace(e);
        }
    }

    /**
     * Sticky, so a seek posted before registration still arrives. An event older than 60 s, or
     * from an older play-request generation, is dropped. Aligned lists seek directly; a mirror
     * that has the track while the player disagrees rebuilds the player from the mirror; a track
     * in neither re-posts its stashed failure.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSeekToTrackEvent(Events.SeekToTrackEvent event) {
        try {
            long ageMs = System.currentTimeMillis() - event.createdAtMs;
            if (ageMs > 60000L) {
                try {
                    Diagnostics.w("Queue: seekToTrack dropped stale sticky ageMs=" + ageMs);
                } catch (Exception ignored) { }
                try {
                    EventBus.getDefault().removeStickyEvent(event);
                } catch (Exception ignored) { }
                return;
            }
            Diagnostics.d("Queue: seekToTrack id=" + event.videoId);
            try {
                // The sticky copy is removed as soon as it is handled, so it is not delivered
                // again on re-registration.
                EventBus.getDefault().removeStickyEvent(event);
            } catch (Exception ignored) { }
            if (event.gen != PlaylistManager.currentPlayRequestGen()) {
                try {
                    Diagnostics.d("Queue: seekToTrack dropped superseded gen=" + event.gen
                            + " current=" + PlaylistManager.currentPlayRequestGen());
                } catch (Exception ignored) { }
                return;
            }
            // The user-initiated marker is called before the player is checked, with the tapped
            // id.
            Consumer<String> marker = userInitiatedPlayMarker;
            if (marker != null) {
                try {
                    marker.accept(event.videoId);
                } catch (Exception ignored) { }
            }
            ExoPlayer player = playerSupplier.get();
            if (player == null || event.videoId == null) return;
            int pmIndex = -1;
            int index = 0;
            for (QueueTrack track : PlaylistManager.getInstance().getTracks()) {
                if (track != null && track.videoID != null && track.videoID.equals(event.videoId)) {
                    pmIndex = index;
                    break;
                }
                index++;
            }
            int playerIndex = findIndex(event.videoId);
            // Alignment needs the same index in both lists and a full position-by-position match
            // of player and mirror.
            boolean aligned = pmIndex >= 0 && playerIndex == pmIndex
                    && playerMatchesPlaylist(player, PlaylistManager.getInstance().getTracks());
            int size = PlaylistManager.getInstance().getTracks().size();
            if (aligned) {
                // An idle or ended player cannot simply seek and play, so it gets a full apply
                // instead.
                if (player.getPlaybackState() != Player.STATE_IDLE
                        && player.getPlaybackState() != Player.STATE_ENDED) {
                    player.seekTo(pmIndex, 0L);
                    player.play();
                    restartShufflePass();
                    return;
                }
                applySnapshotMaybeOffMain(player, pmIndex, size);
                return;
            }
            if (pmIndex >= 0) {
                // Player and mirror disagree: rebuild the player from the mirror.
                try {
                    Diagnostics.i("Queue: seekToTrack rebuild from WanitaDailySapiSabadibaiBeyond pmIndex="
                            + pmIndex + " playerIndex=" + playerIndex + " playerSize="
                            + player.getMediaItemCount() + " pmSize=" + size);
                } catch (Exception e) {
                    Diagnostics.i("Queue: seekToTrack rebuild");
                }
                try {
                    // Rebuilding from the mirror starts a new session, so stashed failures are
                    // cleared.
                    removedDueToError.clear();
                    Diagnostics.d("Queue: stash cleared on session rebuild");
                } catch (Exception ignored) { }
                applySnapshotMaybeOffMain(player, pmIndex, size);
                return;
            }
            // A track no longer in the mirror but stashed after an error gets its failure event
            // posted again.
            Events.PlayerTrackFailedEvent stashed = removedDueToError.get(event.videoId);
            if (stashed != null) {
                try {
                    Diagnostics.i("Queue: ghost tap re-post failure videoId=" + event.videoId);
                } catch (Exception e) {
                    Diagnostics.i("Queue: ghost tap re-post");
                }
                try {
                    EventBus.getDefault().post(stashed);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                return;
            }
            try {
                Diagnostics.w("Queue: seekToTrack videoId not found and no stash videoId=" + event.videoId);
            } catch (Exception e) {
                Diagnostics.w("Queue: seekToTrack not found");
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            Diagnostics.reportCritical(e);
            Logger.printStackTrace(e);
        }
    }

    /**
     * Handles a handback from the playlist detail view: a debounced sorted rebuild is scheduled
     * only when the playlist id is positive, still active and has a non-zero sort mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSortedQueueRebuildRequest(Events.SortedQueueRebuildRequestEvent event) {
        try {
            if (playerSupplier.get() == null) return;
            long playlistId = event.playlistId;
            if (playlistId > 0L && playlistId == PlaylistManager.getInstance().getPlaylistId()
                    && PlaylistSortPrefs.getPlaylistSortMode(appContext, event.playlistId) != 0) {
                Diagnostics.d("Queue: sorted rebuild handed back from detail pid=" + event.playlistId);
                scheduleSortedQueueRebuild(event.playlistId);
            }
        } catch (Exception e) {
            try {
                Diagnostics.w("Queue: rebuild handback failed: " + e.getMessage());
            } catch (Exception inner) {
                Diagnostics.w("Queue: rebuild handback failed");
            }
            Logger.printStackTrace(e);
        }
    }
}
