/*
 * Holds the app's Koin module, built once at class load by running ModuleConfig's registrations.
 */
package app.di;

public final class AppModuleKt {
    public static final org.koin.core.module.Module module = org.koin.dsl.ModuleKt.module(false, false, ModuleConfig.INSTANCE);

    public static final org.koin.core.module.Module getModule() {
        return module;
    }
}
