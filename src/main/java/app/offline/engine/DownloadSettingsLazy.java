/*
 * Fetches DownloadSettings from the Koin scope given to the constructor, with the stored qualifier
 * and parameters. OfflinePlugin wraps it in LazyKt.lazy, so the settings are resolved on the first
 * getValue and that instance is reused by every handler built from them.
 */
package app.offline.engine;

import app.offline.download.DownloadSettings;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class DownloadSettingsLazy extends Lambda implements Function0 {
    public final Scope $this_inject;
    public final Qualifier $qualifier;
    public final Function0 $parameters;

    public DownloadSettingsLazy(Scope $receiver, Qualifier $qualifier, Function0 $parameters) {
        // Arity 0, as required for a Function0 lambda.
        super(0);
        this.$this_inject = $receiver;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final Object invoke() {
        // OfflinePlugin supplies the root scope and null qualifier and parameters, so this
        // resolves the default DownloadSettings definition.
        return this.$this_inject.get(Reflection.getOrCreateKotlinClass(DownloadSettings.class), this.$qualifier, this.$parameters);
    }
}
