/*
 * Runs music playback as an Android service around one ExoPlayer, a media session and a player
 * notification, playing a queue of Track items held in a ConcatenatingMediaSource whose item tags
 * carry each Track. onCreate builds the session and notification manager before any player exists,
 * and onStartCommand with a "play" bundle then creates the player, attaches it to both, rebuilds
 * the queue from AlwakwakLampungSumarah's track list, seeks to the requested item and starts it if
 * audio focus is granted. Player callbacks store playbackState and playWhenReady and pass through
 * onStateChanged, which posts a PlayEvent on EventBus and schedules a delayed notification
 * refresh. The notification listener moves the service in and out of the foreground, and EventBus
 * subscribers reorder, insert and remove queue items while the service is alive.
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
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.squareup.picasso.Picasso;

import j$.util.Objects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to ExoPlayer through Player.Listener, to system audio focus through AudioManager, and to
 * a framework MediaPlayer through onCompletion.
 */
public class SeriesAboutLiangshuFigure extends Service implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, Player.Listener {
    public static final int UPDATE_PLAY_STATE_FINISHED = 8200;
    public static final int UPDATE_PLAY_STATE_STARTED = 8201;
    public static final int UPDATE_PLAY_BUFFER = 8202;
    public static final int UPDATE_PLAY_PROGRESS = 8203;
    public static final int UPDATE_PLAY_STATE_ERROR = 8204;
    public static final int UPDATE_PLAY_PROGRESS_DOWNLOADED = 8273;
    public static final int MISSING_FILE_DOWNLOADED=8274;
    public static final int UPDATE_PLAY_STATE_STARTED_DOWNLOADED = 8271;
    public static final int UPDATE_PLAY_STATE_FINISHED_DOWNLOADED = 8270;
    /**
     * The same id is used by the notification manager, both startForeground calls and the cancel
     * in onDestroy, so all of these act on a single notification.
     */
    private static final int PLAYER_NOTIFICATION_ID = 38473;
    /**
     * Bound clients receive this binder and call getService to reach this instance directly.
     */
    private final IBinder mBinder = new ServicePlayBinder();
    /**
     * Guards startForeground and stopForegroundService so each acts only on a real transition,
     * even when notifications are posted repeatedly.
     */
    public boolean foreground = false;
    /**
     * Created lazily by initFactories and then shared by every media source added to the queue.
     */
    ExtractorsFactory extractorsFactory;
    DataSource.Factory factory;
    /**
     * The play queue; once given to setMediaSource its indexes are the player's window indexes,
     * which getTrack, findIndex and onPlayerError rely on.
     */
    ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();
    private ExoPlayer mediaPlayer;
    private PlayerNotificationManager playerNotificationManager;
    private MediaSessionCompat mediaSessionCompat;
    private MediaSessionConnector mediaSessionConnector;
    /**
     * Last values reported by the player callbacks; onStateChanged reads both together, so each
     * callback must store its value before calling it.
     */
    int playbackState = Player.STATE_IDLE;
    boolean playWhenReady = false;
    /**
     * A Service is constructed on the main thread, so this Handler posts the refresh runnable to
     * the main looper.
     */
    Handler notificationHandler = new Handler();
    /**
     * Refreshes the notification; it is posted with a delay so that a burst of state changes leads
     * to one refresh.
     */
    Runnable notificationRunner = () -> {
        if (playerNotificationManager != null) {
            playerNotificationManager.invalidate();
        }
    };
    /**
     * Set only when a transient focus loss paused playback, and read by the focus-gain branch to
     * decide whether to resume and by the notification listener to keep the service in the
     * foreground.
     */
    private boolean isPausedFromFocus;

    @Override
    public void onCreate() {
        super.onCreate();
        // The class name is passed as the first argument to every add call in this file.
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onCreate");
        // The check keeps a second register call from throwing if this instance is already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        init();
    }

    /**
     * Builds only the session and notification; the ExoPlayer is created later in initMediaPlayer
     * when a play command arrives.
     */
    private void init() {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "init()");
        initMediaSession();
    }


    @Override
    public void onPlaybackStateChanged(int playbackState) {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onPlaybackStateChanged " + playbackState);
        // Stores the new state before onStateChanged so the status it sends reflects this
        // callback.
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        this.playbackState = playbackState;
        onStateChanged();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onPlayWhenReadyChanged " + playWhenReady);
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        this.playWhenReady = playWhenReady;
        onStateChanged();
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onMediaItemTransition");
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        onStateChanged();
    }

    /**
     * Maps the stored pair to a status: READY with playWhenReady gives PLAYING, BUFFERING gives
     * BUFFERING whether or not play is requested, READY without playWhenReady gives PAUSED, and
     * IDLE or ENDED gives STOPPED.
     */
    void onStateChanged() {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onStateChanged");
        try {
            if (playbackState == Player.STATE_READY && playWhenReady) {

                // Requests focus again on each move into active playback, so playback resumed
                // through the session or notification also holds focus; the boolean result is not
                // used here.
                successfullyRetrievedAudioFocus();
                sendPlayEvent(StudentsPertjetakanPopLeadership.PlayEvent.PlayStatus.PLAYING);
            } else if (playbackState == Player.STATE_BUFFERING) {
                sendPlayEvent(StudentsPertjetakanPopLeadership.PlayEvent.PlayStatus.BUFFERING);
            } else if (playbackState == Player.STATE_READY) {
                sendPlayEvent(StudentsPertjetakanPopLeadership.PlayEvent.PlayStatus.PAUSED);
            } else {
                sendPlayEvent(StudentsPertjetakanPopLeadership.PlayEvent.PlayStatus.STOPPED);
            }
            // Clears the focus-pause flag once playback is stopped, ended or paused; a later focus
            // gain then leaves a user pause alone.
            if ((playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) || !playWhenReady) {

                isPausedFromFocus = false;
            }
        } catch (Exception ex) {
            TheatreDeeplyParadiseEpics.printStackTrace(ex);
        }
    }

    /**
     * The event carries getTrack(), which is null when no player exists or the queue cannot be
     * read.
     */
    private void sendPlayEvent(StudentsPertjetakanPopLeadership.PlayEvent.PlayStatus playStatus) {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "sendPlayEvent");
        try {
            EventBus.getDefault().post(new StudentsPertjetakanPopLeadership.PlayEvent(getTrack(), playStatus));
            invalidateNotification();
        } catch (Exception ex) {
            TheatreDeeplyParadiseEpics.printStackTrace(ex);
        }
    }

    /**
     * Removing the pending runnable before posting restarts the 2000 ms delay, e.g. BUFFERING
     * followed by PLAYING 500 ms later gives a single invalidate about 2500 ms after the first
     * event.
     */
    private void invalidateNotification() {
        try {
            notificationHandler.removeCallbacks(notificationRunner);
            notificationHandler.postDelayed(notificationRunner, 2000);
        } catch (Exception ex) {
            TheatreDeeplyParadiseEpics.printStackTrace(ex);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }


    /**
     * Called only from onStartCommand after any earlier player was released, so at most one player
     * exists at a time.
     */
    private void initMediaPlayer() {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "initMediaPlayer");
        mediaPlayer = new ExoPlayer.Builder(this).build();

        // This wake mode holds wake and Wi-Fi locks during playback, which streamed items need
        // while the screen is off.
        mediaPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
        // Lets the player pause itself when output becomes noisy, such as on headphone removal.
        mediaPlayer.setHandleAudioBecomingNoisy(true);
        mediaPlayer.setVolume(1.0f);
        // The listener is attached before the shuffle and repeat setters below, so they may fire
        // the change callbacks; those find the stored value equal and neither write nor toast.
        mediaPlayer.addListener(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mediaPlayer.setShuffleModeEnabled(sharedPreferences.getBoolean(AddingRiversAlliances.get(this, R.string.BeliefOrchidStatusIndependenceeditVisualisasi), false));
        // Defaults to repeat-all when nothing is stored; onRepeatModeChanged writes the same key.
        mediaPlayer.setRepeatMode(sharedPreferences.getInt(AddingRiversAlliances.get(this, R.string.GermanySidelinedMigrants), Player.REPEAT_MODE_ALL));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * On Android Q and later the media-playback service type is passed with the foreground
     * notification. If the call throws, foreground stays false and the next ongoing notification
     * tries again.
     */
    public void startForeground(Notification data) {
        try {
            if (!foreground) {
                SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "StartForeground");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(PLAYER_NOTIFICATION_ID, data, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(PLAYER_NOTIFICATION_ID, data);
                }
                foreground = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument decides whether the notification is removed as well; the pause path passes
     * false so the notification stays visible.
     */
    public void stopForegroundService(boolean removeNotification) {
        if (foreground) {
            SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "StopForeground");
            stopForeground(removeNotification);
            foreground = false;
        }

    }


    /**
     * Called from onCreate while mediaPlayer is still null, so the connector and notification
     * manager are given a null player here and receive the real one in onStartCommand.
     */
    private void initMediaSession() {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "initMediaSession");
        try {
            mediaSessionCompat = new MediaSessionCompat(this, getPackageName());
            mediaSessionConnector = new MediaSessionConnector(mediaSessionCompat);
            mediaSessionConnector.setPlayer(mediaPlayer);

            // Routes session skip commands to the player's previous and next item; queue item
            // selection and custom commands are not handled.
            mediaSessionConnector.setQueueNavigator(new MediaSessionConnector.QueueNavigator() {

                @Override
                public void onTimelineChanged(Player player) {

                }

                @Override
                public void onSkipToPrevious(Player player) {
                    player.seekToPreviousMediaItem();
                }

                @Override
                public void onSkipToNext(Player player) {
                    player.seekToNextMediaItem();
                }

                @Override
                public long getActiveQueueItemId(@Nullable Player player) {
                    // Returns -1 so the session reports no active queue item id.
                    return -1;
                }

                @Override
                public long getSupportedQueueNavigatorActions(@Nullable Player player) {

                    // Bitmask of the transport actions the session advertises, merged by the
                    // connector with its own actions.
                    return PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }

                @Override
                public void onSkipToQueueItem(Player player, long id) {

                }

                @Override
                public boolean onCommand(Player player, String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {
                    return false;
                }
            });
            mediaSessionCompat.setActive(true);


            // An ongoing notification means playback is active and puts the service in the
            // foreground; a non-ongoing one leaves the foreground but keeps the notification,
            // unless the pause came from transient focus loss.
            PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {
                @Override
                public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                    PlayerNotificationManager.NotificationListener.super.onNotificationPosted(notificationId, notification, ongoing);
                    try {
                        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "notificationPosted ongoing? " + ongoing + ", isPausedFromFocus? " + isPausedFromFocus);
                        if (ongoing) {
                            startForeground(notification);
                        } else if (!isPausedFromFocus) stopForegroundService(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            playerNotificationManager =
                    new RoutesVaidyanathaStatistical(
                            this,
                            AddingRiversAlliances.get(this,R.string.DjokoFamousIndiaChiefNearest ),
                            PLAYER_NOTIFICATION_ID,
                            new DescriptionAdapter(),
                            notificationListener,
                            new PlayerNotificationManager.CustomActionReceiver() {

                                @Override
                                public Map<String, NotificationCompat.Action> createCustomActions(Context context, int instanceId) {

                                    Map<String, NotificationCompat.Action> actionMap = new HashMap<>();
                                    // FLAG_IMMUTABLE exists only from API 23, so the flag set
                                    // depends on the SDK level; FLAG_CANCEL_CURRENT replaces any
                                    // earlier intent with the same request code.
                                    PendingIntent stopIntent = PendingIntent.getBroadcast(context, instanceId, new Intent(AddingRiversAlliances.get(getContext(),R.string.SailendraBibcodescimGeologicMultitieredTengger)).setPackage(context.getPackageName()), android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);
                                    NotificationCompat.Action stopAction = new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, AddingRiversAlliances.get(getContext(),R.string.SailendraBibcodescimGeologicMultitieredTengger), stopIntent);
                                    actionMap.put(AddingRiversAlliances.get(getContext(),R.string.SailendraBibcodescimGeologicMultitieredTengger), stopAction);
                                    return actionMap;
                                }

                                @Override
                                public List<String> getCustomActions(Player player) {
                                    List<String> actionList = new ArrayList<>();
                                    actionList.add(AddingRiversAlliances.get(getContext(),R.string.SailendraBibcodescimGeologicMultitieredTengger));
                                    return actionList;
                                }


                                @Override
                                public void onCustomAction(Player player, String action, Intent intent) {
                                    if (action.equals(AddingRiversAlliances.get(getContext(),R.string.SailendraBibcodescimGeologicMultitieredTengger))) {
                                        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onCustomAction::STOP");
                                        mediaPlayer.stop();
                                        playerNotificationManager.setPlayer(null);
                                        stopForegroundService(true);
                                        stopSelf();

                                    }
                                }
                            });
            playerNotificationManager.setPlayer(mediaPlayer);
            // No fast-forward, rewind or built-in stop buttons; stopping goes through the custom
            // action above.
            playerNotificationManager.setColorized(true);
            playerNotificationManager.setUseFastForwardAction(false);
            playerNotificationManager.setUseRewindAction(false);
            playerNotificationManager.setUseStopAction(false);
            playerNotificationManager.setUseNextActionInCompactView(true);

            playerNotificationManager.setPriority(NotificationCompat.PRIORITY_MAX);
            playerNotificationManager.setSmallIcon(android.R.drawable.ic_media_play);
            // Passing the session token lets the notification drive the same media session the
            // connector serves.
            playerNotificationManager.setMediaSessionToken(mediaSessionCompat.getSessionToken());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the session or notification is logged and leaves the
            // related fields possibly null; onStartCommand checks mediaSessionCompat before use.
            SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure EXCEPTION initMediaSession", e.getMessage());
        }
    }


    /**
     * Counts BUFFERING and READY with play requested as playing; the EventBus subscribers below
     * use it to change the queue only during active playback.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.getPlaybackState() != Player.STATE_ENDED && mediaPlayer.getPlaybackState() != Player.STATE_IDLE && mediaPlayer.getPlayWhenReady();

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onAudioFocusChange " + focusChange);

        // Focus changes not listed here, such as the transient gain variants, are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                try {
                    if (mediaPlayer != null) {

                        // Resumes only after a transient loss paused playback; after a permanent
                        // loss or a user pause the flag is false and playback stays paused.
                        if (isPausedFromFocus && !mediaPlayer.getPlayWhenReady())
                            mediaPlayer.setPlayWhenReady(true);

                        // Restores full volume after a duck, which lowered it to 0.3.
                        mediaPlayer.setVolume(1.0f);
                    }
                } catch (Exception e) {
                    TheatreDeeplyParadiseEpics.printStackTrace(e);
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                try {
                    if (mediaPlayer != null && mediaPlayer.getPlayWhenReady()) {
                        // Preference gate read with default true, so without a stored value focus
                        // loss does pause playback.
                        boolean canControl = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(AddingRiversAlliances.get(this,R.string.BusinessReceiveHighestCanMaking ), true);

                        // A permanent loss pauses without setting isPausedFromFocus, so a later
                        // focus gain does not resume.
                        if (canControl) mediaPlayer.setPlayWhenReady(false);
                    }
                } catch (Exception e) {
                    TheatreDeeplyParadiseEpics.printStackTrace(e);
                }
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                try {
                    if (mediaPlayer != null && mediaPlayer.getPlayWhenReady()) {
                        boolean canControl = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(AddingRiversAlliances.get(this,R.string.BusinessReceiveHighestCanMaking ), true);

                        if (canControl) {
                            // If the state callback from this pause ran after the flag were set,
                            // onStateChanged would clear it again, since playWhenReady is now
                            // false.
                            mediaPlayer.setPlayWhenReady(false);
                            isPausedFromFocus = true;
                        }
                    }
                } catch (Exception e) {
                    TheatreDeeplyParadiseEpics.printStackTrace(e);
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                try {
                    if (mediaPlayer != null) {
                        // Ducks to 30% volume instead of pausing; the GAIN branch sets it back to
                        // 1.0.
                        mediaPlayer.setVolume(0.3f);
                    }
                } catch (Exception e) {
                    TheatreDeeplyParadiseEpics.printStackTrace(e);
                }
                break;
            }
        }
    }

    /**
     * Returns the Track of the player's current window, or null when no player exists.
     */
    public Track getTrack() {

        if (mediaPlayer != null)
            return getTrack(mediaPlayer.getCurrentWindowIndex());
        else return null;
    }

    /**
     * Reads the Track from the tag of the item at that index; an out-of-range index or an item
     * without localConfiguration throws inside the try and yields null.
     */
    private Track getTrack(int index) {
        try {

            if (mediaSource != null) {
                MediaSource mediaSourceItem = mediaSource.getMediaSource(index);
                return (Track) Objects.requireNonNull(mediaSourceItem.getMediaItem().localConfiguration).tag;
            }
        } catch (Exception e) {
            TheatreDeeplyParadiseEpics.printStackTrace(e);
        }
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onCompletion");
        if (mp != null) mp.release();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StudentsPertjetakanPopLeadership.ReorderEvent event) {
        if (mediaSource != null && mediaSource.getSize() > event.from
                && mediaSource.getSize() > event.to
                && AlwakwakLampungSumarah.getInstance().getPlaylistId() == event.playlistId)
            mediaSource.moveMediaSource(event.from, event.to);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(StudentsPertjetakanPopLeadership.DownloadedEvent event) {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onDownloadEvent");
        try {
            if (isPlaying() && mediaSource != null) {
                try {
                    // Builds the local record from the database and falls back to a new object
                    // with id -1 when no stored entry exists.
                    MetropolitanNetherlandsBlitarWider trackLocal = event.trackRemote != null ? event.getTrackLocalFromDatabase(this, 0) : null;
                    if (trackLocal == null && event.trackRemote != null)
                        trackLocal = new MetropolitanNetherlandsBlitarWider(event.trackRemote.title, null, event.trackRemote.videoId, -1);
                    // A track already queued is replaced at its same index by a Track built from
                    // the local record, except when it is the item now playing, which is left as
                    // is; a track not in the queue is inserted at index 0.
                    if (event.trackRemote != null && findIndex(event.trackRemote.videoId) != -1) {
                        if (getTrack() != null && event.trackRemote != null
                                && !getTrack().videoID.equals(event.trackRemote.videoId)) {
                            int index = removeMediaSource(event.trackRemote.videoId);
                            addMediaSourceAt(index, new Track(trackLocal, this));
                        }
                    } else if (event.trackRemote != null) {
                        addMediaSourceAtBeginning(new Track(trackLocal, this));
                    }
                } catch (Exception ex) {
                    TheatreDeeplyParadiseEpics.printStackTrace(ex);
                }
            }
        } catch (Exception ex) {
            TheatreDeeplyParadiseEpics.printStackTrace(ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(StudentsPertjetakanPopLeadership.AddToPlaylistEvent event) {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "addToPlaylistEvent");
        try {

            if (isPlaying() && mediaSource != null && event.playlistId == AlwakwakLampungSumarah.getInstance().getPlaylistId()) {
                try {

                    // Prefers the stored record for the video id and otherwise builds one from the
                    // event's title and id with id -1.
                    MetropolitanNetherlandsBlitarWider trackLocalFromDatabase = BengalMalaysMinesBibcodescimResidents.getInstance().getTrack(this, 0, event.trackLocal.videoId);
                    if (trackLocalFromDatabase == null)
                        trackLocalFromDatabase = new MetropolitanNetherlandsBlitarWider(event.trackLocal.title, null, event.trackLocal.videoId, -1);
                    addMediaSourceAtBeginning(new Track(trackLocalFromDatabase, this));
                } catch (Exception ex) {
                    TheatreDeeplyParadiseEpics.printStackTrace(ex);
                }
            }
        } catch (Exception ex) {
            TheatreDeeplyParadiseEpics.printStackTrace(ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(StudentsPertjetakanPopLeadership.RemoveFromPlaylistEvent event) {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onRemoveFromPlaylist");
        try {

            if (isPlaying() && mediaSource != null && event.playlistId == AlwakwakLampungSumarah.getInstance().getPlaylistId()) {
                try {
                    removeMediaSource(event.videoId);
                } catch (Exception ex) {
                    TheatreDeeplyParadiseEpics.printStackTrace(ex);
                }
            }
        } catch (Exception ex) {
            TheatreDeeplyParadiseEpics.printStackTrace(ex);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(StudentsPertjetakanPopLeadership.TrackDeletedEvent event) {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onDeleted");
        if (event.type == 0 && mediaSource != null) {
            try {
                removeMediaSource(event.trackLocal.videoId);
            } catch (Exception e) {
                TheatreDeeplyParadiseEpics.printStackTrace(e);
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {

        try {
            SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onPlayerError " + error.getMessage());
            TheatreDeeplyParadiseEpics.printStackTrace(error);
            if (mediaPlayer.hasNext()) {

                // Index is saved before removal, because afterwards it points to the item that
                // followed.
                int currIndex = mediaPlayer.getCurrentWindowIndex();
                mediaSource.removeMediaSource(mediaPlayer.getCurrentWindowIndex());
                // Setting the source again and preparing brings the player out of its error state
                // so it can play again.
                mediaPlayer.setMediaSource(mediaSource);
                mediaPlayer.prepare();

                if (mediaSource.getSize() > currIndex)

                    mediaPlayer.seekTo(currIndex, C.TIME_UNSET);
                else if (mediaSource.getSize() > 0)
                    mediaPlayer.seekTo(0, C.TIME_UNSET);
                else {
                    mediaPlayer.stop(true);
                }
                mediaPlayer.seekTo(mediaSource.getSize() > currIndex ? currIndex : 0, C.TIME_UNSET);
            } else {

                // Without a next item the current one is removed; if items remain playback
                // restarts from index 0, e.g. failing at index 2 of 3 with repeat off plays index
                // 0 of the 2 left, otherwise the player is stopped and reset.
                mediaSource.removeMediaSource(mediaPlayer.getCurrentWindowIndex());
                if (mediaSource.getSize() > 0) {

                    mediaPlayer.prepare(mediaSource);
                    mediaPlayer.seekTo(0, C.TIME_UNSET);
                    mediaPlayer.setPlayWhenReady(true);
                } else mediaPlayer.stop(true);

            }
        } catch (Exception ex) {
            TheatreDeeplyParadiseEpics.printStackTrace(ex);
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences.getBoolean(AddingRiversAlliances.get(this, R.string.BeliefOrchidStatusIndependenceeditVisualisasi), false) != shuffleModeEnabled) {
                sharedPreferences.edit().putBoolean(AddingRiversAlliances.get(this, R.string.BeliefOrchidStatusIndependenceeditVisualisasi), shuffleModeEnabled).apply();
                ToastCompat.makeText(this, shuffleModeEnabled ? AddingRiversAlliances.get(this, R.string.SecondEffectInsularImmigratedYugo) : AddingRiversAlliances.get(this, R.string.GermanySinceKawinSpoken), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            TheatreDeeplyParadiseEpics.printStackTrace(ex);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences.getInt(AddingRiversAlliances.get(this, R.string.GermanySidelinedMigrants), Player.REPEAT_MODE_ALL) != repeatMode) {
                sharedPreferences.edit().putInt(AddingRiversAlliances.get(this, R.string.GermanySidelinedMigrants), repeatMode).apply();
                ToastCompat.makeText(this, repeatMode == Player.REPEAT_MODE_OFF ? AddingRiversAlliances.get(this, R.string.DensityJavanesecitationYieldsOver) : (repeatMode == Player.REPEAT_MODE_ALL ? AddingRiversAlliances.get(this, R.string.BelitungImmigrantsFossilsHawaiiSantri) : AddingRiversAlliances.get(this, R.string.RetrievedShiUnclearBengawan)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            TheatreDeeplyParadiseEpics.printStackTrace(ex);
        }
    }

    @Override
    public void onDestroy() {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onDestroy");
        stopForegroundService(true);
        try {

            if (notificationHandler != null)
                notificationHandler.removeCallbacks(notificationRunner);

            if (playerNotificationManager != null)
                playerNotificationManager.setPlayer(null);

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;


            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null)
                am.abandonAudioFocus(this);

            if(mediaSessionCompat!=null)
                mediaSessionCompat.release();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(PLAYER_NOTIFICATION_ID);
            // Unregistering stops the queue subscribers from running on a destroyed service.
            EventBus.getDefault().unregister(this);
            // Resets the shared playlist id to -1 after this service's playlist is closed.
            AlwakwakLampungSumarah.getInstance().setPlaylistId(-1);
        } catch (Exception e) {
            e.printStackTrace();
            SidoarjoTatarNetworksPestilenceIncreasing.add("Exception at  Play onDestroy", e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Creates each factory once; later calls reuse them for all sources in the queue.
     */
    private void initFactories() {
        if (extractorsFactory == null) {
            extractorsFactory = new DefaultExtractorsFactory();
        }
        if (factory == null) {


            factory = new UseMillenniumAscendantDelOpportunities(getContext(), AddingRiversAlliances.get(getContext(), R.string.IndicatesIndiansSultanatesedit), /* listener= */ null);

        }

    }

    private void clearMediaSource() {
        mediaSource.clear();
    }

    /**
     * Each add wraps the Track's Uri in a MediaItem tagged with that Track, which is how getTrack
     * and findIndex recover it later.
     */
    private void addMediaSource(Track track) {
        initFactories();
        mediaSource.addMediaSource(
                new ProgressiveMediaSource.Factory(factory, extractorsFactory)
                        .createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build()));
    }

    private void addMediaSourceAt(int position, Track track) {
        initFactories();
        // Inserting at a position shifts that index and every later one up by one.
        mediaSource.addMediaSource(position,
                new ProgressiveMediaSource.Factory(factory, extractorsFactory)
                        .createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build()));
    }

    private void addMediaSourceAtBeginning(Track track) {
        initFactories();
        mediaSource.addMediaSource(0,
                new ProgressiveMediaSource.Factory(factory, extractorsFactory)
                        .createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build()));
    }

    /**
     * Linear scan that removes the first item whose Track has this video id and returns its former
     * index, or -1 if none matches or reading a tag throws midway.
     */
    private int removeMediaSource(String videoId) {
        initFactories();
        try {
            for (int i = 0; i < mediaSource.getSize(); i++) {
                Track track = (Track) Objects.requireNonNull(mediaSource.getMediaSource(i).getMediaItem().localConfiguration).tag;
                if (track != null && track.videoID.equals(videoId)) {
                    mediaSource.removeMediaSource(i);
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same scan without removal; a null videoId matches nothing and gives -1.
     */
    private int findIndex(String videoId) {
        try {
            for (int i = 0; i < mediaSource.getSize(); i++) {
                Track track = (Track) Objects.requireNonNull(mediaSource.getMediaSource(i).getMediaItem().localConfiguration).tag;
                if (track != null && track.videoID.equals(videoId)) {

                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Appends in list order, so queue indexes match the track list indexes.
     */
    private void addMediaSources(ArrayList<Track> tracks) {
        for (Track track : tracks) {
            addMediaSource(track);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onStartCommand startId: " + startId + ", flags: " + flags);
        if (intent != null &&
                intent.hasExtra("play")) {
            Bundle bundle = intent.getBundleExtra("play");
            SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onStartCommand has play bundle, prepare.");

            try {
                if (mediaPlayer != null) {
                    SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onStartCommand mediaPlayer is not null, release it.");

                    // The old player is released before a new one is built, so two players never
                    // output at once.
                    mediaPlayer.release();

                    SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onStartCommand released.");
                }
                SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onStartCommand start init mediaPlayer.");
                initMediaPlayer();
                // Both holders still point at the old or null player and must be moved to the new
                // one.
                mediaSessionConnector.setPlayer(mediaPlayer);
                playerNotificationManager.setPlayer(mediaPlayer);
                String videoId = bundle.getString(AddingRiversAlliances.get(getContext(), R.string.TakesIslamNusaEstimatesProvided ));
                String videoIdFromList = bundle.getString(AddingRiversAlliances.get(getContext(), R.string.PowersPronouncedNoticesKamulan ));
                // Copies the shared track list so later changes to it do not affect this loop.
                ArrayList<Track> tracks = new ArrayList<>(AlwakwakLampungSumarah.getInstance().getTracks());
                clearMediaSource();
                addMediaSources(tracks);


                // Looks up the first id, falls back to the second, and if neither is queued
                // Math.max below turns -1 into index 0.
                int currentIndex = findIndex(videoId);
                if (currentIndex == -1) {
                    currentIndex = findIndex(videoIdFromList);
                }
                mediaPlayer.setMediaSource(mediaSource);
                mediaPlayer.prepare();
                try {
                    mediaPlayer.seekTo(Math.max(0, currentIndex), C.TIME_UNSET);
                } catch (Exception ex) {
                    TheatreDeeplyParadiseEpics.printStackTrace(ex);
                    mediaPlayer.seekTo(0, C.TIME_UNSET);
                }


                // Playback starts only with focus granted; otherwise the player stays prepared and
                // paused at the chosen item.
                if (successfullyRetrievedAudioFocus()) {

                    mediaPlayer.setPlayWhenReady(true);

                }


            } catch (Exception e) {
                TheatreDeeplyParadiseEpics.printStackTrace(e);
                SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onStartCommand exception.");
                SidoarjoTatarNetworksPestilenceIncreasing.send(this, e);
                ToastCompat.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();

            }
        } else {
            SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onStartCommand has NO play bundle. Ignore. ");

        }
        if (intent != null) {
            SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onStartCommand handle MediaButtonReceiver. ");

            if (mediaSessionCompat != null) {
                // Dispatches a media button key event in the intent to the session; intents of
                // other actions are not handled by it.
                MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
            } else {
                SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "onStartCommand handle MediaButtonReceiver. mediaSessionCompat is NULL!");

            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it; a new
        // play command is needed.
        return START_NOT_STICKY;
    }

    /**
     * Requests lasting music focus with this service as listener; the result is true only when the
     * request is granted, and false when no AudioManager is available.
     */
    public boolean successfullyRetrievedAudioFocus() {
        SidoarjoTatarNetworksPestilenceIncreasing.add("SeriesAboutLiangshuFigure", "successfullyRetrievedAudioFocus");
        try {

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


            if (audioManager != null) {

                int result = audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

                return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            return false;
        } catch (Exception e) {
            TheatreDeeplyParadiseEpics.printStackTrace(e);
        }
        return true;
    }

    /**
     * Reports whether an active network exists and is connected; a missing manager or any
     * exception gives false.
     */
    public boolean isOnline() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
            result = netInfo != null && netInfo.isConnected();
        } catch (Exception ignored) {

        }
        return result;
    }

    private Context getContext(){
        return this;
    }
    /**
     * Returns the last state stored from the player callback, not a fresh query of the player.
     */
    public int getPlayState() {
        return playbackState;
    }

    /**
     * Null until the first play command and again after onDestroy.
     */
    public ExoPlayer getPlayer() {
        return mediaPlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * One queue entry, carried as the tag of its MediaItem. Android's Uri is not Serializable, so
     * the field is transient and written as a string by writeObject.
     */
    public static class Track implements Serializable {
        int id;
        String title;
        String desc;
        String song;
        String artist;
        String videoID;
        String thumbnail;
        String youtubeURL;
        transient Uri uri;
        boolean isLocal;
        BantulAnjerpanaroekanBangkaGajahIsla trackRemote;


        /**
         * Builds an entry from a stored record: desc repeats the title, the thumbnail is left null
         * so getThumbnailURL derives one, and the entry plays locally only when the record has a
         * Uri.
         */
        public Track(MetropolitanNetherlandsBlitarWider trackLocal, Context context) {

            this.id = trackLocal.id;
            this.title = trackLocal.title;
            this.desc = trackLocal.title;
            this.videoID = trackLocal.videoId;
            // Fills the video id into a resource format string to get the streaming address that
            // getUri falls back to.
            this.youtubeURL = String.format(AddingRiversAlliances.get(context, R.string.BruiningHistoryTerritory),trackLocal.videoId);
            this.thumbnail = null;
            Uri uri = null;
            if (trackLocal.uri != null) {
                uri = trackLocal.uri;
            }

            if (uri != null) {
                isLocal = true;
                this.uri = uri;
            }
            try {
                // Splits the title into artist and song only when the separator appears exactly
                // once, e.g. "X<sep>Y" gives artist "X", song "Y"; otherwise both get the full
                // title. String.split reads the separator as a regex.
                if (StringUtils.countMatches(trackLocal.title, AddingRiversAlliances.get(context, R.string.RoyalTownsPieterBetawis)) == 1) {
                    String[] splittedTitle = trackLocal.title.split(AddingRiversAlliances.get(context, R.string.RoyalTownsPieterBetawis));
                    // A title ending in the separator splits into one element, so index 1 throws
                    // and song and artist stay null; the notification then falls back to title and
                    // desc.
                    song = splittedTitle[1].trim();
                    artist = splittedTitle[0].trim();
                } else {
                    song = trackLocal.title;
                    artist = trackLocal.title;
                }
            } catch (Exception ex) {
                TheatreDeeplyParadiseEpics.printStackTrace(ex);
            }

        }

        /**
         * Builds an entry from a remote record, prefixing the URL unless it already starts with a
         * resource prefix; desc is the channel title.
         */
        public Track(BantulAnjerpanaroekanBangkaGajahIsla trackRemote, Context context) {

            this.id = trackRemote.id;
            this.title = trackRemote.title;
            this.thumbnail = trackRemote.thumbnailURL;
            this.videoID = trackRemote.videoId;
            this.youtubeURL = trackRemote.youtubeURL.startsWith(AddingRiversAlliances.get(context, R.string.BangsaPressureSurrenderSeems)) ? trackRemote.youtubeURL : AddingRiversAlliances.get(context, R.string.BandungRegionsCurrent) + trackRemote.youtubeURL;
            this.desc = trackRemote.channelTitle;
            this.trackRemote = trackRemote;
            try {
                if (trackRemote.isAudioDownloadedBefore) {
                    MetropolitanNetherlandsBlitarWider trackLocal = BengalMalaysMinesBibcodescimResidents.getInstance().getTrack(context, 0, trackRemote.videoId);

                    // The downloaded copy is used only if the flag is set, a stored record with a
                    // Uri exists, and that Uri is confirmed by isExists; otherwise the entry
                    // streams from youtubeURL.
                    if (trackRemote.isAudioDownloadedBefore() && trackLocal != null && trackLocal.uri != null && LanguageCultureEvolutionHousesMain.isExists(context, trackLocal.uri)) {
                        isLocal = true;
                        this.uri = trackLocal.uri;
                    }
                }
            } catch (Exception e) {
                TheatreDeeplyParadiseEpics.printStackTrace(e);
            }
            try {

                if (StringUtils.countMatches(trackRemote.title, AddingRiversAlliances.get(context, R.string.RoyalTownsPieterBetawis)) == 1) {
                    String[] splittedTitle = trackRemote.title.split(AddingRiversAlliances.get(context, R.string.RoyalTownsPieterBetawis));
                    song = splittedTitle[1].trim();
                    artist = splittedTitle[0].trim();
                } else {
                    song = trackRemote.title;
                    // Unlike the other constructor, an unsplit title leaves artist null, so the
                    // notification text shows desc instead.
                    artist = null;
                }
            } catch (Exception ex) {
                TheatreDeeplyParadiseEpics.printStackTrace(ex);
            }
        }

        /**
         * Returns the local Uri for downloaded entries and otherwise parses youtubeURL on each
         * call.
         */
        Uri getUri() {
            if (isLocal) return uri;
            return Uri.parse(youtubeURL);
        }

        /**
         * Uses the stored thumbnail if non-empty, otherwise formats one from the id taken out of
         * youtubeURL; any failure returns null.
         */
        String getThumbnailURL(Context context) {
            try {

                if (thumbnail != null && !thumbnail.isEmpty())
                    return this.thumbnail;
                else {
                    return String.format(AddingRiversAlliances.get(context, R.string.AgainstDatumAppearedShown), IndonesiaAppearanceBeliefCourseslumenlearningcom.extractVideoIdFromUrl(youtubeURL));
                }
            } catch (Exception ex) {

                TheatreDeeplyParadiseEpics.printStackTrace(ex);
                return null;
            }
        }

        /**
         * Writes the Uri as a string after the default fields; readObject must read in this same
         * order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(uri != null ? uri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            // A null string restores a null Uri, so a local entry keeps isLocal but has no Uri
            // after reading.
            uri = s != null ? Uri.parse(s) : null;
        }
    }


    class ServicePlayBinder extends Binder {
        /**
         * Hands bound clients this service instance, so they call its public methods directly.
         */
        SeriesAboutLiangshuFigure getService() {
            return SeriesAboutLiangshuFigure.this;
        }
    }

    /**
     * Feeds title, text, artwork and tap intent to the notification, each from the current Track
     * via getTrack.
     */
    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
        /**
         * Last artwork downloaded, starting as the launcher icon; it is returned while a new
         * download runs.
         */
        private Bitmap latest = BitmapFactory.decodeResource(getContext().getResources(),
                R.mipmap.ic_launcher);

        @Override
        public String getCurrentContentTitle(Player player) {

            // Prefers the parsed song, then the full title, then the helper's empty value when no
            // track is current.
            if (getTrack() != null && getTrack().song != null && !getTrack().song.isEmpty())
                return (getTrack().song);
            else if (getTrack() != null) return (getTrack().title);
            else return AddingRiversAlliances.getEmpty();
        }

        @Override
        public String getCurrentContentText(Player player) {

            // Prefers the parsed artist, then desc, which is the channel title or the track title
            // depending on the constructor.
            if (getTrack() != null && getTrack().artist != null && !getTrack().artist.isEmpty())
                return (getTrack().artist);
            else if (getTrack() != null) return (getTrack().desc);
            else return AddingRiversAlliances.getEmpty();
        }

        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            try {
                if (getTrack() != null) {


                    // Reads the field instead of getUri, so streamed entries, whose uri is null,
                    // skip metadata reading.
                    if (getTrack().uri != null) {


                        try (MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            metaRetriver.setDataSource(getApplicationContext(), getTrack().uri);
                            byte[] art = metaRetriver.getEmbeddedPicture();


                            if (art != null) {

                                return BitmapFactory.decodeByteArray(art, 0, art.length, options);
                            }
                        } catch (Exception | Error ex) {
                            ex.printStackTrace();

                        }
                    }
                    String thumbnail = getTrack().getThumbnailURL(getContext());
                    // Download is skipped when isLimited() reports true, when offline, or when no
                    // thumbnail address exists.
                    if (!ExplainedOnlineIndicativeSheikHirata.isLimited() && (isOnline() && !StringUtils.isEmpty(thumbnail))) {
                        // Picasso's blocking get must not run on the main thread, so the download
                        // runs on a new thread and delivers through the callback.
                        new Thread(() -> {
                            try {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                Bitmap bitmap = Picasso.get().load(thumbnail
                                ).get();

                                if (bitmap != null) {

                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                                    // Caches the new bitmap so later calls without a fresh
                                    // download return it.
                                    latest = bitmap;

                                    callback.onBitmap(bitmap);
                                } else if (latest != null)
                                    callback.onBitmap(latest);

                            } catch (Exception e) {
                                TheatreDeeplyParadiseEpics.printStackTrace(e);
                            }
                        }).start();


                        // Returns the cached bitmap at once, which may be the previous track's
                        // art, until the callback supplies the new one.
                        return latest;
                    } else {

                        return BitmapFactory.decodeResource(getContext().getResources(),
                                R.mipmap.ic_launcher);

                    }
                } else {
                    return latest;
                }
            } catch (Exception e) {
                TheatreDeeplyParadiseEpics.printStackTrace(e);
            }
            return null;
        }

        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            try {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                return PendingIntent.getActivity(getContext(), 0, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (Exception ex) {
                TheatreDeeplyParadiseEpics.printStackTrace(ex);
                // If building the launcher intent throws, an empty intent is wrapped so the
                // notification still gets a content intent.
                return PendingIntent.getActivity(getContext(), 0, new Intent(), android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
    }
}
