/*
 * Playlist entry, iterable over PlaylistNode, whose getItems returns nested entries;
 * PlaylistBuilder supplies its key, URI, variant, rendition and media details.
 */
package media.hls.playlist;

import java.net.URI;
import java.util.List;

public interface PlaylistNode extends Iterable<PlaylistNode> {
    List<PlaylistNode> getItems();
	
	boolean isEndList();

	boolean isIndependent();

	MediaKey getKey();
	
	URI getUri();
	
	VariantInfo getVariantInfo();
	
	MediaInfo2 getMediaInfo();
	
	String getData();

	String getTitle();
	
	boolean isDiscontinuity();

	String getLabel();	
	
	boolean isKeyFrame();
	
	float getDuration();
	
	MediaRenditionModel getRendition();
	boolean isLive();
}
