/*
 * Boots the application under Robolectric and checks what onCreate installs: context, event bus
 * index, theme engine, download helper, diagnostics log and crash handler. It also checks how a
 * system night-mode change reaches the theme. The helpers feed configuration changes directly to
 * the application and flush the diagnostics log before reading it.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import com.liulishuo.filedownloader.util.FileDownloadHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    private static String diagLog(MainApplication app) throws Exception {
        // The log is written asynchronously, so it is flushed (waiting up to 5 s) before the file
        // is read.
        Diagnostics.flushAndWait(5000L);
        return new String(Files.readAllBytes(new File(app.getCacheDir(), "diag.log").toPath()), StandardCharsets.UTF_8);
    }

    private static void systemNight(MainApplication app, boolean night) {
        Configuration cfg = new Configuration(app.getResources().getConfiguration());
        // Only the night bits are replaced; the other uiMode bits are kept.
        cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        app.onConfigurationChanged(cfg);
    }

    /** onCreate sets up the event bus index, theme engine, diagnostics log, download library and crash handler. */
    @Test
    public void onCreateSetsUpTheApp() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getContext());
        // The bus reports one registered subscriber index.
        assertTrue(EventBus.getDefault().toString().contains("indexCount=1"));
        assertTrue(ThemeEngine.isReady());
        assertNotNull(FileDownloadHelper.getAppContext());
        assertTrue(diagLog(app).contains("|I|Application: cold start"));

        // The handler onCreate installed is invoked directly, and the crash must then appear as an
        // E-level line.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("start-test-crash"));
        assertTrue(diagLog(app).contains("|E|CRASH: IllegalStateException: start-test-crash"));
    }

    /** The night-mode listener makes the theme follow the system in auto mode, and only then. */
    @Test
    public void nightModeFollowsSystemOnlyInAutoMode() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        systemNight(app, true);
        assertTrue(ThemeEngine.get().isNightMode());
        systemNight(app, false);
        assertFalse(ThemeEngine.get().isNightMode());

        // After "light" is stored under this key, a system switch to night leaves the theme in day
        // mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(StringResolver.get(app, R.string.BeenJavasRecentlyDedicated), "light").apply();
        systemNight(app, true);
        assertFalse(ThemeEngine.get().isNightMode());
    }
}
