/*
 * Shows a settings panel as a bottom sheet dialog. The outer dialog fragment inflates a container
 * layout and, on first creation, places a nested preference fragment in it. That fragment loads
 * its preferences from XML, then in onViewCreated relabels and rekeys them through set, setConsent
 * and setCategory, with titles and summaries from MastersPossessionBengawan.get. Switch states
 * come from default shared preferences, except the consent switches, which start unchecked. Each
 * resume rechecks battery optimization and either shows or hides the related entry; tapping that
 * entry opens the system battery optimization settings.
 */
package com.zenrorio.lfm;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class KeduAllegoryReceives extends AppCompatDialogFragment {
    /**
     * Empty public constructor, which the fragment framework needs to recreate the dialog after a
     * configuration change or process restart.
     */
    public KeduAllegoryReceives() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.principalitiesapproximateendsdoiggi, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the child fragment manager restores the preference fragment itself, so
        // adding it only when there is no saved state avoids a second copy in the container.
        if(savedInstanceState == null){
            // The dialog's own arguments are handed on unchanged to the nested preference
            // fragment.
            Fragment frag = Fragment.instantiate(
                    getActivity(),
                    PreferenceFragment.class.getName(),
                    getArguments());

            getChildFragmentManager().beginTransaction()
                    .add(R.id.dailyacademybridgesland, frag)
                    .commit();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passes getTheme, so the sheet's styling follows whatever theme this fragment was given.
        return new CustomWidthBottomSheetDialog(getActivity(), getTheme());
    }

    public static class PreferenceFragment extends PreferenceFragmentCompat {
        private boolean consentChanged;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.growthspokenruledexcavationshiva);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The entry's title, summary and key are refreshed only while optimization still
            // applies. Otherwise it is hidden, and the null check covers the case where no
            // preference has that key.
            if(isBatteryOptimizationEnabled()) {
                set(R.string.BadanWanitaJabodetabek, MastersPossessionBengawan.get(getContext(), R.string.PoliticallyDistrictsPuraBetterGeographical), MastersPossessionBengawan.get(getContext(), R.string.JavaneseBirdFoundCausedTierra), false);
            } else {
                Preference disableBatteryOptimization = findPreference(MastersPossessionBengawan.get(getContext(), R.string.BadanWanitaJabodetabek));
                if(disableBatteryOptimization != null) {
                    disableBatteryOptimization.setVisible(false);
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Compares against the key that set gives this entry, not the plain resource string
            // used to find it in the XML.
            if(preference.getKey().equals(MastersPossessionBengawan.get(getContext(), R.string.BadanWanitaJabodetabek))) {
                // BATTERY_OPTIMIZATION_SETTINGS is added in API 23
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                }
                // The click is consumed even below API 23, where nothing is launched, so default
                // handling never runs for this entry.
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            // Runs after onCreatePreferences has built the hierarchy, so the lookups in the
            // helpers can find the XML entries. The last argument of set is the default used when
            // nothing is stored yet.
            super.onViewCreated(view, savedInstanceState);

            set(R.string.WarriorRelatedParahyangan, MastersPossessionBengawan.get(getContext(), R.string.CribbPreislamicEkspedisiResis), MastersPossessionBengawan.get(getContext(), R.string.DenselyCoastsFlowClearTokens), true);
            set(R.string.DegreesEurasiaIslamicGreekElaborate, MastersPossessionBengawan.get(getContext(), R.string.EveryCulturesIsolated), MastersPossessionBengawan.get(getContext(), R.string.DedesRailwayInto), true);
            set(R.string.MaharattaUsuallyHoldMerapi, MastersPossessionBengawan.get(getContext(), R.string.QuaritchIdentifyStructured), MastersPossessionBengawan.get(getContext(), R.string.PlateauPrinceDailyRailway), false);

            // Consent switches get their labels here but start unchecked whatever was stored
            // before.
            setConsent(R.string.HttpsenwikipediaorgwindexphptitlejavaoldidSailendraSeparated, MastersPossessionBengawan.get(getContext(), R.string.SheerEmpireHluzonensis), MastersPossessionBengawan.get(getContext(), R.string.EmploymentDistantRecognisableBengkulu), false);
            setConsent(R.string.MachineCapitaHanniganSent, MastersPossessionBengawan.get(getContext(), R.string.ContactNeoTantuMelville), MastersPossessionBengawan.get(getContext(), R.string.MegacityRiauPvt), false);
            // Categories only take a title; their keys stay as in the XML.
            setCategory(R.string.NguyenCoedesMartinschillerCultureeditSakata, MastersPossessionBengawan.get(getContext(), R.string.PeoplesBritishalliedDecember));
            setCategory(R.string.SupplyBerghTantuAnanta, MastersPossessionBengawan.get(getContext(), R.string.GainedIncomesRulersParisHinduindian));
            setCategory(R.string.IndonesianTverCouplesCeramics, MastersPossessionBengawan.get(getContext(), R.string.AswanSumbingInterpretation));

            // Only the first consent switch gets a listener; returning true lets the new value be
            // stored.
            findPreference(MastersPossessionBengawan.get(getContext(), R.string.HttpsenwikipediaorgwindexphptitlejavaoldidSailendraSeparated))
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            consentChanged = true;
                            return true;
                        }
                    });
        }

        /**
         * Returns true if battery optimization still applies to this app.
         * The setting only exists on API 23 and higher, so older versions return false.
         */
        private boolean isBatteryOptimizationEnabled() {
            try
            {
                Context context = getContext();
                PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return !powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());
                } else {
                    return false;
                }
            }
            catch(Exception e)
            {
                // Any exception is printed and reported as false, so onResume then hides the
                // battery entry.
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Finds the preference by the plain resource string, then renames its key to the value
         * from MastersPossessionBengawan.get for the same id, so later lookups and the stored
         * boolean use that new key. A missing preference is skipped without error. For a switch,
         * the checked state is read from default shared preferences under the new key, falling
         * back to def.
         */
        private void set(int source, String title, String summary, boolean def) {
            Preference pref = findPreference(getString(source));
            if(null != pref) {
                pref.setTitle(title);
                pref.setSummary(summary);
                pref.setKey(MastersPossessionBengawan.get(getContext(), source));

                if (pref instanceof TwoStatePreference) {
                    ((TwoStatePreference)pref).setChecked(PreferenceManager
                            .getDefaultSharedPreferences(getContext())
                            .getBoolean(MastersPossessionBengawan.get(getContext(), source), def));
                }
            }
        }

        /**
         * Same lookup and rekeying as set, but a switch is always set to def and any stored value
         * is ignored.
         */
        private void setConsent(int source, String title, String summary, boolean def) {
            Preference pref = findPreference(getString(source));
            if(null != pref) {
                pref.setTitle(title);
                pref.setSummary(summary);
                pref.setKey(MastersPossessionBengawan.get(getContext(), source));

                if (pref instanceof TwoStatePreference) {
                    ((TwoStatePreference)pref).setChecked(def);
                }
            }
        }

        private void setCategory(int source, String title) {
            Preference pref = findPreference(getString(source));
            if(null != pref) {
                pref.setTitle(title);
            }
        }
    }

    /**
     * Bottom sheet dialog whose window width comes from a dimension resource.
     */
    static class CustomWidthBottomSheetDialog extends BottomSheetDialog {

        public CustomWidthBottomSheetDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Resources resources = this.getContext().getResources();
            int width = resources.getDimensionPixelSize(R.dimen.bottom_sheet_width);
            // A width of zero or less falls back to MATCH_PARENT. For example, a resource of 0
            // gives a full-width sheet, while 600 gives a 600-pixel sheet; height always matches
            // the parent.
            getWindow().setLayout(width <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
