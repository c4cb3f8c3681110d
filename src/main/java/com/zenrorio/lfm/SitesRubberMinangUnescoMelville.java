/*
 * Application subclass that keeps a static reference to itself. While the base context is
 * attached, it starts Sentry error reporting when a configured DSN and a flag allow it. In
 * onCreate it configures the download manager's network settings with a NetworkConfigurer and a
 * connection factory.
 */
package com.zenrorio.lfm;

import android.content.Context;

import io.sentry.android.core.SentryAndroid;

import util.NetworkConfigurer;
import util.SentryConfigurer;

public class SitesRubberMinangUnescoMelville extends base.BaseApplication {
    public static String expectedName = String.valueOf(0);
    public static SitesRubberMinangUnescoMelville instance;
    public analytics.AnalyticsTracker tracker;

    /**
     * Returns true whenever expectedName differs from this class's fully qualified name. That
     * holds for the initial value "0" until some code assigns the field. The suggestion provider
     * uses this check to skip its extra rows.
     */
    public static boolean matchesClassName() {
        return !expectedName.equals(SitesRubberMinangUnescoMelville.class.getName());
    }

    public SitesRubberMinangUnescoMelville() {
        super();
        // Set here and again in onCreate, so instance is available before attachBaseContext runs.
        instance = this;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Any exception during this setup is caught, so startup continues without Sentry.
        try {
            String dsn = util.StringResolver.resolve(this, R.string.MillionChristianCatholicRecords);
            // A null DSN, or one of 10 characters or fewer, skips initialization.
            if(dsn != null && dsn.length() > 10 && androidx.lifecycle.p_2.a(this, util.StringResolver.resolve(this, R.string.NaimPrimarilyFuego), true)) {
                // The integer obtained is divided by 1,000,000, so 1000 gives a rate of 0.001.
                double sessionSampleRate = androidx.lifecycle.p_2.b(this, util.StringResolver.resolve(this, R.string.PortraitsDensityTwo), 1000) / 1000000.0;
                double profilesSampleRate = androidx.lifecycle.p_2.b(this, util.StringResolver.resolve(this, R.string.MeaningHighElementsDegrees), 1000) / 1000000.0;
                SentryAndroid.init(this, new SentryConfigurer(this, dsn, sessionSampleRate, profilesSampleRate));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        
        settings.DownloadSettings.Builder networkConfig = download.DownloadManager.setup(this);
        
        NetworkConfigurer networkConfigurer = new NetworkConfigurer(this);
        networkConfig.setNetworkConfigurer(networkConfigurer);

        connection.UrlConnection.Configuration okHttpConfig = new connection.UrlConnection.Configuration();
        // Connect and read timeouts are both set to 8000 on the configuration handed to the
        // factory.
        okHttpConfig.setConnectTimeout(8000);
        okHttpConfig.setReadTimeout(8000);

        connection.UrlConnection.Factory downloader = new connection.UrlConnection.Factory(okHttpConfig);
        networkConfig.setConnectionFactory(downloader);
    }
}
