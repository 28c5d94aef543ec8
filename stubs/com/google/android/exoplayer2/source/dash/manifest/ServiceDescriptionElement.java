package com.google.android.exoplayer2.source.dash.manifest;

/** Stand-in for ExoPlayer 2.14.1's ServiceDescriptionElement: the stand-in parser does not read this element, so it stays null; only the type is used. */
public final class ServiceDescriptionElement {
    private ServiceDescriptionElement() {
    }
}
