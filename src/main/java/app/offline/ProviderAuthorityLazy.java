package app.offline;

import m.u.d.k_2;

public final class ProviderAuthorityLazy extends k_2<String> implements m.u.c.a<String> {
    public static final ProviderAuthorityLazy INSTANCE = new ProviderAuthorityLazy();

    public ProviderAuthorityLazy() {
        super(0);
    }

    @Override
    public final String e() {
        // With app id x.y this yields x.y.virtuoso.content.provider.
        return OfflineConstants.INSTANCE.getAppId() + ".virtuoso.content.provider";
    }
}
