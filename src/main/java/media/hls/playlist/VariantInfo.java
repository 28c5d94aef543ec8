/*
 * Getter-only variant attributes, built by PlaylistBuilder.setVariantInfo.
 */
package media.hls.playlist;

public interface VariantInfo {
	
	String getResolution();
	
	int getBandwidth();

	int getAverageBandwidth();
	
	String getCodecs();
	
	String getClosedCaptions();

}
