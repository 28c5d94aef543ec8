package media.hls.playlist;

/** An EXT-X-MEDIA rendition of a master playlist. */
public interface MediaRenditionModel {
    String getGroupType();

    String getGroupId();

    String getGroupName();

    String getCharacteristic();

    String getDashRole();

    String getLanguage();

    String getInstreamId();
}
