/*
 * Lets a bottom sheet hold its top at a fixed position during a back preview. A caller pins a top
 * along with the parent height seen at that moment. On each layout, the base behavior places the
 * sheet first. If the parent height has changed since pinning, the pin is dropped and the drop
 * listener runs. Otherwise, an expanded sheet is shifted back to the pinned top.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BackPreviewSheet extends FrameLayout {
    public BackPreviewSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static final class Behavior extends BottomSheetBehavior<BackPreviewSheet> {
        @Nullable private Runnable backPreviewDropListener;
        private boolean backPreviewPinned;
        private int backPreviewParentHeight;
        private int backPreviewTop;

        public Behavior(Context context, AttributeSet attrs) { super(context, attrs); }

        /**
         * Holds the sheet's top while pinned; parentHeight lets a resize drop the pin.
         */
        void pinBackPreviewTop(int top, int parentHeight) {
            // For example, pinning at 300 with parentHeight 1920 holds the top at 300 until a
            // layout sees a parent height other than 1920.
            backPreviewPinned = true; backPreviewTop = top; backPreviewParentHeight = parentHeight;
        }
        /**
         * The stored top and height are kept but only read while pinned, so a later pin overwrites
         * both.
         */
        void clearBackPreviewPin() { backPreviewPinned = false; }
        void setBackPreviewDropListener(@Nullable Runnable listener) { backPreviewDropListener = listener; }
        boolean isBackPreviewPinned() { return backPreviewPinned; }

        @Override public boolean onLayoutChild(@NonNull CoordinatorLayout parent,
                                               @NonNull BackPreviewSheet child, int layoutDirection) {
            boolean handled = super.onLayoutChild(parent, child, layoutDirection);
            // A changed parent height drops the pin and tells the listener. Listener failures are
            // only logged.
            if (backPreviewPinned && parent.getHeight() != backPreviewParentHeight) {
                // The pin is cleared before the listener runs, so the listener sees
                // isBackPreviewPinned return false.
                clearBackPreviewPin();
                Runnable listener = backPreviewDropListener;
                if (listener != null) {
                    try { listener.run(); }
                    catch (Exception failure) {
                        Diagnostics.w(
                                "EndangeredRapidlyNewfoundlandFourteenth: back preview drop listener failed: " +
                                        failure.getClass().getSimpleName() + ": " + failure.getMessage());
                        Logger.printStackTrace(failure);
                    }
                }
            } else if (backPreviewPinned && getState() == BottomSheetBehavior.STATE_EXPANDED
                    && child.getTop() != backPreviewTop) {
                // The child is shifted by the difference. For example, laid out at 120 with a
                // pinned top of 300, it moves down 180. States other than expanded keep the base
                // placement.
                ViewCompat.offsetTopAndBottom(child, backPreviewTop - child.getTop());
            }
            return handled;
        }
    }
}
