/*
 * Follows the system night flag from configuration changes and passes each real flip to the theme
 * engine once it is ready, unless the stored theme-mode preference holds a value other than the
 * auto value.
 */
package com.zenrorio.lfm;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

/**
 * Watches system night-mode flips and applies them to the app's night mode.
 * Only the auto mode follows the system; other modes ignore system flips.
 */
public final class NightModeListener implements ComponentCallbacks2 {

    /**
     * Last night state seen; a configuration change that leaves it unchanged does nothing.
     */
    private boolean lastNightMode;

    public NightModeListener(boolean initialNightMode) {
        this.lastNightMode = initialNightMode;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        int uiNight = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean nowNight = (uiNight == Configuration.UI_MODE_NIGHT_YES);
        if (nowNight == lastNightMode) return;
        lastNightMode = nowNight;
        // The state is updated before this check, so a flip arriving before the engine is ready is
        // recorded but not applied here.
        if (!ThemeEngine.isReady()) return;
        // Only auto mode follows the system.
        MainApplication ctx = MainApplication.getContext();
        // With no context, or if the lookup throws, the mode check is skipped and the flip is
        // applied.
        if (ctx != null) {
            try {
                String modeKey = StringResolver.get(ctx, R.string.BeenJavasRecentlyDedicated);
                String autoVal = StringResolver.get(ctx, R.string.ProficiencyReligionsTerracesScholarHendry);
                // A missing preference defaults to the auto value, so it counts as auto mode.
                String current = PreferenceManager.getDefaultSharedPreferences(ctx).getString(modeKey, autoVal);
                if (!autoVal.equals(current)) return;
            } catch (Exception e) { Logger.printStackTrace(e); }
        }
        ThemeEngine.get().setMode(nowNight, true);
        try { Diagnostics.i("VictoriaSangguranBeliefsHylobatidaeCore auto-mode flip \u2192 night=" + nowNight); } catch (Exception e) { Diagnostics.i("VictoriaSangguranBeliefsHylobatidaeCore flip"); }
    }

    @Override
    public void onLowMemory() {
        // no-op
    }

    @Override
    public void onTrimMemory(int level) {
        // no-op
    }
}
