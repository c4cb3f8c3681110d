/*
 * Paints the status bar, the navigation bar and the host view's background so the player screen's
 * edges follow its state. Colours start from ThemeEngine fallbacks and are replaced by each
 * palette passed to apply. setExpansion, setMiniNavigation and setViewerScrim supply clamped
 * fractions. All changes end in render, which blends the colours, skips unchanged results, and
 * writes them to the window, the insets controller and InsetBackground. The window is held weakly;
 * once it is gone, render does nothing and apply returns false.
 */
package com.zenrorio.lfm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.ref.WeakReference;

/**
 * System-bar and gesture-nav coverage for the player screen, derived from the
 * same {@link ThemePalette} the rest of the app styles from.
 *
 * <p>The status bar blends from its collapsed colour to the player page colour.
 * The bottom strip blends the navigation colour towards the mini-player or banner
 * colour, then towards the ambient colour when expanded. Both are darkened by the
 * viewer scrim.
 */
final class PlayerSystemBars extends ThemeColorBinding {

    /** Which mini strip sits above the navigation bar. */
    static final int MINI_NONE = 0;
    static final int MINI_PLAYER = 1;   // mini-player colour
    static final int MINI_BANNER = 2;   // banner colour

    private final WeakReference<Window> windowRef;
    private final InsetBackground background;
    /**
     * Captured once, so the system's original contrast setting can be restored whenever the player
     * is collapsed with no mini strip showing.
     */
    private final boolean navigationContrast;

    private int statusColor;
    private int navigationColor;
    private int pageColor;
    private int ambientColor;
    /** Mini-player background colour. */
    private int miniColor;
    /** Mini-player banner background colour. */
    private int bannerColor;

    private int miniKind = MINI_NONE;
    /**
     * expansion, miniPresence and viewerScrim are all kept within 0 to 1 and used directly as
     * blend fractions.
     */
    private float expansion;
    private float miniPresence;
    private float viewerScrim;
    /**
     * Stays false until the first successful write, so the first render always writes, even when
     * the colours match the zero defaults in lastStatus and lastNavigation.
     */
    private boolean applied;
    private int lastStatus;
    private int lastNavigation;

    PlayerSystemBars(Window window, View view) {
        super(view, ColorSlot.STATUS_BAR, TintTarget.BACKGROUND);
        windowRef = new WeakReference<>(window);
        background = new InsetBackground(view);
        navigationContrast =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && window.isNavigationBarContrastEnforced();

        int primary = ContextCompat.getColor(view.getContext(),
                R.color.myPrimaryDarkColor);
        statusColor = ThemeEngine.colorOrFallback(
                ColorSlot.STATUS_BAR, primary);
        navigationColor = ThemeEngine.colorOrFallback(
                ColorSlot.NAV_BAR, Color.BLACK);
        pageColor = ThemeEngine.colorOrFallback(
                ColorSlot.PLAYER_PAGE,
                ContextCompat.getColor(view.getContext(), R.color.mySurfaceColor));
        // Unset slots inherit: ambient falls back to the page colour, and the banner colour falls
        // back to the mini-player colour.
        ambientColor = ThemeEngine.colorOrFallback(
                ColorSlot.PLAYER_AMBIENT, pageColor);
        miniColor = ThemeEngine.colorOrFallback(
                ColorSlot.MINI_PLAYER_BG,
                ContextCompat.getColor(view.getContext(), R.color.playerMiniBackground));
        bannerColor = ThemeEngine.colorOrFallback(
                ColorSlot.MINI_PLAYER_BANNER_BG, miniColor);

        // The drawable is installed before the first render, so the initial colours reach the view
        // as well as the window.
        view.setBackground(background);
        render();
    }

    @Override
    public boolean apply(@NonNull ColorPalette palette) {
        // With the window gone, the palette is ignored and the stored colours stay as they were.
        if (windowRef.get() == null) return false;
        statusColor = palette.getColor(ColorSlot.STATUS_BAR);
        navigationColor = palette.getColor(ColorSlot.NAV_BAR);
        pageColor = palette.getColor(ColorSlot.PLAYER_PAGE);
        ambientColor = palette.getColor(ColorSlot.PLAYER_AMBIENT);
        miniColor = palette.getColor(ColorSlot.MINI_PLAYER_BG);
        bannerColor = palette.getColor(ColorSlot.MINI_PLAYER_BANNER_BG);
        render();
        return true;
    }

    void setExpansion(float f) {
        // NaN becomes 0 and 1.3 becomes 1. There is no equality check here, but render's cache
        // still skips writes that would not change anything.
        float clamped = Float.isNaN(f) ? 0f : Math.max(0f, Math.min(1f, f));
        expansion = clamped;
        render();
    }

    void setMiniNavigation(int kind, float presence) {
        float clamped = Float.isNaN(presence)
                ? 0f
                : Math.max(0f, Math.min(1f, presence));
        // If nothing changed, no render happens.
        if (kind == miniKind && clamped == miniPresence) return;
        miniKind = kind;
        miniPresence = clamped;
        render();
    }

    void setViewerScrim(float fraction) {
        float clamped = Float.isNaN(fraction)
                ? 0f
                : Math.max(0f, Math.min(1f, fraction));
        if (clamped == viewerScrim) return;
        viewerScrim = clamped;
        render();
    }

    private void render() {
        Window window = windowRef.get();
        if (window == null) return;

        // A per-channel blend: expansion 0.5 lands halfway between the collapsed and page colours,
        // then a scrim of 0.4 keeps 60% of each channel by mixing towards black.
        int status = ColorUtils.blendARGB(statusColor, pageColor, expansion);
        status = ColorUtils.blendARGB(status, Color.BLACK, viewerScrim);

        // The strip counts only when a kind is set and its presence is above zero. Any kind other
        // than MINI_BANNER uses the mini-player colour.
        boolean bottomMini = miniKind != MINI_NONE && miniPresence > 0f;
        int navigation = navigationColor;
        if (bottomMini) {
            int miniNav = miniKind == MINI_BANNER ? bannerColor : miniColor;
            navigation = ColorUtils.blendARGB(navigationColor, miniNav, miniPresence);
        }
        // This step comes after the mini blend, so at expansion 1 the navigation colour is the
        // ambient colour whatever the mini strip shows.
        navigation = ColorUtils.blendARGB(navigation, ambientColor, expansion);
        navigation = ColorUtils.blendARGB(navigation, Color.BLACK, viewerScrim);

        // Avoids rewriting identical colours to the window on every setter call.
        if (applied && status == lastStatus && navigation == lastNavigation) return;

        try {
            background.setColors(status, navigation);
            window.setStatusBarColor(status);
            window.setNavigationBarColor(navigation);
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            // Above this luminance the bar counts as light and gets dark icons; at or below it,
            // light icons.
            controller.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(status) > 0.179);
            controller.setAppearanceLightNavigationBars(ColorUtils.calculateLuminance(navigation) > 0.179);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean focused = expansion > 0f || bottomMini;
                // Contrast enforcement is turned off while the player is expanded or a mini strip
                // is showing, so the system scrim does not cover these colours; otherwise the
                // captured setting comes back.
                window.setNavigationBarContrastEnforced(!focused && navigationContrast);
            }
            // The cache is updated only after every write succeeds, so a failure leaves the state
            // open for the next render to retry.
            lastStatus = status;
            lastNavigation = navigation;
            applied = true;
        } catch (Exception ex) {
            Diagnostics.w(
                    "Player system bars: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            Logger.printStackTrace(ex);
        }
    }

    /**
     * Fills its whole bounds with the status colour, then paints a band the height of the host's
     * bottom padding in the navigation colour.
     */
    private static final class InsetBackground extends Drawable {
        private final WeakReference<View> host;
        private final android.graphics.Paint paint = new android.graphics.Paint();
        private int status;
        private int navigation;

        InsetBackground(View host) {
            this.host = new WeakReference<>(host);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            paint.setColor(status);
            canvas.drawRect(getBounds(), paint);
            View view = host.get();
            // Without bottom padding, or once the host has been collected, only the status colour
            // is drawn.
            if (view != null && view.getPaddingBottom() > 0) {
                paint.setColor(navigation);
                canvas.drawRect(getBounds().left, getBounds().bottom - view.getPaddingBottom(),
                                getBounds().right, getBounds().bottom, paint);
            }
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }

        void setColors(int status, int navigation) {
            this.status = status;
            this.navigation = navigation;
            // Requests a redraw, so new colours show without a layout pass.
            invalidateSelf();
        }
    }
}
