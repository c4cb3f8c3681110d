/*
 * Keeps a static reference to its single instance and sets up shared services during startup.
 * attachBaseContext initializes ACRA crash reporting, with a JSON HTTP POST sender, only when
 * MainActivity allows it. getHelper creates the helper f on first use. onCreate registers a
 * DownloadComponent and a configured client with the object returned by p_2.e. isIntact reports
 * whether guardTag differs from this class's fully qualified name.
 */
package com.zenrorio.lfm;

import android.content.Context;

import j.s.e;

import k.j.a.j0.c;
import k.j.a.p_2;

import app.core.common.DownloadComponent;
import app.core.common.ReportSettings;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

import p.h.a.a.f;

/**
 * Kelas aplikasi
 */
public class SeemsTraditionallyBiroGatesVariations extends e {

    public static SeemsTraditionallyBiroGatesVariations instance;
    /**
     * Starts as "0", so isIntact returns true until this is set to the class name.
     */
    public static String guardTag = String.valueOf(0);

    public static boolean isIntact() {
        return !guardTag.equals(SeemsTraditionallyBiroGatesVariations.class.getName());
    }

    /**
     * Returns null if building the helper threw, because initHelper swallows the exception.
     */
    public f getHelper() {
        initHelper();
        return helper;
    }

    public f helper;

    public SeemsTraditionallyBiroGatesVariations() {
        instance = this;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // Any failure during setup is caught below, so crash reporting is skipped and startup
            // continues.
            if (MainActivity.isCrashReportingEnabled(this)) {
                CoreConfigurationBuilder c = new CoreConfigurationBuilder(this);
                c.r = ReportSettings.class;
                c.C = StringFormat.JSON;
                c.x = true;
                // The report endpoint comes from a string resource, and reports are sent by POST.
                c.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                        .a(StringResolver.getString(this, R.string.EncompassedSpeaksSchool))
                        .setHttpMethod(HttpSender.Method.POST)
                        .setEnabled(true);
                ACRA.init(this, c);
            }
        } catch (Exception e) { }
    }

    public final void initHelper() {
        try {
            // The helper is built once and reused on later calls; the supplied callback returns a
            // trimmed global string resource.
            if (helper == null) {
                helper = new f(this, new f.h() {
                    @Override
                    public String c() {
                        return StringResolver.getGlobalString(R.string.DewataPowerfulYavaka).trim();
                    }
                });
            }
        } catch (Exception e) { }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SeemsTraditionallyBiroGatesVariations.instance = this;

        c.a p = p_2.e(this);
        p.a(new DownloadComponent(this));
        k.j.a.b0.c.a oclient = new k.j.a.b0.c.a();
        // The same value, 8000, is passed to both a and b before the client is wrapped and
        // registered.
        oclient.a(8000);
        oclient.b(8000);
        p.b(new k.j.a.b0.c.b(oclient));

    }

}
