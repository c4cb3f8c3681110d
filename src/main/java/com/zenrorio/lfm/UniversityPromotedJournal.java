/*
 * Runs background audio playback as an Android service. onStartCommand builds a fresh player,
 * fills the Playlist from PlaylistSession's items, seeks to the requested media id and starts
 * playing once audio focus is granted. Player callbacks update the cached playbackState and
 * playWhenReady fields, and refreshPlaybackState turns them into PlaybackStateEvents on the
 * EventBus and reschedules positionUpdater. EventBus subscribers keep the live playlist in step
 * with adds, downloads, deletions, removals and moves made elsewhere in the app. They find items
 * by the PlaylistItem stored as each media item's tag. The media session and notification created
 * in onCreate are bound to whichever player onStartCommand creates, and onDestroy releases them
 * along with the player and audio focus.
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

import common.AddToPlaylistEvent;
import common.DeletedEvent;
import common.DownloadedEvent;
import common.LocalMediaItem;
import common.MediaRepository;
import common.MediaSessionCallback;
import common.MoveItemEvent;
import common.NotificationActionListener;
import common.NotificationPolicy;
import common.PlaybackMediaSourceFactory;
import common.PlaybackNotificationManager;
import common.PositionUpdater;
import common.RemoveFromPlaylistEvent;
import common.ResourceStrings;
import common.ResultData;
import common.UriUtils;

import core.DeviceInfo;
import core.ExoPlayerImpl;
import core.MediaItem;
import core.MediaMetadata;
import core.PlaybackException;
import core.PlaybackParameters;
import core.PlayerApi;
import core.PlayerEngine;
import core.SeekablePlayer;
import core.Timeline;
import core.Tracks;

import eventbus.EventBus;
import eventbus.Subscribe;

import extractor.DefaultExtractorsFactory;
import extractor.ExtractorsFactory;

import notification.PlayerNotificationManager;

import session.MediaSessionConnector;

import source.Playlist;
import source.PlaylistElement;
import source.PlaylistMediaPeriodRequest;

import strings.StringUtils;

import text.CueGroup;

import tools.ServiceUtils;

import ui.AppToast;

import upstream.DataSource;
import upstream.DefaultLoadErrorPolicy;

import util.Assertions;
import util.Util;

import video.VideoSize;

/**
 * One object serves as the bound service, the audio focus listener and the player listener. The
 * player is only created in onStartCommand, so player stays null until a play intent arrives, and
 * most player-dependent paths either check it for null or run inside a catch.
 */
public class UniversityPromotedJournal extends Service implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, PlayerApi.Listener {
    public static final int zero = 0;
    /**
     * Declared as PlayerEngine but cast to ExoPlayerImpl or SeekablePlayer at each use. It is
     * replaced with a new instance on every play intent.
     */
    public PlayerEngine player;
    public MediaSessionCompat mediaSession;
    public MediaSessionConnector mediaSessionConnector;
    public PlayerNotificationManager notificationManager;
    public DataSource.Factory dataSourceFactory;
    public ExtractorsFactory extractorsFactory;
    public boolean pausedByFocusLoss;
    /**
     * Returned from onBind. LocalBinder declares no members, so binding clients get only the
     * connection itself.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Cleared only by stopForegroundState. It guards against calling stopForeground when the
     * service is not in the foreground.
     */
    public boolean isForeground = false;
    /**
     * Handed to the player as its media source and mutated from the EventBus handlers. Code that
     * touches holders directly locks on this object.
     */
    public Playlist playlist = new Playlist();
    /**
     * Last playback state reported by the player listener. refreshPlaybackState reads this cached
     * value instead of querying the player, and 1 (idle) is the starting value.
     */
    public int playbackState = 1;
    /**
     * Last playWhenReady value reported by the player. Together with playbackState it selects the
     * state that refreshPlaybackState posts.
     */
    public boolean playWhenReady = false;
    /**
     * Uses the Looper of the thread that constructs the service, so positionUpdater runs on that
     * thread.
     */
    public Handler handler = new Handler();
    /**
     * Scheduled and rescheduled only through postPlaybackEvent, and removed again in onDestroy.
     */
    public Runnable positionUpdater = new PositionUpdater(this, 0);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Prevents the same subscriber from being registered twice if onCreate runs again for this
        // instance.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        try {
            mediaSession = new MediaSessionCompat(this, this.getPackageName());
            mediaSessionConnector = new MediaSessionConnector(mediaSession);
            // player is still null here. onStartCommand attaches each newly built player to both
            // the connector and the notification manager.
            mediaSessionConnector.setPlayer(player);
            // Replace the queue navigator and keep it registered as a command receiver
            MediaSessionCallback sessionCallback = new MediaSessionCallback(UniversityPromotedJournal.this);
            // Installing sessionCallback drops the previous navigator from commandReceivers first,
            // so the old one no longer gets custom commands. The contains check keeps
            // sessionCallback from being added twice.
            MediaSessionConnector.QueueNavigator currentNavigator = mediaSessionConnector.queueNavigator;
            if (currentNavigator != sessionCallback) {
                if (currentNavigator != null) {
                    mediaSessionConnector.commandReceivers.remove(currentNavigator);
                }
                mediaSessionConnector.queueNavigator = sessionCallback;
                if (!mediaSessionConnector.commandReceivers.contains(sessionCallback)) {
                    mediaSessionConnector.commandReceivers.add(sessionCallback);
                }
            }
            mediaSession.setActive(true);
            NotificationPolicy customPolicy = new NotificationPolicy(this);
            // 38473 is also the id cancelled in onDestroy, so the two values must stay equal for
            // the notification to be removed.
            notificationManager = new PlaybackNotificationManager(this, ResourceStrings.getString(this, R.string.common__playback_notification_channel), 38473, new ArtworkListener(), customPolicy, new NotificationActionListener(this));
            notificationManager.setPlayer(player);
            // Each option only rebuilds the notification when its value changes
            if (!notificationManager.useChronometer) {
                notificationManager.useChronometer = true;
                notificationManager.invalidate();
            }
            if (notificationManager.rewindEnabled) {
                notificationManager.rewindEnabled = false;
                notificationManager.invalidate();
            }
            if (notificationManager.fastForwardEnabled) {
                notificationManager.fastForwardEnabled = false;
                notificationManager.invalidate();
            }
            if (notificationManager.stopEnabled) {
                notificationManager.stopEnabled = false;
                notificationManager.invalidate();
            }
            if (!notificationManager.colorized) {
                notificationManager.colorized = true;
                notificationManager.invalidate();
            }
            if (notificationManager.priority != 2) {
                notificationManager.priority = 2;
                notificationManager.invalidate();
            }
            if (notificationManager.smallIconId != android.R.drawable.ic_media_play) {
                notificationManager.smallIconId = android.R.drawable.ic_media_play;
                notificationManager.invalidate();
            }
            // Passing the session token links the notification's controls to this media session.
            // Like the options above, it only invalidates when the token differs.
            MediaSessionCompat.Token sessionToken = mediaSession.getSessionToken();
            if (!Util.areEqual(notificationManager.mediaSessionToken, sessionToken)) {
                notificationManager.mediaSessionToken = sessionToken;
                notificationManager.invalidate();
            }
        } catch (Exception e) {
            // A failure part way leaves the later fields null. onDestroy tolerates this through
            // its null checks on notificationManager and mediaSession.
            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Publishes the current item with the state chosen by refreshPlaybackState, then restarts the
     * position timer. Removing the callback before posting keeps at most one positionUpdater
     * pending, due 2000 ms after the latest event.
     */
    public final void postPlaybackEvent(int state) {
        try {
            EventBus.getDefault().post(new PlaybackStateEvent(getCurrentItem(), state));
            handler.removeCallbacks(positionUpdater);
            handler.postDelayed(positionUpdater, 2000L);
        } catch (Exception e) {
        }
    }

    /**
     * The isForeground check makes repeated calls harmless. Only the first call after entering the
     * foreground calls stopForeground.
     */
    public void stopForegroundState(boolean removeForeground) {
        if (isForeground) {
            stopForeground(removeForeground);
            isForeground = false;
        }
    }

    @Override
    public void onDestroy() {
        stopForegroundState(true);
        try {
            if (handler != null)
                handler.removeCallbacks(positionUpdater);
            // Detaching first means the notification manager no longer references the player that
            // is shut down on the next line.
            if (notificationManager != null)
                notificationManager.setPlayer(null);
            if (player != null)
                ((ExoPlayerImpl) player).shutdown();
            player = null;
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
                audioManager.abandonAudioFocus(this);
            if (mediaSession != null) {
                mediaSession.release();
            }
            NotificationManagerCompat.from(this).cancel(38473);
            EventBus.getDefault().unregister(this);
            // Add and remove events compare their playlistId against this session value, so after
            // teardown they match only if they carry -1.
            PlaylistSession.getInstance().playlistId = -1L;
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        this.playWhenReady = playWhenReady;
        refreshPlaybackState();
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        refreshPlaybackState();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        this.playbackState = state;
        refreshPlaybackState();
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        try {
            error.getMessage();
            // The index is read before removal so the seek can return to the same slot. Example:
            // [A, B, C] with B failing at index 1 becomes [A, C], size 2 > 1, so the seek goes to
            // index 1, which is C.
            if (((SeekablePlayer) player).hasNextMediaItem()) {
                int currentIndex = ((SeekablePlayer) player).currentItemIndex();
                playlist.removeMediaSource(((SeekablePlayer) player).currentItemIndex());
                ((ExoPlayerImpl) player).setMediaSource(playlist);
                ((ExoPlayerImpl) player).prepare();
                if (playlist.getSize() > currentIndex) {
                    ((SeekablePlayer) player).seekTo(currentIndex, -1L);
                } else {
                    if (playlist.getSize() > 0) {
                        ((SeekablePlayer) player).seekTo(0, -1L);
                    } else {
                        ((ExoPlayerImpl) player).stopPlayback(true);
                    }
                }
                ((SeekablePlayer) player).seekTo(playlist.getSize() > currentIndex ? currentIndex : 0, -1L);
            } else {
                // No next item exists here. After removing the current one, any remaining items
                // are played from index 0 with playWhenReady set explicitly.
                playlist.removeMediaSource(((SeekablePlayer) player).currentItemIndex());
                if (playlist.getSize() > 0) {
                    ExoPlayerImpl playerImpl = (ExoPlayerImpl) player;
                    playerImpl.checkThread();
                    playerImpl.setMediaSource(playlist);
                    playerImpl.prepare();
                    ((SeekablePlayer) player).seekTo(0, -1L);
                    ((ExoPlayerImpl) player).setPlayWhenReady(true);
                } else {
                    ((ExoPlayerImpl) player).stopPlayback(true);
                }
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
                        // Resumes only if a transient loss caused the pause and the player is not
                        // already set to play. The volume is restored to 1.0 in either case, which
                        // undoes any ducking.
                        if (pausedByFocusLoss && !((ExoPlayerImpl) player).getPlayWhenReady())
                            ((ExoPlayerImpl) player).setPlayWhenReady(true);
                        ((ExoPlayerImpl) player).setVolume(1.0F);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (player != null) {
                        // Pausing on loss is skipped when the preference is false. The preference
                        // defaults to true when it has never been stored.
                        if (((ExoPlayerImpl) player).getPlayWhenReady() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ResourceStrings.getString(this, R.string.key_pause_on_focus_loss), true)) {
                            ((ExoPlayerImpl) player).setPlayWhenReady(false);
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (player != null) {
                        if (((ExoPlayerImpl) player).getPlayWhenReady() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ResourceStrings.getString(this, R.string.key_pause_on_focus_loss), true)) {
                            ((ExoPlayerImpl) player).setPlayWhenReady(false);
                            // The flag is set after pausing because refreshPlaybackState clears it
                            // whenever playWhenReady is false.
                            pausedByFocusLoss = true;
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null) {
                        ((ExoPlayerImpl) player).setVolume(0.3F);
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when no AudioManager is available, because 0 then compares unequal to
     * AUDIOFOCUS_REQUEST_GRANTED, or when the request is not granted. An exception leaves the
     * initial true.
     */
    public boolean requestAudioFocus() {
        boolean result = true;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if ((audioManager != null ? audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) : 0) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                result = false;
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(AddToPlaylistEvent event) {
        try {
            if (isPlaybackActive() && playlist != null && event.playlistId == PlaylistSession.getInstance().playlistId) {
                LocalMediaItem localMedia = MediaRepository.getInstance().getLocalItem(this, 0, event.item.id);
                if (localMedia == null) {
                    // Without a local copy, a minimal item is built from the event's title and id,
                    // with a null uri and sequence -1. The PlaylistItem constructor then leaves
                    // hasArtworkUri false.
                    localMedia = new LocalMediaItem(event.item.title, null, event.item.id, -1);
                }
                // addItem always inserts at index 0, so the added item becomes the first entry.
                addItem(new PlaylistItem(localMedia, this));
            }
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent event) {
        try {
            if (isPlaybackActive() && playlist != null) {
                // isNew is false when event.result is null. The else branch also requires a
                // non-null result, so a null result changes nothing.
                boolean isNew = event.result != null && indexOfItemId(event.result.id) == -1;
                if (isNew) {
                    addItem(new PlaylistItem(MediaRepository.getInstance().getLocalItem(this, 0, event.result.id), this));
                } else if (getCurrentItem() != null && event.result != null) {
                    // The playing item is left untouched. Any other match is removed and
                    // reinserted at its old index, so [A, B, C] with B downloaded stays [A, B, C]
                    // but B now comes from the repository's local item.
                    if (!getCurrentItem().mediaId.equals(event.result.id)) {
                        insertItem(removeItemById(event.result.id), new PlaylistItem(MediaRepository.getInstance().getLocalItem(this, 0, event.result.id), this));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent event) {
        // Unlike the other handlers, this one does not require active playback or a matching
        // playlist id, so a deletion of type 0 removes the item from whatever is loaded.
        if (event.type == 0 && playlist != null) {
            try {
                removeItemById(event.item.id);
            } catch (Exception e) {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent event) {
        try {
            if (isPlaybackActive() && playlist != null && event.playlistId == PlaylistSession.getInstance().playlistId) {
                removeItemById(event.mediaId);
            }
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MoveItemEvent event) {
        if (playlist != null) {
            if (playlist.getSize() > event.fromIndex && playlist.getSize() > event.toIndex && PlaylistSession.getInstance().playlistId == event.playlistId) {
                int fromIndex = event.fromIndex;
                int toIndex = event.toIndex;
                // Move the holder and tell the playback thread about the move
                synchronized (playlist) {
                    Handler playbackHandler = playlist.playbackHandler;
                    List<Playlist.SourceHolder> holders = playlist.holders;
                    // Remove-then-insert shifts the items in between. Example: [A, B, C, D] from 1
                    // to 3 gives [A, C, D] after the removal and [A, C, D, B] after the insert.
                    holders.add(toIndex, holders.remove(fromIndex));
                    if (playbackHandler != null) {
                        Playlist.Callback callback = playlist.createCallback(null, null);
                        // Message 2 carries the same from and to indices, so the playback thread
                        // applies the identical move to its own state.
                        playbackHandler.obtainMessage(2, new Playlist.MessageData(fromIndex, Integer.valueOf(toIndex), callback)).sendToTarget();
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("play")) {
            Bundle playExtras = intent.getBundleExtra("play");
            try {
                // The old player is shut down before initPlayer replaces the field, so two engines
                // never hold the playlist at once.
                if (player != null) {
                    ((ExoPlayerImpl) player).shutdown();
                }
                initPlayer();
                mediaSessionConnector.setPlayer(player);
                notificationManager.setPlayer(player);
                String mediaId = playExtras.getString(ResourceStrings.getString(this, R.string.key_extra_media_id));
                String defaultMediaId = playExtras.getString(ResourceStrings.getString(this, R.string.key_extra_default_media_id));
                // Copies the session's items so that later changes to PlaylistSession.items cannot
                // affect the rebuild below.
                ArrayList<PlaylistItem> currentPlaylist = new ArrayList<>(PlaylistSession.getInstance().items);
                synchronized (playlist) {
                    int size = playlist.getSize();
                    synchronized (playlist) {
                        // Empties the playlist in a single range removal before refilling it, so
                        // the new playback starts from only the session's items.
                        playlist.removeMediaSourceRange(0, size, null, null);
                    }
                }
                restorePlaylist(currentPlaylist);
                // Falls back to the default id when the requested one is missing. If both are
                // missing, Math.max turns -1 into index 0.
                int currentMediaIndex = indexOfItemId(mediaId);
                if (currentMediaIndex == -1)
                    currentMediaIndex = indexOfItemId(defaultMediaId);
                ((ExoPlayerImpl) player).setMediaSource(playlist);
                ((ExoPlayerImpl) player).prepare();
                // If seeking to the found index throws, playback starts from the first item
                // instead.
                try {
                    ((SeekablePlayer) player).seekTo(Math.max(0, currentMediaIndex), -9223372036854775807L);
                } catch (Exception e) {
                    ((SeekablePlayer) player).seekTo(0, -9223372036854775807L);
                }
                // Playback only starts when focus is granted. Otherwise the player stays prepared
                // and paused.
                if (requestAudioFocus()) {
                    ((ExoPlayerImpl) player).setPlayWhenReady(true);
                }
            } catch (Exception e) {
                // Any failure during setup stops the service and shows the exception message in a
                // long toast.
                ServiceUtils.stopSafely(this);
                AppToast.make(this, e.getMessage(), 1).toast.show();
            }
        }
        if (intent != null) {
            if (mediaSession != null) {
                MediaButtonReceiver.handleIntent(mediaSession, intent);
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // a new intent is sent.
        return START_NOT_STICKY;
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences.getInt(ResourceStrings.getString(this, R.string.key_pref_active_repeat), 2) != repeatMode) {
                sharedPreferences.edit().putInt(ResourceStrings.getString(this, R.string.key_pref_active_repeat), repeatMode).apply();
                // 0 = repeat off, 2 = repeat all, otherwise repeat one
                AppToast.make(this, (repeatMode == 0 ? ResourceStrings.getString(this, R.string.common__repeat_off) : repeatMode == 2 ? ResourceStrings.getString(this, R.string.common__repeat_on) : ResourceStrings.getString(this, R.string.common__repeat_one)), 0).toast.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences.getBoolean(ResourceStrings.getString(this, R.string.key_pref_active_shuffle), false) != shuffleModeEnabled) {
                sharedPreferences.edit().putBoolean(ResourceStrings.getString(this, R.string.key_pref_active_shuffle), shuffleModeEnabled).apply();
                AppToast.make(this, (shuffleModeEnabled ? ResourceStrings.getString(this, R.string.common__shuffle_on) : ResourceStrings.getString(this, R.string.common__shuffle_off)), 0).toast.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    /**
     * True only while the player is buffering or ready and set to play. Example: a paused but
     * ready player returns false, so add and remove events are ignored while paused.
     */
    public boolean isPlaybackActive() {
        // 4 = ended, 1 = idle
        return player != null && ((ExoPlayerImpl) player).getPlaybackState() != 4 && ((ExoPlayerImpl) player).getPlaybackState() != 1 && ((ExoPlayerImpl) player).getPlayWhenReady();
    }

    /**
     * Maps the cached player state to the state posted to subscribers. Example: state 3 with
     * playWhenReady false posts 4 (paused while ready), while state 3 with playWhenReady true
     * requests focus and posts 3.
     */
    public void refreshPlaybackState() {
        try {
            // Player states: 1 = idle, 2 = buffering, 3 = ready, 4 = ended
            if (playbackState == 3 && playWhenReady) {
                requestAudioFocus();
                postPlaybackEvent(3);
            } else if (playbackState == 2) {
                postPlaybackEvent(2);
            } else if (playbackState == 3) {
                postPlaybackEvent(4);
            } else {
                postPlaybackEvent(1);
            }
            // Any idle, ended or paused state forgets a pending focus-loss resume, so a later
            // focus gain will not restart playback the user stopped.
            if (playbackState == 1 || playbackState == 4 || !playWhenReady) {
                this.pausedByFocusLoss = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a media source for one item and places it at the given index. Callers use the index
     * returned by removeItemById to put a rebuilt item back where it was.
     */
    public final void insertItem(int sequence, PlaylistItem playlistItem) {
        ensureInitialized();
        androidx.activity.result.a_2 periodFactory = new androidx.activity.result.a_2(extractorsFactory, 10);
        com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
        DefaultLoadErrorPolicy loadErrorPolicy = new DefaultLoadErrorPolicy();
        MediaItem.MediaItemBuilder builder = MediaItem.fromUri(playlistItem.getUri()).buildUpon();
        // Storing the PlaylistItem as the tag is what indexOfItemId, removeItemById and
        // getCurrentItem read back to identify entries.
        builder.tag = playlistItem;
        MediaItem mediaItem = builder.build();
        Objects.requireNonNull(mediaItem.localConfiguration);
        MediaItem.DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration;
        com.google.android.exoplayer2.drm.f drmSessionManager;
        // DRM is only resolved for items that carry a DRM configuration on API 18+
        if (drmConfiguration != null && Util.SDK_INT >= 18) {
            synchronized (drmProvider.a) {
                if (!Util.areEqual(drmConfiguration, drmProvider.b)) {
                    drmProvider.b = drmConfiguration;
                    drmProvider.c = drmProvider.a(drmConfiguration);
                }
                drmSessionManager = drmProvider.c;
                Objects.requireNonNull(drmSessionManager);
            }
        } else {
            drmSessionManager = com.google.android.exoplayer2.drm.f.a;
        }
        playlist.addMediaSource(sequence, new PlaylistMediaPeriodRequest(mediaItem, dataSourceFactory, periodFactory, drmSessionManager, loadErrorPolicy, 1048576, null));
    }

    /**
     * Same construction as insertItem, but the item always goes to index 0, at the front of the
     * playlist.
     */
    public final void addItem(PlaylistItem playlistItem) {
        ensureInitialized();
        androidx.activity.result.a_2 periodFactory = new androidx.activity.result.a_2(extractorsFactory, 10);
        com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
        DefaultLoadErrorPolicy loadErrorPolicy = new DefaultLoadErrorPolicy();
        MediaItem.MediaItemBuilder builder = MediaItem.fromUri(playlistItem.getUri()).buildUpon();
        builder.tag = playlistItem;
        MediaItem mediaItem = builder.build();
        Objects.requireNonNull(mediaItem.localConfiguration);
        MediaItem.DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration;
        com.google.android.exoplayer2.drm.f drmSessionManager;
        if (drmConfiguration != null && Util.SDK_INT >= 18) {
            synchronized (drmProvider.a) {
                if (!Util.areEqual(drmConfiguration, drmProvider.b)) {
                    drmProvider.b = drmConfiguration;
                    drmProvider.c = drmProvider.a(drmConfiguration);
                }
                drmSessionManager = drmProvider.c;
                Objects.requireNonNull(drmSessionManager);
            }
        } else {
            drmSessionManager = com.google.android.exoplayer2.drm.f.a;
        }
        playlist.addMediaSource(0, new PlaylistMediaPeriodRequest(mediaItem, dataSourceFactory, periodFactory, drmSessionManager, loadErrorPolicy, 1048576, null));
    }

    /**
     * Appends each item at the current end under the playlist lock, so the playlist keeps the
     * list's order.
     */
    public final void restorePlaylist(ArrayList<PlaylistItem> playlistItems) {
        for (PlaylistItem playlistItem : playlistItems) {
            ensureInitialized();
            androidx.activity.result.a_2 periodFactory = new androidx.activity.result.a_2(extractorsFactory, 10);
            com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
            DefaultLoadErrorPolicy loadErrorPolicy = new DefaultLoadErrorPolicy();
            MediaItem.MediaItemBuilder builder = MediaItem.fromUri(playlistItem.getUri()).buildUpon();
            builder.tag = playlistItem;
            MediaItem mediaItem = builder.build();
            Objects.requireNonNull(mediaItem.localConfiguration);
            MediaItem.DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration;
            com.google.android.exoplayer2.drm.f drmSessionManager;
            if (drmConfiguration != null && Util.SDK_INT >= 18) {
                synchronized (drmProvider.a) {
                    if (!Util.areEqual(drmConfiguration, drmProvider.b)) {
                        drmProvider.b = drmConfiguration;
                        drmProvider.c = drmProvider.a(drmConfiguration);
                    }
                    drmSessionManager = drmProvider.c;
                    Objects.requireNonNull(drmSessionManager);
                }
            } else {
                drmSessionManager = com.google.android.exoplayer2.drm.f.a;
            }
            PlaylistMediaPeriodRequest mediaSource = new PlaylistMediaPeriodRequest(mediaItem, dataSourceFactory, periodFactory, drmSessionManager, loadErrorPolicy, 1048576, null);
            synchronized (playlist) {
                playlist.addMediaSource(playlist.holders.size(), mediaSource);
            }
        }
    }

    /**
     * Removes only the first entry whose tag has a matching mediaId and returns its former index.
     * It returns -1 when nothing matches or an exception interrupts the scan, and entries with a
     * null tag are skipped.
     */
    public final int removeItemById(String mediaId) {
        ensureInitialized();
        try {
            for (int i = 0; i < playlist.getSize(); i++) {
                PlaylistItem timelineItem = (PlaylistItem) ((PlaylistElement) playlist.getMediaSource(i)).getMediaItem().localConfiguration.tag;
                if (timelineItem != null) {
                    if (timelineItem.mediaId.equals(mediaId)) {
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

    /**
     * Linear scan over the playlist by tag mediaId. It returns the first match, or -1 when none is
     * found or an exception occurs.
     */
    public final int indexOfItemId(String mediaId) {
        try {
            for (int i = 0; i < playlist.getSize(); i++) {
                PlaylistItem timelineItem = (PlaylistItem) ((PlaylistElement) playlist.getMediaSource(i)).getMediaItem().localConfiguration.tag;
                if (timelineItem != null) {
                    if (timelineItem.mediaId.equals(mediaId)) {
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
     * Creates each factory at most once. Every media source built afterwards shares the same
     * extractor and data source factories.
     */
    public final void ensureInitialized() {
        if (extractorsFactory == null) {
            extractorsFactory = new DefaultExtractorsFactory();
        }
        if (dataSourceFactory == null) {
            dataSourceFactory = new PlaybackMediaSourceFactory(this, ResourceStrings.getString(this, R.string.common__app_user_agent), null);
        }
    }

    public final void initPlayer() {
        // Builds a new engine, enables its wake, wifi and becoming-noisy handling, registers this
        // service as a listener and then restores the saved shuffle and repeat settings.
        PlayerEngine.Builder builder = new PlayerEngine.Builder(this);
        // A builder can produce only one player: a second build on the same builder fails this
        // state check.
        Assertions.checkState(!builder.buildCalled);
        builder.buildCalled = true;
        ExoPlayerImpl playerImpl = new ExoPlayerImpl(builder, null);
        player = playerImpl;
        playerImpl.checkThread();
        playerImpl.wakeLockManager.setEnabled(true);
        playerImpl.wifiLockManager.setEnabled(true);
        ExoPlayerImpl createdPlayer = (ExoPlayerImpl) player;
        createdPlayer.checkThread();
        if (!createdPlayer.released)
            createdPlayer.becomingNoisyManager.setEnabled(true);
        ((ExoPlayerImpl) player).setVolume(1.0F);
        ((ExoPlayerImpl) player).listeners.add(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ((ExoPlayerImpl) player).setShuffleModeEnabled(sharedPreferences.getBoolean(ResourceStrings.getString(this, R.string.key_pref_active_shuffle), false));
        ((ExoPlayerImpl) player).setRepeatMode(sharedPreferences.getInt(ResourceStrings.getString(this, R.string.key_pref_active_repeat), 2));
    }

    /**
     * Returns the tag of the item at the player's current index. It returns null when there is no
     * player, no playlist, or the lookup fails.
     */
    public PlaylistItem getCurrentItem() {
        if (player != null) {
            int currentIndex = ((SeekablePlayer) player).currentItemIndex();
            try {
                if (playlist != null) {
                    return (PlaylistItem) ((PlaylistElement) playlist.getMediaSource(currentIndex)).getMediaItem().localConfiguration.tag;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onPositionDiscontinuity(@NonNull PlayerApi.PositionInfo oldPosition, @NonNull PlayerApi.PositionInfo newPosition, int reason) {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onEvents(PlayerApi player, PlayerApi.PlayerEvents events) {

    }

    @Override
    public void onAvailableCommandsChanged(PlayerApi.AvailableCommands availableCommands) {

    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {

    }

    @Override
    public void onCues(CueGroup cueGroup) {

    }

    @Override
    public void onCues(List cues) {

    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {

    }

    @Override
    public void onVolumeChanged(float volume) {

    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    /**
     * Has no methods, so clients that bind get a connection but no direct handle to the service.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Serializable description of one playlist entry. It is stored as the media item tag and also
     * carried in PlaylistSession's list of items.
     */
    public static class PlaylistItem implements Serializable {
        public String uriString;
        public boolean hasArtworkUri;
        /**
         * Transient because Uri is not serializable. writeObject and readObject carry it as its
         * string form instead.
         */
        public transient Uri artworkUri;
        public String mediaId;
        public String title;
        public String album;
        public String subtitle;
        public int sequence;
        public String artist;
        public String songTitle;

        /**
         * Builds an entry from a remote result. Paths that begin with the save prefix are used as
         * they are, and any other path gets the app URL prepended.
         */
        public PlaylistItem(ResultData resultData, Context context) {
            this.sequence = resultData.sequence;
            this.title = resultData.title;
            this.album = resultData.album;
            this.mediaId = resultData.id;
            this.uriString = resultData.path.startsWith(ResourceStrings.getString(context, R.string.common__save_prefix)) ? resultData.path : ResourceStrings.getString(context, R.string.app__url) + resultData.path;
            this.subtitle = resultData.subtitle;
            try {
                // A downloaded result whose local uri is readable gets that uri as artworkUri.
                // getUri then returns it in place of uriString.
                if (resultData.downloaded) {
                    LocalMediaItem localMediaItem = MediaRepository.getInstance().getLocalItem(context, 0, resultData.id);
                    if (resultData.downloaded && localMediaItem != null) {
                        if (localMediaItem.uri != null) {
                            if (UriUtils.isReadable(context, localMediaItem.uri)) {
                                this.hasArtworkUri = true;
                                this.artworkUri = localMediaItem.uri;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            try {
                // Splits the title only when the separator occurs exactly once. For example, a
                // title of the form song, separator, artist gives songTitle = the trimmed first
                // part and artist = the trimmed second part. Otherwise both fields get the whole
                // title.
                if (StringUtils.countOccurrences(resultData.title, ResourceStrings.getString(context, R.string.common__display_by)) == 1) {
                    String[] keyValue = resultData.title.split(ResourceStrings.getString(context, R.string.common__display_by));
                    this.artist = keyValue[1].trim();
                    this.songTitle = keyValue[0].trim();
                } else {
                    this.songTitle = this.artist = resultData.title;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Builds an entry from a local item. uriString is formatted from its id, album is null and
         * the subtitle repeats the title.
         */
        public PlaylistItem(LocalMediaItem localMediaItem, Context context) {
            this.sequence = localMediaItem.sequence;
            this.title = localMediaItem.title;
            this.album = null;
            this.mediaId = localMediaItem.id;
            this.uriString = String.format(ResourceStrings.getString(context, R.string.app__url_media_local), localMediaItem.id);
            this.subtitle = localMediaItem.title;
            // Any non-null local uri is taken as artworkUri without the readability check used by
            // the other constructor.
            Uri artwork = localMediaItem.uri != null ? localMediaItem.uri : null;
            if (artwork != null) {
                this.hasArtworkUri = true;
                this.artworkUri = artwork;
            }
            try {
                if (StringUtils.countOccurrences(localMediaItem.title, ResourceStrings.getString(context, R.string.common__display_by)) == 1) {
                    String[] keyValue = localMediaItem.title.split(ResourceStrings.getString(context, R.string.common__display_by));
                    this.artist = keyValue[1].trim();
                    this.songTitle = keyValue[0].trim();
                } else {
                    this.songTitle = this.artist = localMediaItem.title;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Whenever hasArtworkUri is set, this returns artworkUri rather than the parsed uriString,
         * and that value becomes the media item's source.
         */
        public Uri getUri() {
            if (hasArtworkUri)
                return artworkUri;
            else
                return Uri.parse(uriString);
        }

        /**
         * Writes the transient uri as a string after the default fields. A null uri is written as
         * null.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(artworkUri != null ? artworkUri.toString() : null);
        }

        /**
         * Reads the string in the same order as writeObject wrote it, so a null uri comes back as
         * null.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            artworkUri = s != null ? Uri.parse(s) : null;
        }
    }

    /**
     * Given to the notification manager in onCreate. It decodes the icon drawable once at
     * construction and keeps it in largeIcon.
     */
    public class ArtworkListener implements PlayerNotificationManager.NotificationArtworkCallback {
        public Bitmap largeIcon;

        public ArtworkListener() {
            this.largeIcon = BitmapFactory.decodeResource(UniversityPromotedJournal.this.getResources(), R.drawable.icon);
        }

    }

}
