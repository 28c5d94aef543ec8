package app.flutter.plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adobe.marketing.mobile.MobileCore;

/**
 * Only pause and resume reach MobileCore. Resume passes the activity's Application first, then
 * calls l with null. The other callbacks have no effect here.
 */
public final class MobileCoreLifecycle implements Application.ActivityLifecycleCallbacks {

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    m.u.d.j_2.f(activity, "activity");
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    m.u.d.j_2.f(activity, "activity");
  }

  @Override
  public void onActivityPaused(Activity activity) {
    m.u.d.j_2.f(activity, "activity");
      MobileCore.k();
     }

  @Override
  public void onActivityResumed(Activity activity) {
    m.u.d.j_2.f(activity, "activity");
        MobileCore.p(activity.getApplication());
        MobileCore.l(null);
     }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    m.u.d.j_2.f(activity, "activity");
    m.u.d.j_2.f(bundle, "outState");
  }

  @Override
  public void onActivityStarted(Activity activity) {
    m.u.d.j_2.f(activity, "activity");
  }

  @Override
  public void onActivityStopped(Activity activity) {
    m.u.d.j_2.f(activity, "activity");
  }
}
