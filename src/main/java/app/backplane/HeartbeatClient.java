/*
 * Sends a bare POST to the backplane heartbeat endpoint and uses the reply's HTTP Date header to
 * correct a synced clock. sendHeartbeat builds the URL from the configured server URL and posts a
 * fixed JSON body. Around the call it records the local wall-clock time and elapsed-realtime
 * readings in instance fields. syncClock then parses the Date header and passes those timings
 * together with the server time to SyncedClock.applyNtpResponse. The timing fields are overwritten
 * on every call, so they describe only the latest heartbeat.
 */
package app.backplane;

import android.os.SystemClock;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.asset.storage.SyncedClock;
import app.download.api.BackplaneSettingsBuilder;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;


import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HeartbeatClient {

    /**
     * Pattern for the HTTP Date header, such as "Tue, 04 Mar 2025 10:00:00 GMT". SimpleDateFormat
     * is not thread-safe, so parseServerDate is synchronized around its use of this shared static
     * instance.
     */
    public static SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    public BackplaneSettingsBuilder clientConfig;
    public long requestStartTime = 0;
    public long responseTime = 0;
    public long requestTime = 0;
    /**
     * Local wall-clock time at the moment of the response, worked out from requestTime plus the
     * measured round trip.
     */
    public long estimatedServerTime = 0;

    public HeartbeatClient() {
        clientConfig = CommonUtil.getDiModule().getBackplaneSettings();
    }

    /**
     * Returns null when no server URL is configured or the call throws. A non-200 response is
     * still returned after a warning, and the caller must close any returned response.
     */
    public final Response sendHeartbeat() {
        // execute the standard API call
        String url = buildHeartbeatUrl();
        if (url == null || url.length() == 0) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.info("Attempted to post Backplane request, but URL is nil. Most like this means that the SDK hasn't registered with the backplane yet.");
            }
            return null;
        }
        // log API call if allowed
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug(">>>>>>> ==================================");
            CnCLogger.Log.debug("url: " + url);
            CnCLogger.Log.debug(">>>>>>> ==================================");
        }
        Headers.Builder builder = new Headers.Builder();
        builder.add("User-Agent", "VirtuosoBackplane client/foo/bar");
        Headers headers = builder.build();
        Response response = null;
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .sslSocketFactory(CommonUtil.getSocketFactory(), CommonUtil.getTrustManager());
            CommonUtil.enableTls12(clientBuilder);
            OkHttpClient from = clientBuilder.build();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug(">>>>>>> ==================================");
            }
            Request.Builder requestBuilder = new Request.Builder();
            if (headers != null) {
                requestBuilder.headers(headers);
            }
            requestBuilder.addHeader("Content-Type", "application/json");
            requestBuilder.url(url);
            requestBuilder.post(RequestBody.create(MediaType.parse("application/json"),"{\"delay\": 0}"));
            Request request = requestBuilder.build();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug(">>>>>>> ==================================");
                Headers temp = request.headers();
                if (temp != null) {
                    String sg = temp.toString();
                    if (sg != null)
                        CnCLogger.Log.debug(sg);
                }
                CnCLogger.Log.debug(">>>>>>> ==================================");
            }
            // The wall-clock time marks when the request started. The elapsed-realtime readings
            // measure how long it took, because that clock does not jump when the wall clock is
            // changed.
            requestTime = System.currentTimeMillis();
            requestStartTime = SystemClock.elapsedRealtime();
            response = from.newCall(request).execute();
            this.responseTime = SystemClock.elapsedRealtime();
            long responseDuration = this.responseTime - requestStartTime;
            // Example: a requestTime of 1,000,000 ms with elapsed readings of 500 and 700 gives a
            // duration of 200 and an estimatedServerTime of 1,000,200.
            this.estimatedServerTime = requestTime + responseDuration;
            int code = response.code();
            if (code != 200)
                CnCLogger.Log.warn("Heartbeat FAILURE: " + code);
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Could not complete heartbeat api request: " + e.getMessage());
        }
        return response;
    }

    public boolean syncClock(SyncedClock clock) {
        Response response = sendHeartbeat();
        try {
        // The clock is updated only for a 200 response that has a Date header parsing to a
        // positive time. Every other case returns false.
        if(response != null && response.code() == 200 ) {
            String date = response.header("date");
            if(date != null) {
                long serverTime = parseServerDate(date);
                if(serverTime > 0) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.debug("Updating virtuoso clock from server time");
                    clock.applyNtpResponse(requestTime, estimatedServerTime, responseTime, serverTime);
                    return true;
                }
            }
        }
        } finally {
            // The response is closed on every path, including the successful return, because
            // sendHeartbeat leaves closing to its caller.
            if (response != null)
                response.close();
        }
        return false;

    }

    public String buildHeartbeatUrl() {
        URL u = clientConfig.getServerUrl();
        if (u == null)
            return null;
        String urlString = u.toString();
        if (TextUtils.isEmpty(urlString)) {
            return null;
        }

        // A slash is added only when missing. For example, a base ending in "api" becomes
        // "api/Subscriptions/client/heartbeat" with a single separator.
        if (!urlString.endsWith("/")) {
            urlString = urlString + "/";
        }
        urlString += "Subscriptions/client/heartbeat";

        return urlString;
    }

    public synchronized long parseServerDate(String serverDate) {
        // Stays 0 on a parse failure, and syncClock treats 0 as no usable server time.
        long time = 0;
        try {
            Date date = HTTP_DATE_FORMAT.parse(serverDate);
            time = date.getTime();
        } catch (ParseException e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Invalid date parsed in heartbeat header: " + serverDate + " : " + e.getMessage());
        }
        return time;
    }
}
