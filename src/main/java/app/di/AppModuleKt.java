package app.di;

public final class AppModuleKt {
    /**
     * Built once at class load, with ModuleConfig supplying every definition.
     */
    public static final q.d.b.h.a module = q.d.c.b.b(false, false, ModuleConfig.INSTANCE, 3, null);

    public static final q.d.b.h.a getModule() {
        return module;
    }
}
