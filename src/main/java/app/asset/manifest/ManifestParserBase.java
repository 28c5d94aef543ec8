/*
 * Drives HLS playlist handling for a subclass that supplies fetching, codec and group filtering,
 * and error reporting. onDeletionBatch receives the parsed variants and media renditions, picks
 * one variant against the requested priority, and queues matching subtitle and audio renditions.
 * In deferred mode it also queues extra fast-play variants, then fetches the chosen variant at
 * once. processNextQueued later fetches the queued items, one from each queue per call. All of
 * this works on one shared ParseState, whose queues and URL sets persist across calls.
 */
package app.asset.manifest;

import android.text.TextUtils;

import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import ads.cue.CuePackage;
import app.download.deletion.AssetInfo;
import app.download.deletion.ContentLocator;
import app.download.deletion.DeletionCallback;
import app.download.deletion.SegmentInfo;
import media.hls.playlist.FileDeleter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ManifestParserBase implements DeletionCallback
{
	public ParseState state;

	public ManifestParserBase(ParseState state)
	{
		this.state = state;
	}

	public abstract void fetchPlaylist(ParseState state, URL url, int cuePointType, String cuePointReferenceId, Object referenceTag);

	public abstract boolean isCodecAllowed(String codec);

	public abstract boolean isGroupAllowed(String groupOrLang, boolean isSubtitle);

	public abstract void reportError(ISegmentedAssetFromParserObserver observer, IEngVSegmentedFile parent, int code, String message, boolean cancelled, boolean isRetry);

	@Override
	public void onAssetRemoved(String assetId, String filename)
	{
		// Records the filename in variables under selectedName only when the removed asset's id
		// equals it; assetId must be non-null whenever selectedName is set, since toString() is
		// called on it.
		if (state.selectedName != null && state.selectedName.equals(assetId.toString()))
		{
			state.variables.put(state.selectedName, filename);
		}
	}

	/**
	 * Selection considers allowed codecs only: an index equal to params.getPriority() wins,
	 * otherwise the highest index below it, otherwise the lowest index overall. Example with
	 * priority 2000: indexes 800, 1500 and 3000 give 1500; indexes 3000 and 5000 give 3000.
	 */
	@Override
	public void onDeletionBatch(AssetInfo[] assets, SegmentInfo[] segments, ContentLocator[] cuePoints, FileDeleter playlist, String referenceName)
	{
		SegmentInfo match = null;
		SegmentInfo low = null;
		SegmentInfo matchFastplay = null;
		SegmentInfo highFastplay = null;
		SegmentInfo lowFastplay = null;
		// Media queued by an earlier batch is dropped, but pendingVariants is not cleared here and
		// keeps anything already queued.
		state.pendingMedia.clear();
		SegmentInfo selected = null;
		// byName and dupe decide whether chosen URLs are recorded in allowedUrls; matchRetry and
		// fastplayRetry apply only in deferred mode, when this batch comes from the selected name
		// or from a URL already marked fast-play.
		boolean byName = state.selectedName != null && state.selectedName.equals(referenceName);
		boolean matchRetry = state.params.isDeferred() && byName;
		boolean fastplayRetry = state.params.isDeferred() && state.fastPlayUrls.contains(referenceName);
		boolean dupe = byName || state.allowedUrls.contains(referenceName);

		// parse variants
		for (SegmentInfo ch : segments)
		{
			boolean matchesCodec = isCodecAllowed(ch.getSegmentId());
			if (!matchesCodec)
			{
				continue;
			}
			if (match == null) // candidates are only collected until a match is found
			{
				// lowest is the fallback if nothing below the desired value is found
				if (matchesCodec && (low == null || ch.getIndex() < low.getIndex()))
				{
					low = ch;
				}

				// match is what we ultimately choose
				if (match == null && matchesCodec)
				{
					if (ch.getIndex() == state.params.getPriority())
					{
						match = ch;
						if (!matchRetry) // no need to load the variants as fast play if we are successful and not in retry mode
						{
							break;
						}
					}
					else if ((selected == null || ch.getIndex() > selected.getIndex()) && ch.getIndex() < state.params.getPriority())
					{
						// selected keeps the closest index below the priority, which is preferred
						// over low as a fallback.
						selected = ch;
					}
				}
			}

			// In retry mode every allowed variant is scanned, even after the match: matchFastplay
			// is the first allowed one in list order, and highFastplay and lowFastplay are the
			// extremes of index.
			if (matchRetry && matchesCodec)
			{
				if (matchFastplay == null)
				{
					matchFastplay = ch;
				}
				if (highFastplay == null || ch.getIndex() > highFastplay.getIndex())
				{
					highFastplay = ch;
				}
				if (lowFastplay == null || ch.getIndex() < lowFastplay.getIndex())
				{
					lowFastplay = ch;
				}
			}
		}

		// if we have no match then we go with whichever is closest
		if (match == null)
		{
			match = selected != null ? selected : low;
		}
		// if we did not pick one then report an error
		if (match == null)
		{
			// match is null only when no variant passed isCodecAllowed; the message depends on
			// whether desiredCodecs is null or empty, and the method stops before setting
			// selectedBitrate or fetching anything.
			String msg = (state.desiredCodecs == null || state.desiredCodecs.length == 0) ?
					"manifest contains no playlists" :
					"no streams match desirec codecs: " + TextUtils.join(",", state.desiredCodecs);
			onDeletionError(3, msg);
			return;
		}
		state.selectedBitrate = match.getIndex();

		if (matchRetry)
		{
			// Up to three extra variants are queued, each distinct from the match and from one
			// another; if the match was itself a candidate, its URI is marked fast-play directly
			// because it is fetched below.
			if (matchFastplay != null && matchFastplay != match)
			{
				state.pendingVariants.add(matchFastplay);
			}
			if (highFastplay != null && highFastplay != match && highFastplay != matchFastplay)
			{
				state.pendingVariants.add(highFastplay);
			}
			if (lowFastplay != null && lowFastplay != match && lowFastplay != matchFastplay && lowFastplay != highFastplay)
			{
				state.pendingVariants.add(lowFastplay);
			}
			if (matchFastplay == match || highFastplay == match || lowFastplay == match)
			{
				state.fastPlayUrls.add(match.getSegmentUri().toString());
			}
		}

		// parse media
		for (AssetInfo asset : assets)
		{
			// A subtitle rendition is queued only when its getTitle() equals the chosen variant's
			// getSegmentPath(), ignoring case, and isGroupAllowed accepts its getUuid() as a
			// subtitle.
			if ("subtitles".equalsIgnoreCase(asset.getFilePath()) && !TextUtils.isEmpty(match.getSegmentPath()) &&
					match.getSegmentPath().equalsIgnoreCase(asset.getTitle()))
			{
				if (isGroupAllowed(asset.getUuid(), true))
				{
					// add medias to list
					state.pendingMedia.add(asset);
					if (asset.getSourceUri() != null)
					{
						String uri = asset.getSourceUri().toString();
						// Rendition URLs go into the same sets a variant's would: allowedUrls when
						// the batch is a dupe, fastPlayUrls in a fast-play retry.
						if (dupe)
						{
							state.allowedUrls.add(uri);
						}
						if (fastplayRetry)
						{
							state.fastPlayUrls.add(uri);
						}
					}
				}
			}
			else if ("audio".equalsIgnoreCase(asset.getFilePath()) && isGroupAllowed(asset.getUuid(), false))
			{
				// audio groups are only added when an allowed variant refers to them
				for (SegmentInfo chk : segments)
				{
					if (isCodecAllowed(chk.getSegmentId()) && !TextUtils.isEmpty(chk.getSegmentUuid()) && chk.getSegmentUuid().equalsIgnoreCase(asset.getTitle()))
					{
						state.pendingMedia.add(asset);
						if (asset.getSourceUri() != null)
						{
							String uri = asset.getSourceUri().toString();
							if (dupe)
							{
								state.allowedUrls.add(uri);
							}
							if (fastplayRetry)
							{
								state.fastPlayUrls.add(uri);
							}
						}
						// Stops at the first referring variant so the rendition is queued once.
						break;
					}
				}
			}
		}

		// add selected playlist to content
		try
		{
			if (dupe)
			{
				state.allowedUrls.add(match.getSegmentUri().toString());
			}

			// Fetched with type 2 and the SegmentInfo itself as tag, the same type used for queued
			// fast-play variants.
			fetchPlaylist(state, match.getSegmentUri().toURL(), 2, null, match);
		}
		catch (MalformedURLException e)
		{
			// Only MalformedURLException is caught; it is reported with code 5, flagged as a retry
			// in deferred mode, and media queued above stays queued.
			reportError(state.params.parserObserver, null, 5, "Malformed URL: " + e.getMessage(), false, state.params.isDeferred());
		}
	}

	@Override
	public void onReport(CuePackage report)
	{
		// Keeps only the latest report.
		state.observer = report;
	}

	/**
	 * Call repeatedly until it returns false: each call removes and fetches at most one item from
	 * each of pendingMedia, pendingIFrames and pendingVariants, so one call can start up to three
	 * fetches. Returns false only when all three queues are empty on entry.
	 */
	public boolean processNextQueued()
	{

		// process the head of each non-empty queue
		if (state.pendingMedia.isEmpty() && state.pendingIFrames.isEmpty() && state.pendingVariants.isEmpty())
		{
			return false;
		}

		if (!state.pendingMedia.isEmpty())
		{
			AssetInfo asset = state.pendingMedia.get(0);
			state.pendingMedia.remove(0);

			try
			{
				// A missing or empty source URI is passed on as a null URL; the fetch type comes
				// from the asset's getContentState() and its name from getAssetId().
				final URL url = ((asset.getSourceUri() == null) || TextUtils.isEmpty(asset.getSourceUri().toString()))
						? null : asset.getSourceUri().toURL();
				fetchPlaylist(state, url, asset.getContentState(), asset.getAssetId(), asset);
			}
			catch (MalformedURLException e)
			{
				// A bad URL is only logged; the item is already removed, so it is dropped and the
				// method still returns true.
				CnCLogger.Log.error("Invalid ext-x-media URL", e);
			}
		}

		if (!state.pendingIFrames.isEmpty())
		{
			ContentLocator iframe = state.pendingIFrames.get(0);
			state.pendingIFrames.remove(0);

			try
			{
				final URL url = (!TextUtils.isEmpty(iframe.getUri().toString()))
						? iframe.getUri().toURL() : null;
				// I-frame entries use type 8 and the locator's getLocation() as name.
				fetchPlaylist(state, url, 8, iframe.getLocation(), iframe);
			}
			catch (MalformedURLException e)
			{
				CnCLogger.Log.error("Invalid ext-x-iframe-stream-inf URL", e);
			}
		}

		if (!state.pendingVariants.isEmpty())
		{
			SegmentInfo ch = state.pendingVariants.get(0);
			state.pendingVariants.remove(0);

			try
			{
				final URL url = (!TextUtils.isEmpty(ch.getSegmentUri().toString()))
						? ch.getSegmentUri().toURL() : null;
				if (url != null)
				{
					// Marking the URL before the fetch means a later batch whose referenceName is
					// this URL counts as a fast-play retry.
					state.fastPlayUrls.add(url.toString());
				}
				fetchPlaylist(state, url, 2, null, ch);
			}
			catch (MalformedURLException e)
			{
				CnCLogger.Log.error("Invalid playlist for fastplay at line: " + ch.getParentUuid(), e);
			}
		}

		return true;
	}

	/**
	 * Mutable parse context shared by the parser callbacks; the constructor creates every
	 * collection empty, and the remaining fields start null, 0 or false until set.
	 */
	public static class ParseState
	{
		public boolean active = false;
		public AssetState stateHolder = null;
		public String manifestUrl = null;

		/**
		 * Index of the last chosen variant, written by onDeletionBatch.
		 */
		public int selectedBitrate = 0;
		public String selectedName = null;

		public List<AssetInfo> pendingMedia;

		public List<ContentLocator> pendingIFrames;

		/**
		 * Filenames recorded by onAssetRemoved, keyed by selectedName.
		 */
		public Map<String, String> variables;

		public List<SegmentInfo> pendingVariants;

		/**
		 * Sets of URL strings, so repeated adds of the same URL are ignored; membership in
		 * allowedUrls makes a later batch a dupe, and membership in fastPlayUrls makes it a
		 * fast-play retry.
		 */
		public Set<String> allowedUrls;

		public Set<String> fastPlayUrls;

		public String[] desiredCodecs = null;

		public IEngVSegmentedFile segmentedFile = null;

		/**
		 * Supplies getPriority(), isDeferred() and parserObserver for variant selection and error
		 * reporting.
		 */
		public final HLSAssetBuilder.HLSAssetParams params;

		public CuePackage observer = null;

		public boolean paused = false;

		public ParseState(HLSAssetBuilder.HLSAssetParams params, String url)
		{
			this.params = params;
			manifestUrl = url;
			pendingMedia = new ArrayList<>();
			pendingIFrames = new ArrayList<>();
			variables = new HashMap<>();
			pendingVariants = new ArrayList<>();
			allowedUrls = new HashSet<>();
			fastPlayUrls = new HashSet<>();
		}
	}
}
