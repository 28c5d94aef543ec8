/*
 * Fetches an HLS playlist and reports each outcome to a DeletionCallback through its methods.
 * loadPlaylist rewrites certain html page urls through resolveRedirect, opens the connection and
 * retries with POST on a 405. It follows any server redirect to the final url and passes the body
 * through openPlaylistStream, which swaps a JSON ad-definition document for the master manifest it
 * names. The parsed FileDeleter is then sorted: nodes flagged as key frame, discontinuity or
 * end-list become variant, rendition and iframe entries with uris resolved by resolveUri against
 * baseUrl. A list with no key-frame nodes goes out as one PlaylistInfo, and an empty list as an
 * error.
 */
package app.asset.manifest;

import android.text.TextUtils;

import ads.cue.CuePackage;
import ads.cue.CueSegmenter;
import app.download.deletion.AssetInfo;
import app.download.deletion.ContentLocator;
import app.download.deletion.DeletionCallback;
import app.download.deletion.SegmentInfo;
import media.hls.playlist.FileDeleter;
import media.hls.playlist.PlaylistNode;

import com.briridor.virtuososdk.hlsm3u8.impl.ParseException;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

/**
 * Static helpers that fetch an HLS playlist, follow DAI and html-page indirection, and report
 * every outcome through a DeletionCallback.
 */
public final class PlaylistLoader
{
    /**
     * Pairs the stream to parse with the ad package read in front of it; adInfo is null when the
     * body was a plain playlist.
     */
    public static class ParsedStream
    {
        public final BufferedInputStream stream;
        public final CuePackage adInfo;

        public ParsedStream(BufferedInputStream in, CuePackage adInfo)
        {
            this.stream = in;
            this.adInfo = adInfo;
        }
    }

    /**
     * Opens a playlist stream. If the stream holds DAI ad definitions, the master manifest
     * they reference is opened instead and returned together with the ad definitions.
     *
     * @param in      input stream
     * @param baseUrl manifest url
     */
    public static ParsedStream openPlaylistStream(InputStream in, URL baseUrl) throws IOException, ParseException
    {
        BufferedInputStream stream = new BufferedInputStream(in);
        // Without mark/reset the first character cannot be read and put back, so the stream is
        // returned unchecked and without ad info.
        if (!stream.markSupported())
        {
            CnCLogger.Log.warn("Cannot check for DAI stream on HLS asset");
            return new ParsedStream(stream, null);
        }

        CuePackage pkg;
        // peek at the first character: a JSON object holds DAI ad definitions
        stream.mark(200);
        char c = (char) new BufferedReader(new InputStreamReader(stream)).read();
        stream.reset();
        if (c == '{')
        {
            // The ad parser gets the original url as its base; the sourceId it yields must name
            // the master manifest, otherwise a ParseException is thrown, which loadPlaylist
            // reports as code 3.
            pkg = new CueSegmenter().parseManifest(stream, baseUrl.toString());
            String sourceId = pkg.getSourceId();
            if (TextUtils.isEmpty(sourceId))
            {
                throw new ParseException("", 0, "DAI Ad definitions do not have a valid master manifest url");
            }
            // A sourceId that is not a valid url throws MalformedURLException, an IOException,
            // which loadPlaylist reports as code 2.
            URL manifestUrl = new URL(sourceId);
            HttpURLConnection c2 = CommonUtil.ConnectionFactory.open(manifestUrl);
            // From here the returned stream reads the master manifest, while the ad definitions
            // parsed from the original body travel alongside as adInfo.
            stream = new BufferedInputStream(c2.getInputStream());
        }
        else
        {
            pkg = null;
        }
        return new ParsedStream(stream, pkg);
    }

    /**
     * utility to convert a url to a "base url", which is the url without its query and
     * without the last segment of its path
     *
     * @return the base url
     */
    public static String baseUrl(URL base)
    {
        String basePath = "";
        String ret;
        String file = base.getPath();
        if ((null != file) && !TextUtils.isEmpty(file))
        {
            int lastSlash = file.lastIndexOf("/");
            basePath = file.substring(0, lastSlash);
        }
        try
        {
            URI baseUri = new URI(base.getProtocol(), base.getUserInfo(), base.getHost(), base.getPort(), basePath, null, null);
            ret = baseUri.toString();
        }
        catch (URISyntaxException e)
        {
            // Fallback built by hand when the URI constructor rejects the parts; unlike the main
            // path, it leaves out the user info.
            ret = base.getProtocol() + "://" +
                    base.getHost() +
                    (base.getPort() == -1 ? "" : ":" + base.getPort()) +
                    basePath;
        }
        return ret;
    }

    /**
     * conditionally resolve a (possibly) relative uri to a base uri
     */
    public static URI resolveUri(URI src, String baseUrl) throws URISyntaxException
    {
        // Null, empty and absolute uris come back unchanged; only relative ones are joined to
        // baseUrl.
        if ((src != null) && !TextUtils.isEmpty(src.toString()) && !src.isAbsolute())
        {
            String fixedUri = src.toString();
            if (!(fixedUri.startsWith("/") ||
                    baseUrl.endsWith("/")))
            {
                baseUrl = baseUrl + "/";
            }
            return new URI(baseUrl + fixedUri);
        }
        else return src;
    }

    /**
     * For an uplynk html page, reads the page and extracts the url assigned to main_url.
     *
     * @param url the url to check
     * @return the extracted url for an uplynk html page, otherwise a copy of the provided url
     */
    public static URL resolveRedirect(URL url) throws IOException
    {
        // Any url that does not match the html-page test is returned as this fresh copy, with no
        // network access.
        URL loc = new URL(url.toString());
        //uplynk html pages carry the actual url in a main_url script variable
        if (url.toString().contains("uplynk.com") && url.toString().contains("html"))
        {
            HttpURLConnection conn = null;
            BufferedInputStream bin = null;
            try
            {
                conn = CommonUtil.ConnectionFactory.open(url);
                bin = new BufferedInputStream(conn.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(bin));
                String line = null;
                StringBuffer sb = new StringBuffer();
                // The page is joined into one string without line breaks before it is scanned.
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                }

                String s = sb.toString();
                Scanner s1 = new Scanner(s);
                // Three next calls walk the text: the first returns what comes before the main_url
                // marker, the second (now split on quotes) returns the marker up to its opening
                // quote, and the third returns the quoted url itself.
                s1.useDelimiter("var main_url = '");
                s1.next();
                s1.useDelimiter("'");
                s1.next();
                loc = new URL(s1.next());
            }
            finally
            {
                // The stream is closed and the connection dropped even when the read or the scan
                // throws; a close failure is ignored so it cannot mask that error.
                if (bin != null)
                    try
                    {
                        bin.close();
                    }
                    catch (IOException ex)
                    {
                    }
                if (conn != null)
                    conn.disconnect();
            }
        }
        return loc;
    }

    /**
     * Loads and parses a playlist from the provided url.
     *
     * @param url      the url to get the playlist from
     * @param observer the observer to notify of the result
     */
    public static void loadPlaylist(URL url, DeletionCallback observer, int mark, String accountId, Object obj)
    {
        // A null url is accepted only with a non-null obj that is not a MediaRendition in content
        // state 4; either violation throws NullPointerException instead of reaching the observer.
        Objects.requireNonNull(observer, "observer");
        if (url == null)
        {
            Objects.requireNonNull(obj, "url");
            if ((obj instanceof MediaRendition) && ((MediaRendition) obj).getContentState() == 4)
                throw new NullPointerException("url");
        }
        try
        {
            URL loc = null;

            FileDeleter playlist = null;
            CuePackage pkg = null;
            if (url != null)
            {
                // Redirect resolution happens before connecting, so every later request and report
                // uses the page's extracted url.
                loc = resolveRedirect(url);
                HttpURLConnection foo = CommonUtil.ConnectionFactory.open(loc);
                BufferedInputStream bin = null;
                try
                {
                    int code = foo.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK)
                    {
                        // Auth failures are reported with checkUnauthorized's own code and a fixed
                        // message, and the finally block still closes the connection.
                        int authFail = CommonUtil.checkUnauthorized(foo);
                        if (authFail > 0)
                        {
                            observer.onDeletionError(authFail, "Custom error");
                            return;
                        }

                        // Only 405 gets a second attempt: a fresh connection sent as POST, which
                        // must answer 201. Any other non-200 code becomes an IOException, reported
                        // as code 2.
                        if (code != HttpURLConnection.HTTP_BAD_METHOD)
                        {
                            throw new IOException("Cannot parse url, request failed with code " + code);
                        }
                        else
                        {
                            foo.disconnect();
                            foo = CommonUtil.ConnectionFactory.open(loc);
                            foo.setRequestMethod("POST");
                            code = foo.getResponseCode();
                            if (code != HttpURLConnection.HTTP_CREATED)
                            {
                                throw new IOException("Cannot parse url, request failed with code " + code);
                            }
                        }

                    }
                    try
                    {
                        // If the connection followed a redirect, loc switches to the final url, so
                        // baseUrl and the reported location match where the playlist came from; an
                        // unparsable url keeps the old loc.
                        URI loc1 = new URI(loc.toString());
                        URI loc2 = new URI(foo.getURL().toString());
                        if (!loc1.equals(loc2))
                        {
                            loc = foo.getURL();
                        }
                    }
                    catch (URISyntaxException ex)
                    {
                    }
                    try
                    {
                        // ParseException from the ad check is not caught here and reaches the
                        // outer handler as code 3.
                        ParsedStream parsed = openPlaylistStream(foo.getInputStream(), loc);
                        bin = parsed.stream;
                        pkg = parsed.adInfo;
                    }
                    catch (IOException ex)
                    {
                        // On an I/O failure the playlist is fetched again on a new connection and
                        // read raw, without the ad check, so pkg stays null.
                        foo.disconnect();
                        foo = CommonUtil.ConnectionFactory.open(loc);
                        if (foo.getResponseCode() != HttpURLConnection.HTTP_OK)
                        {
                            int authFail = CommonUtil.checkUnauthorized(foo);
                            if (authFail > 0)
                            {
                                observer.onDeletionError(authFail, "Custom error");
                                return;
                            }
                        }
                        bin = new BufferedInputStream(foo.getInputStream());
                    }

                    playlist = FileDeleter.parse(bin);
                    // The observer gets the final location and playlist details before the nodes
                    // are sorted below.
                    observer.onAssetRemoved(loc.toString(), playlist.getDetails());
                }
                finally
                {
                    if (bin != null)
                        try
                        {
                            bin.close();
                        }
                        catch (IOException ex)
                        {
                        }
                    foo.disconnect();
                }
            }

            // playlist stays null only when url was null, since a non-null url either assigns it,
            // returns early or throws.
            if (playlist != null)
            {
                List<PlaylistNode> nodes = playlist.getNodes();
                // The key-frame count chooses the path: at least one key-frame node means a
                // master-style list is built, none means the playlist is handed on as a single
                // rendition.
                int keyFrameCount = 0;
                for (PlaylistNode n : nodes)
                {
                    if (n.isKeyFrame())
                        keyFrameCount++;
                }
                if (nodes != null && !nodes.isEmpty() && keyFrameCount > 0)
                {

                    List<VariantStream> streams = new ArrayList<VariantStream>();
                    List<MediaRendition> medInfos = new ArrayList<MediaRendition>();
                    List<IFrameStreamInfo> iframes = new ArrayList<IFrameStreamInfo>();
                    URI uri = null;
                    String baseUrl = baseUrl(loc);
                    // One node can carry several flags and then adds an entry to each matching
                    // list; uri is overwritten for each.
                    for (PlaylistNode n : playlist.getNodes())
                    {
                        if (n.isKeyFrame())
                        {
                            try
                            {
                                uri = resolveUri(n.getUri(), baseUrl);
                                streams.add(new VariantStream(uri, n.getMediaInfo()));
                            }
                            catch (URISyntaxException ue)
                            {
                                // A bad variant or rendition uri aborts the whole load with code 5
                                // and nothing is reported as a batch.
                                observer.onDeletionError(5, "invalid playlist uri");
                                return;
                            }
                        }
                        if (n.isDiscontinuity())
                        {
                            try
                            {
                                uri = resolveUri(n.getUri(), baseUrl);
                                medInfos.add((new MediaRendition(uri, n.getRendition())));
                            }
                            catch (URISyntaxException ue)
                            {
                                observer.onDeletionError(5, "invalid media info uri");
                                return;
                            }
                        }
                        if (n.isEndList())
                        {
                            try
                            {
                                uri = resolveUri(n.getUri(), baseUrl);
                                // An iframe entry whose uri cannot be resolved is left out, and
                                // the loop continues.
                                iframes.add(new IFrameStreamInfo(uri, n.getVariantInfo()));
                            }
                            catch (URISyntaxException e)
                            {
                            }

                        }
                    }
                    // The ad package is reported before the batch, so the observer has the ad data
                    // when the streams arrive.
                    if (pkg != null)
                        observer.onReport(pkg);
                    // The lists become arrays of the callback's parameter types, alongside the
                    // parsed playlist and the final location string.
                    observer.onDeletionBatch(
                            medInfos.toArray(new AssetInfo[0]),
                            streams.toArray(new SegmentInfo[0]),
                            iframes.toArray(new ContentLocator[0]),
                            playlist, loc.toString());
                }
                else if (nodes != null && !nodes.isEmpty())
                {
                    if (pkg != null)
                    {
                        observer.onReport(pkg);
                    }

                    // load single rendition
                    observer.onTagged(new PlaylistInfo(playlist, loc, mark, accountId, obj));
                }
                else
                {
                    // Code 4 means the playlist parsed but had no nodes.
                    observer.onDeletionError(4, "no content");
                }
            }
            else if (loc != null || obj == null || !(obj instanceof MediaRendition) || ((MediaRendition) obj).getContentState() == 4)
            {
                // For a null url, the entry checks leave obj non-null and, if a MediaRendition,
                // not in state 4, so code 6 is reported when obj is not a MediaRendition.
                observer.onDeletionError(6, "no playlist retrieved from url " + loc);
            }
            else
            {
                // A MediaRendition supplied without a url is passed on as a PlaylistInfo with a
                // null playlist and null location.
                observer.onTagged(new PlaylistInfo(playlist, loc, mark, accountId, obj));
            }
        }
        catch (IOException foo)
        {
            // I/O failures use code 2 and parse failures code 3, the same codes
            // MasterPlaylistLoader uses.
            observer.onDeletionError(2, foo.getMessage());
        }
        catch (ParseException foo)
        {
            observer.onDeletionError(3, foo.getMessage());
        }
    }

}
