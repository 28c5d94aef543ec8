package com.briridor.virtuososdk.client;

import java.net.URL;

/**
 * A file that is downloaded along with an asset, such as a poster or a logo, found by its tags.
 */
public class AncillaryFile {

    public final URL url;
    public final String description;
    public final String[] tags;
    /** Where the downloaded copy is kept, or null before it is downloaded. */
    public final String localPath;

    public AncillaryFile(URL url, String description, String[] tags) {
        this(url, description, tags, null);
    }

    public AncillaryFile(URL url, String description, String[] tags, String localPath) {
        this.url = url;
        this.description = description;
        this.tags = tags;
        this.localPath = localPath;
    }
}
