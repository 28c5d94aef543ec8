package app.asset.manifest;

import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

/**
 * Populates a Smooth Streaming (HSS) asset.
 */
public class HssPopulateTask extends PopulateTask
{
	public AssetInfoWrapper source;
	public HSSAssetBuilder.HSSAssetParams params3;

	public HssPopulateTask(HSSAssetBuilder.HSSAssetParams params, IEngVSegmentedFile file, AssetInfoWrapper source) {
		// HSS tasks are always ready and have no identifier. Index comes from params.getBitrate() and
		// enabled from params.isDeferred().
		super(file, params, params.metadata, params.getPriority(), params.getBitrate(), null, true, params.isDeferred());
		this.source = source;
		this.params3 = params;
	}

	@Override
	public void populate() throws AssetCreationFailedException {

		file.downloadSegment(source, bitrate, index, identifier, observer);

		// setFastPlay(true) is called before retrySegments. The event is reported whether or not this
		// branch runs.
		if (enabled) {
			file.setFastPlay(true);
			file.retrySegments(source, bitrate, index, getQueueId(), ready, observer);
		}
		reportDownloadRequested(file, params3);

	}

}
