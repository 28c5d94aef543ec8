package app.download.markers;

import media.stream.smooth.manifest.model.StreamIndex;

import java.util.List;

/**
 * A parsed Smooth Streaming manifest as the segmented file reads it: its duration, its time scale
 * as the offset, and its stream indexes as the tracks.
 */
public interface DownloadMarker {
    long getDuration();

    List<StreamIndex> getTracks();

    long getOffset();
}
