/*
 * Injection provider that creates a new ConnectivityHelper on every get() from the Context the
 * wrapped provider currently supplies; create() is a static shorthand for the constructor.
 */
package app.filewatch;

import android.content.Context;

import javax.inject.Provider;

public final class ConnectivityHelperFactory implements Provider<ConnectivityHelper> {
  public final Provider<Context> contextProvider;

  public ConnectivityHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectivityHelper get() {
    return new ConnectivityHelper(contextProvider.get());
  }

  public static ConnectivityHelperFactory create(Provider<Context> contextProvider) {
    return new ConnectivityHelperFactory(contextProvider);
  }
}
