package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Uris of the fragment table.
 */
public final class FragmentColumns implements BaseColumns {

  /**
   * The parent, counts and sizeinfo URIs end in a slash, unlike fragmentUri and
   * orphanedFragmentsUri. Appending 42 gives .../fragment/parent/42.
   */
  public static final Uri fragmentParentUri(String authority) {
    return Uri.parse("content://"+authority+"/fragment/parent/");
  }

  public static final Uri fragmentUri(String authority) {
    return Uri.parse("content://"+authority+"/fragment");
  }

  public static final Uri fragmentCountsUri(String authority) {
    return Uri.parse("content://"+authority+"/fragment/counts/");
  }

  public static final Uri orphanedFragmentsUri(String authority) {
    return Uri.parse("content://"+authority+"/fragment/orphaned");
  }

  public static final Uri fragmentSizeInfoUri(String authority) {
    return Uri.parse("content://"+authority+"/fragment/sizeinfo/");
  }
}
