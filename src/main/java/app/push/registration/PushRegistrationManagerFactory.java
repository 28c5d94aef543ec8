/*
 * Supplies PushRegistrationManager instances to an injection framework, reading the context and
 * settings providers on each get() and building a new manager every time; create is a static
 * shortcut for the constructor. The provider choice is static, so every manager shares it.
 */
package app.push.registration;

import android.content.Context;

import app.download.api.BackplaneSettingsBuilder;

public final class PushRegistrationManagerFactory implements javax.inject.Provider<PushRegistrationManager> {
    public final javax.inject.Provider<Context> contextProvider;

    public final javax.inject.Provider<BackplaneSettingsBuilder> registrarProvider;

    public PushRegistrationManagerFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<BackplaneSettingsBuilder> registrarProvider) {
        this.contextProvider = contextProvider;
        this.registrarProvider = registrarProvider;
    }

    @Override
    public PushRegistrationManager get() {
        return new PushRegistrationManager(contextProvider.get(), registrarProvider.get());
    }

    public static PushRegistrationManagerFactory create(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<BackplaneSettingsBuilder> registrarProvider) {
        return new PushRegistrationManagerFactory(contextProvider, registrarProvider);
    }
}
