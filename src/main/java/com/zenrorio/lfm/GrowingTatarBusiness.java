/*
 * Publishes the Application object in the static instance field, both from the constructor and
 * from onCreate. onCreate also hands the application context to p5.c_2.a and, under the holder's
 * lock, installs a new n5.c_2 in the shared h5.c_2 holder while clearing four of the holder's
 * other fields.
 */
package com.zenrorio.lfm;

import androidx.multidex.MultiDexApplication;

public class GrowingTatarBusiness extends MultiDexApplication {
    public static GrowingTatarBusiness instance;
    public static String processName = String.valueOf(0);
    public static boolean isInitialized = false;

    public GrowingTatarBusiness() {
        instance = this;
    }

    /**
     * Compares processName with this class's fully qualified name; with the initial value "0" it
     * returns true.
     */
    public static boolean isSecondaryProcess() {
        return !processName.equals(GrowingTatarBusiness.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Reading the static field forces its class to be initialised
        Object preloaded = e5.p_2.c;
        p5.c_2.a = getApplicationContext();

        n5.c_2.a_2 builder = new n5.c_2.a_2();
        h5.c_2 componentHolder = h5.c_2.a_2.a;
        synchronized (componentHolder) {
            componentHolder.a = new n5.c_2(builder);
            componentHolder.c = null;
            componentHolder.d = null;
            componentHolder.e = null;
            componentHolder.f = null;
        }
        builder.b = new androidx.activity.result.a_2(this, 17);
        f5.c_2.a_2 builder2 = new f5.c_2.a_2();
        builder2.b = 8000;
        builder2.a = 8000;
        builder.a = new f5.c_2.b_2(builder2);
    }
}
