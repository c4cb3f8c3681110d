/*
 * Runs an Android service that owns a media player and its playlist, ties them to a media session
 * and a media notification, and handles audio focus changes. A start command carrying a "play"
 * bundle rebuilds the player, refills the playlist from PlaySession's queue, seeks to the
 * requested song and starts playback once audio focus is granted. The player's state and
 * play-when-ready callbacks are cached in two fields, and updatePlaybackState turns them into a
 * PlaybackEvent, each of which also reschedules delayedStop. Handlers marked ThreadMode.MAIN keep
 * the live playlist in step with downloads, deletions, playlist edits and moves. The player and
 * playlist must exist before any of these paths touch them, so initPlayer runs before the first
 * prepare.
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

import core.AddToPlaylistEvent;
import core.AppDataSourceFactory;
import core.SongData;
import core.SongInfo;
import core.DownloadedEvent;
import core.SessionCallback;
import core.NotificationHelper;
import core.NotificationListener;
import core.RemoveFromPlaylistEvent;
import core.MediaDescriptionProvider;
import core.MoveItemEvent;
import core.DeletedEvent;
import core.SongRepository;
import core.UriUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import m1.t_2;

import n1.j0_2;

import org.greenrobot.eventbus.ThreadMode;

import text.StringUtils;

import toast.Toaster;

import w.c0_2;
import w.e1_2;
import w.g1_2;
import w.h1_2;
import w.p0_2;
import w.q0_2;
import w.u1_2;
import w.v1_2;

import w0.i0_2;
import w0.x_2;

public class JeanOwnLambat extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, h1_2.d_2 {
    public static final int NO_FLAGS = 0;
    public final IBinder binder = new LocalBinder();
    /**
     * Set only after a transient focus loss pauses playback; AUDIOFOCUS_GAIN resumes only when it
     * is set, and updatePlaybackState clears it once the player is idle, ended or not set to play.
     */
    public boolean pausedByFocusLoss;
    /**
     * Guards stopForegroundNotification so stopForeground runs at most once per time the flag is
     * set.
     */
    public boolean foreground = false;
    public MediaSessionCompat mediaSession;
    public b0.a_2 mediaSessionConnector;

    public m1.j_2.a_2 mediaSourceFactory;
    /**
     * Created with the service and never replaced; the service synchronizes on it while refilling,
     * appending and moving entries.
     */
    public w0.h_2 playlist = new w0.h_2();
    /**
     * Null until initPlayer runs from onStartCommand, so every use checks it or sits inside a try
     * block.
     */
    public w.p_2 player;
    public com.google.android.exoplayer2.ui.g_2 notificationManager;
    public c0.m_2 bufferAllocator;
    // Player states: 1 idle, 2 buffering, 3 ready, 4 ended
    public int playbackState = 1;
    /**
     * Cached by onPlayWhenReadyChanged and read together with playbackState in
     * updatePlaybackState.
     */
    public boolean playWhenReady = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which for
     * an Android service is the main thread.
     */
    public Handler handler = new Handler();
    /**
     * Posted by postPlaybackEvent 2000 ms after each event and removed again in onDestroy.
     */
    public Runnable delayedStop = new androidx.activity.d_2(this, 7);

    /**
     * Returns the QueueItem stored with the playlist entry at the player's index G(). It returns
     * null when there is no player or playlist, and also when unwrapping the entry throws (a bad
     * index or cast), so callers must null-check it.
     */
    public QueueItem getCurrentItem() {
        QueueItem item = null;
        if (player != null) {
            final int idx = ((w.e_2) player).G();
            try {
                if (playlist != null)
                    item = (QueueItem) ((i0_2) playlist.G(idx)).b().d.g;
            } catch (Exception e) {

            }
        }
        return item;
    }

    /**
     * Counts buffering as playing: state 2 with play-when-ready set returns true, while idle (1)
     * and ended (4) always return false.
     */
    public boolean isPlaying() {
        return player != null && ((c0_2) player).getPlaybackState() != 4
                && ((c0_2) player).getPlaybackState() != 1
                && ((c0_2) player).getPlayWhenReady();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null)
            mp.release();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Hands the service to ba.c_2.b().k only when f reports false, so a repeated onCreate does
        // not hand it over twice.
        if (!ba.c_2.b().f(this)) {
            ba.c_2.b().k(this);
        }
        try {
            mediaSession = new MediaSessionCompat(this, getPackageName());
            mediaSessionConnector = new b0.a_2(mediaSession);
            // The player field is still null at this point; onStartCommand passes the real player
            // to the connector after initPlayer builds it.
            mediaSessionConnector.e(player);
            SessionCallback queueNavigator = new SessionCallback(this);
            b0.a_2.g_2 currentNavigator = mediaSessionConnector.j;
            // Replaces the connector's navigator with a SessionCallback, removing the old one from
            // list d and adding the new one only if absent, so the list never holds both or a
            // duplicate.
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

            NotificationListener notificationListener = new NotificationListener(this);
            // Notification id 38473 is the same id that onDestroy cancels; the artwork provider
            // gets a null presenter.
            notificationManager = new NotificationHelper(this, StringResolver.get(this, R.string.download_channel_id), 38473, new ArtworkProvider(null), notificationListener, new MediaDescriptionProvider(this));
            notificationManager.d(player);

            // Each option is only changed (and the notification rebuilt) when it differs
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
            // The token is assigned and the notification rebuilt only when j0_2.a returns false
            // for the stored and current tokens, matching the change-only pattern above.
            MediaSessionCompat.Token sessionToken = mediaSession.getSessionToken();
            if (!j0_2.a(notificationManager.u, sessionToken)) {
                notificationManager.u = sessionToken;
                notificationManager.b();
            }

        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    @Override
    public void onDestroy() {
        // Leaves foreground before teardown, removing the notification; does nothing if the
        // service never entered foreground.
        stopForegroundNotification(true);
        try {
            if (handler != null)
                handler.removeCallbacks(delayedStop);
            // The notification is given null before the player's c0() runs, so it is detached
            // before the player is touched.
            if (notificationManager != null)
                notificationManager.d(null);
            if (player != null) {
                ((c0_2) player).c0();
            }
            player = null;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
                audioManager.abandonAudioFocus(this);
            if (mediaSession != null)
                mediaSession.release();

            // Cancels by the same id the notification was created with in onCreate.
            NotificationManagerCompat.from(this).cancel(38473);
            ba.c_2.b().m(this);
            // Resetting currentId to -1 stops onMessageEvent from matching moves for the playlist
            // that was playing; the add and remove handlers also require isPlaying.
            PlaySession.getInstance().currentId = -1L;
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        super.onDestroy();
    }

    /**
     * Maps player state to the event code: ready with play-when-ready requests focus and posts 3,
     * buffering posts 2, ready but paused posts 4, and idle or ended posts 1. For example state 3
     * with playWhenReady false gives event 4, not 3.
     */
    public void updatePlaybackState() {
        try {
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
            if (playbackState == 1 || playbackState == 4 || !playWhenReady) {
                pausedByFocusLoss = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each event removes the pending delayedStop and posts it again, so it runs only after 2000 ms
     * pass with no new event.
     */
    public final void postPlaybackEvent(int state) {
        try {
            ba.c_2.b().g(new PlaybackEvent(getCurrentItem(), state));
            handler.removeCallbacks(delayedStop);
            handler.postDelayed(delayedStop, 2000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the media item with the QueueItem in builder.i and hands the source to playlist.z at
     * position 0; addAllItems uses the end position and insertItemAt the caller's index, with the
     * same other arguments.
     */
    public final void addItem(QueueItem item) {
        ensureInitialized();
        androidx.activity.result.b_2 extractorFactory = new androidx.activity.result.b_2(bufferAllocator, 6);
        com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
        t_2 loadErrorPolicy = new t_2();
        p0_2.c_2 builder = p0_2.b(item.getUri()).a();
        builder.i = item;
        p0_2 mediaItem = builder.a();
        playlist.z(0, new x_2(mediaItem, mediaSourceFactory, extractorFactory, drmProvider.b(mediaItem), loadErrorPolicy, 1048576, null));
    }

    /**
     * An empty list does nothing, not even ensureInitialized. Each item is handed to z at
     * playlist.k.size() read under the playlist lock, so items keep the list's order.
     */
    public final void addAllItems(ArrayList<QueueItem> items) {
        for (QueueItem i : items) {
            ensureInitialized();
            androidx.activity.result.b_2 extractorFactory = new androidx.activity.result.b_2(bufferAllocator, 6);
            com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
            t_2 loadErrorPolicy = new t_2();
            p0_2.c_2 builder = p0_2.b(i.getUri()).a();
            builder.i = i;
            p0_2 mediaItem = builder.a();
            x_2 source = new x_2(mediaItem, mediaSourceFactory, extractorFactory, drmProvider.b(mediaItem), loadErrorPolicy, 1048576, null);
            synchronized (playlist) {
                playlist.z(playlist.k.size(), source);
            }
        }
    }

    public void stopForegroundNotification(boolean removeNotification) {
        if (foreground) {
            stopForeground(removeNotification);
            foreground = false;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            switch (focusChange) {
                // A transient loss pauses only when playing and the pause-on-focus-loss
                // preference, defaulting to true, allows it; the flag is set after the pause so a
                // later gain can resume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (player != null && ((c0_2) player).getPlayWhenReady()
                            && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StringResolver.get(this, R.string.prefs_pause_on_focus_loss), true)) {
                        ((c0_2) player).setPlayWhenReady(false);
                        pausedByFocusLoss = true;
                    }
                    break;
                // A permanent loss pauses under the same conditions but leaves pausedByFocusLoss
                // unset, so a later gain does not resume playback.
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (player != null && ((c0_2) player).getPlayWhenReady()
                            && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StringResolver.get(this, R.string.prefs_pause_on_focus_loss), true)) {
                        ((c0_2) player).setPlayWhenReady(false);
                    }
                    break;
                // Ducking only lowers the volume to 0.3; the gain case restores it to 1.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null) {
                        ((c0_2) player).setVolume(0.3f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player != null) {
                        // Resumes only what a transient loss paused, and only if nothing has
                        // already set play-when-ready again.
                        if (pausedByFocusLoss && !((c0_2) player).getPlayWhenReady()) {
                            ((c0_2) player).setPlayWhenReady(true);
                        }
                        ((c0_2) player).setVolume(1f);
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    public boolean requestAudioFocus() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // With no AudioManager the result is 0, which never equals AUDIOFOCUS_REQUEST_GRANTED,
            // so the method returns false.
            return ((audioManager != null ? audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) : 0)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        } catch (Exception ignored) {
        }
        // Reached only when the request throws; focus is then reported as granted, so
        // onStartCommand still starts playback.
        return true;
    }

    /**
     * Creates the allocator and data source factory once each; later calls find both set and do
     * nothing.
     */
    public final void ensureInitialized() {
        if (bufferAllocator == null) {
            bufferAllocator = new c0.f_2();
        }
        if (mediaSourceFactory == null) {
            mediaSourceFactory = new AppDataSourceFactory(this, StringResolver.get(this, R.string.user_agent), null);
        }
    }

    public final void insertItemAt(int index, QueueItem item) {
        ensureInitialized();
        androidx.activity.result.b_2 extractorFactory = new androidx.activity.result.b_2(bufferAllocator, 6);
        com.google.android.exoplayer2.drm.c_2 drmProvider = new com.google.android.exoplayer2.drm.c_2();
        t_2 loadErrorPolicy = new t_2();
        p0_2.c_2 builder = p0_2.b(item.getUri()).a();
        builder.i = item;
        p0_2 mediaItem = builder.a();
        playlist.z(index, new x_2(mediaItem, mediaSourceFactory, extractorFactory, drmProvider.b(mediaItem), loadErrorPolicy, 1048576, null));
    }

    /**
     * Linear scan that returns the first matching index or -1. A null id never matches, and an
     * entry whose id is null throws inside the loop, which ends the scan with -1.
     */
    public final int indexOfItemId(String id) {
        try {
            for (int i = 0; i < playlist.H(); i++) {
                QueueItem item = (QueueItem) ((i0_2) playlist.G(i)).b().d.g;
                if (item != null && item.id.equals(id))
                    return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Passes the first matching index to playlist.J and returns it, or returns -1.
     * onDownloadedEvent relies on the returned index to reinsert at the same place.
     */
    public final int removeItemById(@NonNull String id) {
        ensureInitialized();
        try {
            for (int i = 0; i < playlist.H(); i++) {
                p0_2 mediaItem = ((i0_2) playlist.G(i)).b();

                QueueItem queueItem = (QueueItem) mediaItem.d.g;
                if (queueItem != null && queueItem.id.equals(id)) {
                    playlist.J(i);
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra("play")) {
                // A "play" extra without a bundle gives null params, and the NullPointerException
                // is caught below and shown as a toast.
                final Bundle params = intent.getBundleExtra("play");
                try {
                    // The previous player gets c0() before a new one is built, and the connector
                    // and notification are pointed at the new one.
                    if (player != null)
                        ((c0_2) player).c0();
                    initPlayer();
                    mediaSessionConnector.e(player);
                    notificationManager.d(player);

                    String itemId = params.getString(StringResolver.get(this, R.string.id));

                    int currentWindowIndex = -1;
                    String trackId = params.getString(StringResolver.get(this, R.string.track_id));
                    // Copies the shared queue so later changes to PlaySession's list do not affect
                    // this fill.
                    ArrayList<QueueItem> queue = new ArrayList<>(PlaySession.getInstance().queue);

                    synchronized (playlist) {
                        // Clears the whole playlist under the same lock addAllItems uses before it
                        // is refilled.
                        playlist.K(0, playlist.H(), null, null);
                    }

                    addAllItems(queue);
                    currentWindowIndex = indexOfItemId(itemId);
                    // Falls back to the track id when the item id is not queued. If neither
                    // matches the index stays -1 and Math.max below seeks to 0; with five queued
                    // songs and the track id at 3, playback starts at 3.
                    if (currentWindowIndex == -1)
                        currentWindowIndex = indexOfItemId(trackId);
                    ((c0_2) player).h0(playlist);
                    ((c0_2) player).prepare();
                    try {
                        ((w.e_2) player).seekTo(Math.max(0, currentWindowIndex), -9223372036854775807L);
                    } catch (Exception e) {
                        ((w.e_2) player).seekTo(0, -9223372036854775807L);
                    }
                    // Playback starts only when focus is granted, or when the focus request itself
                    // threw.
                    if (requestAudioFocus()) {
                        ((c0_2) player).setPlayWhenReady(true);
                    }
                } catch (Exception e) {
                    // Any failure while rebuilding ends in a long toast with the exception's
                    // message.
                    com.vungle.warren.utility.d_2.H(this);
                    Toaster.makeText(this, e.getMessage(), Toast.LENGTH_LONG).toast.show();
                }
            }
        }
        // Media button intents are forwarded to the session for every non-null intent, whether or
        // not it carried "play".
        if (intent != null) {
            if (mediaSession != null) {
                MediaButtonReceiver.handleIntent(mediaSession, intent);
            }
        }
        // START_NOT_STICKY tells Android not to recreate the service after the system stops it.
        return START_NOT_STICKY;
    }

    public final void initPlayer() {
        w.p_2.b_2 builder = new w.p_2.b_2(this);
        n1.a_2.d(!builder.t);
        builder.t = true;
        c0_2 exoPlayer = new c0_2(builder, null);
        player = exoPlayer;
        exoPlayer.r0();
        exoPlayer.C.a(true);
        exoPlayer.D.a(true);
        c0_2 created = (c0_2) player;
        created.r0();
        if (!created.f0) {
            created.z.a(true);
        }
        ((c0_2) player).setVolume(1f);
        ((c0_2) player).l.a(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ((c0_2) player).setShuffleModeEnabled(prefs.getBoolean(StringResolver.get(this, R.string.prefs_shuffle_state), false));
        ((c0_2) player).setRepeatMode(prefs.getInt(StringResolver.get(this, R.string.prefs_repeat_state), 2));
    }

    @Override
    public void onAvailableCommandsChanged(@NonNull h1_2.b_2 availableCommands) {

    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Caches the new state before recomputing, since updatePlaybackState reads the field and
        // not the argument.
        this.playbackState = playbackState;
        updatePlaybackState();
    }

    @Override
    public void onMediaItemTransition(@Nullable p0_2 mediaItem, int reason) {
        // Recomputed on every transition so the posted event carries the new current item.
        updatePlaybackState();
    }

    @Override
    public void onPlayerError(@NonNull e1_2 error) {
        try {
            error.getMessage();
            // When l() reports true, the entry at G() goes to playlist.J and the playlist is set
            // and prepared again. The player then seeks to the old index while H() is still above
            // it, otherwise to 0; if curIndex was 2 and H() now returns 2, the seek goes to 0.
            boolean hasNext = ((w.e_2) player).l();
            if (hasNext) {
                int curIndex = ((w.e_2) player).G();
                playlist.J(((w.e_2) player).G());
                ((c0_2) player).h0(playlist);
                ((c0_2) player).prepare();
                if (playlist.H() > curIndex)
                    ((w.e_2) player).seekTo(curIndex, -1L);
                else if (playlist.H() > 0)
                    ((w.e_2) player).seekTo(0, -1L);
                else
                    ((c0_2) player).l0(true);
                ((w.e_2) player).seekTo(playlist.H() > curIndex ? curIndex : 0, -1L);
            } else {
                // Otherwise the entry at G() goes to J as well, and if H() is still positive the
                // playlist is given again as a single source, prepared, and played from index 0;
                // if not, l0(true) is called.
                playlist.J(((w.e_2) player).G());
                if (playlist.H() > 0) {
                    c0_2 exoPlayer = (c0_2) player;
                    exoPlayer.r0();
                    exoPlayer.r0();
                    List sources = Collections.singletonList(playlist);
                    exoPlayer.r0();
                    exoPlayer.i0(sources, true);
                    exoPlayer.prepare();
                    ((w.e_2) player).seekTo(0, -1L);
                    ((c0_2) player).setPlayWhenReady(true);
                } else {
                    ((c0_2) player).l0(true);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * This callback and the others left empty here do nothing; only the state, play-when-ready,
     * transition, error, repeat and shuffle callbacks act.
     */
    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onTracksChanged(@NonNull v1_2 tracks) {
    }

    @Override
    public void onTimelineChanged(@NonNull u1_2 timeline, int reason) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onPlayerErrorChanged(@Nullable e1_2 error) {

    }

    @Override
    public void onPlaybackParametersChanged(@NonNull g1_2 playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        this.playWhenReady = playWhenReady;
        updatePlaybackState();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPositionDiscontinuity(@NonNull h1_2.e_2 oldPosition, @NonNull h1_2.e_2 newPosition, int reason) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Writes and toasts only when the mode differs from the stored one, so a mode equal to the
        // saved value, such as the one initPlayer restores, stays silent. Mode 0 shows repeat
        // none, 2 repeat all, any other value repeat one.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int state = prefs.getInt(StringResolver.get(this, R.string.prefs_repeat_state), 2);
            if (state != repeatMode) {
                prefs.edit().putInt(StringResolver.get(this, R.string.prefs_repeat_state), repeatMode).apply();
                Toaster.makeText(this, repeatMode == 0 ? StringResolver.get(this, R.string.repeat_none) : repeatMode == 2 ? StringResolver.get(this, R.string.repeat_all) : StringResolver.get(this, R.string.repeat_one), Toast.LENGTH_SHORT).toast.show();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Same change-only rule as repeat mode, using the shuffle key with a default of false.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean state = prefs.getBoolean(StringResolver.get(this, R.string.prefs_shuffle_state), false);
            if (state != shuffleModeEnabled) {
                prefs.edit().putBoolean(StringResolver.get(this, R.string.prefs_shuffle_state), shuffleModeEnabled).apply();
                Toaster.makeText(this, shuffleModeEnabled ? StringResolver.get(this, R.string.shuffle_on) : StringResolver.get(this, R.string.shuffle_off), Toast.LENGTH_SHORT).toast.show();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public void onVolumeChanged(float volume) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onVideoSizeChanged(@NonNull o1.p_2 videoSize) {

    }

    @Override
    public void onCues(b1.c_2 cueGroup) {

    }

    @Override
    public void onCues(@NonNull List cues) {

    }

    @Override
    public void onEvents(h1_2 player, @NonNull h1_2.c_2 events) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onTrackSelectionParametersChanged(@NonNull l1.o_2 parameters) {

    }

    @Override
    public void onDeviceInfoChanged(@NonNull w.n_2 deviceInfo) {

    }

    @Override
    public void onMediaMetadataChanged(@NonNull q0_2 mediaMetadata) {

    }

    @Override
    public void onMetadata(@NonNull Metadata metadata) {

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Serializable song entry carried in the queue and stored with each media item. Its Uri is
     * transient and written by hand below, since android.net.Uri is not Serializable.
     */
    public static class QueueItem implements Serializable {
        public int duration;
        public String subtitle;
        public String artworkUrl;
        public String url;
        public String title;
        public String id;
        public boolean localFile;
        public transient Uri localUri;
        public String trackName;
        public String artistName;

        public QueueItem(SongData item, Context context) {
            duration = item.duration;
            this.title = item.title;
            artworkUrl = item.artworkUrl;
            id = item.id;
            // The link is kept as is when it starts with the R.string.google text; any other link
            // gets the R.string.https text prepended.
            url = item.link.startsWith(StringResolver.get(context, R.string.google)) ? item.link : StringResolver.get(context, R.string.https) + item.link;
            this.subtitle = item.subtitle;

            try {
                // A downloaded song uses its local Uri only when the repository finds it and the
                // Uri is still accessible; otherwise the remote url is played.
                if (item.downloaded) {
                    SongInfo s = SongRepository.getInstance().findSong(context, 0, item.id);
                    if (item.downloaded && s != null && s.uri != null && UriUtils.isUriAccessible(context, s.uri)) {
                        localFile = true;
                        localUri = s.uri;
                    }
                }
            } catch (Exception e) {
            }

            try {
                // With exactly one separator, the text before it becomes artistName and the text
                // after it trackName, both trimmed; otherwise both take the full title. A title
                // ending in the separator splits into one part, parts[1] throws, and both names
                // stay null.
                if (StringUtils.countOccurrences(item.title, StringResolver.get(context, R.string.dash)) == 1) {
                    final String[] parts = item.title.split(StringResolver.get(context, R.string.dash));
                    trackName = parts[1].trim();
                    artistName = parts[0].trim();
                } else
                    trackName = artistName = item.title;
            } catch (Exception ignored) {
            }
        }

        /**
         * Chooses the local Uri for local files; the url is parsed on each call.
         */
        public Uri getUri() {
            return localFile ? localUri : Uri.parse(url);
        }

        public QueueItem(SongInfo item, Context context) {
            duration = item.duration;
            subtitle = title = item.title;
            id = item.id;
            // The url is built from the R.string.local_media_path_for_db pattern and the song id,
            // but getUri uses it only when the SongInfo had no Uri.
            url = String.format(StringResolver.get(context, R.string.local_media_path_for_db), item.id);
            artworkUrl = null;

            if (item.uri != null) {
                localFile = true;
                localUri = item.uri;
            }

            try {
                if (StringUtils.countOccurrences(item.title, StringResolver.get(context, R.string.dash)) == 1) {
                    final String[] parts = item.title.split(StringResolver.get(context, R.string.dash));
                    trackName = parts[1].trim();
                    artistName = parts[0].trim();
                } else
                    trackName = artistName = item.title;
            } catch (Exception ignored) {
            }
        }

        /**
         * The Uri's string form is written after the default fields, and readObject must read it
         * back in that same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(localUri != null ? localUri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            // A null string restores a null Uri; localFile itself is restored by default
            // serialization.
            localUri = s != null ? Uri.parse(s) : null;
        }
    }

    /**
     * Declares no methods, so a client that binds receives only a plain Binder.
     */
    public class LocalBinder extends Binder {
    }

    public class ArtworkProvider implements com.google.android.exoplayer2.ui.g_2.d_2 {

        public Bitmap artwork;

        /**
         * The presenter argument is not used; the bitmap is decoded from a fixed resource id when
         * the provider is built.
         */
        public ArtworkProvider(SessionCallback presenter) {
            artwork = BitmapFactory.decodeResource(getResources(), 2131755008);
        }
    }

    @ba.l_2(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent event) {
        try {
            // Ignored unless something is playing, so downloads finished while paused or idle
            // leave the queue as it is.
            if (isPlaying() && playlist != null) {
                // A song not yet in the queue is added. A queued song that isn't current is
                // rebuilt at its index so a fresh QueueItem is looked up, while the current item
                // is left alone.
                boolean shouldAdd = event.song != null && indexOfItemId(event.song.id) == -1;

                if (shouldAdd) {
                    addItem(new QueueItem(SongRepository.getInstance().findSong(this, 0, event.song.id), this));

                } else if (getCurrentItem() != null && event.song != null && !getCurrentItem().id.equals(event.song.id)) {
                    int curIndex = removeItemById(event.song.id);
                    insertItemAt(curIndex, new QueueItem(SongRepository.getInstance().findSong(this, 0, event.song.id), this));
                }
            }
        } catch (Exception ignored) {
        }
    }

    @ba.l_2(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent event) {
        // Only status 0 removes the song, and unlike the playlist handlers it does not require
        // playback to be active.
        if (event.status == 0) {
            if (playlist != null) {
                try {
                    removeItemById(event.song.id);
                } catch (Exception ignored) {
                }
            }
        }

    }

    @ba.l_2(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(AddToPlaylistEvent event) {
        try {
            // Applies only while playing and only for the playlist whose id PlaySession holds as
            // current. A song the repository does not know gets a SongInfo built from the event's
            // title and id, and addItem places it at position 0.
            if (isPlaying() && playlist != null && event.playlistId == PlaySession.getInstance().currentId) {
                SongInfo s = SongRepository.getInstance().findSong(this, 0, event.song.id);
                if (s == null) {
                    s = new SongInfo(event.song.title, null, event.song.id, -1);
                }
                addItem(new QueueItem(s, this));
            }
        } catch (Exception ignored) {
        }
    }

    @ba.l_2(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent event) {
        try {
            // Same playing and current-playlist checks as adding; removes the first entry with the
            // event's id.
            if (isPlaying() && playlist != null && event.playlistId == PlaySession.getInstance().currentId) {
                removeItemById(event.id);
            }
        } catch (Exception ignored) {
        }
    }

    @ba.l_2(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MoveItemEvent event) {
        // Both indices must be below H(); moving from 1 to 3 in A,B,C,D,E removes B, leaving
        // A,C,D,E, then inserts it at 3, giving A,C,D,B,E.
        if (playlist != null
                && playlist.H() > event.from
                && playlist.H() > event.to
                && PlaySession.getInstance().currentId == event.playlistId
        ) {
            w0.h_2 sources = playlist;
            int from = event.from;
            int to = event.to;
            // Move the source in the list and tell the playback thread about it
            synchronized (sources) {
                Handler playbackHandler = sources.m;
                List<w0.h_2.e_2> holders = sources.k;
                holders.add(to, holders.remove(from));
                // The message goes out only when the playlist has a handler m; otherwise only the
                // list k is reordered.
                if (playbackHandler != null) {
                    w0.h_2.d_2 onCompletion = sources.D(null, null);
                    playbackHandler.obtainMessage(2, new w0.h_2.f_2(from, Integer.valueOf(to), onCompletion)).sendToTarget();
                }
            }
        }
    }
}
