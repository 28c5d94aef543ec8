package app.asset.storage;

import java.util.HashMap;

/**
 * A request's Range header read against a resource of known length: the bytes asked for, whether
 * the resource holds them, and the status and headers of the answer. Only the first range of a
 * list is served.
 */
public final class RangeHeader {

    public static final class ByteRange {
        public final long start;
        /** The last byte asked for, or -1 when the range runs to the end. */
        public final long end;
        public final long total;

        public ByteRange(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.total = total;
        }

        public long length() {
            return (end >= 0 ? end + 1 : total) - start;
        }
    }

    public final String header;
    public final long total;
    private ByteRange range;

    public RangeHeader(String header, long total) {
        this.header = header == null ? "" : header.trim();
        this.total = total;
    }

    public boolean hasRange() {
        return header.startsWith("bytes=");
    }

    /** "bytes=a-b", "bytes=a-" or "bytes=-n"; with no range, the whole resource. */
    public ByteRange parse() {
        long start = 0;
        long end = -1;
        if (hasRange()) {
            String spec = header.substring("bytes=".length()).split(",")[0].trim();
            int dash = spec.indexOf('-');
            String first = spec.substring(0, dash).trim();
            String last = spec.substring(dash + 1).trim();
            if (first.isEmpty()) {
                start = Math.max(0, total - Long.parseLong(last));
            } else {
                start = Long.parseLong(first);
                if (!last.isEmpty()) {
                    end = Math.min(Long.parseLong(last), total - 1);
                }
            }
        }
        range = new ByteRange(start, end, total);
        return range;
    }

    public boolean isSatisfiable() {
        return !hasRange() || range().start < total;
    }

    /** 200 for the whole resource, 206 for a range it holds, 416 for one it does not. */
    public int getStatusCode() {
        if (!hasRange()) {
            return 200;
        }
        return isSatisfiable() ? 206 : 416;
    }

    public HashMap<String, String> getResponseHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        if (hasRange()) {
            ByteRange byteRange = range();
            long last = byteRange.end >= 0 ? byteRange.end : total - 1;
            headers.put("Content-Range", isSatisfiable() ? "bytes " + byteRange.start + "-" + last + "/" + total : "bytes */" + total);
        }
        return headers;
    }

    private ByteRange range() {
        return range != null ? range : parse();
    }
}
