/*
 * Builds a new ContentRegistry on every get(), reading the context and registry name from the two
 * injected providers at call time.
 */
package app.backplane.store;

import android.content.Context;

public final class ContentRegistryFactory implements javax.inject.Provider {
	public final javax.inject.Provider<Context> contextProvider;
	public final javax.inject.Provider<String> nameProvider;

	public ContentRegistryFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> nameProvider) {
		this.contextProvider = contextProvider;
		this.nameProvider = nameProvider;
	}

	public static ContentRegistryFactory create(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> nameProvider) {
		return new ContentRegistryFactory(contextProvider, nameProvider);
	}

	@Override
	public ContentRegistry get() {
		// Each instance starts its own handler thread and may block the caller as its constructor
		// waits.
		return new ContentRegistry(contextProvider.get(), nameProvider.get());
	}
}
