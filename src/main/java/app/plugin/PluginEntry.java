/*
 * Flutter plugin entry point that gets a PluginHandler from Koin and forwards engine attach and
 * detach callbacks to it. The constructor reads the Koin root scope, so Koin must already be
 * running when this object is created. The handler itself is resolved only on the first getHandler
 * call.
 */
package app.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import app.plugin.handler.PluginHandler;

public final class PluginEntry implements FlutterPlugin, org.koin.core.component.KoinComponent {

    /**
     * Holds a ResolveDelegate, which runs once, on the first getValue.
     */
    public final Lazy handlerLazy;

    public PluginEntry() {
        // The handler is resolved lazily from the Koin root scope
        org.koin.core.scope.Scope scope = getKoin().getScopeRegistry().getRootScope();
        handlerLazy = LazyKt.lazy(new ResolveDelegate(scope, null, null));
    }

    public final PluginHandler getHandler() {
        return (PluginHandler) handlerLazy.getValue();
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkParameterIsNotNull(flutterPluginBinding, "flutterPluginBinding");
        // The first attach triggers the handler lookup, so a missing PluginHandler definition
        // surfaces here.
        getHandler().onAttachedToEngine(flutterPluginBinding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkParameterIsNotNull(binding, "binding");
        getHandler().onDetachedFromEngine(binding);
    }
}
