package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

/** Stand-in for ExoPlayer 2.14.1's RangedUri: a uri, relative to a base url, with an optional byte range. */
public final class RangedUri {
    public final long start;
    public final long length;
    private final String referenceUri;

    public RangedUri(String referenceUri, long start, long length) {
        this.referenceUri = referenceUri == null ? "" : referenceUri;
        this.start = start;
        this.length = length;
    }

    public Uri resolveUri(String baseUri) {
        return Uri.parse(resolveUriString(baseUri));
    }

    public String resolveUriString(String baseUri) {
        if (baseUri == null || baseUri.isEmpty()) {
            return referenceUri;
        }
        return java.net.URI.create(baseUri).resolve(referenceUri).toString();
    }
}
