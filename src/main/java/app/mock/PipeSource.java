/*
 * Splits one upstream Source between two readers. The pipedSource reader pulls from upstream and
 * copies each chunk into a shared buffer. The bufferedSource reader drains that buffer and waits
 * while it is empty. The closed flag is set at end of stream or when the piped reader is closed,
 * and it tells the buffered reader to stop waiting and return what is left, then -1 once the
 * buffer is empty. The buffer's own monitor guards it and also carries the wake-ups.
 */
package app.mock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.Source;
import okio.Timeout;

public class PipeSource
{
    public final Source source;

    public boolean finished = false;

    public final okio.Buffer buffer = new okio.Buffer();

    public final AtomicBoolean closed = new AtomicBoolean();

    public PipeSource(Source source)
    {
        this.source = source;
    }

    public Source bufferedSource()
    {
        return new Source()
        {
            @Override
            public long read(okio.Buffer sink, long byteCount) throws IOException
            {
                long result;

                // Once this reader has been closed, finished stays true and every later read
                // throws.
                if (finished)
                    throw new IllegalStateException("reading closed source");

                while ( true )
                {
                    if (closed.get())
                    {
                        result = buffer.read(sink, byteCount);

                        break;
                    }
                    else
                    {
                        synchronized (buffer)
                        {
                            if ( buffer.size() > 0 )
                            {
                                result = buffer.read(sink, byteCount);

                                break;
                            }
                            else
                            {
                                try
                                {
                                    // The 200 ms timed wait makes the loop recheck closed even
                                    // when no notify arrives.
                                    buffer.wait(200);
                                }
                                catch ( InterruptedException x )
                                {
                                    // Interruption keeps the thread's interrupt flag set and is
                                    // reported as an interrupted read.
                                    Thread.currentThread().interrupt();
                                    throw new InterruptedIOException();
                                }
                            }
                        }
                    }
                }

                return result;
            }

            @Override
            public Timeout timeout()
            {
                return new Timeout();
            }

            @Override
            public void close() throws IOException
            {
                synchronized (buffer)
                {
                    // Unread bytes are dropped when this reader closes.
                    buffer.clear();
                }
                finished = true;
            }
        };
    }

    public Source pipedSource()
    {
        return new Source()
        {
            @Override
            public long read(okio.Buffer sink, long byteCount) throws IOException
            {
                long result = source.read(sink, byteCount);
                if ( result > 0 )
                {
                    synchronized (buffer)
                    {
                        // The new bytes sit at the end of sink, so copying starts at sink.size() -
                        // result. With 10 bytes already in sink and 5 read, offsets 10 through 14
                        // are copied into buffer.
                        sink.copyTo(buffer, sink.size() - result, result);
                        buffer.notifyAll();
                    }
                }
                else
                {
                    // A result of 0 or -1 is taken as the end. Readers woken here may still see
                    // closed as false and wait again, and the timed wait lets them see it on the
                    // next pass.
                    synchronized (buffer)
                    {
                        buffer.notifyAll();
                    }

                    closed.set(true);
                }

                return result;
            }

            @Override
            public Timeout timeout()
            {
                return source.timeout();
            }

            @Override
            public void close() throws IOException
            {
                // Marking closed and waking waiters lets the buffered reader return the remaining
                // bytes instead of waiting for more.
                source.close();
                closed.set(true);

                synchronized (buffer)
                {
                    buffer.notifyAll();
                }
            }
        };
    }
}
