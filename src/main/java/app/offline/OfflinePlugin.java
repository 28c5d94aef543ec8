/*
 * Flutter plugin entry point that hands all its work to an AssetEngine taken from Koin's root
 * scope. The engine is resolved through ServiceFactory on the first getService call, so
 * constructing the plugin doesn't create it. Engine attach, detach and intent handling are
 * forwarded to the engine unchanged.
 */
package app.offline;

import android.content.Intent;

import app.offline.engine.AssetEngine;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class OfflinePlugin implements io.flutter.embedding.engine.plugins.FlutterPlugin, org.koin.core.component.KoinComponent {

    public final Lazy service;

    public OfflinePlugin() {
        // Koin must already be started when the plugin is constructed, because the root scope is
        // read here rather than inside the lazy.
        org.koin.core.scope.Scope scope = this.getKoin().getScopeRegistry().getRootScope();
        this.service = LazyKt.lazy(new ServiceFactory(scope, null, null));
    }

    public final AssetEngine getService()  {
        return (AssetEngine) this.service.getValue();
    }

    @Override
    public org.koin.core.Koin getKoin()  {
        return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
    }

    public final void handleIntent(Intent intent) {
        this.getService().handleIntent(intent);
    }

    @Override
    public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.getService().onAttachedToEngine(flutterPluginBinding);
    }

    @Override
    public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
        this.getService().onDetachedFromEngine(binding);
    }
}
