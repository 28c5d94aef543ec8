package sdk.core.internal.data.provider.uris;

import android.content.Context;
import android.net.Uri;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * The provider addresses whose update schedules the backplane requests of ScheduledRequestWorker
 * and takes or releases the backplane sync lock.
 */
public final class BackplaneUris {
    public static Uri assetViewedUri(Context context) {
        return Uri.parse("content://" + CommonUtil.getClientPackage(context) + "/assetviewed");
    }

    public static Uri syncUri(Context context) {
        return Uri.parse("content://" + CommonUtil.getClientPackage(context) + "/sync");
    }

    public static Uri syncLockUri(Context context) {
        return Uri.parse("content://" + CommonUtil.getClientPackage(context) + "/synclock");
    }

    public static Uri downloadEndPermissionUri(Context context) {
        return Uri.parse("content://" + CommonUtil.getClientPackage(context) + "/downloadend");
    }

    public static Uri downloadRemovedUri(Context context) {
        return Uri.parse("content://" + CommonUtil.getClientPackage(context) + "/downloadremoved");
    }
}
