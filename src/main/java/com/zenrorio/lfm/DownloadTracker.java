package com.zenrorio.lfm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads that DownloaderService is running now, with their last progress, so that a screen
 * created while they run (RemoteTracksFragment) can show them, and diagnostics can count them.
 */
final class DownloadTracker {

    static final class DownloadProgressSnapshot {
        final int id;
        final int type;
        final int progress;

        DownloadProgressSnapshot(int id, int type, int progress) {
            this.id = id;
            this.type = type;
            this.progress = progress;
        }
    }

    // Keyed by "id:type", as a track can download its audio and its video at once.
    private static final Map<String, DownloadProgressSnapshot> ACTIVE = new ConcurrentHashMap<>();

    private DownloadTracker() {
    }

    static void update(int id, int type, int progress) {
        ACTIVE.put(id + ":" + type, new DownloadProgressSnapshot(id, type, progress));
    }

    static void remove(int id, int type) {
        ACTIVE.remove(id + ":" + type);
    }

    static Map<String, DownloadProgressSnapshot> getActiveDownloads() {
        return ACTIVE;
    }
}
