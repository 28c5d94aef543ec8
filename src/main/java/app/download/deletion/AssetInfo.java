package app.download.deletion;

import java.net.URI;

/**
 * An interface which returns basic asset information.
 */
public interface AssetInfo {
    /**
     * Read-only view of an asset; it declares getters and no setters.
     */
    String getAssetId();
    String getFilePath();
    String getUuid();
    String getTitle();
    int getContentState();
    URI getSourceUri();
}
