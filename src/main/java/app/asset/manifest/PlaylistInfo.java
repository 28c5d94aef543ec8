/*
 * Immutable record of one fetched playlist, holding its parsed data, URL, type code, name and
 * caller tag, with getters that read through to the parsed data.
 */
package app.asset.manifest;

import app.download.deletion.DeletionTag;
import media.hls.playlist.FileDeleter;
import media.hls.playlist.PlaylistNode;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class PlaylistInfo implements DeletionTag
{
	public final URL url;
	public final FileDeleter playlistData;
	public final String name;
	public final int type;
	public final Object tag;

	public PlaylistInfo(FileDeleter playlistData, URL url, int type, String name, Object tag)
	{
		this.playlistData = playlistData;
		this.url = url;
		this.name = name;
		this.type = type;
		this.tag = tag;
	}

	public List<PlaylistNode> getItems()
	{
		// A null playlistData gives a new empty list here, an empty string from getGroupId and 0
		// from getBitrate; getCodecs and getTitle have no such guard and need non-null data.
		return playlistData == null ? new ArrayList<PlaylistNode>() : playlistData.getNodes();
	}

	public Object getTag()
	{
		return tag;
	}

	public int getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getCodecs()
	{
		return playlistData.getCodecs();
	}

	public String getTitle()
	{
		return playlistData.getTitle();
	}

	public URL getUrl()
	{
		return url;
	}

	public String getGroupId()
	{
		return playlistData != null ? playlistData.getGroupId() : "";
	}

	public int getBitrate()
	{
		return playlistData == null ? 0 : playlistData.getBitrate();
	}
}
