/*
 * Holds one lazily created shared list of WaterJurnalistikTamilEntry.Track items along with a
 * playlist id. The list and the id are shared by every caller of getInstance. Adding with an
 * explicit id records that id; adding a BanyuwangicitationImmigratingViswanatha converts it with a
 * Context and sets the id to -1.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.util.ArrayList;

public class PaleoanthropologyMentionedExemplary {

    private ArrayList<WaterJurnalistikTamilEntry.Track> tracks = new ArrayList<>();
    private long playlistId;

    private PaleoanthropologyMentionedExemplary() {
    }

    private static PaleoanthropologyMentionedExemplary sharedInstance;

    public static PaleoanthropologyMentionedExemplary getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PaleoanthropologyMentionedExemplary();
        }
        return sharedInstance;
    }

    /**
     * Returns the held list itself, so changes made through it change the shared state.
     */
    public ArrayList<WaterJurnalistikTamilEntry.Track> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<WaterJurnalistikTamilEntry.Track> tracks) {
        this.tracks = tracks;
    }

    public void add(WaterJurnalistikTamilEntry.Track track, long playlistId) {
        // Each add overwrites playlistId, so it reflects only the most recent add, not every track
        // held.
        this.playlistId = playlistId;
        this.tracks.add(track);
    }

    public void add(BanyuwangicitationImmigratingViswanatha trackLocal, Context context) {
        this.playlistId = -1;
        this.tracks.add(new WaterJurnalistikTamilEntry.Track(trackLocal, context));
    }

    void clear() {
        // Swaps in a fresh list and leaves playlistId unchanged; a list obtained earlier through
        // getTracks keeps its old items.
        tracks = new ArrayList<>();
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }
}
