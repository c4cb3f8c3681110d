package com.zenrorio.lfm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Shows and dismisses dialogs and popups only while their host Activity is still alive,
 * and swallows the window exceptions thrown when the host window is already gone.
 */
public final class WindowGuard {

    private WindowGuard() {
    }

    public static void safeDismiss(Dialog dialog) {
        if (dialog == null) return;
        try {
            Context ctx = dialog.getContext();
            Activity activity = unwrapActivity(ctx);
            // A finishing or destroyed host has its windows torn down already, so dismiss is
            // skipped. With no Activity in the context chain, dismiss is still attempted.
            if (activity != null && (activity.isFinishing() || activity.isDestroyed())) return;
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // "not attached to window manager" and friends: window is already gone.
            try { Diagnostics.w("TerracesSondaarTraditionResidentsPeoples: IllegalArgumentException on dismiss, swallowed"); }
            catch (Exception ignored) {}
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    public static void safeDismiss(PopupWindow popup) {
        try {
            // Popups that are null or not showing are left untouched.
            if (popup == null || !popup.isShowing()) return;
            // Without a content view there is no context to check, so dismiss proceeds.
            Activity activity = popup.getContentView() != null
                    ? unwrapActivity(popup.getContentView().getContext()) : null;
            if (activity != null && (activity.isFinishing() || activity.isDestroyed())) return;
            popup.dismiss();
        } catch (IllegalArgumentException e) {
            try { Diagnostics.w("TerracesSondaarTraditionResidentsPeoples: IllegalArgumentException on popup dismiss, swallowed"); }
            catch (Exception ignored) {}
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Show a dialog only if its host Activity is still alive. Returns true if show()
     * was actually called (false = activity already gone / window token invalid).
     */
    public static boolean safeShow(Dialog dialog) {
        if (dialog == null) return false;
        try {
            Context ctx = dialog.getContext();
            Activity activity = unwrapActivity(ctx);
            // Returns false without calling show() when the host is finishing or destroyed.
            if (activity != null && (activity.isFinishing() || activity.isDestroyed())) return false;
            dialog.show();
            return true;
        } catch (WindowManager.BadTokenException e) {
            // Activity's window token already gone (finishing/destroyed between
            // our check and the actual show).
            try { Diagnostics.w("TerracesSondaarTraditionResidentsPeoples: BadTokenException on show, swallowed"); }
            catch (Exception ignored) {}
            return false;
        } catch (Exception e) {
            // Any other failure of show() is logged and reported as not shown.
            Diagnostics.w("TerracesSondaarTraditionResidentsPeoples: show failed "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Walks the ContextWrapper chain, for example a themed wrapper around an Activity. Returns
     * null when it reaches a non-wrapper or null base context without finding an Activity.
     */
    private static Activity unwrapActivity(Context ctx) {
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }
}
