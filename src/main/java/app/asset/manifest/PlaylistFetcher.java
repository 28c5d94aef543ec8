/*
 * Downloads a DASH MPD over HTTP and parses it, returning a PlaylistResult that holds either the
 * parsed description or a message and error code. The stream and connection are released in
 * finally on every path, including the early return.
 */
package app.asset.manifest;

import com.briridor.virtuososdk.hssmanifest.impl.ParserException;
import com.briridor.virtuososdk.client.MimeTypeSettings;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.dash.manifest.MediaPresentationDescription;
import app.dash.manifest.MpdParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class PlaylistFetcher
{
	public static class PlaylistResult extends KeyedValue<MediaPresentationDescription>
	{
		public void setPlaylist(MediaPresentationDescription playlist)
		{
			value = playlist;
		}
	}

	public static PlaylistResult fetchPlaylist(URL uri, MimeTypeSettings mTypeSettings)
	{
		PlaylistResult result = new PlaylistResult();
		// A null url throws NullPointerException before any connection is opened.
		Objects.requireNonNull(uri, "url");

		MpdParser mdpParser;
		HttpURLConnection response = null;
		InputStream responseStream = null;

		try
		{
			mdpParser = new MpdParser(mTypeSettings);
			response = CommonUtil.ConnectionFactory.open(uri);
			int responseCode = response.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				// A non-200 response stops here only when checkUnauthorized returns a positive
				// code; otherwise the body is still read and parsed.
				int errcode = CommonUtil.checkUnauthorized(response);
				if (errcode > 0)
				{
					result.set("Custom error", errcode);
					return result;
				}
			}

			responseStream = response.getInputStream();
			MediaPresentationDescription playlist = mdpParser.parse(uri.toString(), responseStream);
			if (playlist != null)
			{
				result.setPlaylist(playlist);
			}
			else
			{
				result.set("no playlist retrieved", 6);
			}
		}
		catch (ParserException e)
		{
			// Parser failures give code 3 and I/O failures code 2, each with the exception
			// message.
			result.set(e.getMessage(), 3);
		}
		catch (IOException e)
		{
			result.set(e.getMessage(), 2);
		}
		finally
		{
			MasterPlaylistLoader.closeQuietly(responseStream);
			if (response != null)
			{
				response.disconnect();
			}
		}

		// Guarantees a code when no value was set, so a null value always comes with a nonzero
		// code.
		if (result.getValue() == null && result.getCode() == 0)
		{
			result.set("no playlist retrieved", 6);
		}
		return result;
	}
}
