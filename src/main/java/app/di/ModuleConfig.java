package app.di;

import player.drm.DrmInfoHolder;
import player.drm.DrmSessionExceptionHandler;
import player.playback.item.PlaybackItem;
import app.player.state.PlaybackStateHolder;
import m.o_2;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;
import m.u.d.t;

public final class ModuleConfig extends k_2 implements l_2 {
    public static final ModuleConfig INSTANCE = new ModuleConfig();

    public ModuleConfig() {
        super(1);
    }

    // Registers each factory as a single-instance definition in the module.
    public final void registerDefinitions(q.d.b.h.a module) {
        j_2.f(module, "$receiver");
        MainStateFactory mainStateFactory = MainStateFactory.INSTANCE;
        q.d.b.e.c qualifier = q.d.b.e.c.a;
        // All four definitions below share this kind.
        q.d.b.e.d_2 kind = q.d.b.e.d_2.Single;
        // Lookups match on this class key, not on the factory's return type. ControllerFactory
        // asks for DrmInfoHolder.class, so keep this key in step with it.
        q.d.b.e.b drmInfoDefinition = new q.d.b.e.b<>(null, null, t.b(DrmInfoHolder.class));
        drmInfoDefinition.i(mainStateFactory);
        drmInfoDefinition.j(kind);
        module.a(drmInfoDefinition, new q.d.b.e.e_2(false, false));
        SettingsStateFactory settingsStateFactory = SettingsStateFactory.INSTANCE;
        q.d.b.e.b playbackItemDefinition = new q.d.b.e.b<>(null, null, t.b(PlaybackItem.class));
        playbackItemDefinition.i(settingsStateFactory);
        playbackItemDefinition.j(kind);
        module.a(playbackItemDefinition, new q.d.b.e.e_2(false, false));
        AdStateFactory adStateFactory = AdStateFactory.INSTANCE;
        q.d.b.e.b playbackStateDefinition = new q.d.b.e.b<>(null, null, t.b(PlaybackStateHolder.class));
        playbackStateDefinition.i(adStateFactory);
        playbackStateDefinition.j(kind);
        module.a(playbackStateDefinition, new q.d.b.e.e_2(false, false));
        ControllerFactory controllerFactory = ControllerFactory.INSTANCE;
        q.d.b.e.b exceptionHandlerDefinition = new q.d.b.e.b<>(null, null, t.b(DrmSessionExceptionHandler.class));
        exceptionHandlerDefinition.i(controllerFactory);
        exceptionHandlerDefinition.j(kind);
        module.a(exceptionHandlerDefinition, new q.d.b.e.e_2(false, false));
    }

    @Override
    public Object b(Object obj) {
        registerDefinitions((q.d.b.h.a) obj);
        return o_2.a;
    }
}
