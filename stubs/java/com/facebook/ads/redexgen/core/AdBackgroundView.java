// Stand-in for Facebook Audience Network internals (not served) that the redexgen files call: a plain stand-in that lets the code run.
// The view behind an ad that shows its background image.
package com.facebook.ads.redexgen.core;

import android.view.View;

public class AdBackgroundView extends View {
    public AdBackgroundView(AdsContext context) {
        super(context);
    }
}
