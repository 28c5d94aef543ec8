package app.engine.core.data.backplane.store;

import android.content.Context;
import android.net.Uri;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * The provider addresses whose update re-plans ad refreshes: the ads of one asset (an "asset_id"
 * value) at once, or the next refresh from the stored refresh times.
 */
public final class AdStoreUris {
    public static Uri assetAdsUri(Context context) {
        return Uri.parse("content://" + CommonUtil.getClientPackage(context) + "/ads/asset");
    }

    public static Uri refreshTimesUri(Context context) {
        return Uri.parse("content://" + CommonUtil.getClientPackage(context) + "/ads/refresh");
    }
}
