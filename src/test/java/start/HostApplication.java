package start;

import android.app.Application;
import android.content.Context;

import app.di.AppModuleKt;
import app.di2.ContextModuleKt;
import app.di2.PluginsModuleKt;
import app.plugin.di.DiModule;
import conviva.module.ConvivaModule;
import com.common.features.offline.di.DataModuleKt;
import com.common.features.offline.di.DomainModuleKt;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.KoinApplication;
import org.koin.core.context.GlobalContext;
import org.koin.core.context.GlobalContextExtKt;

/**
 * The application under Robolectric (robolectric.properties) until HorizonApplication compiles. It
 * starts Koin with the modules that compile, as HorizonApplication's initKoin does, but on attach:
 * Robolectric builds the manifest's receivers before onCreate, and the widget provider resolves
 * Koin when it is built.
 */
public class HostApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (GlobalContext.INSTANCE.getOrNull() != null) {
            GlobalContextExtKt.stopKoin();
        }
        KoinApplication koin = KoinApplication.init();
        KoinExtKt.androidContext(koin, this);
        GlobalContextExtKt.startKoin(GlobalContext.INSTANCE, koin.modules(AppModuleKt.getModule(), DataModuleKt.getModule(), DomainModuleKt.getModule(), PluginsModuleKt.getModule(), ConvivaModule.getModule(), DiModule.getModule(), ContextModuleKt.getModule()));
    }
}
