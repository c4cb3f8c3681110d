// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// Builds and keeps the app's ad manager.
package com.cleversolutions.ads.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.InitialConfiguration;
import com.cleversolutions.ads.InitializationListener;
import com.cleversolutions.ads.MediationManager;
import com.velvovik.internal.impl.MediationManagerImpl;
import com.velvovik.internal.services.ServiceLocator;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public final class CAS {
    private static MediationManager manager;

    private CAS() {}

    public static ManagerBuilder buildManager() {
        return new ManagerBuilder();
    }

    /** The manager initialized last, or null. */
    public static MediationManager getManager() {
        return manager;
    }

    public static final class ManagerBuilder {
        private String casId = "demo";
        private InitializationListener listener;
        private final Set<AdType> adTypes = EnumSet.noneOf(AdType.class);
        private boolean testMode;

        public ManagerBuilder withCasId(String casId) {
            this.casId = casId;
            return this;
        }

        public ManagerBuilder withCompletionListener(InitializationListener listener) {
            this.listener = listener;
            return this;
        }

        public ManagerBuilder withAdTypes(AdType... types) {
            adTypes.addAll(Arrays.asList(types));
            return this;
        }

        public ManagerBuilder withTestAdMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public MediationManager initialize(Context context) {
            if (ServiceLocator.attachedContext == null) ServiceLocator.attachContext(ServiceLocator.wrapContext(context));
            ServiceLocator.testMode = testMode;
            MediationManagerImpl created = new MediationManagerImpl(context, casId, adTypes);
            ServiceLocator.managers.put(casId, new WeakReference<>(created));
            manager = created;
            InitializationListener l = listener;
            // The listener here always gets a null error, so initialization never fails in this
            // stub, whereas the real SDK can report an initialization error through getError.
            if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onCASInitialized(new InitialConfiguration(null, created)));
            return created;
        }
    }
}
