/*
 * Robolectric tests that limited mode stays on once tampering forces it. The first test gives the
 * package a foreign signature and checks that the signature checks, the tamper code and
 * LimitedModeGate all agree. The second test applies each unlock the app knows: the stored
 * unlimited token, remote settings that report a Turkish IP and a false limited flag, and a null
 * context. Each must leave refresh and isLimited reporting limited. An @After step resets static
 * remote-settings state so that one test cannot affect the next.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class LimitedModeTest {

    @After
    public void forgetRemoteSettings() throws Exception {
        // gotInfos is a private static, so it outlives a test within the process; clearing it by
        // reflection undoes the setInfos call made below.
        Field infos = RestArchaeologyCornelis.class.getDeclaredField("gotInfos");
        infos.setAccessible(true);
        infos.set(null, null);
        MainActivity.isUpdateDataPopulated = false;
    }

    /** A package signed with a certificate other than the expected one fails the check, raises S and stays limited. */
    @Test
    public void foreignSignatureKeepsTheAppLimited() {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        // A single certificate whose bytes differ from the expected one, so validation has to
        // fail.
        shadowOf(signing).setSignatures(new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02, 0x03})});
        info.signingInfo = signing;

        assertFalse(new SignatureValidator().validateAppSignature(ctx));
        assertFalse(MainActivity.isSignatureValid(ctx));
        String chip = TamperDetector.computeBlocking(ctx);
        // The chip string is passed as the message so that a failure shows the whole verdict.
        assertTrue(chip, chip.startsWith("S"));
        assertFalse(chip, chip.contains("N"));
        assertTrue(LimitedModeGate.isLimited());
    }

    /** Nothing lifts a tamper-forced limit: not the stored unlimited token, a Turkish IP, a clear remote flag, nor a missing context. */
    @Test
    public void tamperVerdictWinsOverEveryUnlock() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(StringResolver.get(ctx, R.string.unlimitedTokenKey),
                        StringResolver.get(ctx, R.string.unlimitedTokenValue))
                .apply();
        // The token is stored and recognised, yet the app is still limited before any remote data
        // arrives.
        assertTrue(LimitedModeGate.wasUnlimitedConfirmed(ctx));
        assertTrue(LimitedModeGate.isLimited());

        RestArchaeologyCornelis.setInfos("{\"" + StringResolver.get(ctx, R.string.AustronesianMajorMingling)
                + "\":\"true\",\"" + StringResolver.get(ctx, R.string.limitedFlagKey) + "\":\"false\"}");
        // This static stays true until forgetRemoteSettings resets it.
        MainActivity.isUpdateDataPopulated = true;
        assertTrue(MainActivity.isTurkishIP(ctx));
        assertTrue(LimitedModeGate.refresh(ctx));
        assertTrue(LimitedModeGate.refresh(null));
        assertTrue(LimitedModeGate.isLimited());
        assertTrue(MainApplication.isLimited());
    }
}
