package app.mock;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * A local HTTP/1.1 server. Each connection is read on a thread of its own: every request becomes a
 * ParsedRequest, serve() answers it, and the response is written with its body held in memory or
 * streamed from its source, until the client closes the connection.
 */
public abstract class BaseHttpServer {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger requestCount = new AtomicInteger();
    private ServerSocket serverSocket;

    public abstract MockResponseBuilder serve(ParsedRequest request, Executor executor);

    /** Binds the address and port (0 picks a free one) and starts accepting; returns the port. */
    public synchronized int start(InetAddress address, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, address);
        final ServerSocket server = serverSocket;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                serveConnection(socket);
                            }
                        });
                    } catch (IOException closed) {
                        return;
                    }
                }
            }
        });
        return serverSocket.getLocalPort();
    }

    public synchronized void shutdown() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
        executor.shutdownNow();
    }

    private void serveConnection(Socket socket) {
        try {
            BufferedSource in = Okio.buffer(Okio.source(socket));
            BufferedSink out = Okio.buffer(Okio.sink(socket));
            boolean open = true;
            while (open) {
                String requestLine = in.readUtf8Line();
                if (requestLine == null || requestLine.isEmpty()) {
                    break;
                }
                Headers.Builder headers = new Headers.Builder();
                for (String line = in.readUtf8LineStrict(); !line.isEmpty(); line = in.readUtf8LineStrict()) {
                    headers.add(line);
                }
                Headers requestHeaders = headers.build();
                Buffer body = new Buffer();
                String contentLength = requestHeaders.get("Content-Length");
                if (contentLength != null) {
                    in.readFully(body, Long.parseLong(contentLength));
                }
                ParsedRequest request = new ParsedRequest(requestLine, requestHeaders, Collections.<Integer>emptyList(),
                        System.currentTimeMillis(), body, requestCount.getAndIncrement(), socket);
                open = writeResponse(out, serve(request, executor)) && !"close".equalsIgnoreCase(request.getHeader("Connection"));
            }
        } catch (IOException | RuntimeException e) {
            CnCLogger.Log.warn("Local HTTP connection ended", e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** Returns false when the body had no length, so only closing the connection ends it. */
    private boolean writeResponse(BufferedSink out, MockResponseBuilder response) throws IOException {
        out.writeUtf8(response.getStatus()).writeUtf8("\r\n");
        Headers headers = response.getHeaders();
        for (int i = 0; i < headers.size(); i++) {
            out.writeUtf8(headers.name(i)).writeUtf8(": ").writeUtf8(headers.value(i)).writeUtf8("\r\n");
        }
        out.writeUtf8("\r\n");
        boolean delimited = true;
        Buffer body = response.getBody();
        BufferedSource source = response.getSource();
        if (body != null) {
            out.writeAll(body);
        } else if (source != null) {
            try {
                long length = response.getBodyLength();
                if (length < 0) {
                    out.writeAll(source);
                    delimited = false;
                } else {
                    for (long remaining = length; remaining > 0; out.emitCompleteSegments()) {
                        long read = source.read(out.getBuffer(), Math.min(remaining, 64 * 1024));
                        if (read < 0) {
                            throw new EOFException("body ended " + remaining + " bytes short");
                        }
                        remaining -= read;
                    }
                }
            } finally {
                response.closeConnection();
            }
        }
        out.flush();
        return delimited;
    }
}
