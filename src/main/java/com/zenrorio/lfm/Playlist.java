package com.zenrorio.lfm;

import android.net.Uri;

/**
 * A playlist as the lists show it: its id, name, sort position and track count, and for playlists
 * kept in MediaStore the uri of their members. Written for the callers (the database, MediaLibrary,
 * the playlist adapters and pickers), which build it as (id, name, order, count).
 */
public class Playlist {

    private final long id;
    private final String name;
    private final long order;
    private int count;
    private Uri uri;

    public Playlist(long id, String name, long order, int count) {
        this.id = id;
        this.name = name;
        this.order = order;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /** The add-to-playlist chooser's ArrayAdapter shows each playlist by this. */
    @Override
    public String toString() {
        return name;
    }
}
