package app.serial.stream;

import static org.junit.Assert.assertEquals;

import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CookieCodecTest {

    @Test
    public void aCookieWrittenUnderTheLegacyClassNameStillDecodes() {
        HttpCookie cookie = new HttpCookie("session", "abc123");
        cookie.setDomain("auth.example");
        cookie.setPath("/");
        cookie.setMaxAge(3600);
        CookieCodec codec = new CookieCodec();
        String encoded = codec.encodeCookie(cookie);
        assertEquals("abc123", codec.decodeCookie(encoded).getValue());

        // The same bytes with another class name of the same length, as an older app wrote them.
        String currentName = toHex(CookieCodec.class.getName());
        String legacyName = toHex(CookieCodec.class.getName().replace("CookieCodec", "LegacyCodec"));
        HttpCookie legacy = codec.decodeCookie(encoded.replace(currentName, legacyName));

        assertEquals("session", legacy.getName());
        assertEquals("abc123", legacy.getValue());
        assertEquals("auth.example", legacy.getDomain());
        assertEquals(3600, legacy.getMaxAge());
    }

    private static String toHex(String text) {
        return new CookieCodec().toHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
