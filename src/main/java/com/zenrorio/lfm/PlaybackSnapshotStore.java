/*
 * Saves the current playback queue and position into two JSON files in the app's files directory,
 * and later rebuilds a playable queue from them. save and saveSync read the player and the
 * PlaylistManager queue on the calling thread. writeSnapshot then runs either inline or on a
 * single background thread: it rewrites the track file only when the track signature changed, and
 * writes the position file on every run, each through a temp-file rename. restore checks the
 * position file's schema and age before reading the track file, rebuilds each track against media
 * library lookups, and returns media items with a start index mapped and clamped into the rebuilt
 * list. clear bumps a generation counter so writes captured before it are dropped, and a sequence
 * counter stops an older queued write from overwriting a newer one.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists and restores the full playback queue (tracks + playlist_id +
 * current_index + position_ms + play_when_ready) to JSON files in the
 * app's private storage. We debounce the write to avoid thrashing the
 * disk during active playback.
 */
public final class PlaybackSnapshotStore {
    /**
     * Written into both files. restore reads a pair only when the position file's schema is this
     * value or LEGACY_DEDUP_SCHEMA, and the track file's schema equals it.
     */
    private static final int SCHEMA = 4;
    /**
     * Legacy SharedPreferences key, removed on restore.
     */
    private static final String LEGACY_PREF_KEY = "playback_snapshot_v1";
    /**
     * Schema whose track list is deduplicated by video id on restore.
     */
    private static final int LEGACY_DEDUP_SCHEMA = 3;

    /**
     * 604800000 ms is seven days. A position file whose saved_at_ms is older than this makes
     * restore clear both files, and makes peekPosition return null. A missing or zero saved_at_ms
     * skips the age check entirely.
     */
    private static final long MAX_AGE_MS = 604800000L;

    /**
     * Non-forced saves within this many milliseconds of the last accepted save are skipped. For
     * example, with the last save at 10000, a call at 12500 returns early while a call at 13000
     * proceeds.
     */
    private static final long MIN_SAVE_INTERVAL_MS = 3000L;

    private PlaybackSnapshotStore() {
    }

    /**
     * Wall-clock time of the last save request that passed the throttle. It is set on the calling
     * thread before the write is queued, so a write later dropped still counts. clear resets it to
     * 0 so the next save is never throttled.
     */
    private static final AtomicLong lastSaveMs = new AtomicLong(0L);

    /**
     * Signature of the track list last written to disk, compared in writeSnapshot to skip
     * rewriting an unchanged list. Null after clear, so the next write always rewrites the track
     * file.
     */
    private static volatile String lastTracksSig = null;

    /**
     * Incremented by every clear. Each save captures the value, and writeSnapshot discards the
     * write if it has changed since, so a save captured before clear cannot recreate the files
     * afterwards.
     */
    private static final java.util.concurrent.atomic.AtomicLong clearGen = new java.util.concurrent.atomic.AtomicLong(0L);

    /**
     * Increasing number assigned on the calling thread to each save that passes the throttle, so
     * ordering follows call order rather than execution order.
     */
    private static final java.util.concurrent.atomic.AtomicLong saveSeq = new java.util.concurrent.atomic.AtomicLong(0L);

    /**
     * Highest sequence number whose position file was written. Writes at or below it are ignored,
     * so queued async saves cannot overwrite a newer saveSync that ran ahead of them.
     */
    private static final java.util.concurrent.atomic.AtomicLong lastWrittenSeq = new java.util.concurrent.atomic.AtomicLong(0L);

    /**
     * A single worker thread runs queued writes one at a time, in submission order.
     */
    private static final java.util.concurrent.ExecutorService saveExecutor = java.util.concurrent.Executors
            .newSingleThreadExecutor(r -> new Thread(r, "myt-snapshot"));

    /**
     * Holds the track list only; writeSnapshot rewrites it only when the track signature changes.
     */
    private static final String TRACKS_FILE = "playback_tracks.json";

    /**
     * Holds schema, saved time, playlist id, optional session token, current index, position and
     * play-when-ready. It is rewritten on every accepted save.
     */
    private static final String POS_FILE = "playback_pos.json";

    /**
     * Any other value is rejected, including 0, which optInt returns when the schema key is
     * absent.
     */
    private static boolean canReadSchema(int schema) {
        return schema == SCHEMA || schema == LEGACY_DEDUP_SCHEMA;
    }

    /**
     * Deletes both files and resets the throttle and signature, so the next save writes everything
     * afresh. It returns quietly on a null context and logs any failure instead of throwing.
     */
    public static void clear(Context context) {
        if (context == null)
            return;
        try {
            // The generation is bumped before taking the lock. A write already past its generation
            // check holds the class lock (writeSnapshot is static synchronized), so this block
            // waits for it and then deletes its output. Any write that checks later sees the new
            // generation and returns.
            clearGen.incrementAndGet();
            boolean tracksDeleted, posDeleted;
            synchronized (PlaybackSnapshotStore.class) {
                tracksDeleted = false;
                posDeleted = false;
                try {
                    // File.delete returns false when the file does not exist; the flags only feed
                    // the log line.
                    tracksDeleted = new File(context.getFilesDir(), TRACKS_FILE).delete();
                } catch (Exception ignored) {
                }
                try {
                    posDeleted = new File(context.getFilesDir(), POS_FILE).delete();
                } catch (Exception ignored) {
                }
            } // synchronized
            // Reset only after the deletions, so a save arriving next is neither throttled nor
            // skips the track file because of a matching old signature.
            lastSaveMs.set(0L);
            lastTracksSig = null;
            try {
                Diagnostics
                        .d("ModernFeaturingAtkinsDedesHluzonensis: cleared tracksDel=" + tracksDeleted + " posDel=" + posDeleted);
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            try {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: clear failed: " + e.getMessage());
            } catch (Exception ignored2) {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: clear failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Builds one entry per track in the form "videoId:flags,". The first flag is 'm' for
     * fromMissingLocal, the second 'w' for missingStreamWifiOnly, and '-' otherwise. For example,
     * track a with only the missing-local flag and a plain track b give "a:m-,b:--,". Null tracks
     * and tracks without an id are skipped, and title or thumbnail changes do not alter it.
     * Returns null on any exception, including a null list.
     */
    @Nullable
    private static String computeTracksSig(List<QueueTrack> tracks) {
        try {
            // The capacity is only an estimate of twelve characters per track; the builder grows
            // as needed.
            StringBuilder sb = new StringBuilder(tracks.size() * 12);
            for (QueueTrack t : tracks) {
                if (t == null || t.videoID == null)
                    continue;
                sb.append(t.videoID).append(':')
                        .append(t.fromMissingLocal ? 'm' : '-')
                        .append(t.missingStreamWifiOnly ? 'w' : '-')
                        .append(',');
            }
            return sb.toString();
        } catch (Exception e) {
            try {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: computeTracksSig failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: computeTracksSig failed");
            }
            return null;
        }
    }

    /**
     * Reads only the position file, applying the same schema and age checks as restore but never
     * clearing files or opening the track file. current_index is returned as saved, clamped to at
     * least 0, and not mapped through dropped or collapsed tracks or the restore window. Any
     * failure yields null.
     */
    @Nullable
    public static PositionSnapshot peekPosition(Context context) {
        if (context == null)
            return null;
        try {
            String raw = readFile(context, POS_FILE);
            if (raw == null || raw.isEmpty()) {
                return null;
            }
            JSONObject root = new JSONObject(raw);
            int schema = root.optInt("schema", 0);
            if (!canReadSchema(schema)) {
                try {
                    Diagnostics
                            .w("ModernFeaturingAtkinsDedesHluzonensis: peekPos schema mismatch");
                } catch (Exception ignored) {
                }
                return null;
            }
            long savedAt = root.optLong("saved_at_ms", 0L);
            // Both currentTimeMillis calls use the wall clock, so a clock moved backwards makes
            // the difference negative and the snapshot counts as fresh.
            if (savedAt > 0L && System.currentTimeMillis() - savedAt > MAX_AGE_MS) {
                try {
                    Diagnostics
                            .w("ModernFeaturingAtkinsDedesHluzonensis: peekPos stale "
                                    + ((System.currentTimeMillis() - savedAt) / 3600000) + "h");
                } catch (Exception ignored) {
                }
                return null;
            }
            int idx = Math.max(0, root.optInt("current_index", 0));
            long posMs = Math.max(0L, root.optLong("position_ms", 0L));
            long pid = root.optLong("playlist_id", -1L);
            // A stored token survives only if persistableSessionToken accepts it together with the
            // stored playlist id.
            String token = persistableSessionToken(pid,
                    root.has("session_token") ? root.optString("session_token") : null);
            return new PositionSnapshot(idx, posMs, pid, token);
        } catch (Exception e) {
            try {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: peekPos failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: peekPos failed");
            }
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Only the exact pair of playlist id -1 and token "listening-stats" is kept; every other
     * combination yields null. For example, (-1, "listening-stats") returns the token, while (5,
     * "listening-stats") or (-1, "other") return null. Save and both restore paths pass through
     * here, so no other token is ever written or returned.
     */
    static @Nullable String persistableSessionToken(long pid, @Nullable String token) {
        return (pid == -1L && "listening-stats".equals(token))
                ? "listening-stats"
                : null;
    }

    /**
     * Returns the whole file as a UTF-8 string, or null when the file is missing or reading fails;
     * an empty file gives "".
     */
    @Nullable
    private static String readFile(Context context, String name) {
        File f = new File(context.getFilesDir(), name);
        if (!f.exists())
            return null;
        try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
            // Initial capacity is capped at 64 KiB, but the stream grows, so larger files are
            // still read in full.
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(
                    (int) Math.min(f.length(), 65536));
            byte[] buf = new byte[4096];
            int n;
            // With a non-empty buffer, read returns -1 only at end of file, which ends the loop.
            while ((n = fis.read(buf)) > 0)
                baos.write(buf, 0, n);
            // Decoded as UTF-8 to match the encoding writeAtomic uses.
            return baos.toString(java.nio.charset.StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            try {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: read " + name + " failed: "
                                + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: read failed");
            }
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Turns one saved track object into a QueueTrack, looking up both library maps by video id. A
     * library entry counts as present only when its uri exists according to MediaFileUtils. An
     * entry with both title and yt_url becomes a VideoTrack-backed track keeping only the present
     * local entries, plus the two saved flags. Without those fields it falls back to library
     * metadata alone. Returns null when the id is missing, nothing usable is found, or an
     * exception occurs.
     */
    @Nullable
    private static QueueTrack rebuildTrack(Context context, JSONObject o,
            Map<String, LocalTrack> audioByVideoId,
            Map<String, LocalTrack> videoByVideoId) {
        try {
            // With a null fallback, optString returns null when video_id is absent, so absent and
            // empty ids are both rejected.
            String videoId = o.optString("video_id", null);
            if (videoId == null || videoId.isEmpty())
                return null;

            LocalTrack audioMeta = audioByVideoId != null ? audioByVideoId.get(videoId) : null;
            LocalTrack videoMeta = videoByVideoId != null ? videoByVideoId.get(videoId) : null;
            boolean audioExists = audioMeta != null && audioMeta.uri != null
                    && MediaFileUtils.isExists(context, audioMeta.uri);
            boolean videoExists = videoMeta != null && videoMeta.uri != null
                    && MediaFileUtils.isExists(context, videoMeta.uri);

            String title = o.optString("title", null);
            String yt = o.optString("yt_url", null);
            // Empty strings count as missing, so both title and yt_url must be non-empty to take
            // this path.
            if (title != null && !title.isEmpty() && yt != null && !yt.isEmpty()) {
                String channel = o.optString("channel", "");
                String thumb = o.optString("thumb", "");
                VideoTrack info = new VideoTrack(
                        context,
                        title,
                        channel,
                        thumb,
                        yt,
                        videoId,
                        audioExists,
                        videoExists);
                // A library entry whose file no longer exists is passed as null rather than as a
                // stale entry.
                LocalTrack keptAudio = audioExists ? audioMeta : null;
                LocalTrack keptVideo = videoExists ? videoMeta : null;
                QueueTrack t = new QueueTrack(info, context, keptAudio, keptVideo);
                t.fromMissingLocal = o.optBoolean("missing_local", false);
                t.missingStreamWifiOnly = o.optBoolean("missing_wifi", false);
                return t;
            }

            // Without title and URL, the audio entry is preferred over the video entry. The
            // existence results computed above do not gate this path.
            LocalTrack surviving = audioMeta != null ? audioMeta : videoMeta;
            if (surviving != null) {
                return new QueueTrack(surviving, context);
            }

            try {
                Diagnostics
                        .d("ModernFeaturingAtkinsDedesHluzonensis: rebuildTrack drop id=" + videoId
                                + " (no metadata + no MediaStore match)");
            } catch (Exception ignored) {
            }
            return null;
        } catch (Exception e) {
            try {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: rebuildTrack failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: rebuildTrack failed");
            }
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Rebuilds the saved queue in several steps. It reads the position file, rejects an unknown
     * schema or a stale snapshot by clearing both files, then reads the track file and requires
     * the same schema. Each track is rebuilt against library lookups, legacy duplicates are
     * collapsed, and the saved index is mapped into the new list. A missing track file, an empty
     * track array, or all tracks dropped return null without clearing the files. Returns null on
     * any exception.
     */
    @Nullable
    public static RestoreResult restore(Context context) {
        if (context == null)
            return null;

        try {
            // The legacy preference key is removed on every call, whatever the outcome of the
            // restore.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .remove(LEGACY_PREF_KEY)
                    .apply();
        } catch (Exception ignored) {
        }

        try {
            String posRaw = readFile(context, POS_FILE);
            if (posRaw == null || posRaw.isEmpty()) {
                try {
                    Diagnostics
                            .d("ModernFeaturingAtkinsDedesHluzonensis: no pos file — nothing to restore");
                } catch (Exception ignored) {
                }
                return null;
            }
            // The position file is parsed first because its schema and saved time decide whether
            // anything is restored at all.
            JSONObject posRoot = new JSONObject(posRaw);
            int schema = posRoot.optInt("schema", 0);
            if (!canReadSchema(schema)) {
                try {
                    Diagnostics
                            .w("ModernFeaturingAtkinsDedesHluzonensis: pos schema mismatch — clearing");
                } catch (Exception ignored) {
                }
                clear(context);
                return null;
            }
            long savedAt = posRoot.optLong("saved_at_ms", 0L);
            if (savedAt > 0L && System.currentTimeMillis() - savedAt > MAX_AGE_MS) {
                try {
                    Diagnostics
                            .w("ModernFeaturingAtkinsDedesHluzonensis: stale ("
                                    + ((System.currentTimeMillis() - savedAt) / 3600000) + "h) — clearing");
                } catch (Exception ignored) {
                }
                clear(context);
                return null;
            }

            String trackRaw = readFile(context, TRACKS_FILE);
            if (trackRaw == null || trackRaw.isEmpty())
                return null;
            JSONObject trackRoot = new JSONObject(trackRaw);
            // The two files must carry the same schema. A pair that disagrees, such as position 4
            // with tracks 3, is discarded and both files are deleted.
            if (trackRoot.optInt("schema", 0) != schema) {
                try {
                    Diagnostics
                            .w("ModernFeaturingAtkinsDedesHluzonensis: tracks schema mismatch — clearing");
                } catch (Exception ignored) {
                }
                clear(context);
                return null;
            }
            JSONArray arr = trackRoot.optJSONArray("tracks");
            if (arr == null || arr.length() == 0)
                return null;

            // Times the two library lookups together; the result is logged only when it exceeds
            // 400 ms.
            final long t0 = SystemClock.elapsedRealtime();
            Map<String, LocalTrack> audioMeta;
            Map<String, LocalTrack> videoMeta;
            // 0 = audio entries, 1 = video entries
            try {
                // A failing lookup falls back to an empty map, so restore continues and tracks
                // then depend on their saved metadata alone.
                audioMeta = MediaLibrary.getInstance()
                        .getAllByVideoId(context, 0);
            } catch (Exception e) {
                Logger.printStackTrace(e);
                audioMeta = java.util.Collections.emptyMap();
            }
            try {
                videoMeta = MediaLibrary.getInstance()
                        .getAllByVideoId(context, 1);
            } catch (Exception e) {
                Logger.printStackTrace(e);
                videoMeta = java.util.Collections.emptyMap();
            }
            final long batchMs = SystemClock.elapsedRealtime() - t0;
            if (batchMs > 400L) {
                try {
                    Diagnostics
                            .d("ModernFeaturingAtkinsDedesHluzonensis: restore MediaStore batch slow: "
                                    + batchMs + "ms audio=" + audioMeta.size() + " video=" + videoMeta.size());
                } catch (Exception ignored) {
                }
            }

            List<QueueTrack> tracks = new ArrayList<>(arr.length());
            List<MediaItem> items = new ArrayList<>(arr.length());

            // seenIdx maps a video id to its slot in the rebuilt list and is used only for the
            // legacy schema. oldToNew maps each saved array position to a rebuilt slot, so the
            // saved current_index can be translated after drops and collapses.
            java.util.HashMap<String, Integer> seenIdx = new java.util.HashMap<>();
            java.util.HashMap<Integer, Integer> oldToNew = new java.util.HashMap<>();
            int dropped = 0;
            int dupCollapsed = 0;
            // Worked example with the legacy schema, saved entries [A, B, A, C], and C failing to
            // rebuild. The result is the list [A, B] with oldToNew {0→0, 1→1, 2→0}; position 3 has
            // no mapping.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    dropped++;
                    continue;
                }
                QueueTrack t = rebuildTrack(context, o, audioMeta, videoMeta);
                if (t == null) {
                    dropped++;
                    continue;
                }
                // Only the legacy schema collapses repeated ids onto their first occurrence. Under
                // the current schema, repeated ids remain separate queue entries.
                if (schema == LEGACY_DEDUP_SCHEMA && t.videoID != null) {
                    Integer prev = seenIdx.get(t.videoID);
                    if (prev != null) {
                        // A duplicate maps to its earlier kept slot, so a saved index pointing at
                        // the duplicate lands on the first copy.
                        oldToNew.put(i, prev);
                        dupCollapsed++;
                        continue;
                    }
                    seenIdx.put(t.videoID, tracks.size());
                }
                // Only kept tracks get a mapping here; dropped entries get none.
                oldToNew.put(i, tracks.size());
                tracks.add(t);
                items.add(QueueController.buildMediaItem(t));
            }
            if (items.isEmpty()) {
                try {
                    Diagnostics
                            .w("ModernFeaturingAtkinsDedesHluzonensis: restore got 0 tracks (dropped="
                                    + dropped + ")");
                } catch (Exception ignored) {
                }
                return null;
            }

            // A saved index that points at a dropped entry, or has no mapping, falls back to 0.
            // The result is then clamped into the range 0 to size-1.
            Integer mapped = oldToNew.get(posRoot.optInt("current_index", 0));
            int safeIdx = mapped != null ? mapped : 0;
            int idx = Math.max(0, Math.min(safeIdx, items.size() - 1));
            long posMs = Math.max(0L, posRoot.optLong("position_ms", 0L));
            long pid = posRoot.optLong("playlist_id", -1L);
            String statsToken = persistableSessionToken(pid,
                    posRoot.has("session_token") ? posRoot.optString("session_token") : null);
            boolean isStatsQueue = statsToken != null;
            // A queue longer than 2000 is cut to a 2000-item window. The window starts 250 items
            // before the start index where possible, and is shifted back so it never runs past the
            // end of the list. For 3000 items and index 1000, the offset is min(750, 1000) = 750,
            // the window is 750–2750, and the index becomes 250. For index 2900, the offset is
            // 1000 and the index becomes 1900. For index 100, the offset clamps to 0.
            if (items.size() > 2000) {
                int winOffset = Math.min(idx - 250,
                        items.size() - 2000);
                winOffset = Math.max(0, winOffset);
                int winEnd = winOffset + 2000;
                try {
                    Diagnostics
                            .i("ModernFeaturingAtkinsDedesHluzonensis: restore capped " + items.size() + " -> "
                                    + 2000
                                    + " start=" + winOffset + " idx=" + idx);
                } catch (Exception ignored) {
                }
                // Copying the subList views gives standalone lists sized to the window, with media
                // items and tracks still aligned position for position.
                items = new ArrayList<>(items.subList(winOffset, winEnd));
                tracks = new ArrayList<>(tracks.subList(winOffset, winEnd));
                idx -= winOffset;
            }

            try {
                Diagnostics
                        .i("ModernFeaturingAtkinsDedesHluzonensis: restore size=" + items.size()
                                + " dropped=" + dropped
                                + " dupCollapsed=" + dupCollapsed + " idx=" + idx + " pos=" + posMs
                                + " pid=" + pid + " statsQueue=" + isStatsQueue);
            } catch (Exception ignored) {
            }

            // The position is clamped only at 0, not to the length of the start track.
            return new RestoreResult(items, tracks, idx, posMs, pid, statsToken);
        } catch (Exception e) {
            try {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: restore failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: restore failed");
            }
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Queues the write on the background thread and returns at once; force bypasses the throttle
     * and always logs.
     */
    public static void save(Context context, @Nullable Player player, long playlistId, boolean force) {
        saveInternal(context, player, playlistId, force, false);
    }

    /**
     * Captures the queue copy, index, position, play-when-ready, generation and sequence on the
     * calling thread. The write, inline or queued, then uses only these captured values and never
     * touches the Player. Any exception is logged and swallowed.
     */
    private static void saveInternal(Context context,
            @Nullable Player player,
            long playlistId,
            boolean force,
            boolean synchronous) {
        if (context == null || player == null)
            return;
        try {
            List<QueueTrack> tracks = PlaylistManager
                    .getInstance().getTracks();
            // An empty queue returns before the throttle is touched, leaving existing files in
            // place.
            if (tracks == null || tracks.isEmpty())
                return;
            long now = System.currentTimeMillis();
            // The throttle uses the wall clock, and the timestamp is recorded before the write
            // runs, so a write later dropped or failing still blocks saves for the interval.
            if (!force && now - lastSaveMs.get() < MIN_SAVE_INTERVAL_MS)
                return;
            lastSaveMs.set(now);

            // A shallow copy, so later changes to the manager's list do not alter what the
            // background write sees.
            final List<QueueTrack> snapTracks = new ArrayList<>(tracks);

            int idxTop = Math.max(0, player.getCurrentMediaItemIndex());
            int idx = idxTop;
            try {
                // The player's list and the manager's list may differ, so the index is re-derived
                // by matching the same occurrence of the current video id. For example, player [A,
                // B, A] at index 2 counts occ = 2, and queue [B, A, C, A] then resolves to index
                // 3. With too few matches, or on any exception, the player's index is kept.
                String cur = QueueController.videoIdOf(player.getCurrentMediaItem());
                if (cur != null) {
                    // Map the player's n-th occurrence of this video id to the same occurrence in the queue
                    int occ = 0;
                    for (int i = 0; i <= idxTop && i < player.getMediaItemCount(); i++) {
                        if (cur.equals(QueueController.videoIdOf(player.getMediaItemAt(i))))
                            occ++;
                    }
                    for (int i = 0; i < snapTracks.size(); i++) {
                        QueueTrack t = snapTracks.get(i);
                        if (t != null && cur.equals(t.videoID)) {
                            if (--occ == 0) {
                                idx = i;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            final int finalIdx = idx;
            // A negative player position is saved as 0.
            final long posMs = Math.max(0L, player.getCurrentPosition());
            final boolean playNow = player.getPlayWhenReady();

            // Taken here, not inside the task, so a clear or a newer save that happens before the
            // write runs can be detected by it.
            final long myGen = clearGen.get();
            final long mySeq = saveSeq.incrementAndGet();

            // The queued task keeps the application context rather than the caller's context,
            // falling back to the caller's when none is available.
            final Context ctx = context.getApplicationContext() != null
                    ? context.getApplicationContext()
                    : context;
            final long finalPlaylistId = playlistId;
            // The token is filtered before writing, so only the listening-stats pairing ever
            // reaches disk.
            final String statsToken = persistableSessionToken(playlistId,
                    PlaylistManager.getInstance().getSessionToken());
            // The synchronous path writes on the calling thread. Because writeSnapshot is
            // synchronized, it first waits for any write already running on the background thread.
            if (synchronous) {
                writeSnapshot(ctx,
                        snapTracks,
                        finalPlaylistId,
                        statsToken,
                        force,
                        now,
                        finalIdx,
                        posMs,
                        playNow,
                        myGen,
                        mySeq);
            } else {
                saveExecutor.execute(() -> writeSnapshot(ctx,
                        snapTracks,
                        finalPlaylistId,
                        statsToken,
                        force,
                        now,
                        finalIdx,
                        posMs,
                        playNow,
                        myGen,
                        mySeq));
            }
        } catch (Exception e) {
            try {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: save failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: save failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Same as save, but the files are written before this returns. Queued async saves with lower
     * sequence numbers are then skipped when they run.
     */
    public static void saveSync(Context context, @Nullable Player player, long playlistId, boolean force) {
        saveInternal(context, player, playlistId, force, true);
    }

    /**
     * Writes the content to a .tmp sibling, syncs it to disk, then renames it over the target, so
     * a reader sees either the old or the new complete file. If the rename fails, the target is
     * deleted and the rename retried once. A second failure removes the temp file and throws
     * IOException to the caller. A failing sync is ignored.
     */
    private static void writeAtomic(Context context, String name, String content) throws Exception {
        File dir = context.getFilesDir();
        File target = new File(dir, name);
        File tmp = new File(dir, name + ".tmp");
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
            fos.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            try {
                fos.getFD().sync();
            } catch (Exception ignored) {
            }
        }
        if (!tmp.renameTo(target)) {
            try {
                Diagnostics
                        .d("ModernFeaturingAtkinsDedesHluzonensis: rename retry needed file=" + name);
            } catch (Exception ignored2) {
            }
            try {
                target.delete();
            } catch (Exception ignored2) {
            }
            if (!tmp.renameTo(target)) {
                try {
                    tmp.delete();
                } catch (Exception ignored3) {
                }
                throw new IOException("rename failed: " + tmp + " -> " + target);
            }
        }
    }

    /**
     * Runs under the class lock it shares with clear's deletion block. A write is dropped if clear
     * ran since capture, or if a newer save has already written. Otherwise the track file is
     * rewritten only when its signature changed, and the position file is written every time.
     * Exceptions are logged and swallowed, leaving the signature and sequence unchanged.
     */
    private static synchronized void writeSnapshot(Context context,
            List<QueueTrack> tracks,
            long playlistId,
            @Nullable String sessionToken,
            boolean force,
            long savedAtMs,
            int currentIndex,
            long positionMs,
            boolean playWhenReady,
            long gen,
            long seq) {
        try {
            if (gen != clearGen.get())
                return;
            if (seq <= lastWrittenSeq.get())
                return;

            String sig = computeTracksSig(tracks);
            // A null signature counts as unchanged, so only the position file is written in that
            // case.
            boolean tracksChanged = sig != null && !sig.equals(lastTracksSig);
            if (tracksChanged) {
                JSONArray trackArr = new JSONArray();
                // Tracks without a video id are left out, matching computeTracksSig, so the
                // signature describes exactly what was written.
                for (QueueTrack t : tracks) {
                    if (t == null || t.videoID == null || t.videoID.isEmpty())
                        continue;
                    JSONObject o = new JSONObject();
                    o.put("video_id", t.videoID);
                    if (t.title != null)
                        o.put("title", t.title);
                    if (t.desc != null)
                        o.put("channel", t.desc);
                    if (t.thumbnail != null)
                        o.put("thumb", t.thumbnail);
                    if (t.youtubeURL != null)
                        o.put("yt_url", t.youtubeURL);
                    o.put("is_local", t.isLocal);
                    if (t.fromMissingLocal)
                        o.put("missing_local", true);
                    if (t.missingStreamWifiOnly)
                        o.put("missing_wifi", true);
                    trackArr.put(o);
                }
                // If no track has an id, nothing at all is written, and neither the signature nor
                // the written sequence advances.
                if (trackArr.length() == 0)
                    return;

                JSONObject tRoot = new JSONObject();
                tRoot.put("schema", SCHEMA);
                tRoot.put("tracks", trackArr);
                writeAtomic(context, TRACKS_FILE, tRoot.toString());
                // Stored only after a successful write, so a failed write makes the next save try
                // the track file again.
                lastTracksSig = sig;
            }

            JSONObject pRoot = new JSONObject();
            pRoot.put("schema", SCHEMA);
            pRoot.put("saved_at_ms", savedAtMs);
            pRoot.put("playlist_id", playlistId);
            if (sessionToken != null) {
                pRoot.put("session_token", sessionToken);
            }
            // Tracks without a video id are not written, so the saved index skips them too.
            int savedIndex = currentIndex;
            // Example: for tracks [A, no-id, B, C] with current index 3, one skipped entry
            // precedes it, so savedIndex becomes 2. That is C's slot in the written array [A, B,
            // C].
            for (int i = 0; i < currentIndex && i < tracks.size(); i++) {
                QueueTrack qt = tracks.get(i);
                if (qt == null || qt.videoID == null || qt.videoID.isEmpty())
                    savedIndex--;
            }
            pRoot.put("current_index", savedIndex);
            pRoot.put("position_ms", positionMs);
            pRoot.put("play_when_ready", playWhenReady);
            // Written even when the track list is unchanged, so a position change alone rewrites
            // only this small file.
            writeAtomic(context, POS_FILE, pRoot.toString());
            // Recorded only after both files are written, so a failure leaves older queued writes
            // still eligible.
            lastWrittenSeq.set(seq);

            // The verbose log reports the unadjusted player-derived index, not savedIndex.
            if (tracksChanged || force) {
                try {
                    Diagnostics
                            .v("ModernFeaturingAtkinsDedesHluzonensis: save idx=" + currentIndex
                                    + " pos=" + positionMs
                                    + " pwr=" + playWhenReady
                                    + " tracksRewrote=" + tracksChanged
                                    + " force=" + force);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            try {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: save failed: " + e.getMessage());
            } catch (Exception ignored2) {
                Diagnostics
                        .w("ModernFeaturingAtkinsDedesHluzonensis: save failed");
            }
            Logger.printStackTrace(e);
        }
    }

    /**
     * mediaItems and tracks are parallel lists of equal length, built together in restore.
     * startIndex is a valid index into both.
     */
    public static final class RestoreResult {

        /**
         * Build a {@link MediaSession.MediaItemsWithStartPosition} from the
         * restored items, start index and start position.
         */
        public MediaSession.MediaItemsWithStartPosition toMediaItemsWithStartPosition() {
            return new MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs);
        }

        /**
         * The item at each position was built by QueueController from the track at the same
         * position.
         */
        public final List<MediaItem> mediaItems;
        public final List<QueueTrack> tracks;
        public final int startIndex;
        public final long startPositionMs;
        /**
         * -1 when the position file has no playlist_id.
         */
        public final long playlistId;

        /**
         * Either "listening-stats", paired with playlist id -1, or null.
         */
        @Nullable
        public final String sessionToken;

        RestoreResult(List<MediaItem> mediaItems, List<QueueTrack> tracks,
                int startIndex, long startPositionMs, long playlistId, @Nullable String sessionToken) {
            this.mediaItems = mediaItems;
            this.tracks = tracks;
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
            this.playlistId = playlistId;
            this.sessionToken = sessionToken;
        }
    }

    /**
     * Raw values from the position file as read by peekPosition. startIndex is the saved index,
     * not mapped to a rebuilt queue, and sessionToken follows the same listening-stats rule.
     */
    public static final class PositionSnapshot {
        public final int startIndex;
        public final long startPositionMs;
        public final long playlistId;
        @Nullable
        public final String sessionToken;

        public PositionSnapshot(int startIndex, long startPositionMs, long playlistId, @Nullable String sessionToken) {
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
            this.playlistId = playlistId;
            this.sessionToken = sessionToken;
        }
    }
}
