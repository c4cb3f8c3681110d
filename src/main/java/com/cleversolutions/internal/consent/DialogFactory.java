/*
 * Builds a non-cancelable bottom-sheet dialog with a fixed content layout that opens expanded and
 * cannot be hidden by the user. It tries the Material BottomSheetDialog first. Any Throwable from
 * that attempt, including a missing class, switches to a FallbackSheetDialog set up the same way.
 */
package com.cleversolutions.internal.consent;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.MainThread;

import com.google.android.material.bottomsheet.BottomSheetDialog;

@MainThread
@Keep
class DialogFactory {

    public static Dialog create(Context context) {
        try {
            return createMaterial(context);
        } catch (Throwable ignored) {
            // Material components are unavailable: use the bundled sheet dialog instead
            FallbackSheetDialog dialog = new FallbackSheetDialog(context);
            dialog.setCancelable(false);
            dialog.dismissWithAnimation = true;
            dialog.setContentView(2131558454);
            dialog.getBehavior().hideable = false;
            dialog.getBehavior().setState(3);
            return dialog;
        }
    }

    private static Dialog createMaterial(Context context) throws ClassNotFoundException {
        // Throws ClassNotFoundException when the Material library is absent, which create catches.
        Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog");
        BottomSheetDialog view = new BottomSheetDialog(context);
        view.setCancelable(false);
        // Animate the sheet away when the dialog is dismissed
        view.setDismissWithAnimation(true);
        view.setContentView(2131558454);
        view.getBehavior().setHideable(false);
        // 3 is BottomSheetBehavior.STATE_EXPANDED.
        view.getBehavior().setState(3);
        return view;
    }

    public DialogFactory() {}
}
