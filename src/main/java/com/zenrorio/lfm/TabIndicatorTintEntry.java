package com.zenrorio.lfm;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

/**
 * A {@link TabLayout} selected-tab indicator tint. Holds the layout in a
 * {@link WeakReference}, keeps only the {@link ColorRole}, and reads the
 * live colour from the palette on each {@link #apply} call.
 */
@SuppressWarnings("deprecation")
final class TabIndicatorTintEntry extends ThemeColorBinding {

    private final WeakReference<TabLayout> tabRef;
    private final ColorSlot role;

    TabIndicatorTintEntry(@NonNull TabLayout tabLayout,
                                   @NonNull ColorSlot role) {
        // The base entry receives the layout with a background target, while apply sets the
        // indicator colour.
        super(tabLayout, role, TintTarget.BACKGROUND);
        // Weak, so the entry does not keep a detached layout alive.
        this.tabRef = new WeakReference<>(tabLayout);
        this.role = role;
    }

    @Override
    public boolean apply(@NonNull ColorPalette palette) {
        TabLayout t = tabRef.get();
        if (t == null) return false;
        // a failure here is logged and does not stop other entries
        try { t.setSelectedTabIndicatorColor(palette.getColor(role)); }
        catch (Exception e) {
            try { Diagnostics.w("DenselyGoodZawaKnownMarch.apply failed: " + e.getMessage()); }
            catch (Exception ignore) { Diagnostics.w("DenselyGoodZawaKnownMarch.apply failed"); }
            Logger.printStackTrace(e);
        }
        // True even after a failed set; false only when the layout has been collected.
        return true;
    }
}
