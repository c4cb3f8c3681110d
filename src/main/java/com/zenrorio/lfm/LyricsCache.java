package com.zenrorio.lfm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Two-tier lyrics cache (mem → disk) with revision-based invalidation.
 */
class LyricsCache {

  static class Entry {
    String lyrics;
    /** LRC-format with timestamps, or null if only plain lyrics available */
    String syncedLrc;
    /** Metadata of the track that was actually matched during the lookup (may differ from the query) */
    String trackName;
    String artistName;
    /** Lyrics source, e.g. "yt-asr" or "yt" */
    String source;
    /** User follow choice, null = not set */
    Boolean follow;
    /** Provider identity of the verified lyrics version. */
    String recordId;
    /** Identity the entry was verified against. Cache hits re-verify against the live song. */
    String queryArtist;
    String queryTitle;
    /** Whether the timings were verified for the recording. */
    Boolean timingVerified;
    boolean manual;
    int validationVersion;
    long fetchedAt;
    /** Recording length of the title identity verified when this entry was stored. */
    long recordingDurationMs;
    /** Last automatic self-heal attempt, including negative results. */
    long lastRefreshAttempt;

    Entry(String lyrics, String syncedLrc, String trackName, String artistName) {
      // Cleaning happens here, so every stored or loaded entry carries sanitized text.
      this.lyrics = LyricsCleaner.cleanPlain(lyrics);
      this.syncedLrc = LyricsCleaner.cleanLrc(syncedLrc);
      this.trackName = trackName;
      this.artistName = artistName;
    }
  }

  /**
   * Callback for async fetch.
   */
  interface Callback {
    void onResult(Entry entry);
  }

  /** Current design-wide validation generation. Older entries get one transparent self-heal. */
  private static final int VALIDATION_VERSION = 4;
  /** Validation generation required for ASR entries. */
  private static final int ASR_VALIDATION_VERSION = 5;
  /** Automatic refresh retries are run at most once per day. */
  private static final long DAY_MS = 24L * 60L * 60L * 1000L;
  private static final String DISK_DIR_NAME = "lyrics_cache";
  /** First startup after this generation removes lyrics stored by earlier generations. */
  private static final String GENERATION_MARKER = ".gen2";
  private static volatile boolean generationChecked = false;

  private final static ConcurrentHashMap<String, Entry> memCache = new ConcurrentHashMap<>();
  private static final Object CACHE_LOCK = new Object();
  private static final Map<String, Long> revisions = new HashMap<>();
  private static final Set<String> tombstones = ConcurrentHashMap.newKeySet();
  private static long nextRevision;
  private static final ConcurrentHashMap<String, Set<String>> rejected = new ConcurrentHashMap<>();
  /**
   * Single sequential disk worker, so reads, writes and deletes run in submission order.
   */
  private static final Executor DISK_EXEC = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "NeighbouringIslaBorderedAway-Disk");
    // A daemon thread does not keep the process alive, so queued disk work may be lost on exit.
    t.setDaemon(true);
    return t;
  });
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * Only memory is cleared; disk files, tombstones and revisions stay, so the next get reloads
   * from disk.
   */
  static void clear() {
    synchronized (CACHE_LOCK) {
      memCache.clear();
    }
  }

  /**
   * Forget rejected sources so every alternative can be considered again.
   */
  static void clearRejections(String videoId) {
    try {
      if (videoId == null) return;
      // Reset in memory and on disk.
      rejected.put(videoId, Collections.<String>emptySet());
      DISK_EXEC.execute(() -> {
        try {
          File f = rejFileFor(videoId);
          if (f != null && f.exists() && !f.delete()) {
            Diagnostics.w("NeighbouringIslaBorderedAway: could not delete rejections id=" + videoId);
          }
        } catch (Exception ex) {
          Logger.printStackTrace(ex);
        }
      });
      Diagnostics.d("NeighbouringIslaBorderedAway: rejections cleared id=" + videoId);
    } catch (Exception e) {
      Logger.printStackTrace(e);
    }
  }

  private static File fileFor(String videoId) {
    try {
      Context ctx = MainApplication.getContext();
      if (ctx == null) return null;
      File dir = new File(ctx.getCacheDir(), DISK_DIR_NAME);
      if (!dir.mkdirs() && !dir.isDirectory()) return null;
      // Runs on the first file lookup of the process, before any file is returned.
      purgeStaleGeneration(dir);
      // Every character outside letters, digits, "_" and "-" becomes "_", so ids differing only in
      // such characters share one file.
      String safe = videoId.replaceAll("[^A-Za-z0-9_-]", "_");
      return new File(dir, safe + ".json");
    } catch (Exception e) {
      Logger.printStackTrace(e);
      return null;
    }
  }

  /**
   * Synchronous lookup mem → disk. Must be called from a background thread.
   */
  static Entry get(String videoId) {
    if (videoId == null) return null;
    Entry mem = memCache.get(videoId);
    if (mem != null) return mem;

    long rev;
    synchronized (CACHE_LOCK) {
      mem = memCache.get(videoId);
      if (mem != null) return mem;
      // A tombstone hides a disk file whose deletion is still queued, so a lookup in that window
      // cannot reload the removed entry.
      if (tombstones.contains(videoId)) return null;
      Long current = revisions.get(videoId);
      rev = current == null ? 0L : current;
    }

    Entry fromDisk = readDisk(videoId);
    synchronized (CACHE_LOCK) {
      mem = memCache.get(videoId);
      // The revision was captured before the unlocked disk read; if a put or invalidate ran
      // meanwhile, the disk result is stale and is dropped, returning the newer mem entry or null.
      if (mem != null || !isCurrentRevision(videoId, rev)) return mem;
      if (fromDisk != null) memCache.put(videoId, fromDisk);
    }
    return fromDisk;
  }

  /**
   * Asynchronous lookup — a mem hit or tombstone is delivered synchronously on the
   * caller's thread; a disk lookup runs on the Disk thread and delivers on the main thread.
   */
  static void getAsync(String videoId, Callback callback) {
    if (callback == null) return;
    if (videoId == null) {
      callback.onResult(null);
      return;
    }
    Entry mem = memCache.get(videoId);
    if (mem != null) {
      // The callback may run before getAsync returns, whereas a disk lookup delivers later on the
      // main thread.
      callback.onResult(mem); // same thread, no dispatch
      return;
    }
    if (tombstones.contains(videoId)) {
      callback.onResult(null);
      return;
    }
    DISK_EXEC.execute(() -> {
      // Running on the disk worker means every write or delete queued before this lookup has
      // already finished.
      Entry e = get(videoId);
      // Deliver on the main thread so handlers can touch UI directly.
      MAIN.post(() -> callback.onResult(e));
    });
  }

  /** Synchronous mem peek only (null on miss, never touches disk). */
  static Entry getMem(String videoId) {
    return videoId != null ? memCache.get(videoId) : null;
  }

  /** Async lookup that yields null unless the entry is usable, not ASR and not due for refresh. */
  static void getUsableAsync(String videoId, String queryArtist, String queryTitle,
                             long recordingDurationMs, Callback callback) {
    // ASR entries and entries due for refresh are withheld here even when usable.
    getAsync(videoId, entry -> callback.onResult(
      !usable(entry, queryArtist, queryTitle, recordingDurationMs)
        || "yt-asr".equals(entry.source) || needsRefresh(entry) ? null : entry));
  }

  static Entry getUsableMem(String videoId, String queryArtist, String queryTitle,
                            long recordingDurationMs) {
    Entry mem = getMem(videoId);
    if (usable(mem, queryArtist, queryTitle, recordingDurationMs)
      && !"yt-asr".equals(mem.source) && !needsRefresh(mem)) {
      return mem;
    }
    return null;
  }

  static String resultKey(String source, String recordId,
                          String lyrics) {
    // A provider record id wins; otherwise the key is source plus text fingerprint, e.g.
    // "yt:text:" followed by 64 hex digits. A null source becomes the literal prefix "null:".
    return recordId != null && !recordId.isEmpty()
      ? recordId
      : (source + ":" + textKey(lyrics));
  }

  static String textKey(String lyrics) {
    try {
      String clean = LyricsCleaner.cleanPlain(lyrics);
      // Case, punctuation and whitespace are dropped before hashing, so "Hello, World!" and "hello
      // world" give the same key. Null lyrics fold to an empty string.
      String folded = (clean == null ? "" : clean)
        .toLowerCase(Locale.ROOT)
        .replaceAll("[^\\p{L}\\p{N}]+", "");
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] bytes = md.digest(folded.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder("text:");
      for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return out.toString();
    } catch (Exception e) {
      Diagnostics.w(
        "NeighbouringIslaBorderedAway: fingerprint failed: " + e.getMessage());
      Logger.printStackTrace(e);
      // Every failure returns this same key, so such fingerprints all compare equal.
      return "text:unavailable";
    }
  }

  static boolean usable(Entry entry, String queryArtist,
                        String queryTitle, long currentRecordingDurationMs) {
    if (entry == null || entry.lyrics == null || entry.lyrics.trim().isEmpty()) return false;
    // ASR entries from an older validation generation are rejected unless manual.
    if ("yt-asr".equals(entry.source) && !entry.manual
      && entry.validationVersion < ASR_VALIDATION_VERSION) return false;
    // ASR timings must pass assessment against the current recording.
    if ("yt-asr".equals(entry.source)
      && !LyricsQuality.assess(entry.syncedLrc, true,
        currentRecordingDurationMs).usable) return false;
    if (entry.manual) return true;
    // The identity stored with the entry takes precedence; the live query is only a fallback for
    // entries stored without one.
    String artist = entry.queryArtist != null ? entry.queryArtist : queryArtist;
    String title = entry.queryTitle != null ? entry.queryTitle : queryTitle;
    if (!TrackQueryPlanner.preservesTitleIdentity(artist, title,
      entry.artistName, entry.trackName)) return false;
    // Current-generation entries skip the looser plan/rank re-check below; older entries must
    // still rank against the live query.
    if (entry.validationVersion >= VALIDATION_VERSION) return true;
    boolean titleMatches = false;
    for (TrackQueryPlanner.Query query
      : TrackQueryPlanner.plan(queryArtist, queryTitle,
        currentRecordingDurationMs, false)) {
      if (TrackQueryPlanner.rank(query, entry.artistName,
        entry.trackName, -1.0, false) >= 0) {
        titleMatches = true;
        break;
      }
    }
    if (!titleMatches) return false;
    return true;
  }

  /**
   * Drop a cache entry. Mem is cleared immediately and a tombstone hides the entry;
   * the disk file is removed on the single-threaded Disk executor.
   */
  static void invalidate(String videoId) {
    if (videoId == null) return;
    try {
      long revision;
      synchronized (CACHE_LOCK) {
        memCache.remove(videoId);
        tombstones.add(videoId);
        revision = ++nextRevision;
        revisions.put(videoId, revision);
        // Queued while holding the lock, so disk tasks line up in the same order as the revisions
        // they were assigned.
        DISK_EXEC.execute(() -> {
          // A put after this invalidate bumped the revision; its write is queued behind this task,
          // so deleting here would be pointless and the tombstone must stay with the newer
          // revision.
          if (!isCurrentRevision(videoId, revision)) return;
          try {
            File f = fileFor(videoId);
            if (f != null && f.exists() && !f.delete()) {
              Diagnostics.w("NeighbouringIslaBorderedAway: invalidate could not delete file id=" + videoId);
            }
          } catch (Exception ex) {
            Diagnostics.w("NeighbouringIslaBorderedAway: invalidate disk delete failed id=" + videoId + " err=" + ex.getMessage());
            Logger.printStackTrace(ex);
          } finally {
            // Only the matching revision may release its tombstone; a later
            // put assigned a new revision and therefore keeps its value.
            synchronized (CACHE_LOCK) {
              if (isCurrentRevision(videoId, revision)) tombstones.remove(videoId);
            }
          }
        });
      }
      Diagnostics.d("NeighbouringIslaBorderedAway: invalidated id=" + videoId);
    } catch (Exception e) {
      try { Diagnostics.w("NeighbouringIslaBorderedAway: invalidate failed videoId=" + videoId + " err=" + e.getMessage()); } catch (Exception ignored) {}
      Logger.printStackTrace(e);
    }
  }

  private static boolean isCurrentRevision(String videoId, long revision) {
    synchronized (CACHE_LOCK) {
      Long current = revisions.get(videoId);
      return (current == null ? 0L : current) == revision;
    }
  }

  /**
   * Persist that this entry has been checked for self-healing, while holding
   * the same revision lock used by invalidate/put so a negative refresh
   * cannot resurrect removed data.
   */
  static void markRefreshAttempt(String videoId, Entry entry) {
    synchronized (CACHE_LOCK) {
      // Only the entry currently in memory is stamped; if it was replaced or invalidated since the
      // caller read it, nothing is written.
      if (entry == null || memCache.get(videoId) != entry) return;
      entry.lastRefreshAttempt = System.currentTimeMillis();
      Long current = revisions.get(videoId);
      // Reuses the current revision rather than taking a new one, so any later put or invalidate
      // still supersedes this write.
      long revision = current == null ? 0L : current;
      DISK_EXEC.execute(() -> writeDisk(videoId, entry, revision));
    }
  }

  /** Whether a non-manual entry is due for an automatic self-heal refresh. */
  static boolean needsRefresh(Entry entry) {
    if (entry == null || entry.manual) return false;
    long now = System.currentTimeMillis();
    // A recent attempt suppresses refresh even when it found nothing, which caps automatic retries
    // at one per day.
    if (entry.lastRefreshAttempt > 0L && now - entry.lastRefreshAttempt < DAY_MS)
      return false;
    // ASR and YouTube entries are re-checked on a shorter schedule than other providers.
    long maxAge = "yt-asr".equals(entry.source) ? DAY_MS
      : "yt".equals(entry.source) ? 30L * DAY_MS : 90L * DAY_MS;
    // Entries read from files without these fields load as version 0 and fetchedAt 0, so they are
    // always due. Example: a "yt" entry fetched 31 days ago is due unless an attempt was made in
    // the last 24 hours.
    return entry.validationVersion < VALIDATION_VERSION
      || entry.fetchedAt <= 0L || now - entry.fetchedAt > maxAge;
  }

  /** Remove blobs and in-memory copies from earlier generations. */
  private static void purgeStaleGeneration(File dir) {
    if (generationChecked) return;
    // Set before the work so a failed purge is not retried on every fileFor call in this process.
    generationChecked = true;
    try {
      File marker = new File(dir, GENERATION_MARKER);
      if (marker.exists()) return;
      int deleted = 0;
      File[] files = dir.listFiles();
      if (files != null) {
        for (File file : files) {
          // Only ".json" lyrics files are removed; ".rej" rejection files and the marker stay.
          if (file.isFile() && file.getName().endsWith(".json") && file.delete())
            deleted++;
        }
      }
      // Entries loaded from disk carry no revision and may belong to the purged files; entries
      // stored in this process keep their revision and stay.
      synchronized (CACHE_LOCK) {
        memCache.keySet().removeIf(id -> !revisions.containsKey(id));
      }
      if (!marker.createNewFile()) {
        Diagnostics.w(
          "NeighbouringIslaBorderedAway: generation marker not created");
      }
      Diagnostics.i(
        "NeighbouringIslaBorderedAway: purged stale generation, removed=" + deleted);
    } catch (Exception e) {
      try {
        Diagnostics.w(
          "NeighbouringIslaBorderedAway: generation purge failed err=" + e.getMessage());
      } catch (Exception ignored) {}
      Logger.printStackTrace(e);
    }
  }

  static void put(String videoId, String lyrics, String syncedLrc,
                  String trackName, String artistName,
                  String source) {
    if (videoId == null || lyrics == null || lyrics.isEmpty()) return;
    Entry e = new Entry(lyrics, syncedLrc, trackName, artistName);
    e.source = source;
    synchronized (CACHE_LOCK) {
      tombstones.remove(videoId);
      memCache.put(videoId, e);
      long revision = ++nextRevision;
      revisions.put(videoId, revision);
      // Queued inside the lock so this write follows any earlier delete or write for the same id
      // on the disk worker.
      DISK_EXEC.execute(() -> writeDisk(videoId, e, revision));
    }
  }

  static void putVerified(String videoId, LyricsFetchTask.Result result,
                          String queryArtist, String queryTitle, boolean manual) {
    if (videoId == null || result == null || result.lyrics == null || result.lyrics.isEmpty()) return;
    Entry e = new Entry(result.lyrics, result.syncedLrc, result.trackName, result.artistName);
    e.source = result.source;
    e.recordId = result.recordId;
    e.timingVerified = result.timingVerified;
    e.recordingDurationMs = result.recordingDurationMs;
    e.queryArtist = queryArtist;
    e.queryTitle = queryTitle;
    e.manual = manual;
    // ASR entries get the higher generation so usable accepts them without the manual flag.
    e.validationVersion = "yt-asr".equals(result.source)
      ? ASR_VALIDATION_VERSION : VALIDATION_VERSION;
    e.fetchedAt = System.currentTimeMillis();
    synchronized (CACHE_LOCK) {
      Entry old = memCache.get(videoId);
      // Preserve an explicit follow choice already stored.
      if (old != null) e.follow = old.follow;
      tombstones.remove(videoId);
      memCache.put(videoId, e);
      long revision = ++nextRevision;
      revisions.put(videoId, revision);
      DISK_EXEC.execute(() -> writeDisk(videoId, e, revision));
    }
  }

  private static byte[] readAllBytes(File f) {
    try (FileInputStream in = new FileInputStream(f)) {
      int size = (int) f.length();
      // Empty files and short reads both yield null, so a truncated file reads as a miss rather
      // than as partial JSON.
      if (size <= 0) return null;
      byte[] data = new byte[size];
      int off = 0;
      while (off < size) {
        int n = in.read(data, off, size - off);
        if (n < 0) break;
        off += n;
      }
      return off == size ? data : null;
    } catch (IOException e) {
      Logger.printStackTrace(e);
      return null;
    }
  }

  private static Entry readDisk(String videoId) {
    try {
      File f = fileFor(videoId);
      if (f == null || !f.exists()) return null;
      byte[] data = readAllBytes(f);
      if (data == null) return null;
      JSONObject o = new JSONObject(new String(data, StandardCharsets.UTF_8));
      String lyrics = o.optString("lyrics", null);
      // A file without lyrics counts as a miss, matching put, which never stores empty lyrics.
      if (lyrics == null || lyrics.isEmpty()) return null;
      String synced = o.has("syncedLrc") && !o.isNull("syncedLrc")
        ? o.optString("syncedLrc", null) : null;
      // Migrate to the sanitized synced lyrics.
      LyricsTimingStore.migrateSanitized(MainApplication.getContext(),
        videoId, synced, LyricsCleaner.cleanLrc(synced));
      // The constructor cleans the text again, so entries loaded from disk are sanitized like
      // freshly stored ones.
      Entry e = new Entry(lyrics,
        synced,
        o.has("trackName") && !o.isNull("trackName") ? o.optString("trackName", null) : null,
        o.has("artistName") && !o.isNull("artistName") ? o.optString("artistName", null) : null);
      if (o.has("source") && !o.isNull("source")) {
        e.source = o.optString("source", null);
      }
      if (o.has("follow") && !o.isNull("follow")) {
        e.follow = o.optBoolean("follow");
      }
      e.recordId = o.isNull("recordId") ? null : o.optString("recordId", null);
      e.queryArtist = o.isNull("queryArtist") ? null : o.optString("queryArtist", null);
      e.queryTitle = o.isNull("queryTitle") ? null : o.optString("queryTitle", null);
      if (o.has("timingVerified") && !o.isNull("timingVerified"))
        e.timingVerified = o.optBoolean("timingVerified");
      e.manual = o.optBoolean("manual", false);
      e.validationVersion = o.optInt("validationVersion", 0);
      e.fetchedAt = o.optLong("fetchedAt", 0);
      e.recordingDurationMs = o.optLong("recordingDurationMs", 0);
      e.lastRefreshAttempt = o.optLong("lastRefreshAttempt", 0);
      return e;
    } catch (Exception e) {
      try { Diagnostics.w("NeighbouringIslaBorderedAway: readDisk failed videoId=" + videoId + " err=" + e.getMessage()); } catch (Exception ignored) {}
      Logger.printStackTrace(e);
      return null;
    }
  }

  /**
   * File holding the rejected sources for this song, next to its cached lyrics file.
   */
  private static File rejFileFor(String videoId) {
    try {
      File f = fileFor(videoId);
      if (f == null) return null;
      // Replace the trailing ".json" extension with ".rej".
      String name = f.getName();
      // Drops the five-character ".json" suffix, e.g. "abc.json" becomes "abc.rej".
      return new File(f.getParentFile(), name.substring(0, name.length() - 5) + ".rej");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reject the cached entry by its result key and text fingerprint; without a
   * cached entry, reject the given key.
   */
  static void rejectCurrent(String videoId, String title) {
    Entry current = getMem(videoId);
    // With no cached entry, the title is stored as the rejection key as given.
    if (current == null) { rejectSource(videoId, title); return; }
    // Both keys are rejected, so the same text is also excluded when it comes back from a source
    // under another result key.
    rejectSource(videoId, resultKey(current.source, current.recordId, current.lyrics));
    rejectSource(videoId, textKey(current.lyrics));
  }

  /** Exactly reject one stable resultKey, not an entire provider. */
  static void rejectSource(String videoId, String key) {
    try {
      if (videoId == null || key == null || key.isEmpty()) return;
      Set<String> rej = rejectedSources(videoId);
      Set<String> updated = ConcurrentHashMap.newKeySet();
      updated.addAll(rej);
      updated.add(key);
      // The set is copied and swapped rather than mutated, so a caller still holding the previous
      // set never sees it change.
      rejected.put(videoId, updated);
      // Joined on the caller's thread so the disk task writes this snapshot, not whatever the map
      // holds when it runs.
      String joined = TextUtils.join(",", updated);
      DISK_EXEC.execute(() -> {
        try {
          File f = rejFileFor(videoId);
          if (f != null) {
            try (FileOutputStream o = new FileOutputStream(f)) {
              o.write(joined.getBytes(StandardCharsets.UTF_8));
            }
          }
        } catch (Exception ex) {
          try { Diagnostics.w("NeighbouringIslaBorderedAway: rejectSource write failed id=" + videoId + " err=" + ex.getMessage()); } catch (Exception ignored) {}
        }
      });
      Diagnostics.i("NeighbouringIslaBorderedAway: rejected source=" + key + " id=" + videoId);
    } catch (Exception e) {
      Logger.printStackTrace(e);
    }
  }

  static Set<String> rejectedSources(String videoId) {
    try {
      if (videoId == null) return Collections.emptySet();
      Set<String> cached = rejected.get(videoId);
      // A loaded set is cached even when empty or when no file exists, so the file is read at most
      // once per id.
      if (cached != null) return cached;
      Set<String> set = ConcurrentHashMap.newKeySet();
      File f = rejFileFor(videoId);
      if (f != null && f.exists()) {
        byte[] data = readAllBytes(f);
        if (data != null) {
          String content = new String(data, StandardCharsets.UTF_8);
          for (String part : content.split(",")) {
            part = part.trim();
            if (!part.isEmpty()) set.add(part);
          }
        }
      }
      rejected.put(videoId, set);
      return set;
    } catch (Exception e) {
      Logger.printStackTrace(e);
      return Collections.emptySet();
    }
  }

  /**
   * Apply the user's follow choice synchronously to the memory entry (if it exists)
   * and save it asynchronously.
   */
  static void setFollow(String videoId, boolean follow) {
    if (videoId == null) return;
    try {
      synchronized (CACHE_LOCK) {
        Entry e = memCache.get(videoId);
        if (e == null) return;
        e.follow = follow;
        Long current = revisions.get(videoId);
        // Same revision as the stored entry: this rewrite is dropped if the entry is replaced or
        // invalidated before it runs. With no mem entry the choice is not persisted at all.
        long revision = current == null ? 0L : current;
        DISK_EXEC.execute(() -> writeDisk(videoId, e, revision));
      }
    } catch (Exception ex) {
      try { Diagnostics.w("NeighbouringIslaBorderedAway: setFollow failed videoId=" + videoId + " err=" + ex.getMessage()); } catch (Exception ignored) {}
      Logger.printStackTrace(ex);
    }
  }

  private static void writeDisk(String videoId, Entry e, long revision) {
    try {
      // Writes queued under an older revision are skipped, so a slow write from an earlier put or
      // follow change cannot overwrite a newer entry or bring back an invalidated one.
      if (!isCurrentRevision(videoId, revision)) return;
      File f = fileFor(videoId);
      if (f == null) return;
      JSONObject o = new JSONObject();
      o.put("lyrics", e.lyrics);
      if (e.syncedLrc != null) o.put("syncedLrc", e.syncedLrc);
      if (e.trackName != null) o.put("trackName", e.trackName);
      if (e.artistName != null) o.put("artistName", e.artistName);
      if (e.source != null) o.put("source", e.source);
      if (e.follow != null) o.put("follow", e.follow.booleanValue());
      if (e.recordId != null) o.put("recordId", e.recordId);
      if (e.queryArtist != null) o.put("queryArtist", e.queryArtist);
      if (e.queryTitle != null) o.put("queryTitle", e.queryTitle);
      if (e.timingVerified != null) o.put("timingVerified", e.timingVerified.booleanValue());
      o.put("manual", e.manual);
      o.put("validationVersion", e.validationVersion);
      o.put("fetchedAt", e.fetchedAt);
      o.put("recordingDurationMs", e.recordingDurationMs);
      o.put("lastRefreshAttempt", e.lastRefreshAttempt);
      byte[] data = o.toString().getBytes(StandardCharsets.UTF_8);
      try (FileOutputStream out = new FileOutputStream(f)) {
        out.write(data);
      }
    } catch (Exception ex) {
      try { Diagnostics.w("NeighbouringIslaBorderedAway: writeDisk failed videoId=" + videoId + " err=" + ex.getMessage()); } catch (Exception ignored) {}
      Logger.printStackTrace(ex);
    }
  }

}
