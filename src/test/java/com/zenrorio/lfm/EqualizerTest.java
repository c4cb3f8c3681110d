package com.zenrorio.lfm;

import static com.zenrorio.lfm.MainThread.onMain;
import static com.zenrorio.lfm.MainThread.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.animation.AnimationHandler;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.zenrorio.lfm.start.Bands;

/** The equalizer (EqualizerDialog over EqualizerManager) on the audio session of the player service's player. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {

    private final Instrumentation ins = InstrumentationRegistry.getInstrumentation();
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<PlaybackService> service;
    private ActivityController<MainActivity> main;

    /**
     * Classes run before this one share the sandbox. EqualizerManager probes the device's equalizer once per process
     * and keeps its band range; they probed Robolectric's stock one (range 0..0, so every level clamps to 0): start
     * from a new manager, as a fresh process on this device would. And Robolectric clears the animation handler of
     * the test thread between tests, not that of this mode's main looper thread: an animation left running there
     * (its frame dropped with the looper's queue) stops every later one, the equalizer's fade among them.
     */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(EqualizerManager.class, "instance", null);
        ins.runOnMainSync(() -> ReflectionHelpers.<ThreadLocal<?>>getStaticField(AnimationHandler.class, "sAnimatorHandler").remove());
    }

    @After
    public void tearDown() {
        ins.runOnMainSync(() -> {
            if (main != null) main.pause().stop().destroy();
            if (service != null && PlaybackService.isRunning()) service.destroy();
        });
    }

    /** The equalizer effect last made on the audio session, or null. */
    private static Equalizer effectOn(int session) {
        return DeviceEqualizer.made.get(session);
    }

    /** The mini player's equalizer button opens the equalizer; a preset turns it on over the service player's session with the preset's levels, kept on close. */
    @Test
    public void presetChosenFromThePlayerSheetPlaysOnThePlayersSession() throws Exception {
        // "Don't show again" was ticked on the first-run warning.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(StringResolver.get(context, R.string.EighteenThoughtConsisting), true).commit();
        ins.runOnMainSync(() -> service = Robolectric.buildService(PlaybackService.class).create());
        runUntil(() -> service.get().getPlayer().getAudioSessionId() > 0
                && EqualizerManager.getInstance().getCurrentSessionId() == service.get().getPlayer().getAudioSessionId());
        int session = onMain(() -> service.get().getPlayer().getAudioSessionId());

        ins.runOnMainSync(() -> main = Robolectric.buildActivity(MainActivity.class).setup());
        ins.runOnMainSync(() -> main.get().findViewById(R.id.player_sheet_mini_eq).performClick());
        Dialog dialog = onMain(ShadowDialog::getLatestDialog);
        ViewGroup presets = dialog.findViewById(R.id.createecologypoussinsardinia);
        assertNotNull(presets);
        // Chip 0 is Custom, then the presets in order: chip 3 is Rock (500, 300, -100, 300, 500).
        ins.runOnMainSync(() -> presets.getChildAt(3).performClick());
        runUntil(() -> effectOn(session) != null && effectOn(session).getBandLevel((short) 4) == 500);
        Equalizer eq = effectOn(session);
        assertTrue(onMain(eq::getEnabled));
        assertEquals(-100, (int) onMain(() -> eq.getBandLevel((short) 2)));

        ins.runOnMainSync(() -> dialog.findViewById(R.id.adventclarendonsourceshuman).performClick());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("Rock", prefs.getString("eq_preset", null));
        assertTrue(prefs.getBoolean("eq_enabled", false));
        assertTrue(onMain(() -> main.get().findViewById(R.id.player_sheet_mini_eq).isActivated()));
    }

    /** Test fixture: the start's device equalizer ({@link Bands}), noting the effect made on each session. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends Bands {
        static final Map<Integer, Equalizer> made = new ConcurrentHashMap<>();
        @RealObject private Equalizer real;

        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            Shadow.invokeConstructor(Equalizer.class, real, ClassParameter.from(int.class, priority), ClassParameter.from(int.class, audioSession));
            made.put(audioSession, real);
        }
    }
}
