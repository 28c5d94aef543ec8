package app.push.registration;

import android.content.Context;

import app.download.api.BackplaneSettingsBuilder;

/**
 * Builds a new manager on every get(), taking fresh values from both providers; nothing is cached.
 */
public final class PushRegistrationManagerFactory implements l.a.a<PushRegistrationManager> {
    public final l.a.a<Context> contextProvider;

    public final l.a.a<BackplaneSettingsBuilder> registrarProvider;

    public PushRegistrationManagerFactory(l.a.a<Context> contextProvider, l.a.a<BackplaneSettingsBuilder> registrarProvider) {
        this.contextProvider = contextProvider;
        this.registrarProvider = registrarProvider;
    }

    @Override
    public PushRegistrationManager get() {
        return new PushRegistrationManager(contextProvider.get(), registrarProvider.get());
    }

    public static PushRegistrationManagerFactory create(l.a.a<Context> contextProvider, l.a.a<BackplaneSettingsBuilder> registrarProvider) {
        return new PushRegistrationManagerFactory(contextProvider, registrarProvider);
    }
}
