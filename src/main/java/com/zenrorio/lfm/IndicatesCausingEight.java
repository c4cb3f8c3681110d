/*
 * Runs audio playback as an Android service that can be both bound and started: onStartCommand
 * builds a new player, fills the playlist from the shared PlayQueue items, picks the start entry
 * by media id and plays once audio focus is granted. Each entry's QueueItem is stored as the tag
 * of the media item built for it, so indexOfMediaId, removeMediaIdFromPlaylist and currentItem
 * find entries by reading that tag back. Main-thread EventBus events add, move, remove or replace
 * entries, and player callbacks feed playbackState and playWhenReady into
 * refreshNotificationState, which posts PlayerStateEvent updates. Audio focus changes pause, duck
 * or resume the player, and onDestroy tears down the session, notification, focus and bus
 * registration.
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
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.metadata.Metadata;

import core.AddToPlaylistEvent;
import core.AppDataSourceFactory;
import core.AppNotificationManager;
import core.DownloadCompletedEvent;
import core.FileUtils;
import core.MoveInPlaylistEvent;
import core.OnlineSong;
import core.PlayerActionReceiver;
import core.PlayerNotificationListener;
import core.PlayerQueueNavigator;
import core.RemoveFromPlaylistEvent;
import core.SavedSong;
import core.SongDeletedEvent;
import core.SongRepository;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import l1.t_2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import playback.PlaybackErrorHandler;

import ui.AppToast;

import v.d0_2;
import v.g1_2;
import v.j1_2;
import v.r0_2;
import v.s0_2;
import v.w1_2;
import v.x1_2;

import v0.j0_2;
import v0.y_2;

public class IndicatesCausingEight extends Service implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, j1_2.d_2 {
    public static final int START_INDEX = 0;

    /**
     * One binder instance is created with the service, so onBind hands every client the same
     * object.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Guards exitForeground so stopForeground is only called while this flag is true;
     * exitForeground resets it to false.
     */
    public boolean foreground = false;

    /**
     * Stays null until onStartCommand runs createPlayer, and is set back to null in onDestroy.
     * Most methods check it for null before casting it to d0_2 or v.e_2.
     */
    public v.p_2 player;
    public v0.i_2 playlist = new v0.i_2();
    public l1.i_2.a_2 mediaSourceFactory;
    public b0.l_2 dataSourceFactory;

    /**
     * Mirrors the last value from onPlaybackStateChanged. It starts at 1, which the idle mapping
     * in refreshNotificationState treats as idle until the first callback arrives.
     */
    public int playbackState = 1;
    public boolean playWhenReady = false;

    public com.google.android.exoplayer2.ui.g_2 notificationManager;
    public MediaSessionCompat mediaSession;
    public a0.a_2 mediaSessionConnector;
    /**
     * Created on the thread that constructs the service. It only schedules stopIdleRunnable.
     */
    public Handler handler = new Handler();
    /**
     * Set only by a transient focus loss that actually paused playback. A later focus gain resumes
     * playback only while this is true, and refreshNotificationState clears it whenever the player
     * is idle, ended or not set to play.
     */
    public boolean pausedByFocusLoss;

    /**
     * Scans the playlist in order and stops at the first entry whose QueueItem tag has this
     * mediaId. It passes that index to playlist.I and returns it; if more entries share the id,
     * the rest are left alone. Returns -1 when nothing matches or when any step throws, for
     * example an entry with no local configuration or a QueueItem whose mediaId is null.
     */
    public final int removeMediaIdFromPlaylist(String mediaId) {
        ensureInitialized();
        try {
            for (int i=0;i<playlist.G();i++) {
                r0_2.h_2 localConfiguration = ((j0_2)playlist.F(i)).getMediaItem().d;
                Objects.requireNonNull(localConfiguration);
                QueueItem q = (IndicatesCausingEight.QueueItem) localConfiguration.g;
                if (q != null && q.mediaId.equals(mediaId)) {
                    playlist.I(i);
                    return i;
                }
            }
        }
        catch (Exception err) {
            err.printStackTrace();
        }

        return -1;
    }


    /**
     * Every state post also resets the delayed stopIdleRunnable, so it fires only after 2000 ms
     * pass with no newer state. Any exception, including one from currentItem, is swallowed, so
     * the event and the reschedule can both be skipped.
     */
    public final void postPlaybackState(int state) {
        try {
            EventBus.getDefault().post(new PlayerStateEvent(currentItem(), state));

            handler.removeCallbacks(stopIdleRunnable);
            handler.postDelayed(stopIdleRunnable, 2000);
        }
        catch (Exception err) {

        }
    }


    public Runnable stopIdleRunnable = new androidx.activity.f_2(this,10);

    /**
     * Passing true also removes the notification. The call is skipped entirely when the service is
     * not marked as foreground.
     */
    public void exitForeground(boolean notificationRemove) {
        if (foreground) {
            stopForeground(notificationRemove);
            foreground = false;
        }
    }

    /**
     * Registers this service as the focus listener, so onAudioFocusChange gets every later change.
     * It returns true only when focus is granted. A null AudioManager gives false, but if the
     * lookup or the request throws, the initial true is returned.
     */
    public boolean requestFocus() {
        boolean captured = true;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            captured = audioManager != null && audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        catch (Exception err) {

        }

        return captured;
    }


    /**
     * Builds a media source in the same way as enqueue and appendAll. The QueueItem is set as the
     * builder's tag so the lookup methods can read it back. The caller's position goes to
     * playlist.y unchanged; onDownloadedEvent passes the index just returned by
     * removeMediaIdFromPlaylist, so the new copy takes the old entry's slot.
     */
    public final void insertAt(int position, QueueItem queueItem) {
        ensureInitialized();
        com.applovin.exoplayer2.a.j_2 extractorFactory = new com.applovin.exoplayer2.a.j_2(dataSourceFactory, 4);
        com.google.android.exoplayer2.drm.c_2 drmSessionManagerProvider = new com.google.android.exoplayer2.drm.c_2();
        t_2 loadErrorHandlingPolicy = new t_2();
        r0_2.c_2 builder = r0_2.b(queueItem.getPlayUri()).a(); // URI of the media item to play
        builder.i = queueItem;
        r0_2 mediaItem = builder.a();
        Objects.requireNonNull(mediaItem.d);
        Object tag = mediaItem.d.g;

        playlist.y(position, new y_2(mediaItem, mediaSourceFactory, extractorFactory,
                drmSessionManagerProvider.b(mediaItem), loadErrorHandlingPolicy, 1048576, null));
    }

    /**
     * Acts only while the player is actively playing and the event targets the playlist currently
     * loaded in PlayQueue; otherwise the event is ignored. Any failure is swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(AddToPlaylistEvent event) {
        try {
            if (isActivelyPlaying() && playlist != null) {
                if ((event.playlistId == PlayQueue.getInstance().playlistId)) {
                        // When the song is not in the repository, a SavedSong is built from the
                        // event's title and id with a null uri. Its QueueItem then plays from the
                        // formatted local_song_url string instead of a file uri.
                        SavedSong m = SongRepository.getInstance().findSong(this, 0, event.song.songId);
                        if (m==null)
                            m = new SavedSong(event.song.title,null, event.song.songId,-1);

                        enqueue(new QueueItem(m,this));

                }
            }
        }
        catch (Exception e) {

        }

    }


    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            // Playback resumes only when the earlier transient loss paused it and it is still
            // paused. The volume returns to full in every case, which also undoes the 0.3 duck
            // level.
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume
                try {
                    if (player != null) {
                        if (pausedByFocusLoss && !((d0_2) player).getPlayWhenReady())
                            ((d0_2) player).setPlayWhenReady(true);
                        ((d0_2) player).setVolume(1.0f);
                    }
                } catch (Exception e) {

                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pause if allowed and remember to resume when focus comes back
                try {
                    // The pausable preference defaults to true when unset. If it is turned off,
                    // the player keeps playing through focus loss.
                    if (player != null && ((d0_2) player).getPlayWhenReady() && PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(StringResolver.get(this, R.string.key_pausable),true)) {
                        ((d0_2) player).setPlayWhenReady(false);
                        pausedByFocusLoss = true;
                    }
                } catch (Exception e) {

                }
                break;
            // A permanent loss pauses playback without setting pausedByFocusLoss, so a later focus
            // gain does not start playback again.
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    if (player != null && ((d0_2) player).getPlayWhenReady() && PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(StringResolver.get(this, R.string.key_pausable),true)) {
                        ((d0_2) player).setPlayWhenReady(false);
                    }
                } catch (Exception e) {

                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {

                    if (player != null)
                        ((d0_2) player).setVolume(0.3f);
                } catch (Exception e) {

                }
                break;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public class LocalBinder extends Binder {
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
            mp.release();
        }
    }

    /**
     * Registration is guarded because EventBus refuses to register the same subscriber twice.
     * Session, connector and notification setup all sit in one try, so a failure part way through
     * leaves the later fields null, and onDestroy and onStartCommand must cope with that.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        try {
            mediaSession = new MediaSessionCompat(this, getPackageName());

            mediaSessionConnector = new a0.a_2(mediaSession);
            // At this point player is still null on a fresh service; onStartCommand passes the new
            // player to the connector again after createPlayer.
            mediaSessionConnector.e(player);

            // Install the queue navigator on the connector
            PlayerQueueNavigator queueNavigator = new PlayerQueueNavigator(this);
            // Swaps the navigator by hand. The old one is taken out of the connector's d list and
            // the new one is set as j and added only if absent, so the list never holds it twice.
            a0.a_2.g_2 previousNavigator = mediaSessionConnector.j;
            if (previousNavigator != queueNavigator) {
                if (previousNavigator != null) {
                    mediaSessionConnector.d.remove(previousNavigator);
                }
                mediaSessionConnector.j = queueNavigator;
                if (!mediaSessionConnector.d.contains(queueNavigator)) {
                    mediaSessionConnector.d.add(queueNavigator);
                }
            }

            mediaSession.setActive(true);

            // The notification id given here is the same one onDestroy cancels through
            // NotificationManagerCompat.
            notificationManager = new AppNotificationManager(
                    this,
                    StringResolver.get(this, R.string.channel_id),
                    38473,
                    new NotificationArtwork(),
                    new PlayerNotificationListener(this),
                    new PlayerActionReceiver(this));
            notificationManager.d(player);

            // Each setting only triggers a notification refresh when it changes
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
            if (notificationManager.G != NotificationCompat.PRIORITY_MAX) {
                notificationManager.G = NotificationCompat.PRIORITY_MAX;
                notificationManager.b();
            }
            if (notificationManager.E != android.R.drawable.ic_media_play) {
                notificationManager.E = android.R.drawable.ic_media_play;
                notificationManager.b();
            }

            MediaSessionCompat.Token sessionToken = mediaSession.getSessionToken();
            // The token is replaced, and the notification refreshed, only when m1.k0_2.a reports
            // the stored token differs from the session's current token.
            if (!m1.k0_2.a(notificationManager.u, sessionToken)) {
                notificationManager.u = sessionToken;
                notificationManager.b();
            }

        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(SongDeletedEvent event) {

        // Only type 0 deletions are handled. Unlike the add and remove handlers, this one does not
        // check whether the player is playing or which playlist is loaded.
        if (event.type == 0 && playlist!=null) {
            {
                try {
                    removeMediaIdFromPlaylist(event.song.songId);
                } catch (Exception err) {

                }
            }
        }
    }

    /**
     * Teardown runs in order: the notification is dropped, the pending idle runnable cancelled,
     * the player detached from the notification manager, then T is called on the player and the
     * player cleared. Focus is abandoned, the session released and the bus unregistered.
     * super.onDestroy runs even if a step throws, because the catch swallows the error before it.
     */
    @Override
    public void onDestroy() {
        exitForeground(true);

        try {

            if (handler != null)
                handler.removeCallbacks(stopIdleRunnable);

            if (notificationManager != null)
                notificationManager.d(null);

            if (player != null)
                ((d0_2) player).T();
            player = null;

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
                audioManager.abandonAudioFocus(this);

            if (mediaSession != null)
                mediaSession.release();

            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            nm.cancel(38473);
            EventBus.getDefault().unregister(this);

            // Resetting the id means no later add, move or remove event can match the old playlist
            // while the service is gone.
            PlayQueue.getInstance().playlistId = -1;
        }
        catch (Exception err) {
            err.printStackTrace();
            err.getMessage();
        }

        super.onDestroy();

    }


    /**
     * A downloaded song that is not queued is appended through enqueue. A queued song is rebuilt
     * from its repository copy and put back at the same index through removeMediaIdFromPlaylist
     * and insertAt. The entry that is currently playing is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadCompletedEvent event) {
        try {
            if (isActivelyPlaying() && playlist != null) {
                OnlineSong song = event.song;
                if (song != null && indexOfMediaId(song.songId) == -1) {
                    enqueue(new QueueItem(SongRepository.getInstance().findSong(this, 0, event.song.songId), this));
                } else if (currentItem() != null && event.song != null && !currentItem().mediaId.equals(event.song.songId)) {
                    // Replace the queued entry with the downloaded copy at the same position
                    insertAt(removeMediaIdFromPlaylist(event.song.songId),
                            new QueueItem(SongRepository.getInstance().findSong(this, 0, event.song.songId), this));
                }
            }
        }
        catch (Exception err) {

        }
    }


    @Override
    public void onMediaItemTransition(@Nullable r0_2 mediaItem, int reason) {
        refreshNotificationState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MoveInPlaylistEvent event) {
        // Both positions must be below G() and the event must target the loaded playlist.
        // Out-of-range moves are dropped rather than throwing.
        if (playlist != null &&
        playlist.G()>event.fromPosition && playlist.G()>event.toPosition &&
                event.playlistId == PlayQueue.getInstance().playlistId) {

            v0.i_2 sources = playlist;
            int from = event.fromPosition;
            int to = event.toPosition;
            // Move the source and tell the playback thread about it
            synchronized (sources) {
                Handler playbackHandler = sources.m;
                List<v0.i_2.e_2> holders = sources.k;
                // Standard List remove-then-add. With holders [A,B,C,D], from 1 and to 3: removing
                // B gives [A,C,D], then adding at 3 gives [A,C,D,B]. This runs under the playlist
                // lock before the message to the playback handler, so both see the same order.
                holders.add(to, holders.remove(from));
                if (playbackHandler != null) {
                    v0.i_2.d_2 callback = sources.C(null, null);
                    playbackHandler.obtainMessage(2, new v0.i_2.f_2(from, Integer.valueOf(to), callback)).sendToTarget();
                }
            }
        }
    }


    @Override
    public void onPlayWhenReadyChanged(boolean p, int reason) {
        // Both player callbacks store the new value before calling refreshNotificationState,
        // because that method reads these fields rather than asking the player.
        this.playWhenReady = p;
        refreshNotificationState();
    }


    @Override
    public void onPlaybackStateChanged(int state) {
        this.playbackState = state;
        refreshNotificationState();
    }

    @Override
    public void onPlayerError(@NonNull g1_2 error) {
        try {

            error.getMessage();

            // Both branches pass the current index x() to playlist.I, the same call
            // removeMediaIdFromPlaylist makes for a matched entry, then restart the player. If no
            // entries remain, c0(true) is called instead.
            if (((v.e_2) player).hasNextMediaItem()) {
                int oldIndex = ((v.e_2) player).x();
                playlist.I(((v.e_2) player).x());

                ((d0_2) player).Y(playlist);
                ((d0_2) player).prepare();

                // Keeps the old index when it is still in range. Example: old index 2 and G() now
                // 2 means 2 is not below the size, so playback seeks to 0.
                if (playlist.G() > oldIndex) {
                    ((v.e_2) player).seekTo(oldIndex, -1L);
                } else if (playlist.G() > 0) {
                    ((v.e_2) player).seekTo(0, -1L);
                } else {
                    ((d0_2) player).c0(true);
                }


                ((v.e_2) player).seekTo((playlist.G() > oldIndex) ? oldIndex : 0, -1L);
            } else {

                playlist.I(((v.e_2) player).x());

                // Without a following entry, playback restarts from index 0 with play requested,
                // so the queue wraps to its start rather than stopping.
                if (playlist.G() > 0) {
                    d0_2 exoPlayer = (d0_2) player;
                    exoPlayer.i0();
                    exoPlayer.i0();
                    List sources = Collections.singletonList(playlist);
                    exoPlayer.i0();
                    exoPlayer.Z(sources, true);

                    exoPlayer.prepare();
                    ((v.e_2) player).seekTo(0, -1L);
                    ((d0_2) player).setPlayWhenReady(true);
                } else {
                    ((d0_2) player).c0(true);
                }
            }


        }
        catch (Exception err) {

        }
    }



    /**
     * Requires the same conditions as onAddToPlaylistEvent: active playback and a matching
     * playlist id. Only the first entry with the song id is affected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent event) {

        try {
            if (isActivelyPlaying() && playlist != null) {
                if ((event.playlistId== PlayQueue.getInstance().playlistId)) {

                        {
                            removeMediaIdFromPlaylist(event.songId);
                        }
                }
            }
        }
        catch (Exception err) {

        }

    }

    @Override
    public void onRepeatModeChanged(int p) {

        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Comparing with the stored value (default 2) means the value createPlayer restores
            // from preferences causes no write and no toast. Only a real user change is saved and
            // announced. Any mode other than 0 or 2 shows the repeat-one text.
            if (sharedPreferences.getInt(StringResolver.get(this,R.string.key_repeat_mode), 2)!=p) {
                sharedPreferences.edit().putInt(StringResolver.get(this,R.string.key_repeat_mode), p).apply();

                // Repeat modes: 0 off, 1 one, 2 all
                AppToast.makeText(this,  p==0 ? StringResolver.get(this,R.string.text_repeat_off)
                                : p==2 ? StringResolver.get(this,R.string.text_repeat_all)
                        : StringResolver.get(this,R.string.text_repeat_one)
                        , 0).toast.show();
            }
        } catch (Exception e) {


        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean isShuffle) {

        try {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // Same pattern as repeat: the shuffle flag restored in createPlayer matches the stored
            // value (default false), so only an actual change is saved and announced.
            if (sharedPreferences.getBoolean(StringResolver.get(this, R.string.key_shuffle_mode), false) != isShuffle) {
                sharedPreferences.edit().putBoolean(StringResolver.get(this, R.string.key_shuffle_mode), isShuffle).apply();
                AppToast.makeText(this, isShuffle ? StringResolver.get(this, R.string.text_shuffle_enabled)
                                : StringResolver.get(this, R.string.text_shuffle_disabled)
                        , 0).toast.show();
            }
        } catch (Exception e) {

        }
    }


    /**
     * Only an intent carrying a "play" bundle rebuilds playback. Any non-null intent is also given
     * to MediaButtonReceiver once a session exists. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            if (intent.hasExtra("play")) {
                Bundle extras = intent.getBundleExtra("play");

                try {

                    // T is called on the previous player before createPlayer replaces the field,
                    // and the new player is then attached to both the session connector and the
                    // notification manager.
                    if (player != null)
                        ((d0_2) player).T();

                    createPlayer();

                    mediaSessionConnector.e(player);

                    notificationManager.d(player);



                    String mediaId = extras.getString(StringResolver.get(this, R.string.extra_media_id));
                    String albumTrackId = extras.getString(StringResolver.get(this, R.string.extra_album_track_id));

                    // A copy of PlayQueue's items is taken, so appendAll iterates a stable list
                    // even if the shared queue changes meanwhile.
                    ArrayList<QueueItem> queueItemArrayList = new ArrayList<>(PlayQueue.getInstance().items);
                    synchronized (playlist) {
                        playlist.J(0,playlist.G(),null,null);
                    }
                    appendAll(queueItemArrayList);
                    // The media id is tried first, then the album track id. When neither matches,
                    // startIndex stays -1 and Math.max turns it into 0, so playback begins at the
                    // first entry.
                    int startIndex = indexOfMediaId(mediaId);
                    if (startIndex==-1)
                        startIndex = indexOfMediaId(albumTrackId);

                    ((d0_2) player).Y(playlist);
                    ((d0_2) player).prepare();

                    // -9223372036854775807L is C.TIME_UNSET: start at the default position
                    try {
                        ((v.e_2) player).seekTo(Math.max(0, startIndex), -9223372036854775807L);
                    } catch (Exception err) {
                        ((v.e_2) player).seekTo(0, -9223372036854775807L);
                    }

                    // Playback is requested only when focus is granted; otherwise the player is
                    // prepared but stays paused.
                    if (requestFocus()) {
                        ((d0_2) player).setPlayWhenReady(true);
                    }
                } catch (Exception e) {

                    // Any failure in the rebuild is reported through PlaybackErrorHandler, and its
                    // message is shown in a toast.
                    PlaybackErrorHandler.onStartFailed(this);

                    AppToast.makeText(this, e.getMessage(), 1).toast.show();
                }
            }

        }

        if (intent != null && mediaSession != null)
            MediaButtonReceiver.handleIntent(mediaSession, intent);

        return Service.START_NOT_STICKY;
    }



    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Decodes the fallback artwork bitmap once, when the notification manager is built in
     * onCreate.
     */
    public class NotificationArtwork implements com.google.android.exoplayer2.ui.g_2.d_2 {
        public Bitmap artwork;

        public NotificationArtwork() {
            int startIndex = IndicatesCausingEight.START_INDEX;
            artwork = BitmapFactory.decodeResource(IndicatesCausingEight.this.getResources(), R.drawable.ic_album_black_24dp_semi_opaque_grey);
        }
    }


    /**
     * Builds a source exactly as insertAt does, but always passes position 0 to playlist.y,
     * whereas appendAll passes the current holder count.
     */
    public final void enqueue(QueueItem queueItem) {
        ensureInitialized();
        com.applovin.exoplayer2.a.j_2 extractorFactory = new com.applovin.exoplayer2.a.j_2(dataSourceFactory, 4);
        com.google.android.exoplayer2.drm.c_2 drmSessionManagerProvider = new com.google.android.exoplayer2.drm.c_2();
        t_2 loadErrorHandlingPolicy = new t_2();
        r0_2.c_2 builder = r0_2.b(queueItem.getPlayUri()).a(); // URI of the media item to play
        builder.i = queueItem;
        r0_2 mediaItem = builder.a();
        Objects.requireNonNull(mediaItem.d);
        Object tag = mediaItem.d.g;

        playlist.y(0, new y_2(mediaItem, mediaSourceFactory, extractorFactory,
                drmSessionManagerProvider.b(mediaItem), loadErrorHandlingPolicy, 1048576, null));

    }

    /**
     * A fresh builder is marked as used through its t flag before the player is constructed from
     * it. The method finishes by restoring shuffle and repeat from preferences, with defaults
     * false and 2.
     */
    public final void createPlayer() {
        v.p_2.b_2 builder = new v.p_2.b_2(this);
        m1.a_2.e(!builder.t);
        builder.t = true;
        v.d0_2 player = new v.d0_2(builder, null);
        this.player = player;
        player.i0();
        player.C.a(true);
        player.D.a(true);
        d0_2 exoPlayer = (d0_2)this.player;
        exoPlayer.i0();
        if (!exoPlayer.f0) {
            exoPlayer.z.a(true);
        }

        ((d0_2)player).setVolume(1.0f);

        ((d0_2) player).l.a(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ((d0_2) this.player).setShuffleModeEnabled(sharedPreferences.getBoolean(StringResolver.get(this, R.string.key_shuffle_mode), false));

        ((d0_2) this.player).setRepeatMode(sharedPreferences.getInt(StringResolver.get(this, R.string.key_repeat_mode), 2));


    }


    /**
     * Reads the QueueItem tag of the entry at the player's current index x(). It returns null when
     * the player or playlist is null, or when the lookup or cast throws, so callers must
     * null-check.
     */
    public QueueItem currentItem() {
        if (player!=null) {
            int currentIndex = ((v.e_2) player).x();
            try {
                return playlist != null
                        ? (IndicatesCausingEight.QueueItem) ((j0_2) playlist.F(currentIndex)).getMediaItem().d.g
                        : null;
            } catch (Exception err) {

            }
        }
        return null;
    }

    /**
     * Lazily creates both factories the first time any queue-building method runs; later calls
     * find them set and do nothing.
     */
    public final void ensureInitialized() {
        if (dataSourceFactory ==null)
            dataSourceFactory = new b0.f_2();
        if (mediaSourceFactory ==null) {
            mediaSourceFactory = new AppDataSourceFactory(this, StringResolver.get(this, 2131951793), null);
        }
    }


    /**
     * True only while buffering or ready with play requested. The EventBus handlers use it to
     * ignore queue edits when nothing is playing.
     */
    public boolean isActivelyPlaying() {
        // 4 is the ended state, 1 the idle state
        return player!=null && ((d0_2) player).getPlaybackState()!=4 && ((d0_2) player).getPlaybackState()!=1 && ((d0_2) player).getPlayWhenReady();
    }


    /**
     * Appends each item in list order by passing the current holder count as the position, under
     * the playlist lock. An empty list changes nothing.
     */
    public final void appendAll(ArrayList<QueueItem> queueItems) {

        for (QueueItem queueItem : queueItems) {
            ensureInitialized();
            com.applovin.exoplayer2.a.j_2 extractorFactory = new com.applovin.exoplayer2.a.j_2(dataSourceFactory, 4);
            com.google.android.exoplayer2.drm.c_2 drmSessionManagerProvider = new com.google.android.exoplayer2.drm.c_2();
            t_2 loadErrorHandlingPolicy = new t_2();
            r0_2.c_2 builder = r0_2.b(queueItem.getPlayUri()).a(); // URI of the media item to play
            builder.i = queueItem;
            r0_2 mediaItem = builder.a();
            Objects.requireNonNull(mediaItem.d);
            Object tag = mediaItem.d.g;
            y_2 mediaSource = new y_2(mediaItem, mediaSourceFactory, extractorFactory,
                    drmSessionManagerProvider.b(mediaItem), loadErrorHandlingPolicy, 1048576, null);

            synchronized (playlist) {
                playlist.y(playlist.k.size(), mediaSource);
            }
        }
    }


    /**
     * Returns the first index whose QueueItem tag has this mediaId, or -1. Entries without a tag
     * are skipped. Any exception, such as a null mediaId on a tag, aborts the scan and also yields
     * -1.
     */
    public final int indexOfMediaId(String mediaId) {
        int index = -1;

        try {
            for (int i=0;i<playlist.G();i++) {
                r0_2.h_2 localConfiguration = ((j0_2)playlist.F(i)).getMediaItem().d;
                Objects.requireNonNull(localConfiguration);
                QueueItem q = (IndicatesCausingEight.QueueItem) localConfiguration.g;
                if (q != null) {
                    if (q.mediaId.equals(mediaId)) {
                        return i;
                    }
                }
            }
        }
        catch (Exception err) {
            err.printStackTrace();
        }

        return index;
    }

    /**
     * Carries what one playlist entry needs to play and display. The uri field is transient, so
     * writeObject and readObject store it separately as a string.
     */
    public static class QueueItem implements Serializable {

        public transient Uri uri;
        public String uriString;
        public boolean hasUri;
        public String mediaId;
        public String title;
        public String subtitle;
        public String artist;
        public String description;
        public String displayName;
        public int trackNumber;

        public QueueItem(OnlineSong localSongsTable, Context context) {
            this.trackNumber = localSongsTable.trackNumber;
            this.displayName = localSongsTable.title;
            this.description = localSongsTable.description;
            this.mediaId = localSongsTable.songId;

            // A url that starts with the rtmp_url_start resource is used as it is; any other url
            // gets the fb_video_id_prefix resource placed in front.
            this.uriString = localSongsTable.url.startsWith(StringResolver.get(context, R.string.rtmp_url_start))
                    ? localSongsTable.url
                    : StringResolver.get(context, R.string.fb_video_id_prefix) + localSongsTable.url;

            this.subtitle = localSongsTable.subtitle;

            try {
                // A local uri is used only when the song is flagged downloaded, the repository
                // holds it with a uri, and FileUtils confirms the file exists. Otherwise
                // getPlayUri parses uriString.
                if (localSongsTable.downloaded) {
                    SavedSong m = SongRepository.getInstance().findSong(context, 0, localSongsTable.songId);
                    if (localSongsTable.downloaded && m!=null &&
                            m.uri!=null &&
                            FileUtils.exists(context, m.uri)) {
                        this.hasUri = true;
                        this.uri = m.uri;
                    }
                }
            }
            catch (Exception err) {

            }

            try {
                // When z9.b_2.a returns 1 for the title and the separator, the title is split with
                // String.split, which reads the separator as a regular expression. For a title
                // "A<sep>B", artist becomes A and title becomes B, both trimmed. Otherwise title
                // and artist both take the whole title, and an exception leaves both null.
                if (z9.b_2.a(localSongsTable.title, StringResolver.get(context, R.string.separator)) == 1) {
                    String[] pair = localSongsTable.title.split(StringResolver.get(context, R.string.separator));
                    this.title = pair[1].trim();
                    this.artist = pair[0].trim();
                } else {
                    this.title = localSongsTable.title;
                    this.artist = this.title;
                }
            }
            catch (Exception err) {

            }
        }

        /**
         * A stored local uri wins; otherwise uriString is parsed on every call.
         */
        public Uri getPlayUri() {
            return hasUri
                   ? uri
                   : Uri.parse(uriString);
        }

        public QueueItem(SavedSong m, Context context) {
            this.trackNumber = m.trackNumber;
            this.subtitle = displayName = m.title;
            this.mediaId = m.songId;

            // The id is formatted into the local_song_url pattern, so uriString is built even when
            // a file uri is present; getPlayUri uses that string only when m.uri is null.
            this.uriString = String.format(StringResolver.get(context, R.string.local_song_url), m.songId);

            this.description = null;
            final Uri artworkUri = m.uri;
            final Uri uri = artworkUri != null ? (Uri) artworkUri : null;
            if (uri != null) {
                this.hasUri = true;
                this.uri = uri;
            }


            try {
                if (z9.b_2.a(m.title, StringResolver.get(context, R.string.separator)) == 1) {
                    String[] pair = m.title.split(StringResolver.get(context, R.string.separator));
                    this.title = pair[1].trim();
                    this.artist = pair[0].trim();
                } else {
                    this.title = m.title;
                    this.artist = this.title;
                }
            }
            catch (Exception err) {

            }

        }

        /**
         * The uri is written as a string after the default fields, and readObject reads it back in
         * the same order. Changing either side alone breaks deserialization. A null uri
         * round-trips as null.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(uri != null ? uri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            uri = s != null ? Uri.parse(s) : null;
        }
    }


    /**
     * Maps player state to the posted state: ready with play requested posts 3 and re-requests
     * focus, buffering posts 2, ready but paused posts 4, and idle or ended posts 1. For example,
     * playbackState 3 with playWhenReady false posts 4.
     */
    public void refreshNotificationState() {
        try {
            // Player states: 1 idle, 2 buffering, 3 ready, 4 ended
            if (playbackState == 3 && playWhenReady) {
                requestFocus();
                postPlaybackState(3);
            } else if (playbackState == 2) {
                postPlaybackState(2);
            } else if (playbackState == 3) {
                postPlaybackState(4);
            } else {
                postPlaybackState(1);
            }


            if ((playbackState == 1 || playbackState == 4 ||
                    !playWhenReady)) {
                pausedByFocusLoss = false;
            }
        }
        catch (Exception err) {

        }

    }

    /**
     * These remaining j1_2.d_2 callbacks are empty; only media item transitions, play-when-ready,
     * playback state, errors, repeat and shuffle changes are acted on above.
     */
    @Override
    public void onAvailableCommandsChanged(j1_2.b_2 availableCommands) {}

    @Override
    public void onCues(a1.c_2 cueGroup) {}

    @Override
    public void onCues(List cues) {}

    @Override
    public void onDeviceInfoChanged(v.n_2 deviceInfo) {}

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {}

    @Override
    public void onEvents(j1_2 eventPlayer, j1_2.c_2 events) {}

    @Override
    public void onIsLoadingChanged(boolean isLoading) {}

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {}

    @Override
    public void onLoadingChanged(boolean isLoading) {}

    @Override
    public void onMediaMetadataChanged(s0_2 mediaMetadata) {}

    @Override
    public void onMetadata(Metadata metadata) {}

    @Override
    public void onPlaybackParametersChanged(v.i1_2 playbackParameters) {}

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {}

    @Override
    public void onPlayerErrorChanged(g1_2 error) {}

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {}

    @Override
    public void onPositionDiscontinuity(int reason) {}

    @Override
    public void onPositionDiscontinuity(@NonNull j1_2.e_2 oldPosition, @NonNull j1_2.e_2 newPosition, int reason) {

    }

    @Override
    public void onRenderedFirstFrame() {}

    @Override
    public void onSeekProcessed() {}

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}

    @Override
    public void onSurfaceSizeChanged(int width, int height) {}

    @Override
    public void onTimelineChanged(w1_2 timeline, int reason) {}

    @Override
    public void onTrackSelectionParametersChanged(k1.m_2 parameters) {}

    @Override
    public void onTracksChanged(x1_2 tracks) {}

    @Override
    public void onVideoSizeChanged(n1.n_2 videoSize) {}

    @Override
    public void onVolumeChanged(float volume) {}
}
