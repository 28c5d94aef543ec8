package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Uri of the dend table.
 */
public final class DendColumns implements BaseColumns {

  public static final Uri dendUri(String authority) {
    return Uri.parse("content://"+authority+"/dend");
  }
}
