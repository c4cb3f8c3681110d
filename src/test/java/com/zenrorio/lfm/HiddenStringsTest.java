package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HiddenStringsTest {

    /** Both resolvers hand back the resource's own text: StringCipher decodes nothing. */
    @Test
    public void hiddenStringResolvesToItsOwnValue() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(ctx.getString(R.string.report_url), StringResolver.get(ctx, R.string.report_url));
        assertEquals("limitedFlagKey", StringResolver.get(ctx, R.string.limitedFlagKey));
        assertEquals("limitedFlagKey", ResourceStrings.get(ctx, R.string.limitedFlagKey));
        assertEquals("app_signature", StringResolver.getString(R.string.app_signature));
        assertEquals("app_signature", ResourceStrings.getString(R.string.app_signature));
    }

    /** A null context falls back to the application; an id with no resource gives "" instead of throwing. */
    @Test
    public void nullContextAndUnknownIdFallbacks() {
        assertEquals("git_info", StringResolver.get(null, R.string.git_info));
        assertEquals("git_info", ResourceStrings.get(null, R.string.git_info));
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("", StringResolver.get(ctx, 0x7f13ffff));
        assertEquals("", ResourceStrings.get(ctx, 0x7f13ffff));
    }

    /** Arguments fill the placeholders; arguments that don't fit leave the string unformatted. */
    @Test
    public void formatAndFormatErrorFallback() {
        assertEquals("PapuaDemonsDoipnas 3 / 7", StringResolver.getString(R.string.PapuaDemonsDoipnas, 3, 7));
        assertEquals("PapuaDemonsDoipnas %1$d / %2$d", StringResolver.getString(R.string.PapuaDemonsDoipnas, "x", "y"));
    }
}
