/*
 * Wraps one HLS media rendition as an AssetInfo, copying its fields at construction so later reads
 * never touch the model; ManifestParserBase matches these renditions to variants through
 * getFilePath, getUuid and getTitle.
 */
package app.asset.manifest;

import android.text.TextUtils;

import app.download.deletion.AssetInfo;
import media.hls.playlist.MediaRenditionModel;

import java.net.URI;

public class MediaRendition implements AssetInfo
{
	public final URI uri;
	public final String groupType;
	public final String groupId;
	public final String language;
	public final String characteristic;
	public final String groupName;
	public final String dashRole;
	public final String instreamId;

	public MediaRendition(URI uri, MediaRenditionModel rendition)
	{
		this.uri = uri;
		groupType = rendition.getGroupType();
		groupId = rendition.getGroupId();
		groupName = rendition.getGroupName ();
		characteristic = rendition.getCharacteristic();
		dashRole = rendition.getDashRole();
		language = rendition.getLanguage();
		instreamId = rendition.getInstreamId();
	}

	@Override
	public String getAssetId()
	{
		// groupName must be non-null; slashes and spaces are removed from it, and null or empty
		// parts become empty. Example: groupName "English / Main", groupId "aud", language "en",
		// with no characteristic or role, gives "EnglishMain-GIDaud-LANGen-A-D".
		return groupName.replace("/", "").replace(" ", "") +
			"-GID" + (TextUtils.isEmpty(groupId) ? "" : groupId) +
			"-LANG" + (TextUtils.isEmpty(language) ? "" : language) +
			"-A" + (TextUtils.isEmpty(characteristic) ? "" : characteristic) +
			"-D" + (TextUtils.isEmpty(dashRole) ? "" : dashRole);
	}

	@Override
	public String getFilePath()
	{
		return groupType;
	}

	@Override
	public String getUuid()
	{
		return language;
	}

	@Override
	public String getTitle()
	{
		return groupId;
	}

	@Override
	public int getContentState()
	{
		// Group types compare ignoring case: subtitles give 4, closed-captions 5, audio 3, and any
		// other or null type 2.
		if ("subtitles".equalsIgnoreCase(groupType))
		{
			return 4;
		}
		if ("closed-captions".equalsIgnoreCase(groupType))
		{
			return 5;
		}
		if ("audio".equalsIgnoreCase(groupType))
		{
			return 3;
		}
		return 2;
	}

	@Override
	public URI getSourceUri()
	{
		return uri;
	}

	public String getInstreamId()
	{
		return instreamId;
	}
}
