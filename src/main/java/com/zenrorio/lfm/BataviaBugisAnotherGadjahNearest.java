/*
 * Runs audio playback as an Android service around an ExoPlayer whose queue is a
 * ConcatenatingMediaSource of PlaylistItem objects. A start intent carrying a "play" bundle
 * releases any old player, builds a new one, fills the queue from the PlaybackSession items and
 * seeks to the requested or fallback id. The player's listener callbacks cache play state and call
 * updateNotification, which posts PlayerStateEvent on EventBus and restarts a 2-second check that
 * leaves the foreground once playback stops. EventBus subscribers move, add, replace and remove
 * queued items by mediaId, mostly only while playing and when the event's session id matches.
 */
package com.zenrorio.lfm;

import android.app.PendingIntent;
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
import androidx.lifecycle.ServiceHelper;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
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

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import media.DeletedEvent;
import media.DownloadedEvent;
import media.MediaDescriptor;
import media.MediaEntry;
import media.MediaLibrary;
import media.MediaNotificationManager;
import media.MediaSessionCallback;
import media.MessageEvent;
import media.NotificationActionReceiver;
import media.PlaybackNotificationListener;
import media.PlaylistAddEvent;
import media.ProgressiveFactory;
import media.RemoveFromPlaylistEvent;
import media.ResourceStrings;
import media.UriUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import text.SubstringCounter;

import toast.ToastUtils;

/**
 * Acts as its own ExoPlayer listener and audio focus listener; the MediaPlayer completion listener
 * only releases the platform player handed to it.
 */
public class BataviaBugisAnotherGadjahNearest extends Service
        implements MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener,
        Player.Listener {

    /**
     * Built in onCreate, given each new player in onStartCommand and detached from the player in
     * onDestroy.
     */
    public PlayerNotificationManager notificationManager;
    /**
     * Its token is given to the notification manager, and onStartCommand routes media button
     * intents to it.
     */
    public MediaSessionCompat mediaSession;
    /**
     * Links the session to the player; onStartCommand points it at every newly built player.
     */
    public MediaSessionConnector sessionConnector;

    /**
     * Each child source carries its PlaylistItem as the media item tag, which currentItem,
     * indexOfId and removeById cast back; because the player's source is this object, positions
     * here equal the player's media item indices.
     */
    public ConcatenatingMediaSource playlist = new ConcatenatingMediaSource();

    /**
     * Guard for stopForegroundService: stopForeground runs only while this is true, and the flag
     * is then reset.
     */
    public boolean foregroundStarted = false;

    /**
     * Both factories stay null until ensureInitialized builds them.
     */
    public ExtractorsFactory extractorsFactory;
    public DataSource.Factory dataSourceFactory;

    /**
     * Both cue callbacks do nothing, so text cues are never shown anywhere.
     */
    @Override
    public void onCues(@NonNull CueGroup cueGroup) {

    }

    @Override
    public void onCues(@NonNull List<Cue> list) {

    }

    // Lazily creates the factories used to build media sources.
    public final void ensureInitialized() {
        // Each factory is built once and reused for every source, and every method that builds or
        // removes sources calls this first, so they work whether or not the factories exist yet.
        if (extractorsFactory == null) {
            extractorsFactory = new DefaultExtractorsFactory();
        }
        if (dataSourceFactory == null) {
            // The factory is given the app user agent string from resources.
            dataSourceFactory =
                    new ProgressiveFactory(this, ResourceStrings.get(this, R.string.app_user_agent), null);
        }
    }

    /**
     * Declares no members, so a bound client receives only a plain Binder.
     */
    public class LocalBinder extends Binder {
    }

    // Binder given to clients.
    public final IBinder binder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance.
        return binder;
    }

    /**
     * Stays null until initPlayer runs in onStartCommand; replaced on every play request and
     * released and nulled in onDestroy, which is why most callers check it for null.
     */
    public ExoPlayer player;

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Releases the finished platform MediaPlayer; a null argument is ignored.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Any failure in this setup is only printed, which can leave mediaSession or
        // notificationManager null; onStartCommand checks mediaSession before routing media
        // buttons.
        try {
            mediaSession = new MediaSessionCompat(this, getPackageName());
            sessionConnector = new MediaSessionConnector(mediaSession);
            // The player field is normally still null here; onStartCommand hands the real player
            // to the connector after initPlayer builds it.
            sessionConnector.setPlayer(player);
            sessionConnector.setQueueNavigator(new MediaSessionCallback(this));
            mediaSession.setActive(true);

            PlaybackNotificationListener notificationListener = new PlaybackNotificationListener(this);
            // The number 38473 passed here is also the id that onDestroy cancels.
            notificationManager = new MediaNotificationManager(
                    this,
                    ResourceStrings.get(this, R.string.notification_channel),
                    38473,
                    new NotificationArtwork(),
                    notificationListener,
                    new NotificationActionReceiver(this)
            );
            notificationManager.setPlayer(player);
            // Only play/pause shows in the notification; next, previous and stop are all turned
            // off.
            notificationManager.setUsePlayPauseActions(true);
            notificationManager.setUseNextAction(false);
            notificationManager.setUsePreviousAction(false);
            notificationManager.setUseStopAction(false);
            notificationManager.setUseChronometer(true);
            notificationManager.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationManager.setSmallIcon(android.R.drawable.ic_media_play);
            // Linking the session token lets system media controls use the session behind this
            // notification.
            notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        } catch (Exception e) {
            e.printStackTrace();
            String x = e.getMessage();
        }
    }

    @Override
    public void onDestroy() {
        // Leaves the foreground first and removes its notification, because true is passed to
        // stopForeground.
        stopForegroundService(true);

        try {

            // Removes any pending stopRunnable so it cannot run after the player is gone.
            if (handler != null)
                handler.removeCallbacks(stopRunnable);

            if (notificationManager != null)
                notificationManager.setPlayer(null);

            if (player != null)
                player.release();

            // Nulling the field makes isPlaying return false and currentItem return null from here
            // on.
            player = null;

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null)
                audioManager.abandonAudioFocus(this);

            if (mediaSession != null) {
                mediaSession.release();
            }

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            // Cancels any notification still posted under the id used when building the
            // notification manager.
            notificationManagerCompat.cancel(38473);

            // Balances the registration made in onCreate.
            EventBus.getDefault().unregister(this);

            // After this reset, events carrying the ended session's id no longer pass the session
            // checks in the subscribers.
            PlaybackSession.getInstance().sessionId = -1L;
        } catch (Exception e) {
            e.printStackTrace();
            String x = e.getMessage();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only defers to the base class; removing the task does not change playback here.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, the main
     * thread for a service.
     */
    public Handler handler = new Handler();
    /**
     * Runs 2 seconds after the last state report; passing false drops foreground status but keeps
     * the notification.
     */
    public Runnable stopRunnable = () -> {
        if (!isPlaying()) {
            stopForegroundService(false);
        }
    };

    /**
     * Each call cancels the pending check and schedules a new one, so foreground is dropped only
     * 2000 ms after the last report and only if playback is stopped then. Example: a pause at 0 ms
     * schedules the check for 2000 ms; playing again at 1500 ms moves it to 3500 ms, where
     * isPlaying is true and nothing happens. Exceptions are ignored.
     */
    public final void postStateEvent(int state) {

        try {
            EventBus.getDefault().post(new PlayerStateEvent(currentItem(), state));
            handler.removeCallbacks(stopRunnable);
            handler.postDelayed(stopRunnable, 2000);
        } catch (Exception E) {
        }
    }

    /**
     * The flag is passed straight to stopForeground, where true also removes the notification;
     * calls while not in the foreground do nothing.
     */
    public void stopForegroundService(boolean x) {
        if (foregroundStarted) {
            stopForeground(x);
            foregroundStarted = false;
        }
    }

    /**
     * Returns true only when focus is granted, false when no AudioManager is available or the
     * request is denied, and true if the request throws. Passing this as listener makes later
     * focus changes arrive in onAudioFocusChange.
     */
    public boolean requestAudioFocus() {
        try {
            boolean success = false;

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null)
                success = (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

            return success;
        } catch (Exception e) {
            // Playback is not blocked when the request itself fails.
            return true;
        }
    }

    /**
     * Only intents with a "play" bundle rebuild playback, while every non-null intent is also
     * passed to the media button handler. START_NOT_STICKY means the system will not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent _intent, int flags, int startId) {

        Intent intent;
        intent = _intent;

        if (intent != null && intent.hasExtra("play")) {
            Bundle bundle = intent.getBundleExtra("play");

            try {
                // Every play request starts a fresh player carrying the saved shuffle and repeat
                // modes, so the old one is released first.
                if (player != null)
                    player.release();
                initPlayer();
                // The connector and notification still hold the old player and must be pointed at
                // the new one.
                sessionConnector.setPlayer(player);
                notificationManager.setPlayer(player);

                // Both ids are read under keys taken from string resources; a missing bundle
                // throws here and is handled by the outer catch.
                String mediaId = bundle.getString(ResourceStrings.get(this, R.string.intent_start_mediaid));
                String fallbackId = bundle.getString(ResourceStrings.get(this, R.string.intent_start_fallback_mediaid));

                // Copies the session items so the queue is built from the list as it is at this
                // moment.
                ArrayList<PlaylistItem> _items = new ArrayList<>(PlaybackSession.getInstance().sessionItems);

                // Clearing first makes the queue match the session items exactly, in the same
                // order.
                playlist.clear();
                addSources(_items);

                // Tries the requested id, then the fallback. Example: queue [a, b, c], mediaId "x"
                // not found, fallback "b" gives index 1; if neither is found, index stays -1 and
                // the seek below clamps it to 0.
                int index = indexOfId(mediaId);

                if (index == -1) {
                    index = indexOfId(fallbackId);
                }

                // The source is set and prepared before seeking so the index refers to the new
                // queue.
                player.setMediaSource(playlist);
                player.prepare();

                try {
                    player.seekTo(Math.max(0, index), C.TIME_UNSET);
                } catch (Exception E) {
                    // If seeking to the chosen index throws, playback falls back to the first
                    // item.
                    player.seekTo(0, C.TIME_UNSET);
                }

                // Without focus the player stays prepared and paused at the chosen item.
                if (requestAudioFocus()) {
                    player.play();
                }
            } catch (Exception fatalException) {
                // Any setup failure is reported through ServiceHelper.onStartFailed and a long
                // toast showing the exception message.
                ServiceHelper.onStartFailed(this);
                ToastUtils.makeText(this, fatalException.getMessage(), Toast.LENGTH_LONG).toast.show();
            }
        }

        if (intent != null && mediaSession != null) {
            // The media button helper acts only on media button intents.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }

        return START_NOT_STICKY;
    }

    /**
     * Set when a transient focus loss pauses playback and read on focus gain to resume;
     * updateNotification clears it whenever the player is idle, ended or not set to play.
     */
    public boolean pausedByFocusLoss;

    @Override
    public void onAudioFocusChange(int i) {
        // Exceptions from any focus case are ignored.
        try {
            switch (i) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player != null) {
                        // Resumes only playback paused by a transient loss and not already playing
                        // again; full volume restores any earlier ducking.
                        if (pausedByFocusLoss && !player.getPlayWhenReady()) {
                            player.play();
                        }
                        player.setVolume(1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (player != null && player.getPlayWhenReady()) {
                        // The preference defaults to true when unset. A permanent loss pauses
                        // without setting pausedByFocusLoss, so a later gain does not resume.
                        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ResourceStrings.get(this, R.string.pref_remember_pause_key), true)) {
                            player.pause();
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (player != null && player.getPlayWhenReady()) {
                        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ResourceStrings.get(this, R.string.pref_remember_pause_key), true)) {
                            player.pause();
                            pausedByFocusLoss = true;
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null) {
                        // Ducking lowers volume to 30%; the next AUDIOFOCUS_GAIN restores it to
                        // 1.0.
                        player.setVolume(0.3f);
                    }
                    break;
            }

        } catch (Exception e) {
        }
    }

    public static final int defaultFlags = 0;

    /**
     * Feeds the notification from currentItem, so the title and text follow the player's current
     * queue position.
     */
    public class NotificationArtwork implements PlayerNotificationManager.MediaDescriptionAdapter {

        public Bitmap artwork;

        public NotificationArtwork() {
            int flags = defaultFlags;
            // The launcher bitmap is decoded once per adapter and returned for every item, so the
            // bitmap callback is never used.
            artwork = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }

        @NonNull
        @Override
        public CharSequence getCurrentContentTitle(@NonNull Player player) {
            PlaylistItem item = currentItem();
            // Falls back to an empty string because the title must not be null.
            return item != null && item.displayTitle != null ? item.displayTitle : "";
        }

        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(@NonNull Player player) {
            // Returning null gives the notification no tap action.
            return null;
        }

        @Nullable
        @Override
        public CharSequence getCurrentContentText(@NonNull Player player) {
            PlaylistItem item = currentItem();
            // Null is allowed here when there is no current item.
            return item != null ? item.displayArtist : null;
        }

        @Nullable
        @Override
        public Bitmap getCurrentLargeIcon(@NonNull Player player,
                                          @NonNull PlayerNotificationManager.BitmapCallback callback) {
            return artwork;
        }
    }

    /**
     * Serializable queue entry; localUri is transient because android.net.Uri is not Serializable,
     * so writeObject and readObject carry it as a string.
     */
    public static class PlaylistItem implements Serializable {
        public String uriString;

        public String mediaId;
        public String artist;
        public String rawTitle;
        public String displayTitle;
        public String displayArtist;

        /**
         * When true, getUri returns localUri instead of parsing uriString.
         */
        public boolean hasLocalUri;

        public transient Uri localUri;

        public int durationMs;
        public String album;

        public PlaylistItem(MediaDescriptor descriptor, Context context) {
            durationMs = descriptor.durationMs;
            rawTitle = descriptor.rawTitle;
            artist = descriptor.artist;
            mediaId = descriptor.mediaId;
            // A uri that already starts with the local tag resource is kept; any other is prefixed
            // with the scripta_root resource string.
            uriString = descriptor.uri.startsWith(
                    ResourceStrings.get(context, R.string.local_media_uri_tag)) ?
                    descriptor.uri : ResourceStrings.get(context, R.string.scripta_root) + descriptor.uri;
            album = descriptor.album;

            try {
                // A local address is used only when the descriptor is marked local, the library
                // has an entry and its localUri passes UriUtils.isLocalUri; any failure keeps the
                // remote uri.
                if (descriptor.isLocal) {
                    MediaEntry entry = MediaLibrary.getInstance().findEntry(context, 0, descriptor.mediaId);
                    if (descriptor.isLocal && entry != null) {
                        if (entry.localUri != null && UriUtils.isLocalUri(context, entry.localUri)) {
                            hasLocalUri = true;
                            this.localUri = entry.localUri;
                        }
                    }
                }
            } catch (Exception E) {
            }

            // A title of the form "artist - title" is split into its two parts.
            try {
                // Splits only when the separator string occurs exactly once. Example, with
                // separator S: "A S B" gives displayArtist "A" and displayTitle "B"; with zero or
                // several occurrences both fields get the whole raw title. A null title throws and
                // leaves both fields null.
                if (SubstringCounter.count(descriptor.rawTitle, ResourceStrings.get(context, R.string.series_dash)) == 1) {
                    String[] tokens = descriptor.rawTitle.split(ResourceStrings.get(context, R.string.series_dash));
                    displayTitle = tokens[1].trim();
                    displayArtist = tokens[0].trim();
                } else {
                    displayTitle = descriptor.rawTitle;
                    displayArtist = descriptor.rawTitle;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Builds the uri by formatting the play_mp3_root resource with the mediaId, uses the title
         * as album and leaves artist null. Unlike the descriptor constructor, any localUri on the
         * entry is used without the isLocalUri check.
         */
        public PlaylistItem(MediaEntry entry, Context context) {
            durationMs = entry.durationMs;
            rawTitle = entry.title;
            mediaId = entry.mediaId;
            uriString = String.format(ResourceStrings.get(context, R.string.play_mp3_root), entry.mediaId);
            album = rawTitle;
            artist = null;

            Uri localUri = null;
            if (entry.localUri != null) {
                localUri = entry.localUri;
            }

            if (localUri != null) {
                hasLocalUri = true;
                this.localUri = localUri;
            }

            try {
                // Same single-separator split as in the descriptor constructor, applied to the
                // entry title.
                if (SubstringCounter.count(entry.title, ResourceStrings.get(context, R.string.series_dash)) == 1) {
                    String[] tokens = entry.title.split(ResourceStrings.get(context, R.string.series_dash));
                    displayTitle = tokens[1].trim();
                    displayArtist = tokens[0].trim();
                } else {
                    displayTitle = entry.title;
                    displayArtist = entry.title;
                }
            } catch (Exception e) {
            }
        }

        public Uri getUri() {
            // After deserialization localUri comes back from readObject, so this choice still
            // works on restored items.
            if (hasLocalUri) {
                return localUri;
            }
            return Uri.parse(uriString);
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // The uri string is written after the default fields; readObject must read them back
            // in this order.
            out.defaultWriteObject();
            out.writeObject(localUri != null ? localUri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // A null string written by writeObject is restored as a null localUri.
            in.defaultReadObject();
            String s = (String) in.readObject();
            localUri = s != null ? Uri.parse(s) : null;
        }
    }

    // Appends the items to the end of the playlist.
    public final void addSources(ArrayList<PlaylistItem> _items) {
        // Each source is built through the shared factories with the item as the media item tag,
        // which is how currentItem and indexOfId find it later.
        for (PlaylistItem item : _items) {
            ensureInitialized();
            playlist.addMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .createMediaSource(MediaItem.fromUri(
                            item.getUri()
                    ).buildUpon().setTag(item).build())
            );
        }
    }

    // Inserts the item at the front of the playlist.
    public final void addMediaSource(PlaylistItem item) {
        // Inserting at 0 moves every existing item, the current one included, up by one index.
        ensureInitialized();
        playlist.addMediaSource(0, new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(
                        item.getUri()
                ).buildUpon().setTag(item).build())
        );
    }

    public final void addMediaSourceAt(int idx, PlaylistItem item) {
        // Used by onDownloadedEvent to put a replacement back at the index removeById returned.
        ensureInitialized();
        playlist.addMediaSource(idx, new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(
                        item.getUri()
                ).buildUpon().setTag(item).build())
        );
    }


    /**
     * This and the pass-through callbacks below only call the interface defaults.
     */
    @Override
    public void onDeviceInfoChanged(@NonNull DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int i, boolean b) {
        Player.Listener.super.onDeviceVolumeChanged(i, b);
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        // Reports state again so the posted event carries the new current item.
        updateNotification();
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onMetadata(@NonNull Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    /**
     * Cached copies of the last reported state, kept by the listener callbacks and read by
     * updateNotification.
     */
    public int playbackState = Player.STATE_IDLE;
    public boolean playWhenReady = false;

    @Override
    public void onPlayerStateChanged(boolean b, int i) {
    }

    @Override
    public void onIsLoadingChanged(boolean b) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    /**
     * Called when the value returned from {@link Player#getPlayWhenReady()} changes.
     *
     * @param playWhenReady   Whether playback will proceed when ready.
     * @param reason          The {@link PlayWhenReadyChangeReason}.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        // Stored before updateNotification, which reads the field, not the player.
        this.playWhenReady = playWhenReady;
        updateNotification();
    }

    /**
     * Called when the value returned from {@link Player#getPlaybackState()} changes.
     *
     * @param state The new playback {@link Player.State}.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        Player.Listener.super.onPlaybackStateChanged(state);
        // Stored before updateNotification for the same reason.
        playbackState = state;
        updateNotification();
    }

    /**
     * Called when the value returned from {@link Player#getPlaybackSuppressionReason()} changes.
     *
     * @param playbackSuppressionReason The current {@link PlaybackSuppressionReason}.
     */
    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    /**
     * Called when the value of {@link Player#isPlaying()} changes.
     *
     * @param isPlaying Whether the player is playing.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);

        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Writes and toasts only when the mode differs from the saved one, which defaults to
            // REPEAT_MODE_ALL. Example: saved ALL and the user picks ONE, so ONE is stored and the
            // repeat_one text is shown; any mode other than OFF or ALL shows repeat_one.
            if (sharedPreferences.getInt(ResourceStrings.get(this, R.string.saved_repeat), Player.REPEAT_MODE_ALL) != repeatMode) {
                sharedPreferences.edit().putInt(ResourceStrings.get(this, R.string.saved_repeat), repeatMode).apply();

                ToastUtils.makeText(this, repeatMode == Player.REPEAT_MODE_OFF ?
                                ResourceStrings.get(this, R.string.repeat_off) :
                                repeatMode == Player.REPEAT_MODE_ALL ?
                                        ResourceStrings.get(this, R.string.repeat_all) :
                                        ResourceStrings.get(this, R.string.repeat_one),
                        Toast.LENGTH_SHORT).toast.show();

            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);

        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Same pattern for shuffle, with false as the saved default; an unchanged value writes
            // nothing and shows no toast.
            if (sharedPreferences.getBoolean(ResourceStrings.get(this, R.string.saved_shuffle), false) != shuffleModeEnabled) {
                sharedPreferences.edit().putBoolean(ResourceStrings.get(this, R.string.saved_shuffle), shuffleModeEnabled).apply();

                ToastUtils.makeText(this,
                                    shuffleModeEnabled ?
                                        ResourceStrings.get(this, R.string.shuffle_on) :
                                        ResourceStrings.get(this, R.string.shuffle_off),
                                    Toast.LENGTH_SHORT).toast.show();


            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                        @NonNull Player.PositionInfo newPosition, int reason) {

        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onEvents(@NonNull Player player, @NonNull Player.Events events) {


    }

    /**
     * Called when there is an error.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        // Drops the failing item and continues with the rest of the queue.
        try {
            String msg = error.getMessage();
            // With a next item: remove the current one, re-prepare and seek to the same index, now
            // the following item. Example: 3 items, failure at index 1, size becomes 2, which is
            // greater than 1, so playback seeks to index 1, the former third item.
            if (player.hasNextMediaItem()) {
                int idx = player.getCurrentMediaItemIndex();
                playlist.removeMediaSource(player.getCurrentMediaItemIndex());
                player.setMediaSource(playlist);
                player.prepare();
                if (playlist.getSize() > idx) {
                    player.seekTo(idx, -1L);
                } else if (playlist.getSize() > 0) {
                    player.seekTo(0, -1L);
                } else {
                    player.stop(true);
                }
                player.seekTo(playlist.getSize() > idx ? idx : 0, -1L);
            } else {
                // With no next item, the failed item is dropped and playback restarts from the
                // first remaining item, or stops once the queue is empty. Any exception, including
                // a null player, is ignored.
                playlist.removeMediaSource(player.getCurrentMediaItemIndex());
                if (playlist.getSize() > 0) {
                    player.setMediaSource(playlist);
                    player.prepare();
                    player.seekTo(0, -1L);
                    player.play();
                } else {
                    player.stop(true);
                }
            }
        } catch (Exception E) {
        }
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    public boolean isPlaying() {
        // Buffering with play requested counts as playing; only READY or BUFFERING with
        // playWhenReady returns true.
        return player != null && player.getPlaybackState() != Player.STATE_ENDED
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlayWhenReady();
    }

    public void updateNotification() {
        try {
            // Maps the cached state to event codes: ready and playing requests focus again and
            // posts 3, buffering posts 2 whatever playWhenReady is, ready but paused posts 4, and
            // idle or ended posts 1.
            if ((playbackState == Player.STATE_READY) && playWhenReady) {
                requestAudioFocus();
                postStateEvent(3);
            } else if (playbackState == Player.STATE_BUFFERING) {
                postStateEvent(2);
            } else if (playbackState == Player.STATE_READY) {
                postStateEvent(4);
            } else {
                postStateEvent(1);
            }

            // Clearing the flag here keeps a later focus gain from restarting playback the user
            // paused or that has ended.
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady)
                pausedByFocusLoss = false;

        } catch (Exception E) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent x) {
        try {
            // Acts only while playing; exceptions are ignored.
            if (isPlaying() && playlist != null) {
                // A queued item other than the current one is replaced by its downloaded copy; an unqueued one is added.
                MediaEntry entry = x.descriptor != null ? MediaLibrary.getInstance().findEntry(this, 0, x.descriptor.mediaId) : null;
                if (entry == null && x.descriptor != null) {
                    entry = new MediaEntry(x.descriptor.rawTitle, null, x.descriptor.mediaId, -1);
                }
                // A null descriptor enters this branch but changes nothing. Example: queue [a, b,
                // c] with a current and b downloaded, so removeById returns 1 and the new b is
                // inserted at 1; if a itself was downloaded, nothing changes.
                if (x.descriptor == null || indexOfId(x.descriptor.mediaId) != -1) {
                    if (currentItem() != null && x.descriptor != null && !currentItem().mediaId.equals(x.descriptor.mediaId)) {
                        addMediaSourceAt(removeById(x.descriptor.mediaId), new PlaylistItem(entry, this));
                    }
                } else {
                    // An item not yet queued goes to the front of the queue.
                    addMediaSource(new PlaylistItem(entry, this));
                }
            }
        } catch (Exception e) {
        }
    }

    public PlaylistItem currentItem() {
        // Returns null when there is no player, because index -1 makes getMediaSource throw; an
        // empty playlist or a missing tag also gives null.
        int idx = -1;
        PlaylistItem item = null;
        if (player != null)
            idx = player.getCurrentMediaItemIndex();

        try {
            if (playlist != null)
                item = (PlaylistItem) Objects.requireNonNull(playlist.getMediaSource(idx).getMediaItem().localConfiguration).tag;

        } catch (Exception e) {
        }

        return item;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent x) {
        // Both indices must be below the playlist size and the session id must match. Example:
        // size 3, from 0 to 2 moves; to 3 is ignored.
        if (playlist != null && playlist.getSize() > x.from && playlist.getSize() > x.to) {
            if (PlaybackSession.getInstance().sessionId == x.sessionId) {
                playlist.moveMediaSource(x.from, x.to);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent x) {
        // Only events of type 0 act, and they remove the item whether or not playback or the
        // session matches.
        if (x.type == 0 && playlist != null) {
            try {
                removeById(x.entry.mediaId);
            } catch (Exception y) {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(PlaylistAddEvent x) {
        try {
            // Adds only while playing and for the current session; the item goes to the front,
            // built from the library entry or a minimal entry made from the event.
            if (isPlaying() && playlist != null) {
                if (PlaybackSession.getInstance().sessionId == x.sessionId) {
                    MediaEntry entry = MediaLibrary.getInstance().findEntry(this, 0, x.entry.mediaId);
                    if (entry == null) {
                        entry = new MediaEntry(x.entry.title, null, x.entry.mediaId, -1);
                    }
                    addMediaSource(new PlaylistItem(entry, this));
                }
            }
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent x) {
        try {
            // Removes only while playing and for the current session.
            if (isPlaying() && playlist != null) {
                if (PlaybackSession.getInstance().sessionId == x.sessionId) {
                    removeById(x.mediaId);
                }
            }
        } catch (Exception e) {
        }
    }

    public final int indexOfId(String mediaId) {
        try {
            // Linear scan returning the first match. A null argument never matches, and an item
            // with a null mediaId throws, which ends the scan with -1.
            for (int i = 0; i < playlist.getSize(); i++) {
                PlaylistItem item = (PlaylistItem) Objects.requireNonNull(playlist.getMediaSource(i).getMediaItem().localConfiguration).tag;
                if (item != null && item.mediaId.equals(mediaId)) {
                    return i;
                }
            }
        } catch (Exception E) {
                E.printStackTrace();
        }

        return -1;
    }

    public final int removeById(String mediaId) {
        ensureInitialized();
        try {
            // Removes only the first match and returns its former index, or -1; duplicates further
            // down stay queued.
            for (int i = 0; i < playlist.getSize(); i++) {
                PlaylistItem item = (PlaylistItem) Objects.requireNonNull(playlist.getMediaSource(i).getMediaItem().localConfiguration).tag;
                if (item != null && item.mediaId.equals(mediaId)) {
                    playlist.removeMediaSource(i);
                    return i;
                }
            }
        } catch (Exception E) {
            E.printStackTrace();
        }

        return -1;
    }

    public final void initPlayer() {
        // Each call builds a new player and overwrites the field, so the caller must release the
        // old one first and then re-point the connector and notification, as onStartCommand does.
        player = new ExoPlayer.Builder(this).build();
        // Network wake mode keeps the CPU and Wi-Fi awake while playing; becoming-noisy handling
        // pauses playback when audio output is unplugged.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setHandleAudioBecomingNoisy(true);
        player.setVolume(1.0f);
        // The listener is added before shuffle and repeat are restored, so those calls may fire
        // the change callbacks, which find the value already saved and do nothing.
        player.addListener(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        player.setShuffleModeEnabled(sharedPreferences.getBoolean(ResourceStrings.get(this, R.string.saved_shuffle), false));
        player.setRepeatMode(sharedPreferences.getInt(ResourceStrings.get(this, R.string.saved_repeat), Player.REPEAT_MODE_ALL));
    }

}
