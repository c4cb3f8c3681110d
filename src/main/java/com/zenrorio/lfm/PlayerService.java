/*
 * Runs audio playback as an Android service. onCreate builds a media session and a notification
 * manager. Each "play" start command releases the old player, builds a new one, reattaches it,
 * refills the long-lived playlist source from a snapshot of PlaybackQueue and seeks to the
 * requested media id. Player callbacks cache the playback state and call refreshPlaybackState,
 * which posts a PlaybackStateEvent with the current PlaylistItem over EventBus. Audio-focus
 * callbacks pause, duck or resume the player. EventBus subscribers add, remove, move or replace
 * items in the live source, finding them through the PlaylistItem stored as each media item's tag.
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

import common.AddToPlaylistEvent;
import common.DeletedEvent;
import common.DownloadedEvent;
import common.MediaDatabase;
import common.MediaRecord;
import common.MoveInPlaylistEvent;
import common.MusicNotificationManager;
import common.PlaybackActionReceiver;
import common.PlaybackNotificationListener;
import common.RemoveFromPlaylistEvent;
import common.SessionQueueNavigator;
import common.StreamDataSourceFactory;
import common.Track;
import common.UriUtils;
import common.w_2;

import com.google.android.exoplayer2.metadata.Metadata;

import h0.c0_2;
import h0.f1_2;
import h0.g1_2;
import h0.q0_2;
import h0.u1_2;
import h0.v1_2;

import j1.e0_2;
import j1.r0_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import k2.t_2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerService extends Service implements g1_2.d_2,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    public final IBinder binder = new LocalBinder();
    /**
     * Replaced by initPlayer on each "play" command and set to null in onDestroy;
     * isActivelyPlaying and getCurrentItem treat null as nothing playing.
     */
    public h0.o_2 player;
    public MediaSessionCompat mediaSession;
    public i2.j.a_2 mediaSourceFactory;
    public h2.i_2 notificationManager;
    public boolean isForeground = false;
    public n0.a_2 mediaSessionConnector;
    public o0.l trackSelector;
    /**
     * One source object kept for the life of the service. Every rebuilt player is handed this same
     * instance, and the code synchronizes on it when it reads its count or edits its holder list.
     */
    public j1.i_2 playlist = new j1.i_2();
    /**
     * Set only when a transient focus loss paused playback. AUDIOFOCUS_GAIN resumes only while it
     * is set, and refreshPlaybackState clears it once the player is idle, ended or no longer set
     * to play.
     */
    public boolean pausedByFocusLoss;

    // Player states: 1 idle, 2 buffering, 3 ready, 4 ended.
    public int playbackState = 1;
    /**
     * Cached copies of the player's state, written by onPlaybackStateChanged and
     * onPlayWhenReadyChanged. refreshPlaybackState reads these instead of querying the player.
     */
    public boolean playWhenReady = false;
    public Handler handler = new Handler();
    public static final int DEFAULT_INDEX = 0;
    /**
     * postStateEvent reschedules this to run 2000 ms after the latest state event; onDestroy
     * removes any pending post.
     */
    public Runnable delayedTask = new w_2(this, 2);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // Releases only the MediaPlayer handed to this callback; the player field is a different
        // object and is left alone.
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Each branch catches and drops its own exceptions, so a focus callback never propagates a
        // failure to the AudioManager.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if(player != null) {

                        // Resumes only after a transient loss has paused playback. A permanent
                        // AUDIOFOCUS_LOSS pauses without setting the flag, so regaining focus
                        // afterwards does not restart play.
                        if(pausedByFocusLoss && !player.getPlayWhenReady()) {
                            player.setPlayWhenReady(true);
                        }
                        // Restores full volume after the 0.3 duck applied on
                        // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
                        player.setVolume(1.0f);
                    }

                } catch (Exception e) {
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    if(player != null) {
                        // Pausing on focus loss is on by default; it is skipped only when the
                        // pause_on_focus_loss preference is stored as false.
                        if(player.getPlayWhenReady() && PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean(StringResolver.get(PlayerService.this, R.string.pause_on_focus_loss), true)) {

                            player.setPlayWhenReady(false);

                        }

                    }

                } catch (Exception e) {
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    if(player != null) {
                        if(player.getPlayWhenReady() && PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean(StringResolver.get(PlayerService.this, R.string.pause_on_focus_loss), true)) {

                            player.setPlayWhenReady(false);
                            // The flag is set after the pause call. refreshPlaybackState clears it
                            // whenever playWhenReady is false, so setting it first could be undone
                            // by the listener callback that the pause triggers.
                            pausedByFocusLoss = true;
                        }

                    }

                } catch (Exception e) {
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                try {
                    if(player != null) {

                        // Ducking lowers the volume but keeps playing; the GAIN branch sets it
                        // back to 1.0.
                        player.setVolume(0.3f);
                    }

                } catch (Exception e) {
                }


                break;
        }
    }

    /**
     * Builds a fresh player and stores it in player without releasing the old one. onStartCommand
     * releases the previous player first and then re-attaches the new one to the session connector
     * and the notification manager.
     */
    public final void initPlayer() {

        // Build the player; a builder may only be used once.
        h0.o_2.b_2 builder = new h0.o_2.b_2(this);
        t_2.f(!builder.t);
        builder.t = true;
        c0_2 playerImpl = new c0_2(builder, null);
        player = playerImpl;

        playerImpl.X(2);
        player.j(true);
        player.setVolume(1.0f);
        player.l(this);

        // Restores shuffle (default off) and repeat (default 2) from preferences. The change
        // callbacks write these values back, so they survive each player rebuild.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        player.setShuffleModeEnabled(pref.getBoolean(StringResolver.get(this, R.string.settings_playback_shuffle), false));
        player.setRepeatMode(pref.getInt(StringResolver.get(this, R.string.settings_playback_repeat), 2));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // repeated onCreate path from throwing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        try {

            mediaSession = new MediaSessionCompat(this, getPackageName());
            mediaSessionConnector = new n0.a_2(mediaSession);

            // In this class only initPlayer assigns a non-null player, so a fresh service passes
            // null here. onStartCommand repeats this call, and notificationManager.d, with each
            // newly built player.
            mediaSessionConnector.e(player);

            // Swap in the queue navigator and keep it registered as a command receiver.
            SessionQueueNavigator queueNavigator = new SessionQueueNavigator(this);
            n0.a_2.g currentNavigator = mediaSessionConnector.j;
            if (currentNavigator != queueNavigator) {
                if (currentNavigator != null) {
                    mediaSessionConnector.d.remove(currentNavigator);
                }
                mediaSessionConnector.j = queueNavigator;
                // The contains check keeps the navigator from being added twice to the connector's
                // list d.
                if (!mediaSessionConnector.d.contains(queueNavigator)) {
                    mediaSessionConnector.d.add(queueNavigator);
                }
            }

            mediaSession.setActive(true);

            PlaybackNotificationListener notificationListener = new PlaybackNotificationListener(this);
            // The notification id passed here is the same one that onDestroy cancels through
            // NotificationManagerCompat.
            notificationManager = new MusicNotificationManager(
                    this,
                    StringResolver.get(this, R.string.notification_channel_id),
                    38473,
                    new ArtworkCallback(null),
                    notificationListener,
                    new PlaybackActionReceiver(this));

            notificationManager.d(player);

            // Each option rebuilds the notification only when its value changes.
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
            if (!k2.h0_2.a(notificationManager.u, sessionToken)) {
                notificationManager.u = sessionToken;
                notificationManager.b();
            }

        }
        catch(Exception e) {
            // A failure part-way through leaves the later fields null. onDestroy null-checks
            // notificationManager and mediaSession, and onStartCommand guards its own use of
            // mediaSession.
            e.printStackTrace();
            e.getMessage();

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            // A "play" extra rebuilds playback from scratch. The bundle carries a desired media id
            // and a backup id, read through string-resource keys.
            if(intent.hasExtra("play")) {

                Bundle arg = intent.getBundleExtra(
                        "play");

                try {

                    if(player != null) {
                        // The old player is released before initPlayer overwrites the field;
                        // otherwise its reference would be lost while it still held its resources.
                        player.release();
                    }

                    initPlayer();
                    mediaSessionConnector.e(player);
                    notificationManager.d(player);

                    String desiredMediaId = arg.getString(StringResolver.get(this, R.string.activity_player_extra_media_id));
                    String mediaIdBackup = arg.getString(StringResolver.get(this, R.string.activity_player_extra_backup_media_id));

                    // Copied into a new list so addItems iterates a snapshot rather than the
                    // shared queue instance.
                    ArrayList<PlaylistItem> playlistItems = new ArrayList<>(PlaybackQueue.getInstance().items);
                    j1.i_2 source = playlist;
                    // Java monitors are reentrant, so the inner block on the same source does not
                    // deadlock against the outer one.
                    synchronized (source) {
                        int playlistSize = source.K();
                        synchronized (source) {
                            source.M(0, playlistSize, null, null);
                        }
                    }
                    addItems(playlistItems);

                    // The backup id is tried only when the desired id is absent. For example, if
                    // the desired id is missing and the backup sits at index 3, playback seeks to
                    // 3. If both are missing, -1 is clamped to 0 by Math.max below.
                    int itemIndex = indexOfItem(desiredMediaId);
                    if(itemIndex == -1)
                        itemIndex = indexOfItem(mediaIdBackup);

                    player.r(playlist);
                    player.prepare();

                    try {
                        // If the seek throws, playback falls back to the first item.
                        player.seekTo(Math.max(0, itemIndex), -9223372036854775807L);
                    }
                    catch (Exception e) {
                        player.seekTo(0, -9223372036854775807L);
                    }

                    // Without granted focus the player stays prepared and paused at the chosen
                    // item.
                    if(requestAudioFocus())
                        player.setPlayWhenReady(true);

                } catch (Exception e) {
                    // Any failure in loading the queue is caught here, and the exception message
                    // is passed to rb.b_2 with a long duration.
                    a.c_2.P0(this);
                    rb.b_2.a(this, e.getMessage(), Toast.LENGTH_LONG).a.show();

                }

            }

            if(mediaSession != null) {
                // Runs for every non-null intent, including "play" ones, so media-button intents
                // delivered through the start command reach the session.
                MediaButtonReceiver.handleIntent(mediaSession, intent);
            }
        }



        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);


    }

    @Override
    public void onDestroy() {

        // Leaves foreground first, then removes the pending delayed task so it does not run
        // against released objects.
        stopForegroundNotification(true);

        try {
            if(handler != null)
                handler.removeCallbacks(delayedTask);

            // Handed null before the player is released below.
            if(notificationManager != null)
                notificationManager.d(null);

            if(player != null) {
                player.release();
            }
            // Cleared so isActivelyPlaying and getCurrentItem report nothing playing after
            // teardown.
            player = null;

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if(am != null) {
                am.abandonAudioFocus(this);
            }

            if (mediaSession != null) {
                mediaSession.release();
            }

            // Cancels the notification by the same id used when constructing
            // MusicNotificationManager.
            NotificationManagerCompat.from(this).cancel(38473);
            EventBus.getDefault().unregister(this);
            // Resets the value that the add, remove and move handlers compare event playlist ids
            // against.
            PlaybackQueue.getInstance().playlistId = -1;

        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        super.onDestroy();
    }

    /**
     * Maps cached state to the event state. Ready and set to play requests focus and posts 3.
     * Buffering posts 2. Ready but paused posts 4. Idle or ended posts 1. For example,
     * playbackState 3 with playWhenReady false posts 4.
     */
    public void refreshPlaybackState() {
        try {

            if(playbackState == 3 && playWhenReady) {
                requestAudioFocus();
                postStateEvent(3);
            }
            else if(playbackState == 2)
                postStateEvent(2);

            else if(playbackState == 3)
                postStateEvent(4);
            else
                postStateEvent(1);

            // Clears the flag when the player is idle or ended, or when play is no longer wanted,
            // so a later focus gain cannot restart playback the user stopped.
            if(playbackState == 1)
                pausedByFocusLoss = false;

            if(playbackState == 4 || playWhenReady == false)
                pausedByFocusLoss = false;

        } catch (Exception e) { }
    }

    /**
     * Returns true only when AudioManager answers AUDIOFOCUS_REQUEST_GRANTED. A missing
     * AudioManager leaves result at 0 and yields false, but an exception thrown inside the try
     * leaves granted at its initial true.
     */
    public boolean requestAudioFocus() {
        boolean granted = true;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = 0;
            if(am != null) {
                result = am.requestAudioFocus(PlayerService.this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                granted = false;

        } catch (Exception e) {

        }

        return granted;
    }

    /**
     * Each call posts the event and then restarts the 2000 ms timer. With several calls in quick
     * succession, delayedTask runs once, 2000 ms after the last one.
     */
    public final void postStateEvent(int state) {
        try {
            EventBus.getDefault().post(new PlaybackStateEvent(getCurrentItem(), state));
            handler.removeCallbacks(delayedTask);
            handler.postDelayed(delayedTask, 2000);

        } catch (Exception e) { }
    }

    /**
     * True only when a player exists, its state is neither ended (4) nor idle (1), and it is set
     * to play. Buffering with playWhenReady therefore counts as playing.
     */
    public boolean isActivelyPlaying() {
        return player != null && player.getPlaybackState() != 4 &&
                player.getPlaybackState() != 1 && player.getPlayWhenReady();
    }

    /**
     * Does nothing unless isForeground is set. adios is passed straight to stopForeground, where
     * true also removes the notification.
     */
    public void stopForegroundNotification(boolean adios) {
        if(isForeground == true) {
            stopForeground(adios);
            isForeground = false;
        }
    }

    /**
     * Builds a media source for one PlaylistItem and passes index to playlist.C. initComponents
     * runs first so trackSelector and mediaSourceFactory are non-null before they are handed to
     * the constructors. Fresh extractor, DRM and error-policy objects are made for each item.
     */
    public final void insertItem(int index, PlaylistItem item) {
        initComponents();

        androidx.constraintlayout.core.state.a_2 extractorFactory = new androidx.constraintlayout.core.state.a_2(trackSelector, 11);
        com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
        i2.s_2 loadErrorPolicy = new i2.s_2();
        q0_2.c_2 itemBuilder = q0_2.b(item.getMediaUri()).a();
        // The tag lets the item be found again by its media id.
        itemBuilder.i = item;
        q0_2 mediaItem = itemBuilder.a();
        // Fails fast if the built media item lacks the properties object in field c. The lookups
        // below cast its field g back to PlaylistItem.
        Objects.requireNonNull(mediaItem.c);

        e0_2 src = new e0_2(mediaItem, mediaSourceFactory, extractorFactory,
                drmProvider.a(mediaItem), loadErrorPolicy, 1048576, null);


        playlist.C(index, src);
    }

    /**
     * Same construction as insertItem, but it always passes 0 as the position, whereas addItems
     * passes the current size of list l.
     */
    public final void appendItem(PlaylistItem item) {
        initComponents();

        androidx.constraintlayout.core.state.a_2 extractorFactory = new androidx.constraintlayout.core.state.a_2(trackSelector, 11);
        com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
        i2.s_2 loadErrorPolicy = new i2.s_2();
        q0_2.c_2 itemBuilder = q0_2.b(item.getMediaUri()).a();
        itemBuilder.i = item;
        q0_2 mediaItem = itemBuilder.a();
        Objects.requireNonNull(mediaItem.c);

        e0_2 src = new e0_2(mediaItem, mediaSourceFactory, extractorFactory,
                drmProvider.a(mediaItem), loadErrorPolicy, 1048576, null);


        playlist.C(0, src);
    }

    public final void addItems(ArrayList<PlaylistItem> items) {

        // Builds and adds one source per item, in list order.
        for (PlaylistItem item : items) {
            initComponents();

            androidx.constraintlayout.core.state.a_2 extractorFactory = new androidx.constraintlayout.core.state.a_2(trackSelector, 11);
            com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
            i2.s_2 loadErrorPolicy = new i2.s_2();
            q0_2.c_2 itemBuilder = q0_2.b(item.getMediaUri()).a();
            itemBuilder.i = item;
            q0_2 mediaItem = itemBuilder.a();
            Objects.requireNonNull(mediaItem.c);

            e0_2 src = new e0_2(mediaItem, mediaSourceFactory, extractorFactory,
                    drmProvider.a(mediaItem), loadErrorPolicy, 1048576, null);

            // The size of l is read under the same lock as the C call, so each item gets the
            // position right after those already added. With 3 holders, the next item is given
            // position 3.
            synchronized (playlist) {
                playlist.C(playlist.l.size(), src);
            }
        }
    }

    /**
     * Linear scan returning the first index whose tagged item has a mediaId equal to id, or -1.
     * Entries without a tag are skipped.
     */
    public final int indexOfItem(String id) {
        try {
            for(int i = 0; i < playlist.K(); i++) {
                q0_2.h_2 properties = ((r0_2) playlist.J(i)).getMediaItem().c;
                Objects.requireNonNull(properties);
                // This is the PlaylistItem stored by itemBuilder.i in the add methods; a different
                // tag type would fail this cast and end the scan with -1.
                PlaylistItem item = (PlaylistItem) properties.g;
                // The equals call is made on the item's own mediaId. An item whose mediaId is null
                // throws here, which ends the whole scan with -1 even if a later item matches.
                if(item != null && item.mediaId.equals(id)) {
                    return i;
                }
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same scan as indexOfItem, but the first match is passed to playlist.L. Returns that index,
     * or -1 when nothing matched or the scan threw.
     */
    public final int removeItemById(String id) {
        initComponents();

        try {
            for(int i = 0; i < playlist.K(); i++) {
                q0_2.h_2 properties = ((r0_2) playlist.J(i)).getMediaItem().c;
                Objects.requireNonNull(properties);
                PlaylistItem item = (PlaylistItem) properties.g;
                if(item != null && item.mediaId.equals(id)) {
                    // The returned index lets onDownloadedEvent pass the same position to
                    // insertItem for the replacement item.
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
     * Lazily creates both components once; later calls change nothing. Every add path calls it, so
     * it also covers items added before any "play" command.
     */
    public final void initComponents() {

        if(trackSelector == null)
            trackSelector = new o0.f();
        if(mediaSourceFactory == null)
            mediaSourceFactory = new StreamDataSourceFactory(this, StringResolver.get(this, R.string.player_chunk_cache_path), null);

    }

    /**
     * Reads the player's current window index and returns the PlaylistItem tagged on that entry of
     * playlist. Returns null when there is no player, or when the index lookup or the cast throws.
     */
    public PlaylistItem getCurrentItem() {
        if (player != null) {
            int index = player.getCurrentWindowIndex();

            try {
                if(playlist != null) {
                    q0_2.h_2 properties = ((r0_2) playlist.J(index)).getMediaItem().c;
                    Objects.requireNonNull(properties);
                    return (PlaylistItem) properties.g;
                }

            } catch (Exception e) {
            }
        }

        return null;
    }

    @Override
    public void onAvailableCommandsChanged(g1_2.b_2 availableCommands) {

    }

    @Override
    public void onCues(w1.c_2 cueGroup) {

    }

    @Override
    public void onCues(List cues) {

    }

    @Override
    public void onEvents(g1_2 eventPlayer, g1_2.c_2 events) {

    }

    @Override
    public void onPlaybackParametersChanged(f1_2 playbackParameters) {

    }

    @Override
    public void onTimelineChanged(u1_2 timeline, int reason) {

    }

    @Override
    public void onMediaItemTransition(@Nullable q0_2 mediaItem, int reason) {
        // A transition can change the current item without any state change, so the event is
        // reposted with the new item.
        refreshPlaybackState();
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTracksChanged(v1_2 tracks) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The cache is updated before refreshPlaybackState reads it.
        this.playbackState = playbackState;
        refreshPlaybackState();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean value, int reason) {

        // Like the state cache above, this must be written before the refresh.
        playWhenReady = value;
        refreshPlaybackState();
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        try {
            // Stores and announces the mode only when it differs from the stored value. A callback
            // caused by initPlayer restoring the stored mode therefore writes nothing and shows no
            // toast.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

            // Repeat modes: 0 off, 1 one, 2 all.
            if (pref.getInt(StringResolver.get(this, R.string.settings_playback_repeat), 2) != repeatMode) {
                pref.edit().putInt(StringResolver.get(this, R.string.settings_playback_repeat), repeatMode).apply();

                String msg;

                // 0 maps to the none message and 2 to the all message; any other value, such as 1,
                // gets the one message.
                if (repeatMode == 0)
                    msg = StringResolver.get(this, R.string.controls_repeat_none);
                else if (repeatMode == 2)
                    msg = StringResolver.get(this, R.string.controls_repeat_all);
                else
                    msg = StringResolver.get(this, R.string.controls_repeat_one);

                rb.b_2.a(this, msg, Toast.LENGTH_SHORT).a.show();
            }

        } catch (Exception ignored) { }
    }


    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

            // As with repeat, only a change from the stored flag is saved and announced.
            if (pref.getBoolean(StringResolver.get(this, R.string.settings_playback_shuffle), false) != shuffleModeEnabled) {
                pref.edit().putBoolean(StringResolver.get(this, R.string.settings_playback_shuffle), shuffleModeEnabled).apply();

                String msg;

                if (shuffleModeEnabled)
                    msg = StringResolver.get(this, R.string.controls_shuffle_all);
                else
                    msg = StringResolver.get(this, R.string.controls_shuffle_all_not);

                rb.b_2.a(this, msg, Toast.LENGTH_SHORT).a.show();
            }

        } catch (Exception e) {}
    }

    @Override
    public void onPlayerError(@NonNull h0.d1_2 error) {
        try {
            error.getMessage();

            // When there is a next item, the failing entry is dropped and playback reseeks to the
            // same index, which now holds the following item. Example: a failure at index 2 of 5
            // leaves 4 entries, 4 > 2, so the seek goes to 2, the former index 3. If the list
            // shrank below currentIndex, the seek goes to 0; if it is empty, the player is
            // stopped.
            if(player.hasNext()) {
                int currentIndex = player.getCurrentWindowIndex();

                playlist.L(player.getCurrentWindowIndex());
                player.r(playlist);
                player.prepare();

                if(playlist.K() > currentIndex)
                    player.seekTo(currentIndex, -1);
                else
                {
                    if(playlist.K() > 0)
                        player.seekTo(0, -1);
                    else
                        player.stop(true);
                }

                player.seekTo(playlist.K() > currentIndex ? currentIndex : 0, -1);
            }
            else {
                // With no next item, the failing entry is removed. If entries remain, playback
                // restarts at index 0 and is set to play; for example, a failure on the last of 5
                // leaves 4 and plays from 0. Otherwise the player is stopped.
                playlist.L(player.getCurrentWindowIndex());

                if(playlist.K() > 0) {
                    player.q(playlist);
                    player.seekTo(0, -1);
                    player.setPlayWhenReady(true);
                }
                else
                    player.stop(true);

            }

        } catch (Exception e) { }
    }

    @Override
    public void onPlayerErrorChanged(h0.d1_2 playerError) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPositionDiscontinuity(@NonNull g1_2.e_2 oldPosition, @NonNull g1_2.e_2 newPosition, int reason) {

    }



    @Override
    public void onVolumeChanged(float volume) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public void onVideoSizeChanged(l2.l videoSize) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onDeviceInfoChanged(h0.m_2 deviceInfo) {

    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public void onMediaMetadataChanged(h0.r0_2 mediaMetadata) {

    }

    /**
     * ThreadMode.MAIN delivers this on the main thread, the same thread as the player callbacks
     * above. The item is added only while playing and only when the event's playlist is the loaded
     * one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(AddToPlaylistEvent request) {
        try {

            if(isActivelyPlaying() && playlist != null) {

                if(request.playlistId == PlaybackQueue.getInstance().playlistId) {
                    // Falls back to a record built from the event's title and media id when the
                    // database has no entry. The PlaylistItem built from it then streams from
                    // player_chunk_url.
                    MediaRecord mediaMetadata = MediaDatabase.getInstance().findMedia(this, 0, request.item.mediaId);

                    if(mediaMetadata == null)
                        mediaMetadata = new MediaRecord(request.item.title, null, request.item.mediaId, -1);

                    PlaylistItem item = new PlaylistItem(mediaMetadata, this);

                    appendItem(item);

                }
            }

        } catch (Exception e) { }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent request) {
        try {

            if(isActivelyPlaying() && playlist != null) {

                if(request.playlistId == PlaybackQueue.getInstance().playlistId) {
                    // A media id not found in the queue leaves it unchanged; removeItemById just
                    // returns -1.
                    removeItemById(request.mediaId);
                }
            }

        } catch (Exception e) { }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MoveInPlaylistEvent event) {
        // Both indices must be below the current count from playlist.K, and the event must target
        // the loaded playlist; otherwise the move is ignored. Unlike add and remove, this does not
        // require active playback.
        if(playlist != null && playlist.K() > event.fromIndex && playlist.K() > event.toIndex && PlaybackQueue.getInstance().playlistId == event.playlistId) {
            j1.i_2 source = playlist;
            int from = event.fromIndex;
            int to = event.toIndex;
            // Move the holder now and let the source's handler apply the move.
            synchronized (source) {
                Handler sourceHandler = source.n;
                List<j1.i_2.e_2> holders = source.l;
                // Removing first shifts later holders down. For example, [A,B,C,D] with from 0 and
                // to 2 becomes [B,C,A,D].
                holders.add(to, holders.remove(from));
                if (sourceHandler != null) {
                    j1.i_2.d_2 onCompletion = source.G(null, null);
                    sourceHandler.obtainMessage(2, new j1.i_2.f(from, Integer.valueOf(to), onCompletion)).sendToTarget();
                }
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent event) {
        // Only type 0 deletions remove the item. No playlist-id or playback check is made, so a
        // matching media id is dropped from any loaded queue.
        if(event.type == 0 && playlist != null) {
            try {
                removeItemById(event.item.mediaId);

            } catch (Exception e) { }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent event) {
        try {

            if(isActivelyPlaying() && playlist != null) {

                // With a null track, the record stays null and neither branch below acts.
                MediaRecord mediaMetadata = event.track != null ? MediaDatabase.getInstance().findMedia(this, 0, event.track.mediaId) : null;

                if(mediaMetadata == null && event.track != null)
                    mediaMetadata = new MediaRecord(event.track.title, null, event.track.mediaId, -1);

                // A downloaded track not yet in the queue is added as a new PlaylistItem.
                if(event.track != null && indexOfItem(event.track.mediaId) == -1) {
                    PlaylistItem item = new PlaylistItem(mediaMetadata, this);
                    appendItem(item);
                }
                else {
                    if(getCurrentItem() != null && event.track != null) {
                        // When the track is queued but not current, it is removed and reinserted
                        // at the same index. The new PlaylistItem takes the record's uri, so
                        // getMediaUri can switch that entry to the local copy. The playing item is
                        // left untouched.
                        if(!getCurrentItem().mediaId.equals(event.track.mediaId)) {
                            int ptr = removeItemById(event.track.mediaId);
                            PlaylistItem item = new PlaylistItem(mediaMetadata, this);
                            insertItem(ptr, item);
                        }
                    }
                }
            }

        } catch (Exception e) { }

    }

    /**
     * Holds artwork decoded once from a bundled resource when the callback is created. The
     * constructor argument is not read.
     */
    public class ArtworkCallback implements h2.i_2.d_2 {
        public Bitmap largeIcon;

        public ArtworkCallback(SessionQueueNavigator ignored) {
            largeIcon = BitmapFactory.decodeResource(getResources(), 2131755008);
        }
    }


    /**
     * Has no methods of its own; onBind returns the single instance kept in binder.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Per-track data attached as the tag of each media item. The two constructors differ in how
     * they build the stream URL and when they accept a local URI.
     */
    public static class PlaylistItem implements Serializable {
        public String title;
        public String description;
        public String mediaId;
        public String artist;
        public String album;
        public String mediaUriString;
        public int trackNumber;
        /**
         * android.net.Uri is not Serializable, so this field is skipped by default serialization
         * and written as a string by writeObject.
         */
        public transient Uri localUri;
        public boolean hasLocalUri;
        public String displayTitle;

        public PlaylistItem(Track item, Context context) {
            trackNumber = item.trackNumber;
            title = item.title;
            description = item.description;
            mediaId = item.mediaId;

            // Paths that already start with the download-file API prefix are used as they are; any
            // other path gets url_api prepended.
            mediaUriString = item.path.startsWith(StringResolver.get(context, R.string.api_path_download_file)) ? item.path : StringResolver.get(context, R.string.url_api) + item.path;
            album = item.album;

            try {
                MediaRecord downloadMetadata;

                // A local URI is used only when the track is marked downloaded, the database has a
                // record, the record's uri is non-null and UriUtils.exists confirms it. Otherwise
                // the stream URL is used.
                if (item.downloaded && (downloadMetadata = MediaDatabase.getInstance().findMedia(context, 0, item.mediaId)) != null) {
                    if (item.downloaded && downloadMetadata.uri != null && UriUtils.exists(context, downloadMetadata.uri)) {
                        hasLocalUri = true;
                        localUri = downloadMetadata.uri;
                    }
                }

            } catch (Exception ignored) { }

            try {

                // On a match, String.split treats the separator as a regex. The text before it
                // becomes displayTitle and the text after it becomes artist; for example,
                // "Song<sep>Band" gives displayTitle "Song" and artist "Band". Otherwise both take
                // the whole title. A null title throws and leaves both null.
                if(fc.b_2.a(item.title, StringResolver.get(context, R.string.artist_title_separator)) == 1) {
                    String[] parts = item.title.split(StringResolver.get(context, R.string.artist_title_separator));

                    artist = parts[1].trim();
                    displayTitle = parts[0].trim();
                }
                else {
                    artist = item.title;
                    displayTitle = item.title;
                }

            } catch (Exception ignored) { }
        }

        /**
         * Builds an item from a database record. Unlike the Track constructor, album is copied
         * from title and description is null.
         */
        public PlaylistItem(MediaRecord item, Context context) {
            trackNumber = item.trackNumber;
            title = item.title;
            album = item.title;
            mediaId = item.mediaId;
            // The media id is substituted into the player_chunk_url format string with
            // String.format.
            mediaUriString = String.format(StringResolver.get(context, R.string.player_chunk_url), item.mediaId);
            description = null;

            Uri downloadUri = item.uri;

            // Any non-null record uri is taken as the local source, without the existence check
            // that the Track constructor performs.
            if(downloadUri != null) {
                hasLocalUri = true;
                localUri = downloadUri;
            }

            try {

                if(fc.b_2.a(item.title, StringResolver.get(context, R.string.artist_title_separator)) == 1) {
                    String[] parts = item.title.split(StringResolver.get(context, R.string.artist_title_separator));

                    artist = parts[1].trim();
                    displayTitle = parts[0].trim();
                }
                else {
                    artist = item.title;
                    displayTitle = item.title;
                }

            } catch (Exception ignored) { }
        }

        /**
         * Prefers the local URI when one was accepted; otherwise it parses mediaUriString on each
         * call.
         */
        public Uri getMediaUri() {
            if(hasLocalUri)
                return localUri;

            return Uri.parse(mediaUriString);
        }

        /**
         * Writes the default fields, then the local URI as a string or null. readObject must read
         * them back in this same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(localUri != null ? localUri.toString() : null);
        }

        /**
         * Restores the transient localUri from the string written by writeObject; a stored null
         * stays null.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            localUri = s != null ? Uri.parse(s) : null;
        }
    }
}
