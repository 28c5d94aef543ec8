/*
 * Reads an asset's download settings out of a wrapped object once, at construction, into public
 * final fields, each also returned by a getter. Values come from the lookups inherited through
 * AssetRecord, which sets assetId first. Required entries use getString or getInt, and optional
 * ones use getStringOrDefault or getIntOrDefault with a fallback argument. Construction fails with
 * MalformedURLException when the manifest string cannot be parsed as a URL.
 */
package app.offline.callhandlers;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Download details of an asset, read from the wrapped object.
 */
public final class AssetDetails extends AssetRecord {
    public final String manifestUrl;
    public final URL manifestUrlObject;
    public final String token;
    public final String drmContentId;
    public final String metadata;

    public final String posterUrl;
    public final String highResBackground;
    public final String providerLogo;
    public final String channelLogo;

    public final int videoQuality;
    public final int audioQuality;
    public final long expireAfterDownload;
    public final long expireAfterPlay;
    public final long endWindowInSeconds;
    public final int maxDownloadsPerAsset;

    public AssetDetails(Object object) throws MalformedURLException {
        super(object);

        this.manifestUrl = getString("manifestUrl");
        // The manifest string is looked up a second time rather than reusing manifestUrl, and the
        // URL constructor rejects a string with no known protocol, so the whole object fails to
        // build.
        this.manifestUrlObject = new URL(getString("manifestUrl"));
        this.token = getString("token");
        this.drmContentId = getString("drmContentId");
        this.metadata = getString("metadata");

        this.posterUrl = getStringOrDefault("posterUrl", "");
        // The key is all lower case, unlike the camel-case keys around it, so source data must use
        // highresbackground.
        this.highResBackground = getStringOrDefault("highresbackground", "");
        this.providerLogo = getStringOrDefault("providerLogo", "");
        this.channelLogo = getStringOrDefault("channelLogo", "");

        // The second argument is the fallback handed to getIntOrDefault: 1800000 here and 50000
        // for audio.
        this.videoQuality = getIntOrDefault("videoQuality", 1800000);
        this.audioQuality = getIntOrDefault("audioQuality", 50000);
        // These three are read as int and widened to long, so they only ever hold values within
        // int range.
        this.expireAfterDownload = getInt("expireAfterDownload");
        this.expireAfterPlay = getInt("expireAfterPlay");
        this.endWindowInSeconds = getInt("endWindowInSeconds");
        this.maxDownloadsPerAsset = getIntOrDefault("maxDownloadsPerAsset", 0);
    }

    public final int getAudioQuality() {
        return audioQuality;
    }

    public final String getChannelLogo() {
        return channelLogo;
    }

    public final String getDrmContentId() {
        return drmContentId;
    }

    public final long getEndWindowInSeconds() {
        return endWindowInSeconds;
    }

    public final long getExpireAfterDownload() {
        return expireAfterDownload;
    }

    public final long getExpireAfterPlay() {
        return expireAfterPlay;
    }

    public final String getHighResBackground() {
        return highResBackground;
    }

    public final URL getManifestUrlObject() {
        return manifestUrlObject;
    }

    public final String getManifestUrl() {
        return manifestUrl;
    }

    public final int getMaxDownloadsPerAsset() {
        return maxDownloadsPerAsset;
    }

    public final String getMetadata() {
        return metadata;
    }

    public final String getPosterUrl() {
        return posterUrl;
    }

    public final String getProviderLogo() {
        return providerLogo;
    }

    public final String getToken() {
        return token;
    }

    public final int getVideoQuality() {
        return videoQuality;
    }

}
