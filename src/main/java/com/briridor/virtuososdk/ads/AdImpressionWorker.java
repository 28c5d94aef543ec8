/*
 * Background job that delivers all queued ad impressions through AdImpressionSender when ad
 * support is on in the SDK settings. The outcome maps to WorkManager results: full delivery
 * succeeds, partial delivery asks for a retry, and an exception fails the job outright.
 */
package com.briridor.virtuososdk.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.ads.impression.AdImpressionSender;

/**
 * Worker that runs the scheduled sending of ad impressions.
 */

public class AdImpressionWorker extends Worker {
    /**
     * Captured once at construction, so a settings change only affects workers created afterwards.
     */
    public boolean enabled;

    public AdImpressionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        enabled = CommonUtil.getSdkSettings().adSupportEnabled;
    }

    @Override
    @NonNull
    public Result doWork() {
        if ( !enabled ) {
            return Result.success();
        }

        // Retry stays the result unless deliverAll reports true, so WorkManager reschedules when
        // some impressions were not sent.
        Result result = Result.retry();
        try {
            Context context = CommonUtil.getAppContext();
            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG ) ) {
                CnCLogger.Log.debug("Running worker for ad impressions");
            }
            AdImpressionSender sender = new AdImpressionSender(context);
            if (sender.deliverAll() ) {
                result = Result.success();
            }
            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG ) ) {
                CnCLogger.Log.debug("Completed worker for ad impressions");
            }
        }
        catch (Exception e) {
            CnCLogger.Log.error( "Error in worker for ad impressions: " + e.getMessage() );
            result = Result.failure();
        }
        return result;
    }
}
