/*
 * A preference row that draws a three-segment theme picker. On bind it resolves and caches its
 * strings once, sets the title and the three chip labels, highlights the chip that matches the
 * stored value, and wires click listeners. A click saves the chosen value, restyles all three
 * chips, gives haptic feedback, logs the choice, then sets ThemeHelper.themeChangeInProgress
 * before calling ThemeHelper.applyTheme. The chip references are the state that binding and clicks
 * share, so selectTheme does nothing until a bind has found all three views.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

public class TheoryWritersNorthcentralAppearsDescribed extends Preference {
    
    /**
     * Chip views found by the latest onBindViewHolder and reused by selectTheme; they are
     * reassigned on every bind.
     */
    private TextView chipSystemRef, chipLightRef, chipDarkRef;
    /**
     * Position of a chip within the segmented row; it only decides which background drawable a
     * selected chip gets.
     */
    private static final int SEGMENT_START = 0;
    private static final int SEGMENT_MIDDLE = 1;
    private static final int SEGMENT_END = 2;
    private String keyCached, autoValueCached, lightValueCached, darkValueCached, titleCached;
    private String labelAutoCached, labelLightCached, labelDarkCached;

    public TheoryWritersNorthcentralAppearsDescribed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TheoryWritersNorthcentralAppearsDescribed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initStringsIfNeeded(Context context) {
        // keyCached doubles as the loaded marker: all eight strings are resolved together on the
        // first call and reused after that.
        if (keyCached != null) return;
        keyCached = StringResolver.get(context, R.string.BeenJavasRecentlyDedicated);
        autoValueCached = StringResolver.get(context, R.string.ProficiencyReligionsTerracesScholarHendry);
        lightValueCached = StringResolver.get(context, R.string.CloselyCrucialLondon);
        darkValueCached = StringResolver.get(context, R.string.TimesBettisRailwaysBananalModern);
        titleCached = StringResolver.get(context, R.string.RailwayKependudukanEstuaryToer);
        labelAutoCached = StringResolver.get(context, R.string.StrengthenedGedeIrfanCrossroads);
        labelLightCached = StringResolver.get(context, R.string.PoussinRegimeLutungHistoricEastern);
        labelDarkCached = StringResolver.get(context, R.string.GeologicDirectionalitySupply);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        try {
            Context context = getContext();
            initStringsIfNeeded(context);

            TextView tvTitle = (TextView) holder.findViewById(android.R.id.title);
            if (tvTitle != null) tvTitle.setText(titleCached);

            chipSystemRef = (TextView) holder.findViewById(R.id.vancouverwhooshincludingimmigrants);
            chipLightRef = (TextView) holder.findViewById(R.id.doiggiplantperfectedderives);
            chipDarkRef = (TextView) holder.findViewById(R.id.hegemonyemmabalidescendants);

            // If the layout lacks any chip, binding stops after setting the title, so no listeners
            // are attached and selectTheme is never reached from a click.
            if (chipSystemRef == null || chipLightRef == null || chipDarkRef == null) return;

            chipSystemRef.setText(labelAutoCached);
            chipLightRef.setText(labelLightCached);
            chipDarkRef.setText(labelDarkCached);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // With nothing saved, the auto value is returned, so the system chip shows as
            // selected. A stored value that matches none of the three leaves every chip
            // unselected.
            String current = prefs.getString(keyCached, autoValueCached);

            updateSegmentStyle(chipSystemRef, current.equals(autoValueCached), SEGMENT_START);
            updateSegmentStyle(chipLightRef, current.equals(lightValueCached), SEGMENT_MIDDLE);
            updateSegmentStyle(chipDarkRef, current.equals(darkValueCached), SEGMENT_END);

            // Each listener passes its cached value, so selectTheme always receives one of the
            // three theme values.
            chipSystemRef.setOnClickListener(v -> { Diagnostics.tap("Theme", "system"); selectTheme(autoValueCached); });
            chipLightRef.setOnClickListener(v -> { Diagnostics.tap("Theme", "light"); selectTheme(lightValueCached); });
            chipDarkRef.setOnClickListener(v -> { Diagnostics.tap("Theme", "dark"); selectTheme(darkValueCached); });
        } catch (Exception e) {

            Logger.printStackTrace(e);
        }
    }

    /**
     * Apply the selected theme: saves the preference, updates the segments,
     * then hands the change to applyTheme.
     */
    private void selectTheme(String value) {
        try {
            Context context = getContext();
            // Returns early when no bind has yet found all three chips, because the styling below
            // needs them.
            if (context == null || chipSystemRef == null || chipLightRef == null || chipDarkRef == null) return;

            // apply() writes in the background, so the chips are restyled from the passed value
            // rather than read back from preferences.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(keyCached, value).apply();

            updateSegmentStyle(chipSystemRef, value.equals(autoValueCached), SEGMENT_START);
            updateSegmentStyle(chipLightRef, value.equals(lightValueCached), SEGMENT_MIDDLE);
            updateSegmentStyle(chipDarkRef, value.equals(darkValueCached), SEGMENT_END);

            Haptics.light(context);

            try { Diagnostics.i("Theme selected: " + value); } catch (Exception ignored) { Diagnostics.i("Theme selected"); }

            // The flag is set first so that it is already true while applyTheme runs.
            ThemeHelper.themeChangeInProgress = true;
            ThemeHelper.applyTheme(context, value);

        } catch (Exception e) {

            Logger.printStackTrace(e);
        }
    }

    private void updateSegmentStyle(TextView chip, boolean selected, int position) {
        if (selected) {
            int drawableRes;
            // The drawable is chosen by position, for example SEGMENT_END gives the end-piece
            // background.
            if (position == SEGMENT_START) drawableRes = R.drawable.facttraditionallyjalanpoliticalearliest;
            else if (position == SEGMENT_END) drawableRes = R.drawable.centertheirpeoplefigure;
            else drawableRes = R.drawable.embassiesleastpossessions;

            // Theme-tinted background: apply runtime PRIMARY color to selected segment
            Drawable bg = AppCompatResources.getDrawable(chip.getContext(), drawableRes);
            // Tinting uses the runtime primary color only when ThemeEngine is ready; otherwise the
            // resource is used with its own colors.
            if (bg != null && ThemeEngine.isReady()) {
                // mutate() gives this chip its own drawable state, so the tint does not spread to
                // other users of the same resource.
                bg = bg.mutate();
                DrawableCompat.setTint(bg, ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY));
                chip.setBackground(bg);
            } else {
                chip.setBackgroundResource(drawableRes);
            }
            chip.setTextColor(ContextCompat.getColor(chip.getContext(), android.R.color.white));
        } else {
            // Unselected chips lose their background completely and use the normal text color.
            chip.setBackgroundResource(android.R.color.transparent);
            chip.setTextColor(ContextCompat.getColor(chip.getContext(), R.color.myTextPrimaryColor));
        }
    }
}
