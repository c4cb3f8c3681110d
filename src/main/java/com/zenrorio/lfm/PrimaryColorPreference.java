/*
 * Shows a settings row whose swatch displays the stored theme seed colour and opens a colour
 * picker when tapped. Every constructor sets the same custom layout, and each bind fills the title
 * and summary from string resources, paints the swatch and attaches the click handler. A tap finds
 * the hosting activity's fragment manager through the context chain, dismisses any open settings
 * dialog, then shows the picker. Failures during bind or tap are logged rather than thrown.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/** "Primary color" row: shows the current accent colour as a swatch and opens
 *  {@link ColorPickerDialog} on tap. */
public final class PrimaryColorPreference extends Preference {

    private static final String TAG_PICKER   = "color_picker";      // ColorPickerDialog
    /**
     * Must match the tag under which the settings dialog is shown, or openPicker will not find it
     * to dismiss.
     */
    private static final String TAG_SETTINGS_POPUP = "fragment_settings"; // settings dialog's tag

    public PrimaryColorPreference(@NonNull Context context) {
        super(context);
        init();
    }

    public PrimaryColorPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrimaryColorPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setLayoutResource(R.layout.differentharbourspreadagung);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The casts and setText calls throw if the layout lacks one of these ids; the catch logs
        // it so that binding the list goes on.
        try {
            Context context = getContext();

            TextView title   = (TextView) holder.findViewById(R.id.properatlaserectus);
            TextView summary = (TextView) holder.findViewById(R.id.papuaallusioncoastsrapidly);
            View swatch      = holder.findViewById(R.id.sakarouterather);

            title.setText(StringResolver.get(context, R.string.LegendsOffspringLocatedProgramMerely));
            summary.setText(StringResolver.get(context, R.string.WhyHluzonensisPreviouslyCitySeven));

            applySwatch(swatch, ThemeSeedPrefs.read(context));

            // The listener captures the context read at bind time and is attached again on every
            // bind.
            holder.itemView.setOnClickListener(v -> openPicker(context));
        } catch (Exception e) {
            try { Diagnostics.w("PanaitanHistoricHainanWealth.bind failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("PanaitanHistoricHainanWealth.bind failed"); }
            Logger.printStackTrace(e);
        }
    }

    private void applySwatch(@NonNull View swatch, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        float density = swatch.getResources().getDisplayMetrics().density;
        // The 2 dp ring is converted to pixels and truncated: at density 2.75 this gives (int) 5.5
        // = 5 px.
        int strokePx = (int) (2 * density);
        shape.setStroke(strokePx, 0xFF000000);
        swatch.setBackground(shape);
    }

    private void openPicker(@NonNull Context context) {
        Diagnostics.tap("Theming", "open-picker");
        try {
            FragmentManager fm = findFragmentManager(context);
            if (fm == null) return;

            // Close the underlying settings dialog before showing the picker.
            Fragment existingSettings = fm.findFragmentByTag(TAG_SETTINGS_POPUP);
            if (existingSettings instanceof DialogFragment) {
                ((DialogFragment) existingSettings).dismissAllowingStateLoss();
                // Runs the dismissal now so that the settings dialog is gone before the picker is
                // added to the same manager.
                fm.executePendingTransactions();
            }

            new ColorPickerDialog().show(fm, TAG_PICKER);
        } catch (Exception e) {
            try { Diagnostics.w("openPicker failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("openPicker failed"); }
            Logger.printStackTrace(e);
        }
    }

    /** Walks the context wrapper chain to the FragmentActivity, so the picker
     *  can be shown from a nested dialog window. */
    @Nullable
    private static FragmentManager findFragmentManager(@NonNull Context ctx) {
        Context c = ctx;
        while (c != null) {
            if (c instanceof FragmentActivity) {
                return ((FragmentActivity) c).getSupportFragmentManager();
            }
            if (c instanceof ContextWrapper) {
                Context base = ((ContextWrapper) c).getBaseContext();
                // A wrapper whose base is itself would loop forever, so the walk stops there.
                if (base == c) break;
                c = base;
            } else break;
        }
        return null;
    }
}
