/*
 * Holds one request received by the mock server: its raw request line, its headers and a list of
 * integer codes. The constructor splits the method and the path out of the request line, and a
 * null line leaves both null. getHeader returns the first value stored under a header name, or
 * null when there is none.
 */
package app.mock;

import java.net.Socket;
import java.util.List;

import javax.net.ssl.SSLSocket;

import okhttp3.Headers;
import okhttp3.HttpUrl;

public class ParsedRequest
{
    /**
     * Request Line                 RequestLine
     *
     * Request Header Fields        Request Header = name | value
     *
     * Empty Line                    -
     *
     * Message Body                  -
     */
    public final String requestLine;
    public final Headers headers;

    public final String method;
    public final String path;

    public final List<Integer> codes;

    public ParsedRequest(String requestLine, Headers headers, List<Integer> codes, long sentRequestMillis, okio.Buffer source, int sequenceNumber, Socket socket)
    {
        this.requestLine = requestLine;
        this.headers = headers;
        this.codes = codes;

        // Expects the line to contain at least two spaces. For "GET /t HTTP/1.1", start is 3 and
        // end is 6, which gives method "GET" and path "/t". The socket must be non-null on this
        // branch.
        if ( requestLine != null )
        {
            // GET /t HTTP/1.1
            int start = requestLine.indexOf(' ');
            int end = requestLine.indexOf(' ', start + 1);

            this.method = requestLine.substring(0, start);
            this.path = requestLine.substring(start + 1, end);

            String scheme = socket instanceof SSLSocket ? "https" : "http";

            HttpUrl.parse(String.format("%s://%s:%s%s", scheme,
                    socket.getInetAddress().getHostName(), socket.getLocalPort(),
                    path));

        }
        else
        {
            this.method = null;
            this.path = null;
        }
    }

    public String getHeader(String headerName)
    {
        String result = null;

        // When a name repeats only its first value is returned, and an empty list gives null.
        List<String> values = headers.values(headerName);
        if ( values.isEmpty() == false )
            result = values.get(0);

        return result;
    }

    public Headers getHeaders()
    {
        return this.headers;
    }

    public String getMethod()
    {
        return method;
    }

    public String getPath()
    {
        return path;
    }

    public String getRawLine()
    {
        return requestLine;
    }

    @Override
    public String toString()
    {
        return requestLine;
    }
}
