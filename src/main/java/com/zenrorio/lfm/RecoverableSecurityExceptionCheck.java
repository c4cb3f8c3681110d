package com.zenrorio.lfm;

import android.app.RecoverableSecurityException;

/**
 * Keeps the RecoverableSecurityException type check in its own class.
 */
public final class RecoverableSecurityExceptionCheck {
    /**
     * instanceof is false for null, so a null argument returns false rather than throwing.
     */
    public static boolean isRecoverableSecurityException(Object ex) {
        return ex instanceof RecoverableSecurityException;
    }
}
