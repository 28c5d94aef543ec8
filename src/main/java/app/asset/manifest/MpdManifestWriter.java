/*
 * Serialises a stored MPD segment tree back into manifest XML and requests the download of an MPD
 * asset. populate() sets bounds and window from the primary description, then requests a normal
 * download, a fast-play range download, or both. buildManifestXml finds the root record and hands
 * it to appendElement, which writes each element, prefixes URLs with a base, and recurses into
 * ready children in one shared StringBuilder. rawMode, set at the start of buildManifestXml,
 * decides whether SegmentURL names pass through the observer.
 */
package app.asset.manifest;

import android.content.Context;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.dash.manifest.MediaPresentationDescription;
import app.download.api.SegmentIterator;
import app.download.api.SegmentRecord;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class MpdManifestWriter extends PopulateTask
{
	public final MediaPresentationDescription primaryPeriod;
	public final MediaPresentationDescription secondaryPeriod;
	public final MPDAssetBuilder.MPDAssetParams assetParams;
	public boolean rawMode;

	public MpdManifestWriter(MPDAssetBuilder.MPDAssetParams params, IEngVSegmentedFile parentFile, MediaPresentationDescription playlist,
							 MediaPresentationDescription fragment)
	{
		// The last flag is true only when a secondary description is given.
		super(parentFile, params, params.name, playlist.videoBitrate, playlist.audioBitrate, null, true, fragment != null);
		primaryPeriod = playlist;
		secondaryPeriod = fragment;
		assetParams = params;
	}

	@Override
	public void populate() throws AssetCreationFailedException
	{
		file.setSegmentBounds(primaryPeriod.videoBitrate, primaryPeriod.audioBitrate);
		file.setSegmentWindow(primaryPeriod.videoWidth, primaryPeriod.videoHeight);

		if (ready)
		{
			file.downloadSegmentFrom(primaryPeriod, bitrate, index, identifier, observer);
		}

		if (enabled)
		{
			file.setFastPlay(true);
			// Inside this branch enabled is true, so rangeOnly is simply !ready: a range-only
			// request when no full download was requested above.
			boolean rangeOnly = enabled && !ready;
			file.downloadSegmentRange(secondaryPeriod, primaryPeriod, bitrate, index, getQueueId(), rangeOnly, observer);
		}

		reportDownloadRequested(file, assetParams);
	}

	/**
	 * Returns the record's URL, calling reset() and reading once more when the first read is null;
	 * the result can still be null, which SegmentBase handling skips.
	 */
	public final String getRepresentationId(SegmentRecord rec)
	{
		String url = rec.getUrl();
		if (url == null)
		{
			rec.reset();
			url = rec.getUrl();
		}
		return url;
	}

	/**
	 * Removes the query string from one double-quoted attribute value. Example: node
	 * media="seg/1.m4s?t=1" with segment "media=" gives url seg/1.m4s?t=1, parsed under the https
	 * test base with query t=1, so every "?t=1" in node is removed. The value must be closed by a
	 * double quote.
	 */
	public final String stripQueryParam(String node, String segment)
	{
		String rv = node;
		int index = node.indexOf(segment);
		if (index > -1)
		{
			// Skips the attribute name and its opening quote.
			index += segment.length() + 1;
			int end = node.indexOf('"', index);
			String url = node.substring(index, end);
			try
			{
				// relative values get a dummy base so that the query can be parsed
				if (!url.startsWith("http"))
				{
					url = "https://test.com" + (url.startsWith("/") ? "" : "/") + url;
				}
				URL u = new URL(url);
				if (!TextUtils.isEmpty(u.getQuery()))
				{
					rv =  node.replace("?" + u.getQuery(), "");
				}
			}
			catch (MalformedURLException e)
			{
				// On a parse failure the node is returned unchanged.
				CnCLogger.Log.warn("");
			}
		}
		return rv;
	}

	/**
	 * Writes node as an element, then each ready child recursively, appending to xml and returning
	 * it; rawParent is the element the node sits under (null for the root), queue may be null, and
	 * every URL written is prefixed with baseUrl.
	 */
	public final StringBuilder appendElement(
			final Context context, StringBuilder xml, final IEngVSegmentedFile file, SegmentRecord rawParent,
	                                    final SegmentRecord node, final String baseUrl, final Map<String, ISegment> queue)
	{
		String tag = node.getLocalPath();
		String root = file.getManifestUrl();
		// BaseURL elements for SegmentBase and SegmentTemplate are written before the element's
		// own opening tag, so they come out as preceding siblings inside the parent.
		if ("SegmentBase".equals(tag) || "SegmentTemplate".equals(tag))
		{
			SegmentIterator init = null;
			try
			{
				init = file.getSegmentsPage(context, node.getIndex2(), false);
				while (init.hasNext())
				{
					SegmentRecord s = (SegmentRecord) init.next();
					if (s == null)
					{
						break;
					}

					if ("SegmentTemplate".equals(tag))
					{
						// Called only for its reset side effect when the URL is unset; the
						// template's BaseURL uses the first record's getMimeType() and then stops.
						getRepresentationId(s);
						final String id = s.getMimeType();
						xml.append("<BaseURL>");
						xml.append(id);
						xml.append("/");
						xml.append("</BaseURL>");
						xml.append("\r\n");
						break;
					}
					else if ("SegmentBase".equals(tag))
					{
						final String id = getRepresentationId(s);
						if (id == null)
						{
							continue;
						}
						xml.append("<BaseURL>");
						// The file's manifest URL is cut out of the id, leaving it relative, while
						// queue maps the full id to its record.
						xml.append(id.replace(root, ""));
						xml.append("</BaseURL>");
						xml.append("\r\n");

						if (queue != null)
						{
							queue.put(id, s);
						}
					}
				}
			}
			finally
			{
				// Iterators are closed in finally on every path, including the early breaks.
				if (init != null)
				{
					init.close();
				}
			}
		}

		xml.append("<");
		xml.append(tag);

		final String attr = node.getAssetId();
		if (!TextUtils.isEmpty(attr))
		{
			if ("SegmentTemplate".equals(tag))
			{
				// Only SegmentTemplate attributes lose the query strings of initialization and
				// media; other attribute text is appended as stored.
				String attrX = stripQueryParam(attr, "initialization=");
				attrX = stripQueryParam(attrX, "media=");
				xml.append(attrX);
			}
			else
			{
				xml.append(attr);
			}
		}

		if (tag.equals("Initialization"))
		{
			SegmentIterator components = null;
			try
			{
				components = file.getSegmentsPage(context, node.getIndex2(), false);
				while (components.hasNext())
				{
					SegmentRecord child = (SegmentRecord) components.next();
					if (child == null)
					{
						break;
					}
					// One sourceURL attribute is written per record returned for the node.
					xml.append(" sourceURL=\"");
					xml.append(baseUrl + getRepresentationId(child));
					xml.append("\"");
				}
			}
			finally
			{
				if (components != null)
				{
					components.close();
				}
			}
		}

		String segmentname = node.getRawData();
		boolean writeDetails = true;
		// A SegmentURL inside a SegmentList gets a media attribute from the parent's record whose
		// byte range equals the node's raw data, or the observer's non-empty rewrite of it in
		// rawMode, and that raw data is not written as body text.
		if (rawParent != null && "SegmentList".equals(rawParent.getLocalPath()) && "SegmentURL".equals(tag))
		{
			SegmentIterator payload = null;
			try
			{
				if (rawMode)
				{
					node.setSegmentName(segmentname);
					String modifiedName = observer.resolveUrl(node);
					if (!TextUtils.isEmpty(modifiedName)) segmentname = modifiedName;
				}

				payload = file.getSegmentsPage(context, rawParent.getIndex2(), false);
				while (payload.hasNext())
				{
					SegmentRecord s = (SegmentRecord) payload.next();
					if (s == null)
					{
						break;
					}
					if (segmentname.equals(s.getByteRange()))
					{
						xml.append(" media=\"");
						xml.append(baseUrl + getRepresentationId(s));
						xml.append("\"");
						break;
					}
				}
			}
			finally
			{
				if (payload != null)
				{
					payload.close();
				}
			}
			writeDetails = false;
		}

		xml.append(">");
		xml.append("\r\n");

		if (writeDetails && !TextUtils.isEmpty(segmentname))
		{
			xml.append(segmentname);
			xml.append("\r\n");
		}

		final String value = node.getName2();
		if (!TextUtils.isEmpty(value))
		{
			xml.append(value);
			xml.append("\r\n");
		}

		// Only the root MPD element gets a BaseURL of baseUrl plus the file's manifest URL.
		if (tag.equals("MPD"))
		{
			xml.append("<BaseURL>");
			xml.append(baseUrl + root);
			xml.append("</BaseURL>");
			xml.append("\r\n");
		}

		SegmentIterator children = null;
		try
		{
			children = file.getSegmentsPage(context, node.getIndex2(), true);
			while (children.hasNext())
			{
				SegmentRecord child = (SegmentRecord) children.next();
				if (child == null)
				{
					break;
				}
				// Skipping a record with the node's own sequence keeps the recursion from
				// re-entering the node.
				if (child.getSequence() == node.getSequence())
				{
					continue;
				}
				// Records that are not ready or are in state 7 are left out together with their
				// whole subtree.
				if (!child.isReady() || child.getState() == 7)
				{
					continue;
				}
				xml = appendElement(context, xml, file, node, child, baseUrl, queue);
			}
		}
		finally
		{
			if (children != null)
			{
				children.close();
			}
		}

		return xml.append("</").append(tag).append(">").append("\r\n");
	}

	public StringBuilder buildManifestXml(final Context context, StringBuilder xml,
										  final IEngVSegmentedFile file, Map<String, ISegment> segmentIdLookup)
	{
		if (xml == null) xml = new StringBuilder();
		// Set on every call. It is true only with an enabled observer, so appendElement uses
		// observer only when it is non-null.
		rawMode = observer != null && observer.isEnabled();
		// The root is the record matching isRaw=1 AND rawId=0; without one, xml is returned as
		// given, or as a new empty builder when it was null. Every URL is prefixed with the
		// literal {{REPLACE_WITH_LOCALHOST_PATH}} text.
		SegmentRecord node = (SegmentRecord) file.findSegment(context, "isRaw=1 AND rawId=0", null);
		if (node != null)
		{
			return appendElement(context, xml, file, null, node, "{{REPLACE_WITH_LOCALHOST_PATH}}", segmentIdLookup);
		}
		return xml;
	}
}
