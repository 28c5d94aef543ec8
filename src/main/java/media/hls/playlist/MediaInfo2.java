/*
 * Getter-only view of the media attributes that PlaylistBuilder.setMediaInfo attaches to nodes.
 */
package media.hls.playlist;

public interface MediaInfo2 {
	
	String getType();
	
	String getGroupId();
	
	String getName();
	
	String getLanguage();
	
	int getPriority();
	
	int getFlags();
	
	String getUriString();

	String getCharacteristics();

}
