/*
 * Holds six values captured at construction and, when run, passes them unchanged to the static
 * RemoteTracksFragment.runDialogTask, so that call can be handed to anything that accepts a
 * Runnable and executed later. The fields are final and public, and nothing here checks them for
 * null.
 */
package com.zenrorio.lfm;

import androidx.appcompat.app.AlertDialog;

/**
 * Deferred call into {@link RemoteTracksScreen#runDialogTask} with its captured arguments.
 */
public final class BannerDialogRunnable implements Runnable {
    public final RemoteTracksFragment screen;
    public final AlertDialog dialog;
    public final int intValue;
    public final DialogSubject subject;
    public final DialogSource source;
    public final float floatValue;

    public BannerDialogRunnable(RemoteTracksFragment screen, AlertDialog alertDialog, int intValue, DialogSubject subject, DialogSource source, float floatValue) {
        this.screen = screen;
        this.dialog = alertDialog;
        this.intValue = intValue;
        this.subject = subject;
        this.source = source;
        this.floatValue = floatValue;
    }

    @Override
    public final void run() {
        RemoteTracksFragment.runDialogTask(this.screen, this.dialog, this.intValue, this.subject, this.source, this.floatValue);
    }
}
