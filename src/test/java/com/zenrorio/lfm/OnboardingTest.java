/*
 * Tests the onboarding flow with the main looper on its own thread, so every view access and
 * lifecycle call goes through the instrumentation's main-thread sync or MainThread.onMain. The
 * test starts the main screen and takes the onboarding intent it launched. It builds the
 * onboarding activity from that intent and polls until its Finish button exists. It then checks
 * the last page, clicks Finish, and checks that a fresh main screen launches nothing.
 */
package com.zenrorio.lfm;

import static com.zenrorio.lfm.MainThread.onMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/** Onboarding: the main screen opens it until its last page is finished. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class OnboardingTest {

    private final Instrumentation ins = InstrumentationRegistry.getInstrumentation();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fields, not locals, because they are assigned inside main-thread lambdas and tearDown must
     * reach them.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<OnboardingActivity> onboarding;

    @After
    public void tearDown() {
        // Either controller stays null if the test fails before building it, hence the null
        // checks.
        ins.runOnMainSync(() -> {
            if (onboarding != null) onboarding.pause().stop().destroy();
            if (main != null) main.pause().stop().destroy();
        });
    }

    /** The onboarding intent among the activities started so far, or null. */
    private Intent startedOnboarding() {
        // Each call removes an intent from the started-activities queue. The loop returns at the
        // first onboarding intent, leaving later ones queued, and gives null once the queue is
        // empty.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(OnboardingActivity.class.getName())) return next;
        }
        return null;
    }

    @Test
    public void firstStartShowsOnboardingUntilItsLastPageIsFinished() throws Exception {
        ins.runOnMainSync(() -> main = Robolectric.buildActivity(MainActivity.class).setup());
        Intent intent = startedOnboarding();
        assertNotNull(intent);

        ins.runOnMainSync(() -> onboarding = Robolectric.buildActivity(OnboardingActivity.class, intent).setup());
        OnboardingActivity host = onboarding.get();
        // The page may appear after work queued on the main looper, so this polls every 20 ms of
        // real time for up to 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (onMain(() -> host.findViewById(R.id.armysurplusesbuddhisticujung)) == null) {
            if (System.currentTimeMillis() > end) fail("no onboarding page");
            Thread.sleep(20);
        }
        // The "all set" page: its title, its Finish button, and the row every finished setup lists.
        assertEquals(StringResolver.get(app, R.string.BaffinSpanningIiiInvasionAlong),
                onMain(() -> ((TextView) host.findViewById(R.id.bijdragenpossiblytrianaislamic)).getText().toString()));
        TextView finish = onMain(() -> host.findViewById(R.id.armysurplusesbuddhisticujung));
        assertEquals(StringResolver.get(app, R.string.FieldsReturnedTaxationYear), onMain(() -> finish.getText().toString()));
        LinearLayout rows = onMain(() -> host.findViewById(R.id.irfanartpleistocene));
        // The last child of the rows layout must read as a check mark, a space and the string.
        assertEquals("\u2713 " + StringResolver.get(app, R.string.FendallSuhartoWonderopolisDenisovansLineages),
                onMain(() -> ((TextView) rows.getChildAt(rows.getChildCount() - 1)).getText().toString()));

        assertFalse(OnboardingFlag.isDone(app));
        // The click runs on the main thread, and the flag is read back here afterwards.
        ins.runOnMainSync(finish::performClick);
        assertTrue(OnboardingFlag.isDone(app));
        assertTrue(host.isFinishing());

        // The next start of the main screen opens no onboarding.
        ins.runOnMainSync(() -> main.pause().stop().destroy());
        ins.runOnMainSync(() -> main = Robolectric.buildActivity(MainActivity.class).setup());
        assertNull(startedOnboarding());
    }
}
