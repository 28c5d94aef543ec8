package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** Stand-in for ExoPlayer 2.14.1's DefaultDataSourceFactory: DefaultDataSources over DefaultHttpDataSource. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DefaultDataSource createDataSource() {
        return new DefaultDataSource(new DefaultHttpDataSource(userAgent, 8000, 8000, false, null));
    }
}
