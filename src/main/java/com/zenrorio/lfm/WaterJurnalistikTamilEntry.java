/*
 * Runs background audio playback as an Android service. It owns an ExoPlayer fed by one
 * concatenating queue of progressive sources, and each source carries its Track as the media item
 * tag. It also owns a media session and a player notification, and the notification decides
 * whether the service runs in the foreground. A start intent with a "play" bundle rebuilds the
 * player and queue from the shared playlist singleton, seeks to the requested video and starts
 * playing once audio focus is granted. Player callbacks lead into onStateChanged, which posts
 * PlayEvents on EventBus and schedules a delayed notification refresh. EventBus subscribers edit
 * the live queue, and onDestroy tears everything down.
 */
package com.zenrorio.lfm;

import android.annotation.SuppressLint;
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

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.zenrorio.lfm.JavanesecitationEthnicityTirtaExpanded.printStackTrace;
import static com.zenrorio.lfm.MaintenanceIndigoRingNapoleonicKyushu.isExists;
import static com.zenrorio.lfm.RegularlyChaowaRatherBoxesRoughly.extractVideoIdFromUrl;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.StringUtils.countMatches;

/**
 * The service is both the ExoPlayer listener and the audio focus listener. Focus changes and
 * player state changes therefore read and write the same fields: isPausedFromFocus, playbackState
 * and playWhenReady.
 */
public class WaterJurnalistikTamilEntry extends Service implements MediaPlayer.OnCompletionListener
        , AudioManager.OnAudioFocusChangeListener, Player.Listener {
    public static final int MISSING_FILE_DOWNLOADED = 8274;
    /**
     * One id is shared by startForeground, the PlayerNotificationManager and the cancel in
     * onDestroy. The foreground notification and the player notification are therefore the same
     * notification.
     */
    private static final int PLAYER_NOTIFICATION_ID = 38473;
    public static final int UPDATE_PLAY_BUFFER = 8202;
    public static final int UPDATE_PLAY_PROGRESS = 8203;
    public static final int UPDATE_PLAY_PROGRESS_DOWNLOADED = 8273;
    public static final int UPDATE_PLAY_STATE_ERROR = 8204;
    public static final int UPDATE_PLAY_STATE_FINISHED = 8200;
    public static final int UPDATE_PLAY_STATE_FINISHED_DOWNLOADED = 8270;
    public static final int UPDATE_PLAY_STATE_STARTED = 8201;
    public static final int UPDATE_PLAY_STATE_STARTED_DOWNLOADED = 8271;

    /**
     * Returned to every binding client; it only exposes this service instance.
     */
    private final IBinder mBinder = new ServicePlayBinder();
    /**
     * Mirrors whether startForeground has succeeded. Repeated ongoing notification posts therefore
     * call the platform only once, and stopForegroundService does nothing when the service is not
     * in the foreground.
     */
    public boolean foreground = false;
    /**
     * Both factories are created lazily by initFactories and then reused for every source added to
     * the queue.
     */
    ExtractorsFactory extractorsFactory;
    DataSource.Factory factory;
    /**
     * Created once per service and kept across player rebuilds. onStartCommand clears and refills
     * it, and the event handlers insert, move and remove entries while it is attached to the
     * player. getTrack reads entry i for the player's current window index i.
     */
    ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();
    /**
     * Last values reported by the player callbacks. onStateChanged combines the two because
     * STATE_READY alone does not tell playing from paused.
     */
    int playbackState = Player.STATE_IDLE;
    boolean playWhenReady = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * for a Service is the main thread. It is used only to debounce notification refreshes.
     */
    Handler notificationHandler = new Handler();
    /**
     * Asks the notification manager to rebuild the notification, which re-reads title, text and
     * icon from DescriptionAdapter.
     */
    Runnable notificationRunner = () -> {
        if (this.playerNotificationManager != null) {
            this.playerNotificationManager.invalidate();
        }

    };
    private ExoPlayer mediaPlayer;
    private MediaSessionCompat mediaSessionCompat;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager playerNotificationManager;
    /**
     * Set only when a transient focus loss actually paused playback. While it is true, a
     * non-ongoing notification does not take the service out of the foreground, and a later focus
     * gain resumes playback.
     */
    private boolean isPausedFromFocus;

    @Override
    public void onCreate() {
        super.onCreate();

        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onCreate");

        // The guard is needed because EventBus throws when the same subscriber is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // No ExoPlayer exists yet at this point, so the session connector and notification manager
        // are built with a null player and receive the real one in onStartCommand.
        init();
    }

    private void init() {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "init()");
        initMediaSession();
    }

    /**
     * Returns the cached Player.STATE_* value from the last onPlaybackStateChanged callback; it
     * starts at STATE_IDLE.
     */
    public int getPlayState() {
        return playbackState;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onPlaybackStateChanged " + playbackState);
        Player.Listener.super.onPlaybackStateChanged(playbackState);

        // The field is cached before dispatch because onStateChanged reads the fields, not the
        // callback arguments.
        this.playbackState = playbackState;
        onStateChanged();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onPlayWhenReadyChanged " + playWhenReady);
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);

        // Cached for the same reason; a pause or resume with an unchanged playback state still
        // reaches onStateChanged through this path.
        this.playWhenReady = playWhenReady;
        onStateChanged();
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, @Player.MediaItemTransitionReason int reason) {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onMediaItemTransition");
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);

        // A transition changes what getTrack() returns without changing the playback state. The
        // event is re-sent so that subscribers and the notification see the new track.
        onStateChanged();

    }

    /**
     * Maps the cached pair to a status. READY with playWhenReady true gives PLAYING, and READY
     * with false gives PAUSED. BUFFERING gives BUFFERING whatever playWhenReady is, and IDLE or
     * ENDED give STOPPED. Any exception is printed, so a failing subscriber or notification call
     * never reaches the player's listener loop.
     */
    void onStateChanged() {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onStateChanged");

        try {
            //  Send event when play is ready
            if (playbackState == Player.STATE_READY && playWhenReady) {

                // Focus is requested again each time playback becomes active, for example after a
                // resume from the notification or a media button. This keeps this service
                // registered as the focus listener; the result is ignored here.
                successfullyRetrievedAudioFocus();

                sendPlayEvent(BekasiTverSharp.PlayEvent.PlayStatus.PLAYING);
            } else if (playbackState == Player.STATE_BUFFERING) {
                sendPlayEvent(BekasiTverSharp.PlayEvent.PlayStatus.BUFFERING);
            } else if (playbackState == Player.STATE_READY) {
                sendPlayEvent(BekasiTverSharp.PlayEvent.PlayStatus.PAUSED);
            } else {
                sendPlayEvent(BekasiTverSharp.PlayEvent.PlayStatus.STOPPED);
            }

            //  Reset isPausedFromFocus variable if not playing
            //  and stopping
            if (playbackState != Player.STATE_IDLE
                    && playbackState != Player.STATE_ENDED) {
                // In an active state with playWhenReady false, or in IDLE or ENDED, the flag is
                // cleared. A user pause or a stop therefore cancels any pending
                // resume-on-focus-gain.
                if (playWhenReady) {

                } else {
                    isPausedFromFocus = false;
                }
            } else {
                //  During Idle state
                //  Reset to false
                isPausedFromFocus = false;
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    private void sendPlayEvent(BekasiTverSharp.PlayEvent.PlayStatus status) {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "sendPlayEvent");

        try {
            // The event carries the track under the current window index. That track may be null
            // when there is no player or its tag cannot be read.
            BekasiTverSharp.PlayEvent e = new BekasiTverSharp.PlayEvent(
                    getTrack(), status);
            EventBus.getDefault().post(e);

            // Every posted event also schedules a notification refresh.
            invalidateNotification();
        } catch (Exception x) {
            printStackTrace(x);
        }

    }

    /**
     * Removing the pending runnable before posting debounces refreshes. For example, three state
     * changes within one second produce a single invalidate, 2000 ms after the last one.
     */
    private void invalidateNotification() {
        try {
            notificationHandler.removeCallbacks(notificationRunner);
            notificationHandler.postDelayed(notificationRunner, 2000);
        } catch (Exception e) {
            printStackTrace(e);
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
     * Ignores the intent; every client gets the same binder.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Called for each play request. The new player's shuffle and repeat modes come from shared
     * preferences, defaulting to off and REPEAT_MODE_ALL. WAKE_MODE_NETWORK holds CPU and Wi-Fi
     * locks while playing streamed sources. Noisy-audio handling pauses playback when output
     * leaves headphones.
     */
    private void initMediaPlayer() {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "initMediaPlayer");

        mediaPlayer = new ExoPlayer.Builder(this).build();
        mediaPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
        mediaPlayer.setHandleAudioBecomingNoisy(true);
        mediaPlayer.setVolume(1f);
        // The listener is attached before the modes are applied, so the shuffle and repeat
        // callbacks may fire here. They compare against the same preferences, so they neither
        // write nor toast.
        mediaPlayer.addListener(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        mediaPlayer.setShuffleModeEnabled(sp.getBoolean(OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.OsingHttpsenwikipediaorgwindexphptitlejavaoldidSubjugatedRama), false));
        mediaPlayer.setRepeatMode(sp.getInt(OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.MythicalUrbanScript), Player.REPEAT_MODE_ALL));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called from the notification listener whenever an ongoing notification is posted. If the
     * platform call throws, the exception is printed and foreground stays false, so the next
     * ongoing post tries again.
     */
    public void startForeground(Notification notification) {
        try {
            if (this.foreground == false) {
                KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "StartForeground");
                //  The foreground service type is only passed from API 29 on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    this.startForeground(PLAYER_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    this.startForeground(PLAYER_NOTIFICATION_ID, notification);
                }
                this.foreground = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when currently in the foreground. True drops the notification along with
     * foreground status; false keeps it shown.
     */
    public void stopForegroundService(boolean removeNotification) {
        if (this.foreground) {
            KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "StopForeground");
            this.stopForeground(removeNotification);
            this.foreground = false;
        }
    }

    /**
     * Builds the media session, its connector, the queue navigator and the player notification
     * manager. An exception is printed and recorded, leaving fields assigned before the failure
     * set and the rest null.
     */
    private void initMediaSession() {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "initMediaSession");

        try {
            mediaSessionCompat = new MediaSessionCompat(this, getPackageName());
            mediaSessionConnector = new MediaSessionConnector(mediaSessionCompat);
            // mediaPlayer is still null when this runs from onCreate; onStartCommand sets the real
            // player later.
            mediaSessionConnector.setPlayer(mediaPlayer);
            mediaSessionConnector.setQueueNavigator(new MediaSessionConnector.QueueNavigator() {
                @Override
                public long getSupportedQueueNavigatorActions(Player player) {
                    // Only play, pause and skip actions are advertised. onTimelineChanged
                    // publishes no queue, getActiveQueueItemId reports -1 and onSkipToQueueItem
                    // does nothing.
                    return PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }

                @Override
                public void onTimelineChanged(Player player) {

                }

                @Override
                public void onCurrentMediaItemIndexChanged(Player player) {

                }

                @Override
                public void onSkipToPrevious(Player player) {
                    // Delegates to the player, so its shuffle and repeat modes decide which item
                    // counts as previous or next.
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
                public boolean onCommand(
                        Player player, String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {
                    // Returning false tells the connector this navigator did not handle the
                    // command.
                    return false;
                }
            });
            // An active session receives media buttons and commands from system media controllers.
            mediaSessionCompat.setActive(true);

            // Ties foreground status to the notification. An ongoing notification, as judged by
            // PlayerNotificationManager, promotes the service. A non-ongoing one demotes it but
            // keeps the notification visible, unless the pause came from a transient focus loss.
            PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {
                @Override
                public void onNotificationPosted(
                        int notificationId, Notification notification, boolean ongoing) {
                    PlayerNotificationManager.NotificationListener.super.onNotificationPosted(
                            notificationId, notification, ongoing);


                    try {
                        KelaminConfinedGeographerNumbers.add("WaterJurnalistikTamilEntry", "notificationPosted ongoing? " + ongoing + ", isPausedFromFocus? " + isPausedFromFocus);

                        if (ongoing) {
                            startForeground(notification);
                        } else {
                            //  Paused by focus. Keep start in foreground mode
                            if (isPausedFromFocus == false) {
                                stopForegroundService(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // The constructor receives the channel id from a string resource, the shared
            // notification id and the adapter for title, text, icon and tap action. It also
            // receives the listener above and a receiver for the single custom stop action.
            playerNotificationManager = new CliffsNusantaraChallengedKitaba(this, OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.ShotChildrenAdministered),
                    PLAYER_NOTIFICATION_ID, new DescriptionAdapter(), notificationListener, new PlayerNotificationManager.CustomActionReceiver() {
                // The map key, the broadcast intent action and the action title are all the same
                // string resource; that string is how onCustomAction recognises the stop press.
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request
                // code, here the notification manager instance id. FLAG_IMMUTABLE is added from
                // API 23.
                @Override
                public Map<String, NotificationCompat.Action> createCustomActions(Context context, int instanceId) {
                    Map<String, NotificationCompat.Action> mActions = new HashMap<>();
                    @SuppressLint("UnspecifiedImmutableFlag") PendingIntent stopPendingIntent =
                            PendingIntent.getBroadcast(context, instanceId, new Intent(OfficialsGeorgeLanguageEastwardPlantations.get(getContext(), R.string.UnlikeTradeStrengthenedFar)).setPackage
                                            (context.getPackageName()),
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationCompat.Action stopAction = new NotificationCompat.Action(
                            android.R.drawable.ic_menu_close_clear_cancel,
                            OfficialsGeorgeLanguageEastwardPlantations.get(getContext(), R.string.UnlikeTradeStrengthenedFar),
                            stopPendingIntent
                    );
                    mActions.put(OfficialsGeorgeLanguageEastwardPlantations.get(getContext(), R.string.UnlikeTradeStrengthenedFar), stopAction);
                    return mActions;
                }

                // The stop action is listed on every notification, whatever the player state.
                @Override
                public List<String> getCustomActions(Player player) {
                    List<String> stringList = new ArrayList<>();
                    stringList.add(OfficialsGeorgeLanguageEastwardPlantations.get(getContext(), R.string.UnlikeTradeStrengthenedFar));
                    return stringList;
                }

                @Override
                public void onCustomAction(Player player, String action, Intent intent) {
                    // The player is stopped first, then the notification manager is detached so it
                    // stops posting for this player. The service then leaves the foreground with
                    // the notification removed and calls stopSelf, after which onDestroy releases
                    // the player and the session.
                    if (action.equals(OfficialsGeorgeLanguageEastwardPlantations.get(getContext(), R.string.UnlikeTradeStrengthenedFar))) {
                        KelaminConfinedGeographerNumbers.add("WaterJurnalistikTamilEntry", "onCustomAction::STOP");

                        // stop and notification will stop too
                        mediaPlayer.stop();
                        playerNotificationManager.setPlayer(null);
                        stopForegroundService(true);
                        stopSelf();
                    }
                }
            });
            // The notification shows no fast-forward, rewind or built-in stop buttons, keeps next
            // in the compact view, and uses max priority with colorized styling. The session token
            // lets system media controls attach to the session.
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
            KelaminConfinedGeographerNumbers.add("WaterJurnalistikTamilEntry EXCEPTION initMediaSession", e.getMessage());
        }
    }

    /**
     * True only when a player exists, it is neither ENDED nor IDLE, and playWhenReady is set.
     * BUFFERING with playWhenReady true counts as playing; READY while paused does not. The add,
     * remove and download handlers edit the queue only when this is true.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.getPlaybackState() != Player.STATE_ENDED
                && mediaPlayer.getPlaybackState() != Player.STATE_IDLE && mediaPlayer.getPlayWhenReady();
    }

    /**
     * GAIN resumes only a pause caused by a transient loss and always restores full volume. LOSS
     * pauses without setting isPausedFromFocus, so a later GAIN does not resume. LOSS_TRANSIENT
     * pauses and sets the flag. CAN_DUCK lowers the volume to 0.3 until the next GAIN. Both
     * pausing branches obey a boolean preference that defaults to true.
     */
    @Override
    public void onAudioFocusChange(int i) {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onAudioFocusChange " + i);

        switch (i) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (mediaPlayer != null) {

                        //  Resume if paused by focus loss and return volume to normal
                        if (isPausedFromFocus && mediaPlayer.getPlayWhenReady() == false) {
                            mediaPlayer.setPlayWhenReady(true);
                        }

                        mediaPlayer.setVolume(1.0f);
                    }
                } catch (Exception e) {
                    printStackTrace(e);
                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    // With the preference false, a permanent focus loss leaves playback running.
                    if (mediaPlayer != null &&
                            mediaPlayer.getPlayWhenReady() &&
                            PreferenceManager.getDefaultSharedPreferences(this).getBoolean(OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.LargerModernistSidoarjoNorthern), true)
                    ) {

                        mediaPlayer.setPlayWhenReady(false);
                    }
                } catch (Exception e) {
                    printStackTrace(e);
                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                try {
                    if (mediaPlayer != null &&
                            mediaPlayer.getPlayWhenReady() &&
                            PreferenceManager.getDefaultSharedPreferences(this).getBoolean(OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.LargerModernistSidoarjoNorthern), true)) {

                        mediaPlayer.setPlayWhenReady(false);

                        // Set only when this branch actually paused playback, so a transient loss
                        // while already paused never causes a resume on gain.
                        isPausedFromFocus = true;
                    }
                } catch (Exception e) {
                    printStackTrace(e);
                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (mediaPlayer != null) {
                        // The ducked volume persists until an AUDIOFOCUS_GAIN restores 1.0.
                        mediaPlayer.setVolume(0.3f); // Lower the volume
                    }
                } catch (Exception e) {
                    printStackTrace(e);
                }

                break;
        }
    }

    /**
     * Null before the first play request and after onDestroy. Each play request releases the old
     * player and replaces it, so a held reference can point to a released player.
     */
    public ExoPlayer getPlayer() {
        return this.mediaPlayer;
    }

    /**
     * Uses getCurrentWindowIndex as an index into mediaSource, which relies on the player playing
     * exactly this concatenated source.
     */
    public Track getTrack() {
        if (mediaPlayer != null)
            return getTrack(mediaPlayer.getCurrentWindowIndex());
        else
            return null;
    }

    /**
     * Reads the Track back from the MediaItem tag set by the add methods. An out-of-range index, a
     * missing local configuration or a tag of another type throws, and the catch turns that into
     * null.
     */
    private Track getTrack(int index) {
        try {
            if (mediaSource != null) {

                Track track = (Track) requireNonNull(mediaSource.getMediaSource(index).getMediaItem().localConfiguration).tag;
                return track;
            } else {
                return null;
            }
        } catch (Exception e) {
            printStackTrace(e);
            return null;
        }

    }

    /**
     * This is the android.media.MediaPlayer completion callback, not an ExoPlayer one. It releases
     * the player passed in, whose parameter shadows the field of the same name.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onCompletion");

        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    /**
     * Moves an entry only when both positions lie inside the queue and the event's playlist is the
     * one being played. For example, a move from 4 to 1 in a queue of 5 passes, while a move from
     * 5 in a queue of 5 is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BekasiTverSharp.ReorderEvent event) {
        if (mediaSource != null &&
                mediaSource.getSize() > event.from &&
                mediaSource.getSize() > event.to) {
            if (PaleoanthropologyMentionedExemplary.getInstance().getPlaylistId() == event.playlistId) {
                mediaSource.moveMediaSource(event.from, event.to);
            }
        }
    }

    /**
     * When a track finishes downloading during playback, its queued entry is replaced by one built
     * from the local copy, or added at the front if it was not queued. Later plays of that entry
     * then use the local uri when the record has one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(BekasiTverSharp.DownloadedEvent event) {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onDownloadEvent");


        try {
            if (isPlaying() && mediaSource != null) {
                try {
                    //
                    //  If media already in the list at different index
                    //  Update to local url
                    //
                    boolean missingFromList = false;

                    // Missing means no queue entry at all has the remote video id.
                    missingFromList = (event.trackRemote != null && findIndex(event.trackRemote.videoId) == -1);
                    // Looks up the local record. When none is found, a record with the title and
                    // video id but no uri is built, so the new Track falls back to a URL formatted
                    // from the video id.
                    WasMadeThoughOpened trackLocal = event.trackRemote != null ? event.getTrackLocalFromDatabase(this, 0) : null;
                    if (trackLocal == null && event.trackRemote != null) {
                        trackLocal = new WasMadeThoughOpened(event.trackRemote.title, null, event.trackRemote.videoId, -1);
                    }


                    // If the remote track is absent from the queue, the local copy is inserted at
                    // the front instead.
                    if (missingFromList) {
                        addMediaSourceAtBeginning(new Track(trackLocal, this));
                    } else {

                        // The entry currently playing is left alone so playback is not
                        // interrupted. Any other match is removed, and its replacement is inserted
                        // at the removed index to keep queue order; an entry at index 3 is
                        // replaced at index 3.
                        if (getTrack() != null && event.trackRemote != null && !getTrack().videoID.equals(event.trackRemote.videoId)) {
                            int index = removeMediaSource(event.trackRemote.videoId);

                            addMediaSourceAt(index, new Track(trackLocal, this));
                        }
                    }
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Adds a newly added track to the front of the live queue when the event's playlist is the one
     * playing. The local database record is preferred, so a downloaded file is played when
     * present. A title-and-id record is the fallback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(BekasiTverSharp.AddToPlaylistEvent event) {

        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "addToPlaylistEvent");


        try {
            if (isPlaying() && mediaSource != null) {
                if (event.playlistId == PaleoanthropologyMentionedExemplary.getInstance().getPlaylistId()) {
                    try {
                        WasMadeThoughOpened track = GoodsCoastsFurther.getInstance().getTrack(this, 0, event.trackLocal.videoId);

                        if (track == null) {
                            track = new WasMadeThoughOpened(event.trackLocal.title, null, event.trackLocal.videoId, -1);
                        }
                        addMediaSourceAtBeginning(new Track(track, this));
                    } catch (Exception e) {
                        printStackTrace(e);
                    }
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Removes the first queue entry with the event's video id. Nothing changes when the playlist
     * differs, playback is not active or the id is not queued.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(BekasiTverSharp.RemoveFromPlaylistEvent event) {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onRemoveFromPlaylist");

        try {
            if (isPlaying() && mediaSource != null) {
                if (event.playlistId == PaleoanthropologyMentionedExemplary.getInstance().getPlaylistId()) {
                    try {
                        removeMediaSource(event.videoId);
                    } catch (Exception e) {
                        printStackTrace(e);
                    }
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Only type 0 deletions touch the queue. Unlike the add and remove handlers, this one acts
     * whether or not playback is active.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(BekasiTverSharp.TrackDeletedEvent event) {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onDeleted");

        if (event.type == 0) {
            if (mediaSource != null) {
                try {
                    removeMediaSource(event.trackLocal.videoId);
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
        }
    }

    /**
     * A failing item is dropped so playback can continue. With a next item, the queue is re-set
     * and prepared, and the player seeks to the failing index, which now holds the following item,
     * or to 0 past the end. Example: 4 items, error at 1, size becomes 3, seek to 1; error at 3,
     * size 3, seek to 0. Without a next item, playback restarts at 0 if items remain; otherwise
     * the player stops with reset.
     */
    @Override
    public void onPlayerError(PlaybackException error) {

        try {
            KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onPlayerError " + error.getMessage());
            printStackTrace(error);

            if (mediaPlayer.hasNext()) {
                int index = mediaPlayer.getCurrentWindowIndex();
                mediaSource.removeMediaSource(mediaPlayer.getCurrentWindowIndex());
                mediaPlayer.setMediaSource(mediaSource);
                mediaPlayer.prepare();
                if (mediaSource.getSize() > index) {
                    mediaPlayer.seekTo(index, -1L);
                } else {
                    if (mediaSource.getSize() > 0) {
                        mediaPlayer.seekTo(0, -1L);
                    } else {
                        mediaPlayer.stop(true);
                    }
                }
                mediaPlayer.seekTo(mediaSource.getSize() > index ? index : 0, -1L);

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
            printStackTrace(e);
        }

    }

    /**
     * Persists shuffle changes made through the notification, session or app, and toasts the new
     * state. Comparing with the stored value first skips the write and toast when initMediaPlayer
     * reapplies the stored value.
     */
    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            boolean old = sp.getBoolean(OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.OsingHttpsenwikipediaorgwindexphptitlejavaoldidSubjugatedRama), false);
            if (old != shuffleModeEnabled) {
                sp.edit().putBoolean(OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.OsingHttpsenwikipediaorgwindexphptitlejavaoldidSubjugatedRama), shuffleModeEnabled).apply();

                ToastCompat.makeText(this, shuffleModeEnabled ? OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.ShujiSpeakMigrantsPdrb) : OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.DuringSoegijantoSometimes), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Same pattern for repeat mode. One toast text is used for REPEAT_MODE_OFF, one for
     * REPEAT_MODE_ALL and a third for any other mode.
     */
    @Override
    public void onRepeatModeChanged(int repeatMode) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int old = sp.getInt(OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.MythicalUrbanScript), Player.REPEAT_MODE_ALL);
            if (old != repeatMode) {
                sp.edit().putInt(OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.MythicalUrbanScript), repeatMode).apply();

                ToastCompat.makeText(this, repeatMode == Player.REPEAT_MODE_OFF ? OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.StandpointHousesMigrationTeixeira)
                        : (repeatMode == Player.REPEAT_MODE_ALL ? OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.WasGreenlandFurtherStevenssPossession) : OfficialsGeorgeLanguageEastwardPlantations.get(this, R.string.BlambanganYuzhnyAfricanNaim)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * The service leaves the foreground and drops the notification first. Then the pending refresh
     * is cancelled and the notification manager is detached before the player is released. Focus
     * is abandoned, the session released, the notification cancelled by id, EventBus unregistered
     * and the shared playlist id reset to -1. An exception skips the remaining steps, but
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onDestroy");

        stopForegroundService(true);

        try {
            if (notificationHandler != null)
                notificationHandler.removeCallbacks(notificationRunner);

            if (playerNotificationManager != null)
                playerNotificationManager.setPlayer(null);

            if (mediaPlayer != null)
                mediaPlayer.release();

            if (mediaPlayer != null)
                mediaPlayer = null;

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
                audioManager.abandonAudioFocus(this);

            if (mediaSessionCompat != null)
                mediaSessionCompat.release();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(PLAYER_NOTIFICATION_ID);

            EventBus.getDefault().unregister(this);

            PaleoanthropologyMentionedExemplary.getInstance().setPlaylistId(-1L);
        } catch (Exception e) {
            e.printStackTrace();
            KelaminConfinedGeographerNumbers.add("Exception at  Play onDestroy", e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Creates the extractor and data source factories on first use. Every add method calls this,
     * so ProgressiveMediaSource.Factory never receives null factories from them.
     */
    private void initFactories() {
        if (extractorsFactory == null) {
            extractorsFactory = new DefaultExtractorsFactory();
        }

        if (factory == null) {
            factory = new ExtendedCareUsbillion(
                    getContext(),
                    OfficialsGeorgeLanguageEastwardPlantations.get(getContext(), R.string.SumarahEtymologyeditEvidencedDenisovansClassic),
                    null
            );
        }
    }

    private void clearMediaSource() {
        mediaSource.clear();
    }

    /**
     * Each queued item takes its uri from Track.getUri: a local file for local tracks, the URL
     * otherwise. It carries the Track as tag for getTrack, findIndex and removeMediaSource.
     */
    private void addMediaSource(Track track) {
        initFactories();
        mediaSource.addMediaSource(
                new ProgressiveMediaSource
                        .Factory(factory, extractorsFactory)
                        .createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build())
        );
    }

    /**
     * Inserts at the given index and shifts later entries up; the index must lie between 0 and the
     * queue size.
     */
    private void addMediaSourceAt(int index, Track track) {
        initFactories();
        mediaSource.addMediaSource(index,
                new ProgressiveMediaSource
                        .Factory(factory, extractorsFactory)
                        .createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build())
        );
    }

    /**
     * Inserts at index 0, shifting every existing entry up by one.
     */
    private void addMediaSourceAtBeginning(Track track) {
        initFactories();
        mediaSource.addMediaSource(0,
                new ProgressiveMediaSource
                        .Factory(factory, extractorsFactory)
                        .createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build())
        );
    }

    /**
     * Linear scan that removes the first entry with the given video id and returns its former
     * index, or -1 when none matches. An exception while reading a tag stops the scan and also
     * gives -1. Duplicate ids leave later copies in place.
     */
    private int removeMediaSource(String videoId) {
        initFactories();
        try {
            for (int index = 0; index < mediaSource.getSize(); index++) {


                Track t = (Track) requireNonNull(mediaSource.getMediaSource(index).getMediaItem().localConfiguration).tag;

                if (t != null && t.videoID.equals(videoId)) {
                    mediaSource.removeMediaSource(index);
                    return index;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same scan as removeMediaSource, without removing. onStartCommand uses it to pick the start
     * index, and onDownloadedEvent uses it to test membership.
     */
    private int findIndex(String videoId) {
        try {
            for (int index = 0; index < mediaSource.getSize(); index++) {

                Track t = (Track) requireNonNull(mediaSource.getMediaSource(index).getMediaItem().localConfiguration).tag;

                if (t != null && t.videoID.equals(videoId)) {
                    return index;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Appends in list order, so queue index i holds tracks.get(i).
     */
    private void addMediaSources(ArrayList<Track> tracks) {
        for (Track track : tracks) {
            addMediaSource(track);
        }
    }

    /**
     * Handles two independent parts of one intent. A "play" bundle rebuilds playback, and any
     * non-null intent is passed to MediaButtonReceiver so media-button presses reach the session.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onStartCommand startId: " + startId + ", flags: " + flags);

        if (intent != null && intent.hasExtra("play")) {
            Bundle bundle = intent.getBundleExtra("play");
            KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onStartCommand has play bundle, prepare.");

            try {
                //
                //  Create new one everytimes
                //
                if (mediaPlayer != null) {
                    KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onStartCommand mediaPlayer is not null, release it.");
                    // Releasing first frees the old player's resources before a new one is built.
                    // The session connector and notification manager are then pointed at the new
                    // player so neither keeps the released one.
                    mediaPlayer.release();

                    KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onStartCommand released.");
                }

                KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onStartCommand start init mediaPlayer.");
                initMediaPlayer();

                mediaSessionConnector.setPlayer(mediaPlayer);
                playerNotificationManager.setPlayer(mediaPlayer);

                // Both bundle keys come from string resources. The first id is tried first when
                // choosing the start item, and the second only if the first is not queued.
                String videoIdOld = bundle.getString(OfficialsGeorgeLanguageEastwardPlantations.get(getContext(), R.string.BeliefEthnicitiesJurnalistikLargestLtd));
                String videoId = bundle.getString(OfficialsGeorgeLanguageEastwardPlantations.get(getContext(), R.string.NeededMarignolliRockyCrashlandedEncouraged));
                // Copies the singleton's list into a new list, so later changes to the singleton's
                // list do not affect the loop over tracks.
                ArrayList<Track> tracks = new ArrayList(PaleoanthropologyMentionedExemplary.getInstance().getTracks());

                clearMediaSource();
                addMediaSources(tracks);

                // If the first id is queued at 2, playback starts at 2. If neither id is queued,
                // start stays -1, and Math.max below turns it into 0.
                int start = findIndex(videoIdOld);
                if (start == -1) {
                    start = findIndex(videoId);
                }

                // The same concatenating source object is attached, so event handlers that edit
                // mediaSource edit what the player plays.
                mediaPlayer.setMediaSource(mediaSource);
                mediaPlayer.prepare();
                // C.TIME_UNSET starts the chosen item at its default position; a failed seek falls
                // back to item 0.
                try {
                    //
                    //  Seek its position
                    //
                    mediaPlayer.seekTo(Math.max(0, start), C.TIME_UNSET);
                } catch (Exception e) {
                    printStackTrace(e);
                    mediaPlayer.seekTo(0, C.TIME_UNSET);
                }

                //
                //  If audio focus is granted, start playing
                //
                if (successfullyRetrievedAudioFocus()) {
                    // Without focus the player is prepared and positioned but stays paused.
                    mediaPlayer.setPlayWhenReady(true);
                }
            } catch (Exception e) {
                printStackTrace(e);
                KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onStartCommand exception.");
                KelaminConfinedGeographerNumbers.send(this, e);
                // Any failure is recorded, sent, and shown as a long toast with the exception
                // message.
                ToastCompat.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onStartCommand has NO play bundle. Ignore. ");
        }

        if (intent != null) {
            KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onStartCommand handle MediaButtonReceiver. ");

            if (mediaSessionCompat != null)
                MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
            else
                KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "onStartCommand handle MediaButtonReceiver. mediaSessionCompat is NULL!");

        }

        return START_NOT_STICKY;
    }


    /**
     * Requests AUDIOFOCUS_GAIN on the music stream with this service as listener. It returns true
     * only when focus is granted. A missing AudioManager leaves result 0 and gives false, while an
     * exception during the request gives true.
     */
    public boolean successfullyRetrievedAudioFocus() {
        KelaminConfinedGeographerNumbers.add(this.getClass().getSimpleName(), "successfullyRetrievedAudioFocus");

        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            int result = 0;
            if (audioManager != null) {
                result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception e) {
            printStackTrace(e);
            return true;
        }
    }


    /**
     * True only when an active network exists and reports connected; a missing service or any
     * exception reads as offline. The icon loader uses it to skip thumbnail downloads.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo nwInfo = null;
            if (cm != null) {
                nwInfo = cm.getActiveNetworkInfo();
            }
            return nwInfo != null && nwInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the service itself, used as the Context inside inner and anonymous classes.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Binder for clients in the same process; getService returns the outer instance, so calls go
     * straight to this object.
     */
    class ServicePlayBinder extends Binder {
        WaterJurnalistikTamilEntry getService() {
            return WaterJurnalistikTamilEntry.this;
        }
    }

    /**
     * The queue item stored as each MediaItem's tag. It is Serializable, with the Uri kept
     * transient and written separately by writeObject.
     */
    public static class Track implements Serializable {

        /**
         * Filled by two constructors: one from a remote record and one from a local database
         * record.
         */
        int id;
        String desc;
        String thumbnail;

        String videoID;
        String youtubeURL;
        String title;
        String song;
        String artist;

        /**
         * Set only for a local copy; getUri returns it only while isLocal is true.
         */
        transient Uri uri;
        boolean isLocal;

        /**
         * Set only by the remote constructor; null for tracks built from a local record.
         */
        BanyuwangicitationImmigratingViswanatha trackRemote;

        /**
         * Builds from a remote record. The stored URL is used as is if it starts with one string
         * resource; otherwise another resource is prefixed to it. A local file is used only when
         * the flag field and method both report a download, the database has a record with a uri,
         * and isExists confirms it. Otherwise playback streams from youtubeURL.
         */
        public Track(BanyuwangicitationImmigratingViswanatha track, Context context) {
            this.id = track.id;
            this.title = track.title;
            this.thumbnail = track.thumbnailURL;
            this.videoID = track.videoId;
            this.youtubeURL = track.youtubeURL.startsWith(OfficialsGeorgeLanguageEastwardPlantations.get(context, R.string.DailyDjokoCassava)) ? track.youtubeURL : OfficialsGeorgeLanguageEastwardPlantations.get(context, R.string.AnyPoaceaeTownsSuchHighly) + track.youtubeURL;
            this.desc = track.channelTitle;
            this.trackRemote = track;
            Uri uri = null;
            try {
                if (track.isAudioDownloadedBefore) {
                    WasMadeThoughOpened trackLocal = GoodsCoastsFurther.getInstance().getTrack(context, 0, track.videoId);
                    if (track.isAudioDownloadedBefore() && trackLocal != null && trackLocal.uri != null
                            && isExists(context, trackLocal.uri)) {
                        uri = trackLocal.uri;

                        this.isLocal = true;
                        this.uri = uri;
                    }
                }
            } catch (Exception e) {
                printStackTrace(e);
            }

            try {
                // A title with exactly one KompasAverageRecededCouples separator splits into
                // artist and song, so "A<sep>B" gives artist "A" and song "B". Titles with no
                // separator or several use the whole title as the song and leave the artist to
                // desc. split takes its argument as a regular expression.
                if (countMatches(track.title, OfficialsGeorgeLanguageEastwardPlantations.get(context, R.string.KompasAverageRecededCouples)) == 1) {
                    String[] vals = track.title.split(OfficialsGeorgeLanguageEastwardPlantations.get(context, R.string.KompasAverageRecededCouples));
                    this.song = vals[1].trim();
                    this.artist = vals[0].trim();
                } else {
                    this.song = track.title;
                    this.artist = null;
                }
            } catch (Exception e) {
                printStackTrace(e);
            }

        }

        /**
         * Builds from a local record. desc repeats the title, the URL is formatted from a resource
         * with the video id, and no thumbnail is set, so getThumbnailURL derives one. isLocal is
         * true exactly when the record has a uri.
         */
        public Track(WasMadeThoughOpened trackLocal, Context context) {
            this.id = trackLocal.id;
            this.title = trackLocal.title;
            this.desc = trackLocal.title;
            this.videoID = trackLocal.videoId;
            this.youtubeURL = String.format(OfficialsGeorgeLanguageEastwardPlantations.get(context, R.string.HendryAuthorityHominidMakingSouthampton), trackLocal.videoId);
            Uri uri = null;

            this.thumbnail = null;

            if (trackLocal.uri != null) {
                uri = trackLocal.uri;
            }
            if (uri != null) {
                this.isLocal = true;
                this.uri = uri;
            }
            try {
                // Same single-separator split as the remote constructor. Here, though, a title
                // without exactly one separator fills both song and artist with the whole title.
                if (countMatches(trackLocal.title, OfficialsGeorgeLanguageEastwardPlantations.get(context, R.string.KompasAverageRecededCouples)) == 1) {
                    String[] vals = trackLocal.title.split(OfficialsGeorgeLanguageEastwardPlantations.get(context, R.string.KompasAverageRecededCouples));
                    this.song = vals[1].trim();
                    this.artist = vals[0].trim();
                } else {
                    this.song = trackLocal.title;
                    this.artist = trackLocal.title;
                }
            } catch (Exception e) {
                printStackTrace(e);
            }
        }


        /**
         * Local tracks play from their stored uri; others parse youtubeURL on each call.
         */
        Uri getUri() {
            if (isLocal) {
                return uri;
            } else {
                return Uri.parse(youtubeURL);
            }
        }

        /**
         * Uses the stored thumbnail when it is non-empty. Otherwise it formats a resource with the
         * video id extracted from youtubeURL. Any exception gives null, which the icon loader
         * treats as having no URL.
         */
        String getThumbnailURL(Context context) {
            try {
                if (thumbnail != null && thumbnail.isEmpty() == false) {
                    return thumbnail;
                } else {
                    return String.format(OfficialsGeorgeLanguageEastwardPlantations.get(context, R.string.MarriedMountainousRoutePost), extractVideoIdFromUrl(youtubeURL));
                }
            } catch (Exception e) {
                printStackTrace(e);
                return null;
            }
        }

        /**
         * android.net.Uri is not Serializable, so its string form, or null, is written after the
         * default fields. readObject must read in the same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(uri != null ? uri.toString() : null);
        }

        /**
         * Parses the string back; a null string restores a null uri.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            uri = s != null ? Uri.parse(s) : null;
        }
    }

    /**
     * Supplies the player notification with title, text, icon and tap action, always for the item
     * at the current window index.
     */
    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {

        /**
         * Last artwork handed out. It starts as the launcher icon and is replaced by each
         * downloaded thumbnail, so it is what gets returned while a new download runs.
         */
        private Bitmap latest;

        public DescriptionAdapter() {
            latest = BitmapFactory.decodeResource(getContext().getResources(),
                    R.mipmap.ic_launcher);
        }

        /**
         * Prefers the parsed song and falls back to the full title. getEmpty is used when there is
         * no current track.
         */
        @Override
        public String getCurrentContentTitle(Player player) {
            String str = null;
            if (getTrack() != null) {
                if (getTrack().song != null && getTrack().song.isEmpty() == false) {
                    str = getTrack().song;
                } else {
                    str = getTrack().title;
                }
            } else {
                str = OfficialsGeorgeLanguageEastwardPlantations.getEmpty();
            }

            return str;
        }

        /**
         * Prefers the parsed artist and falls back to desc: the channel title for remote tracks,
         * the title for local ones.
         */
        @Override
        public String getCurrentContentText(Player player) {
            String str = null;
            if (getTrack() != null) {
                if (getTrack().artist != null && getTrack().artist.isEmpty() == false) {
                    str = getTrack().artist;
                } else {
                    str = getTrack().desc;
                }
            } else {
                str = OfficialsGeorgeLanguageEastwardPlantations.getEmpty();
            }

            return str;
        }

        /**
         * Returns synchronously when it can. That means the launcher icon with no track, embedded
         * art from a local uri, or the launcher icon when limited, offline or without a URL.
         * Otherwise it starts a download and returns the previous bitmap. The download passes the
         * new bitmap to the callback, or re-sends the previous one when Picasso yields none.
         */
        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {

            try {
                if (getTrack() == null) {
                    return latest;
                }

                /*
                 *  Get embedded art work from file
                 */
                if (getTrack().uri != null) {


                    // Both exceptions and errors are caught, so a file the retriever cannot read
                    // falls through to the thumbnail path.
                    try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        mmr.setDataSource(getApplicationContext(), getTrack().uri);
                        byte[] data = mmr.getEmbeddedPicture();
                        if (data != null) {
                            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }

                String iconURL = getTrack().getThumbnailURL(getContext());

                // Any one of the three conditions returns a fresh decode of the launcher icon
                // instead of downloading.
                if (SoutheastAnantaSynonym.isLimited() || !isOnline() || StringUtils.isEmpty(iconURL)) {
                    //
                    //  Set to default app logo
                    //
                    return BitmapFactory.decodeResource(getContext().getResources(),
                            R.mipmap.ic_launcher);
                }
                // Picasso's get() loads synchronously and must not run on the main thread, hence
                // the separate thread. The callback then updates the notification once the bitmap
                // arrives.
                new Thread(() -> {
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        Bitmap bitmap = Picasso.get().load(iconURL).get();

                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                            latest = bitmap;
                            callback.onBitmap(bitmap);
                        } else {
                            if (latest != null)
                                callback.onBitmap(latest);
                        }
                    } catch (Exception e) {
                        printStackTrace(e);
                    }
                }).start();


            } catch (Exception e) {
                printStackTrace(e);
                return null;
            }

            return latest;
        }

        /**
         * Tapping the notification opens MainActivity as a launcher intent. Request code 0 with
         * FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE is added from API 23.
         * If building the intent throws, an empty Intent with the same flags is returned instead.
         */
        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            try {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                int pendingFlags;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingFlags = PendingIntent.FLAG_IMMUTABLE |
                            PendingIntent.FLAG_UPDATE_CURRENT;
                } else {
                    pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                return PendingIntent.getActivity(getContext(), 0,
                        intent, pendingFlags);
            } catch (Exception e) {
                printStackTrace(e);

                int pendingFlags;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingFlags = PendingIntent.FLAG_IMMUTABLE |
                            PendingIntent.FLAG_UPDATE_CURRENT;
                } else {
                    pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                return PendingIntent.getActivity(getContext(), 0,
                        new Intent(), pendingFlags);
            }
        }


    }

}
