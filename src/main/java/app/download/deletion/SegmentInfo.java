/*
 * Read-only description of one stored segment, tied to its asset through the parent uuid.
 */
package app.download.deletion;

import java.net.URI;

public interface SegmentInfo {
    String getSegmentId();

    String getParentUuid();

    String getSegmentPath();

    int getIndex();

    String getSegmentUuid();

    URI getSegmentUri();
}
