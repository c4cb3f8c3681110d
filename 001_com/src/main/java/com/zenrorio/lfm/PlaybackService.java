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

import j$.util.Objects;

import java.io.ByteArrayOutputStream;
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
 * Foreground playback service that owns one ExoPlayer, its media session and its notification. The
 * queue lives in mediaSource. Each item carries its Track as the MediaItem tag, which getTrack and
 * the lookup helpers read back. EventBus events edit the queue while it plays.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener,
                                    AudioManager.OnAudioFocusChangeListener,
                                    Player.Listener {
    private static final String TAG = "NeighbouringTrucksSurvivedCompositionCould";

    private final IBinder mBinder = new ServicePlayBinder();

    public static final int UPDATE_PLAY_BUFFER = 8202;

    public static final int UPDATE_PLAY_PROGRESS = 8203;
    public static final int UPDATE_PLAY_STATE_ERROR = 8204;
    public static final int UPDATE_PLAY_STATE_FINISHED = 8200;
    public static final int UPDATE_PLAY_STATE_FINISHED_DOWNLOADED = 8270;
    public static final int UPDATE_PLAY_PROGRESS_DOWNLOADED = 8273;
    public static final int UPDATE_PLAY_STATE_STARTED = 8201;
    public static final int UPDATE_PLAY_STATE_STARTED_DOWNLOADED = 8271;
    ExtractorsFactory extractorsFactory;
    DataSource.Factory factory;


    private static final int PLAYER_NOTIFICATION_ID = 38473;
    private MediaSessionCompat mediaSessionCompat;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager playerNotificationManager;
    private ExoPlayer mediaPlayer;

    public static final int MISSING_FILE_DOWNLOADED = 8274;



    @Override
    public void onCreate() {
        super.onCreate();
        Diagnostics.add(TAG, "onCreate");

        // Guarded because registering the same subscriber twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        init();
    }

    private void init() {
        Diagnostics.add(TAG, "init()");
        // Runs before any player exists, so the session connector and the notification manager
        // start with a null player. onStartCommand attaches the real one.
        initMediaSession();
    }

    int playbackState = Player.STATE_IDLE;
    boolean playWhenReady = false;

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Diagnostics.add(TAG, "onPlaybackStateChanged " + playbackState);
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        this.playbackState = playbackState;
        onStateChanged();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Diagnostics.add(TAG, "onPlayWhenReadyChanged " + playWhenReady);
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        this.playWhenReady = playWhenReady;
        onStateChanged();

    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Diagnostics.add(TAG, "onMediaItemTransition");
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        onStateChanged();
    }

    /**
     * Maps the two tracked fields to one PlayStatus. READY with playWhenReady is PLAYING,
     * BUFFERING wins regardless of playWhenReady, READY without it is PAUSED, and IDLE or ENDED is
     * STOPPED.
     */
    void onStateChanged(){

        Diagnostics.add(TAG, "onStateChanged");
        try {
            if (playbackState == Player.STATE_READY && playWhenReady) {
                // Focus is requested on every entry into playing, including resumes started from
                // the notification or the session, not only from onStartCommand.
                successfullyRetrievedAudioFocus();
                sendPlayEvent(PlayerEvents.PlayEvent.PlayStatus.PLAYING);
            } else if (playbackState == Player.STATE_BUFFERING) {
                sendPlayEvent(PlayerEvents.PlayEvent.PlayStatus.BUFFERING);
            } else if (playbackState == Player.STATE_READY) {
                sendPlayEvent(PlayerEvents.PlayEvent.PlayStatus.PAUSED);
            } else {
                sendPlayEvent(PlayerEvents.PlayEvent.PlayStatus.STOPPED);
            }
            // Clears the focus-pause marker whenever playback is idle, ended or not wanted. Any
            // callback that arrives while paused therefore drops it, and after that
            // AUDIOFOCUS_GAIN no longer resumes playback.
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady)
                isPausedFromFocus = false;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }
    /**
     * Posts the current track with the new status. getTrack may return null here, so subscribers
     * must accept a null track. Exceptions are logged so the listener callback always returns
     * normally.
     */
    private void sendPlayEvent(PlayerEvents.PlayEvent.PlayStatus playStatus) {
        Diagnostics.add(TAG, "sendPlayEvent");
        try {
            EventBus.getDefault().post(new PlayerEvents.PlayEvent(getTrack(), playStatus));
            invalidateNotification();

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    // Invalidates the notification 2 seconds after the last play event; a new play event restarts the delay.
    Handler notificationHandler = new Handler();
    Runnable notificationRunner = () -> {
        if (playerNotificationManager != null)
            playerNotificationManager.invalidate();
    };

    private void invalidateNotification() {
        try {
            notificationHandler.removeCallbacks(notificationRunner);
            notificationHandler.postDelayed(notificationRunner, 2000);
        } catch (Exception e) {
            Logger.printStackTrace(e);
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

    private void initMediaPlayer() {
        Diagnostics.add(TAG, "initMediaPlayer");

        mediaPlayer = new ExoPlayer.Builder(this).build();

        // Holds wake and Wi-Fi locks while playing so streamed items keep loading with the screen
        // off.
        mediaPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
        // Pauses when audio output becomes noisy, for example when headphones are unplugged.
        mediaPlayer.setHandleAudioBecomingNoisy(true);
        mediaPlayer.setVolume(1f);
        // The listener is added before the saved modes are applied, so the mode callbacks may fire
        // for them. They find the preference already equal and neither write nor toast.
        mediaPlayer.addListener(this);
        // Read and load saved preferences for repeat and shuffle mode
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mediaPlayer.setShuffleModeEnabled(sharedPref.getBoolean(ResourceStrings.get(this, R.string.pref_shuffle_mode), false));
        // REPEAT_MODE_ALL is the default both here and in onRepeatModeChanged. The two must stay
        // equal, or a fresh install would write and toast on first start.
        mediaPlayer.setRepeatMode(sharedPref.getInt(ResourceStrings.get(this, R.string.pref_repeat_mode), Player.REPEAT_MODE_ALL));
    }

    public boolean foreground = false;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Idempotent through the foreground flag. On Q and later, the media-playback service type is
     * passed. If the call throws, the flag stays false and the next ongoing notification retries.
     */
    public void startForeground(Notification notification) {
        try {
            if (!foreground) {
                Diagnostics.add(TAG, "StartForeground");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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
     * Passing false keeps the notification on screen after leaving foreground; true removes it.
     */
    public void stopForegroundService(boolean stopNotification) {
        if (foreground) {
            Diagnostics.add(TAG, "StopForeground");
            stopForeground(stopNotification);
            foreground = false;
        }
    }

    private void initMediaSession() {
        Diagnostics.add(TAG, "initMediaSession");
        try {
            mediaSessionCompat = new MediaSessionCompat(this, getPackageName());
            mediaSessionConnector = new MediaSessionConnector(mediaSessionCompat);
            mediaSessionConnector.setPlayer(mediaPlayer);

            // Skip-to-queue-item is ignored and no active queue item is reported, so controllers
            // get previous and next but no queue selection.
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
                public void onSkipToQueueItem(Player player, long id) {

                }

                @Override
                public long getActiveQueueItemId(Player player) {
                    return -1;
                }

                @Override
                public long getSupportedQueueNavigatorActions(Player player) {
                    return PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE;
                }

                @Override
                public void onTimelineChanged(Player player) {

                }

                @Override
                public boolean onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
                    return false;
                }
            });
            mediaSessionCompat.setActive(true);
            PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {

                @Override
                public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                    PlayerNotificationManager.NotificationListener.super.onNotificationPosted(notificationId, notification, ongoing);
                    try {

                        Diagnostics.add(TAG, "notificationPosted ongoing? " + ongoing + ", isPausedFromFocus? " + isPausedFromFocus);
                        // An ongoing notification promotes the service to foreground. A
                        // dismissible one demotes it but keeps the notification.
                        if (ongoing)
                            startForeground(notification);
                        else {
                            // While paused by a transient focus loss, the service stays in
                            // foreground so it is still running to resume on AUDIOFOCUS_GAIN.
                            if (isPausedFromFocus)
                                return;
                            stopForegroundService(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            playerNotificationManager = new PlaybackNotificationManager(this, ResourceStrings.get(this, R.string.notification_channel_id), PLAYER_NOTIFICATION_ID,
                    new DescriptionAdapter(), notificationListener, new PlayerNotificationManager.CustomActionReceiver() {
                @Override
                public Map<String, NotificationCompat.Action> createCustomActions(Context context, int instanceId) {
                    Map<String, NotificationCompat.Action> map = new HashMap<>();

                    // The request code is the notification manager instance id and the intent is
                    // limited to this package. FLAG_IMMUTABLE is only added from M, where it
                    // exists.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, instanceId, new Intent(ResourceStrings.get(getContext(), R.string.action_stop)).setPackage(context.getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationCompat.Action stopAction = new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, ResourceStrings.get(getContext(), R.string.action_stop),
                            pendingIntent);
                    // The map key, the id in getCustomActions and the string checked in
                    // onCustomAction are the same resource. All three must match for the button to
                    // appear and act.
                    map.put(ResourceStrings.get(getContext(), R.string.action_stop), stopAction);

                    return map;
                }

                @Override
                public List<String> getCustomActions(Player player) {
                    List<String> list = new ArrayList<>();
                    list.add(ResourceStrings.get(getContext(), R.string.action_stop));
                    return list;
                }

                @Override
                public void onCustomAction(Player player, String action, Intent intent) {
                    if (action.equals(ResourceStrings.get(getContext(), R.string.action_stop))) {
                        Diagnostics.add(TAG, "onCustomAction::STOP");
                        // Detaches the notification manager before leaving foreground with the
                        // notification removed, then stops the service. onDestroy releases the
                        // player.
                        mediaPlayer.stop();
                        playerNotificationManager.setPlayer(null);
                        stopForegroundService(true);
                        stopSelf();
                    }
                }
            });

            playerNotificationManager.setPlayer(mediaPlayer);
            playerNotificationManager.setColorized(true);
            playerNotificationManager.setUseFastForwardAction(false);
            playerNotificationManager.setUseRewindAction(false);
            // The built-in stop button is off because the custom stop action replaces it.
            playerNotificationManager.setUseStopAction(false);
            playerNotificationManager.setUseNextActionInCompactView(true);
            playerNotificationManager.setPriority(NotificationCompat.PRIORITY_MAX);
            playerNotificationManager.setSmallIcon(android.R.drawable.ic_media_play);
            playerNotificationManager.setMediaSessionToken(mediaSessionCompat.getSessionToken());
        } catch (Exception e) {
            e.printStackTrace();
            Diagnostics.add(TAG + " EXCEPTION initMediaSession", e.getMessage());
        }
    }


    /**
     * Counts BUFFERING with playWhenReady as playing, while ENDED and IDLE never count. The
     * EventBus handlers use this to ignore queue edits when nothing is playing.
     */
    public boolean isPlaying() {
        if (mediaPlayer == null)
            return false;
        if (mediaPlayer.getPlaybackState() == Player.STATE_ENDED)
            return false;
        return mediaPlayer.getPlaybackState() != Player.STATE_IDLE && mediaPlayer.getPlayWhenReady();
    }

    private boolean isPausedFromFocus = false;

    @Override
    public void onAudioFocusChange(int focusChange) {
        Diagnostics.add(TAG, "onAudioFocusChange " + focusChange);
        switch (focusChange) {
            // Restarts playback only if a transient loss paused it and the marker is still set.
            // Always restores full volume after ducking to 0.3.
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                try {
                    if (mediaPlayer != null) {
                        if (isPausedFromFocus && !mediaPlayer.getPlayWhenReady())
                            mediaPlayer.setPlayWhenReady(true);
                        mediaPlayer.setVolume(1);
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback if the preference allows it
                try {
                    // The pause preference defaults to true. Unlike the transient case, this pause
                    // is not marked, so regaining focus does not resume.
                    if (mediaPlayer != null && mediaPlayer.getPlayWhenReady() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ResourceStrings.get(this, R.string.pref_pause_on_focus_loss), true)) {
                        mediaPlayer.setPlayWhenReady(false);
                    }

                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                try {
                    if (mediaPlayer != null && mediaPlayer.getPlayWhenReady() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ResourceStrings.get(this, R.string.pref_pause_on_focus_loss), true)) {
                        mediaPlayer.setPlayWhenReady(false);
                        // The flag is set after the pause request. onStateChanged clears it
                        // whenever playWhenReady is false, so setting it first would expose it to
                        // the callback that the pause triggers.
                        isPausedFromFocus = true;
                    }

                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                try {
                    if (mediaPlayer != null) {
                        // Ducked volume; AUDIOFOCUS_GAIN sets it back to 1.
                        mediaPlayer.setVolume(0.3f);
                    }

                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                break;
        }
    }


    /**
     * Serializable queue entry built from either a remote or a local track. isLocal means uri
     * holds a file that was checked to exist (remote case) or is non-null (local case), and getUri
     * then plays it instead of youtubeURL.
     */
    public static class Track implements Serializable {
        int id;
        String title;
        String desc;
        String thumbnail;
        String youtubeURL;
        String videoID;
        String song;
        String artist;

        boolean isLocal;
        Uri uri;

        RemoteTrack trackRemote;


        public Track(RemoteTrack track, Context context) {
            this.id = track.id;
            this.title = track.title;
            this.thumbnail = track.thumbnailURL;
            this.videoID = track.videoId;
            // A URL that already starts with the prefix is kept; anything else is joined to the
            // base.
            this.youtubeURL = track.youtubeURL.startsWith(ResourceStrings.get(context, R.string.url_prefix)) ? track.youtubeURL : ResourceStrings.get(context, R.string.url_base) + track.youtubeURL;
            this.desc = track.channelTitle;


            this.trackRemote = track;

            try {
                // The field and the method must both report a download, the stored track needs a
                // uri, and the file must exist. Otherwise the track streams from youtubeURL, and a
                // lookup failure is logged and also leaves it streaming.
                if (track.isAudioDownloadedBefore) {
                    LocalTrack localTrack = TrackRepository.getInstance().getTrack(context, 0, track.videoId);

                    if (track.isAudioDownloadedBefore()) {
                        if (localTrack != null && localTrack.uri != null) {
                            if (LocalFiles.isExists(context, localTrack.uri)) {
                                isLocal = true;
                                uri = localTrack.uri;
                            }
                        }
                    }

                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }


            try {
                // Splits into artist and song only when the separator occurs exactly once. For
                // separator S, "A S B" gives artist "A" and song "B". With zero or several
                // separators, both fields take the whole title. If the title ends with the
                // separator, split drops the empty tail, indexing throws, and both fields stay
                // null, so the notification falls back to title and desc.
                if (StringUtils.countMatches(track.title, ResourceStrings.get(context, R.string.title_separator)) == 1) {
                    String[] splitted = track.title.split(ResourceStrings.get(context, R.string.title_separator));
                    this.song = splitted[1].trim();
                    this.artist = splitted[0].trim();
                } else {
                    this.song = track.title;
                    this.artist = track.title;
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }

        }

        public Track(LocalTrack track, Context context) {
            this.id = track.id;
            this.title = track.title;
            this.desc = track.title;
            this.videoID = track.videoId;
            // No thumbnail is stored, so getThumbnailURL derives one from the video id in
            // youtubeURL.
            this.youtubeURL = String.format(ResourceStrings.get(context, R.string.video_url_format), track.videoId);
            this.thumbnail = null;


            Uri uri = null;

            if (track.uri != null)
                uri = track.uri;
            // A null uri leaves isLocal false, so such a track streams from the formatted video
            // URL.
            if (uri != null) {
                isLocal = true;
                this.uri = uri;
            }

            try {
                if (StringUtils.countMatches(track.title, ResourceStrings.get(context, R.string.title_separator)) == 1) {
                    String[] splitted = track.title.split(ResourceStrings.get(context, R.string.title_separator));
                    this.song = splitted[1].trim();
                    this.artist = splitted[0].trim();
                } else {
                    this.song = track.title;
                    this.artist = track.title;
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        Uri getUri() {
            if (isLocal)
                return uri;
            else
                return Uri.parse(youtubeURL);
        }

        /**
         * Prefers the stored thumbnail and otherwise formats one from the id extracted from
         * youtubeURL. Returns null if that extraction throws.
         */
        String getThumbnailURL(Context context) {
            try {

                if (thumbnail != null && !thumbnail.isEmpty())
                    return thumbnail;
                else {
                    return String.format(ResourceStrings.get(context, R.string.thumbnail_url_format), YoutubeUrls.extractVideoIdFromUrl(youtubeURL));
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            return null;
        }
    }

    public Track getTrack() {
        if (mediaPlayer != null)
            return getTrack(mediaPlayer.getCurrentWindowIndex());
        else
            return null;
    }

    /**
     * Relies on every queued item being built by the add helpers with a Track tag. An out-of-range
     * index or a missing tag yields null.
     */
    private Track getTrack(int index) {
        try {
            if (mediaSource != null) {
                return (Track) Objects.requireNonNull(mediaSource.getMediaSource(index).getMediaItem().localConfiguration).tag;
            }

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    /**
     * The parameter shadows the ExoPlayer field, so this releases only the framework MediaPlayer
     * it was given and leaves the ExoPlayer untouched.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Diagnostics.add(TAG, "onCompletion");
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerEvents.ReorderEvent reorderEvent) {
        // Both indices must be inside the queue, and the move applies only when the event targets
        // the playlist currently loaded.
        if (mediaSource != null && mediaSource.getSize() > reorderEvent.from && mediaSource.getSize() > reorderEvent.to) {
            if (PlaylistManager.getInstance().getPlaylistId() == reorderEvent.playlistId)
                mediaSource.moveMediaSource(reorderEvent.from, reorderEvent.to);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(PlayerEvents.DownloadedEvent downloadedEvent) {
        Diagnostics.add(TAG, "onDownloadEvent");
        try {
            // Queue edits apply only while playing; otherwise the next play intent rebuilds the
            // queue from PlaylistManager.
            if (!isPlaying() || mediaSource == null) return;
            try {
                if (downloadedEvent.trackRemote != null && findIndex(downloadedEvent.trackRemote.videoId) != -1) {
                    if (getTrack() == null) return;

                    // Removing the current item would interrupt it, so only a non-current copy is
                    // swapped for the local version at the same index. A downloaded track at index
                    // 3 is removed and its local Track is inserted back at 3.
                    if (downloadedEvent.trackRemote != null && !getTrack().videoID.equals(downloadedEvent.trackRemote.videoId)) {
                        int newPosition = removeMediaSource(downloadedEvent.trackRemote.videoId);
                        LocalTrack localTrack = downloadedEvent.getTrackLocalFromDatabase(this, 0);
                        Track track = new Track(localTrack, this);
                        addMediaSourceAt(newPosition, track);
                    }

                } else {
                    LocalTrack localTrack = downloadedEvent.getTrackLocalFromDatabase(this, 0);

                    Track track = new Track(localTrack, this);
                    addMediaSourceAtBeginning(track);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(PlayerEvents.AddToPlaylistEvent playerEvent) {
        Diagnostics.add(TAG, "addToPlaylistEvent");
        try {
            if (!isPlaying() || mediaSource == null) return;
            if (playerEvent.playlistId == PlaylistManager.getInstance().getPlaylistId()) {
                try {
                    LocalTrack localTrack = TrackRepository.getInstance().getTrack(this, 0, playerEvent.trackLocal.videoId);
                    if (localTrack == null) {
                        // When the track is not stored locally, a placeholder with a null uri is
                        // built, so the new entry streams from its video URL.
                        localTrack = new LocalTrack(playerEvent.trackLocal.title, null, playerEvent.trackLocal.videoId, -1);
                    }

                    Track track = new Track(localTrack, this);
                    addMediaSourceAtBeginning(track);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(PlayerEvents.RemoveFromPlaylistEvent playerEvent) {
        Diagnostics.add(TAG, "onRemoveFromPlaylist");
        try {
            if (!isPlaying() || mediaSource == null) return;
            if (playerEvent.playlistId == PlaylistManager.getInstance().getPlaylistId()) {
                try {
                    removeMediaSource(playerEvent.videoId);

                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(PlayerEvents.TrackDeletedEvent playerEvent) {
        Diagnostics.add(TAG, "onDeleted");
        // Only type 0 deletions touch the queue, and unlike the other handlers this one applies
        // even when not playing.
        if (playerEvent.type == 0) {
            if (mediaSource != null) {
                try {
                    removeMediaSource(playerEvent.trackLocal.videoId);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        try {
            Diagnostics.add(TAG, "onPlayerError " + error.getMessage());
            Logger.printStackTrace(error);
            if (mediaPlayer.hasNext()) {
                int oldindex = mediaPlayer.getCurrentWindowIndex();
                mediaSource.removeMediaSource(mediaPlayer.getCurrentWindowIndex());
                mediaPlayer.setMediaSource(mediaSource);
                mediaPlayer.prepare();
                if (mediaSource.getSize() > oldindex)
                    mediaPlayer.seekTo(oldindex, -1);
                else if (mediaSource.getSize() > 0) {
                    mediaPlayer.seekTo(0, -1);
                } else {
                    mediaPlayer.stop(true);
                }

                mediaPlayer.seekTo((mediaSource.getSize() > oldindex ? oldindex : 0), -1);
            } else {
                mediaSource.removeMediaSource(mediaPlayer.getCurrentWindowIndex());
                if (mediaSource.getSize() > 0) {
                    mediaPlayer.prepare(mediaSource);
                    mediaPlayer.seekTo(0, -1);
                    mediaPlayer.setPlayWhenReady(true);
                } else {
                    mediaPlayer.stop(true);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }


    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean currentShuffleMode = sharedPref.getBoolean(ResourceStrings.get(this, R.string.pref_shuffle_mode), false);
            // Writes and toasts only on a real change, so restoring the saved mode at startup
            // stays silent.
            if (currentShuffleMode != shuffleModeEnabled) {
                sharedPref.edit().putBoolean(ResourceStrings.get(this, R.string.pref_shuffle_mode), shuffleModeEnabled).apply();
                ToastCompat.makeText(this, shuffleModeEnabled ? ResourceStrings.get(this, R.string.shuffle_enabled) : ResourceStrings.get(this, R.string.shuffle_disabled), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            int currentPlayMode = sharedPref.getInt(ResourceStrings.get(this, R.string.pref_repeat_mode), Player.REPEAT_MODE_ALL);
            if (currentPlayMode != repeatMode) {
                sharedPref.edit().putInt(ResourceStrings.get(this, R.string.pref_repeat_mode), repeatMode).apply();
                ToastCompat.makeText(this, repeatMode == Player.REPEAT_MODE_OFF ? ResourceStrings.get(this, R.string.repeat_off) : repeatMode == Player.REPEAT_MODE_ALL ? ResourceStrings.get(this, R.string.repeat_all) : ResourceStrings.get(this, R.string.repeat_one), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void onDestroy() {
        Diagnostics.add(TAG, "onDestroy");
        // The service leaves foreground first. The pending notification refresh is cancelled so it
        // cannot run after release, and the notification manager is detached before the player is
        // released. Resetting the playlist id means later playlist events, which compare against
        // it, no longer match this queue.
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
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null)
                am.abandonAudioFocus(this);
            if (mediaSessionCompat != null) {
                mediaSessionCompat.release();
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(PLAYER_NOTIFICATION_ID);

            EventBus.getDefault().unregister(this);

            PlaylistManager.getInstance().setPlaylistId(-1);
        } catch (Exception e) {
            e.printStackTrace();
            Diagnostics.add("Exception at " + " Play onDestroy", e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Created once and reused by every add helper.
     */
    private void initFactories() {
        if (extractorsFactory == null)
            extractorsFactory = new DefaultExtractorsFactory();

        if (factory == null)
            factory = new HttpDataSourceFactory(getContext(), ResourceStrings.get(getContext(), R.string.user_agent), null);
    }

    /**
     * One queue for the service's lifetime. onStartCommand clears and refills it rather than
     * replacing it, so the event handlers always see the live instance.
     */
    ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();

    private void clearMediaSource() {
        mediaSource.clear();
    }

    private void addMediaSource(Track track) {
        initFactories();
        ProgressiveMediaSource.Factory factory1 = new ProgressiveMediaSource.Factory(factory, extractorsFactory);
        mediaSource.addMediaSource(factory1.createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build()));
    }

    private void addMediaSourceAt(int newPosition, Track track) {
        initFactories();
        ProgressiveMediaSource.Factory factory1 = new ProgressiveMediaSource.Factory(factory, extractorsFactory);
        mediaSource.addMediaSource(newPosition, factory1.createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build()));
    }

    private void addMediaSourceAtBeginning(Track track) {
        initFactories();
        ProgressiveMediaSource.Factory factory1 = new ProgressiveMediaSource.Factory(factory, extractorsFactory);
        mediaSource.addMediaSource(0, factory1.createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build()));
    }

    /**
     * Removes only the first item whose tag has this video id and returns its former index.
     * Returns -1 if nothing matched or the scan threw.
     */
    private int removeMediaSource(String videoId) {
        initFactories();
        try {
            for (int i = 0; i < mediaSource.getSize(); i++) {
                Track mediaTag = (Track) Objects.requireNonNull(mediaSource.getMediaSource(i).getMediaItem().localConfiguration).tag;
                if (mediaTag != null && mediaTag.videoID.equals(videoId)) {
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
     * Returns the first match by video id, or -1 when the id is absent, the queue is empty, or a
     * lookup fails.
     */
    private int findIndex(String videoId) {

        try {
            for (int i = 0; i < mediaSource.getSize(); i++) {
                Track mediaTag = (Track) Objects.requireNonNull(mediaSource.getMediaSource(i).getMediaItem().localConfiguration).tag;
                if (mediaTag != null && mediaTag.videoID.equals(videoId)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void addMediaSources(ArrayList<Track> tracks) {
        for (Track track : tracks) {
            addMediaSource(track);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Diagnostics.add(TAG, "onStartCommand " + "startId: " + startId + ", flags: " + flags);
        // Each play intent releases the previous player and builds a new one. The session
        // connector and the notification manager are rebound to it before the queue loads.
        if (intent != null && intent.hasExtra("play")) {

            Bundle bundle = intent.getBundleExtra("play");
            Diagnostics.add(TAG, "onStartCommand has play bundle, prepare.");
            try {
                if (mediaPlayer != null) {
                    Diagnostics.add(TAG, "onStartCommand mediaPlayer is not null, release it.");
                    mediaPlayer.release();
                    Diagnostics.add(TAG, "onStartCommand released.");
                }

                Diagnostics.add(TAG, "onStartCommand start init mediaPlayer.");
                initMediaPlayer();
                mediaSessionConnector.setPlayer(mediaPlayer);
                playerNotificationManager.setPlayer(mediaPlayer);


                String clickedTrackVideoID = bundle.getString(ResourceStrings.get(getContext(), R.string.extra_video_id));
                String clickedTrackVideoCVT = bundle.getString(ResourceStrings.get(getContext(), R.string.extra_video_cvt));

                ArrayList<Track> tracks = new ArrayList<>(PlaylistManager.getInstance().getTracks());

                clearMediaSource();
                addMediaSources(tracks);
                // The clicked track is looked up by video id, then by the cvt extra. If both miss,
                // Math.max sends playback to index 0.
                int currentPosition = findIndex(clickedTrackVideoID);
                if (currentPosition == -1)
                    currentPosition = findIndex(clickedTrackVideoCVT);
                mediaPlayer.setMediaSource(mediaSource);
                mediaPlayer.prepare();

                try {
                    mediaPlayer.seekTo(Math.max(0, currentPosition), C.TIME_UNSET);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                    mediaPlayer.seekTo(0, C.TIME_UNSET);
                }
                // Playback starts only once focus is granted; a denied request leaves the player
                // prepared and paused.
                if (successfullyRetrievedAudioFocus()) {
                    mediaPlayer.setPlayWhenReady(true);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
                Diagnostics.add(TAG, "onStartCommand exception.");
                Diagnostics.send(this, e);
                ToastCompat.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else Diagnostics.add(TAG, "onStartCommand has NO play bundle. Ignore. ");
        // Any non-null intent, with or without a play bundle, is also offered to the media session
        // as a possible media button event.
        if (intent != null) {
            Diagnostics.add(TAG, "onStartCommand handle MediaButtonReceiver. ");
            if (mediaSessionCompat != null) {
                MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
            } else {
                Diagnostics.add(TAG, "onStartCommand handle MediaButtonReceiver. mediaSessionCompat is NULL!");
            }
        }


        // Not restarted by the system after being killed, so playback resumes only through a new
        // play intent.
        return START_NOT_STICKY;
    }

    /**
     * Requests permanent focus on the music stream. Returns false when there is no AudioManager or
     * the request is denied, but true if the request throws.
     */
    public boolean successfullyRetrievedAudioFocus() {
        Diagnostics.add(TAG, "successfullyRetrievedAudioFocus");
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return audioManager != null && audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return true;
    }

    /**
     * Any failure counts as offline.
     */
    public boolean isOnline() {
        boolean activeNetworkInfoConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
            activeNetworkInfoConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
        }
        return activeNetworkInfoConnected;
    }

    /**
     * Supplies notification text and artwork from the current Track. latest starts as the launcher
     * icon, later holds the last downloaded thumbnail, and is returned while a new one loads.
     */
    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
        private Bitmap latest;

        DescriptionAdapter() {
            latest = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher);
        }

        @Override
        public String getCurrentContentTitle(Player player) {
            // Falls back from song to full title, then to an empty string when no track is loaded.
            if (getTrack() != null && getTrack().song != null && !getTrack().song.isEmpty())
                return getTrack().song;
            else if (getTrack() != null)
                return getTrack().title;
            else return ResourceStrings.getEmpty();

        }

        @Override
        public String getCurrentContentText(Player player) {
            // Falls back from artist to desc, then to an empty string.
            if (getTrack() != null && getTrack().artist != null && !getTrack().artist.isEmpty())
                return getTrack().artist;
            else if (getTrack() != null)
                return getTrack().desc;
            else return ResourceStrings.getEmpty();
        }

        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            String URL = null;
            try {
                if (getTrack() == null)
                    return latest;
                // For a track with a uri, embedded cover art is tried first. The retriever is
                // released on both the success and the failure path, and any error falls through
                // to the thumbnail.
                if (getTrack().uri != null) {
                    try {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        BitmapFactory.Options opt1;
                        byte[] rawArt;
                        try {
                            opt1 = new BitmapFactory.Options();
                            mmr.setDataSource(getApplicationContext(), getTrack().uri);
                            rawArt = mmr.getEmbeddedPicture();
                        } catch (Throwable t) {
                            try {
                                mmr.release();
                            } catch (Throwable releaseError) {
                                t.addSuppressed(releaseError);
                            }
                            throw t;
                        }
                        mmr.release();
                        if (null != rawArt) {
                            return BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, opt1);
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
                URL = getTrack().getThumbnailURL(getContext());
                boolean limitedData = DataLimits.isLimited();
                // With unlimited data, a connection and a URL, the thumbnail is fetched off the
                // main thread because Picasso's get() blocks. The previous image is shown now and
                // the callback swaps in the new one. Otherwise the launcher icon is used.
                if (!limitedData && isOnline() && !StringUtils.isEmpty(URL)) {
                    String finalURL = URL;
                    new Thread(() -> {
                        try {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            Bitmap bitmap;
                            bitmap = Picasso.get().load(finalURL).get();
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                                latest = bitmap;
                                callback.onBitmap(bitmap);
                            } else if (latest != null) {
                                callback.onBitmap(latest);
                            }
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    }).start();
                    return latest;
                } else {
                    Bitmap default_logo = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher);
                    return default_logo;
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            return null;
        }

        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            try {
                // Uses the launcher action and category, matching how the launcher starts
                // MainActivity.
                Intent notificationIntent = new Intent(getContext(), MainActivity.class);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                return PendingIntent.getActivity(getContext(), 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (Exception e) {
                Logger.printStackTrace(e);
                // If building the intent fails, an empty intent is used so the notification still
                // gets a content intent.
                Intent notificationIntent = new Intent();
                return PendingIntent.getActivity(getContext(), 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

    }

    private Context getContext() {
        return this;
    }

    /**
     * Returns the last state delivered to the listener, not a fresh query of the player.
     */
    public int getPlayState() {
        return playbackState;
    }

    public ExoPlayer getPlayer() {
        return mediaPlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns the service itself to clients bound in the same process.
     */
    class ServicePlayBinder extends Binder {
        PlaybackService getService() {
            return PlaybackService.this;
        }
    }
}
