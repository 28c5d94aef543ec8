package sdk.internal.core.data.provider.columns;

import android.content.Context;
import android.net.Uri;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * The provider address of the client's own flags, such as "startup".
 */
public final class ClientColumns {
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + CommonUtil.getClientPackage(context) + "/client");
    }
}
