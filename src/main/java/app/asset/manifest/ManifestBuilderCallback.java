/*
 * Declares the hooks a manifest parser calls out to: building HSS and MPD assets under a parent
 * segmented file, handing back a parsed HLS playlist with its parse state, filtering codecs and
 * languages, and queuing further streams.
 */
package app.asset.manifest;

import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import app.download.deletion.DeletionCallback;

import java.net.URL;

public interface ManifestBuilderCallback
{
	void createHssAsset(HSSAssetBuilder.HSSAssetParams params, IEngVSegmentedFile parentFile);

	void createMpdAsset(MPDAssetBuilder.MPDAssetParams params, IEngVSegmentedFile parentFile);

	void onHlsPlaylistParsed(IEngVSegmentedFile parentFile, ManifestParserBase.ParseState state, URL url, int type);

	boolean isCodecAllowed(String codec);

	boolean isLanguageAllowed(String lang, boolean subs);

	void enqueueStream(DeletionCallback parent, URL url, int type, String name, Object tag);
}
