package media.hls.playlist;

import com.briridor.virtuososdk.hlsm3u8.impl.ParseException;
import com.briridor.virtuososdk.hlsm3u8.impl.PlaylistType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** One parsed HLS playlist, master or media, with the text it was read from. */
public class FileDeleter {

    public final List<PlaylistNode> nodes;
    public final boolean endList;
    public final int targetDuration;
    public final int mediaSequence;
    public final String type;
    public final String version;
    public final float mediaTime;
    public final String text;

    public FileDeleter(List<PlaylistNode> nodes, boolean endList, int targetDuration, int mediaSequence,
                       String type, String version, float mediaTime, String text) {
        this.nodes = nodes;
        this.endList = endList;
        this.targetDuration = targetDuration;
        this.mediaSequence = mediaSequence;
        this.type = type;
        this.version = version;
        this.mediaTime = mediaTime;
        this.text = text;
    }

    public static FileDeleter parse(InputStream in) throws ParseException {
        return BackplaneRequest.forType(PlaylistType.M3U8).parse(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public List<PlaylistNode> getNodes() {
        return nodes;
    }

    /** The playlist text as it was read, one line per line. */
    public String getDetails() {
        return text;
    }

    /** The codecs of the first variant stream, or null in a media playlist. */
    public String getCodecs() {
        for (PlaylistNode node : nodes) {
            if (node.isKeyFrame()) {
                return node.getMediaInfo().getGroupId();
            }
        }
        return null;
    }

    /** The #EXT-X-TARGETDURATION, which the segmented file takes as its target duration; -1 without one. */
    public int getBitrate() {
        return targetDuration;
    }

    /** The playlist text, which the segmented file keeps as its manifest. */
    public String getGroupId() {
        return text;
    }

    /** The running time of the playlist's segments in seconds, as text, or null without segments. */
    public String getTitle() {
        float total = 0;
        boolean segments = false;
        for (PlaylistNode node : nodes) {
            if (node.getUri() != null && !node.isKeyFrame() && !node.isDiscontinuity() && !node.isEndList()) {
                total += node.getDuration();
                segments = true;
            }
        }
        return segments ? String.valueOf(total) : null;
    }
}
