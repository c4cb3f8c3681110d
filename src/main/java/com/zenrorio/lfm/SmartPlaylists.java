package com.zenrorio.lfm;

/**
 * The smart playlists (Most Listened and Favorites) have fixed negative ids; they are listed with
 * the user's playlists but never move. Written for its callers (SmartRowDividerDecoration,
 * ReorderableListFragment, the tracks adapter).
 */
final class SmartPlaylists {

    private SmartPlaylists() {}

    static boolean isSmart(long playlistId) {
        return playlistId == MostListenedSmartPlaylist.ID || playlistId == SmartFavorites.ID;
    }
}
