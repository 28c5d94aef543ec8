package com.briridor.virtuososdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.mock.MockResponseBuilder;
import app.mock.ParsedRequest;
import app.proxy.LocalProxyServer;
import app.proxy.ipc.IHttpProxyService;
import okhttp3.Headers;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Hosts the SDK's local HTTP proxy: an HTTP/1.1 server on the loopback address whose requests the
 * proxy engine answers. Bound clients get the proxy URL.
 */
public class VirtuosoClientHTTPService extends Service {

    public Context context;
    public LocalProxyServer backupEngine;
    public LocalProxyServer primaryEngine;
    public ServerSocket serverSocket;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final AtomicInteger sequence = new AtomicInteger();

    public final IHttpProxyService.HttpProxyStub binder = new IHttpProxyService.HttpProxyStub() {
        @Override
        public String getProxyUrl() {
            return CommonUtil.getSdkPackage();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtil.initialize(getApplicationContext());
        CommonUtil.getDiComponent().inject(this);
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            CnCLogger.Log.error("proxy server could not listen", e);
            return;
        }
        primaryEngine.setAddress(serverSocket.getInetAddress());
        primaryEngine.setPort(serverSocket.getLocalPort());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        if (!serverSocket.isClosed())
                            CnCLogger.Log.warn("proxy server accept failed", e);
                    }
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            CnCLogger.Log.warn("proxy server close failed", e);
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Answers the requests of one connection until the client closes it or asks to.
     */
    public void serve(Socket socket) {
        try {
            BufferedSource in = Okio.buffer(Okio.source(socket));
            BufferedSink out = Okio.buffer(Okio.sink(socket));
            boolean keepAlive = true;
            while (keepAlive && !in.exhausted()) {
                String requestLine = in.readUtf8LineStrict();
                Headers.Builder headerBuilder = new Headers.Builder();
                for (String line = in.readUtf8LineStrict(); !line.isEmpty(); line = in.readUtf8LineStrict())
                    headerBuilder.add(line);
                Headers headers = headerBuilder.build();
                String length = headers.get("Content-Length");
                Buffer body = new Buffer();
                if (length != null)
                    in.readFully(body, Long.parseLong(length));
                ParsedRequest request = new ParsedRequest(requestLine, headers, Collections.<Integer>emptyList(),
                        System.currentTimeMillis(), body, sequence.getAndIncrement(), socket);
                MockResponseBuilder response = primaryEngine.serve(request, executor);
                keepAlive = !"close".equalsIgnoreCase(headers.get("Connection"));
                out.writeUtf8(response.status).writeUtf8("\r\n");
                Headers responseHeaders = response.headerBuilder.build();
                for (int i = 0; i < responseHeaders.size(); i++)
                    out.writeUtf8(responseHeaders.name(i)).writeUtf8(": ").writeUtf8(responseHeaders.value(i)).writeUtf8("\r\n");
                out.writeUtf8("\r\n");
                if (response.body != null) {
                    out.writeAll(response.body);
                } else if (response.source != null) {
                    try {
                        if (response.bodyLength >= 0) {
                            out.write(response.source, response.bodyLength);
                        } else {
                            out.writeAll(response.source);
                            keepAlive = false;
                        }
                    } finally {
                        response.source.close();
                        if (response.connection != null)
                            response.connection.disconnect();
                    }
                }
                out.flush();
            }
        } catch (IOException e) {
            CnCLogger.Log.info("proxy connection ended: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
