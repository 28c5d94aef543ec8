/*
 * Builds the Koin module once at class load, filling it through ModuleInit, and exposes it through
 * getModule.
 */
package app.plugin.di;

import org.koin.dsl.ModuleKt;

public final class DiModule {
    public static final org.koin.core.module.Module koinModule = ModuleKt.module(
            false,
            false,
            ModuleInit.INSTANCE);

    public static final org.koin.core.module.Module getModule() {
        return koinModule;
    }
}
