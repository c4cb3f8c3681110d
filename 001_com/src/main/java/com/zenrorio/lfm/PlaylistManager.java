package com.zenrorio.lfm;

import android.content.Context;

import java.util.ArrayList;

/**
 * Process-wide queue holding the tracks to play and the id of the playlist they came from; adding
 * a single Song sets the id to -1.
 */
public class PlayQueue {

	private long playlistId;
	private ArrayList<Player.Track> tracks = new ArrayList<>();
	private static PlayQueue sharedInstance;

	private PlayQueue(){

	}

	public static PlayQueue getInstance(){
		if(sharedInstance == null ){
			sharedInstance = new PlayQueue();
		}
		return sharedInstance;
	}

	/**
	 * Each add overwrites playlistId, so it reflects only the most recent add, not every track in
	 * the list.
	 */
	public void add(Player.Track track,long playlistId){
		this.playlistId = playlistId;
		tracks.add(track);
	}

	public void add(Song track, Context context){
		this.playlistId = -1L;
		this.tracks.add(new Player.Track(track,context));
	}

	/**
	 * Swaps in a new list rather than emptying it; lists already obtained from getTracks keep
	 * their old contents.
	 */
	void clear(){
		this.tracks = new ArrayList<>();
	}

	public long getPlaylistId() {
		return playlistId;
	}

	public ArrayList<Player.Track> getTracks() {
		return tracks;
	}

	public void setPlaylistId(long playlistId) {
		this.playlistId = playlistId;
	}

	public void setTracks(ArrayList<Player.Track> tracks) {
		this.tracks = tracks;
	}
}
