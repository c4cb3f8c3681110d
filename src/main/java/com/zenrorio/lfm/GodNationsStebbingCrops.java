/*
 * A bound and started Android service that plays a queue of audio items through ExoPlayer,
 * publishes its state to a media session and a media notification, and keeps the queue in sync
 * with app-wide EventBus events. onStartCommand builds a fresh player, rebuilds the
 * ConcatenatingMediaSource playlist from PlaybackSession's queue and seeks to the requested item.
 * Each playlist source carries a QueueItem as its MediaItem tag, which indexOfItem,
 * removeFromPlaylist and getCurrentItem read back to map media ids to positions. Player callbacks
 * update the cached playbackState and playWhenReady, and syncPlaybackState turns them into
 * PlaybackStateEvent posts. Audio focus changes duck, pause or resume the player.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import common.AddToPlaylistEvent;
import common.DeletedEvent;
import common.DownloadedEvent;
import common.FileAttachment;
import common.FileUtils;
import common.HttpDataSourceFactory;
import common.MediaDescriptionAdapter;
import common.MediaEntry;
import common.MediaNotificationManager;
import common.MediaRepository;
import common.MoveItemEvent;
import common.NotificationCallback;
import common.RemoveFromPlaylistEvent;
import common.ResourceStrings;
import common.SessionCallback;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import db.MediaStorage;
import tasks.DelayedTask;
import text.StringUtils;
import toast.Toaster;

public class GodNationsStebbingCrops extends Service implements MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener, Player.Listener {
    /**
     * Returned from onBind; LocalBinder declares no methods of its own.
     */
    public final IBinder binder = new LocalBinder();
    public boolean isForeground = false;
    public ExoPlayer player;
    public MediaSessionCompat mediaSession;
    public MediaSessionConnector mediaSessionConnector;
    public PlayerNotificationManager notificationManager;
    /**
     * Single playlist reused across players; onStartCommand clears and refills it rather than
     * replacing it, so references to it stay valid.
     */
    public ConcatenatingMediaSource playlist = new ConcatenatingMediaSource();
    /**
     * Both factories start null and are created lazily by initFactories, which every method that
     * builds a media source calls first.
     */
    public DataSource.Factory dataSourceFactory;
    public ExtractorsFactory extractorsFactory;
    /**
     * Cached copies of the player's state, written by onPlaybackStateChanged and
     * onPlayWhenReadyChanged and read by syncPlaybackState.
     */
    public int playbackState = Player.STATE_IDLE;
    public boolean playWhenReady = false;
    /**
     * Created when the service object is constructed, so delayed tasks run on that thread's
     * looper.
     */
    public Handler handler = new Handler();
    /**
     * Set only when a transient focus loss paused playback; AUDIOFOCUS_GAIN resumes only if it is
     * still set.
     */
    public boolean pausedByFocusLoss;
    /**
     * Reposted 2000 ms after every playback event, so it runs only once two seconds pass with no
     * new event.
     */
    public Runnable delayedStopTask = new DelayedTask(this, 28);

    /**
     * Maps the cached state to an event code: 3 for ready and playing, 2 for buffering, 4 for
     * ready but paused, 1 for idle or ended. For example, STATE_READY with playWhenReady false
     * skips the first branch, fails the buffering test and posts 4.
     */
    public void syncPlaybackState() {
        try {
            if (playbackState == Player.STATE_READY && playWhenReady) {
                // Focus is requested each time the player is ready and set to play, so playback
                // started by the session or notification also holds focus.
                requestAudioFocus();
                postPlaybackEvent(3);
            } else if (playbackState == Player.STATE_BUFFERING) {
                postPlaybackEvent(2);
            } else if (playbackState == Player.STATE_READY) {
                postPlaybackEvent(4);
            } else {
                postPlaybackEvent(1);
            }

            // Any stop, end or user pause clears the focus-loss flag, so a later focus gain does
            // not restart playback the user paused.
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
                pausedByFocusLoss = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scans from index 0 and removes only the first source whose QueueItem tag has this media id,
     * returning its former index, or -1 when nothing matched or the scan threw. onDownloadedEvent
     * feeds the returned index straight into insertMediaItem.
     */
    public final int removeFromPlaylist(@NonNull String mediaId) {
        initFactories();
        try {
            for (int i = 0; i < playlist.getSize(); i++) {
                //noinspection ConstantConditions
                QueueItem queueMediaItem = (QueueItem) playlist.getMediaSource(i)
                        .getMediaItem().localConfiguration.tag;
                if (queueMediaItem != null) {
                    if (queueMediaItem.mediaId.equals(mediaId)) {
                        playlist.removeMediaSource(i);
                        return i;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public final void postPlaybackEvent(int state) {
        try {
            // The event carries the QueueItem at the player's current index, which is null when
            // there is no player.
            EventBus.getDefault().post(new PlaybackStateEvent(getCurrentItem(), state));
            // Removing before posting keeps a single pending run of the delayed task instead of
            // one per event.
            handler.removeCallbacks(delayedStopTask);
            handler.postDelayed(delayedStopTask, 2000);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless isForeground is set, and clears it afterwards so a second call is a
     * no-op.
     */
    public void stopForegroundIfNeeded(boolean removeNotification) {
        if (isForeground) {
            stopForeground(removeNotification);
            isForeground = false;
        }
    }

    public boolean requestAudioFocus() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Requests permanent music-stream focus and reports whether it was granted; a null
            // AudioManager gives false, while an exception gives true so playback can still start.
            return audioManager != null && audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception e) {
            return true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(AddToPlaylistEvent event) {
        try {
            if (isPlaying() && playlist != null
                    && event.sessionId == PlaybackSession.getInstance().sessionId) {
                MediaEntry queueMediaItem = MediaRepository.getInstance().findEntry(this, 0, event.entry.mediaId);
                if (queueMediaItem == null) {
                    queueMediaItem = new MediaEntry(event.entry.title, null, event.entry.mediaId, -1);
                }
                // appendMediaItem places the new source at index 0, the front of the playlist.
                appendMediaItem(new QueueItem(queueMediaItem, this));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player != null) {
                        // Resumes only when the pause came from a transient loss and the player is
                        // not already set to play; the volume is restored either way to undo any
                        // ducking.
                        if (pausedByFocusLoss && !player.getPlayWhenReady()) {
                            player.setPlayWhenReady(true);
                        }
                        player.setVolume(1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null) {
                        // Ducks to 30% volume instead of pausing; the GAIN branch restores full
                        // volume.
                        player.setVolume(0.3f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Pauses only when the player is set to play and the boolean preference under
                    // that key is true (default true when unset).
                    if (player != null && player.getPlayWhenReady() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ResourceStrings.getString(this, R.string.pandroid_regular_notifications), true)) {
                        player.setPlayWhenReady(false);
                        // The flag is set after the pause call; if the play-when-ready callback
                        // runs inside setPlayWhenReady, syncPlaybackState clears the flag, and
                        // setting it afterwards keeps it.
                        pausedByFocusLoss = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (player != null && player.getPlayWhenReady() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ResourceStrings.getString(this, R.string.pandroid_regular_notifications), true)) {
                        // A permanent loss pauses without setting pausedByFocusLoss, so a later
                        // focus gain does not resume playback.
                        player.setPlayWhenReady(false);
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Nullable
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

        // The isRegistered guard prevents EventBus from rejecting a second registration of the
        // same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        try {
            mediaSession = new MediaSessionCompat(this, getPackageName());
            mediaSessionConnector = new MediaSessionConnector(mediaSession);
            // player is still null here, since only onStartCommand creates it; connector and
            // notification manager are given the real player there.
            mediaSessionConnector.setPlayer(player);
            mediaSessionConnector.setQueueNavigator(new SessionCallback(this));
            mediaSession.setActive(true);
            MediaDescriptionAdapter adapter = new MediaDescriptionAdapter(this);
            // Notification id 38473 must match the id cancelled in onDestroy.
            notificationManager = new MediaNotificationManager(this, ResourceStrings.getString(this, R.string.ofirmware_playback_channel), 38473,
                    new ArtworkProvider(null), adapter, new NotificationCallback(this));
            notificationManager.setPlayer(player);
            notificationManager.setUseStopAction(true);
            notificationManager.setUseChronometer(false);
            // With next and previous actions off and fast-forward and stop on, the notification
            // offers play/pause, fast-forward and stop.
            notificationManager.setUseNextAction(false);
            notificationManager.setUsePreviousAction(false);
            notificationManager.setUseFastForwardAction(true);
            notificationManager.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationManager.setSmallIcon(android.R.drawable.ic_media_play);
            notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent event) {
        // Only deletions of type 0 touch the playlist, and the item is removed even when playback
        // is paused.
        if (event.type == 0 && playlist != null) {
            try {
                removeFromPlaylist(event.entry.mediaId);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // Ordering: foreground state and its notification go first, then the delayed task is
        // cancelled so it cannot run after the service is gone.
        stopForegroundIfNeeded(true);
        try {
            if (handler != null) {
                handler.removeCallbacks(delayedStopTask);
            }

            if (notificationManager != null) {
                // The notification manager is detached before the player is released, so it no
                // longer reads from a released player.
                notificationManager.setPlayer(null);
            }

            if (player != null) {
                player.release();
            }
            player = null;

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }

            if (mediaSession != null) {
                mediaSession.release();
            }

            NotificationManagerCompat.from(this).cancel(38473);
            EventBus.getDefault().unregister(this);
            // Resetting the shared session id to -1 means events carrying this service's former
            // session id no longer match in the session-id checks.
            PlaybackSession.getInstance().sessionId = -1;
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent event) {
        try {
            if (isPlaying() && playlist != null) {
                if (event.attachment != null && indexOfItem(event.attachment.mediaId) == -1) {
                    appendMediaItem(new QueueItem(MediaRepository.getInstance().findEntry(this, 0, event.attachment.mediaId), this));
                } else if (getCurrentItem() != null && event.attachment != null &&
                        !getCurrentItem().mediaId.equals(event.attachment.mediaId)) {
                    // This branch is reached with a non-null attachment only when indexOfItem
                    // found the id, so removeFromPlaylist returns a real index and the item goes
                    // back at that position.
                    insertMediaItem(removeFromPlaylist(event.attachment.mediaId), new QueueItem(MediaRepository.getInstance().findEntry(this, 0, event.attachment.mediaId), this));
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        // A track change changes the item that getCurrentItem returns, so the state event is
        // re-posted with the new item.
        syncPlaybackState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MoveItemEvent event) {
        // Moves only when both indices are below the playlist size and the event belongs to the
        // current session; otherwise the event is ignored.
        if (playlist != null && playlist.getSize() > event.fromIndex &&
                playlist.getSize() > event.toIndex &&
                PlaybackSession.getInstance().sessionId == event.sessionId)
            playlist.moveMediaSource(event.fromIndex, event.toIndex);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        this.playWhenReady = playWhenReady;
        syncPlaybackState();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        this.playbackState = playbackState;
        syncPlaybackState();
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        try {
            error.getMessage();
            if (player.hasNext()) {
                int ixc = player.getCurrentWindowIndex();
                playlist.removeMediaSource(player.getCurrentWindowIndex());
                player.setMediaSource(playlist);
                player.prepare();
                if (playlist.getSize() > ixc) {
                    player.seekTo(ixc, -1);
                } else if (playlist.getSize() > 0) {
                    player.seekTo(0, -1);
                } else {
                    player.stop(true);
                }
                player.seekTo(playlist.getSize() > ixc ? ixc : 0, -1);
            } else {
                playlist.removeMediaSource(player.getCurrentWindowIndex());
                if (playlist.getSize() > 0) {
                    player.prepare(playlist);
                    player.seekTo(0, -1);
                    player.setPlayWhenReady(true);
                } else {
                    player.stop(true);
                }
            }
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent event) {
        try {
            if (isPlaying() && playlist != null
                    && event.sessionId == PlaybackSession.getInstance().sessionId) {
                removeFromPlaylist(event.mediaId);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored value defaults to REPEAT_MODE_ALL. createPlayer applies the stored value
            // after the listener is attached, and since it equals the preference, that call
            // neither rewrites it nor shows a toast.
            int repeatPrefs = prefs.getInt(ResourceStrings.getString(this, R.string.afirmware_repeat), Player.REPEAT_MODE_ALL);
            if (repeatPrefs != repeatMode) {
                prefs.edit().putInt(ResourceStrings.getString(this, R.string.afirmware_repeat), repeatMode).apply();
                // One of three messages is picked: one for REPEAT_MODE_OFF, one for
                // REPEAT_MODE_ALL, and the third for any other mode.
                Toaster.makeText(this, repeatMode == Player.REPEAT_MODE_OFF ?
                        ResourceStrings.getString(this, R.string.aoc_repeat_off) : repeatMode == Player.REPEAT_MODE_ALL ?
                        ResourceStrings.getString(this, R.string.smart_text_selection_initialize_message) : ResourceStrings.getString(this, R.string.agent_sdk_endpoint), Toast.LENGTH_SHORT).toast.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // As with repeat, the preference is written and a toast shown only when the new mode
            // differs from the stored one, which defaults to false.
            boolean shufflePrefs = prefs.getBoolean(ResourceStrings.getString(this, R.string.afo_shuffles), false);
            if (shufflePrefs != shuffleModeEnabled) {
                prefs.edit().putBoolean(ResourceStrings.getString(this, R.string.afo_shuffles), shuffleModeEnabled).apply();
                Toaster.makeText(this, shuffleModeEnabled ? ResourceStrings.getString(this, R.string.all_license_number_label) : ResourceStrings.getString(this, R.string.pnd_connected_label), Toast.LENGTH_SHORT).toast.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents carrying a "play" bundle rebuild playback; all others, such as media button
        // intents, skip to the handling below.
        if (intent != null && intent.hasExtra("play")) {
            Bundle bundle = intent.getBundleExtra("play");
            try {
                // initialize the player
                if (player != null) {
                    // The old player is released and replaced, so each play request starts from a
                    // new ExoPlayer and the connector and notification manager are pointed at it.
                    player.release();
                }

                createPlayer();

                mediaSessionConnector.setPlayer(player);
                notificationManager.setPlayer(player);

                // Two candidate ids are read from the bundle; the second is used only when the
                // first is not in the rebuilt playlist.
                String _mediaId = bundle.getString(ResourceStrings.getString(this, R.string.firmware_version));
                String _mediaIdA = bundle.getString(ResourceStrings.getString(this, R.string.firmware_sub));
                // The queue is copied before the playlist is cleared and refilled in queue order.
                ArrayList<QueueItem> queue = new ArrayList<>(PlaybackSession.getInstance().queue);
                int num = playlist.getSize();
                playlist.removeMediaSourceRange(0, num);
                appendMediaItems(queue);
                int row = indexOfItem(_mediaId);
                if (row == -1)
                    row = indexOfItem(_mediaIdA);
                // start playing
                player.setMediaSource(playlist);
                player.prepare();
                try {
                    // A row of -1, meaning neither id was found, is clamped to 0, so playback
                    // starts at the first item.
                    player.seekTo(Math.max(0, row), C.TIME_UNSET);
                } catch (Exception e) {
                    player.seekTo(0, C.TIME_UNSET);
                }
                // Playback starts only when focus is granted or the focus request threw; a refused
                // request leaves the player prepared but paused.
                if (requestAudioFocus())
                    player.setPlayWhenReady(true);
            } catch (Exception e) {
                // Any failure while building playback resets MediaStorage and shows the exception
                // message in a long toast.
                MediaStorage.reset(this);
                Toaster.makeText(this, e.getMessage(), Toast.LENGTH_LONG).toast.show();
            }
        }

        if (intent != null && mediaSession != null) {
            // Every intent is also passed to the media session, so media button intents reach it.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, so playback
        // resumes only on a new start request.
        return START_NOT_STICKY;
    }

    /**
     * Builds a progressive source from the item's playable URI with the QueueItem as tag, then
     * inserts it at the given index; a negative index throws.
     */
    public final void insertMediaItem(int index, QueueItem queueMediaItem) {
        initFactories();
        playlist.addMediaSource(index, new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(queueMediaItem.getPlayableUri()).buildUpon()
                        .setTag(queueMediaItem).build()));
    }

    public final void appendMediaItem(QueueItem queueMediaItem) {
        initFactories();
        // Despite the name, the source is inserted at index 0, ahead of every queued item.
        playlist.addMediaSource(0, new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(queueMediaItem.getPlayableUri()).buildUpon()
                        .setTag(queueMediaItem).build()));
    }

    /**
     * Unlike appendMediaItem, each source here is added at the end, so the playlist order matches
     * the queue order.
     */
    public final void appendMediaItems(ArrayList<QueueItem> queue) {
        for (QueueItem queueMediaItem : queue) {
            initFactories();
            playlist.addMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .createMediaSource(MediaItem.fromUri(queueMediaItem.getPlayableUri()).buildUpon()
                            .setTag(queueMediaItem).build()));
        }
    }

    /**
     * Linear scan returning the first index whose tag has this media id, or -1; sources with no
     * tag are skipped.
     */
    public final int indexOfItem(@NonNull String mediaId) {
        try {
            for (int i = 0; i < playlist.getSize(); i++) {
                QueueItem queueMediaItem;
                //noinspection ConstantConditions
                queueMediaItem = (QueueItem) playlist.getMediaSource(i)
                        .getMediaItem().localConfiguration.tag;
                if (queueMediaItem != null) {
                    if (queueMediaItem.mediaId.equals(mediaId)) {
                        return i;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads the tag of the source at the player's current index; returns null when there is no
     * player, no playlist, or the lookup throws, for example on an empty playlist.
     */
    public QueueItem getCurrentItem() {
        if (player != null) {
            int row = player.getCurrentWindowIndex();
            QueueItem queueMediaItem = null;
            try {
                // noinspection ConstantConditions
                if (playlist != null)
                    queueMediaItem =
                            (QueueItem) playlist.getMediaSource(row)
                                    .getMediaItem().localConfiguration.tag;
            } catch (Exception e) {
            }
            return queueMediaItem;
        }
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Idempotent: each factory is created once and reused for every later source.
     */
    public final void initFactories() {
        // initialize factories
        if (extractorsFactory == null) {
            extractorsFactory = new DefaultExtractorsFactory();
        }

        if (dataSourceFactory == null) {
            dataSourceFactory = new HttpDataSourceFactory(this,
                    ResourceStrings.getString(this, R.string.ocsp), null);
        }
    }

    public final void createPlayer() {
        player = new ExoPlayer.Builder(this).build();
        // WAKE_MODE_NETWORK keeps the device and Wi-Fi awake while playing, and noisy-audio
        // handling pauses when output switches to the speaker, for example on headphone unplug.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setHandleAudioBecomingNoisy(true);
        player.setVolume(1);
        // The listener is attached before the stored shuffle and repeat modes are applied, so
        // those calls reach the change callbacks, where the matching preference suppresses any
        // toast.
        player.addListener(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        player.setShuffleModeEnabled(prefs.getBoolean(ResourceStrings.getString(this, R.string.afo_shuffles), false));
        player.setRepeatMode(prefs.getInt(ResourceStrings.getString(this, R.string.afirmware_repeat), Player.REPEAT_MODE_ALL));
    }

    /**
     * Buffering with playWhenReady set also counts as playing; only idle, ended or paused states
     * return false.
     */
    public boolean isPlaying() {
        return player != null && player.getPlaybackState() != Player.STATE_ENDED && player.getPlaybackState() != Player.STATE_IDLE && player.getPlayWhenReady();
    }

    /**
     * The remaining Player.Listener callbacks below are left empty; only state, play-when-ready,
     * item-transition, error, repeat and shuffle callbacks are acted on.
     */
    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {

    }

    @Override
    public void onCues(List<Cue> cues) {

    }

    @Override
    public void onCues(CueGroup cueGroup) {

    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {

    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public void onEvents(Player player, Player.Events events) {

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
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException error) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {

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
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {

    }

    @Override
    public void onVolumeChanged(float volume) {

    }

    /**
     * A queue entry stored as each playlist source's tag and held in PlaybackSession's queue. It
     * is either local, played from contentUri, or remote, played by parsing uriString.
     */
    public static class QueueItem implements Serializable {

        public int trackIndex;
        public String mediaId;
        public String rawTitle;
        public String displayTitle;
        public String title;
        public String album;
        public String artist;
        public String uriString;
        public boolean isLocal;
        /**
         * Transient because Uri is not Serializable; writeObject and readObject carry it as a
         * string instead.
         */
        public transient Uri contentUri;

        public QueueItem(FileAttachment attachment, Context context) {
            this.trackIndex = attachment.id;
            this.rawTitle = attachment.name;
            this.album = attachment.album;
            this.mediaId = attachment.mediaId;
            // URIs that already start with that resource prefix are kept as they are; any other is
            // prefixed with the second resource string.
            this.uriString = attachment.uri.startsWith(ResourceStrings.getString(context, R.string.aguser_prefs_label)) ? attachment.uri : ResourceStrings.getString(context, R.string.hostname) + attachment.uri;
            this.displayTitle = attachment.title;
            try {
                MediaEntry queueMediaItem;
                // The item becomes local only when the attachment is flagged local, the repository
                // has an entry for the id, and that entry's URI is non-null and accessible;
                // otherwise it stays remote.
                if (attachment.local && (queueMediaItem = MediaRepository.getInstance().findEntry(context, 0, attachment.mediaId)) != null) {
                    Uri uri;
                    if (attachment.local && queueMediaItem.uri != null && FileUtils.isAccessible(context, queueMediaItem.uri))
                        uri = queueMediaItem.uri;
                    else
                        uri = null;

                    if (uri != null) {
                        this.isLocal = true;
                        this.contentUri = queueMediaItem.uri;
                    }
                }
            } catch (Exception e) {
            }
            try {
                // A name with exactly one separator splits into artist (before it) and title
                // (after it), both trimmed. With zero or several separators, title and artist both
                // get the whole name.
                if (StringUtils.countOccurrences(attachment.name, ResourceStrings.getString(context, R.string.a_prime_label)) == 1) {
                    String[] tv = attachment.name.split(ResourceStrings.getString(context, R.string.a_prime_label));
                    this.title = tv[1].trim();
                    this.artist = tv[0].trim();
                } else {
                    this.title = this.artist = attachment.name;
                }
            } catch (Exception e) {
            }
        }

        public Uri getPlayableUri() {
            if (isLocal) {
                return contentUri;
            } else {
                return Uri.parse(uriString);
            }
        }

        public QueueItem(MediaEntry queueMediaItem, Context context) {
            this.trackIndex = queueMediaItem.id;
            this.rawTitle = queueMediaItem.title;
            this.displayTitle = queueMediaItem.title;
            this.mediaId = queueMediaItem.mediaId;
            // The remote URL comes from formatting the resource pattern with the media id; it is
            // used only when the entry has no local URI.
            this.uriString = String.format(ResourceStrings.getString(context, R.string.ofirmware_model), queueMediaItem.mediaId);
            this.album = null;
            Uri uri;
            // Here any non-null entry URI makes the item local, with no accessibility check,
            // unlike the FileAttachment constructor.
            if (queueMediaItem.uri != null)
                uri = queueMediaItem.uri;
            else
                uri = null;
            if (uri != null) {
                this.isLocal = true;
                this.contentUri = uri;
            }
            try {
                if (StringUtils.countOccurrences(queueMediaItem.title, ResourceStrings.getString(context, R.string.a_prime_label)) == 1) {
                    String[] tv = queueMediaItem.title.split(ResourceStrings.getString(context, R.string.a_prime_label));
                    this.title = tv[1].trim();
                    this.artist = tv[0].trim();
                } else {
                    this.title = this.artist = queueMediaItem.title;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Writes the default fields, then contentUri as a string or null; readObject must read in
         * the same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(contentUri != null ? contentUri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            // A null string leaves contentUri null, so getPlayableUri then returns null for an
            // item still flagged local.
            contentUri = s != null ? Uri.parse(s) : null;
        }
    }

    public class ArtworkProvider implements PlayerNotificationManager.NotificationListener {
        public Bitmap artwork;

        /**
         * The parameter is not used; the artwork is always decoded from the same drawable
         * resource.
         */
        public ArtworkProvider(@Nullable SessionCallback sessionCallback) {
            artwork = BitmapFactory.decodeResource(getResources(), R.drawable.ic_favorite);
        }
    }

    public class LocalBinder extends Binder {
    }
}
