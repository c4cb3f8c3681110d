/*
 * Application subclass that publishes itself through the static instance field, stores the
 * application context in ContextHolder, and resets the shared NetworkManager during startup. The
 * reset runs while holding the manager's lock. It installs a NetworkConfig made from a fresh
 * builder and clears the four cached members, so nothing cached under the previous configuration
 * remains. Afterwards the same builder gets a component factory and an HTTP creator whose read and
 * connect timeouts are both 8000.
 */
package com.zenrorio.lfm;

import androidx.multidex.MultiDexApplication;

import app.AppConfig;
import common.ContextHolder;
import config.NetworkConfig;
import http.HttpConfig;
import network.NetworkManager;

public class MayUseIntelligenceDynasty extends MultiDexApplication {

    public MayUseIntelligenceDynasty() {
        // Assigned in the constructor as well, so instance is set before onCreate runs.
        instance = this;
    }

    public static MayUseIntelligenceDynasty instance;

    /**
     * Starts as the string "0". While it differs from this class's name, hasValidSignature returns
     * true.
     */
    public static String sentinel = String.valueOf(0);

    public static boolean hasValidSignature() {
        return !sentinel.equals(MayUseIntelligenceDynasty.class.getName());
    }

    public static boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Reading the field runs the class's static initialization
        Object appConfig = AppConfig.instance;
        ContextHolder.context = getApplicationContext();
        NetworkConfig.Builder builder = new NetworkConfig.Builder();
        NetworkManager manager = NetworkManager.Holder.instance;
        synchronized (manager) {
            manager.config = new NetworkConfig(builder);
            manager.cachedAdapter = null;
            manager.cachedCreator = null;
            manager.cachedStore = null;
            manager.cachedGenerator = null;
        }
        builder.componentFactory = new androidx.constraintlayout.core.state.a_2(this, 15);
        HttpConfig.Configuration configuration = new HttpConfig.Configuration();
        configuration.readTimeout = 8000;
        configuration.connectTimeout = 8000;
        builder.connectionCreator = new HttpConfig.Creator(configuration);
    }
}
