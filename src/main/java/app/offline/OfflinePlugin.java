package app.offline;

import android.content.Intent;

import app.offline.engine.AssetEngine;

import m.f_2;
import m.g_2;

/**
 * handleIntent, attach and detach all go to the AssetEngine returned by getService().
 */
public final class OfflinePlugin implements k.a.d.b.j.a, q.d.b.c {

    public final f_2 service;

    public OfflinePlugin() {
        // The AssetEngine comes from this component's scope through ServiceFactory, not from
        // constructor arguments.
        q.d.b.l.a scope = this.getKoin().b();
        this.service = g_2.a(new ServiceFactory(scope, null, null));
    }

    public final AssetEngine getService()  {
        return (AssetEngine) this.service.getValue();
    }

    @Override
    public q.d.b.a getKoin()  {
        return q.d.b.c.a.a(this);
    }

    public final void handleIntent(Intent intent) {
        this.getService().handleIntent(intent);
    }

    @Override
    public void onAttachedToEngine(k.a.d.b.j.a.b flutterPluginBinding) {
        this.getService().onAttachedToEngine(flutterPluginBinding);
    }

    @Override
    public void onDetachedFromEngine(k.a.d.b.j.a.b binding) {
        this.getService().onDetachedFromEngine(binding);
    }
}
