/*
 * StringCallback that discards every message passed to onValue.
 */
package app.cast.player;

import app.callback.StringCallback;

public final class NoOpCrashReporter implements StringCallback {
  @Override
  public void onValue(String message) {}
}
