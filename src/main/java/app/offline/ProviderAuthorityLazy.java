/*
 * Computes the content-provider authority for OfflineConstants by appending a fixed suffix to the
 * app id; DownloadIntents builds its action names from this value.
 */
package app.offline;

import kotlin.jvm.internal.Lambda;

public final class ProviderAuthorityLazy extends Lambda<String> implements kotlin.jvm.functions.Function0<String> {
    public static final ProviderAuthorityLazy INSTANCE = new ProviderAuthorityLazy();

    public ProviderAuthorityLazy() {
        super(0);
    }

    @Override
    public final String invoke() {
        return OfflineConstants.INSTANCE.getAppId() + ".virtuoso.content.provider";
    }
}
