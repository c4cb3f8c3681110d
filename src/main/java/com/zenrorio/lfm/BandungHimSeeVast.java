/*
 * Runs a background Android service that plays a queue of tracks through ExoPlayer and exposes
 * them through a media session and a media-style notification. A start intent carrying a "play"
 * bundle builds a fresh player. It fills one ConcatenatingMediaSource from the shared track list
 * of GeologicGodCultureAgainstAnthropology's singleton, seeks to the requested video id and starts
 * playback if audio focus is granted. Player listener callbacks cache the state, post a PlayEvent
 * on EventBus and schedule a delayed notification refresh, and each posted notification decides
 * whether the service stays in the foreground. EventBus subscribers edit the queue in place, and
 * every queue entry carries its Track as the MediaItem tag that the lookups read back.
 */
package com.zenrorio.lfm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BandungHimSeeVast extends Service implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, Player.Listener {

	/**
	 * The same id is passed to startForeground, to the PlayerNotificationManager and to the cancel
	 * in onDestroy, so all three address one notification.
	 */
	private static final int PLAYER_NOTIFICATION_ID = 38473;
	/**
	 * The UPDATE_* and MISSING_FILE_DOWNLOADED codes are public for use by other classes; none of
	 * them is read inside this class.
	 */
	public static final int UPDATE_PLAY_BUFFER = 8202;
	public static final int UPDATE_PLAY_PROGRESS = 8203;
	public static final int UPDATE_PLAY_PROGRESS_DOWNLOADED = 8273;
	public static final int UPDATE_PLAY_STATE_FINISHED_DOWNLOADED = 8270;
	public static final int UPDATE_PLAY_STATE_STARTED_DOWNLOADED = 8271;
	public static final int MISSING_FILE_DOWNLOADED = 8274;

	/**
	 * Handed to every bound client; getService returns this service instance.
	 */
	private final IBinder mBinder = new ServicePlayBinder();
	/**
	 * Set only after startForeground returns. Repeated ongoing notification posts therefore do not
	 * promote the service again, and stopForegroundService does nothing when it was never
	 * promoted.
	 */
	public boolean foreground = false;
	/**
	 * Both factories are created lazily by initFactories on the first queue insert and are then
	 * reused for every entry.
	 */
	ExtractorsFactory extractorsFactory;
	DataSource.Factory factory;
	/**
	 * The live queue, created once and never replaced. onStartCommand points the player at it and
	 * the EventBus handlers mutate it in place, so an insert or removal here shifts the player's
	 * window indices directly.
	 */
	ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();
	/**
	 * Bound to the looper of the thread that constructs the service; it is used only to delay and
	 * debounce notification refreshes.
	 */
	Handler notificationHandler = new Handler();
	/**
	 * Asks the notification manager to rebuild the notification; it runs only through the delayed
	 * post in invalidateNotification.
	 */
	Runnable notificationRunner = () -> {
		if (this.playerNotificationManager != null) {
			this.playerNotificationManager.invalidate();
		}
	};
	public static final int UPDATE_PLAY_STATE_FINISHED = 8200;
	public static final int UPDATE_PLAY_STATE_STARTED = 8201;
	public static final int UPDATE_PLAY_STATE_ERROR = 8204;
	/**
	 * Cached copies of the last values the player listener reported. onStateChanged reads both
	 * fields, so each callback stores its value before calling it.
	 */
	int playbackState = ExoPlayer.STATE_IDLE;
	boolean playWhenReady = false;
	private ExoPlayer mediaPlayer;
	/**
	 * Set when a transient focus loss paused playback. It lets AUDIOFOCUS_GAIN resume playback and
	 * keeps the notification listener from leaving the foreground during that pause.
	 */
	private boolean isPausedFromFocus;
	private PlayerNotificationManager playerNotificationManager;
	private MediaSessionCompat mediaSessionCompat;
	private MediaSessionConnector mediaSessionConnector;

	@Override
	public void onCreate() {
		super.onCreate();
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onCreate");
		// EventBus throws if the same subscriber registers twice, so registration is guarded.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// Only the media session and the notification are built here; mediaPlayer stays null until
		// the first play intent, and onStartCommand then hands the new player to the connector and
		// the notification manager.
		init();
	}

	private void init() {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "init()");
		initMediaSession();
	}

	/**
	 * Returns the cached Player.STATE_* value from the last onPlaybackStateChanged, which is
	 * STATE_IDLE until the player reports anything.
	 */
	public int getPlayState() {
		return playbackState;
	}

	@Override
	public void onPlaybackStateChanged(int playbackState) {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onPlaybackStateChanged " + playbackState);
		Player.Listener.super.onPlaybackStateChanged(playbackState);
		this.playbackState = playbackState;
		onStateChanged();
	}

	@Override
	public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onPlayWhenReadyChanged " + playWhenReady);
		Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
		this.playWhenReady = playWhenReady;
		onStateChanged();
	}

	@Override
	public void onMediaItemTransition(MediaItem mediaItem, int reason) {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onMediaItemTransition");
		Player.Listener.super.onMediaItemTransition(mediaItem, reason);
		onStateChanged();
	}

	/**
	 * Maps the cached pair to a published status. READY with playWhenReady gives PLAYING,
	 * BUFFERING gives BUFFERING whatever playWhenReady is, READY without playWhenReady gives
	 * PAUSED, and IDLE or ENDED gives STOPPED. For example, a paused track that is still loading
	 * reports BUFFERING, not PAUSED.
	 */
	void onStateChanged(){
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onStateChanged");

		try {
			if (playbackState == Player.STATE_READY && playWhenReady) {
				// Focus is requested again on every transition into playing, and the result is not
				// checked here.
				successfullyRetrievedAudioFocus();
				sendPlayEvent(ReligiousSeparateMaize.PlayEvent.PlayStatus.PLAYING);
			} else if (playbackState == Player.STATE_BUFFERING) {
				sendPlayEvent(ReligiousSeparateMaize.PlayEvent.PlayStatus.BUFFERING);
			} else if (playbackState == Player.STATE_READY) {
				sendPlayEvent(ReligiousSeparateMaize.PlayEvent.PlayStatus.PAUSED);
			} else {
				sendPlayEvent(ReligiousSeparateMaize.PlayEvent.PlayStatus.STOPPED);
			}

			// A stop, an end or any pause clears the focus flag, so a later focus gain will not
			// resume playback that was paused for another reason.
			if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
				isPausedFromFocus = false;
			}
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
	}

	/**
	 * Each status post carries the current Track, which is null when there is no player or the tag
	 * cannot be read, and then schedules a notification refresh.
	 */
	private void sendPlayEvent(ReligiousSeparateMaize.PlayEvent.PlayStatus playstatus){
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "sendPlayEvent");
		try {
			EventBus.getDefault().post(new ReligiousSeparateMaize.PlayEvent(getTrack(), playstatus));

			// refresh the notification so it shows the new play state
			invalidateNotification();
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
	}

	private void invalidateNotification() {
		try {
			// Removing the pending runner before posting again debounces the refresh. A burst of
			// state changes yields a single invalidate, 2000 ms after the last change.
			notificationHandler.removeCallbacks(notificationRunner);
			notificationHandler.postDelayed(notificationRunner, 2000);
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
	}

	@Override
	public void onIsPlayingChanged(boolean isPlaying) {
		Player.Listener.super.onIsPlayingChanged(isPlaying);
	}

	@Override
	public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
		Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Called for every play intent, so each play request gets a new player instance.
	 * WAKE_MODE_NETWORK keeps the device and the network awake while playing, and noisy-audio
	 * handling pauses playback when the output becomes noisy, such as a headset being unplugged.
	 */
	private void initMediaPlayer()  {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "initMediaPlayer");

		mediaPlayer = new ExoPlayer.Builder(this).build();
		mediaPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
		mediaPlayer.setHandleAudioBecomingNoisy(true);
		mediaPlayer.setVolume(1.0f);
		// The listener is attached before the modes are restored, so restoring them can raise the
		// shuffle and repeat callbacks. Both callbacks compare the new value against the stored
		// preference, which already matches, so nothing is written and no toast appears.
		mediaPlayer.addListener(this);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Shuffle defaults to off and repeat defaults to REPEAT_MODE_ALL; these are the same keys
		// that onShuffleModeEnabledChanged and onRepeatModeChanged write back.
		mediaPlayer.setShuffleModeEnabled(preferences.getBoolean(ThomasRemovedPlaceDeath.get(this, R.string.MountainsSecondGramediaGreenland), false));
		mediaPlayer.setRepeatMode(preferences.getInt(ThomasRemovedPlaceDeath.get(this, R.string.DefendingLevelsWorks), ExoPlayer.REPEAT_MODE_ALL));
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Starts the service as a foreground service with the given notification.
	 *
	 */
	public void startForeground(Notification notification) {
		// Android 10 and above receive the media-playback service type. If the call throws,
		// foreground stays false, so the next ongoing notification post tries again.
		try {
			if (!foreground) {
				RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "StartForeground");

				// 29 is the android 10 api
				if (Build.VERSION.SDK_INT >= 29) {
					startForeground(PLAYER_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
				} else {
					startForeground(PLAYER_NOTIFICATION_ID, notification);
				}

				foreground = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the service as a foreground service.
	 *
	 */
	public void stopForegroundService(boolean removeNotification) {
		// removeNotification true also drops the notification (stop action, onDestroy); false
		// keeps it visible, as for a pause.
		if (foreground) {
			RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "StopForeground");
			stopForeground(removeNotification);
			foreground = false;
		}
	}

	/**
	 * Builds the session, its connector and queue navigator, and the notification manager. Any
	 * exception is logged, and the fields created after the failing step stay null.
	 */
	private void initMediaSession() {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "initMediaSession");
		try {
			mediaSessionCompat = new MediaSessionCompat(this, getPackageName());
			mediaSessionConnector = new MediaSessionConnector(mediaSessionCompat);
			mediaSessionConnector.setPlayer(mediaPlayer);
			// Previous and next map to player seeks, and getActiveQueueItemId returns -1 so no
			// active queue item is reported. Only play/pause and skip actions are advertised;
			// custom commands return false, and queue-item skips and timeline changes are ignored.
			mediaSessionConnector.setQueueNavigator(new MediaSessionConnector.QueueNavigator() {
				@Override
				public void onSkipToPrevious(Player player) {
					player.seekToPreviousMediaItem();
				}

				@Override
				public void onSkipToNext(Player player) {
					player.seekToNextMediaItem();
				}

				@Override
				public long getActiveQueueItemId(Player player) {
					return -1;
				}

				@Override
				public long getSupportedQueueNavigatorActions(Player player) {
					return PlaybackStateCompat.ACTION_PLAY_PAUSE
							| PlaybackStateCompat.ACTION_PLAY
							| PlaybackStateCompat.ACTION_PAUSE
							| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
							| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
				}

				@Override
				public boolean onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
					return false;
				}

				@Override
				public void onSkipToQueueItem(Player player, long id) {

				}

				@Override
				public void onTimelineChanged(Player player) {

				}
			});
			// The session must be active to receive media button and controller commands.
			mediaSessionCompat.setActive(true);

			// Notification posts drive the foreground state. An ongoing notification (playing)
			// promotes the service, and a non-ongoing one demotes it but keeps the notification.
			// While isPausedFromFocus is set, the service stays in the foreground.
			PlayerNotificationManager.NotificationListener notificationChangeListener = new PlayerNotificationManager.NotificationListener() {
				@Override
				public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
					PlayerNotificationManager.NotificationListener.super.onNotificationPosted(notificationId, notification, ongoing);
					try {
						RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "notificationPosted ongoing? " + ongoing + ", isPausedFromFocus? " + isPausedFromFocus);
						if (ongoing) {
							startForeground(notification);
						} else {
							if (!isPausedFromFocus) {
								stopForegroundService(false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// The custom action receiver adds one stop action. A single looked-up string serves as
			// its broadcast action, button label and map key. The broadcast is limited to this
			// package, and FLAG_IMMUTABLE is added on API 23 and above.
			playerNotificationManager = new SekharipuramAbilityCireboneseTahunFossilised(this, ThomasRemovedPlaceDeath.get(this, R.string.SomewhatEvidenceJenis), PLAYER_NOTIFICATION_ID, new DescriptionAdapter(), notificationChangeListener, new PlayerNotificationManager.CustomActionReceiver() {
				@Override
				public Map<String, NotificationCompat.Action> createCustomActions(Context context, int instanceId) {
					Map<String, NotificationCompat.Action> map = new HashMap<>();
					PendingIntent stopPI = PendingIntent.getBroadcast(context, instanceId, new Intent(ThomasRemovedPlaceDeath.get(getContext(), R.string.MotorwaysBrillInto)).setPackage(context.getPackageName()), Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);
					NotificationCompat.Action stopAction = new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, ThomasRemovedPlaceDeath.get(getContext(), R.string.MotorwaysBrillInto), stopPI);
					map.put(ThomasRemovedPlaceDeath.get(getContext(), R.string.MotorwaysBrillInto), stopAction);
					return map;
				}

				@Override
				public List<String> getCustomActions(Player player) {
					List<String> actions = new ArrayList<>();
					actions.add(ThomasRemovedPlaceDeath.get(getContext(), R.string.MotorwaysBrillInto));
					return actions;
				}

				@Override
				public void onCustomAction(Player player, String action, Intent intent) {
					// Stop tears everything down in order: halt the player, detach it from the
					// notification, leave the foreground while removing the notification, then
					// stop the service.
					if (action.equals(ThomasRemovedPlaceDeath.get(getContext(), R.string.MotorwaysBrillInto))) {
						RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onCustomAction::STOP");
						mediaPlayer.stop();
						playerNotificationManager.setPlayer(null);
						stopForegroundService(true);
						stopSelf();
					}
				}
			});
			playerNotificationManager.setPlayer(mediaPlayer);
			playerNotificationManager.setColorized(true);
			// Fast-forward, rewind and the built-in stop are hidden in favour of the custom stop,
			// and next is shown in the compact view.
			playerNotificationManager.setUseFastForwardAction(false);
			playerNotificationManager.setUseRewindAction(false);
			playerNotificationManager.setUseStopAction(false);
			playerNotificationManager.setUseNextActionInCompactView(true);
			playerNotificationManager.setPriority(NotificationCompat.PRIORITY_MAX);
			playerNotificationManager.setSmallIcon(android.R.drawable.ic_media_play);
			// Passing the session token ties the notification to the media session for system
			// media controls.
			playerNotificationManager.setMediaSessionToken(mediaSessionCompat.getSessionToken());
		} catch (Exception e) {
			e.printStackTrace();
			RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast EXCEPTION initMediaSession", e.getMessage());
		}
	}

	public boolean isPlaying() {
		// Reads the live player rather than the cached fields. It is true only when a player
		// exists, is neither ENDED nor IDLE, and has playWhenReady, so buffering toward playback
		// counts as playing. The queue-editing EventBus handlers use this check, so they ignore
		// events while paused.
		return mediaPlayer != null && mediaPlayer.getPlaybackState() != ExoPlayer.STATE_ENDED && mediaPlayer.getPlaybackState() != ExoPlayer.STATE_IDLE && mediaPlayer.getPlayWhenReady();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onAudioFocusChange " + focusChange);

		try {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					// resume playback
					if (mediaPlayer != null) {
						// Resumes only when this class paused playback for a transient loss and it
						// is still paused. It always restores full volume after ducking.
						if (isPausedFromFocus && !mediaPlayer.getPlayWhenReady()) {
							mediaPlayer.setPlayWhenReady(true);
						}
						mediaPlayer.setVolume(1.0f);
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					// lost focus for an unbounded amount of time: pause playback
					if (mediaPlayer != null && mediaPlayer.getPlayWhenReady()) {
						// A permanent loss pauses playback only when the preference is on (default
						// true). The focus flag stays false, so regaining focus later does not
						// resume.
						if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ThomasRemovedPlaceDeath.get(this, R.string.LessMadagascarReviewCitypopulationdeHainan), true)) {
							mediaPlayer.setPlayWhenReady(false);
						}
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// lost focus for a short time, but we have to stop
					// playback. We don't release the media player because playback
					// is likely to resume
					if (mediaPlayer != null && mediaPlayer.getPlayWhenReady()) {
						if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ThomasRemovedPlaceDeath.get(this, R.string.LessMadagascarReviewCitypopulationdeHainan), true)) {
							mediaPlayer.setPlayWhenReady(false);
							// Set after setPlayWhenReady(false) because onStateChanged clears this
							// flag whenever playWhenReady is false; setting it first risks that
							// callback clearing it.
							isPausedFromFocus = true;
						}
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// lost focus for a short time, but it's ok to keep playing
					// at an attenuated level
					if (mediaPlayer != null) {
						// Ducks to 30% volume, and AUDIOFOCUS_GAIN restores 1.0.
						mediaPlayer.setVolume(0.3f);
					}
					break;
			}
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
	}

	public ExoPlayer getPlayer(){
		return mediaPlayer;
	}

	public Track getTrack() {
		if (mediaPlayer != null){
			// The current window index is mapped back to the queue entry so that its tag can be
			// read.
			return getTrack(mediaPlayer.getCurrentWindowIndex());
		}
		return null;
	}

	private Track getTrack(int index) {
		try {
			if (mediaSource != null) {
				// An out-of-range index, a missing local configuration (requireNonNull throws) or
				// a wrong tag type is caught and yields null.
				return (Track) Objects.requireNonNull(mediaSource.getMediaSource(index).getMediaItem().localConfiguration).tag;
			}
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
		return null;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onCompletion");

		if (mp != null) {
			// Releases the MediaPlayer that reported completion.
			mp.release();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ReligiousSeparateMaize.ReorderEvent event) {
		// The move is applied only when both indices are below the queue size and the event's
		// playlist is the current one. For example, with 5 entries a move from 4 to 0 is applied,
		// while a move to 5 is dropped.
		if (mediaSource != null && mediaSource.getSize() > event.from && mediaSource.getSize() > event.to && GeologicGodCultureAgainstAnthropology.getInstance().getPlaylistId() == event.playlistId) {
			mediaSource.moveMediaSource(event.from, event.to);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDownloadedEvent(ReligiousSeparateMaize.DownloadedEvent event) {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onDownloadEvent");
		try {
			if (isPlaying() && mediaSource != null) {
				try {
					// The index is looked up only when a remote track is present; otherwise it is
					// -1.
					int indexTrackLocal = event.trackRemote != null ? findIndex(event.trackRemote.videoId) : -1;
					LtdPlantTraveled trackLocal = event.trackRemote != null ? event.getTrackLocalFromDatabase(this, 0) : null;
					if (trackLocal == null && event.trackRemote != null) {
						// The fallback record has no uri and id -1, so the resulting Track streams
						// from its remote URL.
						trackLocal = new LtdPlantTraveled(event.trackRemote.title, null, event.trackRemote.videoId, -1);
					}
					if (event.trackRemote != null && indexTrackLocal == -1) {
						addMediaSourceAtBeginning(new Track(trackLocal, this));
					} else {
						// The entry now playing is left alone, since removing it would move
						// playback off it.
						if (getTrack() != null && event.trackRemote != null && !getTrack().videoID.equals(event.trackRemote.videoId)) {
							// removeMediaSource returns the old slot, so the replacement lands at
							// the same position: an entry found at 3 is removed and the new one is
							// inserted at 3.
							addMediaSourceAt(removeMediaSource(event.trackRemote.videoId), new Track(trackLocal, this));
						}
					}
				} catch (Exception e) {
					BorobudurCreoleIntermediaries.printStackTrace(e);
				}
			}
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAddToPlaylistEvent(ReligiousSeparateMaize.AddToPlaylistEvent event) {
		// Adds the track at the front of the queue, only while playing and only for the current
		// playlist. The local record is looked up by video id, with the same title-only fallback
		// as for downloads.
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "addToPlaylistEvent");
		try {
			if (isPlaying() && mediaSource != null) {
				if (event.playlistId == GeologicGodCultureAgainstAnthropology.getInstance().getPlaylistId()) {
					try {
						LtdPlantTraveled trackLocal = SurabayaTowardsDayanumKulonFigure.getInstance().getTrack(this, 0, event.trackLocal.videoId);
						if (trackLocal == null) {
							trackLocal = new LtdPlantTraveled(event.trackLocal.title, null, event.trackLocal.videoId, -1);
						}
						addMediaSourceAtBeginning(new Track(trackLocal, this));
					} catch (Exception e) {
						BorobudurCreoleIntermediaries.printStackTrace(e);
					}
				}
			}
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRemoveFromPlaylistEvent(ReligiousSeparateMaize.RemoveFromPlaylistEvent event) {
		// Removes only the first entry whose video id matches, and only while playing on the
		// current playlist.
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onRemoveFromPlaylist");
		try {
			if (isPlaying() && mediaSource != null) {
				if (event.playlistId == GeologicGodCultureAgainstAnthropology.getInstance().getPlaylistId()) {
					try {
						removeMediaSource(event.videoId);
					} catch (Exception e) {
						BorobudurCreoleIntermediaries.printStackTrace(e);
					}
				}
			}
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDeletedEvent(ReligiousSeparateMaize.TrackDeletedEvent event) {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onDeleted");
		// Only type 0 is handled. The entry is removed regardless of play state or playlist.
		if (event.type == 0) {
			if (mediaSource != null) {
				try {
					removeMediaSource(event.trackLocal.videoId);
				} catch (Exception e) {
					BorobudurCreoleIntermediaries.printStackTrace(e);
				}
			}
		}
	}

	@Override
	public void onPlayerError(PlaybackException error) {
		try {
			RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onPlayerError " + error.getMessage());
			BorobudurCreoleIntermediaries.printStackTrace(error);
			if (mediaPlayer.hasNext()){
				int prevIndex = mediaPlayer.getCurrentWindowIndex();
				mediaSource.removeMediaSource(mediaPlayer.getCurrentWindowIndex());
				mediaPlayer.setMediaSource(mediaSource);
				mediaPlayer.prepare();
				if (mediaSource.getSize() > prevIndex) {
					mediaPlayer.seekTo(prevIndex, -1L);
				} else if (mediaSource.getSize() > 0) {
					mediaPlayer.seekTo(0, -1L);
				} else {
					mediaPlayer.stop(true);
				}
				mediaPlayer.seekTo(mediaSource.getSize() > prevIndex ? prevIndex : 0, -1L);
			} else {
				mediaSource.removeMediaSource(mediaPlayer.getCurrentWindowIndex());
				if (mediaSource.getSize() > 0) {
					mediaPlayer.prepare(mediaSource);
					mediaPlayer.seekTo(0, -1L);
					mediaPlayer.setPlayWhenReady(true);
				} else {
					mediaPlayer.stop(true);
				}
			}
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
	}

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.getBoolean(ThomasRemovedPlaceDeath.get(this, R.string.MountainsSecondGramediaGreenland), false) != shuffleModeEnabled) {
				prefs.edit()
						.putBoolean(ThomasRemovedPlaceDeath.get(this, R.string.MountainsSecondGramediaGreenland), shuffleModeEnabled)
						.apply();
				ToastCompat.makeText(this,
						(shuffleModeEnabled ? ThomasRemovedPlaceDeath.get(this, R.string.DatingAnimisticEras) : ThomasRemovedPlaceDeath.get(this, R.string.RarestGelmanTheModernist)),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
	}

	@Override
	public void onRepeatModeChanged(int repeatMode) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.getInt(ThomasRemovedPlaceDeath.get(this, R.string.DefendingLevelsWorks), ExoPlayer.REPEAT_MODE_ALL) != repeatMode) {
				prefs.edit()
						.putInt(ThomasRemovedPlaceDeath.get(this, R.string.DefendingLevelsWorks), repeatMode)
						.apply();
				ToastCompat.makeText(this,
						(repeatMode == ExoPlayer.REPEAT_MODE_OFF ? ThomasRemovedPlaceDeath.get(this, R.string.ReignSingaporeDueGreatRegents) : ( repeatMode == ExoPlayer.REPEAT_MODE_ALL ? ThomasRemovedPlaceDeath.get(this, R.string.RoleReformAliranRunning) : ThomasRemovedPlaceDeath.get(this, R.string.SugarcaneDesConfucianismShippingExternal))),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
	}

	@Override
	public void onDestroy() {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onDestroy");
		stopForegroundService(true);
		try {
			if (notificationHandler != null) {
				notificationHandler.removeCallbacks(notificationRunner);
			}
			if (playerNotificationManager != null) {
				playerNotificationManager.setPlayer(null);
			}
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = null;

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
			}

			if (mediaSessionCompat != null) {
				mediaSessionCompat.release();
			}

			// Dismiss notification
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
			notificationManagerCompat.cancel(PLAYER_NOTIFICATION_ID);
			EventBus.getDefault().unregister(this);
			GeologicGodCultureAgainstAnthropology.getInstance().setPlaylistId(-1);
		} catch (Exception e) {
			e.printStackTrace();
			RecognisesInvasionPangrangoValleys.add("Exception at  Play onDestroy", e.getMessage());
		}

		// Kept outside the try block so the superclass teardown runs even when a step above
		// throws.
		super.onDestroy();
	}

	private void initFactories(){
		// Each factory is created only on the first call and shared by every later queue insert.
		if (extractorsFactory == null) {
			extractorsFactory = new DefaultExtractorsFactory();
		}
		if (factory == null) {
			factory = new HinduismIslamBeatty(getContext(), ThomasRemovedPlaceDeath.get(getContext(), R.string.PatronReferredScript), null);
		}
	}

	private void clearMediaSource(){
		mediaSource.clear();
	}

	private void addMediaSource(Track track){
		initFactories();
		// Each entry is a progressive source whose MediaItem is tagged with its Track; getTrack,
		// findIndex and removeMediaSource read that tag back.
		mediaSource.addMediaSource(new ProgressiveMediaSource.Factory(factory, extractorsFactory).createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build()));
	}

	private void addMediaSourceAt(int index, Track track){
		initFactories();
		mediaSource.addMediaSource(index, new ProgressiveMediaSource.Factory(factory, extractorsFactory).createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build()));
	}

	private void addMediaSourceAtBeginning(Track track){
		initFactories();
		mediaSource.addMediaSource(0, new ProgressiveMediaSource.Factory(factory, extractorsFactory).createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build()));
	}

	/**
	 * Removes the first match only. It returns the removed index, or -1 when nothing matches or a
	 * tag lookup throws.
	 */
	private int removeMediaSource(String videoId){
		initFactories();
		try {
			for (int i = 0; i < mediaSource.getSize(); i++){
				Track track = (Track) Objects.requireNonNull(mediaSource.getMediaSource(i).getMediaItem().localConfiguration).tag;
				if (track != null && track.videoID.equals(videoId)) {
					mediaSource.removeMediaSource(i);
					return i;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Scans like removeMediaSource without removing anything. Entries with a null tag are skipped,
	 * but an entry without a local configuration throws and ends the scan with -1.
	 */
	private int findIndex(String videoId){
		try {
			for (int i = 0; i < mediaSource.getSize(); i++){
				Track track = (Track) Objects.requireNonNull(mediaSource.getMediaSource(i).getMediaItem().localConfiguration).tag;
				if (track != null && track.videoID.equals(videoId)) {
					return i;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return -1;
	}

	private void addMediaSources (ArrayList<Track> tracks) {
		for (Track track : tracks){
			addMediaSource(track);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onStartCommand startId: " + startId + ", flags: " + flags);

		// handle the play intent when started by service intent
		if (intent != null && intent.hasExtra("play")) {
			Bundle bundle = intent.getBundleExtra("play");

			RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onStartCommand has play bundle, prepare.");

			try {
				// The old player is released before it is replaced; initMediaPlayer attaches this
				// listener to the new one.
				if (mediaPlayer != null) {
					RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onStartCommand mediaPlayer is not null, release it.");
					mediaPlayer.release();
					RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onStartCommand released.");
				}

				RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onStartCommand start init mediaPlayer.");

				initMediaPlayer();
				// The connector and the notification manager still hold the previous player (or
				// none on first start), so both are rebound.
				mediaSessionConnector.setPlayer(mediaPlayer);
				playerNotificationManager.setPlayer(mediaPlayer);
				String videoId = bundle.getString(ThomasRemovedPlaceDeath.get(getContext(), R.string.MakassarPortsOrchidInternalHistoryedit));
				String videoIdOriginal = bundle.getString(ThomasRemovedPlaceDeath.get(getContext(), R.string.EvolvedWonderopolisSilver));

				// introduce tracks
				ArrayList<Track> tracks = new ArrayList<>(GeologicGodCultureAgainstAnthropology.getInstance().getTracks());

				clearMediaSource();
				addMediaSources(tracks);

				// Tries the first id, then the second. If neither is found, index stays -1 and the
				// seek clamps it to 0, so playback starts at the first track.
				int index = findIndex(videoId);

				if (index == -1) {
					index = findIndex(videoIdOriginal);
				}

				mediaPlayer.setMediaSource(mediaSource);

				mediaPlayer.prepare();
				try {
					// C.TIME_UNSET seeks to the default position of that window, which is its
					// start.
					mediaPlayer.seekTo(Math.max(0, index), C.TIME_UNSET);
				} catch (Exception e) {
					BorobudurCreoleIntermediaries.printStackTrace(e);
					mediaPlayer.seekTo(0, C.TIME_UNSET);
				}
				// Without focus, the player stays prepared and positioned but paused.
				if (successfullyRetrievedAudioFocus()) {
					mediaPlayer.setPlayWhenReady(true);
				}
			} catch (Exception e) {
				BorobudurCreoleIntermediaries.printStackTrace(e);
				RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onStartCommand exception.");
				RecognisesInvasionPangrangoValleys.send(this, e);
				ToastCompat.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onStartCommand has NO play bundle. Ignore. ");
		}

		// handle our commands when external apps are sending command and also, we can send command to our self as well.
		if (intent != null) {
			RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onStartCommand handle MediaButtonReceiver. ");
			if (mediaSessionCompat != null) {
				MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
			} else {
				RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "onStartCommand handle MediaButtonReceiver. mediaSessionCompat is NULL!");
			}
		}

		// START_NOT_STICKY: the system does not recreate the service after killing it unless
		// intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * Requests lasting focus on the music stream with this object as the listener. The result is
	 * true only for REQUEST_GRANTED, and a missing AudioManager counts as failed. When an
	 * exception is caught, control falls through to return true.
	 */
	public boolean successfullyRetrievedAudioFocus() {
		RecognisesInvasionPangrangoValleys.add("BandungHimSeeVast", "successfullyRetrievedAudioFocus");

		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int result = audioManager != null ? audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) : AudioManager.AUDIOFOCUS_REQUEST_FAILED;

			return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		} catch (Exception e) {
			BorobudurCreoleIntermediaries.printStackTrace(e);
		}
		return true;
	}

	/**
	 * True only when an active network is reported as connected. A missing manager or any
	 * exception yields false.
	 */
	public boolean isOnline() {
		boolean isConnected = false; // Initial Value
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo message = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
			if (message != null && message.isConnected()) {
				isConnected = true;
			}
		} catch (Exception ignored) {}
		return isConnected;
	}

	private Context getContext(){
		return this;
	}

	/**
	 * Supplies the notification's title, text, icon and tap intent from the current Track. latest
	 * holds the last downloaded icon and starts as the launcher icon.
	 */
	private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {

		private Bitmap latest;

		public DescriptionAdapter() {
			latest = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher);
		}

		@Override
		public String getCurrentContentTitle(Player player) {
			if (getTrack() != null){
				if (getTrack().song != null && !getTrack().song.isEmpty()){
					return getTrack().song;
				} else {
					return getTrack().title;
				}
			}
			return ThomasRemovedPlaceDeath.getEmpty();
		}

		@Override
		public String getCurrentContentText(Player player) {
			if (getTrack() != null){
				if (getTrack().artist != null && !getTrack().artist.isEmpty()){
					return getTrack().artist;
				} else {
					return getTrack().desc;
				}
			}
			return ThomasRemovedPlaceDeath.getEmpty();
		}

		@Override
		public Bitmap getCurrentLargeIcon(Player player, final PlayerNotificationManager.BitmapCallback callback) {
			try {
				if (getTrack() == null) {
					return latest;
				}

				if (getTrack().uri != null){
					try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						mmr.setDataSource(getApplicationContext(), getTrack().uri);
						byte[] dd = mmr.getEmbeddedPicture();
						if (dd != null) {
							return BitmapFactory.decodeByteArray(dd, 0, dd.length, options);
						}
					} catch (Exception | Error e) {
						e.printStackTrace();
					}
				}

				final String uri = getTrack().getThumbnailURL(getContext());

				if (!BringingGlobeBastinUmur.isLimited() && isOnline() && !StringUtils.isEmpty(uri)) {
					// load the thumbnail off the main thread and hand it to the notification when ready
					new Thread(() -> {
						try {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							Bitmap bitmap = Picasso.get().load(uri).get();
							if (bitmap != null) {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
								// The downloaded bitmap is kept so that the next call can return
								// it immediately.
								latest = bitmap;
								callback.onBitmap(bitmap);
							} else if (latest != null) {
								callback.onBitmap(latest);
							}
						} catch (Exception e) {
							BorobudurCreoleIntermediaries.printStackTrace(e);
						}
					}).start();
					return latest;
				} else {
					return BitmapFactory.decodeResource(getContext().getResources(),
							R.mipmap.ic_launcher);
				}
			} catch (Exception e) {
				BorobudurCreoleIntermediaries.printStackTrace(e);
			}

			return null;
		}

		@Override
		public PendingIntent createCurrentContentIntent(Player player) {
			try {
				Intent launchIntent = new Intent(getContext(), MainActivity.class);
				launchIntent.setAction(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				return PendingIntent.getActivity(getContext(), 0, launchIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
			} catch (Exception e) {
				BorobudurCreoleIntermediaries.printStackTrace(e);
			}
			return PendingIntent.getActivity(getContext(), 0, new Intent(), Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	/**
	 * A queue entry stored as the MediaItem tag. Android's Uri is not Serializable, so uri is
	 * transient and written manually as a string by writeObject and readObject.
	 */
	public static class Track implements Serializable {
		int id;
		String title;
		transient Uri uri;
		String videoID;
		String youtubeURL;
		boolean isLocal;
		String thumbnail;
		String desc;
		String song;
		String artist;
		ZamanSetiyabudiDedicated trackRemote;

		public Track(ZamanSetiyabudiDedicated track, Context context) {
			this.id = track.id;
			this.title = track.title;
			this.thumbnail = track.thumbnailURL;
			this.videoID = track.videoId;
			// The remote URL is prefixed with a looked-up string unless it already starts with
			// another looked-up string.
			this.youtubeURL = track.youtubeURL.startsWith(ThomasRemovedPlaceDeath.get(context, R.string.MegumiDerHominidMinistryHad)) ? track.youtubeURL : (ThomasRemovedPlaceDeath.get(context, R.string.CoastalWetterFuego) + track.youtubeURL);
			this.desc = track.channelTitle;
			this.trackRemote = track;

			try {
				// Local playback is chosen only when the track was downloaded, a local record with
				// a uri exists, and ThatLineagesSumatra.isExists confirms it.
				if (track.isAudioDownloadedBefore) {
					LtdPlantTraveled trackLocal = SurabayaTowardsDayanumKulonFigure.getInstance().getTrack(context, 0, track.videoId);
					if (track.isAudioDownloadedBefore() && trackLocal != null && trackLocal.uri != null && ThatLineagesSumatra.isExists(context, trackLocal.uri)) {
						isLocal = true;
						uri = trackLocal.uri;
					}
				}
			} catch (Exception e) {
				BorobudurCreoleIntermediaries.printStackTrace(e);
			}

			try {
				// When the looked-up separator occurs exactly once, the part before it becomes the
				// artist and the part after it the song. String.split treats the separator as a
				// regular expression and drops trailing empties, so a title ending in the
				// separator gives one element. ars[1] then throws, and song and artist stay null.
				if (StringUtils.countMatches(track.title, ThomasRemovedPlaceDeath.get(context, R.string.NationsMelvilleDisambiguationAccording)) == 1) {
					String[] ars = track.title.split(ThomasRemovedPlaceDeath.get(context, R.string.NationsMelvilleDisambiguationAccording));
					this.song = ars[1].trim();
					this.artist = ars[0].trim();
				} else {
					// Otherwise the whole title becomes the song with no artist, so the
					// notification text falls back to desc, the channel title.
					this.song = track.title;
					this.artist = null;
				}
			} catch (Exception e) {
				BorobudurCreoleIntermediaries.printStackTrace(e);
			}
		}

		Uri getUri() {
			// Returns the local uri when isLocal, else the parsed remote URL.
			return isLocal ? uri : Uri.parse(youtubeURL);
		}

		String getThumbnailURL(Context context){
			try {
				// Falls back to a looked-up format string filled with the id extracted from
				// youtubeURL. It returns null if that throws.
				if (thumbnail != null && !thumbnail.isEmpty()) {
					return thumbnail;
				} else {
					return String.format(ThomasRemovedPlaceDeath.get(context, R.string.ReplacedFastNovemberContemporaryArchived), AustronesianAndrewSongshuCreateNow.extractVideoIdFromUrl(youtubeURL));
				}
			} catch (Exception e) {
				BorobudurCreoleIntermediaries.printStackTrace(e);
			}
			return null;
		}

		/**
		 * Builds an entry from a local record. desc is the title, the remote URL is formatted from
		 * the video id, and the thumbnail is left null so getThumbnailURL derives it.
		 */
		public Track(LtdPlantTraveled track, Context context) {
			this.id = track.id;
			this.title = track.title;
			this.desc = track.title;
			this.videoID = track.videoId;
			this.youtubeURL = String.format(ThomasRemovedPlaceDeath.get(context, R.string.PreviousGeographyIdentifiedEraeditPower), track.videoId);
			this.thumbnail = null;

			Uri uri = null;
			if (track.uri != null) {
				uri = track.uri;
			}

			// Local playback is used only when the record carries a uri.
			if (uri != null) {
				this.isLocal = true;
				this.uri = uri;
			}

			try {
				if (StringUtils.countMatches(track.title, ThomasRemovedPlaceDeath.get(context, R.string.NationsMelvilleDisambiguationAccording)) == 1) {
					String[] ars = track.title.split(ThomasRemovedPlaceDeath.get(context, R.string.NationsMelvilleDisambiguationAccording));
					this.song = ars[1].trim();
					this.artist = ars[0].trim();
				} else {
					this.song = track.title;
					// Unlike the other constructor, a title without a single separator fills both
					// song and artist.
					this.artist = track.title;
				}
			} catch (Exception e) {
				BorobudurCreoleIntermediaries.printStackTrace(e);
			}
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			// The uri string is written after the default fields, and readObject reads it back in
			// the same order.
			out.defaultWriteObject();
			out.writeObject(uri != null ? uri.toString() : null);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			String s = (String) in.readObject();
			uri = s != null ? Uri.parse(s) : null;
		}
	}

	/**
	 * Lets a client bound through onBind reach this service instance.
	 */
	class ServicePlayBinder extends Binder {
		BandungHimSeeVast getService() {
            // Return this instance of service so clients can call public methods
            return BandungHimSeeVast.this;
        }
    }

}
