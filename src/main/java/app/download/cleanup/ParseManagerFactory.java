package app.download.cleanup;

import android.content.Context;

import app.asset.manifest.ManifestBuilderCallback;

/**
 * Each get() reads all three providers and builds a new ParseManager, with no caching. Callers
 * that need one shared instance must hold on to it.
 */
public final class ParseManagerFactory implements l.a.a {

    public final l.a.a<Context> contextProvider;
    public final l.a.a<String> authorityProvider;
    public final l.a.a<ManifestBuilderCallback> engineProvider;

    public ParseManagerFactory(l.a.a<Context> contextProvider, l.a.a<String> authorityProvider, l.a.a<ManifestBuilderCallback> engineProvider) {
        this.contextProvider = contextProvider;
        this.authorityProvider = authorityProvider;
        this.engineProvider = engineProvider;
    }

    public static ParseManagerFactory create(l.a.a<Context> contextProvider, l.a.a<String> authorityProvider, l.a.a<ManifestBuilderCallback> engineProvider) {
        return new ParseManagerFactory(contextProvider, authorityProvider, engineProvider);
    }

    @Override
    public ParseManager get() {
        return new ParseManager(contextProvider.get(), authorityProvider.get(), engineProvider.get());

    }
}
