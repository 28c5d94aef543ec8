/*
 * Adapts a SmoothManifest to the DownloadMarker interface: each getter reads the wrapped manifest
 * on every call rather than storing values of its own.
 */
package app.asset.manifest;

import app.download.markers.DownloadMarker;
import media.stream.smooth.manifest.model.SmoothManifest;
import media.stream.smooth.manifest.model.StreamIndex;

import java.net.URL;
import java.util.List;

public final class AssetInfoWrapper implements DownloadMarker
{
	public final SmoothManifest source;

	public AssetInfoWrapper(SmoothManifest source, URL sourceUrl)
	{
		this.source = source;
	}

	@Override
	public long getDuration()
	{
		return source.getDuration();
	}

	@Override
	public List<StreamIndex> getTracks()
	{
		return source.getStreamIndexes();
	}

	@Override
	public long getOffset()
	{
		return source.getTimeScale();
	}
}
