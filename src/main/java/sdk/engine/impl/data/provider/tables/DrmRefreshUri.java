package sdk.engine.impl.data.provider.tables;

import android.content.Context;
import android.net.Uri;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * The provider address whose update schedules the DRM licence refresh (a "uuid" value refreshes
 * that asset's licences at once).
 */
public final class DrmRefreshUri {
    public static Uri forContext(Context context) {
        return Uri.parse("content://" + CommonUtil.getClientPackage(context) + "/drm/refresh");
    }
}
