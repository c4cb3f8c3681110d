/*
 * Application class that sets up shared static state at startup. It keeps a static reference to
 * itself and publishes the application context through ContextHolder. It then installs a new
 * ClientConfig in the ClientHolder singleton, clearing the holder's cached objects, and fills the
 * builder with a client factory and an HttpConfig.
 */
package com.zenrorio.lfm;

import androidx.multidex.MultiDexApplication;

import e4.InitHolder;
import f4.HttpConfig;
import h4.ClientHolder;
import n4.ClientConfig;
import p4.ContextHolder;

public class TarumaDuringScattered extends MultiDexApplication {
    public static String appTag = String.valueOf(0);
    public static boolean initialized = false;
    /**
     * True whenever appTag differs from this class's fully qualified name; AgamaEmbassiesRecent
     * checks it to skip its extra suggestion rows.
     */
    public static boolean hasCustomTag() {
        return !appTag.equals(TarumaDuringScattered.class.getName());
    }
    public static TarumaDuringScattered instance;
    {
        // Setting instance in an instance initializer makes it available from construction, before
        // onCreate runs.
        instance = this;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Reading the field forces the holder class to initialize
        Object initValue = InitHolder.value;
        ContextHolder.context = getApplicationContext();
        ClientConfig.ClientConfigBuilder configBuilder = new ClientConfig.ClientConfigBuilder();
        ClientHolder clientHolder = ClientHolder.ClientHolderFactory.instance;
        // The new config and the cleared caches are set while holding the holder's lock, so code
        // that also locks it never sees the new config alongside caches built for an older one.
        synchronized (clientHolder) {
            clientHolder.config = new ClientConfig(configBuilder);
            clientHolder.cachedConnector = null;
            clientHolder.cachedWriter = null;
            clientHolder.cachedStore = null;
            clientHolder.cachedIdGenerator = null;
        }
        configBuilder.clientFactory = new androidx.fragment.app.e(this, 9);
        HttpConfig.HttpConfigBuilder httpConfigBuilder = new HttpConfig.HttpConfigBuilder();
        httpConfigBuilder.readTimeout = 8000;
        httpConfigBuilder.connectTimeout = 8000;
        configBuilder.httpConfig = new HttpConfig.HttpConfigImpl(httpConfigBuilder);
    }
}
