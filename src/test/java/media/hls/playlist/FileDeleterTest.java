package media.hls.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDeleterTest {

    private static FileDeleter parse(String text) throws Exception {
        return FileDeleter.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void masterPlaylistGivesRenditionsVariantsAndIFrameStreams() throws Exception {
        List<PlaylistNode> nodes = parse("#EXTM3U\n#EXT-X-VERSION:4\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"a/en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"CC1\",INSTREAM-ID=\"CC1\"\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=1280000,CODECS=\"avc1.4d401f,mp4a.40.2\","
                + "RESOLUTION=1280x720,AUDIO=\"aud\",SUBTITLES=\"subs\"\nv/720.m3u8\n"
                + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=86000,URI=\"v/iframe.m3u8\"\n").getNodes();

        assertEquals(4, nodes.size());
        assertEquals("AUDIO", nodes.get(0).getRendition().getGroupType());
        assertEquals("aud", nodes.get(0).getRendition().getGroupId());
        assertTrue(nodes.get(1).isDiscontinuity());
        MediaInfo2 variant = nodes.get(2).getMediaInfo();
        assertEquals("avc1.4d401f,mp4a.40.2", variant.getGroupId());
        assertEquals("aud", variant.getCharacteristics());
        assertEquals("subs", variant.getLanguage());
        assertEquals(1280000, variant.getFlags());
        assertTrue(nodes.get(3).isEndList());
    }

    @Test
    public void segmentsUnderOneKeyShareItAndItsIv() throws Exception {
        List<PlaylistNode> nodes = parse("#EXTM3U\n#EXT-X-TARGETDURATION:6\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"https://keys.example/k\",IV=0x0102\n"
                + "#EXTINF:6.0,\nseg1.ts\n#EXTINF:4.5,\nseg2.ts\n#EXT-X-ENDLIST\n").getNodes();

        assertEquals(2, nodes.size());
        assertEquals("0x0102", nodes.get(0).getKey().getIv());
        assertTrue(nodes.get(0).getKey().matches(nodes.get(1).getKey()));
        assertEquals(4.5f, nodes.get(1).getDuration(), 0f);
    }
}
