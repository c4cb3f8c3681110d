package com.zenrorio.lfm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Foreground playback service that owns one ExoPlayer, its media session and its notification. The
 * queue is the player's playlist, mirrored by PlaylistManager. Each item carries its QueueTrack as
 * the MediaItem tag, which getTrack reads back. QueueController applies the EventBus queue edits.
 */
public class PlaybackService extends MediaSessionService implements MediaPlayer.OnCompletionListener,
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

    /** The custom command QueueSheet sends for every queue edit; QueueEditor serves it. */
    static final String QUEUE_EDITOR_COMMAND = "MYT_QUEUE_EDITOR";

    private MediaSession mediaSession;
    private ArtworkNotificationProvider notificationProvider;
    private ExoPlayer mediaPlayer;

    public static final int MISSING_FILE_DOWNLOADED = 8274;

    // The running service, for callers without a binding; null before onCreate and after onDestroy.
    private static volatile PlaybackService instance;

    private QueueController queueController;
    private PlayerErrorRecovery errorRecovery;
    private SleepTimer sleepTimer;
    private TrackFade trackFade;
    private PlaybackStutterMonitor stutterMonitor;
    private PlaybackStopSuppressor stopSuppressor;
    private final ResumeBlockingPlayer.Guard resumeGuard = new ResumeBlockingPlayer.Guard();
    @Nullable private MediaSession videoMediaSession;
    private boolean userInitiatedStop;
    private boolean ignoreAudioFocus;
    private boolean favoritesVisible = true;
    private boolean currentFavorite;
    // Bumped whenever the shuffle order is replaced, so a pending anti-clump reroll is dropped.
    private long shuffleGeneration;
    // Each start is held until the player shows ready media, or the watchdog gives up on it.
    private final ServiceStartGate startGate = new ServiceStartGate();
    private StartWatchdog startWatchdog;
    // The loaded track's play: the time it has played so far, and since when it plays (0 while it does not)
    private QueueTrack heardTrack;
    private long heardMs;
    private long heardSince;

    public static PlaybackService getInstance() {
        return instance;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Media buttons are taken from trusted controllers (the system, or holders of the media
     * control permission) and from this app itself; all others are ignored.
     */
    public static boolean isTrustedMediaButtonCaller(Context context, MediaSession.ControllerInfo controller) {
        return controller != null && (controller.isTrusted()
                || context.getPackageName().equals(controller.getPackageName()));
    }

    /** The next stop comes from the user, so it ends playback instead of being suppressed. */
    public void markUserInitiatedStop() {
        userInitiatedStop = true;
    }

    /**
     * The video player's own session; while it is set the service also serves it, so its
     * notification and media buttons go through here.
     */
    public void setVideoMediaSession(@Nullable MediaSession session) {
        if (videoMediaSession == session) return;
        if (videoMediaSession != null) {
            removeSession(videoMediaSession);
            if (notificationProvider != null) notificationProvider.forgetSession(videoMediaSession);
        }
        videoMediaSession = session;
        if (session != null) addSession(session);
    }

    SleepTimer getSleepTimer() {
        return sleepTimer;
    }

    // Whether the playing item goes away with that file (originType 1: video); the lists ask
    // before they delete.
    boolean currentItemDiesWith(String videoId, int originType) {
        return queueController != null && queueController.currentItemDiesWith(videoId, originType);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Diagnostics.add(TAG, "onCreate");
        instance = this;

        // Guarded because registering the same subscriber twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        init();
    }

    private void init() {
        Diagnostics.add(TAG, "init()");
        MediaCache.getInstance().init(this);
        EqualizerManager.getInstance().loadSettings(this);
        queueController = new QueueController(this, () -> mediaPlayer);
        stopSuppressor = new PlaybackStopSuppressor(this, "audio");
        errorRecovery = new PlayerErrorRecovery(this, this::rebuildPlayer, queueController);
        trackFade = new TrackFade(() -> mediaPlayer);
        sleepTimer = new SleepTimer(this, () -> mediaPlayer);
        startWatchdog = new StartWatchdog(new StartHost());
        initMediaPlayer();
        initMediaSession();
        queueController.setNotificationInvalidator(notificationProvider::invalidate);
        queueController.setShufflePassRestarter(this::rerollShuffle);
        queueController.setShuffleOrderInvalidator(() -> shuffleGeneration++);
        queueController.attach();
        sleepTimer.attach();
        try {
            trackFade.setDurationMs(Long.parseLong(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(StringResolver.get(this, R.string.AtkinsMiksicArabicFound), "0")));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        restoreSnapshot();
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
        trackFade.onMediaItemTransition();
        stopSuppressor.noteTransition();
        QueueTrack track = getTrack();
        notificationProvider.onTrackChanged(track, mediaPlayer.getCurrentMediaItemIndex());
        currentFavorite = track != null && track.videoID != null
                && DatabaseHelper.getInstance(this).isFavorited(track.videoID);
        recordHeard(track);
        updateNotificationButtons();
        saveSnapshot(false);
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
                sendPlayEvent(Events.PlayEvent.PlayStatus.PLAYING);
            } else if (playbackState == Player.STATE_BUFFERING) {
                sendPlayEvent(Events.PlayEvent.PlayStatus.BUFFERING);
            } else if (playbackState == Player.STATE_READY) {
                sendPlayEvent(Events.PlayEvent.PlayStatus.PAUSED);
            } else {
                sendPlayEvent(Events.PlayEvent.PlayStatus.STOPPED);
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
    private void sendPlayEvent(Events.PlayEvent.PlayStatus playStatus) {
        Diagnostics.add(TAG, "sendPlayEvent");
        try {
            EventBus.getDefault().post(new Events.PlayEvent(getTrack(), playStatus));
            invalidateNotification();

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    // Invalidates the notification 2 seconds after the last play event; a new play event restarts the delay.
    Handler notificationHandler = new Handler();
    Runnable notificationRunner = () -> {
        if (notificationProvider != null)
            notificationProvider.invalidate();
    };

    private void invalidateNotification() {
        try {
            notificationHandler.removeCallbacks(notificationRunner);
            notificationHandler.postDelayed(notificationRunner, 2000);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /** Adds the time played since the last call, and notes whether the player plays now. */
    private void noteHeard() {
        long now = SystemClock.elapsedRealtime();
        if (heardSince > 0) heardMs += now - heardSince;
        heardSince = mediaPlayer != null && mediaPlayer.isPlaying() ? now : 0;
    }

    /**
     * A play goes into the history that the stats read when it ends (another track or queue takes its place, or the
     * service ends), with the time it was heard, and the lists counting plays hear of it; one never heard (a paused
     * restore) is none. Then next is counted.
     */
    private void recordHeard(@Nullable QueueTrack next) {
        noteHeard();
        if (heardTrack != null && heardMs > 0) {
            DatabaseHelper.getInstance(this).recordPlay(heardTrack.videoID, heardTrack.title, heardMs);
            EventBus.getDefault().post(new Events.PlayCountChangedEvent(heardTrack.videoID));
        }
        heardTrack = next;
        heardMs = 0;
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        noteHeard();
        trackFade.onIsPlayingChanged(isPlaying);
        if (isPlaying) {
            userInitiatedStop = false;
            errorRecovery.noteHealthyPlayback(mediaPlayer.getCurrentMediaItem());
        }
        else
            saveSnapshot(true);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    /** The equalizer follows the player's audio session, which the player makes after it is built. */
    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        EqualizerManager.getInstance().attachToSession(audioSessionId);
    }

    private void initMediaPlayer() {
        Diagnostics.add(TAG, "initMediaPlayer");
        initFactories();

        // Once DecoderGuard has blacklisted the software AAC decoder, it is left out of the list.
        MediaCodecSelector codecSelector = (mimeType, secure, tunneling) -> {
            List<MediaCodecInfo> infos = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling);
            if (!DecoderGuard.isBlacklisted(this)) return infos;
            List<MediaCodecInfo> kept = new ArrayList<>();
            for (MediaCodecInfo info : infos)
                if (!DecoderGuard.SW_AAC_DECODER.equals(info.name)) kept.add(info);
            return kept;
        };
        mediaPlayer = new ExoPlayer.Builder(this,
                new DefaultRenderersFactory(this).setMediaCodecSelector(codecSelector).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(factory, extractorsFactory))
                .setMaxSeekToPreviousPositionMs(maxSeekToPreviousMs())
                .build();
        stutterMonitor = new PlaybackStutterMonitor(mediaPlayer);
        mediaPlayer.addListener(stutterMonitor);
        mediaPlayer.addAnalyticsListener(new PlaybackEventLogger(stutterMonitor));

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

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void initMediaSession() {
        Diagnostics.add(TAG, "initMediaSession");
        notificationProvider = new ArtworkNotificationProvider(this);
        setMediaNotificationProvider(notificationProvider);
        mediaSession = new MediaSession.Builder(this, new ResumeBlockingPlayer(mediaPlayer, resumeGuard))
                .setBitmapLoader(ThumbnailFallbackBitmapLoader.create(this))
                .setCallback(new SessionCallback())
                .setSessionActivity(createCurrentContentIntent())
                .build();
        notificationProvider.setRebuildHook(() -> onUpdateNotification(mediaSession, false));
        favoritesVisible = SmartFavorites.isVisibleForNotification(this);
        updateNotificationButtons();
    }

    private PendingIntent createCurrentContentIntent() {
        // Uses the launcher action and category, matching how the launcher starts
        // MainActivity.
        Intent notificationIntent = new Intent(getContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(getContext(), 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The favourite (while favourites are shown) and close buttons of the media notification. */
    private void updateNotificationButtons() {
        if (mediaSession == null) return;
        mediaSession.setCustomLayout(favoritesVisible
                ? ImmutableList.of(ArtworkNotificationProvider.buildFavoriteButton(currentFavorite),
                        ArtworkNotificationProvider.buildCloseButton())
                : ImmutableList.of(ArtworkNotificationProvider.buildCloseButton()));
    }

    /**
     * Adds the queue-edit, favourite and close commands to every controller, serves them, and
     * keeps untrusted media buttons and stray notification STOPs away from the player.
     */
    private class SessionCallback implements MediaSession.Callback {
        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            MediaSession.ConnectionResult result = MediaSession.Callback.super.onConnect(session, controller);
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailablePlayerCommands(result.availablePlayerCommands)
                    .setAvailableSessionCommands(result.availableSessionCommands.buildUpon()
                            .add(new SessionCommand(QUEUE_EDITOR_COMMAND, Bundle.EMPTY))
                            .add(new SessionCommand(ArtworkNotificationProvider.FAVORITE_ACTION_ID, Bundle.EMPTY))
                            .add(new SessionCommand(ArtworkNotificationProvider.CLOSE_ACTION_ID, Bundle.EMPTY))
                            .build())
                    .build();
        }

        @SuppressWarnings("unchecked")
        @Override
        public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller,
                                                               SessionCommand customCommand, Bundle args) {
            switch (customCommand.customAction) {
                case QUEUE_EDITOR_COMMAND:
                    return (ListenableFuture<SessionResult>) queueController.editQueue(args);
                case ArtworkNotificationProvider.CLOSE_ACTION_ID:
                    ArtworkNotificationProvider.onCloseCommandReceived(session);
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                case ArtworkNotificationProvider.FAVORITE_ACTION_ID:
                    QueueTrack track = getTrack();
                    if (track != null && track.videoID != null) {
                        DatabaseHelper.getInstance(PlaybackService.this).toggleFavoriteAsync(track.videoID,
                                QueueTrack.composeStoredTitle(track),
                                favorited -> EventBus.getDefault().post(new Events.FavoriteToggled(track.videoID, favorited)));
                    }
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
            return MediaSession.Callback.super.onCustomCommand(session, controller, customCommand, args);
        }

        @Override
        public boolean onMediaButtonEvent(MediaSession session, MediaSession.ControllerInfo controller, Intent intent) {
            if (!isTrustedMediaButtonCaller(PlaybackService.this, controller)) {
                Diagnostics.d("Media button ignored: untrusted pkg=" + controller.getPackageName());
                return true;
            }
            return MediaSession.Callback.super.onMediaButtonEvent(session, controller, intent);
        }

        @Override
        public int onPlayerCommandRequest(MediaSession session, MediaSession.ControllerInfo controller, int playerCommand) {
            if (playerCommand == Player.COMMAND_STOP && !userInitiatedStop) {
                Integer suppressed = stopSuppressor.onStopCommand(session, controller);
                if (suppressed != null) return suppressed;
            }
            return MediaSession.Callback.super.onPlayerCommandRequest(session, controller, playerCommand);
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                MediaSession session, MediaSession.ControllerInfo controller) {
            PlaybackSnapshotStore.RestoreResult restored = PlaybackSnapshotStore.restore(PlaybackService.this);
            if (restored == null)
                return Futures.immediateFailedFuture(new UnsupportedOperationException("no saved queue"));
            adoptSnapshot(restored);
            return Futures.immediateFuture(restored.toMediaItemsWithStartPosition());
        }
    }

    /** Makes the restored queue the one PlaylistManager mirrors. */
    private void adoptSnapshot(PlaybackSnapshotStore.RestoreResult restored) {
        PlaylistManager.getInstance().setTracks(restored.tracks);
        PlaylistManager.getInstance().setPlaylistId(restored.playlistId);
        PlaylistManager.getInstance().setSessionToken(restored.sessionToken);
    }

    /** Loads the queue saved before the last exit, paused at its position. */
    private void restoreSnapshot() {
        try {
            if (mediaPlayer.getMediaItemCount() > 0) return;
            PlaybackSnapshotStore.RestoreResult restored = PlaybackSnapshotStore.restore(this);
            if (restored == null || restored.mediaItems.isEmpty()) return;
            adoptSnapshot(restored);
            resumeGuard.runWithoutResumption(() -> {
                mediaPlayer.setMediaItems(restored.mediaItems, restored.startIndex, restored.startPositionMs);
                mediaPlayer.prepare();
            });
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private void saveSnapshot(boolean force) {
        try {
            if (mediaPlayer != null && mediaPlayer.getMediaItemCount() > 0)
                PlaybackSnapshotStore.save(this, mediaPlayer, PlaylistManager.getInstance().getPlaylistId(), force);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /** Replaces the shuffle order by an anti-clump one while shuffle is on. */
    private void rerollShuffle() {
        if (mediaPlayer == null || !mediaPlayer.getShuffleModeEnabled()) return;
        final long generation = ++shuffleGeneration;
        final ExoPlayer player = mediaPlayer;
        AntiClumpShuffle.installAntiClumpedOrder(player, new Random().nextLong(),
                () -> generation == shuffleGeneration && player == mediaPlayer && player.getShuffleModeEnabled());
    }

    /**
     * Builds a new player in place of the failed one (PlayerErrorRecovery's cascade reset): the
     * queue and position carry over, the session and notification move to the new player.
     */
    private void rebuildPlayer() {
        Diagnostics.w("Player rebuild (cascade reset)");
        ExoPlayer old = mediaPlayer;
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < old.getMediaItemCount(); i++) items.add(old.getMediaItemAt(i));
        int index = old.getCurrentMediaItemIndex();
        long position = old.getCurrentPosition();
        old.removeListener(this);
        stutterMonitor.release();
        old.release();
        initMediaPlayer();
        mediaSession.setPlayer(new ResumeBlockingPlayer(mediaPlayer, resumeGuard));
        if (!items.isEmpty()) {
            mediaPlayer.setMediaItems(items, Math.max(0, index), position);
            mediaPlayer.prepare();
        }
    }

    /** A start is answered once its session's notification shows a ready player, or drops its media. */
    @Override
    public void onUpdateNotification(MediaSession session, boolean startInForegroundRequired) {
        long ticket = startWatchdog.ticket();
        super.onUpdateNotification(session, startInForegroundRequired);
        if (session.getPlayer().getMediaItemCount() == 0 ? startWatchdog.mediaRemoved(ticket, session)
                : startWatchdog.mediaUpdated(ticket, session, session.getPlayer().getPlaybackState() == Player.STATE_READY))
            startGate.holdFinished();
    }

    /** The start watchdog's view of the service: the player's state, main-thread timers, the notification. */
    private class StartHost implements StartWatchdog.Host {
        @Override
        public StartWatchdog.State state() {
            if (mediaPlayer == null || mediaPlayer.getMediaItemCount() == 0) return StartWatchdog.State.EMPTY;
            if (mediaPlayer.getPlayWhenReady()) return StartWatchdog.State.ACTIVE;
            return mediaPlayer.getPlaybackState() == Player.STATE_BUFFERING ? StartWatchdog.State.RESTORING : StartWatchdog.State.PAUSED;
        }

        @Override
        public void schedule(Runnable action, long delayMillis) {
            notificationHandler.postDelayed(action, delayMillis);
        }

        @Override
        public void cancel(Runnable action) {
            notificationHandler.removeCallbacks(action);
        }

        @Override
        public void requestUpdate() {
            notificationProvider.invalidate();
        }

        /** The player never got ready: with nothing to play the start ends, else its notification shows as it is. */
        @Override
        public void finish(StartWatchdog.State state, boolean foreground) {
            startGate.holdFinished();
            if (state == StartWatchdog.State.EMPTY) stopSelf(startGate.latestStartId());
            else onUpdateNotification(mediaSession, foreground);
        }
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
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


    public QueueTrack getTrack() {
        if (mediaPlayer != null)
            return queueController.getCurrentTrack();
        else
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

    @Override
    public void onPlayerError(PlaybackException error) {
        try {
            Diagnostics.add(TAG, "onPlayerError " + error.getMessage());
            errorRecovery.onPlayerError(error, mediaPlayer);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationCloseRequested(Events.NotificationCloseRequestedEvent event) {
        Diagnostics.add(TAG, "onNotificationCloseRequested preserveQueue=" + event.preserveQueue);
        // Close stops playback and the service; the saved queue is kept only when asked.
        markUserInitiatedStop();
        if (event.preserveQueue) saveSnapshot(true);
        else PlaybackSnapshotStore.clear(this);
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.stop();
        }
        stopSelf();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIgnoreAudioFocusChanged(Events.IgnoreAudioFocusChangedEvent event) {
        ignoreAudioFocus = event.ignoreEnabled;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackFadeChanged(Events.TrackFadeChangedEvent event) {
        trackFade.setDurationMs(event.durationMs);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSeekToPrevModeChanged(Events.SeekToPrevModeChangedEvent event) {
        // A player takes the mode when it is built: a new one takes over queue, position and play state.
        if (mediaPlayer == null || mediaPlayer.getMaxSeekToPreviousPosition() == maxSeekToPreviousMs()) return;
        boolean playing = mediaPlayer.getPlayWhenReady();
        rebuildPlayer();
        mediaPlayer.setPlayWhenReady(playing);
    }

    /**
     * How far into a track "previous" still goes back a track, by the settings sheet's
     * seek-to-previous mode: the first (default) near the start only, the second always, the
     * third never (it restarts the track).
     */
    private long maxSeekToPreviousMs() {
        String mode = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(StringResolver.get(this, R.string.WeeklyAgriculturalYounger), "");
        if (mode.equals(StringResolver.get(this, R.string.GovernorsEconomicDeadTookCooler))) return Long.MAX_VALUE;
        if (mode.equals(StringResolver.get(this, R.string.KozoSeatResultBruiningSometimes))) return 0;
        return C.DEFAULT_MAX_SEEK_TO_PREVIOUS_POSITION_MS;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSkipSilenceChanged(Events.SkipSilenceChangedEvent event) {
        if (mediaPlayer != null) mediaPlayer.setSkipSilenceEnabled(event.enabled);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoritesVisibilityChanged(Events.FavoritesVisibilityChanged event) {
        favoritesVisible = event.visible;
        updateNotificationButtons();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteToggled(Events.FavoriteToggled event) {
        QueueTrack track = getTrack();
        if (track != null && event.videoId != null && event.videoId.equals(track.videoID)) {
            currentFavorite = event.favorited;
            updateNotificationButtons();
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
        // The pending notification refresh is cancelled so it cannot run after release, and the
        // session is released before the player. Resetting the playlist id means later playlist
        // events, which compare against it, no longer match this queue.
        instance = null;
        try {
            recordHeard(null);
            // Written before returning: the process may end once the service is gone.
            if (!userInitiatedStop && mediaPlayer != null && mediaPlayer.getMediaItemCount() > 0)
                PlaybackSnapshotStore.saveSync(this, mediaPlayer, PlaylistManager.getInstance().getPlaylistId(), true);
            if (notificationHandler != null) {
                notificationHandler.removeCallbacks(notificationRunner);
            }
            queueController.detach();
            sleepTimer.detach();
            trackFade.detach();
            notificationProvider.detach();
            startWatchdog.cancel();
            if (mediaSession != null) {
                mediaSession.release();
            }
            if (mediaPlayer != null) {
                stutterMonitor.release();
                mediaPlayer.release();
            }
            mediaPlayer = null;
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null)
                am.abandonAudioFocus(this);

            EventBus.getDefault().unregister(this);

            PlaylistManager.getInstance().setPlaylistId(-1);
        } catch (Exception e) {
            e.printStackTrace();
            Diagnostics.add("Exception at " + " Play onDestroy", e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Created once; local files and content uris are read directly, streams go through the media
     * cache, and a result's page address is fetched from its stream link (EngineCascade).
     */
    private void initFactories() {
        if (extractorsFactory == null)
            extractorsFactory = new ChapterSafeExtractorsFactory();

        if (factory == null)
            factory = new AppDataSourceFactory(getContext(), null, MediaCache.getInstance().wrapHttpFactory(
                    new ResolvingDataSource.Factory(new DefaultHttpDataSource.Factory().setUserAgent(
                            ResourceStrings.get(getContext(), R.string.user_agent)), EngineCascade::resolve)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Diagnostics.add(TAG, "onStartCommand " + "startId: " + startId + ", flags: " + flags);
        // A play intent replaces the queue with PlaylistManager's tracks and starts the clicked one.
        if (intent != null && intent.hasExtra("play")) {

            Bundle bundle = intent.getBundleExtra("play");
            Diagnostics.add(TAG, "onStartCommand has play bundle, prepare.");
            try {
                userInitiatedStop = false;
                String clickedTrackVideoID = bundle.getString(ResourceStrings.get(getContext(), R.string.extra_video_id));
                String clickedTrackVideoCVT = bundle.getString(ResourceStrings.get(getContext(), R.string.extra_video_cvt));

                PlaylistManager.bumpPlayRequestGen();
                ArrayList<MediaItem> items = queueController.snapshotPlaylistAsMediaItems();
                // The clicked track is looked up by video id, then by the cvt extra. If both miss,
                // Math.max sends playback to index 0.
                int currentPosition = queueController.pmIndexOf(clickedTrackVideoID);
                if (currentPosition == -1)
                    currentPosition = queueController.pmIndexOf(clickedTrackVideoCVT);
                mediaPlayer.setMediaItems(items, Math.max(0, currentPosition), C.TIME_UNSET);
                // The play that the new queue replaces ends, also where its item stays the same.
                recordHeard(getTrack());
                mediaPlayer.prepare();
                rerollShuffle();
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
        // A start for the video player while its session plays needs no hold: that player drives
        // the notification. A media button's start is a foreground one.
        MediaSession video = VideoPlayerController.getActiveVideoMediaSession();
        if (video != null) setVideoMediaSession(video);
        boolean mediaButton = intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction());
        if (ServiceStartGate.shouldSkipForVideoSession(video != null, video != null && video.getPlayer().getPlayWhenReady())) {
            startGate.noteStart(startId);
        } else {
            startGate.beginHold(startId);
            startWatchdog.acknowledged(mediaSession, ServiceStartGate.shouldArm(mediaButton, Build.VERSION.SDK_INT));
        }
        startWatchdog.onStartHandled(mediaButton ? ActionOrigin.PLATFORM_BUTTON : ActionOrigin.NONE);
        // Media button intents are handed to the session by MediaSessionService.
        super.onStartCommand(intent, flags, startId);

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
        if (ignoreAudioFocus)
            return true;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return audioManager != null && audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return true;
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

    /**
     * Session controllers bind through MediaSessionService; a plain bind gets the local binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder sessionBinder = super.onBind(intent);
        return sessionBinder != null ? sessionBinder : mBinder;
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
