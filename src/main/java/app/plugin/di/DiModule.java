package app.plugin.di;

import q.d.c.b;

public final class DiModule {
    /**
     * Created once at class load, so getModule returns this same instance every time.
     */
    public static final q.d.b.h.a koinModule = b.b(
            false,
            false,
            ModuleInit.INSTANCE,
            3, null);

    public static final q.d.b.h.a getModule() {
        return koinModule;
    }
}
