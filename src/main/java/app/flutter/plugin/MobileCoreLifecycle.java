/*
 * Forwards Android activity pauses and resumes to the MobileCore SDK. Each callback first checks
 * its activity argument with Kotlin's Intrinsics, which throws if the argument is null.
 */
package app.flutter.plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adobe.marketing.mobile.MobileCore;

/**
 * Only pause and resume reach MobileCore. Resume passes the activity's Application first, then
 * calls lifecycleStart with null. The other callbacks have no effect here.
 */
public final class MobileCoreLifecycle implements Application.ActivityLifecycleCallbacks {

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
  }

  @Override
  public void onActivityPaused(Activity activity) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
      // This runs on every activity pause. Moving from one activity to another in the app
      // therefore reports a pause, followed by the next activity's resume.
      MobileCore.lifecyclePause();
     }

  @Override
  public void onActivityResumed(Activity activity) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
        // This is set again on each resume, before lifecycleStart, so the SDK holds the current
        // Application when the start call arrives.
        MobileCore.setApplication(activity.getApplication());
        MobileCore.lifecycleStart(null);
     }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
    // The bundle is checked too, but under the label "outState", which is what any error message
    // will show.
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bundle, "outState");
  }

  @Override
  public void onActivityStarted(Activity activity) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
  }

  @Override
  public void onActivityStopped(Activity activity) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
  }
}
