/*
 * As an activity lifecycle callback, it requests screen-on when an activity resumes and releases
 * it when the activity stops. The other callbacks only check their arguments for null.
 */
package app.horizon.player.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import player.utils.PlaybackUtilsKt;

public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Runs on every resume, so coming back to an activity applies screen-on again.
     */
    public void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        PlaybackUtilsKt.keepScreenOn(activity);
    }

    /**
     * The flag is released on stop rather than on pause, so a paused but still visible activity
     * keeps it.
     */
    public void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        PlaybackUtilsKt.keepScreenOff(activity);
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(activity, "activity");

    }

    public void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

    }

    public void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(outState, "outState");
    }

    public void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

    }
}
