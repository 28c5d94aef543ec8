package app.player.debug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import app.horizon.player.listener.ActivityLifecycleListener;
import player.utils.PlaybackUtilsKt;

/**
 * Keeps the screen on while a player view holds it: each acquire registers the lifecycle listener
 * with the application, each release takes one registration away, and the last release lets the
 * screen turn off.
 */
public final class LifecycleRegistry {
    public final ActivityLifecycleListener listener = new ActivityLifecycleListener();
    public int holders;

    public void acquire(Context context) {
        holders++;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(listener);
        if (context instanceof Activity) {
            PlaybackUtilsKt.keepScreenOn((Activity) context);
        }
    }

    public void release(Context context) {
        holders--;
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(listener);
        if (holders == 0 && context instanceof Activity) {
            PlaybackUtilsKt.keepScreenOff((Activity) context);
        }
    }
}
