/*
 * Implements OpportunityPlacementParser by sending the raw string over a Flutter MethodChannel,
 * under the method name matching the called parser, and awaiting the returned map through the
 * coroutine continuation.
 */
package f.h.f.p.parser;

import channel.bridge.ChannelCoroutinesKt;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

public final class MethodChannelParser implements OpportunityPlacementParser {
    public final MethodChannel methodChannel;

    public MethodChannelParser(MethodChannel methodChannel) {
        Intrinsics.checkNotNullParameter(methodChannel, "methodChannel");
        this.methodChannel = methodChannel;
    }

    @Override
    public Object parseOpportunity(String str, Continuation<? super Map<String, ?>> continuation) {
        // The Object return follows the Kotlin suspend convention, so callers get either the map
        // or a suspension marker.
        return ChannelCoroutinesKt.invokeAndAwait(this.methodChannel, "parseOpportunity", str, continuation);
    }

    @Override
    public Object parsePlacement(String str, Continuation<? super Map<String, ?>> continuation) {
        return ChannelCoroutinesKt.invokeAndAwait(this.methodChannel, "parsePlacement", str, continuation);
    }
}
