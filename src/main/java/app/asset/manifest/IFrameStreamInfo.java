/*
 * Wraps a stream uri and a label taken from a variant's closed-captions attribute. It exposes them
 * as a ContentLocator whose location is that label with spaces removed, or IFRAME when the label
 * is null or empty.
 */
package app.asset.manifest;

import android.text.TextUtils;

import app.download.deletion.ContentLocator;
import media.hls.playlist.VariantInfo;

import java.net.URI;

public class IFrameStreamInfo implements ContentLocator
{
    public final URI uri;
    public final String description;

    public IFrameStreamInfo(URI uri, VariantInfo info)
    {
        this.uri = uri;
        // these attributes are read but not kept
        info.getAverageBandwidth();
        info.getBandwidth();
        info.getCodecs();
        info.getResolution();
        description = info.getClosedCaptions();
    }

    @Override
    public String getLocation()
    {
        return TextUtils.isEmpty(description) ? "IFRAME" : description.replace(" ", "");
    }

    @Override
    public URI getUri()
    {
        return uri;
    }
}
