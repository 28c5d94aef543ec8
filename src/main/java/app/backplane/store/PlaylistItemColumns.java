/*
 * Holds the playlist item table's Uri, its column names and fixed where clauses built from
 * PlaylistItemStatus ordinals.
 */
package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

import com.briridor.virtuososdk.Common;

/**
 * Column names, selections and Uri of the playlist item table.
 */
public final class PlaylistItemColumns {

  public static final class PlaylistItemSelections {
    /**
     * Each selection embeds an enum ordinal as a number, so reordering Common.PlaylistItemStatus
     * changes which rows match without any change here.
     */
    public static final String createInProcessSelection = "itemState="+Common.PlaylistItemStatus.CREATE_IN_PROCESS.ordinal();
    public final static String pendingSelection = "pending=1 AND itemState!="+Common.PlaylistItemStatus.AUTODOWNLOAD_CANCELLED.ordinal();
    /**
     * Its single ? must be bound to one assetId selection argument.
     */
    public final static String createdAssetSelection = "assetId=? AND itemState="+Common.PlaylistItemStatus.CREATED.ordinal();
  }

  /**
   * Uri of the playlist item table.
   */
  public static final class PlaylistItemUris implements BaseColumns{

    public static final Uri playlistItemUri(String authority) {
      return Uri.parse("content://"+authority+"/internal/playlistitem");
    }
  }


  public static String[] columns = new String[]{
          "_id",
          "queueName",
          "assetId",
          "assetIndex",
          "complete",
          "pending",
          "deleted",
          "expired",
          "itemState",
          "pendingDate",
          "playbackDate"
  };
}
