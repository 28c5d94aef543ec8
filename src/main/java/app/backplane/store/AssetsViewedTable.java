package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Uri of the assetViewed table.
 */
public final class AssetsViewedTable implements BaseColumns {

  public static final Uri contentUri(String authority) {
    return Uri.parse("content://"+authority+"/assetViewed");
  }
}
