/*
 * Starts an update server and a feedback server once for the class, serving temporary folders. The
 * update folder holds a config reply, a release description and a release file. Each test calls a
 * task's onPreExecute, doInBackground and onPostExecute directly on the test thread. It then
 * checks the listener callbacks, the default shared preferences, and the files the servers write.
 * The preferences and DownloadTask.ENGINES are shared across tests. One test stops the update
 * server and starts it again in a finally block, so the others can still reach it whatever order
 * JUnit picks.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.FeedbackServer;
import stubs.server.UpdateServer;

/** The update check and the feedback form against the stand-ins of the app's servers, over folders made here. */
@RunWith(RobolectricTestRunner.class)
public class AppServerTasksTest {
    private static File update;
    private static File feedback;
    private static UpdateServer updateServer;
    private static FeedbackServer feedbackServer;

    @BeforeClass
    public static void servers() throws IOException {
        update = Files.createTempDirectory("update").toFile();
        feedback = Files.createTempDirectory("feedback").toFile();
        // Field names are the values of the strings the app reads them by: engines, check interval (minutes).
        write(new File(update, "config.json"),
                "{\"CouldAmountPaleoanthropologyEndemic\":[7,3],\"AlzabajProgramsPreventedCulture\":5000}");
        // The file entry names next.apk, written below, and force=true is what listener.force
        // checks.
        write(new File(update, "release.properties"),
                "package=com.example.next\nversion_code=999999\nforce=true\nnotify=false\nfile=next.apk\n");
        write(new File(update, "next.apk"), "apk");
        updateServer = UpdateServer.start(update);
        feedbackServer = FeedbackServer.start(feedback);
    }

    @AfterClass
    public static void stop() {
        updateServer.stop();
        feedbackServer.stop();
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Records only the offer, the force flag and completion; the other callbacks are ignored.
     */
    private static final class Updates implements UpdateCheckTask.CheckListener {
        String offered;
        boolean force;
        boolean completed;

        @Override public void onUpdateCheckStarted() { }
        @Override public void OnUpdated(String pkg, boolean f, boolean notif, String mirror) {
            // Joining the package and the mirror lets one assertion check both.
            offered = pkg + " " + mirror;
            force = f;
        }
        @Override public void onUpdateCheckCompleted() { completed = true; }
        @Override public void OnAdvertise(int mode, String url, String title, String msg) { }
        @Override public void OnAnnouncement(String msg) { }
    }

    /**
     * A check posts the app's version, stores the reply and its time, takes the server's engine order, caps the
     * check interval at a day, and offers the newer release with its download address.
     */
    @Test
    public void updateCheckStoresTheReplyAndOffersTheRelease() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Updates listener = new Updates();
        UpdateCheckTask task = new UpdateCheckTask(ctx, listener);
        // Calling the lifecycle methods in order on this thread makes the check run synchronously.
        task.onPreExecute();
        String reply = task.doInBackground();
        task.onPostExecute(reply);

        assertTrue(reply.contains("com.example.next"));
        assertEquals(reply, prefs.getString(StringResolver.get(ctx, R.string.SheerInscriptionScientificAppearsMaintenance), null));
        assertTrue(prefs.getLong(StringResolver.get(ctx, R.string.SeveralSyncreticSalatiga), 0) > 0);
        // ENGINES is static, so this value stays in place for the other tests.
        assertArrayEquals(new int[]{7, 3}, DownloadTask.ENGINES);
        // The config asks for 5000 minutes, and the stored value is capped at 1440, the minutes in
        // one day.
        assertEquals(1440, prefs.getInt(StringResolver.get(ctx, R.string.AlzabajProgramsPreventedCulture), 0));
        assertEquals("com.example.next http://127.0.0.1:8794/download", listener.offered);
        assertTrue(listener.force);
        // The update server writes the fields of each request to this log, which shows what the
        // task sent.
        String checks = new String(Files.readAllBytes(new File(update, "checks.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(checks, checks.contains("ColoniesExtendingNgandongArabica=" + ctx.getPackageName()));
        assertTrue(checks, checks.contains("FestschriftCausedAges=" + BuildConfig.VERSION_CODE));
    }

    /** With no music folder to write to, the update download reports an error, not a finished file. */
    @Test
    public void updateDownloadWithoutItsFolderFails() {
        Context ctx = RuntimeEnvironment.getApplication();
        // An unknown storage state leaves the task no music folder to write the download to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        final String[] outcome = new String[1];
        UpdateDownloadTask task = new UpdateDownloadTask(ctx, "", new UpdateDownloadTask.UpdateDownloadListener() {
            @Override public void onUpdateDownloadStarted() { }
            @Override public void onUpdateDownloadProgressChanged(int progress) { }
            @Override public void onUpdateDownloadFinished(File outputFile) { outcome[0] = "finished " + outputFile; }
            @Override public void onUpdateDownloadError() { outcome[0] = "error"; }
        });
        // The background result is passed straight on, so the listener has run before the
        // assertion.
        task.onPostExecute(task.doInBackground());
        assertEquals("error", outcome[0]);
    }

    /** The user's text reaches the feedback server with the app and device line the form appends. */
    @Test
    public void feedbackIsReceived() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final String[] outcome = new String[1];
        FeedbackTask task = new FeedbackTask(ctx, new FeedbackTask.FeedbackListener() {
            @Override public void onFeedbackSent() { outcome[0] = "sent"; }
            @Override public void onFeedbackFail() { outcome[0] = "fail"; }
        }, "The lyrics scroll too fast");
        task.onPostExecute(task.doInBackground());
        assertEquals("sent", outcome[0]);
        // Exactly one file is expected, so the count relies on this being the only test that sends
        // feedback.
        String[] kept = feedback.list();
        assertEquals(1, kept.length);
        String text = new String(Files.readAllBytes(new File(feedback, kept[0]).toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("The lyrics scroll too fast"));
        assertTrue(text, text.contains("EmergenceBringingRemoveFebruaryAppreciative=" + ctx.getPackageName()));
    }

    /** With the server gone, a check falls back to the stored reply and leaves it as it was. */
    @Test
    public void unreachableServerUsesTheStoredReply() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String key = StringResolver.get(ctx, R.string.SheerInscriptionScientificAppearsMaintenance);
        // apply updates the in-memory preferences at once, so the task reads this reply.
        prefs.edit().putString(key, "{\"CouldAmountPaleoanthropologyEndemic\":[]}").apply();
        // With the server stopped, the request fails and the task has to use the stored reply.
        updateServer.stop();
        try {
            UpdateCheckTask task = new UpdateCheckTask(ctx, new Updates());
            String reply = task.doInBackground();
            assertEquals("{\"CouldAmountPaleoanthropologyEndemic\":[]}", reply);
            // ENGINES is captured before onPostExecute, so any change it makes would show in the
            // comparison.
            int[] before = DownloadTask.ENGINES;
            task.onPostExecute(reply);
            // An empty engine list keeps the order there was.
            assertArrayEquals(before, DownloadTask.ENGINES);
            // The fallback reply does not set this key.
            assertNull(prefs.getString(StringResolver.get(ctx, R.string.BelitungKooijCapturedSeeKepercayaan), null));
        } finally {
            // Restarting in finally keeps the server up for the other tests even if an assertion
            // fails.
            updateServer = UpdateServer.start(update);
        }
    }
}
