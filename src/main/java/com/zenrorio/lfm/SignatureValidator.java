package com.zenrorio.lfm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

/**
 * Checks the installed package's signing certificate: valid only when the SHA-256 of one of its
 * certificates equals the expected one, the hidden string app_signature (hex). A package with no
 * readable certificate, or any failure, is not valid.
 */
class SignatureValidator {

    boolean validateAppSignature(Context context) {
        try {
            String expected = StringResolver.get(context, R.string.app_signature).trim();
            if (expected.isEmpty()) return false;
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null) return false;
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                if (CryptoHelper.bytesToHex(digest).equalsIgnoreCase(expected.replace(":", ""))) return true;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return false;
    }
}
