/*
 * Supplies the application id for OfflineConstants' appIdLazy by reading the static field
 * APPLICATION_ID of a named BuildConfig class through FieldExtractor. A null read is replaced by a
 * fixed id, so the result is never null.
 */
package app.offline;

import kotlin.jvm.internal.Lambda;

public final class AppIdLazy extends Lambda<String> implements kotlin.jvm.functions.Function0<String> {
    /**
     * Shared instance that OfflineConstants hands to LazyKt.lazy, which runs invoke on first use
     * and caches the result.
     */
    public static final AppIdLazy INSTANCE = new AppIdLazy();

    public AppIdLazy() {
        super(0);
    }

    @Override
    public final String invoke() {
        String appId = new FieldExtractor("com.melvato.horizonx.BuildConfig").readStaticField("APPLICATION_ID");
        // default id when APPLICATION_ID can't be read
        return appId == null ? "com.ralrevex.horizon.horizon_offline" : appId;
    }
}
