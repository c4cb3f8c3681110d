/*
 * Runs playback in the background: it owns a player, a media session with its connector, a
 * notification manager and a playlist of media sources, where each source is built from a
 * QueueItem. Playback begins when the session callback's b is called: it rebuilds the player,
 * copies the shared PlayQueue items into the playlist and seeks to a requested media id. Player
 * callbacks record playWhenReady and the state code and post PlayerStateEvents. They also save two
 * settings to default SharedPreferences, which initPlayer reads back. Event-bus handlers edit the
 * live playlist by adding, removing, replacing or moving entries. Audio-focus changes pause, duck
 * or resume playback, and onDestroy releases everything that onCreate set up.
 */
package com.zenrorio.lfm;

import android.app.Notification;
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
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import d4.c0_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import l2.a2_2;
import l2.b2_2;
import l2.j1_2;
import l2.k0_2;
import l2.l1_2;
import l2.m1_2;
import l2.w_2;
import l2.y0_2;
import l2.z0_2;

import m3.h0_2;
import m3.y_2;

import org.greenrobot.eventbus.ThreadMode;

import core.AddToPlaylistEvent;
import core.DeletedEvent;
import core.Download;
import core.DownloadedEvent;
import core.Downloads;
import core.FileUtils;
import core.MediaDataSourceFactory;
import core.MoveItemEvent;
import core.MusicNotificationManager;
import core.NotificationActions;
import core.NotificationCallback;
import core.PlaylistNavigator;
import core.RemoveFromPlaylistEvent;
import core.Track;

import state.PlaylistState;

/**
 * The overrides that react to player events with real bodies are I, X, g0, O, l0, f0 and m0; the
 * other callbacks of that kind are left empty.
 */
public class DivisionsArokCupSardiniaSuraya extends z0.b_2 implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, m1_2.d_2 {

    /**
     * postPlayerState posts this on handler with a 2000 ms delay, and onDestroy cancels it; each
     * new state post pushes it back again.
     */
    public Runnable stopRunnable = new androidx.emoji2.text.k_2(this, 1);
    public Handler handler = new Handler();

    public MediaSessionCompat session;
    public q2.a_2 sessionConnector;
    public b4.h_2 notificationManager;
    public Notification notification;

    /**
     * Declared as l2.p_2, but every use casts it to k0_2 or l2.e_2. It is assigned only in
     * initPlayer and set back to null in onDestroy.
     */
    public l2.p_2 player;
    /**
     * Guards m0 so that startForeground and stopForeground are each called only when the
     * foreground state really changes.
     */
    public boolean isForeground = false;

    /**
     * Created lazily by ensureComponents, together with allocator, and then shared by every media
     * source built afterwards.
     */
    public c4.i_2.a_2 mediaSourceFactory;
    public r2.l_2 allocator;
    /**
     * Holds one media source per QueueItem. It is handed to the player by i0(playlist) and edited
     * in place by the event handlers, several of which lock on it.
     */
    public m3.g_2 playlist = new m3.g_2();


    @Override
    public void a0() {

    }

    @Override
    public void B(j1_2 error) {

    }

    @Override
    public void b(d3.a_2 metadata) {

    }

    @Override
    public void b0(h0_2 trackGroups, a4.q_2 selections) {

    }

    @Override
    public void c0(b2_2 tracks) {

    }

    @Override
    public void I(int state) {
        // Kept so that updatePlaybackState can pair the latest state code with the latest
        // playWhenReady from f0.
        playbackState = state;
        updatePlaybackState();
    }

    @Override
    public void C(l1_2 params) {

    }

    @Override
    public void X(y0_2 mediaItem, int i1) {
        // A change of item republishes the state, so subscribers receive the new getCurrentItem()
        // along with it.
        updatePlaybackState();
    }

    @Override
    public void k(e4.r_2 videoSize) {

    }

    @Override
    public void d0(m1_2.e_2 oldPosition, m1_2.e_2 newPosition, int i1) {
    }

    @Override
    public void g0(int i1) {
        try {
            // simpan pengaturan ke shared preferences
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(DivisionsArokCupSardiniaSuraya.this);
            // The int is written only when it differs from the stored value (default 2 when
            // absent), so the notice shows once per real change. initPlayer reads this same key
            // and passes it to H. Any exception here is swallowed.
            if (defaults.getInt(StringResolver.get(this, R.string.SuitableLeopardAge), 2) != i1) {
                defaults.edit().putInt(StringResolver.get(this, R.string.SuitableLeopardAge), i1).apply();
                // Message choice: 0 picks the first string, 2 the second, and any other value, for
                // example 1, the third.
                String repeatModePlural = i1 == 0 ? StringResolver.get(this, R.string.ThusTransmigrationLinked) : i1 == 2 ? StringResolver.get(this, R.string.HisWarriorContinuesBuilt) : StringResolver.get(this, R.string.BanteneseEconomyeditVolRangingKauman);
                s8.b_2.a(DivisionsArokCupSardiniaSuraya.this, repeatModePlural, Toast.LENGTH_SHORT).a.show();
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void y(boolean b) {

    }

    @Override
    public void l(boolean b) {

    }

    @Override
    public void D(boolean b) {

    }

    @Override
    public void O(boolean b) {
        try {
            // simpan pengaturan ke shared preferences
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(DivisionsArokCupSardiniaSuraya.this);
            // Same pattern as g0, but for a boolean under its own key with default false. The
            // notice uses the first string for true and the second for false, and initPlayer
            // applies the stored value through i.
            if (defaults.getBoolean(StringResolver.get(this, R.string.MigrationBritannicaMilitaryOliver), false) != b) {
                defaults.edit().putBoolean(StringResolver.get(this, R.string.MigrationBritannicaMilitaryOliver), b).apply();
                s8.b_2.a(DivisionsArokCupSardiniaSuraya.this, b ? StringResolver.get(this, R.string.SiliwangiPeriodTraditionBetweenTotal) : StringResolver.get(this, R.string.HadCorporationAtlas), Toast.LENGTH_SHORT).a.show();
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void l0(j1_2 error) {
        try {
            // On a player error, the entry at the current index O() is removed first. When A() is
            // true, the playlist is reloaded and the same index is kept if it still exists.
            // Example: 3 entries, index 2 fails, 2 remain; 2 is not below 2, so position 0 is
            // used. An empty list ends in j(true).
            if (((l2.e_2) player).A()) {
                int index = ((l2.e_2) player).O();
                playlist.H(((l2.e_2) player).O());
                ((k0_2) player).i0(playlist);
                ((k0_2) player).x();
                if (playlist.F() > index) {
                    ((k0_2) player).d(index, -1);
                } else if (playlist.F() > 0) {
                    ((k0_2) player).d(0, -1);
                } else {
                    ((k0_2) player).j(true);
                }
                ((k0_2) player).d(playlist.F() > index ? index : 0, -1);// Seek to the desired position
            } else {
                // Otherwise the failed entry is removed in the same way. If any entries remain,
                // the player is reset through s0, reloaded, sent to the first entry and given
                // j0(true); an empty list falls through to j(true).
                playlist.H(((l2.e_2) player).O());
                if (playlist.F() > 0) {
                    k0_2 player0 = (k0_2) player;
                    player0.s0();
                    player0.i0(playlist);
                    player0.x();
                    ((k0_2) player).d(0, -1);
                    ((k0_2) player).j0(true);
                } else {
                    ((k0_2) player).j(true);
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Requires a non-null player whose k() is neither 1 nor 4 and whose e() is true. The add,
     * remove and downloaded handlers do nothing unless this holds.
     */
    public boolean isPlayerReady() {
        return player != null && ((k0_2) player).k() != 4 && ((k0_2) player).k() != 1 && ((k0_2) player).e();
    }

    /**
     * These mirror the last values delivered by f0 and I. playbackState starts at 1, so a post
     * made before any callback reports 1.
     */
    public boolean playWhenReady = false;
    public int playbackState = 1;

    /**
     * Reads the QueueItem attached to the entry at the player's current index O(). It returns null
     * when there is no player, when the lookup or the cast throws, or when the entry carries no
     * item.
     */
    public QueueItem getCurrentItem() {
        if (player != null) {
            int index = ((l2.e_2) player).O();
            try {
                if (playlist != null) {
                    y0_2.h_2 playbackProperties = ((m3.m_2) playlist.E(index)).g().d;
                    return (QueueItem) playbackProperties.g;
                }
            } catch (Exception exception) {
                return null;
            }
        }
        return null;
    }

    /**
     * Collapses the pair into three posted codes: 3 only when the state is 3 and playWhenReady is
     * true, 2 only when the state is 2 and playWhenReady is true, and 1 otherwise. For example,
     * state 2 with playWhenReady false posts 1. Audio focus is requested on the 3 path, and its
     * result does not change what is posted.
     */
    public void updatePlaybackState() {
        try {
            if (playbackState == 3 && playWhenReady) {
                requestAudioFocus();
                postPlayerState(3);
            } else if (playbackState == 2 && playWhenReady) {
                postPlayerState(2);
            } else {
                postPlayerState(1);
            }
            // Clearing the flag whenever the state is 1 or 4, or playWhenReady is false, means a
            // later AUDIOFOCUS_GAIN in onAudioFocusChange will not call j0(true) because of it.
            if (playbackState == 1 || playbackState == 4 || !playWhenReady) {
                resumeOnFocusGain = false;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Each call publishes the current item with the code, then cancels any pending stopRunnable
     * and posts it again 2000 ms later. stopRunnable therefore runs only after two seconds with no
     * further state post.
     */
    public final void postPlayerState(int state) {
        try {
            g9.c_2.b().g(new PlayerStateEvent(getCurrentItem(), state));
            handler.removeCallbacks(stopRunnable);
            handler.postDelayed(stopRunnable, 2000L);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void K(String s, z0.b_2.i_2<List<MediaBrowserCompat.MediaItem>> item) {
        // Every parent id gets null as its result.
        item.c(null);
    }

    @Override
    public void E() {

    }

    /**
     * Only a client whose package equals this app's own package gets a root, named by the app_name
     * resource and with no extras; every other caller gets null.
     */
    @Override
    public z0.b_2.a_2 J(String clientPackageName, int clientUid, Bundle rootHints) {
        // memverifikasi klien
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new z0.b_2.a_2(StringResolver.get(this, R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void w(int i1) {

    }

    @Override
    public void S(int i1, boolean b) {

    }

    @Override
    public void H(float v) {

    }

    @Override
    public void L(m1_2.b_2 commands) {

    }

    @Override
    public void T(l2.n_2 deviceInfo) {

    }

    @Override
    public void R(a2_2 timeline, int i1) {

    }

    @Override
    public void U(boolean b, int i1) {

    }

    @Override
    public void f0(boolean playWhenReady, int reason) {
        // Stored before updatePlaybackState runs, so the combined check sees the new value.
        this.playWhenReady = playWhenReady;
        updatePlaybackState();
    }

    @Override
    public void z(int i1) {

    }

    @Override
    public void i0(int mediaItemIndex, int reason) {
    }

    @Override
    public void m0(boolean b) {
        // Moves the service into and out of the foreground as the boolean flips.
        // stopForeground(false) leaves the notification showing. The id 3 is the same 3 passed to
        // MusicNotificationManager and to a0.l_2 in onDestroy.
        if (!b) {
            if (isForeground) {
                stopForeground(false);
                isForeground = false;
            }
        } else if (!isForeground) {
            startForeground(3, notification);
            isForeground = true;
        }
    }

    @Override
    public void n(List list) {

    }

    @Override
    public void Y(m1_2 player, m1_2.c_2 events) {

    }

    /**
     * Decodes the launcher icon once, when constructed, and keeps it in artwork; onCreate hands
     * this loader to the notification manager.
     */
    public class ArtworkLoader implements b4.h_2.d_2 {
        public Bitmap artwork;

        public ArtworkLoader(PlaylistNavigator navigator) {
            artwork = BitmapFactory.decodeResource(DivisionsArokCupSardiniaSuraya.this.getResources(), R.mipmap.ic_launcher);
        }
    }

    @Override
    public void G(z0_2 metadata) {

    }

    public static final int NO_INDEX = 0;

    /**
     * Builds a new k0_2 and stores it in s.player, replacing any earlier reference.
     * sessionCallback.b releases the old player with e0 before calling this.
     */
    public static void initPlayer(DivisionsArokCupSardiniaSuraya s) {
        // buat instance player
        l2.p_2.b_2 builder = new l2.p_2.b_2(s);
        // The builder flag q is checked and then set, so one builder yields one player.
        d4.a_2.d(!builder.q);
        builder.q = true;
        k0_2 exoPlayer = new k0_2(builder, null);
        s.player = exoPlayer;
        exoPlayer.s0();
        exoPlayer.C.a(true);
        exoPlayer.D.a(true);
        // After setup, volume is set to 1f, the level onAudioFocusChange restores on gain. s is
        // registered through q so its listener callbacks fire, and the two stored settings are
        // applied last.
        k0_2 player0 = (k0_2) s.player;
        player0.s0();
        if (!player0.c0) {
            player0.z.a(true);
        }
        ((k0_2) s.player).l0(1f);
        ((k0_2) s.player).q(s);
        // set pengaturan dari sharedpreference
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(s);
        ((k0_2) s.player).i(defaults.getBoolean(StringResolver.get(s, R.string.MigrationBritannicaMilitaryOliver), false));
        ((k0_2) s.player).H(defaults.getInt(StringResolver.get(s, R.string.SuitableLeopardAge), 2));
    }

    /**
     * Returned by onBind for any intent other than the media browser action. LocalBinder adds
     * nothing to Binder.
     */
    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }


    @Override
    public void onCreate() {
        // Setup runs in this sequence: event-bus registration, the session and its token, the
        // connector with its callback and navigator, session activation, and finally the
        // notification manager bound to the session token.
        super.onCreate();
        // registrasi untuk EventBus
        if (!g9.c_2.b().f(this)) {
            // Registers only if this instance is not already registered.
            g9.c_2.b().k(this);
        }
        MediaSessionCompat compat = session = new MediaSessionCompat(DivisionsArokCupSardiniaSuraya.this, getPackageName());
        // set token sesi untuk media browser
        try {
            // A null token, or an inherited h that is already set, throws. The catch swallows it,
            // so onCreate continues without passing a token to c.
            MediaSessionCompat.Token token = compat.b();
            if (token == null) {
                throw new IllegalArgumentException("Session token may not be null");
            }
            if (h != null) {
                throw new IllegalStateException("The session token has already been set");
            }
            h = token;
            c.b(token);
        } catch (Exception exception) {
        }
        sessionConnector = new q2.a_2(session);
        // player is null at this point unless initPlayer has already run; sessionCallback.b calls
        // f again after it builds one.
        sessionConnector.f(player);
        // pasang callback persiapan pemutaran
        q2.a_2.g_2 currentCallback = sessionConnector.j;
        // Swaps the connector's j callback: the old one leaves list d, sessionCallback joins d
        // only once, then e() is called. Nothing happens if sessionCallback is already installed.
        if (currentCallback != sessionCallback) {
            if (currentCallback != null) {
                sessionConnector.d.remove(currentCallback);
            }
            sessionConnector.j = sessionCallback;
            if (sessionCallback != null && !sessionConnector.d.contains(sessionCallback)) {
                sessionConnector.d.add(sessionCallback);
            }
            sessionConnector.e();
        }
        // pasang navigator antrian
        PlaylistNavigator navigator = new PlaylistNavigator(this);
        q2.a_2.h_2 currentNavigator = sessionConnector.k;
        // The same swap for the navigator slot k, without the follow-up e() call. Because
        // navigator is a fresh object, it is installed here.
        if (currentNavigator != navigator) {
            if (currentNavigator != null) {
                sessionConnector.d.remove(currentNavigator);
            }
            sessionConnector.k = navigator;
            if (!sessionConnector.d.contains(navigator)) {
                sessionConnector.d.add(navigator);
            }
        }
        session.a.f(true);
        for (MediaSessionCompat.j_2 mediaSessionCallback : session.c) {
            mediaSessionCallback.a();
        }
        // notifikasi manager
        NotificationCallback mDescriptionAdapter = new NotificationCallback(this);
        ArtworkLoader mNotificationListener = new ArtworkLoader(null);
        notificationManager = new MusicNotificationManager(
                DivisionsArokCupSardiniaSuraya.this,
                StringResolver.get(this, R.string.EventsReferringFebruary),
                3,
                mNotificationListener,
                mDescriptionAdapter,
                new NotificationActions(DivisionsArokCupSardiniaSuraya.this));
        notificationManager.d(player);
        // Each setting below is compared before it is assigned, and b() is called only when the
        // value changes, so b() runs once per setting that actually differs.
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
        MediaSessionCompat.Token sessionToken = session.b();
        // The session token is compared through c0_2.a and assigned only if it differs, following
        // the same pattern as above.
        if (!c0_2.a(notificationManager.u, sessionToken)) {
            notificationManager.u = sessionToken;
            notificationManager.b();
        }
    }

    /**
     * Command hook a declines every command by returning false; the work of starting a queue
     * happens in b.
     */
    public final q2.a_2.g_2 sessionCallback = new q2.a_2.g_2() {

        @Override
        public boolean a(m1_2 player, String command, Bundle extras, ResultReceiver cb) {
            return false;
        }

        // Starts the shared PlayQueue from scratch. The old player is released, a new one is built
        // and re-attached to the connector and the notification manager, the playlist is emptied
        // and refilled, and playback moves to the requested id.
        public void b(String mediaId, boolean queueChanged, Bundle extras) {
            try {
                if (null != player) {
                    ((k0_2) player).e0();
                }
                initPlayer(DivisionsArokCupSardiniaSuraya.this);
                sessionConnector.f(player);
                notificationManager.d(player);
                // Two ids are read from extras; the second is used only when the first is not
                // found in the new playlist. A null extras throws, and the catch below shows the
                // exception message.
                String mediaIdPlay = extras.getString(StringResolver.get(DivisionsArokCupSardiniaSuraya.this, R.string.SomersetRanCapitaBangladeshCultures));
                String mediaId2Play = extras.getString(StringResolver.get(DivisionsArokCupSardiniaSuraya.this, R.string.ArabMentionedYavakaWhitten));
                // ambil daftar baru untuk diputar
                ArrayList<QueueItem> copyToPlay = new ArrayList<>(PlayQueue.getInstance().items);

                // hapus playlist yang sudah ada sebelumnya
                m3.g_2 mediaSourceList = playlist;
                synchronized (mediaSourceList) {
                    // The size is read under the lock, so the range from 0 to size covers every
                    // entry present at that moment. The inner lock on the same object is
                    // reentrant.
                    int totalSize = mediaSourceList.F();
                    synchronized (mediaSourceList) {
                        mediaSourceList.I(0, totalSize, null, null);
                    }
                }

                // tambahkan playlist
                addItemsToPlaylist(DivisionsArokCupSardiniaSuraya.this, copyToPlay);
                // cari indeks lagu detail
                int indexItem = indexOfMediaId(mediaIdPlay);
                // Fallback lookup, reached only when the first id is missing or null.
                if (indexItem == -1) {
                    indexItem = indexOfMediaId(mediaId2Play);
                }
                // play the media
                ((k0_2) player).i0(playlist);
                ((k0_2) player).x();
                // Math.max turns a -1 (neither id found) into 0, so playback starts at the first
                // entry. If the seek itself throws, index 0 is tried again.
                try {
                    ((k0_2) player).d(Math.max(0, indexItem), -9223372036854775807L);
                } catch (Exception exception) {
                    ((k0_2) player).d(0, -9223372036854775807L);
                }
                // j0(true) is called only when focus is granted; a denied request leaves the
                // playlist loaded but not told to play.
                if (requestAudioFocus()) {
                    ((k0_2) player).j0(true);
                }
            } catch (Exception exception) {
                // Any failure in the sequence shows its message with Toast.LENGTH_LONG;
                // getMessage() may be null.
                s8.b_2.a(DivisionsArokCupSardiniaSuraya.this, exception.getMessage(), Toast.LENGTH_LONG).a.show();
            }
        }

    };

    /**
     * Set on a transient focus loss when the pause preference applied. It is read on
     * AUDIOFOCUS_GAIN and cleared by updatePlaybackState.
     */
    public boolean resumeOnFocusGain;

    /**
     * A Serializable description of one queue entry. One is attached to each playlist entry and
     * read back by getCurrentItem, indexOfMediaId and removeMediaId, with mediaId as the match
     * key.
     */
    public static class QueueItem implements Serializable {
        public int duration;
        public boolean hasLocalUri;
        public String rawTitle;
        public String fullTitle;
        public String title;
        public String artist;
        public String album;
        public String mediaId;
        public String subtitle;

        /**
         * Kept transient and written as a string in writeObject, because android.net.Uri does not
         * implement Serializable.
         */
        public transient Uri localUri;

        public QueueItem(Download mediaItem, Context context) {
            this.duration = mediaItem.duration;
            this.fullTitle = mediaItem.title;
            // rawTitle and fullTitle both take the download's title.
            this.rawTitle = this.fullTitle = mediaItem.title;
            this.mediaId = mediaItem.mediaId;
            // subtitle is the formatted resource filled with mediaId; getUri parses it when there
            // is no local uri.
            this.subtitle = String.format(StringResolver.get(context, R.string.InlandLocationFinfish), mediaItem.mediaId);
            this.album = null;
            Uri uri = mediaItem.uri;
            // hasLocalUri becomes true whenever the record has a uri; unlike the Track
            // constructor, this one does not check that the file exists.
            if (uri != null) {
                this.hasLocalUri = true;
                this.localUri = mediaItem.uri;
            }
            try {
                // When e9.b_2.a of the title and the separator returns 1, the part before the
                // separator becomes artist and the part after becomes title, both trimmed;
                // otherwise both take the whole title. String.split treats the separator as a
                // regular expression. If fewer than two parts come back, the exception is
                // swallowed and title and artist stay null.
                if (e9.b_2.a(mediaItem.title, StringResolver.get(context, R.string.MountainousNeverthelessDistributionYoshihiroMaritim)) == 1) {
                    String[] combined = mediaItem.title.split(StringResolver.get(context, R.string.MountainousNeverthelessDistributionYoshihiroMaritim));
                    this.title = combined[1].trim();
                    this.artist = combined[0].trim();
                } else {
                    this.title = this.artist = mediaItem.title;
                }
            } catch (Exception ignored) {
            }
        }

        public QueueItem(Track data, Context context) {
            this.duration = data.duration;
            this.fullTitle = data.title;
            this.album = data.album;
            this.mediaId = data.mediaId;
            // A url that already starts with the first resource prefix is kept as is; any other
            // url gets the second resource prepended. For example, a bare url u becomes that
            // prefix followed by u.
            this.subtitle = data.url.startsWith(StringResolver.get(context, R.string.AppearanceOxfordSetiyabudi)) ?
                    data.url : StringResolver.get(context, R.string.PlainsNativeAboutMasayuki) + data.url;
            this.rawTitle = data.rawTitle;
            boolean isLocalFileExists = false;
            Download mediaItem = null;
            try {
                // Only for downloaded tracks: the local uri is used when a record is found and
                // FileUtils.exists confirms the file. Otherwise hasLocalUri is false, and getUri
                // falls back to subtitle.
                if (data.downloaded) {
                    mediaItem = Downloads.getInstance().find(context, 0, data.mediaId);
                    if (data.downloaded && mediaItem != null) {
                        if (mediaItem.uri != null) {
                            if (FileUtils.exists(context, mediaItem.uri)) {
                                isLocalFileExists = true;
                            }
                        }
                    }

                    this.hasLocalUri = isLocalFileExists;
                    this.localUri = isLocalFileExists ? mediaItem.uri : null;
                }
            } catch (Exception ignored) {
            }
            try {
                // Same artist and title split as in the Download constructor.
                if (e9.b_2.a(data.title, StringResolver.get(context, R.string.MountainousNeverthelessDistributionYoshihiroMaritim)) == 1) {
                    String[] combined = data.title.split(StringResolver.get(context, R.string.MountainousNeverthelessDistributionYoshihiroMaritim));
                    this.title = combined[1].trim();
                    this.artist = combined[0].trim();
                } else {
                    this.title = this.artist = data.title;
                }
            } catch (Exception ignored) {
            }
        }

        public Uri getUri() {
            // Builds the playback address: the local file uri when one was confirmed, otherwise
            // subtitle parsed as a Uri.
            return hasLocalUri ? this.localUri : Uri.parse(subtitle);
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // Default fields are written first, then the uri string or null; readObject must read
            // them back in this same order.
            out.defaultWriteObject();
            out.writeObject(localUri != null ? localUri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            // A null string restores a null localUri.
            localUri = s != null ? Uri.parse(s) : null;
        }
    }

    /**
     * Asks for long-term focus on the music stream, with this service as the listener. A missing
     * AudioManager gives false, while any exception counts as granted.
     */
    public boolean requestAudioFocus() {
        try {
            // dapatkan audio fokus
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return am != null ? am.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED : false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Appends one new media source per item to the end of s.playlist, in list order. Each source
     * gets its own w_2, p2.e_2 and c4.t_2, while sharing s.mediaSourceFactory and s.allocator.
     */
    public static void addItemsToPlaylist(DivisionsArokCupSardiniaSuraya s, ArrayList<QueueItem> items) {
        for (QueueItem item : items) {
            // Called for every item, but only the first call creates anything.
            s.ensureComponents();
            m3.g_2 mediaSourceList = s.playlist;
            c4.i_2.a_2 mediaSourceFactory = s.mediaSourceFactory;
            r2.l_2 allocator = s.allocator;
            w_2 loadControl = new w_2(allocator);
            p2.e_2 drmSessionManager = new p2.e_2();
            c4.t_2 cacheInterface = new c4.t_2();
            y0_2.c_2 dialogAdapter = y0_2.b(item.getUri()).a();
            // The QueueItem is stored on the item builder. The lookups that cast playback
            // properties back to QueueItem rely on every entry carrying one.
            dialogAdapter.i = item;
            y0_2 queItem = dialogAdapter.a();
            y0_2.f_2 drmConfiguration = queItem.d.c;
            p2.k_2 drmManager;
            // The built item's DRM configuration is used only when it has one and c0_2.a is at
            // least 18; otherwise the default p2.k_2.a is used.
            if (drmConfiguration != null && c0_2.a >= 18) {
                synchronized (drmSessionManager.a) {
                    if (!c0_2.a(drmConfiguration, drmSessionManager.b)) {
                        drmSessionManager.b = drmConfiguration;
                        drmSessionManager.c = drmSessionManager.a(drmConfiguration);
                    }
                    drmManager = drmSessionManager.c;
                }
            } else {
                drmManager = p2.k_2.a;
            }
            y_2 mediaSource =
                    new y_2(
                            queItem,
                            mediaSourceFactory,
                            loadControl,
                            drmManager,
                            cacheInterface,
                            1048576,
                            null);
            // tambahkan medianya
            synchronized (mediaSourceList) {
                // Inserting at k.size() while holding the list's lock appends to the end.
                mediaSourceList.x(mediaSourceList.k.size(), mediaSource);
            }
        }

    }

    /**
     * Scans in order and returns the first entry whose QueueItem mediaId equals the argument, or
     * -1; entries without a QueueItem are skipped. An exception stops the scan, is printed, and -1
     * is returned.
     */
    public final int indexOfMediaId(String mediaId) {
        int index = -1;
        try {
            for (int i = 0; i < playlist.F(); i++) {
                y0_2.h_2 playbackProperties = ((m3.m_2) playlist.E(i)).g().d;
                DivisionsArokCupSardiniaSuraya.QueueItem queueItem = (QueueItem) playbackProperties.g;
                if (queueItem != null && queueItem.mediaId.equals(mediaId)) {
                    index = i;
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return index;

    }

    /**
     * Creates the shared allocator and data source factory once. Every source builder calls this
     * before reading those fields, so the fields are filled by the time they are used.
     */
    public final void ensureComponents() {
        if (allocator == null) {
            allocator = new r2.f_2();
        }
        if (mediaSourceFactory == null) {
            mediaSourceFactory = new MediaDataSourceFactory(this, StringResolver.get(this, R.string.LowComingTangerang), null);
        }
    }

    /**
     * Inserts the new source at index 0, in front of every existing entry rather than at the end.
     * The source is built the same way as in addItemsToPlaylist.
     */
    public final void appendItem(QueueItem queueItem) {
        ensureComponents();
        m3.g_2 mediaSourceList = playlist;
        c4.i_2.a_2 mediaSourceFactory = this.mediaSourceFactory;
        r2.l_2 allocator = this.allocator;
        w_2 loadControl = new w_2(allocator);
        p2.e_2 drmSessionManager = new p2.e_2();
        c4.t_2 cacheInterface = new c4.t_2();
        y0_2.c_2 builder = y0_2.b(queueItem.getUri()).a();
        builder.i = queueItem;
        y0_2 queItem = builder.a();
        y0_2.f_2 drmConfiguration = queItem.d.c;
        p2.k_2 drmManager;
        if (drmConfiguration != null && c0_2.a >= 18) {
            synchronized (drmSessionManager.a) {
                if (!c0_2.a(drmConfiguration, drmSessionManager.b)) {
                    drmSessionManager.b = drmConfiguration;
                    drmSessionManager.c = drmSessionManager.a(drmConfiguration);
                }
                drmManager = drmSessionManager.c;
            }
        } else {
            drmManager = p2.k_2.a;
        }
        // tambahkan di awal playlist
        mediaSourceList.x(0, new y_2(
                queItem,
                mediaSourceFactory,
                loadControl,
                drmManager,
                cacheInterface,
                1048576,
                null));
    }

    /**
     * Removes the first entry whose QueueItem matches mediaId and returns the index it had, or
     * returns -1 and leaves the playlist untouched. onDownloadedEvent reuses that index to put a
     * replacement back in the same slot.
     */
    public final int removeMediaId(String mediaId) {
        int index = -1;
        ensureComponents();
        try {
            for (int i = 0; i < playlist.F(); i++) {
                y0_2.h_2 playbackProperties = ((m3.m_2) playlist.E(i)).g().d;
                DivisionsArokCupSardiniaSuraya.QueueItem queueItem = (QueueItem) playbackProperties.g;
                if (queueItem != null && queueItem.mediaId.equals(mediaId)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                playlist.H(index);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return index;
    }

    /**
     * Builds the source the same way as appendItem but inserts it at index, which should lie
     * between 0 and the playlist size.
     */
    public final void insertItem(int index, QueueItem queueItem) {
        ensureComponents();
        m3.g_2 mediaSourceList = playlist;
        c4.i_2.a_2 mediaSourceFactory = this.mediaSourceFactory;
        r2.l_2 allocator = this.allocator;
        w_2 loadControl = new w_2(allocator);
        p2.e_2 drmSessionManager = new p2.e_2();
        c4.t_2 cacheInterface = new c4.t_2();
        y0_2.c_2 builder = y0_2.b(queueItem.getUri()).a();
        builder.i = queueItem;
        y0_2 queItem = builder.a();
        y0_2.f_2 drmConfiguration = queItem.d.c;
        p2.k_2 drmManager;
        if (drmConfiguration != null && c0_2.a >= 18) {
            synchronized (drmSessionManager.a) {
                if (!c0_2.a(drmConfiguration, drmSessionManager.b)) {
                    drmSessionManager.b = drmConfiguration;
                    drmSessionManager.c = drmSessionManager.a(drmConfiguration);
                }
                drmManager = drmSessionManager.c;
            }
        } else {
            drmManager = p2.k_2.a;
        }
        mediaSourceList.x(index, new y_2(
                queItem,
                mediaSourceFactory,
                loadControl,
                drmManager,
                cacheInterface,
                1048576,
                null));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
            // Releases the MediaPlayer that finished.
            mp.release();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Permanent loss pauses with j0(false) only when the preference (default true) allows
            // it, and it does not set resumeOnFocusGain, so a later gain will not resume.
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    if (player != null && ((k0_2) player).e()) {
                        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StringResolver.get(this, R.string.ConfinedGibbonPersian), true)) {
                            ((k0_2) player).j0(false);
                        }
                    }
                } catch (Exception exception) {
                }
                break;
            // A transient loss pauses under the same preference and also sets resumeOnFocusGain,
            // so the next gain can resume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    if (player != null && ((k0_2) player).e()) {
                        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StringResolver.get(this, R.string.ConfinedGibbonPersian), true)) {
                            ((k0_2) player).j0(false);
                            resumeOnFocusGain = true;
                        }
                    }
                } catch (Exception exception) {
                }
                break;
            // Ducking lowers volume to 0.3f without pausing, even when nothing is playing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (player != null) {
                        ((k0_2) player).l0(0.3f);
                    }
                } catch (Exception exception) {
                }
                break;
            // A gain always restores volume to 1f, and calls j0(true) only if the flag is set and
            // e() is false.
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (player != null) {
                        if (resumeOnFocusGain && !((k0_2) player).e()) {
                            ((k0_2) player).j0(true);
                        }
                        ((k0_2) player).l0(1f);
                    }
                } catch (Exception exception) {
                }
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // The media browser action is answered by the inherited c; every other bind gets the local
        // binder.
        if ("android.media.browse.MediaBrowserService".equals(action)) {
            return c.k0(intent);
        }
        return binder;
    }

    // handle event
    @g9.l_2(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(AddToPlaylistEvent addToPlaylistResponse) {
        // Acts only when isPlayerReady holds and the event's playlistId equals PlayQueue's.
        // Without a stored download, a placeholder Download with a null uri and -1 is built, so
        // the QueueItem streams from its subtitle address. appendItem puts it at index 0.
        try {
            if (isPlayerReady()) {
                if (playlist != null && addToPlaylistResponse.playlistId == PlayQueue.getInstance().playlistId) {
                    Download mediaItem = Downloads.getInstance().find(DivisionsArokCupSardiniaSuraya.this, 0, addToPlaylistResponse.item.mediaId);
                    if (mediaItem == null) {
                        mediaItem = new Download(addToPlaylistResponse.item.title, null, addToPlaylistResponse.item.mediaId, -1);
                    }
                    QueueItem queueItem = new QueueItem(mediaItem, DivisionsArokCupSardiniaSuraya.this);
                    appendItem(queueItem);
                }
            }
        } catch (Exception exception) {
        }
    }

    @g9.l_2(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent event) {
        // Only type 0 deletions are handled. There is no isPlayerReady or playlist id check here,
        // unlike the add and remove handlers.
        if (event.type == 0) {
            if (playlist != null) {
                try {
                    removeMediaId(event.item.mediaId);
                } catch (Exception ex) {
                }
            }
        }
    }

    @g9.l_2(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent addToPlaylistResponse) {
        try {
            if (isPlayerReady()) {
                if (playlist != null) {
                    // An absent track is added at index 0, as in onAddToPlaylistEvent. A present
                    // track that is not the current item is removed, and a new QueueItem, now
                    // carrying the download's uri, is inserted at the same index; for example, an
                    // entry at index 4 goes back to 4. The current entry is left alone.
                    boolean appendItem = addToPlaylistResponse.track != null && indexOfMediaId(addToPlaylistResponse.track.mediaId) == -1;
                    if (appendItem) {
                        Download mediaItem = Downloads.getInstance().find(DivisionsArokCupSardiniaSuraya.this, 0, addToPlaylistResponse.track.mediaId);
                        if (mediaItem == null) {
                            mediaItem = new Download(addToPlaylistResponse.track.title, null, addToPlaylistResponse.track.mediaId, -1);
                        }
                        QueueItem queueItem = new QueueItem(mediaItem, DivisionsArokCupSardiniaSuraya.this);
                        appendItem(queueItem);
                    } else {
                        if (getCurrentItem() != null && addToPlaylistResponse.track != null) {
                            if (!getCurrentItem().mediaId.equals(addToPlaylistResponse.track.mediaId)) {
                                // replace item
                                int indexStartFrom = removeMediaId(addToPlaylistResponse.track.mediaId);
                                Download mediaItem = Downloads.getInstance().find(DivisionsArokCupSardiniaSuraya.this, 0, addToPlaylistResponse.track.mediaId);
                                if (mediaItem == null) {
                                    mediaItem = new Download(addToPlaylistResponse.track.title, null, addToPlaylistResponse.track.mediaId, -1);
                                }
                                QueueItem queueItem = new QueueItem(mediaItem, DivisionsArokCupSardiniaSuraya.this);
                                insertItem(indexStartFrom, queueItem);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @g9.l_2(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent removeFromPlaylistResponse) {
        try {
            // Removal needs isPlayerReady and a matching playlistId; an unknown mediaId leaves the
            // playlist unchanged.
            if (isPlayerReady()) {
                if (playlist != null && removeFromPlaylistResponse.playlistId == PlayQueue.getInstance().playlistId) {
                    removeMediaId(removeFromPlaylistResponse.mediaId);
                }
            }
        } catch (Exception exception) {
        }
    }

    @g9.l_2(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MoveItemEvent event) {
        if (playlist != null) {
            // Both indices must be below the playlist size, and the playlistId must match. The
            // holder list k is reordered directly, and if a handler m exists, message 2 carries
            // from and to. Example with A,B,C,D,E moving from 1 to 3: removing B gives A,C,D,E,
            // and adding at 3 gives A,C,D,B,E.
            if (playlist.F() > event.from && playlist.F() > event.to) {
                if (PlayQueue.getInstance().playlistId == event.playlistId) {
                    // pindahkan item di playlist
                    m3.g_2 mediaSourceList = playlist;
                    int from = event.from;
                    int to = event.to;
                    synchronized (mediaSourceList) {
                        Handler playbackHandler = mediaSourceList.m;
                        List<m3.g_2.e_2> holders = mediaSourceList.k;
                        holders.add(to, holders.remove(from));
                        if (playbackHandler != null) {
                            m3.g_2.d_2 completionAction = mediaSourceList.B(null, null);
                            playbackHandler.obtainMessage(2, new m3.g_2.f_2(from, Integer.valueOf(to), completionAction)).sendToTarget();
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only media button intents that carry a key event are forwarded to the session's
        // controller. A null event throws IllegalArgumentException out of this method.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (session != null && intent != null) {
            String intentAction = intent.getAction();
            if ("android.intent.action.MEDIA_BUTTON".equals(intentAction)) {
                if (intent.hasExtra("android.intent.extra.KEY_EVENT")) {
                    KeyEvent ke = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                    MediaControllerCompat mediaController = session.b;

                    if (ke == null) {
                        throw new IllegalArgumentException("KeyEvent may not be null");
                    }
                    mediaController.a.a(ke);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public void onDestroy() {
        // Teardown runs in this sequence: pending stopRunnable, notification manager detached with
        // d(null), player released and nulled, focus abandoned, session released, a0.l_2 given the
        // same id 3 as startForeground, event-bus unregistration, and both playlist ids reset to
        // -1.
        try {
            if (handler != null) {
                handler.removeCallbacks(stopRunnable);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (notificationManager != null) {
            notificationManager.d(null);
        }
        if (null != player) {
            ((k0_2) player).e0();
        }
        player = null;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(this);
        }
        if (session != null) {
            session.a.release();
        }
        new a0.l_2(this).a(3);
        g9.c_2.b().m(this);
        PlaylistState.currentId = -1;
        PlayQueue.getInstance().playlistId = -1;
        super.onDestroy();
    }

}
