package app.speech.session;

import android.content.Context;
import android.net.Uri;

public class ConnectionFactory
{
    public static ConnectionFactory instance;

    public static ConnectionFactory getInstance()
    {
        if (instance == null)
            instance = new ConnectionFactory();
        return instance;
    }

    public static byte[] hexToBytes(String str)
    {
        int len = str.length();
        byte[] decoded = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            // Two hex digits per byte, high digit first. "a5" gives (10 << 4) + 5 = 165, stored as
            // (byte) -91.
            decoded[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return decoded;
    }

    public f.t.b.a.a.n_2 createConnection(Context context, Uri uri, String key)
    {
        TraceLog.getInstance().log("uri", uri);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // getPort() gives -1 when the uri has no port. That value is passed on as is.
        int port = uri.getPort();
        String nmaid = uri.getUserInfo();
        TraceLog.getInstance().log("scheme", scheme);
        TraceLog.getInstance().log("host", host);
        TraceLog.getInstance().log("port", port);
        TraceLog.getInstance().log("nmaid", nmaid);
        // Only nmsp and nmsps pass. A uri with no scheme throws NullPointerException here.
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
            appkey = hexToBytes(key);
        }
        catch (StringIndexOutOfBoundsException e)
        {
            IllegalArgumentException exception = new IllegalArgumentException("Invalid app key");
            Reporter.getInstance().report(TraceLog.class, "Invalid app key");
            throw exception;
        }
        f.t.b.a.a.m_2.a builder = new f.t.b.a.a.m_2.a(host, port, nmaid, appkey, f.t.b.a.c.i_2.e, f.t.b.a.c.i_2.d, ssl);
        builder.a(false, null, null);
        f.t.b.a.a.m_2 conn = builder.b();
        return f.t.b.a.a.n_2.a(f.t.b.a.i.b.h(context), conn);
    }

}
