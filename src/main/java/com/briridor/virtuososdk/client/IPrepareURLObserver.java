package com.briridor.virtuososdk.client;

/**
 * Lets the client rewrite a segment URL just before the engine downloads it. A null answer keeps
 * the URL as it is.
 */
public interface IPrepareURLObserver {

    /** For a segment that asks for the client's URL. */
    String prepareURLForSegment(String url, ISegment segment, ISegmentedAsset asset);

    /** For any other segment. */
    String prepareURL(String url, ISegment segment, ISegmentedAsset asset);
}
