package media.hls.playlist;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One entry of a parsed playlist: a segment, a raw tag, or a master playlist's variant
 * (#EXT-X-STREAM-INF), rendition (#EXT-X-MEDIA) or I-frame stream (#EXT-X-I-FRAME-STREAM-INF).
 * The loader tells them apart as isKeyFrame, isDiscontinuity and isEndList.
 */
public class EncryptionKeys implements PlaylistNode {

    public final MediaRenditionModel rendition;
    public final MediaInfo2 mediaInfo;
    public final MediaKey key;
    public final VariantInfo variantInfo;
    public final float duration;
    public final URI uri;
    public final String data;
    /** The #EXT-X-PROGRAM-DATE-TIME in milliseconds, or -1. */
    public final long byteLength;
    public final String label;
    public final String title;
    public final List<PlaylistNode> items;

    public EncryptionKeys(MediaRenditionModel rendition, MediaInfo2 mediaInfo, MediaKey key, VariantInfo variantInfo,
                          float duration, URI uri, String data, long byteLength, String label, String title,
                          List<PlaylistNode> items) {
        this.rendition = rendition;
        this.mediaInfo = mediaInfo;
        this.key = key;
        this.variantInfo = variantInfo;
        this.duration = duration;
        this.uri = uri;
        this.data = data;
        this.byteLength = byteLength;
        this.label = label;
        this.title = title;
        this.items = items;
    }

    @Override
    public List<PlaylistNode> getItems() {
        return items == null ? Collections.<PlaylistNode>emptyList() : items;
    }

    @Override
    public Iterator<PlaylistNode> iterator() {
        return getItems().iterator();
    }

    /** An I-frame stream of a master playlist. */
    @Override
    public boolean isEndList() {
        return variantInfo != null;
    }

    /** A variant stream of a master playlist. */
    @Override
    public boolean isKeyFrame() {
        return mediaInfo != null;
    }

    /** A rendition of a master playlist. */
    @Override
    public boolean isDiscontinuity() {
        return rendition != null;
    }

    /** A segment that can be read without the key of the ones before it. */
    @Override
    public boolean isIndependent() {
        return key == null;
    }

    /** A segment stamped with a wall-clock time. */
    @Override
    public boolean isLive() {
        return byteLength != -1;
    }

    @Override
    public MediaKey getKey() {
        return key;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public VariantInfo getVariantInfo() {
        return variantInfo;
    }

    @Override
    public MediaInfo2 getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public MediaRenditionModel getRendition() {
        return rendition;
    }

    /** The attributes of an #EXT-X-I-FRAME-STREAM-INF. */
    public static class VariantInfoImpl implements VariantInfo {
        public final int bandwidth;
        public final int averageBandwidth;
        public final String resolution;
        public final String codecs;
        public final String closedCaptions;
        public final String uri;
        public final String line;

        public VariantInfoImpl(int bandwidth, int averageBandwidth, String resolution, String codecs,
                               String closedCaptions, String uri, String line) {
            this.bandwidth = bandwidth;
            this.averageBandwidth = averageBandwidth;
            this.resolution = resolution;
            this.codecs = codecs;
            this.closedCaptions = closedCaptions;
            this.uri = uri;
            this.line = line;
        }

        @Override
        public String getResolution() {
            return resolution;
        }

        @Override
        public int getBandwidth() {
            return bandwidth;
        }

        @Override
        public int getAverageBandwidth() {
            return averageBandwidth;
        }

        @Override
        public String getCodecs() {
            return codecs;
        }

        @Override
        public String getClosedCaptions() {
            return closedCaptions;
        }
    }

    /**
     * The attributes of an #EXT-X-MEDIA, in the order the parser hands them on: TYPE, GROUP-ID, NAME,
     * AUTOSELECT, DEFAULT, LANGUAGE, URI and the line.
     */
    public static class RenditionImpl implements MediaRenditionModel {
        public final String groupType;
        public final String groupId;
        public final String groupName;
        public final String autoSelect;
        public final String isDefault;
        public final String language;
        public final String uri;
        public final String line;

        public RenditionImpl(String groupType, String groupId, String groupName, String autoSelect, String isDefault,
                             String language, String uri, String line) {
            this.groupType = groupType;
            this.groupId = groupId;
            this.groupName = groupName;
            this.autoSelect = autoSelect;
            this.isDefault = isDefault;
            this.language = language;
            this.uri = uri;
            this.line = line;
        }

        @Override
        public String getGroupType() {
            return groupType;
        }

        @Override
        public String getGroupId() {
            return groupId;
        }

        @Override
        public String getGroupName() {
            return groupName;
        }

        /** CHARACTERISTICS is not handed on by the parser. */
        @Override
        public String getCharacteristic() {
            return null;
        }

        /** HLS has no DASH role. */
        @Override
        public String getDashRole() {
            return null;
        }

        /** INSTREAM-ID is not handed on by the parser. */
        @Override
        public String getInstreamId() {
            return null;
        }

        @Override
        public String getLanguage() {
            return language;
        }
    }

    /**
     * The attributes of an #EXT-X-STREAM-INF, in the order the parser and PlaylistBuilder hand them
     * on: PROGRAM-ID, BANDWIDTH, CODECS, SUBTITLES, AUDIO, the line and RESOLUTION. They are read
     * back in the slots VariantStream takes them from: codecs as the group id, the subtitle group as
     * the language, the audio group as the characteristics and the line as the name.
     */
    public static class MediaInfoImpl implements MediaInfo2 {
        public final int programId;
        public final int bandwidth;
        public final String codecs;
        public final String subtitles;
        public final String audio;
        public final String line;
        public final String resolution;

        public MediaInfoImpl(int programId, int bandwidth, String codecs, String subtitles, String audio,
                             String line, String resolution) {
            this.programId = programId;
            this.bandwidth = bandwidth;
            this.codecs = codecs;
            this.subtitles = subtitles;
            this.audio = audio;
            this.line = line;
            this.resolution = resolution;
        }

        @Override
        public String getType() {
            return "VARIANT";
        }

        @Override
        public String getGroupId() {
            return codecs;
        }

        @Override
        public String getName() {
            return line;
        }

        @Override
        public String getLanguage() {
            return subtitles;
        }

        @Override
        public String getCharacteristics() {
            return audio;
        }

        @Override
        public int getPriority() {
            return programId;
        }

        @Override
        public int getFlags() {
            return bandwidth;
        }

        @Override
        public String getUriString() {
            return resolution;
        }
    }
}
