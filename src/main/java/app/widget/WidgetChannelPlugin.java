/*
 * Connects the Flutter engine to widget code through a method channel named widgets. Each attach
 * creates a new channel on the engine's Dart executor and installs a single call handler. That
 * handler is built lazily from the context and cache, then reused across attaches. Detach clears
 * the handler, and it needs a prior attach because it throws while no channel exists.
 */
package app.widget;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Plugin for widgets
 */

public final class WidgetChannelPlugin implements EngineCallback {
    public final Context context;
    public final WidgetCache prefs;
    public MethodChannel channel;

    /**
     * The handler is created on first attach and kept, so every later channel shares the same
     * handler and cache.
     */
    public final Lazy<WidgetMethodCallHandler> handler = LazyKt.lazy(new Function0<WidgetMethodCallHandler>() {
        @Override
        public final WidgetMethodCallHandler invoke() {
            return new WidgetMethodCallHandler(WidgetChannelPlugin.this.context, WidgetChannelPlugin.this.prefs);
        }
    });

    public WidgetChannelPlugin(Context context, WidgetCache prefs) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public void onEngineAttached(io.flutter.embedding.engine.FlutterEngine binding) {
        MethodChannel methodChannel = new MethodChannel(binding != null ? binding.getDartExecutor() : null, "widgets");
        this.channel = methodChannel;
        if(this.channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
        }
        this.channel.setMethodCallHandler(this.getHandler());
    }

    @Override
    public void onEngineDetached() {
        MethodChannel currentChannel = this.channel;
        if(this.channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
        }
        // Clearing the handler stops calls on the widgets channel from reaching this plugin, while
        // the channel object itself stays stored.
        currentChannel.setMethodCallHandler((MethodChannel.MethodCallHandler) null);
    }

    public final WidgetMethodCallHandler getHandler() {
        return this.handler.getValue();
    }

}
