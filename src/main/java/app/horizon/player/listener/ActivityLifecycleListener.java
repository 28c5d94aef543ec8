package app.horizon.player.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import m.u.d.j_2;

import player.utils.PlaybackUtilsKt;

/**
 * Keeps the screen on from resume until stop. The other lifecycle callbacks only null-check their
 * arguments.
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public void onActivityResumed(Activity activity) {
        j_2.f(activity, "activity");

        PlaybackUtilsKt.keepScreenOn(activity);
    }

    public void onActivityStopped(Activity activity) {
        j_2.f(activity, "activity");

        // Turned off on stop, not pause, so a paused activity that is not yet stopped keeps the
        // screen on.
        PlaybackUtilsKt.keepScreenOff(activity);
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        j_2.f(activity, "activity");

    }

    public void onActivityStarted(Activity activity) {
        j_2.f(activity, "activity");

    }

    public void onActivityPaused(Activity activity) {
        j_2.f(activity, "activity");

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        j_2.f(activity, "activity");
        j_2.f(outState, "outState");
    }

    public void onActivityDestroyed(Activity activity) {
        j_2.f(activity, "activity");

    }
}
