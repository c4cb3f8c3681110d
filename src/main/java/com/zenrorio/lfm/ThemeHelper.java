/*
 * Reads the saved theme choice and applies it as the AppCompat default night mode, then passes the
 * resulting night flag to ThemeEngine once it reports ready. The one-argument applyTheme reads the
 * choice from preferences and passes it to the two-argument form, which does the mapping. Both
 * methods log and swallow any exception instead of throwing to the caller.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

public class ThemeHelper {

    /** True while a theme change is in progress. */
    public static volatile boolean themeChangeInProgress = false;

    public static void applyTheme(Context context) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // When the key has no stored value, the default theme resource string is used, so the
            // follow-system branch runs only if that default matches neither the dark nor the
            // light string.
            String theme = sharedPreferences.getString(
                    StringResolver.get(context, R.string.pref_theme_key), StringResolver.get(context, R.string.pref_theme_default));
            applyTheme(context, theme);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    public static void applyTheme(Context context, String theme) {
        try {
            // Compared against resource strings. Any other value, including null, falls through to
            // follow-system.
            boolean isDark =
                    StringResolver.get(context, R.string.pref_theme_dark).equals(theme);
            boolean isLight =
                    StringResolver.get(context, R.string.pref_theme_light).equals(theme);

            boolean targetNight;
            if (isDark) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                targetNight = true;
            } else if (isLight) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                targetNight = false;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                // Under follow-system, the night flag comes from the context's current
                // configuration.
                int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                // For example, a uiMode of 0x21 masked with 0x30 gives 0x20, which is
                // UI_MODE_NIGHT_YES, so targetNight becomes true.
                targetNight = nightMode == Configuration.UI_MODE_NIGHT_YES;
            }
            try { Diagnostics.i("SocialThirdRichEpicPpp: applyTheme targetNight=" + targetNight); }
            catch (Exception ee) { Diagnostics.i("SocialThirdRichEpicPpp: applyTheme"); }
            // Before ThemeManager is ready, only the AppCompat night mode is changed.
            if (ThemeEngine.isReady()) {
                // The same targetNight that chose the AppCompat mode is passed here, so both stay
                // in step.
                ThemeEngine.get().setMode(targetNight, true);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }
}
