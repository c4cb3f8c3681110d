package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Resume positions of videos, by video id, kept across restarts.
 */
final class VideoDatabase {

    private static final String PREFS = "video_positions";
    private static VideoDatabase instance;

    private final SharedPreferences prefs;

    private VideoDatabase(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized VideoDatabase getInstance(Context context) {
        if (instance == null) instance = new VideoDatabase(context);
        return instance;
    }

    /** The saved position in ms, 0 when none was saved. */
    long getVideoPosition(String videoId) {
        return videoId == null ? 0L : prefs.getLong(videoId, 0L);
    }

    void saveVideoPosition(String videoId, long positionMs) {
        if (videoId != null) prefs.edit().putLong(videoId, positionMs).apply();
    }
}
