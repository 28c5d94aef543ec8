package androidx.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

/**
 * Stand-in for androidx.work's ListenableWorker (work-runtime): the base of the workers that
 * WorkManager builds and starts, and the Result a run ends with.
 */
public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters workerParams;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return workerParams.getInputData();
    }

    public final Set<String> getTags() {
        return workerParams.getTags();
    }

    public abstract ListenableFuture<Result> startWork();

    public static final class Result {
        /** The state a one-time request ends in; ENQUEUED asks for a retry. */
        final WorkInfo.State state;

        private Result(WorkInfo.State state) {
            this.state = state;
        }

        public static Result success() {
            return new Result(WorkInfo.State.SUCCEEDED);
        }

        public static Result failure() {
            return new Result(WorkInfo.State.FAILED);
        }

        public static Result retry() {
            return new Result(WorkInfo.State.ENQUEUED);
        }
    }
}
