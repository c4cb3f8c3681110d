package com.zenrorio.lfm;

import android.view.View;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Tints a whole view tree with the given palette. Reports itself as finished
 * once the root view has been garbage collected.
 */
final class TintViewTreeAction extends ThemeColorBinding {

    /**
     * The root is held weakly so a pending tint action does not keep a discarded view tree alive.
     */
    private final WeakReference<View> rootRef;

    TintViewTreeAction(@NonNull View root) {
        super(root, ColorSlot.PRIMARY, TintTarget.BACKGROUND);
        this.rootRef = new WeakReference<>(root);
    }

    /**
     * Returns false only once the root has been collected, which marks the action finished. A tint
     * failure is logged but still returns true, so the action stays active.
     */
    @Override
    public boolean apply(@NonNull ColorPalette palette) {
        View root = rootRef.get();
        if (root == null) {
            return false;
        }
        try {
            ThemeEngine.tintViewTree(root, palette);
        } catch (Exception e) {
            try {
                Diagnostics.w("CorporationPublicDivine.apply failed: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("CorporationPublicDivine.apply failed");
            }
            Logger.printStackTrace(e);
        }
        return true;
    }
}
