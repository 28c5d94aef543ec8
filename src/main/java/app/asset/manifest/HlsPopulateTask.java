package app.asset.manifest;

import android.text.TextUtils;

import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import java.net.URL;

/**
 * Populates an HLS asset from its playlist information.
 */
public class HlsPopulateTask extends PopulateTask
{
	public ManifestParserBase.ParseState parseState;
	public PlaylistInfo source;
	public HLSAssetBuilder.HLSAssetParams params2;

	public HlsPopulateTask(HLSAssetBuilder.HLSAssetParams params, IEngVSegmentedFile file, PlaylistInfo source, String identifier, boolean live, boolean hasOfflineQueue, ManifestParserBase.ParseState parseState) {
		// Bitrate comes from params.getPriority(), and index is always 0 for HLS.
		super(file, params, params.metadata, params.getPriority(), 0, identifier, live, hasOfflineQueue);
		this.parseState = parseState;
		this.source = source;
		this.params2 = params;
	}

	@Override
	public void populate() throws AssetCreationFailedException  {

		URL url = source.url;
		if (url != null) {
			// the comparison result is not used
			url.toString().equalsIgnoreCase(file.getLocalPath());
		}

		if (source.playlistData != null) {
			String codecs = source.getCodecs();
			String duration = source.getTitle();
			// Codecs and title are set only as a pair. If either is empty, neither is set.
			if (!TextUtils.isEmpty(codecs) && !TextUtils.isEmpty(duration)) {
				file.replaceUrl(codecs, duration);
			}
		}

		// ready gates prepareSegments and enabled gates populateFastPlay. The two are independent, so both may run.
		if (ready)
			file.prepareSegments(source, bitrate, identifier, observer, parseState);

		if (enabled)
			file.populateFastPlay(source, getQueueId(), ready, observer);

		// When paused is already true, the report is skipped. The report result becomes the new
		// paused value, so one successful report stops later ones on the same parse state.
		if (!parseState.paused) {
			parseState.paused = reportDownloadRequested(file, params2);
		}
	}
}
