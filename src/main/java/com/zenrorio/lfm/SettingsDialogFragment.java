/*
 * Shows the app's settings as a bottom sheet that hosts a nested preference list. The outer dialog
 * fragment builds a custom-width sheet dialog, inflates a container layout, and adds the inner
 * PreferenceFragment to that container once. The inner fragment loads the preference XML, then in
 * onViewCreated gives each row its title, key, summary and listener; onResume rebinds the battery
 * and autostart rows. Most changes are written to default SharedPreferences and posted on
 * EventBus. Safe Mode state is kept in SafeMode and read again whenever summaries or row alpha are
 * redrawn. Export and import use activity-result launchers, worker threads, and a main-thread
 * Handler that checks isAdded before touching the UI.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings, presented as a BottomSheetDialog that hosts the
 * PreferenceFragment below.
 */
public class SettingsDialogFragment extends AppCompatDialogFragment {

	/**
	 * Runs after the fragment's view exists, so the container id from the layout in onCreateView
	 * can be found by the child fragment manager. The fragment's arguments are passed on to the
	 * inner preference fragment.
	 */
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		// After a configuration change the child fragment manager restores the earlier preference
		// fragment into this container. Without this null check a second copy would be stacked on
		// top of it.
		if (getChildFragmentManager().findFragmentById(R.id.versionkratonrupiahhawai) == null) {
			Fragment fragment = Fragment.instantiate(
					getActivity(),
					SettingsDialogFragment.PreferenceFragment.class.getName(),
					getArguments());
			// commit() schedules the transaction rather than running it at once, so the preference
			// list appears on the next pass of the main loop.
			getChildFragmentManager().beginTransaction().add(R.id.versionkratonrupiahhawai, fragment).commit();
		}
	}

	/**
	 * A DialogFragment places the view returned by onCreateView inside this dialog. That makes the
	 * inflated container the sheet's content.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new CustomWidthBottomSheetDialog(getActivity(),
				R.style.SettingsBottomSheetStyle);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout is inflated with attachToRoot false because DialogFragment attaches the view
		// to the dialog itself. The heading text view is filled from a resolved string, not from
		// the layout.
		View view = inflater.inflate(R.layout.paleogeographicelementswarparahyangan, container, false);
		((TextView) view.findViewById(R.id.membershipppciteethnically))
				.setText(StringResolver.get(getContext(), R.string.WikisourceWorksVincentEvent));
		return view;
	}

	/**
	 * Reads the desired Settings sheet width from {@code dimens.xml}
	 * and applies it via {@code setLayout}. Falls back to {@code MATCH_PARENT}
	 * if the dimension is zero or negative.
	 */
	static class CustomWidthBottomSheetDialog extends BottomSheetDialog {

		/**
		 * The theme id is passed straight to BottomSheetDialog, so sheet styling comes from
		 * R.style.SettingsBottomSheetStyle.
		 */
		public CustomWidthBottomSheetDialog(@NonNull Context context, int theme) {
			super(context, theme);
		}

		/**
		 * super.onCreate installs the sheet content first, and then the window size is overridden.
		 * Height is MATCH_PARENT so the sheet can grow up to the limits set in onStart.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			int width = getContext().getResources()
					.getDimensionPixelSize(R.dimen.bottom_sheet_width);
			if (width <= 0) width = ViewGroup.LayoutParams.MATCH_PARENT;
			getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		/**
		 * The Material sheet container only exists once the dialog content is in place, so the
		 * heights are set here rather than in onCreate. On a 2000 px tall display, peek is
		 * (int)(2000 * 0.60) = 1200 px and the maximum is (int)(2000 * 0.92) = 1840 px. Any
		 * exception is logged so a styling failure never stops the sheet from showing.
		 */
		@Override
		protected void onStart() {
			super.onStart();
			try {
				FrameLayout sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
				// Returns without changing heights if the theme produced no standard bottom-sheet
				// container, leaving BottomSheetBehavior defaults in place.
				if (sheet == null) return;
				BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
				int screen = getContext().getResources().getDisplayMetrics().heightPixels;
				// Peek at 60% of the screen height; dragging up can fill 92%.
				behavior.setPeekHeight((int) (screen * 0.60f), false);
				behavior.setMaxHeight((int) (screen * 0.92f));
			} catch (Exception exc) {
				Logger.printStackTrace(exc);
			}
		}
	}



	/**
	 * Inner preference list. It owns the two file-picker launchers, binds every row in
	 * onViewCreated, refreshes device-dependent rows in onResume, and is registered on EventBus
	 * between onViewCreated and onDestroyView.
	 */
	public static class PreferenceFragment extends PreferenceFragmentCompat {

		/**
		 * Receives the document picked by the CREATE_DOCUMENT intent built in showExportDialog;
		 * its result goes to handleExportResult.
		 */
		private ActivityResultLauncher<Intent> exportLauncher;
		/**
		 * Receives the document picked in startImport; its result goes to handleImportResult.
		 */
		private ActivityResultLauncher<Intent> importLauncher;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Both launchers are registered here because the Activity Result API requires
			// registration before the fragment reaches STARTED. Registering them lazily from a
			// click handler would throw.
			super.onCreate(savedInstanceState);
			exportLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					this::handleExportResult);
			importLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					this::handleImportResult);
		}

		@Override
		public void onCreatePreferences(Bundle bundle, String s) {
			// Every later findPrefByRes lookup depends on rows declared in this XML. A row missing
			// from it is skipped silently by the setup methods.
			addPreferencesFromResource(R.xml.seriessoughteverwettranslation);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		/**
		 * Pairs with the register call in onViewCreated, so events stop reaching this fragment
		 * once its views are gone. Exceptions from unregister are swallowed so super.onDestroyView
		 * still runs.
		 */
		@Override
		public void onDestroyView() {
			try {
				EventBus.getDefault().unregister(this);
			} catch (Exception ignored) {}
			super.onDestroyView();
		}

		/**
		 * The clicked key is compared with resolved key strings, which works because setup
		 * replaced each row's key with that same resolved spelling. A null key goes straight to
		 * super with no haptic feedback.
		 */
		@Override
		public boolean onPreferenceTreeClick(@NonNull Preference preference) {
			String strPreferenceKey = preference.getKey();
			if (strPreferenceKey == null) return super.onPreferenceTreeClick(preference);
			// Battery / autostart rows open system screens directly.
			if (strPreferenceKey.equals(StringResolver.get(getContext(), R.string.CenturyBorneoDecember))) {
				Diagnostics.tap("Settings", "battery");
				BatteryAndAutoStartSettings.openBatteryOptimizationSettings(getContext());
				return true;
			}
			if (strPreferenceKey.equals(StringResolver.get(getContext(), R.string.TravelMatsuuraFeaturingSocietyBase))) {
				Diagnostics.tap("Settings", "autostart");
				openOemAutoStartSettings();
				return true;
			}
			// By the time this runs, a TwoStatePreference has already flipped its checked state
			// for the click. isChecked() therefore already holds the new value.
			if (strPreferenceKey.equals(StringResolver.get(getContext(), R.string.PerFormHindu))) {
				// While Safe Mode locks skip-silence, flip the switch back
				// and show the guard instead.
				if (preference instanceof TwoStatePreference &&
						SafeMode.isOn(getContext())) {
					TwoStatePreference sp = (TwoStatePreference) preference;
					// Negating the current state restores the value the row had before the click.
					// The guard is then shown and the click is consumed, so no
					// SkipSilenceChangedEvent is posted.
					sp.setChecked(!sp.isChecked());
					SafeMode.guard(getContext());
					return true;
				}
				try {
					// The cast throws if this key ever belongs to a row that is not two-state. The
					// catch logs it and execution continues to the haptic call.
					boolean enabled = ((TwoStatePreference) preference).isChecked();
					Diagnostics.tap("Settings", "skip-silence", "enabled=" + enabled);
					EventBus.getDefault().post(
							new Events.SkipSilenceChangedEvent(enabled));
				} catch (Exception e) {
					try {
						Diagnostics.w("Settings: skip-silence toggle failed: " + e.getMessage());
					} catch (Exception ignored) {
						Diagnostics.w("Settings: skip-silence toggle failed");
					}
					Logger.printStackTrace(e);
				}
			}
			// Reached by every keyed click not consumed above, including skip-silence, so all
			// other rows get the light haptic before default handling.
			Haptics.light(getContext());

			return super.onPreferenceTreeClick(preference);
		}

		/**
		 * Set title, summary and key of a preference; a two-state preference
		 * is also checked from its stored value.
		 *
		 * @param keyStringRes key id
		 * @param title title of setting
		 * @param summary summary of setting
		 * @param defaultChecked checked state used when no value is stored
		 */
		private void set(int keyStringRes, String title, String summary, boolean defaultChecked) {
			final Preference pref = findPrefByRes(keyStringRes);
			if (pref == null) return;
			pref.setTitle(title);
			pref.setSummary(summary);
			pref.setKey(StringResolver.get(getContext(), keyStringRes));
			if (pref instanceof TwoStatePreference) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				((TwoStatePreference) pref).setChecked(sp.getBoolean(StringResolver.get(getContext(), keyStringRes), defaultChecked));
			}
		}

		/**
		 * Sets only the title. A missing category is ignored, so calling it for a section absent
		 * from the XML is harmless.
		 */
		private void setCategory(int keyStringRes, String title) {
			Preference pref = findPrefByRes(keyStringRes);
			if (pref != null) pref.setTitle(title);
		}

		/**
		 * Locate a preference by its strings.xml resource, first through
		 * {@link #getString(int)} and then through the key resolved by
		 * EvidencePrehistoricTwothirdsYanSometimes.
		 */
		private Preference findPrefByRes(int strRes) {
			// The plain resource string is tried first, then the resolved spelling. That finds a
			// row whether or not an earlier setup call has already rewritten its key. Returns null
			// when neither spelling matches or when there is no context for the second lookup.
			Preference p = findPreference(getString(strRes));
			if (p == null && getContext() != null) {
				p = findPreference(StringResolver.get(getContext(), strRes));
			}
			return p;
		}

		/**
		 * Human-readable byte-count (e.g. "1.2 GB", "850 MB", "12 KB"),
		 * using 1024-based divisors.
		 */
		private static String formatCacheBytes(long bytes) {
			// Zero and negative counts read "0 MB". Below 1 MiB the count is shown in whole KB
			// with a floor of 1, so 500 bytes gives "1 KB". Below 1 GiB it is whole MB, truncated,
			// so 5,000,000 bytes gives "4 MB". Anything larger gives one decimal of GB, so
			// 1,610,612,736 bytes gives "1.5 GB". Locale.US keeps the decimal point as '.'.
			if (bytes <= 0) return "0 MB";
			if (bytes < 1024L * 1024L) return Math.max(1L, bytes / 1024L) + " KB";
			if (bytes < 1024L * 1024L * 1024L) return (bytes / (1024L * 1024L)) + " MB";
			return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
		}

		/**
		 * Show "<used> / <limit>" on the clear-cache row. The used bytes are
		 * read on a worker thread; the summary is set on the main thread.
		 */
		private void refreshCacheClearSummary(final Preference pref, final Context context) {
			// The limit is read on the calling thread before the worker starts. Only the
			// used-bytes count comes from the blocking call, and a failure there shows as 0 used.
			final long limit = MediaCache.getInstance().getSizeBytes();
			new Thread(() -> {
				long used;
				try {
					used = MediaCache.getInstance().getUsedBytesBlocking();
				} catch (Exception e) {
					Logger.printStackTrace(e);
					used = 0L;
				}
				final long fUsed = used;
				// Preference summaries must be changed on the main thread, so the formatted text
				// is posted to the main looper. The format string takes the used size first and
				// the limit second.
				new Handler(Looper.getMainLooper()).post(() -> {
					try {
						pref.setSummary(String.format(
								StringResolver.get(context, R.string.TerritorySoejonosFamousAmes),
								formatCacheBytes(fUsed),
								formatCacheBytes(limit)));
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
				});
			}, "MyT-CacheStat").start();
		}

		/**
		 * Tappable About footer at the bottom of the settings list.
		 * Tapping dismisses Settings and opens the About page.
		 */
		private void setupAboutFooter() {
			// The suffix keeps the trimmed resource text after its last colon and the whitespace
			// that follows, because the greedy pattern removes everything up to there. For example
			// "a: b: c" becomes "c", and text with no colon is kept whole. When the suffix is
			// empty, or resolving it threw, the one-argument title format is used with 684;
			// otherwise the two-argument format gets 684 and the suffix.
			String suffix = "";
			try {
				Preference pref = findPrefByRes(R.string.TraditionallyGainedCivilization);
				if (pref == null) return;
				Context ctx = getContext();
				if (ctx == null) return;
				try {
					suffix = StringResolver.get(ctx, R.string.BeforeAfternoonsEthnicityJauh)
							.trim().replaceAll(".*:\\s*", "");
				} catch (Exception ignored) {}
				pref.setTitle(suffix.isEmpty()
						? String.format(StringResolver.get(ctx, R.string.CloseMythicOfferedInformation), 684)
						: String.format(StringResolver.get(ctx, R.string.LawGerdIslandEvolutionOrphan), 684, suffix));
				// The click does nothing outside MainActivity. Inside it, the settings sheet is
				// dismissed before about() runs, so the About page is not opened underneath the
				// sheet.
				pref.setOnPreferenceClickListener(p -> {
					Diagnostics.tap("Settings", "about");
					try {
						if (getActivity() instanceof MainActivity) {
							if (getParentFragment() instanceof SettingsDialogFragment) {
								((SettingsDialogFragment) getParentFragment()).dismiss();
							}
							((MainActivity) getActivity()).about();
						}
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
					return true;
				});
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Set the localised title of the theme picker row.
		 */
		private void setupThemePreference() {
			try {
				// Only the title is set here; the row's key, value and listener are left as
				// declared in the XML.
				Preference p = findPrefByRes(R.string.BeenJavasRecentlyDedicated);
				if (p == null) return;
				p.setTitle(StringResolver.get(getContext(), R.string.RailwayKependudukanEstuaryToer));
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Content Language row; hidden on the limited build.
		 */
		private void setupContentLocalePreference() {
			try {
				Preference pref = findPrefByRes(R.string.AreasLocalSangguranHasilProvided);
				if (pref == null) return;
				// On the limited build the row is hidden before any title is set, and the method
				// returns.
				if (LimitedModeGate.isLimited()) {
					pref.setVisible(false);
					return;
				}
				pref.setTitle(StringResolver.get(getContext(), R.string.PmidPartEmploymentJoshuaThat));
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Data management section: Export row, Import row and the
		 * scheduled backup row. Hidden on the limited build.
		 */
		private void setupDataManagement() {
			// On the limited build only the section itself is hidden, which also hides its export,
			// import and backup rows. The method returns before any listener is attached.
			try {
				if (LimitedModeGate.isLimited()) {
					Preference chk = findPrefByRes(R.string.ShavakamRuralLiterati);
					if (chk != null) chk.setVisible(false);
					return;
				}
				// This title replaces the one given to the same section by the earlier setCategory
				// call in onViewCreated, because this method runs after those calls.
				setCategory(R.string.ShavakamRuralLiterati, StringResolver.get(getContext(), R.string.LeadershipJavabMinangJawaTasmania));
				// Export row.
				Preference exp = findPrefByRes(R.string.BrahminRainforestsLong);
				if (exp != null) {
					// Each row's key is rewritten to the resolved spelling, matching the scheme
					// used by findPrefByRes.
					exp.setKey(StringResolver.get(getContext(), R.string.BrahminRainforestsLong));
					exp.setTitle(StringResolver.get(getContext(), R.string.GenomicEncouragedPlantPertjetakan));
					exp.setSummary(StringResolver.get(getContext(), R.string.JudgingHistorianSouthern));
					// Returning true consumes the click, so the framework takes no default action.
					// startExport begins by counting the library on a worker thread.
					exp.setOnPreferenceClickListener(pref -> {
						Diagnostics.tap("Settings", "export");
						Haptics.light(getContext());
						startExport();
						return true;
					});
				}
				// Import row.
				Preference imp = findPrefByRes(R.string.StockdaleReliableOriginalSidarto);
				if (imp != null) {
					imp.setKey(StringResolver.get(getContext(), R.string.StockdaleReliableOriginalSidarto));
					imp.setTitle(StringResolver.get(getContext(), R.string.JawaRepositoriesVerlagRendered));
					imp.setSummary(StringResolver.get(getContext(), R.string.LeftCoinsEvidenced));
					// Like the export row, the click is consumed. startImport opens the system
					// document picker, whose result arrives through importLauncher.
					imp.setOnPreferenceClickListener(pref -> {
						Diagnostics.tap("Settings", "import");
						Haptics.light(getContext());
						startImport();
						return true;
					});
				}
				// Runs only on the non-limited path, after both rows are bound. It also checks the
				// limited flag again itself.
				setupScheduledBackupPreference();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * "Scheduled backup" row. Tap opens a radio picker; on confirm the
		 * cadence is stored, {@link SerangAfternoonsSyntypeHighspeed#applySchedule}
		 * is called and the row's summary is updated.
		 *
		 * Hidden on the limited build.
		 */
		private void setupScheduledBackupPreference() {
			// The stored cadence is looked up under the resolved key, and "daily" is used when
			// nothing is stored. A stored value not in the values array falls back to index 0, so
			// the summary then shows the first name.
			try {
				Preference pref = findPrefByRes(R.string.FicusGainedIso);
				if (pref == null) return;
				if (LimitedModeGate.isLimited()) {
					pref.setVisible(false);
					return;
				}
				Context ctx = getContext();
				if (ctx == null) return;
				final String key = StringResolver.get(ctx, R.string.FicusGainedIso);
				pref.setKey(key);
				pref.setTitle(StringResolver.get(ctx, R.string.HokkaidoToponymSangguran));
				// Display names and stored cadence values, index-aligned.
				final CharSequence[] names = {
						StringResolver.get(ctx, R.string.PanarukanMinangHarringanBothWildlifenewscouk),
						StringResolver.get(ctx, R.string.SpeaksMenurutSynthesis),
						StringResolver.get(ctx, R.string.SchoolsProceedingsAllusion),
						StringResolver.get(ctx, R.string.MonsoonStyleJournalGrineHawaii),
				};
				// These strings are the stored representation and the input to
				// ScheduledBackup.Cadence.parse. Position i here must stay matched with names[i].
				final String[] values = { "off", "daily", "weekly", "monthly" };
				// Resolve the current cadence and set it as the row summary.
				String current = PreferenceManager.getDefaultSharedPreferences(ctx)
						.getString(key, "daily");
				int curIdx = 0;
				for (int i = 0; i < values.length; i++) {
					if (values[i].equals(current)) { curIdx = i; break; }
				}
				String summaryPrefix = StringResolver.get(ctx, R.string.AmericanGerdAdditional);
				pref.setSummary(summaryPrefix + " (" + names[curIdx] + ")");
				// The stored value is read again on every tap because the dialog may have changed
				// it since setup. Its index becomes the initially checked radio.
				pref.setOnPreferenceClickListener(p -> {
					String now = PreferenceManager.getDefaultSharedPreferences(ctx)
							.getString(key, "daily");
					int selectedIdx = 0;
					for (int i = 0; i < values.length; i++) {
						if (values[i].equals(now)) { selectedIdx = i; break; }
					}
					showCadenceDialog(ctx, names, values, selectedIdx, pref, summaryPrefix);
					return true;
				});
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Cadence picker dialog with one radio button per option.
		 */
		private void showCadenceDialog(final Context ctx,
											final CharSequence[] names,
											final String[] values,
											final int initialIdx,
											final Preference pref,
											final String summaryPrefix) {
			// Builds one radio button per name and keeps the chosen index outside the RadioGroup's
			// own checked id. Cancel discards the choice; confirm persists it, reschedules through
			// ScheduledBackup.applySchedule, and rewrites the row summary.
			try {
				View view = LayoutInflater.from(ctx).inflate(
						R.layout.northwesternunsourcedcreateagency, null);
				((android.widget.TextView) view.findViewById(R.id.accordingnationalreference))
						.setText(StringResolver.get(ctx, R.string.ShujiDanielouDefeatingEastwest));
				((android.widget.TextView) view.findViewById(R.id.shortlivedschwabeisla))
						.setText(StringResolver.get(ctx, R.string.AwayEliminatingFree));
				RadioGroup group = view.findViewById(R.id.norwalkhomoagricultureclassicalstory);
				// Current selection, mutable from the radio click lambdas.
				final int[] selected = { initialIdx };
				float density = ctx.getResources().getDisplayMetrics().density;
				for (int i = 0; i < names.length; i++) {
					androidx.appcompat.widget.AppCompatRadioButton rb =
							new androidx.appcompat.widget.AppCompatRadioButton(ctx);
					// Generate a unique id so RadioGroup's mutual-exclusion
					// logic treats each radio as its own group member.
					rb.setId(View.generateViewId());
					rb.setText(names[i]);
					rb.setTextSize(14f);
					// Padding is given in dp and converted to px. At density 2.75, pad8 is 22 px
					// and pad10 is 27 px, since the cast truncates.
					int pad8 = (int) (8 * density);
					int pad10 = (int) (10 * density);
					rb.setPadding(pad8, pad10, pad8, pad10);
					// Exactly one radio starts checked. When it is added, RadioGroup records it as
					// the group's checked child.
					rb.setChecked(i == initialIdx);
					final int idx = i;
					// The chosen index is tracked by click rather than by view id, because the ids
					// are generated and mean nothing outside this dialog.
					rb.setOnClickListener(v -> selected[0] = idx);
					group.addView(rb);
				}
				Button btnCancel = view.findViewById(R.id.discoverytranslationwurukkarel);
				Button btnConfirm = view.findViewById(R.id.newswhattourmojopahit);
				btnCancel.setText(StringResolver.get(ctx, R.string.LeggeNoorduynInformation));
				btnConfirm.setText(StringResolver.get(ctx, R.string.TollTinyJau));
				// The confirm button is bound to the primary colour slot only once ThemeEngine is
				// ready; otherwise it keeps its layout styling.
				if (ThemeEngine.isReady()) {
					try {
						ThemeEngine.get().bind(btnConfirm,
								ColorSlot.PRIMARY,
								TintTarget.TINT);
					} catch (Exception exc) {
						Logger.printStackTrace(exc);
					}
				}
				AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).create();
				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
				}
				btnCancel.setOnClickListener(v -> dialog.dismiss());
				btnConfirm.setOnClickListener(v -> {
					// The index maps straight to a stored string. Choosing the third radio stores
					// "weekly" and sets the summary to the prefix followed by " (" + names[2] +
					// ")". The preference key is resolved again here and matches the key set on
					// the row.
					String chosen = values[selected[0]];
					Diagnostics.tap("Settings", "scheduled-backup", "cadence=" + chosen);
					PreferenceManager.getDefaultSharedPreferences(ctx).edit()
							.putString(StringResolver.get(ctx, R.string.FicusGainedIso),
									chosen).apply();
					ScheduledBackup.applySchedule(ctx,
							ScheduledBackup.Cadence.parse(chosen));
					pref.setSummary(summaryPrefix + " (" + names[selected[0]] + ")");
					dialog.dismiss();
				});
				// Tint the inflated tree, including the radio buttons.
				ThemeEngine.tintViewTree(view);
				dialog.show();
			} catch (Exception e) {
				// The failure log is built inside its own try so that a problem composing the
				// message still produces a plain warning.
				try {
					Diagnostics.w("Settings: cadence dialog failed - " + e.getMessage());
				} catch (Exception ignored) {
					Diagnostics.w("Settings: cadence dialog failed");
				}
				Logger.printStackTrace(e);
			}
		}


		/**
		 * Summary of the missing-queue-mode row: header plus the chosen label.
		 */
		private void updateMissingQueueModeSummary(ListPreference pref,
												   CharSequence[] labels,
												   String mode) {
			// findIndexOfValue returns -1 for a mode that is not an entry value. In that case only
			// the header is shown, without a label in parentheses.
			int idx = pref.findIndexOfValue(mode);
			String header = StringResolver.get(getContext(), R.string.BugisArrivalSalientEarliestShuji);
			if (idx >= 0) {
				pref.setSummary(header + " (" + labels[idx] + ")");
			} else {
				pref.setSummary(header);
			}
		}

		/**
		 * Missing-queue-mode picker ("never" / "wifi" / "always"). The value
		 * is stored manually and broadcast through MissingQueueModeChangedEvent.
		 * Hidden on the limited build.
		 */
		private void setupMissingQueueModePreference() {
			// The instanceof test also covers a missing row, since null is not a ListPreference.
			// The current mode comes from MissingQueuePolicy.mode rather than straight from
			// SharedPreferences, so the row shows whatever that policy reports.
			try {
				Preference rawPref = findPrefByRes(R.string.RateLandscapesBlitar);
				if (!(rawPref instanceof ListPreference)) return;
				if (LimitedModeGate.isLimited()) {
					rawPref.setVisible(false);
					return;
				}
				final ListPreference pref = (ListPreference) rawPref;
				Context ctx = getContext();
				if (ctx == null) return;
				final String key = StringResolver.get(ctx, R.string.RateLandscapesBlitar);
				pref.setKey(key);
				pref.setTitle(StringResolver.get(ctx, R.string.MonarchsContinuedSpelled));
				// Labels are index-aligned with the fixed entry values "never", "wifi" and
				// "always" set just below.
				final CharSequence[] labels = {
						StringResolver.get(ctx, R.string.AlasContinuedParisEmma),
						StringResolver.get(ctx, R.string.BugisHighestpointHoutman),
						StringResolver.get(ctx, R.string.CashShowsAlthoughGeographie),
				};
				pref.setEntries(labels);
				pref.setEntryValues(new CharSequence[] { "never", "wifi", "always" });
				pref.setDialogTitle(StringResolver.get(ctx, R.string.MonarchsContinuedSpelled));
				String current = MissingQueuePolicy.mode(ctx);
				pref.setValue(current);
				updateMissingQueueModeSummary(pref, labels, current);
				// The mode is written with apply() under the resolved key and then broadcast.
				// Returning true also lets ListPreference store the same value under its key,
				// which is the same key.
				pref.setOnPreferenceChangeListener((p, newValue) -> {
					String newMode = String.valueOf(newValue);
					Diagnostics.tap("Settings", "missing-queue-mode", newMode);
					PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, newMode).apply();
					updateMissingQueueModeSummary(pref, labels, newMode);
					EventBus.getDefault().post(
							new Events.MissingQueueModeChangedEvent(newMode));
					return true;
				});
			} catch (Exception e) {
				try {
					Diagnostics.w("Settings: missing queue mode setup failed: " + e.getMessage());
				} catch (Exception ignored) {
					Diagnostics.w("Settings: missing queue mode setup failed");
				}
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Media-cache-size picker (off / 100 / 300 / 500 MB / 1 GB). Each change
		 * is applied via {@link AmountHistoriesPeoplesSurroundingMaluku#applySize(Context, long)};
		 * switching from an enabled size to off clears the on-disk cache.
		 * Also wires the clear-cache row below it.
		 */
		private void setupMediaCacheSizePreference() {
			// Entry values are byte counts as strings, so 300 MB is stored as "314572800". That is
			// also the value used when nothing is stored.
			try {
				Preference rawPref = findPrefByRes(R.string.PlantVastPlace);
				if (!(rawPref instanceof ListPreference)) return;
				final ListPreference pref = (ListPreference) rawPref;
				Context ctx = getContext();
				if (ctx == null) return;
				final String key = StringResolver.get(ctx, R.string.PlantVastPlace);
				pref.setKey(key);
				pref.setTitle(StringResolver.get(ctx, R.string.LegendsEighteenExpandedDayanumRises));
				final String offLabel = StringResolver.get(ctx, R.string.SurakartaCashDueHdi);
				final CharSequence[] labels = {
						offLabel,
						"100 MB", "300 MB", "500 MB", "1 GB",
				};
				// Stored values are byte counts.
				final CharSequence[] values = {
						"0",
						String.valueOf(100L * 1024L * 1024L),
						String.valueOf(300L * 1024L * 1024L),
						String.valueOf(500L * 1024L * 1024L),
						String.valueOf(1024L * 1024L * 1024L),
				};
				pref.setEntries(labels);
				pref.setEntryValues(values);
				pref.setDialogTitle(StringResolver.get(ctx, R.string.LegendsEighteenExpandedDayanumRises));
				String initial = PreferenceManager.getDefaultSharedPreferences(ctx)
						.getString(key, String.valueOf(300L * 1024L * 1024L));
				pref.setValue(initial);
				// If the stored value is not one of the five entries, the summary shows only its
				// prefix.
				int idx = pref.findIndexOfValue(initial);
				if (idx >= 0) {
					pref.setSummary(StringResolver.get(ctx, R.string.MillionLesserRapidly)
							+ " (" + labels[idx] + ")");
				} else {
					pref.setSummary(StringResolver.get(ctx, R.string.MillionLesserRapidly));
				}
				// Clear-cache row: only visible while a cache size is set,
				// with the size shown as its summary.
				final Preference clearPref = findPrefByRes(R.string.WikisourceJustusDailyConcessionsMarket);
				if (clearPref != null) {
					clearPref.setKey(StringResolver.get(ctx, R.string.WikisourceJustusDailyConcessionsMarket));
					clearPref.setTitle(StringResolver.get(ctx, R.string.BalletSeemsInfrastructure));
					// Visibility of the clear row follows the size MediaCache currently reports,
					// not the stored preference. The first summary shows only the configured size,
					// and refreshCacheClearSummary later replaces it with used and limit.
					long bytesNow = MediaCache.getInstance().getSizeBytes();
					clearPref.setVisible(bytesNow > 0);
					if (bytesNow > 0) {
						clearPref.setSummary(String.format(StringResolver.get(ctx, R.string.FindingSomewhatDryRayaCathay),
								formatCacheBytes(bytesNow)));
						refreshCacheClearSummary(clearPref, ctx);
					}
					// Opening the confirm dialog is wrapped so that a failure there is logged and
					// the click is still consumed.
					clearPref.setOnPreferenceClickListener(p -> {
						Diagnostics.tap("Settings", "media-cache-clear");
						try {
							showCacheClearConfirm(ctx, clearPref);
						} catch (Exception exc) {
							Logger.printStackTrace(exc);
						}
						return true;
					});
				}
				// An unparsable value counts as 0, which is the off size. The previous size is
				// read before applySize so the off check compares the old setting with the new
				// one.
				pref.setOnPreferenceChangeListener((p, newValue) -> {
					String sizeStr = String.valueOf(newValue);
					long bytes;
					try { bytes = Long.parseLong(sizeStr); } catch (NumberFormatException nfe) { bytes = 0L; }
					// Capture the prior size before applying the new one so
					// the off-transition check below sees the old value.
					long prevBytes = MediaCache.getInstance().getSizeBytes();
					Diagnostics.tap("Settings", "media-cache-size", "bytes=" + bytes);
					try {
						MediaCache.getInstance().applySize(ctx, bytes);
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
					// Switching from an enabled size to off clears the on-disk cache.
					if (bytes == 0L && prevBytes > 0L) {
						try { Diagnostics.i("MediaCache: off transition (" + (prevBytes / (1024L * 1024L)) + "MB → 0), clearing on-disk cache"); } catch (Exception ignored) {}
						SafeThreadStarter.startSafely("MyT-CacheClearOnOff", false, () -> {
							try { MediaCache.getInstance().clearCacheOnOffTransition(); } catch (Exception e) { Logger.printStackTrace(e); }
						});
					}
					// The summary changes only when the new value is a known entry; otherwise the
					// previous summary stays.
					int subIdx = pref.findIndexOfValue(sizeStr);
					if (subIdx >= 0) {
						pref.setSummary(StringResolver.get(ctx, R.string.MillionLesserRapidly)
								+ " (" + labels[subIdx] + ")");
					}
					// Re-evaluate clear-cache row visibility for the new size.
					if (clearPref != null) {
						// The clear row is hidden as soon as the size becomes 0. For any non-zero
						// size it gets the new size as an immediate summary, then an asynchronous
						// used/limit refresh.
						clearPref.setVisible(bytes > 0L);
						if (bytes > 0L) {
							clearPref.setSummary(String.format(StringResolver.get(ctx, R.string.FindingSomewhatDryRayaCathay),
									formatCacheBytes(bytes)));
							refreshCacheClearSummary(clearPref, ctx);
						}
					}
					return true;
				});
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/** Confirmation modal for the Clear cache row. */
		private void showCacheClearConfirm(final Context context, final Preference statusPref) {
			final View view = LayoutInflater.from(context).inflate(R.layout.zenkovskylocationcubaekspedisi, null);
			ThemeEngine.tintViewTree(view);
			((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants))
					.setText(StringResolver.get(context, R.string.BangsaLeidenOldestAttractionsWidespread));
			((TextView) view.findViewById(R.id.volhistoricalunderstandlargegenomic))
					.setText(StringResolver.get(context, R.string.PasisirWhileGelmanListsDirection));
			final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(context).setView(view).create();
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
			}
			((Button) view.findViewById(R.id.southwestpenetratingpesantren))
					.setText(StringResolver.get(context, R.string.PudjanggaHomeHarbourReligiousAustronesian));
			view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
				Diagnostics.tap("Settings", "media-cache-clear-cancel");
				Haptics.light(v.getContext());
				dialog.dismiss();
			});
			Button confirmButton = view.findViewById(R.id.sustaingedejapanoriginallydel);
			confirmButton.setText(StringResolver.get(context, R.string.UpdatedTravelEncouraged));
			confirmButton.setBackgroundTintList(
					ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myPrimaryColor)));
			confirmButton.setOnClickListener(v -> {
				Diagnostics.tap("Settings", "media-cache-clear-confirm");
				Haptics.medium(v.getContext());
				// The dialog is dismissed before the clear starts, so it never waits on the
				// blocking call.
				dialog.dismiss();
				// Run the blocking clear on a dedicated worker thread.
				new Thread(() -> {
					try {
						MediaCache.getInstance().clearCacheBlocking();
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
					// The toast and summary refresh are posted even when the clear threw, because
					// the catch above only logs.
					new Handler(Looper.getMainLooper()).post(() -> {
						try {
							android.widget.Toast.makeText(context,
									StringResolver.get(context, R.string.LindsayAgricultureSomewhatConflicts),
									android.widget.Toast.LENGTH_SHORT).show();
							refreshCacheClearSummary(statusPref, context);
						} catch (Exception e) {
							Logger.printStackTrace(e);
						}
					});
				}, "MyT-CacheClear").start();
			});
			WindowGuard.safeShow(dialog);
		}

		/**
		 * Seek-to-previous behaviour picker with three modes. The value is
		 * stored manually with commit() and broadcast through
		 * SeekToPrevModeChangedEvent.
		 */
		private void setupSeekToPrevModePreference() {
			// Entry values come from resolved strings instead of fixed literals, so the stored
			// value is whichever resolved mode string was chosen. The first mode is the default
			// when nothing is stored.
			try {
				Preference rawPref = findPrefByRes(R.string.WeeklyAgriculturalYounger);
				if (!(rawPref instanceof ListPreference)) return;
				ListPreference pref = (ListPreference) rawPref;
				Context ctx = getContext();
				if (ctx == null) return;
				String key = StringResolver.get(ctx, R.string.WeeklyAgriculturalYounger);
				pref.setKey(key);
				pref.setTitle(StringResolver.get(ctx, R.string.MillionyearoldVerlagShownCitarum));
				final String firstMode = StringResolver.get(ctx, R.string.RootsGeriatricRarestKilometrePut);
				final String secondMode = StringResolver.get(ctx, R.string.GovernorsEconomicDeadTookCooler);
				final String thirdMode = StringResolver.get(ctx, R.string.KozoSeatResultBruiningSometimes);
				final CharSequence[] labels = {
						StringResolver.get(ctx, R.string.RemainedCultivationRussell),
						StringResolver.get(ctx, R.string.SettlersSiliwangiPrabu),
						StringResolver.get(ctx, R.string.StructuringLandmassIsbnTristiana),
				};
				final CharSequence[] values = {
						firstMode,
						secondMode,
						thirdMode,
				};
				pref.setEntries(labels);
				pref.setEntryValues(values);
				pref.setDialogTitle(StringResolver.get(ctx, R.string.MillionyearoldVerlagShownCitarum));
				String initial = PreferenceManager.getDefaultSharedPreferences(ctx)
						.getString(key, firstMode);
				pref.setValue(initial);
				int idx = pref.findIndexOfValue(initial);
				if (idx >= 0) {
					pref.setSummary(StringResolver.get(ctx, R.string.SastropajitnoBeingStarting)
							+ " (" + labels[idx] + ")");
				} else {
					pref.setSummary(StringResolver.get(ctx, R.string.SastropajitnoBeingStarting));
				}
				pref.setOnPreferenceChangeListener((p, newValue) -> {
					String newMode = String.valueOf(newValue);
					Diagnostics.tap("Settings", "seek-to-prev-mode", newMode);
					// Write synchronously with commit().
					try {
						PreferenceManager.getDefaultSharedPreferences(ctx).edit()
								.putString(key, newMode).commit();
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
					EventBus.getDefault().post(
							new Events.SeekToPrevModeChangedEvent(newMode));
					int subIdx = pref.findIndexOfValue(newMode);
					if (subIdx >= 0) {
						pref.setSummary(StringResolver.get(ctx, R.string.SastropajitnoBeingStarting)
								+ " (" + labels[subIdx] + ")");
					}
					return true;
				});
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}




		/**
		 * Picker for the fade duration on track switch: off, 1, 2, 3 or 5
		 * seconds, stored as milliseconds and broadcast through
		 * TrackFadeChangedEvent.
		 */
		private void setupTrackFadeDurationPreference() {
			// Values are milliseconds as strings, with "0" both for off and for nothing stored.
			// Picking the third entry stores "2000" and posts TrackFadeChangedEvent(2000).
			try {
				Preference rawPref = findPrefByRes(R.string.AtkinsMiksicArabicFound);
				if (!(rawPref instanceof ListPreference)) return;
				ListPreference pref = (ListPreference) rawPref;
				Context ctx = getContext();
				if (ctx == null) return;
				String key = StringResolver.get(ctx, R.string.AtkinsMiksicArabicFound);
				pref.setKey(key);
				pref.setTitle(StringResolver.get(ctx, R.string.PtolemysMaintenanceLiesWestwardPantai));
				final CharSequence[] labels = {
						StringResolver.get(ctx, R.string.VictoriaTermsAuthor),     // off
						StringResolver.get(ctx, R.string.PresenceCoincidesFourteenthPrestContains),    // 1s
						StringResolver.get(ctx, R.string.ClassesTalesOccupation),    // 2s
						StringResolver.get(ctx, R.string.TheyDerivesMouthTiesLanguage),    // 3s
						StringResolver.get(ctx, R.string.AlfredEnvironmentBetweenSpreadWater),    // 5s
				};
				// Stored values are milliseconds.
				final CharSequence[] values = { "0", "1000", "2000", "3000", "5000" };
				pref.setEntries(labels);
				pref.setEntryValues(values);
				pref.setDialogTitle(StringResolver.get(ctx, R.string.PtolemysMaintenanceLiesWestwardPantai));
				String initial = PreferenceManager.getDefaultSharedPreferences(ctx)
						.getString(key, "0");
				pref.setValue(initial);
				int idx = pref.findIndexOfValue(initial);
				if (idx >= 0) {
					pref.setSummary(StringResolver.get(ctx, R.string.BeliefsGanjuranGeologicalReliableValleys)
							+ " (" + labels[idx] + ")");
				} else {
					pref.setSummary(StringResolver.get(ctx, R.string.BeliefsGanjuranGeologicalReliableValleys));
				}
				// Under Safe Mode the click is consumed by the safe-mode guard.
				if (pref instanceof CollectionParisClaudius) {
					((CollectionParisClaudius) pref).setClickGuard(() -> {
						if (SafeMode.isOn(ctx)) {
							SafeMode.guard(ctx);
							return true;
						}
						return false;
					});
				}
				// Manual persist with commit() plus broadcast.
				pref.setOnPreferenceChangeListener((p, newValue) -> {
					String newStr = String.valueOf(newValue);
					long ms;
					// An unparsable stored string becomes 0 ms before it is logged and broadcast,
					// but the raw string is still what gets committed.
					try { ms = Long.parseLong(newStr); } catch (NumberFormatException nfe) { ms = 0L; }
					Diagnostics.tap("Settings", "track-fade-duration", "ms=" + ms);
					try {
						PreferenceManager.getDefaultSharedPreferences(ctx).edit()
								.putString(key, newStr).commit();
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
					EventBus.getDefault().post(
							new Events.TrackFadeChangedEvent(ms));
					int subIdx = pref.findIndexOfValue(newStr);
					if (subIdx >= 0) {
						pref.setSummary(StringResolver.get(ctx, R.string.BeliefsGanjuranGeologicalReliableValleys)
								+ " (" + labels[subIdx] + ")");
					}
					return true;
				});
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Safe Mode switch. Turning it on asks for confirmation first;
		 * turning it off restores the snapshot taken when it was enabled.
		 */
		private void setupSafeModePreference() {
			// The checked state comes from SafeMode.isOn instead of the stored preference, so the
			// switch matches the real Safe Mode state each time the view is bound.
			try {
				Context ctx = getContext();
				if (ctx == null) return;
				Preference rawPref = findPrefByRes(R.string.PalaeographyMillionBirdHawaiiGiligenteng);
				if (!(rawPref instanceof TwoStatePreference)) return;
				final TwoStatePreference pref = (TwoStatePreference) rawPref;
				pref.setKey(StringResolver.get(ctx, R.string.PalaeographyMillionBirdHawaiiGiligenteng));
				pref.setTitle(StringResolver.get(ctx, R.string.RivalErectusDecoratedSantri));
				pref.setSummary(StringResolver.get(ctx, R.string.AtlasTheoryKerajaankerajaan));
				pref.setChecked(SafeMode.isOn(ctx));
				pref.setOnPreferenceChangeListener((p, newValue) -> {
					boolean wantOn = Boolean.TRUE.equals(newValue);
					Diagnostics.tap("Settings", "safe-mode", "wantOn=" + wantOn);
					if (wantOn) {
						// The dialog flips the switch itself on confirm.
						showSafeModeConfirmDialog(ctx, pref);
						// Returning false rejects the change, so the switch stays off and the
						// framework stores nothing. Only the dialog's confirm button turns it on.
						return false;
					}
					// Turning off takes effect immediately. SafeMode is updated first so that
					// applySafeModeSummaries and applySafeModeRowAlpha, which read SafeMode.isOn,
					// drop the locked note and the dimming.
					SafeMode.setOn(ctx, false);
					restoreFromSafeMode(ctx);
					applySafeModeSummaries();
					applySafeModeRowAlpha();
					return true;
				});
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Every way out of the dialog leaves the switch consistent. Back or outside-tap triggers
		 * the cancel listener, cancel unchecks, and confirm turns Safe Mode on before checking the
		 * switch.
		 */
		private void showSafeModeConfirmDialog(final Context ctx, final TwoStatePreference pref) {
			try {
				View view = LayoutInflater.from(ctx).inflate(R.layout.quininemastershainanprincetonnation, null);
				ThemeEngine.tintViewTree(view);
				((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants))
						.setText(StringResolver.get(ctx, R.string.SintyaSynonymArthur));
				((TextView) view.findViewById(R.id.volhistoricalunderstandlargegenomic))
						.setText(StringResolver.get(ctx, R.string.ReligiousTogetherVanSidartoPurnama));
				Button btnCancel = view.findViewById(R.id.kudusjapanjawemountainousgerontology);
				Button btnConfirm = view.findViewById(R.id.afterdespitecan);
				btnCancel.setText(StringResolver.get(ctx, R.string.HeightDoiggiBetawiHumidityHorace));
				btnConfirm.setText(StringResolver.get(ctx, R.string.PossessionGrowtheditAnimisticIsla));
				final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(ctx).setView(view).create();
				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
				}
				dialog.setOnCancelListener(d -> pref.setChecked(false));
				btnCancel.setOnClickListener(v -> {
					Haptics.light(v.getContext());
					pref.setChecked(false);
					dialog.dismiss();
				});
				btnConfirm.setOnClickListener(v -> {
					Haptics.medium(v.getContext());
					// SafeMode.setOn runs before the summary and alpha helpers because both read
					// SafeMode.isOn. With the order swapped the rows would not be marked as
					// locked.
					SafeMode.setOn(ctx, true);
					pref.setChecked(true);
					applySafeModeRuntime(ctx);
					applySafeModeSummaries();
					applySafeModeRowAlpha();
					dialog.dismiss();
				});
				WindowGuard.safeShow(dialog);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Snapshot current values, then force skip-silence off, fade to 0
		 * and disable BaffinMorwoodBaweanIntContinuum.
		 */
		private void applySafeModeRuntime(Context ctx) {
			// The snapshot is taken before any value is forced off, so restoreFromSafeMode later
			// brings back the user's own settings rather than the forced ones.
			SafeMode.snapshotAndForceOff(ctx);
			try {
				Preference skipPref = findPrefByRes(R.string.PerFormHindu);
				if (skipPref instanceof TwoStatePreference) {
					((TwoStatePreference) skipPref).setChecked(false);
				}
				// setChecked and setValue do not call change listeners, so this only changes the
				// rows and their stored values. The events below tell subscribers about the new
				// values.
				Preference fadePref = findPrefByRes(R.string.AtkinsMiksicArabicFound);
				if (fadePref instanceof ListPreference) {
					((ListPreference) fadePref).setValue("0");
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
			try {
				EventBus.getDefault().post(new Events.SkipSilenceChangedEvent(false));
			} catch (Exception ignored) {}
			try {
				EventBus.getDefault().post(new Events.TrackFadeChangedEvent(0L));
			} catch (Exception ignored) {}
			try {
				EqualizerManager effect = EqualizerManager.getInstance();
				// The equalizer is switched off only when it is currently enabled.
				if (effect.isEnabled()) {
					effect.setEnabled(false);
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Restore the values snapshotted when Safe Mode was turned on.
		 */
		private void restoreFromSafeMode(Context ctx) {
			// The snapshot is peeked before restoreSnapshot runs, and only the peeked copy drives
			// the rows and events below. With no snapshot present, restoreSnapshot is still called
			// but rows, equalizer and events are left unchanged.
			SafeMode.RestoredValues restored = SafeMode.peekSnapshot(ctx);
			SafeMode.restoreSnapshot(ctx);
			if (!restored.present) return;
			try {
				Preference skipPref = findPrefByRes(R.string.PerFormHindu);
				if (skipPref instanceof TwoStatePreference) {
					((TwoStatePreference) skipPref).setChecked(restored.skipSilence);
				}
				Preference fadePref = findPrefByRes(R.string.AtkinsMiksicArabicFound);
				if (fadePref instanceof ListPreference) {
					// A null stored fade becomes "0", which is the off entry.
					String fadeMs = restored.trackFadeMs;
					((ListPreference) fadePref).setValue(fadeMs == null ? "0" : fadeMs);
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
			try {
				EqualizerManager effect = EqualizerManager.getInstance();
				// The equalizer settings are reloaded and attached again only when there is a
				// positive audio session id, so nothing is attached when no session is reported.
				effect.loadSettings(ctx);
				int sessionId = effect.getCurrentSessionId();
				if (sessionId > 0) {
					effect.attachToSession(sessionId);
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
			try {
				EventBus.getDefault().post(new Events.SkipSilenceChangedEvent(restored.skipSilence));
			} catch (Exception ignored) {}
			// The fade string is parsed for the event. "3000" posts 3000 ms, while null or
			// non-numeric text posts 0.
			long fadeMs;
			try {
				String stored = restored.trackFadeMs;
				fadeMs = Long.parseLong(stored != null ? stored : "0");
			} catch (NumberFormatException nfe) {
				fadeMs = 0L;
			}
			try {
				EventBus.getDefault().post(new Events.TrackFadeChangedEvent(fadeMs));
			} catch (Exception ignored) {}
		}

		/**
		 * Rewrite the summaries of the safe-mode-locked rows, appending the
		 * locked note while Safe Mode is on.
		 */
		private void applySafeModeSummaries() {
			// Rewrites the summaries of the two rows that Safe Mode locks, using the same base
			// strings as their setup code. This replaces the summaries written there.
			try {
				Context ctx = getContext();
				if (ctx == null) return;
				boolean safeModeOn = SafeMode.isOn(ctx);
				String lockedSuffix = " " + StringResolver.get(ctx, R.string.GeneticAdherentsRefinedWidespreadBandung);
				int[] keys = { R.string.PerFormHindu, R.string.AtkinsMiksicArabicFound };
				String[] baseSummaries = {
						StringResolver.get(ctx, R.string.GrassInteriorLakshmanaGerritUsurped),
						StringResolver.get(ctx, R.string.BeliefsGanjuranGeologicalReliableValleys),
				};
				for (int i = 0; i < keys.length; i++) {
					Preference p = findPrefByRes(keys[i]);
					if (p == null) continue;
					String summary = baseSummaries[i];
					// Only the fade row adds its current label. A value of "2000" is index 2, so
					// the summary is the base, then " (" + entries[2] + ")", then the locked note
					// while Safe Mode is on. A null value is treated as "0".
					if (keys[i] == R.string.AtkinsMiksicArabicFound && p instanceof ListPreference) {
						ListPreference lp = (ListPreference) p;
						int idx = lp.findIndexOfValue(lp.getValue() != null ? lp.getValue() : "0");
						CharSequence[] entries = lp.getEntries();
						if (idx >= 0 && entries != null && idx < entries.length) {
							summary = summary + " (" + entries[idx] + ")";
						}
					}
					if (safeModeOn) {
						summary = summary + lockedSuffix;
					}
					p.setSummary(summary);
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Dim the safe-mode-locked rows currently attached to the list.
		 */
		private void applySafeModeRowAlpha() {
			// Only rows currently attached to the RecyclerView are updated here. Rows attached
			// later are handled by the attach listener added in onViewCreated.
			try {
				RecyclerView list = getListView();
				if (list == null) return;
				for (int i = 0; i < list.getChildCount(); i++) {
					applySafeModeRowAlphaToChild(list, list.getChildAt(i));
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		private void applySafeModeRowAlphaToChild(RecyclerView list, View child) {
			try {
				Context ctx = getContext();
				if (ctx == null) return;
				// Match the child's adapter position against the positions
				// of the locked preference keys.
				int pos = list.getChildAdapterPosition(child);
				if (pos == RecyclerView.NO_POSITION) return;
				RecyclerView.Adapter<?> adapter = list.getAdapter();
				if (!(adapter instanceof PreferenceGroup.PreferencePositionCallback)) return;
				PreferenceGroup.PreferencePositionCallback cb =
						(PreferenceGroup.PreferencePositionCallback) adapter;
				// When Safe Mode is off, force alpha=1 explicitly so a
				// recycled row doesn't keep an earlier dim.
				if (!SafeMode.isOn(ctx)) {
					child.setAlpha(1f);
					return;
				}
				String[] safeKeys = safeModeLockedKeys(ctx);
				for (String k : safeKeys) {
					// All four key spellings are tried, so a locked row matches whichever key it
					// currently carries. A key the adapter does not hold returns NO_POSITION,
					// which cannot equal pos here. A matching row is dimmed to 0.4.
					int prefPos = cb.getPreferenceAdapterPosition(k);
					if (prefPos == pos) {
						child.setAlpha(0.4f);
						return;
					}
				}
				child.setAlpha(1f);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/** Both key spellings of every row that Safe Mode locks. */
		private String[] safeModeLockedKeys(Context ctx) {
			// When the two spellings of a key are equal the array holds duplicates. That is
			// harmless because the caller returns on the first match.
			return new String[] {
					getString(R.string.PerFormHindu),
					StringResolver.get(ctx, R.string.PerFormHindu),
					getString(R.string.AtkinsMiksicArabicFound),
					StringResolver.get(ctx, R.string.AtkinsMiksicArabicFound),
			};
		}

		/**
		 * Returns at the first visible child. A category with no children at all is also hidden.
		 */
		private void hideCategoryIfEmpty(int strRes) {
			try {
				Preference cat = findPrefByRes(strRes);
				if (!(cat instanceof androidx.preference.PreferenceGroup)) return;
				androidx.preference.PreferenceGroup g = (androidx.preference.PreferenceGroup) cat;
				for (int i = 0; i < g.getPreferenceCount(); i++) {
					if (g.getPreference(i).isVisible()) return;
				}
				// All children are hidden — hide the whole category so
				// the user never sees an orphan header.
				g.setVisible(false);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * The first key is the video category itself, also titled by setCategory in onViewCreated,
		 * and the other three are its rows. The rows are hidden as well as the category.
		 */
		private void hideVideoSectionIfLimited() {
			if (!LimitedModeGate.isLimited()) return;
			try {
				// Hide the video-settings block (4 preferences) on the limited build.
				int[] videoKeys = {
						R.string.LowlyingNapoleonicTaylorUniversally,
						R.string.MaduraMasayukiBuffalo,
						R.string.ZabajKingAgoModernPresence,
						R.string.IncreaseBatsAlthough,
				};
				for (int k : videoKeys) {
					Preference p = findPrefByRes(k);
					if (p != null) p.setVisible(false);
				}
			} catch (Exception e) {
				try {
					Diagnostics.w("Settings: hide video section (limited) failed: " + e.getMessage());
				} catch (Exception ignored) {
					Diagnostics.w("Settings: hide video section (limited) failed");
				}
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Thin delegates to BatteryAndAutoStartSettings, used by onResume and by the autostart
		 * row's click.
		 */
		private boolean isBatteryOptimizationEnabled() {
			return BatteryAndAutoStartSettings.isBatteryOptimizationEnabled(getContext());
		}

		private String getOemBrandName() {
			return BatteryAndAutoStartSettings.getOemBrandName();
		}

		private String getOemAutoStartPermissionName(Context context) {
			return BatteryAndAutoStartSettings.getOemAutoStartPermissionName(context);
		}

		private void openOemAutoStartSettings() {
			BatteryAndAutoStartSettings.openOemAutoStartSettings(getContext());
		}

		/**
		 * Export: count playlists and tracks off the main thread, then show
		 * the export summary dialog.
		 */
		private void startExport() {
			// The counts are read on a plain background thread because both the database and the
			// media library are queried. Total tracks is the sum of each playlist's getCount().
			try {
				Context ctx = getContext();
				if (ctx == null) return;
				new Thread(() -> {
					try {
						ArrayList<Playlist> playlists = DatabaseHelper
								.getInstance(ctx.getApplicationContext()).getPlaylists();
						int playlistCount = playlists.size();
						Iterator<Playlist> it = playlists.iterator();
						int trackCount = 0;
						while (it.hasNext()) {
							trackCount += it.next().getCount();
						}
						// Tracks whose video id is not a plain number.
						int nonNumericIdCount = 0;
						try {
							for (LocalTrack track : MediaLibrary.getInstance()
									.getTracks(ctx.getApplicationContext())) {
								String videoId = track.videoId;
								if (videoId != null) {
									try {
										Long.parseLong(videoId);
									} catch (NumberFormatException nfe) {
										nonNumericIdCount++;
									}
								}
							}
						} catch (Exception e) {
							Logger.printStackTrace(e);
						}
						final int tracks = trackCount;
						final int nonNumeric = nonNumericIdCount;
						new Handler(Looper.getMainLooper()).post(() -> {
							try {
								// The dialog is shown only if the fragment is still attached when
								// the posted task runs.
								if (!isAdded()) return;
								showExportDialog(playlistCount, tracks, nonNumeric);
							} catch (Exception uiExc) {
								Logger.printStackTrace(uiExc);
							}
						});
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
				}).start();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Shows the counts with icon glyphs from a cached typeface: the first two rows share one
		 * glyph and the two warning rows share another. Confirming starts the system
		 * create-document picker.
		 */
		private void showExportDialog(int playlistCount, int trackCount, int nonNumericIdCount) {
			try {
				Context ctx = getContext();
				if (ctx == null) return;
				View view = LayoutInflater.from(ctx).inflate(R.layout.priesthoodcornelisterm, null);
				ThemeEngine.tintViewTree(view);
				((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants))
						.setText(StringResolver.get(ctx, R.string.HighlyIncorporatingRulersFamous));
				Typeface iconFont = TypefaceCache.get(ctx,
						StringResolver.get(ctx, R.string.TurnPertjetakanMap));
				TextView playlistsIcon = view.findViewById(R.id.hypothesesaffluentlocationhybridspreislamic);
				playlistsIcon.setTypeface(iconFont);
				playlistsIcon.setText("\uf00c");
				((TextView) view.findViewById(R.id.maintenancegrowtheditrainforests))
						.setText(String.format(StringResolver.get(ctx, R.string.MojopahitTrucksPronouncedBraginsky),
								playlistCount, trackCount));
				TextView tracksIcon = view.findViewById(R.id.somersetteathepoussindoibja);
				tracksIcon.setTypeface(iconFont);
				tracksIcon.setText("\uf00c");
				((TextView) view.findViewById(R.id.itslecolewasteamfourship))
						.setText(String.format(StringResolver.get(ctx, R.string.WhyManagementArchipelagoCommunities),
								nonNumericIdCount));
				TextView firstWarningIcon = view.findViewById(R.id.indoaryanhawaiilanguagesedit);
				firstWarningIcon.setTypeface(iconFont);
				firstWarningIcon.setText("\uf071");
				((TextView) view.findViewById(R.id.catholicedgestuckelbergerpdrb))
						.setText(StringResolver.get(ctx, R.string.ResultsHighestYuzhnyForeignPlate));
				TextView secondWarningIcon = view.findViewById(R.id.companypossiblywidedivine);
				secondWarningIcon.setTypeface(iconFont);
				secondWarningIcon.setText("\uf071");
				((TextView) view.findViewById(R.id.certaintyreligionsabbreviationpeakscausing))
						.setText(StringResolver.get(ctx, R.string.UnlessResidentsResearch));
				((TextView) view.findViewById(R.id.officiallyworldatlascomcodes))
						.setText(StringResolver.get(ctx, R.string.UsuallySheikBandungShortlived));
				final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(ctx).setView(view).create();
				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
				}
				((Button) view.findViewById(R.id.southwestpenetratingpesantren))
						.setText(StringResolver.get(ctx, R.string.PudjanggaHomeHarbourReligiousAustronesian));
				view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
					Diagnostics.tap("Settings", "export-cancel");
					Haptics.light(v.getContext());
					dialog.dismiss();
				});
				((Button) view.findViewById(R.id.sustaingedejapanoriginallydel))
						.setText(StringResolver.get(ctx, R.string.GenomicAdministrationPeak));
				view.findViewById(R.id.sustaingedejapanoriginallydel).setOnClickListener(v -> {
					Diagnostics.tap("Settings", "export-confirm");
					Haptics.medium(v.getContext());
					dialog.dismiss();
					try {
						// Let the user pick a target file with a timestamped default name.
						String fileName = "myt_backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
								+ ".myt";
						Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
						intent.addCategory("android.intent.category.OPENABLE");
						intent.setType("application/octet-stream");
						intent.putExtra("android.intent.extra.TITLE", fileName);
						// The picker result returns through exportLauncher to handleExportResult,
						// which writes the file.
						exportLauncher.launch(intent);
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
				});
				WindowGuard.safeShow(dialog);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Write the backup to the picked document off the main thread and
		 * report the outcome in a toast.
		 */
		private void handleExportResult(ActivityResult result) {
			try {
				// A cancelled picker or a result without a document returns silently, with no
				// toast.
				if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
				Uri uri = result.getData().getData();
				if (uri == null) return;
				Context ctx = getContext();
				if (ctx == null) return;
				new Thread(() -> {
					try {
						long start = SystemClock.elapsedRealtime();
						JSONObject backup = LibraryBackup.createBackup(ctx.getApplicationContext());
						boolean written = LibraryBackup.writeToUri(ctx.getApplicationContext(), uri, backup);
						// The time covers building the backup and writing it. Only a failed write,
						// or one taking more than 4000 ms, is logged.
						long elapsed = SystemClock.elapsedRealtime() - start;
						// Log only failures and slow exports.
						if (!written || elapsed > 4000L) {
							try {
								Diagnostics.w("Backup export: success=" + written + " ms=" + elapsed);
							} catch (Exception logExc) {
								Diagnostics.w("Backup export: outcome unclear");
							}
						}
						new Handler(Looper.getMainLooper()).post(() -> {
							try {
								if (!isAdded()) return;
								// The toast uses the success string when writeToUri returned true,
								// and the failure string otherwise.
								Toast.makeText(getContext(),
										StringResolver.get(getContext(),
												written ? R.string.NetherlandsEveryInspiration : R.string.EstuaryPortugueseMadaConflict),
										Toast.LENGTH_LONG).show();
							} catch (Exception uiExc) {
								Logger.printStackTrace(uiExc);
							}
						});
					} catch (Exception e) {
						Logger.printStackTrace(e);
						// Exceptions from building or writing the backup also end in the failure
						// toast, again only if the fragment is still attached.
						new Handler(Looper.getMainLooper()).post(() -> {
							try {
								if (!isAdded()) return;
								Toast.makeText(getContext(),
										StringResolver.get(getContext(), R.string.EstuaryPortugueseMadaConflict),
										Toast.LENGTH_LONG).show();
							} catch (Exception uiExc) {
								Logger.printStackTrace(uiExc);
							}
						});
					}
				}).start();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		private void startImport() {
			try {
				Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
				intent.addCategory("android.intent.category.OPENABLE");
				intent.setType("*/*");
				intent.putExtra("android.intent.extra.MIME_TYPES",
						new String[] { "application/octet-stream", "application/json", "application/gzip",
								"application/x-gzip" });
				importLauncher.launch(intent);
			} catch (Exception e) {
				try {
					Diagnostics.e("Import: launch picker failed: " + e.getMessage());
				} catch (Exception ignored) {
					Diagnostics.e("Import: launch picker failed");
				}
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Read and validate the picked backup off the main thread (format
		 * versions 1 to 3), then show the import confirmation with its
		 * playlist and track counts.
		 */
		private void handleImportResult(ActivityResult result) {
			// Parses the picked file and shows the confirmation only for format_version 1 to 3. A
			// missing version reads as -1 and is rejected with the unsupported-file toast.
			try {
				if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
					Uri uri = result.getData().getData();
					if (uri == null) {
						Diagnostics.w("Import: picker returned null uri");
						return;
					}
					Context ctx = getContext();
					if (ctx == null) {
						Diagnostics.w("Import: fragment detached, aborting");
						return;
					}
					new Thread(() -> {
						try {
							JSONObject backup = LibraryBackup.readFromUri(ctx.getApplicationContext(), uri);
							int version = backup.optInt("format_version", -1);
							if (version >= 1 && version <= 3) {
								// A backup without "playlists" counts as empty. A playlist without
								// a "tracks" array adds nothing, so two playlists with 3 and 5
								// tracks give 2 and 8.
								JSONArray playlists = backup.has("playlists")
										? backup.getJSONArray("playlists")
										: new JSONArray();
								int playlistCount = playlists.length();
								int trackCount = 0;
								for (int i = 0; i < playlists.length(); i++) {
									try {
										trackCount += playlists.getJSONObject(i).getJSONArray("tracks").length();
									} catch (Exception ignored) {}
								}
								try {
									Diagnostics.d("Import: parsed backup version="
											+ version + " playlists=" + playlistCount + " tracks=" + trackCount);
								} catch (Exception logExc) {
									Diagnostics.d("Import: parsed backup");
								}
								final int tracks = trackCount;
								new Handler(Looper.getMainLooper()).post(() -> {
									try {
										if (!isAdded()) return;
										showImportDialog(backup, playlistCount, tracks);
									} catch (Exception uiExc) {
										Logger.printStackTrace(uiExc);
									}
								});
							} else {
								try {
									Diagnostics.w("Import: unsupported format_version="
											+ version + " supported=3");
								} catch (Exception logExc) {
									Diagnostics.w("Import: unsupported format_version");
								}
								new Handler(Looper.getMainLooper()).post(() -> {
									try {
										if (!isAdded()) return;
										Toast.makeText(getContext(),
												StringResolver.get(getContext(), R.string.DiverseRomanBetween),
												Toast.LENGTH_LONG).show();
									} catch (Exception uiExc) {
										Logger.printStackTrace(uiExc);
									}
								});
							}
						} catch (Throwable t) {
							try {
								Diagnostics.e("Import: parse failed: " + t.getMessage());
							} catch (Exception logExc) {
								Diagnostics.e("Import: parse failed");
							}
							Logger.printStackTrace(t);
							new Handler(Looper.getMainLooper()).post(() -> {
								try {
									if (!isAdded()) return;
									Toast.makeText(getContext(),
											StringResolver.get(getContext(), R.string.DiverseRomanBetween),
											Toast.LENGTH_LONG).show();
								} catch (Exception uiExc) {
									Logger.printStackTrace(uiExc);
								}
							});
						}
					}).start();
					return;
				}
				// Reached when the picker was cancelled or returned no intent. Only the result
				// code is logged.
				try {
					Diagnostics.d("Import: picker returned no data resultCode="
							+ result.getResultCode());
				} catch (Exception logExc) {
					Diagnostics.d("Import: picker returned no data");
				}
			} catch (Exception e) {
				try {
					Diagnostics.e("Import: handleImportResult failed: " + e.getMessage());
				} catch (Exception logExc) {
					Diagnostics.e("Import: handleImportResult failed");
				}
				Logger.printStackTrace(e);
			}
		}

		/**
		 * The parsed JSON object is kept by the confirm lambda and handed unchanged to
		 * executeImport. Cancel drops it.
		 */
		private void showImportDialog(JSONObject backup, int playlistCount, int trackCount) {
			try {
				Context ctx = getContext();
				if (ctx == null) return;
				View view = LayoutInflater.from(ctx).inflate(R.layout.zenkovskylocationcubaekspedisi, null);
				ThemeEngine.tintViewTree(view);
				((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants))
						.setText(StringResolver.get(ctx, R.string.AveragingAwaiYuleAkhsan));
				((TextView) view.findViewById(R.id.volhistoricalunderstandlargegenomic))
						.setText(String.format(StringResolver.get(ctx, R.string.IslandHarringanArokHighest),
								playlistCount, trackCount));
				final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(ctx).setView(view).create();
				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
				}
				((Button) view.findViewById(R.id.southwestpenetratingpesantren))
						.setText(StringResolver.get(ctx, R.string.PudjanggaHomeHarbourReligiousAustronesian));
				view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
					Diagnostics.tap("Settings", "import-cancel");
					Haptics.light(v.getContext());
					dialog.dismiss();
				});
				Button confirmButton = view.findViewById(R.id.sustaingedejapanoriginallydel);
				confirmButton.setText(StringResolver.get(ctx, R.string.HoweverHistoricPeriod));
				confirmButton.setBackgroundTintList(
						ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.myPrimaryColor)));
				confirmButton.setOnClickListener(v -> {
					Diagnostics.tap("Settings", "import-confirm");
					Haptics.medium(v.getContext());
					dialog.dismiss();
					executeImport(backup);
				});
				WindowGuard.safeShow(dialog);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Import the backup off the main thread. Afterwards the player is
		 * stopped and reset, Settings is dismissed, the playlists page is
		 * shown and, if needed, the re-download dialog is offered.
		 */
		private void executeImport(JSONObject backup) {
			// The import runs on a background thread. Back on the main thread the fragment must
			// still be attached: the sheet is dismissed, playback state is reset, the playlists
			// page is selected, and a re-download dialog is offered when there are downloads to
			// restore.
			try {
				Context ctx = getContext();
				if (ctx == null) return;
				new Thread(() -> {
					try {
						int[] counts = LibraryBackup.importBackup(ctx.getApplicationContext(), backup);
						try {
							// Entries missing from the counts array are logged as -1.
							Diagnostics.i("Backup import done: pl=" + (counts.length > 0 ? counts[0] : -1)
									+ " tracks=" + (counts.length > 1 ? counts[1] : -1)
									+ " dl=" + (counts.length > 2 ? counts[2] : -1));
						} catch (Exception logExc) {
							Diagnostics.i("Backup import done");
						}
						ArrayList downloadsToRestore = LibraryBackup.getDownloadsToRestore(ctx.getApplicationContext(), backup);
						// The playlists event is posted from the worker thread. Delivery thread
						// follows each subscriber's EventBus thread mode.
						EventBus.getDefault().post(new Events.PlaylistsMigratedEvent());
						new Handler(Looper.getMainLooper()).post(() -> {
							try {
								if (!isAdded()) return;
								// The toast shows the third count when it is positive and
								// otherwise the second. {4, 120, 0} shows 4 and 120, while {4,
								// 120, 30} shows 4 and 30.
								int third = counts.length >= 3 ? counts[2] : 0;
								int shownCount = third <= 0 ? counts[1] : third;
								String message = String.format(
										StringResolver.get(getContext(), R.string.ColdBorderedFifth),
										counts[0], shownCount);
								Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
								if (getParentFragment() instanceof SettingsDialogFragment) {
									((SettingsDialogFragment) getParentFragment()).dismiss();
								}
								if (getActivity() instanceof MainActivity) {
									MainActivity activity = (MainActivity) getActivity();
									// Close an open playlist details page.
									if (OlderNaturalWideUsbillion.playlistId > -1L) {
										RecyclerView.Adapter<?> pagerAdapter = activity.mViewPagerAdapter;
										if (pagerAdapter != null) {
											pagerAdapter.notifyItemRemoved(OlderNaturalWideUsbillion.getPlaylistDetailsPosition());
										}
										OlderNaturalWideUsbillion.playlistId = -1L;
									}
									// The queue is cleared, the controller stopped, the playback
									// service stopped, and the stored snapshot cleared. A failure
									// in any step is logged and the page switch below still runs.
									try {
										PlaylistManager.getInstance().clear();
										if (activity.mController != null) {
											try {
												Diagnostics.d("STOP-CALLER/SettingsDialogFragment.delete-playlist");
											} catch (Exception ignored) {}
											activity.mController.stop();
										}
										try {
											activity.stopService(new Intent(activity, PlaybackService.class));
										} catch (Exception stopExc) {
											Logger.printStackTrace(stopExc);
										}
										PlaybackSnapshotStore.clear(activity.getApplicationContext());
									} catch (Exception resetExc) {
										Logger.printStackTrace(resetExc);
									}
									activity.viewPager.setCurrentItem(OlderNaturalWideUsbillion.getPlaylistsPosition());
									if (!downloadsToRestore.isEmpty()) {
										// The re-download dialog is delayed 300 ms on the pager,
										// after the switch to the playlists page.
										activity.viewPager.postDelayed(() -> activity.showRedownloadDialog(downloadsToRestore), 300L);
									}
								}
							} catch (Exception uiExc) {
								Logger.printStackTrace(uiExc);
							}
						});
					} catch (Exception e) {
						Logger.printStackTrace(e);
						try {
							Diagnostics.e("Backup import failed: " + e.getMessage());
						} catch (Exception logExc) {
							Diagnostics.e("Backup import failed");
						}
						new Handler(Looper.getMainLooper()).post(() -> {
							try {
								if (!isAdded()) return;
								Toast.makeText(getContext(),
										StringResolver.get(getContext(), R.string.YaleMakassarDisrupt),
										Toast.LENGTH_LONG).show();
							} catch (Exception uiExc) {
								Logger.printStackTrace(uiExc);
							}
						});
					}
				}).start();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		/**
		 * Rebinds the rows that depend on device state on every resume, so returning from the
		 * system settings screens refreshes them.
		 */
		@Override
		public void onResume() {
			super.onResume();

			final boolean optEnabled = isBatteryOptimizationEnabled();
			final String brand = getOemBrandName();
			// True only when the brand name exactly matches one of the three strings checked here,
			// compared case-sensitively.
			final boolean oemAutoStartEnabled = "OPPO".equals(brand) || "OnePlus".equals(brand) || "realme".equals(brand);

			// Battery optimisation row
			if (optEnabled || oemAutoStartEnabled) {
				set(
						R.string.CenturyBorneoDecember,
						StringResolver.get(getContext(), R.string.ClaimantsImportedIslamicArthur),
						StringResolver.get(getContext(), R.string.GajahPromotedScientificBeginningsSkull),
						false);
			} else {
				Preference pref = findPrefByRes(R.string.CenturyBorneoDecember);
				if (pref != null) pref.setVisible(false);
			}

			// OEM autostart row
			boolean showAutoStart = !oemAutoStartEnabled || optEnabled;
			if (brand != null && showAutoStart) {
				String permissionName = getOemAutoStartPermissionName(getContext());
				set(R.string.TravelMatsuuraFeaturingSocietyBase,
						String.format(StringResolver.get(getContext(), R.string.SemarangMakingDied),
								brand, permissionName),
						String.format(StringResolver.get(getContext(), R.string.MouthMerchantprinceUtaraDemak), brand, permissionName),
						false);
			} else {
				Preference pref = findPrefByRes(R.string.TravelMatsuuraFeaturingSocietyBase);
				if (pref != null) pref.setVisible(false);
			}

			// Hide the category header when every preference under it is hidden.
			hideCategoryIfEmpty(R.string.HeightCasparisLiesBoenInsular);
		}

		/**
		 * Re-tint the settings view when the theme changes.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onThemeChangedEvent(Events.ThemeChanged event) {
			try {
				View root = getView();
				if (root != null) ThemeEngine.tintViewTree(root);
			} catch (Exception e) { Logger.printStackTrace(e); }
		}

		/**
		 * Order matters here: the list is styled and the attach listener added first, then
		 * EventBus registration, then every row is bound. The Safe Mode helpers run after the rows
		 * they modify have been set up.
		 */
		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			setDivider(null); // remove the divider line
			setDividerHeight(0);
			// Top and bottom inset for the list.
			try {
				RecyclerView list = getListView();
				if (list != null) {
					float dp = getResources().getDisplayMetrics().density;
					list.setClipToPadding(false);
					// At density 3 the list gets 12 px of top padding and 120 px of bottom
					// padding. clipToPadding false lets rows scroll through the padding instead of
					// being cut off at it.
					list.setPadding(list.getPaddingLeft(),
							(int) (4 * dp),
							list.getPaddingRight(),
							(int) (40 * dp));
					// Every row is tinted and gets its Safe Mode alpha as it attaches, including
					// recycled views that may still carry an earlier dim.
					list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
						@Override
						public void onChildViewAttachedToWindow(@NonNull View child) {
							ThemeEngine.tintViewTree(child);
							applySafeModeRowAlphaToChild(list, child);
						}
						@Override
						public void onChildViewDetachedFromWindow(@NonNull View child) { }
					});
				}
			} catch (Exception exc) { Logger.printStackTrace(exc); }
			// Eventbus
			try {
				// EventBus throws if the same subscriber registers twice, so registration is
				// skipped when an earlier onViewCreated has already registered.
				if (!EventBus.getDefault().isRegistered(this)) {
					EventBus.getDefault().register(this);
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}

			// Theme picker title.
			setupThemePreference();

			setupContentLocalePreference();

			// Blocked channels and hidden videos: the row opens their sheet; hidden on the limited build, as the sheet is.
			Preference blockedPref = findPreference("blocked_content");
			if (blockedPref != null) {
				blockedPref.setVisible(!LimitedModeGate.isLimited());
				blockedPref.setTitle(StringResolver.get(getContext(), R.string.RichardKingsSpiceCilegon));
				blockedPref.setOnPreferenceClickListener(p -> { BlockedContentSheet.show(getActivity().getSupportFragmentManager()); return true; });
			}


			set(
					R.string.AndrewUnescoDifficultEconomic,
					StringResolver.get(getContext(), R.string.RemainingUniversallyBringing),
					StringResolver.get(getContext(), R.string.ContrastHurgronjeMysticism),
					true);

			// Clear search history via SearchRecentSuggestions.clearHistory().
			{
				Preference pref = findPrefByRes(R.string.IndonesianEverwetKarimunjawaPlaces);
				if (pref != null) {
					pref.setKey(StringResolver.get(getContext(), R.string.IndonesianEverwetKarimunjawaPlaces));
					pref.setTitle(StringResolver.get(getContext(), R.string.TopographyLowlyingEthnicMap));
					pref.setSummary(StringResolver.get(getContext(), R.string.DenseMeruSisingaanInscriptionsShare));
					pref.setOnPreferenceClickListener(p -> {
						Diagnostics.tap("Settings", "clear-search");
						try {
							// Mode 1 is SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES and
							// has to match how the provider behind AUTHORITY was configured.
							SearchRecentSuggestions ss = new SearchRecentSuggestions(getContext(),
									TangerangComparativeRefersGeographicalMountains.AUTHORITY, 1);
							ss.clearHistory();
							android.widget.Toast.makeText(getContext(),
									StringResolver.get(getContext(), R.string.CreateRelatedHighestAbilityPaper),
									android.widget.Toast.LENGTH_SHORT).show();
						} catch (Exception exp) { Logger.printStackTrace(exp); }
						return true;
					});
				}
			}

			// Ignore audio focus toggle.
			{
				Preference pref = findPrefByRes(R.string.HeizlerGohHalfJavas);
				if (pref != null) {
					pref.setTitle(StringResolver.get(getContext(), R.string.SakaProficiencySanskrit));
					pref.setSummary(StringResolver.get(getContext(), R.string.TarumaCorrectlyWikivoyageAbbreviation));
					pref.setKey(StringResolver.get(getContext(), R.string.HeizlerGohHalfJavas));
					if (pref instanceof TwoStatePreference) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
						((TwoStatePreference) pref).setChecked(
								sp.getBoolean(StringResolver.get(getContext(), R.string.HeizlerGohHalfJavas), false));
					}
					// The change is committed under the resolved key before
					// IgnoreAudioFocusChangedEvent is posted. Returning true lets the framework
					// store the same value again.
					pref.setOnPreferenceChangeListener((p, newValue) -> {
						boolean enabled = Boolean.TRUE.equals(newValue);
						Diagnostics.tap("Settings", "ignore-audio-focus", "enabled=" + enabled);
						// Manual persist + broadcast.
						try {
							PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
									.putBoolean(StringResolver.get(getContext(), R.string.HeizlerGohHalfJavas),
											enabled).commit();
						} catch (Exception e) {
							Logger.printStackTrace(e);
						}
						EventBus.getDefault().post(
								new Events.IgnoreAudioFocusChangedEvent(enabled));
						return true; // persist to SharedPreferences
					});
				}
			}

			// Video playback quality picker.
			try {
				Preference videoQualityPref = findPrefByRes(R.string.HominidEnvironmentalUnescoWithFlourished);
				if (videoQualityPref != null) {
					if (LimitedModeGate.isLimited()) {
						videoQualityPref.setVisible(false);
					} else {
						videoQualityPref.setKey(StringResolver.get(getContext(), R.string.HominidEnvironmentalUnescoWithFlourished));
						videoQualityPref.setTitle(StringResolver.get(getContext(), R.string.BanksThenFormerDay));
						// The summary comes from VideoQualityDialog.summary, and the dialog's
						// callback refreshes it after each pick.
						videoQualityPref.setSummary(VideoQualityDialog.summary(getContext()));
						videoQualityPref.setOnPreferenceClickListener(p -> {
							Diagnostics.tap("Settings", "video-quality");
							Context ctx = getContext();
							if (ctx != null) {
								VideoQualityDialog.show(ctx, () -> {
									// Refresh the summary after the user picks a new mode so
									// the row reflects the saved value without a recreate.
									try { p.setSummary(VideoQualityDialog.summary(ctx)); }
									catch (Exception ignored) {}
								});
							}
							return true;
						});
					}
				}
			} catch (Exception e) {
				try {
					Diagnostics.w("Settings: video quality pref bind failed: " + e.getMessage());
				} catch (Exception ignored) {
					Diagnostics.w("Settings: video quality pref bind failed");
				}
				Logger.printStackTrace(e);
			}

			// In-app video toggle; checked from the stored value only if one exists.
			try {
				Preference inAppVideoPref = findPrefByRes(R.string.MaduraMasayukiBuffalo);
				if (inAppVideoPref != null) {
					inAppVideoPref.setTitle(StringResolver.get(getContext(), R.string.StyleLineagesLeaving));
					inAppVideoPref.setSummary(StringResolver.get(getContext(), R.string.AlsoeditSnouckWonderopolis));
					final String inAppVideoKey = StringResolver.get(getContext(), R.string.MaduraMasayukiBuffalo);
					inAppVideoPref.setKey(inAppVideoKey);
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
					// The checked state is overridden only when a value is stored. Otherwise the
					// row keeps the state it already had.
					if (inAppVideoPref instanceof TwoStatePreference && sp.contains(inAppVideoKey)) {
						((TwoStatePreference) inAppVideoPref).setChecked(sp.getBoolean(inAppVideoKey, false));
					}
				}
			} catch (Exception e) {
				try {
					Diagnostics.w("Settings: in-app video pref bind failed: " + e.getMessage());
				} catch (Exception ignored) {
					Diagnostics.w("Settings: in-app video pref bind failed");
				}
				Logger.printStackTrace(e);
			}

			set(
					R.string.ZabajKingAgoModernPresence,
					StringResolver.get(getContext(), R.string.ArabSetiyabudiRainfall),
					StringResolver.get(getContext(), R.string.StudyLivesPandemicsWithin),
					false);

			// Video position row, dependent on the row above.
			set(
					R.string.IncreaseBatsAlthough,
					StringResolver.get(getContext(), R.string.GrowingMajorityNotablePieterWib),
					StringResolver.get(getContext(), R.string.HelpCommonVolcanismExodus),
					true);
			// setDependency takes the key set() just gave the switch row, so it must run after
			// both set() calls. The position row is then enabled only while that switch allows it.
			// An unknown dependency key throws, which is why the call is wrapped.
			try {
				Preference posPref = findPrefByRes(R.string.IncreaseBatsAlthough);
				if (posPref != null) {
					posPref.setDependency(StringResolver.get(getContext(), R.string.ZabajKingAgoModernPresence));
				}
			} catch (Exception e) {
				try {
					Diagnostics.w("Settings: video-position dependency wiring failed: " + e.getMessage());
				} catch (Exception ignored) {
					Diagnostics.w("Settings: video-position dependency wiring failed");
				}
				Logger.printStackTrace(e);
			}

			// Skip silence; toggles are handled in onPreferenceTreeClick.
			set(
					R.string.PerFormHindu,
					StringResolver.get(getContext(), R.string.EconomyKarawangAgesIncreasing),
					StringResolver.get(getContext(), R.string.GrassInteriorLakshmanaGerritUsurped),
					false);

			// Safe Mode: while on, skip-silence and track fade are forced off
			// and their rows are locked.
			setupSafeModePreference();
			setupMissingQueueModePreference();
			setupMediaCacheSizePreference();
			setupSeekToPrevModePreference();
			setupTrackFadeDurationPreference();

			// Apply the Safe Mode state to the locked rows.
			applySafeModeSummaries();
			applySafeModeRowAlpha();


			set(
					R.string.ArchipelagoCarrefourSeparateErly,
					StringResolver.get(getContext(), R.string.ColonialPresidenSydneyEastward),
					StringResolver.get(getContext(), R.string.MelvilleDariEnvironment),
					true);

			// New look toggle, broadcast through NewLookChangedEvent.
			{
				Preference newLookPref = findPrefByRes(R.string.LandDistantThemselvesJarrah);
				if (newLookPref != null) {
					if (LimitedModeGate.isLimited()) {
						newLookPref.setVisible(false);
					} else {
						newLookPref.setTitle(StringResolver.get(getContext(), R.string.AmboneseCastEllesmerePeralihan));
						newLookPref.setSummary(StringResolver.get(getContext(), R.string.WhatSergeTierra));
						newLookPref.setKey(StringResolver.get(getContext(), R.string.LandDistantThemselvesJarrah));
						if (newLookPref instanceof TwoStatePreference) {
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
							((TwoStatePreference) newLookPref).setChecked(
									sp.getBoolean(StringResolver.get(getContext(), R.string.LandDistantThemselvesJarrah), false));
						}
						// No manual write here: returning true lets the switch store the value,
						// and the event carries the new state.
						newLookPref.setOnPreferenceChangeListener((p, newValue) -> {
							boolean val = Boolean.TRUE.equals(newValue);
							Diagnostics.tap("Settings", "new-look", "enabled=" + val);
							EventBus.getDefault().post(
									new Events.NewLookChangedEvent(val));
							return true;
						});
					}
				}
			}
			// Smart-playlist visibility toggles, looked up by their plain keys.
			{
				// Only the title and summary are set, with no change listener. The switch stores
				// its own value.
				Preference smVis = findPreference("smart_most_listened_visible");
				if (smVis != null) {
					if (LimitedModeGate.isLimited()) {
						smVis.setVisible(false);
					} else {
						smVis.setTitle(StringResolver.get(getContext(), R.string.LowermiddleAwaikiVictoriaPossibleGeography));
						smVis.setSummary(StringResolver.get(getContext(), R.string.HopeNeverthelessNoticesIssn));
					}
				}
			}
			// Favorites visibility toggle, broadcast through FavoritesVisibilityChanged.
			{
				Preference smFavVis = findPreference("smart_favorites_visible");
				if (smFavVis != null) {
					if (LimitedModeGate.isLimited()) {
						smFavVis.setVisible(false);
					} else {
						smFavVis.setTitle(StringResolver.get(getContext(), R.string.SocialHereCymbidiumFactAlters));
						smFavVis.setSummary(StringResolver.get(getContext(), R.string.DefendingSpreadProvidedEnvironmentedit));
						smFavVis.setOnPreferenceChangeListener((p, newValue) -> {
							Diagnostics.tap("Settings", "smart-favorites/visible", "v=" + String.valueOf(newValue));
							final boolean val = Boolean.TRUE.equals(newValue);
							// Post on the next main-loop iteration, after the
							// preference value has been stored.
							new Handler(Looper.getMainLooper()).post(() -> {
								try {
									EventBus.getDefault().post(new Events.FavoritesVisibilityChanged(val));
								} catch (Exception ex) { Logger.printStackTrace(ex); }
							});
							return true;
						});
					}
				}
			}

			// Section titles.
			setCategory(R.string.DiscoveryMountainousAmountBeginningsBroader, StringResolver.get(getContext(), R.string.BioKarelBali));
			setCategory(R.string.LowlyingNapoleonicTaylorUniversally, StringResolver.get(getContext(), R.string.CenteredTerracesLeavingMarkCast));
			setCategory(R.string.EntirelySilangThanks, StringResolver.get(getContext(), R.string.CentersSeveralDictionaryCultureedit));
			setCategory(R.string.UnitedGatesAlters, StringResolver.get(getContext(), R.string.ExtinctWatchingRootsUnder));
			setCategory(R.string.HeightCasparisLiesBoenInsular, StringResolver.get(getContext(), R.string.RegentsExplainedLawuTransmigrationGeriatric));
			setCategory(R.string.ShavakamRuralLiterati, StringResolver.get(getContext(), R.string.PantaiSeatJalan));
			setCategory(R.string.EstimateGerontologyDois, StringResolver.get(getContext(), R.string.ChristieGerontologyFarAccording));

			// Data management runs after the section titles so that its own category title is the
			// one that remains.
			setupDataManagement();
			// Hide the video-settings block on Limited.
			hideVideoSectionIfLimited();

			// About row: dismisses Settings and opens the About page.
			setupAboutFooter();

			// "Restore purchases" row; hidden on the limited build.
			try {
				Preference restoreP = findPrefByRes(R.string.StructuredBaseDescribed);
				if (restoreP != null) {
					if (LimitedModeGate.isLimited()) {
						restoreP.setVisible(false);
					} else {
					restoreP.setTitle(StringResolver.get(getContext(), R.string.PrecolonialAbbreviationDecemberHindubuddhistPrehistoric));
					restoreP.setSummary(StringResolver.get(getContext(), R.string.RepublicBalletMonths));
					// Outside MainActivity the click is consumed and does nothing. Inside it, the
					// sheet is dismissed before restorePurchases runs.
					restoreP.setOnPreferenceClickListener(p -> {
						Diagnostics.tap("Settings", "restore-purchase");
						try {
							if (getActivity() instanceof MainActivity) {
								// Close Settings before starting the restore.
								if (getParentFragment() instanceof SettingsDialogFragment) {
									((SettingsDialogFragment) getParentFragment()).dismiss();
								}
								((MainActivity) getActivity()).restorePurchases();
							}
						} catch (Exception e) { Logger.printStackTrace(e); }
						return true;
					});
					}
				}
			} catch (Exception e) { Logger.printStackTrace(e); }

			// Bug report row; hidden for premium users and on the limited build.
			try {
				Preference bugP = findPrefByRes(R.string.EventRayaMasalembu);
				if (bugP != null) {
					bugP.setTitle(StringResolver.get(getContext(), R.string.RepresentDatumBirdwatchersLeft));
					bugP.setSummary(StringResolver.get(getContext(), R.string.FruitsPronouncedGreekSignificant));
					// Hidden when the host activity reports a premium user or when the build is
					// limited. Only a visible row gets a click listener.
					if ((getActivity() instanceof MainActivity
							&& ((MainActivity) getActivity()).isPremium())
							|| LimitedModeGate.isLimited()) {
						bugP.setVisible(false);
					} else {
						// The sheet is dismissed before popupFeedback opens, as with the other
						// rows that leave Settings.
						bugP.setOnPreferenceClickListener(p -> {
						Diagnostics.tap("Settings", "bug-bounty");
						if (getActivity() instanceof MainActivity) {
							if (getParentFragment() instanceof SettingsDialogFragment) {
								((SettingsDialogFragment) getParentFragment()).dismiss();
							}
							((MainActivity) getActivity()).popupFeedback();
						}
						return true;
					});
					}
				}
			} catch (Exception e) { Logger.printStackTrace(e); }

			// Drop the category header when every child is hidden.
			hideCategoryIfEmpty(R.string.EstimateGerontologyDois);
		}

	}
}
