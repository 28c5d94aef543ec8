package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for ExoPlayer 2.14.1's ParsingLoadable: loads a DataSpec fully and parses it. */
public final class ParsingLoadable {
    private ParsingLoadable() {
    }

    public static <T> T load(DataSource dataSource, Parser<? extends T> parser, Uri uri) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        Uri resolved = uri;
        try {
            dataSource.open(new DataSpec(uri));
            if (dataSource.getUri() != null) {
                resolved = dataSource.getUri();
            }
            byte[] buffer = new byte[4096];
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            dataSource.close();
        }
        return parser.parse(resolved, new java.io.ByteArrayInputStream(bytes.toByteArray()));
    }

    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }
}
