/*
 * Names the columns of the content table and builds its Uri from a provider authority. The nested
 * class holds the Uri builder and, through BaseColumns, the standard _ID and _COUNT names. The
 * outer class holds the column array in the order written, starting with _id. The array is a
 * single static field shared by every user of the class.
 */
package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and Uri of the content table.
 */
public final class AssetColumns {

  /**
   * Uri of the content table.
   */
  public static final class AssetContentColumns implements BaseColumns {

    public static final Uri contentUri(String authority) {
      return Uri.parse("content://"+authority+"/content");
    }
  }
  
  /** Columns of the content table */
  public static String[] columns = new String[]{
          "_id",
          "uuid",
          "parentUuid",
          "feedUuid",
          "assetId",
          "assetUrl",
          "creationTime",
          "currentSize",
          "description",
          "errorType",
          "expectedSize",
          "contentLength",
          "filePath",
          "mimeType",
          "modifyTime",
          "completeTime",
          "errorCount",
          "pending",
          "addedToQueue",
          "contentType",
          "subContentType",
          "clientAuthority",
          "hlsFragmentCompletedCount",
          "hlsFragmentCount",
          "hlsVideoFragmentCount",
          "hlsVideoFragmentCompletedCount",
          "hlsRetryCount",
          "targetDuration",
          "bitrate",
          "audio_bitrate",
          "resolution",
          "durationSeconds",
          "manifest_string",
          "hlsdownloadEncryptionKeys",
          "hlsVersion",
          "playlistType",
          "hlsCodecs",
          "contentState",
          "firstPlayTime",
          "endWindow",
          "startWindow",
          "ead",
          "eap",
          "httpStatusCode",
          "customHeaders",
          "parentUuid",
          "autoCreated",
          "subscribed",
          "activePercentOfDownloads",
          "assetDownloadLimit",
          "width",
          "height",
          "segmentErrorCount",
          "downloadPermissionCode",
          "adSupport",
          "protected",
          "unsupportedProtection",
          "protectionUuid",
          "hasAllLicenses",
          "downloadPermissionResponse",
          "fastplay",
          "fastPlayReady"
  };
  
}
