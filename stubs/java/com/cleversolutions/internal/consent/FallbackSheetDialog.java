// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// The consent sheet used when Material components are missing: a plain dialog at the bottom of the screen.
package com.cleversolutions.internal.consent;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

class FallbackSheetDialog extends Dialog {
    public boolean dismissWithAnimation;
    private final Behavior behavior = new Behavior();

    FallbackSheetDialog(Context context) {
        super(context);
    }

    Behavior getBehavior() {
        return behavior;
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    behavior.state == 3 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.show();
    }

    @Override
    public void cancel() {
        if (behavior.hideable) super.cancel();
    }

    /** Whether the user may hide the sheet, and its state (3: expanded). */
    static final class Behavior {
        public boolean hideable = true;
        int state = 4;

        public void setState(int state) {
            this.state = state;
        }
    }
}
