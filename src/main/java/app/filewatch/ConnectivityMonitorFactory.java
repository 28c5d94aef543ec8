/*
 * Injection provider that builds a separate ConnectivityMonitor on each get() from the wrapped
 * Context provider, so each caller gets its own listener list; create() wraps the constructor.
 */
package app.filewatch;

import android.content.Context;

import javax.inject.Provider;

public final class ConnectivityMonitorFactory implements Provider<ConnectivityMonitor> {
  public final Provider<Context> contextProvider;

  public ConnectivityMonitorFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectivityMonitor get() {
    return new ConnectivityMonitor(contextProvider.get());
  }

  public static ConnectivityMonitorFactory create(Provider<Context> contextProvider) {
    return new ConnectivityMonitorFactory(contextProvider);
  }
}
