/*
 * Runs audio playback as an Android service. It builds a queue of progressive sources from
 * TrackInfo entries, drives a player created fresh on each "play" start command, and mirrors that
 * player into a media session and a playback notification. Player callbacks cache playWhenReady
 * and the playback state, and updatePlaybackState turns the pair into events posted on EventHub.
 * Event-bus handlers for added, removed, deleted, downloaded and moved tracks edit the shared
 * playlist during playback, finding entries by the TrackInfo stored as each media item's tag.
 * Audio focus changes pause, duck or resume the player, and repeat and shuffle choices persist in
 * default shared preferences so createPlayer can restore them.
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
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import bus.EventHub;
import bus.OnEvent;

import com.google.android.exoplayer2.metadata.Metadata;

import common.AddToPlaylistEvent;
import common.CustomActions;
import common.DataReaderFactory;
import common.DeletedEvent;
import common.DownloadedEvent;
import common.FileUtils;
import common.MoveEvent;
import common.NotificationCallbacks;
import common.PlaybackNotificationManager;
import common.PlaylistNavigator;
import common.RemoveFromPlaylistEvent;
import common.ResourceStrings;
import common.Song;
import common.TrackDatabase;
import common.TrackEntry;

import extractor.DefaultExtractors;
import extractor.ExtractorFactory;

import helpers.ServiceHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mediasession.SessionConnector;

import org.greenrobot.eventbus.ThreadMode;

import player.AudioPlayer;
import player.DeviceDetails;
import player.MediaEntry;
import player.MediaInfo;
import player.MediaTimeline;
import player.PlaybackError;
import player.PlaybackParams;
import player.PlayerBase;
import player.PlayerImpl;
import player.PlayerInterface;
import player.TrackGroups;

import source.ConcatSource;
import source.PlayableSource;
import source.ProgressiveSource;

import strings.StringHelper;

import text.CueList;

import toast.ToastHelper;

import trackselection.SelectionParams;

import upstream.DataReader;
import upstream.DefaultErrorPolicy;

import util.Checks;
import util.Utils;

import video.VideoDimensions;

/**
 * Serves as its own player listener, audio focus listener and event subscriber, so every state
 * change arrives through methods of this class and lands in the fields below.
 */
public class LiangEssaiAnd extends Service
        implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener,
        PlayerInterface.Listener {

    /**
     * Returned from onBind; LocalBinder declares no members, so bound clients receive only the
     * bare IBinder.
     */
    public final IBinder binder = new LocalBinder();
    public AudioPlayer player;
    /**
     * Queue shared by the event handlers and the player. Every media item's tag holds its
     * TrackInfo, and the id lookups depend on that. Code that edits its holders list directly
     * locks on this object first.
     */
    public ConcatSource playlist;
    /**
     * Last state received through onPlaybackStateChanged, using the 1 to 4 codes below; it starts
     * at 1 (idle).
     */
    public int playbackState;
    public boolean playWhenReady;
    public MediaSessionCompat mediaSession;
    /**
     * Set only when a transient focus loss paused playback, so regaining focus resumes just that
     * case. updatePlaybackState clears it once playback idles, ends or is paused.
     */
    public boolean resumeAfterFocusLoss;
    public DataReader.Factory mediaSourceFactory;
    public ExtractorFactory sourceDependencies;
    public com.google.android.exoplayer2.ui.h_2 notificationManager;
    public SessionConnector mediaSessionConnector;

    /**
     * Guards stopForegroundService so stopForeground runs only while this flag is set, after which
     * the flag is cleared.
     */
    public boolean isForeground;

    public LiangEssaiAnd() {
        isForeground = false;
        playlist = new ConcatSource();
        playbackState = 1;
        playWhenReady = false;
    }

    // Playback states: 1 idle, 2 buffering, 3 ready, 4 ended
    public boolean isPlaying() {
        // True only when a player exists, is neither idle nor ended, and wants to play, so a
        // buffering player with playWhenReady set counts as playing. Several event handlers use
        // this to ignore queue changes while nothing plays.
        return player != null && ((PlayerImpl) player).getPlaybackState() != 4
                && ((PlayerImpl) player).getPlaybackState() != 1
                && ((PlayerImpl) player).getPlayWhenReady();
    }

    public void updatePlaybackState() {
        try {
            // Maps the cached pair to the posted code: ready and playWhenReady posts 3, buffering
            // posts 2, ready but paused posts 4, and idle or ended posts 1. For example, state 3
            // with playWhenReady false skips the first branch and posts 4.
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
            // Once playback has stopped or been paused by any path, a later focus gain must not
            // restart it, so the resume flag is dropped.
            if ((playbackState == 1 || playbackState == 4)
                    || !playWhenReady) {
                resumeAfterFocusLoss = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Created at field initialisation, so it is bound to the looper of the thread that constructs
     * the service, which for a Service is the main thread.
     */
    public Handler handler = new Handler();
    public Runnable notificationUpdateTask = new com.cleversolutions.ads.mediation.c_2(this, 8);

    /**
     * Fallback queue index used when a seek target is missing or out of range.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Returns the index of the removed entry, or -1 when no entry matches or the scan throws.
     */
    public final int removeItemById(String itemId) {
        ensureInitialized();

        try {
            for (int i = 0; i < playlist.getSize(); i++) {
                // The cast expects each source to be a PlayableSource whose media item tag is the
                // TrackInfo attached when the source was built. A source without one fails here
                // and falls into the catch, which returns -1.
                TrackInfo item = (TrackInfo) ((PlayableSource) playlist.getSource(i)).getMediaItem().localConfig.tag;
                if (item != null && item.mediaId.equals(itemId)) {
                    // Only the first match is removed. Its index is returned so onDownloadedEvent
                    // can rebuild the entry in the same slot.
                    playlist.removeSource(i);
                    return i;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    public final void postPlaybackEvent(int playbackState) {
        try {
            EventHub.getDefault().post(new PlaybackStateEvent(getCurrentItem(), playbackState));
            // Removing the pending run before reposting means a burst of state changes runs the
            // task only once, 2000 ms after the last event.
            handler.removeCallbacks(notificationUpdateTask);
            handler.postDelayed(notificationUpdateTask, 2000);
        } catch (Exception ignored) {
        }
    }

    public void stopForegroundService(boolean remove_notification) {
        if (isForeground) {
            stopForeground(remove_notification);
            isForeground = false;
        }
    }

    public boolean requestAudioFocus() {
        boolean granted = true;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = 0;
            if (audioManager != null) {
                // Asks for lasting focus on the music stream. A null audio manager leaves result
                // at 0, which is not the granted code, so the method then returns false.
                result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                granted = false;
            }
        } catch (Exception ignored) {
        }
        return granted;
    }

    /**
     * Builds a fresh progressive source for one track and inserts it at the given queue position;
     * ensureInitialized must run first because both factories feed the source.
     */
    public final void insertItemAt(int index, TrackInfo item) {
        ensureInitialized();
        androidx.fragment.app.e_2 extractorFactory = new androidx.fragment.app.e_2(sourceDependencies, 6);
        com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
        DefaultErrorPolicy errorPolicy = new DefaultErrorPolicy();
        MediaEntry.Builder builder = MediaEntry.fromUri(item.getPlayUri()).buildUpon();
        // Attaching the TrackInfo as tag is what lets removeItemById, indexOfItemById and
        // getCurrentItem recover the track from a source later.
        builder.tag = item;
        MediaEntry mediaItem = builder.build();
        playlist.addSource(index, new ProgressiveSource(mediaItem, mediaSourceFactory, extractorFactory,
                drmProvider.b(mediaItem), errorPolicy, 1048576, null));
    }

    @OnEvent(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(AddToPlaylistEvent event) {
        try {
            // Acts only while playing and only when the event targets the playlist currently
            // loaded in PlayQueue; edits to other playlists leave the queue alone.
            if (isPlaying() && playlist != null && event.playlistId == PlayQueue.getInstance().playlistId) {
                TrackEntry info =
                        TrackDatabase.getInstance().findTrack(LiangEssaiAnd.this, 0, event.track.trackId);
                TrackEntry track;
                if (info != null) {
                    track = info;
                } else {
                    // A track missing from the database still gets an entry, built from the
                    // event's title and id with no file URI and number -1. The TrackInfo
                    // constructor then leaves hasLocalArt false and uses the formatted stream URI.
                    track = new TrackEntry(event.track.title, null, event.track.trackId, -1);
                }
                // appendItem inserts at index 0, so the new track goes to the head of the queue.
                appendItem(new TrackInfo(track, LiangEssaiAnd.this));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player != null) {
                        // Restarts only if a transient loss paused playback, then restores full
                        // volume after any ducking.
                        if (resumeAfterFocusLoss && !((PlayerImpl) player).getPlayWhenReady()) {
                            ((PlayerImpl) player).setPlayWhenReady(true);
                        }

                        ((PlayerImpl) player).setVolume(1.0f);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null) {
                        ((PlayerImpl) player).setVolume(0.3f);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // Pauses on permanent loss when the preference is enabled, with true as its
                    // default. The resume flag stays untouched, so a later gain does not restart
                    // playback.
                    if (player != null
                            && ((PlayerImpl) player).getPlayWhenReady()
                            && PreferenceManager
                            .getDefaultSharedPreferences(LiangEssaiAnd.this)
                            .getBoolean(ResourceStrings.get(LiangEssaiAnd.this,
                                    2131951988), true)) {
                        ((PlayerImpl) player).setPlayWhenReady(false);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (player != null
                            && ((PlayerImpl) player).getPlayWhenReady()
                            && PreferenceManager
                            .getDefaultSharedPreferences(LiangEssaiAnd.this)
                            .getBoolean(ResourceStrings.get(LiangEssaiAnd.this,
                                    2131951988), true)) {
                        ((PlayerImpl) player).setPlayWhenReady(false);
                        // updatePlaybackState clears this flag whenever playWhenReady is false, so
                        // it is set after the pause call rather than before it.
                        resumeAfterFocusLoss = true;
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same binder instance, created with the service.
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
            // Releases the MediaPlayer that reported completion; playback of the queue itself goes
            // through the player field.
            mp.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EventHub eventBus = EventHub.getDefault();
        // Checked first so repeated creation never registers the service twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        try {
            mediaSession = new MediaSessionCompat(this, getPackageName());

            mediaSessionConnector = new SessionConnector(mediaSession);
            // player is normally still null here; onStartCommand gives the connector and the
            // notification manager the new player after createPlayer.
            mediaSessionConnector.setPlayer(player);

            // Replace the connector's queue handler with the playlist navigator
            PlaylistNavigator navigator = new PlaylistNavigator(LiangEssaiAnd.this);
            // Any previous queue handler is dropped from the command receivers before the
            // navigator takes its place, and the navigator is added only once, so queue commands
            // reach just the navigator.
            SessionConnector.QueueHandler currentHandler = mediaSessionConnector.queueHandler;
            if (currentHandler != navigator) {
                if (currentHandler != null) {
                    mediaSessionConnector.commandReceivers.remove(currentHandler);
                }
                mediaSessionConnector.queueHandler = navigator;
                if (!mediaSessionConnector.commandReceivers.contains(navigator)) {
                    mediaSessionConnector.commandReceivers.add(navigator);
                }
            }
            mediaSession.setActive(true);

            NotificationCallbacks descriptionAdapter =
                    new NotificationCallbacks(LiangEssaiAnd.this);

            // Notification id 38473 is the same id that onDestroy cancels, so both must change
            // together.
            notificationManager =
                    new PlaybackNotificationManager(
                            this,
                            ResourceStrings.get(this, 2131952320),
                            38473,
                            new DefaultArtwork(null),
                            descriptionAdapter,
                            new CustomActions(LiangEssaiAnd.this));
            notificationManager.d(player);

            // Each setting only refreshes the notification when it actually changes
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
            // Compared with a null-tolerant equality check because the stored token may still be
            // null on first setup.
            if (!Utils.areEqual(notificationManager.u, sessionToken)) {
                notificationManager.u = sessionToken;
                notificationManager.b();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
    }

    @OnEvent(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent deletedEvent) {
        // Only deletions of kind 0 touch the queue; other kinds are ignored.
        if (deletedEvent.kind == 0 && playlist != null) {
            try {
                removeItemById(deletedEvent.track.trackId);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // Leaves the foreground state and removes its notification before anything below is torn
        // down.
        stopForegroundService(true);

        try {
            if (handler != null) {
                // Drops a pending delayed task so it cannot run against a destroyed service.
                handler.removeCallbacks(notificationUpdateTask);
            }

            if (notificationManager != null) {
                notificationManager.d(null);
            }

            if (player != null) {
                ((PlayerImpl) player).release();
            }
            // Nulling the field makes isPlaying return false and getCurrentItem return null for
            // any late event.
            player = null;

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }

            if (mediaSession != null) {
                mediaSession.release();
            }

            NotificationManagerCompat.from(this).cancel(38473);

            EventHub.getDefault().unregister(this);

            // Resetting the id to -1 stops playlist-scoped handlers from matching any real
            // playlist once the service is gone.
            PlayQueue.getInstance().playlistId = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }

        super.onDestroy();
    }

    @OnEvent(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent downloadedEvent) {
        try {
            if (isPlaying() && playlist != null) {
                // A downloaded song that is not queued yet is added. When it is already queued and
                // is not the track now playing, its entry is rebuilt so the new TrackInfo can pick
                // up the local file.
                boolean shouldAdd = downloadedEvent.song != null &&
                        indexOfItemById(downloadedEvent.song.songId) == -1;
                if (shouldAdd) {
                    TrackEntry trackInfo = TrackDatabase.getInstance().findTrack(this, 0,
                            downloadedEvent.song.songId);
                    appendItem(new TrackInfo(trackInfo, LiangEssaiAnd.this));
                } else if (getCurrentItem() != null && downloadedEvent.song != null
                        && !getCurrentItem().mediaId.equals(downloadedEvent.song.songId)) {
                    // The song is known to be queued in this branch, so removeItemById returns its
                    // real index. For example, a song at index 3 is removed and a source built
                    // from the database entry is inserted back at 3.
                    insertItemAt(removeItemById(downloadedEvent.song.songId), new TrackInfo(
                            TrackDatabase.getInstance().findTrack(this, 0, downloadedEvent.song.songId),
                            LiangEssaiAnd.this));
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaEntry mediaItem, int reason) {
        updatePlaybackState();
    }

    @OnEvent(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MoveEvent moveEvent) {
        // Both indices must be inside the queue and the event must target the loaded playlist;
        // otherwise the move is ignored.
        if (playlist == null || playlist.getSize() <= moveEvent.fromIndex
                || playlist.getSize() <= moveEvent.toIndex ||
                PlayQueue.getInstance().playlistId != moveEvent.playlistId) {
            return;
        }

        int fromIndex = moveEvent.fromIndex;
        int toIndex = moveEvent.toIndex;
        // Move the item in the playlist and tell the playback thread about it
        synchronized (playlist) {
            Handler sourceHandler = playlist.playbackHandler;
            List<ConcatSource.SourceHolder> holders = playlist.holders;
            // Reorders the holders in place. For example, moving from 1 to 3 in [A,B,C,D] removes
            // B to give [A,C,D], then inserts it at 3 to give [A,C,D,B].
            holders.add(toIndex, holders.remove(fromIndex));
            // The same move is sent to the playback handler as message code 2 with the original
            // indices, so the playback thread's view follows this list; with no handler there is
            // only the local list to update.
            if (sourceHandler != null) {
                ConcatSource.CompletionAction action = playlist.createCompletionAction(null, null);
                sourceHandler.obtainMessage(2,
                        new ConcatSource.MessageData(fromIndex, Integer.valueOf(toIndex), action)).sendToTarget();
            }
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Both this callback and onPlaybackStateChanged cache their value first, because
        // updatePlaybackState reads the cached pair rather than querying the player.
        this.playWhenReady = playWhenReady;
        updatePlaybackState();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        playbackState = state;
        updatePlaybackState();
    }

    @Override
    public void onPlayerError(@NonNull PlaybackError error) {
        try {
            error.getMessage();

            // The failing entry is dropped. When a later item exists, the index is kept so the
            // item that moves into the failed slot plays next.
            if (((PlayerBase) player).hasNextMediaItem()) {
                int currentIndex = ((PlayerBase) player).getCurrentIndex();

                playlist.removeSource(((PlayerBase) player).getCurrentIndex());
                ((PlayerImpl) player).setSource(playlist);
                ((PlayerImpl) player).prepare();

                // Example: an error at index 2 of 5 entries leaves 4 after removal, and 4 > 2 so
                // the seek goes to index 2, which is the former index 3.
                if (playlist.getSize() > currentIndex) {
                    ((PlayerBase) player).seekTo(currentIndex, -1L);
                } else if (playlist.getSize() > 0) {
                    ((PlayerBase) player).seekTo(0, -1L);
                } else {
                    ((PlayerImpl) player).stop(true);
                }

                ((PlayerBase) player).seekTo(
                        playlist.getSize() > currentIndex ? currentIndex : DEFAULT_VALUE, -1L);
            } else {
                // The failed entry was the last one. If others remain, playback restarts from the
                // first entry; otherwise the player is stopped.
                playlist.removeSource(((PlayerBase) player).getCurrentIndex());
                if (playlist.getSize() > 0) {
                    PlayerImpl impl = (PlayerImpl) player;
                    impl.checkThread();
                    impl.checkThread();
                    List list = Collections.singletonList(playlist);
                    impl.checkThread();
                    impl.setSources(list, true);
                    impl.prepare();
                    ((PlayerBase) player).seekTo(DEFAULT_VALUE, -1L);
                    ((PlayerImpl) player).setPlayWhenReady(true);
                } else {
                    ((PlayerImpl) player).stop(true);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @OnEvent(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent deleteEvent) {
        try {
            // Removes the track only while playing and only for the playlist currently loaded in
            // PlayQueue.
            if (isPlaying() && playlist != null && deleteEvent.playlistId == PlayQueue.getInstance().playlistId) {
                removeItemById(deleteEvent.trackId);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Writes and toasts only when the mode differs from the stored one, whose default is
            // 2. A player restored from this same value in createPlayer therefore causes no write
            // and no toast.
            if (preferences.getInt(ResourceStrings.get(this,
                    2131951976),
                    2) != repeatMode) {
                preferences.edit().putInt(ResourceStrings.get(this,
                        2131951976), repeatMode).apply();

                String message;
                // Mode 0 and mode 2 each have their own message; every other mode shares a third.
                if (repeatMode == 0) {
                    message = ResourceStrings.get(this, 2131951762);
                } else if (repeatMode == 2) {
                    message = ResourceStrings.get(this, 2131952149);
                } else {
                    message = ResourceStrings.get(this, 2131952416);
                }

                ToastHelper.make(LiangEssaiAnd.this, message, Toast.LENGTH_SHORT).toast.show();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Same pattern as repeat mode: the stored value defaults to false and only a real
            // change is saved and toasted.
            if (preferences.getBoolean(ResourceStrings.get(this,
                    2131951803),
                    false) != shuffleModeEnabled) {
                preferences.edit()
                        .putBoolean(ResourceStrings.get(this,
                                2131951803), shuffleModeEnabled)
                        .apply();

                ToastHelper.make(LiangEssaiAnd.this,
                        shuffleModeEnabled ? ResourceStrings.get(this, 2131951849) :
                                ResourceStrings.get(this, 2131951955),
                        Toast.LENGTH_SHORT).toast.show();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only intents carrying the "play" bundle rebuild playback; other intents skip
            // straight to media button handling.
            if (intent.hasExtra("play")) {
                Bundle bundle = intent.getBundleExtra("play");
                try {
                    if (player != null) {
                        ((PlayerImpl) player).release();
                    }

                    // Each play command replaces the player entirely, so the connector and
                    // notification manager must be handed the new instance right away.
                    createPlayer();
                    mediaSessionConnector.setPlayer(player);
                    notificationManager.d(player);

                    String currentId = bundle.getString(ResourceStrings.get(this,
                            2131952376));
                    String currentUrl = bundle.getString(ResourceStrings.get(this,
                            2131952234));
                    // Copies PlayQueue's tracks so later changes to that shared list do not affect
                    // this rebuild.
                    ArrayList<TrackInfo> exoNotificationItems = new ArrayList<>(PlayQueue.getInstance().tracks);

                    // Clear the playlist before refilling it
                    synchronized (playlist) {
                        // Empties the queue while holding the same lock that the append and move
                        // code take.
                        int size = playlist.getSize();
                        playlist.removeSourceRange(0, size, null, null);
                    }
                    // appendItems adds each track at the end, so the queue keeps PlayQueue's
                    // order: tracks [A,B,C] land at indices 0, 1 and 2.
                    appendItems(exoNotificationItems);
                    // Looks up the requested track by id first and then by URL. Both lookups
                    // compare against mediaId, and -1 means neither matched.
                    int trackIndex = indexOfItemById(currentId);
                    if (trackIndex == -1) {
                        trackIndex = indexOfItemById(currentUrl);
                    }
                    ((PlayerImpl) player).setSource(playlist);
                    ((PlayerImpl) player).prepare();

                    // max turns a -1 lookup result into index 0. If the seek throws, the fallback
                    // seeks to index 0.
                    try {
                        ((PlayerBase) player).seekTo(Math.max(DEFAULT_VALUE, trackIndex),
                                -9223372036854775807L);
                    } catch (Exception ignored) {
                        ((PlayerBase) player).seekTo(DEFAULT_VALUE, -9223372036854775807L);
                    }

                    // Playback starts only when focus is granted; otherwise the player stays
                    // prepared but paused.
                    if (requestAudioFocus()) {
                        ((PlayerImpl) player).setPlayWhenReady(true);
                    }
                } catch (Exception ex) {
                    // Any failure during the rebuild is reported to ServiceHelper and shown to the
                    // user with the exception message.
                    ServiceHelper.handleFailure(LiangEssaiAnd.this);
                    ToastHelper.make(LiangEssaiAnd.this, ex.getMessage(), Toast.LENGTH_LONG).toast.show();
                }
            }
        }

        if (intent != null) {
            if (mediaSession != null) {
                // Media button intents are forwarded whenever a session exists, whether or not a
                // play bundle was present.
                MediaButtonReceiver.handleIntent(mediaSession, intent);
            }
        }
        // Not sticky: if the system kills the service, it is not recreated unless a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Adds nothing to the base behaviour, so removing the task does not itself stop playback
        // here.
        super.onTaskRemoved(rootIntent);
    }

    public final void appendItem(TrackInfo item) {
        ensureInitialized();
        androidx.fragment.app.e_2 extractorFactory = new androidx.fragment.app.e_2(sourceDependencies, 6);
        com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
        DefaultErrorPolicy errorPolicy = new DefaultErrorPolicy();
        MediaEntry.Builder builder = MediaEntry.fromUri(item.getPlayUri()).buildUpon();
        builder.tag = item;
        MediaEntry mediaItem = builder.build();
        // The source goes in at index 0, ahead of every queued entry.
        playlist.addSource(0, new ProgressiveSource(mediaItem, mediaSourceFactory, extractorFactory,
                drmProvider.b(mediaItem), errorPolicy, 1048576, null));
    }

    /**
     * Builds one source per track and adds each at the current end of the holder list under the
     * playlist lock.
     */
    public final void appendItems(ArrayList<TrackInfo> items) {
        for (TrackInfo item : items) {
            ensureInitialized();
            androidx.fragment.app.e_2 extractorFactory = new androidx.fragment.app.e_2(sourceDependencies, 6);
            com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
            DefaultErrorPolicy errorPolicy = new DefaultErrorPolicy();
            MediaEntry.Builder builder = MediaEntry.fromUri(item.getPlayUri()).buildUpon();
            builder.tag = item;
            MediaEntry mediaItem = builder.build();
            ProgressiveSource source = new ProgressiveSource(mediaItem, mediaSourceFactory, extractorFactory,
                    drmProvider.b(mediaItem), errorPolicy, 1048576, null);
            synchronized (playlist) {
                playlist.addSource(playlist.holders.size(), source);
            }
        }
    }

    public final int indexOfItemById(String itemId) {
        try {
            // Same tag scan as removeItemById but read-only; returns -1 when nothing matches or
            // the scan throws.
            for (int i = 0; i < playlist.getSize(); i++) {
                TrackInfo item = (TrackInfo) ((PlayableSource) playlist.getSource(i)).getMediaItem().localConfig.tag;
                if (item != null && item.mediaId.equals(itemId)) {
                    return i;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    public TrackInfo getCurrentItem() {
        TrackInfo currItem = null;
        if (player != null) {
            // The player's current index is mapped back through the queue. Any failure, such as an
            // index with no source or a source without a TrackInfo tag, yields null.
            int currentIndex = ((PlayerBase) player).getCurrentIndex();
            try {
                if (playlist != null) {
                    currItem = (TrackInfo) ((PlayableSource) playlist.getSource(currentIndex)).getMediaItem().localConfig.tag;
                }
            } catch (Exception ignored) {
            }
        }
        return currItem;
    }

    public final void ensureInitialized() {
        // Created lazily and only once. Every source-building method calls this first so the
        // extractor and data reader factories exist.
        if (sourceDependencies == null) {
            sourceDependencies = new DefaultExtractors();
        }

        if (mediaSourceFactory == null) {
            mediaSourceFactory =
                    new DataReaderFactory(this,
                            ResourceStrings.get(this, 2131952556),
                            null);
        }
    }

    public final void createPlayer() {
        AudioPlayer.Builder builder = new AudioPlayer.Builder(this);
        // A builder may build only once; the check fails if it was already marked built.
        Checks.checkState(!builder.built);
        builder.built = true;
        PlayerImpl impl = new PlayerImpl(builder, null);
        player = impl;
        impl.checkThread();
        // Wake and Wi-Fi locks are enabled so playback can continue while the device sleeps.
        impl.wakeLock.setEnabled(true);
        impl.wifiLock.setEnabled(true);

        PlayerImpl created = (PlayerImpl) player;
        created.checkThread();
        // The noisy receiver is enabled only on a player that has not been released.
        if (!created.released) {
            created.noisyReceiver.setEnabled(true);
        }

        ((PlayerImpl) player).setVolume(1.0F);
        ((PlayerImpl) player).listeners.add(this);

        // Shuffle and repeat are restored from the same keys and defaults, false and 2, that the
        // change callbacks write.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ((PlayerImpl) player).setShuffleModeEnabled(
                preferences.getBoolean(ResourceStrings.get(this, 2131951803),
                        false));
        ((PlayerImpl) player).setRepeatMode(
                preferences.getInt(ResourceStrings.get(this, 2131951976),
                        2));
    }

    /**
     * The remaining listener callbacks are empty. Only media transition, play-when-ready, playback
     * state, error, repeat and shuffle callbacks affect this service.
     */
    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onTracksChanged(TrackGroups tracks) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onAvailableCommandsChanged(PlayerInterface.Commands availableCommands) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPositionDiscontinuity(@NonNull PlayerInterface.PositionInfo oldPosition,
                                        @NonNull PlayerInterface.PositionInfo newPosition, int reason) {

    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackError error) {

    }

    @Override
    public void onTimelineChanged(MediaTimeline timeline, int reason) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParams playbackParameters) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onVolumeChanged(float volume) {

    }

    @Override
    public void onCues(List list) {

    }

    @Override
    public void onCues(CueList cues) {

    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public void onEvents(PlayerInterface player, PlayerInterface.Events events) {

    }

    @Override
    public void onMediaMetadataChanged(MediaInfo mediaMetadata) {

    }

    @Override
    public void onVideoSizeChanged(VideoDimensions videoSize) {

    }

    @Override
    public void onDeviceInfoChanged(DeviceDetails deviceInfo) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public void onTrackSelectionParametersChanged(SelectionParams parameters) {

    }

    public class DefaultArtwork implements com.google.android.exoplayer2.ui.h_2.d_2 {

        public Bitmap bitmap;

        public DefaultArtwork(PlaylistNavigator exoNotificationListener) {
            // Decodes the bitmap resource once, when the notification manager is set up in
            // onCreate.
            bitmap = BitmapFactory.decodeResource(getResources(), 2131755008);
        }
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Queue entry stored as each media item's tag and carried in PlayQueue. It is Serializable,
     * with the Uri handled by hand in writeObject and readObject.
     */
    public static class TrackInfo implements Serializable {

        public int trackNumber;
        public String displayName;
        public String artist;
        public String firstPart;
        public String secondPart;
        public String mediaId;
        public String uriString;
        public String album;
        /**
         * Transient because android.net.Uri is not Serializable; writeObject and readObject carry
         * it as a string instead.
         */
        public transient Uri artUri;
        public boolean hasLocalArt;

        public TrackInfo(Song song, Context context) {
            this.trackNumber = song.number;
            this.displayName = song.title;
            this.album = song.album;
            this.mediaId = song.songId;
            // A URL that already starts with the first resource prefix is kept as is; any other
            // URL gets the second resource string prepended.
            this.uriString = ((song.url.startsWith(ResourceStrings.get(context,
                    2131952026))) ? song.url :
                    (ResourceStrings.get(context, 2131952090) + song.url));
            this.artist = song.artist;

            try {
                // A downloaded song whose database entry points to an existing file gets that file
                // URI, so getPlayUri returns the local file instead of the remote URL.
                if (song.downloaded) {
                    TrackEntry guestInfo = TrackDatabase.getInstance().findTrack(context, 0, song.songId);
                    if (song.downloaded && guestInfo != null && guestInfo.fileUri != null
                            && FileUtils.exists(context,
                            guestInfo.fileUri)) {
                        this.hasLocalArt = true;
                        this.artUri = guestInfo.fileUri;
                    }
                }
            } catch (Exception ignored) {

            }

            try {
                // When the separator string occurs exactly once, the title is split into trimmed
                // parts: "X<sep>Y" gives firstPart "X" and secondPart "Y". Any other count leaves
                // both parts as the whole title.
                if (StringHelper.countMatches(song.title, ResourceStrings.get(context,
                        2131952525)) == 1) {
                    String[] split = song.title.split(ResourceStrings.get(context,
                            2131952525));
                    secondPart = split[1].trim();
                    firstPart = split[0].trim();
                } else {
                    secondPart = firstPart = song.title;
                }
            } catch (Exception ignored) {

            }
        }

        public Uri getPlayUri() {
            // hasLocalArt decides the source: when it is set, artUri is played; otherwise
            // uriString is parsed.
            if (hasLocalArt) {
                return artUri;
            } else {
                return Uri.parse(uriString);
            }
        }

        public TrackInfo(TrackEntry info, Context context) {
            trackNumber = info.number;
            displayName = info.title;
            artist = info.title;
            mediaId = info.trackId;
            // The stream URI comes from formatting a resource template with the track id.
            uriString = String.format(ResourceStrings.get(context,
                    2131951707), info.trackId);
            album = null;

            // Unlike the Song constructor, this one does not check that the file exists; any
            // non-null file URI is used for playback.
            Uri artUri = info.fileUri != null ? info.fileUri : null;
            if (artUri != null) {
                hasLocalArt = true;
                this.artUri = artUri;
            }

            try {
                if (StringHelper.countMatches(info.title, ResourceStrings.get(context,
                        2131952525)) == 1) {
                    String[] split = info.title.split(ResourceStrings.get(context,
                            2131952525));
                    secondPart = split[1].trim();
                    firstPart = split[0].trim();
                } else {
                    secondPart = firstPart = info.title;
                }
            } catch (Exception ignored) {

            }
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            // Written after the default fields as a string or null; readObject must read in this
            // same order.
            out.writeObject(artUri != null ? artUri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            // A null string restores a null artUri, which keeps getPlayUri on uriString only when
            // hasLocalArt is also false.
            artUri = s != null ? Uri.parse(s) : null;
        }
    }
}
