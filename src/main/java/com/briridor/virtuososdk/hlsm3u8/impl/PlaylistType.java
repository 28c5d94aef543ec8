package com.briridor.virtuososdk.hlsm3u8.impl;

/** The kinds of playlist the parser reads; only M3U8 must open with #EXTM3U. */
public enum PlaylistType {
    M3U8,
    M3U
}
