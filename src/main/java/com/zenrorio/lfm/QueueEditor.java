/*
 * Keeps a snapshot of the ExoPlayer queue in play order and edits it for a session client that
 * sends an op name and the snapshot token in a Bundle. command() recaptures whenever the player,
 * PlaylistManager state or timeline no longer matches the snapshot and answers "changed", so an
 * edit is applied only against the exact queue the client last saw. Edits are planned as a desired
 * play order of entries; apply() then rewrites the player and PlaylistManager around the current
 * item, records one level of undo and recaptures. Track lookup, sorting and playlist saving run on
 * the worker executor and post back through the main-looper handler, where the snapshot is checked
 * again before anything changes.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ShuffleOrder;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.greenrobot.eventbus.EventBus;

/**
 * Session-side queue editor. It captures the player's queue, maps it to playback-manager tracks and applies edits
 * requested by the UI. Each queue entry gets an ordinal that stays stable across edits, so the UI can address
 * entries even when the same track is queued twice.
 */
final class QueueEditor {

  /**
   * One captured view of the queue. order lists entries in play order, following the shuffle order
   * when shuffle is on, and physical lists them by player index. current and physicalCurrent are
   * the playing item's position in each list, or -1/C.INDEX_UNSET when nothing is playing. Clients
   * echo back the random token, and generation, playlist, session and pmTracks record the
   * PlaylistManager state that matches() compares.
   */
  private static final class Snapshot {
    final String token = UUID.randomUUID().toString();
    ExoPlayer player;
    boolean shuffle;
    long generation;
    long playlist;
    String session;
    final ArrayList<Entry> order = new ArrayList<>();
    final ArrayList<Entry> physical = new ArrayList<>();
    final ArrayList<QueueTrack> pmTracks = new ArrayList<>();
    int current = -1;
    int physicalCurrent = -1;
  }

  /**
   * Pairs a timeline window uid and its MediaItem with the editor's stable ordinal and the player
   * index at capture time; entries built for additions or by syncTracks carry a null uid with
   * placeholder numbers, since only the item and ordinal are read from them there.
   */
  private static final class Entry {
    final Object uid;
    final MediaItem item;
    final long ordinal;
    final int physical;

    Entry(Object uid, MediaItem item, long ordinal, int physical) {
      this.uid = uid;
      this.item = item;
      this.ordinal = ordinal;
      this.physical = physical;
    }
  }

  /**
   * Copies of the snapshot's lists taken before an edit. membership tells undo whether the
   * physical order must be restored on its own (add or remove), or whether play order also serves
   * as physical order (reorders, which turn shuffle off).
   */
  private static final class UndoState {
    final ArrayList<Entry> order;
    final ArrayList<Entry> physical;
    final boolean membership;

    UndoState(Snapshot snapshot, boolean membership) {
      order = new ArrayList<>(snapshot.order);
      physical = new ArrayList<>(snapshot.physical);
      this.membership = membership;
    }
  }

  /**
   * Queue contents frozen by prepare-save and addressed by a random token, so that save writes
   * exactly what the client was shown.
   */
  private static final class SaveDraft {
    final String token = UUID.randomUUID().toString();
    final VideoQueueSlice content;

    SaveDraft(VideoQueueSlice content) { this.content = content; }
  }

  private final Context context;
  private final Supplier<ExoPlayer> playerSupplier;
  private final ExecutorService worker;
  private final Predicate<ExoPlayer> windowRepair;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Maps each live timeline window uid to its ordinal so an entry keeps the same id across
   * captures; capture() prunes vanished uids and apply() rebuilds the map after the player gets
   * new windows.
   */
  private final Map<Object, Long> ordinals = new HashMap<>();
  private Snapshot snapshot;
  private UndoState undo;
  private SaveDraft saveDraft;
  /**
   * Last ordinal handed out. It is pre-incremented, so the first ordinal is 1 and the -1 default
   * for a missing id argument matches no entry.
   */
  private long nextOrdinal;
  private boolean released;
  /**
   * Set when windowRepair changed the player during capture; response() reports it once and then
   * resets it.
   */
  private boolean windowTrimmed;

  QueueEditor(Context context, Supplier<ExoPlayer> playerSupplier, ExecutorService worker,
      Predicate<ExoPlayer> windowRepair) {
    this.context = context.getApplicationContext();
    this.playerSupplier = playerSupplier;
    this.worker = worker;
    this.windowRepair = windowRepair;
  }

  /**
   * Dispatches one client op and returns a future holding a SessionResult whose extras carry a
   * status string. Any exception thrown here, such as capture() refusing a queue over 2000 items,
   * becomes "failed".
   */
  ListenableFuture command(Bundle args) {
    try {
      if (released) return result("unavailable");
      // A missing op is treated as a plain read.
      String op = args.getString("op", "read");
      if ("prepare-save".equals(op)
          || "save".equals(op)) {
        // Both save steps are refused in limited mode before the player is looked up.
        if (LimitedModeGate.isLimited()) return result("unavailable");
      }
      // save needs neither player nor snapshot; it works only from the draft stored by an earlier
      // prepare-save.
      if ("save".equals(op)) return saveAsync(args);
      ExoPlayer player = playerSupplier.get();
      if (player == null) return result("unavailable");
      if ("read".equals(op)) {
        // Read recaptures only when the snapshot is stale, so ordinals and the undo state survive
        // repeated reads of an unchanged queue.
        if (snapshot == null || !matches(snapshot, player)) {
          undo = null;
          snapshot = capture(player);
        }
        return Futures.immediateFuture(response(null));
      }
      // Every editing op must echo the current snapshot's token, and the player must still match
      // that snapshot. Otherwise nothing is edited, the client gets a fresh capture with status
      // "changed", and the undo state is dropped because it described the old queue.
      if (snapshot == null || !snapshot.token.equals(args.getString("token"))
          || !matches(snapshot, player)) {
        undo = null;
        snapshot = capture(player);
        return Futures.immediateFuture(response("changed"));
      }
      if ("prepare-save".equals(op)) return Futures.immediateFuture(
          prepareSave(snapshot));
      if ("add".equals(op)) return add(
          args.getStringArrayList("videoIds"), snapshot);

      // The edits below work on a copy of the play order and address entries by ordinal; indexOf
      // gives -1 for an unknown id.
      ArrayList<Entry> desired = new ArrayList<>(snapshot.order);
      int current = snapshot.current;
      // Only entries after the current item may be moved, and with no current item (-1) the whole
      // queue can move. An unknown id gives -1, which is always below physicalStart.
      int physicalStart = Math.max(0, current + 1);
      long id = args.getLong("id", -1L);
      int index = indexOf(desired, id);
      if ("move".equals(op)) {
        int target = indexOf(desired, args.getLong("target", -1L));
        if (index < physicalStart || target < physicalStart) return result("invalid");
        // Removing first shifts the later indices, so a downward move lands after the target and
        // an upward move lands before it. In [A,B,C,D] with A current, moving B onto D gives
        // [A,C,D,B], and moving D onto B gives [A,D,B,C].
        desired.add(target, desired.remove(index));
      } else if ("sort".equals(op) || "shuffle".equals(op)) {
        return reorderAsync(snapshot, op, args.getString("sort", "added"));
      } else if ("remove".equals(op)) {
        if (index < 0) return result("invalid");
        // The playing item is removed from the player directly rather than through apply(), so no
        // undo is offered. Bumping the play request generation first makes every older snapshot
        // fail matches().
        if (index == current) {
          undo = null;
          PlaylistManager.bumpPlayRequestGen();
          player.removeMediaItem(snapshot.physicalCurrent);
          // Rebuilds PlaylistManager's track list from the player's remaining items so the two
          // stay index-aligned.
          syncTracks(player);
          if (player.getMediaItemCount() == 0)
            PlaybackSnapshotStore.clear(context);
          snapshot = capture(player);
          return Futures.immediateFuture(response(null));
        }
        // Other entries go through apply() as a membership change, which leaves the remaining
        // items where they are physically and keeps the shuffle mode.
        desired.remove(index);
      } else if ("play".equals(op)) {
        if (index < 0) return result("invalid");
        if (index == current) return Futures.immediateFuture(response(null));
        undo = null;
        PlaylistManager.bumpPlayRequestGen();
        // The seek uses the entry's physical index because the player addresses items by index,
        // not by play position.
        player.seekToDefaultPosition(snapshot.order.get(index).physical);
        // An idle player must be prepared before play() can start it.
        if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
        player.play();
        snapshot = capture(player);
        return Futures.immediateFuture(response(null));
      } else if ("undo".equals(op)) {
        // Only one level of undo exists and it is consumed here, so a second undo answers
        // "invalid".
        if (undo == null) return result("invalid");
        UndoState previous = undo;
        undo = null;
        desired = new ArrayList<>(previous.order);
        // For a membership edit, the stored physical order is restored and the shuffle order is
        // rebuilt from the stored play order. For a reorder, the stored play order also becomes
        // the physical order.
        ArrayList<Entry> physical = previous.membership ? new ArrayList<>(
            previous.physical) : new ArrayList<>(previous.order);
        // recordUndo is false, so undoing cannot itself be undone.
        return Futures.immediateFuture(apply(snapshot, desired, physical, false, previous.membership));
      } else {
        return result("invalid");
      }

      // Only remove arrives here as a membership change. A move keeps every entry, so its desired
      // play order is also used as the physical order.
      boolean membership = "remove".equals(op);
      ArrayList<Entry> physical = membership ? membershipOrder(snapshot, desired) : desired;
      return Futures.immediateFuture(apply(snapshot, desired, physical, true, membership));
    } catch (Exception e) {
      log("command", e);
      return result("failed");
    }
  }

  /**
   * Afterwards command() answers "unavailable", and pending add and reorder callbacks, as well as
   * apply(), see released before they touch the player.
   */
  void release() {
    released = true;
    snapshot = null;
    undo = null;
    saveDraft = null;
    ordinals.clear();
  }

  /**
   * Builds a fresh Snapshot from the player and PlaylistManager; it throws IllegalStateException
   * when the player, the track list or the timeline holds more than 2000 items.
   */
  private Snapshot capture(ExoPlayer player) {
    // windowRepair may change the player's queue. Any undo state then refers to old items, so it
    // is dropped and the trim is flagged for the next response.
    if (windowRepair.test(player)) {
      undo = null;
      windowTrimmed = true;
    }
    if (player.getMediaItemCount() > 2000
        || PlaylistManager.getInstance().getTracks().size()
        > 2000) {
      throw new IllegalStateException("Queue exceeds editor window");
    }
    Snapshot s = new Snapshot();
    s.player = player;
    s.generation = PlaylistManager.currentPlayRequestGen();
    s.playlist = PlaylistManager.getInstance().getPlaylistId();
    s.session = PlaylistManager.getInstance().getSessionToken();
    s.pmTracks.addAll(PlaylistManager.getInstance().getTracks());
    s.shuffle = player.getShuffleModeEnabled();
    // Uses the same expression as matches(), so the two comparisons agree for an empty player.
    s.physicalCurrent = player.getMediaItemCount() == 0 ? C.INDEX_UNSET : player.getCurrentMediaItemIndex();
    Timeline timeline = player.getCurrentTimeline();
    Timeline.Window window = new Timeline.Window();
    if (timeline.getWindowCount() > 2000)
      throw new IllegalStateException("Queue exceeds editor window");
    HashSet<Object> live = new HashSet<>();
    for (int i = 0; i < timeline.getWindowCount(); i++) {
      Object uid = timeline.getWindow(i, window).uid;
      live.add(uid);
      // A uid seen in an earlier capture keeps its ordinal and a new window gets the next one, so
      // the client's ids keep pointing at the same entries between captures.
      Long ordinal = ordinals.get(uid);
      if (ordinal == null) {
        ordinal = ++nextOrdinal;
        ordinals.put(uid, ordinal);
      }
      Entry e = new Entry(uid, player.getMediaItemAt(i), ordinal, i);
      s.physical.add(e);
    }
    // Drops ordinals of windows that left the timeline, so the map stays no larger than the queue.
    ordinals.keySet().retainAll(live);
    // Walks the timeline in play order with repeat off, so the walk ends after the last window;
    // the size check caps it at one entry per window. current becomes the playing item's position
    // in this order and stays -1 if that item is not reached.
    for (int i = timeline.getFirstWindowIndex(
        s.shuffle); i != C.INDEX_UNSET && s.order.size() < s.physical.size(); i = timeline.getNextWindowIndex(i,
        Player.REPEAT_MODE_OFF, s.shuffle)) {
      if (i == s.physicalCurrent) s.current = s.order.size();
      s.order.add(s.physical.get(i));
    }
    return s;
  }

  /**
   * Appends tracks found by video id. A null or empty list, or one that would push the queue past
   * 2000 entries, answers "full" before any work is scheduled.
   */
  private ListenableFuture add(ArrayList<String> videoIds, Snapshot wanted) {
    if (videoIds == null || videoIds.isEmpty()
        || videoIds.size() > 2000 - wanted.order.size()) return result("full");
    SettableFuture<SessionResult> future = SettableFuture.create();
    try {
      // Track lookup runs on the worker; everything that touches the player or the editor's fields
      // is posted back to the main looper.
      worker.execute(() -> {
        try {
          Map<String, LocalTrack> resolved = MediaLibrary.getInstance().resolveTracksByVideoIds(
              context, videoIds, 0);
          ArrayList<Entry> additions = new ArrayList<>();
          boolean missing = false;
          for (String videoId : videoIds) {
            LocalTrack tr = resolved.get(videoId);
            // One track that is unresolved, has no uri or is not on the device aborts the whole
            // batch, so the queue never gets a partial add.
            if (tr == null || tr.uri == null || !tr.existsOnDevice) {
              missing = true;
              break;
            }
            QueueTrack pmTrack = new QueueTrack(tr, context);
            // Additions get no uid or ordinal yet; ordinals are assigned on the main looper only
            // after the snapshot is confirmed unchanged.
            additions.add(new Entry(null, QueueController.buildMediaItem(pmTrack), -1, -1));
          }
          boolean unresolved = missing;
          main.post(() -> {
            try {
              ExoPlayer current = playerSupplier.get();
              if (released || current == null) {
                future.set(error("unavailable"));
                return;
              }
              if (snapshot != wanted || !matches(wanted, current)) {
                // The queue changed while the tracks were resolved; never append to it here.
                undo = null;
                snapshot = capture(current);
                future.set(response("changed"));
                return;
              }
              if (unresolved || additions.isEmpty()) {
                future.set(response("missing"));
                return;
              }
              ArrayList<Entry> desired = new ArrayList<>(wanted.order);
              for (Entry added : additions) {
                // Fresh ordinals keep each added item addressable, even when the same track is
                // already queued.
                desired.add(new Entry(null, added.item, ++nextOrdinal, -1));
              }
              // membershipOrder places the new entries after the existing physical items, so
              // apply() inserts them at the end and, in shuffle mode, also plays them last.
              future.set(apply(wanted, desired, membershipOrder(wanted, desired), true, true));
            } catch (Exception e) {
              log("add apply", e);
              future.set(error("failed"));
            }
          });
        } catch (Exception e) {
          log("add resolve", e);
          future.set(error("failed"));
        }
      });
    } catch (Exception e) {
      log("add schedule", e);
      future.set(error("failed"));
    }
    return future;
  }

  /**
   * Sorts or shuffles the entries after the current item on the worker, then applies the result on
   * the main looper. The sort key is checked only for sort: shuffle ignores it, and an unknown key
   * answers "invalid".
   */
  private ListenableFuture reorderAsync(Snapshot wanted, String op, String sort) {
    if (!"shuffle".equals(
        op) && !"added".equals(
        sort) && !"title".equals(
        sort) && !"artist".equals(sort)) return result("invalid");
    SettableFuture<SessionResult> future = SettableFuture.create();
    try {
      worker.execute(() -> {
        try {
          ArrayList<Entry> arranged = new ArrayList<>(wanted.order);
          // A subList view, so sorting or shuffling it rearranges arranged in place while the
          // current item and everything before it stay put.
          List<Entry> eligible = arranged.subList(Math.max(0, wanted.current + 1), arranged.size());
          // The "added" key sorts by ordinal, which is the order in which this editor first saw
          // each entry.
          if ("shuffle".equals(op)) Collections.shuffle(eligible);
          else if ("added".equals(
              sort)) eligible.sort((a, b) -> Long.compare(a.ordinal, b.ordinal));
          else {
            Collator collator = Collator.getInstance();
            // PRIMARY strength compares base letters only, so case and accent differences do not
            // separate names. Ties fall back to ordinal, which keeps the result deterministic.
            collator.setStrength(Collator.PRIMARY);
            Comparator<Entry> field = "title".equals(
                sort) ? (a, b) -> collator.compare(title(a), title(b)) : (a, b) -> collator.compare(artist(a),
                artist(b));
            eligible.sort(field.thenComparingLong(a -> a.ordinal));
          }
          main.post(() -> {
            try {
              // Any capture made since planning replaces the snapshot, so an identity check is
              // enough here; apply() still re-checks the player.
              if (released || snapshot != wanted) {
                future.set(error("changed"));
                return;
              }
              // A reorder passes the same list as both play order and physical order, and apply()
              // turns shuffle off so the player follows it.
              future.set(apply(wanted, arranged, arranged, true, false));
            } catch (Exception e) {
              log("reorder apply", e);
              future.set(error("failed"));
            }
          });
        } catch (Exception e) {
          log("reorder plan", e);
          future.set(error("failed"));
        }
      });
    } catch (Exception e) {
      log("reorder schedule", e);
      future.set(error("failed"));
    }
    return future;
  }

  /**
   * Rewrites the player and PlaylistManager so the items sit in physical order and play in desired
   * order, without interrupting the current item. It refuses with "changed" when the player no
   * longer matches wanted, "full" above 2000 entries, and "invalid" when the playing entry would
   * be dropped.
   */
  private SessionResult apply(Snapshot wanted, ArrayList<Entry> desired, ArrayList<Entry> physical,
      boolean recordUndo, boolean membership) {
    ExoPlayer player = playerSupplier.get();
    if (released || player == null || !matches(wanted, player)) {
      undo = null;
      return error("changed");
    }
    if (desired.size() > 2000) return error(
        "full");
    Entry currentEntry = wanted.current >= 0 ? wanted.order.get(wanted.current) : null;
    // desiredCurrent is the index where the playing entry will sit physically after the edit.
    int desiredCurrent = currentEntry == null ? C.INDEX_UNSET : indexOf(physical, currentEntry.ordinal);
    if (currentEntry != null && desiredCurrent < 0) return error("invalid");
    try {
      // Tracks are collected before any player change, so an entry without a QueueTrack tag fails
      // here while the player is untouched.
      ArrayList<QueueTrack> playback = tracksOf(physical);
      // Undo is kept only while an item is playing; with nothing playing, the whole queue is
      // replaced below and no undo is offered.
      if (recordUndo) undo = currentEntry == null ? null : new UndoState(wanted, membership);
      // Bumping the generation makes the old snapshot stale; the capture at the end picks up the
      // new value.
      PlaylistManager.bumpPlayRequestGen();
      // A reorder is expressed as physical order, so shuffle must be off for play order to follow
      // it. Membership edits keep shuffle and rebuild the shuffle order further down.
      if (!membership) player.setShuffleModeEnabled(false);
      PlaylistManager.getInstance().setTracks(playback);
      if (currentEntry == null) {
        player.setPlayWhenReady(false);
        ArrayList<MediaItem> replacement = new ArrayList<>();
        for (Entry e : physical) replacement.add(e.item);
        // With nothing playing, the whole list is replaced and playback is kept from starting.
        player.setMediaItems(replacement);
      } else if (membership) {
        // Keep the current item; only remove and insert around it.
        applyMembership(player, wanted.physical, physical);
      } else {
        // Keep the current item in place and rewrite only the items before and after it.
        ArrayList<MediaItem> before = new ArrayList<>();
        ArrayList<MediaItem> after = new ArrayList<>();
        for (int i = 0; i < physical.size(); i++) {
          if (i < desiredCurrent) before.add(physical.get(i).item);
          else if (i > desiredCurrent) after.add(physical.get(i).item);
        }
        // Leave the items before the current one untouched when they are already in place.
        boolean prefixUnchanged = desiredCurrent == wanted.physicalCurrent;
        for (int i = 0; prefixUnchanged && i < desiredCurrent; i++) {
          prefixUnchanged = physical.get(i).ordinal == wanted.physical.get(i).ordinal;
        }
        // Replacing the range [0, wanted.physicalCurrent) with before leaves the current item at
        // desiredCurrent, and the second replace relies on that. Example: physical [A,B,C,D,E]
        // with C current and physical order [A,B,C,E,D] keeps the prefix and only replaces indices
        // 3 to 5 with [E,D].
        if (!prefixUnchanged) player.replaceMediaItems(0, wanted.physicalCurrent, before);
        player.replaceMediaItems(desiredCurrent + 1, player.getMediaItemCount(), after);
      }
      // The player's new windows get new uids, so the ordinal map is rebuilt by pairing window i
      // of the updated timeline with physical entry i.
      ordinals.clear();
      Timeline t = player.getCurrentTimeline();
      Timeline.Window w = new Timeline.Window();
      HashMap<Object, Integer> newIndexByOrdinal = new HashMap<>();
      for (int i = 0; i < physical.size(); i++) {
        ordinals.put(t.getWindow(i, w).uid, physical.get(i).ordinal);
        newIndexByOrdinal.put(physical.get(i).ordinal, i);
      }
      // The shuffle array maps play position to physical index. For physical [A,B,X] and desired
      // [B,X,A] it is [1,2,0], so the player plays the entries in desired order.
      if (membership && wanted.shuffle) {
        int[] shuffle = new int[desired.size()];
        for (int i = 0; i < shuffle.length; i++) shuffle[i] = newIndexByOrdinal.get(desired.get(i).ordinal);
        player.setShuffleOrder(new ShuffleOrder.DefaultShuffleOrder(shuffle, System.nanoTime()));
      }
      snapshot = capture(player);
      Diagnostics.i(
          "Queue editor: updated count=" + desired.size());
      SessionResult ok = response(null);
      // shuffleOff tells the client that this edit turned an active shuffle off.
      ok.extras.putBoolean("shuffleOff",
          wanted.shuffle && !player.getShuffleModeEnabled());
      return ok;
    } catch (Exception e) {
      // The player may be partly updated; drop the undo state and resync from the player.
      log("apply", e);
      undo = null;
      try {
        // Realigns PlaylistManager with whatever items the player now holds before recapturing.
        syncTracks(player);
        snapshot = capture(player);
      } catch (Exception resyncFailure) {
        log("resync", resyncFailure);
      }
      return error("failed");
    }
  }

  /**
   * Writes the prepared draft as a new playlist on the worker; the name must be non-blank after
   * trimming, and color defaults to 0. Once the write is scheduled the result is RESULT_SUCCESS
   * with status "ok", "duplicate" when the repository returns -2, or "failed" for any other
   * negative id, including an exception, which leaves created at -1.
   */
  private ListenableFuture saveAsync(Bundle args) {
    // Read the draft and the arguments before leaving the player thread.
    SaveDraft draft = saveDraft;
    String token = args.getString("draft");
    String originalName = args.getString("name", "").trim();
    // A missing draft, or a token from an older prepare-save, answers "changed".
    if (draft == null || !draft.token.equals(token)) return result(
        "changed");
    if (originalName.isEmpty()) return result("invalid");
    int color = args.getInt("color", 0);
    SettableFuture<SessionResult> future = SettableFuture.create();
    try {
      worker.execute(() -> {
        long created = -1L;
        try {
          DatabaseHelper repository = DatabaseHelper.getInstance(context);
          VideoQueueSlice content = draft.content;
          created = repository.createPlaylistWithTracks(originalName, content.videoIds, content.titles, color);
        } catch (Exception e) {
          log("save", e);
        }
        final long playlistId = created;
        main.post(() -> {
          // The draft is consumed only on success, and only if no newer prepare-save replaced it,
          // so a failed or duplicate save can be retried with the same token.
          if (playlistId >= 0 && saveDraft == draft) saveDraft = null;
          Bundle b = new Bundle();
          if (playlistId >= 0) {
            b.putString("status", "ok");
            b.putLong("playlistId", playlistId);
            b.putInt("savedCount", draft.content.videoIds.size());
            try {
              // A failure to post the event is only logged; the result stays "ok".
              EventBus.getDefault().post(
                  new Events.PlaylistContentChangedEvent(playlistId, draft.content.videoIds.size()));
            } catch (Exception e) {
              log("save event", e);
            }
            Diagnostics.i("Queue saved as playlist: id=" + playlistId
                + " count=" + draft.content.videoIds.size());
          } else {
            b.putString("status",
                playlistId == -2 ? "duplicate"
                    : "failed");
          }
          future.set(new SessionResult(SessionResult.RESULT_SUCCESS, b));
        });
      });
    } catch (Exception e) {
      log("save schedule", e);
      future.set(error("failed"));
    }
    return future;
  }

  /**
   * Freezes the queue, in play order, into a draft for save and returns its token and count.
   * trackOf throws for an entry without a QueueTrack, which command() reports as "failed". A
   * missing video id falls back to the media id, and a missing stored title falls back to the
   * display title.
   */
  private SessionResult prepareSave(Snapshot wanted) {
    ArrayList<String> ids = new ArrayList<>(wanted.order.size());
    ArrayList<String> titles = new ArrayList<>(wanted.order.size());
    for (Entry e : wanted.order) {
      QueueTrack track = trackOf(e);
      String id = track.videoID;
      if (id == null || id.isEmpty()) id = e.item.mediaId;
      String title = QueueTrack.composeStoredTitle(track);
      ids.add(id);
      titles.add(title == null || title.isEmpty() ? title(e) : title);
    }
    // When the slice built from these lists is empty, no draft is stored and the client gets
    // "empty".
    VideoQueueSlice content = VideoQueueSlice.from(ids, titles, wanted.current);
    if (content.videoIds.isEmpty()) return error("empty");
    saveDraft = new SaveDraft(content);
    SessionResult ok = response(null);
    ok.extras.putString("draft", saveDraft.token);
    ok.extras.putInt("draftCount", content.videoIds.size());
    return ok;
  }

  /**
   * True only if the player still holds exactly the queue captured in s. That means the same
   * player instance, generation, playlist and session, the same track objects, shuffle flag, item
   * count and current index, the same play order, and the same window uids and items.
   */
  private boolean matches(Snapshot s, ExoPlayer p) {
    // The snapshot is only valid while the player, the playback manager and the timeline are unchanged.
    if (s.player != p || s.generation != PlaylistManager.currentPlayRequestGen()
        || s.playlist != PlaylistManager.getInstance().getPlaylistId() || !Objects.equals(s.session,
        PlaylistManager.getInstance().getSessionToken()) || s.shuffle != p.getShuffleModeEnabled()
        || s.physical.size() != p.getMediaItemCount() || s.physicalCurrent != (p.getMediaItemCount() == 0
        ? C.INDEX_UNSET : p.getCurrentMediaItemIndex())) return false;
    List<QueueTrack> tracks = PlaylistManager.getInstance().getTracks();
    if (tracks.size() != s.pmTracks.size()) return false;
    // Tracks are compared by reference, so a PlaylistManager list rebuilt from equal but new
    // objects counts as a change.
    for (int i = 0; i < tracks.size(); i++) if (tracks.get(i) != s.pmTracks.get(i)) return false;
    Timeline timeline = p.getCurrentTimeline();
    Timeline.Window scratch = new Timeline.Window();
    // Walks the live play order and requires it to visit the same physical indices as s.order.
    int shuffledIndex = timeline.getFirstWindowIndex(s.shuffle);
    for (Entry expected : s.order) {
      if (shuffledIndex != expected.physical) return false;
      shuffledIndex = timeline.getNextWindowIndex(shuffledIndex, Player.REPEAT_MODE_OFF, s.shuffle);
    }
    for (int i = 0; i < s.physical.size(); i++) {
      Entry expected = s.physical.get(i);
      MediaItem actual = p.getMediaItemAt(i);
      if (!Objects.equals(expected.uid, timeline.getWindow(i, scratch).uid) || !expected.item.equals(actual))
        return false;
    }
    return true;
  }

  /**
   * Builds the success bundle from the current snapshot; without a snapshot it returns an error
   * carrying status, or "unavailable". The ids sent are ordinals, which clients send back as id
   * and target.
   */
  private SessionResult response(String status) {
    if (snapshot == null) return error(status == null ? "unavailable" : status);
    Bundle b = new Bundle();
    b.putString("token", snapshot.token);
    b.putString("status",
        status == null ? "ok" : status);
    b.putInt("current", snapshot.current);
    b.putBoolean("undo", undo != null);
    b.putBoolean("windowTrimmed", windowTrimmed);
    windowTrimmed = false; // Report a trim only once.
    long[] ids = new long[snapshot.order.size()];
    String[] titles = new String[ids.length];
    String[] artists = new String[ids.length];
    // An entry is marked when NetworkModePolicy.blockedAtPlayback is true for its
    // missingStreamWifiOnly flag, the current Wi-Fi state and whether the item plays locally;
    // items without a QueueTrack tag are never marked.
    boolean[] wifiPending = new boolean[ids.length];
    boolean wifiNetwork = NetworkStatus.isWifi(context);
    for (int i = 0; i < ids.length; i++) {
      Entry e = snapshot.order.get(i);
      ids[i] = e.ordinal;
      titles[i] = bounded(title(e), 80);
      artists[i] = bounded(artist(e), 48);
      MediaItem item = e.item;
      Object tag = item.localConfiguration != null ? item.localConfiguration.tag : null;
      QueueTrack track = tag instanceof QueueTrack ? (QueueTrack) tag : null;
      wifiPending[i] = track != null && NetworkModePolicy.blockedAtPlayback(track.missingStreamWifiOnly,
          wifiNetwork, QueueTrack.isLocalPlayback(item));
    }
    b.putLongArray("ids", ids);
    b.putStringArray("titles", titles);
    b.putStringArray("artists", artists);
    b.putBooleanArray("wifiBlocked", wifiPending);
    return new SessionResult(SessionResult.RESULT_SUCCESS, b);
  }

  /**
   * Sets PlaylistManager's tracks to the QueueTrack tags of the player's items in index order; it
   * throws if any item lacks a tag.
   */
  private static void syncTracks(ExoPlayer player) {
    ArrayList<Entry> view = new ArrayList<>();
    for (int i = 0; i < player.getMediaItemCount(); i++)
      view.add(new Entry(null, player.getMediaItemAt(i), 0L, i));
    PlaylistManager.getInstance().setTracks(tracksOf(view));
  }

  /**
   * Turns the player's items from currentEntries into desired using only removals and insertions,
   * so the current item is never replaced. Kept entries must appear in the same relative order in
   * both lists; membershipOrder and a restored physical order both provide that.
   */
  private static void applyMembership(ExoPlayer player, List<Entry> currentEntries, List<Entry> desired) {
    HashSet<Long> wanted = new HashSet<>();
    for (Entry entry : desired) wanted.add(entry.ordinal);
    ArrayList<Entry> physical = new ArrayList<>(currentEntries);
    // Remove runs of unwanted entries from the end so earlier indices stay valid.
    for (int i = physical.size() - 1; i >= 0; ) {
      if (wanted.contains(physical.get(i).ordinal)) {
        --i;
        continue;
      }
      // Example: with physical [A,B,C] and desired [A,C,X], B forms the run [1,2), which is
      // removed to leave [A,C].
      int end = i + 1;
      while (i >= 0 && !wanted.contains(physical.get(i).ordinal)) --i;
      int start = i + 1;
      player.removeMediaItems(start, end);
      physical.subList(start, end).clear();
    }

    // Where the lists differ, the desired entries up to the next physical entry (the anchor), or
    // up to the end, are inserted. Continuing the example, A and C match and X is added at index
    // 2.
    for (int i = 0; i < desired.size(); ) {
      if (i < physical.size() && physical.get(i).ordinal == desired.get(i).ordinal) {
        ++i;
        continue;
      }
      long anchor = i < physical.size() ? physical.get(i).ordinal : -1L;
      ArrayList<MediaItem> add = new ArrayList<>();
      int j = i;
      while (j < desired.size() && desired.get(j).ordinal != anchor) add.add(desired.get(j++).item);
      // Insert each contiguous run of missing entries with one call.
      player.addMediaItems(i, add);
      physical.addAll(i, desired.subList(i, j));
      i = j;
    }
  }

  /**
   * Builds the physical order for an add or a remove. Entries of before.physical that are still
   * wanted keep their physical order, and entries new to the queue follow in desired order.
   * Example: physical [A,B,C] and desired [C,A,X] give [A,C,X]. Taking ordinals out of the set
   * also drops duplicates.
   */
  private static ArrayList<Entry> membershipOrder(Snapshot before, ArrayList<Entry> desired) {
    HashSet<Long> current = new HashSet<>();
    for (Entry entry : desired) current.add(entry.ordinal);
    ArrayList<Entry> result = new ArrayList<>();
    for (Entry entry : before.physical) if (current.remove(entry.ordinal)) result.add(entry);
    for (Entry entry : desired) if (current.remove(entry.ordinal)) result.add(entry);
    return result;
  }

  /**
   * Linear search by ordinal; returns C.INDEX_UNSET (-1) when the ordinal is absent.
   */
  private static int indexOf(List<Entry> entries, long ordinal) {
    for (int i = 0; i < entries.size(); i += 1) if (entries.get(i).ordinal == ordinal) return i;
    return C.INDEX_UNSET;
  }

  /**
   * Returns the QueueTrack carried as the item's local configuration tag, and throws when there is
   * none, which callers report as a failure.
   */
  private static QueueTrack trackOf(Entry e) {
    MediaItem.LocalConfiguration local = e.item.localConfiguration;
    Object tag = local == null ? null : local.tag;
    if (!(tag instanceof QueueTrack)) throw new IllegalStateException(
        "Queue entry has no RealmHendryHundreds");
    return (QueueTrack) tag;
  }

  private static ArrayList<QueueTrack> tracksOf(List<Entry> entries) {
    ArrayList<QueueTrack> tracks = new ArrayList<>();
    for (Entry entry : entries) tracks.add(trackOf(entry));
    return tracks;
  }

  /**
   * Falls back to the media id when the item has no title, for both display and sorting.
   */
  private static String title(Entry e) {
    return e.item.mediaMetadata.title == null ? e.item.mediaId : e.item.mediaMetadata.title.toString();
  }

  /**
   * A missing artist becomes an empty string.
   */
  private static String artist(Entry e) {
    return e.item.mediaMetadata.artist == null ? "" : e.item.mediaMetadata.artist.toString();
  }

  /**
   * The limit includes the ellipsis: a 100-character title with max 80 becomes its first 79
   * characters plus one ellipsis.
   */
  private static String bounded(String value, int max) {
    return value.length() <= max ? value : value.substring(0, max - 1) + "…";
  }

  /**
   * Every failure uses RESULT_ERROR_INVALID_STATE and carries its reason only in the status extra.
   */
  private static SessionResult error(String status) {
    Bundle b = new Bundle();
    b.putString("status", status);
    return new SessionResult(SessionResult.RESULT_ERROR_INVALID_STATE, b);
  }

  private static ListenableFuture result(String status) {
    return Futures.immediateFuture(error(status));
  }

  /**
   * Logs one warning line plus the stack trace and does not rethrow.
   */
  private static void log(String operation, Exception e) {
    Diagnostics.w("Queue editor " + operation + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
    Logger.printStackTrace(e);
  }
}
