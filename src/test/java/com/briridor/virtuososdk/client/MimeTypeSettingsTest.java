package com.briridor.virtuososdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeSettingsTest {

    private final MimeTypeSettings settings = new MimeTypeSettings(
            "{\"DASH\":{\"TEXT\":[\"application/x-captions\"]},\"ALL\":{\"VIDEO\":[\"video/mp4\"]}}");

    @Test
    public void textSegmentsFallBackToTheKnownSubtitleTypes() {
        assertTrue(settings.isMimeSupported(8, 4, "application/x-captions", null));
        assertTrue(settings.isMimeSupported(8, 5, "text/vtt", null));
        ArrayList<String> supported = new ArrayList<>();
        assertFalse(settings.isMimeSupported(8, 4, "image/png", supported));
        assertTrue(supported.contains("application/x-captions"));
        assertTrue(supported.contains("application/ttml+xml"));
    }

    @Test
    public void aManifestWithoutItsOwnSectionGetsNoTextFallback() {
        assertFalse(settings.isMimeSupported(6, 4, "text/vtt", null));
        assertTrue(settings.isMimeSupported(6, 2, "video/mp4", null));
        assertEquals(false, settings.isMimeSupported(8, 2, "video/webm", null));
    }
}
