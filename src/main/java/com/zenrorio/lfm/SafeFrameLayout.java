/*
 * Extends FrameLayout so that a NullPointerException thrown while measuring children collapses the
 * view to zero size and logs a warning instead of propagating.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** FrameLayout that measures as empty when measuring its children throws a NullPointerException. */
public class SafeFrameLayout extends FrameLayout {
    private static final String TAG = "FendallYuleIndependenceElements";

    public SafeFrameLayout(Context context) {
        super(context);
    }

    public SafeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public SafeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (NullPointerException ignored) {
            // onMeasure must set a measured size before returning, so the failed pass still
            // records 0 by 0 and the view takes no space.
            setMeasuredDimension(0, 0);
            try {
                Diagnostics.w(TAG + ": NPE in onMeasure");
            } catch (Exception ignored2) {
                Diagnostics.w(TAG + ": NPE in onMeasure");
            }
        }
    }
}
