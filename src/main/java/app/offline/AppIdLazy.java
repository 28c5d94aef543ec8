package app.offline;

import m.u.d.k_2;

public final class AppIdLazy extends k_2<String> implements m.u.c.a<String> {
    public static final AppIdLazy INSTANCE = new AppIdLazy();

    public AppIdLazy() {
        super(0);
    }

    @Override
    public final String e() {
        // The class is named only as a string, so renaming it goes unnoticed at compile time.
        String appId = new FieldExtractor("com.melvato.horizonx.BuildConfig").readStaticField("APPLICATION_ID");
        // default id when APPLICATION_ID can't be read
        return appId == null ? "com.ralrevex.horizon.horizon_offline" : appId;
    }
}
