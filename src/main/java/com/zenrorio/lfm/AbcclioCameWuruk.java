/*
 * Runs a media playback service whose playlist holds one media source per queue entry, each tagged
 * with a QueueItem so its key and display data can be read back later. When the session callback's
 * b is invoked, it releases any previous player, builds a new one with preparePlayer, empties the
 * playlist, refills it from PlaybackQueue's items and seeks to the requested track. Event-bus
 * handlers then edit that same playlist as tracks are deleted, added, removed, downloaded or
 * moved. Player listener callbacks store state in repeatMode and playWhenReady, and
 * updatePlaybackState turns that state into posted updates, audio-focus requests and foreground
 * changes. onCreate must run first: it registers for events, builds the media session and
 * notification manager, and onDestroy tears them down in reverse.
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

import b4.z;

import media.AddToPlaylistEvent;
import media.DeletedEvent;
import media.DownloadedEvent;
import media.DownloadedTrack;
import media.FileUtils;
import media.MoveTrackEvent;
import media.NotificationActionReceiver;
import media.PlaybackNotificationManager;
import media.RemoveFromPlaylistEvent;
import media.ServiceNotificationListener;
import media.ServiceQueueNavigator;
import media.StringResolver;
import media.Track;
import media.TrackDataSourceFactory;
import media.TrackDatabase;

import io.sentry.SentryLevel;

import j2.g1_2;
import j2.i1_2;
import j2.j1_2;
import j2.k0_2;
import j2.w0_2;
import j2.w_2;
import j2.x0_2;
import j2.y1_2;
import j2.z1_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import k3.g0_2;
import k3.x;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Most of the listener methods below have empty bodies. Only l0, K, Q, k, h0, a0 and b0 change
 * fields, preferences or the playlist.
 */
public class AbcclioCameWuruk extends y0.b_2 implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, j1_2.d_2 {

    /**
     * Serializable snapshot of one track. It is stored as the tag of its media item, so
     * currentQueueItem, indexOfMediaId and removeMediaById can cast the tag back and compare
     * queueKey.
     */
    public static class QueueItem implements Serializable {
        /**
         * Chooses the source in getUri: when true the stored uri is returned, otherwise uriString
         * is parsed.
         */
        public boolean hasUri = false;
        /**
         * Transient because android.net.Uri is not Serializable, so default serialization skips
         * it; writeObject and readObject carry it as a string instead.
         */
        public transient Uri uri;
        public String mediaId;
        public String title;
        public String album;
        public String artist;
        public String displayTitle;
        public String uriString;
        /**
         * Copied from the track's key; every lookup by id in this class compares against this
         * field.
         */
        public String queueKey;
        public int id;

        public QueueItem(Track track, Context c) {
            this.id = track.id;
            this.mediaId = track.name;
            this.album = track.album;
            this.queueKey = track.key;
            // A path that already starts with the first resolved string is used unchanged; any
            // other path gets the second resolved string prepended, so a path "p" lacking the
            // prefix becomes that second string followed by "p".
            if (track.path.startsWith(StringResolver.resolve(c, R.string.StatisticalArabianDistrict))) {
                this.uriString = track.path;
            } else {
                this.uriString = StringResolver.resolve(c, R.string.OccurredAugustThousandSeries) + track.path;
            }
            this.title = track.title;

            // The local file is used only when the track is flagged downloaded, a downloaded
            // record with a non-null fileUri exists, and that file exists. Any exception in this
            // lookup leaves hasUri false, so getUri falls back to uriString.
            try {
                if (track.downloaded) {
                    DownloadedTrack track_a = TrackDatabase.getInstance().findDownloadedTrack(c, 0, track.key);
                    if (track.downloaded && track_a != null && track_a.fileUri != null && FileUtils.exists(c, track_a.fileUri)) {
                        this.hasUri = true;
                        this.uri = track_a.fileUri;
                    }
                }
            } catch (Exception ignored) {}

            try {
                // When the check returns 1, the name is split on the separator; the part after it
                // becomes artist and the part before it becomes displayTitle. Otherwise both take
                // the whole name. String.split treats the separator as a regular expression. If
                // the split yields fewer than two parts, the array access throws and is swallowed,
                // leaving artist and displayTitle null.
                if (n7.b_2.a(track.name, StringResolver.resolve(c, R.string.EraeditPlantsGuide)) == 1) {
                    String[] uri_title = track.name.split(StringResolver.resolve(c, R.string.EraeditPlantsGuide));
                    this.artist = uri_title[1].trim();
                    this.displayTitle = uri_title[0].trim();
                } else {
                    this.artist = track.name;
                    this.displayTitle = track.name;
                }
            } catch (Exception ignored) {}
        }

        /**
         * Builds an entry from a downloaded record: title and mediaId both take the name,
         * uriString is the resolved format string filled with the key, and album is null. Unlike
         * the Track constructor, a non-null fileUri is accepted without checking that the file
         * exists.
         */
        public QueueItem(DownloadedTrack track_a, Context c) {
            this.id = track_a.id;
            this.title = this.mediaId = track_a.name;
            this.queueKey = track_a.key;
            this.uriString = String.format(StringResolver.resolve(c, R.string.ThenBuildAsceticsCapital), track_a.key);
            this.album = null;
            Uri uri = track_a.fileUri;
            if (uri != null) {
                this.hasUri = true;
                this.uri = uri;
            }

            try {
                if (n7.b_2.a(track_a.name, StringResolver.resolve(c, R.string.EraeditPlantsGuide)) == 1) {
                    String[] uri_title = track_a.name.split(StringResolver.resolve(c, R.string.EraeditPlantsGuide));
                    this.artist = uri_title[1].trim();
                    this.displayTitle = uri_title[0].trim();
                } else {
                    this.artist = track_a.name;
                    this.displayTitle = track_a.name;
                }
            } catch (Exception ignored) {}
        }

        /**
         * Returns the local file uri when one was attached, otherwise a Uri parsed from uriString
         * on each call.
         */
        public Uri getUri() {
            if (hasUri) return this.uri;
            return Uri.parse(uriString);
        }

        /**
         * Writes the transient uri as a string after the default fields; readObject must read the
         * values in this same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(uri != null ? uri.toString() : null);
        }

        /**
         * Restores uri from the extra string. A null string, written when uri was null, gives a
         * null uri, while hasUri keeps its serialized value.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            uri = s != null ? Uri.parse(s) : null;
        }
    }


    /**
     * Returned by onBind for every intent that is not a media-browser bind.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Decodes the launcher icon once at construction, using the outer service's resources, so it
     * must be created after the service context is attached, as onCreate does.
     */
    public class ArtworkProvider implements z3.f_2.d_2 {

        public Bitmap largeIcon;

        public ArtworkProvider(ServiceQueueNavigator queueNavigator) {
            largeIcon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);
        }
    }

    public final static int zero = 0;
    /**
     * One id shared by startForeground in l0, the notification manager built in onCreate, and the
     * cancel call in onDestroy.
     */
    private static final int NOTIFICATION_ID = 3;
    public final IBinder binder = new LocalBinder();
    public p2.l_2 extractorsFactory;
    public a4.i_2.a_2 dataSourceFactory;
    /**
     * Created with the service; every queue edit in this class goes through this one object, and
     * several of them lock on it.
     */
    public k3.g_2 playlist = new k3.g_2();
    /**
     * Holds the last value passed to K, starting at 1. updatePlaybackState compares it against 1
     * to 4 to choose what to post.
     */
    public int repeatMode = 1;
    public z3.f_2 notificationManager;
    /**
     * Null until preparePlayer runs from the session callback, and set to null again in onDestroy,
     * so most uses check it first or sit inside a catch.
     */
    public j2.r_2 player;
    public Notification notification;
    public MediaSessionCompat mediaSession;
    public o2.a_2 mediaSessionConnector;
    /**
     * Last value delivered to b0; read by updatePlaybackState.
     */
    public boolean playWhenReady = false;
    public Handler handler = new Handler();
    /**
     * Rescheduled 2000 ms ahead by each postPlaybackStateUpdate, and removed in onDestroy.
     */
    public Runnable updateRunnable = new androidx.emoji2.text.k_2(this, 4);
    /**
     * Records whether startForeground has been called, so l0 starts or stops foreground only on a
     * change.
     */
    public boolean isForeground = false;
    /**
     * Set only on a transient focus loss that paused playback, and cleared by updatePlaybackState;
     * a later focus gain resumes playback only while it is true.
     */
    public boolean pausedByFocusLoss;

    /**
     * Builds a new player from a fresh builder and stores it in the service's player field. It
     * reads the boolean and int preference keys that Q and k write, defaulting to false and 2, so
     * the saved choices carry over each time the player is rebuilt.
     */
    public static void preparePlayer(AbcclioCameWuruk abcclioCameWuruk) {
        // The builder's q flag is checked and then set, so each builder yields one player;
        // preparePlayer creates a new builder on every call.
        j2.r_2.b_2 bld = new j2.r_2.b_2(abcclioCameWuruk);
        b4.a_2.e(!bld.q);
        bld.q = true;
        k0_2 exoPlayer = new k0_2(bld, null);
        abcclioCameWuruk.player = exoPlayer;
        exoPlayer.D0(2);
        abcclioCameWuruk.player.O(true);
        abcclioCameWuruk.player.f(true);
        abcclioCameWuruk.player.e(1.0f);
        abcclioCameWuruk.player.L(abcclioCameWuruk);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(abcclioCameWuruk);
        abcclioCameWuruk.player.o(prefs.getBoolean(StringResolver.resolve(abcclioCameWuruk, R.string.SedjarahSugarcaneHonshuElite), false));
        abcclioCameWuruk.player.b(prefs.getInt(StringResolver.resolve(abcclioCameWuruk, R.string.PillaiPastWrittenCapitaCzech), 2));

    }

    /**
     * Builds one media source per element and passes it to the playlist at an index equal to the
     * current size of plst.k. The raw list is cast element by element, so any non-QueueItem
     * element throws ClassCastException partway through, after earlier items were already added.
     */
    public static void addQueueItems(AbcclioCameWuruk abcclioCameWuruk, ArrayList queue_items) {
        for (QueueItem queueItem : (ArrayList<QueueItem>) queue_items) {
            // Called for every item, but it creates the two factories only while they are null, so
            // only the first call does work.
            abcclioCameWuruk.ensureSessionComponents();
            k3.g_2 plst = abcclioCameWuruk.playlist;
            a4.i_2.a_2 dataSourceFactory = abcclioCameWuruk.dataSourceFactory;
            p2.l_2 extractorsFactory = abcclioCameWuruk.extractorsFactory;
            w_2 extractorsFactoryAdapter = new w_2(extractorsFactory, 5);
            // A new provider is created for each item, so its cached key b starts unset and
            // nothing is reused from one item to the next.
            n2.c_2 drmSessionManagerProvider = new n2.c_2();
            a4.t_2 loadErrorHandlingPolicy = new a4.t_2();
            w0_2.c_2 mediaItemBuilder = w0_2.b(queueItem.getUri()).a();
            // the queue item travels with the media item as its tag
            mediaItemBuilder.i = queueItem;
            w0_2 mediaItem = mediaItemBuilder.a();
            mediaItem.b.getClass();
            w0_2.h_2 localConfiguration = mediaItem.b;
            Object tag = localConfiguration.g;
            n2.j_2 drmSessionManager;
            // Items with no c value on their configuration, or when z.a is below 18, get the
            // shared n2.j_2.a. Otherwise the provider builds a manager for c and caches it against
            // b under its own lock.
            if (localConfiguration.c == null || z.a < 18) {
                drmSessionManager = n2.j_2.a;
            } else {
                synchronized (drmSessionManagerProvider.a) {
                    if (!z.a(localConfiguration.c, drmSessionManagerProvider.b)) {
                        drmSessionManagerProvider.b = localConfiguration.c;
                        drmSessionManagerProvider.c = drmSessionManagerProvider.a(localConfiguration.c);
                    }

                    drmSessionManager = drmSessionManagerProvider.c;
                    drmSessionManager.getClass();
                }
            }

            x mediaSource = new x(mediaItem, dataSourceFactory, extractorsFactoryAdapter, drmSessionManager, loadErrorHandlingPolicy, 1048576, null);
            // Locks on the same playlist object that onMessageEvent and the session callback lock
            // on, so these edits are serialized with theirs.
            synchronized (plst) {
                plst.x(plst.k.size(), mediaSource);
            }
        }
    }

    /**
     * Reads the index from the player's N, fetches that playlist entry and casts its tag back to
     * QueueItem. The result is null when the player is null, the playlist is null, or any step
     * throws, such as an index out of range.
     */
    public QueueItem currentQueueItem() {
        j2.r_2 currentPlayer = this.player;
        QueueItem queueItem = null;
        if (currentPlayer != null) {
            int idx = ((j2.e) currentPlayer).N();
            try {
                k3.g_2 plst = this.playlist;
                if (plst != null) {
                    w0_2.h_2 localConfiguration = ((k3.m_2) plst.E(idx)).f().b;
                    localConfiguration.getClass();
                    queueItem = (QueueItem) localConfiguration.g;
                }
            } catch (Exception ignored) {}
        }
        return queueItem;
    }

    @Override
    public void p(List list) {

    }

    @Override
    public void O(x0_2 mediaMetadata) {

    }

    /**
     * Keeps the foreground state in step with playback. With true, false, true the service starts
     * foreground, stops it, then starts it again, and a repeated value does nothing.
     */
    @Override
    public void l0(boolean isPlaying) {
        if(!isPlaying) { // if paused
            if(isForeground) {
                // Passing false to stopForeground leaves the notification showing while the
                // service leaves the foreground.
                stopForeground(false);
                androidx.lifecycle.p_2.a("AbcclioCameWuruk","StopForeground", SentryLevel.INFO);
                isForeground = false;
            }
        } else {
            if(!isForeground) {
                androidx.lifecycle.p_2.a("AbcclioCameWuruk","StartForeground", SentryLevel.INFO);
                // Uses the notification field, which must have been set before playback begins for
                // the service to enter the foreground with it.
                startForeground(NOTIFICATION_ID, notification);
                isForeground = true;
            }
        }
    }

    @Override
    public void V(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void z(boolean isLoading) {

    }

    /**
     * Stores the value before calling updatePlaybackState, because that method reads the field.
     */
    @Override
    public void K(int repeatMode) {

        this.repeatMode = repeatMode;
        updatePlaybackState();
    }

    @Override
    public void n(boolean shuffleModeEnabled) {

    }

    /**
     * Writes the shuffle preference and shows one of two messages only when the value differs from
     * the stored one, defaulting to false. Repeating the same value writes nothing and shows
     * nothing.
     */
    @Override
    public void Q(boolean shuffleModeEnabled) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean(StringResolver.resolve(this, R.string.SedjarahSugarcaneHonshuElite), false) != shuffleModeEnabled) {
                prefs.edit().putBoolean(StringResolver.resolve(this, R.string.SedjarahSugarcaneHonshuElite), shuffleModeEnabled).apply();
                b7.b_2.a(this,
                        shuffleModeEnabled ? StringResolver.resolve(this, R.string.MillionsJagatkartaPopularityOutskirtsSight)
                        : StringResolver.resolve(this, R.string.StraitNameProtectCash), 0).a.show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes the int preference only on a change, defaulting to 2. On fresh preferences, a call
     * with 2 writes nothing and shows nothing. The message is picked as 0 gives the first, 2 the
     * second, and any other value the third.
     */
    @Override
    public void k(int newRepeatMode) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getInt(StringResolver.resolve(this, R.string.PillaiPastWrittenCapitaCzech), 2) != newRepeatMode) {
                prefs.edit().putInt(StringResolver.resolve(this, R.string.PillaiPastWrittenCapitaCzech), newRepeatMode).apply();
                b7.b_2.a(this,
                        newRepeatMode == 0 ? StringResolver.resolve(this, R.string.PrecolonialBasedSomePop)
                        : newRepeatMode == 2 ? StringResolver.resolve(this, R.string.IndianizationCouplesBiodiversityIndias)
                        : StringResolver.resolve(this, R.string.FlowsWasReceivesScience), 0).a.show();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void D(boolean playbackSuppressed) {

    }

    @Override
    public void I(j2.o_2 error) {

    }

    /**
     * Drops the entry at the current index after a playback error, then chooses where to continue.
     * When J() is true, the entry is removed, the playlist is handed back to the player with H,
     * and a is called. Playback then seeks to the same index if it still exists, to 0 if anything
     * remains, or calls p(true) when the list is empty.
     */
    @Override
    public void h0(g1_2 error) {
        try {
            if (((j2.e) this.player).J()) {
                int idx = ((j2.e) this.player).N();
                this.playlist.H(idx);
                this.player.H(this.playlist);
                this.player.a();
                // With three entries and an error at index 2, removal leaves two, so 2 is no
                // longer below F() and the seek goes to index 0.
                if (this.playlist.F() > idx) {
                    this.player.j(idx, -1);
                } else if (this.playlist.F() > 0) {
                    this.player.j(0, -1);
                } else {
                    this.player.p(true);
                }
                // Repeats the seek chosen above with the same index rule. If the list is empty
                // here, this call runs after p(true), and any exception it raises is swallowed by
                // the catch below.
                this.player.j(this.playlist.F() > idx ? idx : 0, -1);
            } else {
                // When J() is false, the entry is removed as well. A non-empty list is passed to
                // the player's Q, which seeks to 0 and calls C(true); an empty list leads to
                // p(true).
                int idx = ((j2.e) this.player).N();
                this.playlist.H(idx);
                if (this.playlist.F() > 0) {
                    this.player.Q(this.playlist);
                    this.player.j( 0, -1);
                    this.player.C(true);
                } else {
                    this.player.p(true);
                }
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void d0(g1_2 error) {

    }

    @Override
    public void J(j1_2.e oldPosition, j1_2.e newPosition, int reason) {

    }

    @Override
    public void F() {

    }

    @Override
    public void e0(int reason, int newIndex) {

    }

    /**
     * Refreshes the posted state on every media item change, so listeners get the new
     * currentQueueItem.
     */
    @Override
    public void a0(w0_2 mediaItem, int reason) {

        updatePlaybackState();
    }

    @Override
    public void u(c4.q_2 tagsAvailable) {

    }

    @Override
    public void G(y1_2 timeline, int reason) {

    }

    @Override
    public void X(g0_2 tracks, y3.j_2 trackSelections) {

    }

    @Override
    public void S(i1_2 state) {

    }

    @Override
    public void Y(){

    }

    @Override
    public void A(int primaryAudioSessionId) {
    }

    @Override
    public void C(j1_2 eventPlayer, j1_2.c_2 events) {
    }

    @Override
    public void U(int volume, boolean muted) {
    }

    @Override
    public void E(j1_2.b_2 events) {

    }

    @Override
    public void i(b3.a_2 metadata) {

    }

    @Override
    public void j0(z1_2 mediaMetadata) {

    }

    /**
     * Stores the flag before calling updatePlaybackState, because that method reads it.
     */
    @Override
    public void b0(boolean playWhenReady, int playbackState) {

        this.playWhenReady = playWhenReady;
        updatePlaybackState();
    }

    @Override
    public void x(int playbackState) {
    }

    /**
     * Answers every children request with null, whatever the parent id.
     */
    @Override
    public void M(String parentId, y0.b_2.i_2<List<MediaBrowserCompat.MediaItem>> result) {
        result.c(null);
    }

    /**
     * Only callers whose package name equals this app's get a root, named with the app_name
     * string. Every other caller gets null and is refused.
     */
    @Override
    public y0.b_2.a_2 B(String clientPackageName, int clientUid, Bundle rootHints) {
        if ((TextUtils.equals(clientPackageName, this.getPackageName()))) {
            return new y0.b_2.a_2(StringResolver.resolve(this, R.string.app_name), null);
        }
        return null;
    }

    /**
     * Releases the MediaPlayer that finished. The player field is a different object and is not
     * affected.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if(mediaPlayer != null) mediaPlayer.release();
    }

    /**
     * Maps repeatMode and playWhenReady to the value posted. 3 with playWhenReady requests audio
     * focus and posts 3, 2 with playWhenReady posts 2, and anything else posts 1. The request's
     * result is not checked, so 3 is posted even if focus is refused.
     */
    public void updatePlaybackState() {
        try {
            if(this.repeatMode == 3 && this.playWhenReady) {
                requestAudioFocus();
                postPlaybackStateUpdate(3);
            } else if(this.repeatMode == 2 && this.playWhenReady) {
                postPlaybackStateUpdate(2);
            } else {
                postPlaybackStateUpdate(1);
            }
            // Clears the focus-loss flag for states 1 or 4, or whenever playback is not wanted.
            // For example, K(1) after a transient loss stops a later focus gain from resuming.
            if (this.repeatMode == 1 || this.repeatMode == 4 || !this.playWhenReady) {
                this.pausedByFocusLoss = false;
            }
        } catch (Exception ignored){}
    }

    /**
     * Creates the extractor and data-source factories on first use only. Every method that builds
     * media sources calls it first, so the factories exist before any source is made.
     */
    public final void ensureSessionComponents() {
        if (this.extractorsFactory == null) {
            this.extractorsFactory = new p2.f_2();
        }

        if (this.dataSourceFactory == null) {
            this.dataSourceFactory = new TrackDataSourceFactory(this, StringResolver.resolve(this, R.string.EmergenceExistedAnantaAdministrativeIncluding), null);
        }

    }

    /**
     * Linear scan of the playlist that returns the index of the first entry whose tag's queueKey
     * equals id, or -1. A null id matches nothing. An entry whose tag has a null queueKey throws,
     * and the catch ends the scan with -1.
     */
    public final int indexOfMediaId(String id) {
        try {
            for (int i = 0; i < this.playlist.F(); i++) {
                w0_2.h_2 localConfiguration = ((k3.m_2) this.playlist.E(i)).f().b;
                localConfiguration.getClass();
                QueueItem qi = (QueueItem) localConfiguration.g;
                if (qi != null && qi.queueKey.equals(id)) {
                    return i;
                }
            }
        } catch (Exception ex) { ex.printStackTrace();}
        return -1;
    }

    /**
     * Same scan as indexOfMediaId, but it removes the first match with H and returns the index
     * that entry had, or -1 if nothing matched or the scan threw. Only one entry is removed even
     * if the key appears more than once.
     */
    public final int removeMediaById(String id) {
        ensureSessionComponents();
        try {
            for (int i = 0; i < this.playlist.F(); i++) {
                w0_2.h_2 localConfiguration = ((k3.m_2) this.playlist.E(i)).f().b;
                localConfiguration.getClass();
                QueueItem qi = (QueueItem) localConfiguration.g;
                if (qi != null && qi.queueKey.equals(id)) {
                    this.playlist.H(i);
                    return i;
                }
            }
        } catch (Exception ex) { ex.printStackTrace();}
        return -1;
    }

    /**
     * Builds a source exactly as addQueueItems does, but passes the caller's index without locking
     * the playlist. onDownloadedEvent passes the index just freed by removeMediaById, so the
     * replacement lands where the old entry was.
     */
    public final void insertMediaSource(int insertIdx, AbcclioCameWuruk.QueueItem queue_item) {
        ensureSessionComponents();
        k3.g_2 plst = this.playlist;
        a4.i_2.a_2 dataSourceFactory = this.dataSourceFactory;
        p2.l_2 extractorsFactory = this.extractorsFactory;
        w_2 extractorsFactoryAdapter = new w_2(extractorsFactory, 5);
        n2.c_2 drmSessionManagerProvider = new n2.c_2();
        a4.t_2 loadErrorHandlingPolicy = new a4.t_2();
        w0_2.c_2 mediaItemBuilder = w0_2.b(queue_item.getUri()).a();
        mediaItemBuilder.i = queue_item;
        w0_2 mediaItem = mediaItemBuilder.a();
        mediaItem.b.getClass();
        w0_2.h_2 localConfiguration = mediaItem.b;
        Object tag = localConfiguration.g;
        localConfiguration.getClass();
        n2.j_2 drmSessionManager;
        if (mediaItem.b.c == null || z.a < 18) {
            drmSessionManager = n2.j_2.a;
        } else {
            synchronized(drmSessionManagerProvider.a) {
                if (!z.a(localConfiguration.c, drmSessionManagerProvider.b)) {
                    drmSessionManagerProvider.b = localConfiguration.c;
                    drmSessionManagerProvider.c = drmSessionManagerProvider.a(localConfiguration.c);
                }

                drmSessionManager = drmSessionManagerProvider.c;
                drmSessionManager.getClass();
            }
        }

        x mediaSource = new x(mediaItem, dataSourceFactory, extractorsFactoryAdapter, drmSessionManager, loadErrorHandlingPolicy, 1048576, null);
        plst.x(insertIdx, mediaSource);

    }

    /**
     * Same construction as insertMediaSource, with index 0 passed to the playlist's x.
     */
    public final void appendMediaSource(AbcclioCameWuruk.QueueItem queue_item) {
        ensureSessionComponents();
        k3.g_2 plst = this.playlist;
        a4.i_2.a_2 dataSourceFactory = this.dataSourceFactory;
        p2.l_2 extractorsFactory = this.extractorsFactory;
        w_2 extractorsFactoryAdapter = new w_2(extractorsFactory, 5);
        n2.c_2 drmSessionManagerProvider = new n2.c_2();
        a4.t_2 loadErrorHandlingPolicy = new a4.t_2();
        w0_2.c_2 mediaItemBuilder = w0_2.b(queue_item.getUri()).a();
        mediaItemBuilder.i = queue_item;
        w0_2 mediaItem = mediaItemBuilder.a();
        mediaItem.b.getClass();
        w0_2.h_2 localConfiguration = mediaItem.b;
        Object tag = localConfiguration.g;
        localConfiguration.getClass();
        n2.j_2 drmSessionManager;
        if (mediaItem.b.c == null || z.a < 18) {
            drmSessionManager = n2.j_2.a;
        } else {
            synchronized(drmSessionManagerProvider.a) {
                if (!z.a(localConfiguration.c, drmSessionManagerProvider.b)) {
                    drmSessionManagerProvider.b = localConfiguration.c;
                    drmSessionManagerProvider.c = drmSessionManagerProvider.a(localConfiguration.c);
                }

                drmSessionManager = drmSessionManagerProvider.c;
                drmSessionManager.getClass();
            }
        }

        x mediaSource = new x(mediaItem, dataSourceFactory, extractorsFactoryAdapter, drmSessionManager, loadErrorHandlingPolicy, 1048576, null);
        plst.x(0, mediaSource);

    }

    @Override
    public void H(float playbackParameters) {
    }

    /**
     * Only deletions with type 0 touch the playlist; the deleted track's key is removed through
     * removeMediaById.
     */
    @p7.k_2(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(final DeletedEvent event) {
        if(event.type == 0) {
            if (playlist != null) {
                try {
                    this.removeMediaById(event.track.key);
                } catch (Exception ignored) {}

            }
        }
    }

    /**
     * Acts only while isPlayerActive is true and the event's playlist id equals PlaybackQueue's.
     * If no downloaded record exists, a placeholder with a null fileUri and id -1 is built, so the
     * new QueueItem has hasUri false and plays from its formatted uriString.
     */
    @p7.k_2(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(final AddToPlaylistEvent event) {
        try {
            if (this.isPlayerActive() && playlist != null && event.playlistId == PlaybackQueue.getInstance().playlistId) {
                DownloadedTrack track = TrackDatabase.getInstance().findDownloadedTrack(this, 0, event.track.key);
                if (track == null) {
                    track = new DownloadedTrack(event.track.name, null, event.track.key, -1);
                }
                this.appendMediaSource(new QueueItem(track,this));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Removes the entry with the event's key under the same active-player and matching-playlist-id
     * checks as onAddToPlaylistEvent.
     */
    @p7.k_2(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(final RemoveFromPlaylistEvent event) {
        try {
            if (this.isPlayerActive() && playlist != null && event.playlistId == PlaybackQueue.getInstance().playlistId) {
                removeMediaById(event.key);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing unless isPlayerActive is true. A key not yet in the playlist is added through
     * appendMediaSource. A key already present is replaced in place only if it is not the current
     * item, so the entry being played is never swapped out. For example, with the key at index 4
     * and the current item elsewhere, removeMediaById returns 4 and the new QueueItem is inserted
     * at 4.
     */
    @p7.k_2(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(final DownloadedEvent event) {
        try {
            if (this.isPlayerActive() && playlist != null) {
                DownloadedTrack track = event.track != null ? TrackDatabase.getInstance().findDownloadedTrack(this, 0, event.track.key) : null;
                if (track == null && event.track != null) {
                    track = new DownloadedTrack(event.track.name, null, event.track.key, -1);
                }
                if (event.track != null && indexOfMediaId(event.track.key) == -1) {
                    this.appendMediaSource(new QueueItem(track,this));
                } else if(currentQueueItem() != null && event.track != null && !currentQueueItem().queueKey.equals(event.track.key)) {
                    this.insertMediaSource(removeMediaById(event.track.key),new QueueItem(track,this));
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Both indexes must be below F() and the playlist id must match; otherwise the event is
     * ignored. Moving from 1 to 3 in [A, B, C, D] removes B, giving [A, C, D], and then inserts it
     * at 3, giving [A, C, D, B].
     */
    @p7.k_2(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MoveTrackEvent event) {
        if(playlist != null && playlist.F() > event.fromIndex && playlist.F() > event.toIndex){
            if(PlaybackQueue.getInstance().playlistId == event.playlistId) {
                k3.g_2 plst = this.playlist;
                int fromIndex = event.fromIndex;
                int toIndex = event.toIndex;
                // move the source holder and tell the playlist's handler about it
                synchronized (plst) {
                    Handler playlistHandler = plst.m;
                    List<k3.g_2.e> holders = plst.k;
                    holders.add(toIndex, holders.remove(fromIndex));
                    if (playlistHandler != null) {
                        k3.g_2.d_2 callback = plst.B(null, null);
                        // Posts message code 2 carrying both indexes and the callback from B(null,
                        // null) to the playlist's handler while still holding the lock. When that
                        // handler is null, only the list changes.
                        playlistHandler.obtainMessage(2, new k3.g_2.f_2(fromIndex, Integer.valueOf(toIndex), callback)).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * True only when a player exists, its state is neither 4 nor 1, and l() returns true; event
     * handlers use it to skip playlist edits while nothing is playing.
     */
    public boolean isPlayerActive() {
        // 4 is the ended state, 1 the idle state
        return this.player != null && this.player.getPlaybackState() != 4 && this.player.getPlaybackState() != 1 && this.player.l();
    }

    /**
     * Sends a PlaybackStateEvent with the current item, which may be null, and the given state.
     * removeCallbacks drops any pending run of updateRunnable first, so this path leaves at most
     * one scheduled, 2000 ms ahead.
     */
    public final void postPlaybackStateUpdate(int playbackState) {
        try {
            QueueItem queue_item = this.currentQueueItem();
            p7.c_2.b().g(new PlaybackStateEvent(queue_item, playbackState));
            this.handler.removeCallbacks(this.updateRunnable);
            this.handler.postDelayed(this.updateRunnable, 2000L);
        } catch (Exception ignored) {}
    }

    /**
     * Returns true only when the request comes back as AUDIOFOCUS_REQUEST_GRANTED. A missing
     * AudioManager counts as result 0 and returns false, but an exception during the request
     * leaves the initial true in place.
     */
    public boolean requestAudioFocus() {
        boolean granted = true;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager != null ? audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) : 0;
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                granted = false;
            }
        } catch (Exception ignored) {}
        return granted;
    }

    /**
     * Adjusts the player on focus changes. On gain, it resumes only when the pause came from a
     * transient loss and l() is false, then passes 1.0 to e, the value preparePlayer sets, undoing
     * the 0.3 used for ducking. Both loss cases pause only when l() is true and the preference,
     * which defaults to true, allows it. Only the transient case sets pausedByFocusLoss, so after
     * a permanent loss a later gain does not resume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (this.player != null) {
                        if (this.pausedByFocusLoss && !this.player.l()) {
                            this.player.C(true);
                        }
                        this.player.e(1.0F);
                    }
                } catch (Exception ignored) {}
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    if (this.player != null && this.player.l() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StringResolver.resolve(this, R.string.RiauColdTarumaPoemPer), true)) {
                        this.player.C(false);
                    }
                } catch (Exception ignored) {}
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    if (this.player != null && this.player.l() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StringResolver.resolve(this, R.string.RiauColdTarumaPoemPer), true)) {
                        this.player.C(false);
                        this.pausedByFocusLoss = true;
                    }
                } catch (Exception ignored) {}
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (this.player != null) {
                        this.player.e(0.3F);
                    }
                } catch (Exception ignored) {}
        }

    }

    /**
     * Forwards only MEDIA_BUTTON intents that carry a key event, and only once the session exists;
     * every other intent is ignored. A present but null key event throws IllegalArgumentException,
     * which is not caught here. START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MediaSessionCompat session = this.mediaSession;
        // forward media button presses to the session's controller
        if (session != null && intent != null && "android.intent.action.MEDIA_BUTTON".equals(intent.getAction())
                && intent.hasExtra("android.intent.extra.KEY_EVENT")) {
            KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            MediaControllerCompat controller = session.b;
            if (keyEvent == null) {
                throw new IllegalArgumentException("KeyEvent may not be null");
            }
            controller.a.a(keyEvent);
        }

        return START_NOT_STICKY;
    }

    /**
     * Tears down in order: the pending runnable is cancelled, the notification manager is detached
     * from the player, the player is released and cleared, audio focus is abandoned, the session
     * is released and the notification cancelled. The service then unregisters from events.
     * Resetting PlaybackQueue's playlistId to -1 stops later add, remove and move events for the
     * old playlist from matching.
     */
    @Override
    public void onDestroy() {
        androidx.lifecycle.p_2.a("AbcclioCameWuruk","onDestroy", SentryLevel.INFO);

        try {
            if (this.handler != null) {
                this.handler.removeCallbacks(this.updateRunnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (this.notificationManager != null) {
            this.notificationManager.d((j1_2) null);
        }

        if (this.player != null) {
            this.player.release();
        }

        this.player = null;
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) audioManager.abandonAudioFocus(this);

        if (this.mediaSession != null) {
            this.mediaSession.a.release();
        }

        new a0.m_2(this).a(NOTIFICATION_ID);
        p7.c_2.b().m(this);
        b5.e.i=-1;
        PlaybackQueue.getInstance().playlistId = -1;
        super.onDestroy();
    }

    /**
     * Browse-service binds are answered by a.f(intent); every other intent gets the local binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return "android.media.browse.MediaBrowserService".equals(intent.getAction()) ? a.f(intent) : this.binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Order matters here: the service registers for events before anything else, and the session
     * must exist before its token, connector and notification setup use it. The player field is
     * still null at this point unless set earlier, so the connector and notification manager
     * receive the real player only when the session callback's b rebuilds it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        androidx.lifecycle.p_2.a("AbcclioCameWuruk","onCreate", SentryLevel.INFO);
        // Checks registration first, so the service is not registered a second time if f(this)
        // already reports it.
        if (!p7.c_2.b().f(this)) {
            p7.c_2.b().k(this);
        }

        this.mediaSession = new MediaSessionCompat(this, this.getPackageName());

        try {
            // The token may be set only once. A second attempt, like a null token, throws inside
            // this try and is swallowed, leaving the first token in place.
            MediaSessionCompat.Token token = mediaSession.b();
            if (token == null) {
                throw new IllegalArgumentException("Session token may not be null");
            }
            if (f != null) {
                throw new IllegalStateException("The session token has already been set");
            }
            f = token;
            a.h(token);
        } catch (Exception ignored){}

        this.mediaSessionConnector = new o2.a_2(this.mediaSession);
        this.mediaSessionConnector.f(this.player);
        o2.a_2 connector = this.mediaSessionConnector;
        o2.a_2.g_2 callback = this.mediaSessionCallback;
        // Swaps the session callback into the connector's list d, removing any previous one first,
        // so the same callback is not added twice. e is called only when the callback actually
        // changed.
        o2.a_2.g_2 previousCallback = connector.j;
        if (previousCallback != callback) {
            if (previousCallback != null) {
                connector.d.remove(previousCallback);
            }

            connector.j = callback;
            if (callback != null && !connector.d.contains(callback)) {
                connector.d.add(callback);
            }

            connector.e();
        }
        o2.a_2 navigatorConnector = this.mediaSessionConnector;
        ServiceQueueNavigator queueNavigator = new ServiceQueueNavigator(this);
        // Installs a new ServiceQueueNavigator the same way, replacing the previous navigator in
        // d. Unlike the callback step, e is not called afterwards.
        o2.a_2.h_2 previousNavigator = navigatorConnector.k;
        if (previousNavigator != queueNavigator) {
            if (previousNavigator != null) {
                navigatorConnector.d.remove(previousNavigator);
            }

            navigatorConnector.k = queueNavigator;
            if (!navigatorConnector.d.contains(queueNavigator)) {
                navigatorConnector.d.add(queueNavigator);
            }

        }

        // activate the session and notify its listeners
        MediaSessionCompat session = this.mediaSession;
        // Sets the session's active flag to true, then calls every listener in c.
        session.a.g(true);
        for (MediaSessionCompat.j_2 activeListener : session.c) {
            activeListener.a();
        }

        ServiceNotificationListener notListener = new ServiceNotificationListener(this);
        this.notificationManager = new PlaybackNotificationManager(this, StringResolver.resolve(this, R.string.BeingShaivismMiddleFourthRate), NOTIFICATION_ID, new AbcclioCameWuruk.ArtworkProvider((ServiceQueueNavigator) null), notListener, new NotificationActionReceiver(this));
        notificationManager.d(player);
        // Each notification setting is written, and b called, only when it differs from the
        // current value, so repeated setup causes no extra b calls.
        if (!notificationManager.D) {
            notificationManager.D = true;
            notificationManager.b();
        }
        if (notificationManager.z_2) {
            notificationManager.z_2 = false;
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
        z3.f_2 notificationManager = this.notificationManager;
        MediaSessionCompat.Token sessionToken = this.mediaSession.b();
        // Hands the session token to the notification manager, comparing with z.a so an equal
        // token causes no change.
        if (!z.a(notificationManager.u, sessionToken)) {
            notificationManager.u = sessionToken;
            notificationManager.b();
        }
    }

    /**
     * Session callback whose a returns false for every custom command; all playback setup happens
     * in b.
     */
    public final o2.a_2.g_2 mediaSessionCallback = new o2.a_2.g_2(){
        @Override
        public boolean a(j1_2 sessionPlayer, String command, Bundle extras, ResultReceiver resultReceiver) {
            return false;
        }

        // Rebuilds playback from scratch. The old player is released, a new one is built and
        // attached to the connector and the notification manager, the playlist is emptied and
        // refilled, and playback seeks to the requested item. Any failure is reported and shown as
        // a message instead of being thrown.
        @Override
        public void b(String mediaId, boolean playWhenReady, Bundle extras) {
            try{
                if(player != null){
                    player.release();
                }

                // preparePlayer replaces the player field, so the connector and notification
                // manager must be handed the new player right after; they still hold the released
                // one until then.
                preparePlayer(AbcclioCameWuruk.this);
                mediaSessionConnector.f(player);
                notificationManager.d(player);
                // Two extras name the start track. The second is looked up only when the first key
                // is not in the refilled playlist, and if neither is found, Math.max turns -1 into
                // index 0.
                String track_mediaIdextra = extras.getString(StringResolver.resolve(AbcclioCameWuruk.this, R.string.DisruptSpeciesStockdaleAwakening));
                String track_mediaIdextra_2 = extras.getString(StringResolver.resolve(AbcclioCameWuruk.this, R.string.StatesTransmigrationJawawut));
                // Copies the shared queue list so that later changes to PlaybackQueue do not alter
                // the list addQueueItems iterates.
                ArrayList items = new ArrayList<>(PlaybackQueue.getInstance().items); // make a copy
                // empty the current playlist before refilling it
                k3.g_2 prevPlaylist = playlist;
                synchronized (prevPlaylist) {
                    int n = prevPlaylist.F();
                    synchronized (prevPlaylist) {
                        prevPlaylist.I(0, n, null, null);
                    }
                }

                addQueueItems(AbcclioCameWuruk.this, items);
                int default_index = indexOfMediaId(track_mediaIdextra);
                if (default_index == -1) {
                    default_index = indexOfMediaId(track_mediaIdextra_2);
                }
                player.H(playlist);
                player.a();

                try {
                    // If the seek throws, for example because the index is out of range, the error
                    // is reported and playback seeks to 0 instead.
                    player.j(Math.max(0,default_index), -9223372036854775807L);
                } catch (Exception seekError) {
                    androidx.lifecycle.p_2.b(seekError);
                    player.j(0, -9223372036854775807L);
                }

                // Playback starts only if audio focus is granted; otherwise the new player stays
                // prepared at the chosen index without C(true) being called.
                if (AbcclioCameWuruk.this.requestAudioFocus()) {
                    player.C(true);
                }

            } catch (Exception ex) {
                androidx.lifecycle.p_2.b(ex);
                b7.b_2.a(AbcclioCameWuruk.this, ex.getMessage(), 1).a.show();
            }

        }
    };

}
