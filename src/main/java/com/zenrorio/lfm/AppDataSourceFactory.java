/*
 * Creates a DefaultDataSource on each call, wrapping a fresh source from the base factory, which
 * by default is an HTTP factory with the given user agent; the optional transfer listener is
 * attached only when it is non-null.
 */
package com.zenrorio.lfm;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;

/**
 * Creates {@link DefaultDataSource}s on top of a base factory and attaches the
 * optional transfer listener. Holds the application context only.
 */
public final class AppDataSourceFactory implements DataSource.Factory {

    private final Context context;
    @Nullable
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;

    public AppDataSourceFactory(
            Context context,
            @Nullable TransferListener listener,
            DataSource.Factory baseDataSourceFactory) {
        // Stores the application context, so a factory that outlives an Activity does not keep
        // that Activity alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    public AppDataSourceFactory(
            Context context,
            String userAgent,
            @Nullable TransferListener listener) {
        // Default base: an HTTP factory with the given user agent and the same listener.
        this(context, listener, new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(listener));
    }

    @Override
    public DefaultDataSource createDataSource() {
        DefaultDataSource defaultDataSource = new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        // With a null listener the source is returned exactly as built.
        if (listener != null) {
            defaultDataSource.addTransferListener(listener);
        }
        return defaultDataSource;
    }
}
