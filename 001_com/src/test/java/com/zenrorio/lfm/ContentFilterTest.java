package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Hidden videos and blocked channels (ContentFilterStore), as the result lists and the blocked sheet use them. */
@RunWith(RobolectricTestRunner.class)
public class ContentFilterTest {

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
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
        ContentFilterStore.blockChannelName(ctx, "  Foo Bar ", "Foo Bar");
        ContentFilterStore.blockChannelName(ctx, "FOO BAR", "Other Name");
        assertTrue(ContentFilterStore.isChannelNameBlocked(ctx, "foo bar"));
        assertEquals(Collections.singleton("foo bar"), ContentFilterStore.getAllBlockedChannelNames(ctx));
        assertEquals("Foo Bar", ContentFilterStore.getBlockedChannelDisplayNames(ctx).get("foo bar"));
        ContentFilterStore.unblockChannelName(ctx, "Foo bar");
        assertFalse(ContentFilterStore.isChannelNameBlocked(ctx, "foo bar"));
    }

    @Test
    public void limitedModeShowsEveryResult() {
        ContentFilterStore.hideVideoId(ctx, "vid1");
        ContentFilterStore.blockChannelName(ctx, "Foo Bar");
        // Limited mode is on in tests (the signature check fails): the filter lets everything through.
        assertTrue(LimitedModeGate.isLimited());
        assertTrue(ContentFilterStore.shouldShow(ctx, new VideoTrack(ctx, "t", "Foo Bar", "", "", "vid1", false, false)));
    }
}
