/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import androidx.media3.datasource.DefaultDataSource;

/**
 * Creates data sources for local files, assets, content:// and raw resources (media3's
 * DefaultDataSource), with the given base factory for http(s) and other URIs.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;

    /** The base factory is a {@link DefaultHttpDataSourceFactory} with the given User-Agent. */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, null, new DefaultHttpDataSourceFactory(userAgent, null));
    }

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        DefaultDataSource source = new DefaultDataSource(context,
                new Media3DataSourceFactory(baseDataSourceFactory).createDataSource());
        return new Media3BackedDataSource(source, listener);
    }
}
