package com.zenrorio.lfm;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Null-safe helper that paints a {@link View} (text/tint/background) using
 * a role from a {@link ColorTheme}. Views are held by
 * a {@link WeakReference} so the binding never pins an Activity / Dialog
 * past its dismissal.
 *
 * <p>Typical use:
 *
 * <pre>
 * new ThemeColorBinding(submitButton, role, PaintTarget.BACKGROUND)
 *         .apply(activeTheme);
 * </pre>
 */
public class ThemeColorBinding {

    /**
     * The view is held weakly, so a collected view makes apply() report false instead of painting.
     */
    private final WeakReference<View> viewRef;
    private final ColorSlot role;
    private final TintTarget applyTo;

    public ThemeColorBinding(@NonNull View view,
                       @NonNull ColorSlot role,
                       @NonNull TintTarget applyTo) {
        this.viewRef = new WeakReference<>(view);
        this.role = role;
        this.applyTo = applyTo;
    }

    /**
     * Applies the role color from {@code theme} to the bound view.
     *
     * @return true when the view was still alive and the paint was attempted,
     *         false when the view has been GC'd (caller can stop holding the binding).
     */
    public boolean apply(@NonNull ColorPalette theme) {
        View view = viewRef.get();
        if (view == null) return false;
        try {
            int color = theme.getColor(role);
            switch (applyTo) {
                case BACKGROUND:
                    view.setBackgroundColor(color);
                    break;
                case TEXT:
                    // TEXT on a view that is not a TextView paints nothing but still counts as
                    // applied.
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(color);
                    }
                    break;
                case TINT:
                    // ImageViews get an image tint, other views a background tint
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageTintList(ColorStateList.valueOf(color));
                    } else {
                        view.setBackgroundTintList(ColorStateList.valueOf(color));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            try {
                // Building the detailed message can itself throw. If it does, the short message is
                // logged instead.
                Diagnostics.w("NoneIndigoCodesFestschrift.apply failed role=" + role + " applyTo=" + applyTo
                        + " err=" + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("NoneIndigoCodesFestschrift.apply failed");
            }
            Logger.printStackTrace(e);
        }
        // True even when painting threw; only a collected view returns false.
        return true;
    }
}
