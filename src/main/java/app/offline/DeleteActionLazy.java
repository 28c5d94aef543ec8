/*
 * Builds the delete-asset action name for OfflineConstants by appending a fixed suffix to the app
 * id, so the action differs for each application id.
 */
package app.offline;

import kotlin.jvm.internal.Lambda;

public final class DeleteActionLazy extends Lambda<String> implements kotlin.jvm.functions.Function0<String> {
    public static final DeleteActionLazy INSTANCE = new DeleteActionLazy();

    public DeleteActionLazy() {
        super(0);
    }

    @Override
    public final String invoke() {
        return OfflineConstants.INSTANCE.getAppId() + ".ACTION_DELETE_ASSET";
    }
}
