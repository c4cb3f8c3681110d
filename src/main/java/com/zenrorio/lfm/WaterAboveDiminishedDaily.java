/*
 * Application class that keeps a static reference to itself and, in onCreate, stores the app
 * context, resets the shared ComponentHolder with fresh InitParams, and then sets an AppProvider
 * and an HTTP connection factory on the same maker.
 */
package com.zenrorio.lfm;

import base.BaseApplication;
import components.ComponentHolder;
import connection.HttpConnection;
import engine.Engine;
import provider.AppProvider;
import setup.InitParams;
import support.ContextHolder;

public class WaterAboveDiminishedDaily extends BaseApplication {
    public static WaterAboveDiminishedDaily instance;
    /**
     * Starts as "0", so isSecondaryProcess returns true until the class name is assigned here.
     */
    public static String processName = String.valueOf(0);
    public static boolean initialized = false;

    public WaterAboveDiminishedDaily() {
        super();
        // Also set again in onCreate, so instance is available from construction on.
        instance = this;
    }
    
    public static boolean isSecondaryProcess() {
        if (!processName.equals(WaterAboveDiminishedDaily.class.getName())) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // touching the field loads the engine class
        Object engine = Engine.instance;

        ContextHolder.appContext = getApplicationContext();
        InitParams.Maker maker = new InitParams.Maker();
        ComponentHolder holder = ComponentHolder.Holder.INSTANCE;
        // replace the init params and drop the cached components
        synchronized (holder) {
            holder.initParams = new InitParams(maker);
            holder.cachedCreator = null;
            holder.cachedAdapter = null;
            holder.cachedStore = null;
            holder.cachedGenerator = null;
        }

        maker.provider = new AppProvider(this);
        HttpConnection.Config config = new HttpConnection.Config();
        // Both timeouts are 8000 ms, that is eight seconds each.
        config.readTimeout = 8000;
        config.connectTimeout = 8000;
        maker.connectionFactory = new HttpConnection.Factory(config);
    }
}
