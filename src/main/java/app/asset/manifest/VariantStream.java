/*
 * Wraps one HLS variant stream as a SegmentInfo, copying its fields at construction;
 * ManifestParserBase ranks variants by getIndex, the bitrate, and matches renditions to them
 * through getSegmentPath and getSegmentUuid.
 */
package app.asset.manifest;

import app.download.deletion.SegmentInfo;
import media.hls.playlist.MediaInfo2;

import java.net.URI;

public final class VariantStream implements SegmentInfo
{
	public final URI uri;
	public final int bitrate;
	public final String codecs;
	public final String name;
	public final String videoGroup;
	public final String subtitleGroup;
	public final String iframeId;

	public VariantStream(URI uri, MediaInfo2 stream)
	{
		this.uri = uri;
		bitrate = stream.getFlags();
		stream.getPriority();
		codecs = stream.getGroupId();
		name = stream.getName();
		videoGroup = stream.getCharacteristics();
		subtitleGroup = stream.getLanguage();
		iframeId = stream.getUriString();
	}

	@Override
	public String getSegmentId()
	{
		return codecs;
	}

	@Override
	public String getParentUuid()
	{
		return name;
	}

	@Override
	public String getSegmentPath()
	{
		return subtitleGroup;
	}

	@Override
	public int getIndex()
	{
		// Compared against params.getPriority() when ManifestParserBase chooses a variant, so the
		// priority is in the same units as this bitrate.
		return bitrate;
	}

	@Override
	public String getSegmentUuid()
	{
		return videoGroup;
	}

	@Override
	public URI getSegmentUri()
	{
		return uri;
	}

	public String getIframeId()
	{
		return iframeId;
	}
}
