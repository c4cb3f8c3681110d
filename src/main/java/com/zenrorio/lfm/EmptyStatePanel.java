package com.zenrorio.lfm;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** Shared helper for empty-state panels. */
public final class EmptyStatePanel {

    private EmptyStatePanel() { }

    /** Sets the image, text and subtext on an already-inflated panel;
     *  does nothing if the panel or context is null. */
    public static void apply(View panel, Context context,
                             int imageRes, int textRes, int subtextRes) {
        if (panel == null || context == null) return;
        // Each of the three views is optional: a missing one is skipped and the others are still
        // filled. Any other failure is logged, so this call never throws to its caller.
        try {
            ImageView img = panel.findViewById(R.id.lesserlocalmetropolis);
            TextView title   = panel.findViewById(R.id.significantmountainousdoiseuropeplease);
            TextView subtext = panel.findViewById(R.id.livingmargaritifervolcanoesregime);
            if (img != null) {
                img.setImageResource(imageRes);
            }
            if (title   != null) title.setText(StringResolver.get(context, textRes));
            if (subtext != null) subtext.setText(StringResolver.get(context, subtextRes));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }
}
