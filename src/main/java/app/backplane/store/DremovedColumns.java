package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Uri of the dremoved table.
 */
public final class DremovedColumns implements BaseColumns {

  public static final Uri dremovedUri(String authority) {
    return Uri.parse("content://"+authority+"/dremoved");
  }
}
