/*
 * Tests how ContentFilterStore hides single videos and blocks channels, using static calls on the
 * application context. It also checks the blocked-channels screen and the limited-mode
 * pass-through. Each test starts from an emptied preferences file, so hides and blocks from one
 * test never carry into the next. As the assertions show, channel names are matched case- and
 * space-insensitively under a normalized key, and the first display name given for a key is the
 * one kept.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.Collections;

/** Hidden videos and blocked channels (ContentFilterStore), as the result lists and the blocked sheet use them. */
@RunWith(RobolectricTestRunner.class)
public class ContentFilterTest {

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the store sees an empty file before the test body
        // runs; without the clear, earlier tests' entries would still be present.
        ctx.getSharedPreferences(ContentFilterStore.PREFS_FILE, Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void hideAndUnhideAVideo() {
        ContentFilterStore.hideVideoId(ctx, "vid1", "Some Song");
        assertTrue(ContentFilterStore.isVideoIdHidden(ctx, "vid1"));
        assertEquals(Collections.singleton("vid1"), ContentFilterStore.getAllHiddenVideoIds(ctx));
        ContentFilterStore.unhideVideoId(ctx, "vid1");
        assertFalse(ContentFilterStore.isVideoIdHidden(ctx, "vid1"));
    }

    @Test
    public void channelsAreBlockedByNormalizedNameKeepingTheFirstDisplayName() {
        // This name and "FOO BAR" below both reduce to "foo bar", so the second call adds no new
        // entry and its "Other Name" is never stored as the display name.
        ContentFilterStore.blockChannelName(ctx, "  Foo Bar ", "Foo Bar");
        ContentFilterStore.blockChannelName(ctx, "FOO BAR", "Other Name");
        assertTrue(ContentFilterStore.isChannelNameBlocked(ctx, "foo bar"));
        assertEquals(Collections.singleton("foo bar"), ContentFilterStore.getAllBlockedChannelNames(ctx));
        assertEquals("Foo Bar", ContentFilterStore.getBlockedChannelDisplayNames(ctx).get("foo bar"));
        // Unblocking with a different case still matches, because the lookup goes through the same
        // normalized key.
        ContentFilterStore.unblockChannelName(ctx, "Foo bar");
        assertFalse(ContentFilterStore.isChannelNameBlocked(ctx, "foo bar"));
    }

    /**
     * The settings row that opens the blocked sheet is hidden in limited mode, as the sheet is; behind that gate the
     * sheet's channels page lists a blocked channel and its Unblock button lifts the block.
     */
    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public void blockedChannelIsListedAndUnblocked() {
        ContentFilterStore.blockChannelName(ctx, "Foo Bar", "Foo Bar");
        // Fragment and view work runs on the main looper thread in this looper mode; the final
        // assertion runs on the test thread only after this block returns.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
            // The theme is set before setup() creates the activity and its views.
            host.get().setTheme(R.style.MainTheme);
            host.setup();
            SettingsDialogFragment.PreferenceFragment settings = new SettingsDialogFragment.PreferenceFragment();
            BlockedChannelsFragment channels = new BlockedChannelsFragment();
            // commitNow attaches both fragments synchronously, so their preferences and views
            // exist for the lookups below.
            host.get().getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, settings).add(android.R.id.content, channels).commitNow();
            assertFalse(settings.findPreference("blocked_content").isVisible());

            RecyclerView list = channels.getView().findViewById(R.id.reformnetworkprincipalitiesfrogs);
            // Measuring and laying out at 600 by 600 makes the RecyclerView bind its rows; before
            // layout it has no children, and getChildAt(0) would be null.
            list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 600, 600);
            assertEquals("Foo Bar", String.valueOf(((TextView) list.getChildAt(0).findViewById(R.id.blocked_name)).getText()));
            list.getChildAt(0).findViewById(R.id.blocked_unblock).performClick();
            // The host activity is torn down inside the main-thread block, after the click that
            // lifts the block.
            host.pause().stop().destroy();
        });
        assertFalse(ContentFilterStore.isChannelNameBlocked(ctx, "foo bar"));
    }

    @Test
    public void limitedModeShowsEveryResult() {
        ContentFilterStore.hideVideoId(ctx, "vid1");
        ContentFilterStore.blockChannelName(ctx, "Foo Bar");
        // Limited mode is on in tests (the signature check fails): the filter lets everything through.
        assertTrue(LimitedModeGate.isLimited());
        // The track is both hidden and from a blocked channel, yet shouldShow still returns true.
        assertTrue(ContentFilterStore.shouldShow(ctx, new VideoTrack(ctx, "t", "Foo Bar", "", "", "vid1", false, false)));
    }
}
