/*
 * Key attributes a node carries, stored through PlaylistBuilder.setKey.
 */
package media.hls.playlist;

import java.net.URI;

public interface MediaKey {
    
	String getMethod();
	
	String getIv();

	boolean matches(MediaKey key);

	String getKeyFormat();
	
	URI getUri();
}
