package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Uri of the feed table.
 */
public final class FeedColumns implements BaseColumns {

  public static final Uri feedUri(String authority) {
    return Uri.parse("content://"+authority+"/feed");
  }
}
