package com.zenrorio.lfm;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * A DataSource.Factory that returns a DefaultDataSource built over a source from the given base
 * factory, with the optional listener attached.
 */
public final class DisplaySoegijantoContinuesSystems implements DataSource.Factory {

    private final Context context;
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;

    /**
     * @param context   A context.
     * @param userAgent The User-Agent string that should be used.
     */
    public DisplaySoegijantoContinuesSystems(Context context, String userAgent, TransferListener listener) {
        this(context, listener, new SukabumiParkJustus(userAgent, listener));
    }

    /**
     * @param context                A context.
     * @param listener               An optional listener.
     * @param baseDataSourceFactory  A {@link DataSource.Factory} to be used to create a base {@link DataSource}
     *                               for {@link DefaultDataSource}.
     * @see DefaultDataSource#DefaultDataSource(Context, DataSource)
     */
    public DisplaySoegijantoContinuesSystems(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        // Keeps the application context so the factory never holds an Activity alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DefaultDataSource createDataSource() {
        DefaultDataSource dataSource = new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        // The listener is optional; with null nothing is attached.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }

}
