/*
 * Initializes the process in a fixed order: the startup initializer runs first, then Koin, then
 * the mobile analytics SDK with its extensions, and finally an activity lifecycle callback that
 * applies to every activity.
 */
package com.melvato.horizonx;

import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobileServices;
import com.adobe.marketing.mobile.WrapperType;

import app.di2.AppKoinKt;
import app.flutter.plugin.MobileCoreLifecycle;
import app.startup.library.init.StartupInitializer;

import io.flutter.app.FlutterApplication;

public final class HorizonApplication extends FlutterApplication {

    public final void initServices() {
        MobileCore.setWrapperType(WrapperType.FLUTTER);
        MobileCore.setApplication(this);
        // Any exception from extension registration or from start is swallowed, so the lifecycle
        // callbacks below are still registered.
        try {
            Analytics.registerExtension();
            MobileServices.registerExtension();
            Identity.registerExtension();
            Lifecycle.registerExtension();
            MobileCore.start(null);
        } catch (Exception unused) {
        }
        registerActivityLifecycleCallbacks(new MobileCoreLifecycle());
    }

    @Override // android.app.Application
    public void onCreate() {
        StartupInitializer.init(this);
        super.onCreate();
        // Koin has to be running before any activity is created, because MainActivity and
        // OfflineLifecycleObserver fetch its root scope in their field initializers.
        AppKoinKt.initKoin(this);
        initServices();
    }
}
