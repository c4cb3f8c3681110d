/*
 * Runs a media playback service that owns one player, a media session and a notification manager,
 * and keeps a single shared playlist of media sources, each tagged with a QueueItem. onCreate
 * wires the session, its connector and the notification manager. When the connector calls
 * sessionCallback, the callback builds a new player, refills the playlist from PlayQueue's items
 * and seeks to the requested media id. Event handlers for deleted, downloaded, moved, added and
 * removed tracks edit that same playlist, mostly only while playback is active. Player callbacks
 * hand PlaybackEvent objects to o9.b_2, move past failing items and save shuffle and repeat values
 * to default shared preferences, which createPlayer reads back for the next player. onDestroy
 * detaches and releases everything and resets PlayQueue's playlist id.
 */
package com.zenrorio.lfm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.android.exoplayer2.source.TrackGroupArray;

import j5.x_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import s3.e1_2;
import s3.g1_2;
import s3.j0_2;
import s3.u0_2;
import s3.w0_2;

import s4.a0_2;

import common.AppDataSourceFactory;
import common.DeletedEvent;
import common.DownloadedEvent;
import common.MoveInPlaylistEvent;
import common.MusicNotificationManager;
import common.Payload;
import common.RemoveFromPlaylistEvent;
import common.SavedTrack;
import common.SearchFragment;
import common.ServiceNotificationListener;
import common.StringResolver;
import common.TrackDatabase;
import common.UriUtils;

/**
 * Acts as its own audio focus listener, because requestAudioFocus passes this, and as its own
 * player listener, because createPlayer hands the service to the new player's t method.
 */
public class HistoricalAlreadyPendalungan extends x0.b_2 implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, w0_2.a_2 {
    public static final int NO_ID = 0;

    /**
     * Still null when onCreate hands it to the connector and the notification manager;
     * sessionCallback replaces it through createPlayer and passes each new player to both again.
     * onDestroy sets it back to null, so most users check it first.
     */
    public e1_2 player;
    public MediaSessionCompat mediaSession;
    public y3.a_2 mediaSessionConnector;

    /**
     * resumeOnFocus is set only when a transient focus loss called w(false). onPlayerStateChanged
     * clears it, so a later focus gain calls w(true) only if nothing else stopped playback in
     * between.
     */
    public boolean interrupted, resumeOnFocus;

    /**
     * Returned by onBind for any action other than the media browser one; LocalBinder declares no
     * members.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Shared by the player, sessionCallback and every event handler. A new queue clears it instead
     * of replacing it, so the player keeps pointing at the same object.
     */
    public s4.g_2 playlist = new s4.g_2();
    /**
     * Both factories start null and are created on first use by ensureFactories.
     */
    public i5.h_2.a_2 mediaSourceFactory;
    public Notification notification;
    public z3.l_2 extractorsFactory;
    public g5.d notificationManager;

    public class LocalBinder extends Binder {
    }

    public BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notificationManager.b();
            interrupted = false;
        }
    };

    /**
     * Built with no looper argument, so it posts to the thread that creates the service, the main
     * thread for an Android service.
     */
    public Handler handler = new Handler();

    /**
     * Builds an x0.b_2.a_2 titled with the app name only when the caller's package equals this
     * app's own; every other package gets null.
     */
    @Override
    public x0.b_2.a_2 b(String clientPackageName, int clientUid, Bundle rootHints) {
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new x0.b_2.a_2(StringResolver.resolve(this, R.string.app_name), null);
        }
        return null;
    }

    /**
     * Ignores parentId and passes null to the result for every request.
     */
    @Override
    public void c(String parentId, x0.b_2.i_2<List<MediaBrowserCompat.MediaItem>> result) {
        result.c(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Calls k only when f reports false, so a repeated onCreate on the same object does not
        // register it twice.
        if(!o9.b_2.b().f(this)) {
            o9.b_2.b().k(this);
        }

        // onCreate runs on the main thread, so this raises that thread to the urgent-audio
        // priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        this.mediaSession = new MediaSessionCompat(this, getPackageName());
        // Stores the session token in f and passes it to a.b only once. A null token or an already
        // set f throws, and the empty catch absorbs it, so onCreate goes on in either case.
        try {
            final MediaSessionCompat.Token sessionToken = this.mediaSession.b();
            if (sessionToken == null) {
                throw new IllegalArgumentException("Session token may not be null");
            }
            if (f != null) {
                throw new IllegalStateException("The session token has already been set");
            }
            f = sessionToken;
            a.b(sessionToken);
        } catch (Exception ignored) {
        }

        // this.player is still null here; sessionCallback passes the real player to e later.
        this.mediaSessionConnector = new y3.a_2(mediaSession);
        mediaSessionConnector.e(this.player);

        // install sessionCallback on the connector, replacing any previous one
        final y3.a_2.g_2 previousCallback = mediaSessionConnector.k;
        // Removing the old callback before adding, and checking contains, keeps sessionCallback in
        // list d exactly once even if this block runs again.
        if (previousCallback != sessionCallback) {
            if (previousCallback != null) {
                mediaSessionConnector.d.remove(previousCallback);
            }
            mediaSessionConnector.k = sessionCallback;
            if (sessionCallback != null && !mediaSessionConnector.d.contains(sessionCallback)) {
                mediaSessionConnector.d.add(sessionCallback);
            }
            mediaSessionConnector.d();
        }

        // activate the session and notify its listeners
        mediaSession.a.g(true);
        for (MediaSessionCompat.i_2 activeListener : mediaSession.c) {
            activeListener.a();
        }

        // The same channel string resource and the number 3 are used again by startForeground in
        // onStartCommand and by the z.n_2 call in onDestroy.
        final ServiceNotificationListener notificationListener = new ServiceNotificationListener(this);
        this.notificationManager = new MusicNotificationManager(this, StringResolver.resolve(this, R.string.MonthsPermanentCorrectlyAdministrativeMines), 3,
                new ArtworkLoader(),
                notificationListener, new PlayerActionReceiver(this)
        );
        notificationManager.d(player);

        // Each setting below is assigned only when it differs and is followed by one b() call, so
        // values that are already set trigger no extra call.
        if (!notificationManager.C) {
            notificationManager.C = true;
            notificationManager.b();
        }

        // zero both increments of the control dispatcher
        s3.g_2 controlDispatcher = notificationManager.s;
        // Only an s3.h_2 dispatcher has the b and c fields; any other dispatcher type is left as
        // it is.
        if (controlDispatcher instanceof s3.h_2) {
            ((s3.h_2) controlDispatcher).c = 0L;
            notificationManager.b();
        }
        controlDispatcher = notificationManager.s;
        if (controlDispatcher instanceof s3.h_2) {
            ((s3.h_2) controlDispatcher).b = 0L;
            notificationManager.b();
        }

        if (notificationManager.A) {
            notificationManager.A = false;
            notificationManager.b();
        }
        if (notificationManager.F != 2) {
            notificationManager.F = 2;
            notificationManager.b();
        }
        if (notificationManager.D != android.R.drawable.ic_media_play) {
            notificationManager.D = android.R.drawable.ic_media_play;
            notificationManager.b();
        }

        final MediaSessionCompat.Token mediaSessionToken = this.mediaSession.b();
        if (!x_2.a(notificationManager.w, mediaSessionToken)) {
            notificationManager.w = mediaSessionToken;
            notificationManager.b();
        }

        // Delivers intents for the action named by the string resource to becomingNoisyReceiver,
        // which calls b on the notification manager and clears interrupted.
        w0.a_2.a(this).b(becomingNoisyReceiver, new IntentFilter(
                StringResolver.resolve(this, R.string.PatternChristianExpandedBoundless)));
    }

    public Runnable stopRunnable = new androidx.emoji2.text.k_2(this, 4);

    /**
     * Sends the current item, which may be null, with a state code. onPlayerStateChanged passes 3
     * when the state is 3 and playWhenReady is set, 2 when the state is 2 and playWhenReady is
     * set, and 1 otherwise; onTracksChanged always passes 3. Any exception is swallowed.
     */
    public final void postPlaybackUpdate(final int playbackState) {
        try {
            o9.b_2.b().g(new PlaybackEvent(currentItem(), playbackState));

            // Removing before posting leaves at most one pending stopRunnable, so it runs only
            // after two quiet seconds: with updates at 0 ms and 1500 ms it runs once, at 3500 ms.
            handler.removeCallbacks(stopRunnable);
            handler.postDelayed(stopRunnable, 2000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Installed on the connector in onCreate. a returns false for every custom command, and b
     * rebuilds playback whenever the connector calls it.
     */
    public y3.a_2.g_2 sessionCallback =
        new y3.a_2.g_2() {
        @Override
        public boolean a(w0_2 player, s3.g_2 controlDispatcher, String command, Bundle extras, ResultReceiver cb) {
            return false;
        }

        // Order matters: the old player goes to Q before createPlayer overwrites the field, and
        // the connector and notification manager get the new player before the playlist is filled,
        // attached with P and seeked. Any exception is logged and its message is shown through
        // a9.b_2.
        public void b(String query, boolean extrasaniasync, Bundle extras) {
            try {
                if (player != null) player.Q();
                createPlayer(HistoricalAlreadyPendalungan.this);

                mediaSessionConnector.e(player);
                notificationManager.d(player);

                // The second id is only a fallback for when the first is not found. A missing key
                // yields null, and indexOfMediaId then returns -1, because equals(null) is false.
                final String mediaId = extras.getString(
                        StringResolver.resolve(HistoricalAlreadyPendalungan.this, R.string.CourseBahasaPrepare)
                );
                final String mediaId2 = extras.getString(
                        StringResolver.resolve(HistoricalAlreadyPendalungan.this, R.string.EndsHistoricalIncreaseDeath)
                );

                // new ArrayList copies PlayQueue's items, so later changes to that list during
                // this call do not affect the loop.
                final ArrayList<QueueItem> queueItems =
                        new ArrayList<>(PlayQueue.getInstance().items);

                // clear the playlist
                final s4.g_2 playlist = HistoricalAlreadyPendalungan.this.playlist;
                // Holding the lock keeps the size read and the H call over range 0..size together,
                // so no locked append can slip in between.
                synchronized (playlist) {
                    final int size = playlist.E();
                    playlist.H(0, size, null, null);
                }

                addAllToPlaylist(HistoricalAlreadyPendalungan.this, queueItems);

                // Example: if the first id is absent and the second sits at index 2, windowIndex
                // becomes 2. If neither is present it stays -1, and Math.max below turns that into
                // 0.
                int windowIndex = HistoricalAlreadyPendalungan.this.indexOfMediaId(mediaId);

                if(windowIndex == -1) {
                    windowIndex = HistoricalAlreadyPendalungan.this.indexOfMediaId(mediaId2);
                }

                HistoricalAlreadyPendalungan.this.player.P(HistoricalAlreadyPendalungan.this.playlist);

                // start position unset
                try {
                    // If seeking to the found index throws, the exception is logged and the catch
                    // retries at index 0 with the same unset position.
                    HistoricalAlreadyPendalungan.this.player.m(Math.max(0, windowIndex), -9223372036854775807L);
                } catch (Exception e) {
                    Logger.log(e);
                    HistoricalAlreadyPendalungan.this.player.m(0, -9223372036854775807L);
                }

                // w(true) is called only when requestAudioFocus returns true. That method also
                // returns true if the focus request itself throws.
                if (requestAudioFocus()) {
                    HistoricalAlreadyPendalungan.this.player.w(true);
                }
            } catch (Exception e) {
                Logger.log(e);
                a9.b_2.a(HistoricalAlreadyPendalungan.this, e.getMessage(), 1).a.show();
            }
         }
    };

    /**
     * Builds a fresh e1_2 and stores it in service.player before applying settings, so callers
     * must hand the previous player to Q first. The builder's q flag is checked by j5.a_2.e and
     * then set, so the builder is used for one build only.
     */
    public static void createPlayer(HistoricalAlreadyPendalungan service) {
        final e1_2.b_2 builder = new e1_2.b_2(service);
        j5.a_2.e(!builder.q);
        builder.q = true;
        final e1_2 player = new e1_2(builder);
        service.player = player;
        player.b0();
        player.n.a(true);
        player.o.a(true);
        player.b0();
        if (!player.I) {
            player.k.a(true);
        }
        service.player.Z(1.0f);

        service.player.t(service);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);

        // onShuffleModeEnabledChanged and onRepeatModeChanged write these same keys, so each new
        // player starts with the last saved modes. The defaults are false for shuffle and 2 for
        // repeat.
        final boolean shuffle = preferences.getBoolean(
                StringResolver.resolve(service, R.string.AtkinsSourceBookWellknownLeopard),
                false
        );
        player.b0();
        player.c.o(shuffle);

        service.player.c(preferences.getInt(
                StringResolver.resolve(service, R.string.CreatedDominantMeaningHavePolitical),
                2
        ));
    }

    /**
     * Appends one media source per item, in list order, with builder.f set to the item.
     * indexOfMediaId and itemAt later expect getTag on each source to yield that QueueItem. Each
     * element is cast, so a non-QueueItem element throws ClassCastException.
     */
    public static void addAllToPlaylist(HistoricalAlreadyPendalungan service, ArrayList queueItems) {
        for (QueueItem queueItem : (ArrayList<QueueItem>) queueItems) {
            // Called once per item, but it only creates factories on the first pass.
            service.ensureFactories();
            final s4.g_2 playlist = service.playlist;
            final a0_2.b_2 builder = new a0_2.b_2(service.mediaSourceFactory, service.extractorsFactory);
            builder.f = queueItem;
            final a0_2 mediaSource = builder.a(queueItem.getUri());

            // append at the end of the playlist
            synchronized (playlist) {
                // Reading j.size() while holding the lock keeps the end index right even if
                // another locked edit runs at the same time.
                playlist.w(playlist.j.size(), mediaSource);
            }
        }
    }

    /**
     * Every shown path that builds a media source calls this first, because both factory fields
     * start null.
     */
    public final void ensureFactories() {
         if(this.extractorsFactory == null) {
             this.extractorsFactory = new z3.f_2();
         }

        if(this.mediaSourceFactory == null) {
            this.mediaSourceFactory = new AppDataSourceFactory(this, StringResolver.resolve(this, R.string.OccupationEthnicEtymology), null);
        }
    }

    /**
     * Inserts at index 0, the front of the playlist, whereas addAllToPlaylist appends at the end.
     */
    public final void addToPlaylist(final QueueItem queueItem) {
        ensureFactories();
        final s4.g_2 playlist = this.playlist;
        final a0_2.b_2 builder = new a0_2.b_2(mediaSourceFactory, extractorsFactory);
        builder.f = queueItem;
        playlist.w(0, builder.a(queueItem.getUri()));
    }

    /**
     * Linear scan that returns the lowest window whose QueueItem tag has an equal mediaId, or -1
     * if none matches. Windows with a null tag are skipped, and for a duplicated id only the first
     * index is found.
     */
    public final int indexOfMediaId(final String mediaId) {
        for(int windowIndex = 0; windowIndex<this.playlist.E(); windowIndex++) {
            final QueueItem queueItem = (QueueItem) ((s4.m_2) this.playlist
                .D(windowIndex)).getTag();

            if(queueItem != null && queueItem.mediaId.equals(mediaId)) {
                return windowIndex;
            }
        }

        return -1;
    }

    /**
     * Same scan as indexOfMediaId, but it passes the first matching index to playlist.G and
     * returns that index. Example: with ids [a,b,c], the id b gives 1. If the id is not present,
     * it returns -1 without touching the playlist.
     */
    public final int removeByMediaId(final String mediaId) {
        ensureFactories();

        for(int windowIndex = 0; windowIndex<this.playlist.E(); windowIndex++) {
            final QueueItem queueItem = (QueueItem) ((s4.m_2) this.playlist
                .D(windowIndex)).getTag();

            if(queueItem != null && queueItem.mediaId.equals(mediaId)) {
                this.playlist.G(windowIndex);
                return windowIndex;
            }
        }

        return -1;
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A missing
     * ConnectivityManager or any exception counts as offline.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;

            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }

            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only deletions of type 0 touch the playlist, and they apply even when nothing is playing. A
     * null item throws inside the try and is ignored.
     */
    @o9.k_2(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent event) {
        if (event.type == 0 && this.playlist != null) {
            try {
                removeByMediaId(event.item.mediaId);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs only during active playback. An id that is not in the playlist is added at the front.
     * An id that is present but is not the current item is removed and a new source is inserted at
     * its old index. Example: in [a,b,c] playing a, a download of c removes index 2 and inserts
     * the new source at 2. If findTrack returns null, the QueueItem constructor throws and the
     * catch absorbs it.
     */
    @o9.k_2(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent event) {
        try {
            if (isActivelyPlaying() &&
                    this.playlist != null) {
                if (event.payload != null &&
                        indexOfMediaId(event.payload.mediaId) == -1) {
                    addToPlaylist(new QueueItem(
                        TrackDatabase.getInstance().findTrack(this, 0, event.payload.mediaId), this
                    ));
                } else {
                    if (currentItem() != null && event.payload != null &&
                            !currentItem().mediaId.equals(event.payload.mediaId)) {
                        // replace the queued entry with the downloaded copy at the same position
                        final int windowIndex = removeByMediaId(event.payload.mediaId);
                        final QueueItem queueItem = new QueueItem(
                            TrackDatabase.getInstance().findTrack(this, 0, event.payload.mediaId), this
                        );

                        ensureFactories();
                        final s4.g_2 playlist = this.playlist;
                        final a0_2.b_2 builder = new a0_2.b_2(mediaSourceFactory, extractorsFactory);
                        builder.f = queueItem;
                        playlist.w(windowIndex, builder.a(queueItem.getUri()));
                    }
                }
            }
        } catch(Exception ignored) {
        }
    }


    /**
     * Ignores events whose indices are not below the playlist size or whose playlistId differs
     * from PlayQueue's current one.
     */
    @o9.k_2(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MoveInPlaylistEvent reorderEvent) {
        if (this.playlist != null && this.playlist.E() > reorderEvent.fromIndex && this.playlist.E() > reorderEvent.toIndex) {
            if (PlayQueue.getInstance().playlistId == reorderEvent.playlistId) {
                final s4.g_2 playlist = this.playlist;
                final int fromIndex = reorderEvent.fromIndex;
                final int toIndex = reorderEvent.toIndex;

                // move the entry and notify the playlist's handler
                synchronized (playlist) {
                    final Handler playlistHandler = playlist.l;
                    final List<s4.g_2.e_2> holders = playlist.j;
                    // Remove and then insert at toIndex; example: moving 0 to 2 in [a,b,c] gives
                    // [b,c,a].
                    holders.add(toIndex, holders.remove(fromIndex));
                    // The list is reordered even without a handler. Message code 2 with both
                    // indices and the completion object is sent only when playlist.l is set.
                    if (playlistHandler != null) {
                        final s4.g_2.d completion = playlist.A(null, null);
                        playlistHandler.obtainMessage(2,
                                new s4.g_2.f_2(fromIndex, Integer.valueOf(toIndex), completion)).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Acts only during active playback and for the current PlayQueue playlist. When the database
     * has no saved track, a SavedTrack is built from the event's name and id, and the result is
     * added at the front.
     */
    @o9.k_2(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(SearchFragment event) {
        try {
            if (isActivelyPlaying() && this.playlist != null) {
                if (event.playlistId == PlayQueue.getInstance().playlistId) {
                    SavedTrack item = TrackDatabase.getInstance().findTrack(this, 0, event.item.mediaId);
                    if (item == null) {
                        item = new SavedTrack(event.item.name, null, event.item.mediaId, -1);
                    }
                    addToPlaylist(new QueueItem(item, this));
                }
            }
        } catch(Exception ignored) {
        }
    }

    /**
     * Removes only during active playback and only for the current PlayQueue playlist; other
     * events leave the playlist as it is.
     */
    @o9.k_2(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent event) {
        try {
            if (isActivelyPlaying() &&
                    this.playlist != null) {
                if (event.playlistId ==
                        PlayQueue.getInstance().playlistId) {
                    removeByMediaId(event.mediaId);
                }
            }
        } catch(Exception ignored) {
        }
    }

    /**
     * onDownloadedEvent, onAddToPlaylistEvent and onRemoveFromPlaylistEvent are gated on this
     * check; onDeletedEvent and onMessageEvent are not.
     */
    public boolean isActivelyPlaying() {
        // playback states: 4 = ended, 1 = idle
        return this.player != null &&
                this.player.getPlaybackState()
                        != 4 && player.getPlaybackState()
                != 1 && this.player.n();
    }

    /**
     * Clients binding with the media browser action get the binder from a.g; every other bind gets
     * the memberless local binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return a.g(intent);
        } else {
            return binder;
        }

    }

    /**
     * Releases the android.media.MediaPlayer that finished. It is unrelated to the service's own
     * player field.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, f5.f_2 trackSelections) {
        postPlaybackUpdate(3);
    }

    /**
     * Two stages. If the current item is not playable and there is no network, the first stage
     * shows a message, tries to move to a playable item and always returns. If that condition
     * fails, or the first stage throws, the second stage handles the failing window.
     */
    @Override
    public void onPlayerError(s3.m_2 error) {
        final int firstIndex = 0;
        try {
            if (playlist != null) {
                final QueueItem current = currentItem();
                if (current != null && !current.playable && !isNetworkAvailable()) {
                    a9.b_2.a(this, StringResolver.resolve(this, R.string.DeeplyTravelPrincipalFishing), 1).a.show();
                    final s3.e_2 controls = this.player;
                    if (controls != null && controls.hasNext()) {
                        // offline: jump to the next locally playable item, searching from the current one, then from the start
                        for (int windowIndex = this.player.g(); windowIndex < playlist.E(); windowIndex++) {
                            final QueueItem queueItem = itemAt(windowIndex);
                            if (queueItem != null && queueItem.playable) {
                                this.player.P(playlist);
                                this.player.m(windowIndex, -1L);
                                this.player.w(true);
                                return;
                            }
                        }
                        for (int windowIndex = 0; windowIndex < playlist.E(); windowIndex++) {
                            final QueueItem queueItem = itemAt(windowIndex);
                            if (queueItem != null && queueItem.playable) {
                                this.player.P(playlist);
                                this.player.m(windowIndex, -1L);
                                this.player.w(true);
                                return;
                            }
                        }
                    } else {
                        mediaSession.b.b().b();
                    }
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        // drop the failing item and continue with the rest
        try {
            if (this.player.hasNext()) {
                // The index is read before G, so after that call the same index names the
                // following item. Example: failing at index 2 of 5 leaves 4 items and seeks to 2,
                // which was the old index 3. If too few items remain it seeks to 0, and if none
                // remain it calls p(true).
                final int windowIndex = this.player.g();
                playlist.G(this.player.g());
                this.player.P(playlist);
                if (playlist.E() > windowIndex) {
                    this.player.m(windowIndex, -1L);
                } else if (playlist.E() > 0) {
                    this.player.m(0, -1L);
                } else {
                    this.player.p(true);
                }
                this.player.m(playlist.E() > windowIndex ? windowIndex : firstIndex, -1L);
            } else {
                // Without a next item, the failing window is passed to G and playback restarts at
                // index 0 with w(true), unless the playlist is now empty.
                playlist.G(this.player.g());
                if (playlist.E() > 0) {
                    this.player.P(playlist);
                    this.player.m(0, -1L);
                    this.player.w(true);
                } else {
                    this.player.p(true);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        try {
            // Each ready-and-wanted state asks for audio focus again and clears interrupted before
            // posting 3.
            if (playbackState == 3 && playWhenReady) {
                requestAudioFocus();
                interrupted = false;
                postPlaybackUpdate(3);
            } else if (playbackState == 2 && playWhenReady) {
                postPlaybackUpdate(2);
            } else {
                postPlaybackUpdate(1);
            }
            // Idle (1), ended (4) or not wanted all cancel a pending resume from a transient focus
            // loss.
            if (playbackState == 1 || playbackState == 4 || !playWhenReady) {
                resumeOnFocus = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when there is no player; otherwise returns the QueueItem at the player's g()
     * index.
     */
    public QueueItem currentItem() {
        if(this.player != null) {
            return itemAt(this.player.g());
        } else {
            return null;
        }
    }

    /**
     * Returns the QueueItem tag at index, or null when the playlist is null, the tag is null, or
     * any step throws.
     */
    public final QueueItem itemAt(int index) {
        try {
            if (playlist != null) {
                return (QueueItem) ((s4.m_2) playlist.D(index)).getTag();
            }
        } catch (Exception ignored) {
        }

       return null;
    }

    /**
     * Writes the mode and shows a short message only when it differs from the stored value
     * (default 2), so repeated callbacks with the same mode stay silent. Mode 0 and mode 2 each
     * have their own message, and any other value gets the third.
     */
    @Override
    public void onRepeatModeChanged(int repeatMode) {
    	try {
	        final SharedPreferences pref =
	            PreferenceManager.getDefaultSharedPreferences(this);
	    
	        if(pref.getInt(
	            StringResolver.resolve(
	                this, R.string.CreatedDominantMeaningHavePolitical
	            ),
	            2
	        ) != repeatMode) {
	            final SharedPreferences.Editor editor = pref.edit();
	
	            editor.putInt(
	                StringResolver.resolve(
	                    this, R.string.CreatedDominantMeaningHavePolitical
	                ),
	                repeatMode
	            );
	
	            editor.apply();
	
	            a9.b_2.a(
	                this,
	                repeatMode == 0 ?
	                    StringResolver.resolve(this, R.string.TaxEmpiresTempoBearerNumber) :
	                    (
	                        repeatMode == 2 ?
	                            StringResolver.resolve(this, R.string.SystemsGovernorsIcelandRemainsKewarganegaraan) :
	                            StringResolver.resolve(this, R.string.DedesIjenKejawenBraginskyCambridge)
	                    ),
	                0
	            ).a.show();
	        }

    	} catch (Exception ignored) {}
    }

    /**
     * Same pattern for the shuffle flag (default false). apply writes in the background, and
     * createPlayer reads this key for the next player.
     */
    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        try {
            final SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(this);

            if(pref.getBoolean(
                StringResolver.resolve(
                    this, R.string.AtkinsSourceBookWellknownLeopard
                ),
                false
            ) != shuffleModeEnabled) {
                final SharedPreferences.Editor editor = pref.edit();

                editor.putBoolean(
                    StringResolver.resolve(
                        this, R.string.AtkinsSourceBookWellknownLeopard
                    ),
                    shuffleModeEnabled
                );

                editor.apply();

                a9.b_2.a(
                    this,
                    shuffleModeEnabled ?
                        StringResolver.resolve(this, R.string.OsingClericsYawadwipaBraginskyPrecolonial) :
                        StringResolver.resolve(this, R.string.AsiaChristmasVeryChathanar),
                    0
                ).a.show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * The extra named by EdgeVolcanoHighlands moves the service to the foreground with a minimal
     * notification that is built once and reused, under id 3. Returning START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(StringResolver.resolve(this, R.string.EdgeVolcanoHighlands))) {
            if (notification == null) {
                final PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
                final z.k_2.b_2 builder = new z.k_2.b_2(this,
                        StringResolver.resolve(this, R.string.MonthsPermanentCorrectlyAdministrativeMines));
                builder.e(StringResolver.resolve(this, R.string.WetterSouthamptonFallsOffAbout));
                builder.g = pendingIntent;
                builder.z_3.icon = android.R.drawable.ic_media_play;
                notification = builder.a();
            }
            startForeground(3, notification);
            notificationManager.b();
        }

        // forward media button key events to the session's controller
        final MediaSessionCompat session = this.mediaSession;
        // Only MEDIA_BUTTON intents that carry a KEY_EVENT extra are forwarded. A null KeyEvent
        // throws IllegalArgumentException out of onStartCommand, because no catch surrounds this
        // block.
        if (session != null && intent != null && "android.intent.action.MEDIA_BUTTON".equals(intent.getAction())
                && intent.hasExtra("android.intent.extra.KEY_EVENT")) {
            final KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            final MediaControllerCompat controller = session.b;
            if (keyEvent == null) {
                throw new IllegalArgumentException("KeyEvent may not be null");
            }
            controller.a.a(keyEvent);
        }
        return START_NOT_STICKY;
    }

    /**
     * The listener callbacks below are empty, except onTimelineChanged with a reason, which
     * forwards to a1.i_2.b.
     */
    @Override
    public void onEvents(w0_2 player, w0_2.b_2 events) {}

    @Override
    public void onTimelineChanged(g1_2 timeline, Object manifest,
                                  int reason) {}

    @Override
    public void onMediaItemTransition(j0_2 mediaItem, int reason) {}

    @Override
    public void onTimelineChanged(g1_2 timeline, int reason) {
        a1.i_2.b(this, timeline, reason);
    }
    
    @Override
    public void onStaticMetadataChanged(List list) {}
    
    @Override
    public void onLoadingChanged(boolean isLoading) {}

    @Override
    public void onExperimentalSleepingForOffloadChanged(boolean b) {}

    @Override
    public void onPlaybackParametersChanged(
            u0_2 playbackParameters) {}

    @Override
    public void onPositionDiscontinuity(int reason) {}

    @Override
    public void onSeekProcessed() {}

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {}

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    @Override
    public void onPlaybackStateChanged(int state) {}

    @Override
    public void onPlaybackSuppressionReasonChanged(
            int playbackSuppressionReason) {}

    @Override
    public void onExperimentalOffloadSchedulingEnabledChanged(
            boolean offloadSchedulingEnabled) {}

    @Override
    public void onIsLoadingChanged(boolean isLoading) {}

    /**
     * Asks for permanent music-stream focus with this service as the listener. It returns false
     * when the result is not granted, including when AudioManager is missing, since 0 is compared
     * then. If the request throws, the result stays true.
     */
    public boolean requestAudioFocus() {
        boolean granted = true;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if ((am != null ? am.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) : 0) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                granted = false;
            }
        } catch(Exception ignored) {
        }
        return granted;
    }

    /**
     * Gain calls w(true) only if resumeOnFocus is set and n() is false, then passes 1.0 to Z in
     * place of the 0.3 used when ducking. Both kinds of loss call w(false) only while n() is true
     * and the DynastyReliedPvt preference, default true, allows it. Only the transient loss sets
     * resumeOnFocus, and gain does not clear it.
     */
    @Override
    public void onAudioFocusChange(final int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if(player != null) {
                        if (resumeOnFocus && !player.n()) {
                            player.w(true);
                        }
                        player.Z(1.0f);
                    }
                } catch(Exception ignored) {
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    if (player != null &&
                            player.n()) {
                        if(PreferenceManager.getDefaultSharedPreferences(
                                HistoricalAlreadyPendalungan.this
                            ).getBoolean(
                                StringResolver.resolve(
                                    HistoricalAlreadyPendalungan.this, R.string.DynastyReliedPvt
                                ),
                                true
                            )) {
                            player.w(false);
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    if (player != null &&
                            player.n()) {
                        if(PreferenceManager.getDefaultSharedPreferences(
                            HistoricalAlreadyPendalungan.this
                        ).getBoolean(
                                StringResolver.resolve(
                                    HistoricalAlreadyPendalungan.this, R.string.DynastyReliedPvt
                                ),
                            true
                        )) {
                            player.w(false);
                            resumeOnFocus = true;
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (player != null) player.Z(0.3f);
                } catch (Exception ignored) {
                }
                break;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Teardown order: detach the player from the notification manager before it goes to Q, then
     * null the field so later handlers see no player. After that it abandons focus, releases the
     * session and passes 3, the startForeground id, to z.n_2. Setting PlayQueue's playlistId to -1
     * makes later playlist events fail their id checks.
     */
    @Override
    public void onDestroy() {
        if (notificationManager != null) {
            notificationManager.d(null);
        }
        if (player != null) {
            player.Q();
        }
        player = null;
        final AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager != null) {
            manager.abandonAudioFocus(this);
        }
        if (mediaSession != null) {
            mediaSession.a.release();
        }

        new z.n_2(this).a(3);
        o9.b_2.b().m(this);
        x3.o_2.Q = -1L;
        PlayQueue.getInstance().playlistId = -1L;
        super.onDestroy();
    }

    /**
     * Serializable entry stored as each media source's tag. android.net.Uri is not Serializable,
     * so uri is transient, and writeObject and readObject carry it as a string. playable records
     * that a local uri was found, and getUri then prefers that uri over uriString.
     */
    public static class QueueItem implements Serializable {
        public int id;
        public String name;
        public String label;
        public String mediaId;
        public String uriString;
        public String detail;
        public boolean playable;
        public transient Uri uri;
        public String subtitle;
        public String title;
        public Payload payload;

        /**
         * uriString is formatted from a resource pattern with the media id, and playable is set
         * only when the saved track has a uri. When m9.b_2.a returns 1 for the name and separator,
         * the trimmed part before the separator becomes title and the part after becomes subtitle;
         * otherwise both equal the name. String.split reads the separator as a regular expression.
         */
        public QueueItem(final SavedTrack sItem, final Context context) {
            this.id = sItem.id;
            this.label = this.name = sItem.name;
            this.mediaId = sItem.mediaId;
            this.uriString = String.format(
                StringResolver.resolve(context, R.string.PaddiesThatEssayBearerPmc),
                sItem.mediaId
            );
            this.detail = null;

            final Uri uri = sItem.uri != null ? sItem.uri : null;

            if(uri != null) {
                playable = true;
                this.uri = uri;
            }

            try {
                if (m9.b_2.a(sItem.name, StringResolver.resolve(context, R.string.TwoBernardRicklefsDid)) == 1) {
                    String[] title_ = sItem.name.split(StringResolver.resolve(context, R.string.TwoBernardRicklefsDid));

                    this.subtitle = title_[1].trim();
                    this.title = title_[0].trim();
                } else {
                    this.title = this.subtitle = sItem.name;
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * url is kept as it is when it starts with the AdvancesMinangAnother prefix; otherwise the
         * BananalCompositionEmpireTantuStructured prefix is put in front. A null url throws out of
         * the constructor, since that line is outside any try.
         */
        public QueueItem(Payload sItem, Context context) {
            this.id = sItem.id;
            this.name = sItem.name;
            this.detail = sItem.detail;
            this.mediaId = sItem.mediaId;
            this.uriString = sItem.url.startsWith(StringResolver.resolve(context, R.string.AdvancesMinangAnother)) ?
                    sItem.url : StringResolver.resolve(context, R.string.BananalCompositionEmpireTantuStructured) + sItem.url;
            this.label = sItem.label;
            this.payload = sItem;

            // prefer the downloaded copy when it is still accessible
            try {
                if (sItem.downloaded) {
                    SavedTrack savedTrack =
                        TrackDatabase.getInstance()
                            .findTrack(context, 0, sItem.mediaId);

                    if (sItem.downloaded && savedTrack != null) {
                        final Uri uri = savedTrack.uri;
                        if (uri != null && UriUtils.isAccessible(context, uri)) {
                            playable = true;
                            this.uri = savedTrack.uri;
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                if (m9.b_2.a(sItem.name, StringResolver.resolve(context, R.string.TwoBernardRicklefsDid))== 1) {
                    String[] title_ = sItem.name.split(StringResolver.resolve(context, R.string.TwoBernardRicklefsDid));

                    this.subtitle = title_[1].trim();
                    this.title = title_[0].trim();
                } else {
                    this.title = this.subtitle = sItem.name;
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * After deserialization, readObject has restored uri, so playable items keep returning
         * their local uri.
         */
        public Uri getUri() {
            if(playable) {
                return uri;
            } else {
                return Uri.parse(uriString);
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
            uri = s != null ? Uri.parse(s) : null;
        }
    }

    /**
     * Decodes the launcher icon once, when onCreate builds this loader for the notification
     * manager, and keeps the bitmap in artwork.
     */
    public class ArtworkLoader implements g5.d.d_2 {
        public Bitmap artwork;

        public ArtworkLoader() {
            artwork = BitmapFactory.decodeResource(
                getResources(), R.mipmap.ic_launcher
            );
        }
    }
}
