/*
 * Plays a queue of tracks with ExoPlayer as an Android service that clients can both bind to and
 * start, and publishes the queue through a media session and a media notification. The
 * notification's posted state moves the service in and out of the foreground. onCreate registers
 * on the EventBus and builds the session and notification manager before any player exists. A
 * start intent carrying a "play" bundle then builds a fresh player, refills the shared
 * ConcatenatingMediaSource from the playlist singleton, seeks to the requested track and plays
 * once audio focus is granted. Player callbacks update the cached playbackState and playWhenReady
 * pair, which onStateChanged turns into PlayEvent posts and a delayed notification refresh.
 * EventBus subscribers edit the live queue in place, and every queue entry carries its Track as
 * the MediaItem tag, so lookups by video ID scan those tags.
 */
package com.zenrorio.lfm;

import static android.app.PendingIntent.FLAG_CANCEL_CURRENT;
import static android.app.PendingIntent.FLAG_IMMUTABLE;
import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;
import static android.os.Build.VERSION.SDK_INT;
import static com.zenrorio.lfm.EllesmereInundatedFeaturingMinersDoipnas.printStackTrace;
import static com.zenrorio.lfm.FifthTaiwanPartsOutHence.get;
import static com.zenrorio.lfm.FifthTaiwanPartsOutHence.getEmpty;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * Of the implemented listeners, the Player.Listener methods receive callbacks because
 * initMediaPlayer adds this service to each new player. onAudioFocusChange receives them because
 * successfullyRetrievedAudioFocus passes this service to requestAudioFocus.
 */
public class BalletCourtCentralExodus extends Service
        implements MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener, Player.Listener {

    public static final int UPDATE_PLAY_STATE_FINISHED = 8200;
    public static final int UPDATE_PLAY_STATE_STARTED = 8201;
    public static final int UPDATE_PLAY_BUFFER = 8202;
    public static final int UPDATE_PLAY_PROGRESS = 8203;
    public static final int UPDATE_PLAY_STATE_ERROR = 8204;
    /**
     * One ID is shared by startForeground, the PlayerNotificationManager and the cancel call in
     * onDestroy, so all three act on the same notification.
     */
    private static final int PLAYER_NOTIFICATION_ID = 38473;

    public static final int UPDATE_PLAY_STATE_FINISHED_DOWNLOADED = 8270;
    public static final int UPDATE_PLAY_STATE_STARTED_DOWNLOADED = 8271;
    public static final int UPDATE_PLAY_PROGRESS_DOWNLOADED = 8273;
    public static final int MISSING_FILE_DOWNLOADED = 8274;

    /**
     * Guards startForeground and stopForegroundService so each runs its platform call only on a
     * real transition. A startForeground call that throws leaves this false, so the next ongoing
     * notification retries.
     */
    public boolean foreground = false;

    /**
     * The same binder instance is handed to every client in onBind. Its getService gives
     * in-process clients direct access to this service.
     */
    private final IBinder mBinder = new ServicePlayBinder();
    /**
     * Created lazily by initFactories and then reused for every ProgressiveMediaSource this
     * service builds.
     */
    ExtractorsFactory extractorsFactory;
    DataSource.Factory factory;
    /**
     * One queue object lives for the whole service. onStartCommand clears and refills it and hands
     * it to each new player, and the event handlers edit it while it plays.
     */
    ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();
    /**
     * Last values reported by the player callbacks. The defaults match a player that has not been
     * prepared, so onStateChanged reads them as STOPPED.
     */
    int playbackState = Player.STATE_IDLE;
    boolean playWhenReady = false;
    /**
     * Stays null until the first start intent with a play bundle. Each such intent releases the
     * old player and replaces it, and onDestroy sets it back to null.
     */
    private ExoPlayer mediaPlayer;
    private MediaSessionCompat mediaSessionCompat;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager playerNotificationManager;
    /**
     * new Handler() binds to the looper of the thread that constructs the service, which is where
     * notificationRunner later runs.
     */
    Handler notificationHandler = new Handler();

    /**
     * Set only when a transient focus loss pauses playback. While it is true, focus gain resumes
     * playback, and a non-ongoing notification does not take the service out of the foreground.
     */
    private boolean isPausedFromFocus;

    @Override
    public void onCreate() {
        super.onCreate();
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onCreate");

        // EventBus refuses a second registration of the same subscriber, so the check keeps
        // onCreate from failing if the service is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


        // Runs while mediaPlayer is still null. The media session and notification manager are
        // therefore created without a player and only receive one in onStartCommand.
        init();
    }

    private void init() {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "init()");
        initMediaSession();
    }

    /**
     * Returns the cached value from onPlaybackStateChanged rather than asking the player. It is
     * Player.STATE_IDLE until the first callback arrives.
     */
    public int getPlayState() {
        return playbackState;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onPlaybackStateChanged " + playbackState);
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        // Stored before onStateChanged runs so that the mapping there sees the new state together
        // with the current playWhenReady.
        this.playbackState = playbackState;
        onStateChanged();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onPlayWhenReadyChanged " + playWhenReady);
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        // Same ordering as above: the new playWhenReady must be in place before onStateChanged
        // derives the status.
        this.playWhenReady = playWhenReady;
        onStateChanged();
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onMediaItemTransition");
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        // A track change re-sends the status so that PlayEvent carries the new current Track and
        // the notification refreshes.
        onStateChanged();
    }

    /**
     * Maps the cached pair to one status. READY with playWhenReady gives PLAYING, BUFFERING gives
     * BUFFERING whatever playWhenReady is, READY without playWhenReady gives PAUSED, and IDLE or
     * ENDED give STOPPED. For example, READY with playWhenReady false posts PAUSED.
     */
    void onStateChanged() {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onStateChanged");

        try {
            if (this.playbackState == Player.STATE_READY && this.playWhenReady) {
                // Focus is requested again each time playback becomes active. The boolean result
                // is not used on this path.
                successfullyRetrievedAudioFocus();
                sendPlayEvent(ExceptionsRequiredRecordsRangingJavas.PlayEvent.PlayStatus.PLAYING);
            } else if (this.playbackState == Player.STATE_BUFFERING) {
                sendPlayEvent(ExceptionsRequiredRecordsRangingJavas.PlayEvent.PlayStatus.BUFFERING);
            } else if (this.playbackState == Player.STATE_READY) {
                sendPlayEvent(ExceptionsRequiredRecordsRangingJavas.PlayEvent.PlayStatus.PAUSED);
            } else {
                sendPlayEvent(ExceptionsRequiredRecordsRangingJavas.PlayEvent.PlayStatus.STOPPED);
            }

            // Any state in which the player is not meant to be playing clears the focus-pause
            // marker. After that, a later focus gain will not resume playback that the user or the
            // player stopped.
            if (this.playbackState == Player.STATE_IDLE || this.playbackState == Player.STATE_ENDED || !this.playWhenReady) {
                isPausedFromFocus = false;
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * The event carries the current Track from getTrack, which is null when no player exists or
     * the tag cannot be read. Each post also schedules a notification refresh.
     */
    private void sendPlayEvent(ExceptionsRequiredRecordsRangingJavas.PlayEvent.PlayStatus playStatus) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "sendPlayEvent");

        try {
            EventBus.getDefault().post(new ExceptionsRequiredRecordsRangingJavas.PlayEvent(getTrack(), playStatus));
            invalidateNotification();
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Removing the pending runner before posting it again collapses a burst of changes into one
     * refresh, 2000 ms after the last change. For example, changes at 0, 500 and 900 ms produce a
     * single invalidate at about 2900 ms.
     */
    private void invalidateNotification() {
        try {
            notificationHandler.removeCallbacks(notificationRunner);
            notificationHandler.postDelayed(notificationRunner, 2000);
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Checks for null because playerNotificationManager stays null if initMediaSession failed
     * before creating it.
     */
    Runnable notificationRunner = () -> {
        if (this.playerNotificationManager != null) {
            this.playerNotificationManager.invalidate();
        }
    };

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Builds a new player on each call, so callers must release the previous one first, as
     * onStartCommand does. The new player has no media source until setMediaSource is called.
     */
    private void initMediaPlayer() {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "initMediaPlayer");
        this.mediaPlayer = new ExoPlayer.Builder(this).build();

        // WAKE_MODE_NETWORK makes ExoPlayer hold both a CPU wake lock and a Wi-Fi lock while it
        // plays, which streamed tracks need when the screen is off.
        mediaPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
        // Lets ExoPlayer pause by itself when output becomes noisy, such as when headphones are
        // unplugged.
        mediaPlayer.setHandleAudioBecomingNoisy(true);
        mediaPlayer.setVolume(1.0f);
        mediaPlayer.addListener(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the shuffle and repeat settings saved by onShuffleModeEnabledChanged and
        // onRepeatModeChanged, defaulting to shuffle off and REPEAT_MODE_ALL. Because the stored
        // value matches, the callbacks these setters may fire write nothing and show no toast.
        mediaPlayer.setShuffleModeEnabled(preferences.getBoolean(get(this, R.string.NationalPatternJagatkartaImposedBuddhist), false));
        mediaPlayer.setRepeatMode(preferences.getInt(get(this, R.string.OverallSantriLargeNewInfluence), Player.REPEAT_MODE_ALL));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Promotes the service only on its first call while not in the foreground. From Android Q
     * onward it declares the media-playback foreground service type. Any exception is printed and
     * the flag stays false.
     */
    public void startForeground(Notification notification) {
        try {
            if (!foreground) {
                OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "StartForeground");
                if (SDK_INT >= Build.VERSION_CODES.Q) {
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
     * Passing false leaves the last notification on screen after the service leaves the
     * foreground, which keeps paused playback visible. Passing true removes it.
     */
    public void stopForegroundService(boolean removeNotification) {
        if (foreground) {
            OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "StopForeground");
            stopForeground(removeNotification);
            foreground = false;
        }
    }

    private void initMediaSession() {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "initMediaSession");
        try {
            mediaSessionCompat = new MediaSessionCompat(this, getPackageName());
            mediaSessionConnector = new MediaSessionConnector(mediaSessionCompat);
            // mediaPlayer is null when this runs from onCreate, so the connector has no player
            // until onStartCommand calls setPlayer.
            mediaSessionConnector.setPlayer(mediaPlayer);

            // The navigator supports only previous and next, which map to the player's previous
            // and next media item. No queue item IDs are kept, so the active item ID is reported
            // as -1.
            mediaSessionConnector.setQueueNavigator(new MediaSessionConnector.QueueNavigator() {
                @Override
                public void onTimelineChanged(Player player) {

                }

                @Override
                public void onSkipToPrevious(Player player) {
                    player.seekToPreviousMediaItem();
                }

                @Override
                public void onSkipToQueueItem(Player player, long id) {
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
                public long getSupportedQueueNavigatorActions(@Nullable Player player) {
                    // This bitmask is what the session advertises to controllers as supported, so
                    // actions left out of it are not offered.
                    return PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                }

                @Override
                public boolean onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
                    // Returning false tells the connector that no custom session command was
                    // handled here.
                    return false;
                }
            });


            // An active session is needed for media buttons and external controllers to reach this
            // player.
            mediaSessionCompat.setActive(true);

            // Ties the foreground state to the notification. An ongoing notification, which the
            // notification manager posts while the player is meant to play, promotes the service.
            // A non-ongoing one drops the foreground but keeps the notification, unless playback
            // was paused by a transient focus loss.
            final PlayerNotificationManager.NotificationListener notificationListener =
                    new PlayerNotificationManager.NotificationListener() {
                        @Override
                        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                            PlayerNotificationManager.NotificationListener.super.onNotificationPosted(notificationId, notification, ongoing);

                            try {
                                OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "notificationPosted ongoing? " + ongoing + ", isPausedFromFocus? " + isPausedFromFocus);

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


            // Built with the channel ID string, the shared notification ID, the description
            // adapter, the listener above and a receiver that supplies one custom action.
            playerNotificationManager = new ParksDjokoDerivedWesternApproximate
                    (this,
                            get(this, R.string.WorldEighteenMigrantsSoeriaatmadja),
                            PLAYER_NOTIFICATION_ID,
                            new DescriptionAdapter(),
                            notificationListener,
                            new PlayerNotificationManager.CustomActionReceiver() {
                                @Override
                                public Map<String, NotificationCompat.Action> createCustomActions(Context context, int instanceId) {
                                    // A single action is registered under a key taken from one
                                    // string resource. That same string is also the broadcast
                                    // intent action and the button title. The key must match what
                                    // getCustomActions returns and what onCustomAction compares
                                    // against.
                                    Map<String, NotificationCompat.Action> dict = new HashMap<>();
                                    // The request code is instanceId. FLAG_CANCEL_CURRENT replaces
                                    // any earlier intent with the same code, and FLAG_IMMUTABLE is
                                    // added only from API 23, where the flag exists.
                                    PendingIntent rewindActionIntent = PendingIntent.getBroadcast(
                                            context,
                                            instanceId,
                                            new Intent(get(getContext(), R.string.KejawenReleasedDerFarsakhSilang))
                                                    .setPackage(context.getPackageName()),
                                            SDK_INT >= 23 ? (FLAG_CANCEL_CURRENT | FLAG_IMMUTABLE) : FLAG_CANCEL_CURRENT);
                                    NotificationCompat.Action exit =
                                            new NotificationCompat.Action(
                                                    android.R.drawable.ic_menu_close_clear_cancel,
                                                    get(getContext(), R.string.KejawenReleasedDerFarsakhSilang),
                                                    rewindActionIntent);
                                    dict.put(get(getContext(), R.string.KejawenReleasedDerFarsakhSilang), exit);
                                    return dict;
                                }

                                @Override
                                public List<String> getCustomActions(Player player) {
                                    List<String> custom = new ArrayList<>();
                                    custom.add(get(getContext(), R.string.KejawenReleasedDerFarsakhSilang));
                                    return custom;
                                }

                                @Override
                                public void onCustomAction(Player player, String action, Intent intent) {
                                    // Stops in order: the player halts, the notification manager
                                    // lets go of the player, the foreground ends with the
                                    // notification removed, and stopSelf leads to onDestroy for
                                    // the rest of the cleanup.
                                    if (action.equals(get(getContext(), R.string.KejawenReleasedDerFarsakhSilang))) {
                                        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onCustomAction::STOP");
                                        mediaPlayer.stop();
                                        playerNotificationManager.setPlayer(null);
                                        stopForegroundService(true);
                                        stopSelf();
                                    }
                                }
                            }
                    );
            // Attaches whatever player exists now, which is null on the path from onCreate. The
            // settings below hide fast-forward, rewind and stop, show next in the compact view and
            // link the notification to the session token.
            playerNotificationManager.setPlayer(mediaPlayer);
            playerNotificationManager.setColorized(true);
            playerNotificationManager.setUseFastForwardAction(false);
            playerNotificationManager.setUseRewindAction(false);
            playerNotificationManager.setUseStopAction(false);
            playerNotificationManager.setUseNextActionInCompactView(true);
            playerNotificationManager.setPriority(NotificationCompat.PRIORITY_MAX);
            playerNotificationManager.setSmallIcon(android.R.drawable.ic_media_play);
            playerNotificationManager.setMediaSessionToken(mediaSessionCompat.getSessionToken());
        } catch (Exception e) {
            e.printStackTrace();
            OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus EXCEPTION initMediaSession", e.getMessage());
        }
    }

    /**
     * Queries the player directly rather than the cached fields. BUFFERING with playWhenReady
     * counts as playing, and a missing player gives false.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.getPlaybackState() != Player.STATE_ENDED
                && mediaPlayer.getPlaybackState() != Player.STATE_IDLE && mediaPlayer.getPlayWhenReady();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onAudioFocusChange " + focusChange);

        try {
            switch (focusChange) {
                // Resumes only playback that a transient loss paused and that has not been
                // restarted since. The volume returns to full in every gain case, which undoes any
                // ducking.
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (this.mediaPlayer != null) {
                        if (isPausedFromFocus && !mediaPlayer.getPlayWhenReady()) {
                            this.mediaPlayer.setPlayWhenReady(true);

                        }
                        this.mediaPlayer.setVolume(1.0f);
                    }
                    break;

                // A permanent loss pauses only when the preference allows it, with a default of
                // true. It does not set isPausedFromFocus, so a later gain does not resume on its
                // own.
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (this.mediaPlayer != null
                            && this.mediaPlayer.getPlayWhenReady()
                            && PreferenceManager
                            .getDefaultSharedPreferences(this)
                            .getBoolean(get(this, R.string.LanguageseditGovernmentWales), true)) {
                        this.mediaPlayer.setPlayWhenReady(false);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (this.mediaPlayer != null
                            && this.mediaPlayer.getPlayWhenReady()
                            && PreferenceManager
                            .getDefaultSharedPreferences(this)
                            .getBoolean(get(this, R.string.LanguageseditGovernmentWales), true)) {

                        this.mediaPlayer.setPlayWhenReady(false);
                        // Set after the pause call. A playWhenReady-false callback fired inside
                        // that call would run onStateChanged and clear the flag, so setting it
                        // afterwards keeps it.
                        isPausedFromFocus = true;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (this.mediaPlayer != null) {
                        // Ducking lowers the volume to 30 percent without pausing. The next
                        // AUDIOFOCUS_GAIN restores 1.0.
                        this.mediaPlayer.setVolume(0.3f);
                    }
                    break;
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * May return null before the first play intent and after onDestroy.
     */
    public ExoPlayer getPlayer() {
        return mediaPlayer;
    }

    /**
     * Resolves the current track through the player's current window index. The Track stored on
     * that queue entry comes back, or null when there is no player.
     */
    public Track getTrack() {
        if (mediaPlayer != null) {
            return getTrack(mediaPlayer.getCurrentWindowIndex());
        }
        return null;
    }

    /**
     * Reads back the Track that addMediaSource stored as the MediaItem tag. An index out of range
     * or a missing localConfiguration throws inside the try, which is printed, and null is
     * returned.
     */
    private Track getTrack(int index) {
        try {
            if (this.mediaSource != null) {
                return (Track)
                        Objects.requireNonNull(this.mediaSource.getMediaSource(index)
                                .getMediaItem().localConfiguration).tag;

            }
        } catch (Exception e) {
            printStackTrace(e);
        }
        return null;
    }

    /**
     * Releases the MediaPlayer passed to the callback, provided it is not null.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onCompletion");
        if (mp != null) {
            mp.release();
        }
    }

    /**
     * Ignores the move unless both indices fall inside the queue and the event's playlist is the
     * active one. For example, with 5 entries a move from 4 to 0 is applied, while a move from 5
     * to 0 is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ExceptionsRequiredRecordsRangingJavas.ReorderEvent trackIndexChanged) {
        if (mediaSource != null
                && mediaSource.getSize() > trackIndexChanged.from
                && mediaSource.getSize() > trackIndexChanged.to) {
            if (ClassesRelevantRicklefsUrlTranslation.getInstance()
                    .getPlaylistId() == trackIndexChanged.playlistId) {
                // ConcatenatingMediaSource moves the entry without rebuilding the others, so the
                // player keeps the item it is playing.
                this.mediaSource.moveMediaSource(trackIndexChanged.from, trackIndexChanged.to);
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(ExceptionsRequiredRecordsRangingJavas.DownloadedEvent downloadedEvent) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onDownloadEvent");

        try {
            // Queue edits from downloads happen only while isPlaying is true, meaning buffering or
            // ready with playWhenReady.
            if (isPlaying() && mediaSource != null) {
                try {
                    // A track that is not in the queue is prepended at index 0 as the downloaded
                    // local copy.
                    boolean trackNotExists = downloadedEvent.trackRemote != null && findIndex(downloadedEvent.trackRemote.videoId) == -1;
                    // Looks up the stored local record for the video. When none exists, a record
                    // is built from the remote title and video ID with a null uri, which makes the
                    // resulting Track stream from its URL.
                    ValmikisStoriesEmpiresSekretariat trackLocal = downloadedEvent.trackRemote != null ? downloadedEvent.getTrackLocalFromDatabase(this, 0) : null;
                    if (trackLocal == null && downloadedEvent.trackRemote != null) {
                        trackLocal = new ValmikisStoriesEmpiresSekretariat(downloadedEvent.trackRemote.title, null, downloadedEvent.trackRemote.videoId, -1);
                    }

                    if (trackNotExists) {
                        this.addMediaSourceAtBeginning(new Track(trackLocal, this));
                    } else if (this.getTrack() != null && downloadedEvent.trackRemote != null
                            && !this.getTrack().videoID.equals(downloadedEvent.trackRemote.videoId)) {
                        // findIndex has just found this video, so the index returned here is a
                        // real position and the new entry goes back into the same slot.
                        int index = removeMediaSource(downloadedEvent.trackRemote.videoId);
                        this.addMediaSourceAt(index, new Track(trackLocal, this));
                    }
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(ExceptionsRequiredRecordsRangingJavas.AddToPlaylistEvent addToPlaylistEvent) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "addToPlaylistEvent");
        try {
            // Runs only while playing and only for the active playlist. The added track is placed
            // at index 0, so every existing entry shifts up by one.
            if (isPlaying() && mediaSource != null) {
                if (addToPlaylistEvent.playlistId == ClassesRelevantRicklefsUrlTranslation.getInstance().getPlaylistId()) {
                    try {
                        // Prefers the stored local record so that a downloaded file plays locally.
                        // Otherwise it falls back to a record built from the event's title and
                        // video ID with a null uri.
                        ValmikisStoriesEmpiresSekretariat track = LecoleElementsMasjidPrograms.getInstance().getTrack(this, 0, addToPlaylistEvent.trackLocal.videoId);
                        if (track == null) {
                            track = new ValmikisStoriesEmpiresSekretariat(addToPlaylistEvent.trackLocal.title, null, addToPlaylistEvent.trackLocal.videoId, -1);
                        }

                        this.addMediaSourceAtBeginning(new Track(track, this));
                    } catch (Exception ignore) {
                        printStackTrace(ignore);
                    }

                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(ExceptionsRequiredRecordsRangingJavas.RemoveFromPlaylistEvent removeFrimPlaylistEvent) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onRemoveFromPlaylist");
        try {
            if (isPlaying() && mediaSource != null) {
                if (removeFrimPlaylistEvent.playlistId == ClassesRelevantRicklefsUrlTranslation.getInstance().getPlaylistId()) {
                    try {
                        // Removes the first entry with this video ID. If none matches,
                        // removeMediaSource returns -1 and the queue is unchanged.
                        removeMediaSource(removeFrimPlaylistEvent.videoId);
                    } catch (Exception ignore) {
                        printStackTrace(ignore);
                    }
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(ExceptionsRequiredRecordsRangingJavas.TrackDeletedEvent trackDeletedEvent) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onDeleted");
        // Only events of type 0 edit the queue. Unlike the playlist events, this is not gated on
        // isPlaying or on the active playlist.
        if (trackDeletedEvent.type == 0) {
            if (mediaSource != null) {
                try {
                    removeMediaSource(trackDeletedEvent.trackLocal.videoId);
                } catch (Exception ignore) {
                    printStackTrace(ignore);
                }
            }
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        try {
            OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onPlayerError " + error.getMessage());

            printStackTrace(error);

            // hasNext takes repeat mode into account, so under REPEAT_MODE_ALL this branch is
            // taken even on the last entry. The failing entry is removed and the player resumes at
            // the same position, which now holds the following track.
            if (mediaPlayer.hasNext()) {
                int windowIndex = mediaPlayer.getCurrentWindowIndex();
                mediaSource.removeMediaSource(mediaPlayer.getCurrentWindowIndex());
                mediaPlayer.setMediaSource(mediaSource);
                mediaPlayer.prepare();
                // For example, with 4 entries and an error at index 1, removal leaves 3 entries,
                // and 3 > 1 seeks to index 1, the former index 2. An error on the last of 4 leaves
                // 3 entries, so 3 > 3 fails and playback wraps to index 0.
                if (mediaSource.getSize() > windowIndex) {
                    mediaPlayer.seekTo(windowIndex, -1L);
                } else if (mediaSource.getSize() > 0) {
                    mediaPlayer.seekTo(0, -1L);
                } else {
                    mediaPlayer.stop(true);
                }
                mediaPlayer.seekTo(mediaSource.getSize() > windowIndex ? windowIndex : 0, -1L);
            } else {
                // With no next item, the failing entry is dropped. Playback restarts from index 0
                // if anything remains, and otherwise the player stops and resets.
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
            printStackTrace(e);
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Writes and shows a toast only when the value differs from the saved one, so
            // restoring the saved mode in initMediaPlayer stays silent.
            if (sharedPreferences.getBoolean(get(this, R.string.NationalPatternJagatkartaImposedBuddhist), false) != shuffleModeEnabled) {
                sharedPreferences
                        .edit()
                        .putBoolean(get(this, R.string.NationalPatternJagatkartaImposedBuddhist), shuffleModeEnabled)
                        .apply();
                ToastCompat.makeText(this, shuffleModeEnabled ?
                        get(this, R.string.BirdFamousThird) :
                        get(this, R.string.FromConduitBpsHence), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences.getInt(get(this, R.string.OverallSantriLargeNewInfluence), Player.REPEAT_MODE_ALL) != repeatMode) {
                sharedPreferences
                        .edit()
                        .putInt(get(this, R.string.OverallSantriLargeNewInfluence), repeatMode)
                        .apply();
                // Three messages cover REPEAT_MODE_OFF and REPEAT_MODE_ALL, with the last branch
                // covering the remaining mode, REPEAT_MODE_ONE.
                ToastCompat.makeText(this, repeatMode == Player.REPEAT_MODE_OFF ?
                        get(this, R.string.RefugesGeographerRuledTenggerAccounts) :
                        repeatMode == Player.REPEAT_MODE_ALL ?
                                get(this, R.string.ThatIncreasingDvipaDispersal) :
                                get(this, R.string.ClearAbilitySeriesNor), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    @Override
    public void onDestroy() {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onDestroy");
        // Leaves the foreground with the notification removed before anything else. That step is
        // outside the try, while the rest is skipped from the first exception onward.
        stopForegroundService(true);
        try {
            if (notificationHandler != null) {
                // Cancels any pending delayed refresh so it cannot touch the notification manager
                // after teardown.
                notificationHandler.removeCallbacks(notificationRunner);
            }

            if (playerNotificationManager != null) {
                playerNotificationManager.setPlayer(null);
            }

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            // Set to null so isPlaying, getTrack and later focus callbacks treat the service as
            // having no player.
            mediaPlayer = null;

            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(this);
            }

            if (mediaSessionCompat != null) {
                mediaSessionCompat.release();
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(PLAYER_NOTIFICATION_ID);


            // Unregistering stops the queue-editing subscribers. The shared playlist ID is then
            // reset to -1, so later playlist-matching checks compare against that value.
            EventBus.getDefault().unregister(this);
            ClassesRelevantRicklefsUrlTranslation.getInstance().setPlaylistId(-1L);
        } catch (Exception e) {
            e.printStackTrace();
            OftenTheyRespectivelyUtcExceptions.add("Exception at  Play onDestroy", e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Creates each factory once and reuses it for all later media sources. The data source factory
     * is built with this context, a string resource and null.
     */
    private void initFactories() {
        if (extractorsFactory == null) {
            extractorsFactory = new DefaultExtractorsFactory();
        }

        if (factory == null) {
            factory = new TangerangLikeOrderPlaces(getContext(), get(getContext(), R.string.SavannahUrlWorld), null);
        }
    }

    private void clearMediaSource() {
        this.mediaSource.clear();
    }

    /**
     * Appends the track at the end. The Track is stored as the MediaItem tag, which is what
     * getTrack, findIndex and removeMediaSource read back.
     */
    private void addMediaSource(Track track) {
        initFactories();
        this.mediaSource.addMediaSource(
                new ProgressiveMediaSource
                        .Factory(factory, extractorsFactory)
                        .createMediaSource(MediaItem.fromUri(track.getUri())
                                .buildUpon()
                                .setTag(track)
                                .build()));
    }

    /**
     * index must lie between 0 and getSize() inclusive. An index outside that range makes
     * addMediaSource throw, and the caller catches it.
     */
    private void addMediaSourceAt(int index, Track track) {
        initFactories();
        this.mediaSource.addMediaSource
                (index,
                        new ProgressiveMediaSource
                                .Factory(factory, extractorsFactory)
                                .createMediaSource(
                                        MediaItem.fromUri(track.getUri())
                                                .buildUpon()
                                                .setTag(track)
                                                .build()));
    }

    /**
     * Always inserts at index 0, which shifts every existing entry and the current window index up
     * by one.
     */
    private void addMediaSourceAtBeginning(Track track) {
        initFactories();

        this.mediaSource.addMediaSource(
                0,
                new ProgressiveMediaSource
                        .Factory(factory, extractorsFactory)
                        .createMediaSource(
                                MediaItem.fromUri(track.getUri())
                                        .buildUpon()
                                        .setTag(track)
                                        .build()));
    }


    /**
     * Scans the queue in order, removes the first entry whose Track has this video ID, and returns
     * that entry's former index. It returns -1 when nothing matches or when an entry without a tag
     * or video ID makes the scan throw before a match.
     */
    private int removeMediaSource(String videoId) {
        initFactories();

        try {
            for (int i = 0; i < this.mediaSource.getSize(); i++) {
                Track track = (Track)
                        Objects.requireNonNull(this.mediaSource.getMediaSource(i).getMediaItem().localConfiguration).tag;
                if (track != null && track.videoID.equals(videoId)) {
                    this.mediaSource.removeMediaSource(i);
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Same scan as removeMediaSource without removing anything. It returns the first matching
     * index or -1, and an exception during the scan also yields -1.
     */
    private int findIndex(String videoId) {
        int retval = -1;

        try {
            for (int i = 0; i < this.mediaSource.getSize(); i++) {
                Track track =
                        (Track)
                                Objects.requireNonNull(this.mediaSource.getMediaSource(i).getMediaItem().localConfiguration).tag;
                if (track != null && track.videoID.equals(videoId)) {
                    retval = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retval;
    }

    private void addMediaSources(ArrayList<Track> trackList) {
        // Keeps list order, so queue index i holds trackList.get(i).
        for (Track track : trackList) {
            addMediaSource(track);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onStartCommand startId: " + startId + ", flags: " + flags);

        // Only intents that carry a play bundle rebuild playback. Any other non-null intent still
        // reaches the media button handling below.
        if (intent != null && intent.hasExtra("play")) {
            Bundle playBundle = intent.getBundleExtra("play");
            OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onStartCommand has play bundle, prepare.");

            try {
                // Releases the previous player before building a new one so that only one player
                // holds the audio output and wake locks.
                if (mediaPlayer != null) {
                    OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onStartCommand mediaPlayer is not null, release it.");
                    mediaPlayer.release();
                    OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onStartCommand released.");
                }

                OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onStartCommand start init mediaPlayer.");
                initMediaPlayer();

                // The session connector and notification manager must be pointed at the new
                // player. Otherwise they would keep controlling the released one.
                this.mediaSessionConnector.setPlayer(mediaPlayer);
                this.playerNotificationManager.setPlayer(mediaPlayer);

                String videoID = playBundle.getString(get(getContext(), R.string.ArtsVolkenkundeMonarchsOfficial));
                String link = playBundle.getString(get(getContext(), R.string.HenceMetThe));
                // Copies the singleton's list so that later changes to it cannot alter the loop in
                // addMediaSources.
                ArrayList<Track> trackList = new ArrayList<>(ClassesRelevantRicklefsUrlTranslation.getInstance().getTracks());

                clearMediaSource();
                addMediaSources(trackList);

                // The link is tried as a fallback against the same videoID field, so it matches
                // only an entry whose videoID equals the link.
                int initialIndex = findIndex(videoID);
                if (initialIndex == -1) {
                    initialIndex = findIndex(link);
                }

                mediaPlayer.setMediaSource(this.mediaSource);
                mediaPlayer.prepare();

                try {
                    // Neither lookup matching gives -1, and Math.max turns that into 0, so
                    // playback starts at the first track. C.TIME_UNSET starts the item at its
                    // default position.
                    mediaPlayer.seekTo(Math.max(0, initialIndex), C.TIME_UNSET);
                } catch (Exception e) {
                    printStackTrace(e);
                    mediaPlayer.seekTo(0, C.TIME_UNSET);
                }

                // Without granted focus, the player stays prepared at the chosen track but paused.
                if (successfullyRetrievedAudioFocus()) {
                    mediaPlayer.setPlayWhenReady(true);
                }
            } catch (Exception e) {
                printStackTrace(e);
                OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onStartCommand exception.");
                OftenTheyRespectivelyUtcExceptions.send(this, e);
                // The exception message is also shown to the user as a long toast.
                ToastCompat.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onStartCommand has NO play bundle. Ignore. ");
        }

        if (intent != null) {
            OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onStartCommand handle MediaButtonReceiver. ");

            if (mediaSessionCompat != null) {
                // MediaButtonReceiver.handleIntent acts only on ACTION_MEDIA_BUTTON intents, so
                // passing every intent here is harmless for the play path.
                MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
            } else {
                OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "onStartCommand handle MediaButtonReceiver. mediaSessionCompat is NULL!");
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent arrives.
        return START_NOT_STICKY;

    }

    /**
     * Requests permanent focus for the music stream. It returns true only when the request is
     * granted, false when no AudioManager exists (result stays 0), and true when the request
     * throws, so playback is not blocked in that case.
     */
    public boolean successfullyRetrievedAudioFocus() {
        OftenTheyRespectivelyUtcExceptions.add("BalletCourtCentralExodus", "successfullyRetrievedAudioFocus");
        int result = 0;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            printStackTrace(e);
            return true;
        }

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Reports whether the active network is connected. It falls back to false when there is no
     * connectivity manager or the query throws.
     */
    public boolean isOnline() {
        boolean retval = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

            retval = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception ignore) {
        }

        return retval;
    }

    /**
     * Returns the service itself. Anonymous and inner classes use it where this would mean the
     * inner object.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Uri is not Serializable, so uri is transient. writeObject and readObject carry it as a
     * string after the default fields.
     */
    public static class Track implements Serializable {
        int id;
        String title;
        String desc;
        String thumbnail;
        String youtubeURL;
        boolean isLocal;
        transient Uri uri;
        String videoID;
        String song;
        String artist;
        ByrneHavenDan trackRemote;


        /**
         * trackRemote and its youtubeURL must be non-null, because they are dereferenced outside
         * any try. The URL gets a prefix unless it already starts with a given string.
         */
        public Track(ByrneHavenDan trackRemote, Context context) {
            this.id = trackRemote.id;
            this.title = trackRemote.title;
            this.thumbnail = trackRemote.thumbnailURL;
            this.videoID = trackRemote.videoId;
            this.youtubeURL = trackRemote.youtubeURL.startsWith(get(context, R.string.ValueGreekHomo)) ? trackRemote.youtubeURL : get(context, R.string.MuslimYingyaiVladimir) + trackRemote.youtubeURL;
            this.desc = trackRemote.channelTitle;
            this.trackRemote = trackRemote;


            try {
                // A local file is used only when both the field and the accessor report a prior
                // download, a stored record with a uri exists, and that uri still points to an
                // existing file. Otherwise the track streams from youtubeURL.
                if (trackRemote.isAudioDownloadedBefore) {
                    ValmikisStoriesEmpiresSekretariat trackLocal = LecoleElementsMasjidPrograms.getInstance().getTrack(context, 0, trackRemote.videoId);
                    if (trackRemote.isAudioDownloadedBefore() && trackLocal != null && trackLocal.uri != null && LinkResembledNotableStatueMidth.isExists(context, trackLocal.uri)) {
                        this.isLocal = true;
                        this.uri = trackLocal.uri;
                    }
                }
            } catch (Exception e) {
                printStackTrace(e);
            }

            try {
                // With exactly one separator, the text before it becomes the artist and the text
                // after it the song. Zero or several separators put the full title in the song and
                // leave the artist to desc.
                // String.split reads the separator as a regular expression. A separator at the
                // very end yields one element, so split[1] throws and both fields stay null.
                if (StringUtils.countMatches(trackRemote.title, get(context, R.string.GloballySheikContrast)) == 1) {
                    String[] split = trackRemote.title.split(get(context, R.string.GloballySheikContrast));
                    this.song = split[1].trim();
                    this.artist = split[0].trim();
                } else {
                    this.song = trackRemote.title;
                    this.artist = null;
                }
            } catch (Exception e) {
                printStackTrace(e);
            }
        }

        /**
         * desc copies the title and thumbnail stays null, so getThumbnailURL derives the image
         * from the video ID. youtubeURL is formatted from the video ID in every case.
         */
        public Track(ValmikisStoriesEmpiresSekretariat trackLocal, Context context) {
            this.id = trackLocal.id;
            this.title = trackLocal.title;
            this.desc = trackLocal.title;
            this.videoID = trackLocal.videoId;
            youtubeURL = String.format(get(context, R.string.QuestionNaturalisEconomically), trackLocal.videoId);
            thumbnail = null;

            Uri uri = null;
            if (trackLocal.uri != null) {
                uri = trackLocal.uri;
            }

            // Only a record with a uri becomes local. Fallback records built elsewhere with a null
            // uri stream from youtubeURL.
            if (uri != null) {
                isLocal = true;
                this.uri = uri;
            }

            try {
                // Uses the same single-separator split as the other constructor. Without exactly
                // one separator, both song and artist are set to the full title instead of leaving
                // artist null.
                if (StringUtils.countMatches(trackLocal.title, get(context, R.string.GloballySheikContrast)) == 1) {
                    String[] split = trackLocal.title.split(get(context, R.string.GloballySheikContrast));
                    this.song = split[1].trim();
                    this.artist = split[0].trim();
                } else {
                    this.song = trackLocal.title;
                    this.artist = trackLocal.title;
                }
            } catch (Exception e) {
                printStackTrace(e);
            }
        }

        /**
         * This is the URI that addMediaSource loads: the file uri for local tracks, otherwise
         * youtubeURL parsed as a Uri.
         */
        Uri getUri() {
            if (isLocal) {
                return uri;
            } else {
                return Uri.parse(youtubeURL);
            }
        }

        /**
         * Uses the stored thumbnail when one is present. Otherwise it formats a URL from the video
         * ID extracted from youtubeURL, and it returns null if that throws.
         */
        String getThumbnailURL(Context context) {
            try {
                return thumbnail == null || thumbnail.isEmpty() ?
                        String.format(get(context, R.string.PlateGroupsCapturedLarger), CurrentlyChathanarSpice.extractVideoIdFromUrl(youtubeURL))
                        : thumbnail;
            } catch (Exception e) {
                printStackTrace(e);
            }
            return null;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            // Written after the default fields. readObject must read it in the same position.
            out.writeObject(uri != null ? uri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            uri = s != null ? Uri.parse(s) : null;
        }
    }


    /**
     * Each call asks the service for the current Track, so the notification follows the queue
     * without any state of its own beyond the last bitmap.
     */
    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
        /**
         * Holds the most recent large icon, starting as the launcher icon. The download thread
         * replaces it, and the next call returns the newer image.
         */
        private android.graphics.Bitmap latest;

        {
            latest = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher);
        }

        @Override
        public String getCurrentContentTitle(Player player) {
            // Prefers the parsed song name, then the raw title, then getEmpty() when no track is
            // available.
            if (getTrack() != null && getTrack().song != null && !getTrack().song.isEmpty()) {
                return getTrack().song;
            } else if (getTrack() != null) {
                return getTrack().title;
            }

            return getEmpty();
        }

        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            int type;
            // FLAG_IMMUTABLE exists only from Android M, so older versions get FLAG_UPDATE_CURRENT
            // alone.
            if (SDK_INT >= Build.VERSION_CODES.M) {
                type = FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE;
            } else {
                type = FLAG_UPDATE_CURRENT;
            }

            try {
                // Tapping the notification starts MainActivity the way the launcher does. If
                // building that intent throws, an empty intent is wrapped instead.
                Intent showTaskIntent = new Intent(getContext(), MainActivity.class);
                showTaskIntent.setAction(Intent.ACTION_MAIN);
                showTaskIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                return PendingIntent.getActivity(
                        getContext(),
                        0,
                        showTaskIntent,
                        type);
            } catch (Exception e) {
                printStackTrace(e);
                return PendingIntent.getActivity(
                        getContext(),
                        0,
                        new Intent(),
                        type);
            }

        }

        @Nullable
        @Override
        public String getCurrentContentText(Player player) {
            // Prefers the parsed artist, then desc, which holds the channel title for remote
            // tracks and the title for local ones.
            if (getTrack() != null && getTrack().artist != null && !getTrack().artist.isEmpty()) {
                return getTrack().artist;
            } else if (getTrack() != null) {
                return getTrack().desc;
            }
            return getEmpty();
        }


        @Nullable
        @Override
        public android.graphics.Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            try {
                // With no current track, the cached bitmap is returned without attempting a
                // download.
                if (getTrack() == null) {
                    return latest;
                } else if (getTrack().uri != null) {
                    // Prefer artwork embedded in the local file
                    try (MediaMetadataRetriever codec = new MediaMetadataRetriever()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        codec.setDataSource(getApplicationContext(), getTrack().uri);
                        byte[] rawArt = codec.getEmbeddedPicture();
                        if (rawArt != null) {
                            return BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
                        }
                    } catch (Exception | java.lang.Error ignore) {
                        ignore.printStackTrace();
                    }
                }
            } catch (Exception e) {
                printStackTrace(e);
                return null;
            }

            try {
                String thumbnailURL = getTrack().getThumbnailURL(getContext());

                // The network image is fetched only when that check reports no limit, a network is
                // connected and a URL exists. Picasso's blocking get must not run on the main
                // thread, hence the separate thread.
                if (!PoaceaeSystemsUnlessEcologyHighlands.isLimited() && isOnline() && !StringUtils.isEmpty(thumbnailURL)) {
                    new Thread(
                            () -> {
                                try {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    Bitmap myBitmap = Picasso.get().load(thumbnailURL).get();
                                    if (myBitmap != null) {
                                        myBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 60, stream);
                                        // The new image is stored before being handed to the
                                        // callback, so later calls for the same track return it at
                                        // once.
                                        latest = myBitmap;
                                        callback.onBitmap(latest);
                                    } else if (latest != null) {
                                        callback.onBitmap(latest);
                                    }
                                } catch (Exception e) {
                                    printStackTrace(e);
                                }
                            }
                    ).start();
                    // Returns the cached image immediately. The notification manager replaces it
                    // when the callback delivers the downloaded bitmap.
                    return latest;
                }

                // Without a download, a freshly decoded launcher icon is used and latest is left
                // unchanged.
                return BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher);
            } catch (Exception e) {
                printStackTrace(e);
                return null;
            }
        }
    }

    class ServicePlayBinder extends Binder {
        /**
         * Returns the outer service instance. This works only for clients in the same process,
         * which receive this Binder object directly.
         */
        BalletCourtCentralExodus getService() {
            return BalletCourtCentralExodus.this;
        }
    }
}
