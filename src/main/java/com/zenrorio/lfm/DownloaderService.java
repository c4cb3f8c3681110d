/*
 * Downloads a track's audio or video file inside a started Android service, where each start
 * intent either carries a track to fetch or a request to stop one. For a track, onStartCommand
 * posts a queued notification, chooses a target file through getFile and hands the work to a
 * DownloadRunnable on a new thread. The runnable resolves the link, creates a FileDownloader task
 * and stores it in tasks under the track's videoId plus an optional suffix. The task's listener
 * reports to a ResultReceiver and to notifications, and on completion may tag the file and
 * register it with MediaStore before calling stopThread. Failures go through onFailed, which
 * either resends the original intent or reports FAILED and stops the download.
 */
package com.zenrorio.lfm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLProtocolException;

import org.greenrobot.eventbus.EventBus;

/**
 * Notification ids are track.id for audio (type 0) and track.id + 1000 otherwise, and every notify
 * and cancel here rebuilds that id, so a download's queued, progress, failure and finished states
 * replace one another in one notification. Id 1 is the foreground notification.
 */
public class DownloaderService extends Service {

    /**
     * Result codes sent through the caller's ResultReceiver. UPDATE_PROGRESS carries progress
     * during the download and again with 100 plus the file on completion. CANCELLED is sent only
     * when a stop pauses a running task.
     */
    public static final int STARTED = 8366;
    public static final int UPDATE_PROGRESS = 8344;
    public static final int FAILED = 8333;
    public static final int FAILED_WILL_RETRY = 8322;
    public static final int CANCELLED = 8377;
    /**
     * Serves both as FileDownloader's auto-retry count and as onFailed's limit: track.retries is
     * incremented before the test retries < 2. A first failure goes 0 to 1 and retries, and a
     * second goes 1 to 2 and gives up.
     */
    private static final int NUM_MAX_RETRIES = 2;

    /**
     * Assigned only when SDK_INT is 26 or higher. Below that it stays null, and the notifications
     * that use it as content intent get none.
     */
    private PendingIntent fakeIntent;
    /**
     * Holds one running task per key, with videoId for audio and videoId plus video_task_suffix
     * for video. Entries are added in DownloadRunnable.run and taken out only by stopThread.
     */
    private final Map<String, BaseDownloadTask> tasks = new HashMap<>();
    // Keys (as in tasks) of downloads still resolving their link, which have no task yet.
    // stopThread takes a key out, and the download's runnable then does not start its task.
    private final Set<String> resolving = ConcurrentHashMap.newKeySet();

    /**
     * Regex character class matching | ? * < " : > + [ ] / ' and backslash. For example, a title
     * "A/B" becomes "A", the replacement string and "B".
     */
    private static final String ReservedChars = "[|\\?*<\":>+\\[\\]/'\\\\]";

    @Override
    public boolean onUnbind(Intent intent) {
        Diagnostics.add("DOWNLOAD", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Returning null means binding clients receive no binder, so the service is driven only
     * through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Diagnostics.add("DOWNLOAD", "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Diagnostics.add("DOWNLOAD", "onCreate");
        super.onCreate();
    }

	/**
	 * Handles one start intent per call. A stop request is checked first and returns at once.
	 * Otherwise a track extra starts a new download. An intent with neither only refreshes the
	 * foreground notification.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Diagnostics.add("DOWNLOAD", "onStartCommand");

		try {
		    // A service started through startForegroundService on API 26+ must call
		    // startForeground promptly, so this runs on every start, stop requests included,
		    // before anything else.
		    if(Build.VERSION.SDK_INT >= 26) {
                fakeIntent = PendingIntent.getService(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder b = new NotificationCompat.Builder(this, StringResolver.get(this, R.string.foreground_channel_id));
                b.setContentTitle(StringResolver.get(this, R.string.foreground_notification_title)).setContentIntent(fakeIntent).setProgress(0,0, false).setSmallIcon(android.R.drawable.stat_sys_download_done);
                startForeground(1, b.build());
            }

			// A stop intent names the download by videoId and type and gives the track id and
			// receiver. stopThread needs all of them to rebuild the task key, the tracker entry
			// and the CANCELLED bundle.
			if (intent != null && intent.hasExtra(StringResolver.get(this, R.string.extra_stop_video_id))) {
                final String videoId = intent.getStringExtra(StringResolver.get(this, R.string.extra_stop_video_id));
                int type = intent.getIntExtra(StringResolver.get(this, R.string.extra_stop_type), 0);
                int id = intent.getIntExtra(StringResolver.get(this, R.string.key_id), 0);
                ResultReceiver r = intent.getParcelableExtra(StringResolver.get(this, R.string.key_receiver));
                stopThread(videoId, id,type,r, startId);
                return Service.START_NOT_STICKY;
            }

            if(intent != null && intent.hasExtra(StringResolver.get(this, R.string.key_track))) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                NotificationCompat.Builder b = new NotificationCompat.Builder(this, StringResolver.get(this, R.string.download_channel_id));
                b.setGroup(StringResolver.get(this, R.string.download_group));

                // The track arrives serialized in the intent. onFailed resends this same intent to
                // retry, so a retry starts from the extras stored here.
                final VideoTrack track = (VideoTrack) intent.getSerializableExtra(StringResolver.get(this, R.string.key_track));
                int type = intent.getIntExtra(StringResolver.get(this, R.string.key_type), 0);
                // engineTemp is -1 when the extra is missing. It is stored on the track and passed
                // to getFile, since the chosen engine can change the file extension.
                int engineTemp = intent.getIntExtra(StringResolver.get(this, R.string.key_engine), -1);
                boolean isLimited = intent.getBooleanExtra(StringResolver.get(this, R.string.key_is_limited), false);

                b.setContentTitle(track.title)
                        .setContentText(StringResolver.get(this, R.string.download_queued_text))
                        .setContentIntent(fakeIntent).setProgress(100,0, true)
                        .setSmallIcon(android.R.drawable.stat_sys_download);

                // Posts the queued state right away, before the link is resolved. The runnable
                // later updates or cancels this same id.
                notificationManager.notify(track.id + (type != 0 ? 1000 : 0), b.build());

                ResultReceiver r = null;

                // Without a receiver extra, r stays null and this download sends no STARTED,
                // progress, CANCELLED or failure results.
                if (intent.hasExtra(StringResolver.get(this, R.string.key_receiver))) {
                    r = intent.getParcelableExtra(StringResolver.get(this, R.string.key_receiver));
                    Bundle bundle = new Bundle();
                    bundle.putInt(StringResolver.get(this, R.string.key_id), track.id);
                    bundle.putInt(StringResolver.get(this, R.string.key_engine), engineTemp);
                    bundle.putInt(StringResolver.get(this, R.string.key_type), type);
                    r.send(STARTED, bundle);
                }

                track.engineTemp = engineTemp;

                // A null file means getFile threw. The failure then goes straight to onFailed with
                // no file, which counts as one retry and may resend the intent.
                File f = getFile(track, type, engineTemp);
                if (f != null)
                    new Thread(new DownloadRunnable(track, f, r, type, startId, intent, this, engineTemp, isLimited)).start();
                else {
                    String error = StringResolver.get(this, R.string.error_file_create);
                    onFailed(null, intent, new IOException(error), track, type, startId, engineTemp);
                }
            }
		}catch (Exception e){
            Diagnostics.add("DOWNLOAD", "onStartCommand Exception: " + e.getMessage());
			e.printStackTrace();
		}

        return Service.START_NOT_STICKY;
	}

    @Override
    public void onDestroy() {
        Diagnostics.add("DOWNLOAD", "onDestroy");

        // Removes the foreground notification (id 1) when the system destroys the service.
        stopForeground(true);

        super.onDestroy();
    }

    /**
     * Ends one download by key, and is also called again by listener callbacks after a task has
     * ended. Removing from resolving first makes a runnable that is still resolving its link skip
     * starting its task. A second call for the same key finds nothing and only re-checks whether
     * any tasks remain.
     */
    private void stopThread(String videoId, int id, int type, ResultReceiver r, int startId) {
        Diagnostics.add("DOWNLOAD", "stopThread");
        try {
            resolving.remove(videoId + (type == 1 ? StringResolver.get(this, R.string.video_task_suffix) : StringResolver.getEmpty()));
            if (tasks != null && !tasks.isEmpty()) {
                BaseDownloadTask task = tasks.get(videoId + (type == 1 ? StringResolver.get(this, R.string.video_task_suffix) : StringResolver.getEmpty()));

                if (task != null) {
                    // CANCELLED is sent only when pause() reports that it paused the task and a
                    // receiver exists. The tracker and tasks entries are removed either way.
                    if(task.pause() && r != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(StringResolver.get(this, R.string.key_id), id);
                        bundle.putInt(StringResolver.get(this, R.string.key_type), type);
                        r.send(CANCELLED, bundle);
                    }
                    DownloadTracker.remove(id, type);
                    tasks.remove(videoId + (type == 1 ? StringResolver.get(this, R.string.video_task_suffix) : StringResolver.getEmpty()));
                }
            }

            // Once no tasks remain, API 26+ only leaves the foreground state and keeps the service
            // alive, while older versions stop the service.
            if (tasks == null || tasks.isEmpty()) {
                if (Build.VERSION.SDK_INT >= 26)
                    stopForeground(true);
                else
                    stopSelf();
            }
        } catch (Exception e) {
            Diagnostics.add("DOWNLOAD", "stopThread Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Decides between retrying and giving up for a failed download. It keeps its counters on the
     * track object, updates status fields, notifies the receiver read back from the intent, and
     * either resends the intent or calls stopThread.
     */
    private void onFailed(final File f, final Intent i, Throwable t, final VideoTrack track, int type, int startId, int engineTemp){
        Diagnostics.add("DOWNLOAD", "onFailed");

        // Without a track there is no id for notifications or results, so nothing is reported.
        if(track == null)
            return;

        try {
            // Fatal means out of space, or a message that contains the fatal_error_match string
            // once lowercased. The resource string is compared as stored, so only its lowercase
            // form can match.
            boolean fatal = (t instanceof FileDownloadOutOfSpaceException) || (t != null && t.getMessage() != null && t.getMessage().toLowerCase().contains(StringResolver.get(this, R.string.fatal_error_match)));

            // SSL protocol failures are counted apart from other failures and do not use up the
            // two-failure budget. With the <= 20 test, failures 1 through 20 retry and the 21st
            // gives up.
            if (t instanceof SSLProtocolException) {
                track.retriesProtocol += 1;
            } else {
                track.retries += 1;
            }

            // The receiver is read from the intent rather than the runnable's field, which lets
            // onStartCommand's file-creation failure report through the same path.
            ResultReceiver r = i.getParcelableExtra(StringResolver.get(this, R.string.key_receiver));
            Bundle bundleTemp = new Bundle();
            bundleTemp.putInt(StringResolver.get(this, R.string.key_id), track.id);
            bundleTemp.putInt(StringResolver.get(this, R.string.key_type), type);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder b = new NotificationCompat.Builder(
                    this, StringResolver.get(this, R.string.download_channel_id));
            b.setGroup(StringResolver.get(this, R.string.download_group));

            // Retries only when there is a network, both counters are within their limits, the
            // failure is not fatal, and it is not a MediaStore insert failure, which is never
            // retried.
            if (isOnline() && track.retries < NUM_MAX_RETRIES && !fatal && track.retriesProtocol <= 20
                    && !(t instanceof UriNullException)) {
                Diagnostics.add("DOWNLOAD", "onFailed will retry");

                try {
                    // Status 2 is written for a pending retry and -1 when the download gives up,
                    // on the audio or video field according to type.
                    if (type == 0)
                        track.audioDownloadStatus = 2;
                    else
                        track.videoDownloadStatus = 2;

                    if (r != null) {
                        r.send(FAILED_WILL_RETRY, bundleTemp);
                    }

                    PendingIntent stontIntent = PendingIntent.getService(DownloaderService.this, 0, new Intent(), Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);

                    b.setContentTitle(track.title)
                            .setContentText(StringResolver.get(this, R.string.download_retrying_text))
                            .setContentIntent(stontIntent).setProgress(0, 0, false)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setOngoing(false);

                    if (manager != null)
                        manager.notify(track.id + (type != 0 ? 1000 : 0), b.build());

                    // Retries by sending the original intent back to this service. onStartCommand
                    // then runs the whole track path again, with a new file and a new
                    // DownloadRunnable.
                    ContextCompat.startForegroundService(this, i);

                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            } else {
                Diagnostics.add("DOWNLOAD", "onFailed wont retry");
                // The failure counter is reset when the download gives up, so a later manual
                // restart gets the full retry budget again.
                track.retries = 0;

                if (type == 0)
                    track.audioDownloadStatus = -1;
                else
                    track.videoDownloadStatus = -1;

                bundleTemp.putBoolean(StringResolver.get(this, R.string.key_fatal), fatal);
                bundleTemp.putSerializable("track", track);
                bundleTemp.putInt(StringResolver.get(this, R.string.key_engine), engineTemp);

                if (r != null)
                    r.send(FAILED, bundleTemp);

                b.setContentTitle(track.title).setContentText(fatal ? StringResolver.get(this, R.string.download_fatal_text) : StringResolver.get(this, R.string.download_failed_text))
                        .setProgress(0, 0, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(false);

                // The content intent resends the original start intent, with request code
                // track.id, so tapping the failure notification restarts the download.
                // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent that matches
                // it.
                PendingIntent pi =
                        PendingIntent.getService(DownloaderService.this, track.id, i,
                                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                b.setContentIntent(pi);
                b.setAutoCancel(true);

                // The notification built here is posted only for fatal failures. A non-fatal
                // give-up leaves whatever the caller last posted, such as the message from
                // error().
                if (fatal && manager != null)
                    manager.notify(track.id + (type != 0 ? 1000 : 0), b.build());

                // Giving up removes the task and, when it is still running, pauses it, which sends
                // CANCELLED if a receiver exists.
                stopThread(track.videoId, track.id, type, r, startId);
            }
        } catch (Exception e){
            Diagnostics.add("DOWNLOAD", "onFailed Exception: " + e.getMessage());
            e.printStackTrace();
        }
	}

    /**
     * Returns false when there is no connectivity service or no connected active network. If the
     * check itself throws, it returns true, so the exception does not block a retry.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = null;

            if (cm != null)
                netInfo = cm.getActiveNetworkInfo();

            return (netInfo != null && netInfo.isConnected());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Builds the name as title + "(_" + videoId + "_)" + extension, then replaces each reserved
     * character in the whole string. For example, title "Song" and videoId "abc" with type 1 give
     * "Song(_abc_)" followed by video_extension. Returns null if anything throws.
     */
    String getFileNameFromTrack(VideoTrack track, int type, int engineTemp) {
        try {
            String accessToken = "";

            if (type == 0) {
                // For audio, the stream extension is chosen for engines 10 and 7, and for engine 3
                // when that track flag is false. Every other engine value, including -1, gets the
                // normal audio extension.
                if ((engineTemp == 3 && !track.isSoundcloud) || engineTemp == 10 || engineTemp == 7) {
                    accessToken = StringResolver.get(this, R.string.audio_extension_stream);
                } else {
                    accessToken = StringResolver.get(this, R.string.audio_extension);
                }
            } else {
                accessToken = StringResolver.get(this, R.string.video_extension);
            }

            String fileName = track.title + "(_" + track.videoId + "_)" + accessToken;

            fileName = fileName.replaceAll(ReservedChars, StringResolver.get(this, R.string.reserved_char_replacement));

            return fileName;
        } catch (Exception e) {
            Diagnostics.add("DOWNLOAD", "getFileName Exception: " + e.getMessage());
            Diagnostics.send(DownloaderService.this, e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Probes whether a path is writable by writing "test" there and deleting it, which overwrites
     * any file already at that path. Returns true only if both the write and the delete succeed,
     * and false on any Throwable.
     */
    private boolean testFile(String path) {
	    File f;
	    boolean deleted = false;

	    try {
            FileWriter fileWriter = new FileWriter(path);
            fileWriter.write("test");
            fileWriter.close();

            f = new File(path);
            if(f.exists())
                deleted = f.delete();
        } catch (Throwable e) {
	        e.printStackTrace();
        }

        return deleted;
    }

    /**
     * Chooses where the download is written. Below API 29, and only while the process-wide
     * direct-write flag is unset, it tries the public directory for the type. If the probe write
     * fails there, it sets that flag, so later downloads go straight to the cache. Otherwise it
     * uses a ".tmp" file in the cache dir.
     */
    public File getFile(VideoTrack track, int type, int engineTemp) {
        try {
            File f = null;

            if (Build.VERSION.SDK_INT < 29 && !MainApplication.isDirectWriteFailed()) {
                // The public file already carries its final name, so finished files written here
                // are scanned in place rather than copied.
                f = new File(MainActivity.getDir(type) + "/" + getFileNameFromTrack(track, type, engineTemp));

                try {
                    MainActivity.getDir(type).mkdirs();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                if(testFile(f.getAbsolutePath())) {
                    return f;
                }

                MainApplication.setDirectWriteFailed(true);
            }

            // Names the cache file after the videoId, with "v" added for video. For example,
            // videoId "abc" and type 1 give "abcv.tmp".
            f = new File(getCacheDir() + "/" + track.videoId + (type == 1 ? "v" : "") + ".tmp");

            // If that name is taken, for example by another download of the same track, the
            // current time in milliseconds names the file instead, so the existing temp file is
            // not overwritten.
            if (f.exists()) {
                f = new File(getCacheDir() + "/" + System.currentTimeMillis() + ".tmp");
            }

            try {
                getCacheDir().mkdirs();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return f;
        } catch(Exception e) {
            try {
                Diagnostics.add("DOWNLOAD", "getTempFile Exception: " + e.getMessage());
                Diagnostics.add("DOWNLOAD", "TEMP Free Space: " + getCacheDir().getFreeSpace());
                Diagnostics.add(e.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Diagnostics.add(e.getMessage());
            e.printStackTrace();
            // Null tells onStartCommand that no file could be created, which routes the start to
            // onFailed.
            return null;
        }
    }

    /**
     * Returns the service itself, for use inside the listener, where this refers to the anonymous
     * listener.
     */
    private Context getContext(){
        return this;
    }

    /**
     * Marks a failed MediaStore insert. onFailed checks for this type and never retries it.
     */
    static class UriNullException extends Exception {}

    /**
     * One instance per started download, run once on its own thread. Its fields are that
     * download's state, shared by the listener callbacks, the tagger thread and the MediaStore
     * steps.
     */
    public class DownloadRunnable implements Runnable {

        private final VideoTrack track;
        private final File file;
        private final ResultReceiver receiver;
        private final int type;
        private final int startId;
        private final Intent intent;
        private final Context context;
        private final int engine;
        private final boolean isLimited;
        private final boolean forceTag;
        /**
         * Makes sendCompletedBroadcasts act only on its first call. The tagging paths call it from
         * several catch blocks and a finally.
         */
        private boolean broadcastSent = false;
        /**
         * Starts at construction time, so the first speed update in the notification appears only
         * after 2 seconds have passed, and updates are then at least 2 seconds apart.
         */
        private long lastUpdate = System.currentTimeMillis();
        private Uri uri;
        // completed() builds the finished notification before the file has its uri, which
        // addToMediaStore or the scan callback learns later, on another thread. Each of the two
        // counts once in finishedParts, and the second runs the notification, so it carries the uri.
        private Runnable finishedNotification;
        private final AtomicInteger finishedParts = new AtomicInteger();

        DownloadRunnable(VideoTrack track, File f, ResultReceiver r, int type, int startId,
                         Intent i, Context service, int engineTemp, boolean isLimited) {
            this.track = track;
            this.file = f;
            this.receiver = r;
            this.type = type;
            this.startId = startId;
            this.intent = i;
            this.context = service;
            this.engine = engineTemp;
            this.isLimited = isLimited;
            // Added here, on the main thread where stop requests also arrive, so a stop can never
            // come before it.
            resolving.add(track.videoId + (type == 1 ? StringResolver.get(service, R.string.video_task_suffix) : StringResolver.getEmpty()));
            // Read once per download. When true, the tagger runs whatever the file size or free
            // memory.
            this.forceTag = RestArchaeologyCornelis.getBoolean(service, StringResolver.get(service, R.string.pref_force_tag), false);
        }

        /**
         * Registers the finished file with the media library once. It copies temp files through
         * addToMediaStore, and scans public files with a 7 second fallback to a manual MediaStore
         * insert.
         */
        private void sendCompletedBroadcasts() {
            try {
                if(broadcastSent)
                    return;

                Diagnostics.add("DOWNLOAD", "sendBroadcast");

                // Temp files, identified only by the ".tmp" suffix, go into MediaStore by copying,
                // on a thread of their own: FileDownloader calls completed() on the main thread,
                // which a large file would hold up. Files written straight to the public dir are
                // scanned instead.
                boolean isTemp = file != null && file.getName().endsWith(".tmp");
                Diagnostics.add("DOWNLOAD", "isTemp: " + isTemp);

                if(isTemp) {
                    new Thread(() -> addToMediaStore(true)).start();
                } else if(file != null && file.exists()) {
                    long startTime = System.currentTimeMillis();
                    AtomicBoolean complete = new AtomicBoolean(false);
                    AtomicBoolean firesManual = new AtomicBoolean(false);

                    // Only a callback with a non-null uri counts as complete. A null uri changes
                    // nothing, and the timeout below then takes over.
                    MediaScannerConnection.scanFile(DownloaderService.this.getApplicationContext(),
                            new String[] {file.getAbsolutePath()}, null, (path, uri) -> {
                                if(uri != null) {
                                    complete.set(true);

                                    Diagnostics.add("Scanner", "Scanned file in " + (System.currentTimeMillis() - startTime) + " ms.");

                                    // The event is posted here only if the manual fallback has not
                                    // begun, since addToMediaStore posts its own DownloadedEvent.
                                    if(!firesManual.get())
                                        EventBus.getDefault().post(
                                                new Events.DownloadedEvent(track.id, file, uri, track, type));
                                    DownloadRunnable.this.uri = uri;
                                    // If the scan finishes after the fallback has already run, the
                                    // count passes 2 instead of equaling it. The == 2 test
                                    // therefore runs the notification only once, even when three
                                    // increments arrive.
                                    if (finishedParts.incrementAndGet() == 2) finishedNotification.run();
                                }
                    });

                    // After 7000 ms without a usable scan result, this runs addToMediaStore(false)
                    // on the main thread. That inserts a MediaStore row without copying bytes.
                    new Handler(Looper.getMainLooper()).postDelayed(()-> {
                        if(!complete.get()) {
                            Diagnostics.add("Scanner", "Scan timeout, manually add to media store.");
                            firesManual.set(true);
                            addToMediaStore(false);
                        }
                    }, 7000);
                }
            } catch (Exception ex) {
                Diagnostics.add("DOWNLOAD", "SendBroadcast Exception: " + ex.getMessage());
                Diagnostics.add(ex.getMessage());
                ex.printStackTrace();
            }

            // Set even after an exception, so a failed attempt is not repeated by later calls.
            broadcastSent = true;

            Diagnostics.add("DOWNLOAD", "SendBroadcast Completed");
        }

        /**
         * Inserts a MediaStore row in the audio or video collection that MediaLibrary provides.
         * For temp files it copies the bytes into the new uri and deletes the temp file. In every
         * outcome, the finally block counts one part toward finishedNotification.
         */
        private void addToMediaStore(boolean isTemp) {
            try {
                try {
                    MainActivity.getDir(type).mkdirs();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                ContentResolver resolver = getContentResolver();

                Uri audioCollection;

                if (type == 0)
                    audioCollection = MediaLibrary.getInstance().getAudioCollection();
                else
                    audioCollection = MediaLibrary.getInstance().getVideoCollection();

                Diagnostics.add("AudioCollection", audioCollection.toString());

                final String fileName = getFileNameFromTrack(track, type, engine);

                ContentValues audioDetails = new ContentValues();
                // Below API 29, the DATA column points the row at the public-directory path built
                // from the same file name.
                if(Build.VERSION.SDK_INT < 29)
                    audioDetails.put(MediaStore.Audio.Media.DATA, MainActivity.getDir(type) + "/" + fileName);
                audioDetails.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
                audioDetails.put(MediaStore.Audio.Media.TITLE, track.getTitle());
                audioDetails.put(MediaStore.Audio.Media.ARTIST, track.getArtist());
                audioDetails.put(MediaStore.Audio.Media.ALBUM, track.getAlbum());

                uri = resolver.insert(audioCollection, audioDetails);

                // A null uri means the insert failed. Rows with the same display name are deleted,
                // and the download is reported through onFailed with UriNullException, so it is
                // not retried. The task is stopped, the file is deleted and a toast is shown on
                // the main thread.
                if(uri == null) {
                    try {
                        resolver.delete(audioCollection, MediaStore.Audio.AudioColumns.DISPLAY_NAME + "=?", new String[] {fileName});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        Diagnostics.add("DerWestawayDelEventWave", "Uri is null at SendCompletedBroadcasts.");
                        Diagnostics.add("DerWestawayDelEventWave", "FileName: " + fileName);
                        Diagnostics.add("DerWestawayDelEventWave", "Title: " + track.getTitle());
                        Diagnostics.add("Uri is null.");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Diagnostics.add("Downloader Service", "Uri is null and error deleting entry.");
                        Diagnostics.send(DownloaderService.this, e);
                    }

                    onFailed(file, intent, new UriNullException(), track, type, startId, engine);

                    stopThread(track.videoId, track.id, type, receiver, startId);

                    if(file != null && file.exists())
                        file.delete();

                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, StringResolver.get(context, R.string.toast_media_store_failed), Toast.LENGTH_LONG).show());
                    return;
                } else if(isTemp) {
                    InputStream is = new FileInputStream(file);
                    OutputStream os = getContentResolver().openOutputStream(uri);

                    byte[] buffer = new byte[8192];
                    int readCount;

                    // Copies in 8192-byte chunks until read returns -1. A return of 0 would also
                    // end the loop.
                    while ((readCount = is.read(buffer)) > 0) {
                        os.write(buffer, 0, readCount);
                    }

                    if (os != null)
                        os.flush();

                    is.close();

                    if (os != null)
                        os.close();
                }

                // The event carries the MediaStore uri. For temp files it is posted only after the
                // copy has finished.
                EventBus.getDefault().post(
                        new Events.DownloadedEvent(track.id, file, uri, track, type));

                // Only temp files are deleted. A public-directory file is the stored copy itself.
                if(isTemp)
                    file.delete();

                Diagnostics.add("AddToMediaStore", "COMPLETED ADDING.");
            } catch (Exception ex) {
                Diagnostics.add("AddToMediaStore", "EXCEPTION: " + ex.getMessage());
                Diagnostics.add(ex.getMessage());
                DownloaderService.this.onFailed(file, intent, ex, track, type, startId, engine);
                ex.printStackTrace();
            } finally {
                if (finishedParts.incrementAndGet() == 2) finishedNotification.run();
            }
        }

        /**
         * Resolves the download link on this thread, except for limited-mode video. It then
         * creates a FileDownloader task whose listener drives notifications, results, failure
         * records and completion. The task is started only if no stop request arrived during
         * resolution.
         */
        @Override
        public void run() {
            try {
                final NotificationManager manager = (NotificationManager) DownloaderService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, StringResolver.get(context, R.string.download_channel_id));

                // Limited mode's search already gave the file's link: its audio engine 31 (DirectLinkResolver)
                // hands it on, and a video keeps it. Otherwise the engine the caller named resolves it here, on
                // this thread: 100 EdgeProvider at the track's chosen quality, an audio engine the engine cascade
                // (EngineCascade), whose lookup also fills the tags written on completion.
                if (!isLimited || engine == 31)
                    track.resolvedDownloadLink = engine == 100 ? EdgeProvider.getLink(track, context)
                            : EngineCascade.resolve(track, context, false, engine);

                // The task reports progress at most every 50 ms and lets FileDownloader retry
                // NUM_MAX_RETRIES times before error(). setForceReDownload downloads again even if
                // a file is already at the path, such as testFile's probe file.
                final BaseDownloadTask task = FileDownloader.getImpl().create(track.resolvedDownloadLink)
                        .setPath(file.getAbsolutePath())
                        .setCallbackProgressMinInterval(50)
                        .setAutoRetryTimes(NUM_MAX_RETRIES)
                        .setForceReDownload(true)
                        .setListener(new FileDownloadListener() {

                            @Override
                            protected void pending(BaseDownloadTask task, int soFar, int total) {
                            }

                            @Override
                            protected void started(BaseDownloadTask task) {
                                Diagnostics.add("DOWNLOAD", "Started");

                                notificationBuilder.setGroup(StringResolver.get(getContext(), R.string.download_group))
                                        .setContentTitle(track.title)
                                        .setContentText(StringResolver.get(getContext(), R.string.download_started_text))
                                        .setContentIntent(fakeIntent).
                                        setProgress(100, 0, true)
                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                        .setOngoing(false).setChannelId(StringResolver.get(context, R.string.download_channel_id)).build();

                                if (manager != null) manager.notify(track.id + (type != 0 ? 1000 : 0), notificationBuilder.build());
                            }

                            @Override
                            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFar, int total) {
                                Diagnostics.add("DOWNLOAD", "Connected");

                                // A fresh, non-resumed response that reports between 1 and 9999
                                // bytes is paused at once. For example, total 5000 is paused,
                                // while total 0 or 10000 carries on. paused() then records the
                                // download as failed and stops it.
                                if (total < 10000 && total > 0 && !isContinue) {
                                    Diagnostics.add("DOWNLOAD", "Connected in");
                                    task.pause();
                                }
                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int soFar, int total) {
                                // For example, soFar 2,500,000 of total 10,000,000 gives
                                // (int)(0.25 * 100) = 25.
                                int progress = (int) (((double) soFar / total) * 100);
                                DownloadTracker.update(track.id, type, progress);

                                try {
                                    if (receiver != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt(StringResolver.get(context, R.string.key_progress), progress);
                                        bundle.putInt(StringResolver.get(getContext(), R.string.key_id), track.id);
                                        bundle.putInt(StringResolver.get(context, R.string.key_type), type);
                                        bundle.putSerializable(StringResolver.get(context, R.string.key_track), track);

                                        receiver.send(UPDATE_PROGRESS, bundle);
                                    }

                                    // Speed values above 1024 are shown with the MB format after
                                    // integer division by 1000. For example, 2048 shows 2, while
                                    // 1000 shows 1000 with the KB format.
                                    int speed = task.getSpeed();
                                    boolean kbSpeed = true;
                                    if (speed > 1024) {
                                        kbSpeed = false;
                                    }

                                    if (lastUpdate < System.currentTimeMillis() - 2000) {
                                        notificationBuilder.setChannelId(StringResolver.get(context, R.string.download_channel_id))
                                                .setProgress(100, progress, false)
                                                .setContentText(String.format(StringResolver.get(getContext(), kbSpeed ? R.string.speed_format_kb : R.string.speed_format_mb), kbSpeed ? speed : speed / 1000))
                                                .setOngoing(false);

                                        if (manager != null)
                                            manager.notify(track.id + (type != 0 ? 1000 : 0), notificationBuilder.build());
                                        lastUpdate = System.currentTimeMillis();
                                    }
                                } catch (Exception e) {
                                    Diagnostics.add("DOWNLOAD", "Progress EXCEPTION: " + e.getMessage());
                                    Logger.printStackTrace(e);
                                }
                            }

                            @Override
                            protected void blockComplete(BaseDownloadTask task) {
                            }

                            @Override
                            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                                Logger.printStackTrace(ex);
                                Diagnostics.add("DOWNLOAD", "retry");
                                if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains(StringResolver.get(context, R.string.fatal_error_match))) {
                                    DownloaderService.this.onFailed(file, intent, ex, track, type, startId, engine);
                                    stopThread(track.videoId, track.id, type, receiver, startId);
                                }
                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                Diagnostics.add("DOWNLOAD", "Completed");

                                try {
                                    DatabaseHelper.getInstance(context).deleteFailed(track.videoId, type);
                                } catch (Exception e) {
                                    Logger.printStackTrace(e);
                                }

                                notificationBuilder.setChannelId(StringResolver.get(context, R.string.download_channel_id))
                                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                        .setProgress(0, 0, false)
                                        .setContentText(StringResolver.get(DownloaderService.this.getContext(), R.string.download_completed_text))
                                        .setOngoing(false);

                                DownloadTracker.remove(track.id, type);
                                if (receiver != null) {
                                    Bundle bundle = new Bundle();

                                    bundle.putInt(StringResolver.get(context, R.string.key_progress), 100);
                                    bundle.putInt(StringResolver.get(getContext(), R.string.key_id), track.id);
                                    bundle.putSerializable(StringResolver.get(context, R.string.key_file), file);
                                    bundle.putSerializable(StringResolver.get(context, R.string.key_track), track);
                                    bundle.putInt(StringResolver.get(context, R.string.key_type), type);

                                    receiver.send(UPDATE_PROGRESS, bundle);
                                }

                                SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(getContext());

                                // Limited-mode downloads are never tagged and go straight to media
                                // registration.
                                if (!isLimited) {
                                    try {
                                        // Only engine 3 downloads whose file exists are tagged.
                                        if (engine == 3 && file.exists()) {
                                            Diagnostics.add("DOWNLOAD", "Tagger Start");
                                            Runtime runtime = Runtime.getRuntime();

                                            // memFree holds the heap now in use, and memFreeTotal
                                            // the headroom up to maxMemory.
                                            long memFree = runtime.totalMemory() - runtime.freeMemory();
                                            long memFreeTotal = runtime.maxMemory() - memFree;

                                            // Without forceTag, tagging is skipped for files of 30
                                            // MiB (31,457,280 bytes) or more, or when the headroom
                                            // is at most twice the file plus 5 MiB. For example, a
                                            // 10 MiB file needs more than 25 MiB of headroom.
                                            if (!forceTag && file.length() >= 30 * 1024 * 1024) {
                                                sendCompletedBroadcasts();
                                            } else if (!forceTag && memFreeTotal <= file.length() * 2 + 5 * 1024 * 1024) {
                                                sendCompletedBroadcasts();
                                            } else {
                                                // Tagging runs on its own thread, and its finally
                                                // block always calls sendCompletedBroadcasts. The
                                                // file is therefore registered only after the tags
                                                // are written, or after tagging has failed.
                                                new Thread(() -> {
                                                    try {
                                                        Diagnostics.add("DOWNLOAD", "Tagger Thread");
                                                        MetadataWriter tagger = new MetadataWriter(getContext());

                                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                                        Bitmap bitmap;
                                                        try {
                                                            // Cover art comes from the high-quality thumbnail,
                                                            // or from the normal thumbnail if that load throws.
                                                            // A failure of the second load skips to the catch,
                                                            // so no tags are written.
                                                            bitmap = Picasso.get().load(track.getThumbnailURLHighQuality(context)).get();
                                                        } catch (Exception e) {
                                                            Logger.printStackTrace(e);
                                                            bitmap = Picasso.get().load(track.getThumbnailURL()).get();
                                                        }

                                                        if (bitmap != null)
                                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

                                                        // With no bitmap the stream is empty, and
                                                        // writeMetadata receives a zero-length array.
                                                        byte[] arr = out.toByteArray();

                                                        tagger.writeMetadata(file.getAbsolutePath(), track.getTitle(), track.getAlbum(), track.getArtist(), arr, StringResolver.getEmpty());
                                                    } catch (Exception e) {
                                                        Diagnostics.add("DOWNLOAD", "Tagger exception: " + e.getMessage());
                                                        Logger.printStackTrace(e);
                                                    } catch (Error err) {
                                                        Diagnostics.add("DOWNLOAD", "Tagger exception: " + err.getMessage());
                                                        Logger.printStackTrace(err);
                                                    } finally {
                                                        sendCompletedBroadcasts();
                                                    }
                                                }).start();
                                            }
                                        } else {
                                            sendCompletedBroadcasts();
                                        }
                                    } catch (Error e) {
                                        try {
                                            Diagnostics.add("DOWNLOAD", "Tagger exception: " + e.getMessage());
                                            Logger.printStackTrace(e);

                                            sendCompletedBroadcasts();
                                        } catch (Exception ex) {
                                            Diagnostics.add("DOWNLOAD", "Tagger exception: " + ex.getMessage());
                                            Logger.printStackTrace(ex);

                                            sendCompletedBroadcasts();
                                        }
                                    } catch (Throwable t) {
                                        try {
                                            Diagnostics.add("DOWNLOAD", "Tagger exception: " + t.getMessage());
                                            Logger.printStackTrace(t);

                                            sendCompletedBroadcasts();
                                        } catch (Exception ex) {
                                            Diagnostics.add("DOWNLOAD", "Tagger exception: " + ex.getMessage());
                                            Logger.printStackTrace(ex);

                                            sendCompletedBroadcasts();
                                        }
                                    }
                                } else {
                                    Diagnostics.add("DOWNLOAD", "Limited");
                                    sendCompletedBroadcasts();
                                }

                                // Run by the later of this point and the file getting its uri
                                // (see finishedParts).
                                finishedNotification = () -> {
                                    try {
                                        // With the hide preference set, the notification is
                                        // removed. Otherwise tapping it opens the file's uri with
                                        // ACTION_VIEW and the audio or video MIME type. A type
                                        // other than 0 or 1 gets no data.
                                        if (preferenceManager.getBoolean(StringResolver.get(context, R.string.pref_hide_completed_notification), false)) {
                                            if (manager != null) manager.cancel(track.id + (type != 0 ? 1000 : 0));
                                        } else {
                                            notificationBuilder.setChannelId(StringResolver.get(context, R.string.download_channel_id))
                                                    .setContentIntent(fakeIntent);
                                            notificationBuilder.setContentText(StringResolver.get(context, R.string.download_finished_text))
                                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                                    .setProgress(0, 0, false)
                                                    .setOngoing(false);

                                            // uri is this runnable's field, assigned in
                                            // addToMediaStore or the scan callback before this runs.
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            if (type == 0)
                                                i.setDataAndType(uri, StringResolver.get(context, R.string.audio_mime_type));
                                            else if (type == 1)
                                                i.setDataAndType(uri, StringResolver.get(context, R.string.video_mime_type));

                                            PendingIntent pi =
                                                    PendingIntent.getActivity(context, 0, i,
                                                            Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                            notificationBuilder.setContentIntent(pi);
                                            notificationBuilder.setAutoCancel(true);


                                            if (manager != null) manager.notify(track.id + (type != 0 ? 1000 : 0), notificationBuilder.build());
                                        }
                                    } catch (Exception e) {
                                        Diagnostics.add("DOWNLOAD", "Notification exception: " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                };
                                // Counts this part. If media registration has already counted its
                                // part, the notification is built and posted now.
                                if (finishedParts.incrementAndGet() == 2) finishedNotification.run();

                                // Releases the finished task from tasks and the tracker, and
                                // leaves the foreground state if it was the last one.
                                stopThread(track.videoId, track.id, type, receiver, startId);
                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                try {
                                    Diagnostics.add("DOWNLOAD", "Paused");

                                    DatabaseHelper.getInstance(context).addFailed(track.videoId, task.getUrl(), type, engine);

                                    if (manager != null)
                                        manager.cancel(track.id + (type == 0 ? 0 : 1000));

                                    stopThread(track.videoId, track.id, type, receiver, startId);
                                } catch (Exception e) {
                                    Diagnostics.add("DOWNLOAD", "Paused Exception: " + e.getMessage());
                                    Logger.printStackTrace(e);
                                }
                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                try {
                                    Diagnostics.add("DOWNLOAD", "Error: " + e.getMessage());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                Logger.printStackTrace(e);

                                DatabaseHelper.getInstance(context).addFailed(track.videoId, task.getUrl(), type, engine);

                                try {
                                    String errorMessage = e.getMessage();

                                    if (errorMessage == null || errorMessage.isEmpty())
                                        errorMessage = StringResolver.get(context, R.string.download_error_default);

                                    notificationBuilder.setChannelId(StringResolver.get(context, R.string.download_channel_id))
                                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                            .setContentTitle(track.title)
                                            .setProgress(0, 0, false)
                                            .setContentText(errorMessage)
                                            .setOngoing(false);

                                    if (manager != null)
                                        manager.notify(track.id + (type != 0 ? 1000 : 0), notificationBuilder.build());

                                    DownloaderService.this.onFailed(file, intent, e, track, type, startId, engine);
                                    stopThread(track.videoId, track.id, type, receiver, startId);
                                } catch (Exception ex) {
                                    Logger.printStackTrace(ex);
                                }
                            }

                            @Override
                            protected void warn(BaseDownloadTask task) {
                            }
                        });

                // A stop request that came while the link was resolving took the key out of
                // resolving: the task is not started then, and its queued notification goes.
                if (!resolving.remove(track.videoId + (type == 1 ? StringResolver.get(DownloaderService.this.getContext(), R.string.video_task_suffix) : StringResolver.getEmpty()))) {
                    if (manager != null) manager.cancel(track.id + (type != 0 ? 1000 : 0));
                    return;
                }

                // Key is videoId, plus video_task_suffix for type 1. stopThread and resolving's
                // entries rebuild exactly this key, so all places must stay in step. The task is
                // stored before start() so a stop request can already find it.
                tasks.put(track.videoId + (type == 1 ? StringResolver.get(DownloaderService.this.getContext(), R.string.video_task_suffix) : StringResolver.getEmpty()), task);
                // From here on, the listener callbacks run the rest of the download.
                task.start();
            } catch (Exception e) {
                Diagnostics.add("DOWNLOAD", "Exception: " + e.getMessage());
                Logger.printStackTrace(e);

                DownloaderService.this.onFailed(file, intent, e, track, type, startId, engine);
            }
        }
    }
}
