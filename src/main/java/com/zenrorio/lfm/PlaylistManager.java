package com.zenrorio.lfm;

import android.content.Context;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide queue holding the tracks to play and the id of the playlist they came from; adding
 * a single Song sets the id to -1.
 */
public class PlaylistManager {

	private long playlistId;
	private CopyOnWriteArrayList<QueueTrack> tracks = new CopyOnWriteArrayList<>();
	private static PlaylistManager sharedInstance;
	// Token of the search or stats session the queue was built from; null for playlists.
	private volatile String sessionToken;
	// Play-request generation: every new play request bumps it, so work started for an older
	// request can see that it was superseded. The queue generation moves with each such request.
	private static final AtomicLong playRequestGen = new AtomicLong();
	private static final AtomicLong queueRequestGen = new AtomicLong();

	private PlaylistManager(){

	}

	public static PlaylistManager getInstance(){
		if(sharedInstance == null ){
			sharedInstance = new PlaylistManager();
		}
		return sharedInstance;
	}

	public static long currentPlayRequestGen() {
		return playRequestGen.get();
	}

	public static long currentQueueRequestGen() {
		return queueRequestGen.get();
	}

	/** Starts a new play request and returns its generation. */
	public static long bumpPlayRequestGen() {
		queueRequestGen.incrementAndGet();
		return playRequestGen.incrementAndGet();
	}

	/**
	 * Each add overwrites playlistId, so it reflects only the most recent add, not every track in
	 * the list.
	 */
	public synchronized void add(QueueTrack track,long playlistId){
		this.playlistId = playlistId;
		tracks.add(track);
	}

	public synchronized void add(VideoTrack track, Context context){
		this.playlistId = -1L;
		this.tracks.add(new QueueTrack(track,context));
	}

	/**
	 * Swaps in a new list rather than emptying it; lists already obtained from getTracks keep
	 * their old contents.
	 */
	void clear(){
		this.tracks = new CopyOnWriteArrayList<>();
	}

	/** True when a track of the queue has this video id. */
	public boolean contains(String videoId) {
		if (videoId == null) return false;
		for (QueueTrack track : tracks) {
			if (track != null && videoId.equals(track.videoID)) return true;
		}
		return false;
	}

	/** Moves the track at from to the index to, shifting the tracks between. */
	public synchronized void move(int from, int to) {
		CopyOnWriteArrayList<QueueTrack> moved = new CopyOnWriteArrayList<>(tracks);
		moved.add(to, moved.remove(from));
		this.tracks = moved;
	}

	public long getPlaylistId() {
		return playlistId;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public CopyOnWriteArrayList<QueueTrack> getTracks() {
		return tracks;
	}

	public void setPlaylistId(long playlistId) {
		this.playlistId = playlistId;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public void setTracks(Collection<? extends QueueTrack> tracks) {
		this.tracks = new CopyOnWriteArrayList<>(tracks);
	}
}
