package app.dash.util;

import java.util.ArrayList;
import java.util.List;

/** Reference resolution as RFC 3986 section 5 gives it, on strings, so template text passes as is. */
public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * The parts of a URL: {index of the scheme's colon or -1, start of the path, start of the
     * query, start of the fragment}; a missing query or fragment starts where the next part does.
     */
    public static int[] splitUrl(String url) {
        int length = url.length();
        int fragment = url.indexOf('#');
        if (fragment == -1) {
            fragment = length;
        }
        int query = url.indexOf('?');
        if (query == -1 || query > fragment) {
            query = fragment;
        }
        int slash = url.indexOf('/');
        if (slash == -1 || slash > query) {
            slash = query;
        }
        int colon = url.indexOf(':');
        if (colon > slash || colon < 1 || !Character.isLetter(url.charAt(0))) {
            colon = -1;
        }
        int path = colon + 1;
        if (url.startsWith("//", path)) {
            path = url.indexOf('/', path + 2);
            if (path == -1 || path > query) {
                path = query;
            }
        }
        return new int[] {colon, path, query, fragment};
    }

    public static String resolve(String baseUrl, String referenceUrl) {
        String base = baseUrl == null ? "" : baseUrl;
        String reference = referenceUrl == null ? "" : referenceUrl;
        int[] ref = splitUrl(reference);
        if (ref[0] != -1) {
            return reference.substring(0, ref[1]) + removeDotSegments(reference.substring(ref[1], ref[2]))
                    + reference.substring(ref[2]);
        }
        int[] parts = splitUrl(base);
        if (ref[1] != 0) {
            return base.substring(0, parts[0] + 1) + reference.substring(0, ref[1])
                    + removeDotSegments(reference.substring(ref[1], ref[2])) + reference.substring(ref[2]);
        }
        if (ref[2] == 0) {
            return base.substring(0, ref[3] == 0 ? parts[3] : parts[2]) + reference;
        }
        String path = reference.substring(0, ref[2]);
        if (!path.startsWith("/")) {
            String basePath = base.substring(parts[1], parts[2]);
            if (basePath.isEmpty() && parts[1] > parts[0] + 1) {
                path = "/" + path;
            } else {
                path = basePath.substring(0, basePath.lastIndexOf('/') + 1) + path;
            }
        }
        return base.substring(0, parts[1]) + removeDotSegments(path) + reference.substring(ref[2]);
    }

    private static String removeDotSegments(String path) {
        boolean absolute = path.startsWith("/");
        String[] segments = path.split("/", -1);
        List<String> out = new ArrayList<>();
        for (int i = absolute ? 1 : 0; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            String segment = segments[i];
            if (segment.equals("..")) {
                if (!out.isEmpty()) {
                    out.remove(out.size() - 1);
                }
            } else if (!segment.equals(".")) {
                out.add(segment);
                continue;
            }
            if (last) {
                out.add("");
            }
        }
        return (absolute ? "/" : "") + String.join("/", out);
    }
}
