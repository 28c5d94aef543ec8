/*
 * Delivers ad impressions as HTTP GET requests through one shared OkHttp client. submitImpression
 * wraps each impression in an ImpressionTask and hands it to the executor. The task posts the
 * impression when the cached connected flag is true, deleting the stored row once postImpression
 * says it is done and saving it otherwise. When the flag is false the task saves the impression
 * and queueWorker enqueues a WorkManager job that runs once the network is connected and the
 * battery is not low. deliverAll is the synchronous path that sends every stored impression in
 * turn. The connected flag is shared by all these paths: it is set in the constructor, re-checked
 * on submit while false, re-checked after an I/O failure, and refreshed by refreshConnection.
 */
package app.ads.impression;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.download.api.concurrent.CnCThreadPoolExecutor;
import app.download.api.concurrent.NamedThreadFactory;

import com.briridor.virtuososdk.ads.AdImpressionWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;


import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdImpressionSender {

    /**
     * A single client is reused for every impression request.
     */
    public final OkHttpClient httpClient;
    public ExecutorService executor;
    public ConnectivityManager connectivityManager;
    /**
     * Cached network availability, written by the submitting thread and by the executor thread
     * after an I/O failure. It decides whether tasks and deliverAll post at all.
     */
    public boolean connected;

    /**
     * A true result from postImpression means the impression needs no retry, either because it was
     * delivered or because it was dropped, so its row is deleted. A false result keeps the
     * impression by saving it.
     */
    public static class ImpressionTask implements Runnable {
        public AdImpressionSender sender;
        public final AdImpression impression;

        public ImpressionTask (AdImpressionSender sender, AdImpression impression) {
            this.sender = sender;
            this.impression = impression;
        }

        @Override
        public void run () {
            if (sender.isConnected()) {
                if (sender.postImpression(impression)) {
                    impression.removeFromDb();
                }
                else {
                    impression.save();
                }

            }
            else {
                impression.save();
                // The impression is saved before the worker is queued because queueWorker only
                // enqueues work when loadAll finds stored impressions.
                sender.queueWorker();
            }
            // Allow the sender GC.
            sender = null;
        }

    }

    /**
     * The initial connectivity state is read here. Tasks the executor rejects are only logged, so
     * their impression is neither sent nor saved.
     */
    public AdImpressionSender (Context ctx) {
        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        connected = ((info != null) && (info.isAvailable()));
        httpClient = new OkHttpClient();
        NamedThreadFactory threadFactory = new NamedThreadFactory("adsender", 4);
        executor = new CnCThreadPoolExecutor(1, 1, threadFactory);
        ((CnCThreadPoolExecutor)executor).setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                CnCLogger.Log.error("Rejected a ad impression task: " + r);
            }
        });
    }

    public final boolean isConnected () {
        return connected;
    }

    /**
     * Returns true when the impression can be discarded: a successful response, an empty URL, or a
     * 4xx status. It returns false when it should be kept for a retry, such as other failure
     * codes, an IOException or an IllegalStateException. For example, a 404 gives true and the row
     * is removed, while a 503 gives false and the row is saved.
     */
    public final boolean postImpression (AdImpression imp) {
        boolean response = false;
        // getUrl may query the content provider to resolve the URL, so this call does database
        // work before any network work.
        String spec = imp.getUrl();
        if (TextUtils.isEmpty(spec)) {
            CnCLogger.Log.warn("Failed to deliver ad impression, missing details, type: " + imp.getType() + ", id: " + imp.getImpressionId());
            // An impression with no URL can never be delivered, so it is reported as done to stop
            // it from being retried forever.
            response = true;
        }
        else {
            Request request = new Request.Builder()
                    .url(spec).build();
            try {
                Response r = httpClient.newCall(request).execute();
                response = r.isSuccessful();
                if (response && r.body() != null)
                    r.close();
                if (!response) {
                    // Ad impression call was made but could not be processed. Depending on the response code
                    // we will either retry later or drop it.
                    int code = r.code();

                    if (r.body()!=null)
                        r.close();

                    // malformed requests will not be retried
                    if (code >= 400 && code < 500) {
                        response = true;
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.info("Ad impression failed with code: " + code + " - not retrying");
                    } else {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.debug("Ad impression failed with code : " + code + " , " + spec);
                    }
                }
            }
            catch (IOException e) {
                // Most likely that the internet is not currently available.  Check this possibility.
                // If the internet is not available the impression should be saved for later
                // processing.
                try {
                    // response stays false here, so the impression is saved. Updating connected
                    // also makes later tasks save and queue the worker instead of posting while
                    // offline.
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    connected = ((info != null) && (info.isAvailable()));
                    if (connected) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.debug("Ad impression failed with IO Exception " + e.getMessage());
                    }
                }
                catch (Exception err) {
                    CnCLogger.Log.error("Error checking connectivity");
                }
            }
            catch (IllegalStateException ise) {
                // Keep the impression and try again later.
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Ad impression failed with illegal state " + ise.getMessage());
            }
        }
        return response;
    }

    /**
     * This method looks to see if the AdImpressionWorker has been queued to deliver
     * outstanding impressions. If not, it is queued.
     */
    public void queueWorker() {
        // Queue the impression worker
        try {
            // When nothing is stored no worker is needed, so the method returns without touching
            // WorkManager.
            List<AdImpression> impressions = AdImpression.loadAll();
            if (!impressions.isEmpty()) {
                // Check if an impressions worker has already been queued
                List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosByTag("ad_impression_worker").get();
                if (infos != null && infos.size() > 0) {
                    boolean pending = false;
                    for (WorkInfo info : infos) {
                        if (info != null && !info.getState().isFinished()) {
                            // A worker is already queued
                            pending = true;
                            break;
                        }
                    }
                    if (pending) return;
                }

                // Define the worker constraints
                Constraints.Builder builder = new Constraints.Builder();
                // Requiring a connected network means the worker only runs when the delivery it
                // retries has a chance to succeed.
                builder.setRequiredNetworkType(NetworkType.CONNECTED);
                builder.setRequiresBatteryNotLow(true);
                Constraints constraints = builder.build();

                // create the work request
                WorkRequest request = new OneTimeWorkRequest.Builder(AdImpressionWorker.class)
                        .setConstraints(constraints)
                        .addTag("ad_impression_worker")
                        .build();

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Creating new impressions worker: " + request.getId().toString());

                WorkManager.getInstance().enqueue(request);
            }
        }
        catch (Exception e) {
            // Any failure, including an interrupted or failed lookup of existing work, is only
            // logged and no worker is queued.
            CnCLogger.Log.error("Caught exception while queueing impressions worker", e);
        }
    }

    /**
     * This method will attempt to send all outstanding ad impressions synchronously.
     * @return false if any impression could not be delivered; true otherwise
     */
    public boolean deliverAll() {
        // With nothing stored the result is true. With stored impressions but connected false,
        // nothing is posted and the result is false. For example, with three stored and the second
        // answered with a 503, the first and third are removed, the second is saved, and false is
        // returned.
        boolean successful = true;
        List<AdImpression> impressions = AdImpression.loadAll();
        // Uses the cached flag without re-checking it, so callers that need a current state should
        // call refreshConnection first.
        if (impressions.size() > 0 && isConnected()) {
            for (AdImpression imp : impressions) {
                if (postImpression(imp)) {
                    imp.removeFromDb();
                }
                else {
                    imp.save();
                    successful = false;
                }
            }
        }
        else if (impressions.size() > 0) {
            successful = false;
        }
        return successful;
    }

    public void refreshConnection() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        connected = ((info != null) && (info.isAvailable()));
    }

    public void submitImpression(AdImpression impression) {
        // The check runs only while the flag is false. Once true it stays true until an I/O
        // failure or refreshConnection re-reads it.
        if (!connected) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            connected = ((info != null) && (info.isAvailable()));
        }
        ImpressionTask sendImpression = new ImpressionTask(this, impression);
        executor.submit(sendImpression);
    }
}
