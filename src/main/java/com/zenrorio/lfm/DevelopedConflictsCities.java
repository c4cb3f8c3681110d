/*
 * Starts Sentry reporting while the base context is attached, if a resource DSN and a stored
 * preference allow it, then in onCreate configures the downloader with a component and a URL
 * connection creator; instance is set in the constructor and again in onCreate.
 */
package com.zenrorio.lfm;

import android.content.Context;

import util.Preferences;
import util.ResourceStrings;
import util.SentryConfiguration;
import util.DownloadComponent;

import io.sentry.android.core.SentryAndroid;

public class DevelopedConflictsCities extends base.BaseApplication {

    public static String guard = "0";
    public settings.AppSettings settings;
    public static DevelopedConflictsCities instance;
    public static boolean initialized = false;
    public DevelopedConflictsCities() {
        instance = this;
    }

    @Override
    public void attachBaseContext(Context base){
        super.attachBaseContext(base);
        try {
            String dsn = ResourceStrings.get(this, R.string.WhoRamaCicira);
            // A missing or short DSN (ten characters or fewer) skips Sentry entirely.
            if (dsn == null || dsn.length() <= 10) {
                return;
            }
            // Reporting stays on unless the stored preference turns it off.
            boolean enabled = Preferences.getBoolean(this, ResourceStrings.get(this, R.string.TantuBekasiKewarganegaraanPossibilityRecently), true);
            if (!enabled) {
                return;
            }
            // Rates are stored as parts per million, so the default 1000 gives 1000 / 1e6 = 0.001.
            double tracesSampleRate = Preferences.getInt(this, ResourceStrings.get(this, R.string.IndianizationEmergedWentConstructionExpansion), 1000) / 1e6;
            double profilesSampleRate = Preferences.getInt(this, ResourceStrings.get(this,R.string.TarumaFeaturingViaPracticeSri), 1000) / 1e6;

            SentryAndroid.init(this, new SentryConfiguration(this, dsn, tracesSampleRate, profilesSampleRate));
        }
        catch (Exception ex){
            // ignored
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        downloadinit.InitialParams.Maker maker = downloader.Downloader.setup(this);
        maker.withComponent(new DownloadComponent(this));
        connection.UrlConnection.Configuration ks = new connection.UrlConnection.Configuration();
        ks.connectTimeout(8000);
        ks.readTimeout(8000);
        maker.withConnectionCreator(new connection.UrlConnection.Creator(ks));
    }

    public static boolean isValid() {
        // True while guard differs from this class's fully qualified name, which holds for the
        // initial "0".
        return !guard.equals(DevelopedConflictsCities.class.getName());
    }
}
