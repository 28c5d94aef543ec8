/*
 * Labels for the four DRM schemes that DrmCapabilities writes into its comma-separated scheme
 * list.
 */
package app.drm;

import org.jetbrains.annotations.NotNull;

public enum DrmScheme {
    Widevine("Widevine"),
    PlayReady("PlayReady"),
    ClearKey("ClearKey"),
    W3C("W3C");

    private final String value;

    private DrmScheme(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }
}
