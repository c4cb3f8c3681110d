/*
 * Shows a settings row whose title ends with a short code for the stored content locale value and
 * whose summary is always shown. Clicking the row opens a dialog with three options, and the
 * option matching the stored value carries a check drawable. Tapping an option writes its value to
 * the default SharedPreferences under the cached key, closes the dialog and calls notifyChanged so
 * the row rebinds with the new code. Every string comes from resources through StringResolver,
 * loaded once into the cached fields. initStringsIfNeeded must run before currentValue or any
 * cached field is read, and both onBindViewHolder and onClick call it first.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

/**
 * Preference that lets the user pick the content locale (default / tr / en)
 * from a dialog and shows the current choice in its title.
 */
public class ContentLocalePreference extends Preference {

    /**
     * Also serves as the loaded marker: while it is null, none of the cached strings below have
     * been read yet.
     */
    private String keyCached;
    private String summaryCached;
    private String titleCached;
    private String valueDefaultCached;
    private String valueTrCached;
    private String valueEnCached;
    private String labelDefaultCached;
    private String labelTrCached;
    private String labelEnCached;
    private String shortDefaultCached;

    public ContentLocalePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public ContentLocalePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Loads the strings at most once per instance, using keyCached as the sentinel. If the key
     * resource resolved to null, every call would load all the strings again.
     */
    private void initStringsIfNeeded(Context ctx) {
        if (keyCached != null) return;
        keyCached = StringResolver.get(ctx, R.string.AreasLocalSangguranHasilProvided);
        valueDefaultCached = StringResolver.get(ctx, R.string.SeeRichSparrowMalangTatar);
        valueTrCached = StringResolver.get(ctx, R.string.TaylorIntoNotesedit);
        valueEnCached = StringResolver.get(ctx, R.string.ShavakamDaerahDiengAristocracyPrambanan);
        titleCached = StringResolver.get(ctx, R.string.PmidPartEmploymentJoshuaThat);
        summaryCached = StringResolver.get(ctx, R.string.HelpTigersHighestpointCould);
        labelDefaultCached = StringResolver.get(ctx, R.string.SisiraAnimalsSeveralCare);
        labelTrCached = StringResolver.get(ctx, R.string.DistrictsMonthsScriptureEvery);
        labelEnCached = StringResolver.get(ctx, R.string.ShotRussellWidespread);
        shortDefaultCached = StringResolver.get(ctx, R.string.PovertyGiligentengResearch);
    }

    /**
     * Returns the default option value when nothing is stored under the key, so a fresh install
     * reads as the default choice.
     */
    private String currentValue() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(keyCached, valueDefaultCached);
    }

    /**
     * Builds the title suffix: the tr and en values are shown as they are, and null or any other
     * stored value shows the short default label. For example, a stored value equal to
     * valueEnCached gives a title of the cached title followed by that value in parentheses.
     */
    private String shortCodeFor(String value) {
        if (value == null) return shortDefaultCached;
        if (value.equals(valueTrCached)) return valueTrCached;
        if (value.equals(valueEnCached)) return valueEnCached;
        return shortDefaultCached;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first so the title and summary text set below replace what it
        // wrote.
        super.onBindViewHolder(holder);
        // Failures are logged instead of thrown, so one bad bind does not crash the settings
        // screen.
        try {
            initStringsIfNeeded(getContext());

            TextView titleView = (TextView) holder.findViewById(android.R.id.title);
            if (titleView != null) {
                String code = shortCodeFor(currentValue());
                titleView.setText(titleCached + " (" + code + ")");
            }

            TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
            if (summaryView != null) {
                summaryView.setText(summaryCached);
                // The base binding hides the summary view when the preference has no summary of
                // its own, so it is made visible again here with the cached text.
                summaryView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    protected void onClick() {
        try {
            initStringsIfNeeded(getContext());
            showDialog();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private void showDialog() {
        final Context ctx = getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated with a null parent because the AlertDialog hosts the view. Each lookup below
        // may return null, and every later use checks for that.
        View dialogView = inflater.inflate(R.layout.ranksettlersrepositoriesfreshwater, null);
        ThemeEngine.tintViewTree(dialogView);

        TextView titleView = dialogView.findViewById(R.id.northwesternsignificantpersianincreasepusat);
        TextView tvDefault = dialogView.findViewById(R.id.octoberrespondedsilverethnicitiesare);
        TextView tvTr = dialogView.findViewById(R.id.resettlinggeokstatistikapproximately);
        TextView tvEn = dialogView.findViewById(R.id.speciesonlysixosing);

        if (titleView != null) titleView.setText(titleCached);
        if (tvDefault != null) tvDefault.setText(labelDefaultCached);
        if (tvTr != null) tvTr.setText(labelTrCached);
        if (tvEn != null) tvEn.setText(labelEnCached);

        // At most one row gets a check. A stored value that matches none of the three options
        // leaves every row unchecked.
        String current = currentValue();
        setChecked(tvDefault, current.equals(valueDefaultCached));
        setChecked(tvTr, current.equals(valueTrCached));
        setChecked(tvEn, current.equals(valueEnCached));

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(dialogView)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
        }

        // Bound after create() because each listener captures this dialog in order to dismiss it.
        // The short codes are only diagnostics tags, and the value written is the cached option
        // value.
        bindOption(tvDefault, valueDefaultCached, "default", dialog);
        bindOption(tvTr, valueTrCached, "tr", dialog);
        bindOption(tvEn, valueEnCached, "en", dialog);

        WindowGuard.safeShow(dialog);
    }

    private void setChecked(TextView tv, boolean checked) {
        if (tv == null) return;
        // Resource id 0 leaves the slot empty, which clears a check set earlier.
        int check = 0;
        if (checked) {
            check = R.drawable.originsnaturaliscultivationdoicurrently;
        }
        // Uses the relative end slot, so the check sits on the trailing side in right-to-left
        // layouts too.
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, check, 0);
    }

    private void bindOption(TextView tv, String value, String code, AlertDialog dialog) {
        if (tv == null) return;
        tv.setOnClickListener(v -> {
            Diagnostics.tap("ContentLocale", code);
            select(value);
            dialog.dismiss();
        });
    }

    private void select(String value) {
        try {
            Context ctx = getContext();
            if (ctx == null) return;
            // apply() updates the in-memory preferences at once, so the rebind triggered by
            // notifyChanged already reads the new value through currentValue.
            PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit().putString(keyCached, value).apply();
            Haptics.light(ctx);
            Diagnostics.i("ContentLocale selected: " + value);
            notifyChanged();
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }
    }
}
