package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for ExoPlayer 2.14.1's DefaultHttpDataSource, over HttpURLConnection (which follows same-protocol redirects only). */
public class DefaultHttpDataSource implements HttpDataSource {
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final RequestProperties defaultRequestProperties;
    private final List<TransferListener> transferListeners = new ArrayList<>();
    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private long bytesRemaining;

    public DefaultHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects, RequestProperties defaultRequestProperties) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        transferListeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        int responseCode;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setInstanceFollowRedirects(true);
            if (defaultRequestProperties != null) {
                for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (dataSpec.position != 0 || dataSpec.length != -1) {
                connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                        + (dataSpec.length == -1 ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1)));
            }
            if ((dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) == 0) {
                connection.setRequestProperty("Accept-Encoding", "identity");
            }
            if (dataSpec.httpBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(dataSpec.httpBody);
                }
            }
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        if (responseCode < 200 || responseCode > 299) {
            Map<String, List<String>> headers = connection.getHeaderFields();
            closeConnection();
            throw new InvalidResponseCodeException(responseCode, headers, dataSpec);
        }
        long skip = responseCode == 200 ? dataSpec.position : 0;
        long contentLength = connection.getContentLengthLong();
        bytesRemaining = dataSpec.length != -1 ? dataSpec.length : contentLength == -1 ? -1 : contentLength - skip;
        try {
            inputStream = connection.getInputStream();
            while (skip > 0) {
                long skipped = inputStream.skip(skip);
                if (skipped <= 0) {
                    throw new java.io.EOFException();
                }
                skip -= skipped;
            }
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        for (TransferListener listener : transferListeners) {
            listener.onTransferStart(this, dataSpec, true);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return -1;
        }
        int toRead = bytesRemaining == -1 ? length : (int) Math.min(length, bytesRemaining);
        int read;
        try {
            read = inputStream.read(buffer, offset, toRead);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            return -1;
        }
        if (bytesRemaining != -1) {
            bytesRemaining -= read;
        }
        for (TransferListener listener : transferListeners) {
            listener.onBytesTransferred(this, dataSpec, true, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_CLOSE);
        } finally {
            boolean opened = inputStream != null;
            inputStream = null;
            closeConnection();
            if (opened) {
                for (TransferListener listener : transferListeners) {
                    listener.onTransferEnd(this, dataSpec, true);
                }
            }
        }
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
