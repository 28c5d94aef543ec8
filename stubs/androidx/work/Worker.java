package androidx.work;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Stand-in for androidx.work's Worker (work-runtime): a worker whose doWork runs synchronously on
 * WorkManager's background executor.
 */
public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();

    @Override
    public final ListenableFuture<Result> startWork() {
        return Futures.immediateFuture(doWork());
    }
}
