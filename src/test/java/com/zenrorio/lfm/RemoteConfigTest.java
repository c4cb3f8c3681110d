/*
 * Robolectric tests of RestArchaeologyCornelis, which answers typed lookups of remote settings
 * with a default for each. One UpdateServer per class serves a config.json from a temporary
 * folder, and UpdateCheckTask's steps are run by hand in order so its reply fills the held
 * settings. Other tests fill the settings through setInfos or through a cached reply in the
 * default preferences. The held settings are static, so forgetRemoteSettings clears them through
 * reflection before and after every test.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /**
     * Shared by every test in the class; started once before them and stopped once after.
     */
    private static UpdateServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        File folder = Files.createTempDirectory("update").toFile();
        // The reply sets mf to "1", pref_force_tag to true, GroupsOrchidRayaFloraHominid to 25 and
        // blacklist_key to a two-element list; the test reads each key back through StringResolver
        // from the resource of the same name.
        Files.write(new File(folder, "config.json").toPath(),
                ("{\"mf\":\"1\",\"pref_force_tag\":true,\"GroupsOrchidRayaFloraHominid\":25,"
                        + "\"blacklist_key\":[\"one\",\"two\"]}").getBytes(StandardCharsets.UTF_8));
        server = UpdateServer.start(folder);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The remote settings live for the process; each test starts, and leaves, none held. */
    @Before
    @After
    public void forgetRemoteSettings() throws Exception {
        // The fields are looked up by name, so renaming them in RestArchaeologyCornelis makes this
        // fail at run time with NoSuchFieldException; set(null, …) works because both fields are
        // static.
        Field infos = RestArchaeologyCornelis.class.getDeclaredField("gotInfos");
        infos.setAccessible(true);
        infos.set(null, null);
        Field hydrated = RestArchaeologyCornelis.class.getDeclaredField("cachedResponseHydrated");
        hydrated.setAccessible(true);
        hydrated.set(null, false);
        // Cleared too, so the populated assertion in the first test only passes if that test's
        // update check sets it.
        MainActivity.isUpdateDataPopulated = false;
    }

    /**
     * A listener with no behaviour: the tests check only what the update check leaves in the
     * settings.
     */
    private static final UpdateCheckTask.CheckListener QUIET = new UpdateCheckTask.CheckListener() {
        @Override public void onUpdateCheckStarted() { }
        @Override public void OnUpdated(String pkg, boolean force, boolean notif, String mirror) { }
        @Override public void onUpdateCheckCompleted() { }
        @Override public void OnAdvertise(int mode, String url, String title, String msg) { }
        @Override public void OnAnnouncement(String msg) { }
    };

    /** The update server's reply becomes the flags, numbers and lists the code reads by their hidden keys. */
    @Test
    public void updateServerReplyAnswersTheFlags() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With the reset above, nothing is held yet, so the fallback starts off.
        assertFalse(RestArchaeologyCornelis.isVideoFallbackActive(ctx));

        UpdateCheckTask task = new UpdateCheckTask(ctx, QUIET, false);
        // The three task steps run on the test thread in their usual order, and the reply string
        // from doInBackground is handed to onPostExecute.
        task.onPreExecute();
        String reply = task.doInBackground();
        task.onPostExecute(reply);

        assertTrue(MainActivity.isUpdateDataPopulated);
        assertTrue(RestArchaeologyCornelis.isVideoFallbackActive(ctx));
        assertTrue(RestArchaeologyCornelis.getBoolean(ctx, StringResolver.get(ctx, R.string.pref_force_tag), false));
        // The reply's 25 wins over the default of 10.
        assertEquals(25, RestArchaeologyCornelis.getInt(ctx, StringResolver.get(ctx, R.string.GroupsOrchidRayaFloraHominid), 10));
        assertEquals(2, RestArchaeologyCornelis.getJSONArray(ctx, StringResolver.getString(R.string.blacklist_key), null).length());
        // A flag the reply doesn't name keeps the caller's default.
        assertTrue(RestArchaeologyCornelis.getBoolean(ctx, StringResolver.get(ctx, R.string.pref_auto_report), true));
    }

    /** Values that don't parse give the caller's default; a bad reply leaves the settings held. */
    @Test
    public void unparsableValuesGiveDefaults() {
        Context ctx = RuntimeEnvironment.getApplication();
        RestArchaeologyCornelis.setInfos("{\"mf\":\"yes\",\"n\":\"many\",\"list\":\"not-a-list\",\"obj\":\"[1]\",\"flag\":\"TRUE \"}");
        // The unparsable second reply is ignored, so the first reply's values stay held.
        RestArchaeologyCornelis.setInfos("not json");
        // mf is "yes" here, which does not turn the fallback on.
        assertFalse(RestArchaeologyCornelis.isVideoFallbackActive(ctx));
        // "many" is not a number, so the default 7 comes back.
        assertEquals(7, RestArchaeologyCornelis.getInt(ctx, "n", 7));
        assertNull(RestArchaeologyCornelis.getJSONArray(ctx, "list", null));
        // "[1]" is a string holding an array, not an object, so the default null comes back; this
        // getter takes no context.
        assertNull(RestArchaeologyCornelis.getJSONObject("obj", null));
        // "TRUE " with its trailing space still reads as true, and getString returns it trimmed to
        // "TRUE".
        assertTrue(RestArchaeologyCornelis.getBoolean(ctx, "flag", false));
        assertEquals("TRUE", RestArchaeologyCornelis.getString(ctx, "flag", null));
    }

    /** A key the held settings lack is looked up in the cached reply, then in a plain preference, then defaults. */
    @Test
    public void missingKeysFallBackToCachedReplyThenPreference() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The cached reply is stored under the key StringResolver gives for its resource.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(StringResolver.get(ctx, R.string.SheerInscriptionScientificAppearsMaintenance),
                        "{\"cachedFlag\":true,\"cachedNum\":4,\"cachedList\":[1,2,3]}")
                .putBoolean("plainFlag", true)
                .putInt("plainNum", 9)
                .apply();
        // The first read fills the held settings from the cached reply.
        assertTrue(RestArchaeologyCornelis.getBoolean(ctx, "cachedFlag", false));
        assertEquals(4, RestArchaeologyCornelis.getInt(ctx, "cachedNum", 0));
        // The cached list has three elements.
        assertEquals(3, RestArchaeologyCornelis.getJSONArray(ctx, "cachedList", null).length());
        // plainFlag and plainNum are not in the cached reply, so they come from plain preferences
        // of the same name.
        assertTrue(RestArchaeologyCornelis.getBoolean(ctx, "plainFlag", false));
        assertEquals(9, RestArchaeologyCornelis.getInt(ctx, "plainNum", 0));
        // A key found nowhere gives the caller's default.
        assertFalse(RestArchaeologyCornelis.getBoolean(ctx, "nowhere", false));
        assertEquals("dflt", RestArchaeologyCornelis.getString(ctx, "nowhere", "dflt"));
    }
}
