package app.offline;

import m.u.d.k_2;

public final class DeleteActionLazy extends k_2<String> implements m.u.c.a<String> {
    public static final DeleteActionLazy INSTANCE = new DeleteActionLazy();

    public DeleteActionLazy() {
        super(0);
    }

    @Override
    public final String e() {
        // With app id x.y this yields x.y.ACTION_DELETE_ASSET.
        return OfflineConstants.INSTANCE.getAppId() + ".ACTION_DELETE_ASSET";
    }
}
