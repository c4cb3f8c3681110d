/*
 * Application class that keeps a static reference to itself and starts Sentry error reporting
 * while the base context is attached. Reporting starts only when a resource value is longer than
 * 10 characters and a stored setting, defaulting to true, allows it. onCreate then registers a
 * setup component and further settings on a builder.
 */
package com.zenrorio.lfm;

import android.content.Context;

import support.ResourceStrings;
import support.SentryOptionsConfigurator;
import support.Settings;
import support.SetupComponent;

import io.sentry.android.core.SentryAndroid;

public class SpanningOriginalEconomy extends a1.f_2 {

	public SpanningOriginalEconomy() {
        instance = this;
    }
	
	public static SpanningOriginalEconomy instance = null;
	
	public static String marker = String.valueOf(0);
	// True unless the marker has been set to this class's name
	public static boolean isMarkerUnset() {
		return !marker.equals(SpanningOriginalEconomy.class.getName());
	}
	public static boolean flag = false;

	public h9.f_2 component;

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Any failure here is swallowed, so startup continues without error reporting.
		try {
			String dsnString = ResourceStrings.get(this, R.string.TopographyEspeciallyGermany);
			if (dsnString != null && dsnString.length() > 10) {
				if (Settings.getBoolean(this, ResourceStrings.get(this, R.string.ExtendedUsuallyAdministered), true)) {
					// Each stored integer, default 1000, is divided by 1,000,000 before being
					// passed on, so 1000 becomes 0.001.
					final int nativeport = Settings.getInt(this, ResourceStrings.get(this, R.string.PestilenceGdpGresikNaturalHistoric), 1000);
					final double nativeValue = nativeport + 0.0;
					final double nativeScaled = nativeValue / 1000000.0;
					final int anrport = Settings.getInt(this, ResourceStrings.get(this, R.string.MinesContinuumCenteredMysticismPerfected), 1000);
					final double anr = anrport + 0.0;
					final double anrsec = anr / 1000000.0;
					SentryAndroid.init(this, new SentryOptionsConfigurator(this, dsnString, nativeScaled, anrsec));
				}
			}
		}
		catch (Exception ex) {}
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        z5.c_2.a_2 b = q5.p_2.e(this);
		b.a(new SetupComponent(this));
		r5.c_2.a_2 q = new r5.c_2.a_2();
		// The same value, 8 * 1000 = 8000, is passed to both a and b before the object is wrapped
		// and handed to b.b.
		q.a(8 * 1000);
		q.b(8 * 1000);
		b.b(new r5.c_2.b_2(q));
    }
}
