package media.hls.playlist;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

/** An #EXT-X-KEY. */
public final class EncryptionKeyImpl {

    private EncryptionKeyImpl() {
    }

    /** The key as the parser builds it from the tag's METHOD, URI and remaining attributes. */
    public static final class Builder implements MediaKey {
        public final URI uri;
        public final String method;
        public final String attributes;
        public final String keyFormat;
        public final String keyFormatVersions;

        public Builder(URI uri, String method, String attributes, String keyFormat, String keyFormatVersions) {
            this.uri = uri;
            this.method = method;
            this.attributes = attributes;
            this.keyFormat = keyFormat;
            this.keyFormatVersions = keyFormatVersions;
        }

        @Override
        public String getMethod() {
            return method;
        }

        /** The IV attribute, such as 0x1A2B..., or null. */
        @Override
        public String getIv() {
            if (attributes == null) {
                return null;
            }
            for (String attribute : attributes.split(",")) {
                String trimmed = attribute.trim();
                if (trimmed.toUpperCase(Locale.US).startsWith("IV=")) {
                    return trimmed.substring(3);
                }
            }
            return null;
        }

        /** The same method, key URI, IV and key format: segments under it share one key. */
        @Override
        public boolean matches(MediaKey key) {
            return key != null && Objects.equals(method, key.getMethod()) && Objects.equals(uri, key.getUri())
                    && Objects.equals(getIv(), key.getIv()) && Objects.equals(keyFormat, key.getKeyFormat());
        }

        @Override
        public String getKeyFormat() {
            return keyFormat;
        }

        @Override
        public URI getUri() {
            return uri;
        }
    }
}
