package app.backplane.store;

import android.content.Context;

public final class ContentRegistryFactory implements l.a.a {
	public final l.a.a<Context> contextProvider;
	public final l.a.a<String> nameProvider;

	public ContentRegistryFactory(l.a.a<Context> contextProvider, l.a.a<String> nameProvider) {
		this.contextProvider = contextProvider;
		this.nameProvider = nameProvider;
	}

	public static ContentRegistryFactory create(l.a.a<Context> contextProvider, l.a.a<String> nameProvider) {
		return new ContentRegistryFactory(contextProvider, nameProvider);
	}

	@Override
	public ContentRegistry get() {
		// Each call builds a new registry with its own handler thread and its own initial load.
		return new ContentRegistry(contextProvider.get(), nameProvider.get());
	}
}
