/*
 * Runs a background audio playback service: it builds the player over a single playlist of
 * QueueItem-tagged sources, connects it to a MediaSessionCompat and a notification manager, and
 * reacts to audio focus changes and to events delivered to its ThreadMode.MAIN handlers. A play
 * request arrives through playbackPreparer.d, which releases any old player, builds a new one,
 * refills the playlist from the QueueItem list at e1.a().a, seeks to the requested entry and
 * starts playback once focus is granted. The handlers insert, remove, move or replace playlist
 * entries while the service runs. Player callbacks persist shuffle and repeat modes, post playback
 * state, and on errors jump to a downloaded entry or drop the failing one. onCreate must run
 * before any play request, because the preparer uses the session connector and notification
 * manager that onCreate creates.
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
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import androidx.media.session.MediaButtonReceiver;

import e.q.f_2;

import f.c.b.a.i1.a0;
import f.c.b.a.i1.i0;
import f.c.b.a.i1.q;
import f.c.b.a.m1.o;
import f.c.b.a.n0;
import f.c.b.a.n1.b0;
import f.c.b.a.p0;
import f.c.b.a.q0;
import f.c.b.a.s;
import f.c.b.a.v;
import f.c.b.a.w0;
import f.c.b.a.x;
import f.c.b.a.x0;
import f.c.b.a.z;
import f.g.a.a1;
import f.g.a.a3;
import f.g.a.e1;
import f.g.a.e2;
import f.g.a.f2;
import f.g.a.h2;
import f.g.a.j2;
import f.g.a.k2;
import f.g.a.l2;
import f.g.a.m1;
import f.g.a.o1;
import f.g.a.s0;
import f.g.a.u0;
import f.g.a.y0;
import f.g.a.z0;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One instance receives player callbacks (q0.a), audio focus changes and MediaPlayer completions,
 * so all of them read and write the same player, playlist and flag fields.
 */
public class PapuaBekasiMultitieredPowers extends f_2 implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, q0.a {
    /**
     * onBind returns this for every intent whose action is not the media browser action;
     * LocalBinder declares no members.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the service; it only schedules refreshRunnable.
     */
    public Handler handler = new Handler();
    /**
     * Stays null until playbackPreparer.d calls initializePlayer, and is set back to null in
     * onDestroy, which is why most callers check it first.
     */
    public w0 player;
    /**
     * The same playlist object is kept for the whole service life: play requests clear and refill
     * it rather than replace it, and each entry's tag is read back as a QueueItem.
     */
    public q playlist = new q();
    public f.c.b.a.l1.g_2 notificationManager;
    public Notification notification;
    public MediaSessionCompat mediaSession;
    public f.c.b.a.e1.a.a sessionConnector;
    public f.c.b.a.m1.k.a dataSourceFactory;
    public f.c.b.a.f1.j_2 extractorsFactory;
    /**
     * Cleared by noisyReceiver and when f sees the ready state with play requested.
     */
    public boolean autoPlayPending;
    /**
     * Set only when a transient focus loss paused playback; a later focus gain resumes playback
     * only while this is still true, and f clears it on idle, ended or when play is not requested.
     */
    public boolean resumeOnFocusGain;
    /**
     * Registered in onCreate for the single action in noisyIntentFilter and removed in onDestroy;
     * on receipt it only calls notificationManager.d() and clears the pending flag.
     */
    public BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notificationManager.d();
            autoPlayPending = false;
        }
    };
    /**
     * postPlaybackState removes and re-posts this each time, so a burst of state changes leads to
     * one notificationManager.d() call 2000 ms after the last change.
     */
    public Runnable refreshRunnable = () -> {
        if (notificationManager != null) {
            notificationManager.d();
        }
    };
    /**
     * Installed in onCreate as the session connector's preparer; a(...) returns false for every
     * command, so none are claimed as handled here.
     */
    public f.c.b.a.e1.a.a.g_2 playbackPreparer = new f.c.b.a.e1.a.a.g_2() {

        @Override
        public boolean a(q0 q0, v v, String s, Bundle bundle, ResultReceiver resultreceiver) {
            return false;
        }

        // Rebuilds playback from scratch on each call: old player released, new player attached to
        // the connector and notification, playlist emptied and refilled from e1.a().a, then a seek
        // to the requested entry. Any exception, including a null extras bundle, is reported to
        // ACRA when it is initialised and its message is shown through h.a.a.a.c.
        public void d(String query, boolean playWhenReady, Bundle extras) {
            try {
                // Released before initializePlayer overwrites the field, otherwise the old player
                // would stay alive with no reference left to release it.
                if (player != null) {
                    player.H();
                }
                initializePlayer();
                sessionConnector.f(player);
                notificationManager.h(player);
                // Two ids are read from the extras; the second is tried only when the first
                // matches no playlist entry.
                String mediaId = extras.getString(k2.a(PapuaBekasiMultitieredPowers.this, R.string.GadjahNearClassWhiteSometimes));
                String mediaIdStr = extras.getString(k2.a(PapuaBekasiMultitieredPowers.this, R.string.NeedPossibilityHongGeographyProxy));

                // Copying into a new list means later changes to e1.a().a do not affect the
                // iteration in addItemsToPlaylist.
                ArrayList<QueueItem> queue = new ArrayList<>(e1.a().a);

                synchronized (playlist) {
                    // Removes every entry from index 0 up to the current count, so the refill
                    // below starts from an empty playlist.
                    int count = playlist.D();
                    synchronized (playlist) {
                        playlist.H(0, count, null, null);//clear
                    }
                }

                addItemsToPlaylist(queue);

                // If neither id matches, idx stays -1 and Math.max turns the seek into index 0;
                // for example, a first id that misses and a second found at 3 gives a seek to
                // entry 3.
                int idx = indexOfMediaId(mediaId);
                if (idx == -1) {
                    idx = indexOfMediaId(mediaIdStr);
                }
                player.G(playlist);
                try {
                    // If the seek to the found index throws, the error is reported and playback
                    // falls back to the first entry instead of aborting the whole request.
                    player.i(Math.max(0, idx), -9223372036854775807L);
                } catch (Exception e) {
                    try {
                        if (ACRA.isInitialised()) {
                            ACRA.getErrorReporter().b(e);
                        }
                    } catch (Exception ignore) {
                        // ignore
                    }
                    player.i(0, -9223372036854775807L);
                }

                // playWhenReady is set only when focus is granted; requestAudioFocus also returns
                // true when the request itself throws.
                if (requestAudioFocus()) {
                    player.e(true);
                }
            } catch (Exception e) {
                try {
                    if (ACRA.isInitialised()) {
                        ACRA.getErrorReporter().b(e);
                    }
                } catch (Exception ignore) {
                    // ignore
                }
                h.a.a.a.c.a(PapuaBekasiMultitieredPowers.this, e.getMessage(), 1).a.show();
            }
        }

    };

    /**
     * Creates a new player on the calling thread's looper, sets volume 1, registers this service
     * as its listener and restores shuffle and repeat from preferences. The previous player is not
     * released here, so callers release it first.
     */
    private void initializePlayer() {
        z renderersFactory = new z(this);
        f.c.b.a.k1.c trackSelector = new f.c.b.a.k1.c(this);
        x loadControl = new x();
        o bandwidthMeter = o.j(this);

        // myLooper() is null on threads without a looper; the main looper is used in that case.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }

        e.h.h.e_2.e(true);
        player = new w0(this, renderersFactory, trackSelector, loadControl, bandwidthMeter, new f.c.b.a.a1.a(f.c.b.a.n1.e_2.a), f.c.b.a.n1.e_2.a, looper);
        player.p.a(true);
        player.q.a(true);

        player.L();
        if (!player.I) {
            player.n.a(true);
        }
        player.J(1f);

        player.L();
        // After this registration, the player's callbacks (A, C, E, f, n and the others) reach
        // this service.
        player.c.g.addIfAbsent(new s.a(this));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults are false for shuffle and 2 for repeat; C and E write the same keys, so a
        // chosen mode survives the next player rebuild.
        boolean shuffle = prefs.getBoolean(k2.a(this, R.string.TantuHubComparatively), false);
        player.L();
        player.c.m(shuffle);
        final int repeatMode = prefs.getInt(k2.a(this, R.string.IndiansAwayBugisEraPopularly), 2);
        player.L();
        player.c.q(repeatMode);
    }

    /**
     * Appends one source per QueueItem in queue order, passing the QueueItem as the source tag so
     * getItemAt and indexOfMediaId can read it back through m().
     */
    private void addItemsToPlaylist(ArrayList<QueueItem> queue) {
        for (QueueItem item : queue) {
            // Creates the factories only on the first call; later iterations reuse them.
            ensureDataSources();
            e.h.h.e_2.e(true);
            a0 source = new a0(item.toUri(), dataSourceFactory, extractorsFactory,
                    f.c.b.a.d1.m.a, new f.c.b.a.m1.q(), null,
                    1048576, item);
            synchronized (playlist) {
                // Inserting at the current backing-list size appends, so the playlist order
                // matches the order of the copied list.
                playlist.v(playlist.i.size(), source);
            }
        }
    }

    @Override
    public void A(i0 trackGroups, f.c.b.a.k1.h_2 trackSelections) {
        postPlaybackState(f.g.a.w0.a.PLAYING);
    }

    /**
     * Linear scan that removes only the first entry whose mediaId matches and returns its former
     * index, or -1 when none matches; with [A, B, B] and id B, index 1 is removed and 1 is
     * returned.
     */
    public final int removeFromQueue(String mediaId) {
        ensureDataSources();
        for (int i = 0; i < playlist.D(); i++) {
            QueueItem item = (QueueItem) ((f.c.b.a.i1.v) playlist.C(i)).m();
            if (item != null && item.mediaId.equals(mediaId)) {
                playlist.G(i);
                return i;
            }
        }
        return -1;
    }

    @Override
    public void C(int repeatMode) {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final int prev = prefs.getInt(k2.a(this, R.string.IndiansAwayBugisEraPopularly), 2);
            if (prev != repeatMode) {
                prefs.edit().putInt(k2.a(this, R.string.IndiansAwayBugisEraPopularly), repeatMode).apply();
                String str;
                // Value 0 and value 2 each get their own message; every other value, including 1,
                // gets the third.
                if (repeatMode == 0) {
                    str = k2.a(this, R.string.BlendingShoresGainedSantri);
                } else if (repeatMode == 2) {
                    str = k2.a(this, R.string.ContainsGajahCulturecitation);
                } else {
                    str = k2.a(this, R.string.SastropajitnoBrownSometimesWaveMay);
                }
                h.a.a.a.c.a(this, str, 0).a.show();

            }
        } catch (Exception ignore) {
            // ignore
        }
    }

    /**
     * Sends an f.g.a.w0 event with the current item, which may be null, and the given state
     * through j.c.a.c.b().g. It then reschedules refreshRunnable; any exception is swallowed so a
     * state post never breaks a player callback.
     */
    public final void postPlaybackState(f.g.a.w0.a state) {
        try {
            j.c.a.c.b().g(new f.g.a.w0(getCurrentItem(), state));
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 2000L);
        } catch (Exception ignore) {
            // ignore
        }
    }

    @Override
    public void E(boolean b) {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final boolean prev = prefs.getBoolean(k2.a(this, R.string.TantuHubComparatively), false);
            if (prev != b) {
                prefs.edit().putBoolean(k2.a(this, R.string.TantuHubComparatively), b).apply();
                String str;
                if (b) {
                    str = k2.a(this, R.string.TemperatureIndiaRichShortSurabaya);
                } else {
                    str = k2.a(this, R.string.SumarahMentionedProficiencyIsoBallet);
                }
                h.a.a.a.c.a(this, str, 0).a.show();

            }
        } catch (Exception ignore) {
            // ignore
        }
    }

    @j.c.a.m(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(s0 event) {

        try {
            if (isPlayerActive() && playlist != null) {

                int requestId = e1.a().b;

                if (event.b == requestId) {


                    o1 m = j2.m(this).r(event.a, 0);
                    if (m == null) {
                        m = new o1(event.c, null, event.a, -1L, -1);
                    }

                    addToQueue(new QueueItem(m, this));
                }
            }
        } catch (Exception ignore) {
            // ignore
        }

    }

    @j.c.a.m(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(y0 event) {

        try {
            if (isPlayerActive() && playlist != null) {
                int requestId = e1.a().b;

                if (event.b == requestId) {
                    removeFromQueue(event.a);
                }
            }
        } catch (Exception ignore) {
            // ignore
        }

    }

    @j.c.a.m(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(a1 event) {

        if (event.b == 0 && playlist != null) {
            try {
                removeFromQueue(event.a.c);
            } catch (Exception ignore) {
                // ignore
            }
        }
    }

    /**
     * Inserts at index 0, ahead of every existing entry, whereas addItemsToPlaylist appends.
     */
    public final void addToQueue(QueueItem item) {
        ensureDataSources();
        e.h.h.e_2.e(true);
        a0 source = new a0(item.toUri(), dataSourceFactory, extractorsFactory,
                f.c.b.a.d1.m.a, new f.c.b.a.m1.q(), null,
                1048576, item);
        playlist.v(0, source);

    }

    @j.c.a.m(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(u0 event) {

        try {
            if (isPlayerActive() && playlist != null) {

                // With event.c null, m stays null, add is false, and the replace branch is skipped
                // by its own null check, so nothing happens.
                o1 m = event.c != null ? j2.m(this).r(event.c.g, 0) : null;
                if (m == null && event.c != null) {
                    m = new o1(event.c.a, null, event.c.g, -1L, -1);
                }
                boolean add = event.c != null && indexOfMediaId(event.c.g) == -1;
                if (add) {
                    addToQueue(new QueueItem(m, this));
                } else {
                    //item downloaded while in queue
                    if (getCurrentItem() != null) {
                        String mediaId = getCurrentItem().mediaId;
                        //remove from queue and add download version
                        if (event.c != null && !mediaId.equals(event.c.g)) {

                            int idx = removeFromQueue(event.c.g);

                            QueueItem item = new QueueItem(m, this);

                            ensureDataSources();
                            e.h.h.e_2.e(true);
                            a0 source = new a0(item.toUri(), dataSourceFactory, extractorsFactory,
                                    f.c.b.a.d1.m.a, new f.c.b.a.m1.q(), null,
                                    1048576, item);
                            playlist.v(idx, source);

                        }
                    }
                }

            }
        } catch (Exception ignore) {
            // ignore
        }

    }

    /**
     * Returns the index of the first entry whose tag has this mediaId, or -1; a null argument
     * never equals a stored id, so it yields -1.
     */
    public final int indexOfMediaId(String mediaId) {
        for (int i = 0; i < playlist.D(); i++) {
            QueueItem item = (QueueItem) ((f.c.b.a.i1.v) playlist.C(i)).m();
            if (item != null && item.mediaId.equals(mediaId)) {
                return i;
            }
        }
        return -1;
    }

    @j.c.a.m(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(z0 event) {

        if (playlist != null && (playlist.D() > event.a) && (playlist.D() > event.b) && e1.a().b == event.c) {
            int from = event.a;
            int to = event.b;
            // move the source and notify the playlist's handler
            synchronized (playlist) {
                e.h.h.e_2.a(true);
                Handler playlistHandler = playlist.k;
                List items = playlist.i;
                // The insert uses the index after removal: with [A, B, C, D], from 1 and to 3, B
                // is removed giving [A, C, D], then added at 3 giving [A, C, D, B].
                items.add(to, items.remove(from));
                if (playlistHandler != null) {
                    q.d_2 callback = playlist.z(null, null);
                    playlistHandler.obtainMessage(2, new q.f_2(from, Integer.valueOf(to), callback)).sendToTarget();
                }
            }
        }

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!j.c.a.c.b().f(this)) {
            j.c.a.c.b().k(this);
        }
        // Process.setThreadPriority changes the priority of the calling thread, which is the
        // thread running onCreate.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        mediaSession = new MediaSessionCompat(this, getPackageName());
        try {
            // A null token or a token already stored in e_4 throws, and the catch below swallows
            // it, leaving e_4 and a_4 unchanged.
            MediaSessionCompat.Token token = mediaSession.b();
            if (token == null) {
                throw new IllegalArgumentException("Session token may not be null.");
            }
            if (e_4 != null) {
                throw new IllegalStateException("The session token has already been set.");
            }
            e_4 = token;
            a_4.o(token);
        } catch (Exception ignore) {
            // ignore
        }

        sessionConnector = new f.c.b.a.e1.a.a(mediaSession);
        sessionConnector.f(player);
        // replace the connector's playback preparer
        f.c.b.a.e1.a.a.g_2 previousPreparer = sessionConnector.k;
        // Runs only when a different preparer is installed: the old one is taken out of list d,
        // the new one is stored in k and added to d if absent, and then d() is called once.
        if (previousPreparer != playbackPreparer) {
            if (previousPreparer != null) {
                sessionConnector.d.remove(previousPreparer);
            }
            sessionConnector.k = playbackPreparer;
            if (playbackPreparer != null && !sessionConnector.d.contains(playbackPreparer)) {
                sessionConnector.d.add(playbackPreparer);
            }
            sessionConnector.d();
        }

        // activate the session
        mediaSession.a_4.b(true);
        for (MediaSessionCompat.h_2 listener : mediaSession.c) {
            listener.a();
        }

        e2 descriptionAdapter = new e2(this);
        // Notification id 3 is the same id passed to startForeground in onStartCommand.
        notificationManager = new m1(this, k2.a(this, R.string.TeenagerStrongEastConstant), 3,
                new ArtworkLoader(), descriptionAdapter, new f2(this));
        notificationManager.h(player);
        // Each block writes a field only when its value differs and calls d() after that write, so
        // this sequence makes at most seven d() calls.
        if (!notificationManager.E) {
            notificationManager.E = true;
            notificationManager.d();
        }
        if (notificationManager.B != 0L) {
            notificationManager.B = 0L;
            notificationManager.d();
        }
        if (notificationManager.C != 0L) {
            notificationManager.C = 0L;
            notificationManager.d();
        }
        if (notificationManager.A) {
            notificationManager.A = false;
            notificationManager.d();
        }
        if (notificationManager.J != 2) {
            notificationManager.J = 2;
            notificationManager.d();
        }
        if (notificationManager.H != android.R.drawable.ic_media_play) {
            notificationManager.H = android.R.drawable.ic_media_play;
            notificationManager.d();
        }
        MediaSessionCompat.Token token = mediaSession.b();
        if (!b0.a(notificationManager.x, token)) {
            notificationManager.x = token;
            notificationManager.d();
        }

        e.p.a.a broadcastManager;
        // The e.p.a.a instance is created lazily under the e.p.a.a.e lock from the application
        // context, so every caller shares the one stored in e.p.a.a.f.
        synchronized (e.p.a.a.e) {
            if (e.p.a.a.f == null) {
                e.p.a.a.f = new e.p.a.a(getApplicationContext());
            }
            broadcastManager = e.p.a.a.f;
        }
        final IntentFilter noisyIntentFilter = new IntentFilter(k2.a(this, R.string.HatleyChristmasClassAlone));
        // register the receiver locally for each action of the filter
        synchronized (broadcastManager.b) {
            e.p.a.a.c record = new e.p.a.a.c(noisyIntentFilter, noisyReceiver);
            ArrayList<e.p.a.a.c> receiverRecords = broadcastManager.b.get(noisyReceiver);
            if (receiverRecords == null) {
                receiverRecords = new ArrayList<>(1);
                broadcastManager.b.put(noisyReceiver, receiverRecords);
            }
            receiverRecords.add(record);
            for (int i = 0; i < noisyIntentFilter.countActions(); i++) {
                String action = noisyIntentFilter.getAction(i);
                ArrayList<e.p.a.a.c> actionRecords = broadcastManager.c.get(action);
                if (actionRecords == null) {
                    actionRecords = new ArrayList<>(1);
                    broadcastManager.c.put(action, actionRecords);
                }
                actionRecords.add(record);
            }
        }
    }

    @Override
    public void onDestroy() {

        if (notificationManager != null) {
            notificationManager.h(null);
        }

        if (player != null) {
            player.H();
        }
        player = null;

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }

        if (mediaSession != null) {
            mediaSession.a_4.a();
        }

        new e.h.h.m(this).a(3);
        j.c.a.c.b().m(this);
        // unregister the receiver locally from each action of the filter
        e.p.a.a broadcastManager = e.p.a.a.f;
        if (broadcastManager != null) {
            synchronized (broadcastManager.b) {
                // Removes every record of noisyReceiver from the single action's list and drops
                // that list once it is empty, reversing the registration in onCreate.
                ArrayList<e.p.a.a.c> receiverRecords = broadcastManager.b.remove(noisyReceiver);
                String action = k2.a(this, R.string.HatleyChristmasClassAlone);
                ArrayList<e.p.a.a.c> actionRecords = broadcastManager.c.get(action);
                if (receiverRecords != null && actionRecords != null) {
                    actionRecords.removeAll(receiverRecords);
                    if (actionRecords.isEmpty()) broadcastManager.c.remove(action);
                }
            }
        }
        h2.c = -1L;
        // After this reset, add, remove and move events carrying any id other than -1 fail their
        // e1.a().b comparison.
        e1.a().b = -1L;
        super.onDestroy();

    }

    @Override
    public void r(x0 timeline, int reason) {
        p0.j(this, timeline, reason);
    }

    @Override
    public void h(int state) {
    }

    @Override
    public void f(boolean playWhenReady, int playbackState) {

        try {
            // 3: ready, 2: buffering
            if (playbackState == 3 && playWhenReady) {
                // The focus result is not checked here; focus is requested again each time
                // playback becomes ready with play requested.
                requestAudioFocus();

                autoPlayPending = false;


                postPlaybackState(f.g.a.w0.a.PLAYING);
            } else if (playbackState == 2 && playWhenReady) {
                postPlaybackState(f.g.a.w0.a.BUFFERING);
            } else {
                postPlaybackState(f.g.a.w0.a.STOPPED);
            }

            // 1: idle, 4: ended
            if (playbackState == 1 || playbackState == 4 || !playWhenReady) {
                resumeOnFocusGain = false;
            }
        } catch (Exception ignore) {
            // ignore
        }

    }

    @Override
    public void K(boolean isPlaying) {
        p0.a(this, isPlaying);
    }

    @Override
    public void g(boolean isLoading) {
        p0.b(this, isLoading);
    }

    @Override
    public void G(n0 parameters) {
        p0.c(this, parameters);
    }

    @Override
    public void e(int reason) {
        p0.d(this, reason);
    }

    /**
     * Returns null before the first play request and after onDestroy.
     */
    public w0 getPlayer() {
        return player;
    }

    /**
     * Reads the entry at the player's index player.D(); returns null when there is no player.
     */
    public QueueItem getCurrentItem() {
        if (player != null) {
            return getItemAt(player.D());
        }
        return null;
    }

    /**
     * Returns null when the playlist is null, when C(idx) throws, or when the tag cast or m()
     * throws, so callers can pass any index.
     */
    public final QueueItem getItemAt(int idx) {
        f.c.b.a.i1.x holder;
        try {
            if (playlist == null) {
                return null;
            }
            holder = playlist.C(idx);
        } catch (Exception e) {
            return null;
        }
        f.c.b.a.i1.v source = (f.c.b.a.i1.v) holder;
        try {
            return (QueueItem) source.m();
        } catch (Exception ignore) {
            // ignore
        }
        return null;
    }

    @Override
    public void c() {
        p0.h(this);
    }

    /**
     * Returns true when focus is granted, false when there is no AudioManager or the request is
     * denied, and true when the request throws.
     */
    public boolean requestAudioFocus() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager != null ? audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) : 0;
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception ignore) {
            // ignore
        }
        return true;
    }


    @Override
    public void onAudioFocusChange(int i) {
        try {
            switch (i) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    /* Gaining audio focus.*/
                    if (player != null) {
                        if (resumeOnFocusGain && !player.l()) {
                            player.e(true);
                        }
                        player.J(1.0f);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    /* Losing audio focus temporarily.*/
                    if (player != null && player.l() && PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(k2.a(this, R.string.ProxyHoutmanSultanatesProtoaustronesian), true)) {
                        player.e(false);
                        // Set after the pause call: if the pause is reported through f with
                        // playWhenReady false, f clears this flag, and setting it afterwards keeps
                        // it true.
                        resumeOnFocusGain = true;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    /* Losing audio focus indefinitely */
                    if (player != null && player.l() && PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(k2.a(this, R.string.ProxyHoutmanSultanatesProtoaustronesian), true)) {
                        player.e(false);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    /* Losing audio focus but can duck.*/
                    if (player != null) {
                        player.J(0.3f);
                    }
                    break;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return a_4.n(intent);
        }

        return binder;
    }

    @Override
    public f_2.a b(String clientPackageName, int clientUid, Bundle rootHints) {

        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new f_2.a(getString(R.string.app_name), null);
        }

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.hasExtra(k2.a(this, R.string.AndFormingSlow))) {

            if (notification == null) {
                Intent i = new Intent();
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

                e.h.h.i_2 builder = new e.h.h.i_2(this, k2.a(this, R.string.TeenagerStrongEastConstant));
                builder.e(k2.a(this, R.string.ConduitAugustFrenchAgeAwakening));
                builder.f = pendingIntent;
                builder.E.icon = android.R.drawable.ic_media_play;
                notification = builder.a();
            }
            startForeground(3, notification);
            notificationManager.d();
        }
        MediaButtonReceiver.c(mediaSession, intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Both factories are created on first use and then shared by every source built afterwards.
     */
    public final void ensureDataSources() {
        if (extractorsFactory == null) {
            extractorsFactory = new f.c.b.a.f1.f_2();
        }
        if (dataSourceFactory == null) {
            dataSourceFactory = new l2(this, k2.a(this, R.string.PrinceSaidKamulan), null);
        }
    }

    /**
     * Returns false when there is no ConnectivityManager, no active network, an unconnected
     * network, or an exception.
     */
    public boolean isNetworkConnected() {

        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception ignore) {
            // ignore
        }
        return false;
    }

    public boolean isPlayerActive() {
        // 4: ended, 1: idle
        return player != null && (player.d() != 4 && player.d() != 1) && player.l();
    }

    @Override
    public void n(f.c.b.a.a0 error) {
        try {
            if (playlist != null) {
                QueueItem item = getCurrentItem();

                if (item != null && !item.local && !isNetworkConnected()) {
                    h.a.a.a.c.a(this, k2.a(this, R.string.SpanningMonthsUnescoAccountsEntire), 1).a.show();
                    //jump to next downloaded file

                    if (player != null && player.hasNext()) {
                        //look ahead
                        for (int i = player.D(); i < playlist.D(); i++) {
                            QueueItem nextItem = getItemAt(i);
                            if (nextItem != null && nextItem.local) {
                                player.G(playlist);
                                player.i(i, -1L);
                                player.e(true);
                                return;
                            }
                        }

                        //look behind
                        for (int i = 0; i < playlist.D(); i++) {
                            QueueItem nextItem = getItemAt(i);
                            if (nextItem != null && nextItem.local) {
                                player.G(playlist);
                                player.i(i, -1L);
                                player.e(true);
                                return;
                            }
                        }
                    } else {
                        mediaSession.b.b().b();
                    }
                    return;
                }

            }
        } catch (Exception ignore) {
            // ignore
        }
        try {
            //proceed to next item
            if (player.hasNext()) {

                // Removing the current entry shifts the next one into its index: with [A, B, C]
                // failing at 1, B is removed giving [A, C], and since size 2 exceeds 1 the seek
                // goes to 1, which is C; a failure on the last entry wraps to 0.
                int idx = player.D();

                playlist.G(player.D());
                player.G(playlist);


                if (playlist.D() > idx) {
                    player.i(idx, -1L);
                } else if (playlist.D() > 0) {
                    player.i(0, -1L);
                } else {
                    player.n(true);
                }

                player.i(playlist.D() > idx ? idx : 0, -1L);
            } else {
                // With no next entry, the failing one is removed and playback restarts from the
                // first remaining entry, or player.n(true) is called when the playlist is now
                // empty.
                playlist.G(player.D());
                if (playlist.D() > 0) {
                    player.G(playlist);
                    player.i(0, -1L);
                    player.e(true);
                } else {
                    player.n(true);
                }
            }
        } catch (Exception ignore) {
            // ignore
        }

    }

    public class LocalBinder extends Binder {

    }

    /**
     * Holds one playlist entry's display text and its location; local is true only when the file
     * existed when the item was built, and toUri uses it to choose between the file and the stored
     * uri.
     */
    public static class QueueItem implements Serializable {
        public String mediaId;
        public String artist;
        public String album;
        public String title;
        public String subtitle;
        public String description;
        public String uri;
        public a3 source;
        public boolean local;
        public File localFile;
        public int index;

        /**
         * The uri is track.e as-is when it already starts with the JulyWiderPura resource string,
         * and otherwise that string is prefixed with the KangeaneseNationalismUsedBeginsColony
         * resource. localFile is set only when track.s is true and track.c(context, 0) names an
         * existing file.
         */
        public QueueItem(a3 track, Context context) {
            this.index = track.i;
            this.title = track.a;
            this.subtitle = track.d;
            this.mediaId = track.g;

            this.uri = track.e.startsWith(k2.a(context, R.string.JulyWiderPura)) ? track.e : k2.a(context, R.string.KangeaneseNationalismUsedBeginsColony) + track.e;
            this.description = track.c;
            this.source = track;
            try {
                if (track.s) {
                    File file = track.c(context, 0);

                    if (file != null && track.s && file.exists()) {
                        this.local = true;
                        this.localFile = file;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                // When j.b.a.a.b.a returns 1 for the title and separator, split treats the
                // separator as a regular expression: the part after it becomes artist and the part
                // before becomes album. Otherwise both fields take the whole title; if parts has
                // fewer than two elements, the exception is caught and both stay null.
                if (j.b.a.a.b.a(track.a, k2.a(context, R.string.EtcIncludePermanentAfternoons)) == 1) {
                    String[] parts = track.a.split(k2.a(context, R.string.EtcIncludePermanentAfternoons));
                    this.artist = parts[1].trim();
                    this.album = parts[0].trim();
                } else {
                    this.artist = track.a;
                    this.album = track.a;
                }
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * The uri is always built by formatting the PressureSirForNativeKulon resource with
         * track.c. The entry is local only when track.b names an existing file, and subtitle is
         * always null.
         */
        public QueueItem(o1 track, Context context) {
            this.index = track.f_4;
            this.title = track.a;
            this.subtitle = null;
            this.mediaId = track.c;

            this.uri = String.format(k2.a(context, R.string.PressureSirForNativeKulon), track.c);
            this.description = track.a;
            File f = null;
            if (track.b != null) {
                f = new File(track.b);
            }
            if (f != null && f.exists()) {
                this.local = true;
                this.localFile = f;
            }

            try {
                if (j.b.a.a.b.a(track.a, k2.a(context, R.string.EtcIncludePermanentAfternoons)) == 1) {
                    String[] parts = track.a.split(k2.a(context, R.string.EtcIncludePermanentAfternoons));
                    this.artist = parts[1].trim();
                    this.album = parts[0].trim();
                } else {
                    this.artist = track.a;
                    this.album = track.a;
                }
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * A local item yields a file Uri for localFile; otherwise the stored uri string is parsed
         * as-is.
         */
        public Uri toUri() {
            if (local) {
                return Uri.fromFile(localFile);
            } else {
                return Uri.parse(uri);
            }
        }

    }

    /**
     * Starts with the launcher icon as artwork and replaces it with each bitmap successfully
     * loaded from a uri. When a load returns null, the callback gets the last cached bitmap, which
     * may belong to an earlier track; when a load throws, the callback is not called at all.
     */
    public class ArtworkLoader implements f.c.b.a.l1.g_2.d_2 {

        public Bitmap artwork;

        /**
         * The constructor is private, so only the enclosing service creates a loader; onCreate
         * does this when building the notification manager.
         */
        private ArtworkLoader() {
            this.artwork = BitmapFactory.decodeResource(PapuaBekasiMultitieredPowers.this.getResources(), R.mipmap.ic_launcher);
        }

        public void a(String uri, f.c.b.a.l1.g_2.b bitmapCallback) {
            try {

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The bitmap comes from f.h.a.v.e().f(uri).b(), called directly on the calling
                // thread; the JPEG compression at quality 60 writes into a stream that is not read
                // afterwards.
                Bitmap b = f.h.a.v.e().f(uri).b();
                if (b != null) {
                    b.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                    this.artwork = b;
                    bitmapCallback.a(this.artwork);
                } else if (this.artwork != null) {
                    bitmapCallback.a(this.artwork);
                }

            } catch (Exception ignore) {
                // ignore
            }
        }
    }
}
