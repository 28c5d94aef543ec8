/*
 * Koin definition function that returns a new PlaybackItemHolder, ignoring its scope and
 * parameters; ModuleConfig registers it as a single definition under the PlaybackItem type.
 */
package app.di;

import player.playback.item.PlaybackItemHolder;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SettingsStateFactory extends Lambda<PlaybackItemHolder> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, PlaybackItemHolder> {
    public static final SettingsStateFactory INSTANCE = new SettingsStateFactory();

    public SettingsStateFactory() {
        super(2);
    }

    @Override
    public final PlaybackItemHolder invoke(org.koin.core.scope.Scope scope, org.koin.core.parameter.DefinitionParameters parameters) {
        // Both checks throw on null before anything is built, though neither argument is used
        // afterwards.
        Intrinsics.checkNotNullParameter(scope, "$receiver");
        Intrinsics.checkNotNullParameter(parameters, "it");
        return new PlaybackItemHolder();
    }
}
