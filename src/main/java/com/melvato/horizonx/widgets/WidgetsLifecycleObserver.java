/*
 * Ties a Flutter engine to an owner's lifecycle so an EngineCallback learns when the engine is
 * usable. The constructor registers the observer immediately. Every ON_RESUME reports the engine
 * as attached, which can happen several times, and ON_DESTROY reports it detached. The callback is
 * resolved from Koin's root scope on first use.
 */
package com.melvato.horizonx.widgets;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import io.flutter.embedding.engine.FlutterEngine;

import app.widget.EngineCallback;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Reflection;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.core.scope.Scope;

public final class WidgetsLifecycleObserver implements LifecycleObserver, KoinComponent {

    public final Lazy manager;

    /**
     * This same engine instance is passed on every resume.
     */
    public final FlutterEngine widgetSource;

    public WidgetsLifecycleObserver(final LifecycleOwner lifeCycleOwner, final FlutterEngine widgetSource) {
        this.widgetSource = widgetSource;
        final Scope scope = getKoin().getScopeRegistry().getRootScope();
        this.manager = LazyKt.lazy(() -> scope.get(Reflection.getOrCreateKotlinClass(EngineCallback.class), null, null));

        // Registration happens in the constructor, so callers need no separate step; the owner's
        // lifecycle keeps a reference to this observer.
        lifeCycleOwner.getLifecycle().addObserver(this);
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    public final EngineCallback getManager() {
        return (EngineCallback)manager.getValue();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public final void onResume() {
        getManager().onEngineAttached(widgetSource);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        getManager().onEngineDetached();
    }
}
