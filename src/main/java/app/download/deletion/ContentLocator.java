package app.download.deletion;

import java.net.URI;

/**
 * An interface describing the content locator
 */
public interface ContentLocator {
    /**
     *
     * @return the location
     */
    String getLocation();

    /**
     * @return the uri of this location.
     */
    URI getUri();
}
