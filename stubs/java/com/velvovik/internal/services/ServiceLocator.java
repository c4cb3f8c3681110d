// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
// The SDK's shared state: the app context, the managers by id, the ad network adapters (none is integrated on this
// machine), test mode and revenue reports.
package com.velvovik.internal.services;

import android.content.Context;
import android.util.Log;

import com.velvovik.internal.content.AdRevenueInfo;
import com.velvovik.mediation.MediationAdapter;
import com.cleversolutions.ads.MediationManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceLocator {
    public static boolean debugMode;
    public static boolean testMode;
    public static Context attachedContext;
    public static final ContextService contextService = new ContextService();
    public static final Map<String, WeakReference<MediationManager>> managers = new ConcurrentHashMap<>();
    public static final Networks networks = new Networks();

    private ServiceLocator() {}

    public static boolean isTestMode() {
        return testMode;
    }

    public static Context wrapContext(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void attachContext(Context context) {
        attachedContext = context;
        contextService.context = context;
    }

    public static void reportRevenue(AdRevenueInfo info, String format) {
        if (debugMode) Log.d("CAS.AI", format + ": revenue " + info.getRevenue() + " from " + info.getNetwork());
    }

    public static final class ContextService {
        private Context context;

        public Context getContext() {
            return context;
        }
    }

    public static final class Networks {
        private final Map<String, MediationAdapter> adapters = new ConcurrentHashMap<>();

        public MediationAdapter findAdapter(String network) {
            return adapters.get(network);
        }
    }
}
