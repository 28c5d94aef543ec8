/*
 * Ties the offline AssetEngine to a lifecycle: pausing the owner stops the engine and resuming the
 * owner resumes it. The observer registers itself in its constructor, so creating it is enough,
 * and the engine is looked up only when the first of these events arrives.
 */
package com.melvato.horizonx;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.offline.engine.AssetEngine;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

public final class OfflineLifecycleObserver implements LifecycleObserver, KoinComponent {
    /**
     * Captures the root scope at construction, so Koin has to be started before this observer is
     * created.
     */
    public final Lazy offlineController = LazyKt.lazy(new KoinLookupOfflineController(getKoin().getScopeRegistry().getRootScope(), null, null));

    public OfflineLifecycleObserver(LifecycleOwner lifeCycleOwner) {
        lifeCycleOwner.getLifecycle().addObserver(this);
    }

    public final AssetEngine getOfflineController() {
        return (AssetEngine) this.offlineController.getValue();
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public final void onPause() {
        getOfflineController().stop();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public final void onResume() {
        getOfflineController().resume();
    }
}
