package sdk.internal.core.data.asset.store;

import android.content.Context;
import android.net.Uri;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * The provider address whose update schedules the content expiry run ("run_now" runs it at once).
 */
public final class AssetStoreUris {
    public static Uri forContext(Context context) {
        return Uri.parse("content://" + CommonUtil.getClientPackage(context) + "/expiry");
    }
}
