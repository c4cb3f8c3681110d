/*
 * Tracks, for each playlist id, which caller currently owns resolution and how far that resolution
 * has got. Ownership is an identity token kept in OWNERS: a caller gets one from beginWaiting or
 * beginWorker and passes it to start, markResolved and finish, each of which does nothing once
 * another token has replaced it. All writes run under OWNERSHIP_LOCK, while get, isActive and
 * isResolving read the concurrent maps without locking.
 */
package com.zenrorio.lfm;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public final class PlaylistResolveTracker {

    /**
     * Progress of one resolution run: unresolvedIds starts as the distinct ids, so ids [a, b, a]
     * give total 2, and markResolved moves ids out while counting them in resolved.
     */
    public static final class Progress {
        public final long playlistId;
        public final int total;
        public final AtomicInteger resolved = new AtomicInteger(0);
        public final Set<String> unresolvedIds = ConcurrentHashMap.newKeySet();

        Progress(long playlistId, Collection<String> ids) {
            this.playlistId = playlistId;
            this.unresolvedIds.addAll(ids);
            this.total = this.unresolvedIds.size();
        }
    }

    private static final Object OWNERSHIP_LOCK = new Object();
    private static final ConcurrentHashMap<Long, Object> OWNERS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, Progress> ACTIVE = new ConcurrentHashMap<>();

    private PlaylistResolveTracker() {}

    /**
     * Claims ownership only when no token is registered for the playlist; null means another
     * caller already owns it.
     */
    static Object beginWaiting(long playlistId) {
        synchronized (OWNERSHIP_LOCK) {
            if (OWNERS.containsKey(playlistId)) return null;
            Object token = new Object();
            OWNERS.put(playlistId, token);
            return token;
        }
    }

    /**
     * Takes ownership unless cancelled, replacing any earlier token so that its holder's later
     * calls are ignored, and drops any existing progress.
     */
    static Object beginWorker(long playlistId, BooleanSupplier cancelled) {
        synchronized (OWNERSHIP_LOCK) {
            if (cancelled.getAsBoolean()) return null;
            Object token = new Object();
            OWNERS.put(playlistId, token);
            ACTIVE.remove(playlistId);
            return token;
        }
    }

    /**
     * Releases ownership and progress regardless of which token holds them.
     */
    public static void finish(long playlistId) {
        synchronized (OWNERSHIP_LOCK) {
            OWNERS.remove(playlistId);
            ACTIVE.remove(playlistId);
        }
    }

    static boolean finish(long playlistId, Object token) {
        synchronized (OWNERSHIP_LOCK) {
            if (!isOwner(playlistId, token)) return false;
            OWNERS.remove(playlistId);
            ACTIVE.remove(playlistId);
            return true;
        }
    }

    public static Progress get(long playlistId) {
        return ACTIVE.get(playlistId);
    }

    public static boolean isActive(long playlistId) {
        return ACTIVE.containsKey(playlistId);
    }

    static boolean isOwner(long playlistId, Object token) {
        return token != null && OWNERS.get(playlistId) == token;
    }

    public static boolean isResolving(long playlistId, String id) {
        Progress progress = ACTIVE.get(playlistId);
        return progress != null && progress.unresolvedIds.contains(id);
    }

    static void markResolved(long playlistId, Object token, String id) {
        synchronized (OWNERSHIP_LOCK) {
            if (!isOwner(playlistId, token)) return;
            Progress progress = ACTIVE.get(playlistId);
            // remove returns false for an unknown or already resolved id, so repeated ids never
            // raise resolved past total.
            if (progress != null && progress.unresolvedIds.remove(id))
                progress.resolved.incrementAndGet();
        }
    }

    static boolean start(long playlistId, Object token, List<String> ids) {
        synchronized (OWNERSHIP_LOCK) {
            // Null or empty ids record no progress and return false, so isActive stays false for
            // the playlist.
            if (!isOwner(playlistId, token) || ids == null || ids.isEmpty()) return false;
            ACTIVE.put(playlistId, new Progress(playlistId, ids));
            return true;
        }
    }
}
