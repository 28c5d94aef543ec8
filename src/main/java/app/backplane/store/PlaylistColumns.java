package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and Uri of the playlist table.
 */
public final class PlaylistColumns {
  /**
   * Uri of the playlist table.
   */
  public static final class PlaylistUris implements BaseColumns {

    public static final Uri playlistUri(String authority) {
      return Uri.parse("content://"+authority+"/internal/playlist");
    }
  }


  public static String[] columns = new String[]{
          "_id",
          "name",
          "assetHistory",
          "playbackRequired",
          "searchFromBeginning",
          "pendingCount",
          "status"
  };
}
