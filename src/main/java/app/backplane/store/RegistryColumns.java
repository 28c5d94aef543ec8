package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and Uri of the registry table.
 */
public final class RegistryColumns implements BaseColumns {

  public static final Uri registryUri(String authority) {
    return Uri.parse("content://"+authority+"/registry");
  }

  public static String[] columns = new String[]{
          "name",
          "value"
  };
}
