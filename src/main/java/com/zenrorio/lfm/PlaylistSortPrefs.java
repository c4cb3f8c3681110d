package com.zenrorio.lfm;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The sort mode each playlist keeps (0 manual order, 1..3 the sorted modes the playlist screen
 * offers), in the default preferences. Written for its callers: the playlist screen, the queue,
 * playlist share and import (which also name it SortPreferences).
 */
final class PlaylistSortPrefs {

    private static final String KEY_PREFIX = "playlist_sort_mode_";

    private PlaylistSortPrefs() {}

    static int getPlaylistSortMode(Context context, long playlistId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PREFIX + playlistId, 0);
    }

    static void setPlaylistSortMode(Context context, long playlistId, int sortMode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_PREFIX + playlistId, sortMode).apply();
    }
}
