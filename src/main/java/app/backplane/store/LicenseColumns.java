package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Uri of the license table.
 */
public final class LicenseColumns implements BaseColumns {

  public static final Uri licenseUri(String authority) {
    return Uri.parse("content://"+authority+"/license");
  }
}
