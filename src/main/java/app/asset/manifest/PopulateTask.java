/*
 * Base for tasks that fill a segmented file from parsed manifest data and then report the download
 * request. A subclass supplies populate(). Callers construct the task, call configure() to attach
 * the context, authority, settings, repository and callbacks, and then call execute(). execute()
 * runs populate() on the calling thread and turns any failure into cleanup and a false result. The
 * shared observer is handed to the file during population, reads the configured fields when the
 * file calls back, and stores any state it builds in segmentState. reportDownloadRequested()
 * builds a download_requested event from the file, params and settings and delivers it.
 */
package app.asset.manifest;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.download.api.AssetAdCallbacks;
import app.download.api.ClientSettings;
import app.download.api.SegmentedAssetManager;
import app.proxy.backplane.EventFactory;

import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;

public abstract class PopulateTask
{
	public IEngVSegmentedFile 		file;
	public final AssetParams		params;
	public final int				bitrate;
	public final int 				index;
	public final String			identifier;
	/**
	 * Holds the constructor's live argument; the subclasses use it to choose or parameterise the
	 * file calls they make.
	 */
	public final boolean			ready;
	/**
	 * Holds the constructor's hasOfflineQueue argument.
	 */
	public final boolean			enabled;
	/**
	 * Stays null until the observer's onDurationAvailable builds it through the download starter;
	 * a failed build leaves the previous value in place.
	 */
	public AssetState 			    segmentState = null;
	/**
	 * These fields are set only by configure(), so getQueueId(), reportDownloadRequested() and the
	 * cleanup in execute() need configure() to have run first.
	 */
	public Context					context;
	public String					authority;
	public ClientSettings 			config;
	public AssetAdCallbacks				adResolverProvider;
	public SegmentedManifestFactory	downloadStarter;
	public IManifestParserObserver manifestObserver;
	public SegmentedAssetManager assetRepository;

	/**
	 * live is kept as ready and hasOfflineQueue as enabled; file is the only one of these fields
	 * that is not final.
	 */
	public PopulateTask(IEngVSegmentedFile file, AssetParams params, String name, int bitrate, int index, String identifier, boolean live, boolean hasOfflineQueue){
		this.file = file;
		this.params = params;
		this.bitrate = bitrate;
		this.index = index;
		this.identifier = identifier;
		this.ready = live;
		this.enabled = hasOfflineQueue;
	}

	public void configure(AssetAdCallbacks adResolverProvider, Context context,
						  String authority, ClientSettings config,
						  SegmentedAssetManager assetRepository, String playerbody,
						  String webSource, SegmentedManifestFactory downloadStarter,
						  IManifestParserObserver manifestObserver){
        this.adResolverProvider = adResolverProvider;
		this.context = context;
		this.authority = authority;
		this.config = config;
		this.assetRepository = assetRepository;
		this.downloadStarter = downloadStarter;
		this.manifestObserver = manifestObserver;
	}

	/**
	 * Reads the fast-play count from config on each call rather than caching it.
	 */
	public int getQueueId(){
		return config.getFastplayCount();
	}

	/**
	 * Returns whatever the event's deliver() reports for the stored context and authority; the HLS
	 * task keeps that result in parseState.paused.
	 */
	public boolean reportDownloadRequested(IEngVAsset asset, AssetParams params){
		HashMap attributeMap = new HashMap();
		LanguageSettings settings = config.getLanguageSettings();
		IEngVEvent eve = EventFactory.createSimpleEvent("download_requested");
		eve.reset();
		eve.setUrl(asset.getAssetId());
		eve.setTag(asset.getUniqueKey());
        // When params.isPrefetch() is true but params.getCategory() is empty, neither a creation reason nor a
        // subscription id is recorded.
        if(params.isPrefetch())
        {
            if(!TextUtils.isEmpty(params.getCategory()))
            {
                attributeMap.put("asset_creation_reason", "playlist");
                attributeMap.put("asset_subscription_id", params.getCategory());
            }
        }
        else
        {
            // Non-prefetch assets are always tagged as user-created, whatever their category.
            attributeMap.put("asset_creation_reason", "user");
        }

		// Ad support of zero means no ads are required. Code 1 maps to server ads, and code 2 asks the ad
		// resolver for its name.
		attributeMap.put("ads_required", (asset.getAdSupport() == 0 ? "NO": "YES"));
		// Fast play is reported from params.isDeferred(), the same flag HssPopulateTask passes as
		// enabled.
		attributeMap.put("asset_fastplay", params.isDeferred()? "YES" : "NO");

		String[] audioCodec = config.getAudioCodecsToDownload();

		// A null or empty codec array is reported as All, otherwise as a comma list, so {aac,
		// ec-3} gives aac,ec-3.
		attributeMap.put("asset_audio_codecs", (audioCodec != null && audioCodec.length > 0)?TextUtils.join(",", audioCodec): "All");
		// Each language list falls back to All when hasAudio() or hasSubtitles() is false.
		attributeMap.put("asset_audio_languages", settings.hasAudio()?TextUtils.join(",", settings.getAudioLanguages()): "All");
		attributeMap.put("asset_cc_languages", settings.hasSubtitles()?TextUtils.join(",", settings.getSubtitleLanguages()): "All");

		if(asset instanceof IEngVSegmentedFile) {
			ISegmentedAsset segAsset = (IEngVSegmentedFile) asset;
			// ads_provider is added only for non-zero ad support; code 2 with no resolver, and any
			// code other than 1 or 2, gives Unknown.
			if (asset.getAdSupport() != 0) {
				if (asset.getAdSupport() == 1) {
					attributeMap.put("ads_provider", "Google-ServerAds");
				} else if (asset.getAdSupport() == 2) {
					String adResolverProviderName = "Unknown";
					IVirtuosoAdUrlResolver res = adResolverProvider.getAdUrlResolver(asset);
					if (res != null) {
						adResolverProviderName = res.getName();
					}
					attributeMap.put("ads_provider", adResolverProviderName);
				} else {
					attributeMap.put("ads_provider", "Unknown");
				}
			}
			// Protection is found by comparing getLicenseUrl() with the UUID strings of the known DRM
			// systems. If isLive() is false or there is no id, the file is "Passthrough".
			if (segAsset.isLive() && segAsset.getLicenseUrl() != null) {
				if (segAsset.getLicenseUrl().equals(UUIDS.WIDEVINE.toString())) {
					attributeMap.put("asset_protection_type", "Widevine");
				} else if (segAsset.getLicenseUrl().equals(UUIDS.CLEARKEY.toString())) {
					attributeMap.put("asset_protection_type", "Clearkey");
				} else if (segAsset.getLicenseUrl().equals(UUIDS.PLAYREADY.toString())) {
					attributeMap.put("asset_protection_type", "PlayReady");
				} else {
					attributeMap.put("asset_protection_type", "Uknown");
				}
			} else attributeMap.put("asset_protection_type", "Passthrough");
			// Requested bitrates come from params, audio from getBitrate() and video from
			// getPriority(); the selected values come from the file's getSegmentDuration() and
			// getTotalSize().
			attributeMap.put("asset_request_audio_bitrate", params.getBitrate() + "");
			attributeMap.put("asset_request_video_bitrate", params.getPriority() + "");
			attributeMap.put("asset_selected_audio_bitrate", segAsset.getSegmentDuration() + "");
			attributeMap.put("asset_selected_video_bitrate", segAsset.getTotalSize() + "");
			String tagpreview = segAsset.getResolution();
			attributeMap.put("asset_selected_resolution", TextUtils.isEmpty(tagpreview) ? "unknown" : tagpreview);
			// getSegmentCount() picks the reported type: 6 is HLS, 8 DASH, 7 HSS and anything else
			// Unknown; for 6 the selected audio bitrate set above is replaced by getTotalSize().
			switch (segAsset.getSegmentCount()) {
				case 6:
					attributeMap.put("asset_type", "HLS");
					attributeMap.put("asset_selected_audio_bitrate", segAsset.getTotalSize() + "");
					break;
				case 8:
					attributeMap.put("asset_type", "DASH");
					break;
				case 7:
					attributeMap.put("asset_type", "HSS");
					break;
				default:
					attributeMap.put("asset_type", "Unknown");
					break;
			}
		}
		else
		{
			// Files that are not segmented get fixed values: 0 for the requested bitrates and -1
			// for the selected ones.
			attributeMap.put("asset_protection_type", "Passtrough");
			attributeMap.put("asset_request_audio_bitrate", "0");
			attributeMap.put("asset_request_video_bitrate", "0");
			attributeMap.put("asset_selected_audio_bitrate", "-1");
			attributeMap.put("asset_selected_video_bitrate", "-1");
			attributeMap.put("asset_type", "NonSegmented");
		}
		// Long.MAX_VALUE is sent as -1 for the two expiry-after values, while asset_expiryDate is
		// left out entirely in that case.
		attributeMap.put("asset_expiryAfterDownload", asset.getDownloadedBytes() != Long.MAX_VALUE ? asset.getDownloadedBytes()+"" : "-1");
		attributeMap.put("asset_expiryAfterPlay", asset.getTotalBytes() != Long.MAX_VALUE ? asset.getTotalBytes()+"" : "-1");
		if(asset.getSizeBytes() != Long.MAX_VALUE)
		{
			attributeMap.put("asset_expiryDate", asset.getSizeBytes()+"");
		}
		eve.setParameters(attributeMap);
		return eve.deliver(context, authority);
    }


	public AssetState segmentState() {
		return segmentState;
	}

	/**
	 * Built once per task, but its methods read file, params and the configured fields at call
	 * time, so values set after construction are seen.
	 */
	public IEngVSegmentedFile.SegmentCallback observer = new IEngVSegmentedFile.SegmentCallback() {
		// true while a manifest observer is attached
		@Override
		public boolean isEnabled() {
			return manifestObserver!=null;
		}

		// builds the segment state through the download starter, if any
		@Override
		public void onDurationAvailable() {
			if(downloadStarter != null)
			{
				// Any exception from the factory is logged and swallowed, so population continues
				// with segmentState unchanged.
				try {
					segmentState = downloadStarter.createManifest(file, params);
				}
				catch(Exception e)
				{
					CnCLogger.Log.warn("Issue in download start observer " + e.getMessage());
				}
			}
		}

		// delegates the segment lookup to the manifest observer
		@Override
		public String resolveUrl(ISegment segment) {
			if(manifestObserver!=null) {
				return manifestObserver.didParseSegment(file,segment);
			}
			return null;
		}
	};

	public abstract void populate() throws AssetCreationFailedException;

	/**
	 * Runs the task on this thread.
	 */
	public boolean execute() {
		// A null file is rejected before the try block, so this IllegalArgumentException reaches
		// the caller instead of producing a false result.
		if (file==null) {
			CnCLogger.Log.error("Populate task started with null asset");
			throw new IllegalArgumentException("Asset unavailable for population");
		}

		try {
			populate();
			return true;
		}catch(Exception e) {
			// AssetCreationFailedException is the expected failure and is not logged here; any
			// other exception gets an error log and a stack trace before the same cleanup.
			if(!(e instanceof AssetCreationFailedException)) {
				CnCLogger.Log.error("Unmanaged exception in populate task: " + e);
				e.printStackTrace();
			}
			// Cleanup runs in its own try, so a failure there is only logged and execute() still
			// returns false.
			try
			{
				String uuid = file.getUniqueKey();
				// setStatus2(21) and the repository call happen only when getDownloadState() is -1 or below.
				if(file.getDownloadState() <= -1) {
					file.setStatus2(21);
					assetRepository.updateFromParser(file);
				}
				// Every failure notifies observers of the dq/cancelparse content URI under the
				// configured authority, whatever the download state.
				Uri uri = Uri.parse("content://" + authority+ "/dq/cancelparse");
				context.getContentResolver().notifyChange(uri, null);
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))	{ CnCLogger.Log.debug( "Cleaned up asset on creation error with uuid: " + uuid); }
			}
			catch(Exception other)
			{
				CnCLogger.Log.warn("Could not clean up after asset creation failed for uuid: "  + file.getUniqueKey() + " : " + other.getMessage());
			}
		}
		// Reached only after a caught exception, because a normal populate() returns true above.
		return false;
	}
}
