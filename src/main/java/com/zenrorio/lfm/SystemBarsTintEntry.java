package com.zenrorio.lfm;

import android.view.Window;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * A status/navigation bar tint entry. Holds the {@link Window} weakly and
 * reads the bar colours for its roles from the palette on each apply.
 */
@SuppressWarnings("deprecation")
final class SystemBarsTintEntry extends ThemeColorBinding {

    private final WeakReference<Window> windowRef;
    private final ColorSlot statusRole;
    private final ColorSlot navRole;

    SystemBarsTintEntry(@NonNull Window window,
                                               @NonNull ColorSlot statusRole,
                                               @NonNull ColorSlot navRole) {
        // The base entry gets the decor view and the status role; the navigation role is held only
        // here.
        super(window.getDecorView(), statusRole, TintTarget.BACKGROUND);
        // Weak, so a registered entry does not keep a closed window alive.
        this.windowRef = new WeakReference<>(window);
        this.statusRole = statusRole;
        this.navRole = navRole;
    }

    /**
     * Returns {@code false} when the window is gone; failures while setting
     * the colours are logged and otherwise ignored.
     */
    @Override
    public boolean apply(@NonNull ColorPalette palette) {
        Window w = windowRef.get();
        if (w == null) return false;
        try {
            w.setStatusBarColor(palette.getColor(statusRole));
            w.setNavigationBarColor(palette.getColor(navRole));
        } catch (Exception e) {
            try { Diagnostics.w("DenChavezOutlyingKerajaankerajaanBird.apply failed: " + e.getMessage()); }
            catch (Exception ignore) { Diagnostics.w("DenChavezOutlyingKerajaankerajaanBird.apply failed"); }
            Logger.printStackTrace(e);
        }
        // A failed colour set still returns true; only a collected window gives false.
        return true;
    }
}
