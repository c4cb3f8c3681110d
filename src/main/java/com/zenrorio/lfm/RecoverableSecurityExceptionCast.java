package com.zenrorio.lfm;

import android.app.RecoverableSecurityException;

/**
 * Keeps the RecoverableSecurityException cast in its own class.
 */
public final class RecoverableSecurityExceptionCast {
    /**
     * A null argument returns null. Any other type that is not a RecoverableSecurityException
     * throws ClassCastException, so check it first with RecoverableSecurityExceptionCheck.
     */
    public static RecoverableSecurityException asRecoverableSecurityException(Object ex) {
        return (RecoverableSecurityException) ex;
    }
}
