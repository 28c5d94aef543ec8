/*
 * Turns a file segment type code into its name for display; for example, 6 gives
 * FILE_SEGMENT_TYPE_INIT.
 */
package app.backplane.store;

public final class FileSegmentTypes {

  public static String segmentTypeName(int type) {
    switch (type) {
      case 6:
        return "FILE_SEGMENT_TYPE_INIT";
      case 3:
        return "FILE_SEGMENT_TYPE_AUDIO";
      case 2:
        return "FILE_SEGMENT_TYPE_VIDEO";
      case 4:
        return "FILE_SEGMENT_TYPE_SUBTITLES";
      case 5:
        return "FILE_SEGMENT_TYPE_CC";
      case 7:
        return "FILE_SEGMENT_TYPE_LICENSE";
      case 8:
        return "FILE_SEGMENT_TYPE_IFRAME";
      case 9:
        return "FILE_SEGMENT_TYPE_ANCILLARY";
      case 10:
        return "FILE_SEGMENT_TYPE_SUBMANIFEST";
      // Codes outside 2 through 10, such as 0, 1 or negative values, all give UNKNOWN.
      default:
        return "UNKNOWN";
    }
  }
}
