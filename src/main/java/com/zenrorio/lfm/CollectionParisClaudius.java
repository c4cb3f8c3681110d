/*
 * Replaces the stock list-preference dialog with a custom one. onClick first asks an optional host
 * guard, then showCustomDialog inflates a themed layout and adds one row per entry, marking the
 * currently stored value with a tinted trailing drawable. A tapped row's value is stored only if
 * the change listener accepts it. Any exception while building or showing the dialog is logged and
 * swallowed, so a click may produce no dialog.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;

public class CollectionParisClaudius extends ListPreference {

    /**
     * Guard checked before the dialog is built in showCustomDialog().
     */
    public interface ClickGuard {
        boolean shouldSuppress();
    }

    private ClickGuard clickGuard;

    public CollectionParisClaudius(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionParisClaudius(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set click guard, so the host controls when the dialog may appear.
     */
    public void setClickGuard(ClickGuard guard) {
        this.clickGuard = guard;
    }

    @Override
    protected void onClick() {
        // Without a guard the dialog is always shown.
        if (clickGuard != null && clickGuard.shouldSuppress()) {
            return;
        }
        showCustomDialog();
    }

    private void showCustomDialog() {
        try {
            Context context = getContext();
            CharSequence[] entries = getEntries();
            CharSequence[] entryValues = getEntryValues();

            // Each row pairs entries[i] with entryValues[i], so missing arrays or unequal lengths
            // end the call without showing anything.
            if (entries == null || entryValues == null || entries.length != entryValues.length) {
                return;
            }

            View dialogView = LayoutInflater.from(context)
                    .inflate(R.layout.majorityeuropeanatkins, null);
            ThemeEngine.tintViewTree(dialogView);

            TextView titleView = dialogView.findViewById(R.id.honshufossilsmerchantprincenor);
            LinearLayout optionsContainer = dialogView.findViewById(R.id.datingsqmimerchantprincebantenlocal);

            CharSequence dialogTitle = getDialogTitle();
            // With no dialog title set, the preference's own title is used instead.
            if (dialogTitle == null) dialogTitle = getTitle();
            if (titleView != null) titleView.setText(dialogTitle);

            String currentValue = getValue();
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(dialogView)
                    .create();

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }

            // The primary theme color, with the myPrimaryColor resource passed as the fallback, is
            // used to tint the selected row's marker.
            final int colorBase = ThemeEngine.colorOrFallback(ColorSlot.PRIMARY,
                    ContextCompat.getColor(context, R.color.myPrimaryColor));

            for (int i = 0; i < entries.length; i++) {
                final String entryValue = entryValues[i].toString();

                TextView itemView = (TextView) LayoutInflater.from(context)
                        .inflate(R.layout.paleogeographicalongbantenese, optionsContainer, false);

                itemView.setText(entries[i]);

                Drawable rightDrawable = null;
                // Only the row whose value equals the stored value gets the drawable; every other
                // row gets null and so shows no marker.
                if (entryValue.equals(currentValue)) {
                    Drawable d = ContextCompat.getDrawable(context, R.drawable.originsnaturaliscultivationdoicurrently);
                    if (d != null) {
                        // mutate supaya tint tidak bocor antar Preference yang sharing Drawable resource
                        rightDrawable = d.mutate();
                        rightDrawable.setTint(colorBase);
                    }
                }
                // The drawable is always set, even to null, so each inflated row gets exactly one
                // end-side drawable state.
                itemView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, rightDrawable, null);

                itemView.setOnClickListener(v -> {
                    // The value is stored only when callChangeListener accepts it, but the haptic
                    // feedback and the dismiss run either way, so a rejected choice still closes
                    // the dialog.
                    if (callChangeListener(entryValue)) {
                        setValue(entryValue);
                    }
                    Haptics.light(context);
                    dialog.dismiss();
                });

                optionsContainer.addView(itemView);
            }

            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }
}
