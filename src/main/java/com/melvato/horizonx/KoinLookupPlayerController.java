/*
 * Resolves the PlaybackStateHolder from Koin when invoked, for PIPActivity's lazy
 * playerController. Unlike the scope-based lookups beside it, it captures a ComponentCallbacks and
 * finds the Koin instance and its root scope only at invoke time, so nothing touches Koin while
 * the activity is being constructed.
 */
package com.melvato.horizonx;

import android.content.ComponentCallbacks;

import app.player.state.PlaybackStateHolder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.android.ext.android.ComponentCallbackExtKt;
import org.koin.core.qualifier.Qualifier;

public final class KoinLookupPlayerController extends Lambda<PlaybackStateHolder> implements Function0<PlaybackStateHolder> {
    /**
     * The component whose Koin instance is used; PIPActivity passes itself.
     */
    public final ComponentCallbacks $this_inject;
    public final Qualifier $qualifier;
    public final Function0 $parameters;

    public KoinLookupPlayerController(ComponentCallbacks componentCallbacks, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_inject = componentCallbacks;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final PlaybackStateHolder invoke() {
        ComponentCallbacks componentCallbacks = this.$this_inject;
        return (PlaybackStateHolder) ComponentCallbackExtKt.getKoin(componentCallbacks).getScopeRegistry().getRootScope()
                .get(Reflection.getOrCreateKotlinClass(PlaybackStateHolder.class), this.$qualifier, this.$parameters);
    }
}
