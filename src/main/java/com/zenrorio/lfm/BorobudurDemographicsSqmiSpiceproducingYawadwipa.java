/*
 * Sets up the application object. While the base context is attached, it builds a crash-report
 * configuration and hands it, with this application, to k8.a_2.a; the configuration uses JSON
 * format, a fixed list of report fields and one HTTP POST sender. In onCreate it stores the
 * application context and installs a download holder whose connection options set both values to
 * 8000. A static instance field and a static guard string are shared with other code.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.util.List;

import org.acra.ReportField;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

import util.ReportConfig;

public class BorobudurDemographicsSqmiSpiceproducingYawadwipa extends base.BaseApplication {

    public static boolean initialized = false;

    public data.Config config;

    /**
     * Set in the constructor and again in onCreate, so it is non-null from construction onward for
     * code that reads it statically.
     */
    public static BorobudurDemographicsSqmiSpiceproducingYawadwipa instance;

    public BorobudurDemographicsSqmiSpiceproducingYawadwipa() {
        instance = this;
    }

    /**
     * Starts as "0", which can never equal a class name, so isUnlocked returns true until some
     * code assigns this class's name here.
     */
    public static String guardValue = String.valueOf(0);

    /**
     * Returns true unless guardValue holds exactly this class's fully qualified name.
     */
    public static boolean isUnlocked() {
        return !guardValue.equals(BorobudurDemographicsSqmiSpiceproducingYawadwipa.class.getName());
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Any exception while building or passing the configuration is printed and swallowed, so
        // startup continues without crash reporting.
        try {
            o8.e_2 builder = new o8.e_2();
            q7.f_2<Object>[] builderProperties = o8.e_2.D;
            builder.p.b(builder, builderProperties[14], ReportConfig.class);
            builder.z.b(builder, builderProperties[24], StringFormat.JSON);
            // These seven fields make up each report's content and are stored under property index
            // 5.
            List reportContent = c7.d.h0(new ReportField[]{
                    ReportField.APP_VERSION_CODE,
                    ReportField.ANDROID_VERSION,
                    ReportField.PHONE_MODEL,
                    ReportField.CUSTOM_DATA,
                    ReportField.STACK_TRACE,
                    ReportField.PACKAGE_NAME,
                    ReportField.LOGCAT
            });
            builder.g.b(builder, builderProperties[5], reportContent);

            o8.a_2[] pluginConfigurations = new o8.a_2[1];
            o8.h_2 httpBuilder = new o8.h_2();
            q7.f_2<Object>[] httpProperties = o8.h_2.q;
            httpBuilder.f.b(httpBuilder, httpProperties[3], HttpSender.Method.POST);
            // The endpoint comes from a string resource, resolved through StringResolver with this
            // context.
            httpBuilder.c = StringResolver.get(this, R.string.MountainsPortsGelmanGovernorsUnlike);
            httpBuilder.n.b(httpBuilder, httpProperties[11], Boolean.TRUE);
            httpBuilder.g.b(httpBuilder, httpProperties[4], 30000);
            httpBuilder.h.b(httpBuilder, httpProperties[5], 50000);
            httpBuilder.i.b(httpBuilder, httpProperties[6], Boolean.TRUE);
            pluginConfigurations[0] = httpBuilder.a();
            builder.C.b(builder, builderProperties[27], c7.d.h0(pluginConfigurations));

            // static read forces class initialization before init
            t8.a_2 reporterState = k8.a_2.a;
            k8.a_2.a(this, builder.a(), true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BorobudurDemographicsSqmiSpiceproducingYawadwipa.instance = this;

        // static read forces class initialization of the downloader
        Object downloaderState = j6.p_2.c;
        u6.c_2.a = getApplicationContext();

        s6.c_2.a_2 downloadOptions = new s6.c_2.a_2();
        m6.c_2 holder = m6.c_2.a_2.a;
        // The holder's fields are replaced as a group under its own lock, so a thread locking the
        // same holder sees either the old state or the new instance with c through f cleared.
        synchronized (holder) {
            holder.a = new s6.c_2(downloadOptions);
            holder.c = null;
            holder.d = null;
            holder.e = null;
            holder.f = null;
        }
        // These fields are filled after downloadOptions was handed to the new s6.c_2 instance, so
        // they go into the same object that instance received.
        downloadOptions.b = new m0.b_2(this, 7);

        // Both connection option fields get 8000 before being wrapped and assigned to
        // downloadOptions.a.
        k6.c_2.a_2 connectionOptions = new k6.c_2.a_2();
        connectionOptions.b = 8000;
        connectionOptions.a = 8000;
        downloadOptions.a = new k6.c_2.b_2(connectionOptions);
    }
}
