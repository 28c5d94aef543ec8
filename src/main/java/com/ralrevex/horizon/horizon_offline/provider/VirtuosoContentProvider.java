/*
 * Content provider for the offline download store; the constructor and getAuthority both read the
 * authority from OfflineConstants, so the static authority set on the base class matches the one
 * this provider reports.
 */
package com.ralrevex.horizon.horizon_offline.provider;

import app.offline.OfflineConstants;
import app.sdk.download.data.store.provider.BackplaneContentProvider;

public final class VirtuosoContentProvider extends BackplaneContentProvider {

    public VirtuosoContentProvider() {
        initStorage(OfflineConstants.INSTANCE.getProviderAuthority());
    }

    public static final void initStorage(String authority) {
        BackplaneContentProvider.setAuthority(authority);
    }

    @Override
    public String getAuthority() {
        return OfflineConstants.INSTANCE.getProviderAuthority();
    }
}
