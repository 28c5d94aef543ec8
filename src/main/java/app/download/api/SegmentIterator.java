/*
 * Forward-only cursor over ISegment values that must be closed explicitly.
 */
package app.download.api;

import com.briridor.virtuososdk.client.ISegment;

public interface SegmentIterator {

    boolean hasNext();

    ISegment next();

    void close();
}
