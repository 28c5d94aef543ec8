// Stand-in for the speech vendor's audio toolkit (not served): an uncompressed packaged resource.
package audio.util.common;

import java.io.FileInputStream;

public interface Resource {
    FileInputStream openStream();

    void release();
}
