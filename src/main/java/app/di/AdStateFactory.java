/*
 * Koin definition function that ignores its scope and parameters and builds a new PlaybackState on
 * each call. ModuleConfig registers it as a single definition under the PlaybackStateHolder type,
 * so Koin keeps the first result.
 */
package app.di;

import app.player.state.PlaybackState;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AdStateFactory extends Lambda<PlaybackState> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, PlaybackState> {
    public static final AdStateFactory INSTANCE = new AdStateFactory();

    public AdStateFactory() {
        // The value 2 is the arity reported to the Kotlin lambda runtime, matching the two invoke
        // arguments.
        super(2);
    }

    @Override
    public final PlaybackState invoke(org.koin.core.scope.Scope scope, org.koin.core.parameter.DefinitionParameters parameters) {
        Intrinsics.checkNotNullParameter(scope, "$receiver");
        Intrinsics.checkNotNullParameter(parameters, "it");
        return new PlaybackState();
    }
}
