/*
 * A bound media service that owns a player, a media session, a playback notification and a shared
 * playlist of media sources built from PlaylistItem objects. Playback begins when a session client
 * triggers playbackPreparer. That callback rebuilds the player, copies PlaylistHolder's items into
 * playlist, seeks to the requested item and asks for audio focus. Event-bus handlers then edit
 * playlist while it plays, and audio-focus and player callbacks turn the player's state into
 * PlaybackStateEvent posts. Shuffle and repeat settings go through default SharedPreferences: the
 * callbacks E and A write them, and createPlayer reads them back whenever a new player is built.
 */
package com.zenrorio.lfm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import e.h.c.p;
import e.q.f_2;

import f.c.b.a.a0;
import f.c.b.a.i1.b0;
import f.c.b.a.i1.j0;
import f.c.b.a.i1.q;
import f.c.b.a.i1.y;
import f.c.b.a.m1.r;
import f.c.b.a.n0;
import f.c.b.a.p0;
import f.c.b.a.q0;
import f.c.b.a.s;
import f.c.b.a.v;
import f.c.b.a.w0;
import f.c.b.a.x0;

import app.core.common.AddToPlaylistEvent;
import app.core.common.DeletedEvent;
import app.core.common.DownloadedEvent;
import app.core.common.NotificationActionReceiver;
import app.core.common.PlaybackNotificationManager;
import app.core.common.PlaybackStateEvent;
import app.core.common.PlaybackStateRunnable;
import app.core.common.PlaybackTracker;
import app.core.common.PlaylistHolder;
import app.core.common.PlaylistMoveEvent;
import app.core.common.RemoveFromPlaylistEvent;
import app.core.common.ResourceStrings;
import app.core.common.ServiceNotificationListener;
import app.core.common.Track;
import app.core.common.TrackDataSourceFactory;
import app.core.common.TrackDatabase;
import app.core.common.TrackEntry;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides the service base f_2, this class is its own audio-focus listener and its own player
 * listener. Callbacks from the framework, the event bus and the player all act on the shared
 * player and playlist fields.
 */
public class ShepoProtectWhile extends f_2 implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, q0.a {

    public static final int DEFAULT_POSITION = 0;

    /**
     * onBind returns this for every intent that is not a media-browser bind.
     */
    public final IBinder binder = new LocalBinder();

    /**
     * Stays null after onCreate. Only createPlayer assigns it, from the preparer, and onDestroy
     * sets it back to null. Every user of it either checks for null or sits inside a catch.
     */
    public w0 player;

    /**
     * One instance lives as long as the service. Each prepare clears it and refills it rather than
     * replacing it, so the player, getItem and the event handlers always see the same object.
     */
    public q playlist = new q();

    public MediaSessionCompat mediaSession;

    /**
     * Set to false when the player reports ready while playing and when the stop broadcast
     * arrives. Nothing in this class sets it to true.
     */
    public boolean stopped;

    /**
     * Registered by hand with the local broadcast manager at the end of onCreate and removed again
     * in onDestroy, keyed by this same receiver instance.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls the same b() that onCreate calls after each notification setting it changes.
            notificationManager.b();
            stopped = false;
        }
    };

    public f.c.b.a.l1.g_2 notificationManager;
    /**
     * Built on the first onStartCommand that carries the trigger extra, then reused for each later
     * startForeground call.
     */
    public Notification notification;
    /**
     * Both this and allocator are created lazily by ensureSources. Every b0 media source built
     * here reads them, so ensureSources must run before any source is built.
     */
    public f.c.b.a.m1.l.a dataSourceFactory;
    public f.c.b.a.f1.j_2 allocator;

    public f.c.b.a.e1.a.a mediaSessionConnector;

    /**
     * Marks a pause caused by a transient focus loss, so that a later AUDIOFOCUS_GAIN can resume
     * playback. It is cleared in f whenever the player is idle, ended or not set to play.
     */
    public boolean pausedByFocusLoss;

    /**
     * Installed on the session connector in onCreate. Its b method is the only place in this class
     * that calls createPlayer, so no player exists until a session client reaches it.
     */
    public f.c.b.a.e1.a.a.g_2 playbackPreparer = new f.c.b.a.e1.a.a.g_2() {
        @Override
        public boolean a(q0 player, v controlDispatcher, String action, Bundle extras, ResultReceiver cb) {
            // Returns false for every call, whatever the action or extras.
            return false;
        }

        @Override
        public void b(String action, boolean playWhenReady, Bundle extras) {

            // Any failure in the steps below, including extras being null, lands in the outer
            // catch. That catch reports the error to ACRA when it is set up and shows the
            // exception message as a long toast.
            try {
                // The old player is handed H() before the field is replaced. The connector and the
                // notification manager are then pointed at the new instance.
                if (player != null)
                    player.H();

                createPlayer(ShepoProtectWhile.this);
                mediaSessionConnector.f(player);
                notificationManager.e(player);

                // Two candidate keys are read from the extras. The first is tried as a mediaId,
                // and the second is used only if the first matches nothing.
                String mediaId = extras.getString(ResourceStrings.get(ShepoProtectWhile.this, R.string.CitiesLimitedSuitablePoverty));
                String artist = extras.getString(ResourceStrings.get(ShepoProtectWhile.this, R.string.FactChinaReleasedReferences));

                // Copies the holder's list, so later changes to PlaylistHolder's items do not
                // affect this loop.
                ArrayList<PlaylistItem> osmData = new ArrayList(PlaylistHolder.getInstance().items);

                // Clear the playlist
                synchronized (playlist) {
                    int size = playlist.C();
                    // Java monitors are reentrant, so taking the lock on playlist a second time
                    // inside the first lock does not block. The call passes 0 and the count taken
                    // just before it.
                    synchronized (playlist) {
                        playlist.F(0, size, null, null);
                    }
                }

                // The playlist has just been emptied, so items land at indexes 0 upward in the
                // holder's order. That is why indexOfItem can only run after this call.
                enqueueItems(ShepoProtectWhile.this, osmData);
                // If neither key matches, idx stays -1, and Math.max below turns it into 0, so
                // playback starts at the first item. For example, two misses give idx -1, and
                // seeking uses max(0, -1) = 0.
                int idx = indexOfItem(mediaId);
                if (idx == -1) {
                    idx = indexOfItem(artist);
                }
                player.G(playlist);

                // The position argument means "unset"
                try {
                    // If seeking to the chosen index throws, the error is reported and the same
                    // call is retried at index 0 with the same second argument.
                    player.i(Math.max(0, idx), -9223372036854775807L);
                } catch (Exception e) {
                    try {
                        if (ACRA.isInitialised())
                            ACRA.getErrorReporter().b(e);
                    }
                    catch (Exception ignored) {}
                    player.i(0, -9223372036854775807L);
                }

                // player.e(true) is called only when requestAudioFocus returns true. Otherwise the
                // new player is left as it is after preparing.
                if (requestAudioFocus())
                    player.e(true);
            }
            catch (Exception e) {
                try {
                    if (ACRA.isInitialised())
                        ACRA.getErrorReporter().b(e);
                }
                catch (Exception ignored) {}

                h.a.a.a.b.a(ShepoProtectWhile.this, e.getMessage(), Toast.LENGTH_LONG).a.show();
            }
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers with the bus only when its f check says this service is not already
        // registered. onDestroy undoes the registration with m.
        if (!j.c.a.c.b().f(this))
            j.c.a.c.b().k(this);

        // Raises the priority of the thread running onCreate, which is the thread the service
        // callbacks arrive on.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        mediaSession = new MediaSessionCompat(this, getPackageName());
        // Register the session token with the browser service
        try {
            // Publishes the session token through the inherited field d and a_4. A null token or a
            // token already stored both throw, and the catch swallows either one so onCreate
            // carries on.
            MediaSessionCompat.Token token = mediaSession.b();
            if (token == null) {
                throw new IllegalArgumentException("Session token may not be null.");
            }
            if (d != null) {
                throw new IllegalStateException("The session token has already been set.");
            }
            d = token;
            a_4.O(token);
        }
        catch (Exception ignored) {}

        mediaSessionConnector = new f.c.b.a.e1.a.a(mediaSession);
        // On a fresh service player is still null here. The preparer later hands the real player
        // to the connector with the same f call.
        mediaSessionConnector.f(player);

        // Install our playback preparer on the connector
        f.c.b.a.e1.a.a.g_2 previousPreparer = mediaSessionConnector.k;
        // Replaces any earlier preparer, both in field k and in list d, without adding a duplicate
        // entry. It then calls d() on the connector, and only when the preparer actually changed.
        if (previousPreparer != playbackPreparer) {
            if (previousPreparer != null)
                mediaSessionConnector.d.remove(previousPreparer);
            mediaSessionConnector.k = playbackPreparer;
            if (playbackPreparer != null && !mediaSessionConnector.d.contains(playbackPreparer))
                mediaSessionConnector.d.add(playbackPreparer);
            mediaSessionConnector.d();
        }

        // Activate the session and notify its listeners
        mediaSession.a_4.b(true);
        for (MediaSessionCompat.h_2 listener : mediaSession.c) {
            listener.a();
        }

        // The same id 3 is used by startForeground in onStartCommand and passed to p.a in
        // onDestroy.
        final int PLAYBACK_NOTIFICATION_ID = 3;

        DescriptionAdapter descriptionAdapter = new DescriptionAdapter();

        ServiceNotificationListener notificationListener = new ServiceNotificationListener(this);

        notificationManager = new PlaybackNotificationManager(this, ResourceStrings.get(this, R.string.BasedReceivedReturned), PLAYBACK_NOTIFICATION_ID, descriptionAdapter, notificationListener, new NotificationActionReceiver(this));
        notificationManager.e(player);
        // Each block below changes one setting only when its value differs, and calls b() after
        // each change. Settings already at the wanted value trigger no b() call.
        if (!notificationManager.D) {
            notificationManager.D = true;
            notificationManager.b();
        }
        if (notificationManager.A != 0L) {
            notificationManager.A = 0L;
            notificationManager.b();
        }
        if (notificationManager.B != 0L) {
            notificationManager.B = 0L;
            notificationManager.b();
        }
        if (notificationManager.z) {
            notificationManager.z = false;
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
        MediaSessionCompat.Token sessionToken = mediaSession.b();
        // The token is stored into w only when f.c.b.a.n1.a0.a reports that it differs from the
        // current w.
        if (!f.c.b.a.n1.a0.a(notificationManager.w, sessionToken)) {
            notificationManager.w = sessionToken;
            notificationManager.b();
        }

        // Register the stop receiver with the local broadcast manager
        e.p.a.a broadcastManager;
        // The manager instance is created once under the class lock e and kept in field f.
        // onDestroy reads the same field under the same lock.
        synchronized (e.p.a.a.e) {
            if (e.p.a.a.f == null) {
                e.p.a.a.f = new e.p.a.a(getApplicationContext());
            }
            broadcastManager = e.p.a.a.f;
        }
        IntentFilter stopFilter = new IntentFilter(ResourceStrings.get(this, R.string.NorthernSheboWorldcatPangrango));
        // Adds one record for the receiver to map b, keyed by receiver, and to map c under each
        // filter action. The filter has one action, so c gets one entry, and onDestroy removes it
        // by looking up that same action string.
        synchronized (broadcastManager.b) {
            e.p.a.a.c record = new e.p.a.a.c(stopFilter, stopReceiver);
            ArrayList<e.p.a.a.c> records = broadcastManager.b.get(stopReceiver);
            if (records == null) {
                records = new ArrayList<>(1);
                broadcastManager.b.put(stopReceiver, records);
            }
            records.add(record);
            for (int i = 0; i < stopFilter.countActions(); i++) {
                String action = stopFilter.getAction(i);
                ArrayList<e.p.a.a.c> actionRecords = broadcastManager.c.get(action);
                if (actionRecords == null) {
                    actionRecords = new ArrayList<>(1);
                    broadcastManager.c.put(action, actionRecords);
                }
                actionRecords.add(record);
            }
        }
    }

    /**
     * Builds a new player from w0.b, sets its flags and volume 1.0, and adds the s.a listener
     * unless it is already there. It then restores shuffle and repeat from preferences, so a new
     * player picks up the values that E and A last stored.
     */
    public static void createPlayer(ShepoProtectWhile service) {
        w0.b b = new w0.b(service);
        // The builder flag i is checked and then set to true before the player is constructed from
        // the builder's fields.
        e.h.c.h_2.d(!b.i);
        b.i = true;
        service.player = new w0(b.a, b.b, b.d, b.e, b.f_4, b.g, b.c, b.h);
        service.player.p_2.a(true);
        service.player.q.a(true);
        service.player.L();
        if (!service.player.A)
            service.player.n.a(true);
        service.player.J(1.0f);

        service.player.L();
        service.player.c.h.addIfAbsent(new s.a(service));

        // Defaults to false when the preference was never written. E writes this same key.
        final boolean shuffleModeEnabled = PreferenceManager.getDefaultSharedPreferences(service).getBoolean(ResourceStrings.get(service, R.string.MagazineEssayOne), false);
        service.player.L();
        service.player.c.n(shuffleModeEnabled);

        // Defaults to 2 when the preference was never written. A writes this same key, and A's
        // toast also treats 0 and 2 as distinct values.
        final int repeatMode = PreferenceManager.getDefaultSharedPreferences(service).getInt(ResourceStrings.get(service, R.string.CenteredMentioningShareVast), 2);
        service.player.L();
        service.player.c.m(repeatMode);
    }

    /**
     * Appends one b0 source per item in list order, each added at index i.size(), under the
     * playlist lock. An empty list adds nothing.
     */
    public static void enqueueItems(ShepoProtectWhile service, ArrayList<PlaylistItem> osmData) {

        for (PlaylistItem item : osmData) {
            f.c.b.a.d1.f_2<f.c.b.a.d1.h_2> drmSessionManager = f.c.b.a.d1.f_2.a;
            service.ensureSources();

            e.h.c.h_2.d(true);
            // The item itself is the last argument to b0. getItem and indexOfItem later cast the
            // holder's k() result back to PlaylistItem.
            final b0 mediaSource = new b0(item.getUri(), service.dataSourceFactory, service.allocator, drmSessionManager, new r(), null, 1048576, item);
            synchronized (service.playlist) {
                service.playlist.u(service.playlist.i.size(), mediaSource);
            }
        }
    }

    /**
     * Linear scan that returns the first index whose item mediaId equals the argument, or -1. A
     * null argument never matches, because equals(null) is false.
     */
    public final int indexOfItem(String mediaId) {
        for (int i = 0; i < playlist.C(); i++) {
            final PlaylistItem itemAt = (PlaylistItem) ((f.c.b.a.i1.v) playlist.B(i)).k();
            if (itemAt != null && itemAt.mediaId.equals(mediaId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds with this intent action are passed to the inherited a_4.l. Every other bind gets
        // the local binder.
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return a_4.l(intent);
        }
        return binder;
    }

    @Override
    public f_2.a b(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only a caller whose package name equals this app's gets a root object named after
        // app_name. Every other caller receives null.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new f_2.a(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Releases the finished MediaPlayer. A null argument is ignored.
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground step runs only for intents carrying this extra. A null intent skips it
        // and the media-button block, and just returns.
        if (intent != null && intent.hasExtra(ResourceStrings.get(this, R.string.ProducingCityFrom))) {
            // PendingIntent.FLAG_IMMUTABLE is used for a service PendingIntent that wraps an empty
            // Intent.
            if (notification == null){
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

                e.h.c.l notBuilder = new e.h.c.l(this, ResourceStrings.get(this, R.string.BasedReceivedReturned));
                notBuilder.e(ResourceStrings.get(this, R.string.ExplainedLanguageseditCambridge));
                notBuilder.f = pendingIntent;
                notBuilder.z.icon = android.R.drawable.ic_media_play;

                notification = notBuilder.a();

            }

            // Uses the same id 3 as PLAYBACK_NOTIFICATION_ID in onCreate.
            startForeground(3, notification);
            notificationManager.b();
        }

        // Forward media button presses to the session
        if (mediaSession != null && intent != null && "android.intent.action.MEDIA_BUTTON".equals(intent.getAction())
                && intent.hasExtra("android.intent.extra.KEY_EVENT")) {
            KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            MediaControllerCompat controller = mediaSession.b;
            // A media-button intent whose key-event extra holds null throws here. Nothing in
            // onStartCommand catches it.
            if (keyEvent == null) {
                throw new IllegalArgumentException("KeyEvent may not be null");
            }
            controller.a_4.b(keyEvent);
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it, unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Passed to the notification manager in onCreate as its description adapter.
     */
    public class DescriptionAdapter implements f.c.b.a.l1.g_2.d_2 {

        public Bitmap largeIcon;

        /**
         * Decodes the launcher icon once per adapter. onCreate builds a single adapter, so that
         * happens once per service.
         */
        public DescriptionAdapter() {
            largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
    }

    /**
     * Returns the PlaylistItem stored at an index, or null when playlist is null, when B throws
     * (for example on an index past the end), or when the cast fails.
     */
    public final PlaylistItem getItem(int indexInPlaylist) {
        y slot;
        try {
            if (playlist == null)
                return null;

            slot = playlist.B(indexInPlaylist);
        }
        catch (Exception ex) {
            return null;
        }

        f.c.b.a.i1.v itemHolder = (f.c.b.a.i1.v) slot;

        try {
            return (PlaylistItem) itemHolder.k();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Idempotent. Each factory is created only on the first call, and later calls keep the
     * existing instances.
     */
    public final void ensureSources() {
        if (allocator == null)
            allocator = new f.c.b.a.f1.f_2();
        if (dataSourceFactory == null)
            dataSourceFactory = new TrackDataSourceFactory(this, ResourceStrings.get(this, R.string.JanuaryTaalArchitectureLists), null);
    }

    // Audio focus changes and handling
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            // Any exception inside the switch is swallowed, so a focus change never throws back to
            // AudioManager.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player != null) {
                        // Calls player.e(true) only after a transient loss set pausedByFocusLoss
                        // and while l() is false. The volume goes back to 1.0 whether or not it
                        // resumes.
                        if (pausedByFocusLoss && !player.l())
                            player.e(true);
                        player.J(1.0f);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss calls e(false) but leaves pausedByFocusLoss untouched, so a
                    // later gain does not resume. The preference check defaults to true when
                    // unset.
                    if (player != null && player.l() && PreferenceManager.getDefaultSharedPreferences(ShepoProtectWhile.this).getBoolean(ResourceStrings.get(this, R.string.ExpeditionProgrammingProfile), true)) {
                        player.e(false);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Same condition as a permanent loss, but this case also sets
                    // pausedByFocusLoss so that AUDIOFOCUS_GAIN can call e(true) again.
                    if (player != null && player.l() && PreferenceManager.getDefaultSharedPreferences(ShepoProtectWhile.this).getBoolean(ResourceStrings.get(this, R.string.ExpeditionProgrammingProfile), true)){
                        player.e(false);
                        pausedByFocusLoss = true;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking lowers volume to 0.3. The AUDIOFOCUS_GAIN case sets it back to 1.0.
                    if (player != null)
                        player.J(0.3f);
                    break;
            }
        }
        catch (Exception ignored) {}
    }

    public boolean requestAudioFocus() {
        // Starts as true, so an exception from the system service or the request leaves the result
        // true. A null AudioManager gives 0, which is not AUDIOFOCUS_REQUEST_GRANTED, so the
        // result is false.
        boolean granted = true;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            //request audio focus
            int result = am != null ? am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) : 0;

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                granted = false;
        }
        catch (Exception ignored) {}

        return granted;
    }

    /**
     * Posts the event at once, then reschedules eventRunnable to run 2000 ms later. Removing the
     * pending callback first keeps at most one run queued: three calls in one second give one run,
     * two seconds after the last call.
     */
    public final void postPlaybackState(final PlaybackStateEvent.State state) {
        try {
            j.c.a.c.b().g(new PlaybackStateEvent(getCurrentItem(), state));
            handler.removeCallbacks(eventRunnable);
            handler.postDelayed(eventRunnable, 2000);
        }
        catch (Exception ignored) {}
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the service.
     */
    public Handler handler = new Handler();
    public Runnable eventRunnable = new PlaybackStateRunnable(this);

    @j.c.a.m(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(AddToPlaylistEvent event) {
        try {
            // Ignored unless isPlaybackActive is true and the event targets the playlist id
            // currently held by PlaylistHolder.
            if (this.isPlaybackActive() && playlist != null) {
                if (event.playlistId != PlaylistHolder.getInstance().playlistId)
                    return;

                // Takes the database entry when one exists. Otherwise it builds a bare entry from
                // the event's title and mediaId, with -1 for the two numeric fields and no file
                // path.
                TrackEntry trackEntry = TrackDatabase.getInstance(this).findEntry(event.mediaId, 0);
                if (trackEntry == null) {
                    trackEntry = new TrackEntry(event.title, null, event.mediaId, -1, -1);
                }

                // New tracks go to index 0, not to the end.
                enqueueAtStart(new PlaylistItem(trackEntry, this));
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Builds a b0 source the same way enqueueItems does, but inserts it at index 0 without taking
     * the playlist lock.
     */
    public final void enqueueAtStart(PlaylistItem item) {
        f.c.b.a.d1.f_2<f.c.b.a.d1.h_2> drmSessionManager = f.c.b.a.d1.f_2.a;
        ensureSources();

        e.h.c.h_2.d(true);
        final b0 mediaSource = new b0(item.getUri(), dataSourceFactory, allocator, drmSessionManager, new r(), null, 1048576, item);
        playlist.u(0, mediaSource);
    }

    /**
     * Removes only the first entry whose mediaId equals the argument and returns its old index, or
     * -1 if there is no match. A null item in a slot is skipped.
     */
    public final int removeItem(String uri) {
        ensureSources();

        for (int i = 0; i < playlist.C(); i++) {
            y slot = playlist.B(i);
            f.c.b.a.i1.v itemHolder = (f.c.b.a.i1.v)slot;
            final PlaylistItem item = (PlaylistItem)itemHolder.k();
            if (item != null && item.mediaId.equals(uri)) {
                playlist.E(i);
                return i;
            }
        }

        return -1;
    }

    @j.c.a.m(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent event) {
        try {
            // Three outcomes. The track is not in the playlist: insert it at index 0. It is in the
            // playlist but is not the current item: swap its entry for a freshly built one at the
            // same index. It is the current item, or the event has no track: do nothing.
            if (this.isPlaybackActive() && playlist != null) {
                TrackEntry trackEntry = event.track != null ? TrackDatabase.getInstance(ShepoProtectWhile.this).findEntry(event.track.mediaId, 0) : null;
                if (trackEntry == null && event.track != null) {
                    trackEntry = new TrackEntry(event.track.title, null, event.track.mediaId, -1, -1);
                }
                // Computed before any change, so the branches below see the playlist as it was
                // when the event arrived.
                boolean inPlaylist = event.track != null && indexOfItem(event.track.mediaId) != -1; // Check if track is currently in playlist
                if (!inPlaylist && event.track != null) {
                    // If not in the playlist, add the downloaded file at the start of the playlist
                    enqueueAtStart(new PlaylistItem(trackEntry, this));
                }
                else
                if (getCurrentItem() != null && event.track != null && !getCurrentItem().mediaId.equals(event.track.mediaId)) {

                    // Replace not downloaded file with downloaded file
                    int idx = removeItem(event.track.mediaId);
                    // A new PlaylistItem runs the TrackEntry constructor again, which marks it
                    // local when the entry's file path now exists. inPlaylist was true, so the idx
                    // from removeItem is a real index, not -1.
                    PlaylistItem item = new PlaylistItem(trackEntry, this);

                    f.c.b.a.d1.f_2<f.c.b.a.d1.h_2> drmSessionManager = f.c.b.a.d1.f_2.a;
                    ensureSources();

                    e.h.c.h_2.d(true);
                    // Inserting at idx puts the replacement back where the old entry was removed.
                    playlist.u(idx, new b0(item.getUri(), dataSourceFactory, allocator, drmSessionManager, new r(), null, 1048576, item));
                }
            }
        }
        catch (Exception ignored) {}
    }

    @j.c.a.m(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlaylistMoveEvent event) {
        // Both indexes must be below the playlist count, and the event must target the held
        // playlist id. Otherwise the event is ignored.
        if (playlist != null && playlist.C() > event.fromIndex && playlist.C() > event.toIndex) {
            if (PlaylistHolder.getInstance().playlistId == event.playlistId) {
                // Re-arrange playlist
                synchronized (playlist) {
                    e.h.c.h_2.a(true);
                    Handler playbackHandler = playlist.k;
                    List<q.e_2> holders = playlist.i;
                    // Moves by remove-then-insert. For [A,B,C,D,E] with from 1 and to 3, removing
                    // B gives [A,C,D,E], and inserting at 3 gives [A,C,D,B,E].
                    holders.add(event.toIndex, holders.remove(event.fromIndex));
                    if (playbackHandler != null) {
                        q.d_2 callback = playlist.y(null, null);
                        // When playlist.k is set, message 2 carrying both indexes and a callback
                        // from y is sent to that handler after the local list has been reordered.
                        playbackHandler.obtainMessage(2, new q.f_2(event.fromIndex, Integer.valueOf(event.toIndex), callback)).sendToTarget();
                    }
                }
            }
        }
    }

    @j.c.a.m(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent event) {
        // Acts only when the event type is 0. It does not check playback state or the playlist id,
        // and any exception from removeItem is swallowed.
        if (event.type == 0 && playlist != null) {
            try {
                removeItem(event.entry.mediaId);
            } catch (Exception ignored) {
            }
        }
    }

    @j.c.a.m(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent event) {
        try {
            // Same guards as onAddToPlaylistEvent: playback must be active and the playlist ids
            // must match.
            if (isPlaybackActive() && playlist != null) {
                if (event.playlistId != PlaylistHolder.getInstance().playlistId)
                    return;

                removeItem(event.mediaId);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * True only when a player exists, its d() state is neither 4 nor 1, and l() is true. A null
     * player gives false without calling either method.
     */
    public boolean isPlaybackActive() {
        // 4: ended, 1: idle
        return player != null && player.d() != 4 && player.d() != 1 && player.l();
    }

    /**
     * Returns false on any exception, on a null ConnectivityManager and when there is no active
     * network.
     */
    public boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        catch (Exception ignored) {}

        return false;
    }

    @Override
    public void onDestroy() {

        // The notification manager is detached with e(null) before the player is handed H() and
        // the field is cleared.
        if (notificationManager != null)
            notificationManager.e(null);

        if (player != null)
            player.H();
        player = null;

        // Releases the focus that requestAudioFocus asked for, using this same listener instance.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (am != null) {
            am.abandonAudioFocus(this);
        }

        if (mediaSession != null) {
            mediaSession.a_4.a();
        }

        // A local p instance shadows the field of the same name here. It is passed id 3, the
        // foreground notification's id.
        final p notificationManager = new p(this);
        notificationManager.a(3);

        j.c.a.c.b().m(this);

        // Unregister the stop receiver from the local broadcast manager
        e.p.a.a broadcastManager;
        synchronized (e.p.a.a.e) {
            broadcastManager = e.p.a.a.f;
        }
        // If the manager singleton was never created, there is nothing to unregister. Otherwise
        // the receiver's records leave map b, and the entry for the filter's action leaves map c
        // once it is empty.
        if (broadcastManager != null) {
            synchronized (broadcastManager.b) {
                ArrayList<e.p.a.a.c> records = broadcastManager.b.remove(stopReceiver);
                if (records != null) {
                    String action = ResourceStrings.get(this, R.string.NorthernSheboWorldcatPangrango);
                    ArrayList<e.p.a.a.c> actionRecords = broadcastManager.c.get(action);
                    if (actionRecords != null) {
                        actionRecords.removeAll(records);
                        if (actionRecords.isEmpty())
                            broadcastManager.c.remove(action);
                    }
                }
            }
        }

        // Both shared ids go back to -1 after the service shuts down.
        PlaybackTracker.currentId = -1;
        PlaylistHolder.getInstance().playlistId = -1;

        super.onDestroy();
    }

    public w0 getPlayer() {
        return player;
    }

    /**
     * Looks up the item at the player's D() index through getItem, so it returns null with no
     * player, with an out-of-range index or with a failed cast.
     */
    public PlaylistItem getCurrentItem() {
        return player != null ? getItem(player.D()) : null;
    }

    /**
     * Playback metadata for one track. Each constructor fills it from a TrackEntry or a Track, and
     * getUri chooses between a local file and a remote URI.
     */
    public static class PlaylistItem implements Serializable {
        public int duration;

        public String mediaId;
        public String title;
        public String displayName;
        public String subtitle;
        public String artist;
        public String uriString;
        public String artworkUrl;
        public boolean isLocal;
        public File localFile;
        public Track track;

        public PlaylistItem(TrackEntry entry, Context context) {
            duration = entry.duration;
            title = entry.title;
            displayName = title;
            mediaId = entry.mediaId;
            // The remote URI is built by formatting mediaId into a resource pattern. It is kept
            // even when a local file exists, but getUri prefers the file.
            uriString = String.format(ResourceStrings.get(context, R.string.WalterStructureExceptionalRecognisesGreen), entry.mediaId);
            artworkUrl = null;
            // A null file path, or a path whose file does not exist, leaves isLocal false and
            // localFile null.
            File file = entry.filePath != null ? new File(entry.filePath) : null;

            if (file != null && file.exists()) {
                isLocal = true;
                localFile = file;
            }

            try {
                // When a returns 1, the title is split on the same separator: the part before it
                // becomes artist and the part after it subtitle, both trimmed. For example,
                // "A<sep>B" gives artist "A" and subtitle "B". An exception, such as a null title,
                // leaves both fields null.
                final int idx = j.b.a.a.b.a(entry.title, ResourceStrings.get(context, R.string.TarumanagaraAttireIncRarest));
                if (idx == 1) {
                    String[] s = entry.title.split(ResourceStrings.get(context, R.string.TarumanagaraAttireIncRarest));

                    subtitle = s[1].trim();
                    artist = s[0].trim();
                }
                else {
                    // Any other result from a uses the whole title as both artist and subtitle.
                    artist = subtitle = entry.title;
                }
            }
            catch (Exception ignored) {}
        }

        /**
         * Unlike the TrackEntry constructor, this one sets artworkUrl, displayName and track from
         * the Track. It checks for a local file only when the track is marked downloaded.
         */
        public PlaylistItem(Track track, Context context) {
            duration = track.duration;
            title = track.title;
            artworkUrl = track.artworkUrl;
            mediaId = track.mediaId;
            // A URL that already starts with the first resource prefix is kept as is. Any other
            // URL gets the second resource string put in front of it.
            uriString = track.url.startsWith(ResourceStrings.get(context, R.string.EliminationServedSometimesAncient)) ? track.url : ResourceStrings.get(context, R.string.JawaBaweanMines) + track.url;
            displayName = track.displayName;
            this.track = track;

            try {
                if (track.downloaded) {
                    File file = null;
                    try {
                        // A stored localFile that still exists wins. Otherwise the database path
                        // is tried.
                        if (track.localFile != null && track.localFile.exists()) {
                            file = track.localFile;
                        } else {
                            final String filePath = TrackDatabase.getInstance(context).findFilePath(track.mediaId, 0);

                            if (filePath != null) {
                                file = new File(filePath);
                                // A path found in the database is written back into the Track's
                                // localFile only when the file exists. That change is visible to
                                // every holder of the same Track.
                                if (file.exists())
                                    track.localFile = file;
                                else
                                    file = null;
                            }
                        }
                    } catch (Exception ignored) {
                        file = null;
                    }

                    if (track.downloaded && file != null && file.exists()) {
                        isLocal = true;
                        localFile = file;
                    }
                }
            }
            catch (Exception ignored) {}

            // Same title split as the TrackEntry constructor, applied to the Track's title.
            try {
                final int idx = j.b.a.a.b.a(track.title, ResourceStrings.get(context, R.string.TarumanagaraAttireIncRarest));
                if (idx == 1) {
                    String[] s = track.title.split(ResourceStrings.get(context, R.string.TarumanagaraAttireIncRarest));

                    subtitle = s[1].trim();
                    artist = s[0].trim();
                }
                else {
                    artist = subtitle = track.title;
                }
            }
            catch (Exception ignored) {}
        }

        /**
         * When isLocal is true, localFile is always set as well, because both constructors assign
         * them together. A remote item needs a non-null uriString here.
         */
        public Uri getUri() {
            return isLocal ? Uri.fromFile(localFile) : Uri.parse(uriString);
        }
    }

    /**
     * An empty Binder that carries no methods, returned by onBind for every non-browser intent.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Saves the shuffle flag and shows a toast only when it differs from the stored value. A
     * repeated report with the same value does nothing, and any preference error is swallowed.
     */
    @Override
    public void E(final boolean shuffleModeEnabled) {
        try {
            final boolean saved = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ResourceStrings.get(this, R.string.MagazineEssayOne), false);

            // If the shuffle setting changed, set the new setting and report user
            if (saved != shuffleModeEnabled) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(ResourceStrings.get(this, R.string.MagazineEssayOne), shuffleModeEnabled).apply();
                h.a.a.a.b.a(this, shuffleModeEnabled ? ResourceStrings.get(this, R.string.PuppetCivilTempleKyushuVos) : ResourceStrings.get(this, R.string.BearerPadmoAltitude), Toast.LENGTH_SHORT).a.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same pattern as E, for the repeat mode. The toast text picks one string for 0, one for 2 and
     * one for any other value.
     */
    @Override
    public void A(final int mode) {
        try {
            final int saved = PreferenceManager.getDefaultSharedPreferences(this).getInt(ResourceStrings.get(this, R.string.CenteredMentioningShareVast), 2);

            // If the repeat setting changed, set the new setting and report user
            if (saved != mode) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(ResourceStrings.get(this, R.string.CenteredMentioningShareVast), mode).apply();
                h.a.a.a.b.a(this, mode == 0 ? ResourceStrings.get(this, R.string.RiceMillsSpurredRefined) : mode == 2 ? ResourceStrings.get(this, R.string.HighestpointEarliestHoraceBeforeLutung) : ResourceStrings.get(this, R.string.AttractedRegardedNusantara), Toast.LENGTH_SHORT).a.show();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Error handling comes in two stages. A non-local current item with no network shows a toast,
     * then jumps to the first local item at or after the current index, wrapping to the start, or
     * calls the session controller chain when there is no next item. Every other case, including
     * any exception in that stage, drops the current entry and moves on.
     */
    @Override
    public void n(a0 error) {
        try {
            if (playlist != null) {
                final PlaylistItem currentItem = getCurrentItem();
                // This stage runs only for a current item that is not local while
                // isNetworkConnected is false. Any other case falls through to the removal stage
                // below.
                if (currentItem != null && !currentItem.isLocal && !isNetworkConnected()) {
                    h.a.a.a.b.a(this, ResourceStrings.get(this, R.string.GlennPramoedyaHeadgearTransmigration), Toast.LENGTH_LONG).a.show();

                    if (player != null && player.hasNext()) {
                        // Skip to the next local track from the current position on
                        for (int i = player.D(); i < playlist.C(); i++) {
                            // The scan starts at the current index itself. The current item is not
                            // local, so the first possible match comes after it.
                            PlaylistItem item = getItem(i);
                            if (item != null && item.isLocal) {
                                player.G(playlist);

                                player.i(i, -1);
                                player.e(true);
                                return;
                            }
                        }

                        // Skip to the next local track at the start of the playlist
                        for (int i = 0; i < playlist.C(); i++) {
                            // If neither scan finds a local item, execution reaches the return
                            // after the else branch without changing the player.
                            PlaylistItem item = getItem(i);
                            if (item != null && item.isLocal) {
                                player.G(playlist);
                                player.i(i, -1);
                                player.e(true);
                                return;
                            }
                        }
                    } else {
                        // No more tracks in the playlist, so stop playback
                        mediaSession.b.b().b();
                    }

                    // Returns after the no-network handling, so the removal stage never runs for
                    // that case.
                    return;
                }
            }
        } catch (Exception ignored) {
        }

        // A null player or playlist makes this block throw, and the catch swallows it.
        try {
            if (player.hasNext()) {
                // Remove current (or bad) track and skip to the next existing track
                int idx = player.D();
                // The index is read before the entry is removed. The entry that followed then sits
                // at the same idx: failing at 2 of 5 leaves 4 entries, and 2 < 4 selects the old
                // third index.
                playlist.E(player.D());

                player.G(playlist);

                // Falls back to index 0 when the removed entry was last, and calls o(true) when
                // the playlist is now empty.
                if (playlist.C() > idx)
                    player.i(idx, -1);
                else if (playlist.C() > 0)
                    player.i(0, -1);
                else
                    player.o(true);

                player.i(playlist.C() > idx ? idx : 0, -1);
            }
            else {
                // Remove current (or bad) track, and if there are more in the playlist, play the next one, otherwise stop playback
                playlist.E(player.D());

                // With no next item, the player restarts at index 0 if entries remain and calls
                // e(true), or calls o(true) once the list is empty.
                if (playlist.C() > 0) {
                    player.G(playlist);
                    player.i(0, -1);
                    player.e(true);
                } else {
                    player.o(true);
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Forwards to the static p0.d helper without acting on the state itself.
     */
    @Override
    public void e(int state) {
        p0.d(this, state);
    }

    /**
     * Left empty, so this callback does nothing.
     */
    @Override
    public void h(int reason) {
    }

    @Override
    public void K(boolean isLoading) {
        p0.a(this, isLoading);
    }

    @Override
    public void g(boolean shuffleModeEnabled) {
        p0.b(this, shuffleModeEnabled);
    }

    /**
     * b is the play flag and i the state code. Only ready plus play posts PLAYING, and only
     * buffering plus play posts BUFFERING. Every other pair, including ready while not playing,
     * posts STOPPED.
     */
    @Override
    public void f(boolean b, int i) {
        try {
            // 3: ready, 2: buffering, 1: idle, 4: ended
            if (i == 3 && b) {
                // Focus is requested each time the player reports ready while playing. The result
                // is ignored.
                requestAudioFocus();
                stopped = false;
                postPlaybackState(PlaybackStateEvent.State.PLAYING);
            }
            else if (i == 2 && b) {
                postPlaybackState(PlaybackStateEvent.State.BUFFERING);
            }
            else {
                postPlaybackState(PlaybackStateEvent.State.STOPPED);
            }

            // Clears the transient-loss flag whenever the player goes idle, ends or stops playing,
            // so a later focus gain resumes only after a pause that the focus loss caused.
            if (i == 1 || i == 4 || !b) {
                pausedByFocusLoss = false;
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Posts PLAYING every time, whatever the player's current state or the track selections passed
     * in.
     */
    @Override
    public void B(j0 trackGroups, f.c.b.a.k1.h_2 trackSelections) {
        postPlaybackState(PlaybackStateEvent.State.PLAYING);
    }

    /**
     * Forwards timeline changes to p0.j. This callback and the others that use p0 helpers do no
     * work of their own here.
     */
    @Override
    public void r(x0 timeline, int reason) {
        p0.j(this, timeline, reason);
    }

    @Override
    public void G(n0 error) {
        p0.c(this, error);
    }

    @Override
    public void c() {
        p0.h(this);
    }

}
