/*
 * Builds a CloudServices client from a URI and a hex-encoded key. The URI parts are passed through
 * TraceLog, the scheme chooses plain or SSL transport, and the key is decoded to bytes. These
 * values go into a ServerConfig with PCM_16 audio in both directions. A bad scheme or key is sent
 * to Reporter before an IllegalArgumentException is thrown.
 */
package app.speech.session;

import android.content.Context;
import android.net.Uri;

import app.speech.engine.core.net.CloudServices;
import app.speech.engine.core.net.ServerConfig;
import app.speech.engine.core.util.AppInfo;
import audio.source.AudioType;

public class ConnectionFactory
{
    public static ConnectionFactory instance;

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static ConnectionFactory getInstance()
    {
        if (instance == null)
            instance = new ConnectionFactory();
        return instance;
    }

    /**
     * Each pair of characters becomes one byte, high nibble first. For example "0aff" gives {0x0a,
     * 0xff}, that is {10, -1} as signed bytes. For an odd length, the last charAt(i + 1) throws
     * StringIndexOutOfBoundsException, which createConnection() catches.
     */
    public static byte[] hexToBytes(String str)
    {
        int len = str.length();
        byte[] decoded = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            decoded[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return decoded;
    }

    public CloudServices createConnection(Context context, Uri uri, String key)
    {
        TraceLog.getInstance().log("uri", uri);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Uri.getPort() returns -1 when the URI has no port, and that value is passed on
        // unchanged.
        int port = uri.getPort();
        String nmaid = uri.getUserInfo();
        TraceLog.getInstance().log("scheme", scheme);
        TraceLog.getInstance().log("host", host);
        TraceLog.getInstance().log("port", port);
        TraceLog.getInstance().log("nmaid", nmaid);
        // Only the two schemes are accepted, and this check runs before the key is decoded.
        if ((!scheme.equals("nmsps")) && (!scheme.equals("nmsp")))
        {
            IllegalArgumentException e = new IllegalArgumentException("scheme must be nmsp:// or nmsps://");
            Reporter.getInstance().report(ConnectionFactory.class, "scheme must be nmsp:// or nmsps://");
            throw e;
        }
        boolean ssl = scheme.equals("nmsps");
        byte[] appkey = null;
        try
        {
            // An odd-length key fails here and is turned into IllegalArgumentException("Invalid
            // app key").
            appkey = hexToBytes(key);
        }
        catch (StringIndexOutOfBoundsException e)
        {
            IllegalArgumentException exception = new IllegalArgumentException("Invalid app key");
            Reporter.getInstance().report(TraceLog.class, "Invalid app key");
            throw exception;
        }
        // The same audio type is given for both directions, and ssl is true only for the nmsps
        // scheme.
        ServerConfig.Builder builder = new ServerConfig.Builder(host, port, nmaid, appkey, AudioType.PCM_16, AudioType.PCM_16, ssl);
        builder.setCertificate(false, null, null);
        ServerConfig conn = builder.build();
        return CloudServices.createCloudServices(AppInfo.fromContext(context), conn);
    }

}
