// Stand-in for the speech vendor's audio toolkit (not served): opens files by relative path.
package audio.util.common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public interface FileManager {
    FileInputStream openFileForReading(String path) throws FileNotFoundException;
}
