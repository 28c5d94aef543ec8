package com.briridor.virtuososdk.utility;

import android.content.Context;

/**
 * Tells the client side whether a deleted asset finishes a delete of several assets at once, so
 * that observers hear of the group rather than of each asset.
 */
public final class MultiDeleteHelper {

    public enum DeleteStatus {
        MULTIDELETE_COMPLETE, NO_PENDING_MULTIDELETES, ASSET_ID_NOT_MULTIDELETE
    }

    public static final class DeleteResult {
        public final DeleteStatus status;
        public final String uuid;

        public DeleteResult(DeleteStatus status, String uuid) {
            this.status = status;
            this.uuid = uuid;
        }
    }

    private MultiDeleteHelper() {
    }

    /** Assets are deleted one at a time here, so no delete of several is ever pending. */
    public static DeleteResult getDeleteResult(Context context, String uuid) {
        return new DeleteResult(DeleteStatus.NO_PENDING_MULTIDELETES, uuid);
    }
}
