/*
 * Fetches a Smooth Streaming manifest over HTTP and parses it into an AssetInfoWrapper. Failures
 * are not thrown; they go into the returned LoadResult as a message and a numeric code: 2 for I/O,
 * 3 for a bad url or parse error, 4 for no streams and 6 for nothing parsed. loadMasterPlaylist
 * opens the connection, checks the status, and parses relative to the url's parent path. Its
 * finally block closes the stream through closeQuietly and disconnects, whatever the outcome.
 */
package app.asset.manifest;

import com.briridor.virtuososdk.hssmanifest.impl.ParserException;
import com.briridor.virtuososdk.utility.CommonUtil;

import media.stream.smooth.manifest.model.SmoothManifest;
import media.stream.smooth.manifest.model.StreamIndex;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Objects;

public class MasterPlaylistLoader
{

    /**
     * Result holder whose value is set through setItem only on success; error paths pass a message
     * and code to the inherited set instead.
     */
    public static class LoadResult extends KeyedValue<AssetInfoWrapper>
    {
        public void setItem(AssetInfoWrapper item)
        {
            this.value = item;
        }
    }


    /**
     * Loads and parses a playlist from the provided url.
     *
     * @param url the url to get the playlist from
     */
    public static LoadResult loadMasterPlaylist(URL url)
    {

        Objects.requireNonNull(url, "url");
        LoadResult result = new LoadResult();
        HttpURLConnection connection = null;
        InputStream stream = null;
        try
        {
            // The connection is also kept in the outer variable so the finally block can
            // disconnect it on every path, including the early auth-failure return.
            HttpURLConnection foo = connection = CommonUtil.ConnectionFactory.open(url);
            int code = foo.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                // Only a positive value from checkUnauthorized stops the load; any other non-200
                // status falls through and the body is still parsed.
                int authFail = CommonUtil.checkUnauthorized(foo);
                if (authFail > 0)
                {
                    result.set("Custom error", authFail);
                    return result;
                }
            }

            String urlString = url.toString();
            String baseUrl = urlString.substring(0, urlString.lastIndexOf("/"));

            SmoothManifest parsed = SmoothManifest.parse(stream = foo.getInputStream(), baseUrl);
            if (parsed != null)
            {
                List<StreamIndex> streams = parsed.getStreamIndexes();
                // A manifest that parses but has a null or empty stream list is rejected with code
                // 4, not returned as an asset.
                if (streams != null && !streams.isEmpty())
                {
                    result.setItem(new AssetInfoWrapper(parsed, url));
                }
                else
                {
                    result.set("No valid streams", 4);
                }
            }
            else
            {
                result.set("no playlist retrieved", 6);
            }
        }
        catch (IndexOutOfBoundsException foo)
        {
            result.set("Invalid manifest url: " + url.toString(), 3);
        }
        catch (ParserException foo)
        {
            result.set(foo.getMessage(), 3);
        }
        catch (IOException foo)
        {
            // Connection, status and read failures all land here as code 2, carrying the
            // exception's own message.
            result.set(foo.getMessage(), 2);
        }
        finally
        {
            closeQuietly(stream);
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Closes a possibly null stream and swallows the close exception, so cleanup in a finally
     * block cannot replace the method's result.
     */
    static void closeQuietly(InputStream stream)
    {
        if (stream == null)
        {
            return;
        }
        try
        {
            stream.close();
        }
        catch (IOException ignored)
        {
        }
    }

}
