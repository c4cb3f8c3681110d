package com.zenrorio.lfm;

/**
 * Title and YouTube playlist id of one playlist. Null values are stored as empty strings.
 */
public final class PlaylistSummary {

    /** Display title, possibly empty. */
    public final String title;
    /** YouTube playlist id, possibly empty. */
    public final String ytPlaylistId;

    /**
     * Because the fields are final and never null, callers can test emptiness without null checks.
     */
    public PlaylistSummary(String title, String ytPlaylistId) {
        this.title = title == null ? "" : title;
        this.ytPlaylistId = ytPlaylistId == null ? "" : ytPlaylistId;
    }
}
