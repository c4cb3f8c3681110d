/*
 * Sets up process-wide state when this object starts. The constructor and onCreate publish it
 * through the static instance field. attachBaseContext configures ACRA to send JSON crash reports
 * by HTTP POST when MainActivity.s0 allows it. onCreate initialises Audience Network ads and gives
 * the configuration returned by p.f a connection-count rule and 8000 timeouts. The static mode
 * string is an on/off switch that the search suggestions provider reads, and the cache is built
 * lazily, so callers should go through getCache rather than the field.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Build;

import com.facebook.ads.AudienceNetworkAds;

import e.r.f_2;

import f.f.a.k0.c;
import f.f.a.p;
import f.g.a.g1;
import f.g.a.k2;

import j.a.h.i_2;
import j.a.h.l;

import org.acra.ACRA;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class OtherResultPtolemys extends f_2 {
    /**
     * Holds "0" while enabled and the class name while disabled, so isEnabled compares strings
     * instead of reading a boolean.
     */
    public static String mode = String.valueOf(0);
    public j.h.a.a.f_2 cache;
    public static OtherResultPtolemys instance;

    public OtherResultPtolemys() {
        instance = this;
    }

    public static boolean isEnabled() {
        return !mode.equals(OtherResultPtolemys.class.getName());
    }

    public static void setEnabled2(boolean b) {
        mode = b ? String.valueOf(0) : OtherResultPtolemys.class.getName();
    }

    public j.h.a.a.f_2 getCache() {
        initCache();
        return cache;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Any failure during crash-reporter setup is swallowed, so startup goes on without
        // reporting.
        try {
            if (MainActivity.s0(this)) {
                i_2 builder = new i_2(this);
                builder.r = g1.class;
                builder.C = StringFormat.JSON;
                builder.x = true;
                builder.E.b(l.class).a(k2.a(this, R.string.SultanateAverageChildbearingHominid))
                        .b(HttpSender.Method.POST).setEnabled(true);

                ACRA.init(this, builder);
            }
        } catch (Exception e) {
        }
    }

    public final void initCache() {
        try {
            // The cache is built once and later calls reuse it; if the constructor throws, cache
            // stays null and getCache returns null.
            if (cache == null)
                cache = new j.h.a.a.f_2(this, new j.h.a.a.f_2.h_2() {
                    @Override
                    public String d() {
                        return k2.c(R.string.ClimateRankDoipnasArchitecture).trim();
                    }
                });
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            AudienceNetworkAds.initialize(this);

        c.a config = p.f(this);
        config.a(
                (uri, headers, cacheKey, cacheFile) -> {
                    // Cache keys ending in this resource string always get a single connection,
                    // whatever their size.
                    if (cacheKey.endsWith(k2.a(getApplicationContext(), R.string.StruggleThousandSurayaPlains)))
                        return 1;

                    // one connection per 5 MB, between 3 and 20
                    int asd = Math.round(cacheFile / (1024 * 1024 * 5));
                    // Worked values: cacheFile 52428800 divided by 5242880 gives 10 and is kept;
                    // 1048576 gives 0 and is raised to 3; 209715200 gives 40 and is capped at 20.
                    asd = Math.max(3, asd);
                    return asd > 20 ? 20 : asd;
                }
        );

        f.f.a.c0.c.a okhttpConfig = new f.f.a.c0.c.a();
        // Both settings get 8000 before the config is wrapped and handed to config.b.
        okhttpConfig.a(8000);
        okhttpConfig.b(8000);

        config.b(new f.f.a.c0.c.b(okhttpConfig));
    }
}
