/*
 * Collects the parts of a mock HTTP response through chainable setters that a mock server then
 * reads back through the getters: the status line, headers, a body buffer or a streamed source,
 * delays, throttle period and socket policy. The constructor starts from a 200 status with
 * Content-Length 0. Both body setters rewrite Content-Length to match the body. After
 * markHeadOnly, later body buffers are not kept and a later streamed source is closed at once, yet
 * the length header is still set. getBody also returns null in that mode.
 */
package app.mock;

import com.briridor.virtuososdk.proxy.SocketPolicy;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.internal.http2.Settings;

public class MockResponseBuilder implements Cloneable
{
    public String status;
    public Headers.Builder headerBuilder = new Headers.Builder();

    public okio.Buffer body;
    /**
     * Stays -1 until setSourceResponse stores the streamed body's length.
     */
    public long bodyLength = -1;

    public  boolean headOnly = false;

    public okio.BufferedSource source = null;

    public HttpURLConnection connection = null;

    public long bodyLimit = Long.MAX_VALUE;

    /**
     * Period and unit are kept apart and combined only in getThrottlePeriod, so the default 1
     * SECONDS asked for in MILLISECONDS gives 1000.
     */
    public long throttlePeriod = 1;
    public TimeUnit throttlePeriodUnit = TimeUnit.SECONDS;
    public SocketPolicy socketPolicy = SocketPolicy.KEEP_OPEN;
    public int requestLimit = -1;

    public long headerDelay = 0;
    public TimeUnit headerDelayUnit = TimeUnit.MILLISECONDS;
    public long bodyDelay = 0;
    public TimeUnit bodyDelayUnit = TimeUnit.MILLISECONDS;

    public Settings settings;

    public MockResponseBuilder()
    {
        setStatusCode(HttpURLConnection.HTTP_OK);
        setHeader("Content-Length", 0);
    }

    /**
     * Picks the reason text from the code's hundreds digit: 404 gives 4, so the line is "HTTP/1.1
     * 404 Client Error". Codes below 100 skip the switch, and codes of 600 and above match no
     * case, so both keep "Mock Response".
     */
    public MockResponseBuilder setStatusCode(int code)
    {
        String statusNum = "Mock Response";
        final int kFamily = 100;

        if (code >= kFamily)
        {
            switch (code / kFamily)
            {
                case 1:
                    statusNum = "Informational";
                    break;

                case 2:
                    statusNum = "OK";
                    break;

                case 3:
                    statusNum = "Redirection";
                    break;

                case 4:
                    statusNum = "Client Error";
                    break;

                case 5:
                    statusNum = "Server Error";
                    break;
            }
        }

        StringBuilder buf = new StringBuilder();
        buf.append("HTTP/1.1 ").append(code).append(" ").append(statusNum);
        setStatus(buf.toString());

        return this;
    }

    public MockResponseBuilder setStatus(String status)
    {
        this.status = status;
        return this;
    }

    public MockResponseBuilder addHeader(String name, Object value)
    {
        // String.valueOf lets callers pass numbers such as a long size directly, and a null value
        // becomes the text "null".
        headerBuilder.add(name, String.valueOf(value));
        return this;
    }

    public MockResponseBuilder setHeader(String name, Object value)
    {
        // Removing first replaces every earlier value of the name with the single new one, whereas
        // addHeader appends another value.
        return removeHeader(name).addHeader(name, value);
    }

    public MockResponseBuilder removeHeader(String name)
    {
        headerBuilder.removeAll(name);
        return this;
    }

    public MockResponseBuilder setBody(String body)
    {
        okio.Buffer b = new okio.Buffer();
        b.writeUtf8(body);
        setBody(b);
        return this;
    }

    public MockResponseBuilder setBody(okio.Buffer body)
    {
        // The length is set before the head-only check, so a HEAD response still announces the
        // size of the body it leaves out.
        setHeader("Content-Length", body.size());

        if ( headOnly == false )
        {
            // Cloning stores a copy, so later writes to the caller's buffer do not change this
            // body.
            this.body = body.clone();
        }

        return this;
    }

    public void setSourceResponse( okio.BufferedSource source, long bodyLength, HttpURLConnection connection )
    {
        if ( headOnly == false )
        {
            this.source = source;
            this.bodyLength = bodyLength;
            this.connection = connection;
        }
        else
        {
            // In head-only mode the source and connection are closed instead of stored, and an
            // IOException from closing is only logged.
            try
            {
                source.close();
                if ( connection != null )
                    connection.disconnect();
            }
            catch ( IOException x )
            {
                CnCLogger.Log.warn("Issue closing source in HEAD server response");
            }
        }

        setHeader("Content-Length", bodyLength);
    }

    public void markHeadOnly()
    {
        headOnly = true;
    }

    public okio.BufferedSource getSource()
    {
        return source;
    }

    public long getBodyLength()
    {
        return bodyLength;
    }

    public Settings getSettings()
    {
        return settings;
    }

    /**
     * Needs a source stored by setSourceResponse; the connection may be null, and then only the
     * source is closed.
     */
    public void closeConnection() throws IOException
    {
        source.close();
        if ( connection != null )
        {
            connection.disconnect();
        }
    }

    public long getHeaderDelay(TimeUnit unit)
    {
        // Converts between units, so a headerDelay of 2 SECONDS read in MILLISECONDS gives 2000.
        return unit.convert(headerDelay, headerDelayUnit);
    }

    public long getBodyDelay(TimeUnit unit)
    {
        return unit.convert(bodyDelay, bodyDelayUnit);
    }

    public String getStatus()
    {
        return status;
    }

    public SocketPolicy getSocketPolicy()
    {
        return socketPolicy;
    }

    public int getRequestLimit()
    {
        return requestLimit;
    }

    public Headers getHeaders()
    {
        // Each call builds a new Headers snapshot from the builder.
        return headerBuilder.build();
    }

    public okio.Buffer getBody()
    {
        okio.Buffer result = null;
        // A clone is handed out on each call, so a consumer that drains it leaves the stored body
        // intact for the next caller.
        if ( this.body != null && headOnly == false )
            result = body.clone();

        return result;
    }

    public long getBodyLimit()
    {
        return bodyLimit;
    }

    @Override
    public MockResponseBuilder clone()
    {
        MockResponseBuilder result = null;
        try
        {
            result = (MockResponseBuilder)super.clone();
            // super.clone copies fields shallowly, so the header builder is rebuilt to keep header
            // edits on the copy out of the original; body, source and connection references stay
            // shared.
            result.headerBuilder = headerBuilder.build().newBuilder();
        }
        catch (CloneNotSupportedException e)
        {
            // Shouldn't happen
            throw new AssertionError();
        }
        return result;
    }

    @Override
    public String toString()
    {
        return this.status;
    }

    public long getThrottlePeriod(TimeUnit unit)
    {
        return unit.convert(throttlePeriod, throttlePeriodUnit);
    }

    public MockResponseBuilder setSocketPolicy(SocketPolicy socketPolicy)
    {
        this.socketPolicy = socketPolicy;
        return this;
    }
}
