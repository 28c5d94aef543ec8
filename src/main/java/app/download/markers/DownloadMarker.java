package app.download.markers;

/**
 * Marker interface with no members; implementers need no methods.
 */
public interface DownloadMarker {
}
