package com.zenrorio.lfm;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ShuffleOrder;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Anti-clump shuffle permutation builder.
 *
 * <p>Builds a shuffle order that keeps tracks of the same artist apart and tries to avoid
 * back-to-back tracks with the same title, then installs it on the player as a fixed
 * {@link ShuffleOrder.DefaultShuffleOrder}. The build runs on a background worker; the
 * install happens on the main thread.</p>
 *
 * <p>Each track gets a fuzzy artist key ({@link #clumpKey}) and title key
 * ({@link #titleKey}). The permutation walks a Fenwick tree of per-artist-group counts and
 * picks randomly among the groups other than the previous one. If only the previous group
 * has tracks left, the clump is accepted rather than stalling.</p>
 */
public final class AntiClumpShuffle {

    private AntiClumpShuffle() {}

    /** How many random candidates to try before accepting a same-title neighbour. */
    private static final int TITLE_DODGE_ATTEMPTS = 8;

    /**
     * Matches one bracketed span with no bracket inside, and any opener pairs with any closer. For
     * example "song (live)" loses "(live)".
     */
    private static final Pattern BRACKETS = SafeRegex.compile("[(\\[{][^)\\]}]*[)\\]}]");
    private static final Pattern COMBINING_MARKS = SafeRegex.compile("\\p{M}+");
    private static final Pattern NON_ALNUM = SafeRegex.compile("[^a-z0-9]+");

    /** Single-thread executor for the reroll. One reroll at a time is enough. */
    private static final ThreadPoolExecutor REROLL_EXECUTOR = newRerollExecutor();

    /**
     * The reroll runnable currently queued or running, or {@code null} if idle. A newer
     * reroll removes a still-queued older one from the executor, see
     * {@link #installAntiClumpedOrder}.
     */
    private static final AtomicReference<Runnable> PENDING_REROLL = new AtomicReference<>();

    /**
     * Bound to the main looper, so everything posted here runs on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Per-key memo of {@link #normalize}. Access-ordered (LRU) and capped at
     * {@link #NORMALIZE_MEMO_MAX} entries. See [#normalizeUncached].
     */
    private static final LinkedHashMap<String, String> NORMALIZE_MEMO =
            new LinkedHashMap<String, String>(256, 0.75f, true) {
                // The map is access-ordered, so the eldest entry is the least recently read. Once
                // the map passes the cap, that entry is evicted.
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > NORMALIZE_MEMO_MAX;
                }
            };

    /**
     * A compile-time constant, so it is inlined and can be used above its own declaration.
     */
    private static final int NORMALIZE_MEMO_MAX = 4096;

    /**
     * Builds an anti-clumped permutation for the player's current queue off the main thread,
     * then installs it on {@code ex} from main. The install is dropped when
     * {@code stillCurrent} says playback moved on, or when the queue length changed while the
     * reroll was in flight.
     *
     * @param ex           the live player; nothing happens on null or a queue shorter than 2
     * @param seed         seed for the permutation
     * @param stillCurrent checked on main before installing, to drop stale rerolls
     */
    public static void installAntiClumpedOrder(final ExoPlayer ex, final long seed,
                                               final BooleanSupplier stillCurrent) {
        if (ex == null) return;
        // Fewer than two items leaves nothing to reorder.
        final int count = ex.getMediaItemCount();
        if (count < 2) return;
        final long tStart = System.nanoTime();
        try {
            Diagnostics.v("Shuffle: reroll begin len=" + count);
        } catch (Exception ignored) { }
        // Read the queue's tags once, on the calling thread, so the worker only sees this snapshot.
        final List<QueueTrack> tags = new ArrayList<>(count);
        // An item without a local configuration or tag, or any exception here, leaves a null slot,
        // which later becomes a group of its own.
        for (int i = 0; i < count; i++) {
            QueueTrack track = null;
            try {
                MediaItem mi = ex.getMediaItemAt(i);
                if (mi != null && mi.localConfiguration != null) {
                    // A tag of another type throws here; the exception is caught and the slot
                    // stays null.
                    track = (QueueTrack) mi.localConfiguration.tag;
                }
            } catch (Exception ignored) { /* tag slot stays null */ }
            tags.add(track);
        }
        try {
            // A lambda cannot refer to itself, so the runnable reaches its own reference through
            // this one-element array.
            final Runnable[] selfRef = new Runnable[1];
            final Runnable request = () -> {
                // Clears the pending slot only if no newer reroll has replaced it. A running task
                // can no longer be removed from the executor, so it must leave the slot.
                PENDING_REROLL.compareAndSet(selfRef[0], null);
                try {
                    List<String> artistKeys = new ArrayList<>(count);
                    List<String> titleKeys  = new ArrayList<>(count);
                    for (QueueTrack track : tags) {
                        try { artistKeys.add(clumpKey(track)); } catch (Exception e) { artistKeys.add(null); }
                        try { titleKeys.add(titleKey(track)); }   catch (Exception e) { titleKeys.add(null); }
                    }
                    // With no repeated artist or title key there is nothing to spread apart,
                    // so a plain uniform shuffle is used instead.
                    int artistGroups = countMultiGroups(artistKeys);
                    int titleGroups = countMultiGroups(titleKeys);
                    final ShuffleOrder order;
                    final String outcome;
                    // Two tracks also take the uniform path.
                    if ((artistGroups == 0 && titleGroups == 0) || count < 3) {
                        order = new ShuffleOrder.DefaultShuffleOrder(count, seed);
                        outcome = " uniform";
                    } else {
                        int[] perm = antiClumpPermutation(artistKeys, titleKeys, seed);
                        // Uses the given order as is. The seed only affects items inserted later.
                        order = new ShuffleOrder.DefaultShuffleOrder(perm, seed);
                        outcome = " artistG=" + artistGroups + " titleG=" + titleGroups;
                    }
                    // The player is touched only on the main thread, so the check and the install
                    // happen there.
                    MAIN_HANDLER.post(() -> {
                        int nowCount;
                        try {
                            if (!stillCurrent.getAsBoolean()) {
                                Diagnostics.d("Shuffle: reroll dropped, playback changed took=" + elapsedMs(tStart) + "ms");
                                return;
                            }
                            // The permutation only fits the queue length it was built for.
                            nowCount = ex.getMediaItemCount();
                            // A length mismatch skips the install but still reaches the "queue
                            // changed" log below.
                            if (nowCount == count) {
                                ex.setShuffleOrder(order);
                            }
                        } catch (Exception e) {
                            try {
                                Diagnostics.w("Shuffle: reroll install failed: " + e.getMessage());
                            } catch (Exception ignored) { }
                            Logger.printStackTrace(e);
                            // Returns early, so a failed install never logs "done".
                            return;
                        }
                        try {
                            if (nowCount != count) {
                                Diagnostics.d("Shuffle: reroll dropped, queue changed len="
                                        + count + "->" + nowCount + " took=" + elapsedMs(tStart) + "ms");
                            } else {
                                Diagnostics.d("Shuffle: reroll done len=" + count + outcome + " took=" + elapsedMs(tStart) + "ms");
                            }
                        } catch (Exception ignored) { }
                    });
                } catch (Exception e) {
                    try {
                        Diagnostics.w("Shuffle: reroll derivation failed: " + e.getMessage());
                    } catch (Exception ignored) { }
                    Logger.printStackTrace(e);
                }
            };
            selfRef[0] = request;
            // Registers the new request before removing the old one, so an older task that starts
            // in between cannot clear the slot that now holds the new request.
            Runnable prior = PENDING_REROLL.getAndSet(request);
            // A superseded reroll still waiting in the queue is dropped before it builds.
            if (prior != null && REROLL_EXECUTOR.remove(prior)) {
                Diagnostics.d("Shuffle: reroll dropped, superseded before build");
            }
            REROLL_EXECUTOR.execute(request);
        } catch (Exception e) {
            try {
                Diagnostics.w("Shuffle: reroll schedule failed: " + e.getMessage());
            } catch (Exception ignored) { }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Single-thread low-priority daemon executor. The reroll is not urgent, so its
     * thread runs below normal priority and times out when idle.
     */
    private static ThreadPoolExecutor newRerollExecutor() {
        // One thread with an unbounded FIFO queue, so rerolls run strictly one at a time in submit
        // order.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(
                1, 1, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "myt-shuffle-reroll");
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    t.setDaemon(true);
                    return t;
                });
        // Lets the only thread die after 30 s idle. The next execute starts a fresh one.
        tpe.allowCoreThreadTimeOut(true);
        return tpe;
    }

    /**
     * Elapsed ms since {@code startNanos}, formatted with two decimals.
     */
    private static String elapsedMs(long startNanos) {
        // Locale.ROOT keeps "." as the decimal mark. For example 1,234,567 ns gives "1.23".
        return String.format(Locale.ROOT, "%.2f", (System.nanoTime() - startNanos) / 1_000_000.0);
    }

    /**
     * Fenwick-walk permutation construction. Each step picks a random group other than
     * the previous one, retrying up to {@link #TITLE_DODGE_ATTEMPTS} times while the
     * candidate's next track has the same title key as the previous track. When only the
     * previous group has tracks left, the next track comes from it.
     *
     * @param artistKeys per-slot artist clump key (null or empty means a group of its own)
     * @param titleKeys  per-slot normalised title key (parallel to artistKeys)
     */
    static int[] antiClumpPermutation(List<String> artistKeys,
                                      List<String> titleKeys,
                                      long seed) {
        int n = artistKeys.size();
        Random rng = new Random(seed);

        // Group index lists by key. LinkedHashMap keeps insertion order.
        java.util.LinkedHashMap<String, ArrayDeque<Integer>> groups =
                new java.util.LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String k = artistKeys.get(i);
            // Replace null OR empty with a per-index unique key, so unrelated tracks
            // without an artist never share a group.
            final String bucketKey = (k != null && !k.isEmpty()) ? k : ("__uniq:" + i);
            groups.computeIfAbsent(bucketKey, __ -> new ArrayDeque<>()).add(i);
        }

        // Pre-shuffle each group so the per-group join order is itself random.
        for (java.util.ArrayDeque<Integer> g : groups.values()) {
            java.util.ArrayList<Integer> tmp = new java.util.ArrayList<>(g);
            // Shares the seeded rng with the picks, so the same seed and keys always give the same
            // permutation.
            Collections.shuffle(tmp, rng);
            g.clear();
            g.addAll(tmp);
        }

        // Flatten groups to a list so the Fenwick tree indexes by group.
        java.util.ArrayList<java.util.ArrayDeque<Integer>> gList =
                new java.util.ArrayList<>(groups.values());
        int g = gList.size();

        // BIT init: each group's count goes in at its 1-indexed position.
        int[] bit = new int[g + 1];
        // Slot i+1 holds group i. bitAdd never takes index 0, so the tree stays 1-indexed.
        for (int i = 0; i < g; i++) bitAdd(bit, i + 1, gList.get(i).size());

        int[] order = new int[n];
        int prevGroup = -1;
        String prevTitle = null;

        for (int pos = 0; pos < n; pos++) {
            // Always equals the tracks still unplaced, n - pos.
            int total = bitSum(bit, g);
            int prevSize = (prevGroup >= 0) ? gList.get(prevGroup).size() : 0;
            // Zero means only the previous group has tracks left. At pos 0 prevGroup is -1 and
            // adjusted is n, so a group is always picked first and prevGroup is valid by the time
            // of the poll.
            int adjusted = total - prevSize;
            if (adjusted > 0) {
                // Hide the previous group from the tree while picking, then restore it.
                if (prevSize > 0) bitAdd(bit, prevGroup + 1, -prevSize);
                // A rank in 1..adjusted lands on a group in proportion to its remaining count, and
                // empty groups are never returned. For counts [2,0,3], ranks 1-2 give group 0 and
                // ranks 3-5 give group 2.
                int cand = bitFindByRank(bit, g, rng.nextInt(adjusted) + 1) - 1;
                // The first candidate plus up to 7 retries. If the last one still matches the
                // title, it is accepted. A null prevTitle turns the dodge off.
                for (int attempt = 1; attempt < TITLE_DODGE_ATTEMPTS && prevTitle != null
                        && prevTitle.equals(titleKeys.get(gList.get(cand).peek())); attempt++) {
                    cand = bitFindByRank(bit, g, rng.nextInt(adjusted) + 1) - 1;
                }
                // Restored before the poll, so the tree again holds every remaining count.
                if (prevSize > 0) bitAdd(bit, prevGroup + 1, prevSize);
                prevGroup = cand;
            }

            int idx = gList.get(prevGroup).poll();
            // Keeps the tree in step with the deque that was just polled.
            bitAdd(bit, prevGroup + 1, -1);
            order[pos] = idx;
            prevTitle = titleKeys.get(idx);
        }

        return order;
    }

    /**
     * i must be at least 1: with i = 0, i & -i is 0 and the loop never ends.
     */
    private static void bitAdd(int[] bit, int i, int delta) {
        for (; i < bit.length; i += i & -i) bit[i] += delta;
    }

    /**
     * Sum of counts for groups 1..i.
     */
    private static int bitSum(int[] bit, int i) {
        int s = 0;
        for (; i > 0; i -= i & -i) s += bit[i];
        return s;
    }

    /**
     * Returns the smallest 1-based position whose prefix sum reaches rank; rank must be in
     * 1..total. For counts [2,0,3], rank 3 takes step 2 (bit[2]=2 < 3, so pos=2 and rank=1), then
     * stops at bit[3]=3, and the result is 3.
     */
    private static int bitFindByRank(int[] bit, int treeSize, int rank) {
        int pos = 0;
        int step = Integer.highestOneBit(treeSize);
        for (; step > 0; step >>= 1) {
            int next = pos + step;
            if (next <= treeSize && bit[next] < rank) {
                pos = next;
                rank -= bit[next];
            }
        }
        return pos + 1;
    }

    /**
     * Number of distinct non-null, non-empty keys with ≥ 2 occurrences.
     */
    private static int countMultiGroups(List<String> keys) {
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (String k : keys) {
            // Null and empty keys each get a group of their own, so they never count as repeats.
            if (k == null || k.isEmpty()) continue;
            counts.merge(k, 1, Integer::sum);
        }
        int c = 0;
        for (int v : counts.values()) if (v >= 2) c++;
        return c;
    }


    /**
     * Fuzzy clump key for one track. Source priority (first usable wins):
     * <ol>
     *   <li>{@link VideoTrack#getArtist()}, unless it equals the song or title.</li>
     *   <li>{@code desc}, unless it equals the title.</li>
     *   <li>{@code artist}, only when a song is set and differs from it.</li>
     * </ol>
     * The result is normalised; {@code null} when no source applies.
     */
    public static String clumpKey(QueueTrack track) {
        if (track == null) return null;
        String m = null;

        // (1) Remote track metadata
        if (track.trackRemote != null) {
            try {
                // The getter may throw. Any exception here falls through to the next source.
                String a = track.trackRemote.getArtist();
                // A value that merely repeats the song or title is no artist key.
                if (a != null && !a.isEmpty() && (track.song == null || !a.equalsIgnoreCase(track.song))
                        && (track.title == null || !a.equalsIgnoreCase(track.title))) m = a;
            } catch (Exception ignored) { /* defensive */ }
        }

        // (2) Description
        if ((m == null || m.isEmpty()) && track.desc != null && !track.desc.isEmpty()
                && !(track.title != null && track.desc.equalsIgnoreCase(track.title))) {
            m = track.desc;
        }

        // (3) Entry's own artist field
        if ((m == null || m.isEmpty()) && track.artist != null && !track.artist.isEmpty()
                && track.song != null && !track.artist.equalsIgnoreCase(track.song)) {
            m = track.artist;
        }

        if (m == null || m.isEmpty()) return null;
        // Matching is case-insensitive throughout, and so is the normalised key.
        return normalize(m);
    }

    /**
     * Normalised title key, used by the title dodge: {@code song} when set, else
     * {@code title}. Shares the normalisation of {@link #clumpKey}, so bracketed tags and
     * Topic / VEVO / official tokens drop. {@code null} when neither is set or the key
     * normalises to empty.
     */
    static String titleKey(QueueTrack track) {
        if (track == null) return null;
        String raw;
        if (track.song != null && !track.song.isEmpty()) {
            raw = track.song;
        } else if (track.title != null && !track.title.isEmpty()) {
            raw = track.title;
        } else {
            return null;
        }
        String k = normalize(raw);
        // For example a title of only "(live)" normalises to "" and gives null.
        return k.isEmpty() ? null : k;
    }

    /** Lowercase, strip brackets, fold diacritics, drop topic / vevo / official tokens and non-alphanumerics. Memoised by raw input, see [#NORMALIZE_MEMO]. */
    private static String normalize(String in) {
        // get() reorders an access-ordered map, so even reads need the lock. The build runs
        // outside the lock, so two threads may compute the same key; both store the same value.
        synchronized (NORMALIZE_MEMO) {
            String hit = NORMALIZE_MEMO.get(in);
            if (hit != null) return hit;
        }
        String out = normalizeUncached(in);
        synchronized (NORMALIZE_MEMO) {
            NORMALIZE_MEMO.put(in, out);
        }
        return out;
    }

    private static String normalizeUncached(String in) {
        String s = in.toLowerCase(Locale.ROOT);
        // Replaced by a space, not removed, so the words on each side still split apart.
        s = BRACKETS.matcher(s).replaceAll(" ");
        s = foldToAscii(s);
        // Pull a trailing "vevo" (as in "artistvevo") off before splitting.
        if (s.endsWith("vevo")) {
            s = s.substring(0, s.length() - 4);
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (String tok : NON_ALNUM.split(s)) {
            if (tok.isEmpty()) continue;
            if (tok.equals("topic") || tok.equals("vevo") || tok.equals("official")) continue;
            sb.append(tok);
        }
        if (sb.length() > 0) return sb.toString();
        // Edge case: input was nothing but dropped tokens. Fall back to keeping
        // them, so such inputs still bucket consistently instead of becoming "".
        return NON_ALNUM.matcher(s).replaceAll("");
    }

    /**
     * Folds a few Turkish letters to ASCII, then decomposes (NFKD) and strips
     * combining marks.
     */
    private static String foldToAscii(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case 'ç': out.append('c'); break;
                case 'ö': out.append('o'); break;
                case 'ü': out.append('u'); break;
                case 'ğ': out.append('g'); break;
                case 'ş': out.append('s'); break;
                // The dotless ı has no NFKD decomposition, so stripping marks alone would not fold
                // it.
                case 'İ','ı': out.append('i'); break;
                default: out.append(c);
            }
        }
        // NFKD also splits compatibility forms, so the "ﬁ" ligature becomes "fi".
        String stripped = COMBINING_MARKS.matcher(Normalizer.normalize(out, Normalizer.Form.NFKD))
                .replaceAll("");
        return stripped;
    }
}
