/*
 * Runs background audio playback as an Android service that owns the player, the queue in the
 * playlist field, a media session and a media notification, and keeps them in step. onStartCommand
 * rebuilds the player and the queue from CurrentPlaylist whenever an intent carries a "play"
 * bundle, seeks to the requested track and starts once audio focus is granted. Player callbacks
 * store the latest state and play flag, and updatePlaybackState turns them into PlaybackStateEvent
 * objects passed to ob.c_2; repeat and shuffle changes go into shared preferences, which
 * createPlayer reads back. Subscriber methods edit the queue on playlist, download, delete and
 * move events, using lookups that read a QueueItem tag from each entry. onStartCommand relies on
 * the session connector and notification manager that onCreate builds.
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

import com.google.android.exoplayer2.metadata.Metadata;

import common.AddToPlaylistEvent;
import common.DataSourceFactory;
import common.DeletedEvent;
import common.DownloadStore;
import common.DownloadedEvent;
import common.DownloadedFile;
import common.FileUtils;
import common.MediaNotificationManager;
import common.MoveItemEvent;
import common.NotificationActionReceiver;
import common.NotificationListener;
import common.QueueNavigator;
import common.RemoveFromPlaylistEvent;
import common.Track;

import j0.e1_2;
import j0.g1_2;
import j0.h1_2;
import j0.s0_2;
import j0.t0_2;
import j0.u1_2;
import j0.v1_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import l1.f0_2;

import m2.m0_2;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the player listener h1_2.d_2 alongside the focus and MediaPlayer listeners; most
 * listener methods are empty, and only the item, state, error, play-flag, repeat and shuffle
 * callbacks do work.
 */
public class ElementsMarchTown extends Service
        implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, h1_2.d_2 {

    public static final int DEFAULT_VALUE;
    /**
     * One id serves both the notification built in onCreate and the one cancelled in onDestroy, so
     * both calls refer to the same notification.
     */
    private static final int notificationId = 38473;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * onBind returns this one binder to every client; LocalBinder declares no members of its own.
     */
    public final IBinder binder = new LocalBinder();
    public boolean isForeground = false;

    public MediaSessionCompat mediaSession;
    public k2.k_2.a_2 mediaSourceFactory;
    /**
     * Null until onStartCommand calls createPlayer; code that touches it either checks for null or
     * runs inside a try block.
     */
    public j0.p_2 player;
    public p0.a_2 mediaSessionConnector;
    public boolean pausedByFocus;
    /**
     * Created lazily by ensureFactories together with mediaSourceFactory; each method that builds
     * sources calls ensureFactories first, so neither is null when a source is built.
     */
    public q0.l extractorsFactory;
    public j2.i_2 notificationManager;
    /**
     * The queue that onStartCommand and onPlayerError hand to the player; the lookup methods read
     * a QueueItem back from each of its entries.
     */
    public l1.i_2 playlist = new l1.i_2();

    @Override
    public void onCues(List list) {

    }

    @Override
    public void onCues(y1.c_2 cueGroup) {

    }

    @Override
    public void onAvailableCommandsChanged(h1_2.b_2 availableCommands) {

    }

    @Override
    public void onMediaItemTransition(@Nullable s0_2 mediaItem, int reason) {
        // A new current item changes what getCurrentItem returns, so the stored state is posted
        // again with that item.
        updatePlaybackState();
    }

    /**
     * Last values from onPlaybackStateChanged and onPlayWhenReadyChanged; starting at 1 and false
     * makes the first update post state 1.
     */
    public int playbackState = 1;
    public boolean playWhenReady = false;

    /**
     * Maps the stored pair to the posted state: 3 with the play flag set posts 3 after asking for
     * focus, 2 posts 2, 3 without the flag posts 4, and anything else posts 1. For example state 4
     * with the flag set matches no earlier branch and posts 1.
     */
    public void updatePlaybackState() {
        try {
            if (playbackState == 3 && playWhenReady) {
                // The focus result is ignored here; the state is posted either way.
                requestAudioFocus();
                postPlaybackStateChange(3);
            } else if (playbackState == 2) {
                postPlaybackStateChange(2);
            } else if (playbackState == 3) {
                postPlaybackStateChange(4);
            } else {
                postPlaybackStateChange(1);
            }
            // a stopped or paused player forgets a pause caused by focus loss
            if (playbackState == 1 || playbackState == 4 || !playWhenReady) {
                pausedByFocus = false;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        playbackState = state;
        updatePlaybackState();
    }

    @Override
    public void onDeviceInfoChanged(j0.n_2 deviceInfo) {

    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public void onVolumeChanged(float volume) {

    }

    @Override
    public void onVideoSizeChanged(n2.m videoSize) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onEvents(h1_2 player, h1_2.c_2 events) {

    }

    @Override
    public void onMediaMetadataChanged(t0_2 mediaMetadata) {

    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onPlaybackParametersChanged(g1_2 playbackParameters) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onTimelineChanged(u1_2 timeline, int reason) {

    }

    @Override
    public void onTracksChanged(v1_2 tracks) {

    }

    /**
     * Recovers from a failed item instead of stopping: the entry at the current window index is
     * passed to L, and playback continues at the same index or at 0. Any exception during this
     * recovery is swallowed.
     */
    @Override
    public void onPlayerError(@NonNull e1_2 error) {
        try {
            error.getMessage();
            if (player.hasNext()) {
                // p keeps the failed index so playback resumes at whatever now sits in that slot.
                // With p = 2: if K() then returns 4 the player seeks to 2, if it returns 2 it
                // seeks to 0, and if it returns 0 the player is stopped.
                int p = player.getCurrentWindowIndex();
                playlist.L(player.getCurrentWindowIndex());
                player.a(playlist);
                player.prepare();
                if (playlist.K() > p) {
                    player.seekTo(p, -1L);
                } else if (playlist.K() > 0) {
                    player.seekTo(0, -1L);
                } else {
                    player.stop(true);
                }
                player.seekTo(playlist.K() > p ? p : 0, -1L);
            } else {
                // Just move on
                playlist.L(player.getCurrentWindowIndex());
                // With no next item the failed entry still goes through L, and when K() is
                // positive playback restarts at index 0 through r with the play flag forced on.
                if (playlist.K() > 0) {

                    player.r(playlist);
                    player.seekTo(0, -1L);
                    player.setPlayWhenReady(true);

                } else {
                    player.stop(true);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPlayerErrorChanged(@Nullable e1_2 error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPositionDiscontinuity(@NonNull h1_2.e_2 oldPosition, @NonNull h1_2.e_2 newPosition, int reason) {
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        this.playWhenReady = playWhenReady;
        updatePlaybackState();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Stores the mode and shows a toast only when it differs from the stored value (default 2,
        // the same default createPlayer uses), so a report that matches the stored value, such as
        // the one restored in createPlayer, stays silent. Modes 0 and 2 have their own messages;
        // every other value shares the third.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getInt(StringResolver.get(this, 2131952064), 2) != repeatMode) {
                prefs.edit().putInt(StringResolver.get(this, 2131952064), repeatMode).apply();
                String status;
                if (repeatMode == 0) {
                    status = StringResolver.get(this, 2131951873);
                } else if (repeatMode == 2) {
                    status = StringResolver.get(this, 2131951762);
                } else {
                    status = StringResolver.get(this, 2131951713);
                }
                za.b_2.a(this, status, Toast.LENGTH_SHORT).a.show();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Same compare-then-store rule as onRepeatModeChanged, with a default of false that
        // matches createPlayer's read of the same key.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean(StringResolver.get(this, 2131951774), false) != shuffleModeEnabled) {
                prefs.edit().putBoolean(StringResolver.get(this, 2131951774), shuffleModeEnabled).apply();
                za.b_2.a(this, shuffleModeEnabled ? StringResolver.get(this, 2131952396) : StringResolver.get(this, 2131952194), Toast.LENGTH_SHORT).a.show();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    /**
     * Created when the service object is constructed, so it posts to the looper of the
     * constructing thread; postPlaybackStateChange schedules stateUpdateTask on it and onDestroy
     * removes that task.
     */
    public Handler handler = new Handler();
    public Runnable stateUpdateTask = new androidx.appcompat.widget.c_2(this, 8);

    @Override
    public void onCreate() {
        super.onCreate();
        // k is called only when f returns false for this service; onDestroy calls m on the same
        // object.
        if (!ob.c_2.b().f(this)) {
            ob.c_2.b().k(this);
        }

        try {
            // Any error in this setup is printed and swallowed, which can leave later fields such
            // as notificationManager null; onDestroy checks them for null.
            mediaSession = new MediaSessionCompat(this, getPackageName());
            // setup the session connector
            mediaSessionConnector = new p0.a_2(mediaSession);
            // player has not been created at this point, so onStartCommand passes the new player
            // to e and to d again after createPlayer.
            mediaSessionConnector.e(player);
            QueueNavigator queueNavigator = new QueueNavigator(this);
            // Swaps the connector's j navigator for the queue navigator while keeping list d in
            // step: the old one leaves d, the new one is added once, and nothing changes if it is
            // already j.
            p0.a_2.g_2 currentNavigator = mediaSessionConnector.j;
            if (currentNavigator != queueNavigator) {
                if (currentNavigator != null) {
                    mediaSessionConnector.d.remove(currentNavigator);
                }
                mediaSessionConnector.j = queueNavigator;
                if (!mediaSessionConnector.d.contains(queueNavigator)) {
                    mediaSessionConnector.d.add(queueNavigator);
                }
            }
            mediaSession.setActive(true);
            // init the notifications
            NotificationListener notificationListener = new NotificationListener(this);
            NotificationActionReceiver actionReceiver = new NotificationActionReceiver(this);
            // The notification uses the id that onDestroy cancels; ArtworkLoader decodes its
            // bitmap once, here.
            notificationManager = new MediaNotificationManager(this, StringResolver.get(this, 2131952229), ElementsMarchTown.notificationId, new ArtworkLoader(null), notificationListener, actionReceiver);
            notificationManager.d(player);
            // each flag is changed only when it differs, followed by a refresh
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
            // The session token follows the same rule, but m0_2.a does the comparison in place of
            // a flag check.
            MediaSessionCompat.Token sessionToken = mediaSession.getSessionToken();
            if (!m0_2.a(notificationManager.u, sessionToken)) {
                notificationManager.u = sessionToken;
                notificationManager.b();
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releases the finished MediaPlayer; a null argument is ignored.
        if (mp != null) {
            mp.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only an intent carrying a "play" bundle rebuilds playback; any other intent goes
        // straight to handleIntent below.
        if (intent != null && intent.hasExtra("play")) {
            Bundle extras = intent.getBundleExtra("play");
            try {

                // The old player is released before a new one is built, and the new one is passed
                // to the connector and the notification manager so neither keeps the released
                // instance.
                if (player != null) {
                    player.release();
                }
                createPlayer();
                mediaSessionConnector.e(player);
                notificationManager.d(player);

                // Two ids are read from the bundle; the second is the fallback when the first
                // matches nothing in the rebuilt queue.
                String songUrl = extras.getString(StringResolver.get(this, 2131952121));
                String songTopUrl = extras.getString(StringResolver.get(this, 2131951857));
                // addItems iterates a copy of CurrentPlaylist's items, so later changes to that
                // list do not reach this loop.
                ArrayList<QueueItem> playlist = new ArrayList<>(CurrentPlaylist.getInstance().items);

                // wipe current playing queue
                l1.i_2 queue = this.playlist;
                // Java monitors are reentrant, so the inner synchronized on the same queue
                // re-enters a lock this thread already holds; K() is read and M(0, size, ...) is
                // called under it.
                synchronized (queue) {
                    int size = queue.K();
                    synchronized (queue) {
                        queue.M(0, size, null, null);
                    }
                }
                // populate again
                addItems(playlist);
                // If neither id matches, pos stays -1 and Math.max turns it into 0, so playback
                // starts at the first entry; a seek that throws also falls back to 0.
                int pos = indexOfItemById(songUrl);
                if (pos == -1) {
                    pos = indexOfItemById(songTopUrl);
                }
                player.a(this.playlist);
                player.prepare();
                try {
                    player.seekTo(Math.max(0, pos), -9223372036854775807L);
                } catch (Exception e) {
                    player.seekTo(0, -9223372036854775807L);
                }
                // Without granted focus setPlayWhenReady(true) is skipped, though
                // requestAudioFocus also reports true when its own call throws.
                if (requestAudioFocus()) {
                    player.setPlayWhenReady(true);
                }
            } catch (Exception e) {
                // A failure anywhere in the rebuild calls c4.b_2.H and shows the exception message
                // in a long toast; the intent still reaches handleIntent.
                c4.b_2.H(this);
                za.b_2.a(this, e.getMessage(), Toast.LENGTH_LONG).a.show();
            }
        }
        // Every non-null intent goes to MediaButtonReceiver.handleIntent once the session exists,
        // including one that carried a "play" bundle.
        if (intent != null && mediaSession != null) {
            MediaButtonReceiver.handleIntent(this.mediaSession, intent);
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification, and this happens only while
        // isForeground is set.
        setForegroundState(true);
        try {
            if (handler != null) {
                // Pending state posts are cancelled first so stateUpdateTask cannot run after the
                // player below is released.
                handler.removeCallbacks(stateUpdateTask);
            }
            if (notificationManager != null) {
                // The notification manager is detached with d(null) before the player is released.
                notificationManager.d(null);
            }
            if (player != null) {
                player.release();
            }
            // Clearing the field makes isPlayingNow report false and getCurrentItem return null
            // from here on.
            player = null;
            // abandon audio focus
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.abandonAudioFocus(this);
            }
            if (mediaSession != null) {
                mediaSession.release();
            }
            NotificationManagerCompat.from(this).cancel(ElementsMarchTown.notificationId);
            ob.c_2.b().m(this);
            // CurrentPlaylist's playlistId goes back to -1, so later add, remove and move events
            // compare against -1 rather than the id of the queue this service built.
            CurrentPlaylist.getInstance().playlistId = -1L;
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        super.onDestroy();
    }

    /**
     * Calls stopForeground only while isForeground is set and then clears it, so a repeated call
     * does nothing.
     */
    public void setForegroundState(boolean remove) {
        if (isForeground) {
            stopForeground(remove);
            isForeground = false;
        }
    }

    /**
     * Returns true when the system grants AUDIOFOCUS_GAIN on the music stream, false when there is
     * no AudioManager or the request is not granted, and true when the call throws.
     */
    public boolean requestAudioFocus() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            return false;
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Passes a PlaybackStateEvent with the current item to ob.c_2.b().g, then moves
     * stateUpdateTask 2000 ms ahead; removing it first leaves one pending run from this method, so
     * rapid state changes push it back instead of stacking up.
     */
    public final void postPlaybackStateChange(int state) {
        try {
            ob.c_2.b().g(new PlaybackStateEvent(getCurrentItem(), state));
            handler.removeCallbacks(stateUpdateTask);
            handler.postDelayed(stateUpdateTask, 2000L);
        } catch (Exception e) {

        }
    }

    /**
     * Only a transient loss sets pausedByFocus, so a gain after a permanent loss leaves playback
     * paused.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (player != null) {
                        // Playback resumes only if a transient loss paused it and it is still
                        // paused; whenever a player exists its volume goes back to 1.0, undoing a
                        // duck.
                        if (pausedByFocus && !player.getPlayWhenReady()) {
                            player.setPlayWhenReady(true);
                        }
                        player.setVolume(1.0f);
                    }
                } catch (Exception e) {

                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    if (player != null && player.getPlayWhenReady()) {
                        // The preference read with default true decides whether focus loss pauses;
                        // when it is false, playback is left running.
                        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StringResolver.get(this, 2131951745), true)) {
                            player.setPlayWhenReady(false);
                        }
                    }
                } catch (Exception e) {

                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    if (player != null && player.getPlayWhenReady()) {
                        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StringResolver.get(this, 2131951745), true)) {
                            player.setPlayWhenReady(false);
                            // Set after the pause call, so if updatePlaybackState clears
                            // pausedByFocus during that call, the flag is still set afterwards.
                            pausedByFocus = true;
                        }
                    }
                } catch (Exception e) {

                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (player != null) {
                        // Ducking lowers the volume to 0.3 without pausing; the next focus gain
                        // sets it back to 1.0.
                        player.setVolume(0.3f);
                    }
                } catch (Exception e) {

                }
                break;

        }
    }

    /**
     * Implements j2.i_2.d_2 for the notification manager and holds one bitmap, decoded through the
     * enclosing service's resources when the loader is constructed.
     */
    public class ArtworkLoader implements j2.i_2.d_2 {
        public Bitmap artwork;

        public ArtworkLoader(QueueNavigator navigator) {
            int defaultValue = ElementsMarchTown.DEFAULT_VALUE;
            artwork = BitmapFactory.decodeResource(ElementsMarchTown.this.getResources(), 2131755008);
        }

    }

    /**
     * True only when a player exists, its state is neither 4 nor 1, and its play flag is set; the
     * add, remove and download handlers do nothing otherwise.
     */
    public boolean isPlayingNow() {
        return player != null && player.getPlaybackState() != 4 && player.getPlaybackState() != 1 && player.getPlayWhenReady();
    }

    @ob.l(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent event) {
        try {
            // The event applies only when its playlistId equals CurrentPlaylist's, so edits to
            // another playlist leave the queue alone; only the first entry with that mediaId is
            // removed.
            if (isPlayingNow() && playlist != null && event.playlistId == CurrentPlaylist.getInstance().playlistId) {
                removeItemById(event.mediaId);
            }
        } catch (Exception e) {

        }
    }

    @ob.l(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(AddToPlaylistEvent event) {
        try {
            if (isPlayingNow() && playlist != null && event.playlistId == CurrentPlaylist.getInstance().playlistId) {
                // When find returns null, a DownloadedFile with a null uri is built, so the
                // QueueItem plays from its formatted link.
                DownloadedFile item = DownloadStore.getInstance().find(ElementsMarchTown.this, 0, event.file.id);
                if (item == null) {
                    item = new DownloadedFile(event.file.name, null, event.file.id, -1);
                }
                // appendItem passes index 0 to C, unlike addItems, which passes the current size.
                appendItem(new QueueItem(item, ElementsMarchTown.this));
            }
        } catch (Exception e) {

        }
    }

    @ob.l(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent event) {
        try {
            if (isPlayingNow() && playlist != null) {
                // A downloaded track not yet queued is added; one already queued but not current
                // is removed and rebuilt at the same index from its download record, so it plays
                // from the record's uri when there is one. The current item is left as it is, and
                // a null record in the first branch makes the constructor throw, so the catch
                // drops the event.
                final boolean needsInsert = event.track != null && indexOfItemById(event.track.id) == -1;
                if (needsInsert) {
                    appendItem(new QueueItem(DownloadStore.getInstance().find(ElementsMarchTown.this, 0, event.track.id), ElementsMarchTown.this));
                } else if (getCurrentItem() != null && event.track != null && !getCurrentItem().mediaId.equals(event.track.id)) {
                    insertItem(removeItemById(event.track.id), new QueueItem(DownloadStore.getInstance().find(ElementsMarchTown.this, 0, event.track.id), ElementsMarchTown.this));
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * Unlike the other handlers this one requires neither playback nor a matching playlistId; only
     * events of type 0 are handled.
     */
    @ob.l(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent event) {
        // drop a deleted file from the queue
        if (event.type == 0 && playlist != null) {
            try {
                removeItemById(event.file.id);
            } catch (Exception e) {

            }
        }
    }

    @ob.l(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MoveItemEvent event) {
        // Both indices must be below K() and the playlistId must match, so out-of-range moves are
        // ignored.
        if (playlist != null &&
                playlist.K() > event.from &&
                playlist.K() > event.to &&
                CurrentPlaylist.getInstance().playlistId == event.playlistId) {
            l1.i_2 queue = playlist;
            int indexFrom = event.from;
            int indexTo = event.to;
            // move the holder and tell the playback thread about it
            synchronized (queue) {
                Handler playbackHandler = queue.o;
                List<l1.i_2.e_2> holders = queue.m;
                // remove runs before add, so indexTo refers to the list after removal: moving from
                // 0 to 2 in [A, B, C, D] gives [B, C, A, D].
                holders.add(indexTo, holders.remove(indexFrom));
                if (playbackHandler != null) {
                    // Message 2 with both indices goes to handler o only when o is set; without
                    // it, only list m changes.
                    l1.i_2.d_2 callback = queue.G(null, null);
                    playbackHandler.obtainMessage(2, new l1.i_2.f_2(indexFrom, Integer.valueOf(indexTo), callback)).sendToTarget();
                }
            }
        }
    }

    /**
     * Linear scan that passes the first entry whose QueueItem mediaId matches to L and returns its
     * index; returns -1 when nothing matches or a step throws, such as for an entry with no d or a
     * tag that is not a QueueItem.
     */
    public final int removeItemById(String itemId) {
        ensureFactories();
        try {
            for (int i = 0; i < playlist.K(); i++) {
                final s0_2.h_2 localConfig = ((l1.s0_2) playlist.J(i)).getMediaItem().d;
                Objects.requireNonNull(localConfig);
                QueueItem queueItem = (QueueItem) localConfig.g;
                if (queueItem != null && queueItem.mediaId.equals(itemId)) {
                    playlist.L(i);
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same scan as removeItemById without changing the queue; entries with a null tag are skipped,
     * and when ids repeat the first match wins.
     */
    public final int indexOfItemById(String itemId) {
        try {
            for (int i = 0; i < playlist.K(); i++) {
                final s0_2.h_2 localConfig = ((l1.s0_2) playlist.J(i)).getMediaItem().d;
                Objects.requireNonNull(localConfig);
                QueueItem queueItem = (QueueItem) localConfig.g;
                if (queueItem != null && queueItem.mediaId.equals(itemId)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Builds one f0_2 source for item and passes it to C at index; onDownloadedEvent passes the
     * index that removeItemById returned, so the rebuilt item takes its old slot.
     */
    public final void insertItem(int index, QueueItem item) {
        ensureFactories();
        l1.i_2 queue = playlist;
        k2.k_2.a_2 factory = mediaSourceFactory;
        final q0.l extractorsFactory = this.extractorsFactory;
        androidx.core.view.inputmethod.a_2 policy = new androidx.core.view.inputmethod.a_2(extractorsFactory, 3);
        com.google.android.exoplayer2.drm.c_2 drmSessionManagerProvider = new com.google.android.exoplayer2.drm.c_2();
        k2.u_2 loadErrorHandlingPolicy = new k2.u_2();
        // create with queue item
        s0_2.c_2 builder = s0_2.b(item.getPlayUri()).a();
        // This QueueItem is the tag the lookups later cast from d.g; getPlayUri chooses between
        // the local uri and the parsed link.
        builder.i = item;
        s0_2 mediaItem = builder.a();
        Objects.requireNonNull(mediaItem.d);
        Object tag = mediaItem.d.g;
        queue.C(index, new f0_2(mediaItem, factory, policy, drmSessionManagerProvider.a(mediaItem), loadErrorHandlingPolicy, 1048576, null));
    }

    /**
     * Same source construction as insertItem, always passed to C at index 0.
     */
    public final void appendItem(QueueItem item) {
        ensureFactories();
        l1.i_2 queue = playlist;
        k2.k_2.a_2 factory = mediaSourceFactory;
        final q0.l extractorsFactory = this.extractorsFactory;
        androidx.core.view.inputmethod.a_2 policy = new androidx.core.view.inputmethod.a_2(extractorsFactory, 3);
        com.google.android.exoplayer2.drm.c_2 drmSessionManagerProvider = new com.google.android.exoplayer2.drm.c_2();
        k2.u_2 loadErrorHandlingPolicy = new k2.u_2();
        // create with queue item
        s0_2.c_2 builder = s0_2.b(item.getPlayUri()).a();
        builder.i = item;
        s0_2 mediaItem = builder.a();
        Objects.requireNonNull(mediaItem.d);
        Object tag = mediaItem.d.g;
        queue.C(0, new f0_2(mediaItem, factory, policy, drmSessionManagerProvider.a(mediaItem), loadErrorHandlingPolicy, 1048576, null));
    }

    /**
     * Adds items in list order by passing queue.m.size() to C under the queue lock, so sources end
     * up in the same order as items; an empty list changes nothing.
     */
    public final void addItems(ArrayList<QueueItem> items) {
        for (QueueItem item : items) {
            ensureFactories();
            l1.i_2 queue = playlist;
            k2.k_2.a_2 factory = mediaSourceFactory;
            final q0.l extractorsFactory = this.extractorsFactory;
            androidx.core.view.inputmethod.a_2 policy = new androidx.core.view.inputmethod.a_2(extractorsFactory, 3);
            com.google.android.exoplayer2.drm.c_2 drmSessionManagerProvider = new com.google.android.exoplayer2.drm.c_2();
            k2.u_2 loadErrorHandlingPolicy = new k2.u_2();
            // create with queue item
            s0_2.c_2 builder = s0_2.b(item.getPlayUri()).a();
            builder.i = item;
            s0_2 mediaItem = builder.a();
            Objects.requireNonNull(mediaItem.d);
            Object tag = mediaItem.d.g;
            f0_2 mediaSource = new f0_2(mediaItem, factory, policy, drmSessionManagerProvider.a(mediaItem), loadErrorHandlingPolicy, 1048576, null);
            synchronized (queue) {
                queue.C(queue.m.size(), mediaSource);
            }
        }
    }

    /**
     * Each factory is created once and then reused; calling this after both exist does nothing.
     */
    public final void ensureFactories() {
        if (extractorsFactory == null) {
            extractorsFactory = new q0.f_2();
        }
        if (mediaSourceFactory == null) {
            mediaSourceFactory = new DataSourceFactory(this, StringResolver.get(this, 2131952035), null);
        }
    }

    /**
     * Builds a fresh player, applies t(2), k(true), full volume and q(this), then restores shuffle
     * and repeat from the keys the mode callbacks write, with defaults false and 2.
     */
    public final void createPlayer() {
        player = new j0.p_2.b_2(this).a();
        player.t(2);
        player.k(true);
        player.setVolume(1.0f);
        player.q(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        player.setShuffleModeEnabled(prefs.getBoolean(StringResolver.get(this, 2131951774), false));
        player.setRepeatMode(prefs.getInt(StringResolver.get(this, 2131952064), 2));
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Reads the tag of the entry at the player's current window index; returns null when there is
     * no player, when the tag is empty, or when the lookup throws, for example on an index out of
     * range.
     */
    public QueueItem getCurrentItem() {
        QueueItem item = null;
        if (player != null) {
            int index = player.getCurrentWindowIndex();
            try {
                if (playlist != null) {
                    final s0_2.h_2 localConfig = ((l1.s0_2) playlist.J(index)).getMediaItem().d;
                    Objects.requireNonNull(localConfig);
                    item = (QueueItem) localConfig.g;
                }
            } catch (Exception e) {

            }
        }
        return item;
    }

    /**
     * Per-track data carried as the media item tag; it decides where a track plays from and splits
     * its display name. android.net.Uri is not Serializable, so uri is transient and travels as a
     * string through writeObject and readObject.
     */
    public static class QueueItem implements Serializable {
        public int streamingSource;
        public String title;
        public String subtitle;
        public String mediaId;
        public String link;
        public String desc;
        public boolean isLocal;
        public transient Uri uri;
        public String artist;
        public String fileName;

        public QueueItem(Track track, Context context) {
            this.streamingSource = track.source;
            this.title = track.name;
            this.subtitle = track.subtitle;
            this.mediaId = track.id;
            final String prefix = StringResolver.get(context, 2131952038);
            // A url that already starts with the first prefix is kept; any other url gets the
            // second string prepended.
            this.link = track.url.startsWith(prefix) ? track.url : StringResolver.get(context, 2131952310) + track.url;
            this.desc = track.description;
            try {
                // isLocal is set only when the download record exists, has a uri, and
                // FileUtils.exists confirms that uri; otherwise link is used.
                if (track.downloaded) {
                    // play the downloaded copy when it still exists
                    DownloadedFile file = DownloadStore.getInstance().find(context, 0, track.id);
                    if (track.downloaded && file != null && file.uri != null && FileUtils.exists(context, file.uri)) {
                        this.isLocal = true;
                        uri = file.uri;
                    }
                }
            } catch (Exception e) {

            }
            try {
                // The name is split only when lb.b_2.a returns 1: for X + sep + Y, fileName
                // becomes X and artist becomes Y, both trimmed, and split treats sep as a regular
                // expression. If split yields fewer than two parts, the catch fires and both
                // fields stay null.
                String sep = StringResolver.get(context, 2131951898);
                if (lb.b_2.a(track.name, sep) == 1) {
                    String[] parts = track.name.split(sep);
                    this.artist = parts[1].trim();
                    this.fileName = parts[0].trim();
                } else {
                    this.fileName = this.artist = track.name;
                }
            } catch (Exception e) {

            }
        }

        /**
         * Local items play from uri; all others play from the parsed link.
         */
        public Uri getPlayUri() {
            return this.isLocal ? uri : Uri.parse(link);
        }

        public QueueItem(DownloadedFile fileItem, Context context) {
            this.streamingSource = fileItem.source;
            this.desc = this.title = fileItem.name;
            this.mediaId = fileItem.id;
            // link is always formatted from the id, and isLocal follows from uri alone, without
            // the existence check that the Track constructor makes.
            this.link = String.format(StringResolver.get(context, 2131952551), fileItem.id);
            this.subtitle = null;
            if (fileItem.uri != null) {
                this.isLocal = true;
                uri = fileItem.uri;
            }
            try {
                String sep = StringResolver.get(context, 2131951898);
                if (lb.b_2.a(fileItem.name, sep) == 1) {
                    String[] parts = fileItem.name.split(sep);
                    this.artist = parts[1].trim();
                    this.fileName = parts[0].trim();
                } else {
                    this.fileName = this.artist = fileItem.name;
                }
            } catch (Exception e) {

            }
        }

        /**
         * Writes the default fields first and then uri as a string or null; readObject must read
         * them back in the same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(uri != null ? uri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            // A null string restores a null uri, so a non-local item round-trips unchanged.
            uri = s != null ? Uri.parse(s) : null;
        }
    }
}
