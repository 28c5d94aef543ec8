/*
 * Supplies a ParseManager built from the context, authority and parse engine that the three
 * providers return at the moment get is called.
 */
package app.download.cleanup;

import android.content.Context;

import app.asset.manifest.ManifestBuilderCallback;

/**
 * Implements the raw Provider type; get narrows the return type to ParseManager.
 */
public final class ParseManagerFactory implements javax.inject.Provider {

    public final javax.inject.Provider<Context> contextProvider;
    public final javax.inject.Provider<String> authorityProvider;
    public final javax.inject.Provider<ManifestBuilderCallback> engineProvider;

    public ParseManagerFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> authorityProvider, javax.inject.Provider<ManifestBuilderCallback> engineProvider) {
        this.contextProvider = contextProvider;
        this.authorityProvider = authorityProvider;
        this.engineProvider = engineProvider;
    }

    public static ParseManagerFactory create(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> authorityProvider, javax.inject.Provider<ManifestBuilderCallback> engineProvider) {
        return new ParseManagerFactory(contextProvider, authorityProvider, engineProvider);
    }

    @Override
    public ParseManager get() {
        // Each call constructs a new ParseManager, so its threads and client lists are not shared
        // with instances from earlier calls.
        return new ParseManager(contextProvider.get(), authorityProvider.get(), engineProvider.get());

    }
}
