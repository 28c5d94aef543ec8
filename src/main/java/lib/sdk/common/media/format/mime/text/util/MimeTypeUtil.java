package lib.sdk.common.media.format.mime.text.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Which mime types carry subtitles or captions as text. */
public final class MimeTypeUtil {

    private static final List<String> TEXT_TYPES = Arrays.asList(
            "text/vtt", "application/ttml+xml", "application/x-subrip");

    private MimeTypeUtil() {
    }

    /** A mime type that is not text leaves the accepted text types in supported, where one is given. */
    public static boolean isTextMimeSupported(String mimeType, List<String> supported) {
        boolean text = mimeType != null && TEXT_TYPES.contains(mimeType.toLowerCase(Locale.US));
        if (!text && supported != null) {
            supported.addAll(TEXT_TYPES);
        }
        return text;
    }

    public static boolean isText(String mimeType, List<String> supported) {
        return isTextMimeSupported(mimeType, supported);
    }
}
