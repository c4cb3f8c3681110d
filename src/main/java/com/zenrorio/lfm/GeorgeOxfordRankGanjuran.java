/*
 * Runs a bound and started Android service that owns a player, a media session and a playback
 * notification, and keeps a queue of media sources tagged with TrackItem objects. onCreate sets up
 * the session, its connector and the notification while the player is still null. The player is
 * created only when onStartCommand receives a "play" bundle; that call refills the playlist from
 * PlaybackQueue and starts at the requested media id. Handlers marked @va.k add, remove, move or
 * rebuild queue entries, finding each one by the mediaId of its stored TrackItem. Player callbacks
 * cache playWhenReady and the playback state, refreshNotificationState turns them into a status
 * for postStateUpdate, and preferences keep the repeat and shuffle modes for createPlayer to
 * restore.
 */
package com.zenrorio.lfm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.metadata.Metadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;

import core.AddToPlaylistEvent;
import core.AppDataSourceFactory;
import core.CustomNotificationManager;
import core.DeletedEvent;
import core.DownloadTask;
import core.DownloadedEvent;
import core.MoveItemEvent;
import core.NotificationActionReceiver;
import core.NotificationEventListener;
import core.QueuePlaybackPreparer;
import core.RemoveFromPlaylistEvent;
import core.ResourceStrings;
import core.SavedTrack;
import core.TrackDatabase;
import core.UriUtils;

import v0.g1_2;
import v0.i1_2;
import v0.j1_2;
import v0.s0_2;
import v0.t0_2;
import v0.w1_2;
import v0.x1_2;

import x1.c0_2;
import x1.q0_2;

import y2.g0_2;

public class GeorgeOxfordRankGanjuran extends Service
		implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, j1_2.d_2 {
	public static final int INITIAL_INDEX;
	public v0.o_2 player;
	public MediaSessionCompat mediaSession;
	public b1.a_2 sessionConnector;
	public v2.h_2 notificationManager;
	public w2.k.a_2 mediaSourceFactory;
	public c1.l extractorsFactory;
	/**
	 * Set only by a transient focus loss that paused playback. The focus-gain branch resumes only
	 * while it is true, and refreshNotificationState clears it once the cached state is 1 or 4 or
	 * playWhenReady is false.
	 */
	public boolean pausedByFocusLoss;
	public final IBinder binder = new LocalBinder();
	/**
	 * Guards stopForegroundNotification so that stopForeground runs once for each time this is
	 * true.
	 */
	public boolean isForeground = false;
	/**
	 * Assigned only here; onStartCommand empties and refills this same object rather than
	 * replacing it.
	 */
	public x1.h_2 playlist = new x1.h_2();
	/**
	 * Last values reported by onPlaybackStateChanged and onPlayWhenReadyChanged, read by
	 * refreshNotificationState; they start as 1 and false before any player exists.
	 */
	public int playbackState = 1;
	public boolean playWhenReady = false;
	/**
	 * Bound to the Looper of the thread that constructs the service, so delayedTask runs on that
	 * thread.
	 */
	public Handler handler = new Handler();
	/**
	 * Scheduled by postStateUpdate and cancelled in onDestroy.
	 */
	public Runnable delayedTask = new v2.d_2(this, 23);

	static {
		INITIAL_INDEX = 0;
	}

	/**
	 * Passed to the notification manager in onCreate; it decodes its large icon bitmap once, at
	 * construction, from the service's resources.
	 */
	public class NotificationArtwork implements v2.h_2.d_2 {
		public Bitmap largeIcon;

		private NotificationArtwork() {
			int initialIndex = GeorgeOxfordRankGanjuran.INITIAL_INDEX;
			this.largeIcon = BitmapFactory.decodeResource(GeorgeOxfordRankGanjuran.this.getResources(),
					2131755008);
		}
	}

	/**
	 * Per-entry data attached to every media item the service builds, so queue lookups can read
	 * mediaId and the stream URI back out of the playlist. localUri is transient and is carried by
	 * the custom serialisation hooks because android.net.Uri is not Serializable.
	 */
	public static class TrackItem implements Serializable {
		public int title;
		public String displayTitle;
		public String subtitle;
		public String mediaId;
		public String uriString;
		public String artist;
		public boolean hasLocalUri;
		public transient Uri localUri;
		public String artistName;
		public String songName;

		/**
		 * The local copy is accepted only when the task is marked downloaded, the database has a
		 * track for its mediaId and that URI is readable. Any failure in this lookup leaves
		 * hasLocalUri false, so the item streams from uriString.
		 */
		public TrackItem(DownloadTask downloadTask, Context context) {
			this.title = downloadTask.index;
			this.displayTitle = downloadTask.title;
			this.subtitle = downloadTask.subtitle;
			this.mediaId = downloadTask.mediaId;
			// Keeps url unchanged when it already starts with one resource string, and otherwise
			// prefixes a second resource string to it.
			this.uriString = downloadTask.url.startsWith(ResourceStrings.getString(context,
					(int) 2131952116)) ? downloadTask.url
							: (ResourceStrings.getString(context, (int) 2131951619)
									+ downloadTask.url);
			this.artist = downloadTask.artist;
			try {
				SavedTrack dbTrack;
				if (downloadTask.isDownloaded && (dbTrack = TrackDatabase.getInstance().findTrack(context, 0,
						downloadTask.mediaId)) != null) {
					Uri uri = dbTrack.uri;
					if (uri != null && UriUtils.isReadable(context, uri)) {
						this.hasLocalUri = true;
						this.localUri = dbTrack.uri;
					}
				}
			} catch (Exception ignored) {
			}
			// When sa.b_2.a returns 1 for the title and the separator string, the title is split
			// on that separator; String.split reads the separator as a regular expression. Part 1
			// becomes artistName and part 0 becomes songName, and otherwise both take the whole
			// title. A split with fewer than two parts throws, the exception is swallowed, and
			// both fields stay null.
			try {
				if (sa.b_2.a(downloadTask.title,
						ResourceStrings.getString(context, (int) 2131951828)) == 1) {
					String[] artistTitle = downloadTask.title
							.split(ResourceStrings.getString(context, (int) 2131951828));
					this.artistName = artistTitle[1].trim();
					this.songName = artistTitle[0].trim();
				} else {
					this.songName = this.artistName = downloadTask.title;
				}
			} catch (Exception ignored) {
			}
		}

		/**
		 * Returns localUri when a local copy was accepted; otherwise it parses uriString again on
		 * every call.
		 */
		public Uri getStreamUri() {
			if (this.hasLocalUri) {
				return this.localUri;
			}
			return Uri.parse(this.uriString);
		}

		/**
		 * uriString comes from a resource pattern formatted with mediaId, and artist is set to the
		 * title. Unlike the download-task constructor, any non-null saved uri is taken as the
		 * local copy without a readability check, and subtitle stays null.
		 */
		public TrackItem(SavedTrack dbTrack, Context context) {
			this.title = dbTrack.index;
			this.displayTitle = dbTrack.title;
			this.artist = dbTrack.title;
			this.mediaId = dbTrack.mediaId;
			this.uriString = String
					.format(ResourceStrings.getString(context, (int) 2131951658), dbTrack.mediaId);
			Uri uri = null;
			this.subtitle = null;
			Uri savedUri = dbTrack.uri;
			if (savedUri != null) {
				uri = savedUri;
			}
			if (uri != null) {
				this.hasLocalUri = true;
				this.localUri = uri;
			}
			try {
				if (sa.b_2.a(dbTrack.title,
						ResourceStrings.getString(context, (int) 2131951828)) == 1) {
					String[] artistTitle = dbTrack.title
							.split(ResourceStrings.getString(context, (int) 2131951828));
					this.artistName = artistTitle[1].trim();
					this.songName = artistTitle[0].trim();
				} else {
					this.songName = this.artistName = dbTrack.title;
				}
			} catch (Exception ignored) {
			}
		}

		/**
		 * Writes the default fields first, then localUri as a string or null; readObject must read
		 * them back in the same order.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			out.writeObject(localUri != null ? localUri.toString() : null);
		}

		/**
		 * Reverses writeObject: after the default fields it rebuilds localUri from the stored
		 * string and keeps null as null.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			String s = (String) in.readObject();
			localUri = s != null ? Uri.parse(s) : null;
		}
	}

	/**
	 * Returned by onBind; it adds nothing to Binder.
	 */
	public class LocalBinder extends Binder {
	}

	/**
	 * Scans from index 0 and stops at the first entry whose TrackItem has the given mediaId, calls
	 * playlist.L on that index and returns it. Entries with no tag are skipped. Returns -1 when
	 * nothing matches or when a lookup throws, for example when a source is not a q0_2.
	 */
	public final int removeItemById(String id) {
		ensureComponents();
		try {
			for (int i = 0; i < playlist.K(); i++) {
				s0_2.h_2 properties = ((q0_2) playlist.J(i)).getMediaItem().c;
				Objects.requireNonNull(properties);
				TrackItem item = (TrackItem) properties.g;
				if (item != null && item.mediaId.equals(id)) {
					playlist.L(i);
					return i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Sends a PlayerStateEvent with the current item, which may be null, through va.c_2.b().g,
	 * then restarts a 2000 ms countdown for delayedTask. The pending run is removed first, so
	 * several updates within two seconds lead to a single run, two seconds after the last update.
	 */
	public final void postStateUpdate(int status) {
		try {
			va.c_2.b().g(new PlayerStateEvent(getCurrentItem(), status));
			handler.removeCallbacks(delayedTask);
			handler.postDelayed(delayedTask, 2000L);
		} catch (Exception ignored) {
		}
	}

	public void stopForegroundNotification(boolean removeNotification) {
		if (this.isForeground) {
			stopForeground(removeNotification);
			this.isForeground = false;
		}
	}

	/**
	 * True only when the system grants focus. With no AudioManager the comparison uses 0 and gives
	 * false, while an exception leaves the result true.
	 */
	public boolean requestAudioFocus() {
		boolean granted = true;
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if ((audioManager != null ? audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) : 0) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				granted = false;
			}
		} catch (Exception ignored) {
		}
		return granted;
	}

	@va.k(threadMode = ThreadMode.MAIN)
	public void onAddToPlaylistEvent(AddToPlaylistEvent event) {
		try {
			if (isPlaying() && playlist != null && event.playlistId == PlaybackQueue.getInstance().playlistId) {
				SavedTrack savedTrack = TrackDatabase.getInstance().findTrack(this, 0, event.track.mediaId);
				SavedTrack track = savedTrack == null
						? new SavedTrack(event.track.title, null, event.track.mediaId, -1)
						: savedTrack;
				appendMediaItem(new TrackItem(track, this));
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// A full loss pauses without setting pausedByFocusLoss, so a later gain does not resume
		// playback; a transient loss pauses and sets the flag. Both pauses happen only when the
		// preference read under a resource key is true, which is its default. A gain always
		// restores volume 1.0 after a duck to 0.3.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				try {
					j1_2 player = this.player;
					if (player != null) {
						if (this.pausedByFocusLoss && !player.getPlayWhenReady()) {
							this.player.setPlayWhenReady(true);
						}
						this.player.setVolume(1.0f);
					}
				} catch (Exception ignored) {
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				try {
					j1_2 player = this.player;
					if (player != null && player.getPlayWhenReady()) {
						if (PreferenceManager.getDefaultSharedPreferences(this)
								.getBoolean(ResourceStrings.getString(this, (int) 2131951994),
										true)) {
							this.player.setPlayWhenReady(false);
						}
					}
				} catch (Exception ignored) {
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				try {
					j1_2 player = this.player;
					if (player != null && player.getPlayWhenReady()) {
						if (PreferenceManager.getDefaultSharedPreferences(this)
								.getBoolean(ResourceStrings.getString(this, (int) 2131951994),
										true)) {

							this.player.setPlayWhenReady(false);
							this.pausedByFocusLoss = true;
						}
					}

				} catch (Exception ignored) {
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				try {
					j1_2 player = this.player;
					if (player != null) {
						player.setVolume(0.3f);
					}
				} catch (Exception ignored) {
				}
				break;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != null) {
			mp.release();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// k is called only when f(this) returns false; onDestroy calls m(this) on the same object.
		if (!va.c_2.b().f(this)) {
			va.c_2.b().k(this);
		}

		try {
			mediaSession = new MediaSessionCompat(this, getPackageName());
			sessionConnector = new b1.a_2(mediaSession);
			// this.player is still null here; onStartCommand passes each newly created player to
			// sessionConnector.e and notificationManager.d.
			sessionConnector.e(this.player);

			// Swap the connector's playback preparer and keep its command receivers in sync
			QueuePlaybackPreparer playbackPreparer = new QueuePlaybackPreparer(this);
			b1.a_2.g currentPreparer = sessionConnector.j;
			// A freshly created preparer never equals the current one, so any previous preparer
			// leaves d and the new one is added exactly once.
			if (currentPreparer != playbackPreparer) {
				if (currentPreparer != null) {
					sessionConnector.d.remove(currentPreparer);
				}
				sessionConnector.j = playbackPreparer;
				if (!sessionConnector.d.contains(playbackPreparer)) {
					sessionConnector.d.add(playbackPreparer);
				}
			}
			mediaSession.setActive(true);

			NotificationEventListener notificationListener = new NotificationEventListener(this);
			// onDestroy cancels a notification with this same id, 38473, so the two values must
			// stay in step.
			notificationManager = new CustomNotificationManager(this,
					ResourceStrings.getString(this, (int) 2131952293), 38473,
					new NotificationArtwork(), notificationListener, new NotificationActionReceiver(this));
			notificationManager.d(this.player);

			// Configure the notification; each change triggers a notification rebuild
			if (!notificationManager.D) {
				notificationManager.D = true;
				notificationManager.b();
			}
			if (notificationManager.z) {
				notificationManager.z = false;
				notificationManager.b();
			}
			if (notificationManager.y) {
				notificationManager.y = false;
				notificationManager.b();
			}
			if (notificationManager.B) {
				notificationManager.B = false;
				notificationManager.b();
			}
			if (!notificationManager.x) {
				notificationManager.x = true;
				notificationManager.b();
			}
			if (notificationManager.G != 2) {
				notificationManager.G = 2;
				notificationManager.b();
			}
			if (notificationManager.E != android.R.drawable.ic_media_play) {
				notificationManager.E = android.R.drawable.ic_media_play;
				notificationManager.b();
			}
			MediaSessionCompat.Token sessionToken = mediaSession.getSessionToken();
			// The token is stored, and b() called, only when g0_2.a returns false for the stored
			// and new tokens.
			if (!g0_2.a(notificationManager.u, sessionToken)) {
				notificationManager.u = sessionToken;
				notificationManager.b();
			}
		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
		}

	}

	@va.k(threadMode = ThreadMode.MAIN)
	public void onDeletedEvent(DeletedEvent event) {
		// Only deletions of type 0 remove the matching queue entry; the index returned by
		// removeItemById is discarded.
		if (event.type == 0 && playlist != null) {
			try {
				removeItemById(event.track.mediaId);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onDestroy() {
		stopForegroundNotification(true);
		try {
			// The pending delayedTask is cancelled first, and the notification manager is detached
			// from the player before the player is released. player is then set to null, so
			// isPlaying and getCurrentItem treat it as absent afterwards.
			if (this.handler != null) {
				handler.removeCallbacks(delayedTask);
			}
			if (this.notificationManager != null) {
				notificationManager.d(null);
			}
			if (this.player != null) {
				player.release();
			}

			this.player = null;

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
			}
			if (this.mediaSession != null) {
				this.mediaSession.release();
			}
			NotificationManagerCompat.from(this).cancel(38473);
			va.c_2.b().m(this);
			// The playlist event handlers compare each event's playlistId with this value.
			PlaybackQueue.getInstance().playlistId = -1L;
		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
		}
		super.onDestroy();

	}

	@va.k(threadMode = ThreadMode.MAIN)
	public void onDownloadedEvent(DownloadedEvent event) {
		try {
			if (isPlaying() && playlist != null) {
				boolean addToEnd = event.downloadTask != null && (indexOfItem(event.downloadTask.mediaId) == -1);
				if (addToEnd) {
					appendMediaItem(
							new TrackItem(TrackDatabase.getInstance().findTrack(this, 0,
									event.downloadTask.mediaId), this));
				} else {
					if (getCurrentItem() != null && event.downloadTask != null) {
						if (!getCurrentItem().mediaId.equals(event.downloadTask.mediaId)) {
							insertMediaItem(removeItemById(event.downloadTask.mediaId),
									new TrackItem(TrackDatabase.getInstance().findTrack(this, 0,
											event.downloadTask.mediaId), this));
						}

					}
				}
			}

		} catch (Exception ignored) {
		}
	}

	@Override
	public void onMediaItemTransition(@Nullable s0_2 mediaItem, int reason) {
		// Each transition republishes the status through refreshNotificationState, which also
		// restarts the delayedTask countdown.
		refreshNotificationState();
	}

	@va.k(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MoveItemEvent event) {
		x1.h_2 playlist = this.playlist;
		// Both indices must be below playlist.K(), and the event must target the loaded playlist
		// id.
		if (playlist != null && playlist.K() > event.fromIndex && this.playlist.K() > event.toIndex
				&& PlaybackQueue.getInstance().playlistId == event.playlistId) {
			x1.h_2 sources = this.playlist;
			int fromIndex = event.fromIndex;
			int toIndex = event.toIndex;
			// Move the source inside the playlist and notify its playback handler
			synchronized (sources) {
				Handler playbackHandler = sources.n;
				List<x1.h_2.e_2> holders = sources.l;
				// Example: holders [A, B, C] with fromIndex 0 and toIndex 2 become [B, C] after
				// the removal, then [B, C, A].
				holders.add(toIndex, holders.remove(fromIndex));
				if (playbackHandler != null) {
					x1.h_2.d_2 callback = sources.G(null, null);
					playbackHandler.obtainMessage(2, new x1.h_2.f(fromIndex, Integer.valueOf(toIndex), callback))
							.sendToTarget();
				}
			}
		}
	}

	@Override
	public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
		// Caches the value before refreshNotificationState reads it; onPlaybackStateChanged does
		// the same for the state.
		this.playWhenReady = playWhenReady;
		refreshNotificationState();

	}

	@Override
	public void onPlaybackStateChanged(int playbackState) {
		this.playbackState = playbackState;
		refreshNotificationState();

	}

	@Override
	public void onPlayerError(@NonNull g1_2 error) {
		try {
			error.getMessage();
			if (this.player.hasNext()) {
				int currentWindowIndex = this.player.getCurrentWindowIndex();
				this.playlist.L(player.getCurrentWindowIndex());
				this.player.n(this.playlist);
				this.player.prepare();
				if (this.playlist.K() > currentWindowIndex) {
					this.player.seekTo(currentWindowIndex, -1);
				} else if (this.playlist.K() > 0) {
					this.player.seekTo(0, -1);
				} else {
					this.player.stop(true);
				}
				v0.o_2 simpleExoPlayer2 = this.player;
				if (this.playlist.K() <= currentWindowIndex) {
					currentWindowIndex = 0;
				}
				simpleExoPlayer2.seekTo(currentWindowIndex, (long) -1);
				return;
			}
			this.playlist.L(player.getCurrentWindowIndex());
			if (this.playlist.K() > 0) {
				this.player.p(this.playlist);
				this.player.seekTo(0, -1);
				this.player.setPlayWhenReady(true);
				return;
			}
			this.player.stop(true);
		} catch (Exception ignored) {
		}

	}

	@va.k(threadMode = ThreadMode.MAIN)
	public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent event) {
		try {
			// Acts only while playing and only for the loaded playlist id.
			if (isPlaying() && playlist != null) {
				if (event.playlistId == PlaybackQueue.getInstance().playlistId) {
					removeItemById(event.mediaId);
				}
			}
		} catch (Exception ignored) {
		}


	}

	@Override
	public void onRepeatModeChanged(int repeatMode) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (sharedPreferences.getInt(ResourceStrings.getString(this, (int) 2131951760), 2) != repeatMode) {
				sharedPreferences.edit()
						.putInt(ResourceStrings.getString(this, (int) 2131951760), repeatMode)
						.apply();
			} else {
				return;
			}
			ea.b_2.a(this,
					repeatMode == 0 ? ResourceStrings.getString(this, (int) 2131951945)
							:
							(repeatMode == 2 ? ResourceStrings.getString(this, (int) 2131952211)
									:
									ResourceStrings.getString(this, (int) 2131952266)),
					0).a.show();
		} catch (Exception ignored) {
		}

	}

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
		try {
			SharedPreferences defaultSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);

			if (defaultSharedPreferences.getBoolean(ResourceStrings.getString(this, (int) 2131952560), false) != shuffleModeEnabled) {
				defaultSharedPreferences.edit().putBoolean(ResourceStrings.getString(this, (int) 2131952560), shuffleModeEnabled)
						.apply();
				ea.b_2.a(this, shuffleModeEnabled ?
						ResourceStrings.getString(this, (int) 2131951900) :
						ResourceStrings.getString(this, (int) 2131951639),
						0).a.show();
			}
		} catch (Exception ignored) {
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A "play" extra rebuilds playback from scratch. The old player is released, a new one is
		// created and attached to the connector and the notification manager, and the queue is
		// refilled from a copy of PlaybackQueue's tracks.
		if (null != intent && intent.hasExtra("play")) {
			Bundle root = intent.getBundleExtra("play");
			try {
				if (player != null) {
					this.player.release();
				}
				createPlayer();
				this.sessionConnector.e(player);
				this.notificationManager.d(player);
				String mediaId = root.getString(ResourceStrings.getString(this, (int) 2131952243));
				String backupMediaId = root.getString(ResourceStrings.getString(this, (int) 2131951872));

				// This raw copy is passed to appendMediaItems(ArrayList<TrackItem>), so every
				// element must be a TrackItem; any other element throws ClassCastException in that
				// loop, which the catch below handles.
				ArrayList tracks = new ArrayList<>(PlaybackQueue.getInstance().tracks);
				// Clear the playlist
				x1.h_2 playlist = this.playlist;
				synchronized (playlist) {
					int size = playlist.K();
					synchronized (playlist) {
						playlist.M(0, size, null, null);
					}
				}
				appendMediaItems(tracks);
				// Falls back to the backup id when the main id is not queued. If both miss,
				// Math.max turns -1 into 0 and playback starts at the first entry.
				int requestedTrackIndex = indexOfItem(mediaId);
				if (requestedTrackIndex == -1) {
					requestedTrackIndex = indexOfItem(backupMediaId);
				}
				this.player.n(this.playlist);
				player.prepare();

				try {

					player.seekTo(Math.max(0, requestedTrackIndex), -9223372036854775807L);

				} catch (Exception ignored) {
					player.seekTo(0, -9223372036854775807L);
				}
				// Without focus the player is prepared and positioned but stays paused.
				if (requestAudioFocus()) {
					player.setPlayWhenReady(true);
				}

			} catch (Exception e) {
				// Any failure during the rebuild calls p5.a_2.B and shows the exception message
				// through ea.b_2.
				p5.a_2.B(this);
				ea.b_2.a(this, e.getMessage(), 1).a.show();
			}


		}

		// Once a session exists, every non-null intent, including "play" intents, is passed to
		// MediaButtonReceiver.handleIntent.
		if (null != intent && null != mediaSession) {
			MediaButtonReceiver.handleIntent(mediaSession, intent);
		}

		// With START_NOT_STICKY the system does not recreate the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

	}

	/**
	 * Builds one media source for item and passes it to playlist.C at index. The TrackItem goes
	 * into the builder's i field, which indexOfItem, removeItemById and getCurrentItem read back
	 * as .c.g. ensureComponents runs first because both factories start out null.
	 */
	public final void insertMediaItem(int index, TrackItem item) {
		ensureComponents();
		x1.h_2 playlist = this.playlist;
		w2.k.a_2 dataSourceFactory = mediaSourceFactory;
		c1.l extractors = this.extractorsFactory;
		androidx.activity.result.a_2 extractorsSupplier = new androidx.activity.result.a_2(extractors, 13);
		com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
		w2.t_2 loadErrorPolicy = new w2.t_2();
		s0_2.c_2 mediaItemBuilder = s0_2.b(item.getStreamUri()).a();
		mediaItemBuilder.i = item;
		s0_2 mediaItem = mediaItemBuilder.a();
		Objects.requireNonNull(mediaItem.c);
		Object tag = mediaItem.c.g;
		playlist.C(index, new c0_2(mediaItem, dataSourceFactory, extractorsSupplier, drmProvider.a(mediaItem),
				loadErrorPolicy, 1048576, null));
	}

	/**
	 * Builds the source the same way as insertMediaItem and passes index 0 to playlist.C.
	 */
	public final void appendMediaItem(TrackItem item) {
		ensureComponents();
		x1.h_2 playlist = this.playlist;
		w2.k.a_2 dataSourceFactory = mediaSourceFactory;
		c1.l extractors = this.extractorsFactory;
		androidx.activity.result.a_2 extractorsSupplier = new androidx.activity.result.a_2(extractors, 13);
		com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
		w2.t_2 loadErrorPolicy = new w2.t_2();
		s0_2.c_2 mediaItemBuilder = s0_2.b(item.getStreamUri()).a();
		mediaItemBuilder.i = item;
		s0_2 mediaItem = mediaItemBuilder.a();
		Objects.requireNonNull(mediaItem.c);
		Object tag = mediaItem.c.g;
		playlist.C(0, new c0_2(mediaItem, dataSourceFactory, extractorsSupplier, drmProvider.a(mediaItem),
				loadErrorPolicy, 1048576, null));
	}

	/**
	 * Builds the sources in list order. The target index is read from playlist.l.size() inside the
	 * lock, so it matches the list at the moment each source is inserted.
	 */
	public final void appendMediaItems(ArrayList<TrackItem> items) {
		for (TrackItem item : items) {
			ensureComponents();
			x1.h_2 playlist = this.playlist;
			w2.k.a_2 dataSourceFactory = mediaSourceFactory;
			c1.l extractors = this.extractorsFactory;
			androidx.activity.result.a_2 extractorsSupplier = new androidx.activity.result.a_2(extractors, 13);
			com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
			w2.t_2 loadErrorPolicy = new w2.t_2();
			s0_2.c_2 mediaItemBuilder = s0_2.b(item.getStreamUri()).a();
			mediaItemBuilder.i = item;
			s0_2 mediaItem = mediaItemBuilder.a();
			Objects.requireNonNull(mediaItem.c);
			Object tag = mediaItem.c.g;
			c0_2 mediaSource = new c0_2(mediaItem, dataSourceFactory, extractorsSupplier, drmProvider.a(mediaItem),
					loadErrorPolicy, 1048576, null);
			synchronized (playlist) {
				playlist.C(playlist.l.size(), mediaSource);
			}
		}
	}

	/**
	 * First-match scan by mediaId; a null argument never matches. An entry whose own mediaId is
	 * null throws, and that ends the whole scan with -1 even when a later entry would match.
	 */
	public final int indexOfItem(String mediaId) {
		try {
			for (int i = 0; i < playlist.K(); i++) {
				s0_2.h_2 properties = ((q0_2) playlist.J(i)).getMediaItem().c;
				Objects.requireNonNull(properties);
				TrackItem item = (TrackItem) properties.g;
				if (item != null && item.mediaId.equals(mediaId)) {
					return i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Null when there is no player or playlist, or when the lookup at the player's window index
	 * throws, for example because the tag is not a TrackItem.
	 */
	public TrackItem getCurrentItem() {
		j1_2 currentPlayer = player;
		TrackItem item = null;
		if (currentPlayer != null) {
			int currentWindowIndex = currentPlayer.getCurrentWindowIndex();
			try {
				x1.h_2 playlist = this.playlist;
				if (playlist != null) {
					s0_2.h_2 properties = ((q0_2) playlist.J(currentWindowIndex)).getMediaItem().c;
					Objects.requireNonNull(properties);
					item = (TrackItem) properties.g;
				}
			} catch (Exception ignored) {
			}
		}
		return item;
	}

	/**
	 * Creates each factory once, on first use; later calls keep the existing instances.
	 */
	public final void ensureComponents() {
		if (this.extractorsFactory == null) {
			this.extractorsFactory = new c1.f();
		}
		if (this.mediaSourceFactory == null) {
			this.mediaSourceFactory = new AppDataSourceFactory(this,
					ResourceStrings.getString(this, (int) 2131951884),
					null);
		}
	}

	public final void createPlayer() {
		v0.o_2.b_2 builder = new v0.o_2.b_2(this);
		y2.t_2.f(!builder.t);
		builder.t = true;
		v0.c0_2 exoPlayer = new v0.c0_2(builder, null);
		this.player = exoPlayer;

		exoPlayer.X(2);
		this.player.j(true);
		this.player.setVolume(1f);
		this.player.u(this);

		// Shuffle and repeat are read with the same keys and defaults that
		// onShuffleModeEnabledChanged and onRepeatModeChanged write, so a new player picks up the
		// last saved modes.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.player.setShuffleModeEnabled(sharedPreferences.getBoolean(ResourceStrings.getString(this, (int) 2131952560), false));
		this.player.setRepeatMode(sharedPreferences.getInt(ResourceStrings.getString(this, (int) 2131951760), 2));
	}

	/**
	 * Counts as playing only when a player exists, playWhenReady is set and the state is neither 4
	 * nor 1. For example, state 2 with playWhenReady true returns true.
	 */
	public boolean isPlaying() {
		return player != null && this.player.getPlaybackState() != 4
				&& player.getPlaybackState() != 1 && this.player.getPlayWhenReady();

	}

	/**
	 * Maps the cached pair to a status for postStateUpdate. State 3 with playWhenReady requests
	 * audio focus and gives 3, state 2 gives 2, state 3 while paused gives 4, and anything else
	 * gives 1; a paused ready player therefore posts 4.
	 */
	public void refreshNotificationState() {
		try {
			int i = this.playbackState;
			if (i == 3 && this.playWhenReady) {
				requestAudioFocus();
				postStateUpdate(3);
			} else if (i == 2) {
				postStateUpdate(2);
			} else if (i == 3) {
				postStateUpdate(4);
			} else {
				postStateUpdate(1);
			}
			// pausedByFocusLoss survives only while the state is neither 1 nor 4 and playWhenReady
			// is true.
			int i2 = this.playbackState;
			if (i2 == 1 || i2 == 4 || !this.playWhenReady) {
				this.pausedByFocusLoss = false;
			}
		} catch (Exception ignored) {
		}

	}

	/**
	 * The remaining j1_2.d_2 callbacks have empty bodies; the service reacts to the player only
	 * through the overrides above.
	 */
	@Override
	public void onAvailableCommandsChanged(j1_2.b_2 availableCommands) {
	}

	@Override
	public void onCues(List list) {
	}

	@Override
	public void onCues(k2.c_2 cues) {
	}

	@Override
	public void onDeviceInfoChanged(v0.m_2 deviceInfo) {
	}

	@Override
	public void onDeviceVolumeChanged(int volume, boolean muted) {
	}

	@Override
	public void onEvents(j1_2 player, j1_2.c_2 events) {
	}

	@Override
	public void onIsLoadingChanged(boolean isLoading) {
	}

	@Override
	public void onIsPlayingChanged(boolean isPlaying) {
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
	}

	@Override
	public void onMediaMetadataChanged(t0_2 mediaMetadata) {
	}

	@Override
	public void onMetadata(Metadata metadata) {
	}

	@Override
	public void onPlaybackParametersChanged(i1_2 playbackParameters) {
	}

	@Override
	public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
	}

	@Override
	public void onPlayerErrorChanged(g1_2 error) {
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
	}

	@Override
	public void onPositionDiscontinuity(int reason) {
	}

	@Override
	public void onPositionDiscontinuity(@NonNull j1_2.e_2 oldPosition, @NonNull j1_2.e_2 newPosition,
										int reason) {
	}

	@Override
	public void onRenderedFirstFrame() {
	}

	@Override
	public void onSeekProcessed() {
	}

	@Override
	public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
	}

	@Override
	public void onSurfaceSizeChanged(int width, int height) {
	}

	@Override
	public void onTimelineChanged(w1_2 timeline, int reason) {
	}

	@Override
	public void onTracksChanged(x1_2 tracksGroups) {
	}

	@Override
	public void onVideoSizeChanged(z2.l videoSize) {
	}

	@Override
	public void onVolumeChanged(float volume) {
	}


}
